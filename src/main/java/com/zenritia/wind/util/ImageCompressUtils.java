/*
 * Decodes an image file twice. The first pass reads only its size; the second reads its pixels
 * with a whole-number sample size that shrinks a wide image toward 480 pixels across or a tall one
 * toward 800 pixels high.
 */
package com.zenritia.wind.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 图片压缩：按比例缩小到 800x480 以内再读入内存
 */
public class ImageCompressUtils {

    public static Bitmap getimage(String srcPath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // 只读尺寸，不读像素
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcPath, options);
        int w = options.outWidth;
        int h = options.outHeight;
        float maxHeight = 800f;
        float maxWidth = 480f;
        int sampleSize = 1;
        if (w > h && w > maxWidth) {
            // Example: an image 1920 wide by 1080 high gets (int) (1920 / 480) = 4.
            sampleSize = (int) (w / maxWidth);
        } else if (w < h && h > maxHeight) {
            sampleSize = (int) (h / maxHeight);
        }
        if (sampleSize <= 0) {
            sampleSize = 1;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(srcPath, options);
    }
}
