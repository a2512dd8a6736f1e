/*
 * Lists the entries of a fixed folder on external storage in a grid and opens GalleryImageView for
 * the tapped position. onCreate sets up a banner and an interstitial ad, clears the static image
 * list, fills a GalleryAdapter from the folder and shows a no-data layout when nothing was added.
 * Back returns to MainActivity as a new task. If ClsComman.isNetworkAvailable reports true and an
 * interstitial is loaded, that return waits until the ad is closed.
 */
package com.elnonix.background;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.elnonix.background.util.ClsComman;
import com.elnonix.background.util.SharePrefrClass;

import java.io.File;

public class DisplayImageActivity extends Activity {

    public GridView gridview;
    public GalleryAdapter imageAdapter;

    AdView mAdView;
    RelativeLayout rlAdContainer;
    InterstitialAd mInterstitialAd;
    FirebaseAnalytics mFirebaseAnalytics;

    SharePrefrClass sharePrefrClass;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.gallery);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(DisplayImageActivity.this);
        sharePrefrClass = new SharePrefrClass(getApplicationContext());

        rlAdContainer = (RelativeLayout) findViewById(R.id.adViewBanner);

        // Both ad setups read sharePrefrClass and the ad container, so they must run after those
        // are assigned above.
        bindAdvertisement();
        setupInterstialAd();

        // imageList is static and outlives this activity, so it is emptied here before the folder
        // is listed again.
        GalleryAdapter.imageList.clear();

        gridview = (GridView) findViewById(R.id.gridview);
        imageAdapter = new GalleryAdapter(this);

        int index = 0;
        LinearLayout err = (LinearLayout) findViewById(R.id.nodata);
        err.setVisibility(View.INVISIBLE);
        gridview.setOnItemClickListener(new DisplayImageItemClickListener());

        String targetPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Photo Backgroud Eraser";
        Log.d("img path========>", "" + targetPath);

        Toast.makeText(getApplicationContext(), targetPath, Toast.LENGTH_LONG).show();
        File targetDirector = new File(targetPath);
        try {
            // listFiles returns null when the folder is missing or not a directory. The for-each
            // then throws NullPointerException, which the empty catch swallows, so index stays 0
            // and the no-data layout is shown. Every entry is added, subdirectories included.
            File[] files = targetDirector.listFiles();
            for (File file : files) {
                imageAdapter.add(file.getAbsolutePath());
                ++index;
            }
        } catch (Exception e) {
        }

        if (index == 0)
            err.setVisibility(View.VISIBLE);

        gridview.setAdapter(imageAdapter);

    }

    public void bindAdvertisement() {

        mAdView = new AdView(getApplicationContext());
        mAdView.setAdSize(AdSize.SMART_BANNER);
        Log.e("Check", " Check " + sharePrefrClass.isContains());
        // The banner unit id comes from preferences when isContains reports true, else from
        // ClsComman; setupInterstialAd picks its id the same way.
        if (sharePrefrClass.isContains()) {
            mAdView.setAdUnitId(sharePrefrClass.getAdvBannerId());
        } else {
            mAdView.setAdUnitId(ClsComman.ADV_BANNER_ID);
        }

        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();

                Bundle bundle = new Bundle();
                // Logs a banner click-out to Firebase as an ADD_TO_CART event, with the app name
                // followed by Banner as item id, name and content type.
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, DisplayImageActivity.this.getResources().getString(R.string.app_name) + " Banner");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, DisplayImageActivity.this.getResources().getString(R.string.app_name) + " Banner");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, DisplayImageActivity.this.getResources().getString(R.string.app_name) + " Banner");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.ADD_TO_CART, bundle);

            }
        });

        mAdView.loadAd(ClsComman.GetAdRequest());
        rlAdContainer.addView(mAdView);

    }

    private void setupInterstialAd() {

        mInterstitialAd = new InterstitialAd(DisplayImageActivity.this);
        if (sharePrefrClass.isContains())
            mInterstitialAd.setAdUnitId(sharePrefrClass.getAdvInterId());
        else
            mInterstitialAd.setAdUnitId(ClsComman.ADV_INTERSTITIAL_ID);

        AdRequest adRequestFull = ClsComman.GetAdRequest();

        mInterstitialAd.loadAd(adRequestFull);
        // The listener is attached after loadAd. When onBackPressed shows the ad, onAdClosed is
        // what starts MainActivity.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.e("onAdLoaded", "onAdLoaded");
                super.onAdLoaded();

            }

            @Override
            public void onAdClosed() {

                Log.e("onAdClosed", "onAdClosed");
                super.onAdClosed();
                Intent i1 = new Intent(DisplayImageActivity.this, MainActivity.class);
                // NEW_TASK with CLEAR_TASK drops the existing task's activities, so MainActivity
                // becomes the only screen and Back from it does not return here.
                i1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i1);
                finish();

            }

        });
    }

    @Override
    public void onBackPressed() {
        // Activity's default Back handling finishes this activity before the branches below start
        // the ad or MainActivity.
        super.onBackPressed();

        // All three branches end in MainActivity; only a loaded interstitial delays it until the
        // ad closes.
        if (ClsComman.isNetworkAvailable(DisplayImageActivity.this)) {
            Log.e("1", "1");

            if (mInterstitialAd.isLoaded()) {
                Log.e("2", "2");
                mInterstitialAd.show();
            } else {
                Log.e("3", "3");
                Intent i1 = new Intent(DisplayImageActivity.this, MainActivity.class);
                i1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i1);
                finish();
            }

        } else {
            Log.e("4", "4");
            Intent i1 = new Intent(DisplayImageActivity.this, MainActivity.class);
            i1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i1);
            finish();
        }
    }

    class DisplayImageItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            Intent intent = new Intent(DisplayImageActivity.this, GalleryImageView.class);
            // Only the grid position is passed, under the key pos; no file path is sent.
            intent.putExtra("pos", position);
            startActivity(intent);
        }
    }
}
