/*
 * Runs a background-eraser screen: it loads a cropped image and lets the user clear pixels with a
 * brush, paint original pixels back with a repair brush, or start an automatic erase from a tapped
 * point, then hands the result to ThirdActivity. Touches on the image view are converted to image
 * coordinates by that view and drawn with Porter-Duff paints through editedCanvas into
 * editedBitmap, which the view displays. Each finished manual or repair stroke and each successful
 * auto erase pushes a copy of editedBitmap onto UndoMain, a newest-first list of file names. Those
 * copies sit in a memory-bounded LruCache and are written to app-private files by background
 * tasks, so undo, redo and a recreated activity can reload evicted states. BitmapLoadTask, started
 * once from onResume, creates the bitmaps and canvases every handler draws on, so it must finish
 * before any editing. Leaving the screen can show an interstitial ad first and then restarts
 * MainActivity in a cleared task.
 */
package com.elnonix.background;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StatFs;
import android.util.Log;
import android.util.LruCache;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.elnonix.background.util.ClsComman;
import com.elnonix.background.util.SharePrefrClass;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The bitmaps are static, so they are shared by every instance of this activity and stay reachable
 * from the static computeAutoEraseOf; the constructor resets only the transform statics, never the
 * bitmaps.
 */
public class EraserActivity extends Activity {

    Paint PaintExtrectMode;
    /**
     * Manual-erase brush. Its stroke width is set again on every ACTION_DOWN from the view's
     * cursor radius, so a size change takes effect on the next stroke.
     */
    Paint PaintEraseMode;
    /**
     * Each output channel is 255 times the source alpha, and the result is clamped to 255. Any
     * pixel with nonzero alpha becomes opaque white and fully transparent pixels stay transparent,
     * which turns the edited image into a mask of what is still visible.
     */
    Paint PaintMaskMode;
    /**
     * Opaque white stroke drawn on the marker bitmap to mark where original pixels should come
     * back; antialiasing softens its edge.
     */
    Paint PaintRepairMode;
    /**
     * SRC_IN keeps the source only where the destination already has alpha, so drawing the
     * original through it fills the marker's shape with original pixels.
     */
    Paint srcInPaint;
    /**
     * SRC replaces the destination pixels outright, alpha included, so transparent marker pixels
     * inside the dirty rectangle also clear the matching edited pixels.
     */
    Paint srcPaint;
    /**
     * Scale, rotation and translation that computeAutoEraseOf undoes through getNewPoint; the
     * constructor sets them to 1, 0 and 0, values at which the mapping leaves a point unchanged.
     */
    private static float mScaleFactor;

    private static float rotate;
    private static float rotateTemp;

    private static float tx;
    private static float ty;



    /**
     * Base image that repair strokes copy pixels back from; on a recreated activity it is the
     * oldest undo state loaded from file.
     */
    static Bitmap   originalBitmap;
    /**
     * Working image the view shows. Every edit is drawn into it through editedCanvas, and every
     * undo state is a copy of it.
     */
    static Bitmap   editedBitmap;
    /**
     * Scratch bitmap for repair strokes; only the area inside dirtyRect is rebuilt on each touch
     * event before it is copied into editedBitmap.
     */
    static Bitmap   markerBitmap;
    /**
     * Works with its own undo and redo lists, UndoExtrect and RedoExtrect, separate from the main
     * ones.
     */
    static Bitmap   extractorBitmap;
    /**
     * Copy of extractorBitmap that runWaterShed reads; ExtractorResetTask recycles it and sets it
     * to null.
     */
    static Bitmap   backupBitmap;
    /**
     * Set by computeAutoEraseOf on the background thread and read by AutoEraseTask.onPostExecute
     * on the UI thread.
     */
    static Bitmap   autoErasedBitmap;
    /**
     * The edited image handed on to ThirdActivity when Done is tapped.
     */
    public static Bitmap bmp2;
    Canvas          editedCanvas;
    Canvas markerCanvas;
    Canvas extractorCanvas;
    /**
     * Image size in pixels, used to clamp the repair dirty rectangle and to size the marker and
     * extractor bitmaps.
     */
    double          bmpWidth;
    double          bmpHight;
    /**
     * Maps an undo file name to its Bitmap. A miss only means the state must be read back from its
     * file.
     */
    LruCache stateCache;



    /**
     * Brush diameter in image pixels, twice the view's cursor radius measured on the image.
     */
    double brushWidth;
    /**
     * Last stroke point in image coordinates; each move event draws from here to the new point and
     * then stores the new point.
     */
    double cursorX;
    double cursorY;

    /**
     * Cap on undo entries, used until BitmapLoadTask replaces it with a value derived from free
     * storage.
     */
    long maxUndoCount = 10;

    /**
     * Makes onResume start BitmapLoadTask only on the first resume of this instance.
     */
    Boolean FirstStart = false;
    /**
     * Edit mode tested by the image touch handler. The default "Menual" matches the default
     * selection of the manual button made in onCreate.
     */
    String  MainOption = "Menual";
    String  SubOtion = "";
    /**
     * Extractor undo and redo file names, newest first, saved and restored with the instance
     * state.
     */
    ArrayList RedoExtrect;
    ArrayList UndoExtrect;
    /**
     * Button id saved across recreation and passed to selectMode once the bitmaps are loaded.
     */
    int selectedEraserButtonId;
    int selectedExtractorButtonId;

    LinearLayout eraserExtractorPanel;
    SharePrefrClass sharePrefrClass;
    FirebaseAnalytics mFirebaseAnalytics;
    int zoomMoveCount = 0;
    /**
     * True after an auto erase. Any image touch or any click on another view clears it, and while
     * it is true, moving the threshold seek bar calls refreshAutoErase.
     */
    Boolean autoEraseDone = false;
    Boolean resetPending = false;
    /**
     * Set by runWaterShed; refreshAutoErase saves an undo state first when it finds this set, then
     * clears it.
     */
    Boolean waterShedDone = false;
    Boolean zoomInProgress = false;
    /**
     * One rectangle reused for every repair event, so no Rect is allocated per touch.
     */
    Rect dirtyRect;

    /*Adv.........*/
    AdView mAdView;
    InterstitialAd mInterstitialAd;
    RelativeLayout rlAdContainer;

    /**
     * The transform fields are static, so each new instance resets them here rather than
     * inheriting values from an earlier instance.
     */
    public EraserActivity() {
        mScaleFactor = 1.f;
        rotate = 0.f;
        rotateTemp = 0.f;
        tx = 0;
        ty = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_eraser);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        sharePrefrClass = new SharePrefrClass(getApplicationContext());
        /*********** adv *************/
        rlAdContainer = (RelativeLayout) findViewById(R.id.adViewBanner);
        // Both ad setups read sharePrefrClass and the banner is added to rlAdContainer, so both
        // must be set above first.
        bindAdvertisement();
        setupInterstialAd();

        EraserBtn = (ImageView) findViewById(R.id.eraserTitleAndBackButton);
        CursorOffset = (SeekBar) findViewById(R.id.eraserOffsetSeekBar);
        CursorOffsetTxt = (TextView) findViewById(R.id.eraserOffsetSeekBarTitleTextView);

        DoneBtn = (ImageView) findViewById(R.id.eraserDoneButton);
        eraserFrameLayout = (FrameLayout) findViewById(R.id.eraserFrameLayout);
        BgChangeBtn = (Button) findViewById(R.id.eraserBackgroundColorButton);
        EraserImageView = (EraserImageView) findViewById(R.id.eraserImageView);
        eraserExtractorPanel = (LinearLayout) findViewById(R.id.eraserExtractorPanel);

        BrushSizeInt = (TextView) findViewById(R.id.eraserSeekBarValueTextView);
        BrushSize = (SeekBar) findViewById(R.id.eraserSeekBar);
        BrushType = (TextView) findViewById(R.id.eraserSeekBarTitleTextView);
        MainUndoBtn = (Button) findViewById(R.id.eraserUndoButton);
        MainRedoBtn = (Button) findViewById(R.id.eraserRedoButton);
        MainresetBtn = (Button) findViewById(R.id.eraserExtractorButton);
        MainAutoBtn = (Button) findViewById(R.id.eraserAutoButton);
        MainAutoBtn.setCompoundDrawablesWithIntrinsicBounds( 0,R.drawable.ic_star, 0, 0);
        MainMenualBtn = (Button) findViewById(R.id.eraserManualButton);
        MainRepairBtn = (Button) findViewById(R.id.eraserRepairButton);
        MainZoomBtn = (Button) findViewById(R.id.eraserZoomButton);

        // Temporary selection only; selectMode sets the real button state once BitmapLoadTask
        // finishes.
        MainresetBtn.setSelected(false);
        MainAutoBtn.setSelected(true);
        MainMenualBtn.setSelected(true);
        MainRepairBtn.setSelected(false);
        MainZoomBtn.setSelected(false);

        // SetAll configures the views found above, so it must come after every findViewById.
        SetAll();

        PaintExtrectMode = new Paint();
        PaintExtrectMode.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        PaintExtrectMode.setStrokeCap(Paint.Cap.ROUND);
        PaintExtrectMode.setStrokeJoin(Paint.Join.ROUND);
        PaintExtrectMode.setAntiAlias(false);
        PaintExtrectMode.setColor(Color.parseColor("#000000"));

        PaintEraseMode = new Paint();
        PaintEraseMode.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        PaintEraseMode.setStrokeCap(Paint.Cap.ROUND);
        PaintEraseMode.setStrokeJoin(Paint.Join.ROUND);
        PaintEraseMode.setAntiAlias(true);

        PaintMaskMode = new Paint();
        PaintMaskMode.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(
                new float[] {
                        0, 0, 0, 255, 0,
                        0, 0, 0, 255, 0,
                        0, 0, 0, 255, 0,
                        0, 0, 0, 255, 0}) ));

        PaintRepairMode = new Paint();
        PaintRepairMode.setColor(Color.WHITE);
        PaintRepairMode.setStrokeCap(Paint.Cap.ROUND);
        PaintRepairMode.setStrokeJoin(Paint.Join.ROUND);
        PaintRepairMode.setAntiAlias(true);

        srcInPaint = new Paint();
        srcInPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        srcPaint = new Paint();
        srcPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        dirtyRect = new Rect();

        // Free heap is the heap limit minus what is in use. For example, a 256 MB limit with 56 MB
        // used gives 200 MB, so the cache below holds 50 MB, about thirteen 1000x1000 ARGB_8888
        // states at 4,000,000 bytes each.
        long freemem = Runtime.getRuntime().maxMemory () - (Runtime.getRuntime().totalMemory () - Runtime.getRuntime().freeMemory()) ;
        // Each cached state counts its bitmap's bytes, so the cache holds at most a quarter of the
        // free heap and evicts the least recently used states past it.
        stateCache = new LruCache(   (int)(freemem/4)   ) {
            @Override
            protected int sizeOf(Object key, Object value) {
                return ((Bitmap) value).getByteCount();
            }
        };

        if (savedInstanceState != null) {
            // Restored lists keep their stored file names, and BitmapLoadTask reloads the bitmaps from
            // those files.
            UndoMain = savedInstanceState.getStringArrayList("KEY_OF_UNDO_ARRAY_LIST_ERASER");
            RedoMain = savedInstanceState.getStringArrayList("KEY_OF_REDO_ARRAY_LIST_ERASER");
        }else{
            UndoMain = new ArrayList();
            RedoMain = new ArrayList();
        }
        // Seek bars stay disabled until BitmapLoadTask.onPostExecute enables them, since their
        // listeners draw on canvases that do not exist yet.
        setEnabled(false);

        if (savedInstanceState != null) {
            UndoExtrect = savedInstanceState.getStringArrayList("KEY_OF_UNDO_ARRAY_LIST_EXTRACTOR");
            RedoExtrect = savedInstanceState.getStringArrayList("KEY_OF_REDO_ARRAY_LIST_EXTRACTOR");
        }else{
            UndoExtrect = new ArrayList();
            RedoExtrect = new ArrayList();
        }
        // Button state comes from the list sizes, so restored lists enable undo and redo at once.
        setUndoRedoEnabled(false);


        // Defaults for a fresh start; onRestoreInstanceState runs after onCreate and overwrites
        // both with the saved values.
        BrushSizeVlue =15;
        CursorOffsetValue =25;

        if (savedInstanceState != null) {
            selectedEraserButtonId = savedInstanceState.getInt("KEY_OF_SELECTED_ERASER_BUTTON_ID");
            selectedExtractorButtonId = savedInstanceState.getInt("KEY_OF_SELECTED_EXTRACTOR_BUTTON_ID");
        }else {
            // Fresh start uses manual mode; selectedExtractorButtonId keeps its default of 0.
            selectedEraserButtonId = MainMenualBtn.getId();
        }

    }

    Button BgChangeBtn;

    /**
     * Builds a smart banner, picks its unit id and attaches it to rlAdContainer.
     */
    public void bindAdvertisement() {
        mAdView = new AdView(getApplicationContext());
        mAdView.setAdSize(AdSize.SMART_BANNER);
        Log.e("Check", " Check "+sharePrefrClass.isContains());
        // A unit id stored in preferences takes precedence over the built-in constant.
        if (sharePrefrClass.isContains()) {
            mAdView.setAdUnitId(sharePrefrClass.getAdvBannerId());
        }
        else {
            mAdView.setAdUnitId(ClsComman.ADV_BANNER_ID);
        }
        // Logs an analytics event each time the banner sends the user out of the app.
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                Bundle extras = new Bundle();
                extras.putString(FirebaseAnalytics.Param.ITEM_ID,getResources().getString(R.string.app_name)+" "+"Banner");
                extras.putString(FirebaseAnalytics.Param.ITEM_NAME,getResources().getString(R.string.app_name)+" "+"Banner");
                extras.putString(FirebaseAnalytics.Param.CONTENT_TYPE, getResources().getString(R.string.app_name)+" "+"Banner");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.ADD_TO_CART, extras);
            }

        });

        mAdView.loadAd(ClsComman.GetAdRequest());
        rlAdContainer.addView(mAdView);

    }

    /**
     * Loads an interstitial that the back and stop-editing paths show before navigating.
     */
    private void setupInterstialAd() {

        mInterstitialAd = new InterstitialAd(this);

        if (sharePrefrClass.isContains()) {
            mInterstitialAd.setAdUnitId(sharePrefrClass.getAdvInterId());
        }
        else {
            mInterstitialAd.setAdUnitId(ClsComman.ADV_INTERSTITIAL_ID);
        }

        AdRequest adRequestFull = ClsComman.GetAdRequest();
        mInterstitialAd.loadAd(adRequestFull);
        // When the ad closes, navigation continues here: MainActivity starts in a cleared task and
        // this activity finishes. This is the only navigation on the path where the ad was shown.
        mInterstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                Log.e("onAdLoaded","onAdLoaded");
                super.onAdLoaded();
            }
            @Override
            public void onAdClosed() {
                Log.e("onAdClosed","onAdClosed");
                super.onAdClosed();
                Intent ia = new Intent(EraserActivity.this, MainActivity.class);
                ia.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(ia);
                finish();
            }
        });
    }


    /**
     * Sets seek bar ranges, the initial cursor offset and all listeners; Back and Done stay
     * unclickable until the fade-in in BitmapLoadTask ends.
     */
    public void SetAll(){

        BgTypeFlag=false;

        // Offset ranges over 0 to 90 and starts at the maximum, which is pushed to the view before
        // any touch.
        CursorOffset.setMax(90);
        CursorOffset.setProgress(90);
        EraserImageView.setCursorOffsetDip(CursorOffset.getProgress());

        // One seek bar serves both the brush size and the auto threshold, both limited to 0 to 50.
        BrushSize.setMax(50);
        EraserBtn.setOnClickListener(new EraserBackClickListener());
        EraserBtn.setClickable(false);
        DoneBtn.setClickable(false);
        DoneBtn.setOnClickListener(new DoneClickListener());
        BgChangeBtn.setOnClickListener(new BgChangeClickListener());
        EraserImageView.setOnTouchListener(new ImageTouchListener());
        CursorOffset.setOnSeekBarChangeListener(new CursorOffsetSeekListener());
        BrushSize.setOnSeekBarChangeListener(new BrushSizeSeekListener());
        MainUndoBtn.setOnClickListener(new UndoClickListener());
        MainRedoBtn.setOnClickListener(new RedoClickListener());

        // Sends each touch on the image by MainOption. matches() tests the whole string as a
        // regex, and the mode strings contain no regex characters, so it works as an equality
        // test.
        EraserImageView.setOnTouchListener(new View.OnTouchListener()
        {

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                boolean returnvalue = false;
                if (v.getId() == R.id.eraserImageView ){
                    autoEraseDone = false;
                    // Zoom mode gives the whole gesture to the view's zoom handler and skips all
                    // drawing.
                    if( MainOption.toString().matches("Zoom")
                            ) {
                        returnvalue =  EraserImageView.handleZoomTouch(event);
                    }
                    else {
                    if ( MainOption.toString().matches("Menual")  ){
                        if( event.getAction() ==  MotionEvent.ACTION_DOWN ) {
                            // The width is read on each down event, so a brush size change applies
                            // from the next stroke onward.
                            brushWidth = EraserImageView.getCursorRadiusOnImage() * 2.0;
                            EraserActivity.this.PaintEraseMode.setStrokeWidth((float) brushWidth);
                            // The cursor must be positioned first, because the image coordinates
                            // read next are derived from the position just set.
                            EraserImageView.setCursorPosition(event.getX(), event.getY());
                            double _x_ = EraserImageView.getCursorPointXOnImage();
                            double _y_ = EraserImageView.getCursourPointYOnImage();
                            // Stored as the start of the first segment the next move event draws.
                            EraserActivity.this.cursorX = _x_;
                            EraserActivity.this.cursorY = _y_;
                            // PaintEraseMode uses CLEAR, so the stroke sets pixels to fully
                            // transparent rather than painting a colour.
                            EraserActivity.this.editedCanvas.drawCircle((float)_x_, (float)_y_, (float)brushWidth / 2, EraserActivity.this.PaintEraseMode);
                            EraserImageView.invalidate();
                            returnvalue =  true;
                        }else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            EraserImageView.setCursorPosition(event.getX(), event.getY());
                            double _x_ = EraserImageView.getCursorPointXOnImage();
                            double _y_ = EraserImageView.getCursourPointYOnImage();
                            EraserActivity.this.editedCanvas.drawLine((float) EraserActivity.this.cursorX, (float) EraserActivity.this.cursorY, (float) _x_, (float) _y_, EraserActivity.this.PaintEraseMode);
                            EraserImageView.invalidate();
                            EraserActivity.this.cursorX = _x_;
                            EraserActivity.this.cursorY = _y_;
                            returnvalue =  true;
                        }else if( event.getAction() ==  MotionEvent.ACTION_UP ) {
                            // The stroke is finished only on lift, so each manual stroke becomes
                            // one undo step.
                            EraserActivity.this.setUndoRedoEnabled(true);
                            saveUndoState();
                            returnvalue =  true;
                        }
                    }
                    // Repair rebuilds the touched area from the marker: the mask of what is
                    // visible, plus the stroke, filled with original pixels and copied back into
                    // the edited image.
                    if( MainOption.toString().matches("Repair")  ){
                        if( event.getAction() ==  MotionEvent.ACTION_DOWN ) {
                            brushWidth = EraserImageView.getCursorRadiusOnImage() * 2.0;
                            PaintRepairMode.setStrokeWidth((float) brushWidth);
                            EraserImageView.setCursorPosition(event.getX(), event.getY());
                            double _x_ = EraserImageView.getCursorPointXOnImage();
                            double _y_ = EraserImageView.getCursourPointYOnImage();
                            // On a down event the stored point equals the new point, so the
                            // rectangle below covers just the brush dot.
                            cursorX = _x_;
                            cursorY =_y_;

                            // Bounding box of the segment grown by half the brush and clamped to
                            // the bitmap. Example: from (100,50) to (120,40) with a 30 px brush
                            // gives left 85, top 25, right 135 and bottom 65.
                            double left   =  Math.max(0, Math.min(_x_, cursorX) - brushWidth/2.0) ;
                            double top    =  Math.max(0, Math.min( _y_ , cursorY ) - brushWidth/2.0);
                            double right  =   Math.min(bmpWidth,  Math.max( _x_  , cursorX) + brushWidth/2.0)  ;
                            double bottom =   Math.min(bmpHight,  Math.max( _y_ , cursorY) + brushWidth/2.0);
                            dirtyRect.set( (int)left, (int)top, (int)right,  (int)bottom );

                            // The whole marker is cleared, so nothing from earlier events remains
                            // outside the new rectangle.
                            markerCanvas.drawColor( Color.parseColor("#000000") , PorterDuff.Mode.CLEAR );
                            // Copies the visible-pixel mask of the current edit, so areas that
                            // were not erased keep their pixels when the marker is copied back.
                            markerCanvas.drawBitmap(editedBitmap, dirtyRect, dirtyRect, PaintMaskMode);
                            markerCanvas.drawCircle( (float)_x_, (float)_y_, (float)brushWidth / 2, PaintRepairMode );
                            // Only where the marker has alpha, meaning kept areas plus the new
                            // stroke, do original pixels land on it.
                            markerCanvas.drawBitmap( originalBitmap, dirtyRect, dirtyRect, srcInPaint);
                            // Replaces edited pixels inside the rectangle with the marker; a
                            // partly transparent edge pixel there comes back fully opaque, because
                            // the mask made it opaque.
                            editedCanvas.drawBitmap(markerBitmap, dirtyRect, dirtyRect, srcPaint);
                            EraserImageView.invalidate();
                            returnvalue =  true;
                        }else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            EraserImageView.setCursorPosition(event.getX(), event.getY());
                            double _x_ = EraserImageView.getCursorPointXOnImage();
                            double _y_ = EraserImageView.getCursourPointYOnImage();

                            double left   =  Math.max(0, Math.min(_x_, cursorX) - brushWidth/2.0) ;
                            double top    =  Math.max(0, Math.min( _y_ , cursorY ) - brushWidth/2.0);
                            double right  =   Math.min(bmpWidth,  Math.max( _x_  , cursorX) + brushWidth/2.0)  ;
                            double bottom =   Math.min(bmpHight,  Math.max( _y_ , cursorY) + brushWidth/2.0);
                            dirtyRect.set( (int)left, (int)top, (int)right,  (int)bottom );

                            markerCanvas.drawColor( Color.parseColor("#000000") , PorterDuff.Mode.CLEAR );
                            markerCanvas.drawBitmap(editedBitmap, dirtyRect, dirtyRect, PaintMaskMode);

                            markerCanvas.drawLine((float)cursorX, (float)cursorY, (float)_x_, (float)_y_, PaintRepairMode );
                            markerCanvas.drawBitmap( originalBitmap, dirtyRect, dirtyRect, srcInPaint);
                            editedCanvas.drawBitmap(markerBitmap, dirtyRect, dirtyRect, srcPaint);
                            EraserImageView.invalidate();
                            // Advances the segment start after drawing, as in manual mode.
                            cursorX = _x_;
                            cursorY = _y_;
                            returnvalue =  true;
                        }else if( event.getAction() ==  MotionEvent.ACTION_UP ) {
                            // One undo step per repair stroke, saved on lift.
                            saveUndoState();
                            returnvalue =  true;
                        }
                    }

                    // Down and move only place the cursor; lifting the finger starts the auto
                    // erase at the last cursor position.
                    if( MainOption.toString().matches("Auto")  ){
                        if( event.getAction() ==  MotionEvent.ACTION_DOWN || event.getAction() ==  MotionEvent.ACTION_MOVE ) {
                            EraserImageView.setCursorPosition(event.getX(), event.getY());
                            EraserImageView.invalidate();
                            returnvalue =  true;
                        }else if (event.getAction() ==  MotionEvent.ACTION_UP) {
                            EraserImageView.invalidate();
                            startAutoErase();
                            returnvalue =  true;
                        }
                    }
                    if( MainOption.toString().matches("Zoom")  ){
                        if( event.getAction() ==  MotionEvent.ACTION_DOWN ) {
                            zoomMoveCount = 0;
                        }else if ( event.getAction() == MotionEvent.ACTION_MOVE ) {
                            zoomMoveCount++;
                        }

                        if(event.getPointerCount()>1)
                        {
                            if( zoomInProgress){
                                returnvalue =  EraserImageView.handleZoomTouch(event);
                            }else{

                                zoomInProgress = true;

                                if( zoomMoveCount<5 ){
                                    restoreExtractorFromUndo();
                                }
                                else if( MainMenualBtn .isSelected()  ) {
                                   EraserActivity.this.saveUndoState();
                                }
                                else if( MainRepairBtn .isSelected()  ) {
                                    EraserActivity.this.saveUndoState();
                                }
                                returnvalue =  false;

                            }
                        }
                        else
                        {
                            if( zoomInProgress) {
                                if( event.getAction() !=  MotionEvent.ACTION_UP ) returnvalue =  true;
                                else {
                                    zoomInProgress = false;
                                    returnvalue = EraserImageView.handleZoomTouch(event);
                                }
                            }

                        }

                    }
                    }

                }

                return returnvalue;
            }
        });
    }

    /**
     * The task runs the erase off the UI thread behind a progress dialog.
     */
    final void startAutoErase() {
        AutoEraseTask myAutoEraseTask = new AutoEraseTask(this);
        myAutoEraseTask.execute();
    }

    /**
     * Click handler for the mode buttons. It sets MainOption from the clicked id, then selectMode
     * updates the buttons and the view.
     */
    public void onClickCalled(View v){

        // Any click other than on the image ends threshold refreshing for the last auto erase.
        if( v.getId()!=R.id.eraserImageView )   autoEraseDone = false;

        if ( v.getId() ==  MainresetBtn.getId()  ) { MainOption = "Extract"; }
        else if ( v.getId() ==  MainAutoBtn.getId()  ) { MainOption = "Auto"; }
        else if ( v.getId() ==  MainMenualBtn.getId()  ) { MainOption = "Menual"; }
        else if ( v.getId() ==  MainRepairBtn.getId()  ) { MainOption = "Repair"; }
        else if ( v.getId() ==  MainZoomBtn.getId()  ) { MainOption = "Zoom"; }

        // Ids other than the five mode buttons change nothing in selectMode.
        selectMode( v.getId(), selectedExtractorButtonId);

        EraserImageView.invalidate();
    }

    /**
     * Index 0 of UndoMain is the state on screen and index 1 the one before it. Undo shows index 1
     * and moves the index 0 name to the front of RedoMain; the undo button is only enabled when
     * there are at least two entries.
     */
    public void mainUndo() {
        if ( UndoMain.size() > 0) {
            setUndoRedoEnabled(true);
            String previousState = (String)UndoMain.get(1);
            Bitmap currState = (Bitmap)stateCache.get( previousState );
            if( currState!=null){
                // Clearing first is needed because the earlier state may be transparent where the
                // current one is not, and a plain draw would leave current pixels showing through.
                editedCanvas.drawColor( Color.parseColor("#000000") , PorterDuff.Mode.CLEAR );
                editedCanvas.drawBitmap( currState, 0, 0, null);
                EraserImageView.invalidate();

                String currentState = (String)UndoMain.get(0);
                RedoMain.add(0, currentState);
                UndoMain.remove(currentState);
                setUndoRedoEnabled(true);
            }
            else{
                // On a cache miss, UndoLoadTask reads the file and moves the list entries only
                // after the bitmap has been drawn.
                new UndoLoadTask(EraserActivity.this, previousState).execute();
            }
        }
    }

    /**
     * Redo shows the newest redo state and moves its name back to the front of UndoMain, so it
     * becomes the current state.
     */
    public void mainRedo() {
        if ( RedoMain.size() > 0) {
            setUndoRedoEnabled(false);
            String redoState = (String)RedoMain.get(0);
            Bitmap currState = (Bitmap)stateCache.get( redoState );
            if( currState!=null) {
                editedCanvas.drawColor( Color.parseColor("#000000") , PorterDuff.Mode.CLEAR );
                editedCanvas.drawBitmap( currState, 0, 0, null);
                EraserImageView.invalidate();

                UndoMain.add(0, redoState);
                RedoMain.remove(redoState);
                setUndoRedoEnabled(true);
            }
            else
            {
                // On a cache miss, RedoLoadTask loads the state from its file first.
                new RedoLoadTask(EraserActivity.this, redoState).execute();
            }
        }
    }

    /**
     * Reads an evicted undo state from its file off the UI thread, then finishes the undo on the
     * UI thread.
     */
    class UndoLoadTask extends AsyncTask {

        final String fileName;
        final EraserActivity activity;

        UndoLoadTask(EraserActivity activity, String fileName) {
            this.activity = activity;
            this.fileName = fileName;
        }

        protected Object doInBackground(Object... params) {

            // A missing, unreadable or wrong-length file decodes to null.
            Bitmap currState = BitmapStorage.bytesToBitmap( BitmapStorage.readBytes(activity,  this.fileName));
            return currState;
        }

        protected void onPostExecute(Object result) {

            Bitmap currState = (Bitmap)result;
            // On null the lists are left unchanged and the image stays as it was; the buttons are
            // refreshed either way.
            if( currState!=null) {
                // Put back into the cache so the next undo or redo of this state needs no file
                // read.
                this.activity.stateCache.put(this.fileName, currState);
                activity.editedCanvas.drawColor( Color.parseColor("#000000") , PorterDuff.Mode.CLEAR );
                activity.editedCanvas.drawBitmap( currState, 0, 0, null);
                EraserImageView.invalidate();

                // The current name is read when the load completes, not when the task started.
                String currentState = (String)activity.UndoMain.get(0);
                this.activity.RedoMain.add(0, currentState);
                this.activity.UndoMain.remove(currentState);
            }
            this.activity.setUndoRedoEnabled(true);

            super.onPostExecute(result);

        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

    }

    /**
     * Redo counterpart of UndoLoadTask; path is a file name inside app-private storage.
     */
    public class RedoLoadTask extends AsyncTask {

        final String path;
        final EraserActivity activity;

        RedoLoadTask(EraserActivity activity, String path) {

            this.activity = activity;
            this.path = path;

        }

        protected Object doInBackground(Object... params) {

            Bitmap currState = BitmapStorage.bytesToBitmap( BitmapStorage.readBytes(activity,  this.path));
            return currState;
        }

        protected void onPostExecute(Object result) {

            Bitmap currState = (Bitmap)result;
            if( currState!=null) {
                this.activity.stateCache.put(this.path, currState);
                activity.editedCanvas.drawColor( Color.parseColor("#000000") , PorterDuff.Mode.CLEAR );
                activity.editedCanvas.drawBitmap( currState, 0, 0, null);
                EraserImageView.invalidate();

                // Moves the loaded name from the front of RedoMain to the front of UndoMain,
                // making it the current state.
                this.activity.UndoMain.add(0, this.path);
                this.activity.RedoMain.remove(this.path);


            }

            activity.setUndoRedoEnabled(true);
            super.onPostExecute(result);

        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

    }

    /**
     * Holds the auto-mode threshold seek value saved under KEY_OF_AUTO_THRESHOLD; the offset seek
     * bar does not write it.
     */
    double CursorOffsetValue;
    /**
     * Brush diameter in dip; the view gets half of it as the cursor radius.
     */
    double BrushSizeVlue;
    ImageView EraserBtn;
    public static SeekBar CursorOffset ;
    TextView CursorOffsetTxt;
    /**
     * Static so the static computeAutoEraseOf and the nested tasks can read the cursor position
     * and redraw the view.
     */
    static EraserImageView EraserImageView;
    Button MainUndoBtn;
    Button MainRedoBtn;
    Button MainresetBtn;
    Button MainAutoBtn;
    Button MainMenualBtn;
    Button MainRepairBtn;
    Button MainZoomBtn;
    ImageView DoneBtn;
    public static SeekBar BrushSize;
    TextView BrushType;
    TextView BrushSizeInt;

    Boolean BgTypeFlag;
    /**
     * File names, newest first. The last UndoMain entry is the base state, which trimming never
     * removes.
     */
    ArrayList    RedoMain;
    ArrayList  UndoMain;

    Button TotalRedo;
    Button TotalUndo;

    FrameLayout eraserFrameLayout;


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys that onCreate and onRestoreInstanceState read back. The states named in the
        // lists are in files, so BitmapLoadTask can load them again.
        outState.putStringArrayList("KEY_OF_UNDO_ARRAY_LIST_ERASER", UndoMain);
        outState.putStringArrayList("KEY_OF_REDO_ARRAY_LIST_ERASER", RedoMain);
        outState.putStringArrayList("KEY_OF_UNDO_ARRAY_LIST_EXTRACTOR", UndoExtrect);
        outState.putStringArrayList("KEY_OF_REDO_ARRAY_LIST_EXTRACTOR", RedoExtrect);
        outState.putInt("KEY_OF_SELECTED_ERASER_BUTTON_ID", selectedEraserButtonId);
        outState.putInt("KEY_OF_SELECTED_EXTRACTOR_BUTTON_ID", selectedExtractorButtonId);
        outState.putDouble("KEY_OF_ERASER_WIDTH_DIP", BrushSizeVlue);
        outState.putDouble("KEY_OF_AUTO_THRESHOLD", CursorOffsetValue);
    }

    /**
     * Runs after onCreate, so the saved brush and threshold values replace the defaults set there;
     * a missing key reads as 0.0.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        try{
            BrushSizeVlue = savedInstanceState.getDouble("KEY_OF_ERASER_WIDTH_DIP");
            CursorOffsetValue = savedInstanceState.getDouble("KEY_OF_AUTO_THRESHOLD");
        }catch(Exception error){   }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * The back key opens the stop-editing dialog and is consumed; any other key goes to the
     * default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean returnvalue = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                GoBackAlert();
                returnvalue = true;
                break;
        }
        if( returnvalue==false ) returnvalue = super.onKeyDown(keyCode, event);

        return returnvalue;
    }

    /**
     * Title back button: leaves without asking, through the same ad-or-navigate path as the
     * dialog.
     */
    class EraserBackClickListener implements View.OnClickListener{
        public void onClick(View v) {

           // The ad is shown only with a network connection and a loaded ad; in that case
           // onAdClosed does the navigation.
           if(ClsComman.isNetworkAvailable(EraserActivity.this))
            {
                Log.e("1","1");
                if (mInterstitialAd.isLoaded()) {
                    Log.e("2","2");
                    mInterstitialAd.show();
                } else {
                    Log.e("3","3");
                    Intent ia = new Intent(EraserActivity.this, MainActivity.class);
                    ia.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(ia);
                    finish();
                }
            }
            else
            {
                Log.e("4","4");

                Intent ia = new Intent(EraserActivity.this, MainActivity.class);
                ia.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(ia);
                finish();
            }

        }
    }

    class ImageTouchListener implements View.OnTouchListener{

        public boolean onTouch(View v, MotionEvent event){

            if(v.getId() == R.id.eraserImageView){

            }

            return false;
        }
    }

    /**
     * Passes the edited bitmap to ThirdActivity by reference and keeps this activity open, so
     * pressing back there returns to the editor.
     */
    class DoneClickListener implements View.OnClickListener{

        public void onClick(View v){

            bmp2 = editedBitmap;
            Intent i = new Intent(EraserActivity.this, ThirdActivity.class);
            startActivity(i);
        }

    }

    class BgChangeClickListener implements View.OnClickListener{

        public void onClick(View v){
            ChangeBgType();
        }

    }

    /**
     * Updates the view's cursor offset as the seek bar moves.
     */
    class CursorOffsetSeekListener implements SeekBar.OnSeekBarChangeListener{

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar){

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            // Progress 0 is sent as 1 dip, so the offset never reaches zero; progress 40 gives 40
            // dip.
            if(seekBar.getProgress()==0){
                EraserImageView.setCursorOffsetDip(1);
                EraserImageView.invalidate();
            }else{
                EraserImageView.setCursorOffsetDip(seekBar.getProgress());
                EraserImageView.invalidate();
            }

        }

    }

    class BrushSizeSeekListener implements SeekBar.OnSeekBarChangeListener{

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        /**
         * Auto mode stores the progress as the threshold; the other modes store it as the brush
         * diameter. For example, 30 gives a 15 dip cursor radius.
         */
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            // The label is updated on every change, including changes made by setProgress inside
            // selectMode.
            SetFormetBrushSizeValue();

            if( MainAutoBtn.isSelected() ){
                CursorOffsetValue = seekBar.getProgress();
            }else{
                BrushSizeVlue = seekBar.getProgress();
                EraserImageView.setCursorRadiusDip(BrushSizeVlue/2.0);
            }
            EraserImageView.invalidate();

            // After an auto erase, changing the threshold resets the extractor state through
            // refreshAutoErase.
            if( MainAutoBtn.isSelected() && autoEraseDone == true  ) refreshAutoErase();
        }
    }

    /**
     * Saves any pending watershed result as an undo step, gives the view the original bitmap again
     * and clears extractor history in the background.
     */
    final void refreshAutoErase() {
        resetPending = false;
        if (waterShedDone == true) {waterShedDone= false;  saveUndoState(); }
        setUndoRedoEnabled(true);
        EraserImageView.setOriginalBitmap(originalBitmap);
        new ExtractorResetTask(EraserActivity.this).execute();
    }

    /**
     * Applies the chosen mode to the buttons, seek bar, label and view; reset and zoom are handled
     * in their own branches.
     */
    final void selectMode(int selectedEraserEditButton, int selectedExtractEditButton){
        if( selectedEraserEditButton == MainAutoBtn.getId() ){
            // Selection is set before setProgress because BrushSizeSeekListener checks
            // MainAutoBtn.isSelected() to decide which field gets the progress. In the other
            // order, switching from manual to auto would write the threshold into BrushSizeVlue.
            MainAutoBtn.setSelected(true);
            MainMenualBtn.setSelected(false);
            MainRepairBtn.setSelected(false);
            MainZoomBtn.setSelected(false);

            BrushType.setText("Threshold Color");
            // Shows the stored threshold on the shared seek bar.
            BrushSize.setProgress((int)CursorOffsetValue);
            SetFormetBrushSizeValue();
            EraserImageView.setMode(1);
            EraserImageView.setThresholdEnabled(true);
            setUndoRedoEnabled(true);

            setEnabled(true);

        }else if( selectedEraserEditButton == MainMenualBtn.getId() ){

            MainAutoBtn.setSelected(false);
            MainMenualBtn.setSelected(true);
            MainRepairBtn.setSelected(false);
            MainZoomBtn.setSelected(false);

            BrushType.setText("Manual Size");
            // Shows the stored brush diameter on the shared seek bar.
            BrushSize.setProgress((int)BrushSizeVlue);
            SetFormetBrushSizeValue();
            EraserImageView.setMode(2);
            EraserImageView.setThresholdEnabled(false);
            setUndoRedoEnabled(true);
            setEnabled(true);

        }else if( selectedEraserEditButton  == MainRepairBtn.getId() ){

            MainAutoBtn.setSelected(false);
            MainMenualBtn.setSelected(false);
            MainRepairBtn.setSelected(true);
            MainZoomBtn.setSelected(false);

            BrushType.setText("Repair Size");
            BrushSize.setProgress((int)BrushSizeVlue);
            SetFormetBrushSizeValue();
            EraserImageView.setMode(3);
            EraserImageView.setThresholdEnabled(true);
            setUndoRedoEnabled(true);

            setEnabled(true);

        }else if( selectedEraserEditButton  == MainZoomBtn.getId() ){

            // Zoom has no size value, so the label is cleared and the seek controls are disabled.
            BrushType.setText("");

            MainresetBtn.setSelected(false);
            MainAutoBtn.setSelected(false);
            MainMenualBtn.setSelected(false);
            MainRepairBtn.setSelected(false);
            MainZoomBtn.setSelected(true);

            EraserImageView.setMode(4);//for zoom..
            setUndoRedoEnabled(false);
            setEnabled(false);

        }else if( selectedEraserEditButton  == MainresetBtn.getId() ){

            // Reset draws the cropped image over the edit without adding an undo entry, then
            // switches to manual mode by re-entering onClickCalled.
            String baseState = (String)this.UndoMain.get(this.UndoMain.size()-1);
            Bitmap bmp1 = CropImage.croppedImage;
            if(bmp1 != null ) {
                editedCanvas.drawColor( Color.parseColor("#000000") , PorterDuff.Mode.CLEAR );
                editedCanvas.drawBitmap(bmp1, 0, 0, null);

                String currentState = (String)this.UndoMain.get(0);
                setUndoRedoEnabled(true);
            }

            onClickCalled(MainMenualBtn);


        }

    }

    /**
     * Deletes extractor history, recycles the backup and clears the extractor bitmap in the
     * background, then re-enables the controls.
     */
    public class ExtractorResetTask extends AsyncTask {

        final EraserActivity activity;

        ExtractorResetTask(EraserActivity activity) {
            this.activity = activity;
        }

        protected Object doInBackground(Object... params) {

            // Removes from the front until one entry is left, so only the oldest extractor state
            // and its file remain.
            while(this.activity.UndoExtrect.size()>1){
                String path = (String)this.activity.UndoExtrect.get(0);
                BitmapStorage.deleteStoredFile(this.activity, path );
                this.activity.UndoExtrect.remove(path);
            }
            // Every redo file is deleted, not just dropped from the list.
            while(this.activity.RedoExtrect.size()>0){
                String path = (String)this.activity.RedoExtrect.get(0);
                BitmapStorage.deleteStoredFile(this.activity, path );
                this.activity.RedoExtrect.remove(path);
            }

            if( backupBitmap!=null ){
                backupBitmap.recycle();
                backupBitmap = null;
            }

            this.activity.extractorCanvas.drawColor(  Color.parseColor("#000000")  , PorterDuff.Mode.CLEAR );

            return null;
        }

        protected void onPostExecute(Object result) {

            this.activity.setEnabled(true);
            super.onPostExecute(result);

        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

    }

    /**
     * Single digits get a leading space, so 7 shows as " 7" and the label width matches two-digit
     * values.
     */
    public void SetFormetBrushSizeValue(){

        int Num = BrushSize.getProgress();
        if( Num < 10 )
            BrushSizeInt.setText(" "+Num);
        else
            BrushSizeInt.setText(String.valueOf(Num));
    }

    /**
     * Toggles the frame between two transparency backgrounds and gives the button the icon of the
     * other choice.
     */
    public void ChangeBgType(){

        final Resources resources = getResources();

        if(BgTypeFlag){
            eraserFrameLayout.setBackgroundDrawable(resources.getDrawable(R.drawable.transparent_repeat_bright));
            BgChangeBtn.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.transparent_r_dark, 0, 0);
            BgTypeFlag = false;
        }else{
            eraserFrameLayout.setBackgroundDrawable(resources.getDrawable(R.drawable.transparent_repeat_dark));
            BgChangeBtn.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.transparent_r_bright, 0, 0);
           BgTypeFlag = true;
        }

    }

    /**
     * "Cancel" only closes the dialog. "Stop Editing" leaves the editor the same way as the back
     * button, discarding the edit.
     */
    public void GoBackAlert(){
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Stop Editing ?");
        alert.setMessage("You will lose the edited image.");

        alert.setPositiveButton("Cancel",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        alert.setNegativeButton("Stop Editing",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                if(ClsComman.isNetworkAvailable(EraserActivity.this))
                {
                    Log.e("1","1");
                    if (mInterstitialAd.isLoaded()) {
                        Log.e("2","2");
                        mInterstitialAd.show();
                    } else {
                        Log.e("3","3");

                        Intent ia = new Intent(EraserActivity.this, MainActivity.class);
                        ia.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(ia);
                        finish();

                    }
                }
                else
                {
                    Log.e("4","4");
                    Intent ia = new Intent(EraserActivity.this, MainActivity.class);
                    ia.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(ia);
                    finish();
                }

            }
        });

        alert.show();
    }

    /**
     * Pushes the current edit as the newest undo state; the file is written later by UndoSaveTask.
     */
    @SuppressLint("NewApi")
    void saveUndoState() {

        setUndoRedoEnabled(true);

        // A copy is taken so later strokes on editedBitmap cannot change the saved state.
        Bitmap currentBitmap = editedBitmap.copy(Bitmap.Config.ARGB_8888, true);
        String stateName = BitmapStorage.newUndoFileName();
        // The name is listed and cached before the file exists, so undo can use the state at once
        // from memory.
        UndoMain.add(0, stateName);
        stateCache.put(stateName, currentBitmap);

        new UndoSaveTask(this, currentBitmap, stateName).execute();
    }

    /**
     * Default back handling runs first, then the same ad-or-navigate path as the other exits.
     */
    public void onBackPressed() {
        super.onBackPressed();
        if(ClsComman.isNetworkAvailable(EraserActivity.this))
        {
            Log.e("1","1");
            if (mInterstitialAd.isLoaded()) {
                Log.e("2","2");
                mInterstitialAd.show();
            } else {
                Log.e("3","3");
                Intent ia = new Intent(this, MainActivity.class);
                ia.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(ia);
                finish();
            }
        }
        else
        {
            Log.e("4","4");
            Intent ia = new Intent( this, MainActivity.class);
            ia.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(ia);
            finish();
        }
    }

    /**
     * Stores bitmaps as raw bytes in app-private files and converts between the two forms.
     */
    public static final class BitmapStorage {

        /**
         * Returns free space in the app's files directory in kilobytes, or Long.MAX_VALUE if it
         * cannot be read, which makes the undo limit fall to its upper bound of 200.
         */
        public static long getAvailableKiloBytes(Context context) {

            long    bytesAvailable = 0l;
            try{
            File path = context.getFilesDir();
            StatFs stat = new StatFs(path.getAbsolutePath());
            // Both factors are cast to long before multiplying, because 4096-byte blocks times one
            // million blocks is 4,096,000,000, beyond the int range.
            bytesAvailable = (long)stat.getBlockSize() *(long)stat.getAvailableBlocks();
            bytesAvailable = bytesAvailable/1024l;
            }catch(Exception error){
                bytesAvailable = Long.MAX_VALUE;
            }
            return  bytesAvailable;
        }

        /**
         * Returns null for null input. Any other angle yields a new filtered bitmap whose size
         * grows to fit the rotated image.
         */
        public Bitmap rotateBitmap(Bitmap src, int degree) {

            Bitmap des = null;
            if (src != null) {
                Matrix matrix = new Matrix();
                matrix.setRotate(degree);
                des = Bitmap.createBitmap(src, 0, 0, src.getWidth(),
                        src.getHeight(), matrix, true);
            }
            return des;
        }

        // Layout: width and height as big-endian ints, followed by one big-endian ARGB int per pixel
        static Bitmap   bytesToBitmap(byte[] byteArray) {

            Bitmap bmp = null;

            // Eight bytes are the minimum for the width and height header; anything shorter
            // returns null.
            if ( byteArray!=null && byteArray.length>=8) {

                // Each byte is masked after shifting because bytes are signed: the byte 0xC8 reads
                // as -56, and masking brings it back to 200 in the right position.
                int width = (byteArray[0] << 24)&0xff000000|
                            (byteArray[1] << 16)&0x00ff0000|
                            (byteArray[2] << 8)&0x0000ff00|
                             byteArray[3]&0x000000ff;
                int height= (byteArray[4] << 24)&0xff000000|
                            (byteArray[5] << 16)&0x00ff0000|
                            (byteArray[6] << 8)&0x0000ff00|
                             byteArray[7]&0x000000ff;
                int pixelcount = width * height;

                // The length must match exactly: a 3x2 image needs (2+6)*4 = 32 bytes, so a
                // truncated or padded file returns null instead of a partial image.
                if( byteArray.length == (2+pixelcount ) *4 ) {
                    int[] pixels = new int[pixelcount];
                    for (int i = 0; i < pixelcount; i++) {
                        // Pixel data starts after the eight header bytes, four bytes per pixel.
                        int offset = i*4+8;
                        pixels[i] = (byteArray[offset+0] << 24) & 0xff000000 |
                                (byteArray[offset+1] << 16) & 0x00ff0000 |
                                (byteArray[offset+2] << 8) & 0x0000ff00 |
                                 byteArray[offset+3] & 0x000000ff;
                    }

                    bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    // A stride equal to the width means the pixels are stored row after row with
                    // no padding.
                    bmp.setPixels(pixels,0, width, 0, 0, width, height);
                }
            }

            return bmp;

        }

        /**
         * Names are unique per millisecond, and the prefix marks them as undo and redo files.
         */
        static final String   newUndoFileName () {
            return "UndoRedo-" + System.currentTimeMillis() + ".bitmapbytes";
        }

        /**
         * Copies a content URI into a private file in 4096-byte chunks and returns its absolute
         * path. An open or read failure throws; a write failure returns null.
         */
        public String copyUriToFile(Context context, Uri uri, String fileName) throws IOException {

            InputStream is = context.getContentResolver().openInputStream(uri);

            FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE );

            byte[] buffer = new byte[4096];
            int len = is.read(buffer);

            while ( -1 != len ) {
                try{
                    fos.write(buffer, 0, len);
                }catch(Exception error){
                    // A failed write closes both streams and returns null instead of a path.
                    is.close();
                    fos.close();
                    return null;
                }
                len = is.read(buffer);
            }

            is.close();
            fos.flush();
            fos.close();

            return context.getFileStreamPath(fileName).getAbsolutePath();
        }

        /**
         * Creates or overwrites a private file. It returns false for any null argument or any
         * exception, and the try-with-resources block closes the stream in both cases.
         */
        public static   boolean saveBytes(Context context, String fileName, byte[] byteArray) {

            boolean returnValue = false;

            if( context!=null && fileName!=null && byteArray!=null ) {
                try{

                try (FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE  )) {
                    fos.write(byteArray);
                    fos.flush();
                }

                returnValue = true;
                }catch(Exception error){
                    returnValue = false;
                }
            }

            return returnValue;
        }

        /**
         * Takes a full path, not a private file name; null gives false.
         */
        public boolean fileExists(String path) {

            boolean returnValue = false;

            if (path != null) {
                File file = new File(path);
                returnValue = file.exists();
            }
            return returnValue;
        }

        /**
         * Reads a whole private file sized from available(). Null context or name, or any
         * exception, gives null, which bytesToBitmap also turns into null.
         */
        static  byte[] readBytes(Context context, String fileName) {

            byte[] contents = null;

            if( context!=null && fileName!=null ) {
                try{

                FileInputStream fis = context.openFileInput(fileName);
                contents = new byte[ fis.available() ];
                fis.read(contents);
                fis.close();

                }catch(Exception error){
                    contents = null;
                }
            }

            return contents;

        }

        /**
         * Writes the layout bytesToBitmap reads: width and height as big-endian ints, then each
         * ARGB pixel in row order. Null input gives null.
         */
        public static  byte[] bitmapToBytes(Bitmap bitmap) {

            byte[] byteArray = null;

            if (bitmap == null) {
                return byteArray;
            }

            int width = bitmap.getWidth(), height = bitmap.getHeight(), pixelcount = width * height;

            int[] pixels = new int[pixelcount];
            // Two header ints plus one int per pixel, four bytes each, so 1000x1000 needs
            // 4,000,008 bytes.
            byteArray = new byte[ (2+pixels.length ) *4];

            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

            byteArray[0] = (byte)((width >> 24) & 0xFF);
            byteArray[1] = (byte)((width >> 16) & 0xFF);
            byteArray[2] = (byte)((width >> 8 ) & 0xFF);
            byteArray[3] = (byte)( width & 0xFF);
            byteArray[4] = (byte)((height >> 24) & 0xFF);
            byteArray[5] = (byte)((height >> 16) & 0xFF);
            byteArray[6] = (byte)((height >> 8 ) & 0xFF);
            byteArray[7] = (byte)( height & 0xFF);

            for (int i = 0; i < pixels.length; i++) {
                int offset = i*4+8;
                byteArray[offset+0] = (byte)((pixels[i] >> 24) & 0xFF);
                byteArray[offset+1] = (byte)((pixels[i] >> 16) & 0xFF);
                byteArray[offset+2] = (byte)((pixels[i] >> 8 ) & 0xFF);
                byteArray[offset+3] = (byte)( pixels[i] & 0xFF);
            }

            return byteArray;

        }

        /**
         * Deletes a private file by name; null input or an exception gives false.
         */
        public static boolean deleteStoredFile(Context context, String fileName) {
            boolean returnValue = false;

            if( context!=null && fileName!=null ) {
                try{
                    returnValue = context.deleteFile(fileName);
                }catch(Exception error){         }
            }
            return returnValue;
        }
    }

    /**
     * Undo needs at least two entries, because index 0 is the state on screen and undo shows index
     * 1; redo needs one entry. The buttons are enabled from the list sizes alone.
     */
    public void setUndoRedoEnabled( final Boolean enabled ) {

        if (UndoMain.size() > 1) {
            MainUndoBtn.setEnabled(true);
        }else{
            MainUndoBtn.setEnabled(false);
            MainUndoBtn.setText("");
        }

        if ( RedoMain.size() > 0) {
            MainRedoBtn.setEnabled(true);
        }else{
            MainRedoBtn.setEnabled(false);
            MainRedoBtn.setText("");
        }
    }

    /**
     * Enables or disables the seek bars, their labels and the offset controls together.
     */
    public void setEnabled( Boolean enabled){
        BrushSizeInt.setEnabled(enabled);
        BrushType.setEnabled(enabled);
        BrushSize.setEnabled(enabled);
        CursorOffset.setEnabled(enabled);
        CursorOffsetTxt.setEnabled(enabled);
    }

    /**
     * Writes one undo state to its file, then prunes the redo list and the oldest undo entries.
     */
    public class UndoSaveTask extends AsyncTask{

        final EraserActivity activity;
        final Bitmap         bitmap;
        final String         fileName;

        UndoSaveTask(EraserActivity activity, Bitmap bitmap, String fileName) {

            this.activity = activity;
            this.bitmap = bitmap;
            this.fileName = fileName;
        }

        protected Object doInBackground(Object... params) {
            // The file is written before onPostExecute runs, so the state's file exists before any
            // trimming touches the lists.
            BitmapStorage.saveBytes(activity, this.fileName, BitmapStorage.bitmapToBytes(this.bitmap));
            return null;
        }

        protected void onPostExecute(Object result) {
            // The lists are changed here, on the UI thread, where undo and redo change them too.
            // Saving a new state invalidates every redo step, so their files are deleted and the
            // redo list is emptied.
            while(this.activity.RedoMain.size()>0){
                BitmapStorage.deleteStoredFile(this.activity,  (String)this.activity.RedoMain.get(0));
                this.activity.RedoMain.remove(0);
            }

            while (this.activity.UndoMain.size() > this.activity.maxUndoCount && this.activity.UndoMain.size() > 3) {
                int pos = this.activity.UndoMain.size() - 2;
                BitmapStorage.deleteStoredFile(this.activity, (String)this.activity.UndoMain.get(pos));
                this.activity.UndoMain.remove(pos);
            }
            this.activity.setUndoRedoEnabled(true);
            super.onPostExecute(result);
        }

    }

    /**
     * Shows a modal progress dialog while computeAutoEraseOf runs, then applies the result and
     * saves it as an undo step.
     */
    public class AutoEraseTask extends AsyncTask{

        ProgressDialog pd;
        final EraserActivity activity;
        Boolean flag = false;
        Point cursorPoint = new Point();

        AutoEraseTask(EraserActivity activity ) {
            this.activity = activity;
            // The dialog is built in the constructor, which runs on the UI thread because execute
            // is called from a touch handler.
            pd = new ProgressDialog(this.activity);
            pd.setMessage("Plase wait ...");
            pd.setCancelable(false);
        }

        protected Object doInBackground(Object... params) {

            flag = computeAutoEraseOf(activity);

            return null;
        }

        protected void onPostExecute(Object result) {

            // The flag is false when the lift was outside the image or on a transparent pixel;
            // then the image and the undo list stay unchanged.
            if( flag ) {
                String baseState = (String)this.activity.UndoMain.get(this.activity.UndoMain.size()-1);
                Bitmap bmp1 = autoErasedBitmap;
                if(bmp1 != null ) {
                    // The canvas is cleared before drawing, so pixels the auto erase removed
                    // really become transparent.
                    this.activity.editedCanvas.drawColor( Color.parseColor("#000000") , PorterDuff.Mode.CLEAR );
                    this.activity.editedCanvas.drawBitmap(bmp1, 0, 0, null);
                    EraserActivity.EraserImageView.invalidate();

                    String currentState = (String)this.activity.UndoMain.get(0);
                    this.activity.setUndoRedoEnabled(true);
                }
                if (EraserActivity.EraserImageView != null) {
                    EraserActivity.EraserImageView.invalidate();
                    Log.w("msg","invalidate called");
                }
                // Saving here makes the whole auto erase a single undo step, and autoEraseDone
                // lets the threshold seek bar refresh it.
                activity.saveUndoState();
                activity.autoEraseDone = true;
            }
            if (pd.isShowing()) {
                pd.dismiss();
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {

            pd.show();
            super.onPreExecute();
        }
    }
    /**
     * Runs on the background thread and reads the static view and bitmaps. It returns true only
     * after autoErasedBitmap has been set.
     */
    static Boolean       computeAutoEraseOf( EraserActivity activity ){

        int _x_= (int)EraserActivity.EraserImageView.getCursorPointXOnImage();
        int _y_=(int)EraserActivity.EraserImageView.getCursourPointYOnImage();

        // The point must lie inside the bitmap on a non-transparent pixel, and the x > 0 and y > 0
        // tests also exclude the first row and column, so (0, 40) is rejected.
        if(_x_>0 && _y_>0 && _x_ < EraserActivity.editedBitmap.getWidth() && _x_>=0 &&  _y_ < EraserActivity.editedBitmap.getHeight() && _y_>=0 &&  Color.alpha(EraserActivity.editedBitmap.getPixel(_x_, _y_))!=0)
        {
            // Undoes the view transform around the image centre; with the constructor's identity
            // values, a tap at (120, 80) stays (120, 80).
            float [] _pt =  getNewPoint(_x_, _y_,rotate+rotateTemp,tx,ty,mScaleFactor,EraserActivity.editedBitmap.getWidth()/2,EraserActivity.editedBitmap.getHeight()/2);
            EraserActivity.autoErasedBitmap =
                    AutoErasedUtil.getAutoErasedBitmapAdvanced(EraserActivity.editedBitmap,(int)(_pt[0]),(int)(_pt[1]),EraserActivity.editedBitmap.getWidth(),EraserActivity.editedBitmap.getHeight());
            return true;
        }
        return false;
    }

    /**
     * Extractor version of saveUndoState: caches a copy, lists its name first, and leaves the file
     * write and trimming to ExtractorUndoSaveTask.
     */
    @SuppressLint("NewApi")
    private void saveExtractorState(){
        setUndoRedoEnabled(false);

        Bitmap currentBitmap = extractorBitmap.copy(Bitmap.Config.ARGB_8888, true);
        String stateName = BitmapStorage.newUndoFileName();
        stateCache.put(stateName, currentBitmap);
        UndoExtrect.add(0, stateName);

        new ExtractorUndoSaveTask( EraserActivity.this , currentBitmap, stateName).execute();

    }
    /**
     * Unlike UndoSaveTask, it prunes the extractor lists inside doInBackground, on the worker
     * thread.
     */
    class ExtractorUndoSaveTask extends AsyncTask{

        final EraserActivity activity;
        final Bitmap         bitmap;
        final String         fileName;

        ExtractorUndoSaveTask(EraserActivity activity, Bitmap bitmap, String fileName) {

            this.activity = activity;
            this.bitmap = bitmap;
            this.fileName = fileName;

        }

        protected Object doInBackground(Object... params) {
            BitmapStorage.saveBytes(activity, this.fileName, BitmapStorage.bitmapToBytes(this.bitmap));

            while(activity.RedoExtrect.size()>0){
                BitmapStorage.deleteStoredFile(activity,  (String)activity.RedoExtrect.get(0));
                activity.RedoExtrect.remove(0);
            }

            // Same trimming rule as the main list: it removes the entry before the oldest one
            // until the count is within maxUndoCount, keeping at least three.
            while (activity.UndoExtrect.size() > activity.maxUndoCount && activity.UndoExtrect.size() > 3) {
                int pos = activity.UndoExtrect.size() - 2;
                BitmapStorage.deleteStoredFile(activity, (String) activity.UndoExtrect.get(pos));
                activity.UndoExtrect.remove(pos);
            }


            return null;
        }

        protected void onPostExecute(Object result) {
            this.activity.setEnabled(true);
            super.onPostExecute(result);
        }

    }

    /**
     * Draws the newest extractor state. If it was evicted from the cache, the cropped image is
     * drawn and cached under that name instead.
     */
    @SuppressLint("NewApi")
    private void restoreExtractorFromUndo(){
        if ( UndoExtrect.size() > 0 ) {
            String stateName = (String)UndoExtrect.get(0);
            Bitmap state = (Bitmap)stateCache.get( stateName );
            if( state == null )
            {
                state = CropImage.croppedImage;
                stateCache.put( stateName, state);
            }
            extractorCanvas.drawColor( Color.parseColor("#000000") , PorterDuff.Mode.CLEAR );
            extractorCanvas.drawBitmap( state , 0,0, null);
            EraserImageView.invalidate();

        }
    }

    /**
     * Bitmaps are loaded on the first resume, not in onCreate, so the layout and views exist
     * before the task touches them.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if( !FirstStart ) {
            FirstStart = true;
            BitmapLoadTask loadTask = new BitmapLoadTask(EraserActivity.this);
            loadTask.execute();
        }
    }

    public class BitmapLoadTask extends AsyncTask{

        final EraserActivity activity;

        @SuppressLint("NewApi")
        BitmapLoadTask(EraserActivity activity) {
            this.activity = activity;
        }

        /**
         * Builds every bitmap and canvas the editor uses, from restored undo files or from the
         * cropped image, and sets the undo limit.
         */
        @SuppressLint("NewApi")
        private Boolean loadBitmaps() {
            long startTime = System.currentTimeMillis();

            if( this.activity.UndoMain.size()>0 ) {

                // The last entry is the base state, so it becomes originalBitmap, the source for
                // repair strokes.
                String fileString = (String)this.activity.UndoMain.get( this.activity.UndoMain.size()-1 );

            Bitmap lastState = BitmapStorage.bytesToBitmap(  BitmapStorage.readBytes( this.activity, fileString ) );
                this.activity.stateCache.put( fileString , lastState);
                // A base that cannot be read makes the task return false, and onPostExecute then
                // finishes the activity.
                if( lastState==null) return false;
                originalBitmap = lastState;

                bmpWidth = originalBitmap.getWidth();
                bmpHight = originalBitmap.getHeight();

                // The newest state is drawn onto a new blank bitmap, so later edits change a fresh
                // mutable bitmap and not a cached state.
                String fileString_zero = (String)this.activity.UndoMain.get( 0 );
                Bitmap firstState = BitmapStorage.bytesToBitmap(  BitmapStorage.readBytes( this.activity, fileString_zero ) );
                this.activity.stateCache.put(fileString_zero, firstState);
                editedBitmap = Bitmap.createBitmap( (int)bmpWidth, (int)bmpHight, Bitmap.Config.ARGB_8888 );
                editedCanvas = new Canvas(editedBitmap);
                editedCanvas.drawBitmap( firstState, 0,0, null);

            }else{
               // First start: with no cropped image there is nothing to edit, so loading fails.
               Bitmap recieved = CropImage.croppedImage;
                if( recieved == null ) {
                    return false;
                }
                originalBitmap = recieved;
                bmpWidth = originalBitmap.getWidth();
                bmpHight = originalBitmap.getHeight();
                editedBitmap = Bitmap.createBitmap( (int)bmpWidth, (int)bmpHight, Bitmap.Config.ARGB_8888 );
                editedCanvas = new Canvas(editedBitmap);
                editedCanvas.drawBitmap( originalBitmap, 0,0, null);
                // This name is the base entry that trimming never removes. It is written to storage
                // too, so a recreated activity can load it from its file.
                String path = "cropped.bitmapbytes";
                this.activity.UndoMain.add(0, path);
                this.activity.stateCache.put( path, recieved);
                BitmapStorage.saveBytes(  this.activity, path, BitmapStorage.bitmapToBytes( recieved  ));
            }

            // Marker and extractor bitmaps match the image size, so one dirtyRect addresses the
            // same pixels in every bitmap.
            this.activity.markerBitmap = Bitmap.createBitmap( (int)bmpWidth, (int)bmpHight, Bitmap.Config.ARGB_8888 );
            this.activity.markerCanvas = new Canvas(markerBitmap);

            this.activity.extractorBitmap = Bitmap.createBitmap( (int)bmpWidth, (int)bmpHight, Bitmap.Config.ARGB_8888 );
            this.activity.extractorCanvas = new Canvas(extractorBitmap);
            // A restored extractor state is drawn; otherwise the blank extractor is saved as its
            // first state, so the list is never empty.
            if( this.activity.UndoExtrect.size()>0 ) {

                String path = (String)this.activity.UndoExtrect.get(0);
                Bitmap temp = BitmapStorage.bytesToBitmap(  BitmapStorage.readBytes( this.activity,  path ) );
                this.activity.stateCache.put( path, temp);

                this.activity.extractorCanvas.drawBitmap( temp, 0, 0, null);
            }
            else{
                Bitmap current = extractorBitmap.copy(Bitmap.Config.ARGB_8888, true);
                String stateName = BitmapStorage.newUndoFileName();
                this.activity.stateCache.put( stateName, current);
                this.activity.UndoExtrect.add(0, stateName);
                BitmapStorage.saveBytes(  this.activity, stateName, BitmapStorage.bitmapToBytes( current  ));
            }

            if(this.activity.selectedEraserButtonId == R.style.Base_Widget_AppCompat_ActionButton ){
                backupBitmap = extractorBitmap.copy(Bitmap.Config.ARGB_8888, true);
                this.activity.runWaterShed();
            }

            // About a third of the free storage may hold undo files. A 3906 kB bitmap with
            // 2,000,000 kB free gives 512 / 3 = 170, and the result is clamped to 5 through 200.
            long bitmapKiloBytes = originalBitmap.getByteCount() / 1024l ;
            bitmapKiloBytes = Math.max(bitmapKiloBytes, 1);
            long infoAvailableKilobytes = BitmapStorage.getAvailableKiloBytes( this.activity  );
            this.activity.maxUndoCount = (infoAvailableKilobytes / bitmapKiloBytes)/3;
            this.activity.maxUndoCount = Math.max(this.activity.maxUndoCount, 5);
            this.activity.maxUndoCount = Math.min(this.activity.maxUndoCount, 200);

            // keep the loading phase visible for at least 500 ms
            long elapsedTime = System.currentTimeMillis() - startTime;
            if (elapsedTime < 500) {
                try {
                    Thread.sleep(500 - elapsedTime);
                }catch(InterruptedException ex) {    }
            }

            // Reports success only if both main bitmaps exist.
            return originalBitmap!=null && editedBitmap != null;

        }

        protected Object doInBackground(Object... params) {

            return loadBitmaps();
        }

        /**
         * On success, hands the bitmaps to the view, restores the saved mode and fades the view
         * in; on failure the activity closes.
         */
        @SuppressLint("NewApi")
        protected void onPostExecute(Object result) {
            Boolean lastResult = (Boolean)result;

            if( lastResult && this.activity.EraserImageView != null ) {
                this.activity.setUndoRedoEnabled(true);
                this.activity.setEnabled(true);
                this.activity.EraserImageView.setBitmap(editedBitmap);
                this.activity.EraserImageView.setOriginalBitmap(originalBitmap);
                this.activity.EraserImageView.setMarkerBitmap(markerBitmap);
                this.activity.EraserImageView.invalidate();
                // Called after the bitmaps are set, because selecting a mode redraws the view and
                // enables controls that draw on them.
                activity.selectMode(activity.selectedEraserButtonId, activity.selectedExtractorButtonId);
                ObjectAnimator objectanimator = ObjectAnimator.ofFloat( this.activity.EraserImageView, View.ALPHA, new float[] {
                        0.0F, 1.0F
                } );
                objectanimator.setDuration(500L);
                objectanimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        // Back and Done become clickable only after the 500 ms fade ends.
                        if( EraserBtn!=null )  EraserBtn.setClickable(true);
                        if( DoneBtn!=null )  DoneBtn.setClickable(true);

                    }
                });

                objectanimator.start();
            }else{
                this.activity.finish();
            }

            super.onPostExecute(result);
        }

        @SuppressLint("NewApi")
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Maps a point from view space to image space: undo the translation, then the scale, then the
     * rotation, each around the centre. Example: scale 2 with centre (100,100) maps (150,100) to
     * (125,100).
     */
    private static float[] getNewPoint(float xPoint, float yPoint, float rotation, float xTrans, float yTrans,
                                       float scf, float cX, float cY){
        final Matrix inverse = new Matrix();
        inverse.postTranslate(-xTrans, -yTrans);
        inverse.postScale(1.0f/scf, 1.0f/scf, cX, cY);
        inverse.postRotate(-rotation, cX, cY);

        final
        float[] pt = {xPoint, yPoint};
        inverse.mapPoints(pt);
        return pt;

    }


    /**
     * Runs runWaterShed on a worker thread and redraws the view when it is done.
     */
    private void startWaterShed() {
        WaterShedTask waterShedTask = new WaterShedTask(EraserActivity.this);
        waterShedTask.execute();
    }

    public class WaterShedTask extends AsyncTask{

        final EraserActivity activity;

        @SuppressLint("NewApi")
        WaterShedTask(EraserActivity activity) {
            this.activity = activity;
        }

        protected Object doInBackground(Object... params) {

           return runWaterShed();
        }

        protected void onPostExecute(Object result) {

           if ( this.activity.EraserImageView != null) {
               this.activity.EraserImageView.invalidate();
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

    }

    /**
     * Needs backupBitmap to be non-null and the same size as markerBitmap and editedBitmap. It
     * copies the backup pixels over the edited image and marks the result as not yet saved.
     */
    final boolean runWaterShed() {
        int width = backupBitmap.getWidth();
        int height = backupBitmap.getHeight();
        int n = width * height;
        int[] pixels = new int[ n];
        int[] markers = new int[n];
        backupBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        markerBitmap.getPixels(markers, 0, width, 0, 0, width, height);

        editedBitmap.setPixels(pixels, 0, width, 0, 0, width , height);
        waterShedDone = true;

        return true;
    }

    /**
     * Undo button; it does nothing while UndoMain is empty.
     */
    class UndoClickListener implements View.OnClickListener{
        public void onClick(View v){
            mainUndo();
        }
    }

    /**
     * Redo button; it does nothing while RedoMain is empty.
     */
    class RedoClickListener implements View.OnClickListener{
        public void onClick(View v){
            mainRedo();
        }
    }

}
