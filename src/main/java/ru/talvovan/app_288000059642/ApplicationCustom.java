/*
 * Sets up process-wide services once at start and counts started activities so that moves between
 * foreground and background can be logged and acted on. onCreate first stores the application
 * context in the static field that getAppContext, resolveContext and getAppTheme read. It then
 * installs the crash handler and initializes the caches, SSL provider, seed data, homepage and
 * notification channels in that order. The lifecycle callbacks registered there keep
 * startedActivityCount. changingConfigs, taken from the last stopped activity, keeps a
 * configuration change such as a rotation from being logged as leaving and re-entering the
 * foreground.
 */
package ru.talvovan.app_288000059642;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.GroupSeeder;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.Alarmer;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.AppNotificationManager;
import ru.talvovan.app_288000059642.utils.CameraUtils;
import ru.talvovan.app_288000059642.utils.CrashHandler;
import ru.talvovan.app_288000059642.utils.HomepageManager;
import ru.talvovan.app_288000059642.utils.ImageCache;
import ru.talvovan.app_288000059642.utils.NotificationChannels;

public class ApplicationCustom extends androidx.multidex.MultiDexApplication implements Application.ActivityLifecycleCallbacks {

	/**
	 * Static count of started activities: each start adds one and each stop subtracts one, so zero
	 * means no activity is visible.
	 */
	private static int startedActivityCount = 0;
	/**
	 * Set on every stop and read on the next start, so the restart that follows a configuration
	 * change is not treated as a return to the foreground.
	 */
	private boolean changingConfigs = false;

	public static Context appContext;
	/**
	 * When true, the next return to the foreground clears the session cache once and resets the
	 * flag.
	 */
	private boolean pendingNetworkRestart = false;

	public static Context getAppContext(){
		return appContext;
	}

	/**
	 * Falls back to the application context, which is still null if onCreate has not run yet.
	 */
	public static Context resolveContext(Context context){
		if(context != null) return context;
		return getAppContext();
	}

	public static Resources.Theme getAppTheme(){
		if(appContext == null) return null;
		return appContext.getTheme();
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Installed in attachBaseContext, before onCreate, so classes in secondary dex files can
		// be loaded from then on.
		androidx.multidex.MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned before any other startup step so that getAppContext and getAppTheme return
		// non-null values for everything after it.
		appContext = getApplicationContext();
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getApplicationContext()));
		AppLogger.writeServiceLog("app start");
		AppLogger.logWarning("ACOnCr", "app started");
		AppLogger.logWarning("ACOnCr", DbHelper.describeState());
		AppLogger.logWarning("ACOnCr", Catalog.describeState());
		registerActivityLifecycleCallbacks(this);
		CameraUtils.clearAllTempImages();
		// the image cache, and the views waiting for its downloads, serve every screen
		ImageCache.init(appContext);
		ImageCache.AttachedViewCache.init();
		SessionManager.initSslProvider();
		GroupSeeder.loadCustomInfo(appContext);
		GroupSeeder.loadRestrictions(appContext);
		GroupSeeder.initDB(appContext, "app_start");
		HomepageManager.ensureLoaded();
		NotificationChannels.createAllChannels(appContext);

		// Called only to create the singleton; the returned instance is discarded.
		Alarmer.getInstance();
	}
	public static boolean isAnyActivityStarted(){
		return startedActivityCount > 0;
	}

	//
	// ActivityLifecycleCallbacks
	//

	@Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
	@Override public void onActivityResumed(Activity activity) {}
	@Override public void onActivityPaused(Activity activity) {}
	@Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
	@Override public void onActivityDestroyed(Activity activity) {}

	@Override
	public void onActivityStarted(Activity activity) {
		startedActivityCount++;
		// Only the 0 to 1 step counts as reaching the foreground: a second activity starting while
		// one is visible takes the count from 1 to 2 and skips this block.
		if(startedActivityCount==1 && !changingConfigs){
			AppLogger.logInfo("APPCUST", String.format("app -> to foreground isActive=%s", SessionManager.canShowUi()));
			if(pendingNetworkRestart){
				pendingNetworkRestart=false;
				try{ SessionManager.clearCache(); }catch(Exception ignore){}
			}
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
		if(activity == null) return;
		// Recorded before the decrement so that both the check below and the next
		// onActivityStarted know whether this stop is part of a configuration change.
		changingConfigs = activity.isChangingConfigurations();
		startedActivityCount--;
		// With two started activities, the first stop leaves 1 and does nothing; the last stop
		// reaches 0 and, unless a configuration change is under way, logs the move to the
		// background and schedules a badge update.
		if(startedActivityCount==0){
			if(!changingConfigs){
				AppLogger.logInfo("APPCUST",String.format("app -> to background isActive=%s",SessionManager.canShowUi()));
				AppNotificationManager.scheduleBadgeUpdate("app->bg");
			}
		}
	}
}
