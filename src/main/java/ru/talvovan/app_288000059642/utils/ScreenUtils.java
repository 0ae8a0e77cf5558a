/*
 * Reads display and screen-layout metrics and scales or re-encodes bitmaps. getDisplaySize gives
 * the area available to the app and getRealDisplaySize gives the full panel. getSystemBarInsets
 * compares the two, and describeDisplaySize and getScreenSizeClass build on the real size. The
 * bitmap helpers decode a stream and shrink it so its longer edge fits maxEdge while keeping the
 * aspect ratio. They then either return the bitmap or compress it back into an in-memory stream.
 */
package ru.talvovan.app_288000059642.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

import ru.talvovan.app_288000059642.ApplicationCustom;

public class ScreenUtils {
	/**
	 * Display.getSize excludes areas the system reserves, such as a navigation bar, so the result
	 * can be smaller than getRealDisplaySize.
	 */
	public static Point getDisplaySize(Context context) {
		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		return size;
	}

	/**
	 * Returns (0,0) for a null activity or when reading the display throws, so callers must treat
	 * zero as unknown.
	 */
	public static Point getActivityDisplaySize(Activity activity) {
		Point size=new Point(0,0);
		if (activity==null) return size;
		try {
			Display display = activity.getWindowManager().getDefaultDisplay();
			display.getSize(size);
		} catch(Exception ex) {
			AppLogger.logException(ex);
		}
		return size;
	}

	public static String describeDisplaySize() {
		String result=null;
		Context appContext=ApplicationCustom.getAppContext();
		if (appContext!=null) {
			try {
				Point point=getRealDisplaySize(appContext);
				result=String.format("display size x=%d y=%d", point.x, point.y);

			} catch(Exception ex) {
				result="display size not available";
				AppLogger.logException(ex);
			}
		}
		else
		{
			result="display size not available";
		}
		return result;
	}

	/**
	 * Returns {side bar width, bottom bar height, usable width}. A narrower usable width means the
	 * bar sits at the side: real 2340x1080 with usable 2214x1080 gives {126, 0, 2214}. Otherwise
	 * the height gap is the bottom bar: real 1080x2340 with usable 1080x2214 gives {0, 126, 1080}.
	 */
	public static int[] getSystemBarInsets(Context context) {
		int[] result=new int[3];

		Point displaySize = getDisplaySize(context);
		Point realDisplaySize = getRealDisplaySize(context);

		if (displaySize.x < realDisplaySize.x) {
			result[2]=displaySize.x;
			result[0]=realDisplaySize.x - displaySize.x;
			result[1]=0;
		} else {
			result[0]=0;
			result[2]=displaySize.x;
			result[1]=realDisplaySize.y - displaySize.y;
		}
		return result;
	}


	/**
	 * API 17 and above call getRealSize, and API 14 to 16 call getRawWidth and getRawHeight
	 * through reflection. Below 14, or if reflection fails, the point stays (0,0).
	 */
	public static Point getRealDisplaySize(Context context) {
		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point size = new Point();
		if (Build.VERSION.SDK_INT >= 17) {
			display.getRealSize(size);
		} else if (Build.VERSION.SDK_INT >= 14) {
			try {
				size.x = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
				size.y = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
			} catch (IllegalAccessException e) {} catch (InvocationTargetException e) {} catch (NoSuchMethodException e) {}
		}
		return size;
	}

	/**
	 * Returns "undefined screen" when there is no app context, when the layout size matches no
	 * case, or when an exception occurs.
	 */
	public static String getScreenSizeName() {
		try {
			Context appContext=ApplicationCustom.getAppContext();
			if (appContext!=null) {
				int screenSize = appContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

				String toastText = null;
				switch(screenSize) {
					case Configuration.SCREENLAYOUT_SIZE_LARGE: toastText = "large screen"; break;
					case Configuration.SCREENLAYOUT_SIZE_NORMAL: toastText = "normal screen"; break;
					case Configuration.SCREENLAYOUT_SIZE_SMALL: toastText = "small screen"; break;
					// 4 is the value of Configuration.SCREENLAYOUT_SIZE_XLARGE, which this branch
					// labels extra large.
					case 4: toastText = "extra large screen"; break;
				}

				if (toastText!=null) {
					return toastText;
				}
			}
		}
		catch(Exception ex) {
			AppLogger.logException(ex);
		}

		return "undefined screen";
	}

	/**
	 * Returns 0 for normal, 1 for large, 2 for extra large, and -1 for small, a missing context or
	 * an error.
	 */
	public static int getScreenSizeClass() {
		try {
			Context appContext=ApplicationCustom.getAppContext();
			if (appContext!=null) {
				int screenSize = appContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

				int screenSizeClass = -1;
				switch(screenSize) {
					case Configuration.SCREENLAYOUT_SIZE_LARGE: screenSizeClass = 1; break;
					case Configuration.SCREENLAYOUT_SIZE_NORMAL: screenSizeClass = 0; break;
					case Configuration.SCREENLAYOUT_SIZE_XLARGE: screenSizeClass = 2; break;
					case Configuration.SCREENLAYOUT_SIZE_SMALL: return -1;
				}

				// undefined size: estimate from the real display size in dp
				if (screenSizeClass == -1) {
					Point point=getRealDisplaySize(appContext);
					float dpx = TextStyleUtils.pxToDp(point.x, appContext);
					float dpy = TextStyleUtils.pxToDp(point.y, appContext);

					float dpMax = Math.max(dpx, dpy);
					float dpMin = Math.min(dpx, dpy);

					// The thresholds are tested largest first against the longer and shorter dp
					// edges. A 640x360 dp panel fails the first two tests (360 < 480) but meets
					// 470/320, giving 0. Anything below 470x320 stays -1.
					if ((dpMax >= 960) && (dpMin >= 720)) {
						screenSizeClass = 2;
					} else if ((dpMax >= 640) && (dpMin >= 480)) {
						screenSizeClass = 1;
					} else if ((dpMax >= 470) && (dpMin >= 320)) {
						screenSizeClass = 0;
					}
				}
				return screenSizeClass;
			}
		}
		catch(Exception ex) {
			AppLogger.logException(ex);
		}

		return -1;
	}
	
	/**
	 * A null stream returns null, and decode or scaling failures are logged and also return null.
	 * A maxEdge of 0 or less keeps the decoded size.
	 */
	public static Bitmap bitmapFromStream(InputStream streamIn, int maxEdge, Bitmap.CompressFormat format) {
		Bitmap src=null;
		if (streamIn==null) return src;
		try {
			int height, width, newHeight, newWidth;
			src = BitmapFactory.decodeStream(new BufferedInputStream(streamIn));
			height = src.getHeight();
			width = src.getWidth();

			if (0 >= maxEdge) {
				newWidth = width;
				newHeight = height;
			} else if(Math.max(height, width) > maxEdge){
				// Integer math keeps the aspect ratio: a 3000x4000 image with maxEdge 1000 becomes
				// 750x1000, with fractions truncated. A square image takes the else branch, and
				// both edges become maxEdge.
				if(height>width){
					newWidth=(width*maxEdge)/height;
					newHeight=maxEdge;
				}
				else{
					newHeight=(height*maxEdge)/width;
					newWidth=maxEdge;
				}

			}else{
				newWidth=width;
				newHeight=height;
			}
			return Bitmap.createScaledBitmap(src, newWidth,newHeight, true);
		}
		catch(Exception ex) {
			AppLogger.logException(ex);
			return null;
		}
	}

	/**
	 * Decodes the stream and scales it the same way as bitmapFromStream, then compresses it at
	 * quality 100 in the given format into a byte-array stream. A null input returns null. On
	 * failure the exception is logged and the original stream object is returned.
	 */
	public static InputStream scaleBitmapToStream (InputStream streamIn, int maxEdge, Bitmap.CompressFormat format) {
		InputStream streamOut=streamIn;
		if (streamIn==null) return streamOut;
		try {
			int height, width, newHeight, newWidth;
			
			ByteArrayOutputStream baos = null;
			Bitmap src = BitmapFactory.decodeStream(new BufferedInputStream(streamIn));
			height = src.getHeight(); 
			width = src.getWidth();
			if(Math.max(height, width) > maxEdge && maxEdge>0){
				if(height>width){
					newWidth=(width*maxEdge)/height;
					newHeight=maxEdge;
				}else{
					newHeight=(height*maxEdge)/width;
					newWidth=maxEdge;
				} 
				
			}else{
			   newWidth=width;
			   newHeight=height;
			}
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(src, newWidth,newHeight, true);
		
			baos=new ByteArrayOutputStream();
			scaledBitmap.compress(format, 100, baos);
			streamOut=new ByteArrayInputStream(baos.toByteArray());
			return streamOut;
		}
		catch(Exception ex) {
			AppLogger.logException(ex);
		}
		return streamOut;
	}

	/**
	 * Compresses at quality 100 into memory; a null bitmap or any failure returns null.
	 */
	public static InputStream bitmapToStream (Bitmap src, Bitmap.CompressFormat format) {
		if (src==null) return null;
		ByteArrayOutputStream baos;
		try {
			baos=new ByteArrayOutputStream();
			src.compress(format, 100, baos);
			return new ByteArrayInputStream(baos.toByteArray());
		}
		catch(Exception ex) {

		}
		return null;
	}
}
