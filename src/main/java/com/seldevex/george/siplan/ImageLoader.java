/*
 * Decodes a picture file once and answers later calls for the same path from a map kept until
 * clearCache. When there is no picture, it shows the launcher icon.
 */
package com.seldevex.george.siplan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.util.HashMap;

/**
 * Shows the picture stored at a path on an ImageView, keeping the decoded pictures until
 * clearCache. A path with no picture shows the placeholder.
 */
class ImageLoader {

    /**
     * Keyed by the exact path string, so two spellings of one file are decoded and stored twice.
     */
    private final HashMap<String, Bitmap> mCache = new HashMap<String, Bitmap>();

    public ImageLoader(Context context) {
    }

    public void DisplayImage(String strPath, ImageView imageView) {
        Bitmap bitmap = mCache.get(strPath);
        // Only existing files are decoded, and a failed decode is not stored, so the next call for
        // that path tries again.
        if (bitmap == null && new File(strPath).isFile()) {
            bitmap = BitmapFactory.decodeFile(strPath);
            if (bitmap != null) {
                mCache.put(strPath, bitmap);
            }
        }
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageResource(R.drawable.ic_launcher_siplan);
        }
    }

    public void clearCache() {
        mCache.clear();
    }
}
