package com.elnonix.background;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import java.util.ArrayList;
public class GalleryAdapter extends BaseAdapter {
    public static ArrayList<String> imageList = new ArrayList<String>();
    public GalleryAdapter(Context c) {}
    public void add(String p) { imageList.add(p); }
    public int getCount() { return imageList.size(); }
    public Object getItem(int i) { return imageList.get(i); }
    public long getItemId(int i) { return i; }
    public View getView(int i, View v, ViewGroup g) { return new View(g.getContext()); }
}
