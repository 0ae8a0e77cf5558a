/*
 * Feeds a RecyclerView of images whose items may be path strings (loaded through ImageCache),
 * Bitmaps, or content Uris (decoded through the activity's content resolver). Three lists run
 * parallel to the items: a lazily filled bitmap cache, a rotation angle for each image, and a flag
 * that marks a pending rotation animation. onBindViewHolder loads and caches the bitmap on first
 * use, draws a rotated copy at the stored angle, and shows a spinning loader while no bitmap is
 * available. setRotation stores a new angle, sets the pending flag and requests a rebind, so the
 * next bind plays the rotation animation once.
 */
package ru.talvovan.app_288000059642.adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.io.InputStream;
import java.util.ArrayList;

import ru.talvovan.app_288000059642.ImgViewerActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.IconAnimator;
import ru.talvovan.app_288000059642.utils.ImageCache;
import ru.talvovan.app_288000059642.utils.RotatableImageView;

//класс адаптера ресайклера с изображениями
public class ImageAdapter extends RecyclerView.Adapter {
    /**
     * Replaced by the constructor argument, which may be null; getItemCount then reports 0 and
     * setRotation does nothing.
     */
    private ArrayList<Object> items = new ArrayList<>(); //объекты изображений
    /**
     * Entries stay null until their first bind. A failed load stores null again, so the next bind
     * of that index retries the load.
     */
    private ArrayList<Bitmap> bitmaps = new ArrayList<>();
    private ArrayList<Integer> rotations = new ArrayList<>(); //данные угла поворота изображений
    private ArrayList<Boolean> rotationPending = new ArrayList<>(); //флаги для анимации поворота
    private ImgViewerActivity activity = null; //активити просмотра изображений

    public ImageAdapter(ImgViewerActivity activity, ArrayList<Object> itemsList) {
        this.activity = activity;
        this.items = itemsList;

        // The three side lists are filled only here, so they must keep the same length as items
        // for the index lookups in onBindViewHolder to work.
        if(this.items != null) { //предзаполняем массивы битмапов, углов и флагов анимации
            for(int i=0; i < this.items.size(); i++) {
                this.bitmaps.add(null);
                this.rotations.add(0);
                this.rotationPending.add(false);
            }
        }
    }

    //возвращаем битмап по указанному индексу
    public Bitmap getBitmap(int index) {
        if(index >= 0 && index < this.bitmaps.size()) {
            return this.bitmaps.get(index);
        } else {
            return null;
        }
    }


    //возвращаем угол изображения по указанному индексу
    public int getRotation(int index) {
        if(index >= 0 && index < this.rotations.size()) {
            return this.rotations.get(index);
        } else {
            // -1 marks an index outside the list, which is distinct from a valid angle of 0.
            return -1;
        }
    }

    //устанавливаем угол по указанному индексу
    public void setRotation(int index, int angle) {
        if(items == null) {
            return;
        }

        // Sets the pending flag and notifies the change, so the rebind that follows animates this
        // one rotation.
        if(index >= 0 && index < this.rotations.size()) {
            this.rotations.set(index, angle);
            this.rotationPending.set(index, true);
            this.notifyItemChanged(index);
        }
    }

    @Override
    public int getItemCount() {
        if(this.items == null) {
            return 0;
        }

        return this.items.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int i) {
        if(viewHolder == null) {
            return;
        }

        if(viewHolder instanceof ImageHolder) {
            ImageHolder ih = (ImageHolder) viewHolder;

            // Assumes i is within the bitmaps list, which the constructor sized to match items.
            Bitmap bmp = this.bitmaps.get(i);
            //если изображение пустое
            if(bmp == null) {
                Object o = this.items.get(i);

                if(o != null) {
                    if(o instanceof String) {
                        // A string item is resolved through ImageCache.
                        bmp = ImageCache.getBitmap(null, (String) o);
                    } else if(o instanceof Bitmap) {
                        bmp = (Bitmap) o;
                    } else if(o instanceof Uri) {
                        // The stream is closed by try-with-resources. Any failure is swallowed and
                        // leaves bmp null, so the loader is shown instead.
                        try (InputStream is = this.activity.getContentResolver().openInputStream((Uri) o)) {
                            bmp = BitmapFactory.decodeStream(is);
                        } catch (Exception e) {
                        }
                    }
                }

                // The result is cached even when it is null.
                this.bitmaps.set(i, bmp);
            }

            boolean bitmapLoaded = (bmp != null);
            ImageView iv = ih.photoView;
            if(iv != null) {
                if(bitmapLoaded) {
                    // The cached bitmap stays unrotated, and each bind builds a new rotated copy,
                    // so angles never add up. For example, an angle of 90 turns a 400x300 bitmap
                    // into a 300x400 copy.
                    int angle = this.rotations.get(i);
                    ih.photoView.setRotationAngle(angle);

                    Matrix matrix = new Matrix();
                    matrix.postRotate(angle);
                    bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    ih.photoView.setLayoutParams(layoutParams);
                    ih.photoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    ih.photoView.setImageDrawable(new BitmapDrawable(DrawableUtils.getResources(), bmp));

                    // The flag is cleared after one animation, so later rebinds, such as those
                    // from scrolling, do not animate again.
                    if(this.rotationPending.get(i)) {
                        ih.photoView.animateRotation();
                        this.rotationPending.set(i, false);
                    }

                    ih.photoView.setVisibility(View.VISIBLE);
                } else {
                    iv.setVisibility(View.GONE);
                }
            }

            iv = ih.loaderView;
            if(iv != null) {
                if(bitmapLoaded) {
                    iv.setVisibility(View.GONE);
                } else {
                    LinearLayout.LayoutParams layoutParams;
                    // The loader is sized to 1.5 times the icon, so 40x40 px gives 60x60.
                    int width = (int) (DrawableUtils.getIconSize().width * 1.5f);
                    int height = (int) (DrawableUtils.getIconSize().height * 1.5f);

                    iv.setScaleType(ImageView.ScaleType.FIT_XY);
                    layoutParams = new LinearLayout.LayoutParams(width, height);
                    iv.setLayoutParams(layoutParams);

                    Drawable drawable = DrawableUtils.getDrawable("@drawable;vmg_preloader");
                    // A mutated copy of the shared drawable, so animating this loader does not
                    // change other users of the same drawable.
                    drawable = drawable.getConstantState().newDrawable().mutate();
                    iv.setImageDrawable(drawable);

                    IconAnimator.registerTarget(444, iv, true, "imgViewLoad", this.activity);

                    iv.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        // Each holder is built in code rather than inflated, and the view type is ignored. The
        // loader is added first and the photo second, and both stay GONE until a bind decides
        // which one to show.
        LinearLayout layout = new LinearLayout(this.activity);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(layoutParams);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundResource(R.color.colorTransparent);

        //создаем объект холдера и назначаем ему лейаут
        ImageHolder holder = new ImageHolder(layout);

        ImageView loader = new ImageView(this.activity);
        loader.setVisibility(View.GONE);
        RotatableImageView iv = new RotatableImageView(this.activity);
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        iv.setLayoutParams(layoutParams);
        iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        iv.setVisibility(View.GONE);

        layout.addView(loader);
        layout.addView(iv);

        holder.loaderView = loader;
        holder.photoView = iv;

        return holder;
    }

    //возвращаем признак, имеется битмап по индексу или нет
    public boolean hasBitmap(int index) {
        return (getBitmap(index) != null);
    }

    //Класс холдера
    public static class ImageHolder extends RecyclerView.ViewHolder {
        /**
         * A RotatableImageView, so the bind step can set its angle and run the rotation animation.
         */
        public RotatableImageView photoView; //объект вьюхи фотки
        public ImageView loaderView; //объект картинки загрузки

        public ImageHolder(View v) {
            super(v);
        }
    }
}
