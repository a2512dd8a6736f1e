package com.elnonix.background.util;
import android.support.v7.widget.RecyclerView;
public class MarginDecoration extends RecyclerView.ItemDecoration {
    public MarginDecoration(int a, int b, boolean c) {}
}
