/*
 * Decodes an image at reduced size for upload.
 */
package com.telvolio.webapp.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageUtils {
    private static final int MAX_SIDE = 1280;   //上传图片的最长边

    /**
     * 按缩小后的尺寸解码图片
     */
    public static Bitmap getimage(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the dimensions, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // Halves until the longer side fits: 4000x3000 needs 4 (2000 is still above 1280, 1000 is
        // not), giving about 1000x750.
        while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_SIDE) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        // An unreadable file leaves sampleSize 1 here, and this decode returns null.
        return BitmapFactory.decodeFile(path, options);
    }
}
