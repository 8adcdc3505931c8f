/*
 * Shrinks bitmaps to fit inside a box while keeping their shape, and writes bitmaps to files as
 * JPEG at quality 90.
 */
package com.example.ppmap.util;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片缩放与保存
 */
public class ImageUtils {

    /**
     * 按比例缩小到 maxWidth x maxHeight 以内；本来就不超过时返回原图
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= maxWidth && height <= maxHeight) {
            return bitmap;
        }
        // The smaller ratio bounds both sides: 4000x3000 into 1000x1000 gives min(0.25, 0.33) =
        // 0.25, so the result is 1000x750.
        float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
        // Math.max keeps each side at least one pixel; for example, 10000x1 scaled by 0.01 would
        // otherwise round its height to 0.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale)), true);
    }

    /**
     * 以 JPEG 保存到文件，成功返回 true
     */
    public static boolean saveBitmap(Bitmap bitmap, File file) {
        FileOutputStream out = null;
        try {
            // A file that cannot be opened throws FileNotFoundException, which is an IOException,
            // so that case also returns false.
            out = new FileOutputStream(file);
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
