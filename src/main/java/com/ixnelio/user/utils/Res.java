/*
 * Decodes an image stream into a bitmap in RGB_565, which uses two bytes per pixel instead of four
 * and drops transparency. decodeStream returns null when the stream cannot be decoded.
 */
package com.ixnelio.user.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

public class Res {
    public static Bitmap getPic(InputStream is) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeStream(is, null, options);
    }
}
