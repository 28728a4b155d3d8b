/*
 * Loads images through Glide. Backend URLs are rewritten by PrefsHelper.resolveUrl and sent with
 * the saved Authorization token and a product header, while other sources load as given. The
 * bitmap path decodes at half size, skips the disk cache and hands the result to a callback. The
 * other two methods draw straight into an ImageView and cache on disk.
 */
package app.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

public abstract class ImageLoader {
    //Declares the callback interface
    public interface BitmapCallback {
        /**
         * No failure method is overridden, so a failed load never reaches this callback.
         */
        void onBitmapLoaded(Bitmap bitmap, Transition<? super Bitmap> transition);
    }

    /**
     * The default CustomTarget size keeps the source dimensions, and sizeMultiplier halves them,
     * so an 800×600 image arrives as about 400×300.
     */
    public static void loadImage(Context context, String imageUrl, ImageView imageView, BitmapCallback callback) {
        // The lowercase check sends both "HTTPS" and "http" prefixes down the header path.
        // Anything else, such as a file path or content URI, loads without headers or URL
        // rewriting.
        if (imageUrl.toLowerCase().startsWith("http")) {
            // The token is read when the request is built. With none saved, the header value is
            // the empty string.
            GlideUrl glideUrl = new GlideUrl(PrefsHelper.resolveUrl(context, imageUrl), new LazyHeaders.Builder()
                    .addHeader("Authorization", PrefsHelper.getAuthorization(context))
                    .addHeader("product", "android").build());
            ((RequestBuilder) ((RequestBuilder) Glide.with(context)
                    .asBitmap().load(glideUrl)
                    .sizeMultiplier(0.5f))
                    .diskCacheStrategy(DiskCacheStrategy.NONE))
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap bitmap, Transition<? super Bitmap> transition) {
                            callback.onBitmapLoaded(bitmap, transition);
                        }

                        // Glide calls this when it reclaims the bitmap, so a callback that kept
                        // the bitmap must stop using it from then on.
                        @Override
                        public void onLoadCleared(Drawable drawable) {
                        }
                    });
        } else {
            ((RequestBuilder) ((RequestBuilder) Glide.with(context)
                    .asBitmap().load(imageUrl))
                    .sizeMultiplier(0.5f)
                    .diskCacheStrategy(DiskCacheStrategy.NONE))
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap bitmap, Transition<? super Bitmap> transition) {
                            callback.onBitmapLoaded(bitmap, transition);
                        }

                        @Override
                        public void onLoadCleared(Drawable drawable) {
                        }
                    });
        }
    }

    /**
     * DiskCacheStrategy.ALL keeps both the source and the transformed result on disk. The view
     * target sets the bitmap itself, and the override only defers to it.
     */
    public static void loadImageResource(Context context, int imageRes, ImageView imageView) {
        ((RequestBuilder) Glide.with(context)
                .asBitmap().load(imageRes)
                .diskCacheStrategy(DiskCacheStrategy.ALL))
                .into(new BitmapImageViewTarget(imageView) {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        super.onResourceReady(resource, transition);
                    }
                });
    }

    /**
     * There is no scheme check here, so imageUrl is always treated as a backend URL and gets
     * headers.
     */
    public static void loadImageWithPlaceholder(Context context, String imageUrl, ImageView imageView, int placeHolderRes) {
        GlideUrl glideUrl = new GlideUrl(PrefsHelper.resolveUrl(context, imageUrl), new LazyHeaders.Builder()
                .addHeader("Authorization", PrefsHelper.getAuthorization(context))
                .addHeader("product", "android").build());

        ((RequestBuilder) ((RequestBuilder) ((RequestBuilder) ((RequestBuilder) Glide.with(context)
                .load(glideUrl)
                .transition(DrawableTransitionOptions.withCrossFade()))
                .sizeMultiplier(0.5f))
                .diskCacheStrategy(DiskCacheStrategy.ALL))
                .placeholder(placeHolderRes))
                .into(imageView);
        // This runs as soon as the request is queued, not when it finishes, so the view shows the
        // placeholder while the image loads.
        imageView.setVisibility(View.VISIBLE);
    }
}
