/*
 * Formats byte counts for display and decodes images into downsampled bitmaps. The two resampling
 * decoders run on a passed executor, which the thumbnail wrappers fill with a shared pool of 20
 * threads, and each waits at most 20 seconds. Any failure or timeout puts the FileObject in
 * badFiles, and later requests for that file return null without another attempt. Each decoder
 * first reads only the bounds, derives inSampleSize with calculateInSampleSize, then decodes the
 * full bitmap with those options; readImageBounds and decodeStream split the same two steps for
 * callers that hold their own stream.
 */
package fennevio.apps.undelete.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.storage.FileType;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Formatter;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import tiny.lib.log.TinyLog;

public class Utils {
    private static ExecutorService executor = Executors.newFixedThreadPool(20);
    /**
     * Files whose decode threw or timed out; an entry stays for the life of the process, and
     * lookups rely on FileObject equality and hashing.
     */
    private static HashSet<FileObject> badFiles = new HashSet<>();

    /**
     * Moves up one unit each time the value exceeds 900, dividing by 1024, up to petabytes. For
     * example, 1,000,000 bytes becomes 976.56 KB, which is still over 900, so it becomes 0.95 MB,
     * printed as "0.95 " plus the MB label. A formatter passed in keeps its earlier output, and
     * toString returns all of it.
     */
    public static String formatFileSize(Context context, Formatter f, long size, boolean truncate) {
        if (f == null) {
            f = new Formatter(Locale.getDefault());
        }
        // Without a context the unit label cannot be read, so the result is an empty string.
        if (context == null) {
            return "";
        }
        float fsize = (float) size;
        int resourceId = R.string.byteShort;
        if (fsize > 900.0f) {
            fsize /= 1024.0f;
            resourceId = R.string.kilobyteShort;
        }
        if (fsize > 900.0f) {
            fsize /= 1024.0f;
            resourceId = R.string.megabyteShort;
        }
        if (fsize > 900.0f) {
            fsize /= 1024.0f;
            resourceId = R.string.gigabyteShort;
        }
        if (fsize > 900.0f) {
            fsize /= 1024.0f;
            resourceId = R.string.terabyteShort;
        }
        if (fsize > 900.0f) {
            fsize /= 1024.0f;
            resourceId = R.string.petabyteShort;
        }
        // Values under 1 always get two decimals. Under 10 they get one decimal when truncating
        // (4.88 becomes 4.9), under 100 none when truncating, and 100 and up always none.
        if (fsize < 1.0f) {
            f.format("%.2f ", Float.valueOf(fsize));
        } else if (fsize < 10.0f) {
            if (truncate) {
                f.format("%.1f ", Float.valueOf(fsize));
            } else {
                f.format("%.2f ", Float.valueOf(fsize));
            }
        } else if (fsize < 100.0f) {
            if (truncate) {
                f.format("%.0f ", Float.valueOf(fsize));
            } else {
                f.format("%.2f ", Float.valueOf(fsize));
            }
        } else {
            f.format("%.0f ", Float.valueOf(fsize));
        }
        // With the default StringBuilder destination this append cannot throw an IOException.
        try {
            f.out().append(context.getString(resourceId));
        } catch (IOException e) {
        }
        return f.toString();
    }

    /**
     * Sets inSampleSize only when the image is larger than requested in either dimension, dividing
     * the shorter side by its requested size. For example, 4000x3000 with 200x200 requested has
     * the larger width, so inSampleSize = round(3000/200) = 15. Otherwise the earlier value is
     * left as is.
     */
    public static void calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        if (options.outHeight > reqHeight || options.outWidth > reqWidth) {
            if (options.outWidth > options.outHeight) {
                options.inSampleSize = Math.round((float) options.outHeight / reqHeight);
            } else {
                options.inSampleSize = Math.round((float) options.outWidth / reqWidth);
            }
        }
    }

    public static Bitmap decodeThumbnail(FileObject file, int reqWidth, int reqHeight) {
        return decodeFileAndResample(executor, file, reqWidth, reqHeight);
    }

    public static Bitmap decodeThumbnailBytes(byte[] bytes, FileObject file, int reqWidth, int reqHeight) {
        return decodeAndResample(executor, bytes, file, reqWidth, reqHeight);
    }

    public static Bitmap decodeAndResample(ExecutorService service, final byte[] bytes, final FileObject file, final int reqWidth, final int reqHeight) {
        if (badFiles.contains(file)) {
            TinyLog.warnWithArg("Utils", "decodeAndResample(): Dropping bad file object.");
            return null;
        }
        try {
            return service.submit(new Callable<Bitmap>() {
                @Override // java.util.concurrent.Callable
                public Bitmap call() throws Exception {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
                    // Bounds of zero or less mean the data did not decode as an image; this
                    // returns null without marking the file bad.
                    if (opts.outWidth <= 0 || opts.outHeight <= 0) {
                        return null;
                    }
                    Utils.calculateInSampleSize(opts, reqWidth, reqHeight);
                    opts.inJustDecodeBounds = false;
                    opts.inInputShareable = true;
                    opts.inPurgeable = true;
                    if (Build.VERSION.SDK_INT >= 11) {
                        opts.inMutable = false;
                    }
                    return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
                }
            }).get(20, TimeUnit.SECONDS);
        } catch (Throwable e) {
            // A timeout, an interruption or any error thrown inside the task all arrive here.
            TinyLog.warnWithArgThrowable("Utils", "decodeAndResample()", e, new Object[0]);
            badFiles.add(file);
            return null;
        }
    }

    /**
     * Returns options holding outWidth, outHeight and inSampleSize, ready for decodeStream with a
     * freshly opened stream, as decodeFileAndResample does with its two openFd calls.
     */
    public static BitmapFactory.Options readImageBounds(InputStream stream, int reqWidth, int reqHeight) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(stream, null, opts);
        calculateInSampleSize(opts, reqWidth, reqHeight);
        return opts;
    }

    public static Bitmap decodeStream(InputStream stream, BitmapFactory.Options opts) {
        opts.inJustDecodeBounds = false;
        opts.inInputShareable = true;
        opts.inPurgeable = true;
        if (Build.VERSION.SDK_INT >= 11) {
            opts.inMutable = false;
        }
        return BitmapFactory.decodeStream(stream, new Rect(), opts);
    }

    /**
     * Follows the same flow as decodeAndResample but reads from file.openFd(), and as a side
     * effect records the image size on the file.
     */
    public static Bitmap decodeFileAndResample(ExecutorService service, final FileObject file, final int reqWidth, final int reqHeight) {
        if (badFiles.contains(file)) {
            TinyLog.warnWithArg("Utils", "decodeAndResample(): Dropping bad file object.");
            return null;
        }
        try {
            return service.submit(new Callable<Bitmap>() {
                @Override // java.util.concurrent.Callable
                public Bitmap call() throws Exception {
                    FileInputStream stream = null;
                    try {
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inJustDecodeBounds = true;
                        stream = new ParcelFileDescriptor.AutoCloseInputStream(file.openFd());
                        BitmapFactory.decodeStream(stream, null, opts);
                        // Closed here because the full decode opens a new stream from the start of
                        // the file.
                        stream.close();
                        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
                            return null;
                        }
                        // Fills the size attributes only when DIMENSIONS is absent, so values
                        // already set are kept; for example, 4000x3000 stores WIDTH 4000, HEIGHT
                        // 3000 and DIMENSIONS "4000x3000".
                        if (file.getAttributes().get(FileType.MediaTag.DIMENSIONS) == null) {
                            file.getAttributes().putAttribute(FileType.MediaTag.WIDTH, R.string.meta_key_width, Integer.valueOf(opts.outWidth));
                            file.getAttributes().putAttribute(FileType.MediaTag.HEIGHT, R.string.meta_key_height, Integer.valueOf(opts.outHeight));
                            file.getAttributes().putAttribute(FileType.MediaTag.DIMENSIONS, R.string.meta_key_dimensions, String.format(Locale.getDefault(), "%sx%s", Integer.valueOf(opts.outWidth), Integer.valueOf(opts.outHeight)));
                        }
                        Utils.calculateInSampleSize(opts, reqWidth, reqHeight);
                        opts.inJustDecodeBounds = false;
                        opts.inInputShareable = true;
                        opts.inPurgeable = true;
                        if (Build.VERSION.SDK_INT >= 11) {
                            opts.inMutable = false;
                        }
                        stream = new ParcelFileDescriptor.AutoCloseInputStream(file.openFd());
                        return BitmapFactory.decodeStream(stream, new Rect(), opts);
                    } finally {
                        if (stream != null) {
                            stream.close();
                        }
                    }
                }
            }).get(20, TimeUnit.SECONDS);
        } catch (Throwable e) {
            TinyLog.warnWithArgThrowable("Utils", "decodeAndResample()", e, new Object[0]);
            badFiles.add(file);
            return null;
        }
    }
}
