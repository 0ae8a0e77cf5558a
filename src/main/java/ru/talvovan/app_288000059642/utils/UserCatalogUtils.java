package ru.talvovan.app_288000059642.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvovan.app_288000059642.adapters.Row;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.database.GroupSeeder;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.network.SessionManager;

/**
 * All state lives in static fields, so every caller sees the same structure, task handles and
 * pending-key set. Only the addAll into pendingMinitels is wrapped in a synchronized block.
 */
public class UserCatalogUtils {

    // ключ корневого минителя структуры
    public static String structureKey = null;

    /**
     * класс хранения информации о минителе
     */
    public static class CatalogNode {
        /**
         * Filled from the profile's "photo_url" by parseProfile. An empty or null value makes
         * getAvatar skip ImageCache and draw the default icon instead.
         */
        public String photoUrl;
        /**
         * The four name fields come from the profile keys "name", "name_0", "name_1" and "name_2".
         * name1 orders nodes in NodeComparator and is the first text passed to a search Row, name2
         * is the second, and collectMatches searches name, name0 and name1 but not name2.
         */
        public String name;
        public String name0;
        public String name1;
        public String name2;
        /**
         * Taken from "unique_name" when present, otherwise from "username" (see parseProfile).
         */
        public String userName;

        /**
         * Raised only by parseKey when Element.parseKey accepts the key. While false, resolveState
         * and parseProfile return -1 and loadStructure drops the node.
         */
        public boolean valid;              // ключ распознан
        /**
         * Section members point to their department, branch or group node. Root entries share one
         * parent node built for structureKey, and pageNodes copies this link into "more" nodes.
         */
        public CatalogNode parent;         // родительский узел
        /**
         * elementType from the parsed key. getDefaultIcon maps it to an icon, and getAvatar puts
         * it with subtype into the cache tag string.
         */
        private int type;                  // тип элемента из ключа
        private int subtype;               // подтип элемента из ключа

        /**
         * Defaults to an empty string and is the only field used by equals and hashCode, so two
         * nodes with the same key are treated as one entry in hash sets.
         */
        public String key = "";            // минитель
        /**
         * Set by parseProfile whenever the profile carries a gender key, and by loadStructure for
         * every root entry. collectMatches tests text only on person nodes and descends into the
         * children of all others.
         */
        public boolean isPerson = false;   // узел минителя, участвует в поиске
        public boolean isDepartment = false; // отдел
        public boolean isBranch = false;   // ветка
        public boolean isGroup = false;    // группа
        /**
         * -1 when unknown or when the profile's gender is neither "male" nor "female".
         * getDefaultIcon uses 1 and 2 to pick the man or woman thumbnail.
         */
        public int gender = -1;            // 1 - male, 2 - female

        /**
         * Copied from the structure's firedKeys set when the node is built and again on each
         * countMatches pass. It ends up in Row.isFired for search results.
         */
        public boolean fired = false;      // уволен
        /**
         * Marks placeholder nodes made by pageNodes to stand for "load the next page".
         * collectMatches ignores them.
         */
        public boolean isMore = false;     // узел "ещё" листалки
        /**
         * Hour key of the stored kind-1 row, set only after that row parses successfully.
         * countMatches and refreshNode compare it with currentDateKey to decide whether the
         * profile is current.
         */
        public int cacheDate = -1;         // дата кэша информации
        /**
         * Index in the source list where the page after a "more" node starts. It is set only on
         * placeholders.
         */
        public int nextIndex = -1;         // индекс продолжения листалки

        public ArrayList<CatalogNode> children = new ArrayList<>();    // дочерние узлы

        private String getDefaultIcon(){
            int type = this.type;
            if(type!=1){
                String icon = "@drawable;vmg_thumbnail";
                if(type!=2){
                    if(type!=4) return "@drawable;vmg_thumbnail";
                    return "@drawable;vmg_community";
                }
                int gender = this.gender;
                if(gender>0){
                    if(gender==1) return icon + "_man";
                    if(gender!=2) return icon;
                    return icon + "_woman";
                }
                return icon;
            }
            return "@drawable;vmg_organization";
        }

        // RETURN == 1 - разобрано, 0 - ошибка, <0 - ключ не распознан
        private int parseProfile(String str){
            if(!valid) return -1;
            photoUrl="";
            name="";
            name0="";
            name1="";
            name2="";
            userName="";
            gender=-1;
            try {
                JSONObject docObj = new JSONObject(str);
                photoUrl = JsonUtils.optString(docObj,"photo_url","");
                String genderStr = JsonUtils.optString(docObj,"gender",null);
                if(genderStr!=null){
                    // The mere presence of a gender key marks the node as a person, even when its
                    // value is neither "male" nor "female" and gender therefore stays -1.
                    isPerson = true;
                    if(genderStr.equals("male")) gender = 1;
                    else if(genderStr.equals("female")) gender = 2;
                }
                name = JsonUtils.optString(docObj,"name","");
                name0 = JsonUtils.optString(docObj,"name_0","");
                name1 = JsonUtils.optString(docObj,"name_1","");
                name2 = JsonUtils.optString(docObj,"name_2","");
                // The inner assignment runs first: it reads "username" into userName, and that
                // value becomes the fallback for "unique_name". {"username":"a"} gives "a", while
                // a profile with both keys gives the unique_name value.
                userName = JsonUtils.optString(docObj,"unique_name", userName = JsonUtils.optString(docObj,"username",""));
                return 1;
            } catch (Exception ignore){
                return 0;
            }
        }

        /**
         * Static check used for the keys in the fired list. Empty keys are rejected before
         * Element.parseKey is consulted, and a key counts as valid only when the parser returns a
         * PositionKey that reports itself valid.
         */
        public static boolean isValidKey(String _key){
            if(StringUtils.isEmpty(_key)) return false;
            Element.PositionKey info = Element.parseKey(_key);
            return info!=null && info.isValid();
        }

        /**
         * The key is stored whatever its form. type and subtype are copied only when
         * Element.parseKey accepts it, so a freshly built node with an unrecognized key keeps
         * valid false.
         */
        private void parseKey(String _key){
            key = _key;
            if(StringUtils.isEmpty(_key)) valid = false;
            Element.PositionKey info = Element.parseKey(_key);
            if(info!=null && info.isValid()){
                valid = true;
                type = info.elementType;
                subtype = info.elementId;
            }
        }

        /**
         * Builds the avatar as a cached drawable. The tag string is built from type and subtype:
         * type 2 with subtype 15 gives "rounded=true max=true el_2:15", prefixed with
         * "getAvatarDrawable ". The empty frame drawable's bitmap size becomes the target size for
         * scaling. The profile photo from ImageCache is used when photoUrl is set and a bitmap
         * comes back; otherwise the default icon is drawn instead.
         */
        public Element.AvatarResult getAvatar(){
            Element.AvatarResult avatar = new Element.AvatarResult();
            Object[] args = new Object[4];
            boolean fromPhoto = true;
            args[0] = String.valueOf(true);
            args[1] = String.valueOf(true);
            args[2] = type;
            args[3] = subtype;
            String params = String.format("rounded=%s max=%s el_%d:%d", args);
            Drawable frame = DrawableUtils.getDrawable("@drawable;vmg_empty");
            Bitmap frameBitmap;
            int height;
            int width;
            // The frame's pixel size sets the scale target. When the frame drawable or its bitmap
            // is unavailable, width and height are both 0 and are passed to scaleBitmap as they
            // are.
            if(frame!=null && (frameBitmap = DrawableUtils.toBitmap(frame, "getAvatarDrawable " + params, false))!=null){
                height = frameBitmap.getHeight();
                width = frameBitmap.getWidth();
            } else {
                width = 0;
                height = 0;
            }
            String url = photoUrl;
            Bitmap photo;
            if(url!=null && url.length()>0){
                photo = ImageCache.getBitmap(this, url);
            } else {
                photo = null;
            }
            BitmapDrawable drawable;
            // No photo: the icon from getDefaultIcon is turned into a bitmap, scaled to the frame
            // size and cached under the same tag, with the icon name given to withFallback.
            if(photo==null){
                String icon = getDefaultIcon();
                Bitmap scaled = DrawableUtils.scaleBitmap(DrawableUtils.toBitmap(DrawableUtils.getDrawable(icon), icon, false), width, height);
                drawable = (BitmapDrawable) DrawableUtils.cacheDrawable(DrawableUtils.withFallback(frame, new BitmapDrawable(DrawableUtils.getResources(), scaled),
                        "getAvatarDrawable " + params, icon), "getAvatarDrawable " + params);
                fromPhoto = false;
            } else {
                // A photo is cropped to a square before being scaled to the frame size, and the
                // photo URL is given to withFallback.
                Bitmap scaled = DrawableUtils.scaleBitmap(DrawableUtils.cropToSquare(photo), width, height);
                drawable = (BitmapDrawable) DrawableUtils.cacheDrawable(DrawableUtils.withFallback(frame, new BitmapDrawable(DrawableUtils.getResources(), scaled),
                        "getAvatarDrawable " + params, url), "getAvatarDrawable " + params);
            }
            avatar.drawable = drawable;
            // loaded is true only when a real photo was drawn, so callers can tell the icon
            // fallback from a finished photo.
            avatar.loaded = fromPhoto;
            return avatar;
        }

        public int getType(){
            return type;
        }

        /**
         * Equality requires exactly the CatalogNode class and an equal key, matching hashCode.
         * This lets the HashSet in searchMinitels keep one hit when the same person is reached
         * through several sections.
         */
        @Override
        public boolean equals(Object o){
            if(this==o) return true;
            if(o!=null){
                Class<?> cls = o.getClass();
                if(CatalogNode.class==cls) return key.equals(((CatalogNode)o).key);
            }
            return false;
        }

        public int getSubtype(){
            return subtype;
        }

        @Override
        public int hashCode(){
            return key.hashCode();
        }

        // RETURN == 2 - данные актуальны на текущий час
        // RETURN == 1 - данные устарели
        // RETURN == 0 - нет данных
        // RETURN <0 - ключ не распознан
        public int resolveState(){
            if(!valid) return -1;
            int date = SqlQueries.CatalogElementInfos.loadLastDate(key,1);
            if(date<0) return 0;
            String str = SqlQueries.CatalogElementInfos.loadJson(key,1);
            if(!StringUtils.isEmpty(str) && parseProfile(str)>0){
                cacheDate = date;
                // A row stamped in the current hour gives 2; any other stamp gives 1.
                // loadStructure treats 0 and 1 as stale.
                return date==currentDateKey() ? 2 : 1;
            }
            return 0;
        }
    }


    /**
     * класс структуры списка верхнего уровня
     */
    public static class CatalogStructure {
        /**
         * Each list stays null when the cached structure has no entries of that kind, so every
         * reader checks for null first.
         */
        public ArrayList<CatalogNode> rootNodes;     // минители корневого уровня
        public ArrayList<CatalogNode> departments;     // отделы
        public ArrayList<CatalogNode> branches;     // ветки
        public ArrayList<CatalogNode> groups;     // группы

        /**
         * minitelKeys holds the root entries and every section member; sectionKeys holds the
         * department, branch and group keys. computeState passes their union to countMatches, and
         * loadStructure assigns all three sets.
         */
        private HashSet<String> minitelKeys=new HashSet<>();
        private HashSet<String> firedKeys=new HashSet<>();
        private HashSet<String> sectionKeys=new HashSet<>();

        /**
         * structureStatus is reset to -1 before anything else, so a structure with no keys leaves
         * it negative. Otherwise the union of all keys is checked, which makes every node in the
         * tree count toward the result. searchMinitels refuses to run while the stored value is
         * negative.
         */
        public int computeState(){
            UserCatalogUtils.structureStatus = -1;
            if (minitelKeys.size() == 0 && sectionKeys.size() == 0) {
                return -1;
            }

            HashSet<String> set = new HashSet<>();
            set.addAll(minitelKeys);
            set.addAll(sectionKeys);
            return UserCatalogUtils.structureStatus = countMatches(set);
        }

        // RETURN == 1 - все данные актуальны
        // RETURN == 0 - есть устаревшие данные
        // RETURN <0 - нет данных
        public int countMatches(Collection<String> set) {
            if (set == null || set.size() == 0) return -1;
            if (minitelKeys.size() == 0 && sectionKeys.size() == 0) {
                return -1;
            }
            int no_data_num = 0;
            int partial_data_num = 0;
            int data_num = 0;
            CatalogNode node = null;
            // The hour key is taken once, so every node in one pass is compared against the same
            // hour even if the clock rolls over during the walk.
            int sou = UserCatalogUtils.currentDateKey();

            if(rootNodes!=null) {
                for (int i = 0; i < rootNodes.size(); i++) {
                    node = rootNodes.get(i);
                    if (node == null) continue;
                    if (node.key == null) continue;
                    if (!set.contains(node.key)) continue;
                    if (node.resolveState()>0) {
                        partial_data_num++;
                        // запоминаем статус
                        node.fired = firedKeys.contains(node.key);
                        if (node.cacheDate == sou) data_num++;
                    } else no_data_num++;
                }
            }

            if(departments!=null) {
                for (int i = 0; i < departments.size(); i++) {
                    node = departments.get(i);
                    if (node != null && node.key != null && set.contains(node.key)) {
                        if (node.resolveState()>0) {
                            node.isDepartment = true;
                            partial_data_num++;
                            if (node.cacheDate == sou) data_num++;
                        } else no_data_num++;
                    }
                    // A section's members are visited even when the section key itself is not in
                    // set.
                    if (node.children == null || node.children.size() <= 0) continue;
                    // дочерние узлы
                    for (int j = 0; j < node.children.size(); j++) {
                        CatalogNode child = node.children.get(j);
                        if (child == null) continue;
                        if (child.key == null) continue;
                        if (!set.contains(child.key)) continue;
                        if (child.resolveState()>0) {
                            child.fired = firedKeys.contains(child.key);
                            partial_data_num++;
                            if (child.cacheDate == sou) data_num++;
                        } else no_data_num++;
                    }
                }
            }
            if(branches!=null) {
                for (int i = 0; i < branches.size(); i++) {
                    node = branches.get(i);
                    if (node != null && node.key != null && set.contains(node.key)) {
                        if (node.resolveState()>0) {
                            node.isBranch = true;
                            partial_data_num++;
                            if (node.cacheDate == sou) data_num++;
                        } else no_data_num++;
                    }
                    if (node.children == null || node.children.size() <= 0) continue;
                    // дочерние узлы
                    for (int j = 0; j < node.children.size(); j++) {
                        CatalogNode child = node.children.get(j);
                        if (child == null) continue;
                        if (child.key == null) continue;
                        if (!set.contains(child.key)) continue;
                        if (child.resolveState()>0) {
                            child.fired = firedKeys.contains(child.key);
                            partial_data_num++;
                            if (child.cacheDate == sou) data_num++;
                        } else no_data_num++;
                    }
                }
            }
            if(groups!=null) {
                for (int i = 0; i < groups.size(); i++) {
                    node = groups.get(i);
                    if (node != null && node.key != null && set.contains(node.key)) {
                        if (node.resolveState()>0) {
                            node.isGroup = true;
                            partial_data_num++;
                            if (node.cacheDate == sou) data_num++;
                        } else no_data_num++;
                    }
                    if (node.children == null || node.children.size() <= 0) continue;
                    // дочерние узлы
                    for (int j = 0; j < node.children.size(); j++) {
                        CatalogNode child = node.children.get(j);
                        if (child == null) continue;
                        if (child.key == null) continue;
                        if (!set.contains(child.key)) continue;
                        if (child.resolveState()>0) {
                            child.fired = firedKeys.contains(child.key);
                            partial_data_num++;
                            if (child.cacheDate == sou) data_num++;
                        } else no_data_num++;
                    }
                }
            }

            // Missing data takes precedence: a single node without data makes the result -1
            // however many nodes are current.
            if (no_data_num > 0) return -1;
            if (data_num == partial_data_num) return 1;
            return 0;
        }
    }


    /**
     * The tree all readers use. loadStructure replaces it only when the parsed cache has at least
     * one entry, and sets it to null when parsing throws.
     */
    public static CatalogStructure structure;
    /**
     * Last value from computeState: 1 means all current, 0 means some outdated, negative means
     * missing data or no keys.
     */
    public static int structureStatus = -1;
    // дата кэша загруженной структуры
    public static int structureDate = -1;

    /**
     * Result of the latest loadStructure call. StructureTask.onPostExecute and the event-188
     * handler compare against it to detect whether a reload changed anything.
     */
    public static int lastResult = -1;

    /**
     * Downloads the structure for one root key, normalizes it into a JSON object whose values are
     * all strings, and stores it as the kind-0 row. onPostExecute then reloads the tree and clears
     * structureTask, so the next loadStructure call may start another request.
     */
    public static class StructureTask extends BaseAsyncTask {

        private String rootKey;
        /**
         * Created lazily by parseResponse. It stays null when the response is rejected before that
         * point, which skips the save in doInBackground.
         */
        private JSONObject structureJson;

        public StructureTask(String _rootKey){
            rootKey = _rootKey;
        }

        /**
         * The URL template first has its session tokens replaced by SessionManager, then every
         * "__MINITEL__" is replaced with the key.
         */
        private String buildUrl(String key){
            String urls = SessionManager.replaceTemplateTokens(TalvovanUrls.catalogStructureUrl());
            return urls.replaceAll("__MINITEL__",key);
        }

        /**
         * Turns an object that maps section keys to arrays of member keys into JSON text whose
         * values are sorted, comma-joined member lists, with the keys inserted in sorted order.
         * {"b":["3","1"],"a":["2"]} becomes a then b with values "2" and "1,3". Anything that is
         * not a JSONObject, including null, yields "{}". Sorting makes identical content produce
         * identical text, which doInBackground relies on when it compares with the stored copy.
         */
        private String serializeSection(Object ch){
            JSONObject jobj = new JSONObject();
            try {
                if(ch!=null) {
                    if (ch instanceof JSONObject) {
                        ArrayList<String> keys = new ArrayList<>();
                        HashMap<String, String> kmap = new HashMap<>();
                        JSONObject jchh = (JSONObject) ch;
                        Iterator<String> keys_ = jchh.keys();
                        if (keys_ != null) {
                            while (keys_.hasNext()) {
                                String k1 = keys_.next();
                                if (k1 == null) continue;
                                keys.add(k1);
                                String sub1 = joinArray(JsonUtils.optObject(jchh, k1, null));
                                kmap.put(k1, sub1);
                            }
                        }
                        if (keys.size() > 0) {
                            Collections.sort(keys);
                            for (int i2 = 0; i2 < keys.size(); i2++) {
                                String k2 = keys.get(i2);
                                jobj.put(k2, kmap.get(k2));
                            }
                        }
                    }
                }
            } catch (Exception ignore){}
            // A put that throws is swallowed by the catch, so whatever was already added is still
            // returned.
            return jobj.toString();
        }

        /**
         * Keeps only the string elements of a JSONArray, sorts them lexicographically and joins
         * them with commas. ["7","3",5] gives "3,7" because the number is dropped, and ["10","9"]
         * gives "10,9". Null or any non-array input gives an empty string.
         */
        private String joinArray(Object ch){
            StringBuilder joined = new StringBuilder();
            if(ch!=null){
                if(ch instanceof JSONArray){
                    JSONArray chh = (JSONArray)ch;
                    ArrayList<String> keys = new ArrayList<>();
                    for(int i2=0;i2<chh.length();i2++){
                        try {
                            Object o = chh.get(i2);
                            if(o instanceof String) keys.add((String)o);
                        } catch (Exception ignore){}
                    }
                    if(keys.size()>0) Collections.sort(keys);
                    for(int i2=0;i2<keys.size();i2++) {
                        if (joined.length() > 0) joined.append(",");
                        joined.append(keys.get(i2));
                    }
                }
            }
            return joined.toString();
        }

        private void ensureJson(){
            if(structureJson==null) structureJson = new JSONObject();
        }

        /**
         * Accepts the response only when "result" ends with "ok" in any letter case, such as "OK"
         * or "Ok". It then stores the root and fired lists as joined strings and each of the three
         * section objects as serialized text, so the saved structure holds only string values.
         * loadStructure later splits these strings back apart.
         */
        private void parseResponse(String response){
            try {
                JSONObject jobj = new JSONObject(response);
                String result = JsonUtils.optString(jobj,"result",null);
                String sou="";
                // A missing or wrong result sets errorMessage and leaves structureJson as it was,
                // so doInBackground saves nothing.
                if(result==null || !result.toLowerCase().endsWith("ok")){
                    errorMessage = "Неправильный формат ответа";
                    sou = String.format("CatalogGetAllStructureTask parseResponse no/wrong result response=\"%s\"", StringUtils.orDefault(response,"(null)"));
                    AppLogger.logError("USERCATUTILS", sou);
                    return;
                }
                ensureJson();
                Object ch = JsonUtils.optObject(jobj,"root",null);
                sou = joinArray(ch);
                structureJson.put("root",sou);

                ch = JsonUtils.optObject(jobj,"fired",null);
                sou = joinArray(ch);
                structureJson.put("fired", sou);

                ch = JsonUtils.optObject(jobj,"departments",null);
                sou = serializeSection(ch);
                structureJson.put("departments", sou);

                ch = JsonUtils.optObject(jobj,"branches",null);
                sou = serializeSection(ch);
                structureJson.put("branches", sou);

                ch = JsonUtils.optObject(jobj,"groups",null);
                sou = serializeSection(ch);
                structureJson.put("groups", sou);
            } catch (Exception e) {
                errorMessage = "Ошибка формата ответа";
                AppLogger.logException(e);
                AppLogger.logErrorWithThrowable("USERCATUTILS","CatalogWebGetStructureTask parseResponse except",e);
            }
        }
        /**
         * Null means success so far. Every failure step sets it, and the save in doInBackground
         * runs only while it is still null.
         */
        private String errorMessage;
        @Override
        protected void onPreExecute(){
            errorMessage = null;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            String addr = buildUrl(rootKey);
            HttpURLConnection connection = null;
            try {
                URL url = new URL(addr);
                connection = (HttpURLConnection) url.openConnection();
                UserAgentHelper.setUserAgent(connection);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("charset", "utf-8");
                connection.setUseCaches(false);
                int rc = connection.getResponseCode();
                String sou="";
                if (rc != HttpURLConnection.HTTP_OK) {
                    errorMessage = "Ошибка запроса справочника";
                    sou = String.format("CatalogGetAllStructureTask>responseCode not ok=%d url=%s",rc, addr);
                    AppLogger.logError("USERCATUTILS",sou);
                    AppLogger.logResponseHeaders(connection);
                } else {
                    InputStream responseStream = connection.getInputStream();
                    String response = StringUtils.readAll(responseStream);
                    // The response stream is closed right after it is fully read.
                    responseStream.close();
                    if(response==null || response.length()==0){
                        errorMessage = "Нет ответа на запрос справочника";
                        sou = String.format("CatalogGetAllStructureTask>no response, url=%s",addr);
                        AppLogger.logError("USERCATUTILS",sou);
                        AppLogger.logResponseHeaders(connection);
                    } else {
                        parseResponse(response);
                    }
                }
                // Text equal to the stored kind-0 row only has its date moved to the current hour.
                // New or different text is saved with the current hour. Either way loadStructure
                // then sees a cache stamped in the current hour.
                if(errorMessage==null && structureJson!=null) {
                    sou = structureJson.toString();
                    String sou2 = SqlQueries.CatalogElementInfos.loadJson(rootKey,0);
                    boolean isChanged = true;
                    if(sou2!=null){
                        if(sou2.equals(sou)){
                            SqlQueries.CatalogElementInfos.saveLastDate(rootKey,0,currentDateKey());
                            isChanged = false;
                        }
                    }
                    if(isChanged){
                        SqlQueries.CatalogElementInfos.save(rootKey,0,sou, currentDateKey());
                    }
                }
            } catch (Exception e) {
                errorMessage = "Ошибка во время запроса справочника";
                AppLogger.logException(e);
                AppLogger.logErrorWithThrowable("USERCATUTILS","CatalogGetAllStructureTask doInBg except",e);
            } finally {
                if(connection!=null) connection.disconnect();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            int result2 = lastResult;
            if(loadStructure()!=result2) EventBus.post(187);
            structureTask = null;
        }

    }

    /**
     * Non-null while a structure request runs. loadStructure checks it to avoid starting a
     * duplicate request.
     */
    private static StructureTask structureTask;

    /**
     * Non-null while an info request runs. It is cleared in onPostExecute when nothing came back,
     * or later by the event-188 handler.
     */
    private static MinitelsInfoTask minitelsTask=null;
    /**
     * Created once and reused for every schedule call, so each call queues the same runnable
     * object.
     */
    private static Runnable scheduledRunnable = null;

    /**
     * Adds the keys to pendingMinitels and queues the shared runnable with a 1000 ms delay. A null
     * or empty collection returns before anything is queued. When the runnable fires, it starts a
     * task only if keys are pending and no task is running. The task copies the pending set at
     * construction, so keys added later wait for a following run.
     */
    public static void scheduleMinitelsFetch(Collection<String> _minitels){
        if(_minitels==null || _minitels.size()==0) return;
        synchronized (pendingMinitels){pendingMinitels.addAll(_minitels);}
        if(scheduledRunnable==null){
            scheduledRunnable = new Runnable(){
                @Override public void run(){
                    if(pendingMinitels.size()>0 && minitelsTask==null){
                        minitelsTask = new MinitelsInfoTask(structureKey, pendingMinitels);
                        minitelsTask.execute(new Void[0]);
                    }
                }
            };
        }
        WakeLockJobQueue.addDelayedJob(scheduledRunnable,1000);
    }

    /**
     * Fetches the profiles of a batch of keys in one request and stores each one as a kind-1 row,
     * sorting the keys into changed and unchanged sets. onPostExecute uses these sets to trim the
     * pending set.
     */
    public static class MinitelsInfoTask extends BaseAsyncTask {

        private String rootKey;
        private ArrayList<String> minitels;
        /**
         * Maps an entry key to the text of its profile object taken from the response's "infos".
         */
        private HashMap<String,String> infoMap=new HashMap<>();

        /**
         * changedKeys holds keys whose stored row was new or different; unchangedKeys holds keys
         * whose stored text matched and only had its date refreshed.
         */
        private HashSet<String> changedKeys = new HashSet<>();
        private HashSet<String> unchangedKeys = new HashSet<>();

        /**
         * The keys are copied into the task's own list, so later changes to the passed collection
         * do not affect this run.
         */
        public MinitelsInfoTask(String _rootKey, Collection<String> _minitels){
            rootKey = _rootKey;
            minitels = new ArrayList<>();
            if(_minitels!=null) minitels.addAll(_minitels);
        }

        /**
         * "__MINITEL__" is replaced with the root key only when GroupSeeder.isRvsBrand() returns
         * true. "__MINITELS_TO_GET__" always receives the comma-joined key list.
         */
        private String buildUrl(String list){
            String urls = SessionManager.replaceTemplateTokens(TalvovanUrls.catalogMinitelInfoUrl());
            if(GroupSeeder.isRvsBrand()) urls=urls.replaceAll("__MINITEL__",rootKey);
            return urls.replaceAll("__MINITELS_TO_GET__",list);
        }

        /**
         * Requires a "result" ending in "ok" and an "infos" object. Each value that is itself an
         * object is stored as text under its key, and other values are skipped, so
         * {"5":{"name":"x"},"6":1} adds only "5". An exception sets errorMessage without logging.
         */
        private void parseResponse(String response){
            try {
                JSONObject jobj = new JSONObject(response);
                String result = JsonUtils.optString(jobj,"result",null);
                String sou="";
                if(result==null || !result.toLowerCase().endsWith("ok")){
                    errorMessage = "Неправильный формат ответа";
                    sou = String.format("CatalogGetMinitelsInfoTask parseResponse no/wrong result response=\"%s\"", StringUtils.orDefault(response,"(null)"));
                    AppLogger.logError("USERCATUTILS", sou);
                    return;
                }

                JSONObject inf = JsonUtils.optJsonObject(jobj,"infos",null);
                if(inf==null){
                    errorMessage = "Неправильный формат ответа";
                    sou = String.format("CatalogGetMinitelsInfoTask parseResponse no infos response=\"%s\"", StringUtils.orDefault(response,"(null)"));
                    AppLogger.logError("USERCATUTILS", sou);
                    return;
                }
                Iterator<String> keys_ = inf.keys();
                if(keys_!=null){
                    while(keys_.hasNext()){
                        String k2 = keys_.next();
                        if(k2==null) continue;
                        JSONObject inf2 = JsonUtils.optJsonObject(inf,k2,null);
                        if(inf2==null) continue;
                        String str = inf2.toString();
                        infoMap.put(k2,str);
                    }
                }
            } catch (Exception e) {
                errorMessage = "Неправильный формат ответа";
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if(minitels.size()==0){
                errorMessage = "Минителы не заданы";
                return null;
            }
            StringBuilder sb = new StringBuilder();
            for(int i=0;i<minitels.size();i++){
                String str = minitels.get(i);
                if(StringUtils.isEmpty(str)) continue;
                if(sb.length()>0) sb.append(",");
                sb.append(str);
            }
            String keys = sb.toString();
            if(keys.length()==0){
                errorMessage = "Минителы не заданы";
                return null;
            }
            String addr = buildUrl(keys);
            String sou;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(addr);
                connection = (HttpURLConnection) url.openConnection();
                UserAgentHelper.setUserAgent(connection);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("charset", "utf-8");
                connection.setUseCaches(false);
                int rc = connection.getResponseCode();
                if (rc != HttpURLConnection.HTTP_OK) {
                    errorMessage = "Ошибка запроса минителов";
                    sou = String.format("CatalogGetMinitelsInfoTask>responseCode not ok=%d url=%s",rc, addr);
                    AppLogger.logError("USERCATUTILS",sou);
                    AppLogger.logResponseHeaders(connection);
                } else {
                    InputStream responseStream = connection.getInputStream();
                    String response = StringUtils.readAll(responseStream);
                    responseStream.close();
                    if(response==null || response.length()==0){
                        errorMessage = "Нет ответа на запрос минителов";
                        sou = String.format("CatalogGetMinitelsInfoTask>no response, url=%s",addr);
                        AppLogger.logError("USERCATUTILS",sou);
                        AppLogger.logResponseHeaders(connection);
                    } else {
                        parseResponse(response);
                    }
                }
                // Each returned profile is compared with its stored kind-1 row. A missing row is
                // saved and marked changed, equal text only gets its date moved to the current
                // hour, and different text is overwritten, all stamped with the current hour.
                if(errorMessage==null){
                    for (Map.Entry<String, String> entry : infoMap.entrySet()) {
                        if(entry==null) continue;
                        String k2 = entry.getKey();
                        if(k2==null) continue;
                        String str = entry.getValue();
                        if(str==null) continue;

                        String mem = SqlQueries.CatalogElementInfos.loadJson(k2,1);
                        if(mem==null){
                            SqlQueries.CatalogElementInfos.save(k2,1,str, currentDateKey());
                            changedKeys.add(k2);
                        } else if (mem != null) {
                            if(mem.equals(str)){
                                SqlQueries.CatalogElementInfos.saveLastDate(k2,1,currentDateKey());
                                unchangedKeys.add(k2);
                            } else {
                                SqlQueries.CatalogElementInfos.save(k2,1,str, currentDateKey());
                                changedKeys.add(k2);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                errorMessage = "Ошибка во время запроса минителов";
                AppLogger.logException(e);
                sou = String.format("CatalogGetMinitelsInfoTask doInBg except");
                AppLogger.logErrorWithThrowable("USERCATUTILS",sou,e);
            } finally {
                if(connection!=null) connection.disconnect();
            }
            return null;
        }
        private String errorMessage;
        @Override
        protected void onPreExecute(){
            errorMessage = null;
        }

        @Override
        protected void onPostExecute(Void result) {
            ArrayList<String> actually_changed_keys = new ArrayList<>();
            boolean isData = changedKeys.size()>0 || unchangedKeys.size()>0;
            if(errorMessage==null && isData){
                actually_changed_keys.addAll(changedKeys);
                pendingMinitels.removeAll(changedKeys);
                pendingMinitels.removeAll(unchangedKeys);
            }
            if(isData) EventBus.clearRunnablesAndPost(188,false);
            else minitelsTask = null;
        }

    }

    // минители, ожидающие загрузки информации
    private static HashSet<String> pendingMinitels=new HashSet<>();

    static {
        // Registered once when the class loads. The handler first frees minitelsTask, then either
        // schedules the keys still pending or reloads the structure. A reload with an unchanged
        // result posts 188 again. A changed result posts 187, but only when it is non-negative.
        EventBus.addPending(188, new Runnable() {
            @Override public void run() {
                minitelsTask = null;
                if (pendingMinitels.size() > 0) scheduleMinitelsFetch(pendingMinitels);
                else {
                    int preResult = lastResult;
                    int result = loadStructure();
                    if(result==preResult) EventBus.post(188);
                    else {
                        if (result >= 0) EventBus.post(187);
                    }
                }
            }
        });
    }

    /**
     * Does nothing when the node's profile is already stamped in the current hour. Otherwise it
     * reads the stored row's date. A row dated after 0 is parsed into the node and its date copied
     * to cacheDate, and a fetch is scheduled unless that stored date is the current hour. For
     * example, a stale node whose stored row is from this hour is only refreshed from the
     * database, while a missing row leads straight to a fetch.
     */
    public static void refreshNode(UserCatalogUtils.CatalogNode mn){
        if(mn==null) return;
        if(mn.cacheDate==UserCatalogUtils.currentDateKey()) return;

        int old_cache_date = SqlQueries.CatalogElementInfos.loadLastDate(mn.key,1);
        boolean need_feth = true;
        if(old_cache_date>=0 && old_cache_date==UserCatalogUtils.currentDateKey()) need_feth = false;

        if(old_cache_date>0) {
            String old_str = SqlQueries.CatalogElementInfos.loadJson(mn.key, 1);
            if(old_str!=null) mn.parseProfile(old_str);
            mn.cacheDate = old_cache_date;
        }
        if(need_feth){
            ArrayList<String> miks = new ArrayList<>();
            miks.add(mn.key);
            UserCatalogUtils.scheduleMinitelsFetch(miks);
        }
    }

    /**
     * Null nodes sort last, and nodes with a name1 come before those without. Two nameless nodes
     * are ordered by their keys read as integers, with -1 when a key does not parse, so keys "3"
     * and "12" order 3 before 12. Named nodes use String.compareTo on name1, which is
     * case-sensitive.
     */
    public static final class NodeComparator implements Comparator<CatalogNode> {
        @Override
        public int compare(CatalogNode m, CatalogNode mm) {
            if(m==null && mm==null) return 0;
            else if(mm==null) return -1;
            else if(m==null) return 1;

            if(StringUtils.isEmpty(m.name1) && StringUtils.isEmpty(mm.name1)) return StringUtils.parseIntOr(m.key,-1)-StringUtils.parseIntOr(mm.key,-1);
            if(StringUtils.isEmpty(m.name1)) return 1;
            if(StringUtils.isEmpty(mm.name1)) return -1;
            return m.name1.compareTo(mm.name1);
        }
    }

    // null - нет структуры или начальный индекс за пределами найденного
    // пустой список - пустая строка поиска
    public static ArrayList<Row> searchMinitels(String searchString, int startIndex, int limit){
        // Searching needs a loaded structure with a non-negative status and a positive limit; a
        // negative startIndex is treated as 0.
        if(structure==null || structureStatus<0 || limit<=0) return null;
        if(startIndex<0) startIndex = 0;
        ArrayList<Row> rows = new ArrayList<>();
        if(StringUtils.isEmpty(searchString)) return rows;
        // A HashSet collects the matches from every list, so a person who is a member of several
        // sections counts once toward paging.
        HashSet<CatalogNode> nodes = new HashSet<>();
        if(structure.rootNodes!=null) {
            for (int i1 = 0; i1 < structure.rootNodes.size(); i1++)
                collectMatches(structure.rootNodes.get(i1), searchString, nodes);
        }
        if(structure.departments!=null) {
            for (int i1 = 0; i1 < structure.departments.size(); i1++)
                collectMatches(structure.departments.get(i1), searchString, nodes);
        }
        if(structure.branches!=null) {
            for (int i1 = 0; i1 < structure.branches.size(); i1++)
                collectMatches(structure.branches.get(i1), searchString, nodes);
        }
        if(structure.groups!=null) {
            for (int i1 = 0; i1 < structure.groups.size(); i1++)
                collectMatches(structure.groups.get(i1), searchString, nodes);
        }
        // startIndex is checked against the number of unique matches, so asking past the end
        // returns null rather than an empty list.
        if(startIndex>=nodes.size()) return null;
        ArrayList<CatalogNode> filtered = new ArrayList<>();
        filtered.addAll(nodes);
        Collections.sort(filtered, new NodeComparator());
        // A "more" row is appended only when matches remain after this page, and its offset is
        // the start of the next page. For example, 25 matches with startIndex 0 and limit 20 give
        // 20 rows and a "more" row with offset 20.
        boolean lower_board_exist = startIndex+limit<filtered.size();
        // The page holds at most limit rows: 25 matches with startIndex 20 and limit 20 give 5
        // rows and no "more" row, because 40 is not below 25.
        int maxi = Math.min(limit,filtered.size()-startIndex);
        for(int i1 =startIndex; i1 <startIndex+maxi; i1++){
            CatalogNode mn = filtered.get(i1);
            if(mn==null) continue;
            // Each Row receives name1, name2, photoUrl, subtype and type in that order, together
            // with the search text.
            Row ur = new Row(false,false,mn.name1,mn.name2,mn.photoUrl,mn.getSubtype(),mn.getType(),-100,-1,searchString);
            ur.isCatalogItem = true;
            ur.searchText = searchString;
            ur.isFired = mn.fired;
            ur.iconName = mn.getDefaultIcon();
            rows.add(ur);
        }
        if(lower_board_exist){
            Row row = new Row(false,false,"","","",-1,-1,-100,-1,searchString);
            row.isMore = true;
            row.offset = startIndex+rows.size();
            row.isCatalogItem = true;
            rows.add(row);
        }
        return rows;
    }

    /**
     * Depth-first walk. A person node is tested against its key, name, name0 and name1 after
     * lowercasing those fields, and its children are not visited; any other node only recurses
     * into its children. "More" placeholders are skipped, and an empty search string stops the
     * walk at once.
     */
    public static void collectMatches(CatalogNode node, String searchString, HashSet<CatalogNode> found){
        if(node==null || StringUtils.isEmpty(searchString)) return;
        if(node.isMore) return;
        if(node.isPerson){
            if(node.key.toLowerCase().contains(searchString) || node.name.toLowerCase().contains(searchString)
                    || node.name0.toLowerCase().contains(searchString) || node.name1.toLowerCase().contains(searchString)) {
                found.add(node);
            }
            return;
        }
        if(node.children==null) return;
        for(int i1=0;i1<node.children.size();i1++) collectMatches(node.children.get(i1),searchString,found);
    }

    // страница узлов; при наличии продолжения в конец добавляется узел "ещё"
    public static ArrayList<CatalogNode> pageNodes(int startIndex, int limit, int mainLimit, boolean isRoot, boolean isSections, CatalogNode parentNode) {
        ArrayList<CatalogNode> result = null;

        if(structure==null || limit<=0) return result;
        int added = 0;
        CatalogNode plac;
        if(isSections){
            ArrayList<CatalogNode> lists = new ArrayList<>();
            if(structure.departments!=null) lists.addAll(structure.departments);
            if(structure.branches!=null) lists.addAll(structure.branches);
            if(structure.groups!=null) lists.addAll(structure.groups);
            if(lists.size()==0) return null;
            for(int i1 = startIndex;i1<lists.size() && limit>0;i1++) {
                CatalogNode mn2 = lists.get(i1);
                if (mn2 == null) continue;
                if(result==null) result = new ArrayList<>();
                // Each section is returned as a fresh copy with its profile reloaded and its flags
                // copied, so attaching a one-page children list does not cut down the structure's
                // own member list.
                CatalogNode mn = new CatalogNode();
                mn.parseKey(mn2.key);
                mn.resolveState();
                mn.isDepartment = mn2.isDepartment;
                mn.isBranch = mn2.isBranch;
                mn.isGroup = mn2.isGroup;
                // A section's members come in pages of 8, unless the whole list fits in 10. A
                // section with 10 members shows all of them, while one with 11 shows 8 plus a
                // "more" node whose nextIndex is 8 and whose parent is the original section, so
                // the next page reads from the full list.
                ArrayList<CatalogNode> kids = pageNodes(0, 8, 10, false, false, mn2);
                if(kids!=null) {
                    mn.children.clear();
                    mn.children.addAll(kids);
                }
                result.add(mn);
                added++;
                limit--;
            }
            int next = added+startIndex;
            if(next>=lists.size()) return result;
            plac = new CatalogNode();
            plac.isMore = true;
            plac.nextIndex = next;
            // The sections placeholder carries isGroup, while the root and member placeholders
            // carry isPerson.
            plac.isGroup = true;
        } else if (isRoot) {
            if(structure.rootNodes==null || structure.rootNodes.size()==0) return null;
            // On the first page, a list no longer than mainLimit is returned whole by raising
            // limit to mainLimit + 1, which avoids a "more" row for short lists. With limit 6 and
            // mainLimit 10, 9 root nodes are all returned, while 12 give 6 nodes plus a "more"
            // node with nextIndex 6.
            if (mainLimit > 0 && startIndex == 0 && structure.rootNodes.size() <= mainLimit)
                limit = mainLimit + 1;
            CatalogNode mn2 = null;
            for(int i1=startIndex;i1<structure.rootNodes.size() && limit>0;i1++,limit--){
                if(result==null) result = new ArrayList<>();
                mn2 = structure.rootNodes.get(i1);
                result.add(mn2);
                added++;
            }
            int next = added+startIndex;
            if (next >= structure.rootNodes.size()) return result;
            plac = new CatalogNode();
            plac.isMore = true;
            plac.isPerson = true;
            // The root placeholder takes the parent of the last node added, which loadStructure
            // sets to the single node shared by all root entries.
            if(mn2!=null)  plac.parent = mn2.parent;
            plac.nextIndex = next;
        } else {
            if (parentNode == null) return result;
            if (parentNode.children == null || parentNode.children.size() == 0) return result;
            // Same short-list rule as in root mode, applied to the parent's members.
            if (mainLimit > 0 && startIndex == 0 && parentNode.children.size() <= mainLimit)
                limit = mainLimit + 1;
            for (int i1 = startIndex; i1 < parentNode.children.size() && limit > 0; i1++) {
                CatalogNode mn2 = parentNode.children.get(i1);
                if (mn2 == null) continue;
                if (result == null) result = new ArrayList<>();
                result.add(mn2);
                added++;
                limit--;
            }
            int next = added+startIndex;
            if (next >= parentNode.children.size()) return result;
            plac = new CatalogNode();
            plac.isMore = true;
            plac.isPerson = true;
            plac.nextIndex = next;
            plac.parent = parentNode;
        }
        result.add(plac);
        return result;
    }

    /**
     * Builds the top-level list. The first element is the owner node: the parent of the first root
     * entry, or a fresh node for structureKey, with its children replaced by the first root page
     * (6 per page, whole list up to 10). Up to 15 section nodes follow, plus a "more" node when
     * more sections exist. With no root page at all, the owner stays null and the list starts with
     * a null element.
     */
    public static ArrayList<CatalogNode> buildNodeList() {
        CatalogNode mn = null;
        if(structure==null) return null;
        ArrayList<CatalogNode> result = pageNodes(0, 6, 10, true, false, null);
        if(result!=null){
            if(result.size()>0) mn = result.get(0).parent;
            if(mn==null) {
                mn = new CatalogNode();
                mn.parseKey(structureKey);
                mn.resolveState();
            }
            // This replaces the children of the parent node shared by all root entries, so only
            // the current first page stays attached to it.
            mn.children.clear();
            mn.children.addAll(result);
        }
        ArrayList<CatalogNode> result2 = pageNodes(0,15,-1,false,true,null);
        result = new ArrayList<>();
        result.add(mn);
        if(result2!=null)  result.addAll(result2);
        return result;
    }


    /**
     * Concatenates the year, zero-based month, day of month and 24-hour hour as decimal digits
     * without padding, then parses the result as an int, passing -1 as the fallback. Stored rows
     * carry this value, and the code only compares these keys for equality to decide whether data
     * was written in the current hour.
     */
    public static int currentDateKey(){
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        int yyyy = cal.get(Calendar.YEAR);
        int mm = cal.get(Calendar.MONTH);
        int dd = cal.get(Calendar.DAY_OF_MONTH);
        int hh = cal.get(Calendar.HOUR_OF_DAY);
        String key = String.format("%d%d%d%d",yyyy,mm,dd,hh);
        return StringUtils.parseIntOr(key,-1);
    }

    // RETURN: результат computeState() или -1, если структуры нет
    public static int loadStructure(){
        // Fast path: a structure loaded from this hour's cache and fully current returns 1 without
        // reading the database.
        if(structure!=null && structureDate==currentDateKey() && structureStatus>0){
            lastResult = 1;
            return 1;
        }
        int cacheDate = SqlQueries.CatalogElementInfos.loadLastDate(structureKey,0);
        // ключи, информацию по которым нужно обновить
        HashSet<String> staleKeys = new HashSet<>();
        boolean needFetch;
        if(cacheDate>=0){
            int loadedDate = structureDate;
            // The network is skipped only when the cache is stamped in the current hour and the
            // in-memory structure is either not loaded (date 0 or less) or came from that same
            // cache. A cache stamped in an earlier hour, or no cache row at all, triggers a fetch.
            needFetch = !((loadedDate<=0 || loadedDate==cacheDate) && cacheDate==currentDateKey());
        } else {
            needFetch = true;
        }
        int result = -1;
        // Only a cache date above 0 is read; otherwise result stays -1 and only the fetch
        // decisions below apply.
        if(cacheDate>0){
            String json = SqlQueries.CatalogElementInfos.loadJson(structureKey,0);
            if(!StringUtils.isEmpty(json)){
                try {
                    JSONObject jobj = new JSONObject(json);
                    HashSet<String> minitelKeys = new HashSet<>();
                    HashSet<String> sectionKeys = new HashSet<>();
                    // The fired list is one comma-joined string of keys; only keys that pass
                    // isValidKey are kept.
                    String sou = JsonUtils.optString(jobj,"fired",null);
                    HashSet<String> firedKeys = new HashSet<>();
                    if(sou!=null){
                        String[] ssj = sou.split(",");
                        for (int ji = 0; ji < ssj.length; ji++) {
                            String sou2 = ssj[ji];
                            if(CatalogNode.isValidKey(sou2)) firedKeys.add(sou2);
                        }
                    }
                    // минители, входящие в отделы, ветки и группы
                    HashSet<String> childKeys = new HashSet<>();

                    JSONObject departmentsJson = null;
                    try {
                        // If reading or parsing the section text throws, the exception is
                        // swallowed, departmentsJson stays null and the section kind is skipped.
                        departmentsJson = new JSONObject(JsonUtils.optString(jobj,"departments",null));
                    } catch (Exception ignore){}
                    ArrayList<CatalogNode> departments = null;
                    if(departmentsJson!=null){
                        Iterator<String> keys_ = departmentsJson.keys();
                        if(keys_!=null){
                            while(keys_.hasNext()){
                                String k1 = keys_.next();
                                if(StringUtils.isEmpty(k1)) continue;
                                CatalogNode pn = new CatalogNode();
                                pn.parseKey(k1);
                                if(!pn.valid) continue;
                                int state = pn.resolveState();
                                // Any key whose stored profile is missing (0) or from an earlier
                                // hour (1) is queued for a refresh; unrecognized keys (-1) are
                                // not.
                                if(state>=0 && state!=2) staleKeys.add(k1);
                                pn.isDepartment = true;
                                String members = JsonUtils.optString(departmentsJson,k1,null);
                                ArrayList<CatalogNode> ch = new ArrayList<>();
                                if(members!=null){
                                    // Member lists are comma-joined strings as written by
                                    // serializeSection; empty or unrecognized member keys are
                                    // dropped.
                                    String[] ssj = members.split(",");
                                    for (int ji = 0; ji < ssj.length; ji++) {
                                        String k2 = ssj[ji];
                                        if(StringUtils.isEmpty(k2)) continue;
                                        CatalogNode cn = new CatalogNode();
                                        cn.parseKey(k2);
                                        if(!cn.valid) continue;
                                        childKeys.add(k2);
                                        int childState = cn.resolveState();
                                        if(childState>=0 && childState!=2) staleKeys.add(k2);
                                        cn.parent = pn;
                                        cn.fired = firedKeys.contains(k2);
                                        ch.add(cn);
                                        // Members feed minitelKeys and the section key feeds
                                        // sectionKeys; computeState later checks both sets.
                                        minitelKeys.add(k2);
                                    }
                                }
                                pn.children = ch;
                                if(departments==null) departments = new ArrayList<>();
                                departments.add(pn);
                                sectionKeys.add(k1);
                            }
                        }
                    }

                    JSONObject branchesJson = null;
                    try {
                        // Branches are parsed exactly like departments, but their section nodes
                        // are flagged isBranch.
                        branchesJson = new JSONObject(JsonUtils.optString(jobj,"branches",null));
                    } catch (Exception ignore){}
                    ArrayList<CatalogNode> branches = null;
                    if(branchesJson!=null){
                        Iterator<String> keys_ = branchesJson.keys();
                        if(keys_!=null){
                            while(keys_.hasNext()){
                                String k1 = keys_.next();
                                if(StringUtils.isEmpty(k1)) continue;
                                CatalogNode pn = new CatalogNode();
                                pn.parseKey(k1);
                                if(!pn.valid) continue;
                                int state = pn.resolveState();
                                if(state>=0 && state!=2) staleKeys.add(k1);
                                pn.isBranch = true;
                                String members = JsonUtils.optString(branchesJson,k1,null);
                                ArrayList<CatalogNode> ch = new ArrayList<>();
                                if(members!=null){
                                    String[] ssj = members.split(",");
                                    for (int ji = 0; ji < ssj.length; ji++) {
                                        String k2 = ssj[ji];
                                        if(StringUtils.isEmpty(k2)) continue;
                                        CatalogNode cn = new CatalogNode();
                                        cn.parseKey(k2);
                                        if(!cn.valid) continue;
                                        childKeys.add(k2);
                                        int childState = cn.resolveState();
                                        if(childState>=0 && childState!=2) staleKeys.add(k2);
                                        cn.parent = pn;
                                        cn.fired = firedKeys.contains(k2);
                                        ch.add(cn);
                                        minitelKeys.add(k2);
                                    }
                                }
                                pn.children = ch;
                                if(branches==null) branches = new ArrayList<>();
                                branches.add(pn);
                                sectionKeys.add(k1);
                            }
                        }
                    }

                    JSONObject groupsJson = null;
                    try {
                        // Groups are parsed the same way as well, with the isGroup flag.
                        groupsJson = new JSONObject(JsonUtils.optString(jobj,"groups",null));
                    } catch (Exception ignore){}
                    ArrayList<CatalogNode> groups = null;
                    if(groupsJson!=null){
                        Iterator<String> keys_ = groupsJson.keys();
                        if(keys_!=null){
                            while(keys_.hasNext()){
                                String k1 = keys_.next();
                                if(StringUtils.isEmpty(k1)) continue;
                                CatalogNode pn = new CatalogNode();
                                pn.parseKey(k1);
                                if(!pn.valid) continue;
                                int state = pn.resolveState();
                                if(state>=0 && state!=2) staleKeys.add(k1);
                                pn.isGroup = true;
                                String members = JsonUtils.optString(groupsJson,k1,null);
                                ArrayList<CatalogNode> ch = new ArrayList<>();
                                if(members!=null){
                                    String[] ssj = members.split(",");
                                    for (int ji = 0; ji < ssj.length; ji++) {
                                        String k2 = ssj[ji];
                                        if(StringUtils.isEmpty(k2)) continue;
                                        CatalogNode cn = new CatalogNode();
                                        cn.parseKey(k2);
                                        if(!cn.valid) continue;
                                        childKeys.add(k2);
                                        int childState = cn.resolveState();
                                        if(childState>=0 && childState!=2) staleKeys.add(k2);
                                        cn.parent = pn;
                                        cn.fired = firedKeys.contains(k2);
                                        ch.add(cn);
                                        minitelKeys.add(k2);
                                    }
                                }
                                pn.children = ch;
                                if(groups==null) groups = new ArrayList<>();
                                groups.add(pn);
                                sectionKeys.add(k1);
                            }
                        }
                    }

                    // минители корневого уровня, не входящие в разделы
                    sou = JsonUtils.optString(jobj,"root",null);
                    ArrayList<CatalogNode> rootNodes = null;
                    if(sou!=null){
                        String[] ssj = sou.split(",");
                        // One node for structureKey, created on the first valid root entry,
                        // becomes the shared parent of every root entry; its own freshness is
                        // checked once, when it is created.
                        CatalogNode rootParent = null;
                        for (int ji = 0; ji < ssj.length; ji++) {
                            String sou2 = ssj[ji];
                            if(StringUtils.isEmpty(sou2) || childKeys.contains(sou2)) continue;
                            CatalogNode pn = new CatalogNode();
                            pn.parseKey(sou2);
                            if(!pn.valid) continue;
                            int state = pn.resolveState();
                            if(state>=0 && state!=2) staleKeys.add(sou2);
                            pn.isPerson = true;
                            if(rootParent==null){
                                rootParent = new CatalogNode();
                                rootParent.parseKey(structureKey);
                                if(rootParent.valid){
                                    int parentState = rootParent.resolveState();
                                    if(parentState>=0 && parentState!=2) staleKeys.add(structureKey);
                                }
                            }
                            pn.parent = rootParent;
                            if(rootNodes==null) rootNodes = new ArrayList<>();
                            rootNodes.add(pn);
                            minitelKeys.add(sou2);
                        }
                    }
                    // The owner's freshness check is repeated here; since staleKeys is a set,
                    // structureKey is queued only once.
                    if(rootNodes!=null && rootNodes.size()>0){
                        CatalogNode owner = new CatalogNode();
                        owner.parseKey(structureKey);
                        if(owner.valid){
                            int ownerState = owner.resolveState();
                            if(ownerState>=0 && ownerState!=2) staleKeys.add(structureKey);
                        }
                    }

                    boolean hasData = (rootNodes!=null && rootNodes.size()>0)
                            || (departments!=null && departments.size()>0)
                            || (branches!=null && branches.size()>0)
                            || (groups!=null && groups.size()>0);
                    // The structure is replaced only when at least one list has entries; otherwise
                    // the previous structure stays in place and result stays -1.
                    if(hasData){
                        structure = new CatalogStructure();
                        structure.rootNodes = rootNodes;
                        structure.firedKeys = firedKeys;
                        structure.departments = departments;
                        structure.branches = branches;
                        structure.groups = groups;
                        structure.minitelKeys = minitelKeys;
                        structure.sectionKeys = sectionKeys;
                        // Recording the cache date lets the fast path and the needFetch test
                        // recognize this structure on later calls.
                        structureDate = cacheDate;
                        // computeState sets structureStatus, which searchMinitels requires to be
                        // non-negative. It runs before the sorts, and its counts do not depend on
                        // list order.
                        result = structure.computeState();
                        // Every list and every section's members are sorted with NodeComparator,
                        // so pageNodes and buildNodeList page through them in name order.
                        if(structure.rootNodes!=null) Collections.sort(structure.rootNodes, new NodeComparator());
                        if(structure.departments!=null){
                            Collections.sort(structure.departments, new NodeComparator());
                            for(int i=0;i<structure.departments.size();i++){
                                CatalogNode pn = structure.departments.get(i);
                                if(pn!=null && pn.children!=null) Collections.sort(pn.children, new NodeComparator());
                            }
                        }
                        if(structure.branches!=null){
                            Collections.sort(structure.branches, new NodeComparator());
                            for(int i=0;i<structure.branches.size();i++){
                                CatalogNode pn = structure.branches.get(i);
                                if(pn!=null && pn.children!=null) Collections.sort(pn.children, new NodeComparator());
                            }
                        }
                        if(structure.groups!=null){
                            Collections.sort(structure.groups, new NodeComparator());
                            for(int i=0;i<structure.groups.size();i++){
                                CatalogNode pn = structure.groups.get(i);
                                if(pn!=null && pn.children!=null) Collections.sort(pn.children, new NodeComparator());
                            }
                        }
                    }
                } catch (Exception e) {
                    AppLogger.logException(e);
                    AppLogger.logError("USERCATUTILS", String.format("error parsing structure json msg=%s", e.getMessage()));
                    // A failure anywhere in parsing drops the in-memory structure, so readers see
                    // null rather than a half-built tree.
                    structure = null;
                    result = -1;
                }
            }
        }
        // A request is started only when no StructureTask is running.
        if(needFetch && structureTask==null){
            (structureTask = new StructureTask(structureKey)).execute(new Void[0]);
        }
        // Stale keys are handed over on every call, even when no structure was built; an empty set
        // returns at once inside scheduleMinitelsFetch.
        scheduleMinitelsFetch(staleKeys);
        // Stored so that StructureTask.onPostExecute and the event-188 handler can tell whether
        // the next reload changed the outcome.
        lastResult = result;
        return result;
    }

}
