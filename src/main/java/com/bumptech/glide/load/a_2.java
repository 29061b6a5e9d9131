/*
 * Asks a list of image header parsers, in list order, for an image's orientation or its format,
 * and returns the first answer that isn't the "unknown" value. The stream methods mark the stream
 * once and reset it after each parser, so every parser starts reading from the same position.
 * Streams without mark support are first wrapped in a pooled buffered stream. Any exception from a
 * parser or the stream is passed on unchanged through sneakyThrow, including checked ones the
 * stream methods don't declare.
 */
package com.bumptech.glide.load;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public final class a_2 {
    /**
     * Returns -1 for a null stream, for an empty parser list, or when every parser answers -1.
     */
    public static int a(List<ImageHeaderParser> parsers, InputStream is, ArrayPool byteArrayPool) {
        try {
            if (is == null) {
                return -1;
            }
            if (!is.markSupported()) {
                is = new RecyclableBufferedInputStream(is, byteArrayPool);
            }
            // Each parser must stay within this read limit, because reading past it can make the
            // reset below fail.
            is.mark(5242880);
            int size = parsers.size();
            for (int i = 0; i < size; i++) {
                ImageHeaderParser parser = parsers.get(i);
                try {
                    int result = parser.getOrientation(is, byteArrayPool);
                    if (result != -1) {
                        return result;
                    }
                } finally {
                    // This also runs when a result was found, so the stream is rewound before the
                    // result is returned.
                    is.reset();
                }
            }
            return -1;
        } catch (Throwable thrown) {
            // sneakyThrow always throws, so this throw is never reached and only gives the
            // compiler an ending path.
            throw sneakyThrow(thrown);
        }
    }

    public static ImageHeaderParser.ImageType b(List<ImageHeaderParser> parsers, InputStream is, ArrayPool byteArrayPool) {
        try {
            if (is == null) {
                return ImageHeaderParser.ImageType.UNKNOWN;
            }
            if (!is.markSupported()) {
                is = new RecyclableBufferedInputStream(is, byteArrayPool);
            }
            is.mark(5242880);
            int size = parsers.size();
            for (int i = 0; i < size; i++) {
                ImageHeaderParser parser = parsers.get(i);
                try {
                    ImageHeaderParser.ImageType type = parser.getType(is);
                    if (type != ImageHeaderParser.ImageType.UNKNOWN) {
                        return type;
                    }
                } finally {
                    is.reset();
                }
            }
            return ImageHeaderParser.ImageType.UNKNOWN;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Needs no mark or reset: every parser is handed the same buffer object, and this method
     * doesn't rewind it between parsers.
     */
    public static ImageHeaderParser.ImageType c(List<ImageHeaderParser> parsers, ByteBuffer buffer) throws IOException {
        if (buffer == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        int size = parsers.size();
        for (int i = 0; i < size; i++) {
            ImageHeaderParser.ImageType type = parsers.get(i).getType(buffer);
            if (type != ImageHeaderParser.ImageType.UNKNOWN) {
                return type;
            }
        }
        return ImageHeaderParser.ImageType.UNKNOWN;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
