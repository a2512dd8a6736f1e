package com.elnonix.background;
import android.content.Context;
import android.view.View;
public class ColorPicker extends View {
    public ColorPicker(Context c) { super(c); }
    public int getColor() { return 0; }
}
