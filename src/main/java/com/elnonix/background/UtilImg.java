/*
 * Holds one static Bitmap that any class can set or read.
 */
package com.elnonix.background;

import android.graphics.Bitmap;

public class UtilImg {

	public static Bitmap bitPick;

}
