/*
 * Runs a list of Glide ImageHeaderParser objects over one image to find its EXIF orientation or
 * its image type. Each public helper turns its source (a file descriptor, a stream or a byte
 * buffer) into a small reader that gives one parser its own view of the data. The loops
 * getOrientationInternal and getTypeInternal walk the list until some parser answers. File sources
 * are reopened for each parser, streams are marked once and reset after each parser, and byte
 * buffers are passed on unchanged. An exception from a parser is not caught and ends the whole
 * search.
 */
package com.bumptech.glide.load;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;

import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Each helper asks the parsers in list order and returns the first answer other than -1 or
 * UNKNOWN; an empty list gives that default.
 */
public abstract class ImageHeaderParserChain {

    /**
     * Opens a new stream for every parser and closes it even if the parser throws; a failing close
     * is ignored.
     */
    public static int getOrientation(List parsers, ParcelFileDescriptorRewinder fileSource, ArrayPool byteArrayPool) throws IOException {
        // rewindAndGet moves the descriptor back to the start, so each parser reads from byte 0
        // through its own buffered stream.
        return getOrientationInternal(parsers, new OrientationReader() {
            @Override
            public int getOrientation(ImageHeaderParser parser) throws IOException {
                InputStream is = null;
                try {
                    is = new RecyclableBufferedInputStream(new FileInputStream(fileSource.rewindAndGet().getFileDescriptor()), byteArrayPool);
                    return parser.getOrientation(is, byteArrayPool);
                } finally {
                    if (is != null) {
                        try {
                            // Closing the wrapper also returns its pooled buffer.
                            is.close();
                        } catch (IOException ignored) {
                            // Ignored.
                        }
                    }
                    // Runs after every parser, whether it returned or threw.
                    fileSource.rewindAndGet();
                }
            }
        });
    }

    /**
     * A null stream returns -1 without asking any parser.
     */
    public static int getOrientation(List parsers, InputStream stream, ArrayPool byteArrayPool) throws IOException {
        if (stream == null) {
            return -1;
        }
        final InputStream markedIs;
        // Streams that cannot mark are wrapped so each parser can be rewound to the start.
        if (!stream.markSupported()) {
            markedIs = new RecyclableBufferedInputStream(stream, byteArrayPool);
        } else {
            // A stream that already supports mark is used as given, so the caller's own stream is
            // left at the mark afterwards.
            markedIs = stream;
        }
        // Up to 5242880 bytes (5 MiB) can be read and still rewound; a parser reading further may
        // make reset throw.
        markedIs.mark(5242880);
        // The mark is set at the stream's current position, so each reset returns there, not
        // necessarily to the first byte of the data.
        return getOrientationInternal(parsers, new OrientationReader() {
            @Override
            public int getOrientation(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.getOrientation(markedIs, byteArrayPool);
                } finally {
                    // Runs even when a parser throws, so the next parser and the caller see the
                    // stream back at the mark.
                    markedIs.reset();
                }
            }
        });
    }

    private static int getOrientationInternal(List list, OrientationReader orientationParser) throws IOException {
        // The size is read once, and each element is cast, so a list that holds anything but
        // parsers throws ClassCastException.
        int size = list.size();
        for (int i = 0; i < size; i++) {
            int attempt = orientationParser.getOrientation((ImageHeaderParser) list.get(i));
            // -1 means this parser could not tell. For example, parsers returning -1 and then 6
            // give 6, and the parsers after that are never asked.
            if (attempt != -1) {
                return attempt;
            }
        }
        // Reached with an empty list, or when every parser answered -1.
        return -1;
    }

    /**
     * Same per-parser reopen and cleanup as getOrientation, for type detection.
     */
    public static ImageHeaderParser.ImageType getType(List list, final ParcelFileDescriptorRewinder fileSource, final ArrayPool byteArrayPool) throws IOException {
        return getTypeInternal(list, new TypeReader() {
            @Override
            public ImageHeaderParser.ImageType getType(ImageHeaderParser parser) throws IOException {
                InputStream is = null;
                try {
                    is = new RecyclableBufferedInputStream(new FileInputStream(fileSource.rewindAndGet().getFileDescriptor()), byteArrayPool);
                    // Unlike orientation, type detection on a stream takes no ArrayPool.
                    return parser.getType(is);
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException ignored) {
                            // Ignored.
                        }
                    }
                    fileSource.rewindAndGet();
                }
            }
        });
    }

    /**
     * Same mark-and-reset scheme as getOrientation; a null stream gives UNKNOWN.
     */
    public static ImageHeaderParser.ImageType getType(List imageHeaderParsers, InputStream stream, ArrayPool byteArrayPool) throws IOException {
        if (stream == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        final InputStream markedIs;
        // Same wrapping rule as the orientation helper: only a stream without mark support gets a
        // buffered wrapper.
        if (!stream.markSupported()) {
            markedIs = new RecyclableBufferedInputStream(stream, byteArrayPool);
        } else {
            markedIs = stream;
        }
        markedIs.mark(5242880);
        return getTypeInternal(imageHeaderParsers, new TypeReader() {
            @Override
            public ImageHeaderParser.ImageType getType(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.getType(markedIs);
                } finally {
                    markedIs.reset();
                }
            }
        });
    }

    /**
     * Every parser gets the same buffer object, so a change to its position carries over to the
     * next parser.
     */
    public static ImageHeaderParser.ImageType getType(List imageHeaderParsers, final ByteBuffer buffer) throws IOException {
        // A null buffer returns UNKNOWN without asking any parser.
        if (buffer == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        return getTypeInternal(imageHeaderParsers, new TypeReader() {
            @Override
            public ImageHeaderParser.ImageType getType(ImageHeaderParser parser) throws IOException {
                return parser.getType(buffer);
            }
        });
    }

    private static ImageHeaderParser.ImageType getTypeInternal(List list, TypeReader typeParser) throws IOException {
        int size = list.size();
        for (int i = 0; i < size; i++) {
            ImageHeaderParser.ImageType attempt = typeParser.getType((ImageHeaderParser) list.get(i));
            // For example, with parsers answering UNKNOWN and then PNG, the result is PNG.
            if (attempt != ImageHeaderParser.ImageType.UNKNOWN) {
                return attempt;
            }
        }
        return ImageHeaderParser.ImageType.UNKNOWN;
    }

    /**
     * These per-parser readers let one loop serve file, stream and buffer sources alike.
     */
    private interface TypeReader {
        ImageHeaderParser.ImageType getType(ImageHeaderParser parser) throws IOException;
    }

    private interface OrientationReader {
        int getOrientation(ImageHeaderParser parser) throws IOException;
    }
}
