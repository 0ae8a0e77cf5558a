/*
 * Wraps one SQLite database in a process-wide singleton and exposes static helpers for raw
 * queries, single-value reads, inserts, replaces, updates, deletes and schema checks. Each static
 * helper reaches the database through getReadableDb or getWritableDb. Those two build the
 * singleton from the application context when it is absent, and drop it when the opened database
 * turns out null or closed. A nested Params class keeps name/value settings in a PARAMS table
 * created on first use. The owner-tracking methods store the current user and org ids there, so
 * the data can be wiped when a different owner signs in. Schema creation and upgrades run named
 * SQL scripts, and element lookups read tagged content from the ELEMENTS table to drive URL
 * rewriting.
 */
package ru.talvovan.app_288000059642.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import ru.talvovan.app_288000059642.ApplicationCustom;
import ru.talvovan.app_288000059642.appinfo.OnlineTable;
import ru.talvovan.app_288000059642.bbcode.TagParser;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.marks.FontSettingsController;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.PrefsCache;

public class DbHelper extends SQLiteOpenHelper {
    /**
     * Gates the verbose SQL logging in the query and exec helpers; while it is false, successful
     * statements are not logged.
     */
    private static boolean debug = false;
    /**
     * Shared helper behind every static method; set lazily by getReadableDb/getWritableDb and
     * reset to null there when the database comes back null or closed.
     */
    private static DbHelper instance;

    /**
     * Passed to SQLiteOpenHelper and reused by describeState to locate the file on disk, so both
     * see the same name.
     */
    private static String databaseName() {
        return String.format("%s%s", "rvsdb", "vendor");
    }

    protected Context context = null;

    /**
     * Private, so instances come only from the lazy builders; 60 is the schema version that
     * onUpgrade compares oldVersion against.
     */
    private DbHelper(Context context) {
        super(context, databaseName(), null, 60);
        this.context = context;
    }

    /**
     * Replaces every NUL character with '?' and logs the first position; null and empty input come
     * back unchanged. Example: "a\0b" gives "a?b" with pos=1. SQL text and PARAMS names and values
     * pass through here before reaching SQLite.
     */
    public static String stripZeroChars(String input) {
        String output = input;
        if (input != null && input.length() != 0) {
            final int pos = input.indexOf((char) 0);
            if (pos >= 0) {
                AppLogger.logError("DB", String.format("!!!ZERO_SYMBOL_DETECTED pos=%d str=%s", pos, input));
                output = input.replace((char) 0, '?');
            }
        }
        return output;
    }

    /**
     * Finds an element of category 7 with state 0 whose content holds the code wrapped as
     * ">code<", and returns that content. When nothing matches or the query fails, getOneString
     * yields "".
     */
    public static String getElementContent(String code){
        final QueryBuilder builder = new QueryBuilder("ELEMENTS");
        builder.conditions.put("EL_CAT_ID", 7);  
        builder.whereLike("EL_CONTENT", ">"+code+"<", true);         
        builder.conditions.put("EL_STATE", 0);  
        return DbHelper.getOneString(builder.buildSelect("EL_CONTENT"), "");
    }

    /**
     * Same filter as getElementContent but reads EL_DATE, giving -1 when no row is found or the
     * query fails.
     */
    public static int getElementDate(String code){
        final QueryBuilder builder = new QueryBuilder("ELEMENTS");
        builder.conditions.put("EL_CAT_ID", 7);  
        builder.whereLike("EL_CONTENT", ">"+code+"<", true);         
        builder.conditions.put("EL_STATE", 0);  
        return DbHelper.getOneInt(builder.buildSelect("EL_DATE"), -1);
    }

    /**
     * Reads one named parameter out of the element content found for the code, falling back to def
     * when the element or parameter is absent.
     */
    public static String getRealtyParam(String code, String param, String def) {    	
    	return TagParser.getValue(getElementContent(code), param, def);
    }

    /**
     * Routes a link through a redirect template taken from the REALTY_URLS element when the link
     * matches the configured host pattern. Links holding the ignore pattern, and links that do not
     * match, are returned as given.
     */
    public static String rewriteRealtyUrl(String info) {
    	String pattern = getRealtyParam("REALTY_URLS", "bizonpattern", "vendor.example");
    	String redirectUrl = getRealtyParam("REALTY_URLS", "bizonurl", "https://link.vendor.example/registry/?module=redirect&user_id=__ID__&session_id=__SESSION_ID__&area=vendor");
    	final String ignorePattern = getRealtyParam("REALTY_URLS",  "ignore_file_talvovan_pattern", "cdn.communicator.vendor.example"); 
    	// An empty ignore pattern disables this early exit; without the length check, contains("")
    	// would match every link.
    	if (ignorePattern.length()>0) {
    		if (info.contains(ignorePattern)) return info;	
    	}

    	String result = info;    	    	
    	// Both the pattern and the redirect template must be non-empty for any rewrite to happen.
    	if (pattern.length()>0 && redirectUrl.length()>0){    		
    		if ((info.contains("."+pattern) ) | (info.contains("/"+pattern))){
    			String finalInfo = info;
    			try{
    				// The whole original link becomes the href parameter in encoded form; if
    				// encoding throws, the raw link is used instead.
    				finalInfo = URLEncoder.encode(info,"utf-8"); 
    			} catch (Exception e){    					
    			}

    			result = String.format("%s&action=fullurl&href=%s", redirectUrl, finalInfo);
    			final int sessionId = NClient.getInstance().getWebSessionId();
    			// Fills the user id, web session id, auth token and sanitized host into their
    			// placeholders; placeholders absent from the template change nothing.
    			result = result.replaceAll("__ID__",String.valueOf(NClient.getRvsId())).
    					replaceAll("__SESSION_ID__", String.valueOf(sessionId)).
    					replaceAll("__AUTH_TOKEN__", SessionManager.getAuthToken()).
    					replaceAll("__APP_NAME__", GroupSeeder.getSanitizedHost());
    		}
    	}   	

    	return result;

    }

    /**
     * True once the singleton exists; getInstance never builds it, unlike getReadableDb.
     */
    public static boolean isInstanceReady() {
        return getInstance() != null;
    }

    static public int columnIndex(SQLiteDatabase db, String table, String colName) {
        Cursor c = null;
        try {
            final String lowerName = colName.toLowerCase();
            c = db.rawQuery(String.format("pragma table_info(%s)", table), null);
            if (c != null && c.getCount() > 0) {
                if (c.moveToFirst()) {
                    int i=0;
                    do {
                        String col = c.getString(1).toLowerCase();
                        if (col.equals(lowerName)) {
                            return i;
                        }
                        i++;
                    } while (c.moveToNext());
                }
            }
        }
        catch (Exception ex){
            /* ignore */
        }
        finally {
            if (c != null) {
                c.close();
            }
        }
        return -1;
    }

    /**
     * Runs ALTER TABLE only when columnExists reports the column missing. Returns false just when
     * that ALTER throws, and true when the column was already there.
     */
    static synchronized public boolean addColumnToTable(String table, String colName, String colTypeName) {
        boolean result = true;
        if (!columnExists(table, colName)) {
            try {
                execSql(String.format("ALTER TABLE %s ADD COLUMN %s %s", table, colName, colTypeName));
            } catch (Exception ex) {
                result = false;
                AppLogger.logError("SQLite", String.format("addColumnToTable: table='%s' column='%s' type='%s' %s", table, colName, colTypeName, ex.getMessage()));
            }
        }
        return result;
    }

    /**
     * db.replace removes any row that conflicts on a unique key and inserts the new one, returning
     * its row id. Failures return 0 for a constraint error, -1 for another SQLException and -10
     * for any other exception. When no singleton exists yet it returns -2 without building one;
     * the insert, update and delete helpers below use the same codes.
     */
    static synchronized public long replaceRecord(String table, String nullColumnHack, ContentValues values) {
        if (instance != null) {
            SQLiteDatabase db = getWritableDb();
            try {
                return db.replace(table, nullColumnHack, values);
            } catch (SQLiteConstraintException ex) {
                AppLogger.logError("SQLite", String.format("makeReplaceToDB failed %s %s === %s", table, values.toString(), ex.getMessage()));
                return 0;
            } catch (SQLException ex) {
                AppLogger.logError("SQLite", String.format("Error makeReplaceToDB %s %s %s", table, values.toString(), ex.getMessage()));
                return -1;
            } catch (Exception ex) {
                AppLogger.logError("SQLite", String.format("Error makeReplaceToDB -10 %s %s %s", table, values.toString(), ex.getMessage()));
                return -10;
            }
        }
        return -2;
    }

    public static boolean columnExists(String table, String colName) {
        boolean result = false;
        if ((table.length() != 0) && (colName.length() != 0)) {
            final String lowerName = colName.toLowerCase();
            Cursor c = null;
            try {
                c = queryRaw(String.format("pragma table_info(%s)", table));
                if (c != null && c.getCount() > 0) {
                    if (c.moveToFirst()) {
                        do {
                            String col = c.getString(1).toLowerCase();
                            if (col.equals(lowerName)) {
                                result = true;
                                break;
                            }
                        } while (c.moveToNext());
                    }
                }
            } catch (Exception ex) {
                result = false;
                AppLogger.logError("SQLite", String.format("columnExists: table='%s' column='%s' %s", table, colName, ex.getMessage()));
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return result;
    }

    /**
     * Runs SQL without bound arguments on the readable database; the caller owns the returned
     * cursor and must close it.
     */
    static synchronized public Cursor queryRaw(String sql) {
        if (debug) AppLogger.logVerbose("SQLite", "raw: " + sql);
        return getReadableDb().rawQuery(sql, null);
    }

    /**
     * Each argument is turned into its String form because rawQuery binds only strings. Example:
     * args {5, "x"} bind as "5" and "x".
     */
    static synchronized public Cursor queryRaw(SqlQueries.Query query) {
        if (debug) AppLogger.logVerbose("SQLite", "raw: " + query.sql);
        String[] args = new String[query.args.length];
        for (int i = 0; i < args.length; i++) {
            args[i] = String.valueOf(query.args[i]);
        }
        return getReadableDb().rawQuery(query.sql, args);
    }

    static synchronized public boolean tableExists(String table) {
        boolean result = false;
        if (table.length() != 0) {
            Cursor c = null;
            try {
                c = queryRaw(String.format("pragma table_info(%s)", table));
                if (c != null && c.getCount() > 0) {
                    if (c.moveToFirst()) {
                        result = true;
                    }
                }
            } catch (Exception ex) {
                result = false;
                AppLogger.logError("SQLite", String.format("tableExists: table='%s' %s", table, ex.getMessage()));
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return result;
    }

    /**
     * Runs the schema scripts in this fixed order. onUpgrade calls it again on an existing
     * database after its migration steps.
     */
    private void createAllTables(SQLiteDatabase db) {
        executeScripts(db,
                "contacts",
                "catalog",
                "common",
                "msg",
                "notes",
                "forum",
                "pdo"
        );
    }

    /**
     * Each script is read statement by statement and executed in order. An IOException skips the
     * rest of that script, is logged, and the loop moves to the next name. Only IOException is
     * caught, so an SQL error in any statement ends the whole run.
     */
    private void executeScripts(SQLiteDatabase db, String... scriptNames) {
        String sql;
        AppLogger.logInfo("SQLite", "recreate: started");
        for (String scriptName : scriptNames) {
            try {
                try (InputStream is = SqlScriptReader.openResource(context, scriptName)) {
                    SqlScriptReader reader = new SqlScriptReader(is);
                    while (reader.hasMore()) {
                        sql = reader.next();
                        Log.d("SQLite", "recreate: " + sql);
                        db.execSQL(sql);
                    }
                }
            } catch (IOException e) {
                AppLogger.logErrorWithThrowable("SQLite", "recreate:E ", e);
            }
        }
        AppLogger.logInfo("SQLite", "recreated");
    }

    /**
     * Like execSql, but it catches any exception and reports false, so the caller can go on after
     * a failed statement.
     */
    synchronized public static boolean safeExec(String sql) {
        boolean result = true;
        sql = stripZeroChars(sql);

        if (debug) AppLogger.logVerbose("SQLite", "safeExec: " + StringUtils.truncate(sql, 200));
        try {
            SQLiteDatabase db = getWritableDb();
            db.execSQL(sql);
        } catch (Exception ex) {
            result = false;
            AppLogger.logErrorWithThrowable("SQLite", "safeExec:E ", ex);
        }
        return result;
    }

    /**
     * Saves the current user id as the database owner in PARAMS, and for the org or brand builds
     * also the group id. Ids of zero or below are not stored, so an earlier value stays.
     * clearIfOwnerChanged compares against these later.
     */
    public static void storeOwnerIds() {
        int user_id = NClient.getRvsId();
        if (user_id > 0) {
            Params.putInt("DB_OWNER_USER_ID", user_id);
        }
        if (GroupSeeder.isRvsOneOrg() || GroupSeeder.isComBrand()){
            int inner_org_id = NClient.getGroupMinitelId();
            if (inner_org_id > 0) {
                Params.putInt("DB_OWNER_INNER_ORG_ID", inner_org_id);
            }
        }
    }

    /**
     * Clears all tables and cached settings when the stored owner no longer matches the current user.
     */
    public static void clearIfOwnerChanged() {
        // A user id of 0 skips the check below entirely.
        int user_id = NClient.getRvsId();
        // The org id source depends on the build: getInnerOrgId for normal builds and the group id
        // for org or brand builds, the latter matching what storeOwnerIds saves.
        int inner_org_id = !GroupSeeder.isRvsOneOrg() && !GroupSeeder.isComBrand()
                ? NClient.getInnerOrgId()
                : NClient.getGroupMinitelId();
        DbHelper helper = instance;
        if (helper != null && user_id != 0 && !helper.isOwnerValid(user_id, inner_org_id)) {
            // Deletes the rows but keeps the tables, then drops cached prefs and saved font sizes,
            // so nothing from the previous owner survives.
            instance.clearAllTables();
            PrefsCache.clearCache();
            FontSettingsController.resetSavedSizes();
        }
    }

    /**
     * Unlike safeExec, any exception from execSQL propagates to the caller.
     */
    synchronized public static void execSql(String sql) {
        sql = stripZeroChars(sql);
        if (debug) {
            AppLogger.logVerbose("SQLite", "exec: " + StringUtils.truncate(sql, 200));
        }
        final SQLiteDatabase db = getWritableDb();
        db.execSQL(sql);
    }

    /**
     * Passes query.args through execSQL's Object[] form, so numbers keep their type here, unlike
     * queryRaw(Query).
     */
    synchronized public static void execSql(SqlQueries.Query query) {
        if (debug) AppLogger.logVerbose("SQLite", "exec: " + query.sql);
        getWritableDb().execSQL(query.sql, query.args);
    }

    /**
     * Adds the first column of every row to target as an int, keeping what target already held. On
     * error, rows added before the failure stay in target.
     */
    synchronized public static void fillList(Collection<Integer> target, String sql) {
        if (debug) {
            AppLogger.logVerbose("SQLite", "fillList:" + sql);
        }
        final SQLiteDatabase db = getReadableDb();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        if (debug) {
                            AppLogger.logVerbose("SQLite", String.format("fl(%d)", cursor.getInt(0)));
                        }
                        target.add(cursor.getInt(0));
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception ex) {
            AppLogger.logErrorWithThrowable("SQLite", "fillList: " + sql, ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Column 0 is the key and column 1 the value; a repeated key keeps the value from its last
     * row.
     */
    synchronized public static void fillMap(Map<Integer, Integer> target, String sql) {
        if (debug) {
            AppLogger.logVerbose("SQLite", "fillMap:" + sql);
        }
        final SQLiteDatabase db = getReadableDb();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        target.put(cursor.getInt(0), cursor.getInt(1));
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception ex) {
            AppLogger.logErrorWithThrowable("SQLite", "fillMap: " + sql, ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the singleton without creating it, so the result is null until a database accessor
     * has run.
     */
    public static DbHelper getInstance() {
        return instance;
    }

    /**
     * Returns the first column of the first row, or defaultValue when there are no rows or the
     * query fails; args bind to the ? placeholders. A NULL cell reads as 0 through getInt.
     */
    public static int getOneInt(String sql, int defaultValue, String... args) {
        if (debug) {
            AppLogger.logVerbose("SQLite", "getOneInt:" + sql);
        }
        final SQLiteDatabase db = getReadableDb();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, args);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    defaultValue = cursor.getInt(0);
                }
            }
        } catch (Exception ex) {
            AppLogger.logError("SQLite", String.format("getOneInt: %s %s", sql, ex.getMessage()));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return defaultValue;
    }

    /**
     * Text counterpart of getOneInt without bind arguments; a NULL cell yields null, not
     * defaultValue.
     */
    synchronized public static String getOneString(String sql, String defaultValue) {
        if (debug) {
            AppLogger.logVerbose("SQLite", "getOneString:" + sql);
        }
        final SQLiteDatabase db = getReadableDb();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    defaultValue = cursor.getString(0);
                }
            }
        } catch (Exception ex) {
            AppLogger.logError("SQLite", String.format("getOneString: %s %s", sql, ex.getMessage()));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return defaultValue;
    }

    /**
     * Builds a one-line diagnostic: whether the singleton exists and, when it has a context, the
     * file path, its size in KB and whether the context is the application context. Example: a
     * 2048-byte file reports size=2.0 kb.
     */
    public static String describeState() {
        StringBuilder builder = new StringBuilder("DB.state:");
        DbHelper helper = getInstance();
        builder.append(String.format(" db_exists=%s", String.valueOf(helper != null)));
        if (helper != null) {
            if (helper.context != null) {
                String dbname = databaseName();
                File file = helper.context.getDatabasePath(dbname);
                if (file != null) {
                    builder.append(String.format(" dbpath=%s size=%s kb", file.getAbsolutePath(), String.valueOf((float) file.length() * 1.0f / 1024.0f)));
                }
                builder.append(String.format(" context exists, equals_app=%s", String.valueOf(helper.context == ApplicationCustom.getAppContext())));
            } else {
                builder.append(" no context");
            }
        }
        return builder.toString();
    }

    /**
     * Builds the singleton from the app context when it is missing, then checks that the readable
     * database is non-null and open. On failure it returns null and discards the singleton only if
     * this call did not just build it, so the next call starts with a fresh helper. Exceptions are
     * logged and fall through to the final getReadableDatabase call.
     */
    public static synchronized SQLiteDatabase getReadableDb() {
        try { 
            // Marks a helper built in this same call, so a failed open does not discard it at
            // once.
            boolean temp_build = false; 
            if (instance == null) {
                AppLogger.logWarning("SQLite", "getReadable ALARM null instance!");
                instance = new DbHelper(ApplicationCustom.getAppContext());                
        		temp_build = true;
            }
            if (instance.getReadableDatabase() == null) {
                AppLogger.logWarning("SQLite", "getReadable ALARM null ReadableDatabase!");
                if (!temp_build) {
                    instance = null;
                    AppLogger.logWarning("SQLite", "getReadable ALARM null ReadableDatabase instance -> null !");
                }
                return null;
            }
            if (!instance.getReadableDatabase().isOpen())  {
                AppLogger.logWarning("SQLite", "getReadable ALARM not opened ReadableDatabase!");
                if (!temp_build) {
                    instance = null;
                    AppLogger.logWarning("SQLite", "getReadable ALARM not opened ReadableDatabase instance -> null !");
                }
                return null;
            }
        } catch (Exception ex) {
            AppLogger.logErrorWithThrowable("SQLite", "getReadable ALARM ", ex);
        }
        return getInstance().getReadableDatabase();
    }

    /**
     * Writable counterpart of getReadableDb, with the same build, discard and fallback rules.
     */
    public static synchronized SQLiteDatabase getWritableDb() {
        try { 
            boolean temp_build = false; 
            if (instance == null) {
                AppLogger.logWarning("SQLite", "getWritable ALARM null instance!");
                instance = new DbHelper(ApplicationCustom.getAppContext());                
        		temp_build = true;
            }
            if (instance.getWritableDatabase() == null) {
                AppLogger.logWarning("SQLite", "getWritable ALARM null WritableDatabase!");
                if (!temp_build) {
                    instance = null;
                    AppLogger.logWarning("SQLite", "getWritable ALARM null WritableDatabase instance -> null !");
                }
                return null;
            }
            if (!instance.getWritableDatabase().isOpen()) {
                AppLogger.logWarning("SQLite", "getWritable ALARM not opened WritableDatabase!");
                if (!temp_build) {
                    instance = null;
                    AppLogger.logWarning("SQLite", "getWritable ALARM not opened WritableDatabase instance -> null !");
                }
                return null;
            }
        } catch (Exception ex) {
            AppLogger.logErrorWithThrowable("SQLite", "getWritable ALARM ", ex);
        }
        return getInstance().getWritableDatabase();
    }

    /**
     * Creates the PARAMS table first, then reports whether a writable database can be obtained.
     */
    public static boolean isReady() {
        Params.ensureTable();
        return getWritableDb() != null;
    }

    /**
     * CONFLICT_IGNORE makes a duplicate key skip the row; Android then returns -1 instead of
     * throwing. The other codes follow replaceRecord.
     */
    synchronized public static long insertIgnoreToDb(String table, String nullColumnHack, ContentValues values) {
        if (instance != null) {
        	final SQLiteDatabase db = getWritableDb();
            try {
                return db.insertWithOnConflict(table, nullColumnHack, values, SQLiteDatabase.CONFLICT_IGNORE);
            } catch (SQLiteConstraintException ex) {
                AppLogger.logError("SQLite", "Inserting failed " + values + "===" + ex.getMessage());
                return 0;
            } catch (SQLException ex) {
                AppLogger.logErrorWithThrowable("SQLite", "Error inserting " + values, ex);
                return -1;
            } catch (Exception ex) {
                AppLogger.logErrorWithThrowable("SQLite", "Error inserting -10 " + values, ex);
                return -10;
            }
        }
        return -2;
    }

    /**
     * Keeps the singleton and only deletes all table rows through clearAllTables; it does nothing
     * before the singleton exists.
     */
    public static void resetInstance() {
        if (instance != null) {
            instance.clearAllTables();
        }
    }

    /**
     * CONFLICT_REPLACE removes the row holding the conflicting key and inserts the new one,
     * returning the new row id. Params.putString depends on this to overwrite a setting with the
     * same NAME.
     */
    synchronized public static long insertReplaceToDb(String table, String nullColumnHack, ContentValues values) {
        if (instance != null) {
            SQLiteDatabase db = getWritableDb();
            try {
                return db.insertWithOnConflict(table, nullColumnHack, values, SQLiteDatabase.CONFLICT_REPLACE);
            } catch (SQLiteConstraintException ex) {
                AppLogger.logError("SQLite", "Inserting failed " + values + "===" + ex.getMessage());
                return 0;
            } catch (SQLException ex) {
                AppLogger.logErrorWithThrowable("SQLite", "Error inserting " + values, ex);
                return -1;
            } catch (Exception ex) {
                AppLogger.logErrorWithThrowable("SQLite", "Error inserting -10 " + values, ex);
                return -10;
            }
        }
        return -2;
    }

    /**
     * Returns the number of deleted rows; a null whereClause deletes every row of the table. Error
     * codes follow replaceRecord.
     */
    synchronized static public int deleteFromDb(String tableName, String whereClause, String[] whereValues ) {
        if (debug) {
            AppLogger.logVerbose("SQLite", "makeDeleteToDB:" + tableName);
        }
        if (instance != null) {
            SQLiteDatabase db = getWritableDb();
            try {
                return db.delete(tableName, whereClause, whereValues);
            } catch (SQLiteConstraintException ex) {
                AppLogger.logError("SQLite", String.format("makeDeleteToDB failed %s %s === %s", tableName, whereClause, ex.getMessage()));
                return 0;
            } catch (SQLException ex) {
                AppLogger.logError("SQLite", String.format("Error makeDeleteToDB %s %s %s", tableName, whereClause, ex.getMessage()));
                return -1;
            } catch (Exception ex) {
                AppLogger.logError("SQLite", String.format("Error makeDeleteToDB -10 %s %s %s", tableName, whereClause, ex.getMessage()));
                return -10;
            }
        }
        return -2;
    }

    /**
     * SQLiteDatabase.insert catches SQL errors itself and returns -1, so a constraint violation
     * normally shows up as -1 here rather than 0.
     */
    synchronized static public long insertToDb(String tableName, String nullColumnHack, ContentValues values) {
        if (debug) {
            AppLogger.logVerbose("SQLite", "makeInsertToDB:" + tableName);
        }
        if (instance != null) {
            final SQLiteDatabase db = getWritableDb();
            try { 
                return db.insert(tableName, nullColumnHack, values);
            } catch (SQLiteConstraintException ex) {
                AppLogger.logError("SQLite", String.format("makeInsertToDB failed %s %s === %s", tableName, values.toString(), ex.getMessage()));
                return 0;
            } catch (SQLException ex) {
                AppLogger.logError("SQLite", String.format("Error makeInsertToDB %s %s %s", tableName, values.toString(), ex.getMessage()));
                return -1;
            } catch (Exception ex) {
                AppLogger.logError("SQLite", String.format("Error makeInsertToDB -10 %s %s %s", tableName, values.toString(), ex.getMessage()));
                return -10;
            }
        }
        return -2;
    }

    /**
     * Returns the number of changed rows; whereParams fill the ? placeholders in whereStr. Error
     * codes follow replaceRecord.
     */
    synchronized static public int makeUpdateToDB(String tableName, ContentValues values, String whereStr, String[] whereParams) {
        if (instance != null) {
            SQLiteDatabase db = getWritableDb();
            try { 
                return db.update(tableName, values, whereStr, whereParams);
            } catch (SQLiteConstraintException ex) {
                AppLogger.logError("SQLite", String.format("makeUpdateToDB failed %s %s === %s", tableName, values.toString(), ex.getMessage()));
                return 0;
            } catch (SQLException ex) {
                AppLogger.logError("SQLite", String.format("Error makeUpdateToDB %s %s %s", tableName, values.toString(), ex.getMessage()));
                return -1;
            } catch (Exception ex) {
                AppLogger.logError("SQLite", String.format("Error makeUpdateToDB -10 %s %s %s", tableName, values.toString(), ex.getMessage()));
                return -10;
            }
        }
        return -2;
    }
 
     /**
      * Returns a two-element list. Slot 0 holds the result cursor, positioned on its first row,
      * when the query returned rows, and null otherwise. Slot 1 holds a one-column status cursor
      * with "Success" or the error message. The caller must close both cursors.
      */
     synchronized public ArrayList<Cursor> rawQueryCursors(String sql) {
        ArrayList<Cursor> alc = null;
         SQLiteDatabase db = getWritableDb();
        String[] columns = new String[] { "mesage" };
        alc = new ArrayList<Cursor>(2);
        MatrixCursor mc = new MatrixCursor(columns);
        alc.add(null);
        alc.add(null);

        try {
            final Cursor c = db.rawQuery(sql, null);
            mc.addRow(new Object[] { "Success" });
            alc.set(1, mc);
            {
                // Empty result cursors are closed here, so only a cursor with rows reaches the
                // caller.
                if (null != c && c.getCount() > 0) {
                    alc.set(0, c);
                    c.moveToFirst();
                } else if (c != null) {
                    c.close();
                }
                return alc;
            }
        } catch (SQLException sqlEx) {
            Log.d("printing exception", sqlEx.getMessage());
            mc.addRow(new Object[] { "" + sqlEx.getMessage() });
            alc.set(1, mc);
            return alc;
        } catch (Exception ex) {
            Log.d("printing exception", ex.getMessage());
            mc.addRow(new Object[] { "" + ex.getMessage() });
            alc.set(1, mc);
            return alc;
        }

    }

    /** The settings table, for calls in instance form (DbHelper.params.getString(...)). */
    public static final Params params = new Params();

    /**
     * Key/value settings stored as text in PARAMS, one row per NAME; the typed getters parse on
     * read and fall back to the default.
     */
    public static class Params {
        /**
         * Set once the CREATE TABLE has run, so later calls skip it; it stays true for the life of
         * the process, even after the singleton is replaced.
         */
        public static boolean initialized = false;

        /**
         * A missing or non-numeric value yields defaultValue. Example: "12" gives 12, while "abc"
         * gives the default.
         */
        public static int getInt(String name, int defaultValue) {
            final String value = getString(name, null);
            if (value == null) {
                return defaultValue;
            }
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException ex) {
                /* ignore */
            }
            return defaultValue;
        }

        public static String getString(String name, String defaultValue) {
            ensureTable();
            // The name is written into the SQL text between double quotes rather than bound; if
            // the query fails, getOneString logs and returns defaultValue.
            defaultValue = DbHelper.getOneString(String.format("SELECT VALUE FROM PARAMS WHERE NAME=\"%s\"", name), defaultValue);
            return defaultValue;
        }

        /**
         * Booleans are stored as "1" or "": any non-empty value reads as true, and a missing row
         * gives defaultValue.
         */
        public static boolean getBoolean(String name, boolean defaultValue) {
            final String value = getString(name, null);
            if (value == null){
                return defaultValue;
            }
            return value.length() > 0;
        }

        public static void ensureTable() {
            if (!initialized) {
                // NAME is the primary key, which is what lets insertReplaceToDb overwrite an
                // existing setting.
                DbHelper.getWritableDb().execSQL("CREATE TABLE IF NOT EXISTS [PARAMS] ([NAME] VARCHAR(255) NOT NULL, " +
                        "[VALUE] TEXT,  " +
                        " CONSTRAINT PARAMS_KEY PRIMARY KEY (NAME) )");
                initialized = true;
            }
        }

        public static void putInt(String name, int value) {
            putString(name, String.valueOf(value));
        }

        public static void putString(String name, String value) {
            ensureTable();
            ContentValues values = new ContentValues();
            values.put("NAME", DbHelper.stripZeroChars(name));
            values.put("VALUE", DbHelper.stripZeroChars(value));
            // The result code is not checked; a failed write shows only in the log.
            insertReplaceToDb("PARAMS", null, values);
        }

        public static void putBoolean(String name, boolean value) {
            putString(name, value ? "1" : "");
        }

    }

    /**
     * Deletes every row from each table listed in sqlite_master, skipping SQLite's own sqlite_
     * tables, and leaves the schema in place. Each DELETE goes through safeExec, so one failing
     * table does not stop the others.
     */
    public void clearAllTables() {
        Cursor res = null;
        try {

            res = queryRaw("select * from sqlite_master where type = 'table'");

            if (res != null && res.getCount() > 0) {
                if (res.moveToFirst()) {
                    do {
                        // Column 1 of sqlite_master is the object name; its columns are type,
                        // name, tbl_name, rootpage and sql.
                        String tableName = res.getString(1);
                        if (tableName != null && !tableName.startsWith("sqlite_")) {
                            String sql = "DELETE FROM " + tableName;
                            safeExec(sql);
                        }
                    } while (res.moveToNext());
                }
            }
        } finally {
            if (res != null) {
                res.close();
            }
        }
    }

    /**
     * With a saved owner, the owner is valid when it is the same user and, for org or brand
     * builds, the saved org id also exists and matches. Without a saved owner, it is valid only if
     * SEROBJ holds no base-type-3 row for another id. Example: saved user 10, current user 10, org
     * build, no saved org (-1) gives invalid.
     */
    public boolean isOwnerValid(int user_id, int inner_org_id) {
        int saved_owner_user_id = Params.getInt("DB_OWNER_USER_ID", -1);
        int saved_inner_org_id = Params.getInt("DB_OWNER_INNER_ORG_ID", -1);
        boolean result = true;
        if (saved_owner_user_id >= 0) {
            boolean user_id_is_same = saved_owner_user_id == user_id;
            boolean inner_org_id_valid = true;
            if (GroupSeeder.isRvsOneOrg() || GroupSeeder.isComBrand()) {
                if (user_id_is_same) {
                    inner_org_id_valid = (saved_inner_org_id >= 0) && saved_inner_org_id == inner_org_id;
                }
            }
            result = user_id_is_same && inner_org_id_valid;
        } else {
            String sql = String.format("SELECT COUNT(*) FROM %s WHERE %s=%s AND %s!=%d", "SEROBJ", "SO_BASE_TYPE", String.valueOf(3), "SO_ID", user_id);
            // A failing count query returns the default 0, which is treated as valid.
            int c = DbHelper.getOneInt(sql, 0);
            result = c == 0;
        }
        return result;
    }


    /**
     * Runs when the database file is first created and builds every table from the scripts.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        AppLogger.logInfo("SQLite", "onCreate:");
        createAllTables(db);
    }

    /**
     * Overriding stops SQLiteOpenHelper's default exception on a downgrade; the schema is left as
     * it is and only a log line is written.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        AppLogger.logInfo("SQLite", "onDowngrade: WARNING!!!!!CHECK ERRORS!!!!!");
    }

    /**
     * Each migration step is guarded by oldVersion and the steps run in ascending order. A jump
     * from 50 to 60 runs all three steps before the scripts run again.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    AppLogger.logInfo("SQLite", "onUpgrade:");
        try {
            if (oldVersion <= 53) {
                // For databases at version 53 or below, MSGS is dropped when
                // OPERATION_INCREMENT_ID is not at position 9, so createAllTables rebuilds it at
                // the end. A missing column (-1) leaves the table alone.
                int index = columnIndex(db, "MSGS", "OPERATION_INCREMENT_ID");
                if (index >= 0) {
                    if (index != 9) {
                        db.execSQL("DROP TABLE IF EXISTS [MSGS];");
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.logError("SQLite", String.format("delete MSGS table %s", e.getMessage()));
        }

        //add EA_CACHE clear for upgrades
        if (oldVersion <= 57) {
            try {
                // Clears EA_CACHE for databases at version 57 or below; any failure is ignored.
                db.execSQL(SqlQueries.EaCache.clearAll());
            } catch (Exception ignored) {}

        }
        if (oldVersion <= 60) {
            try {
                // Since newVersion is 60 and onUpgrade only runs when oldVersion is lower, this
                // step runs on every upgrade; failures are ignored.
                OnlineTable.MsgQueries.fixSwappedDateDirection();
            } catch (Exception ignored) {}
        }
        // Runs last, so any table dropped above is created again from the scripts.
        createAllTables(db);
    }
}
