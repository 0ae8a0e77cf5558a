/*
 * Downloads an application update package in the background and then launches the system installer
 * for it. getUpdateStatus compares the fixed build number with versions in a settings JSON record
 * keyed by brand, and the same record supplies the download URL. doInBackground checks the cache
 * directory and recreates the target file. It reads the content length, checks free space in cache
 * and data storage, copies the stream and records the outcome in installResult. onPostExecute
 * turns that code into an install intent or a toast, using the static context from setContext,
 * while the static updating flag marks a run in progress.
 */
package ru.talvovan.app_288000059642.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.database.GroupSeeder;
import ru.talvovan.app_288000059642.bbcode.TagParser;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.ClientAppConfig;
import ru.talvovan.app_288000059642.network.SessionManager;

public class UpdateTask extends BaseAsyncTask {

	/**
	 * Result code of the last run: 0 after a complete download and negative on failure; -101
	 * remains only if doInBackground did not assign a code.
	 */
	private int installResult = -101;  // update install result
	/**
	 * Extra free space, in megabytes, required above the package size in both storage checks.
	 */
	private static float sizeMarginMb = 7.0F;
	/**
	 * Static context shared by all instances, used for the file URI, mime type lookup, installer
	 * launch and toasts.
	 */
	private static Context appContext ;
	/**
	 * Set in onPreExecute and cleared in onPostExecute, both on the UI thread, and readable
	 * through isUpdating.
	 */
	private static boolean updating = false;

	/**
	 * onPostExecute rebuilds this path to find the file doInBackground wrote, so both rely on
	 * getApkFileName returning the same name.
	 */
	private static String getApkFilePath() {
		return StorageUtils.getCacheDir() + File.separator + getApkFileName();
	}

	/**
	 * A non-empty brand code names the file directly, e.g. code abc gives abc.apk; otherwise the
	 * brand checks are tried in order, the first match picks a fixed name, and a default is used
	 * when none matches.
	 */
	private static String getApkFileName() {
		String branchCode = GroupSeeder.getBrandCode();
		if (branchCode != null && branchCode.length() > 0) {
			return String.format("%s.apk", branchCode);
		} else  if (GroupSeeder.isRulomBrand()) {
			return "rulom.apk";
		} else  if (GroupSeeder.isZernoTraderBrand()) {
			return "zernotrader.apk";
		} else  if (GroupSeeder.isSaharpromBrand()) {
			return "saharprom.apk";
		}else  if (GroupSeeder.isPdoBrand()) {
			return "pdo.apk";
		}else  if (GroupSeeder.isDoskaBrand()) {
			return "zolru.apk";
		}else  if (GroupSeeder.isMetaltorgBrand()) {
			return "metaltorg.apk";
		}else  if (GroupSeeder.isDolgiBrand()) {
			return "dolgi.apk";
		} else if (GroupSeeder.isGruzyBrand()) {
			return "gruzy.apk";
		} else if (GroupSeeder.isSkladyBrand()) {
			return "sklady.apk";
		} else if (GroupSeeder.isTehoborudBrand()) {
			return "tehoborud.apk";
		} else if (GroupSeeder.isCompromBrand()) {
			return "comprom.apk";
		} else if (GroupSeeder.isRvsOneOrg()) {
			return "rvscenteroneorg.apk";
		} else if (GroupSeeder.isOuterOrgBrand()) {
			return "outerorg.apk";
		} else if (GroupSeeder.isInnerComBrand()) {
			return "innercom.apk";
		} else if (GroupSeeder.isOuterComBrand()) {
			return "outercom.apk";
		} else if (GroupSeeder.isTestBrand()) {
			return GroupSeeder.getBrandName()+".apk";
		} else if (GroupSeeder.isDevBrand()) {
			return ClientAppConfig.clientKeyLower()+".apk";
		} else {
			return "bim.apk";
		}
	}

	/**
	 * Key of the settings record holding version data and the download URL: a non-empty brand slug
	 * is used as is, otherwise the first matching brand check picks a fixed key, falling back to a
	 * default.
	 */
	public static String getVersionKey() {
		String brandSlug = GroupSeeder.getBrandSlug();
		if (brandSlug != null && brandSlug.length() > 0) {
			return brandSlug;
		} else  if (GroupSeeder.isRulomBrand()) {
			return "RULOM_VERSION";
		} else  if (GroupSeeder.isZernoTraderBrand()) {
			return "ZERNOTRADER_VERSION";
		}else  if (GroupSeeder.isSaharpromBrand()) {
			return "SAHARPROM_VERSION";
		}else  if (GroupSeeder.isPdoBrand()) {
			return "PDO_VERSION";
		}else  if (GroupSeeder.isDoskaBrand()) {
			return "ZOLRU_VERSION";
		}else  if (GroupSeeder.isMetaltorgBrand()) {
			return "METALTORG_VERSION";
		}else  if (GroupSeeder.isDolgiBrand()) {
			return "DOLGI_VERSION";
		} else if (GroupSeeder.isGruzyBrand()) {
			return "GRUZY_VERSION";
		} else if (GroupSeeder.isSkladyBrand()) {
			return "SKLADY_VERSION";
		} else if (GroupSeeder.isTehoborudBrand()) {
			return "TEHOBORUD_VERSION";
		} else if (GroupSeeder.isCompromBrand()) {
			return "COMPROM_VERSION";
		} else if (GroupSeeder.isRvsOneOrg()) {
			return "RVSCENTERONEORG_VERSION";
		} else if (GroupSeeder.isOuterOrgBrand()) {
			return "OUTERORG_VERSION";
		} else if (GroupSeeder.isInnerComBrand()) {
			return "INNERCOM_VERSION";
		} else if (GroupSeeder.isOuterComBrand()) {
			return "OUTERCOM_VERSION";
		} else if (GroupSeeder.isTestBrand()) {
			return GroupSeeder.getBrandedAppTag();
		} else if (GroupSeeder.isDevBrand()) {
			return ClientAppConfig.clientKeyUpper();
		} else {
			return "BIM_VERSION";
		}
	}

	/**
	 * Maps the codes set in doInBackground to Russian messages for the failure toast; any other
	 * code is shown as a generic error with its number.
	 */
	private String getErrorMessage(int resultCode) {
		String errorMsg;
		switch (resultCode) {
			case -3:
				errorMsg = "нет папки для сохранения";
				break;
			case -4:
				errorMsg = "не удалось удалить файл";
				break;
			case -5:
				errorMsg = "не удалось создать файл";
				break;
			case -6:
				errorMsg = "не удалось получить объем файла";
				break;
			case -7:
				errorMsg = "не хватает места для скачивания файла";
				break;
			case -8:
				errorMsg = "не хватает места для установки";
				break;
			case -1:
				errorMsg = "ошибка при запросе к серверу";
				break;
			case -101:
				errorMsg = "неизвестная ошибка";
				break;
			default:
				errorMsg = String.format("ошибка %d", resultCode);
		}
		return errorMsg;
	}

	/**
	 * Returns -1 when no newer version is published or settings are unavailable, 1 when min_ver
	 * lies between this build and now_ver inclusive, and 0 otherwise. With build 304: now_ver 310
	 * and min_ver 305 give 1, min_ver 300 or a missing min_ver gives 0, and now_ver 304 gives -1.
	 */
	static public int getUpdateStatus() {
		if (StorageUtils.getCacheDir() == null) {AppLogger.logError("UPDATER", "no getCacheDir"); return -1;}
		HashMap<String, String> systemValues = loadSystemValues();
		if (systemValues == null) {AppLogger.logError("UPDATER", "no getSystemValues"); return -1;}
		// parseIntOr is given -1 as the fallback for missing or non-numeric values.
		int currentVersion = StringUtils.parseIntOr(systemValues.get("now_ver"), -1);
		int minVersion = StringUtils.parseIntOr(systemValues.get("min_ver"), -1);
		if (currentVersion < 0) { AppLogger.logError("UPDATER", "ver<0"); return -1; }
		int buildNumber = getBuildNumber();
		if (buildNumber < currentVersion) {
			AppLogger.logInfo("UPDATER", "update+");
			if (minVersion <= currentVersion && minVersion >= buildNumber) {
				return 1;
			} else return 0;
		} else {
			AppLogger.logInfo("UPDATER", "update-");
			return -1;
		}
	}

	/**
	 * Build number of this app, compared against now_ver and min_ver.
	 */
	public static int getBuildNumber() {
		return 304;
	}

	/**
	 * Reads the JSON record for getVersionKey from the catalog and parses it into a map; returns
	 * null when the record is null or empty.
	 */
	private static HashMap<String, String> loadSystemValues() {
		String json = Catalog.getContent("RVS_SETTINGS_TYPE", getVersionKey(), "");
		HashMap<String, String> systemValues = null;
		if (json != null && json.length() > 0) {
			systemValues = TagParser.parseStringMap(json);
		}
		return systemValues;
	}

	/**
	 * In doInBackground, any exception from here, such as one caused by a missing settings record,
	 * ends the run with code -1.
	 */
	private static String getDownloadUrl() {
		HashMap<String, String> systemValues = loadSystemValues();
		return systemValues.get("url");
	}

	public static void setContext(Context context) {
		appContext = context;
	}

	public static boolean isUpdating() {
		return updating;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Registers a job with a Russian label; the finally block ends it whatever the outcome.
		JobWorker.startJob("Загрузка обновления");
		try {
			String apkUrl = getDownloadUrl();
			AppLogger.logInfo("UPDATER","url="+apkUrl);
			File cacheDir = StorageUtils.getCacheDir();
			if (cacheDir == null) {
				installResult = -3;
				AppLogger.logError("UPDATER", "no cache dir!!!");
				return null;
			}
			// Any leftover file is deleted and a fresh empty one is created, so each download
			// starts from an empty file.
			File apkFile = new File(cacheDir, getApkFileName());
			if (apkFile.exists() && !apkFile.delete()) {
				installResult = -4;
				AppLogger.logError("UPDATER", "no delete file!!!");
				return null;
			}
			if (!apkFile.createNewFile()) {
				installResult = -5;
				AppLogger.logError("UPDATER", "no create new file!!!");
				return null;
			}
			URL url = new URL(apkUrl);
			URLConnection conection = url.openConnection();
			conection.connect();
			// The size comes from the content-length header; a missing or unparsable header leaves
			// 0, which ends the run with -6, since the space checks need a size.
			long fileSize = 0l;
			try {
				String fileSizeString = conection.getHeaderField("content-length");
				fileSize = StringUtils.parseLongOr(fileSizeString, 0L);
			} catch (Exception e) {
				AppLogger.logErrorWithThrowable("UPDATER", "no content length!!!", e);
			}
			if (fileSize == 0l) {
				installResult = -6;
				AppLogger.logError("UPDATER","no fileSize!!!");
				return null;
			}
			long systemMemoryForApk = SessionManager.getFileFreeBytes(StorageUtils.getCacheDir());
			// The float margin is cast to 7 before scaling, giving 7340032 bytes, so a 20 MB
			// package needs at least 27 MB free in the cache.
			long spaceMarginBytes = ((long)sizeMarginMb) * 1024 * 1024;   // чтобы считался недостаток памяти
			boolean isEnoughMemory = systemMemoryForApk >= (fileSize + spaceMarginBytes);
			if (!isEnoughMemory) {
				installResult = -7;
				AppLogger.logError("UPDATER", String.format("fileSize = %d bytes - space for apk = %d bytes", fileSize, systemMemoryForApk));
				return null;
			}
			// The same margin is required on the data partition; falling short gives -8 and skips
			// the download entirely.
			long systemMemoryForInstall = SessionManager.getDataFreeBytes();
			isEnoughMemory = systemMemoryForInstall >= (fileSize + spaceMarginBytes);
			if (isEnoughMemory) {
				// try-with-resources closes both streams even when copying fails; openStream makes
				// a second request for the body, separate from the connection used for the header.
				try (InputStream inputStream = url.openStream(); OutputStream outputStream = new FileOutputStream(apkFile)) {
					StringUtils.copyStream(inputStream, outputStream);
				}
				installResult = 0;
			} else {
				installResult = -8; //Не хватает места на устройстве для распаковки.
				AppLogger.logError("UPDATER", String.format("fileSize = %d bytes - space for apk = %d bytes", fileSize, systemMemoryForInstall));
			}
		} catch (Exception e) {
			AppLogger.logException(e);
			installResult = -1;
		} finally {
			JobWorker.endJob();
		}
		return null;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Runs on the UI thread before doInBackground starts.
		updating = true;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		try {
			// Runs on the UI thread with the code left by doInBackground.
			if (installResult == 0) {
				try {
					String filePath = getApkFilePath();
					File file = new File(filePath);
					// Made readable by everyone before its URI is handed to the installer.
					file.setReadable(true, false);
					Uri apkUri = SessionManager.getUriForFile(file, appContext);
					Intent installIntent = new Intent();
					// ACTION_INSTALL_PACKAGE is used only with a brand code set on Android N or
					// newer; otherwise a view intent carries a mime type resolved from the URI.
					if (GroupSeeder.getBrandCode() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						prepareInstallPackageIntent(apkUri, installIntent);
					} else {
						prepareViewIntent(apkUri, installIntent);
					}
					// NEW_TASK allows starting from a non-activity context, and the read grant
					// lets the receiving app open the content URI.
					installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

					AppLogger.logDebug("UPDATER", "About to install new .apk");
					// Without a context no installer is started.
					if (appContext != null) {
						BaseActivity.startActivitySafely(appContext, installIntent, "updater:install>" + apkUri);
					}
				} catch (Exception ex) {
					AppLogger.logException(ex);
					AppLogger.logErrorWithThrowable("UPDATER", "! exception while installing apk", ex);
					Toast.makeText(appContext, "Не удалось установить обновление", Toast.LENGTH_SHORT).show();
				}
			} else {
				// Failure codes are logged and, when a context is set, shown in a toast built from
				// getErrorMessage.
				AppLogger.logError("UPDATER", "installResultCode=" + String.valueOf(installResult));
				if (appContext != null) {
					String errorMsg = getErrorMessage(installResult);
					Toast.makeText(appContext, String.format("Обновление не установлено - %s", errorMsg), Toast.LENGTH_SHORT).show();
				}
			}
		} finally {
			// Runs after either branch, so the job worker drops this task and the updating flag is
			// cleared even if showing the result throws.
			JobWorker.removeTask(this);
			updating = false;
		}
	}

	private void prepareInstallPackageIntent(Uri apkUri, Intent installIntent) {
		installIntent.setAction(Intent.ACTION_INSTALL_PACKAGE);
		installIntent.setData(apkUri);
	}

	private void prepareViewIntent(Uri apkUri, Intent installIntent) {
		installIntent.setAction(Intent.ACTION_VIEW);
		String mimeType = CameraUtils.resolveMimeType(apkUri, appContext.getContentResolver(), null);
		installIntent.setDataAndType(apkUri, mimeType);
	}

}
