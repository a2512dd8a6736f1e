/*
 * Shows one image from GalleryAdapter.imageList full screen, chosen by the "pos" intent extra, and
 * deletes or shares it on touch. The file is decoded at reduced size by decodeSampledBitmapFromUri
 * together with calculateInSampleSize. The resulting bm serves as the view background and as the
 * bitmap that gets shared. The ad setup matches ForthActivity: a banner in rlAdContainer, and an
 * interstitial whose closing, like the plain back path, restarts MainActivity in a cleared task.
 */
package com.elnonix.background;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.elnonix.background.util.ClsComman;
import com.elnonix.background.util.SharePrefrClass;

import java.io.File;

public class GalleryImageView extends Activity {

        Button imgDel,imgShr;
        RelativeLayout img;
        /**
         * Index into GalleryAdapter.imageList, taken from the "pos" extra; it is 0 when the extra
         * is absent.
         */
        public int pos=0;
        /**
         * Sampled bitmap of the current image. It is null when the file could not be decoded, and
         * share checks for that.
         */
        public Bitmap bm;

        RelativeLayout rlAdContainer;

        
        FirebaseAnalytics mFirebaseAnalytics;
        AdView mAdView;
    	InterstitialAd mInterstitialAd;
    	
    	SharePrefrClass sharePrefrClass;
    	
        @Override
        @SuppressLint("NewApi")
		public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
    	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setContentView(R.layout.gallery_image);

            
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            
    		sharePrefrClass=new SharePrefrClass(getApplicationContext());
    		 
         	rlAdContainer=(RelativeLayout)findViewById(R.id.adViewBanner);
         	bindAdvertisement();
         	
         	setupInterstialAd();
            
       
        img = (RelativeLayout) findViewById(R.id.image1);

        pos = getIntent().getIntExtra("pos", 0);
        
		// The 220x220 request only sets the sample factor, so the shorter side of the decoded
		// image is brought near 220 px rather than both sides being fitted.
		bm = decodeSampledBitmapFromUri(GalleryAdapter.imageList.get(pos), 220, 220);

		img.setBackground(new BitmapDrawable(getResources(), bm));

      
        ImageView deleteView = (ImageView) findViewById(R.id.Delete);
        // Delete fires on touch-down, without waiting for the finger to lift. Returning true
        // consumes every event on this view.
        deleteView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:

                        delete(v);

                }
                return true;
            }
        });

        ImageView shareView = (ImageView) findViewById(R.id.Share);
        // Share fires on ACTION_UP, so one tap leads to exactly one share.
        shareView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_UP:

                        share(shareView);

                }
                return true;
            }
        });
       
        }
        
        /**
         * Same banner setup as ForthActivity: the unit ID is the stored one when isContains() is
         * true and ClsComman.ADV_BANNER_ID otherwise, and a Firebase event is logged when a click
         * leaves the app.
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
    	            params.putString(FirebaseAnalytics.Param.ITEM_ID, GalleryImageView.this.getResources().getString(R.string.app_name)+" Banner");
    	            params.putString(FirebaseAnalytics.Param.ITEM_NAME, GalleryImageView.this.getResources().getString(R.string.app_name)+" Banner");
    	            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, GalleryImageView.this.getResources().getString(R.string.app_name)+" Banner");
    				mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.ADD_TO_CART, params);
    				
    			}
    		});
    		mAdView.loadAd(ClsComman.GetAdRequest());
    		rlAdContainer.addView(mAdView);
    		
    		
    		
           
    	}

    	
    	/**
    	 * Loads the interstitial when the screen is created. Its onAdClosed is what starts
    	 * MainActivity in a cleared task after onBackPressed shows the ad.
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
    					
    					Intent intent = new Intent(GalleryImageView.this, MainActivity.class);
    					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
    					startActivity(intent);
    					GalleryImageView.this.finish();
    					
    				}
    			});
    		
    	}
    
        
        /**
         * Decodes in two passes. The first pass, with inJustDecodeBounds, only fills
         * options.outWidth and outHeight. The second pass decodes the pixels at the computed
         * sample size. The method returns null when the path cannot be decoded.
         */
        public Bitmap decodeSampledBitmapFromUri(String path, int reqWidth,
				int reqHeight) {
			Bitmap bm = null;

			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			bm = BitmapFactory.decodeFile(path, options);

			options.inSampleSize = calculateInSampleSize(options, reqWidth,
					reqHeight);

			options.inJustDecodeBounds = false;

			bm = BitmapFactory.decodeFile(path, options);
			return bm;

		}
        
        
        /**
         * Divides the shorter side by its requested size and rounds, returning 1 when both sides
         * already fit. For 4000x3000 against 220x220 this gives round(3000/220) = round(13.6) =
         * 14, and for 600x900 it gives round(600/220) = 3. A 1000x100 image yields round(0.45) =
         * 0, which BitmapFactory treats like 1. An undecodable file leaves the sizes at -1, which
         * gives 1.
         */
        public int calculateInSampleSize(BitmapFactory.Options options,
				int reqWidth, int reqHeight) {

			final int height = options.outHeight;
			final int width = options.outWidth;
			int inSampleSize = 1;

			if (height > reqHeight || width > reqWidth) {

				if (width > height) {
					inSampleSize = Math.round((float) height / (float) reqHeight);
				} else {
					inSampleSize = Math.round((float) width / (float) reqWidth);
				}
			}
			return inSampleSize;
		}
       
        /**
         * Each call inserts the sampled bitmap into MediaStore as a new "Greeting Card" image,
         * then shares that content URI. Nothing is shared when the file could not be decoded or
         * the insert fails.
         */
        public void share(View v)
        {
        	if (bm == null)
        		return;
        	Intent share = new Intent(Intent.ACTION_SEND);
    		share.setType("image/jpeg");

    		// insertImage returns the new content URI as a string, or null when the insert fails.
    		String path = MediaStore.Images.Media.insertImage(getContentResolver(), bm, "Greeting Card", null);
    		if (path == null)
    			return;
    		Uri imageUri = Uri.parse(path);
    		share.putExtra(Intent.EXTRA_STREAM, imageUri);
    		startActivity(Intent.createChooser(share, "Select"));
        }
        
        
        /**
         * Deletes the file at the current position if it exists, then starts DisplayImageActivity
         * with CLEAR_TOP. When a DisplayImageActivity already exists in the task, that flag
         * removes the activities above it, including this one.
         */
        public void delete(View v)
        {
                File file = new File(GalleryAdapter.imageList.get(pos));
                if (file.exists()) {
                        file.delete();
                }
                Intent i = new Intent(GalleryImageView.this, DisplayImageActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(i);
        }
        
    	@Override
    	public void onBackPressed() {
    		// Same flow as ForthActivity: the default handling finishes this activity first.
    		// MainActivity then starts either right away or from the interstitial's onAdClosed.
    		super.onBackPressed();
    		
    		if(ClsComman.isNetworkAvailable(GalleryImageView.this))
  	       {
  	    	   Log.e("1", "1");
  	    	   if (mInterstitialAd.isLoaded()) {
  	    		   
  	    		   Log.e("2", "2");
  	    		   mInterstitialAd.show();
  	    	   }else{
  	    		   
  	    		   Log.e("3", "3");
  	    		   Intent intent = new Intent(GalleryImageView.this, MainActivity.class);
  	    		   intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
  	    		   startActivity(intent);
  	    		   GalleryImageView.this.finish();
  	    	   }
  	       }else{
  	    	   
  	    	   Log.e("4", "4");
  	    	   Intent intent = new Intent(GalleryImageView.this, MainActivity.class);
  	    	   intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
  	    	   startActivity(intent);
  	    	   GalleryImageView.this.finish();
  	       }
    		
    		
    	}
    	
}
