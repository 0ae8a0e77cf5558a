/*
 * Manages temporary JPEG files in the app's external Pictures folder and the intents that fill or
 * share them. A camera capture creates a file in request_shared whose name starts with
 * file_<code>_<millis>, stores its path under the request code, wraps it in a FileProvider URI and
 * launches ACTION_IMAGE_CAPTURE; the result handler then reads the path back through
 * getRequestImagePath. A gallery pick launches ACTION_PICK for images instead. Share and chooser
 * files go into temporary_shared and temporary_chooser, and the clear methods delete plain files
 * there. resolveMimeType falls back from the content resolver to image header decoding, then to
 * the extension, then to a default.
 */
package ru.talvovan.app_288000059642.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.talvovan.app_288000059642.ApplicationCustom;
import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.BaseFragment;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.network.SessionManager;

public class CameraUtils
{
    /**
     * Maps each request code to the absolute path of the last file created for it, and a newer
     * file replaces the entry. The map is static and in memory only, so it lasts as long as the
     * process. Clearing files does not remove entries.
     */
    private static HashMap<Integer, String> requestPaths = new HashMap<>();

    public static void clearChooserImages()
    {
        clearDirectory("temporary_chooser");
    }

    /**
     * Deletes only the plain files that sit directly in Pictures/<alias>. Subdirectories and their
     * contents are kept. An empty alias or a missing folder returns without doing anything, and
     * errors are logged.
     */
    public static void clearDirectory(String alias)
    {
        if (StringUtils.isEmpty(alias))
        {
            return;
        }
        try
        {
            Context context = ApplicationCustom.getAppContext();
            if (context != null)
            {
                // This is app-specific external storage, which needs no storage permission from
                // KitKat on.
                File directory0 = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                File directory1 = new File(directory0, alias);
                if (!directory1.exists())
                {
                    return;
                }
                // The paths are deleted in a second pass. The result of delete is ignored, so a
                // file that cannot be removed stays without any notice.
                List<String> deletions = new ArrayList<>();
                // If listFiles returns null, the loop throws. The catch below logs it, and nothing
                // is deleted.
                File[] filesArray = directory1.listFiles();
                for (File filePath: filesArray)
                {
                    if (filePath.exists() && !filePath.isDirectory())
                    {
                        deletions.add(filePath.getAbsolutePath());
                    }
                }
                for (int i = 0; i < deletions.size(); i++)
                {
                    String path = deletions.get(i);
                    File file = new File(path);
                    if (file.exists())
                    {
                        file.delete();
                    }
                }
            }
        }
        catch (Exception ex)
        {
            AppLogger.logException(ex);
            AppLogger.logErrorWithThrowable("SHAREIMG", "!!! clearDirectory except", ex);
        }
    }

    public static void clearSharedImages()
    {
        clearDirectory("temporary_shared");
    }

    /**
     * Clears request, shared and chooser files in that order. Each step catches its own errors, so
     * a failure in one step does not skip the rest.
     */
    public static void clearAllTempImages()
    {
        clearTempRequestImages();
        clearSharedImages();
        clearChooserImages();
    }

    /**
     * Removes files whose names start with file_ from the Pictures root, plus every plain file in
     * request_shared. Entries in requestPaths are left alone, so getRequestImagePath can still
     * return a path that no longer exists.
     */
    public static void clearTempRequestImages()
    {
        try
        {
            Context context = ApplicationCustom.getAppContext();
            if (context != null)
            {
                List<String> deletions = new ArrayList<>();
                File directory0 = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                File[] filesArray = directory0.listFiles();
                for (File filePath: filesArray)
                {
                    if (filePath.exists() && !filePath.isDirectory())
                    {
                        String filename = filePath.getName();
                        // The prefix check leaves any other files in the Pictures root untouched.
                        if (filename.startsWith("file_"))
                        {
                            deletions.add(filePath.getAbsolutePath());
                        }
                    }
                }
                // Files in request_shared are collected whatever their names are.
                directory0 = new File(directory0, "request_shared");
                if (directory0.exists())
                {
                    filesArray = directory0.listFiles();
                    for (File filePath: filesArray)
                    {
                        if (filePath.exists() && !filePath.isDirectory())
                        {
                            deletions.add(filePath.getAbsolutePath());
                        }
                    }
                }

                for (int i = 0; i < deletions.size(); i++)
                {
                    String path = deletions.get(i);
                    File file = new File(path);
                    if (file.exists())
                    {
                        file.delete();
                    }
                }
            }
        }
        catch (Exception ex)
        {
            AppLogger.logException(ex);
            AppLogger.logErrorWithThrowable("SHAREIMG", "!!! clearTempRequestImgsDirectory except", ex);
        }
    }

    /**
     * Example: requestCode 12 at millis 1234 gives the prefix "file_12_1234". createTempFile adds
     * random digits and ".jpg", so repeated calls in the same millisecond still get distinct
     * files. The method returns null without logging when there is no context or creation fails.
     */
    public static File createRequestImageFile(int requestCode)
    {
        Context context = ApplicationCustom.getAppContext();
        if (context != null)
        {
            String imageFileName = String.format("file_%d_%d", requestCode, System.currentTimeMillis());
            File directory0 = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            File directory1 = new File(directory0, "request_shared");
            // The result of mkdirs is ignored. If the folder cannot be created, createTempFile
            // throws and the method returns null.
            directory1.mkdirs();
            try
            {
                File file = File.createTempFile(imageFileName, ".jpg", directory1);
                String filePath = file.getAbsolutePath();
                // The path is recorded before returning so that the activity-result handler can
                // find the output by its request code.
                requestPaths.put(requestCode, filePath);
                return file;
            }
            catch (Exception ex)
            {
                return null;
            }
        }
        return null;
    }

    /**
     * The context is not checked for null. A null context throws inside the try, which is logged,
     * and the method returns null.
     */
    public static File createChooserImageFile()
    {
        Context context = ApplicationCustom.getAppContext();
    try
    {
        String imageFileName = String.format("tmp_chooser_img_%d", System.currentTimeMillis());
        File directory0 = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File directory1 = new File(directory0, "temporary_chooser");
        directory1.mkdirs();
        // createTempFile leaves an empty file, and the caller is expected to write the image into
        // it.
        return File.createTempFile(imageFileName, ".jpg", directory1);
    }
    catch (Exception ex)
    {
        AppLogger.logException(ex);
        AppLogger.logErrorWithThrowable("CHOOSERIMG", "!!! createImageFileForChooser except", ex);
        return null;
    }
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 into a new file in temporary_shared and returns
     * that file. A null context, a null bitmap or any error gives null.
     */
    public static File createShareImageFile(Bitmap bitmap)
    {
        Context context = ApplicationCustom.getAppContext();
        if (context != null)
        {
            if (bitmap == null) return null;
            try
            {
                String imageFileName = String.format("tmp_share_img_%d", System.currentTimeMillis());
                File directory0 = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                File directory1 = new File(directory0, "temporary_shared");
                directory1.mkdirs();

                File file = File.createTempFile(imageFileName, ".jpg", directory1);
                FileOutputStream fos = new FileOutputStream(file);
                try
                {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                    fos.close();
                }
                finally
                {
                    // FileOutputStream.close has no effect the second time. This close in finally
                    // still releases the stream when compress throws.
                    if (fos != null)
                    {
                        fos.close();
                    }
                }
                return file;
            }
            catch (Exception ex)
            {
                AppLogger.logException(ex);
                AppLogger.logErrorWithThrowable("SHAREIMG", "!!! createTempFileFromBitmapForSharing except", ex);
            }
        }
        return null;
    }

    /**
     * Returns null when no file has been created for this code in the current process.
     */
    public static String getRequestImagePath(int requestCode)
    {
        return requestPaths.get(requestCode);
    }

    public static Uri getFileUri(File finalFile)
    {
        if (finalFile == null)
        {
            return null;
        }

        try
        {
            Context context = ApplicationCustom.getAppContext();
            // The authority is the package name plus ".android.fileprovider". getUriForFile throws
            // IllegalArgumentException when no provider with that authority covers the file's
            // folder, and the catch turns that into null.
            return FileProvider.getUriForFile(context, String.format("%s.android.fileprovider", context.getPackageName()), finalFile);
        }
        catch (Exception ex)
        {
            AppLogger.logException(ex);
        }
        return null;
    }

    /**
     * Resolves a MIME type in four steps, each tried only while the result is still null: the
     * resolver (content scheme only), image header decoding, the URL extension, then defMime.
     * Example: for a path ending in pic.JPG that cannot be decoded, the extension step lowercases
     * "JPG" and looks it up. A null uri is logged and returns null despite the annotation.
     */
    public static String resolveMimeType(@NonNull Uri uri, @Nullable ContentResolver resolver, String defMime)
    {
        if (uri == null)
        {
            SessionManager.logEvent("MIME", "no uri");
            return null;
        }
        SessionManager.logEvent("MIME", String.format("get type for uri=\"%s\"", uri.toString()));

        // первое, что нужно пытаться делать, это прочитать данные через контент вообще
        String resolvedMimeTypeFromResolver = null;
        if (resolver != null && uri.getScheme() != null && uri.getScheme().equals(ContentResolver.SCHEME_CONTENT))
        {
            try
            {
                resolvedMimeTypeFromResolver = resolver.getType(uri);
                SessionManager.logEvent("MIME", String.format("content mime=%s", StringUtils.orDefault(resolvedMimeTypeFromResolver, "(null)")));
            }
            catch (Exception ex)
            {
                SessionManager.logEvent("MIME", String.format("content mime !!! except -> %s", ex.getMessage()));
            }
        }
        // From here on this variable carries the best result so far, starting with the resolver's
        // answer.
        String resolvedMimetypeFromBitmapfactory = resolvedMimeTypeFromResolver;

        if (resolvedMimetypeFromBitmapfactory == null)
        {
            try
            {
                BitmapFactory.Options op = new BitmapFactory.Options();
                // inJustDecodeBounds reads only the header and allocates no pixels. outMimeType
                // stays null when the data is not a decodable image.
                op.inJustDecodeBounds = true;
                // Content, file and android.resource URIs are opened through the resolver, and any
                // other scheme is treated as a local file path.
                if (resolver != null && uri.getScheme() != null && (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT) || uri.getScheme().equals(ContentResolver.SCHEME_FILE) || uri.getScheme().equals(ContentResolver.SCHEME_ANDROID_RESOURCE)))
                {
                    InputStream stream = resolver.openInputStream(uri);
                    try
                    {
                        BitmapFactory.decodeStream(stream, null, op);
                    }
                    finally
                    {
                        stream.close();
                    }
                }
                else
                {
                    BitmapFactory.decodeFile(uri.getPath(), op);
                }
                resolvedMimetypeFromBitmapfactory = op.outMimeType;
                SessionManager.logEvent("MIME", String.format("bitmapfactory mime=%s", StringUtils.orDefault(resolvedMimetypeFromBitmapfactory, "(null)")));
            }

            catch (Exception ex)
            {
                SessionManager.logEvent("MIME", String.format("bitmapfactory mime !!! except -> %s", ex.getMessage()));
            }
        }
        String mimeType;
        if (resolvedMimetypeFromBitmapfactory == null)
        {
            String mimeExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            if (mimeExtension != null)
            {
                // The extension is lowercased before lookup, so "JPG" is looked up as "jpg".
                resolvedMimetypeFromBitmapfactory = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mimeExtension.toLowerCase());
                SessionManager.logEvent("MIME", "extension mime=" + StringUtils.orDefault(resolvedMimetypeFromBitmapfactory, "(null)"));
            }
            else
            {
                SessionManager.logEvent("MIME", "extension mime extension=null");
            }
        }
        mimeType = resolvedMimetypeFromBitmapfactory;

        if (mimeType == null)
        {
            SessionManager.logEvent("MIME", String.format("no mime => defValue=%s", StringUtils.orDefault(defMime, "(null)")));
            // defMime can itself be null, and in that case null is returned.
            mimeType = defMime;
        }
        return mimeType;
    }

    /**
     * Opens the camera for a new output file under the fixed request code 12, so the result
     * handler gets the path with getRequestImagePath(12). Each failure step, whether no file, no
     * URI, no camera app or a launch error, is logged and shown as a toast, and nothing is
     * launched.
     */
    public static void openCameraActivity(@NonNull BaseActivity context, String tag, String clientName)
    {
        if (context == null)
        {
            return;
        }
        String event = StringUtils.orDefault(tag, "no_tag");
        AppLogger.logInfo(event, "before openCamera");
        String name = StringUtils.orDefault(clientName, "Фрагмент");

        int requestCode = 12;
        Uri finalOutputUri = null;
        File file = createRequestImageFile(requestCode);
        if (file != null)
        {
            finalOutputUri = getFileUri(file);

            if (finalOutputUri != null)
            {
                Intent pictureActionIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // From Android 11, package visibility rules can make resolveActivity return null
                // even when a camera app exists. On those versions the check is skipped, and a
                // launch failure is caught instead.
                boolean queryIntentActivities = SessionManager.isSdkAtLeast(Build.VERSION_CODES.R);
                if (!queryIntentActivities)
                {
                    queryIntentActivities = pictureActionIntent.resolveActivity(context.getPackageManager()) != null;
                }
                if (queryIntentActivities)
                {
                    // EXTRA_OUTPUT makes the camera write the full-size image to the FileProvider
                    // URI instead of returning only a thumbnail.
                    pictureActionIntent.putExtra(MediaStore.EXTRA_OUTPUT, finalOutputUri);
                    try
                    {
                        BaseActivity.launchForResult(context, pictureActionIntent, requestCode, "cu:openCamera>act");
                    }
                    catch (Exception ex1)
                    {
                        AppLogger.logWarning(event, "! openCamera failed !");
                        Toast.makeText(context, "Не удалось открыть камеру", Toast.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    AppLogger.logWarning(event, "! openCamera failed !");
                    Toast.makeText(context, "Не удалось открыть камеру", Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                AppLogger.logWarning(event, "! openCamera failed - no uri for file!");
                Toast.makeText(context, "Не удалось получить ссылку на изображение", Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            AppLogger.logWarning(event, "! openCamera failed - no file!");
            Toast.makeText(context, "Не удалось создать файл для изображения", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same flow as openCameraActivity, but the package manager comes from the fragment's activity,
     * toasts use getMainActivity, and the launch goes through the fragment so the result comes
     * back to it.
     */
    public static void openCameraFragment(@NonNull BaseFragment context, String event, String clientName)
    {
        if (context == null)
        {
            return;
        }
        event = StringUtils.orDefault(event, "no_tag");
        AppLogger.logInfo(event, "before openCamera");
        String name = StringUtils.orDefault(clientName, "Фрагмент");

        int requestCode = 12;
        Uri finalOutputUri = null;
        File file = createRequestImageFile(requestCode);
        if (file != null)
        {
            finalOutputUri = getFileUri(file);

            if (finalOutputUri != null)
            {
                Intent pictureActionIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                boolean queryIntentActivities = SessionManager.isSdkAtLeast(Build.VERSION_CODES.R);
                if (!queryIntentActivities)
                {
                    queryIntentActivities = pictureActionIntent.resolveActivity(context.getActivity().getPackageManager()) != null;
                }
                if (queryIntentActivities)
                {
                    pictureActionIntent.putExtra(MediaStore.EXTRA_OUTPUT, finalOutputUri);
                    try
                    {
                        BaseActivity.launchFromFragmentForResult(context, pictureActionIntent, requestCode, "cu:openCamera>fragm");
                    }
                    catch (Exception ex1)
                    {
                        AppLogger.logWarning(event, "! openCamera failed !");
                        Toast.makeText(context.getMainActivity(), "Не удалось открыть камеру", Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    AppLogger.logWarning(event, "! openCamera failed !");
                    Toast.makeText(context.getMainActivity(), "Не удалось открыть камеру", Toast.LENGTH_SHORT).show();
                }
            }
            else
            {
                AppLogger.logWarning(event, "! openCamera failed - no uri for file!");
                Toast.makeText(context.getMainActivity(), "Не удалось получить ссылку на изображение", Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            AppLogger.logWarning(event, "! openCamera failed - no file!");
            Toast.makeText(context.getMainActivity(), "Не удалось создать файл для изображения", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the picker with multiple selection allowed.
     */
    public static void openGalleryActivity(@NonNull BaseActivity context, int requestCode, String log_tag)
    {
        openGalleryActivityWithFlag(context, requestCode, log_tag, true);
    }

    public static void openGalleryActivityWithFlag(@NonNull BaseActivity context, int requestCode, String log_tag, boolean useMultiple)
    {
        if (context == null)
        {
            return;
        }

        String logTagText = StringUtils.orDefault(log_tag, "no_tag");
        AppLogger.logInfo(logTagText, "before openGallery");
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        // ACTION_PICK over the external MediaStore images collection, limited to image MIME types.
        photoPickerIntent.setDataAndType(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        // EXTRA_ALLOW_MULTIPLE exists from API 18, so older devices get a single-image picker.
        if (SessionManager.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR2))
        {
            photoPickerIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, useMultiple);
        }
        BaseActivity.launchForResult(context, photoPickerIntent, requestCode, "cu:openGallery_act");
    }

    /**
     * Fragment variant that always allows multiple selection. The request code is a short and is
     * widened when it is passed on.
     */
    public static void openGalleryFragment(@NonNull BaseFragment context, short requestCode, String log_tag)
    {
        if (context == null)
        {
            return;
        }
        String logTagText = StringUtils.orDefault(log_tag, "no_tag");
        AppLogger.logInfo(logTagText, "before openGallery");
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setDataAndType(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        if (SessionManager.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR2))
        {
            photoPickerIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        BaseActivity.launchFromFragmentForResult(context, photoPickerIntent, requestCode, "cu:openGallery_fragm");
    }

    /**
     * A FileProvider that returns a single-row cursor with value 0 when the projection is exactly
     * "orientation", since FileProvider itself serves only name and size columns. Every other
     * query goes to FileProvider unchanged.
     */
    public static class CustomFileProvider
        extends FileProvider
    {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
        {
            if (projection != null)
            {
                if (projection.length == 1 && "orientation".equals(projection[0]))
                {
                    MatrixCursor row = new MatrixCursor(projection, 1);
                    row.addRow(new Integer[] { 0 });
                    return row;
                }
            }
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }

    }
}
