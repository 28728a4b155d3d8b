package app.encoding;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Describes a named field together with its annotation properties.
 */
public final class FieldDescriptor {
    private final String name;
    /**
     * Keyed by annotation type, so a field holds at most one annotation of each type.
     */
    private final Map<Class<? extends Annotation>, Annotation> properties;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FieldDescriptor)) return false;
        FieldDescriptor that = (FieldDescriptor) o;
        // Equal only when both the name and every annotation match.
        return name.equals(that.name) && properties.equals(that.properties);
    }

    @Override
    public int hashCode() {
        // Mixes the two hashes as 31 * hash(name) + hash(properties), consistent with equals.
        return 31 * name.hashCode() + properties.hashCode();
    }

    private FieldDescriptor(String name, Map<Class<? extends Annotation>, Annotation> properties) {
        this.name = name;
        this.properties = properties;
    }

    /**
     * Creates a field descriptor builder for a field with the given name.
     */
    @NonNull
    public static Builder builder(@NonNull String name) {
        return new Builder(name);
    }

    /**
     * Creates a field descriptor for a field with the given name without any additional metadata.
     */
    @NonNull
    public static FieldDescriptor of(@NonNull String name) {
        // The empty map means getProperty returns null for every type.
        return new FieldDescriptor(name, Collections.<Class<? extends Annotation>, Annotation>emptyMap());
    }

    /**
     * The name of the field.
     */
    @NonNull
    public String getName() {
        return name;
    }

    /**
     * Gets a property of the field.
     */
    @Nullable
    public <T extends Annotation> T getProperty(@NonNull Class<T> annotationType) {
        // The unchecked cast holds because each annotation is stored under its own
        // annotationType(). Absent types give null.
        return (T) properties.get(annotationType);
    }

    @NonNull
    @Override
    public String toString() {
        return "FieldDescriptor{" + "name=" + name + ", properties=" + properties.values() + "}";
    }

    /**
     * Builder of {@link FieldDescriptor}.
     */
    public static final class Builder {
        private final String name;
        /**
         * Stays null until the first addProperty call.
         */
        private Map<Class<? extends Annotation>, Annotation> properties = null;

        Builder(@NonNull String name) {
            this.name = name;
        }

        @NonNull
        public FieldDescriptor build() {
            // Copies the map, so later addProperty calls on this builder leave built descriptors
            // unchanged. With no properties, the descriptor gets the empty map.
            return new FieldDescriptor(
                    name,
                    properties == null
                            ? Collections.<Class<? extends Annotation>, Annotation>emptyMap()
                            : Collections.unmodifiableMap(new HashMap<>(properties)));
        }

        /**
         * Adds an annotation.
         */
        @NonNull
        public Builder addProperty(@NonNull Annotation annotation) {
            if (properties == null) {
                properties = new HashMap<>();
            }
            // Replaces any earlier annotation of the same type.
            properties.put(annotation.annotationType(), annotation);
            return this;
        }
    }
}
