/*
 * Maps hierarchy ids to display names, read as tag markup from a stored realty parameter with a
 * built-in default of five entries. The map is reloaded only when the stored element's version
 * number grows. getHierarchyName triggers loadHierarchies on every call and then looks the id up
 * in the static map, which is swapped under a lazily created lock object.
 */
package ru.talvovan.app_288000059642.utils;

import java.util.HashMap;

import ru.talvovan.app_288000059642.bbcode.TagParser;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.database.DbHelper;

public class HierarchyTypes {
    private static Object lock;
    private static int lastVersion = -1;
    private static HashMap<String,String> hierarchyNames;  // id -> название

    public static String getHierarchyName(String hierarchyId){
        if(StringUtils.isEmpty(hierarchyId)) return null;
        loadHierarchies();
        if(hierarchyNames == null || hierarchyNames.size() == 0) return null;
        return hierarchyNames.get(hierarchyId);
    }

    public static Object getLock(){
        if(lock == null) lock = new Object();
        return lock;
    }

    public static void loadHierarchies(){
        int curVer = DbHelper.getElementDate("REALTY_URLS");
        // Example: the first call has lastVersion -1 and loads. With curVer 5 it records 5, and
        // later calls skip loading until the version exceeds 5. A version of 0 or less keeps
        // lastVersion non-positive, so every call reloads.
        boolean needLoad = lastVersion <= 0 || curVer > lastVersion;
        if(!needLoad) return;
        try {
            HashMap<String, String> tmp_hierarchyNames = null;
            String defval = "<hierarchy name=\"Руководитель\" id=\"1\" />" +
                    "<hierarchy name=\"Заместитель руководителя\" id=\"2\" />" +
                    "<hierarchy name=\"Старший специалист\" id=\"3\" />" +
                    "<hierarchy name=\"Специалист\" id=\"4\" />" +
                    "<hierarchy name=\"Младший специалист\" id=\"5\" />";
            String name = DbHelper.getRealtyParam("REALTY_URLS", "hierarchy_types", defval);
            TagParser pp = new TagParser(name);
            while (pp.hasNext()) {
                String t = pp.nextName();
                if (t != null && t.equals("hierarchy")) {
                    String id = pp.getAttribute("id", "");
                    String val = pp.getAttribute("name", "");
                    // Tags missing either id or name are ignored, and a repeated id keeps the last
                    // name. If no tag is valid the map becomes null, so every lookup returns null.
                    if (!StringUtils.isEmpty(id) && !StringUtils.isEmpty(val)) {
                        if (tmp_hierarchyNames == null) {
                            tmp_hierarchyNames = new HashMap<>();
                        }
                        tmp_hierarchyNames.put(id, val);
                    }
                }
            }
            synchronized(getLock()) {
                hierarchyNames = tmp_hierarchyNames;
            }
        }finally{
            // Recorded in finally, so a parse that throws still counts as loaded for this version
            // and is not retried until the version grows.
            lastVersion = curVer;
        }
    }
}
