package ru.talvovan.app_288000059642.utils;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

public class WebCompat {
    /**
     * Безопасно получить описание ошибки для API 23+, 
     * для более старых версий возвращает defaultError
     */
    public static String getErrorDescription(WebResourceError error, String defaultError) {
        // getDescription exists only from API 23. Older devices, or a null description, get
        // defaultError.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || error.getDescription() == null) {
        	return defaultError;
        }
        return error.getDescription().toString();
	}
	
    /**
     * Получить reasonPhrase в WebResourceResponse
     */
    public static String getReasonPhrase(WebResourceResponse response, String defaultText) {
    	// getReasonPhrase exists only from API 21. Older devices get defaultText.
    	if (Build.VERSION.SDK_INT>=21) {
    		return response.getReasonPhrase();
		}
    	
    	return defaultText;
    }
    
    /**
     * Получить запрашиваемый хост для запроса
     */
    public static String getRequestHost(WebResourceRequest request, String defaultText) {
    	if (Build.VERSION.SDK_INT>=21) {
    		Uri url = request.getUrl();
    		// A null Uri yields defaultText; a Uri without a host yields null.
    		return url!=null ? url.getHost() : defaultText;
    	}
    	
    	return defaultText;
    	
    }
    
    /**
     * Установка фона для view, обычный вызов setBackground доступен только с API 16
     */
    public static void setBackgroundCompat(View view, Drawable background) {
    	if (view==null) return;
        
        // Below API 16, the older setBackgroundDrawable is used instead. A null view is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(background);
        } else {
            view.setBackgroundDrawable(background);
        }
    }

}
