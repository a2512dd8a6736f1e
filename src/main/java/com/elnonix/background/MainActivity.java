/*
 * Runs the home screen of a photo background app. It shows a banner ad, acts on a notification
 * payload passed in the launch intent, and asks for storage permissions, wiring the buttons only
 * once both are granted. It also registers the device token with a web service after a delay.
 * Picking a gallery image copies it into one temp file and sends that path to CropImage; the
 * cropped file is then decoded into UtilImg.bitPick and EraserActivity opens. A bottom sheet lists
 * other apps from a web call, cached in AppJsonArray and shown through an inner adapter, and back
 * presses go through an exit dialog.
 */
package com.elnonix.background;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.elnonix.background.util.AdverticementAPICallingService;
import com.elnonix.background.util.ClsComman;
import com.elnonix.background.util.MarginDecoration;
import com.elnonix.background.util.MyService;
import com.elnonix.background.util.SharePrefrClass;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class MainActivity extends Activity implements View.OnClickListener {
    Button LoadPhoto;
    LinearLayout mainLoadButton, mainSavedImgButton;
    LinearLayout button_more_apps;
    RecyclerView mListViewbottomSheet;
    BottomSheetDialog bottomSheetDialog;
    RelativeLayout progress_containerAppList;
    AppListAdapter adapterApp;
    GridLayoutManager gLayout;

    RelativeLayout rlAdContainer;
    AdView mAdView;

    /**
     * Shared temp image: the gallery copy is written here, its path goes to CropImage, and after
     * cropping the same file is decoded again. It stays null until initUI runs, which needs
     * storage permission.
     */
    private File mFileTemp;

    public static final String TEMP_PHOTO_FILE_NAME = "temp_photo.jpg";

    /**
     * Distinct request codes let onActivityResult tell the gallery pick, camera and crop results
     * apart.
     */
    public static final int REQUEST_CODE_GALLERY = 0x1;
    public static final int REQUEST_CODE_TAKE_PICTURE = 0x2;
    public static final int REQUEST_CODE_CROP_IMAGE = 0x3;

    private static final int PERMISSION_REQUEST_CODE = 200;

    public static final String TAG = "MainActivity";

    /**
     * Device token sent with InsertDeviceID. It is read in onCreate and overwritten whenever
     * tokenReceiver gets a new token, so the delayed call sends whichever value is current when it
     * runs.
     */
    String regid = "";
    /**
     * Fixed cutoff in dd/MM/yyyy form, set in onCreate; initUI shows the more-apps button only on
     * days after it.
     */
    String date = "";
    SharePrefrClass sharePrefrClass;
    FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Builds a smart banner at runtime and adds it to rlAdContainer, so sharePrefrClass,
     * mFirebaseAnalytics and rlAdContainer must all be set first, as onCreate does. The ad unit
     * comes from preferences when they hold saved IDs, otherwise from the ClsComman default.
     */
    public void bindAdvertisement() {

        mAdView = new AdView(getApplicationContext());
        mAdView.setAdSize(AdSize.SMART_BANNER);
        Log.e("Check"," Check "+sharePrefrClass.isContains());
        if (sharePrefrClass.isContains()) {
            mAdView.setAdUnitId(sharePrefrClass.getAdvBannerId());
        } else {
            mAdView.setAdUnitId(ClsComman.ADV_BANNER_ID);
        }
        // When a banner tap leaves the app, an ADD_TO_CART event is logged whose id, name and
        // content type all equal the app name plus " Banner".
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();

                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, getResources().getString(R.string.app_name)+" Banner");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, getResources().getString(R.string.app_name)+" Banner");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, getResources().getString(R.string.app_name)+" Banner");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.ADD_TO_CART, bundle);
            }
        });
        mAdView.loadAd(ClsComman.GetAdRequest());
        rlAdContainer.addView(mAdView);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // requestWindowFeature must be called before setContentView or the framework throws, hence
        // this order.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        date = "28/07/2017";
        sharePrefrClass = new SharePrefrClass(getApplicationContext());
        // MobileAds uses the same source choice as the banner: the saved app ID if present. When
        // it is absent, the default is used and AdverticementAPICallingService is started.
        if (sharePrefrClass.isContains()) {
            MobileAds.initialize(this, sharePrefrClass.getAdvAppId());
        } else {
            MobileAds.initialize(this, ClsComman.ADV_APP_ID);
            Intent i = new Intent(this, AdverticementAPICallingService.class);
            startService(i);
        }
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        rlAdContainer = (RelativeLayout) findViewById(R.id.adViewBanner);
        bindAdvertisement();

        // Registered before the token is read so a token broadcast on the local "tokenReceiver"
        // action can replace regid; the matching unregister is in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(tokenReceiver, new IntentFilter("tokenReceiver"));
        // getToken can return null before a token exists; the receiver above fills regid in later.
        regid = FirebaseInstanceId.getInstance().getToken();
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("From")) {
                if (intent.getStringExtra("From").equals("NotiticationPage")) {
                    // A store link is reduced to its package id: for example, a URL ending in
                    // details?id=com.example.app&hl=en splits on "=" to com.example.app&hl, then
                    // on "&" to com.example.app. Any other non-empty URL opens in a viewer.
                    // MyService is started with the NotificationID whatever the URL was. Parse
                    // errors and runtime failures, such as a link without "=" or no app to handle
                    // the view, are caught and only printed.
                    try {
                        JSONObject jsonObject = new JSONObject(intent.getStringExtra("NotificationJSONObject"));

                        if (!jsonObject.getString("AppURL").equals("")) {
                            if (jsonObject.getString("AppURL").contains("play.google.com")) {
                                shareApp(jsonObject.getString("AppURL").split("=")[1].split("&")[0]);
                            } else {
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(jsonObject.getString("AppURL")));
                                startActivity(i);
                            }
                        }
                        Intent i = new Intent(MainActivity.this, MyService.class);
                        i.putExtra("KEY1", jsonObject.getString("NotificationID"));
                        i.putExtra("type", "Notification");
                        startService(i);

                    } catch (JSONException | RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }
        }


        // Without both storage grants the buttons stay unwired, and initUI runs later from
        // onRequestPermissionsResult. The token call and image loader setup below run either way.
        if (!checkPermission()) {
            requestPermission();
        } else {
            initUI();
        }

        callHomeScreenData();
        // The global ImageLoader must be initialized before AppListAdapter displays icons. It is
        // set up once here with memory and disk caching and the app icon as a placeholder.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .showImageOnLoading(ContextCompat.getDrawable(this, R.drawable.app_icon))
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(defaultOptions)
                .build();
        ImageLoader.getInstance().init(config);

    }

    /**
     * Wires the three buttons, picks where the temp image lives, creates the save folder and
     * decides whether the more-apps button shows. Needs storage permission because it touches
     * external storage.
     */
    public void initUI() {
        mainLoadButton = (LinearLayout) findViewById(R.id.mainLoadButton);
        mainSavedImgButton = (LinearLayout) findViewById(R.id.mainSavedImgButton);
        button_more_apps = (LinearLayout) findViewById(R.id.button_more_apps);

        mainLoadButton.setOnClickListener(this);
        mainSavedImgButton.setOnClickListener(this);
        button_more_apps.setOnClickListener(this);

        // External storage is used only when it is mounted; otherwise the temp file falls back to
        // the app's private files directory.
        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            mFileTemp = new File(Environment.getExternalStorageDirectory(),
                    TEMP_PHOTO_FILE_NAME);
        } else {
            mFileTemp = new File(getFilesDir(), TEMP_PHOTO_FILE_NAME);
        }

        File imgFile = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/Photo Background Eraser/");
        // mkdir returns false and changes nothing if the folder already exists.
        imgFile.mkdir();

        SimpleDateFormat formatter = new SimpleDateFormat ("dd/MM/yyyy");
        try {
            Date strDate = formatter.parse(date);
            Date currentdate = new Date();


            // Formatting today and parsing it back drops the time of day, so the comparison is by
            // whole day. On the cutoff day itself compareTo is 0 and the button stays hidden; from
            // the next day on it is below 0 and the button shows.
            String date2 = formatter.format(currentdate);
            Date today = formatter.parse(date2);

            if(strDate.compareTo(today) < 0) {
                button_more_apps.setVisibility(View.VISIBLE);
            } else {
                button_more_apps.setVisibility(View.GONE);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }


    /**
     * True only when both write and read external storage are granted; either one missing triggers
     * the request in onCreate.
     */
    private boolean checkPermission() {
        int result = ContextCompat.checkSelfPermission(getApplicationContext(), WRITE_EXTERNAL_STORAGE);
        int storageReadResult = ContextCompat.checkSelfPermission(getApplicationContext(), READ_EXTERNAL_STORAGE);
        return result == PackageManager.PERMISSION_GRANTED && storageReadResult == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermission() {
        ActivityCompat.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
    }

    /**
     * The indices follow the array order in requestPermission: index 0 is WRITE, index 1 is READ.
     * A denial asks again while the system would still show the request, not after "don't ask
     * again". An empty result array does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0) {

                    boolean writeAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean readAccepted = grantResults[1] == PackageManager.PERMISSION_GRANTED;

                    if (writeAccepted && readAccepted)
                        initUI();
                    else if (ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE)
                            || ActivityCompat.shouldShowRequestPermissionRationale(this, READ_EXTERNAL_STORAGE)) {

                        requestPermission();

                    }
                }
                break;
        }
    }

    /**
     * ACTION_PICK is filtered to image MIME types; the chosen item's URI comes back in
     * onActivityResult under REQUEST_CODE_GALLERY.
     */
    private void openGallery() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, REQUEST_CODE_GALLERY);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are dropped here, so each branch below handles only a
        // successful result.
        if (resultCode != RESULT_OK)
            return;

        switch (requestCode) {
            case REQUEST_CODE_GALLERY:

                try {
                    // The picked content is copied byte for byte into mFileTemp so CropImage
                    // receives a plain file path rather than a content URI. Any failure, including
                    // a null mFileTemp or a stream that cannot open, shows a short toast and logs
                    // instead of cropping.
                    InputStream inputStream = getContentResolver()
                            .openInputStream(data.getData());
                    FileOutputStream fileOutputStream = new FileOutputStream(
                            mFileTemp);
                    copyStream(inputStream, fileOutputStream);
                    fileOutputStream.close();
                    inputStream.close();

                    startCropImage();

                } catch (Exception e) {
                    Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
                    Log.e(TAG, "Error while creating temp file", e);
                }
                break;

            // The camera branch goes straight to cropping the same mFileTemp path.
            case REQUEST_CODE_TAKE_PICTURE:
                startCropImage();
                break;
            case REQUEST_CODE_CROP_IMAGE:
                data.getStringExtra("image-path");

                // The cropped image is read back from mFileTemp, not from the result intent. It is
                // handed to EraserActivity through the static UtilImg.bitPick field before that
                // activity starts.
                UtilImg.bitPick  = BitmapFactory.decodeFile(mFileTemp.getPath());
                Intent intent =new Intent(MainActivity.this,EraserActivity.class);
                startActivity(intent);
                break;

        }
    }

    /**
     * Copies until read returns -1, writing only the bytes actually read on each pass; 2500 bytes
     * go out as 1024, 1024, then 452. Neither stream is closed here; the caller closes both.
     */
    public static void copyStream(InputStream input, OutputStream output)
            throws IOException {

        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Opens CropImage for the file at mFileTemp with scaling on and both aspect values 0; its
     * result comes back as REQUEST_CODE_CROP_IMAGE.
     */
    private void startCropImage() {
        Toast.makeText(this,"hcd",Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(this,CropImage.class);
        intent.putExtra("image-path", mFileTemp.getPath());
        intent.putExtra("scale", true);

        intent.putExtra("aspectX", 0);
        intent.putExtra("aspectY", 0);

        startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
    }

    @Override
    public void onClick(View view) {
        // The saved-images button finishes this activity after starting DisplayImageActivity, so
        // pressing back there does not return here.
        switch (view.getId()) {
            case R.id.mainLoadButton:
                openGallery();
                break;
            case R.id.mainSavedImgButton:
                startActivity(new Intent(this, DisplayImageActivity.class));
                finish();
                break;
            case R.id.button_more_apps:
                // Each tap builds a fresh sheet and rebinds mListViewbottomSheet and
                // progress_containerAppList. getHomeAppData later updates those fields, so they
                // always point at the newest sheet.
                bottomSheetDialog = new BottomSheetDialog(this);
                View bottomSheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_layout, null);
                mListViewbottomSheet = (RecyclerView) bottomSheetView.findViewById(R.id.rvAppNavigations);
                TextView txtCancel = (TextView) bottomSheetView.findViewById(R.id.txtCancel);
                txtCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        bottomSheetDialog.dismiss();
                    }
                });
                progress_containerAppList = (RelativeLayout) bottomSheetView.findViewById(R.id.progress_container);
                mListViewbottomSheet.addItemDecoration(new MarginDecoration(1, 1, false));
                mListViewbottomSheet.setHasFixedSize(true);
                gLayout = new GridLayoutManager(this, 3);
                mListViewbottomSheet.setLayoutManager(gLayout);
                bottomSheetDialog.setContentView(bottomSheetView);
                bottomSheetDialog.show();

                // A list already fetched in this activity is reused; only an empty AppJsonArray
                // triggers a web call.
                if (AppJsonArray.length() > 0) {
                    mListViewbottomSheet.setVisibility(View.VISIBLE);
                    adapterApp = new AppListAdapter(this, AppJsonArray);
                    mListViewbottomSheet.setAdapter(adapterApp);
                } else {
                    callHomeScreenDataApp();
                }

                break;
        }

    }

    /**
     * App list shared by the click handler and getHomeAppData. It is replaced on each fetch and
     * stays empty until a fetch succeeds with data.
     */
    JSONArray AppJsonArray = new JSONArray();

    /**
     * Fetches the app list off the UI thread and fills the bottom sheet when done.
     */
    public class getHomeAppData extends AsyncTask<String, Void, Boolean> {
        boolean noInternet = false;
        JSONObject ResultJsonObject = new JSONObject();

        @Override
        protected Boolean doInBackground(String... params) {

            // An error marker in the response, or the literal NetworkException, counts as no
            // connection. A blank Message means success and Data becomes the list; a non-blank
            // Message yields an empty list but still returns true. Parse failures return false
            // with noInternet left false.
            try {
                String response = ClsComman.CallWebserviceApps(params);
                if (response.contains("[{'Error':'Error'}]")) {
                    noInternet = true;
                    return false;
                } else if (response.equals("NetworkException")) {
                    noInternet = true;
                    return false;
                }
                noInternet = false;
                ResultJsonObject = new JSONObject(response);

                if (ResultJsonObject.getString("Message").equals("")) {
                    // Rebuilding the array from its string form gives AppJsonArray a new object,
                    // separate from ResultJsonObject.
                    AppJsonArray = new JSONArray(ResultJsonObject.getJSONArray("Data").toString());
                } else {
                    AppJsonArray = new JSONArray();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Success with an empty list closes the sheet. With no connection, a toast explains
            // and the spinner hides; any other failure just hides the spinner.
            if (success) {
                if (AppJsonArray.length() > 0) {
                    progress_containerAppList.setVisibility(View.GONE);
                    mListViewbottomSheet.setVisibility(View.VISIBLE);
                    adapterApp = new AppListAdapter(MainActivity.this, AppJsonArray);
                    mListViewbottomSheet.setAdapter(adapterApp);
                } else
                    bottomSheetDialog.dismiss();

            } else {
                if (noInternet) {
                    progress_containerAppList.setVisibility(View.GONE);
                    Toast.makeText(MainActivity.this, "Internet connection not available. Please try again later.", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            progress_containerAppList.setVisibility(View.GONE);
        }

        @Override
        protected void onCancelled() {
            progress_containerAppList.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the sheet's spinner and starts the fetch with these arguments in this order; without a
     * network the sheet just closes.
     */
    public void callHomeScreenDataApp() {
        if (isInternetAvailable()) {
            Log.e("Netowrk available", "available");
            try {
                progress_containerAppList.setVisibility(View.VISIBLE);
                new getHomeAppData().execute("getAPPList", "AppID", "132");
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } else {
            bottomSheetDialog.dismiss();
            progress_containerAppList.setVisibility(View.GONE);
        }
    }

    /**
     * Binds each JSON app object to a grid cell, using AppName for the label and ImagePath for the
     * icon.
     */
    public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.MyViewHolder> {
        private Context mContext;
        JSONArray array;

        class MyViewHolder extends RecyclerView.ViewHolder {
            TextView grid;
            LinearLayout cardView;
            ImageView imgView;

            MyViewHolder(View view) {
                super(view);
                grid = (TextView) view.findViewById(R.id.grid_text);
                cardView = (LinearLayout) view.findViewById(R.id.cardView);
                imgView = (ImageView) view.findViewById(R.id.imgView);
            }
        }

        AppListAdapter(Context c, JSONArray apps) {
            mContext = c;
            array = apps;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.grid_single_app_list, parent, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {
            try {
                holder.grid.setText(array.getJSONObject(position).getString("AppName"));
                loadImageHorizontalList(array.getJSONObject(position).getString("ImagePath"), holder.imgView);
                // Both the icon and the card open the store page for the package id parsed from
                // AppURL. They then start MyService with the AppID and an empty type, while the
                // notification path sends type Notification. position is captured as final when
                // the cell is bound.
                holder.imgView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            String[] storeLinkParts = array.getJSONObject(position).getString("AppURL").split("=")[1].split("&");
                            shareApp(storeLinkParts[0]);
                            Intent i = new Intent(MainActivity.this, MyService.class);
                            i.putExtra("KEY1", array.getJSONObject(position).getString("AppID"));
                            i.putExtra("type", "");
                            startService(i);
                        } catch (JSONException | RuntimeException e) {
                            e.printStackTrace();
                        }
                    }
                });
                holder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            String[] storeLinkParts = array.getJSONObject(position).getString("AppURL").split("=")[1].split("&");
                            shareApp(storeLinkParts[0]);
                            Intent i = new Intent(MainActivity.this, MyService.class);
                            i.putExtra("KEY1", array.getJSONObject(position).getString("AppID"));
                            i.putExtra("type", "");
                            startService(i);
                        } catch (JSONException | RuntimeException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        public void loadImageHorizontalList(String imgURL, ImageView imgview) {
            try {
                // A null URL clears the icon so a recycled cell does not keep the previous app's
                // image.
                if (imgURL != null) {
                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                            .showImageOnLoading(R.mipmap.ic_launcher) // resource or drawable
                            .showImageForEmptyUri(R.mipmap.ic_launcher) // resource or drawable
                            .cacheInMemory(true)
                            .cacheOnDisk(true)
                            .build();

                    ImageLoader.getInstance().displayImage(imgURL, imgview, options);
                } else {
                    imgview.setImageDrawable(null);
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return array.length();
        }
    }

    /**
     * Registers the device token with the web service; the outcome is only logged, and the raw
     * reply stays in response.
     */
    public class CheckVersion extends AsyncTask<String, Void, Boolean> {
        boolean noInternet = false;
        String response = "";


        @Override
        protected Boolean doInBackground(String... params) {

            try {
                response = ClsComman.CallWebservice(params);
                Log.d("response", "RESPONSE " + response);
                if (response.contains("[{'Error':'Error'}]")) {
                    noInternet = true;
                    return false;
                } else if (response.equals("NetworkException")) {
                    noInternet = true;
                    return false;
                }
                noInternet = false;


            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (success) {
                Log.e("1", "Updated");
            } else {
                Log.e("2", "not Updated");
            }
        }

        @Override
        protected void onCancelled() {

        }

        /**
         * Returns true only when startActivity did not throw ActivityNotFoundException.
         */
        private boolean MyStartActivity(Context c, Intent aIntent) {
            boolean started = false;
            try {
                c.startActivity(aIntent);
                started = true;
            } catch (ActivityNotFoundException e) {

            }
            return started;
        }
    }

    /**
     * Runs only when a network is reported. The five-second delay gives tokenReceiver time to
     * replace a null regid before the call reads it. The Handler is created on the UI thread, so
     * execute is called there, as AsyncTask requires.
     */
    public void callHomeScreenData() {
        if (isInternetAvailable()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    new CheckVersion().execute("InsertDeviceID", "DeviceID", regid, "DeviceType", "Android", "AppID", "132");
                }
            }, 5000);
        }
    }

    /**
     * Counts connecting as available, so a network still coming up passes; no active network
     * returns false.
     */
    private boolean isInternetAvailable() {

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    public void shareApp(String AppUrl) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + AppUrl)));
    }

    /**
     * First tries a view intent on the bare package name; if starting it throws, the market URI
     * built by rateIntentForUrl is used instead.
     */
    public void rateApp() {
        try {
            Intent rateIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(getPackageName()));
            startActivity(rateIntent);
        } catch (Exception e) {
            Intent rateIntent = rateIntentForUrl("market://details");
            startActivity(rateIntent);
        }
    }

    /**
     * Builds url?id=<package> and adds flags so the store opens as a separate task, kept out of
     * history. The annotation silences lint for using FLAG_ACTIVITY_NEW_DOCUMENT, a compile-time
     * constant, behind the version check.
     */
    @SuppressLint("InlinedApi")
    private Intent rateIntentForUrl(String url) {
        Log.e("rateIntentForUrl", "" + Uri.parse(String.format("%s?id=%s", url, getPackageName())));
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", url, getPackageName())));
        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            flags |= Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
        } else {
            flags |= Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET;
        }
        intent.addFlags(flags);
        return intent;
    }


    /**
     * Receives token refreshes on the local broadcast action registered in onCreate and stores
     * them in regid.
     */
    BroadcastReceiver tokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            regid = intent.getStringExtra("token");
        }
    };

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tokenReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back never leaves directly; the exit dialog decides.
        ExitAlertDialogBox();
    }

    /**
     * Later finishes the activity; Rate opens the rating page and leaves this activity running.
     */
    public void ExitAlertDialogBox() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage("Like " + getResources().getString(R.string.app_name) + "? Please share it with your friends.")
                .setNegativeButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        rateApp();
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
