/*
 * Lets the user place the cut-out image from EraserActivity.bmp2 over a chosen background, adjust
 * it, and then save it, share it or pass it on. onCreate puts a SandboxView holding the cut-out
 * into photoSorter. It also wires three seek bars: opacity acts on that container, and contrast
 * and brightness act on the SandboxView. Background buttons and the gallery picker change
 * imgSetBacks. Save, share and Done each capture the screen-sized relSave container through
 * loadBitmapFromView, so the output is whatever that container draws at that moment. Banner and
 * interstitial ads load at start, and leaving returns to MainActivity, through the interstitial
 * when it is ready.
 */
package com.elnonix.background;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.elnonix.background.util.ClsComman;
import com.elnonix.background.util.SharePrefrClass;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint({ "SimpleDateFormat", "SdCardPath", "ShowToast" })
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ThirdActivity extends Activity {

	ImageView imgSetBacks, imgAfterSave;
	SeekBar seek_bar_opacity, seek_bar_contrast, seek_bar_bright;

	EraserActivity eraserActivity = new EraserActivity();
	RelativeLayout relSave, photoSorter, rel_seek_bri, rel_seek_cn,
			rel_seek_op;

	FirebaseAnalytics mFirebaseAnalytics;
	RelativeLayout rlAdContainer;
	InterstitialAd mInterstitialAd;
	AdView mAdView;
	SharePrefrClass sharePrefrClass;

	Button imgBacks, imgSave, imgShare;
	// Last brightness and contrast values sent to sandboxView, each being the bar progress minus
	// 255.
	int progressB, progressC;
	HorizontalScrollView linBacks;
	Bitmap src;
	SandboxView sandboxView;
	ProgressDialog pDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, which is why the window flags
		// come first here.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.third);
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		// Created before the two ad setups below, which read it to choose their ad unit ids.
		sharePrefrClass = new SharePrefrClass(getApplicationContext());
		// Looked up before bindAdvertisement, which adds the banner view into this container.
		rlAdContainer = (RelativeLayout) findViewById(R.id.adViewBanner);
		bindAdvertisement();
		setupInterstialAd();
		rel_seek_bri = (RelativeLayout) findViewById(R.id.rel_seek_bright);
		rel_seek_cn = (RelativeLayout) findViewById(R.id.rel_seek_cont);
		rel_seek_op = (RelativeLayout) findViewById(R.id.relSeekBar);

		imgSetBacks = (ImageView) findViewById(R.id.imgChSetBacks);
		photoSorter = (RelativeLayout) findViewById(R.id.photosortr);
		imgBacks = (Button) findViewById(R.id.imgChBacks);
		imgSave = (Button) findViewById(R.id.imgChSave);
		imgShare = (Button) findViewById(R.id.imgChShare);
		linBacks = (HorizontalScrollView) findViewById(R.id.linBacks);
		imgAfterSave = (ImageView) findViewById(R.id.imgAfterSave);

		// The background strip starts hidden and is shown or hidden by BackToggleClickListener.
		linBacks.setVisibility(View.GONE);
		// The SandboxView is built from the static EraserActivity.bmp2, so that field must already
		// hold the cut-out when this screen opens. removeAllViews leaves the SandboxView as the
		// only child of photoSorter.
		sandboxView = new SandboxView(ThirdActivity.this,
				EraserActivity.bmp2);
		photoSorter.removeAllViews();

		photoSorter.addView(sandboxView);

		// relSave is forced to the full screen width and the screen height minus 70 pixels, which
		// sets the size of every capture; a 1080 x 1920 display gives 1080 x 1850.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		relSave = (RelativeLayout) findViewById(R.id.relForSave);
		relSave.getLayoutParams().width = width;
		relSave.getLayoutParams().height = height - 70;

		seek_bar_opacity = (SeekBar) findViewById(R.id.seekBar1);
		// Starts at maximum, so photoSorter begins fully opaque.
		seek_bar_opacity.setProgress(seek_bar_opacity.getMax());
		seek_bar_opacity.setOnSeekBarChangeListener(new OpacitySeekListener());

		seek_bar_contrast = (SeekBar) findViewById(R.id.seekBar_contrast);
		seek_bar_contrast.setOnSeekBarChangeListener(new ContrastSeekListener());

		seek_bar_bright = (SeekBar) findViewById(R.id.seekBar_Brightness);
		seek_bar_bright.setOnSeekBarChangeListener(new BrightnessSeekListener());

		imgBacks.setOnClickListener(new BackToggleClickListener());
		imgSave.setOnClickListener(new SaveClickListener());
		imgShare.setOnClickListener(new ShareClickListener());

	}

	public void bindAdvertisement() {

		mAdView = new AdView(getApplicationContext());
		mAdView.setAdSize(AdSize.SMART_BANNER);
		Log.e("Check", " Check " + sharePrefrClass.isContains());
		// When isContains() is true, the banner id stored in SharePrefrClass is used; otherwise
		// the ClsComman default is used.
		if (sharePrefrClass.isContains()) {

			mAdView.setAdUnitId(sharePrefrClass.getAdvBannerId());
		} else {
			mAdView.setAdUnitId(ClsComman.ADV_BANNER_ID);
		}
		mAdView.setAdListener(new AdListener() {

			// When a banner tap leaves the app, this logs a Firebase ADD_TO_CART event whose item
			// id, item name and content type are all the app name followed by " Banner".
			public void onAdLeftApplication() {
				super.onAdLeftApplication();
				Bundle params = new Bundle();
				params.putString(FirebaseAnalytics.Param.ITEM_ID, getResources()
						.getString(R.string.app_name) + " Banner");
				params.putString(FirebaseAnalytics.Param.ITEM_NAME,
						getResources().getString(R.string.app_name) + " Banner");
				params.putString(FirebaseAnalytics.Param.CONTENT_TYPE,
						getResources().getString(R.string.app_name) + " Banner");
				mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.ADD_TO_CART,
						params);

			}

		});

		mAdView.loadAd(ClsComman.GetAdRequest());
		rlAdContainer.addView(mAdView);
	}

	private void setupInterstialAd() {

		mInterstitialAd = new InterstitialAd(this);

		// Same choice as the banner: the stored interstitial id when isContains() is true, else
		// the ClsComman default.
		if (sharePrefrClass.isContains()) {

			mInterstitialAd.setAdUnitId(sharePrefrClass.getAdvInterId());

		} else {

			mInterstitialAd.setAdUnitId(ClsComman.ADV_INTERSTITIAL_ID);
		}

		AdRequest adRequestFull = ClsComman.GetAdRequest();

		mInterstitialAd.loadAd(adRequestFull);

		mInterstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				Log.e("onAdLoaded", "onAdLoaded");

				super.onAdLoaded();
			}

			// This is where the onBackPressed path that shows the ad reaches MainActivity.
			// NEW_TASK with CLEAR_TASK drops this screen and everything below it from the task.
			public void onAdClosed() {
				Log.e("onAdClosed", "onAdClosed");

				super.onAdClosed();
				Intent in = new Intent(ThirdActivity.this, MainActivity.class);
				in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(in);
				finish();
			}
		});

	}
	class BackToggleClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			// Each tap flips the strip between GONE and VISIBLE.
			if (linBacks.getVisibility() == View.GONE) {
				linBacks.setVisibility(View.VISIBLE);
			} else {
				linBacks.setVisibility(View.GONE);
			}
		}
	}

	class OpacitySeekListener implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Maps progress onto an alpha from 0 to 1; with a max of 100, progress 50 gives 0.5.
			photoSorter.setAlpha((float) progress / (float) seekBar.getMax());
		}
	}

	class ContrastSeekListener implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Shifts the bar so that progress 255 means 0: progress 0 gives -255, and each step
			// above 255 adds one.
			progressC = progress - 255;
			sandboxView.setContrastProgress(progressC);
		}
	}

	class BrightnessSeekListener implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Same shift as contrast: progress 255 sends 0, and progress 0 sends -255.
			progressB = progress - 255;
			sandboxView.setBrightProgress(progressB);
		}
	}

	String name;
	// bitSave holds the composited image. Each save and share captures it again, so it shows the
	// current background, position, opacity, contrast and brightness.
	Bitmap bitSave = null, bitO;

	class SaveClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			// The timestamp has one-second resolution, so two saves within the same second write
			// to the same file.
			name = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			// Captures the current composite before writing, so the saved file reflects every
			// adjustment made so far.
			setEff();
			saveImg(bitSave, name);
		}
	}

	class ShareClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			setEff();
			shareImg();
		}
	}

	public void shareImg() {
		// The fixed name means every share overwrites the previous share file. The Uri below must
		// match the path saveImg builds. Nothing is shared when the file could not be written.
		name = "forShare";
		if (!saveImg(bitSave, name)) {
			return;
		}
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/jpeg");
		share.putExtra(Intent.EXTRA_STREAM,
				Uri.parse("file:///sdcard/Bg_Changer/" + name + ".jpg"));
		startActivity(Intent.createChooser(share, "Share Image"));
	}

	// Encoded as JPEG, so any transparency in the capture is lost. Returns false, and says so, when
	// the file could not be written.
	public boolean saveImg(Bitmap bitmap, String name) {
		// The whole JPEG is encoded in memory at quality 100 before any file is opened.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		File saveDirectory = new File("/sdcard/Bg_Changer/");
		// The result of mkdirs is ignored; if the folder still does not exist, opening the stream
		// throws and the method returns false.
		saveDirectory.mkdirs();
		File f = new File(saveDirectory, name + ".jpg");
		try {
			// createNewFile returns false for an existing file, which does no harm because
			// FileOutputStream truncates it.
			f.createNewFile();
			// try-with-resources closes the stream even when write throws.
			try (FileOutputStream fo = new FileOutputStream(f)) {
				fo.write(bytes.toByteArray());
			}
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(ThirdActivity.this, "Image could not be saved.",
					Toast.LENGTH_LONG).show();
			return false;
		}
		Toast.makeText(ThirdActivity.this, "Save Successfully",
				Toast.LENGTH_LONG).show();
		return true;
	}

	// Request code for the gallery chooser; onActivityResult matches on it.
	private static final int IMAGE_PICK = 1;

	public void onBackChange(View v) {

		// Each id selects one bundled drawable, except the gallery button, whose image arrives
		// later through onActivityResult.
		switch (v.getId()) {

		case R.id.btnBackGallery:

			Intent intent = new Intent(Intent.ACTION_PICK,
					android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.setType("image/*");
			startActivityForResult(Intent.createChooser(intent, "Choose Image"),
					IMAGE_PICK);

			break;
		case R.id.btnBack0:
			imgSetBacks.setImageResource(R.drawable.back_1);
			break;
		case R.id.btnBack1:
			imgSetBacks.setImageResource(R.drawable.back_2);
			break;
		case R.id.btnBack2:
			imgSetBacks.setImageResource(R.drawable.back_3);
			break;
		case R.id.btnBack3:
			imgSetBacks.setImageResource(R.drawable.back_4);
			break;
		case R.id.btnBack4:

			imgSetBacks.setImageResource(R.drawable.back_5);
			break;
		case R.id.btnBack5:

			imgSetBacks.setImageResource(R.drawable.back_6);
			break;
		case R.id.btnBack6:

			imgSetBacks.setImageResource(R.drawable.back_7);
			break;
		case R.id.btnBack7:

			imgSetBacks.setImageResource(R.drawable.back_8);
			break;
		case R.id.btnBack8:

			imgSetBacks.setImageResource(R.drawable.back_9);
			break;
		case R.id.btnBack9:

			imgSetBacks.setImageResource(R.drawable.back_10);
			break;

		}
		// Runs for every id, the gallery button included: the after-save preview and the strip
		// hide, and bitSave is cleared.
		imgAfterSave.setVisibility(View.GONE);
		linBacks.setVisibility(View.GONE);
		bitSave = null;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick is ignored.
		if (resultCode == RESULT_OK) {
			// Only IMAGE_PICK is handled; any other request code is ignored.
			switch (requestCode) {
			case (IMAGE_PICK): {
				imageFromGallery(resultCode, data);
				break;
			}
			}
		}
	}

	// A null Uri, a null cursor or a missing column throws, leaving the background unchanged with
	// a message. If decoding fails, decodeFile returns null and the background is cleared.
	private void imageFromGallery(int resultCode, Intent data) {

		try {
			String selectedImage;
			String[] filePathColumn = { MediaStore.Images.Media.DATA };

			Uri selectedImageUri = data.getData();
			// Reads the file path from the DATA column of the first row; try-with-resources closes
			// the cursor.
			try (Cursor cursor = getContentResolver().query(selectedImageUri,
					filePathColumn, null, null, null)) {
				cursor.moveToFirst();
				selectedImage = cursor.getString(cursor
						.getColumnIndex(filePathColumn[0]));
			}

			Bitmap photo = BitmapFactory.decodeFile(selectedImage);
			updateImageView(photo);

		} catch (Exception e) {
			Toast.makeText(ThirdActivity.this,
					"Image Cann't load.Try Again!!", Toast.LENGTH_LONG).show();
		} catch (OutOfMemoryError e) {
			Toast.makeText(ThirdActivity.this,
					"Image Cann't load.Try Again!!", Toast.LENGTH_LONG).show();
		}

	}

	private void updateImageView(Bitmap newImage) {
		imgSetBacks.setImageBitmap(newImage);
	}

	public void topBtnOnclick(View v) {
		// The three adjustment panels act as a group: opening one hides the other two, and tapping
		// the open one closes it.
		switch (v.getId()) {
		case R.id.img_top_op:
			if (rel_seek_op.getVisibility() == View.GONE) {
				rel_seek_cn.setVisibility(View.GONE);
				rel_seek_bri.setVisibility(View.GONE);
				rel_seek_op.setVisibility(View.VISIBLE);
			} else {
				rel_seek_op.setVisibility(View.GONE);
			}
			break;

		case R.id.img_top_cn:
			if (rel_seek_cn.getVisibility() == View.GONE) {
				rel_seek_bri.setVisibility(View.GONE);
				rel_seek_op.setVisibility(View.GONE);
				rel_seek_cn.setVisibility(View.VISIBLE);
			} else {
				rel_seek_cn.setVisibility(View.GONE);
			}
			break;
		case R.id.img_top_bri:
			if (rel_seek_bri.getVisibility() == View.GONE) {
				rel_seek_cn.setVisibility(View.GONE);
				rel_seek_op.setVisibility(View.GONE);
				rel_seek_bri.setVisibility(View.VISIBLE);
			} else {
				rel_seek_bri.setVisibility(View.GONE);
			}
			break;

		case R.id.img_top_done:
			// The capture reaches ForthActivity through the static Constant.imageBitmap, which is
			// why it is set before that activity starts.
			Constant.imageBitmap = loadBitmapFromView(relSave);
			startActivity(new Intent(ThirdActivity.this, ForthActivity.class));
			finish();
			break;

		}

	}

	// bitO refers to the same Bitmap object as bitSave, not a copy.
	public void setEff() {
		bitSave = loadBitmapFromView(relSave);
		bitO = bitSave;
	}

	public static Bitmap loadBitmapFromView(View v) {
		// A height of 0 or less means the view has not been measured yet.
		if (v.getMeasuredHeight() <= 0) {
			// UNSPECIFIED specs let the view take its own wanted size rather than its parent's; it
			// is then laid out at 0,0 and drawn into a bitmap of that size.
			v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			Bitmap b = Bitmap.createBitmap(v.getMeasuredWidth(),
					v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(b);
			v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
			v.draw(c);
			return b;
		} else {
			// An already measured view is captured at its current on-screen size and laid out
			// again at its existing position.
			Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(b);
			v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
			v.draw(c);
			return b;
		}
	}

	@Override
	public void onBackPressed() {

		// super.onBackPressed runs first; the branches below then choose how to reach
		// MainActivity.
		super.onBackPressed();
		if (ClsComman.isNetworkAvailable(this)) {
			Log.e("1", "1");
			// When the ad is shown, the move to MainActivity waits for onAdClosed; otherwise it
			// happens at once.
			if (mInterstitialAd.isLoaded()) {
				Log.e("2", "2");
				mInterstitialAd.show();
			} else {
				Log.e("3", "3");
				Intent in = new Intent(ThirdActivity.this, MainActivity.class);
				in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(in);
				finish();
			}
		} else {
			Log.e("4", "4");
			Intent in = new Intent(ThirdActivity.this, MainActivity.class);
			in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(in);
			finish();
		}

	}

}
