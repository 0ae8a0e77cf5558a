/*
 * Pages a ViewPager through photo views that were built beforehand, pairing each
 * RotatableImageView with the ImageView at the same index. instantiateItem asks the activity to
 * wrap each pair only once and caches the wrapper per photo, so returning to a page reuses the
 * same view. destroyItem only detaches the view from the container, and the cache keeps it alive.
 * Page state is neither saved nor restored.
 */
package ru.talvovan.app_288000059642.adapters;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.talvovan.app_288000059642.ImgViewerActivity;
import ru.talvovan.app_288000059642.utils.RotatableImageView;

//Класс адаптера вьюпейджера с фото
public class ImagePagerAdapter extends androidx.viewpager.widget.PagerAdapter {
    /**
     * Parallel to images: index i of both lists makes one page. The count comes from pages, so
     * images must be at least as long.
     */
    List<RotatableImageView> pages = new ArrayList<>(); //список объектов вьюх с фоткой
    List<ImageView> images = new ArrayList<>(); //список объектов картинок
    /**
     * Keyed by photo view; entries are never removed, so every wrapped page stays in memory while
     * the adapter lives.
     */
    HashMap<RotatableImageView, View> viewCache = new HashMap<RotatableImageView, View>(); //кэшируем вьюхи
    private ImgViewerActivity activity = null; //активити просмотра изображений

    public ImagePagerAdapter(List<RotatableImageView> photos, List<ImageView> images, ImgViewerActivity activity) {
        this.pages.addAll(photos);
        this.images.addAll(images);
        this.activity = activity;
    }

    @Override
    public void destroyItem(ViewGroup container, int i, Object object) {
        container.removeView((View) object);
    }

    @Override
    public void startUpdate(View view) {}

    @Override
    public int getCount() {
        return this.pages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int i) {
        RotatableImageView photo = this.pages.get(i);
        ImageView image = this.images.get(i);

        View view = this.viewCache.get(photo);
        if(view == null) {
            view = this.activity.wrapPhotoView(photo, image);
            this.viewCache.put(photo, view);
        }

        // The cached view is attached again each time its page is instantiated; destroyItem
        // detached it before.
        container.addView(view);

        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page key is the wrapper view itself, so equals amounts to a comparison with the view
        // that instantiateItem returned.
        return view.equals(object);
    }

    @Override
    public void restoreState(Parcelable sp, ClassLoader loader) {}

    @Override
    public Parcelable saveState() {
        // Returning null means no pager state is saved, which matches the empty restoreState.
        return null;
    }

    @Override
    public void finishUpdate(View view) {}
}
