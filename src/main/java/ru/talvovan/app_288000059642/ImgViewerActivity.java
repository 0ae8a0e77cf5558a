/*
 * Shows a full-screen, swipeable image viewer with buttons to share and rotate the current picture
 * and a "n / total" page counter. onCreate reads a count plus one URL or URI entry per page from
 * the params bundle into items, and saveParams writes the same keys back. isLegacyMode selects the
 * path. In the ViewPager path, every page gets a RotatableImageView for the picture and an
 * ImageView for a preloader, and loadPhoto resolves each page's tag into a bitmap and stores it on
 * the share button's tag. In the ViewPager2 path, an ImageAdapter keeps bitmaps and rotation, and
 * a page-history stack drives the back button.
 */
package ru.talvovan.app_288000059642;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import ru.talvovan.app_288000059642.adapters.ImageAdapter;
import ru.talvovan.app_288000059642.adapters.ImagePagerAdapter;
import ru.talvovan.app_288000059642.bbcode.BbcodeParser;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.BundleUtils;
import ru.talvovan.app_288000059642.utils.CameraUtils;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.IconAnimator;
import ru.talvovan.app_288000059642.utils.ImageCache;
import ru.talvovan.app_288000059642.utils.RotatableImageView;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.utils.VerticalViewPager;

public class ImgViewerActivity
  extends BaseActivity implements View.OnClickListener {


    /**
     * Page to open at, read from "img_index_param"; it is reset to 0 when it is not below the
     * number of pages added, and saveParams writes it back unchanged rather than the page being
     * viewed.
     */
    private int startIndex;
    /**
     * Stays -1 until the bundle is read, then becomes the number of entries actually added, which
     * is also the total shown in the page counter.
     */
    private int imageCount;
    /**
     * Pages visited before the current one in ViewPager2 mode; onBackPressed pops it. It is
     * assigned only in the ViewPager2 branch of onCreate, so it stays null on the other path.
     */
    private Stack<Integer> pageHistory;
    /**
     * When true, the next onPageSelected pushes the page being left onto pageHistory; when false,
     * that one selection is not recorded and the flag is set back to true.
     */
    private boolean skipHistoryPush;

    private ImagePagerAdapter    legacyAdapter = null;
    /**
     * Preloader views, index-aligned with items and photoViews; entry i shows the spinner while
     * page i has no bitmap.
     */
    private ArrayList<ImageView> imageViews     = new ArrayList<>();
    private ArrayList<RotatableImageView> photoViews     = new ArrayList<>();
    /**
     * Maps each raw URL from the bundle to its StringUtils.prepareUrl form, so handleMessage can
     * match a raw URL and rebind with the prepared one.
     */
    private HashMap<String, String>       urlMap        = new HashMap<>();

    private ViewPager  legacyViewPager = null;
    private TextView   pageIndexText   = null;
    private ImageView  shareButton     = null;
    private ImageView  rotateButton    = null;
    private ImageView  closeButton     = null;

    private ViewPager2 viewPager2 = null;
    private ImageAdapter pagerAdapter = null;
    private int currentPage = -1;
	/**
	 * One entry per page, either a String URL or a Uri; on the ViewPager path a String is the raw
	 * URL, on the ViewPager2 path it is the prepared URL.
	 */
	private ArrayList<Object> items = new ArrayList<Object>();
	private String historyTag = "";

    @Override
	public boolean handleMessage(Message msg) {
		
		// The base class handles the message first; only messages it does not consume reach the
		// check for code 86.
		if (super.handleMessage(msg)) {
            return true;
        }
		
		if (msg.what == 86){
            if (msg.obj == null) {
                return false;
            }
            if (!(msg.obj instanceof String)) {
                return false;
            }

            String url = (String) msg.obj;
            // On the ViewPager path, a String message naming a known raw URL rebinds every page
            // holding that URL with its prepared form, which makes loadPhoto look the bitmap up
            // again.
            if (this.isLegacyMode()) {
                if (this.urlMap.containsKey(url)){
                    String item_data = urlMap.get(url);

                    for (int i = 0; i < items.size(); i++) {
                        Object item = items.get(i);
                        if (item == null){
                            continue;
                        }
                        if (item.equals(url)) {
                            bindPhoto(this.photoViews.get(i), this.imageViews.get(i), item_data);
                        }
                    }
                }

            } else {
                boolean need_refresh = items.indexOf(url) > 0;
                if (need_refresh) {
                    if (pagerAdapter != null) {
                        pagerAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
        // Returns false even after rebinding pages, so the message is never reported as consumed
        // here.
        return false;
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to be called before setContentView, so the order of these calls
        // matters.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_image_viewer);

        legacyViewPager = findViewById(R.id.imagesViewLegacyPager);

        viewPager2     = findViewById(R.id.imagesViewPager);
        VerticalViewPager.makeVertical(viewPager2);

        // Only the pager for the current mode is shown; the other stays GONE and takes no layout
        // space.
        legacyViewPager.setVisibility(isLegacyMode() ? View.VISIBLE : View.GONE);
        viewPager2.setVisibility(!isLegacyMode() ? View.VISIBLE : View.GONE);

        pageIndexText = findViewById(R.id.imgViewerPageIndex);
        TextStyleUtils.applyStyle(pageIndexText, this);
        pageIndexText.setTextColor(Color.parseColor("#FFFFFF"));
        pageIndexText.setText("");

        closeButton = findViewById(R.id.imgViewerPageCloseImg);
        closeButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }
        );

        shareButton = findViewById(R.id.imgViewerShareImg);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In ViewPager2 mode, sharing needs both the pager and its adapter; in ViewPager
                // mode, the bitmap comes from the tag instead.
                boolean have_item = isLegacyMode() || (viewPager2 != null && pagerAdapter != null);
                if (!have_item){
                    return;
                }

                String errorDetails = null;
                Bitmap bitmap = null;

                if (isLegacyMode()) {
                    if (view == null){
                        return;
                    }
                    // in legacy mode the share button's tag holds the current bitmap
                    Object tag = view.getTag();
                    if (tag == null){
                        bitmap = null;
                    } else {
                        if (tag instanceof Bitmap){
                            bitmap = (Bitmap) tag;
                        }
                    }
                } else {
                    try {
                        int currentItem = viewPager2.getCurrentItem();
                        // If the adapter throws, the error is logged and bitmap stays null, which
                        // leads to the "no image" toast below.
                        bitmap = pagerAdapter.getBitmap(currentItem);
                    } catch (Exception e){
                        AppLogger.logException(e);
                        AppLogger.logErrorWithThrowable("IVA", "shareImg>getBmp", e);
                    }
                }

                // Earlier shared image files are cleared before a new one is written, even when
                // this attempt ends with the no-bitmap toast.
                CameraUtils.clearSharedImages();
                try {
                    if (bitmap == null) {
                        Toast.makeText(ImgViewerActivity.this, "Не задано изображение", Toast.LENGTH_LONG).show();
                        return;
                    }
                    ContentResolver cr  = getContentResolver();
                    // Writes the bitmap to a temporary file and turns it into a Uri; a null Uri
                    // becomes the "could not create temp file" error.
                    File tmp_file = CameraUtils.createShareImageFile(bitmap);
                    Uri  uri      = CameraUtils.getFileUri(tmp_file);

                    if (uri != null) {
                        // The MIME type is resolved from the Uri, falling back to image/jpeg.
                        String mime = CameraUtils.resolveMimeType(uri, cr, "image/jpeg");

                        androidx.core.app.ShareCompat.IntentBuilder intentBuilder = androidx.core.app.ShareCompat.IntentBuilder.from(ImgViewerActivity.this);
                        intentBuilder.setText("");
                        intentBuilder.setStream(uri);
                        intentBuilder.setType(mime);
                        intentBuilder.setChooserTitle("Поделиться изображением");
                        Intent shareIntent = intentBuilder.createChooserIntent();
                        // The read grant lets the app chosen in the chooser open the file Uri.
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        BaseActivity.startActivitySafely(ImgViewerActivity.this, shareIntent, "iva:share");
                    } else {
                        errorDetails = "Не удалось создать временный файл";
                    }
                } catch (Exception exc){
                    AppLogger.logException(exc);
                    AppLogger.logErrorWithThrowable("SHAREIMG", "except while sharing ", exc);
                    errorDetails = "Ошибка передачи изображения в стороннее приложение";
                }

                // Both failure paths end up here, so at most one error toast is shown per tap.
                if (errorDetails != null && errorDetails.length() > 0) {
                    Toast.makeText(ImgViewerActivity.this, errorDetails, Toast.LENGTH_LONG).show();
                }
            }
        });

        rotateButton = findViewById(R.id.imgViewerRotateImg);


        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isLegacyMode()) {
                    if (legacyViewPager == null){
                        return;
                    }
                    int currentItem = legacyViewPager.getCurrentItem();
                    // Guards the index against the view lists, so an empty or shorter list makes
                    // the tap do nothing.
                    if (currentItem < 0 || currentItem > photoViews.size() - 1) {
                        return;
                    }

                    RotatableImageView photoView = photoViews.get(currentItem);
                    ImageView imageView = imageViews.get(currentItem);

                    if (photoView != null) {
                        // Adds 90 degrees and wraps, for example 270 becomes 360 and then 0.
                        // resetScale clears any zoom first, and loadPhoto rebuilds the rotated
                        // bitmap from the page's tag.
                        int angle = photoView.getRotationAngle();
                        angle += 90;
                        if (angle >= 360) {
                            angle -= 360;
                        }
                        photoView.resetScale();
                        photoView.setRotationAngle(angle);
                        loadPhoto(photoView, imageView, angle);
                    }
                } else {
                    if (viewPager2 == null || pagerAdapter == null){
                        return;
                    }

                    int currentItem = viewPager2.getCurrentItem();
                    int angle = pagerAdapter.getRotation(currentItem);
                    // A negative angle from the adapter restarts at 0 instead of stepping by 90.
                    if (angle >= 0){
                        angle += 90;
                        if (angle >= 360) {
                            angle -= 360;
                        }
                    } else {
                        angle = 0;
                    }
                    pagerAdapter.setRotation(currentItem, angle);
                }
            }
        });

        // Clears the defaults before reading the bundle, so a missing bundle leaves items empty
        // and the activity finishes below.
        imageCount = -1;
        startIndex = 0;
        historyTag = "";
        urlMap.clear();
        items.clear();

        Bundle restoreBundle = getParamsBundle(savedInstanceState);
        if (restoreBundle != null) {
            imageCount = BundleUtils.getInt(restoreBundle, "img_count_param", -1);
            startIndex = BundleUtils.getInt(restoreBundle, "img_index_param", 0);
            if (!isLegacyMode()) {
                historyTag = BundleUtils.getString(restoreBundle, "IMG_PAGE_HISTORY_TAG", "");
            }
            int imgCounter = 0;
            // Reads "img_url_prefix_i" and "img_url_type_i" for each i below the saved count; a
            // missing type counts as "url", and any other type is skipped. Skipping compacts
            // items: with types url, other, uri, items holds 2 entries and imageCount becomes 2.
            for (int i = 0; i < imageCount; i++) {
                String url = BundleUtils.getString(restoreBundle, "img_url_prefix_" + String.valueOf(i), "");
                String typePostfix = BundleUtils.getString(restoreBundle, "img_url_type_" + String.valueOf(i), "url");
                boolean added = false;

                if (typePostfix.equals("url")) {
                    if (isLegacyMode()) {
                        items.add(url);
                        // The ViewPager path keeps the raw URL as the item and its prepared form
                        // in urlMap; createPhotoViews binds the prepared form.
                        urlMap.put(url, StringUtils.valueOrDefault(StringUtils.prepareUrl(url), ""));
                    } else {
                        items.add(StringUtils.valueOrDefault(StringUtils.prepareUrl(url), ""));
                    }
                    added = true;
                } else if (typePostfix.equals("uri")) {
                    items.add(Uri.parse(url));
                    added = true;
                }

                if (added){
                    imgCounter++;
                }
            }

            imageCount = imgCounter;
            // A start index past the added entries falls back to the first page, for example index
            // 5 with 3 pages becomes 0.
            if (startIndex >= imgCounter) {
                startIndex = 0;
            }
        }

        if (isLegacyMode()) {
            createPhotoViews();
        }
        if (items.size() == 0) {
            AppLogger.logWarning("ImgViewAct", "no info on start!");
            // finish() does not stop this method, so the remaining setup still runs with the empty
            // lists.
            this.finish();
        }

        if (isLegacyMode()) {
            legacyAdapter = new ImagePagerAdapter(photoViews, imageViews, this);
            legacyViewPager.setAdapter(legacyAdapter);
            // The page listener is attached only below, so the start page is loaded and counted by
            // hand here; the size check covers the empty case.
            legacyViewPager.setCurrentItem(startIndex);
            if (startIndex < photoViews.size()) {
                loadPhoto(photoViews.get(startIndex), imageViews.get(startIndex), 0);
            }
            this.updatePageIndex(startIndex, this.imageCount);
            // Keeps every page's views attached instead of letting the pager drop the ones out of
            // range.
            legacyViewPager.setOffscreenPageLimit(photoViews.size() - 1);
            legacyViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }

                @Override
                public void onPageSelected(int index) {
                    // Resets zoom on all pages, then reloads the selected page with its kept
                    // angle. That reload also moves the share button's tag to this page's bitmap.
                    refreshPhotos(false);
                    if (index >= 0 && index < photoViews.size()) {
                        RotatableImageView selected = photoViews.get(index);
                        loadPhoto(selected, imageViews.get(index), selected != null ? selected.getRotationAngle() : 0);
                    }
                    updatePageIndex(index, imageCount);
                }
            });
        } else {
            pagerAdapter = new ImageAdapter(this, items);
            viewPager2.setAdapter(pagerAdapter);
            skipHistoryPush = false;
            viewPager2.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageSelected(int index) {
                    if (pagerAdapter == null) {
                        return;
                    }
                    // Rotate and share are shown only when the adapter already has a bitmap for
                    // the page, and each newly selected page starts at rotation 0.
                    boolean showButtons = pagerAdapter.hasBitmap(index);

                    updateButtonVisibility(showButtons);
                    pagerAdapter.setRotation(index, 0);
                    updatePageIndex(index, pagerAdapter.getItemCount());
                    // The first selection after setup or after a back press is not recorded, while
                    // later selections push the page being left. For example, starting at 2 and
                    // swiping to 3 pushes 2.
                    if (skipHistoryPush) {
                        pageHistory.push(currentPage);
                    } else {
                        skipHistoryPush = true;
                    }
                    currentPage = index;
                }
            });
            // Restores the history saved in "IMG_PAGE_HISTORY_TAG"; a null or empty result becomes
            // a new stack, and the start page is pushed on top.
            pageHistory = StringUtils.parseIntStack(historyTag);
            if (pageHistory == null || pageHistory.size() == 0) {
                pageHistory = new Stack<>();
            }
            skipHistoryPush = false;
            pageHistory.push(startIndex);
            updatePageIndex(startIndex, imageCount);

            viewPager2.setCurrentItem(startIndex, true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that come back with request code 1919 are only logged.
        if (requestCode == 1919){
            SessionManager.logEvent("SHAREIMG", "onActivityResult code=" + String.valueOf(resultCode));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (isLegacyMode()) {
            // After a configuration change, the ViewPager path reloads every page at its kept
            // angle; the ViewPager2 path resets all rotations to 0.
            refreshPhotos(true);
        } else {
            resetAllRotations();
        }
    }


    /**
     * Builds one picture view and one preloader view per item, including null items, so the view
     * lists stay index-aligned with items. String items are bound through their prepared URL from
     * urlMap.
     */
    private void createPhotoViews() {
        photoViews.clear();
        imageViews.clear();

        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            if (item != null){
                if (item instanceof String) {
                    item = urlMap.get((String) item);
                }
            }

            ImageView imageView = new ImageView(this);
            // The preloader stays hidden until loadPhoto decides whether the page needs it.
            imageView.setVisibility(View.GONE);
            imageViews.add(imageView);

            RotatableImageView photoView = new RotatableImageView(this);
            photoView.setLayoutParams(
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                    )
            );
            photoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            photoViews.add(photoView);
            // Binding loads every page at creation, which leaves the share tag on the last page's
            // bitmap; onCreate then reloads the start page so the tag matches it.
            bindPhoto(photoView, imageView, item);
        }
    }

    private void resetAllRotations(){
        if (this.items == null || pagerAdapter == null){
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            pagerAdapter.setRotation(i, 0);
        }
    }

    /**
     * INVISIBLE keeps the buttons' layout space. On the ViewPager path, share also requires a
     * Bitmap in its tag, so a page without one shows only the rotate button.
     */
    private void updateButtonVisibility(boolean buttonsVisible) {
        if (rotateButton != null) {
            rotateButton.setVisibility(buttonsVisible ? View.VISIBLE : View.INVISIBLE);
        }
        if (isLegacyMode() && buttonsVisible) {
            buttonsVisible = shareButton.getTag() instanceof Bitmap;
        }
        if (shareButton != null) {
            shareButton.setVisibility(buttonsVisible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Returns a constant true, which selects the ViewPager path at every place that checks the
     * mode.
     */
    private boolean isLegacyMode() {
        return true;
    }

    /**
     * Resolves the page's tag into a bitmap: a String goes through ImageCache, a Bitmap is used as
     * is, and a Uri is decoded from the content resolver, with a failed decode giving null. Any
     * other tag returns early, and the finally block then hides the buttons.
     */
    private void loadPhoto(RotatableImageView photoView, ImageView imageView, int angle_deg) {
        if (photoView == null || imageView == null) {
            this.updateButtonVisibility(false);
            return;
        }
        boolean buttons_visible = false;
        try {
            photoView.setRotationAngle(angle_deg);

            Object imgSource = photoView.getTag();
            Bitmap bmp = null;
            if (imgSource instanceof String) {
                bmp = ImageCache.getBitmap(null, (String) imgSource);
            } else if (imgSource instanceof Bitmap) {
                bmp = (Bitmap) imgSource;
            } else if (imgSource instanceof Uri) {
                try {
                    try (InputStream in = getContentResolver().openInputStream((Uri) imgSource)) {
                        bmp = BitmapFactory.decodeStream(in);
                    }
                } catch (Exception e) {
                    bmp = null;
                }
            } else {
                return;
            }


            if (shareButton != null) {
                // The share tag gets the unrotated bitmap, or null, so sharing always sends the
                // picture as loaded, whatever the display angle.
                shareButton.setTag(bmp);
            }

            if (bmp != null) {
                IconAnimator.registerTarget(
                        444,
                        imageView, false, "imgViewLoad", this
                );
                imageView.setVisibility(View.GONE);

                Matrix matrix = new Matrix();
                // A rotated copy is made on every call while the source stays untouched; for
                // example, 90 degrees turns a 400x300 bitmap into 300x400.
                matrix.postRotate(angle_deg);
                Bitmap bmpRotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

                photoView.setLayoutParams(
                        new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                        )
                );
                photoView.setScaleType(RotatableImageView.ScaleType.CENTER_INSIDE);
                photoView.setImageDrawable(
                        new BitmapDrawable( DrawableUtils.getResources(), bmpRotated )
                );
                photoView.setVisibility(View.VISIBLE);
                buttons_visible = true;
            } else {
                // With no bitmap yet, the picture view is hidden and the preloader is shown in its
                // place until a later load succeeds.
                photoView.setVisibility(View.GONE);


                //preloader
                int preloaderLoadingScaledWidth  = (int) (DrawableUtils.getIconSize().width * 1.5F);
                int preloaderLoadingScaledHeight = (int) (DrawableUtils.getIconSize().height * 1.5F);

                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setLayoutParams(
                        new LinearLayout.LayoutParams(
                                preloaderLoadingScaledWidth,
                                preloaderLoadingScaledHeight
                        )
                );

                Drawable drawable = DrawableUtils.getDrawable("@drawable;vmg_preloader");
                // mutate gives this view its own drawable state, so animating it does not change
                // other users of the same preloader drawable.
                imageView.setImageDrawable(drawable.getConstantState().newDrawable().mutate());

                IconAnimator.registerTarget(
                        444,
                        imageView, true, "imgViewLoad", this
                );
                imageView.setVisibility(View.VISIBLE);
            }
        } finally {
            // Runs even after an early return or an exception, so the buttons always follow
            // whether a bitmap was shown.
            this.updateButtonVisibility(buttons_visible);
        }
    }

    private void bindPhoto(RotatableImageView photoView, ImageView imageView, final Object imgSource) {
        if (photoView == null || imgSource == null) {
            return;
        }

        // The tag keeps the source, so later reloads for rotation, page selection or configuration
        // changes can resolve it again; a null source leaves the view untouched.
        photoView.setTag(imgSource);
        loadPhoto(photoView, imageView, 0);
    }

    /**
     * Each reset is posted to the view's queue, so it runs after pending work on that view. With
     * identifyLoaded true, each page is also reloaded at its kept angle.
     */
    public void refreshPhotos(boolean identifyLoaded) {
        for (int i = 0; i < photoViews.size(); i++) {
            final RotatableImageView photo = photoViews.get(i);
            final ImageView imageView = imageViews.get(i);

            if (photo != null) {
                photo.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (photo != null) {
                                    photo.resetScale();
                                    if (identifyLoaded){
                                        loadPhoto(photo, imageView, photo.getRotationAngle());
                                    }
                                }
                            }
                        }
                );
            }
        }
    }


    @Override
    public void onBackPressed() {
        // Back walks the page history while it holds more than one entry, and otherwise falls
        // through to the normal back behaviour. Because pageHistory is null on the ViewPager path,
        // back there always leaves the activity.
        if (pageHistory != null && pageHistory.size() > 1) {
            // Clearing the flag keeps the jump back from being pushed as a new visit; finally
            // restores it after the jump or any failure.
            skipHistoryPush = false;
            try {
                Integer index = pageHistory.pop();
                if (index != null && index >= 0) {
                    viewPager2.setCurrentItem(index, true);
                } else {
                    skipHistoryPush = true;
                }
            } catch (Exception ignored) {
            } finally {
                skipHistoryPush = true;
            }

        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Centres the picture and, when present, the preloader in a transparent full-size
     * LinearLayout; returns null without a picture view.
     */
    public View wrapPhotoView(RotatableImageView photoView, ImageView imageView) {
        if (photoView == null) {
            return null;
        }

        LinearLayout retLayout = new LinearLayout(this);
        retLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        retLayout.setGravity(Gravity.CENTER);
        retLayout.setBackgroundResource(R.color.colorTransparent);
        retLayout.addView(photoView);
        if (imageView != null) {
            retLayout.addView(imageView);
        }
        return retLayout;
    }

    /**
     * The second argument is the total count, and the first is shown 1-based, for example index 0
     * of 3 gives "1 / 3".
     */
    public void updatePageIndex(int index, int nextIndex) {
        if (pageIndexText == null) {
            return;
        }
        String pi_text = String.format("%d / %d",
                index + 1, nextIndex);
        pageIndexText.setText(pi_text);
    }

    @Override
    public String getStateDescription() {
        String info = "no_info";
        try {
            // Reads the position from viewPager2, whichever pager is in use; any exception leaves
            // the "no_info" text.
            if (this.items != null && this.items.size() > 0 && viewPager2 != null) {
                int index = viewPager2.getCurrentItem();
                if (index >= 0 && index < this.items.size()){
                    info = String.format("img_count=%d;current_index=%d;url=%s",
                            this.imageCount, index, this.items.get(index).toString()
                    );
                }
            }
        } catch (Exception ignored) { }

        return String.format("ImgViewerActivity>%s", info);
    }

    /**
     * Writes the keys that onCreate reads. String items get no type key, so onCreate defaults them
     * to "url", while Uri items are marked "uri". Null items leave their index unwritten, and
     * onCreate then reads "" as a URL. Exceptions are swallowed, so the bundle may be left partly
     * filled.
     */
    @Override
    public void saveParams(Bundle bundle) {
        if (bundle == null){
            return;
        }
        try {
            BundleUtils.putInt(bundle, "img_count_param",  imageCount);
            BundleUtils.putInt(bundle, "img_index_param",  startIndex);

            String tag_name, value;
            if (this.items != null) {
                for (int i = 0; i < this.items.size(); i++) {
                    Object item = this.items.get(i);
                    if (item == null){
                        continue;
                    }
                    if (item instanceof String) {
                        // In ViewPager2 mode the stored value is the already prepared URL, which
                        // onCreate passes through prepareUrl again on restore.
                        value = StringUtils.valueOrDefault((String)item, "");
                        tag_name = "img_url_prefix_" + String.valueOf(i);
                        BundleUtils.putString(bundle, tag_name, value);
                    } else if (item instanceof Uri) {
                        value = ((Uri) item).toString();
                        tag_name = "img_url_prefix_" + String.valueOf(i);
                        BundleUtils.putString(bundle, tag_name, value);

                        tag_name = "img_url_type_" + String.valueOf(i);
                        BundleUtils.putString(bundle, tag_name, "uri");
                    }
                }
            }

            // The history is saved only in ViewPager2 mode; otherwise an empty string is stored
            // under the tag.
            String historyStr = "";
            if (!isLegacyMode()){
                historyStr = StringUtils.stackToString(pageHistory);
            }
            BundleUtils.putString(bundle, "IMG_PAGE_HISTORY_TAG", historyStr);
        }catch (Exception ignored) {  }
    }
}
