/*
 * Lets the user place text over a photo and then save or share the result. onCreate sets the
 * static Constant.imageBitmap as the background of relImg and puts a PhotoSortrView inside
 * relText. In BtnClick, the text dialog's OK step renders the typed text to a bitmap in
 * addTextView and hands that bitmap to the view. Saving draws relImg, with everything on it, into
 * a bitmap and writes it as a JPEG, and stores the path in the static _url that the share button
 * reads later. The back key leads to MainActivity, through the interstitial ad when the network is
 * up and an ad is loaded.
 */
package com.elnonix.background;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.elnonix.background.touch.PhotoSortrView;
import com.elnonix.background.util.ClsComman;
import com.elnonix.background.util.SharePrefrClass;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ForthActivity extends Activity{
	RelativeLayout relImg;
	/**
	 * Path of the latest save attempt, set by saveImage and read by the share case. Because it is
	 * static, it keeps its value across instances of this activity within the process.
	 */
	public static String _url;
	
	RelativeLayout rlAdContainer;
	
	
	FirebaseAnalytics mFirebaseAnalytics;
	
   /**
    * Asset file names of the typefaces. A spinner position indexes this array directly, so its
    * order must match the adapter rows built from it.
    */
   String []fonts={"a.OTF","b.TTF","c.TTF","d.TTF","e.TTF","f.TTF","g.TTF","h.TTF","JokermanRegular.ttf"};
   int pos=0;
   /**
    * Colour used by addTextView. It starts black, is reset to white each time the text dialog
    * opens, and is replaced when the colour picker's OK is pressed.
    */
   int txtColor=Color.parseColor("#000000");
   RelativeLayout relText,relBorder;
   PhotoSortrView ps_view;
   
   
    AdView mAdView;
	InterstitialAd mInterstitialAd;
	
	SharePrefrClass sharePrefrClass;
   
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature has to be requested before setContentView, because
		// requestWindowFeature is not allowed once content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.forth);
		
		
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		
		sharePrefrClass=new SharePrefrClass(getApplicationContext());
		 
     	// Both ad setups read sharePrefrClass, so it must be created before bindAdvertisement and
     	// setupInterstialAd run.
     	rlAdContainer=(RelativeLayout)findViewById(R.id.adViewBanner);
     	bindAdvertisement();
     	
     	setupInterstialAd();
		
		relImg=(RelativeLayout) findViewById(R.id.relImg);
		Drawable d = null;
		// Wraps the shared photo as a background. If that runs out of memory, a copy at half width
		// and half height is used instead, so 3000x2000 becomes 1500x1000.
		try {
			d = new BitmapDrawable(getResources(), Constant.imageBitmap);
		}catch (OutOfMemoryError o)
		{
			d = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(Constant.imageBitmap, Constant.imageBitmap.getWidth() / 2, Constant.imageBitmap.getHeight() / 2, true));
		}
		
		
		relText=(RelativeLayout) findViewById(R.id.relAddText);
		relBorder=(RelativeLayout) findViewById(R.id.relBorder);
		
		relImg.setBackgroundDrawable(d);
		// The PhotoSortrView receives relBorder and is added inside relText, which sits over the
		// photo background.
		ps_view=new PhotoSortrView(ForthActivity.this, null, relBorder);
		relText.addView(ps_view);
	}

	
	/**
	 * Builds a smart banner at runtime and adds it to rlAdContainer. The unit ID comes from
	 * sharePrefrClass when isContains() is true, and from ClsComman.ADV_BANNER_ID otherwise. When
	 * a banner click takes the user out of the app, a Firebase ADD_TO_CART event is logged, with
	 * the app name plus " Banner" as item id, item name and content type.
	 */
	public void bindAdvertisement() {
		
		mAdView = new AdView(getApplicationContext());
		mAdView.setAdSize(AdSize.SMART_BANNER);
		Log.e("Check"," Check "+sharePrefrClass.isContains());
		if(sharePrefrClass.isContains()){
			mAdView.setAdUnitId(sharePrefrClass.getAdvBannerId());
		}else{
			mAdView.setAdUnitId(ClsComman.ADV_BANNER_ID);
		}
		mAdView.setAdListener(new AdListener() {
			
			@Override
			public void onAdLeftApplication() {
				
				super.onAdLeftApplication();
				Bundle params = new Bundle();
	            params.putString(FirebaseAnalytics.Param.ITEM_ID, ForthActivity.this.getResources().getString(R.string.app_name)+" Banner");
	            params.putString(FirebaseAnalytics.Param.ITEM_NAME, ForthActivity.this.getResources().getString(R.string.app_name)+" Banner");
	            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, ForthActivity.this.getResources().getString(R.string.app_name)+" Banner");
				mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.ADD_TO_CART, params);
				
			}
		});
		mAdView.loadAd(ClsComman.GetAdRequest());
		rlAdContainer.addView(mAdView);
		
		
		
       
	}

	
	/**
	 * Starts loading one interstitial when the activity is created, choosing between the stored
	 * and the default unit ID in the same way as the banner. When onBackPressed shows this ad,
	 * closing it is what continues navigation: onAdClosed starts MainActivity with NEW_TASK and
	 * CLEAR_TASK and then finishes this activity.
	 */
	private void setupInterstialAd() {
		// Prepare the Interstitial Ad
		mInterstitialAd = new InterstitialAd(this);
		// Insert the Ad Unit ID
		if(sharePrefrClass.isContains()){
			mInterstitialAd.setAdUnitId(sharePrefrClass.getAdvInterId());
		}else{
			mInterstitialAd.setAdUnitId(ClsComman.ADV_INTERSTITIAL_ID);
		}
		
		AdRequest adRequestFull = ClsComman.GetAdRequest();
		// Load ad into Interstitial Ads
		mInterstitialAd.loadAd(adRequestFull);
		
		
		mInterstitialAd.setAdListener(new AdListener() {
			
				@Override
				public void onAdLoaded() {
				
					Log.e("onAdLoaded","onAdLoaded");
					
					super.onAdLoaded();
				   
				}
				
				@Override
				public void onAdClosed() {
					Log.e("onAdClosed","onAdClosed");
					super.onAdClosed();
					
					Intent intent = new Intent(ForthActivity.this, MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					ForthActivity.this.finish();
					
				}
			});
		
	}
	
	/**
	 * Click handler that picks its action by the clicked view's id; any id not listed here is
	 * ignored.
	 */
	public void BtnClick(View v)
	 {
		 switch(v.getId())
		 {
		 case R.id.save:
			 // The capture contains the background photo together with whatever relImg holds at
			 // this moment, including placed text.
			 if (saveImage(loadBitmapFromView()))
				 Toast.makeText(ForthActivity.this, "Image Save Successfully.", Toast.LENGTH_SHORT).show();
			 else
				 Toast.makeText(ForthActivity.this, "Image could not be saved.", Toast.LENGTH_SHORT).show();
			 break;
		 case R.id.addText:
			 final Dialog dialog = new Dialog(ForthActivity.this);
			 dialog.setContentView(R.layout.alert_dialog);
				final Button colorButton = (Button) dialog.findViewById(R.id.button3);
			 dialog.setTitle("Type Text...");
			 // Each opening of the dialog resets the colour to white, so a colour picked in an
			 // earlier dialog is not carried over.
			 txtColor=Color.WHITE;
			 TextView text_info = (TextView) dialog.findViewById(R.id.textView1);
			 text_info.setText("Type text whatever you want on image.");
			 final Spinner fontSpinner = (Spinner) dialog.findViewById(R.id.spinner1);
			 // The spinner rows are built from the same fonts array, so getSelectedItemPosition()
			 // can index fonts directly in addTextView.
			 ListAdapter listAdapter = new ListAdapter(ForthActivity.this, fonts);
			 fontSpinner.setAdapter(listAdapter);

			 final EditText editText = (EditText) dialog.findViewById(R.id.editText1);
			 
			 Button okButton = (Button) dialog.findViewById(R.id.button1);
			 okButton.setOnClickListener(new View.OnClickListener() {
				 @Override
				public void onClick(View v) {
					
						// matches("") rejects only a completely empty string, so text made only of
						// spaces is accepted. When input is rejected, the dialog stays open.
						if ((editText.getText().toString().matches("")))
							Toast.makeText(getApplicationContext(), "ERROR : Enter Text !", Toast.LENGTH_LONG).show();
						else {
							
							addTextView(editText.getText()
									.toString(), fontSpinner.getSelectedItemPosition());
							
							dialog.dismiss();
						}
					}
				});
			 
			 Button cancelButton = (Button) dialog.findViewById(R.id.button2);
			 cancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
			
			
			colorButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder alert = new AlertDialog.Builder(ForthActivity.this);
					final ColorPicker cp = new ColorPicker(ForthActivity.this);
					alert.setView(cp);
					alert.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// The picked colour applies only to text added after this
									// point; text already placed keeps its colour.
									txtColor=cp.getColor();
									
									colorButton.setBackgroundColor(Color.parseColor("#000000"));
								}
							});
					alert.setNegativeButton("Cancel", new CancelDialogClickListener());
					alert.show();
				}
				
				
				// Cancels the picker dialog and leaves txtColor unchanged.
				class CancelDialogClickListener implements
				DialogInterface.OnClickListener {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {

			dialog.cancel();
			
			}
			}
				
			});
			
			
			
			dialog.show();
			 break;
			 
		 case R.id.removeText:
			 ps_view.removeImages();
			 break;
		 case R.id.share:
			 Intent share = new Intent(android.content.Intent.ACTION_SEND);     
		        share.setType("image/jpeg");
		        // The stream URI is built from whatever path the most recent saveImage call in
		        // this process stored in _url.
		        share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+_url));
				startActivity(Intent.createChooser(share, "Share Image"));
				break;
		 }
		 
	 }
	
	
	/**
	 * Renders the text in txtColor at 250 px into a bitmap sized to fit it. The bitmap is handed to
	 * ps_view as a drawable.
	 */
	private void addTextView(String text,int pos) { 
		Typeface typ = Typeface.createFromAsset(getAssets(), fonts[pos]);
		 final Paint paint = new Paint();
		paint.setTextSize(250);
		paint.setTypeface(typ);
		paint.setColor(txtColor);
		paint.setTextAlign(Paint.Align.LEFT);
		// The baseline is the negated ascent, rounded to a whole pixel, so glyph tops start at
		// y=0. The height adds the descent plus 50 spare pixels. With ascent -231.4 and descent
		// 60.8, the baseline is 231 and the height is (int)(231+60.8+50) = 341. Adding 0.5 before
		// truncating rounds the measured width to the nearest pixel.
		float baseline = (int) (-paint.ascent() + 0.5f);
		Bitmap image = Bitmap.createBitmap((int) (paint.measureText(text) + 0.5f),
				(int) (baseline + paint.descent() + 50.0f),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(image);
		canvas.drawText(text, 0, baseline, paint);
		ps_view.loadText(ForthActivity.this, new BitmapDrawable(getResources(),image));
	}

	
	@Override
	public void onBackPressed() {
		// The default handling runs first and finishes this activity. The branches below then
		// decide whether MainActivity starts now or after the interstitial is closed.
		super.onBackPressed();
		
		if(ClsComman.isNetworkAvailable(ForthActivity.this))
	       {
	    	   Log.e("1", "1");
	    	   if (mInterstitialAd.isLoaded()) {
	    		   
	    		   Log.e("2", "2");
	    		   // Navigation waits for onAdClosed in setupInterstialAd.
	    		   mInterstitialAd.show();
	    	   }else{
	    		   
	    		   Log.e("3", "3");
	    		   Intent intent = new Intent(ForthActivity.this, MainActivity.class);
	    		   // NEW_TASK with CLEAR_TASK replaces the whole task with MainActivity, so
	    		   // pressing back there does not return here.
	    		   intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
	    		   startActivity(intent);
	    		   ForthActivity.this.finish();
	    	   }
	       }else{
	    	   
	    	   Log.e("4", "4");
	    	   Intent intent = new Intent(ForthActivity.this, MainActivity.class);
	    	   intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
	    	   startActivity(intent);
	    	   ForthActivity.this.finish();
	       }
		
		
	}
     
    
    /**
     * Captures relImg into a bitmap. If the view has not been measured yet, it is measured
     * unconstrained and laid out at the origin first; otherwise its current size is used. RGB_565
     * has no alpha channel, which matches the JPEG output.
     */
    private Bitmap loadBitmapFromView() {
        View v = relImg;
        Bitmap b;
        
        // A measured height of zero or less means relImg has not been through a layout pass.
        // Measuring it and laying it out at the origin gives it a size before the bitmap is
        // allocated.
        if(v.getMeasuredHeight() <= 0) {
                v.measure(View.MeasureSpec.UNSPECIFIED,View.MeasureSpec.UNSPECIFIED);
                try {

                        b = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.RGB_565);
                }catch (OutOfMemoryError o)
                {
                        Bitmap bmm = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.RGB_565);
                        b = Bitmap.createScaledBitmap(bmm, bmm.getWidth()/4, bmm.getWidth()/4, false);
                }
                Canvas c = new Canvas(b);
                v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
                v.draw(c);
        }else
        {
                try
                {
                        b = Bitmap.createBitmap( v.getWidth(), v.getHeight(), Bitmap.Config.RGB_565);
                }catch (OutOfMemoryError o)
                {
                        Bitmap bmm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.RGB_565);
                        b = Bitmap.createScaledBitmap(bmm, bmm.getWidth()/4, bmm.getWidth()/4, false);
                }
                Canvas c = new Canvas(b);
                // Laying the view out again at its current bounds leaves it in place before it is
                // drawn.
                v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                v.draw(c);
        }
        return b;
    }
   
    /**
     * Writes the bitmap as JPEG at quality 100 into "Photo Backgroud Eraser" on external storage,
     * named by the current time to the second. Two saves within the same second reuse the name,
     * and the later one overwrites the file. Returns false when the file could not be written.
     */
    private boolean saveImage(Bitmap bitmapToSave) {
    Log.v("TAG", "saveImageInCache is called");

 
 File filepath = Environment.getExternalStorageDirectory();
 File dir = new File(filepath.getAbsolutePath()
         + "/Photo Backgroud Eraser");
 // The result of mkdirs is not checked. If the folder cannot be made, opening the stream throws
 // and the method returns false.
 dir.mkdirs();
 
 // The pattern yyyyMMdd_HHmmss gives fifteen characters before ".jpeg", so names sort in time
 // order.
 String FileName = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date())+".jpeg";

 File file = new File(dir, FileName);

 String _uri = "file://" + filepath.getAbsolutePath()
 + "/Photo Backgroud Eraser/" +FileName;
// This is set before the write is tried, so it also holds the path of a save that failed.
_url=filepath.getAbsolutePath()
+ "/Photo Backgroud Eraser/" +FileName;
Log.d("cache uri=", _uri);

 // try-with-resources closes the stream on both success and failure; the value that compress
 // returns is not checked.
 try (OutputStream output = new FileOutputStream(file)) {

  bitmapToSave.compress(Bitmap.CompressFormat.JPEG, 100, output);
  output.flush();

  // Asks the media scanner to index the new file so that gallery apps list it.
  sendBroadcast(new Intent(
          Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
                  .fromFile(file)));
} catch (Exception e) {
  e.printStackTrace();
  return false;
}
 return true;
  }
    
    
}
