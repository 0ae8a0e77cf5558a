package ru.talvovan.app_288000059642.marks;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.DialogActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.adapters.DownloadedFilesAdapter;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.BaseAsyncTask;
import ru.talvovan.app_288000059642.utils.CameraUtils;
import ru.talvovan.app_288000059642.utils.ChoiceSet;
import ru.talvovan.app_288000059642.utils.ContextMenus;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.EventBus;
import ru.talvovan.app_288000059642.utils.ListViewUtils;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.utils.WebCompat;
import ru.talvovan.app_288000059642.utils.WebDavDatabase;
import ru.talvovan.app_288000059642.utils.WebDavUtils;

/**
 * Lists the WebDAV download folder together with pending and failed transfers stored in
 * webdav_loads. The static maps hold the tasks that are still running, and loadFiles uses them to
 * tell a live status-0 record from an abandoned one.
 */
public class DownloadedFilesPanel {
	private BaseActivity activity;
	private LinearLayout contentLayout;
	private LinearLayout clearLayout;
	private TextView clearButton;
	private ListView fileList;
	private LinearLayout emptyLayout;
	private LinearLayout headerLayout;
	private TextView headerText;
	private DownloadedFilesAdapter adapter;
	private ArrayList<FileEntry> files = new ArrayList<>();
	private boolean refreshPending = false;

	// Активные загрузки файлов (значение - задача загрузки)
	public static HashMap<String, BaseAsyncTask> activeDownloads = new HashMap<>();
	// Активные выгрузки файлов (ключ - имя ресурса, значение - задача выгрузки)
	public static HashMap<String, BaseAsyncTask> activeUploads = new HashMap<>();

	/**
	 * Добавить загрузку в список активных
	 */
	public static void addDownload(String fileName, BaseAsyncTask task) {
		// Only DownloadFileTask instances are recorded. Any other task type is ignored, so it
		// neither enters the map nor creates a database row.
		if (fileName == null || task == null) return;

		// Проверяем тип задачи
		if (task instanceof WebDavUtils.DownloadFileTask) {
			activeDownloads.put(fileName, task);

			// Получаем данные из задачи
			WebDavUtils.DownloadFileTask downloadTask = (WebDavUtils.DownloadFileTask) task;
			String title = downloadTask.getFileName();
			String localPath = downloadTask.getLocalPath();
			String remoteBaseUrl = downloadTask.getRemoteBaseUrl();
			// The database timestamps are Unix seconds, not milliseconds.
			long timestamp = System.currentTimeMillis() / 1000L;

			// Добавляем запись в базу данных (role = 1 для скачивания, status = 0 для активных)
			SqlQueries.WebdavLoads.insert(fileName, 1, // role = скачивание
					title, // title = имя файла
					0, // status = активная загрузка
					localPath, // localPath
					remoteBaseUrl, // remoteBaseUrl
					timestamp // timestamp
			);

			// Сообщаем об изменении списка загрузок
			EventBus.post(179);
		} else {
			// Если задача не задача загрузки файла, игнорируем её
			return;
		}
	}

	/**
	 * Добавить выгрузку в список активных
	 */
	public static void addUpload(BaseAsyncTask task) {
		// Only UploadFileTask instances are recorded. The map is keyed by resource name, and
		// loadFiles matches that name against the row's source-key column.
		if (task == null) return;

		// Если задача не задача выгрузки файла, игнорируем её
		if (!(task instanceof WebDavUtils.UploadFileTask)) {
			return;
		}

		WebDavUtils.UploadFileTask uploadTask = (WebDavUtils.UploadFileTask) task;
		String resourceName = uploadTask.getResourceName();
		activeUploads.put(resourceName, task);

		// Получаем данные из задачи
		String localPath = uploadTask.getLocalPath();
		String title = uploadTask.getFileName(); // заголовок - имя файла
		String remoteBaseUrl = uploadTask.getRemoteBaseUrl();
		long timestamp = System.currentTimeMillis() / 1000L;

		// Добавляем запись в базу данных (role = 0 для выгрузки, status = 0 для активных)
		SqlQueries.WebdavLoads.insert(localPath, // localPath файла
				0, // role = выгрузка
				title, // title = имя файла
				0, // status = активная выгрузка
				resourceName, // ключ активной выгрузки
				remoteBaseUrl, // remoteBaseUrl
				timestamp // timestamp
		);

		// Сообщаем об изменении списка загрузок
		EventBus.post(179);
	}

	/**
	 * Удалить загрузку из списка активных
	 */
	public static void removeDownload(String fileName, BaseAsyncTask task, boolean bResult, boolean bForceDelete) {
		// A successful or forced download deletes its row because the finished file is listed by
		// the disk scan instead. A failed download keeps its row with status -1, so it is still
		// shown as an error.
		if (fileName == null) return;

		// Если bForceDelete == true или bResult == true - удаляем запись из базы данных
		// Иначе оставляем запись в базе и меняем статус на -1 (ошибка загрузки)
		if (bForceDelete || bResult) {
			// Удаляем запись из базы данных
			SqlQueries.WebdavLoads.deleteBySource(fileName, 1);
		} else {
			// Оставляем запись в базе, статус -1 (ошибка загрузки)
			SqlQueries.WebdavLoads.updateStatus(fileName, 1, -1, System.currentTimeMillis() / 1000L);
		}

		// Убираем из списка активных загрузок
		activeDownloads.remove(fileName);

		// Сообщаем об изменении списка загрузок
		EventBus.post(179);
	}

	/**
	 * Удалить выгрузку из списка активных
	 */
	public static void removeUpload(BaseAsyncTask task, boolean bResult, boolean bForceDelete) {
		if (task == null) return;

		// Проверяем тип задачи
		if (!(task instanceof WebDavUtils.UploadFileTask)) {
			return; // Это не задача выгрузки файла
		}

		// A successful upload keeps its row with status 1, because uploads are listed only from
		// webdav_loads and not from the disk scan. Without bForceDelete or bResult the row stays
		// as it was.
		WebDavUtils.UploadFileTask uploadTask = (WebDavUtils.UploadFileTask) task;
		String resourceName = uploadTask.getResourceName();
		String localPath = uploadTask.getLocalPath();

		// Если bForceDelete == true - удаляем запись из базы данных
		// Если bResult == true и bForceDelete == false - меняем статус на 1 (успех)
		// Иначе запись в базе не меняется
		if (bForceDelete) {
			// Удаляем запись из базы данных
			SqlQueries.WebdavLoads.deleteBySource(localPath, 0);
		} else if (bResult) {
			// Успешная выгрузка - статус 1
			SqlQueries.WebdavLoads.updateStatus(localPath, 0, 1,
					System.currentTimeMillis() / 1000L // timestamp
					);
		}

		// Убираем из списка активных выгрузок
		activeUploads.remove(resourceName);
	}

	/**
	 * One row of the list. It comes either from the disk scan (fromDatabase false, status 1) or
	 * from webdav_loads (fromDatabase true).
	 */
	public static class FileEntry {
		public File file;
		public String baseName;
		public String suffix;
		public boolean isUpload;
		public int status; // 1 - доступен, 0 - в процессе, -1 - ошибка
		public long modifiedTime; // время изменения файла или время из записи в базе
		public boolean fromDatabase; // true, если это запись из базы загрузок

		public FileEntry(File f,
				String bName,
				String suf,
				String localPath,
				boolean bUpload,
				int stat,
				long modTime) {
			file = f;
			baseName = bName;
			suffix = suf;
			isUpload = bUpload;
			status = stat;
			modifiedTime = modTime;
			fromDatabase = false;
		}

		/**
		 * Download rows read from webdav_loads have a null file, so they are never available. That
		 * hides the open and delete actions for them.
		 */
		public boolean isAvailable() {
			return file != null && file.exists() && status == 1;
		}

		public boolean isPending() {
			return status == 0;
		}
	}

	public DownloadedFilesPanel(BaseActivity act) {
		activity = act;
	}

	public void bindViews(LinearLayout root,
			LinearLayout contentLayout,
			LinearLayout clearLayout,
			TextView clearButton,
			ListView fileList,
			LinearLayout emptyLayout,
			LinearLayout headerLayout,
			TextView headerText) {
		this.contentLayout = contentLayout;
		this.clearLayout = clearLayout;
		this.clearButton = clearButton;
		this.fileList = fileList;
		this.emptyLayout = emptyLayout;
		this.headerLayout = headerLayout;
		this.headerText = headerText;

		setupViews();
	}

	public void release() {
		// Nothing to release for now
	}

	/**
	 * loadFiles does its disk and database work on the calling thread. The adapter's backing list
	 * is then swapped in place on the UI thread, so the adapter keeps the same list object.
	 */
	public void reload() {
		final ArrayList<FileEntry> loadedFiles = loadFiles();
		BaseActivity.runOnUi(activity, new Runnable() {
			@Override
			public void run() {
				files.clear();
				files.addAll(loadedFiles);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				updateVisibility();
			}
		});
	}

	/**
	 * Returns true only for the downloads-changed event that addDownload, addUpload and
	 * removeDownload post, so the caller knows the message was consumed.
	 */
	public boolean handleMessage(Message m) {
		switch (m.what) {
			case 179:
				// Изменился список загрузок - нужно перезагрузить список файлов
				reload();
				return true;
		}
		return false;
	}

	/**
	 * refreshPending is only ever set here, so only the first call loads. Later refreshes come
	 * from handleMessage or direct reload calls.
	 */
	public void ensureLoaded() {
		if (!refreshPending) {
			refreshPending = true;
			reload();
		}
	}

	private void setupViews() {
		if (headerText != null) {
			float textSize = FontSettingsController.getMessagesTextSize();
			TextStyleUtils.applyTypeface(headerText, activity);
			TextStyleUtils.setViewTextSize(headerText, textSize);
		}

		// The text size is read after it has been applied above, so the header padding matches the
		// final font size.
		int padding = headerText != null ? (int) headerText.getTextSize() : 0;
		if (headerLayout != null) {
			headerLayout.setPadding(padding, padding, padding, padding);
			headerLayout.setBackground(null);
		}

		// Обработчик нажатия на кнопку "Очистить"
		final View.OnClickListener clearClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Проверяем, есть ли файлы для удаления
				boolean hasFiles = false;
				if (files != null) {
					hasFiles = files.size() > 0;
				}

				// Если файлов нет, скрываем пункт меню "Очистить"
				if (!hasFiles && clearLayout != null) {
					// With an empty list, the clear row is hidden and no confirmation dialog is
					// shown.
					clearLayout.setVisibility(View.GONE);
					return;
				}

				// Показываем диалог подтверждения очистки папки
				ChoiceSet choice = new ChoiceSet("Загруженные файлы", "Очистить папку загруженных файлов?", 2, -1);

				DialogActivity.showDialog(activity, choice, new ChoiceSet.OnChoiceListener() {
					@Override
					public void onChoice(ChoiceSet choice, int result) {
						// Files are removed from disk first, then from both tables, and only then
						// reloaded, so the reload no longer sees rows pointing at deleted files.
						if (result == 2) {
							// Очищаем папку загрузки
							clearDownloadDir();

							// Также очищаем базу данных загруженных файлов
							WebDavDatabase.clearFiles();

							// Очищаем webdav_loads
							SqlQueries.WebdavLoads.clearAll();

							// Перезагружаем список
							reload();
						}
					}
				}, false);
			}
		};

		// Обработчик кнопки очистки
		if (clearButton != null && activity != null) {
			Drawable clearBtnBg = DrawableUtils.getDrawable(activity, R.drawable.rounded_bg_for_mark_alarm_cancel_btn);
			if (clearBtnBg != null) {
				// The drawable is a mutated copy, so this button does not share drawable state
				// with other users of the same resource.
				Drawable clearBtnBgCopy = clearBtnBg.getConstantState().newDrawable().mutate();
				WebCompat.setBackgroundCompat(clearButton, clearBtnBgCopy);
			}
			TextStyleUtils.applyTypeface(clearButton, activity);
			clearButton.setTextColor(Color.parseColor("#FFFFFF"));
			TextStyleUtils.setMediumTextSize(clearButton);
			clearButton.setTypeface(clearButton.getTypeface(), Typeface.BOLD);
			int dp5 = TextStyleUtils.dpToPx(5.0F, activity);
			clearButton.setPadding(dp5 * 4, dp5, dp5 * 4, dp5);
			clearButton.setOnClickListener(clearClick);
		}

		// Обработчик пункта меню "Очистить"
		if (clearLayout != null) {
			clearLayout.setOnClickListener(clearClick);
			clearLayout.setVisibility(View.GONE); // Скрываем пока не загрузим список
		}

		if (fileList != null) {
			final View.OnClickListener openListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// The adapter is expected to tag each row with its FileEntry. A tag of any
					// other type is treated as no entry.
					if (v == null || v.getTag() == null) return;

					FileEntry entry = null;
					try {
						entry = (FileEntry) v.getTag();
					} catch (Exception e) {}
					if (entry == null || !entry.isAvailable()) return;

					try {
						Uri fileUri = CameraUtils.getFileUri(entry.file);
						Intent intent = new Intent(Intent.ACTION_VIEW, fileUri);
						// Lets the receiving app read the content URI returned by getFileUri.
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						BaseActivity.startActivitySafe(activity, intent, "wddfc:open_file");
					} catch (Exception e) {
						AppLogger.logException(e);
						Toast.makeText(activity, "Ошибка при открытии файла", Toast.LENGTH_LONG).show();
					}
				}
			};

			final View.OnClickListener menuListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (v == null || v.getTag() == null) return;

					FileEntry entry = null;
					try {
						entry = (FileEntry) v.getTag();
					} catch (Exception e) {}
					if (entry == null) return;

					// Формируем варианты действий для контекстного меню
					ArrayList<ContextMenus.MenuEntry> menuItems = new ArrayList<ContextMenus.MenuEntry>();

					// Открыть файл (только для доступных файлов)
					if (entry.isAvailable()) {
						final FileEntry selectedEntry = entry;
						menuItems.add(new ContextMenus.MenuEntry("@drawable;vmg_empty", StringUtils.getResString(R.string.action_downloaded_file_open),
								new View.OnClickListener() {

									@Override
									public void onClick(View view) {

										if (selectedEntry.file != null && selectedEntry.file.exists()) {
											try {
												Uri fileUri = CameraUtils.getFileUri(selectedEntry.file);
												Intent intent = new Intent(Intent.ACTION_VIEW, fileUri);
												intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
												BaseActivity.startActivitySafe(activity, intent, "wddfc:open_file");
											} catch (Exception e) {
												AppLogger.logException(e);
												Toast.makeText(activity, "Ошибка при открытии файла", Toast.LENGTH_LONG).show();
											}
										}

									}
								}));

						// Открыть файл с помощью
						menuItems.add(new ContextMenus.MenuEntry("@drawable;vmg_empty", StringUtils.getResString(R.string.action_downloaded_file_open_with),
								new View.OnClickListener() {

									@Override
									public void onClick(View view1) {

										if (selectedEntry.file != null && selectedEntry.file.exists()) {
											try {
												Uri fileUri = CameraUtils.getFileUri(selectedEntry.file);
												Intent intent = new Intent(Intent.ACTION_VIEW, fileUri);
												intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
												Intent chooser = Intent.createChooser(intent, "Открыть с помощью");
												BaseActivity.startActivitySafe(activity, chooser, "wddfc:open_file");
											} catch (Exception e) {
												AppLogger.logException(e);
												Toast.makeText(activity, "Ошибка при открытии файла", Toast.LENGTH_LONG).show();
											}
										}

									}
								}));

						// Удалить файл (не для выгрузок)
						if (!entry.isUpload) {
							menuItems.add(new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_context_menu_delete",
									StringUtils.getResString(R.string.action_downloaded_file_delete), new View.OnClickListener() {

										@Override
										public void onClick(View view2) {

											if (selectedEntry.file != null && selectedEntry.file.exists()) {
												// Подтверждение удаления
												ChoiceSet choice = new ChoiceSet("Загруженные файлы", "Удалить файл?", 2, -1);

												DialogActivity.showDialog(activity, choice, new ChoiceSet.OnChoiceListener() {
													@Override
													public void onChoice(ChoiceSet choice, int result) {
														if (result == 2) {
															try {
																// Availability is checked again after confirmation,
																// because the file may have disappeared while the
																// dialog was open.
																if (selectedEntry.file != null
																		&& selectedEntry.file.exists()
																		&& selectedEntry.isAvailable()) {
																	if (!selectedEntry.isUpload) {
																		// Удаляем файл с диска
																		selectedEntry.file.delete();
																		// Удаляем запись из базы данных по baseName
																		WebDavDatabase.removeFiles(selectedEntry.baseName);
																		// Перезагружаем список
																		reload();
																	}
																}
															} catch (Exception e) {
																AppLogger.logException(e);
																Toast.makeText(activity, "Ошибка при удалении файла",
																		Toast.LENGTH_LONG).show();
															}
														}
													}
												}, false);
											}

										}
									}));
						}
					}

					// Показываем меню
					Point touchPoint = activity.getLastTouchPoint();
					// The menu is positioned at the last touch point rather than at the row view.
					int x = touchPoint.x;
					int y = touchPoint.y;
					ContextMenus.showMenu(menuItems, activity, v, x, y, activity.getMenuStyle(), activity.getMenuFlags(),
						false
					);
				}
			};

			// Настройка ListView
			fileList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
			fileList.setDivider(null);

			ListViewUtils.styleListView(fileList, activity, true);

			// Создаём адаптер для отображения файлов
			adapter = new DownloadedFilesAdapter(activity, files, // Список файлов
					openListener, // Обработчик нажатия для открытия файла
					menuListener, // Обработчик вызова контекстного меню
					true
			);
			fileList.setAdapter(adapter);
		}
	}

	private void updateVisibility() {
		boolean hasFiles = files != null && files.size() > 0;

		if (emptyLayout != null) {
			emptyLayout.setVisibility(hasFiles ? View.GONE : View.VISIBLE);
		}

		if (contentLayout != null) {
			contentLayout.setVisibility(hasFiles ? View.VISIBLE : View.GONE);
		}

		// Скрываем пункт меню "Очистить", если нет файлов
		if (clearLayout != null) {
			clearLayout.setVisibility(hasFiles ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Builds the list from two sources: files found on disk and rows in webdav_loads. Any
	 * exception stops the build, and the entries collected so far are still sorted and returned.
	 */
	private ArrayList<FileEntry> loadFiles() {
		ArrayList<FileEntry> result = new ArrayList<>();

		try {
			// Сначала обрабатываем существующие файлы на диске
			File downloadDir = WebDavUtils.getDownloadDir();
			if (downloadDir != null && downloadDir.exists()) {
				File[] allFiles = downloadDir.listFiles();
				for (File file : allFiles) {
					if (!file.exists() || file.isDirectory()) continue;

					String fileName = file.getName();

					// Имя файла содержит ID (часть до первого "_") для поиска в базе;
					// файлы без записи в базе удаляются
					int underscorePos = fileName.indexOf("_");
					// Disk files must be named "<id>_<suffix>". A name with no underscore, or one
					// that starts with an underscore, is deleted from disk.
					if (underscorePos <= 0) {
						file.delete();
						continue;
					}

					String idStr = fileName.substring(0, underscorePos);
					if (idStr.length() == 0) {
						file.delete();
						continue;
					}

					Cursor fileCursor = null;
					boolean foundInDb = false;
					try {
						// Column 0 is the public name and column 3 is the file URL. Any file whose
						// id has no row, or whose row has an empty public name, is deleted below.
						fileCursor = DbHelper.queryRaw(SqlQueries.WebdavFiles.selectByPrefix(idStr));
						if (fileCursor != null && fileCursor.moveToFirst()) {
							String publicName = fileCursor.getString(0);
							String fileUrl = fileCursor.getString(3);
							if (publicName.length() > 0) {
								// Убираем префикс из publicName, если он есть
								if (publicName.startsWith(fileUrl)) {
									publicName = publicName.substring(fileUrl.length());
								}
								String cleanFileName = StringUtils.decodePath(publicName);

								// Часть имени файла после "_"
								String fileNameSuffix = fileName.substring(underscorePos + 1);

								// The display base name is the decoded public name minus the URL
								// prefix and the on-disk suffix. Example: the file "42_report.pdf"
								// gives id "42" and suffix "report.pdf". A public name of URL +
								// "docs/report.pdf" then becomes "docs/report.pdf", and finally
								// the base name "docs/".
								if (cleanFileName.endsWith(fileNameSuffix)) {
									cleanFileName = cleanFileName.substring(0, cleanFileName.length() - fileNameSuffix.length());
								}

								FileEntry entry = new FileEntry(file, cleanFileName, fileNameSuffix, file.getAbsolutePath(),
										false, // isUpload = false для загруженных файлов
										1, file.lastModified());
								result.add(entry);
								foundInDb = true;
							}
						}
					} finally {
						if (fileCursor != null) {
							fileCursor.close();
						}
					}
					// Файл не найден в базе - удаляем физически
					if (!foundInDb) {
						// Loading this list also prunes the folder of files that no longer match a
						// database row.
						file.delete();
					}
				}
			}

			// Затем добавляем записи о загрузках и выгрузках из webdav_loads
			HashSet<String> filesToDeleteFromLoads = new HashSet<>(); // записи загрузок, файл которых уже есть
			new HashSet<String>();
			HashMap<String, Long> failedDownloads = new HashMap<>(); // путь -> время (загрузки)
			HashMap<String, Long> failedUploads = new HashMap<>(); // путь -> время (выгрузки)

			Cursor loadsCursor = null;
			try {
				loadsCursor = DbHelper.queryRaw(SqlQueries.WebdavLoads.selectAll());
				if (loadsCursor != null && loadsCursor.getCount() > 0 && loadsCursor.moveToFirst()) {
					do {
						String path = loadsCursor.getString(0);
						int role = loadsCursor.getInt(1); // 0 - выгрузка, 1 - загрузка
						String suffix = loadsCursor.getString(2);
						int status = loadsCursor.getInt(3);
						String sourceKey = loadsCursor.getString(4);
						String remoteBaseUrl = loadsCursor.getString(5);
						long dateLoad = loadsCursor.getLong(6);

						boolean isUpload = (role == 0);

						// Незавершённая запись без активной задачи считается ошибкой
						if (status == 0) {
							// A status-0 row with no running task under its task key is treated
							// as failed and stamped with the current time. The new status is
							// written back only after the cursor is closed.
							if (isUpload) {
								if (!activeUploads.containsKey(sourceKey)) {
									long currentTime = System.currentTimeMillis() / 1000L;
									failedUploads.put(path, currentTime);
									status = -1;
									dateLoad = currentTime;
								}
							} else if (!activeDownloads.containsKey(path)) {
								// If the file at the source key already exists, the download has
								// finished. Its row is dropped from the list and deleted after the
								// loop.
								if (new File(sourceKey).exists()) {
									// Файл уже скачан - запись больше не нужна
									filesToDeleteFromLoads.add(path);
									continue;
								}
								long currentTime = System.currentTimeMillis() / 1000L;
								failedDownloads.put(path, currentTime);
								status = -1;
								dateLoad = currentTime;
							}
						}

						String baseName = path;
						File fileObj;
						if (isUpload) {
							// Выгрузки показываются, только если локальный файл существует
							File uploadFile;
							try {
								uploadFile = new File(path);
							} catch (Exception e) {
								uploadFile = null;
							}
							// Uploads whose local file is gone are skipped, and their rows are
							// left as they are.
							if (uploadFile == null || !uploadFile.exists()) {
								continue;
							}
							fileObj = uploadFile;
						} else {
							// When the path does not start with remoteBaseUrl, the relative path
							// stays "", so the base name becomes "".
							String relativePath = "";
							if (path.length() > 0) {
								if (path.startsWith(remoteBaseUrl)) {
									relativePath = path.substring(remoteBaseUrl.length());
								}
								baseName = StringUtils.decodePath(relativePath);
							} else {
								baseName = "";
							}
							fileObj = null;
						}

						// For example, the base name "docs/report.pdf" with the suffix
						// "report.pdf" becomes "docs/".
						if (baseName.endsWith(suffix)) {
							baseName = baseName.substring(0, baseName.length() - suffix.length());
						}

						// Создаём запись с fromDatabase = true
						FileEntry entry = new FileEntry(fileObj, baseName, suffix, sourceKey, isUpload, status, dateLoad);
						entry.fromDatabase = true;
						result.add(entry);
					} while (loadsCursor.moveToNext());
				}
			} finally {
				if (loadsCursor != null) {
					loadsCursor.close();
				}
			}

			// Обновляем статусы загрузок
			for (Map.Entry<String, Long> entry : failedDownloads.entrySet()) {
				// The status updates are keyed by path and role (1 for downloads, 0 for uploads),
				// matching how the rows were inserted.
				if (entry != null) {
					String sKey = entry.getKey();
					Long sTime = entry.getValue();
					if (sKey != null && sTime != null) {
						SqlQueries.WebdavLoads.updateStatus(sKey, 1, -1, sTime);
					}
				}
			}

			// Обновляем статусы выгрузок
			for (Map.Entry<String, Long> entry : failedUploads.entrySet()) {
				if (entry != null) {
					String lPath = entry.getKey();
					Long sTime = entry.getValue();
					if (lPath != null && sTime != null) {
						SqlQueries.WebdavLoads.updateStatus(lPath, 0, -1, sTime);
					}
				}
			}

			// Удаляем записи завершённых загрузок
			for (String sKey : filesToDeleteFromLoads) {
				// Only download rows are deleted here, and only those whose local file already
				// existed.
				if (sKey != null) {
					SqlQueries.WebdavLoads.deleteBySource(sKey, 1);
				}
			}
		} catch (Exception e) {
			// Игнорируем ошибки
		}

		// Сортируем: сначала по дате (новые сверху), затем по суффиксу
		if (result.size() > 0) {
			Collections.sort(result, new NewestFirstComparator());
		}

		return result;
	}

	/**
	 * Компаратор для сортировки файлов: сначала новые, затем по суффиксу
	 */
	public static final class NewestFirstComparator implements Comparator<FileEntry> {
		/**
		 * Sorts by modifiedTime with newest first and breaks ties by suffix. Null entries sort
		 * last, and a null suffix compares as "".
		 */
		@Override
		public int compare(FileEntry a, FileEntry b) {
			if (a == null && b == null) return 0;
			if (b == null) return -1;
			if (a == null) return 1;

			// Сначала сравниваем по времени (новые первыми)
			long aTime = 0, bTime = 0;
			try {
				aTime = a.modifiedTime;
			} catch (Exception e) {}
			try {
				bTime = b.modifiedTime;
			} catch (Exception e) {}

			if (aTime != bTime) {
				// Файлы с большим временем первыми
				return aTime > bTime ? -1 : 1;
			}

			// Затем по суффиксу
			String aTitle = StringUtils.orDefault(a.suffix, "");
			String bTitle = StringUtils.orDefault(b.suffix, "");
			return aTitle.compareTo(bTitle);
		}
	}

	/**
	 * Очищает папку загрузки от всех файлов
	 */
	public static void clearDownloadDir() {
		// Deletes only the plain files directly inside the download folder, not subfolders. Errors
		// are swallowed, so the folder may be left partly cleared. The database rows are not
		// touched here.
		try {
			File downloadDir = WebDavUtils.getDownloadDir();
			if (downloadDir == null || !downloadDir.exists()) {
				return;
			}

			File[] allFiles = downloadDir.listFiles();
			ArrayList<String> filesToDelete = new ArrayList<String>();

			// Собираем все файлы для удаления
			for (File file : allFiles) {
				if (file.exists() && !file.isDirectory()) {
					filesToDelete.add(file.getAbsolutePath());
				}
			}

			// Удаляем все файлы
			for (String filePath : filesToDelete) {
				// Each file's existence is checked again, since a path collected above may already
				// be gone.
				File file = new File(filePath);
				if (file.exists()) {
					file.delete();
				}
			}
		} catch (Exception e) {}
	}

}
