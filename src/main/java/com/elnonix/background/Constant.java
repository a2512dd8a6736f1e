/*
 * Holds one image bitmap in a public static, app-wide field.
 */
package com.elnonix.background;

import android.graphics.Bitmap;

public class Constant {

    public static Bitmap imageBitmap = null;
}
