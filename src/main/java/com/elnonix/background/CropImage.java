package com.elnonix.background;
import android.app.Activity;
import android.graphics.Bitmap;
public class CropImage extends Activity {
    public static Bitmap croppedImage;
}
