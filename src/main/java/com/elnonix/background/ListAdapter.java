/*
 * Supplies the rows of the font spinner in the text dialog, one row per entry of the font file
 * array. Each row shows the same sample text drawn in the typeface at that position.
 */
package com.elnonix.background;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class ListAdapter extends BaseAdapter{

   /**
    * Holds the row's TextView and is stored as the row view's tag, so recycled rows skip
    * findViewById.
    */
   public static class ViewHolder {
     public TextView text;
      }

   String[] font_arr;
   Activity activity;
   
   public ListAdapter(ForthActivity forthActivity, String[] fonts) {

	  font_arr=fonts;
    this.activity=forthActivity;
   }
   @Override
   public int getCount() {
    return font_arr.length;
   }

   @Override
   public Object getItem(int position) {
    // Returns the position itself rather than the font name; callers use the position to index the
    // font array.
    return position;
   }

   @Override
   public long getItemId(int position) {
    return position;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
    View vi=convertView;
    ViewHolder holder;
       if(convertView==null)
       {
        vi = ((LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.raw_item, null);
        holder = new ViewHolder();

        holder.text = (TextView)vi.findViewById(R.id.txtFont);
        
        vi.setTag(holder);
       }
       else
        holder=(ViewHolder)vi.getTag();

       // The typeface is loaded from assets again on every bind and is not cached.
       holder.text.setTypeface(Typeface.createFromAsset(activity.getAssets(), font_arr[position]));
       holder.text.setText("Backgroud Eraser");
    
    return vi;
   }
}
