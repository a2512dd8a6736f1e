/*
 * Holds two bitmaps in public static fields reachable app-wide.
 */
package com.elnonix.background;

import android.graphics.Bitmap;

public class CommanUtil {

	public static Bitmap img_cut = null;
	public static Bitmap bitErase;

}
