/*
 * Drives a shared-files panel that lists the WebDAV resources of one folder, lets the user step
 * into folders and back, upload a file, and copy or move a resource through a one-slot clipboard.
 * The host binds views with bindViews, which styles them and creates the list adapter over the
 * items list; refresh, performAction or a folder tap then start asynchronous WebDAV tasks. Every
 * task gets a tag from newRequestTag, and the host forwards task messages to handleMessage, which
 * acts only on tags still pending. Folder listings come back through showFiles, which sorts them,
 * refills the shared items list on the UI thread and restores the scroll position saved for that
 * folder.
 */
package ru.talvovan.app_288000059642.marks;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.LinearLayoutCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Stack;

import ru.talvovan.app_288000059642.ApplicationCustom;
import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.DialogActivity;
import ru.talvovan.app_288000059642.OneElementActivity;
import ru.talvovan.app_288000059642.OtherUserActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.OtherUserPublicFilesFragment;
import ru.talvovan.app_288000059642.adapters.EntryInfo;
import ru.talvovan.app_288000059642.adapters.MenuAdapter;
import ru.talvovan.app_288000059642.adapters.MenuAdapter.MenuNode;
import ru.talvovan.app_288000059642.adapters.WebdavResAdapter;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Contact;
import ru.talvovan.app_288000059642.catalog.ActiveUser;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.database.GroupSeeder;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.AppNotificationManager;
import ru.talvovan.app_288000059642.utils.BaseAsyncTask;
import ru.talvovan.app_288000059642.utils.ChoiceSet;
import ru.talvovan.app_288000059642.utils.CredentialsDialog;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.IconAnimator;
import ru.talvovan.app_288000059642.utils.ListViewUtils;
import ru.talvovan.app_288000059642.utils.PathUtils;
import ru.talvovan.app_288000059642.utils.PathUtils.FilePath;
import ru.talvovan.app_288000059642.utils.PrefsCache;
import ru.talvovan.app_288000059642.utils.PublicFileStorage;
import ru.talvovan.app_288000059642.utils.PublicFileStorage.StorageRoot;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.utils.WebDavClient.ResourceInfo;
import ru.talvovan.app_288000059642.utils.WebDavUtils;
import ru.talvovan.app_288000059642.utils.WebDavUtils.CopyResourceTask;
import ru.talvovan.app_288000059642.utils.WebDavUtils.GetDirInfoTask;
import ru.talvovan.app_288000059642.utils.WebDavUtils.GetMultiDirInfoTask;
import ru.talvovan.app_288000059642.utils.WebDavUtils.GetUrlInfoFromClickTask;
import ru.talvovan.app_288000059642.utils.WebDavUtils.MoveResourceTask;
import ru.talvovan.app_288000059642.utils.WebDavUtils.UploadFileTask;
import ru.talvovan.app_288000059642.utils.WebDavUtils.WebDavResult;
import ru.talvovan.app_288000059642.utils.WebDavUtils.WebDavTaskParams;

/**
 * Панель раздела «Общие файлы» (WebDAV): список ресурсов, навигация по папкам,
 * загрузка файлов и операции с ресурсами.
 */
public class WebdavPanel {

	/** Активность-владелец. */
	BaseActivity activity;

	/** Адаптер списка WebDAV-ресурсов. */
	WebdavResAdapter adapter;
	/** Данные списка WebDAV-ресурсов. */
	ArrayList<EntryInfo> items = new ArrayList<EntryInfo>();

	/** Заголовок раздела. */
	public String title = null;
	/** Корневой URL WebDAV-хранилища. */
	public String rootUrl = null;
	/** Текущий отображаемый URL. */
	public String currentUrl = null;
	/** Текущий путь. */
	public String currentPath = null;

	/** Стек WebDAV-путей для навигации назад. */
	public Stack<String> pathStack;
	/** Адреса, содержимое которых запрашивается при загрузке. */
	public ArrayList<String> pendingFiles = null;

	/** Индекс хранилища WebDAV (назначается после первого ответа). */
	public int accountId = -1;
	/** Флаг однократной загрузки данных хранилища. */
	public boolean loaded = false;
	/** ID владельца файлов. */
	public int sourceId = -1;
	/** Тип владельца файлов. */
	public int sourceType = -1;
	/** Последнее выполненное действие. */
	public int lastAction = 0;

	/** ID источника последней выполненной операции. */
	public int lastSourceId = -1;
	/** Тип источника последней выполненной операции. */
	public int lastSourceType = -1;

	/** Корневой контейнер списка. */
	private LinearLayout listContainer;
	/** Контейнер с файлами. */
	private LinearLayout filesLayout;

	/** Контейнер строки текущей папки. */
	private LinearLayout folderRowLayout;

	/** Контейнер строки действия с буфером обмена. */
	private LinearLayout clipboardRowLayout;

	/** ListView для отображения WebDAV-ресурсов. */
	private ListView listView;

	/** Контейнер для сообщения «нет файлов». */
	private LinearLayout noFilesLayout;

	/** Обработчик клика по элементу списка. */
	private WebdavResAdapter.ItemClickListener itemListener = null;

	/** Обработчик кликов по кнопке меню элемента WebDAV. */
	private View.OnClickListener menuClickListener = null;

	/** Попап контекстного меню WebDAV. */
	PopupWindow contextPopup = null;

	int popupOffset = -1;
	/** Смещение popup меню по оси Y, оно же его высота по умолчанию. */
	int popupOffsetY = -1;
	/** Смещение popup меню по оси X от правого края кнопки. */
	int popupOffsetX = -1;

	/**
	 * This view and the ones below are assigned in bindViews and are null before that call.
	 */
	private LinearLayout headerLayout;
	private TextView statusText;
	private TextView titleText;
	/**
	 * updatePopupPosition anchors the context popup to this button's on-screen bounds.
	 */
	ImageView menuButton;
	private LinearLayout emptyContainer;
	private LinearLayout footerLayout;
	private TextView messageText;
	private RelativeLayout uploadLayout;
	private ImageView uploadButton;
	/**
	 * setLoading shows and hides this overlay together with loadingIcon and does nothing unless
	 * both are bound.
	 */
	private LinearLayout loadingOverlay;
	private ImageView loadingIcon;

	/** Всплывающее меню выбора источника файлов. */
	private PopupWindow actionPopup = null;

	/** Позиция скролла для каждого пути. */
	private HashMap<String, ScrollState> scrollStates = new HashMap<String, ScrollState>();

	/** Теги запросов, ожидающих ответа. */
	private HashSet<String> pendingRequests = new HashSet<String>();

	/**
	 * Позиция прокрутки списка — позиция первого видимого элемента и его смещение.
	 */
	public static class ScrollState {
		/**
		 * Adapter position of the first visible row, as read by captureScrollState.
		 */
		public int position;
		/**
		 * Pixel top of that row relative to the list; negative when the row is partly scrolled off
		 * the top.
		 */
		public int offset;

		public ScrollState(int position, int offset) {
			this.position = position;
			this.offset = offset;
		}
	}

	/** Тип сортировки. */
	int sortMode = 0;

	/**
	 * Элемент буфера обмена ресурсов WebDAV.
	 */
	public static class ClipboardItem {

		/** Имя файла или папки. */
		public String name;
		/** Полный путь к ресурсу. */
		public String path;
		public boolean folder;
		/** true — операция «копировать». */
		public boolean isCopy;

		/**
		 * Argument order is path first, then name, unlike the field declaration order.
		 */
		public ClipboardItem(String path, String name, boolean folder, boolean isCopy) {
			this.name = name;
			this.path = path;
			this.folder = folder;
			this.isCopy = isCopy;
		}
	}

	/** Элемент буфера обмена ресурса WebDAV (null — буфер пуст). */
	ClipboardItem clipboard = null;

	/** Флаг первой загрузки. */
	private boolean firstLoad = true;

	/**
	 * Only stores state; no view is touched and no request is sent until bindViews and then
	 * refresh or performAction are called.
	 */
	public WebdavPanel(BaseActivity activity, String title, String rootUrl, String currentUrl, Stack<String> pathStack,
			String currentPath, ArrayList<String> pendingFiles, int sourceId, int sourceType, int lastAction) {
		this.activity = activity;
		this.title = title;
		this.rootUrl = rootUrl;
		this.currentUrl = currentUrl;
		this.pathStack = pathStack;
		// An empty caller stack is replaced as well as a null one; a non-empty stack is kept by
		// reference, so later pushes and pops in this panel change the caller's stack.
		if (pathStack == null || pathStack.size() == 0) {
			this.pathStack = new Stack<String>();
		}
		this.currentPath = currentPath;
		this.pendingFiles = pendingFiles;
		this.sourceId = sourceId;
		this.sourceType = sourceType;
		this.lastAction = lastAction;
	}

	/**
	 * Проверить, что путь currentUrl не лежит внутри url.
	 */
	final boolean isOutsideFolder(String url, String currentUrl) {
		// Wraps both strings in FilePath and negates the prefix test, so the result is true only
		// when currentUrl does not start with url as a path. With either argument null the method
		// returns false, which treats the folder as not outside.
		if (url != null && currentUrl != null) {
			FilePath fpUrl = new FilePath();
			fpUrl.setPath(url);
			FilePath fp = new FilePath();
			fp.setPath(currentUrl);
			return !fp.startsWithPath(fpUrl, true);
		}
		return false;
	}

	/**
	 * Used by showFiles to decide whether the current-folder row is shown. A null parentUrl falls
	 * back to the root path of the WebDAV storage at accountId; when no storage root exists for
	 * that index the answer is false and the row stays hidden.
	 */
	private boolean isInFolder(String url, String parentUrl) {
		if (parentUrl == null) {
			StorageRoot wr = PublicFileStorage.getWebdavRootAt(accountId);
			if (wr == null) {
				return false;
			}
			parentUrl = wr.getRootPath();
		}
		FilePath fp = new FilePath();
		fp.setPath(parentUrl);
		FilePath fpUrl = new FilePath();
		fpUrl.setPath(url);
		return fpUrl.startsWithPath(fp, true);
	}

	/**
	 * Starts a server-side copy or move of one resource into folder newUrl. The target keeps the
	 * source's last path segment unless fileName gives a new name, e.g. action /docs/a.txt with
	 * newUrl /dest and no fileName asks for /dest with segment a.txt added. Both ends go through
	 * FilePath.toUrl, and the task's tag is registered so handleMessage accepts its result.
	 * Nothing happens when action or newUrl is null.
	 */
	final void startTransfer(String action, String newUrl, String fileName, boolean isCopyTo) {
		if (action != null && newUrl != null) {
			FilePath fp = new FilePath();
			fp.setPath(action);
			String name = fileName == null ? fp.getLastSegment(true) : fileName;
			FilePath target = new FilePath();
			target.setPath(newUrl);
			target.addSegment(name);
			String from = fp.toUrl();
			String to = target.toUrl();
			if (isCopyTo) {
				new CopyResourceTask(from, to, this.accountId, newRequestTag()).execute();
			} else {
				new MoveResourceTask(from, to, this.accountId, newRequestTag()).execute();
			}
		}
	}

	/**
	 * Collects display names in list order, so duplicate names stay; the current-folder entry is
	 * not among them because showFiles removes it from items before filling the list.
	 */
	final ArrayList<String> getItemNames() {
		ArrayList<String> names = new ArrayList<String>();
		if (items != null && items.size() != 0) {
			for (int n = 0; n < items.size(); n++) {
				EntryInfo ei = items.get(n);
				// Entries that are null or have a blank name are skipped, and an empty list gives
				// an empty result.
				if (ei != null && !StringUtils.isBlank(ei.name)) {
					names.add(ei.name);
				}
			}
		}
		return names;
	}

	/**
	 * Собрать имена папок в нижнем регистре (без строки текущей папки).
	 */
	final HashSet<String> getFolderNamesLowerCase() {
		// Keeps only entries handled as folders (isHiddenOrReadOnly) that are not read-only, which
		// excludes the leading entry buildItems marks as the listed folder itself. Names are
		// lower-cased so callers can test for a clash regardless of case, e.g. "Docs" is stored as
		// "docs"; null or empty names are skipped.
		HashSet<String> names = new HashSet<String>();
		if (items != null && items.size() > 0) {
			for (int n = 0; n < items.size(); n++) {
				EntryInfo ei = items.get(n);
				if (ei != null && ei.isHiddenOrReadOnly() && !ei.isReadOnly()) {
					String name = ei.name;
					if (name != null && name.length() > 0) {
						names.add(name.toLowerCase());
					}
				}
			}
		}
		return names;
	}

	/**
	 * Обновить папку.
	 */
	private void refreshFolder(String url) {
		// Relists a folder with null as second URL, unlike a folder tap, which passes the current
		// URL. navigateBack, refresh and the success cases in handleMessage all come through here.
		loadFolder(url, null);
	}

	/**
	 * Загрузить ресурсы папки в асинхронной задаче.
	 */
	private void loadFolder(String url, String url1) {
		// Only starts the task; the listing arrives later as a message that handleMessage matches
		// by the tag registered here.
		new GetDirInfoTask(url, url1, this.accountId, newRequestTag()).execute();
	}

	/**
	 * Запросить содержимое адресов из {@code pendingFiles}.
	 * Результат обрабатывается через {@link #handleMessage}.
	 */
	private void loadPendingFiles() {
		// With pendingFiles null or empty no request is sent at all.
		if (pendingFiles != null && pendingFiles.size() != 0) {
			new GetMultiDirInfoTask(pendingFiles, this.accountId, newRequestTag()).execute();
		}
	}

	/**
	 * Преобразовать ресурсы WebDAV в элементы списка.
	 */
	private ArrayList<EntryInfo> buildItems(ArrayList<ResourceInfo> rvis, String currentPath, String currentUrl) {
		// Converts the server listing into list entries, each carrying the third argument as its
		// base URL (showFiles passes the storage root path there). Returns an empty list when the
		// listing is null or empty or currentPath is null, and resources without an href are
		// skipped.
		ArrayList<EntryInfo> items = new ArrayList<EntryInfo>();
		if (rvis != null && rvis.size() != 0 && currentPath != null) {
			try {
				HashSet<String> currentHrefs = new HashSet<String>();
				for (int n = 0; n < rvis.size(); n++) {
					ResourceInfo ri = rvis.get(n);
					if (ri != null) {
						String path = ri.getResourceHref();
						if (path != null) {
							String name = ri.name;
							boolean isDir = ri.isDirectory();
							boolean readOnly;
							// Only index 0 is checked, and only when it is a directory: that entry
							// stands for the listed folder itself. It is marked read-only when
							// PathUtils.isInside(path, currentPath) is true and takes its parent
							// href as name; every other entry is created with readOnly false.
							if (isDir && n == 0) {
								// первая папка — текущий каталог
								readOnly = PathUtils.isInside(path, currentPath);
								name = ri.getParentHref();
							} else {
								readOnly = false;
							}
							currentHrefs.add(path);
							items.add(new EntryInfo(path, name, isDir, readOnly, currentUrl, ri.getSize(),
									ri.getCreationDate(), ri.getLastModified()));
						}
					}
				}
			} catch (Exception e) {
				// Any exception discards everything collected so far, so a partial listing is
				// never shown and showFiles falls into its empty state.
				items.clear();
			}
		}
		return items;
	}

	/**
	 * Настроить все View-элементы панели:
	 * заголовок, статус, ListView, адаптер, кнопка загрузки.
	 */
	private void setupViews() {
		// Configures the bound views; bindViews calls it right after storing the references, and
		// nothing is done while the activity is not alive. It creates the adapter over the items
		// list, so items must afterwards be changed only in place and never reassigned.
		if (!BaseActivity.isActivityAlive(activity)) {
			return;
		}
		float ts = FontSettingsController.getMessagesTextSize();
		TextStyleUtils.applyTypeface(this.statusText, activity);
		TextStyleUtils.setViewTextSize(this.statusText, ts);
		int p = (int) statusText.getTextSize();
		headerLayout.setPadding(p, p, p, p);
		headerLayout.setBackground(null);

		// All content rows start hidden; showFiles later chooses between the folder row, clipboard
		// row, file list and no-files message.
		if (this.folderRowLayout != null) {
			folderRowLayout.setVisibility(View.GONE);
		}
		if (this.clipboardRowLayout != null) {
			clipboardRowLayout.setVisibility(View.GONE);
		}
		if (this.filesLayout != null) {
			filesLayout.setVisibility(View.GONE);
		}
		if (this.noFilesLayout != null) {
			noFilesLayout.setVisibility(View.GONE);
		}

		if (this.statusText != null && this.headerLayout != null) {
			// Статус
			TextStyleUtils.applyTypeface(this.statusText, activity);
			TextStyleUtils.setViewTextSize(this.statusText, ts);
			statusText.setIncludeFontPadding(false);
			TextStyleUtils.setDefaultPadding(this.statusText, activity);
			p = (int) statusText.getTextSize();
			headerLayout.setPadding(p, p, p, p);
			headerLayout.setBackground(null);
		}

		// Заголовок
		if (this.titleText != null) {
			titleText.setSingleLine(true);
			titleText.setEllipsize(TextUtils.TruncateAt.END);
			titleText.setText(this.title);
			TextStyleUtils.applyTypeface(this.titleText, activity);
			TextStyleUtils.setViewTextSize(this.titleText, (FontSettingsController.getContactsUserNameSize()
					+ FontSettingsController.getContactsOrgNameSize()) * 0.5f);
			this.titleText.setTextColor(Color.parseColor("#ffffff"));

			// The title works as a source picker only for sourceType 2 with a positive sourceId.
			// Each tap dismisses any open picker and builds a new scrollable popup of file sources
			// for that owner.
			if (this.sourceType == 2 && this.sourceId > 0) {
				titleText.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						BaseActivity.dismissSafely(actionPopup);
						Element userFilesElement = null;
						actionPopup = null;
						Contact user = (Contact) Catalog.findElement(sourceId, sourceType);
						// When sourceId equals NClient.getRvsId(), menu item 5 is placed first and
						// skipped at the end; otherwise it is added last. mine records which case
						// applied.
						boolean me = sourceId == NClient.getRvsId();
						ScrollView sv = new ScrollView(activity);
						sv.setScrollbarFadingEnabled(false);
						sv.setFillViewport(true);
						LinearLayout ll = new LinearLayout(activity);
						ll.setOrientation(LinearLayout.VERTICAL);
						// Обработчик выбора источника файлов
						View.OnClickListener hdr = new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (v != null) {
									Object o = v.getTag();
									if (o != null && o instanceof MenuNode) {
										MenuNode mi = (MenuNode) o;
										Element extra = mi.extra;
										// The node's depth selects the action passed to
										// performAction: depth d becomes action d + 2, e.g. depth
										// 3 becomes action 5; other depths trigger nothing. The
										// popup is dismissed after every tap.
										switch (mi.depth) {
										case 0:
											performAction(2, null, null, null, extra);
											break;
										case 1:
											performAction(3, null, null, null, extra);
											break;
										case 2:
											performAction(4, null, null, null, extra);
											break;
										case 3:
											performAction(5, null, null, null, extra);
											break;
										case 4:
											performAction(6, null, null, null, extra);
											break;
										case 5:
											performAction(7, null, null, null, extra);
											break;
										}
									}
								}
								actionPopup.dismiss();
							}
						};
						MenuNode mi;
						int w;
						boolean mine;
						// Each added row reports its measured width and w keeps the largest, so
						// the popup and its scroll view are sized to the widest row; a
						// non-positive width from the first row is clamped to zero.
						if (me && (mi = ElementTabs.buildFilesMenuItem(5, user)) != null) {
							w = ElementTabs.addMenuItemView(activity, ll, mi, hdr);
							if (w <= 0) {
								w = 0;
							}
							mine = true;
						} else {
							w = 0;
							mine = false;
						}
						mi = ElementTabs.buildFilesMenuItem(0, user);
						if (mi != null) {
							int width = ElementTabs.addMenuItemView(activity, ll, mi, hdr);
							if (width > w) {
								w = width;
							}
						}
						mi = ElementTabs.buildFilesMenuItem(1, user);
						if (mi != null) {
							int width = ElementTabs.addMenuItemView(activity, ll, mi, hdr);
							if (width > w) {
								w = width;
							}
						}
						mi = ElementTabs.buildFilesMenuItem(2, user);
						if (mi != null) {
							userFilesElement = mi.extra;
							int width = ElementTabs.addMenuItemView(activity, ll, mi, hdr);
							if (width > w) {
								w = width;
							}
						}
						// Пропускаем пункт, если он ведёт туда же, что и предыдущий
						mi = ElementTabs.buildFilesMenuItem(3, user);
						// userFilesElement is set only when item 2 exists, so without item 2 this
						// item is always added when present.
						if (mi != null && (userFilesElement == null || !userFilesElement.equals(mi.extra))) {
							int width = ElementTabs.addMenuItemView(activity, ll, mi, hdr);
							if (width > w) {
								w = width;
							}
						}
						mi = ElementTabs.buildFilesMenuItem(4, user);
						if (mi != null) {
							int width = ElementTabs.addMenuItemView(activity, ll, mi, hdr);
							if (width > w) {
								w = width;
							}
						}
						if (!mine) {
							mi = ElementTabs.buildFilesMenuItem(5, user);
							if (mi != null) {
								int width = ElementTabs.addMenuItemView(activity, ll, mi, hdr);
								if (width > w) {
									w = width;
								}
							}
						}
						// Установим размер.
						LinearLayout.LayoutParams llLP = new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.WRAP_CONTENT);
						sv.setLayoutParams(llLP);
						LinearLayoutCompat.LayoutParams lp = new LinearLayoutCompat.LayoutParams(w, LinearLayout.LayoutParams.MATCH_PARENT);
						ll.setLayoutParams(lp);
						sv.addView(ll);
						actionPopup = new PopupWindow(activity);
						actionPopup.setContentView(sv);
						actionPopup.setBackgroundDrawable(DrawableUtils.getDrawable(activity, R.color.colorPrimary));
						actionPopup.setWidth(w <= 0 ? LinearLayout.LayoutParams.WRAP_CONTENT : w);
						actionPopup.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
						actionPopup.setFocusable(true);
						actionPopup.setClippingEnabled(false);
						actionPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

							@Override
							public void onDismiss() {
								// Clearing the field on dismiss leaves no stale reference; the
								// next title tap also calls dismissSafely on any previous popup
								// before building a new one.
								actionPopup = null;
							}
						});
						sv.forceLayout();

						// Показать под заголовком
						Rect offsetViewBounds = new Rect();
						titleText.getGlobalVisibleRect(offsetViewBounds);
						// The popup is placed at the bottom edge of the title's global visible
						// rect, left-aligned at x 0; with clipping disabled it may extend past the
						// screen edges.
						int y = offsetViewBounds.bottom;
						actionPopup.showAtLocation(titleText, Gravity.TOP | Gravity.LEFT, 0, y);
					}

				});
			}
		}
		if (this.uploadButton != null && uploadLayout != null) {
			// Button side is the app icon size scaled by 1.25 minus twice a 5 dp padding, e.g. a
			// 40 px icon with p = 10 px gives 40 * 1.25 - 20 = 30 px.
			p = TextStyleUtils.dpToPx(5, activity);
			// Установим размер и картинку
			int IBW = (int) (DrawableUtils.getIconSize().width * 1.25f - 2 * p);
			int IBH = (int) (DrawableUtils.getIconSize().height * 1.25f - 2 * p);
			TextStyleUtils.setImageSize(this.uploadButton, IBW, IBH);
			this.uploadButton.setScaleType(ImageView.ScaleType.FIT_XY);
			this.uploadButton.setImageDrawable(DrawableUtils.getDrawable("@drawable;vmg_file_upload"));

			this.uploadButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The button only calls the permission check; uploadFile itself is reached
					// from handleMessage when a successful result of type 2 carries a URI.
					WebDavUtils.checkAttachmentPermission(activity);
				}
			});
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) uploadLayout.getLayoutParams();
			if (params != null) {
				params.setMargins(0, 0, 0, TextStyleUtils.getIconSizePx(activity));
				uploadLayout.setLayoutParams(params);
			}
		}

		// Кнопка меню
		if (this.menuButton != null) {
			this.menuButton.setOnClickListener(new PopupMenuClick(this, activity));
		}

		// Пустой контейнер
		if (this.emptyContainer != null) {
			this.emptyContainer.setVisibility(View.GONE);
		}

		// Нижний бар
		if (this.messageText != null && footerLayout != null) {
			TextStyleUtils.applyTypeface(this.messageText, activity);
			TextStyleUtils.setViewTextSize(this.messageText, ts);
			messageText.setIncludeFontPadding(false);
			TextStyleUtils.setDefaultPadding(messageText, activity);
			p = (int) messageText.getTextSize();
			footerLayout.setPadding(p, p, p, p);
			footerLayout.setBackground(null);
		}

		// Entries with isHiddenOrReadOnly true are opened as folders: the current folder's scroll
		// position is saved first so returning can restore it, and the listing is requested with
		// the current URL as second argument. Other entries start a GetUrlInfoFromClickTask with a
		// fresh tag. The same listener serves list rows and the folder row.
		itemListener = new WebdavResAdapter.ItemClickListener() {

			@Override
			public void onItemClick(EntryInfo ei) {
				if (ei == null) {
					return;
				}
				if (ei.isHiddenOrReadOnly()) {
					// Папка.
					saveScrollState();
					loadFolder(ei.path, currentUrl);
				} else {
					// Файл
					new GetUrlInfoFromClickTask(ei.path, newRequestTag(), null, -1, -1, false).execute();
				}

			}
		};
		// Shared by list rows and the folder row, both of which bind through WebdavResAdapter with
		// this listener.
		this.menuClickListener = new ItemContextMenuListener(this, activity);

		if (this.listView != null) {
			listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
			listView.setDivider(null);

			ListViewUtils.styleListView(listView, activity, true);

			// The date-and-size preference is read once here and passed to the adapter at
			// creation.
			boolean showTag = PrefsCache.getBoolean("WEBDAV_PUBLIC_FILES_SETTINGS_INI_SECTION",
					"SHOW_DATE_AND_SIZE_TAG", false, true);
			adapter = new WebdavResAdapter(activity, items, itemListener, menuClickListener, showTag);
			listView.setAdapter(adapter);
		}

		// Скрыть спиннер загрузки при первом отображении
		if (loadingOverlay != null && loadingIcon != null) {
			loadingOverlay.setVisibility(View.GONE);
			BaseActivity.stopAnimation(loadingIcon);
		}

		// The list area is shown only when both rootUrl and currentUrl are known; otherwise the
		// empty container appears with the default unavailable text, since emptyText is null.
		setListVisible(this.rootUrl != null && this.currentUrl != null, null);

	}

	/**
	 * Установить данные WebDAV и запросить содержимое.
	 *
	 * @param title заголовок
	 * @param rootUrl корневой url
	 * @param currentUrl текущий url
	 * @param pathStack стек путей
	 * @param currentPath текущий путь
	 * @param pendingFiles адреса для запроса
	 */
	private void setFolder(String title, String rootUrl, String currentUrl, Stack<String> pathStack,
			String currentPath, ArrayList<String> pendingFiles) {
		// Moves the panel to a new location and starts over: accountId and loaded are reset so the
		// next listing re-reads the storage index and re-resolves currentPath, and a null or empty
		// pathStack is replaced so back navigation starts fresh. Only pendingFiles are requested;
		// currentUrl itself is not listed here.
		this.title = title;
		this.rootUrl = rootUrl;
		this.currentUrl = currentUrl;
		this.pathStack = pathStack;
		if (pathStack == null || pathStack.size() == 0) {
			this.pathStack = new Stack<String>();
		}
		this.currentPath = currentPath;
		this.pendingFiles = pendingFiles;
		if (titleText != null) {
			titleText.setText(title);
		}
		this.accountId = -1;
		this.loaded = false;
		// Запрос данных.
		loadPendingFiles();
	}

	/**
	 * Показать WebDav файлы. Список обновляется в UI потоке.
	 */
	private void showFiles(final ArrayList<ResourceInfo> rvis, final String currentPath, final String currentUrl,
			final String rootUrl) {
		// Entries are built in the calling thread; list, adapter and view changes run in the
		// Runnable on the UI thread. rootUrl, not currentUrl, is given to buildItems as each
		// entry's base URL.
		final ArrayList<EntryInfo> entries = buildItems(rvis, currentPath, rootUrl);
		final boolean has_mls = entries != null && entries.size() > 0;
		BaseActivity.runOnUiThreadSafe(activity, new Runnable() {
			@Override
			public void run() {
				// items is cleared and refilled in place because the adapter holds this same list
				// object.
				items.clear();
				// Первый элемент может быть самой текущей папкой
				EntryInfo me = null;
				if (has_mls) {
					EntryInfo mi = entries.get(0);
					// A leading entry marked isReadOnly is the folder itself, as built by
					// buildItems. It is taken out of the list and shown only in the folder row.
					if (mi != null && mi.isReadOnly()) {
						me = mi;
						entries.remove(me);
					}
				}
				// Reuses sortMode, the mode last applied by sortList, so a listing keeps the order
				// the user chose earlier.
				sortList(entries, sortMode);
				items.addAll(entries);

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				// The folder row appears only when the folder lies inside currentPath. With
				// currentPath null, the account's WebDAV root is used instead.
				EntryInfo mine = me != null && isInFolder(me.path, WebdavPanel.this.currentPath) ? me : null;

				if (mine != null) {
					// The folder row is labelled from currentPath: for a specific owner (positive
					// sourceId and sourceType) only the last folder name is shown, otherwise the
					// display path from PublicFileStorage.formatDisplayPath.
					String kp = StringUtils.decodePath(StringUtils.toFolderPath(currentPath));
					if (sourceId > 0 && sourceType > 0) {
						// Только имя папки
						FilePath fp = new FilePath();
						fp.setPath(kp);
						kp = fp.getName();
					} else {
						kp = PublicFileStorage.formatDisplayPath(kp);
					}
					mine.name = kp;
				}

				showFolderRow(mine);

				// Показать буфер обмена.
				showClipboardRow(clipboard);

				if (has_mls) {
					// currentUrl moves to the new folder only when the listing has entries; an
					// empty result leaves it on the previous folder, so later refreshes and
					// uploads still target that folder.
					WebdavPanel.this.currentUrl = currentUrl;
				}

				boolean can_download = entries.size() > 0;
				noFilesLayout.setVisibility(has_mls ? View.GONE : View.VISIBLE);
				filesLayout.setVisibility(has_mls ? View.VISIBLE : View.GONE);
				// Восстанавливаем позицию
				if (has_mls) {
					// The saved state is looked up by the normalized folder path, the same key
					// saveCurrentScroll writes, and is removed after use so it applies once.
					// Example: saved position 12 in a folder now holding 5 items jumps to item 4
					// with offset 0, while position 3 keeps its saved pixel offset. Without a
					// saved state the list goes to the top.
					FilePath fp = new FilePath();
					fp.setPath(StringUtils.toFolderPath(WebdavPanel.this.currentUrl));
					ScrollState ss = scrollStates.get(fp.getPath());
					if (ss != null) {
						int pos = ss.position;
						int offset = 0;
						// Позиция за концом списка — встаём на последний элемент
						if (pos > 0 && pos >= items.size()) {
							pos = items.size() - 1;
						} else {
							offset = ss.offset;
						}
						restoreScroll(pos, offset);
						scrollStates.remove(fp.getPath());
					} else {
						restoreScroll(0, 0);
					}
				}
				setListVisible(has_mls, "Файлов нет");
				setEmptyState(can_download, "Файлов нет");
			}
		});
	}

	/**
	 * Показать или скрыть строку действий с буфером копирования.
	 */
	final void showClipboardRow(ClipboardItem item) {
		// Rebuilds the clipboard row from scratch on each call; null only hides the row. Every tap
		// target except the close button shares one CopyMoveClickListener built for item.
		boolean b = item != null;
		if (clipboardRowLayout == null) {
			return;
		}
		if (b) {
			clipboardRowLayout.removeAllViews();
			View view = activity.getLayoutInflater().inflate(R.layout.one_webdav_res_row_layout, null);
			clipboardRowLayout.addView(view);
			View.OnClickListener cl = new CopyMoveClickListener(this, item);

			LinearLayout llRow = (LinearLayout) view.findViewById(R.id.oneWebdavResContentLayout);
			llRow.setBackgroundColor(
					DrawableUtils.getColor(ApplicationCustom.getAppContext(), R.color.colorSearchPanel));
			llRow.setGravity(Gravity.CENTER_VERTICAL);

			LinearLayout actionTxtFileLay = (LinearLayout) view.findViewById(R.id.oneWebdavResActionTextLayout);
			actionTxtFileLay.setVisibility(View.VISIBLE);

			TextView actionTxtFileTxt = (TextView) view.findViewById(R.id.oneWebdavResActionTextView);
			TextStyleUtils.applyTypeface(actionTxtFileTxt, activity);
			TextStyleUtils.setViewTextSize(actionTxtFileTxt, FontSettingsController.getContactsOrgNameSize());
			actionTxtFileTxt.setTextColor(Color.parseColor("#FFFFFF"));
			actionTxtFileTxt.setSingleLine(true);
			actionTxtFileTxt.setEllipsize(TextUtils.TruncateAt.END);
			actionTxtFileTxt.setText(StringUtils.toFolderPath(clipboard.path));
			actionTxtFileTxt.setOnClickListener(cl);

			LinearLayout llImage = (LinearLayout) view.findViewById(R.id.oneWebdavResCaptionLayout);
			llImage.setGravity(Gravity.CENTER_VERTICAL);
			LinearLayout.LayoutParams lpIv = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lpIv.weight = 0;
			llImage.setLayoutParams(lpIv);
			llImage.setPadding(0, 0, TextStyleUtils.dpToPx(10, activity), 0);
			llImage.setOnClickListener(cl);

			ImageView iv = (ImageView) view.findViewById(R.id.oneWebdavResImageView);
			Drawable d = DrawableUtils.getDrawable(item.isCopy ? "@drawable;vmg_copy_icon" : "@drawable;vmg_paste_icon");
			iv.setImageDrawable(d);
			iv.setOnClickListener(cl);

			RelativeLayout llImage2 = (RelativeLayout) view.findViewById(R.id.oneWebdavResImageRelativeLay);
			llImage2.setOnClickListener(cl);

			LinearLayout parent = (LinearLayout) view.findViewById(R.id.oneWebdavResTextLayout);
			LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp2.weight = 0;
			parent.setLayoutParams(lp2);
			parent.setOnClickListener(cl);

			parent = (LinearLayout) view.findViewById(R.id.oneWebdavResTextParentLayout);
			LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp3.weight = 0;
			parent.setLayoutParams(lp3);
			parent.setOnClickListener(cl);

			parent = (LinearLayout) view.findViewById(R.id.oneWebdavResTextTotalParentLayout);
			LinearLayout.LayoutParams lp4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp4.weight = 0;
			parent.setLayoutParams(lp4);
			parent.setOnClickListener(cl);

			RelativeLayout tLay = (RelativeLayout) view.findViewById(R.id.oneWebdavResMenuBtnLayout);
			ImageView btn = (ImageView) view.findViewById(R.id.oneWebdavResMenuBtn);
			// Кнопка закрытия очищает буфер
			View.OnClickListener ocl = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clipboard = null;
					showClipboardRow(clipboard);
				}
			};
			btn.setImageDrawable(DrawableUtils.getDrawable("@drawable;vmg_copy_cut_close_icon_scale=2.5f"));
			btn.setOnClickListener(ocl);
			tLay.setOnClickListener(ocl);
			TextView txtView = (TextView) view.findViewById(R.id.oneWebdavResCaptionTextView);
			TextStyleUtils.applyTypeface(txtView, activity);
			TextStyleUtils.setViewTextSize(txtView, FontSettingsController.getContactsUserNameSize());
			txtView.setTextColor(Color.parseColor("#FFFFFF"));
			txtView.setTypeface(txtView.getTypeface(), Typeface.BOLD);
			txtView.setSingleLine(true);
			txtView.setEllipsize(TextUtils.TruncateAt.END);
			txtView.setText(clipboard.isCopy ? "Копировать" : "Вставить");
		}
		clipboardRowLayout.setVisibility(b ? View.VISIBLE : View.GONE);
	}

	/**
	 * Показать или скрыть строку текущей папки.
	 */
	private void showFolderRow(EntryInfo ei) {
		// Inflates a fresh row and binds ei with the same WebdavResAdapter binder and listeners as
		// list rows, so tapping the folder row acts like tapping a folder in the list; null hides
		// the row.
		boolean b = ei != null;
		if (this.folderRowLayout == null) {
			return;
		}

		if (b) {
			folderRowLayout.removeAllViews();
			View view = activity.getLayoutInflater().inflate(R.layout.one_webdav_res_row_layout, null);
			folderRowLayout.addView(view);
			WebdavResAdapter.ViewHolder vh = WebdavResAdapter.createViewHolder(view);
			WebdavResAdapter.bindView(activity, ei, vh, 0, 0, null, itemListener, menuClickListener, false);
		}
		folderRowLayout.setVisibility(b ? View.VISIBLE : View.GONE);
	}

	/**
	 * Отсортировать элементы списка
	 * и обновить состояние адаптера.
	 *
	 * @param sortMode режим сортировки
	 */
	final void sortItems(int sortMode, boolean itemToTop) {
		// Sorts a copy and writes it back into items so the adapter keeps its list object; the
		// lock only excludes other code that also synchronizes on items. With itemToTop the list
		// then jumps to the first row.
		synchronized (items) {
			ArrayList<EntryInfo> sortedList = new ArrayList<EntryInfo>();
			sortedList.addAll(items);
			sortList(sortedList, sortMode);
			items.clear();
			items.addAll(sortedList);
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			if (itemToTop && listView != null) {
				listView.setSelection(0);
			}
		}
	}

	/**
	 * Сортировать список.
	 * @param mode тип сортировки
	 */
	private void sortList(ArrayList<EntryInfo> entries, int mode) {
		// Stores mode in sortMode even for an empty list, so the next showFiles applies it. Modes:
		// 0 name ascending, 1 name descending, 2 size ascending, 3 size descending, 4 newest
		// first, 5 oldest first; any other value falls back to name ascending.
		sortMode = mode;

		if (entries == null || entries.size() == 0) {
			return;
		}
		Comparator<EntryInfo> comparator;
		switch (mode) {
		case 1:
			comparator = new NameDescComparator();
			break;
		case 2:
			comparator = new SizeAscComparator();
			break;
		case 3:
			comparator = new SizeDescComparator();
			break;
		case 4:
			comparator = new DateDescComparator();
			break;
		case 5:
			comparator = new DateAscComparator();
			break;
		case 0:
		default:
			comparator = new NameAscComparator();
			break;
		}
		Collections.sort(entries, comparator);
	}

	/**
	 * По имени, папки перед файлами.
	 */
	public static final class NameAscComparator implements Comparator<EntryInfo> {

		@Override
		public int compare(EntryInfo t1, EntryInfo t2) {
			// Each comparator here puts null entries last and treats entries with
			// isHiddenOrReadOnly true as folders.
			if (t1 == null && t2 == null) {
				return 0;
			}
			if (t2 == null) {
				return -1;
			}
			if (t1 == null) {
				return 1;
			}
			if (t1.isHiddenOrReadOnly() && !t2.isHiddenOrReadOnly()) {
				return -1;
			}
			if (t2.isHiddenOrReadOnly() && !t1.isHiddenOrReadOnly()) {
				return 1;
			}
			// String.compareTo orders by character code, so it is case-sensitive: "B" sorts before
			// "a".
			return t1.name.compareTo(t2.name);
		}
	}

	/**
	 * По имени в обратном порядке, папки после файлов.
	 */
	public static final class NameDescComparator implements Comparator<EntryInfo> {

		@Override
		public int compare(EntryInfo t1, EntryInfo t2) {
			if (t1 == null && t2 == null) {
				return 0;
			}
			if (t2 == null) {
				return -1;
			}
			if (t1 == null) {
				return 1;
			}
			// Both rules of NameAscComparator are reversed: files come before folders, and names
			// run from high to low.
			if (t1.isHiddenOrReadOnly() && !t2.isHiddenOrReadOnly()) {
				return 1;
			}
			if (t2.isHiddenOrReadOnly() && !t1.isHiddenOrReadOnly()) {
				return -1;
			}
			return -t1.name.compareTo(t2.name);
		}
	}

	/**
	 * По размеру, папки первыми и между собой по имени.
	 */
	public static final class SizeAscComparator implements Comparator<EntryInfo> {

		@Override
		public int compare(EntryInfo t1, EntryInfo t2) {
			if (t1 == null && t2 == null) {
				return 0;
			}
			if (t2 == null) {
				return -1;
			}
			if (t1 == null) {
				return 1;
			}
			if (t1.isHiddenOrReadOnly() && !t2.isHiddenOrReadOnly()) {
				return -1;
			}
			if (t2.isHiddenOrReadOnly() && !t1.isHiddenOrReadOnly()) {
				return 1;
			}
			// Two folders are ordered by name. Two non-folders are ordered by the difference of
			// their contentLength values.
			if (t1.isHiddenOrReadOnly() && t2.isHiddenOrReadOnly()) {
				return t1.name.compareTo(t2.name);
			}
			// Example: lengths 100 and 300 give -200, so the smaller file comes first.
			return t1.contentLength - t2.contentLength;
		}
	}

	/**
	 * По размеру в обратном порядке, папки первыми и между собой по имени.
	 */
	public static final class SizeDescComparator implements Comparator<EntryInfo> {

		@Override
		public int compare(EntryInfo t1, EntryInfo t2) {

			if (t1 == null && t2 == null) {
				return 0;
			}
			if (t2 == null) {
				return -1;
			}
			if (t1 == null) {
				return 1;
			}
			if (t1.isHiddenOrReadOnly() && !t2.isHiddenOrReadOnly()) {
				return -1;
			}
			if (t2.isHiddenOrReadOnly() && !t1.isHiddenOrReadOnly()) {
				return 1;
			}
			if (t1.isHiddenOrReadOnly() && t2.isHiddenOrReadOnly()) {
				return t1.name.compareTo(t2.name);
			}
			// Negating the difference puts larger files first, e.g. 300 before 100; folders still
			// lead and stay in ascending name order.
			return -(t1.contentLength - t2.contentLength);
		}
	}

	/**
	 * Сравнить два значения: большее идёт первым.
	 */
	public static int compareDates(long date1, long date2) {
		// Example: 200 and 100 give -1, so the larger timestamp sorts first; equal values give 0.
		if (date1 == date2) {
			return 0;
		} else if (date1 > date2) {
			return -1;
		} else {
			return 1;
		}
	}

	/**
	 * По дате, от нового к старому, папки первыми.
	 */
	public static final class DateDescComparator implements Comparator<EntryInfo> {

		@Override
		public int compare(EntryInfo t1, EntryInfo t2) {
			if (t1 == null && t2 == null) {
				return 0;
			}
			if (t2 == null) {
				return -1;
			}
			if (t1 == null) {
				return 1;
			}
			if (t1.isHiddenOrReadOnly() && !t2.isHiddenOrReadOnly()) {
				return -1;
			}
			if (t2.isHiddenOrReadOnly() && !t1.isHiddenOrReadOnly()) {
				return 1;
			}
			// Folders lead, but unlike the size comparators two folders are also ordered by
			// modification time rather than by name.
			return compareDates(t1.lastModifiedTime, t2.lastModifiedTime);
		}
	}

	/**
	 * По дате, от старого к новому, папки после файлов.
	 */
	public static final class DateAscComparator implements Comparator<EntryInfo> {

		@Override
		public int compare(EntryInfo t1, EntryInfo t2) {
			if (t1 == null && t2 == null) {
				return 0;
			}
			if (t2 == null) {
				return -1;
			}
			if (t1 == null) {
				return 1;
			}
			if (t1.isHiddenOrReadOnly() && !t2.isHiddenOrReadOnly()) {
				return 1;
			}
			if (t2.isHiddenOrReadOnly() && !t1.isHiddenOrReadOnly()) {
				return -1;
			}
			// Negating compareDates gives oldest first, and folders move after files.
			return -compareDates(t1.lastModifiedTime, t2.lastModifiedTime);
		}
	}

	/**
	 * Добавить элемент меню в указанный контейнер.
	 *
	 * @return измеренная ширина добавленного элемента или 0
	 */
	public int addMenuItem(Context context, LinearLayout ll, MenuNode mi, View.OnClickListener listener,
			MenuAdapter.OnExpandListener expListener, int depth) {
		// Builds an expandable row through MenuAdapter.buildExpandableItem, appends it to ll and
		// returns its measured width so a caller can size a popup to the widest row; returns 0
		// when ll or mi is null or no row is built.
		int w = 0;
		if (ll != null && mi != null) {
			LinearLayout _ll = MenuAdapter.buildExpandableItem(context, mi, listener, expListener, depth, mi.isMiddle,
					mi.isLast, mi.isFirst);
			if (_ll != null) {
				ll.addView(_ll);
				_ll.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				w = _ll.getMeasuredWidth();
			}
		}
		return w;
	}

	/**
	 * Переключиться на источник файлов для заданного действия.
	 */
	public void performAction(int action, String url, String curUrl, String path, Element element) {
		// Negative actions are ignored. The tab controller of an OtherUserActivity or
		// OneElementActivity host is told the new mode before the remaining checks, so it is
		// updated even when the panel itself does not reload.
		if (action < 0) {
			return;
		}
		if (activity != null) {
			ElementTabs tabs = null;
			if (activity instanceof OtherUserActivity) {
				tabs = ((OtherUserActivity) activity).userRepresentationController;
			} else if (activity instanceof OneElementActivity) {
				tabs = ((OneElementActivity) activity).elementRepresentationController;
			}
			if (tabs != null) {
				tabs.setPublicFilesMode(action);
			}
		}
		// No reload when the action is already current, when the source is not sourceType 2, or
		// when action 2 is asked for the id from NClient.getRvsId().
		if (lastAction == action) {
			return;
		}
		if (sourceType != 2) {
			return;
		}
		if (sourceId == NClient.getRvsId() && action == 2) {
			return;
		}
		int id = sourceId;
		int type = sourceType;
		// A menu element overrides the owner id and type, so files of a related element can be
		// shown in the same panel.
		if (element != null) {
			id = element.getId();
			type = element.getType();
		}
		if (curUrl == null) {
			curUrl = url;
		}
		ArrayList<String> urls = OtherUserPublicFilesFragment.buildBreadcrumbs(id, type, action);
		String root;
		String current;
		// Without an explicit url, the last breadcrumb from buildBreadcrumbs serves as both root
		// and current folder, e.g. breadcrumbs [A, B, C] give C for both; path defaults to root.
		// The breadcrumbs are passed on as pendingFiles, so setFolder requests their contents.
		if (url == null && urls != null && urls.size() > 0) {
			root = urls.get(urls.size() - 1);
			current = root;
		} else {
			root = url;
			current = curUrl;
		}
		String newPath = path == null ? root : path;
		setFolder(OtherUserPublicFilesFragment.buildTitle(id, type, action), root, current, null, newPath, urls);
		// Recorded only after setFolder, so a second call with the same action returns early
		// above.
		lastAction = action;
		lastSourceId = id;
		lastSourceType = type;
	}

	/**
	 * Построить пункт WebDAV-меню для заданного действия.
	 *
	 * @return пункт меню или {@code null}, если для действия нет пункта
	 */
	public MenuNode buildMenuItem(int action) {
		// Maps a menu action code to a titled node carrying an element in extra; an empty title
		// means the entry is not offered and null is returned, as for unknown codes. Codes 3 to 5
		// apply only when viewing another user (sourceType 2 and a sourceId other than
		// NClient.getRvsId()), and 5 and 6 also need a main section that passes
		// BaseActivity.isElementAccessible.
		boolean expand = false;
		String title = "";
		Element element = null;
		String imp_name = null;
		switch (action) {
		case 0:
			title = StringUtils.getString(activity, R.string.action_webdav_upload_file);
			break;
		case 1:
			title = StringUtils.getString(activity, R.string.action_webdav_create_folder);
			expand = true;
			break;
		case 2:
			title = StringUtils.getString(activity, R.string.action_webdav_show_all_downloads);
			expand = true;
			break;
		case 3:
			if (sourceType == 2 && sourceId != NClient.getRvsId()) {
				element = Catalog.findElement(sourceId, sourceType);
				title = String.format("Общие файлы с \"%s\"", ElementTabs.getElementTitle(element));
			}
			break;
		case 4:
			if (sourceType == 2 && sourceId != NClient.getRvsId()) {
				element = Catalog.findElement(sourceId, sourceType);
				title = String.format("Файлы \"%s\"", ElementTabs.getElementTitle(element));
			}
			break;
		case 5:
			if (sourceType == 2 && sourceId != NClient.getRvsId()) {
				Contact user = (Contact) Catalog.findElement(sourceId, sourceType);
				if (user != null) {
					element = user.mainSection;
					if (element != null && BaseActivity.isElementAccessible(element.getId(), element.getType())) {
						title = String.format("Файлы отдела \"%s\"", element.getTitle());
					}
				}
			}
			break;
		case 6: {
			Contact user = NClient.getGroup();
			if (user != null) {
				element = user.mainSection;
				if (element != null && BaseActivity.isElementAccessible(element.getId(), element.getType())) {
					title = String.format("Файлы отдела \"%s\"", element.getTitle());
				}
			}
			break;
		}
		case 7:
			element = ActiveUser.getCurrentUser();
			if (element != null) {
				title = String.format("Файлы %s \"%s\"",
						!GroupSeeder.isOrgBrand() && !GroupSeeder.isOuterComBrand() ? "организации" : "сообщества",
						element.getTitle());
			}
			break;
		case 8:
			element = NClient.getGroup();
			if (element != null) {
				title = "Мои файлы";
			}
			break;
		case 9:
			title = "Показывать дату и размер";
			break;
		// тип сортировки
		case 10:
			// Codes 10 to 15 are sort entries in pairs per key (name, size, date); the two entries
			// of a pair differ only in the up or down arrow icon, and their titles carry two
			// leading tabs.
			title = "\t\tпо имени";
			imp_name = "@drawable;vmg_arrow_up_outline";
			break;
		case 11:
			title = "\t\tпо имени";
			imp_name = "@drawable;vmg_arrow_down_outline";
			break;
		case 12:
			title = "\t\tпо размеру";
			imp_name = "@drawable;vmg_arrow_up_outline";
			break;
		case 13:
			title = "\t\tпо размеру";
			imp_name = "@drawable;vmg_arrow_down_outline";
			break;
		case 14:
			title = "\t\tпо дате";
			imp_name = "@drawable;vmg_arrow_up_outline";
			break;
		case 15:
			title = "\t\tпо дате";
			imp_name = "@drawable;vmg_arrow_down_outline";
			break;
		case 16:
			title = "Сортировать";
			// The sort node is expandable only for a user source with a positive id.
			expand = sourceType == 2 && sourceId > 0;
			break;
		}
		if (title.length() == 0) {
			return null;
		}
		MenuNode mi = new MenuNode(title, action, expand, null, imp_name);
		mi.extra = element;
		return mi;
	}

	/**
	 * Pops the most recent URL from pathStack (handleMessage pushes one for each type 1 listing
	 * with a dialogTitle) and relists it; returns true only then, so the caller can handle back
	 * itself otherwise. A null entry is still removed but yields false.
	 */
	public boolean navigateBack() {
		if (pathStack.size() > 0) {
			String backUrl = pathStack.pop();
			if (backUrl != null) {
				refreshFolder(backUrl);
				return true;
			}
		}
		return false;
	}

	/**
	 * Связать панель с View-элементами разметки и настроить их.
	 */
	public void bindViews(LinearLayout listContainer, LinearLayout filesLayout, LinearLayout folderRowLayout,
			LinearLayout clipboardRowLayout, ListView listView, LinearLayout noFilesLayout, LinearLayout headerLayout,
			TextView statusText, TextView titleText, ImageView menuButton, LinearLayout emptyContainer,
			LinearLayout footerLayout, TextView messageText, RelativeLayout uploadLayout, ImageView uploadButton,
			LinearLayout loadingOverlay, ImageView loadingIcon) {
		// Сохранить все ссылки на View-элементы.
		this.listContainer = listContainer;
		// Stores every view reference before setupViews runs, since setupViews reads them and
		// creates the adapter.
		this.filesLayout = filesLayout;
		this.folderRowLayout = folderRowLayout;
		this.clipboardRowLayout = clipboardRowLayout;
		this.listView = listView;
		this.noFilesLayout = noFilesLayout;
		this.headerLayout = headerLayout;
		this.statusText = statusText;
		this.titleText = titleText;
		this.menuButton = menuButton;
		this.emptyContainer = emptyContainer;
		this.footerLayout = footerLayout;
		this.messageText = messageText;
		this.uploadLayout = uploadLayout;
		this.uploadButton = uploadButton;
		this.loadingOverlay = loadingOverlay;
		this.loadingIcon = loadingIcon;
		// Настроить все элементы интерфейса.
		setupViews();
	}

	/**
	 * Сохранить позицию скролла для текущего пути.
	 */
	public void saveScrollState() {
		// Stores the list position under the current folder's key so showFiles can restore it when
		// that folder is listed again.
		saveCurrentScroll(false);
	}

	/**
	 * Сохранить (или удалить) позицию скролла текущей папки.
	 *
	 * @param delete true — удалить сохранённую позицию, false — сохранить
	 */
	public void saveCurrentScroll(boolean delete) {
		// Keys are built through toFolderPath and FilePath exactly as showFiles builds its lookup
		// key. captureScrollState may return null (no bound list or no laid-out row); that null is
		// stored and showFiles then scrolls to the top.
		String curUrl = currentUrl;
		if (curUrl == null) {
			return;
		}
		FilePath fp = new FilePath();
		fp.setPath(StringUtils.toFolderPath(curUrl));
		if (delete) {
			scrollStates.remove(fp.getPath());
		} else {
			scrollStates.put(fp.getPath(), captureScrollState());
		}
	}

	/**
	 * Прокрутить список к заданной позиции.
	 */
	public void restoreScroll(final int position, final int offset) {
		// Posting defers the jump until the list has processed the pending data change. From SDK
		// 21 the pixel offset is applied as well; below that only the position is restored.
		if (listView != null) {

			listView.post(new Runnable() {
				@Override
				public void run() {

					if (SessionManager.isSdkAtLeast(21)) {
						listView.setSelectionFromTop(position, offset);
					} else {
						listView.setSelection(position);
					}
				}
			});

		}
	}

	/**
	 * Показать или скрыть контейнер «нет файлов» и задать текст статуса.
	 *
	 * @param hasItems true — скрыть контейнер «нет файлов»
	 * @param emptyText текст статуса
	 */
	public void setEmptyState(boolean hasItems, String emptyText) {
		// showFiles calls this right after setListVisible, so noFilesLayout ends in the state
		// chosen here.
		if (noFilesLayout != null) {
			noFilesLayout.setVisibility(hasItems ? View.GONE : View.VISIBLE);
		}
		if (statusText != null) {
			statusText.setText(StringUtils.orDefault(emptyText, ""));
		}
	}

	/**
	 * Управление видимостью списка и пустого состояния.
	 *
	 * @param hasItems true — показать список, false — показать пустое состояние
	 * @param emptyText текст пустого состояния
	 */
	public void setListVisible(boolean hasItems, String emptyText) {
		// listContainer and emptyContainer are switched in opposite ways; a null emptyText shows
		// the fixed unavailable message, which is what setupViews produces before any URL is
		// known.
		if (listContainer != null) {
			listContainer.setVisibility(hasItems ? View.VISIBLE : View.GONE);
		}
		if (emptyContainer != null) {
			emptyContainer.setVisibility(hasItems ? View.GONE : View.VISIBLE);
		}
		if (messageText != null) {
			messageText.setText(emptyText == null ? "Общие файлы недоступны" : emptyText);
		}
	}

	/**
	 * Показать или скрыть спиннер загрузки.
	 *
	 * @param loading true — показать спиннер, false — скрыть
	 */
	public void setLoading(boolean loading) {
		// Nothing happens unless overlay and icon are both bound. IconAnimator is registered with
		// the fixed id 444 and this panel, with a boolean equal to loading.
		if (loadingOverlay != null && loadingIcon != null) {
			if (loading) {
				IconAnimator.registerTarget(444, loadingIcon, true, "wdpfc.load->show", this);
			} else {
				IconAnimator.registerTarget(444, loadingIcon, false, "wdpfc.load->hide", this);
			}
			loadingOverlay.setVisibility(loading ? View.VISIBLE : View.GONE);
		}
	}

	public void onDetach() {

	}

	/**
	 * Захватить текущее состояние скролла списка.
	 *
	 * @return {@link ScrollState} с позицией первого видимого элемента и
	 * его вертикальным смещением или null
	 */
	public ScrollState captureScrollState() {
		// Takes the first visible position and the pixel top of child 0; returns null when no list
		// is bound or no row is laid out.
		if (listView == null)
			return null;
		int pos = listView.getFirstVisiblePosition();
		View first = listView.getChildAt(0);
		if (first != null) {
			return new ScrollState(pos, first.getTop());
		}
		return null;
	}

	/**
	 * Обновить позицию контекстного меню относительно кнопки меню,
	 * уменьшив высоту, если оно не помещается на экране.
	 */
	final void updatePopupPosition() {
		// Keeps the context popup under the menu button after layout changes. Its height defaults
		// to popupOffsetY and is cut to the space below the button when the screen is too short,
		// e.g. button bottom 1500, popupOffsetY 600 and screen height 1920 give 2100 > 1920, so
		// the height becomes 420. Width -1 keeps the current width, and any exception is ignored.
		try {
			if (contextPopup != null && contextPopup.isShowing()) {
				View imageView = menuButton;
				if (imageView == null) {
					return;
				}
				Rect rect = new Rect();
				imageView.getGlobalVisibleRect(rect);
				int py = rect.bottom + popupOffsetY;
				Point screenSize = activity.getDisplaySize();
				int ph = popupOffsetY;
				if (screenSize.y < py) {
					// Нет места снизу — подгоняем
					ph = screenSize.y - rect.bottom;
				}
				int px = rect.right - popupOffsetX;
				// x is the button's right edge minus popupOffsetX, and the popup's top sits on the
				// button's bottom edge.
				contextPopup.update(px, rect.bottom, -1, ph);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Обработать результат WebDAV-операции или смену состояния загрузки.
	 *
	 * @return true, если сообщение обработано
	 */
	public boolean handleMessage(Message msg) {
		// Handles two message codes and returns false for all others. Code 21 carries a request
		// tag in obj and toggles the spinner; code 157 carries a result or a credentials request.
		// Both act only on tags created by newRequestTag and still pending.
		int what = msg.what;
		if (what != 21) {
			if (what == 157) {
				// Once clearState has emptied pendingRequests, every late result is ignored here.
				if (this.pendingRequests.size() == 0) {
					return false;
				}
				final Object obj = msg.obj;
				String str = null;
				if (obj != null && (obj instanceof WebDavResult || obj instanceof WebDavTaskParams)) {
					boolean isParams = obj instanceof WebDavTaskParams;
					String notif;
					if (isParams) {
						notif = ((WebDavTaskParams) obj).notifyId;
					} else {
						notif = ((WebDavResult) obj).notificationText;
					}
					// The tag is read from notifyId for parameters and from notificationText for
					// results, and removed once matched, so a second delivery with the same tag is
					// ignored.
					if (notif == null || !this.pendingRequests.contains(notif)) {
						return false;
					}
					this.pendingRequests.remove(notif);
					// WebDavTaskParams means the server asked for credentials. The entered login
					// and password are stored as a custom storage setting, and the same task is
					// rebuilt and run again. A cancelled dialog, or a blank login or password,
					// drops the request silently.
					if (isParams) {
						// Запросить логин и пароль и повторить запрос
						CredentialsDialog.showDialog(activity, new CredentialsDialog.CredentialsCallback() {
							@Override
							public void onCredentialsResult(int resultCode, String login, String password) {
								if (resultCode == 0 && !StringUtils.isBlank(login) && !StringUtils.isBlank(password)) {
									PublicFileStorage.addCustomSetting(new StorageRoot("", "webdav", login, password));
									BaseAsyncTask task = WebDavUtils.createTask((WebDavTaskParams) obj, newRequestTag());
									if (task != null) {
										task.execute();
									}
								}
							}
						});
						return true;
					}
					WebDavResult wr = (WebDavResult) obj;
					int code = wr.resultCode;
					// A non-zero resultCode shows errorText, or the text WebDavUtils.getErrorText
					// gives for that code.
					if (code != 0) {
						str = wr.errorText;
						if (str == null) {
							str = WebDavUtils.getErrorText(code);
						}
					} else {
						Toast toast;
						switch (wr.type) {
						case 0:
							// Type 0 results go to WebDavUtils.showResourceMenu; its path provider
							// returns a fresh request tag, registering it so follow-up results are
							// accepted here.
							return WebDavUtils.showResourceMenu(wr, this.activity, new WebDavUtils.PathProvider() {
								@Override
								public String getPath() {
									return newRequestTag();
								}
							});
						case 1:
						case 6: {
							if (wr.resourceList == null) {
								str = "Не удалось получить содержимое папки";
								break;
							}
							// The first successful listing after a reset takes accountId from
							// dirIndex and resolves currentPath against it; later listings leave
							// both alone until refresh or setFolder clears loaded.
							if (!this.loaded) {
								this.loaded = true;
								this.accountId = wr.dirIndex;
								this.currentPath = PublicFileStorage.resolvePath(this.currentPath, this.accountId);
							}
							// Only type 1 listings with a non-null dialogTitle add to the back
							// stack.
							if (wr.type == 1) {
								String nt = wr.dialogTitle;
								if (nt != null) {
									// Переход в подпапку — запоминаем для возврата
									this.pathStack.push(nt);
								}
							}
							// The storage root path becomes the entries' base URL, and wr.path
							// becomes both the resolved path and the new currentUrl.
							StorageRoot sr = PublicFileStorage.getWebdavRootAt(accountId);
							String rootPath = sr != null ? sr.getRootPath() : null;
							String path = PublicFileStorage.resolvePath(wr.path, this.accountId);
							this.showFiles(wr.resourceList, path, wr.path, rootPath);
							return true;
						}
						case 2:
							uploadFile(wr.uri);
							break;
						// After success, types 3, 4 and 7 to 10 show a toast and relist
						// currentUrl; type 3 first cancels the notification tagged with
						// resourceTitle.
						case 3:
							AppNotificationManager.cancelNotificationByTag(wr.resourceTitle);
							toast = Toast.makeText(this.activity, "Файл успешно загружен", Toast.LENGTH_LONG);
							toast.show();
							this.refreshFolder(this.currentUrl);
							break;
						case 4:
							toast = Toast.makeText(this.activity, "Папка успешно создана", Toast.LENGTH_LONG);
							toast.show();
							this.refreshFolder(this.currentUrl);
							break;
						case 5:
							return WebDavUtils.openDownloadedResult(wr, this.activity, true);
						case 7:
							toast = Toast.makeText(this.activity,
									wr.isFlag ? "Папка успешно удалена" : "Файл успешно удален", Toast.LENGTH_LONG);
							toast.show();
							this.refreshFolder(this.currentUrl);
							break;
						case 8:
							toast = Toast.makeText(this.activity, "Ресурс успешно переименован", Toast.LENGTH_LONG);
							toast.show();
							this.refreshFolder(this.currentUrl);
							break;
						case 9:
							toast = Toast.makeText(this.activity, "Скопировано", Toast.LENGTH_LONG);
							toast.show();
							this.refreshFolder(this.currentUrl);
							break;
						case 10:
							Toast.makeText(this.activity, "Перемещено", Toast.LENGTH_LONG).show();
							// Only a move empties the clipboard; after a copy the same item stays
							// available.
							this.clipboard = null;
							this.showClipboardRow(null);
							this.refreshFolder(this.currentUrl);
							break;
						default:
							break;
						}
					}
				} else {
					// An obj of any other type shows a generic error.
					str = "Ошибка операции с публичными файлами";
				}
				// Successful cases that break out of the switch leave str null and end with return
				// false.
				if (str != null) {
					Toast.makeText(this.activity, str, Toast.LENGTH_LONG).show();
					return true;
				}
			}
			return false;
		}
		Object obj = msg.obj;
		// The spinner is shown when arg2 is 0 and hidden otherwise; the tag stays pending, since
		// only code 157 removes tags.
		if (obj != null && obj instanceof String) {
			if (pendingRequests.contains((String) obj)) {
				setLoading(msg.arg2 == 0);
				return true;
			}
		}
		return false;
	}

	/**
	 * Lets the host reposition an open context popup after its layout changes.
	 */
	public void onLayoutChanged() {
		updatePopupPosition();
	}

	/**
	 * Загрузить файл в текущую папку WebDAV.
	 * Если файл с таким именем уже существует — предлагает перезапись.
	 *
	 * @param uri URI загружаемого файла
	 */
	public void uploadFile(final Uri uri) {
		// Uploads into currentUrl. Slashes are stripped from the file name to form the last path
		// segment; if getFileNameFromUri returns null the replace throws, path stays null and the
		// blank check reports a missing name.
		String message = null;
		AppLogger.logInfo("WDPFC", "doOnFileUpload>");
		if (uri == null) {
			message = "Не выбран файл для загрузки";
		} else {
			String curUrl = this.currentUrl;
			AppLogger.logInfo("WDPFC", "doOnFileUpload> curUrl = " + curUrl);
			final String fileName = WebDavUtils.getFileNameFromUri(uri);
			String path = fileName;
			try {
				path = path.replace("/", "");
			} catch (Exception e) {
			}
			if (StringUtils.isBlank(fileName) || StringUtils.isBlank(path)) {
				message = "Не задано имя файла для загрузки";
			} else {
				// Есть ли уже файл с таким именем.
				boolean filenameExists = false;
				// Only non-folder entries are compared, against both the raw and the stripped
				// name, e.g. a chosen file "a/b.txt" matches an existing "ab.txt".
				if (this.items != null) {
					for (int n = 0; n < items.size(); n++) {
						EntryInfo mi = items.get(n);
						if (mi != null && !mi.isHiddenOrReadOnly()) {
							if (fileName.equals(mi.name) || path.equals(mi.name)) {
								filenameExists = true;
								break;
							}
						}
					}
				}
				// The URL built next joins currentUrl and the stripped name with exactly one
				// slash: /dav/docs and /dav/docs/ both give /dav/docs/ab.txt.
				AppLogger.logInfo("WDPFC", "doOnFileUpload> fileAlreadyExists " + filenameExists);
				// Полный url файла.
				final String filePath = String.format("%s%s", curUrl, !curUrl.endsWith("/")
						? String.format("/%s", path) : path);
				AppLogger.logInfo("WDPFC", String.format("doOnFileUpload> filePath=%s uri=%s", filePath, uri.toString()));
				if (filenameExists) {
					ChoiceSet cs = new ChoiceSet("Общие файлы",
							"Файл с таким именем уже существует. Перезаписать его?",
							2, -1);
					DialogActivity.showDialog(activity, cs, new ChoiceSet.OnChoiceListener() {
						@Override
						public void onChoice(ChoiceSet cs, int code) {
							// Only choice code 2 uploads; any other answer cancels without a
							// message. The upload carries the session token and a fresh tag so its
							// result reaches handleMessage.
							if (code == 2) {
								new UploadFileTask(filePath, uri, accountId, fileName, activity.getSessionToken(),
										newRequestTag()).execute();
							}
						}
					}, false);
				} else {
					new UploadFileTask(filePath, uri, accountId, fileName, activity.getSessionToken(), newRequestTag())
							.execute();
				}
			}
		}
		if (message != null) {
			AppLogger.logInfo("WDPFC", "doOnFileUpload>" + message);
			Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Saves the scroll position, forgets all pending tags so results of tasks still running are
	 * ignored, and hides the spinner; the next refresh or tap creates new tags.
	 */
	public void clearState() {
		// Сохранить позицию прокрутки, забыть ожидаемые запросы и скрыть спиннер.
		saveScrollState();
		pendingRequests.clear();
		setLoading(false);
	}

	/**
	 * Обновить данные панели WebDAV (повторный запрос).
	 * <p>Сбрасывает {@code accountId} и {@code loaded}, затем вызывает
	 * {@link #refreshFolder(String)} или, при первой загрузке без {@code currentUrl},
	 * {@link #loadPendingFiles()}.</p>
	 */
	public void refresh() {
		// The first call with no currentUrl requests pendingFiles instead of a folder; every later
		// call lists currentUrl, even if it is still null. accountId and loaded are reset so the
		// next listing re-reads the storage index.
		accountId = -1;
		loaded = false;
		boolean loadDirs = true;
		if (firstLoad) {
			firstLoad = false;
			loadDirs = this.currentUrl != null;
		}
		if (loadDirs) {
			refreshFolder(this.currentUrl);
		} else {
			loadPendingFiles();
		}
	}

	/**
	 * Создать уникальный тег запроса и запомнить его как ожидающий ответа.
	 */
	public String newRequestTag() {
		// The tag joins this panel's toString with the current time in milliseconds, so tags
		// created by another panel instance do not match here. It is added to pendingRequests
		// before the task starts, and handleMessage removes it when the result arrives.
		String str = String.format("%s_%s", this.toString(), String.valueOf(System.currentTimeMillis()));
		pendingRequests.add(str);
		return str;
	}
}
