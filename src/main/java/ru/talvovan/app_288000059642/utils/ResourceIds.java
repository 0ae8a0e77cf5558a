/*
 * Looks up Android resource ids by name and type in the app's own package.
 */
package ru.talvovan.app_288000059642.utils;

import android.content.Context;
import android.content.res.Resources;

import ru.talvovan.app_288000059642.ApplicationCustom;
import ru.talvovan.app_288000059642.bbcode.StringUtils;

public class ResourceIds 
{
	/**
	 * Returns -1 when the name or type is null or empty, when no context is available, or when the
	 * lookup throws; Resources.getIdentifier itself returns 0 for a name that does not exist, so
	 * callers can see either value. A null context falls back to the application context.
	 */
	public static int getResourceId(Context context, String name, String resourceType)
	{
	    String alias = StringUtils.valueOrDefault(name,  ""); 
	    if (alias.length()==0) return -1;
	    
	    alias = StringUtils.valueOrDefault(resourceType,  ""); 
	    if (alias.length()==0) return -1;
	    
	    if (context==null)
	    {
	    	context = ApplicationCustom.getAppContext();
	    }
	    if (context==null) return -1;
	    
        int ret = -1;
        try
        {
        	Resources res = context.getResources();
        	String pkgName = context.getPackageName();
        	ret = res.getIdentifier(name, resourceType, pkgName);
        } catch (Exception e)
        {
           ret = -1;
        }
        return ret;
	}
	
    public static int getDrawableId(Context context, String name)
    {
    	return getResourceId(context, name,  "drawable");
    }


    public static int getRawId(Context context, String name)
    {
    	return getResourceId(context, name, "raw");
    }
    
    
}
