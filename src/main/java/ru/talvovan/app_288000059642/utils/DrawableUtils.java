package ru.talvovan.app_288000059642.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import ru.talvovan.app_288000059642.ApplicationCustom;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.adapters.WebdavResAdapter;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.marks.MarkListView;

/**
 * Loads drawables from resources and from ';'-separated specs (see DrawableSpec), composes and
 * scales bitmaps, and holds the screen metrics that icon sizes derive from.
 *
 * A layer name may end in "_scale=N" (the image gets 1/N of the base icon size); inside a
 * composed image ("$user_image") a layer may carry "*scale=N", "*scaleXY=X|Y", "*ALIGN=TL|TR|BL|BR"
 * and "|offsetx=..|offsety=.." (pixels, or percent of the base with '%').
 */
public class DrawableUtils
{
    /** A width and a height in pixels. */
    public static class Metrics
    {
        public final int width;
        public final int height;

        public Metrics(int width, int height)
        {
            this.width = width;
            this.height = height;
        }
    }

    /** Builds a drawable for a '$' spec from the arguments that follow the loader key. */
    public interface MethodResourceLoader
    {
        Drawable load(String spec, String folder, String[] args, int start);
    }

    /** Loaders by their '$' key, as DrawableSpec looks them up. */
    public static final HashMap<String, MethodResourceLoader> methodLoaders = new HashMap<>();

    // Base icon edge in dp, from which every icon and avatar size is derived.
    private static final int BASE_ICON_DP = 48;

    // Note colors by note color index 0..4; links (-1) and files (-2) use the primary color.
    private static final int[] NOTE_COLORS = {0xFFFFF59D, 0xFFA5D6A7, 0xFF90CAF9, 0xFFEF9A9A, 0xFFCE93D8};

    private static DrawableUtils instance = null;
    private static final ConcurrentHashMap<String, DrawableSpec> specs = new ConcurrentHashMap<>();

    /** Base icon edge in pixels. */
    public final int iconSize;
    private final int screenWidth;
    private final int screenHeight;
    private final float density;
    private final float scaledDensity;
    private final int densityDpi;

    static
    {
        methodLoaders.put("$user_image", new MethodResourceLoader() {
            @Override
            public Drawable load(String spec, String folder, String[] args, int start) {
                return composeImage(folder, args, start);
            }
        });
        methodLoaders.put("$forum_image", new MethodResourceLoader() {
            @Override
            public Drawable load(String spec, String folder, String[] args, int start) {
                return letterImage(args, start);
            }
        });
        methodLoaders.put("$note_image", new MethodResourceLoader() {
            @Override
            public Drawable load(String spec, String folder, String[] args, int start) {
                return noteImage(folder, args, start);
            }
        });
        methodLoaders.put("$filter_image", new MethodResourceLoader() {
            @Override
            public Drawable load(String spec, String folder, String[] args, int start) {
                return filterImage(args, start);
            }
        });
    }

    private DrawableUtils(Context context)
    {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        density = dm.density;
        scaledDensity = dm.scaledDensity;
        densityDpi = dm.densityDpi;
        iconSize = Math.round(BASE_ICON_DP * dm.density);
    }

    public static synchronized DrawableUtils getInstance()
    {
        if (instance == null) instance = new DrawableUtils(getContext());
        return instance;
    }

    /** Reads the screen metrics again, e.g. after a configuration change; cached specs are dropped. */
    public static synchronized void init()
    {
        instance = new DrawableUtils(getContext());
        specs.clear();
    }

    /** Longest side, in pixels, that stored and previewed images are scaled down to. */
    public int getMaxImageSize()
    {
        return Math.max(screenWidth, screenHeight);
    }

    public static Context getContext()
    {
        return ApplicationCustom.getAppContext();
    }

    public static Resources getResources()
    {
        return getContext().getResources();
    }

    // ---- metrics ----

    public static float getDensity()
    {
        return getInstance().density;
    }

    public static float getScaledDensity()
    {
        return getInstance().scaledDensity;
    }

    public static int getDensityDpi()
    {
        return getInstance().densityDpi;
    }

    public static Metrics getIconSize()
    {
        int size = getInstance().iconSize;
        return new Metrics(size, size);
    }

    /** The given part of the base icon's width (or height). */
    public static float getIconSize(float part, boolean width)
    {
        Metrics m = getIconSize();
        return (width ? m.width : m.height) * part;
    }

    public static Metrics getScreenSize()
    {
        DrawableUtils du = getInstance();
        return new Metrics(du.screenWidth, du.screenHeight);
    }

    /** Where the app's area starts on the display. */
    public static class DisplayInfo
    {
        /** Pixels taken at the left by a system bar, which sits there when the display is turned by 270 degrees. */
        public final int leftOffset;

        DisplayInfo(int leftOffset)
        {
            this.leftOffset = leftOffset;
        }
    }

    public static DisplayInfo getDisplayInfo()
    {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display.getRotation() != Surface.ROTATION_270) return new DisplayInfo(0);
        DisplayMetrics real = new DisplayMetrics();
        display.getRealMetrics(real);
        return new DisplayInfo(Math.max(0, real.widthPixels - getResources().getDisplayMetrics().widthPixels));
    }

    public static int getScreenWidth(Context context)
    {
        return contextOrApp(context).getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context)
    {
        return contextOrApp(context).getResources().getDisplayMetrics().heightPixels;
    }

    private static Context contextOrApp(Context context)
    {
        return context != null ? context : getContext();
    }

    // ---- colors and resources ----

    public static int getColor(Context context, int colorRes)
    {
        return ContextCompat.getColor(contextOrApp(context), colorRes);
    }

    public static Drawable getDrawable(Context context, int resId)
    {
        return ContextCompat.getDrawable(contextOrApp(context), resId);
    }

    public static Drawable getDrawable(int resId)
    {
        return getDrawable(getContext(), resId);
    }

    /** A drawable by resource name from a folder such as "drawable" or "mipmap". */
    public static Drawable getDrawable(String folder, String name)
    {
        int id = ResourceIds.getResourceId(getContext(), name, folder);
        if (id <= 0) return null;
        return getDrawable(id);
    }

    /**
     * The drawable a spec describes, shared by all callers of the same spec (mutate a copy before
     * changing it).
     */
    public static Drawable getDrawable(String spec)
    {
        if (spec == null) return errorDrawable("getDrawable null spec");
        DrawableSpec ds = specs.get(spec);
        if (ds == null)
        {
            ds = new DrawableSpec(spec);
            DrawableSpec prev = specs.putIfAbsent(spec, ds);
            if (prev != null) ds = prev;
        }
        return ds.getDrawable();
    }

    /** The spec's drawable scaled to the given height in pixels, keeping its aspect ratio. */
    public static Drawable getDrawable(String spec, int height)
    {
        Drawable d = getDrawable(spec);
        Bitmap b = toBitmap(d, spec, false);
        if (b == null || b.getHeight() == 0 || height <= 0) return d;
        int width = Math.max(1, b.getWidth() * height / b.getHeight());
        return toBitmapDrawable(scaleBitmap(b, width, height));
    }

    /**
     * One layer of a spec: a resource name from the folder, optionally ending in "_scale=N" or
     * "*scale=N", which sizes it to 1/N of the base icon.
     */
    public static Drawable loadDrawable(String name, String folder)
    {
        String resName = name;
        float scale = 0;
        int pos = name.indexOf("_scale=");
        int len = "_scale=".length();
        if (pos < 0)
        {
            pos = name.indexOf("*scale=");
        }
        if (pos >= 0)
        {
            scale = parseFloat(name.substring(pos + len), 0);
            resName = name.substring(0, pos);
        }
        Drawable d = getDrawable(folder, resName);
        if (d == null) return errorDrawable("loadDrawable folder=" + folder + " name=" + name);
        if (scale <= 0) return d;
        int w = Math.max(1, Math.round(getInstance().iconSize / scale));
        return toBitmapDrawable(scaleToFit(toBitmap(d, name, false), w, w));
    }

    /** A transparent icon-sized stand-in for a drawable that could not be built; logs why. */
    public static Drawable errorDrawable(String message)
    {
        AppLogger.logError("DRAWABLE", message);
        int size = getInstance().iconSize;
        return toBitmapDrawable(Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888));
    }

    public static Drawable createEmptyDrawable(int width, int height)
    {
        ColorDrawable d = new ColorDrawable(Color.TRANSPARENT);
        d.setBounds(0, 0, width, height);
        return new InsetDrawable(d, 0) {
            @Override
            public int getIntrinsicWidth() { return width; }

            @Override
            public int getIntrinsicHeight() { return height; }
        };
    }

    // ---- spec loaders ----

    /**
     * "$user_image": the first layer is the base, every later one is drawn over it, sized by its
     * scale and placed by its alignment and offsets. '@folder' arguments switch the folder.
     */
    private static Drawable composeImage(String folder, String[] args, int start)
    {
        Bitmap base = null;
        Canvas canvas = null;
        for (int i = start; i < args.length; i++)
        {
            String arg = args[i];
            if (arg.startsWith("@"))
            {
                folder = arg.substring(1);
                continue;
            }
            if (arg.length() == 0) continue;
            String[] parts = arg.split("\\*");
            if (base == null)
            {
                Bitmap b = toBitmap(loadDrawable(arg, folder), arg, false);
                if (b == null) continue;
                base = b.copy(Bitmap.Config.ARGB_8888, true);
                canvas = new Canvas(base);
                continue;
            }
            drawLayer(canvas, base.getWidth(), base.getHeight(), folder, parts);
        }
        if (base == null) return errorDrawable("user_image without layers");
        return toBitmapDrawable(base);
    }

    private static void drawLayer(Canvas canvas, int baseW, int baseH, String folder, String[] parts)
    {
        float scaleX = 1f, scaleY = 1f;
        String align = "";
        String offX = "0", offY = "0";
        for (int p = 1; p < parts.length; p++)
        {
            String part = parts[p];
            String[] sub = part.split("\\|");
            String head = sub[0];
            if (head.startsWith("scale="))
            {
                scaleX = scaleY = parseFloat(head.substring(6), 1f);
            }
            else if (head.startsWith("scaleXY="))
            {
                scaleX = parseFloat(head.substring(8), 1f);
                scaleY = sub.length > 1 ? parseFloat(sub[1], scaleX) : scaleX;
            }
            else if (head.startsWith("ALIGN="))
            {
                align = head.substring(6);
            }
            for (String s : sub)
            {
                if (s.startsWith("offsetx=")) offX = s.substring(8);
                else if (s.startsWith("offsety=")) offY = s.substring(8);
            }
        }
        Drawable d = loadDrawable(parts[0], folder);
        int w = Math.max(1, Math.round(baseW / (scaleX <= 0 ? 1f : scaleX)));
        int h = Math.max(1, Math.round(baseH / (scaleY <= 0 ? 1f : scaleY)));
        int x = align.endsWith("R") ? baseW - w : align.endsWith("L") ? 0 : (baseW - w) / 2;
        int y = align.startsWith("B") ? baseH - h : align.startsWith("T") ? 0 : (baseH - h) / 2;
        x += parseOffset(offX, baseW);
        y += parseOffset(offY, baseH);
        d = d.getConstantState() != null ? d.getConstantState().newDrawable().mutate() : d;
        d.setBounds(x, y, x + w, y + h);
        d.draw(canvas);
    }

    /** "$forum_image;bg_color=..;letter=..;font_color=..": a letter centered on a colored circle. */
    private static Drawable letterImage(String[] args, int start)
    {
        int bg = Color.LTGRAY, fg = Color.DKGRAY;
        String letter = "?";
        for (int i = start; i < args.length; i++)
        {
            String arg = args[i];
            if (arg.startsWith("bg_color=")) bg = parseColor(arg.substring(9), bg);
            else if (arg.startsWith("font_color=")) fg = parseColor(arg.substring(11), fg);
            else if (arg.startsWith("letter=")) letter = arg.substring(7);
        }
        int size = getInstance().iconSize;
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(bg);
        c.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setColor(fg);
        paint.setTextSize(size * 0.5f);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        float baseline = size / 2f - (paint.descent() + paint.ascent()) / 2f;
        c.drawText(letter, size / 2f, baseline, paint);
        return toBitmapDrawable(b);
    }

    /**
     * "$note_image;@folder;notecolor=N[;extension=E][;alarm]": a rounded square in the note's
     * color (the file icon for extension notes), with the alarm clock in a corner when asked.
     */
    private static Drawable noteImage(String folder, String[] args, int start)
    {
        int color = 0;
        String extension = null;
        boolean alarm = false;
        for (int i = start; i < args.length; i++)
        {
            String arg = args[i];
            if (arg.startsWith("@")) folder = arg.substring(1);
            else if (arg.startsWith("notecolor=")) color = (int) parseFloat(arg.substring(10), 0);
            else if (arg.startsWith("extension=")) extension = arg.substring(10);
            else if (arg.equals("alarm")) alarm = true;
        }
        int size = getInstance().iconSize;
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        if (extension != null)
        {
            Drawable file = loadDrawable(WebdavResAdapter.getFileIconName("." + extension), folder);
            file.setBounds(0, 0, size, size);
            file.draw(c);
        }
        else
        {
            GradientDrawable g = new GradientDrawable();
            g.setCornerRadius(size / 8f);
            g.setColor(color >= 0 && color < NOTE_COLORS.length ? NOTE_COLORS[color] : getColor(null, R.color.colorPrimary));
            g.setBounds(0, 0, size, size);
            g.draw(c);
        }
        if (alarm)
        {
            drawLayer(c, size, size, folder, new String[]{"vmg_alarm", "scale=3", "ALIGN=BR"});
        }
        return toBitmapDrawable(b);
    }

    /**
     * "$filter_image;base=F,flag;next=F,flag;...": the flags of a mark filter side by side, each
     * next one shifted right by a third of a flag.
     */
    private static Drawable filterImage(String[] args, int start)
    {
        java.util.ArrayList<Integer> flags = new java.util.ArrayList<>();
        for (int i = start; i < args.length; i++)
        {
            String arg = args[i];
            int eq = arg.indexOf('=');
            int comma = arg.indexOf(',');
            if (eq < 0) continue;
            String value = comma > eq ? arg.substring(eq + 1, comma) : arg.substring(eq + 1);
            flags.add((int) parseFloat(value, 0));
        }
        int size = getInstance().iconSize;
        int step = size / 3;
        int width = size + step * Math.max(0, flags.size() - 1);
        Bitmap b = Bitmap.createBitmap(width, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        for (int i = 0; i < flags.size(); i++)
        {
            Drawable d = loadDrawable(MarkListView.getFlagDrawableName(flags.get(i), false), "drawable");
            d = d.getConstantState() != null ? d.getConstantState().newDrawable().mutate() : d;
            d.setBounds(i * step, 0, i * step + size, size);
            d.draw(c);
        }
        return toBitmapDrawable(b);
    }

    private static float parseFloat(String s, float def)
    {
        if (s == null) return def;
        s = s.trim();
        if (s.endsWith("f") || s.endsWith("F")) s = s.substring(0, s.length() - 1);
        try {
            return Float.parseFloat(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static int parseOffset(String s, int base)
    {
        if (s.endsWith("%")) return Math.round(base * parseFloat(s.substring(0, s.length() - 1), 0) / 100f);
        return Math.round(parseFloat(s, 0));
    }

    private static int parseColor(String s, int def)
    {
        try {
            return Color.parseColor(s);
        } catch (IllegalArgumentException e) {
            return def;
        }
    }

    // ---- bitmaps ----

    /**
     * Draws the drawable into a new bitmap at its intrinsic size (the base icon size when it has
     * none). With tint, the picture is filled with the primary color. Null when it cannot be drawn.
     */
    public static Bitmap toBitmap(Drawable drawable, String name, boolean tint)
    {
        if (drawable == null) return null;
        if (!tint && drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null)
        {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        if (w <= 0) w = getInstance().iconSize;
        if (h <= 0) h = getInstance().iconSize;
        try {
            Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            Drawable d = drawable.getConstantState() != null ? drawable.getConstantState().newDrawable().mutate() : drawable;
            d.setBounds(0, 0, w, h);
            if (tint) d.setColorFilter(new PorterDuffColorFilter(getColor(null, R.color.colorPrimary), PorterDuff.Mode.SRC_IN));
            d.draw(c);
            return b;
        } catch (Exception | OutOfMemoryError e) {
            AppLogger.logError("DRAWABLE", "toBitmap failed " + StringUtils.valueOrDefault(name, ""));
            return null;
        }
    }

    public static BitmapDrawable toBitmapDrawable(Bitmap bitmap)
    {
        return new BitmapDrawable(getResources(), bitmap);
    }

    /** The bitmap resized to exactly width x height; unchanged when a size is not positive. */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height)
    {
        if (bitmap == null || width <= 0 || height <= 0) return bitmap;
        if (bitmap.getWidth() == width && bitmap.getHeight() == height) return bitmap;
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** The bitmap scaled, keeping its aspect ratio, to the largest size within maxWidth x maxHeight. */
    public static Bitmap fitBitmap(Bitmap bitmap, int maxWidth, int maxHeight)
    {
        return scaleToFit(bitmap, maxWidth, maxHeight);
    }

    private static Bitmap scaleToFit(Bitmap bitmap, int maxWidth, int maxHeight)
    {
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) return bitmap;
        float k = Math.min(maxWidth / (float) bitmap.getWidth(), maxHeight / (float) bitmap.getHeight());
        return scaleBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * k)), Math.max(1, Math.round(bitmap.getHeight() * k)));
    }

    /**
     * Fits the bitmap into the box less the spacing, and leaves the spacing transparent on the
     * right and at the bottom.
     */
    public static Bitmap fitBitmapWithSpacing(Bitmap bitmap, int maxHeight, int maxWidth, int horizInterval, int vertInterval)
    {
        return placeBitmap(bitmap, maxWidth, maxHeight, 0, horizInterval, 0, vertInterval, Color.TRANSPARENT, true);
    }

    /**
     * Fits the bitmap into the box less the offsets (only shrinking unless scaleToMax) and puts it
     * on a background of backColor with the given left, right, top and bottom offsets around it.
     */
    public static Bitmap placeBitmap(Bitmap bitmap, int maxWidth, int maxHeight, int left, int right, int top, int bottom, int backColor, boolean scaleToMax)
    {
        if (bitmap == null) return null;
        int boxW = Math.max(1, maxWidth - left - right);
        int boxH = Math.max(1, maxHeight - top - bottom);
        Bitmap img = bitmap;
        if (scaleToMax || bitmap.getWidth() > boxW || bitmap.getHeight() > boxH)
        {
            img = scaleToFit(bitmap, boxW, boxH);
        }
        Bitmap result = Bitmap.createBitmap(img.getWidth() + left + right, img.getHeight() + top + bottom, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(result);
        c.drawColor(backColor);
        c.drawBitmap(img, left, top, null);
        return result;
    }

    /** The centered square part of the bitmap. */
    public static Bitmap cropToSquare(Bitmap bitmap)
    {
        if (bitmap == null) return null;
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int side = Math.min(w, h);
        if (w == h) return bitmap;
        return Bitmap.createBitmap(bitmap, (w - side) / 2, (h - side) / 2, side, side);
    }

    /**
     * Draws over onto base, stretched to base's size, and returns the picture as a BitmapDrawable.
     * When over is missing, the base alone is returned; name is only logged.
     */
    public static Drawable withFallback(Drawable base, Drawable over, String tag, String name)
    {
        Bitmap b = toBitmap(base, tag, false);
        if (b == null) return over;
        if (over == null)
        {
            AppLogger.logError("DRAWABLE", tag + " no image " + StringUtils.valueOrDefault(name, ""));
            return toBitmapDrawable(b);
        }
        Bitmap result = b.copy(Bitmap.Config.ARGB_8888, true);
        Canvas c = new Canvas(result);
        Drawable d = over.getConstantState() != null ? over.getConstantState().newDrawable().mutate() : over;
        d.setBounds(0, 0, result.getWidth(), result.getHeight());
        d.draw(c);
        return toBitmapDrawable(result);
    }

    /** The drawable rendered once into a bitmap, so later draws reuse the pixels. */
    public static Drawable cacheDrawable(Drawable drawable, String tag)
    {
        if (drawable == null || drawable instanceof BitmapDrawable) return drawable;
        Bitmap b = toBitmap(drawable, tag, false);
        return b != null ? toBitmapDrawable(b) : drawable;
    }

    /** The drawable cut to a circle inscribed in its bitmap. */
    public static Drawable makeRounded(Drawable drawable, String tag)
    {
        Bitmap b = toBitmap(drawable, tag, false);
        if (b == null) return drawable;
        Bitmap result = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(b, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        float r = Math.min(b.getWidth(), b.getHeight()) / 2f;
        c.drawCircle(b.getWidth() / 2f, b.getHeight() / 2f, r, paint);
        return toBitmapDrawable(result);
    }

    /** The drawable as a bitmap of exactly width x height. */
    public static Bitmap scaleDrawableToBitmap(Drawable drawable, int width, int height)
    {
        return scaleBitmap(toBitmap(drawable, "", false), width, height);
    }

    /** The drawable shrunk, keeping its aspect ratio, to fit maxWidth x maxHeight; smaller ones stay. */
    public static Drawable resizeDrawable(Drawable drawable, int maxWidth, int maxHeight)
    {
        Bitmap b = toBitmap(drawable, "resizeDrawable", false);
        if (b == null || (b.getWidth() <= maxWidth && b.getHeight() <= maxHeight)) return drawable;
        return toBitmapDrawable(scaleToFit(b, maxWidth, maxHeight));
    }

    /**
     * Prepares an icon for use inside a line of text: scaled to the given height with its aspect
     * ratio, with left, top, right and bottom insets around it.
     */
    public static Drawable prepareInlineIcon(Drawable icon, String name, float left, float top, float right, float bottom, float height)
    {
        Bitmap b = toBitmap(icon, name, false);
        if (b == null || b.getHeight() == 0) return icon;
        int h = Math.max(1, Math.round(height));
        int w = Math.max(1, b.getWidth() * h / b.getHeight());
        Drawable d = new InsetDrawable(toBitmapDrawable(scaleBitmap(b, w, h)),
                Math.round(left), Math.round(top), Math.round(right), Math.round(bottom));
        d.setBounds(0, 0, w + Math.round(left + right), h + Math.round(top + bottom));
        return d;
    }

    // ---- views ----

    /** Sets the view's layout width and height in pixels. */
    public static void setViewSize(View view, int width, int height)
    {
        if (view == null) return;
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null)
        {
            view.setLayoutParams(new ViewGroup.LayoutParams(width, height));
            return;
        }
        lp.width = width;
        lp.height = height;
        view.setLayoutParams(lp);
    }
}
