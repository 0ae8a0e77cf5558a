/*
 * Opens the system share chooser through ShareCompat for text, images or both, and reports the
 * outcome in a ShareResult. Each image name is loaded as a bitmap from ImageCache, written to a
 * share file by CameraUtils and attached as a stream URI. The first failing image stops the loop,
 * and then no chooser is started. On success the chooser intent gets read permission for the URIs
 * and is started through BaseActivity.startIntent.
 */
package ru.talvovan.app_288000059642.utils;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.app.ShareCompat;

import java.util.ArrayList;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.bbcode.StringUtils;

public class ShareHelper {

    public static ShareResult share(BaseActivity ownerActivity,
                             String title,
                             String subject,
                             String text,
                             ArrayList<String> imageFiles,
                             String errorPrefix){

        ShareResult result = new ShareResult();
        // A missing activity, or neither text nor any image names, returns an error without
        // building an intent.
        if(ownerActivity == null){
            result.setError( "no activity" );
        }else
        if(StringUtils.isEmpty(text) && (imageFiles == null || imageFiles.size() == 0)){
            result.setError("no params provided");
        }else
        try{

            ShareCompat.IntentBuilder b = ShareCompat.IntentBuilder.from(ownerActivity);
            b.setChooserTitle(StringUtils.defaultIfEmpty(title, "Поделиться"));
            if (!StringUtils.isEmpty(text)) {
                b.setText(text);
                b.setType("text/*");
            }

            String error = null;
            if(!StringUtils.isEmpty(subject)){
                b.setSubject(subject);
            }

            if(imageFiles != null && imageFiles.size() > 0){
                // добавляем в stream multiple данные.
                ContentResolver cr = null;
                int added = 0;
                // The loop stops at the first error. Null or empty names are skipped without
                // counting as errors.
                for(int i=0;i<imageFiles.size() && error == null; i++){
                    String img = imageFiles.get(i);
                    if(img != null && img.length() > 0){
                        try {
                            Bitmap bitmap = ImageCache.getBitmap(null, img);
                            if (bitmap == null) {
                                error = img;
                            } else {
                                // теперь проверяем и получаем ссылку на ресурс
                                if(cr == null) cr = ownerActivity.getContentResolver();
                                if (cr == null) {
                                    error = " no content resolver";
                                } else {
                                    // контент нам ничего не даст, нужно сохранить и дать ссылку
                                    Uri uri = CameraUtils.getFileUri(CameraUtils.createShareImageFile(bitmap));
                                    if (uri != null) {
                                        b.addStream(uri);
                                        added++;
                                    } else {
                                        error = "no temporary file for " + img;
                                    }
                                }
                            }
                        }catch (Exception e) {
                            AppLogger.logException(e);
                            // An exception appends the image name and the exception message to any
                            // earlier error text, which also ends the loop.
                            error = (error == null?"":error) + img + "<<" + e.getMessage();
                        }
                    }
                }
                if(error == null && added > 0) b.setType("image/jpeg" );
            }

            if(error != null){
                result.setError( "error when getting image " + error );
            }else{
                Intent shareIntent = b.createChooserIntent();
                // Read permission is granted so the receiving app can open the attached file URIs.
                int ret = Intent.FLAG_GRANT_READ_URI_PERMISSION;
                shareIntent.addFlags(ret);
                result.started = BaseActivity.startIntent(ownerActivity, shareIntent, "sharehelper>" + StringUtils.defaultIfEmpty(errorPrefix, "(?)"));
            }

        }catch(Exception e){
            AppLogger.logException(e);
            result.setError(e.getMessage());
        }

        return result;
    }

    public static class ShareResult{

        public boolean started = false;
        public String message = "";

        /**
         * Null or empty messages are ignored, so message stays empty when the share starts or when
         * startIntent only returns false. A non-empty message also forces started to false.
         */
        public void setError(String message){
            if(message != null && message.length() > 0){
                this.message = message;
                this.started = false;
            }
        }
    }
}
