/*
 * Maps file paths and URLs between configured storage roots, using static state shared by every
 * method. loadSettings reads the group's settings once and fills the shared lists of ordinary
 * roots, WebDAV roots and earlier root paths, and sets a current root that is the first ordinary
 * root. matchPath finds the root a path falls under. The display and parse methods rebase or
 * classify paths against the current root, and buildInvalidatedUrl and resolvePath rewrite paths
 * into a WebDAV root. Those display and parse methods load the settings on first use through
 * isEnabled, and per-user WebDAV logins are kept separately in DbHelper.Params.
 */
package ru.talvovan.app_288000059642.utils;

import java.util.ArrayList;
import java.util.HashMap;
import ru.talvovan.app_288000059642.bbcode.TagParser;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.ActiveUser;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.PathUtils.FilePath;

public class PublicFileStorage {
	/**
	 * Result of parseFileUrl. The url is the normalized display path and storage is the owning
	 * element. kind is 0 for the Files folder and for departments, 3 for a plain numeric user id,
	 * and 2 for the paired id form. relativePath is the current root plus the folder segments that
	 * were matched.
	 */
	public static class FileLocation {
		private String path = null;
		private Element storage = null;
		private int kind = 0;
		private String relativePath = null;

		public Element getStorage() { return storage; }
		public int getType() { return kind; }
		public String getUrl() { return path; }
		public String getRelativePath() { return relativePath; }

		public FileLocation(String initialUrl,
				Element storage,
				int kind,
				String relativePath)
		{
			this.path = initialUrl;
			this.storage = storage;
			this.kind = kind;
			this.relativePath = relativePath;
		}
	}

	public static class StorageRoot {
		private String path = null;
		private String login = null;
		private String password = null;
		
		public String getPassword() { return password; }
		public String getRootPath() { return path; }
		public String getLogin() { return login; }
		
		/**
		 * The storageType argument is not stored. WebDAV membership is recorded only by the list
		 * loadSettings puts the root in. There is no equals override, so the indexOf and equals
		 * checks elsewhere compare object identity.
		 */
		public StorageRoot(String rootPath, String storageType, String login, String password) {
			this.path = rootPath;
			this.login = login;
			this.password = password;
		}
	}
	
	/**
	 * When matched is true, exactly one of the indexes is set: webdavIndex indexes webdavRoots and
	 * rootIndex indexes roots. path may already be rewritten onto the current root.
	 */
	public static class PathMatch {
		public String path = null;
		public boolean matched = false;
		public int webdavIndex = -1;
		public int rootIndex = -1;
	}
	
	/**
	 * rootIndex is the index into webdavRoots that the URL was found under, or -1 when no root's
	 * path prefixes it.
	 */
	public static class InvalidatedUrl {
		public String path;
		public int rootIndex;
		
		public InvalidatedUrl(String initialUrl, int rootIndex) {
			this.path = initialUrl;
			this.rootIndex = rootIndex;
		}
	}
	
	/**
	 * Holds the main root at index 0 whenever currentRoot is non-null. A main root of WebDAV type
	 * is also in webdavRoots, while alternate roots go into only one of the two lists.
	 */
	private static ArrayList<StorageRoot> roots = new ArrayList<StorageRoot>();
	private static ArrayList<StorageRoot> webdavRoots = new ArrayList<StorageRoot>();
	/**
	 * Root paths from older configurations; matchPath replaces such a prefix with the current
	 * root's path.
	 */
	private static ArrayList<String> previousRootPaths = new ArrayList<String>();
	private static StorageRoot currentRoot = null;
	private static String rootPrefix = null;
	private static boolean allowRootFolder = false;
	private static boolean settingsLoaded = false;
	/**
	 * -1 means the settings gave no value, 1 means Russian folder names and 0 means English.
	 */
	private static int foldersInRussian = -1;
	
	/**
	 * In-memory copy of the per-user WebDAV logins; its entries have an empty root path.
	 */
	private static ArrayList<StorageRoot> customSettings = new ArrayList<StorageRoot>();
	
	/**
	 * The %s is the current user's key from Element.toPairString and the %d is the entry index, so
	 * each user has separate stored entries.
	 */
	private static String customCountKeyFormat = "%s_custom_settings_count";
	private static String customUsernameKeyFormat = "%s_custom_setting_%d_username";
	private static String customPasswordKeyFormat = "%s_custom_setting_%d_password";

	/**
	 * The root is added to memory even when there is no current user, but in that case
	 * saveCustomSetting does not persist it.
	 */
	public static void addCustomSetting(StorageRoot root) {
		if (root == null) {
			return;
		}

		customSettings.add(root);
		saveCustomSetting(root);
	}

	public static void saveCustomSetting(StorageRoot root) {
		if (root == null) {
			return;
		}

		Element user = ActiveUser.getCurrentUser();
		if (user == null) {
			return;
		}

		String userKey = Element.toPairString(user);
		String countKey = String.format(PublicFileStorage.customCountKeyFormat, userKey);

		// The stored count doubles as the next free index. For example, a count of 2 writes the
		// entries with index 2 and then stores 3. Only the login and password are persisted; the
		// root path is not stored.
		int count = DbHelper.Params.getInt(countKey, 0);
		String usernameKey = String.format(PublicFileStorage.customUsernameKeyFormat, userKey,
				count);
		String passwordKey = String.format(PublicFileStorage.customPasswordKeyFormat, userKey,
				count);

		String username = StringUtils.valueOrDefault(root.login, "");
		String password = StringUtils.valueOrDefault(root.password, "");

		DbHelper.Params.putString(usernameKey, username);
		DbHelper.Params.putString(passwordKey, password);

		DbHelper.Params.putInt(countKey, count + 1);
	}

	/**
	 * A null path yields null, which is how loadSettings skips a missing root_folder or alter_name
	 * entry.
	 */
	public static StorageRoot createRoot(String path,
			String storageType,
			String login,
			String password)
	{
		if (path == null) {
			return null;
		}

		return new StorageRoot(path, storageType, login, password);
	}

	public static String toDisplayPath(String path) {
		return convertToDisplayPath(path, false);
	}

	/**
	 * Rewrites a path that lies under any known root so that it lies under the current root. On
	 * any failure it returns null if useClearLocation is set, and the input path otherwise, so
	 * callers can tell whether a mapping happened.
	 */
	public static String convertToDisplayPath(String path, boolean useClearLocation) {
		if (isEnabled() == false) {
			return useClearLocation ? null: path;
		}

		if (currentRoot == null) {
			return useClearLocation ? null: path;
		}
		
		try {
			PathMatch match = matchPath(path);
			if (match == null || match.matched == false) {
				return useClearLocation ? null: path;
			}

			path = match.path;
			StorageRoot matchedRoot = null;

			// An out-of-range index leaves matchedRoot null, which falls through to the unmapped
			// result.
			try {
				if (match.rootIndex >= 0) {
					matchedRoot = PublicFileStorage.roots.get(match.rootIndex);
				} else if (match.webdavIndex >= 0) {
					matchedRoot = PublicFileStorage.webdavRoots.get(match.webdavIndex);
				}
			}
			catch (Exception ex) {
			}

			if (matchedRoot == null) {
				return useClearLocation ? null: path;
			}

			// matchPath has already rewritten rootPrefix and previous-root prefixes onto the
			// current root, so a path matched to the current root needs no further change.
			if (matchedRoot.equals(currentRoot)) {
				return path;
			}

			// Получим дополительные сегменты
			FilePath matchedRootFolder = new FilePath();
			matchedRootFolder.setPath(matchedRoot.getRootPath());

			FilePath inputPath = new FilePath();
			inputPath.setPath(path);
			
			// These are the path's segments beyond the matched root, which are re-attached below
			// the current root. For example, a path two segments under a WebDAV root becomes the
			// current root's path plus those same two segments.
			ArrayList<String> extraPathSegments = inputPath.getExtraSegments(matchedRootFolder);

			if (extraPathSegments == null) {
				return useClearLocation ? null : path;
			}

			FilePath folderWithExtraSegments = new FilePath();
			folderWithExtraSegments.setPath(PublicFileStorage.currentRoot.getRootPath());

			for (int i = 0; i < extraPathSegments.size(); i++) {
				folderWithExtraSegments.addSegment(extraPathSegments.get(i));
			}

			return folderWithExtraSegments.getPath();
		}
		catch (Exception ex) {
		}

		return useClearLocation ? null: path;
	}

	public static String getFilesFolderName() {
		boolean includeRussianFolders = useRussianNames();
		return includeRussianFolders ? "Файлы": "Files";
	}

	/**
	 * Classifies a URL by the folder just below the current root. "Files" gives the current user's
	 * storage, the departments folder takes one id segment, and the users folder takes up to two
	 * id segments. Any other layout yields null.
	 */
	public static FileLocation parseFileUrl(String url) {
		if (url == null || url.length() == 0) {
			return null;
		}

		if (isEnabled() == false) {
			return null;
		}

		String displayPath = PublicFileStorage.toDisplayPath(url);

		if (displayPath == null || currentRoot == null) {
			return null;
		}

		url = StringUtils.normalizePath(displayPath);

		FilePath filePath = new FilePath();
		filePath.setPath(url);

		FilePath rootFolderPath = new FilePath();
		rootFolderPath.setPath(StringUtils.normalizePath(currentRoot.getRootPath()));

		// The file path must have at least one segment beyond the root's segments; a URL that
		// equals the root itself is rejected here.
		int rootCount = rootFolderPath.segments.size();

		if (rootCount >= filePath.segments.size()) {
			return null;
		}

		boolean userRequested = false;
		boolean departmentRequested = false;
		boolean rootVerified = false;
		int maxSegmentIndex = filePath.segments.size();
		int segmentCount = 0;
		ArrayList<String> actualSegments = new ArrayList<String>();
		int maxSegments = 0;

		for (int i = 0; i < maxSegmentIndex; i++) {
			String segment = filePath.segments.get(i);

			// The root segments are compared position by position. Mismatches are only counted,
			// and the check happens at the first segment past the root.
			if (i < rootCount) {
				if (segment.equals(rootFolderPath.segments.get(i))) {
					segmentCount++;
				}
			} else {
				// If any root segment differed, the path is not under the current root.
				if (segmentCount != rootCount) {
					return null;
				}

				// The Files folder returns immediately, so any segments after it do not affect the
				// result.
				if (segment.equals(getFilesFolderName())) {
					rootFolderPath.addSegment(segment);
					return new FileLocation(url, ActiveUser.getCurrentUser(), 0, rootFolderPath.getPath());
				}
				else if (segment.equals(getDepartmentsFolderName())) {
					departmentRequested = true;
					rootVerified = true;
					// maxSegments caps how many following segments are collected as ids; later
					// segments end the loop through the break below.
					maxSegments = 1;
				} else if (segment.equals(getUsersFolderName())) {
					userRequested = true;
					rootVerified = true;
					maxSegments = 2;
				} else if (rootVerified) {
					if (maxSegments > 0) {
						actualSegments.add(segment);
						maxSegments--;
					} else {
						break;
					}
				} else {
					// A first segment below the root that is not one of the three known folder
					// names rejects the URL.
					return null;
				}
			}
		}

		if (rootVerified == false) {
			return null;
		}

		int actualSegmentCount = actualSegments.size();

		if (userRequested) {
			if (actualSegmentCount < 1) {
				return null;
			}

			String userIdStr = actualSegments.get(0);
			int userId = StringUtils.parseIntOrDefault(userIdStr, -1);

			// Пользователь
			if (userId > 0) {
				rootFolderPath.addSegment(getUsersFolderName());
				rootFolderPath.addSegment(userIdStr);
				return new FileLocation(url, Catalog.getElement(userId, 2),
						3,
						rootFolderPath.getPath());
			}

			// Идентификатор с суффиксом "c" и второй идентификатор
			if (userIdStr.endsWith("c")) {
				if (userIdStr.length() < 2) {
					return null;
				}

				if (actualSegments.size() < 2) {
					return null;
				}

				String userIdStr2 = actualSegments.get(1);
				int userId2 = StringUtils.parseIntOrDefault(userIdStr2, -1);
				if (userId2 <= 0) {
					return null;
				}

				String userIdStr3 = userIdStr.substring(0, userIdStr.length() - 1);
				userId = StringUtils.parseIntOrDefault(userIdStr3, -1);

				if (userId <= 0) {
					return null;
				}

				if (userId != NClient.getRvsId() && userId2 != NClient.getRvsId()) {
					return null;
				}

				if (userId == NClient.getRvsId()) {
					userId = userId2;
				}

				rootFolderPath.addSegment(getUsersFolderName());
				// The relative path uses the digits without the c suffix, followed by the second
				// id.
				rootFolderPath.addSegment(userIdStr3);
				rootFolderPath.addSegment(userIdStr2);

				return new FileLocation(url,
						Catalog.getElement(userId, 2),
						2,
						rootFolderPath.getPath());
			}
		} else if (departmentRequested) {
			if (actualSegmentCount < 1) {
				return null;
			}

			String depIdStr = actualSegments.get(0);
			int depId = StringUtils.parseIntOrDefault(depIdStr, -1);
			if (depId <= 0) {
				return null;
			}

			// Catalog kind 10 is tried first and kind 4 is the fallback. A department id found
			// under neither kind gives null.
			Element storage = Catalog.findElement(depId, 10);
			if (storage == null) {
				storage = Catalog.findElement(depId, 4);
			}

			if (storage == null) {
				return null;
			}

			rootFolderPath.addSegment(getDepartmentsFolderName());
			rootFolderPath.addSegment(depIdStr);
			return new FileLocation(url, storage, 0, rootFolderPath.getPath());
		}
		else {
			return null;
		}

		// Reached when the user segment is neither a positive number nor ends in c.
		return null;
	}

	public static String getRootPath() {
		if (PublicFileStorage.isEnabled() == false) {
			return "";
		}

		if (currentRoot == null) {
			return "";
		}

		return currentRoot.getRootPath();

	}

	public static StorageRoot getCustomSetting(int index) {
		// With an empty list, size() - 1 is -1, so every index returns null.
		if (index < 0 || index > customSettings.size() - 1) {
			return null;
		}

		return customSettings.get(index);
	}

	public static int getCustomSettingsCount() {
		return customSettings.size();
	}

	public static String getDepartmentsFolderName() {
		boolean includeRussianFolders = useRussianNames();
		return includeRussianFolders ? "Отделы" : "Departments";
	}

	public static String getUsersFolderName() {
		boolean includeRussianFolders = useRussianNames();
		return includeRussianFolders ? "Пользователи" : "Users";
	}

	/**
	 * Despite the generic name, this indexes webdavRoots only and logs each lookup.
	 */
	public static String getRootPathAt(int index) {
		StorageRoot root = getWebdavRootAt(index);
		if (root != null) {
			AppLogger.logInfo("PFS", "getWebDavRootPath > "+root.getRootPath());
			return root.getRootPath();
		}
		AppLogger.logInfo("PFS", "getWebDavRootPath > null");

		return null;
	}

	public static StorageRoot getWebdavRootAt(int index) {
		if (webdavRoots == null || webdavRoots.size() == 0) {
			return null;
		}

		if (index < 0 || index >= webdavRoots.size()) {
			return null;
		}

		return webdavRoots.get(index);
	}

	public static int getWebdavRootCount() {
		return webdavRoots.size();
	}

	/**
	 * Finds which WebDAV root the URL lies under and rewrites a rootPrefix-based URL onto that
	 * root's path. Callers then pass the result to resolvePath.
	 */
	public static InvalidatedUrl buildInvalidatedUrl(String url, int rootIndex) {
		AppLogger.logInfo("PFS", "invalidateUrlForPublicFiles");

		int matchedIndex = -1;
		InvalidatedUrl result = new InvalidatedUrl(url, -1);
		if (StringUtils.isNullOrEmpty(url)) {
			return result;
		}

		String matchedRootPath = null;
		
		// A negative rootIndex means the WebDAV roots are scanned and the first root whose path
		// prefixes the URL wins. Otherwise the given index is trusted and only checked by the
		// startsWith test below.
		if (rootIndex < 0) {
			for (int i = 0; i < webdavRoots.size(); i++) {
				matchedRootPath = getRootPathAt(i);
				if (matchedRootPath == null) {
					continue;
				}

				if (url.startsWith(matchedRootPath)) {
					matchedIndex = i;
					break;
				}
			}
		} else {
			matchedRootPath = getRootPathAt(rootIndex);
			matchedIndex = rootIndex;
		}

		// If the scan found nothing, matchedRootPath still holds the last root's path, so
		// rootIndex stays -1 while the prefix replacement below may still apply.
		if (matchedRootPath != null && url.startsWith(matchedRootPath)) {
			result.rootIndex = matchedIndex;
		}

		// String.replace substitutes every literal occurrence of the prefix. The regex "\\\\"
		// matches a single backslash, so every backslash becomes a forward slash.
		url = (StringUtils.isNullOrEmpty(rootPrefix) == false && url.startsWith(rootPrefix)
				&& matchedRootPath != null)
				? url.replace(
						PublicFileStorage.rootPrefix,
						matchedRootPath)
				.replaceAll("\\\\", "/")
				: url;

		result.path = url;
		return result;
	}

	/**
	 * Uses the same matching as convertToDisplayPath but returns only the segments below the
	 * matched root, joined with the current root's separator, so the result is relative. Every
	 * failure returns the input unchanged.
	 */
	public static String formatDisplayPath(String path) {
		if (PublicFileStorage.isEnabled() == false) {
			return path;
		}

		if (currentRoot == null) {
			return path;
		}

		try {
			PathMatch match = matchPath(path);
			if (match == null || match.matched == false) {
				return path;
			}

			path = match.path;
			StorageRoot matchedRoot = null;

			try {
				if (match.rootIndex >= 0) {
					matchedRoot = PublicFileStorage.roots.get(match.rootIndex);
				} else if (match.webdavIndex >= 0) {
					matchedRoot = PublicFileStorage.webdavRoots.get(match.webdavIndex);
				}
			} catch (Exception ex) {
			}

			if (matchedRoot == null) {
				return path;
			}

			// Получим дополительные сегменты
			FilePath matchedRootFolder = new FilePath();
			matchedRootFolder.setPath(matchedRoot.getRootPath());

			FilePath inputPath = new FilePath();
			inputPath.setPath(path);

			ArrayList<String> extraPathSegments = inputPath.getExtraSegments(matchedRootFolder);

			if (extraPathSegments == null) {
				return path;
			}

			FilePath folderWithExtraSegments = new FilePath();
			folderWithExtraSegments.setPath(PublicFileStorage.currentRoot.getRootPath());

			// There is no leading separator: segments [a, b] give "a" + separator + "b". An empty
			// segment list gives "".
			StringBuilder builder = new StringBuilder("");

			for (int i = 0; i < extraPathSegments.size(); i++) {
				if (i > 0) {
					builder.append(folderWithExtraSegments.separator);
				}
				
				builder.append(extraPathSegments.get(i));
			}

			return builder.toString();
		} catch (Exception ex) {
		}

		return path;
	}

	/**
	 * Checks are made in a fixed order: WebDAV roots, then ordinary roots, then rootPrefix, then
	 * previous root paths. Only the last two rewrite the path, and they need a current root. The
	 * first prefix match wins, so overlapping roots resolve in list order.
	 */
	public static PathMatch matchPath(String path) {
		PathMatch result = new PathMatch();

		result.path = path;
		result.matched = false;
		result.webdavIndex = -1;
		result.rootIndex = -1;

		if (path == null || path.length() == 0) {
			return result;
		}
		
		// Первая проверка - на WebDav папки (сравнение с полным путем)
		for (int i = 0; i < webdavRoots.size(); i++) {
			String rootPath = PublicFileStorage.getRootPathAt(i);
			if (rootPath == null) {
				continue;
			}

			if (path.startsWith(rootPath)) {
				result.matched = true;
				result.webdavIndex = i;
				result.path = path;
				return result;
			}
		}

		// Вторая проверка - на обычные папки (все что не WebDav).
		for (int i = 0; i < roots.size(); i++) {
			StorageRoot storageRoot = roots.get(i);

			// WebDav уже проверены выше
			if (webdavRoots.indexOf(storageRoot) >= 0) {
				continue;
			}

			String rootPath = storageRoot.getRootPath();
			if (rootPath == null) {
				continue;
			}

			if (path.startsWith(rootPath)) {
				result.matched = true;
				result.rootIndex = i;
				result.path = path;
				return result;
			}
		}

		if (currentRoot == null) {
			return result;
		}
		
		// Если "стоит" новый корень, проверим текущий путь на совпадение
		// с префиксом - тогда путь можно преобразовать к локальному.
		if (StringUtils.isNullOrEmpty(rootPrefix) == false) {
			// For example, with a prefix P and a current root R, the path P/x/y becomes R/x/y.
			// Index 0 is the current root's slot in roots.
			if (path.startsWith(rootPrefix)) {
				path = currentRoot.getRootPath() +
						path.substring(rootPrefix.length());

				result.matched = true;
				result.rootIndex = 0;
				result.path = path;
				return result;
			}
		}
		
		// Третья проверка - на предыдущие пути до корня "старых" версий.
		// Если такой путь нашелся, он будет заменен на путь до текущего корня.
		for (int i = 0; i < previousRootPaths.size(); i++) {
			String prevPath = previousRootPaths.get(i);
			if (prevPath == null) {
				continue;
			}

			// The old prefix is cut off by length and the current root's path is put in its place,
			// so the remainder of the path is kept.
			if (path.startsWith(prevPath)) {
				path = currentRoot.getRootPath() +
						path.substring(prevPath.length());

				result.matched = true;
				result.rootIndex = 0;
				result.path = path;
				return result;
			}
		}

		return result;
	}

	/**
	 * Rebuilds all shared state from the group's settings text. With checkExisting it runs only
	 * once; passing false forces a reload. The new lists are built locally and each shared list is
	 * cleared and refilled under its own lock, with currentRoot and settingsLoaded set last.
	 */
	public static void loadSettings(boolean checkExisting) {
		if (checkExisting && PublicFileStorage.settingsLoaded) {
			return;
		}

		// Custom logins are reloaded on every call that gets past the check, including when no
		// group key exists.
		loadCustomSettings();

		ArrayList<StorageRoot> rootList = new ArrayList<StorageRoot>();
		ArrayList<StorageRoot> webDavRootList = new ArrayList<StorageRoot>();
		ArrayList<String> previousRootPathsNew = new ArrayList<String>();

		StorageRoot newCurrentRoot = null;
		// These flags are reset before reading, so missing settings leave the feature disabled and
		// the folder language unset.
		rootPrefix = null;
		allowRootFolder = false;
		foldersInRussian = -1;

		String key = NClient.getGroupKeyForMode();
		String json = null;

		if (key != null && key.length() > 0) {
			key = String.format("TALVOVAN_SETTINGS_%s", key);

			json = Catalog.getContent("RVS_SETTINGS_TYPE", key, "");
		}

		if (json != null && json.length() > 0) {
			HashMap<String, String> settings = TagParser.parseToMap(json);

			// allow_root_folder
			String value_allowRootFolder = StringUtils.valueOrDefault(
					settings.get("allow_root_folder"), "");

			// Only the value "on", in any letter case, enables the root folder; any other value
			// disables it.
			allowRootFolder = value_allowRootFolder.toLowerCase().equals("on");

			rootPrefix = StringUtils.valueOrDefault(
					settings.get("root_prefix"), "\\\\file.server");

			String folders_in_russian = StringUtils.valueOrDefault(
					settings.get("folders_in_russian"), null);

			// Any non-empty value other than "true", in any letter case, forces English names.
			if (StringUtils.isNullOrEmpty(folders_in_russian) == false) {
				folders_in_russian = folders_in_russian.toLowerCase();

				foldersInRussian = folders_in_russian.equals("true") ? 1 : 0;
			}

			// Главная папка
			String mainFolderKey = "root_folder";

			// Логин / пароль
			String loginKey = "login";
			String passwordKey = "password";
			String storageTypeKey = "storage_type";

			String rootFolder = StringUtils.valueOrDefault(
					settings.get(mainFolderKey), null);
			String storageType = StringUtils.valueOrDefault(
					settings.get(storageTypeKey), "");
			String login = StringUtils.valueOrDefault(
					settings.get(loginKey), "");
			String password = StringUtils.valueOrDefault(
					settings.get(passwordKey), "");

			StorageRoot newRoot = PublicFileStorage.createRoot(rootFolder, storageType,
					login, password);

			// The main root becomes the current root and is always added first to rootList, which
			// is what makes roots index 0 the current root.
			if (newRoot != null) {
				newCurrentRoot = newRoot;

				if (isWebDavStorageType(storageType)) {
					webDavRootList.add(newRoot);
				}

				rootList.add(newRoot);
			}

			// Предыдущие пути к корневой папке
			String prevRootPathsCountStr = StringUtils.valueOrDefault(
					settings.get("prev_root_paths_count"), "");

			int prevRootPathsCount = StringUtils.parseIntOrDefault(
					prevRootPathsCountStr, 0);

			// Entries are read as prev_root_path_0 through prev_root_path_{count-1}. Empty entries
			// are skipped, and a non-numeric count is read as 0.
			if (prevRootPathsCount > 0) {
				for (int paths = 0; paths < prevRootPathsCount; paths++) {
					String prevRootPathKey = String.format(
							"prev_root_path_%d", paths);

					String prevRootPath = StringUtils.valueOrDefault(
							settings.get(prevRootPathKey), "");

					if (prevRootPath.length() > 0) {
						previousRootPathsNew.add(prevRootPath);
					}
				}
			}

			String alternateRootPathsCountStr = StringUtils.valueOrDefault(
					settings.get("alter_name_count"), "");

			int alternateRootPathCount = StringUtils.parseIntOrDefault(
					alternateRootPathsCountStr, 0);

			for (int paths = 0; paths < alternateRootPathCount; paths++) {
				String alternateRootKey = String.format("alter_name_%d", paths);

				String alternateRootLoginKey = String.format(
						"alter_login_%d", paths);

				String alternateRootPasswordKey = String.format(
						"alter_password_%d", paths);

				String alternateRootStorageTypeKey = String.format(
						"alter_storage_type_%d", paths);

				String alternateRootValue = StringUtils.valueOrDefault(
						settings.get(alternateRootKey),
						null);

				String alternateRootStorageType = StringUtils.valueOrDefault(
						settings.get(alternateRootStorageTypeKey),
						null);

				String alternateRootLoginValue = StringUtils.valueOrDefault(
						settings.get(alternateRootLoginKey), null);

				String alternateRootPasswordValue = StringUtils.valueOrDefault(
						settings.get(alternateRootPasswordKey), null);

				StorageRoot newRoot2 = PublicFileStorage.createRoot(
						alternateRootValue,
						alternateRootStorageType,
						alternateRootLoginValue,
						alternateRootPasswordValue);

				// Alternate roots go into exactly one list according to their storage type.
				// Entries without a name were already dropped by createRoot.
				if (newRoot2 != null) {
					if (isWebDavStorageType(alternateRootStorageType)) {
						webDavRootList.add(newRoot2);
					}
					else {
						rootList.add(newRoot2);
					}
				}
			}
		}

		synchronized (PublicFileStorage.roots) {
			PublicFileStorage.roots.clear();
			PublicFileStorage.roots.addAll(rootList);

			AppLogger.logInfo("PFS", String.format("total count = %d", rootList.size()));
		}

		synchronized (PublicFileStorage.webdavRoots) {
			PublicFileStorage.webdavRoots.clear();
			PublicFileStorage.webdavRoots.addAll(webDavRootList);

			AppLogger.logInfo("PFS", String.format("webdav count = %d", webDavRootList.size()));
		}

		synchronized (PublicFileStorage.previousRootPaths) {
			PublicFileStorage.previousRootPaths.clear();
			PublicFileStorage.previousRootPaths.addAll(previousRootPathsNew);

			AppLogger.logInfo("PFS", String.format("previous root paths count = %d",
					previousRootPathsNew.size()));
		}

		// Both fields are written after the lists have been replaced.
		PublicFileStorage.currentRoot = newCurrentRoot;
		PublicFileStorage.settingsLoaded = true;
	}

	public static void ensureSettingsLoaded() {
		PublicFileStorage.loadSettings(true);
	}

	/**
	 * Only the value "webdav", ignoring letter case, counts as WebDAV; null or empty does not.
	 */
	public static boolean isWebDavStorageType(String storageType) {
		if (storageType == null || storageType.length() == 0) {
			return false;
		}

		storageType = storageType.toLowerCase();

		return storageType.equals("webdav");
	}

	/**
	 * When SessionManager.canAutoAway() is true, the settings are not even loaded. Otherwise the
	 * feature needs both the allow_root_folder setting and at least one WebDAV root.
	 */
	public static boolean isEnabled() {
		if (SessionManager.canAutoAway()) {
			return false;
		}

		PublicFileStorage.ensureSettingsLoaded();

		return 
			PublicFileStorage.allowRootFolder && PublicFileStorage.webdavRoots.size() > 0;
	}

	public static StorageRoot getCurrentRoot() {
		return currentRoot;
	}

	/**
	 * An explicit setting wins. Without one, the result depends on
	 * ActiveUser.matchesCurrentUser(1, 5789).
	 */
	public static boolean useRussianNames() {
		if (foldersInRussian >= 0) {
			return foldersInRussian > 0;
		}

		// Без явной настройки решение зависит от текущего пользователя
		boolean includeRussianFolders =
				ActiveUser.matchesCurrentUser(1, 5789);

		return includeRussianFolders;
	}

	/**
	 * Reads entries 0 through count-1 for the current user. Entries missing a username or password
	 * are skipped, while the remaining entries keep reading by index.
	 */
	private static void loadCustomSettings() {
		ArrayList<StorageRoot> tmpList = new ArrayList<StorageRoot>();

		try {
			Element user = ActiveUser.getCurrentUser();
			if (user == null) {
				return;
			}

			String userKey = Element.toPairString(user);
			String countKey = String.format(PublicFileStorage.customCountKeyFormat, userKey);

			int count = DbHelper.Params.getInt(countKey, 0);
			if (count == 0) {
				return;
			}

			StorageRoot root = null;
			String usernameKey = null, passwordKey = null;

			for (int i = 0; i < count; i++) {
				usernameKey = String.format(PublicFileStorage.customUsernameKeyFormat, userKey, i);
				passwordKey = String.format(PublicFileStorage.customPasswordKeyFormat, userKey, i);

				String username = DbHelper.Params.getString(usernameKey, null);
				String password = DbHelper.Params.getString(passwordKey, null);

				if (username == null || password == null) {
					continue;
				}

				root = new StorageRoot("", "webdav", username, password);
				tmpList.add(root);
			}
		}
		finally {
			// The finally block runs on the early returns too, so when there is no user or no
			// stored entries the in-memory list is cleared.
			synchronized (customSettings) {
				customSettings.clear();
				if (tmpList.size() > 0) {
					customSettings.addAll(tmpList);
				}
			}
		}
	}

	/**
	 * The URL is returned unchanged when no WebDAV root matches. When a root matches, the result
	 * is whatever resolvePath gives, which can be null.
	 */
	public static String resolveUrl(String url, int rootIndex) {
		if (url == null || url.length() == 0) {
			return url;
		}

		InvalidatedUrl invalidated = PublicFileStorage.buildInvalidatedUrl(url, rootIndex);
		if (invalidated.rootIndex >= 0) {
			url = PublicFileStorage.resolvePath(invalidated.path, invalidated.rootIndex);
		}

		return url;
	}

	/**
	 * Maps a path onto the WebDAV root at rootIndex. A path already under that root only has its
	 * backslashes turned into slashes. Otherwise the path's suffix under the first other ordinary
	 * root containing it is appended to the WebDAV root. The result is null when the index is
	 * invalid or no root contains the path.
	 */
	public static String resolvePath(String path, int rootIndex) {
		if (path == null) {
			return null;
		}

		StorageRoot webDav = getWebdavRootAt(rootIndex);
		if (webDav == null) {
			return null;
		}

		// Сначала обязательно нужно проверить - не путь ли это, начинающийся
		// с пути, ранее установленного для данной WebDav-группы
		FilePath inputPath = new FilePath();
		inputPath.setPath(path);

		FilePath webDavFolder = new FilePath();
		webDavFolder.setPath(webDav.path);

		// Файл лежит внутри папки WebDav, подстановка не требуется
		if (inputPath.prefix.equals(webDavFolder.prefix) &&
				(inputPath.equals(webDavFolder) || inputPath.isDescendantOf(webDavFolder)))
		{
			return path.replace("\\", "/");
		}

		// With no ordinary roots there is nothing to take a suffix from.
		if (PublicFileStorage.roots == null || PublicFileStorage.roots.size() == 0) {
			return null;
		}

		ArrayList<String> outSegments = null;

		for (int i = 0; i < PublicFileStorage.roots.size(); i++) {
			StorageRoot root = PublicFileStorage.roots.get(i);

			// Identity comparison skips the WebDAV root itself, since a main WebDAV root also sits
			// in roots.
			if (root == null || root.equals(webDav)) {
				continue;
			}

			// Ищем первый другой корень, внутри которого лежит путь
			outSegments = PublicFileStorage.getSuffixSegments(inputPath, root);
			if (outSegments != null) {
				break;
			}
		}

		// Worked case: a WebDAV prefix P, segments [pub], separator "/" and suffix [a, b] give
		// P/pub/a/b. A separator is added after P only if P lacks one, each root segment ends with
		// a separator, and the last suffix segment does not. An empty suffix leaves a trailing
		// separator.
		if (outSegments != null) {
			String resolvedPath = webDavFolder.prefix;
			if (PathUtils.endsWithSeparator(resolvedPath) == false) {
				resolvedPath = String.format("%s%s", resolvedPath, webDavFolder.separator);
			}

			// Добавим сегменты пути WebDav-корня
			for (int i = 0; i < webDavFolder.segmentCount(); i++) {
				resolvedPath = String.format("%s%s%s", resolvedPath,
						webDavFolder.segments.get(i),
						webDavFolder.separator);
			}

			for (int i = 0; i < outSegments.size(); i++) {
				String enditem = (
						i == outSegments.size() - 1) 
					? ""
					: String.format("%s", webDavFolder.separator);

				resolvedPath = String.format("%s%s%s", resolvedPath,
						outSegments.get(i),
						enditem);
			}

			return resolvedPath;
		}

		return null;
	}

	/**
	 * Returns the path's segments after the root's segment count when both have the same prefix
	 * and startsWithPath accepts the root. For example, a root with 2 segments and a path with 4
	 * segments gives the last 2. Otherwise the result is null; an empty list means the path is the
	 * root itself.
	 */
	public static ArrayList<String> getSuffixSegments(FilePath path, StorageRoot matchedRoot) {
		if (path == null || matchedRoot == null) {
			return null;
		}

		// Получим дополительные сегменты
		FilePath matchedRootFolder = new FilePath();
		matchedRootFolder.setPath(matchedRoot.getRootPath());

		if (path.prefix.equals(matchedRootFolder.prefix) &&
				path.startsWithPath(matchedRootFolder, true))
		{
			ArrayList<String> result = new ArrayList<String>();
			for (int i = matchedRootFolder.segmentCount(); i < path.segmentCount(); i++) {
				result.add(path.segments.get(i));
			}

			return result;
		}

		return null;
	}
}
