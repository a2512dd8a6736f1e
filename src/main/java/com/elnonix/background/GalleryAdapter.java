package com.elnonix.background;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Grid adapter for the saved images. The paths live in the static imageList, which
 * GalleryImageView reads by position; each cell shows a subsampled thumbnail of its file.
 */
public class GalleryAdapter extends BaseAdapter {

    public static ArrayList<String> imageList = new ArrayList<String>();

    private static final int THUMB_DIP = 110;

    private Context mContext;

    public GalleryAdapter(Context c) {
        mContext = c;
    }

    public void add(String path) {
        imageList.add(path);
    }

    @Override
    public int getCount() {
        return imageList.size();
    }

    @Override
    public Object getItem(int position) {
        return imageList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        int size = (int) (THUMB_DIP * mContext.getResources().getDisplayMetrics().density);
        if (convertView == null) {
            imageView = new ImageView(mContext);
            imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            imageView = (ImageView) convertView;
        }

        // The first pass reads only the size; the sample size then halves the image until its
        // shorter side is no more than twice the cell.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageList.get(position), options);
        int shorter = Math.min(options.outWidth, options.outHeight);
        options.inSampleSize = 1;
        while (shorter / (options.inSampleSize * 2) >= size) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        imageView.setImageBitmap(BitmapFactory.decodeFile(imageList.get(position), options));
        return imageView;
    }
}
