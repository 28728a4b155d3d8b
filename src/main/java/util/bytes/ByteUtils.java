package util.bytes;

import java.nio.ByteBuffer;

abstract class ByteUtils {

    /**
     * Concatenates a set of Byte Arrays.
     */
    public static byte[] concat(byte[][] byteArrays) {
        // The sum is an int. Lengths totalling more than Integer.MAX_VALUE wrap negative, and
        // allocate then throws.
        int totalLength = 0;
        for (byte[] buffer : byteArrays) {
            totalLength += buffer.length;
        }
        return ByteUtils.concatWithSize(byteArrays, totalLength);
    }

    /**
     * Concatenates the arrays into a buffer of the given size; a single array is returned as is, not copied.
     */
    public static byte[] concatWithSize(byte[][] byteArrays, int totalLength) {
        if (byteArrays.length == 0) {
            return new byte[0];
        }
        if (byteArrays.length == 1) {
            return byteArrays[0];
        }
        // totalLength must equal the summed lengths. If it is smaller, put overflows; if larger,
        // the extra bytes stay zero.
        ByteBuffer result = ByteBuffer.allocate(totalLength);
        for (byte[] buffer : byteArrays) {
            result.put(buffer);
        }
        return result.array();
    }
}
