package ru.talvovan.app_288000059642.utils;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import ru.talvovan.app_288000059642.network.SessionManager;

/**
 * Общая утилита для обработки результатов выбора изображений (галерея и камера).
 */
public class ImagePickResult {

    /**
     * Извлекает Uri изображений из результата ActivityResult и заполняет map.
     * @param context контекст для доступа к ContentResolver
     * @param newImages карта для заполнения (uri -> mime type). Очищается в начале.
     * @param data результат ActivityResult
     * @param fromCamera true если результат от камеры
     * @param requestCode код запроса (для камеры по нему ищется путь к файлу)
     * @return 0 если успешно, код ошибки:
     *         -1 - ошибка параметров
     *         -2 - не удалось получить ссылки на изображения
     *         -3 - ошибка получения типа изображений
     *         -4 - не удалось получить изображения
     */
    public static int collectImageUris(Context context, Map<Object, String> newImages, Intent data, boolean fromCamera, int requestCode) {
        // Returns before the map is cleared, so on -1 a non-null map keeps its previous entries.
        if (context == null || newImages == null) {
            return -1;
        }

        // From here on, an error leaves the map empty. On -3 it may be partly filled.
        newImages.clear();
        ArrayList<Uri> imageUris = new ArrayList<>();

        if (fromCamera) {
            // The camera result ignores data. The file comes from the path stored under
            // requestCode and is used only if it exists on disk.
            String imagePath = CameraUtils.getRequestImagePath(requestCode);
            if (imagePath != null) {
                File imageFile = new File(imagePath);
                if (imageFile.exists()) {
                    Uri imageUri = CameraUtils.getFileUri(imageFile);
                    if (imageUri != null) {
                        imageUris.add(imageUri);
                    }
                }
            }
        } else {
            try {
                // A single data Uri takes priority. When it is set, ClipData is not read, even for
                // a multi-select result.
                if (data != null && data.getData() != null) {
                    Uri singleImageUri = data.getData();
                    if (singleImageUri != null) imageUris.add(singleImageUri);
                } else {
                    ClipData clipData = null;
                    // ClipData is read only on Jelly Bean and later. On older versions a
                    // multi-select result yields -2.
                    if (SessionManager.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
                        // When data is null this throws. The catch logs it, the list stays empty
                        // and the method returns -2.
                        clipData = data.getClipData();
                    }
                    if (clipData != null) {
                        int count = clipData.getItemCount();
                        for (int i = 0; i < count; i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            imageUris.add(item.getUri());
                        }
                    }
                }
            } catch (Exception e) {
                AppLogger.logException(e);
            }
        }

        if (imageUris.size() == 0) {
            return -2;
        }

        try {
            ContentResolver contentResolver = context.getContentResolver();
            for (Uri uri : imageUris) {
                // image/jpeg is passed as the default type for each Uri.
                String mime = CameraUtils.resolveMimeType(uri, contentResolver, "image/jpeg");
                newImages.put(uri, mime);
            }
        } catch (Exception e) {
            AppLogger.logException(e);
            return -3;
        }

        if (newImages.size() == 0) {
            return -4;
        }

        return 0;
    }

    /**
     * Возвращает сообщение об ошибке по коду.
     */
    public static String errorMessageFor(int code) {
        // Any code not listed, including 0 for success, gives an empty string.
        switch (code) {
            case -1: return "Ошибка в параметрах";
            case -2: return "Не удалось получить ссылки на изображения";
            case -3: return "Ошибка получения типа изображений";
            case -4: return "Не удалось получить изображения";
            default: return "";
        }
    }
}
