/*
 * Keeps one avatar drawable per URL in a concurrent map that is built on first use.
 * getAvatarDrawable goes through the singleton to getCachedAvatar. On a miss, that calls
 * loadAvatarInfo, then loadAvatarInfoNoCache, then createAvatarInfo with rounding on and cropping
 * off. When nothing usable comes back, a shared default avatar is used instead. createAvatarInfo
 * sizes its result from the placeholder image's bitmap and switches to a thumbnail image when the
 * avatar bitmap cannot be fetched. removeAvatarFromCache drops one entry, so the next request for
 * that URL builds the avatar again.
 */
package ru.talvovan.app_288000059642.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.concurrent.ConcurrentHashMap;

import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.network.SessionManager;

public class AvatarCache {	
		
	//кэш аватаров юзеров
	protected ConcurrentHashMap<String, Drawable> cache = null;
	
	private static AvatarCache instance;
	/**
	 * Built once by getDefaultAvatar and shared by every instance. If building throws, it stays
	 * null and the next call tries again.
	 */
	public static Drawable defaultAvatar = null;
	
	private AvatarCache () {
	}
	
	/**
	 * Returns null for a null URL. Otherwise, when no drawable was produced, it puts the default
	 * avatar into a fresh result with loaded=false.
	 */
	private Element.AvatarResult loadAvatarInfo(String avatarUrl) {
		long started = System.currentTimeMillis();
		long elapsed = 0;
		try {
			if (avatarUrl != null) {
				Element.AvatarResult avatar = loadAvatarInfoNoCache(avatarUrl);
				if (avatar == null || avatar.drawable == null) {
					avatar = new Element.AvatarResult();
					avatar.drawable = getDefaultAvatar();
					avatar.loaded = false;
				}
				return avatar;
			} else {
				return null;
			}
		} finally {			
			// Runs in finally, so the duration is logged for null URLs and for thrown exceptions
			// as well.
			elapsed = System.currentTimeMillis() - started;
			String msg = String.format("createDrawableForAvatar %s -> %d ms", 
				StringUtils.orDefault(avatarUrl, "(null)"), elapsed);
			AppLogger.logInfo("ACACHECONT", msg);
		}
	}

	//создание аватара без кэширования
	private Element.AvatarResult loadAvatarInfoNoCache(String avatarUrl) {
		return createAvatarInfo(avatarUrl, true, false, null);
	}
	
	private Drawable getDefaultAvatar() {
		if (defaultAvatar == null) {			
			try {				
				// The letter-icon spec and the placeholder drawable are both passed to
				// withFallback, and the resulting drawable becomes the shared default.
				String emptyIcon = String.format("$forum_image;bg_color=%s;letter=%s;font_color=%s", "#D4DDEE", "?", "#51607F");
				Drawable icon = DrawableUtils.getDrawable(emptyIcon);
				Drawable empty = DrawableUtils.getDrawable("@drawable;vmg_empty");
				defaultAvatar = DrawableUtils.withFallback(empty, icon, 
					"getDefaultUnknownAvatar", emptyIcon);
			} catch(Exception ex) {
				AppLogger.logException(ex);
			}
		}
		return defaultAvatar;
	}
	
	/**
	 * Returns null for a null URL. Otherwise it returns the cached drawable, loading it on a miss.
	 */
	public static Drawable getAvatarDrawable(String url) {
		if (url == null) return null;
		Drawable avatar = null;
		if (getInstance() != null) {
			avatar = getInstance().getCachedAvatar(url);			
		}
		return avatar;
	}
	
	/**
	 * Creates the instance on the first call and then keeps returning it, so this never returns
	 * null.
	 */
	public static AvatarCache getInstance() {
		if (instance == null) {
			instance = new AvatarCache();
		}
		return instance;
	}
	
	//удалить аватарку по УРЛ-у
	public static boolean removeAvatarFromCache(String url) {
		AvatarCache ics = getInstance();
		if (ics == null) return false;
		boolean removed = false;
		// A null URL returns false before anything is logged.
		if (url == null) return false;
		ConcurrentHashMap<String, Drawable> cache = getInstance().cache;
		if (cache == null) return false;
		// Reports true only when an entry for this exact URL existed and was removed.
		if (cache.remove(url) != null) {
			removed = true;
		}
		SessionManager.logEvent("VIEWCACHE", "removeInfoForAvatarUrl " + (url == null ? "(null)" : url) + " -> " + String.valueOf(removed));
		return removed;
	}
	
	/**
	 * On a miss it builds the avatar and stores it under the URL. A null drawable is not stored,
	 * so a later call for the same URL tries to build it again.
	 */
	public Drawable getCachedAvatar(String avatarUrl) {
		if (avatarUrl == null) return null;
		Drawable avatar = null;
		ConcurrentHashMap<String, Drawable> cache = this.cache;
		if (cache == null) {
			cache = new ConcurrentHashMap<>();
			this.cache = cache;
		}
		avatar = cache.get(avatarUrl);
		if (avatar == null) {
			Element.AvatarResult avatarResCont = loadAvatarInfo(avatarUrl);
			avatar = avatarResCont.drawable;
			if (avatar != null) {
				cache.put(avatarUrl, avatar);
			}
		}
		return avatar;
	}
	
	//создание дравабла аватара; если картинка не загрузилась - берется заглушка
	public Element.AvatarResult createAvatarInfo(String avatarUrl, boolean bMakeRounded, boolean bCropColumn, String ownUrl) {
		Element.AvatarResult res = new Element.AvatarResult();
		String defDrawable = null;
		if (ownUrl != null && ownUrl.trim().length() > 0) {
			defDrawable = ownUrl;
		} else {
			defDrawable = "@drawable;vmg_empty";
		}
		String logOpt = String.format("rounded=%s max=%s", String.valueOf(bMakeRounded), String.valueOf(bCropColumn));
		Drawable empty = DrawableUtils.getDrawable(defDrawable);
		int height = 0;
		int width = 0;
		if (empty != null) {
			Bitmap ebm = DrawableUtils.toBitmap(empty, "getAvatarDrawable " + logOpt, false);
			if (ebm != null) {
				height = ebm.getHeight();
				width = ebm.getWidth();
			}
		}
		Bitmap bitmap = null;
		Drawable thumb = null;
		boolean loaded = false;
		// A null or empty URL skips the fetch and goes straight to the not-loaded branch.
		if (avatarUrl != null && avatarUrl.length() > 0) {
			bitmap = ImageCache.getBitmap(null, avatarUrl);
		}
		if (bitmap == null) {//аватар не загрузился
			// Failure path: the thumbnail image is scaled to the placeholder size and passed to
			// withFallback with the placeholder, and loaded is false.
			Drawable thumbDraw = DrawableUtils.getDrawable("@drawable;vmg_thumbnail");
			Bitmap thumbBitmap = DrawableUtils.toBitmap(thumbDraw, "@drawable;vmg_thumbnail", false);
			thumbBitmap = DrawableUtils.scaleBitmap(thumbBitmap, width, height);
			thumbDraw = DrawableUtils.toBitmapDrawable(thumbBitmap);
			thumb = DrawableUtils.withFallback(empty, (BitmapDrawable) thumbDraw, 
				"getAvatarDrawable " + logOpt, "@drawable;vmg_thumbnail");
			if (bMakeRounded) {
				thumb = (BitmapDrawable) DrawableUtils.makeRounded(thumb, "getAvatarDrawable " + logOpt);
			}
			loaded = false;
		} else{
			// With bCropColumn, the fetched bitmap is cropped to a square and scaled to the
			// placeholder size; without it, the bitmap keeps its own size.
			if (bCropColumn) {
				bitmap = DrawableUtils.cropToSquare(bitmap);
				bitmap = DrawableUtils.scaleBitmap(bitmap, width, height);
			}
			thumb = DrawableUtils.withFallback(empty, 
				new BitmapDrawable(DrawableUtils.getResources(), bitmap), 
				"getAvatarDrawable " + logOpt, avatarUrl);
			if (bMakeRounded) {
				thumb = (BitmapDrawable) DrawableUtils.makeRounded(thumb, "getAvatarDrawable " + logOpt);
			}
			loaded = true;
		}
		
		res.drawable = thumb;
		res.loaded = loaded;
		
		return res;
	}

	
}
