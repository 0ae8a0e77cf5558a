/*
 * Builds the SQL that the app runs against its local tables, and many methods also run it at once
 * through DbHelper. Apart from Query, the nested classes group statements by the table they mostly
 * touch. A method either returns SQL text for the caller to run, returns a Query whose '?' marks
 * come with their values, returns a QueryBuilder for the caller to extend and build, or runs the
 * statement and returns a count, id, flag or string. Values are either formatted into the text
 * (numbers through %d, strings through QueryBuilder.quote) or put into a builder's values and
 * conditions, where a condition key may end with its own comparison operator, as in
 * "MSG_DATE_BEG>=". Nothing is kept between calls, but filters on the current time read the clock,
 * in seconds, when the text is built, so text that is kept for later goes stale.
 */
package ru.talvovan.app_288000059642.database;

import android.content.ContentValues;
import android.database.Cursor;

import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.network.NetworkCodes;
import ru.talvovan.app_288000059642.utils.AppLogger;

public class SqlQueries {

    /**
     * Wraps a column name or expression in MAX() as given, with no quoting, so "MRK_DATEMOD"
     * becomes "MAX(MRK_DATEMOD)"; several select builders below pass the result as their only
     * column.
     */
    public static String maxExpression(String column) {
        return String.format("MAX(%s)", column);
    }

    /** SQL with '?' placeholders and the values bound to them, run by DbHelper.queryRaw / execSql. */
    public static class Query {
        /**
         * Statement text. Its '?' marks are bound by position to args, so the count and order of
         * the marks must match args.
         */
        public final String sql;
        /**
         * Placeholder values in the order of the '?' marks. A Query built with no extra arguments
         * holds an empty varargs array rather than null.
         */
        public final Object[] args;

        /**
         * Keeps the statement and values as passed; ints given as arguments arrive boxed in the
         * Object array.
         */
        public Query(String sql, Object... args) {
            this.sql = sql;
            this.args = args;
        }

        /**
         * Counts the characters of the SQL text alone; the bound arguments add nothing to the
         * length.
         */
        public int length() {
            return sql.length();
        }
    }

    /**
     * Cached JSON and a last-refresh date per (minitel, type) pair. A null minitel is stored and
     * looked up as "", so a null key and an empty key reach the same row.
     */
    public static class CatalogElementInfos {

        /**
         * Written as insert-or-replace rather than update, so the row does not have to exist
         * before the first save; a null JSON is stored as empty text.
         */
        public static void save(String minitel, int type, String json, int lastDate) {
            QueryBuilder builder = new QueryBuilder("CATALOG_ELEMENT_INFOS");
            builder.values.put("CEI_MINITEL", StringUtils.orDefault(minitel, ""));
            builder.values.put("CEI_TYPE", type);
            builder.values.put("CEI_JSON", StringUtils.orDefault(json, ""));
            builder.values.put("CEI_LAST_DATE", lastDate);
            DbHelper.execSql(builder.buildInsertOrReplace());
        }

        /**
         * Runs at once. null is the fallback handed to getOneString, so a caller can tell a
         * missing pair from a stored empty JSON, which comes back as "".
         */
        public static String loadJson(String minitel, int type) {
            QueryBuilder builder = new QueryBuilder("CATALOG_ELEMENT_INFOS");
            builder.conditions.put("CEI_MINITEL", StringUtils.orDefault(minitel, ""));
            builder.conditions.put("CEI_TYPE", type);
            return DbHelper.getOneString(builder.buildSelect("CEI_JSON"), null);
        }

        /**
         * -1 is the fallback handed to getOneInt, which keeps a missing pair apart from a stored
         * date of 0.
         */
        public static int loadLastDate(String minitel, int type) {
            QueryBuilder builder = new QueryBuilder("CATALOG_ELEMENT_INFOS");
            builder.conditions.put("CEI_MINITEL", StringUtils.orDefault(minitel, ""));
            builder.conditions.put("CEI_TYPE", type);
            return DbHelper.getOneInt(builder.buildSelect("CEI_LAST_DATE"), -1);
        }

        /**
         * Changes only the date column of rows that match the pair. This is an update, not an
         * insert, so a pair that has no row yet gets none here; use save for that.
         */
        public static void saveLastDate(String minitel, int type, int lastDate) {
            QueryBuilder builder = new QueryBuilder("CATALOG_ELEMENT_INFOS");
            builder.conditions.put("CEI_MINITEL", StringUtils.orDefault(minitel, ""));
            builder.conditions.put("CEI_TYPE", type);
            builder.values.put("CEI_LAST_DATE", lastDate);
            DbHelper.execSql(builder.buildUpdate());
        }
    }

    /**
     * Rows keyed by a mark's (SERID, NUMID) pair, each holding the object, link and
     * additional-link id pairs it belongs to, a type string, JSON, a date and a favorite flag.
     */
    public static class MarksFavorites {

        public static void insert(int markSerId, int markNumId, int objectSerId, int objectNumId,
                                  int linkSerId, int linkNumId, int addLinkSerId, int addLinkNumId,
                                  String type, String json, int date, int prevMarkSerId, int prevMarkNumId) {
            QueryBuilder builder = new QueryBuilder("MARKS_FAVORITES");
            // The previous mark pair counts as given only when both parts are non-negative and not
            // both zero: (0,0) and (-1,4) are skipped, (0,4) is used. When used, it goes into the
            // builder's conditions next to the new values.
            if (prevMarkSerId >= 0 && prevMarkNumId >= 0 && prevMarkSerId + prevMarkNumId > 0) {
                builder.conditions.put("MF_MARK_SERID", prevMarkSerId);
                builder.conditions.put("MF_MARK_NUMID", prevMarkNumId);
            }
            builder.values.put("MF_MARK_SERID", markSerId);
            builder.values.put("MF_MARK_NUMID", markNumId);
            builder.values.put("MF_OBJECT_SERID", objectSerId);
            builder.values.put("MF_OBJECT_NUMID", objectNumId);
            builder.values.put("MF_LINK_SERID", linkSerId);
            builder.values.put("MF_LINK_NUMID", linkNumId);
            builder.values.put("MF_ADD_LINK_SERID", addLinkSerId);
            builder.values.put("MF_ADD_LINK_NUMID", addLinkNumId);
            builder.values.put("MF_TYPE", StringUtils.orDefault(type, ""));
            builder.values.put("MF_JSON", StringUtils.orDefault(json, ""));
            builder.values.put("MF_DATE", date);
            // New rows are stored with the favorite flag set to 1; updateFavorite can later set it
            // to 0.
            builder.values.put("MF_IS_FAVORITE", 1);
            DbHelper.execSql(builder.buildInsertOrReplace());
        }

        /**
         * Returns the text only; the caller runs it.
         */
        public static String clearAll() {
            return String.format("DELETE FROM %s", "MARKS_FAVORITES");
        }

        /**
         * Both ids are formatted in with %d, so the statement runs as literal text with no bound
         * arguments.
         */
        public static void deleteMark(int markSerId, int markNumId) {
            DbHelper.execSql(String.format("DELETE FROM %s WHERE %s=%d AND %s=%d",
                    "MARKS_FAVORITES", "MF_MARK_SERID", markSerId,
                    "MF_MARK_NUMID", markNumId));
        }

        /**
         * Only rows whose flag is 1; rows that updateFavorite set to 0 drop out of this list.
         */
        public static String selectFavorites() {
            QueryBuilder builder = new QueryBuilder("MARKS_FAVORITES");
            builder.conditions.put("MF_IS_FAVORITE", 1);
            return builder.buildSelect("*");
        }

        public static String selectByMark(int markSerId, int markNumId) {
            QueryBuilder builder = new QueryBuilder("MARKS_FAVORITES");
            builder.conditions.put("MF_MARK_SERID", markSerId);
            builder.conditions.put("MF_MARK_NUMID", markNumId);
            return builder.buildSelect("*");
        }

        /**
         * Each id filter applies only when its value is positive, and the type only when it is not
         * blank, so 0 or -1 means "any". Example: (5, 0, 0, 0, 0, 0, null, true) selects rows with
         * MF_OBJECT_SERID=5 and the favorite flag 1.
         */
        public static String selectFiltered(int objectSerId, int objectNumId, int linkSerId, int linkNumId,
                                            int addLinkSerId, int addLinkNumId, String type,
                                            boolean favoritesOnly) {
            QueryBuilder builder = new QueryBuilder("MARKS_FAVORITES");
            if (objectSerId > 0) {
                builder.conditions.put("MF_OBJECT_SERID", objectSerId);
            }
            if (objectNumId > 0) {
                builder.conditions.put("MF_OBJECT_NUMID", objectNumId);
            }
            if (linkSerId > 0) {
                builder.conditions.put("MF_LINK_SERID", linkSerId);
            }
            if (linkNumId > 0) {
                builder.conditions.put("MF_LINK_NUMID", linkNumId);
            }
            if (addLinkSerId > 0) {
                builder.conditions.put("MF_ADD_LINK_SERID", addLinkSerId);
            }
            if (addLinkNumId > 0) {
                builder.conditions.put("MF_ADD_LINK_NUMID", addLinkNumId);
            }
            if (!StringUtils.isBlank(type)) {
                builder.conditions.put("MF_TYPE", type);
            }
            if (favoritesOnly) {
                builder.conditions.put("MF_IS_FAVORITE", 1);
            }
            return builder.buildSelect("*");
        }

        /**
         * Reads MF_IS_FAVORITE from the first matching row. value starts at -1 and is set only
         * after a row is found, so an empty result or an exception during the query gives -1. The
         * finally block closes the cursor in both cases.
         */
        public static int getFavoriteFlag(int markSerId, int markNumId) {
            QueryBuilder builder = new QueryBuilder("MARKS_FAVORITES");
            builder.conditions.put("MF_MARK_SERID", markSerId);
            builder.conditions.put("MF_MARK_NUMID", markNumId);
            Cursor cursor = null;
            int value = -1;
            try {
                cursor = DbHelper.queryRaw(builder.buildSelect("MF_IS_FAVORITE"));
                // getCount is tested before moveToFirst, so an empty result skips the read and
                // keeps -1.
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    value = cursor.getInt(0);
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return value;
        }

        /**
         * True only when the count is exactly 1. No row gives false, and so would two rows that
         * share the pair.
         */
        public static boolean existsMark(int markSerId, int markNumId) {
            int count = DbHelper.getOneInt(
                    String.format("SELECT COUNT(*) FROM %s WHERE %s=%d AND %s=%d",
                            "MARKS_FAVORITES", "MF_MARK_SERID", markSerId,
                            "MF_MARK_NUMID", markNumId), 0);
            return count == 1;
        }

        /**
         * Sets the flag (1 or 0) and the date in a single statement. A pair with no row changes
         * nothing, and no row is created.
         */
        public static void updateFavorite(int markSerId, int markNumId, boolean favorite, int date) {
            DbHelper.execSql(String.format("UPDATE %s SET %s=%d,%s=%d WHERE %s=%d AND %s=%d",
                    "MARKS_FAVORITES", "MF_IS_FAVORITE", favorite ? 1 : 0,
                    "MF_DATE", date, "MF_MARK_SERID", markSerId,
                    "MF_MARK_NUMID", markNumId));
        }

        /**
         * Each id pair becomes a condition only when both its parts are non-negative, so pass -1
         * to leave a pair out. Example: mark (-1,-1), link (3,7), additional link (-1,0) matches
         * rows by MF_LINK_SERID=3 and MF_LINK_NUMID=7 alone.
         */
        public static void updateObjectLink(int markSerId, int markNumId, int objectSerId, int objectNumId,
                                            int linkSerId, int linkNumId, int addLinkSerId, int addLinkNumId,
                                            String type) {
            QueryBuilder builder = new QueryBuilder("MARKS_FAVORITES");
            boolean hasCondition = false;
            if (markSerId >= 0 && markNumId >= 0) {
                builder.conditions.put("MF_MARK_SERID", markSerId);
                builder.conditions.put("MF_MARK_NUMID", markNumId);
                hasCondition = true;
            }
            if (linkSerId >= 0 && linkNumId >= 0) {
                builder.conditions.put("MF_LINK_SERID", linkSerId);
                builder.conditions.put("MF_LINK_NUMID", linkNumId);
                hasCondition = true;
            }
            if (addLinkSerId >= 0 && addLinkNumId >= 0) {
                builder.conditions.put("MF_ADD_LINK_SERID", addLinkSerId);
                builder.conditions.put("MF_ADD_LINK_NUMID", addLinkNumId);
                hasCondition = true;
            }
            // Without any identifying condition the update would touch every row
            if (!hasCondition) {
                return;
            }
            // A null type becomes "", and an empty type adds no MF_TYPE condition, so the type
            // narrows the match only when one is given.
            String safeType = StringUtils.orDefault(type, "");
            if (safeType.length() > 0) {
                builder.conditions.put("MF_TYPE", safeType);
            }
            // Only the object pair is written; the matched rows keep their link, type and JSON
            // columns.
            builder.values.put("MF_OBJECT_SERID", objectSerId);
            builder.values.put("MF_OBJECT_NUMID", objectNumId);
            DbHelper.execSql(builder.buildUpdate());
        }

        /**
         * Returns text that moves the row from the old mark pair to the new one and stamps the
         * date. The old pair appears as conditions and the new pair as values under the same
         * column names.
         */
        public static String buildMarkUpdate(int markSerId, int markNumId, int newMarkSerId, int newMarkNumId, int date) {
            QueryBuilder builder = new QueryBuilder("MARKS_FAVORITES");
            builder.conditions.put("MF_MARK_SERID", markSerId);
            builder.conditions.put("MF_MARK_NUMID", markNumId);
            builder.values.put("MF_MARK_SERID", newMarkSerId);
            builder.values.put("MF_MARK_NUMID", newMarkNumId);
            builder.values.put("MF_DATE", date);
            return builder.buildUpdate();
        }
    }

    /**
     * Reminder rows keyed by object id and object type, with an element key, caption, period text
     * and launch times. The builders here tie PR_PERIODIC_ENABLED to PR_NEXT_LAUNCH_TIME: a
     * positive launch time can enable a row, a zero one disables it, and the active counts need
     * both above zero.
     */
    public static class PeriodicReminders {

        public static String buildInsert(String objectId, String objectType, String elementMinitel,
                                         String caption, long nextLaunchTime, String periodicValue) {
            QueryBuilder builder = new QueryBuilder("PERIODIC_REMINDERS");
            builder.values.put("PR_OBJECT_ID", objectId);
            builder.values.put("PR_OBJECT_TYPE", objectType);
            builder.values.put("PR_ELEMENT_MINITEL", elementMinitel);
            // Only the caption passes through stripZeroChars; the other strings are put in as
            // given.
            builder.values.put("PR_CAPTION", DbHelper.stripZeroChars(caption));
            builder.values.put("PR_NEXT_LAUNCH_TIME", nextLaunchTime);
            builder.values.put("PR_PERIODIC_VALUE", periodicValue);
            // The enabled flag is derived rather than passed in. Example: nextLaunchTime 0 stores
            // the row disabled, 1700 stores it enabled.
            builder.values.put("PR_PERIODIC_ENABLED", nextLaunchTime > 0L ? 1 : 0);
            return builder.buildInsertOrReplace();
        }

        public static String selectMatching(String objectId, String objectType) {
            QueryBuilder builder = new QueryBuilder("PERIODIC_REMINDERS");
            builder.conditions.put("PR_OBJECT_ID", objectId);
            builder.conditions.put("PR_OBJECT_TYPE", objectType);
            return builder.buildDelete();
        }

        /**
         * The operator is written into each condition key, so these two entries compare with "> 0"
         * instead of "= 0".
         */
        public static String selectDue() {
            QueryBuilder builder = new QueryBuilder("PERIODIC_REMINDERS");
            builder.conditions.put("PR_PERIODIC_ENABLED>", 0);
            builder.conditions.put("PR_NEXT_LAUNCH_TIME>", 0);
            return builder.buildSelect("*");
        }

        public static String selectAll() {
            return new QueryBuilder("PERIODIC_REMINDERS").buildSelect("*");
        }

        public static String selectByElement(String elementMinitel) {
            QueryBuilder builder = new QueryBuilder("PERIODIC_REMINDERS");
            builder.conditions.put("PR_ELEMENT_MINITEL", elementMinitel);
            return builder.buildSelect("*");
        }

        /**
         * Active reminders are those with both the enabled flag and the next launch time above
         * zero, the same test that selectDue builds.
         */
        public static int countActive() {
            return DbHelper.getOneInt(
                    String.format("SELECT COUNT(*) FROM %s WHERE %s>0 AND %s>0",
                            "PERIODIC_REMINDERS", "PR_PERIODIC_ENABLED", "PR_NEXT_LAUNCH_TIME"), 0);
        }

        /**
         * The element key is quoted with QueryBuilder.quote before it is formatted in, while the
         * numeric bounds are written straight into the template.
         */
        public static int countByElement(String elementMinitel) {
            return DbHelper.getOneInt(
                    String.format("SELECT COUNT(*) FROM %s WHERE %s=%s AND %s>0 AND %s>0",
                            "PERIODIC_REMINDERS", "PR_ELEMENT_MINITEL",
                            QueryBuilder.quote(elementMinitel),
                            "PR_PERIODIC_ENABLED", "PR_NEXT_LAUNCH_TIME"), 0);
        }

        public static int countByObject(String objectId, String objectType) {
            return DbHelper.getOneInt(
                    String.format("SELECT COUNT(*) FROM %s WHERE %s=%s AND %s=%s AND %s>0 AND %s>0",
                            "PERIODIC_REMINDERS", "PR_OBJECT_ID", QueryBuilder.quote(objectId),
                            "PR_OBJECT_TYPE", QueryBuilder.quote(objectType),
                            "PR_PERIODIC_ENABLED", "PR_NEXT_LAUNCH_TIME"), 0);
        }

        /**
         * Counts enabled rows of the element without looking at the launch time, unlike
         * countByElement.
         */
        public static int countEnabledByElement(String elementMinitel) {
            return DbHelper.getOneInt(
                    String.format("SELECT COUNT(*) FROM %s WHERE %s=%s AND %s>0",
                            "PERIODIC_REMINDERS", "PR_ELEMENT_MINITEL",
                            QueryBuilder.quote(elementMinitel), "PR_PERIODIC_ENABLED"), 0);
        }

        public static String selectByObjectAll(String objectId, String objectType) {
            QueryBuilder builder = new QueryBuilder("PERIODIC_REMINDERS");
            builder.conditions.put("PR_OBJECT_ID", objectId);
            builder.conditions.put("PR_OBJECT_TYPE", objectType);
            return builder.buildSelect("*");
        }

        /**
         * -1 is the fallback, so a failed count reads as false, just as a zero count does.
         */
        public static boolean existsActive(String objectId, String objectType) {
            int count = DbHelper.getOneInt(
                    String.format("SELECT COUNT(*) FROM %s WHERE %s=%s AND %s=%s AND %s>0 AND %s>0",
                            "PERIODIC_REMINDERS", "PR_OBJECT_ID", QueryBuilder.quote(objectId),
                            "PR_OBJECT_TYPE", QueryBuilder.quote(objectType),
                            "PR_PERIODIC_ENABLED", "PR_NEXT_LAUNCH_TIME"), -1);
            return count > 0;
        }

        /**
         * Only a next time of exactly 0 also disables the row. A negative time is written, but
         * PR_PERIODIC_ENABLED keeps its value.
         */
        public static String buildUpdateLaunchTimes(String objectId, String objectType,
                                                    long nextLaunchTime, long lastLaunchTime) {
            QueryBuilder builder = new QueryBuilder("PERIODIC_REMINDERS");
            builder.conditions.put("PR_OBJECT_ID", objectId);
            builder.conditions.put("PR_OBJECT_TYPE", objectType);
            builder.values.put("PR_NEXT_LAUNCH_TIME", nextLaunchTime);
            builder.values.put("PR_LAST_LAUNCH_TIME", lastLaunchTime);
            if (nextLaunchTime == 0L) {
                builder.values.put("PR_PERIODIC_ENABLED", 0);
            }
            return builder.buildUpdate();
        }

        /**
         * Resets the last launch time to 0 whenever the period text changes. A positive next time
         * is stored and enables the row; 0 or below stores 0 and disables it, so this update
         * leaves no disabled row with an old launch time.
         */
        public static String buildUpdatePeriodic(String objectId, String objectType,
                                                 String periodicValue, long nextLaunchTime) {
            QueryBuilder builder = new QueryBuilder("PERIODIC_REMINDERS");
            builder.conditions.put("PR_OBJECT_ID", objectId);
            builder.conditions.put("PR_OBJECT_TYPE", objectType);
            builder.values.put("PR_PERIODIC_VALUE", periodicValue);
            builder.values.put("PR_LAST_LAUNCH_TIME", 0);
            if (nextLaunchTime > 0L) {
                builder.values.put("PR_NEXT_LAUNCH_TIME", nextLaunchTime);
                builder.values.put("PR_PERIODIC_ENABLED", 1);
            } else {
                builder.values.put("PR_NEXT_LAUNCH_TIME", 0);
                builder.values.put("PR_PERIODIC_ENABLED", 0);
            }
            return builder.buildUpdate();
        }

        /**
         * The old id is used as the condition and the new id as the value under the same column;
         * the object type stays as a condition, so only rows of that type move.
         */
        public static String buildUpdateObjectId(String newObjectId, String objectId, String objectType) {
            QueryBuilder builder = new QueryBuilder("PERIODIC_REMINDERS");
            builder.conditions.put("PR_OBJECT_ID", objectId);
            builder.conditions.put("PR_OBJECT_TYPE", objectType);
            builder.values.put("PR_OBJECT_ID", newObjectId);
            return builder.buildUpdate();
        }
    }

    /**
     * Message dates per forum key, written by save and read back as per-forum maxima.
     */
    public static class UnauthLastForumMessages {

        /**
         * Insert-or-replace of the forum key and date; any uniqueness on the key decides whether
         * this adds a row or replaces one.
         */
        public static void save(String forumMinitel, int msgDate) {
            QueryBuilder builder = new QueryBuilder("UNAUTH_LAST_FORUM_MESSAGES");
            builder.values.put("ULFM_FORUM_MINITEL", forumMinitel);
            builder.values.put("ULFM_MSG_DATE", msgDate);
            DbHelper.execSql(builder.buildInsertOrReplace());
        }

        /**
         * One result row per forum key with its highest stored date, so several saved rows of a
         * forum collapse to their latest.
         */
        public static String selectLatestPerForum() {
            return String.format("SELECT %s, MAX(%s) FROM %s GROUP BY %s",
                    "ULFM_FORUM_MINITEL", "ULFM_MSG_DATE",
                    "UNAUTH_LAST_FORUM_MESSAGES", "ULFM_FORUM_MINITEL");
        }

        /**
         * The forum key is quoted before it is formatted in; -1 is the fallback handed to
         * getOneInt.
         */
        public static int maxDateForForum(String forumMinitel) {
            return DbHelper.getOneInt(
                    String.format("SELECT MAX(%s) FROM %s WHERE %s=%s",
                            "ULFM_MSG_DATE", "UNAUTH_LAST_FORUM_MESSAGES",
                            "ULFM_FORUM_MINITEL", QueryBuilder.quote(forumMinitel)), -1);
        }
    }

    /**
     * JSON cache per (category id, element id) pair.
     */
    public static class ElementInfoCaches {

        /**
         * Runs at once with both ids formatted in; null is the fallback, so a missing pair returns
         * null.
         */
        public static String selectInfoJson(int catId, int elId) {
            return DbHelper.getOneString(
                    String.format("SELECT %s FROM %s WHERE %s=%d AND %s=%d",
                            "EIC_INFO_JSON", "ELEMENT_INFO_CACHES",
                            "EIC_CAT_ID", catId, "EIC_EL_ID", elId), null);
        }

        /**
         * A null JSON is stored as "", which selectInfoJson then returns as "" rather than null.
         */
        public static void save(int catId, int elId, String infoJson) {
            QueryBuilder builder = new QueryBuilder("ELEMENT_INFO_CACHES");
            builder.values.put("EIC_CAT_ID", catId);
            builder.values.put("EIC_EL_ID", elId);
            builder.values.put("EIC_INFO_JSON", StringUtils.orDefault(infoJson, ""));
            DbHelper.execSql(builder.buildInsertOrReplace());
        }
    }

    /**
     * Load jobs keyed by initial source path and source type, each with a display name, status,
     * destination path, root, date and error text.
     */
    public static class WebdavLoads {

        public static void insert(String initialSourcePath, int sourceType, String displayName,
                                  int loadingStatus, String destinationPath, String webdavRoot,
                                  long loadingDate) {
            QueryBuilder builder = new QueryBuilder("WEBDAV_LOADS");
            builder.values.put("WL_INITIAL_SOURCE_PATH", initialSourcePath);
            builder.values.put("WL_SOURCE_TYPE", sourceType);
            builder.values.put("WL_DISPLAY_NAME", displayName);
            builder.values.put("WL_LOADING_STATUS", loadingStatus);
            builder.values.put("WL_DESTINATION_PATH", destinationPath);
            builder.values.put("WL_WEBDAV_ROOT", webdavRoot);
            builder.values.put("WL_LOADING_DATE", loadingDate);
            // The error text starts out empty on insert rather than being left to whatever the
            // column holds by default.
            builder.values.put("WL_LAST_ERROR_TEXT", "");
            DbHelper.execSql(builder.buildInsertOrReplace());
        }

        public static void clearAll() {
            DbHelper.execSql(String.format("DELETE FROM %s", "WEBDAV_LOADS"));
        }

        public static void deleteBySource(String initialSourcePath, int sourceType) {
            QueryBuilder builder = new QueryBuilder("WEBDAV_LOADS");
            builder.conditions.put("WL_INITIAL_SOURCE_PATH", initialSourcePath);
            builder.conditions.put("WL_SOURCE_TYPE", sourceType);
            DbHelper.execSql(builder.buildDelete());
        }

        public static String selectAll() {
            return new QueryBuilder("WEBDAV_LOADS").buildSelect("*");
        }

        /**
         * Status and date are written together for the (path, type) rows. Values and conditions
         * are separate collections on the builder, so the order in which they are filled does not
         * matter.
         */
        public static void updateStatus(String initialSourcePath, int sourceType, int loadingStatus,
                                        long loadingDate) {
            QueryBuilder builder = new QueryBuilder("WEBDAV_LOADS");
            builder.values.put("WL_LOADING_STATUS", loadingStatus);
            builder.values.put("WL_LOADING_DATE", loadingDate);
            builder.conditions.put("WL_INITIAL_SOURCE_PATH", initialSourcePath);
            builder.conditions.put("WL_SOURCE_TYPE", sourceType);
            DbHelper.execSql(builder.buildUpdate());
        }
    }

    /**
     * Files keyed by their full source path, each with a generated prefix, a modification-date
     * string and a root.
     */
    public static class WebdavFiles {

        public static void insert(String fullSourcePath, String generatedPrefix,
                                  String lastDateModified, String webdavRoot) {
            QueryBuilder builder = new QueryBuilder("WEBDAV_FILES");
            builder.values.put("WF_FULL_SOURCE_PATH", fullSourcePath);
            builder.values.put("WF_GENERATED_PREFIX", generatedPrefix);
            builder.values.put("WF_LAST_DATE_MODIFIED", lastDateModified);
            builder.values.put("WF_WEBDAV_ROOT", webdavRoot);
            DbHelper.execSql(builder.buildInsertOrReplace());
        }

        public static String selectByFullPath(String fullSourcePath) {
            QueryBuilder builder = new QueryBuilder("WEBDAV_FILES");
            builder.conditions.put("WF_FULL_SOURCE_PATH", fullSourcePath);
            return builder.buildSelect("*");
        }

        public static String selectByPrefix(String generatedPrefix) {
            QueryBuilder builder = new QueryBuilder("WEBDAV_FILES");
            builder.conditions.put("WF_GENERATED_PREFIX", generatedPrefix);
            return builder.buildSelect("*");
        }

        public static void clearAll() {
            DbHelper.execSql(String.format("DELETE FROM %s", "WEBDAV_FILES"));
        }

        /**
         * Deletes through deleteFromDb with the quoted path written into the where text and no
         * bound arguments.
         */
        public static void deleteByFullPath(String fullSourcePath) {
            DbHelper.deleteFromDb("WEBDAV_FILES",
                    String.format("%s=%s", "WF_FULL_SOURCE_PATH", QueryBuilder.quote(fullSourcePath)), null);
        }
    }

    /**
     * Draft text per (category id, element id, type) triple, with a date and an action string.
     */
    public static class Drafts {

        public static void save(int catId, int elId, int type, int date, String text, String action) {
            // A null text saves nothing, while an empty string is still stored as a draft.
            if (text == null) {
                return;
            }
            QueryBuilder builder = new QueryBuilder("DRAFTS");
            builder.values.put("DRAFT_CAT_ID", catId);
            builder.values.put("DRAFT_EL_ID", elId);
            builder.values.put("DRAFT_TYPE", type);
            builder.values.put("DRAFT_DATE", date);
            builder.values.put("DRAFT_TEXT", text);
            builder.values.put("DRAFT_ACTION", action);
            DbHelper.execSql(builder.buildInsertOrReplace());
        }

        /**
         * Without sortByDate no ORDER BY is added, so the database decides the row order.
         */
        public static String selectByType(int type, boolean sortByDate) {
            QueryBuilder builder = new QueryBuilder("DRAFTS");
            builder.conditions.put("DRAFT_TYPE", type);
            if (sortByDate) {
                builder.orderBy("DRAFT_DATE ASC");
            }
            return builder.buildSelect("*");
        }

        /**
         * null is the fallback, so a triple without a draft returns null, not "".
         */
        public static String loadText(int catId, int elId, int type) {
            QueryBuilder builder = new QueryBuilder("DRAFTS");
            builder.conditions.put("DRAFT_CAT_ID", catId);
            builder.conditions.put("DRAFT_EL_ID", elId);
            builder.conditions.put("DRAFT_TYPE", type);
            return DbHelper.getOneString(builder.buildSelect("DRAFT_TEXT"), null);
        }

        /**
         * The three ids are formatted into the where text, and the argument array passed is null.
         */
        public static void delete(int catId, int elId, int type) {
            DbHelper.deleteFromDb("DRAFTS",
                    String.format("%s=%d AND %s=%d AND %s=%d",
                            "DRAFT_CAT_ID", catId, "DRAFT_EL_ID", elId, "DRAFT_TYPE", type), null);
        }
    }

    /**
     * Push entries for forum messages, keyed by (FMP_SER_ID, FMP_NUM_ID), with the element,
     * category and date they belong to. Their read status starts at 0 on insert and markRead sets
     * it to 1.
     */
    public static class ForumMsgPush {

        public static void delete(int serId, int numId) {
            QueryBuilder builder = new QueryBuilder("FORUM_MSG_PUSH");
            builder.conditions.put("FMP_SER_ID", serId);
            builder.conditions.put("FMP_NUM_ID", numId);
            DbHelper.execSql(builder.buildDelete());
        }

        /**
         * Returns pushes that still have a FORUM_MESSAGES row with the same pair. The result
         * columns come in the order ser id, num id, element id, category id, and the join
         * condition sits in the WHERE clause of a comma join.
         */
        public static String selectJoinQuery() {
            return String.format("SELECT %s.%s,%s.%s,%s.%s,%s.%s FROM %s, %s WHERE %s.%s=%s.%s AND %s.%s=%s.%s",
                    "FORUM_MSG_PUSH", "FMP_SER_ID", "FORUM_MSG_PUSH", "FMP_NUM_ID",
                    "FORUM_MSG_PUSH", "FMP_EL_ID", "FORUM_MSG_PUSH", "FMP_CAT_ID",
                    "FORUM_MSG_PUSH", "FORUM_MESSAGES",
                    "FORUM_MSG_PUSH", "FMP_SER_ID", "FORUM_MESSAGES", "MSG_SERID",
                    "FORUM_MSG_PUSH", "FMP_NUM_ID", "FORUM_MESSAGES", "MSG_NUMID");
        }

        /**
         * Groups unread pushes by element and category. Each result row is (element id, category
         * id, count), in the order of the column list.
         */
        public static String countUnread() {
            QueryBuilder builder = new QueryBuilder("FORUM_MSG_PUSH");
            builder.conditions.put("FMP_READ_STATUS", 0);
            builder.groupBy("FMP_EL_ID", "FMP_CAT_ID");
            return builder.buildSelect("FMP_EL_ID", "FMP_CAT_ID", "COUNT(*)");
        }

        /**
         * Newest date among the unread pushes of the element and category, with 0 as the fallback.
         */
        public static int maxDateUnread(int elId, int catId) {
            return DbHelper.getOneInt(
                    String.format("SELECT MAX(%s) FROM %s WHERE %s=%d AND %s=%d AND %s=%d",
                            "FMP_DATE", "FORUM_MSG_PUSH", "FMP_EL_ID", elId,
                            "FMP_CAT_ID", catId, "FMP_READ_STATUS", 0), 0);
        }

        /**
         * Inserts with read status 0 through insertIgnoreToDb and narrows its long result to int.
         */
        public static int insert(int serId, int numId, int elId, int catId, int date) {
            ContentValues values = new ContentValues();
            values.put("FMP_SER_ID", serId);
            values.put("FMP_NUM_ID", numId);
            values.put("FMP_EL_ID", elId);
            values.put("FMP_CAT_ID", catId);
            values.put("FMP_DATE", date);
            values.put("FMP_READ_STATUS", 0);
            return (int) DbHelper.insertIgnoreToDb("FORUM_MSG_PUSH", null, values);
        }

        /**
         * count(*) > 0, so a pair stored twice still reads as present.
         */
        public static boolean exists(int serId, int numId) {
            QueryBuilder builder = new QueryBuilder("FORUM_MSG_PUSH");
            builder.conditions.put("FMP_SER_ID", serId);
            builder.conditions.put("FMP_NUM_ID", numId);
            return DbHelper.getOneInt(builder.buildSelect("count(*)"), 0) > 0;
        }

        /**
         * Marks as read the element's pushes dated at or before date. The extra clause starts with
         * AND and is appended after a space, so element 5, category 2 and date 100 give
         * "FMP_EL_ID=5 AND FMP_CAT_ID=2 AND FMP_DATE<=100". Returns what makeUpdateToDB returns.
         */
        public static int markRead(int elId, int catId, int date) {
            String whereExtra = String.format("AND %s<=%d", "FMP_DATE", date);
            ContentValues values = new ContentValues();
            values.put("FMP_READ_STATUS", 1);
            return DbHelper.makeUpdateToDB("FORUM_MSG_PUSH", values,
                    String.format("%s=%d AND %s=%d %s", "FMP_EL_ID", elId, "FMP_CAT_ID", catId, whereExtra), null);
        }
    }

    /**
     * Reading state rows keyed by message pair.
     */
    public static class ForumReadingInfo {

        /**
         * Returns deleteFromDb's result for the pair, with both ids formatted into the where text.
         */
        public static int delete(int serId, int numId) {
            return DbHelper.deleteFromDb("FORUM_READING_INFO",
                    String.format("%s=%d AND %s=%d", "FRI_SERID", serId, "FRI_NUMID", numId), null);
        }

        /**
         * Stores the pair and status through insertIgnoreToDb and returns its long result narrowed
         * to int.
         */
        public static int insert(int serId, int numId, int status, int otherSerId) {
            ContentValues values = new ContentValues();
            values.put("FRI_SERID", serId);
            values.put("FRI_NUMID", numId);
            values.put("FRI_STATUS", status);
            return (int) DbHelper.insertIgnoreToDb("FORUM_READING_INFO", null, values);
        }
    }

    /**
     * Edit history: rows that share INCREMENT_ID, each holding one version's ids, sender, date,
     * subject and text, plus the current ids of the message.
     */
    public static class ForumEditedMessages {

        /**
         * Every stored version of one increment id, ordered by MSG_DATE.
         */
        public static String selectByIncrementId(int incrementId) {
            QueryBuilder builder = new QueryBuilder("FORUM_EDITED_MESSAGES");
            builder.conditions.put("INCREMENT_ID", incrementId);
            builder.orderBy("MSG_DATE");
            return builder.buildSelect("*");
        }

        public static int countByIncrementId(int incrementId) {
            return DbHelper.getOneInt(
                    String.format("SELECT COUNT(*) FROM %s WHERE %s=%d",
                            "FORUM_EDITED_MESSAGES", "INCREMENT_ID", incrementId), 0);
        }

        /**
         * Two steps, in this order: the current ids are written onto the versions already stored
         * under the increment id, then a new version row is inserted. Returns true whatever the
         * two database calls report.
         */
        public static boolean update(int incrementId, int serId, int numId, int newSerId, int newNumId,
                                     int senderId, int date, String subject, String text) {
            ContentValues values = new ContentValues();
            values.put("MSG_CURRSERID", newSerId);
            values.put("MSG_CURRNUMID", newNumId);
            DbHelper.makeUpdateToDB("FORUM_EDITED_MESSAGES", values,
                    "INCREMENT_ID=" + String.valueOf(incrementId), null);

            // The same ContentValues is filled further after the update, so MSG_CURRSERID and
            // MSG_CURRNUMID set above also go into the inserted row.
            values.put("INCREMENT_ID", incrementId);
            values.put("MSG_SERID", serId);
            values.put("MSG_NUMID", numId);
            values.put("MSG_NEWSERID", newSerId);
            values.put("MSG_NEWNUMID", newNumId);
            values.put("SENDER_ID", senderId);
            values.put("MSG_DATE", date);
            values.put("MSG_SUBJ", DbHelper.stripZeroChars(subject));
            values.put("MSG_TEXT", DbHelper.stripZeroChars(text));
            DbHelper.insertToDb("FORUM_EDITED_MESSAGES", null, values);
            return true;
        }

        /**
         * Unlike update, this uses insert-or-replace, puts no current-id columns and touches no
         * other versions. It also returns true whatever the database reports.
         */
        public static boolean insert(int incrementId, int serId, int numId, int newSerId, int newNumId,
                                     int senderId, int date, String subject, String text) {
            ContentValues values = new ContentValues();
            values.put("INCREMENT_ID", incrementId);
            values.put("MSG_SERID", serId);
            values.put("MSG_NUMID", numId);
            values.put("MSG_NEWSERID", newSerId);
            values.put("MSG_NEWNUMID", newNumId);
            values.put("SENDER_ID", senderId);
            values.put("MSG_DATE", date);
            values.put("MSG_SUBJ", DbHelper.stripZeroChars(subject));
            values.put("MSG_TEXT", DbHelper.stripZeroChars(text));
            DbHelper.insertReplaceToDb("FORUM_EDITED_MESSAGES", null, values);
            return true;
        }
    }

    /**
     * Forum messages, identified by (MSG_SERID, MSG_NUMID) and placed by (FORUM_ID, FORUM_CAT_ID);
     * ROOT_SERID and ROOT_NUMID link a reply to its thread root. Several queries that take a root
     * pair match either that message itself or the rows whose root pair equals it. Many filters
     * compare MSG_FLAG_NEW and MSG_STATUS with the fixed values 0 and 2.
     */
    public static class ForumMessages {

        /** The newest important message of a forum: its server and message ids. */
        public static Query selectImportant(int forumId, int catId) {
            // Forum and category are bound through '?' marks in the order of the arguments, rather
            // than formatted into the text.
            return new Query("SELECT MSG_SERID, MSG_NUMID FROM FORUM_MESSAGES WHERE FORUM_ID=? AND FORUM_CAT_ID=?"
                    + " AND MSG_STATUS=0 AND MSG_PRIORITY>0 ORDER BY MSG_DATE_BEG DESC LIMIT 1", forumId, catId);
        }

        /**
         * A sinceDate of 0 or below drops the date bound. Result rows are (forum id, category id,
         * count), one per forum and category.
         */
        public static String selectForumCounts(int sinceDate) {
            QueryBuilder builder = new QueryBuilder("FORUM_MESSAGES");
            if (sinceDate > 0) {
                builder.conditions.put("MSG_DATE_BEG>=", sinceDate);
            }
            builder.conditions.put("MSG_FLAG_NEW", 0);
            builder.conditions.put("MSG_STATUS", 0);
            builder.groupBy("FORUM_ID", "FORUM_CAT_ID");
            return builder.buildSelect("FORUM_ID", "FORUM_CAT_ID", "COUNT(*)");
        }

        /**
         * Same grouping as selectForumCounts, limited to positive priority, with the newest
         * MSG_DATE_BEG as a fourth column.
         */
        public static String selectForumCountsWithMax(int sinceDate) {
            QueryBuilder builder = new QueryBuilder("FORUM_MESSAGES");
            if (sinceDate > 0) {
                builder.conditions.put("MSG_DATE_BEG>=", sinceDate);
            }
            builder.conditions.put("MSG_FLAG_NEW", 0);
            builder.conditions.put("MSG_STATUS", 0);
            builder.conditions.put("MSG_PRIORITY>", 0);
            builder.groupBy("FORUM_ID", "FORUM_CAT_ID");
            return builder.buildSelect("FORUM_ID", "FORUM_CAT_ID", "COUNT(*)", String.format("MAX(%s)", "MSG_DATE_BEG"));
        }

        /**
         * Returns text for the highest num id among rows whose ser id is 0.
         */
        public static String maxNumIdSerZero() {
            return String.format("SELECT MAX(%s) FROM %s WHERE %s=%d",
                    "MSG_NUMID", "FORUM_MESSAGES", "MSG_SERID", 0);
        }

        /**
         * The message pair becomes a filter only when both ids are non-negative; (-1,-1) lists the
         * forum's matching messages with no pair filter.
         */
        public static String selectMessagesInForum(int forumId, int catId, int serId, int numId) {
            QueryBuilder builder = new QueryBuilder("FORUM_MESSAGES");
            if (serId >= 0 && numId >= 0) {
                builder.conditions.put("MSG_SERID", serId);
                builder.conditions.put("MSG_NUMID", numId);
            }
            builder.conditions.put("FORUM_ID", forumId);
            builder.conditions.put("FORUM_CAT_ID", catId);
            builder.conditions.put("MSG_FLAG_NEW", 0);
            builder.conditions.put("MSG_STATUS", 0);
            builder.conditions.put("MSG_PRIORITY>", 0);
            return builder.buildSelect("MSG_SERID", "MSG_NUMID", "SENDER_ID", "MSG_SEBJECT", "MSG_CONTENT");
        }

        /**
         * Builds the count from three optional pieces. before picks <= or >= on MSG_DATE_BEG, a
         * positive root pair matches the root or its replies, and priorityOnly adds
         * MSG_PRIORITY>0. Example: forum 7, category 1, root (3,9), date 100, before true gives
         * "... AND MSG_DATE_BEG<=100 AND ( (MSG_SERID=3 AND MSG_NUMID=9) OR (ROOT_SERID=3 AND
         * ROOT_NUMID=9) )".
         */
        public static int countMessagesSince(int forumId, int catId, int serId, int numId,
                                            int date, boolean before, boolean priorityOnly) {
            String datePart = String.format(" AND %s%s%d", "MSG_DATE_BEG", before ? "<=" : ">=", date);
            String rootPart = "";
            // Both ids must be positive; a 0 in either leaves the count forum-wide.
            if (serId > 0 && numId > 0) {
                rootPart = String.format(" AND ( (%s=%d AND %s=%d) OR (%s=%d AND %s=%d) )",
                        "MSG_SERID", serId, "MSG_NUMID", numId,
                        "ROOT_SERID", serId, "ROOT_NUMID", numId);
            }
            String priorityPart = "";
            if (priorityOnly) {
                priorityPart = String.format(" AND %s>%d", "MSG_PRIORITY", 0);
            }
            return DbHelper.getOneInt(
                    String.format("SELECT COUNT(*) FROM %s WHERE %s=%d AND %s=%d AND %s=%d AND %s=%d%s%s%s",
                            "FORUM_MESSAGES", "FORUM_ID", forumId, "FORUM_CAT_ID", catId,
                            "MSG_FLAG_NEW", 0, "MSG_STATUS", 0,
                            datePart, rootPart, priorityPart), 0);
        }

        /**
         * Sets MSG_FLAG_NEW to 2 on rows dated at or before date. The "<> 2" test keeps rows
         * already at 2 out of the changed set.
         */
        public static String buildMarkRead(int date) {
            return String.format("UPDATE %s SET %s=%d WHERE %s<=%d AND %s<>%d",
                    "FORUM_MESSAGES", "MSG_FLAG_NEW", 2, "MSG_DATE_BEG", date, "MSG_FLAG_NEW", 2);
        }

        /**
         * -1 is the fallback, so a failed count reads as false.
         */
        public static boolean existsMessage(int serId, int numId) {
            int count = DbHelper.getOneInt(
                    String.format("SELECT COUNT(*) FROM %s WHERE %s=%d AND %s=%d",
                            "FORUM_MESSAGES", "MSG_SERID", serId, "MSG_NUMID", numId), -1);
            return count > 0;
        }

        /**
         * Changes only rows whose MSG_FLAG_NEW is 0, dated at or before date and, with a positive
         * root pair, inside that thread. markRead writes flag 1, otherwise 2, and the operation id
         * is stamped on the same rows. Returns what makeUpdateToDB returns.
         */
        public static int markForumRead(int forumId, int catId, int serId, int numId, int date,
                                        int operationIncrementId, boolean markRead) {
            String datePart = String.format(" AND %s%s%d", "MSG_DATE_BEG", "<=", date);
            String rootPart = "";
            if (serId > 0 && numId > 0) {
                rootPart = String.format(" AND ( (%s=%d AND %s=%d) OR (%s=%d AND %s=%d) )",
                        "MSG_SERID", serId, "MSG_NUMID", numId,
                        "ROOT_SERID", serId, "ROOT_NUMID", numId);
            }
            ContentValues values = new ContentValues();
            values.put("MSG_FLAG_NEW", markRead ? 1 : 2);
            values.put("OPERATION_INCREMENT_ID", operationIncrementId);
            return DbHelper.makeUpdateToDB("FORUM_MESSAGES", values,
                    String.format("%s=%d AND %s=%d AND %s=%d%s%s",
                            "FORUM_ID", forumId, "FORUM_CAT_ID", catId,
                            "MSG_FLAG_NEW", 0, datePart, rootPart), null);
        }

        /**
         * Counts rows of the forum that carry exactly this message pair and a status other than 2;
         * -1 is the fallback, so a failed count gives false.
         */
        public static boolean existsUnreadOther(int forumId, int catId, int serId, int numId) {
            int count = DbHelper.getOneInt(
                    String.format("SELECT COUNT(*) FROM %s WHERE %s=%d AND %s=%d AND %s=%d AND %s=%d AND %s<>%d",
                            "FORUM_MESSAGES", "FORUM_ID", forumId, "FORUM_CAT_ID", catId,
                            "MSG_SERID", serId, "MSG_NUMID", numId, "MSG_STATUS", 2), -1);
            return count > 0;
        }

        /**
         * Any count above zero of rows that carry this material id gives true; 0 is the fallback.
         */
        public static boolean existsMaterial(int materialId) {
            int count = DbHelper.getOneInt(
                    String.format("SELECT COUNT(*) FROM %s WHERE %s=%d",
                            "FORUM_MESSAGES", "TALVOVAN_MATERIAL_ID", materialId), 0);
            return count > 0;
        }

        /**
         * Only rows whose flag is 1 at that moment receive newFlag; rows at 0 or 2 are left as
         * they are.
         */
        public static int markAllAsRead(long newFlag) {
            ContentValues values = new ContentValues();
            values.put("MSG_FLAG_NEW", newFlag);
            return DbHelper.makeUpdateToDB("FORUM_MESSAGES", values,
                    String.format("%s=%d", "MSG_FLAG_NEW", 1), null);
        }

        /**
         * Writes the flag and the operation id of a single message pair in one update.
         */
        public static int updateFlagAndOperation(int serId, int numId, int newFlag, int operationIncrementId) {
            ContentValues values = new ContentValues();
            values.put("MSG_FLAG_NEW", newFlag);
            values.put("OPERATION_INCREMENT_ID", operationIncrementId);
            return DbHelper.makeUpdateToDB("FORUM_MESSAGES", values,
                    String.format("%s=%d AND %s=%d", "MSG_SERID", serId, "MSG_NUMID", numId), null);
        }

        public static void deleteMessage(int serId, int numId) {
            DbHelper.deleteFromDb("FORUM_MESSAGES",
                    String.format("%s=%d AND %s=%d", "MSG_SERID", serId, "MSG_NUMID", numId), null);
        }

        /**
         * Rows changed after operation id opIncrement, oldest first, with num id breaking ties.
         * The root filter needs both root ids positive, and then it matches the ROOT_ columns
         * alone, not the root message's own pair.
         */
        public static String selectForumMessages(int forumId, int catId, int rootSerId, int rootNumId,
                                                 int opIncrement) {
            QueryBuilder builder = new QueryBuilder("FORUM_MESSAGES");
            builder.conditions.put("FORUM_ID", forumId);
            builder.conditions.put("FORUM_CAT_ID", catId);
            if (rootSerId > 0 && rootNumId > 0) {
                builder.conditions.put("ROOT_SERID", rootSerId);
                builder.conditions.put("ROOT_NUMID", rootNumId);
            }
            builder.conditions.put("OPERATION_INCREMENT_ID>", opIncrement);
            builder.orderBy("MSG_DATE_BEG", "MSG_NUMID");
            return builder.buildSelect("*");
        }

        /**
         * One row per forum and category, ordered by MAX_DATE (the newest MSG_DATE_MOD)
         * descending. Rows with status 2 are filtered out before grouping, and an afterIncrementId
         * of 0 skips the INCREMENT_ID bound.
         */
        public static String selectForumLastMessages(int afterIncrementId) {
            QueryBuilder builder = new QueryBuilder("FORUM_MESSAGES");
            builder.groupBy("FORUM_ID", "FORUM_CAT_ID");
            builder.orderBy("MAX_DATE DESC");
            builder.conditions.put("MSG_STATUS<>", 2);
            if (afterIncrementId != 0) {
                builder.conditions.put("INCREMENT_ID>", afterIncrementId);
            }
            return builder.buildSelect("FORUM_ID", "FORUM_CAT_ID", "MAX(MSG_DATE_MOD) AS MAX_DATE",
                    "SENDER_ID", "MSG_CONTENT", "INCREMENT_ID", "MSG_SEBJECT");
        }

        /**
         * rootCondition ends with a space because the template joins it straight onto ORDER BY;
         * with no root, the template's own space after the date follows instead. Example: forum 4,
         * category 1, no root, beforeDate 500, limit 20 ends "... MSG_DATE_BEG<=500 ORDER BY
         * MSG_DATE_BEG DESC, MSG_NUMID DESC LIMIT 20".
         */
        public static String selectRecentPage(int forumId, int catId, int rootSerId, int rootNumId,
                                              int beforeDate, int limit) {
            String rootCondition = "";
            if (rootSerId > 0 && rootNumId > 0) {
                rootCondition = String.format("AND ( (%s=%d AND %s=%d) OR (%s=%d AND %s=%d) ) ",
                        "MSG_SERID", rootSerId, "MSG_NUMID", rootNumId,
                        "ROOT_SERID", rootSerId, "ROOT_NUMID", rootNumId);
            }
            // A limit of 0 or below gives no LIMIT clause, so the whole page comes back.
            String limitClause = limit > 0 ? " LIMIT " + String.valueOf(limit) : "";
            return String.format("SELECT * FROM %s WHERE %s=%d AND %s=%d AND %s<>%d AND %s<=%d %sORDER BY %s DESC, %s DESC%s",
                    "FORUM_MESSAGES", "FORUM_ID", forumId, "FORUM_CAT_ID", catId,
                    "MSG_STATUS", 2, "MSG_DATE_BEG", beforeDate, rootCondition,
                    "MSG_DATE_BEG", "MSG_NUMID", limitClause);
        }

        /**
         * Messages of the forums whose FORUM_PARAMS row has FORUM_VISIBILITY above 29, oldest
         * first by date, then by num id.
         */
        public static String selectForumParamsJoin() {
            return String.format("SELECT FORUM_MESSAGES.* FROM FORUM_MESSAGES, %s WHERE FORUM_MESSAGES.FORUM_ID=%s.%s AND FORUM_MESSAGES.FORUM_CAT_ID=%s.%s AND %s.%s>29  ORDER BY %s, %s",
                    "FORUM_PARAMS", "FORUM_PARAMS", "FORUM_ID",
                    "FORUM_PARAMS", "FORUM_CAT_ID", "FORUM_PARAMS",
                    "FORUM_VISIBILITY", "MSG_DATE_BEG", "MSG_NUMID");
        }

        /**
         * Same filter, order and limit rule as selectRecentPage, without the upper date bound.
         */
        public static String selectPage(int forumId, int catId, int rootSerId, int rootNumId, int limit) {
            String rootCondition = "";
            if (rootSerId > 0 && rootNumId > 0) {
                rootCondition = String.format("AND ( (%s=%d AND %s=%d) OR (%s=%d AND %s=%d) ) ",
                        "MSG_SERID", rootSerId, "MSG_NUMID", rootNumId,
                        "ROOT_SERID", rootSerId, "ROOT_NUMID", rootNumId);
            }
            String limitClause = limit > 0 ? " LIMIT " + String.valueOf(limit) : "";
            return String.format("SELECT * FROM %s WHERE %s=%d AND %s=%d AND %s<>%d %sORDER BY %s DESC, %s DESC%s",
                    "FORUM_MESSAGES", "FORUM_ID", forumId, "FORUM_CAT_ID", catId,
                    "MSG_STATUS", 2, rootCondition, "MSG_DATE_BEG", "MSG_NUMID", limitClause);
        }

        /**
         * Rows with flag 0, status other than 2 and positive priority, returning only the pair and
         * the date.
         */
        public static String selectNewByForum(int forumId, int catId) {
            QueryBuilder builder = new QueryBuilder("FORUM_MESSAGES");
            builder.conditions.put("FORUM_ID", forumId);
            builder.conditions.put("FORUM_CAT_ID", catId);
            builder.conditions.put("MSG_FLAG_NEW", 0);
            builder.conditions.put("MSG_STATUS<>", 2);
            builder.conditions.put("MSG_PRIORITY>", 0);
            return builder.buildSelect("MSG_SERID", "MSG_NUMID", "MSG_DATE_BEG");
        }

        /**
         * There is no LIMIT; the ascending order puts the earliest date in the first row of the
         * result handed to getOneInt, with -1 as the fallback.
         */
        public static int selectEarliestDate(int forumId, int catId) {
            return DbHelper.getOneInt(
                    String.format("SELECT %s FROM %s WHERE %s=%d AND %s=%d AND %s=%d ORDER BY %s",
                            "MSG_DATE_BEG", "FORUM_MESSAGES", "FORUM_ID", forumId,
                            "FORUM_CAT_ID", catId, "MSG_STATUS", 0, "MSG_DATE_BEG"), -1);
        }

        /**
         * Oldest first by date, then num id; the five columns match those of
         * selectMessagesInForum.
         */
        public static String selectPreviewByForum(int forumId, int catId) {
            QueryBuilder builder = new QueryBuilder("FORUM_MESSAGES");
            builder.conditions.put("FORUM_ID", forumId);
            builder.conditions.put("FORUM_CAT_ID", catId);
            builder.conditions.put("MSG_FLAG_NEW", 0);
            builder.conditions.put("MSG_STATUS", 0);
            builder.conditions.put("MSG_PRIORITY>", 0);
            builder.orderBy("MSG_DATE_BEG", "MSG_NUMID");
            return builder.buildSelect("MSG_SERID", "MSG_NUMID", "SENDER_ID", "MSG_SEBJECT", "MSG_CONTENT");
        }

        /**
         * Earliest MSG_DATE_BEG across all forums among rows with flag 0 and status 0.
         */
        public static String selectMinDate() {
            QueryBuilder builder = new QueryBuilder("FORUM_MESSAGES");
            builder.conditions.put("MSG_FLAG_NEW", 0);
            builder.conditions.put("MSG_STATUS", 0);
            return builder.buildSelect("MIN(MSG_DATE_BEG)");
        }

        /**
         * Unlike the other root-pair filters in this class, which need positive ids, this one
         * applies when both ids are just non-negative. So (0,0) still adds a clause that matches
         * pair (0,0) or root (0,0); pass -1 to skip it.
         */
        public static int selectMinDateAfter(int forumId, int catId, int serId, int numId) {
            String rootPart = "";
            if (serId >= 0 && numId >= 0) {
                rootPart = String.format(" AND ( (%s=%d AND %s=%d) OR (%s=%d AND %s=%d) )",
                        "MSG_SERID", serId, "MSG_NUMID", numId,
                        "ROOT_SERID", serId, "ROOT_NUMID", numId);
            }
            return DbHelper.getOneInt(
                    String.format("SELECT MIN(%s) FROM %s WHERE %s=%d AND %s=%d AND %s=%d AND %s=%d%s",
                            "MSG_DATE_BEG", "FORUM_MESSAGES", "FORUM_ID", forumId,
                            "FORUM_CAT_ID", catId, "MSG_FLAG_NEW", 0, "MSG_STATUS", 0, rootPart), -1);
        }

        /**
         * Looks up the forum and category of one message and returns them as a PositionKey built
         * from the first row. It returns null when there is no row, and also on an exception,
         * which is logged; the cursor is closed either way.
         */
        public static Element.PositionKey findForumMessageKey(int serId, int numId) {
            Element.PositionKey key = null;
            Cursor cursor = null;
            try {
                cursor = DbHelper.queryRaw(
                        String.format("SELECT %s, %s FROM %s WHERE %s=%d AND %s=%d",
                                "FORUM_ID", "FORUM_CAT_ID", "FORUM_MESSAGES",
                                "MSG_SERID", serId, "MSG_NUMID", numId));
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    int forumId = cursor.getInt(0);
                    int catId = cursor.getInt(1);
                    key = new Element.PositionKey(forumId, catId);
                }
            } catch (Exception e) {
                AppLogger.logException(e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return key;
        }

        public static String selectByMessage(int serId, int numId) {
            QueryBuilder builder = new QueryBuilder("FORUM_MESSAGES");
            builder.conditions.put("MSG_SERID", serId);
            builder.conditions.put("MSG_NUMID", numId);
            return builder.buildSelect("*");
        }

        public static String selectByMaterial(int materialId) {
            return String.format("SELECT * FROM %s WHERE %s=%d",
                    "FORUM_MESSAGES", "TALVOVAN_MATERIAL_ID", materialId);
        }

        /**
         * The result columns come category first, then forum, the reverse of most queries here.
         */
        public static String selectDistinctForumIds() {
            return String.format("SELECT DISTINCT %s,%s FROM %s", "FORUM_CAT_ID", "FORUM_ID", "FORUM_MESSAGES");
        }

        public static String selectMaxDateBegForum(int forumId, int catId) {
            QueryBuilder builder = new QueryBuilder("FORUM_MESSAGES");
            builder.conditions.put("FORUM_ID", forumId);
            builder.conditions.put("FORUM_CAT_ID", catId);
            return builder.buildSelect("MAX(MSG_DATE_BEG)");
        }

        /**
         * Same filter, order and limit as selectPage, but only the pair and date columns are
         * returned.
         */
        public static String selectRecentIds(int forumId, int catId, int rootSerId, int rootNumId, int limit) {
            String rootCondition = "";
            if (rootSerId > 0 && rootNumId > 0) {
                rootCondition = String.format("AND ( (%s=%d AND %s=%d) OR (%s=%d AND %s=%d) ) ",
                        "MSG_SERID", rootSerId, "MSG_NUMID", rootNumId,
                        "ROOT_SERID", rootSerId, "ROOT_NUMID", rootNumId);
            }
            String limitClause = limit > 0 ? " LIMIT " + String.valueOf(limit) : "";
            return String.format("SELECT %s,%s,%s FROM %s WHERE %s=%d AND %s=%d AND %s<>%d %sORDER BY %s DESC, %s DESC%s",
                    "MSG_SERID", "MSG_NUMID", "MSG_DATE_BEG",
                    "FORUM_MESSAGES", "FORUM_ID", forumId, "FORUM_CAT_ID", catId,
                    "MSG_STATUS", 2, rootCondition, "MSG_DATE_BEG", "MSG_NUMID", limitClause);
        }

        /**
         * The root filter matches ROOT_SERID and ROOT_NUMID only, so the root message's own row
         * counts only if its root columns hold its own pair. -1 is the fallback.
         */
        public static int maxIncrementInForum(int forumId, int catId, int rootSerId, int rootNumId) {
            String rootCondition = "";
            if (rootSerId > 0 && rootNumId > 0) {
                rootCondition = String.format(" AND (%s=%d AND %s=%d)",
                        "ROOT_SERID", rootSerId, "ROOT_NUMID", rootNumId);
            }
            return DbHelper.getOneInt(
                    String.format("SELECT MAX(%s) FROM %s WHERE %s=%d AND %s=%d%s",
                            "INCREMENT_ID", "FORUM_MESSAGES", "FORUM_ID", forumId,
                            "FORUM_CAT_ID", catId, rootCondition), -1);
        }

        /**
         * 0 is the fallback here, where the per-forum maxima use -1.
         */
        public static int maxIncrementId() {
            return DbHelper.getOneInt(String.format("SELECT MAX(%s) FROM %s", "INCREMENT_ID", "FORUM_MESSAGES"), 0);
        }

        /**
         * Same shape as maxIncrementInForum, reading OPERATION_INCREMENT_ID instead.
         */
        public static int maxOperationIncrement(int forumId, int catId, int rootSerId, int rootNumId) {
            String rootCondition = "";
            if (rootSerId > 0 && rootNumId > 0) {
                rootCondition = String.format(" AND (%s=%d AND %s=%d)",
                        "ROOT_SERID", rootSerId, "ROOT_NUMID", rootNumId);
            }
            return DbHelper.getOneInt(
                    String.format("SELECT MAX(%s) FROM %s WHERE %s=%d AND %s=%d%s",
                            "OPERATION_INCREMENT_ID", "FORUM_MESSAGES", "FORUM_ID", forumId,
                            "FORUM_CAT_ID", catId, rootCondition), -1);
        }

        /**
         * column goes into MAX() unquoted, so it must be a trusted column name or expression; a
         * catId of 0 or below adds no category condition.
         */
        public static String selectOrderedByMax(String column, int catId) {
            QueryBuilder builder = new QueryBuilder("FORUM_MESSAGES");
            if (catId > 0) {
                builder.conditions.put("FORUM_CAT_ID", catId);
            }
            return builder.buildSelect(SqlQueries.maxExpression(column));
        }

        /**
         * Takes the maximum either over category 9 alone or over every other category, as
         * notInCategory chooses.
         */
        public static String selectByCategoryMax(String column, boolean notInCategory) {
            QueryBuilder builder = new QueryBuilder("FORUM_MESSAGES");
            if (notInCategory) {
                builder.conditions.put("FORUM_CAT_ID<>", 9);
            } else {
                builder.conditions.put("FORUM_CAT_ID", 9);
            }
            return builder.buildSelect(SqlQueries.maxExpression(column));
        }

        /**
         * Newest date among rows with flag 0 and status other than 2; -1 is the fallback.
         */
        public static int maxDateBegUnread(int forumId, int catId) {
            return DbHelper.getOneInt(
                    String.format("SELECT MAX(%s) FROM %s WHERE %s=%d AND %s=%d AND %s=%d AND %s<>%d",
                            "MSG_DATE_BEG", "FORUM_MESSAGES", "FORUM_ID", forumId,
                            "FORUM_CAT_ID", catId, "MSG_FLAG_NEW", 0, "MSG_STATUS", 2), -1);
        }

        /**
         * Earliest date among rows with status other than 2, whatever the flag; 0 is the fallback.
         */
        public static int minDateBegOpen(int forumId, int catId) {
            return DbHelper.getOneInt(
                    String.format("SELECT MIN(%s) FROM %s WHERE %s=%d AND %s=%d AND %s<>%d",
                            "MSG_DATE_BEG", "FORUM_MESSAGES", "FORUM_ID", forumId,
                            "FORUM_CAT_ID", catId, "MSG_STATUS", 2), 0);
        }

        /**
         * The root clause is added only when a positive root is given and the message is not that
         * root. Example: message (3,9) with root (3,9) gets no root clause; with root (3,2) the
         * row must also have ROOT_SERID=3 and ROOT_NUMID=2.
         */
        public static int selectMinDateExcludingRoot(int serId, int numId, int forumId, int catId,
                                                     int rootSerId, int rootNumId) {
            String rootPart = "";
            if (rootSerId > 0 && rootNumId > 0 && (serId != rootSerId || numId != rootNumId)) {
                rootPart = String.format(" AND (%s=%d AND %s=%d)",
                        "ROOT_SERID", rootSerId, "ROOT_NUMID", rootNumId);
            }
            return DbHelper.getOneInt(
                    String.format("SELECT %s FROM %s WHERE %s=%d AND %s=%d AND %s=%d AND %s=%d AND %s<>%d%s",
                            "MSG_DATE_BEG", "FORUM_MESSAGES", "MSG_SERID", serId,
                            "MSG_NUMID", numId, "FORUM_ID", forumId,
                            "FORUM_CAT_ID", catId, "MSG_STATUS", 2, rootPart), -1);
        }

        /**
         * Reads the INCREMENT_ID stored on the message pair, with -1 as the fallback.
         */
        public static int maxIncrementForMessage(int serId, int numId) {
            return DbHelper.getOneInt(
                    String.format("SELECT %s FROM %s WHERE %s=%d AND %s=%d",
                            "INCREMENT_ID", "FORUM_MESSAGES", "MSG_SERID", serId, "MSG_NUMID", numId), -1);
        }
    }

    /**
     * Archived copies of notes, several per note id, each with its own archive date.
     */
    public static class NoteArchive {

        /**
         * Newest archived copy first.
         */
        public static String selectByNoteId(int noteId) {
            QueryBuilder builder = new QueryBuilder("NOTE_ARCHIVE");
            builder.conditions.put("NT_ID", noteId);
            builder.orderBy("NT_DATEARCH DESC");
            return builder.buildSelect("*");
        }

        /**
         * Copies the note's current NOTES row into NOTE_ARCHIVE. Columns are read by position from
         * a SELECT *, so the NOTES order must stay: 0 id, 2 modification date, 3 state, 4 content
         * type, 5 size, 6 name, 7 settings, 8 content; position 1 is not copied. Exceptions are
         * logged, and the result keeps whatever the last finished insert set.
         */
        public static boolean archiveNote(int noteId, int archiveDate) {
            boolean inserted = false;
            Cursor cursor = null;
            try {
                cursor = DbHelper.queryRaw(Notes.selectById(noteId));
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        ContentValues values = new ContentValues();
                        values.put("NT_ID", cursor.getInt(0));
                        // Archive date is stored in seconds since 2010-01-01 UTC
                        values.put("NT_DATEARCH", archiveDate - 1262304000);
                        values.put("NT_DATEMOD", cursor.getInt(2));
                        values.put("NT_STATE", cursor.getInt(3));
                        values.put("NT_CNTTYPE", cursor.getInt(4));
                        values.put("NT_SIZE", cursor.getInt(5));
                        values.put("NT_NAME", cursor.getString(6));
                        values.put("NT_LOC_SETTINGS", cursor.getString(7));
                        values.put("NT_CONTENT", cursor.getString(8));
                        long rowId = DbHelper.insertToDb("NOTE_ARCHIVE", null, values);
                        // Overwritten on each pass, so when several rows come back, only the last
                        // insert decides the result.
                        inserted = rowId > 0L;
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                AppLogger.logException(e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return inserted;
        }
    }

    /**
     * Notes, keyed by NT_ID; most methods here return statement text for the caller to run.
     */
    public static class Notes {

        public static String deleteById(int noteId) {
            return String.format("DELETE FROM %s WHERE %s=%d", "NOTES", "NT_ID", noteId);
        }

        /**
         * States 1 and 3 go in as one int array under a single condition key.
         */
        public static String selectByState() {
            QueryBuilder builder = new QueryBuilder("NOTES");
            builder.conditions.put("NT_STATE", new int[]{1, 3});
            return builder.buildSelect("*");
        }

        /**
         * A date of 0 or below adds no condition, so every note is returned.
         */
        public static String selectModifiedAfter(int date) {
            QueryBuilder builder = new QueryBuilder("NOTES");
            if (date > 0) {
                builder.conditions.put("NT_DATEMOD>", date);
            }
            return builder.buildSelect("*");
        }

        /**
         * Uses positional VALUES, so the nine values must follow the NOTES column order that
         * archiveNote reads: id, 0 at position 1, date 0, state 1, content type 1, size 0, a fixed
         * default name, empty settings and empty content. The strings are written inside double
         * quotes.
         */
        public static String buildInsertDefault(int noteId) {
            return String.format("INSERT INTO %s VALUES(%d, %d, %d, %d, %d, %d, \"%s\", \"%s\", \"%s\")",
                    "NOTES", noteId, 0, 0, 1, 1, 0, "Новая заметка", "", "");
        }

        public static String selectMaxModified() {
            return new QueryBuilder("NOTES").buildSelect("MAX(NT_DATEMOD)");
        }

        public static String selectById(int noteId) {
            return String.format("SELECT * FROM %s WHERE %s=%d", "NOTES", "NT_ID", noteId);
        }

        /**
         * Numbers go in with %d and the two strings through QueryBuilder.quote; NT_LOC_SETTINGS
         * and position 1 are not touched.
         */
        public static String buildUpdate(int noteId, int dateModified, int state, int contentType,
                                         int size, String name, String content) {
            return String.format("UPDATE %s SET %s=%d, %s=%d, %s=%d, %s=%d, %s=%s, %s=%s WHERE %s=%d",
                    "NOTES", "NT_DATEMOD", dateModified, "NT_STATE", state, "NT_CNTTYPE", contentType,
                    "NT_SIZE", size, "NT_NAME", QueryBuilder.quote(name),
                    "NT_CONTENT", QueryBuilder.quote(content), "NT_ID", noteId);
        }

        /**
         * The long state is formatted with %d, which accepts long as well as int.
         */
        public static String updateState(int noteId, long state) {
            return String.format("UPDATE %s SET %s=%d WHERE %s=%d",
                    "NOTES", "NT_STATE", state, "NT_ID", noteId);
        }

        /**
         * Moves the notes whose state equals the given value to state 2.
         */
        public static String updateStateWhere(long state) {
            return String.format("UPDATE %s SET %s=%d WHERE %s=%d",
                    "NOTES", "NT_STATE", 2, "NT_STATE", state);
        }
    }

    /**
     * Marks on elements, keyed by (MRK_SERID, MRK_NUMID), with MRK_INCREMENT_ID as another id.
     * Most reads here need MRK_SEND_STATUS>-1, and buildUnsentUpdate writes -1, so a mark passed
     * through it drops out of those reads while its row stays. Reminder times are compared with
     * the current time in seconds.
     */
    public static class Marks {

        public static int countMarks() {
            return DbHelper.getOneInt("SELECT COUNT(*) FROM MARKS WHERE MRK_SEND_STATUS>-1", 0);
        }

        /** The reminder time of the mark (0 without a reminder), -1 when the mark has no row. */
        public static int indexOfReminder(int serId, int numId) {
            // Both ids are bound as strings through getOneInt's extra arguments, in the order of
            // the two '?' marks.
            return DbHelper.getOneInt("SELECT MRK_DATEREMIND FROM MARKS WHERE MRK_SERID=? AND MRK_NUMID=?"
                    + " AND MRK_SEND_STATUS>-1", -1, String.valueOf(serId), String.valueOf(numId));
        }

        /** The marks set on an element (category, id). */
        public static Query selectByElement(int catId, int elId) {
            return new Query("SELECT * FROM MARKS WHERE MRK_CAT_ID=? AND MRK_EL_ID=? AND MRK_SEND_STATUS>-1", catId, elId);
        }

        /** A flag change the server sent: colour and reminder of the mark, with its date. */
        public static Query buildFlagUpdate(int serId, int numId, int flagColor, int remindDate, int date) {
            return new Query("UPDATE MARKS SET MRK_FLAG_COLOR=?, MRK_DATEREMIND=?, MRK_DATEMOD=?"
                    + " WHERE MRK_SERID=? AND MRK_NUMID=?", flagColor, remindDate, date, serId, numId);
        }

        /**
         * Counts the folder's marks with a send status above -1; 0 is the fallback.
         */
        public static int countInFolder(int folderId) {
            return DbHelper.getOneInt(
                    String.format("SELECT COUNT(*) FROM %s WHERE %s=%d AND %s>%d",
                            "MARKS", "MRK_FOLDER_ID", folderId, "MRK_SEND_STATUS", -1), 0);
        }

        /**
         * Counts colour-4 marks with a send status above -1, the same colour that maxColorInFolder
         * prefers.
         */
        public static int countColor4() {
            return DbHelper.getOneInt(
                    String.format("SELECT COUNT(*) FROM %s WHERE %s=%d AND %s>%d",
                            "MARKS", "MRK_FLAG_COLOR", 4, "MRK_SEND_STATUS", -1), 0);
        }

        /**
         * Newest modification date in the folder among marks above status -1; 0 is the fallback.
         */
        public static int maxDateModInFolder(int folderId) {
            return DbHelper.getOneInt(
                    String.format("SELECT MAX(%s) FROM %s WHERE %s=%d AND %s>%d",
                            "MRK_DATEMOD", "MARKS", "MRK_FOLDER_ID", folderId, "MRK_SEND_STATUS", -1), 0);
        }

        /**
         * Newest modification date among marks whose MRK_USER_DATEMOD is 0. newMarkQuery,
         * buildUpdateMark and buildUpdateText all set that column to 0.
         */
        public static String selectMaxDateModUnsynced() {
            QueryBuilder builder = new QueryBuilder("MARKS");
            builder.conditions.put("MRK_USER_DATEMOD", 0);
            return builder.buildSelect(SqlQueries.maxExpression("MRK_DATEMOD"));
        }

        /**
         * column goes into MAX() as given, over every mark, with no status filter.
         */
        public static String selectMaxOf(String column) {
            return new QueryBuilder("MARKS").buildSelect(SqlQueries.maxExpression(column));
        }

        /**
         * Picks the best of the distinct colours of marks above status -1. A larger colour wins,
         * except that 5 loses to any colour above 1. Example: rows 2 then 5 keep 2; rows 5 then 3
         * give 5, then 3; rows 1 then 5 give 5. No rows return -1. Exceptions are not caught here,
         * but finally still closes the cursor.
         */
        public static int maxColorUnsent() {
            Cursor cursor = null;
            try {
                cursor = DbHelper.queryRaw(
                        String.format("SELECT DISTINCT(%s) FROM %s WHERE %s>%d",
                                "MRK_FLAG_COLOR", "MARKS", "MRK_SEND_STATUS", -1));
                int highest = -1;
                // moveToNext from the cursor's starting position lands on the first row, so no row
                // is skipped.
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToNext()) {
                    do {
                        int color = cursor.getInt(0);
                        // Color 5 ranks below any color greater than 1
                        boolean better;
                        if (color > highest) {
                            better = !(color == 5 && highest > 1);
                        } else {
                            // A smaller colour wins only when the current best is 5 and the colour
                            // is above 1, so colour 0 or 1 never displaces 5.
                            better = highest == 5 && color > 1;
                        }
                        if (better) {
                            highest = color;
                        }
                    } while (cursor.moveToNext());
                }
                return highest;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        /**
         * Returns the highest colour in the folder, except that when it is above 4 and a colour-4
         * mark exists, 4 is returned. Example: colours {2,4,5} give 4, {2,5} give 5, {1,3} give 3.
         * 0 is the fallback of the first query.
         */
        public static int maxColorInFolder(int folderId) {
            int maxColor = DbHelper.getOneInt(
                    String.format("SELECT MAX(%s) FROM %s WHERE %s=%d AND %s>%d",
                            "MRK_FLAG_COLOR", "MARKS", "MRK_FOLDER_ID", folderId, "MRK_SEND_STATUS", -1), 0);
            // The second count runs only when the maximum is above 4, because of the short-circuit
            // &&.
            if (maxColor > 4 && DbHelper.getOneInt(
                    String.format("SELECT COUNT(*) FROM %s WHERE %s=%d AND %s=%d AND %s>%d",
                            "MARKS", "MRK_FLAG_COLOR", 4, "MRK_FOLDER_ID", folderId, "MRK_SEND_STATUS", -1), 0) > 0) {
                return 4;
            }
            return maxColor;
        }

        /**
         * Same ranking as maxColorUnsent, limited to one element's marks. A null element returns 0
         * without a query, and an element without marks returns -1.
         */
        public static int maxColorForElement(Element element) {
            if (element == null) {
                return 0;
            }
            Cursor cursor = null;
            try {
                cursor = DbHelper.queryRaw(
                        String.format("SELECT DISTINCT(%s) FROM %s WHERE %s=%d AND %s=%d AND %s>%d",
                                "MRK_FLAG_COLOR", "MARKS",
                                "MRK_EL_ID", element.getId(),
                                "MRK_CAT_ID", element.getType(), "MRK_SEND_STATUS", -1));
                int highest = -1;
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToNext()) {
                    do {
                        int color = cursor.getInt(0);
                        boolean better;
                        if (color > highest) {
                            better = !(color == 5 && highest > 1);
                        } else {
                            better = highest == 5 && color > 1;
                        }
                        if (better) {
                            highest = color;
                        }
                    } while (cursor.moveToNext());
                }
                return highest;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        /**
         * Earliest positive reminder per (element, category); result rows are element id, category
         * id and that minimum.
         */
        public static String selectRemindersGrouped() {
            return String.format("SELECT %s, %s, MIN(%s) FROM %s WHERE %s>0 AND %s>%d GROUP BY %s, %s",
                    "MRK_EL_ID", "MRK_CAT_ID", "MRK_DATEREMIND", "MARKS",
                    "MRK_DATEREMIND", "MRK_SEND_STATUS", -1, "MRK_EL_ID", "MRK_CAT_ID");
        }

        /**
         * One row with the earliest and the latest positive reminder of an element, as columns 0
         * and 1.
         */
        public static String selectRemindMinMax(int elId, int catId) {
            return String.format("SELECT MIN(%s), MAX(%s) FROM %s WHERE %s=%d AND %s=%d AND %s>%d AND %s>0",
                    "MRK_DATEREMIND", "MRK_DATEREMIND", "MARKS",
                    "MRK_EL_ID", elId, "MRK_CAT_ID", catId,
                    "MRK_SEND_STATUS", -1, "MRK_DATEREMIND");
        }

        /**
         * Same pair of values over every mark above status -1.
         */
        public static String selectRemindMinMaxAll() {
            return String.format("SELECT MIN(%s), MAX(%s) FROM %s WHERE %s>%d AND %s>0",
                    "MRK_DATEREMIND", "MRK_DATEREMIND", "MARKS",
                    "MRK_SEND_STATUS", -1, "MRK_DATEREMIND");
        }

        /**
         * Earliest reminder strictly after date; 0 is the fallback.
         */
        public static int minRemindAfter(int date) {
            return DbHelper.getOneInt(
                    String.format("SELECT MIN(%s) FROM %s WHERE %s>%d AND %s>%d",
                            "MRK_DATEREMIND", "MARKS", "MRK_SEND_STATUS", -1,
                            "MRK_DATEREMIND", date), 0);
        }

        /**
         * Earliest positive reminder in the folder; 0 is the fallback.
         */
        public static int minRemindInFolder(int folderId) {
            return DbHelper.getOneInt(
                    String.format("SELECT MIN(%s) FROM %s WHERE %s=%d AND %s>%d AND %s>0",
                            "MRK_DATEREMIND", "MARKS", "MRK_FOLDER_ID", folderId,
                            "MRK_SEND_STATUS", -1, "MRK_DATEREMIND"), 0);
        }

        /**
         * Counts marks in category 2 with a send status above -1.
         */
        public static int countCat2() {
            return DbHelper.getOneInt(
                    String.format("SELECT COUNT(*) FROM %s WHERE %s=%d AND %s>%d",
                            "MARKS", "MRK_CAT_ID", 2, "MRK_SEND_STATUS", -1), 0);
        }

        /**
         * Counts one element's marks; countForElementInFolder adds a folder condition to the same
         * query.
         */
        public static int countForElement(int catId, int elId) {
            return DbHelper.getOneInt(
                    String.format("SELECT COUNT(*) FROM %s WHERE %s=%d AND %s=%d AND %s>%d",
                            "MARKS", "MRK_CAT_ID", catId, "MRK_EL_ID", elId,
                            "MRK_SEND_STATUS", -1), 0);
        }

        public static int countForElementInFolder(int catId, int elId, int folderId) {
            return DbHelper.getOneInt(
                    String.format("SELECT COUNT(*) FROM %s WHERE %s=%d AND %s=%d AND %s=%d AND %s>%d",
                            "MARKS", "MRK_CAT_ID", catId, "MRK_EL_ID", elId,
                            "MRK_FOLDER_ID", folderId, "MRK_SEND_STATUS", -1), 0);
        }

        /**
         * column is placed unquoted, and no status filter applies, so marks at -1 are found too.
         */
        public static String selectFieldByIncrementId(String column, int incrementId) {
            return String.format("SELECT %s FROM %s WHERE %s=%d",
                    column, "MARKS", "MRK_INCREMENT_ID", incrementId);
        }

        public static String selectFieldBySerNum(String column, int serId, int numId) {
            return String.format("SELECT %s FROM %s WHERE %s=%d AND %s=%d",
                    column, "MARKS", "MRK_SERID", serId, "MRK_NUMID", numId);
        }

        /**
         * Sets send status -1, which hides the mark from the status-filtered reads. A date of 0 or
         * below leaves MRK_DATEMOD as it was.
         */
        public static String buildUnsentUpdate(int serId, int numId, int date) {
            QueryBuilder builder = new QueryBuilder("MARKS");
            if (date > 0) {
                builder.values.put("MRK_DATEMOD", date);
            }
            builder.values.put("MRK_SEND_STATUS", -1);
            builder.conditions.put("MRK_SERID", serId);
            builder.conditions.put("MRK_NUMID", numId);
            return builder.buildUpdate();
        }

        /**
         * Fills a builder with a new mark's columns and returns it unbuilt, so the caller chooses
         * the statement. The add date and the modification date both get date, and user date, send
         * status and error code start at 0.
         */
        public static QueryBuilder newMarkQuery(int incrementId, int serId, int numId, int catId,
                                                int elId, int senderId, int isPrivate, int date,
                                                int flagColor, int remindDate, String text, int folderId,
                                                String json) {
            QueryBuilder builder = new QueryBuilder("MARKS");
            // A negative ser id, num id or increment id leaves that column out of the values.
            if (serId >= 0) {
                builder.values.put("MRK_SERID", serId);
            }
            if (numId >= 0) {
                builder.values.put("MRK_NUMID", numId);
            }
            if (incrementId >= 0) {
                builder.values.put("MRK_INCREMENT_ID", incrementId);
            }
            builder.values.put("MRK_SENDER_ID", senderId);
            builder.values.put("MRK_CAT_ID", catId);
            builder.values.put("MRK_EL_ID", elId);
            builder.values.put("MRK_PRIVATE", isPrivate);
            builder.values.put("MRK_DATEADD", date);
            builder.values.put("MRK_DATEMOD", date);
            builder.values.put("MRK_USER_DATEMOD", 0);
            builder.values.put("MRK_SEND_STATUS", 0);
            builder.values.put("MRK_FLAG_COLOR", flagColor);
            builder.values.put("MRK_DATEREMIND", remindDate);
            builder.values.put("MRK_TEXT", text);
            builder.values.put("MRK_FOLDER_ID", folderId);
            builder.values.put("MRK_SEND_ERROR_CODE", 0);
            builder.values.put("MRK_JSON", json);
            return builder;
        }

        /**
         * Updates only while the row's MRK_USER_DATEMOD is below userDateMod. Example: userDateMod
         * 500 updates a row holding 400 but not one holding 600; with 0, only rows with a negative
         * stored value match. A positive userDateMod also becomes MRK_DATEMOD, and flagColor -1
         * keeps the colour.
         */
        public static String buildUpdateMark(int serId, int numId, int flagColor,
                                             int remindDate, int userDateMod) {
            QueryBuilder builder = new QueryBuilder("MARKS");
            builder.conditions.put("MRK_SERID", serId);
            builder.conditions.put("MRK_NUMID", numId);
            // The "<" sits in the key, so this is a comparison, not an equality.
            builder.conditions.put("MRK_USER_DATEMOD<", userDateMod);
            if (userDateMod > 0) {
                builder.values.put("MRK_DATEMOD", userDateMod);
            }
            if (flagColor > -1) {
                builder.values.put("MRK_FLAG_COLOR", flagColor);
            }
            builder.values.put("MRK_DATEREMIND", remindDate);
            builder.values.put("MRK_USER_DATEMOD", 0);
            builder.values.put("MRK_SEND_STATUS", 0);
            return builder.buildUpdate();
        }

        /**
         * Rewrites the editable columns of one mark and resets user date and send status to 0, as
         * buildUpdateMark does, but with no user-date condition.
         */
        public static String buildUpdateText(int serId, int numId, int isPrivate, int date,
                                             int flagColor, int remindDate, String text, String json) {
            QueryBuilder builder = new QueryBuilder("MARKS");
            builder.conditions.put("MRK_SERID", serId);
            builder.conditions.put("MRK_NUMID", numId);
            builder.values.put("MRK_PRIVATE", isPrivate);
            builder.values.put("MRK_DATEMOD", date);
            builder.values.put("MRK_FLAG_COLOR", flagColor);
            builder.values.put("MRK_DATEREMIND", remindDate);
            builder.values.put("MRK_USER_DATEMOD", 0);
            builder.values.put("MRK_SEND_STATUS", 0);
            builder.values.put("MRK_TEXT", text);
            builder.values.put("MRK_JSON", json);
            return builder.buildUpdate();
        }

        /**
         * The long status is formatted with %d into plain text.
         */
        public static String updateSendStatus(int serId, int numId, long sendStatus) {
            return String.format("UPDATE %s SET %s=%d WHERE %s=%d AND %s=%d",
                    "MARKS", "MRK_SEND_STATUS", sendStatus, "MRK_SERID", serId, "MRK_NUMID", numId);
        }

        /**
         * AND-joins with andWhenLeftEmpty set to true, so an empty left still gives a leading "
         * AND ": andCondition("", "A=1") is " AND A=1". The element mark queries rely on this to
         * append after their fixed WHERE.
         */
        public static String andCondition(String left, String right) {
            return combineConditions(left, right, true);
        }

        /**
         * A null left or right returns left unchanged, and so does an empty right. Otherwise a
         * non-empty left is joined with " AND ", and an empty left gets " AND " only when
         * andWhenLeftEmpty is true. Example: ("A", "B", false) gives "A AND B", ("", "B", false)
         * gives "B".
         */
        public static String combineConditions(String left, String right, boolean andWhenLeftEmpty) {
            if (left == null || right == null) {
                return left;
            }
            if (right.length() == 0) {
                return left;
            }
            boolean useAnd = left.length() != 0 ? true : andWhenLeftEmpty;
            return left + (useAnd ? " AND " : "") + right;
        }

        /**
         * -1 is the fallback, so a pair without a row returns -1.
         */
        public static int selectIncrementId(int serId, int numId) {
            QueryBuilder builder = new QueryBuilder("MARKS");
            builder.conditions.put("MRK_SERID", serId);
            builder.conditions.put("MRK_NUMID", numId);
            return DbHelper.getOneInt(builder.buildSelect("MRK_INCREMENT_ID"), -1);
        }

        /**
         * Returns the text of a mark on the element whose reminder is due, meaning positive and at
         * or before the current time, or "" as the fallback. Only when both ids are non-negative
         * does the query narrow to that single mark pair.
         */
        public static String selectRemindersDue(int catId, int elId, int serId, int numId) {
            QueryBuilder builder = new QueryBuilder("MARKS");
            if (serId >= 0 && numId >= 0) {
                builder.conditions.put("MRK_SERID", serId);
                builder.conditions.put("MRK_NUMID", numId);
            }
            builder.conditions.put("MRK_EL_ID", elId);
            builder.conditions.put("MRK_CAT_ID", catId);
            builder.conditions.put("MRK_SEND_STATUS>", -1);
            builder.conditions.put("MRK_DATEREMIND>", 0);
            // The current time in seconds is fixed into the text here, when it is built.
            long nowTime = System.currentTimeMillis() / 1000L;
            builder.conditions.put("MRK_DATEREMIND<=", nowTime);
            return DbHelper.getOneString(builder.buildSelect("MRK_TEXT"), "");
        }

        public static String selectUnsent(int serId, int numId) {
            QueryBuilder builder = new QueryBuilder("MARKS");
            builder.conditions.put("MRK_SERID", serId);
            builder.conditions.put("MRK_NUMID", numId);
            builder.conditions.put("MRK_SEND_STATUS>", -1);
            return builder.buildSelect("*");
        }

        public static String selectByIncrementElementCat(int incrementId, int elId, int catId) {
            QueryBuilder builder = new QueryBuilder("MARKS");
            builder.conditions.put("MRK_INCREMENT_ID", incrementId);
            builder.conditions.put("MRK_EL_ID", elId);
            builder.conditions.put("MRK_CAT_ID", catId);
            builder.conditions.put("MRK_SEND_STATUS>", -1);
            return builder.buildSelect("*");
        }

        public static String selectSerNum() {
            QueryBuilder builder = new QueryBuilder("MARKS");
            builder.conditions.put("MRK_SEND_STATUS>", -1);
            return builder.buildSelect("MRK_SERID", "MRK_NUMID");
        }

        /**
         * Builds the WHERE from optional parts joined without a leading AND, then adds "WHERE"
         * only if something is left. Example: only date 100 gives "SELECT * FROM MARKS WHERE
         * MRK_DATEMOD>100 ORDER BY MRK_DATEMOD DESC"; nothing set gives no WHERE. remindMode 1
         * keeps marks with a reminder, 2 keeps only those due now.
         */
        public static String buildMarksQuery(int date, int unused, int flagColor, int remindMode,
                                             boolean unsentOnly) {
            String settings = "";
            if (unsentOnly) {
                settings = combineConditions("", String.format("%s>%d", "MRK_SEND_STATUS", -1), false);
            }
            if (flagColor > 0) {
                settings = combineConditions(settings, String.format("%s=%d", "MRK_FLAG_COLOR", flagColor), false);
            }
            if (remindMode > 0) {
                settings = combineConditions(settings, String.format("%s>%d", "MRK_DATEREMIND", 0), false);
                if (remindMode == 2) {
                    long now = System.currentTimeMillis() / 1000L;
                    settings = combineConditions(settings, String.format("%s<=%d", "MRK_DATEREMIND", now), false);
                }
            }
            String datePart = date > 0 ? String.format("%s>%d", "MRK_DATEMOD", date) : "";
            // The inner combineConditions("", "", false) returns "", so this middle argument
            // reduces to datePart itself.
            String whereClause = combineConditions(settings,
                    datePart.length() > 0
                            ? combineConditions(combineConditions("", "", false), datePart, false)
                            : "", false);
            return String.format("SELECT * FROM %s %s ORDER BY %s DESC",
                    "MARKS",
                    whereClause.length() > 0 ? "WHERE " + whereClause : whereClause,
                    "MRK_DATEMOD");
        }

        public static String selectUnsentWithColor() {
            return String.format("SELECT * FROM %s WHERE %s>%d AND %s>%d",
                    "MARKS", "MRK_SEND_STATUS", -1, "MRK_FLAG_COLOR", 0);
        }

        public static String selectUnsentWithRemind() {
            return String.format("SELECT * FROM %s WHERE %s>%d AND %s>%d",
                    "MARKS", "MRK_SEND_STATUS", -1, "MRK_DATEREMIND", 0);
        }

        /**
         * Counts due reminders, those positive and at or before remindTime, per (element,
         * category).
         */
        public static String selectRemindGroupCount(long remindTime) {
            return String.format("SELECT %s, %s, COUNT(%s) FROM %s WHERE %s>0 AND %s<=%d AND %s>%d GROUP BY %s, %s",
                    "MRK_EL_ID", "MRK_CAT_ID", "MRK_DATEREMIND", "MARKS",
                    "MRK_DATEREMIND", "MRK_DATEREMIND", remindTime,
                    "MRK_SEND_STATUS", -1, "MRK_EL_ID", "MRK_CAT_ID");
        }

        /**
         * Same due-now test as selectRemindersDue, returning whole rows instead of one text value.
         */
        public static String selectDueByCatElement(int catId, int elId) {
            QueryBuilder builder = new QueryBuilder("MARKS");
            builder.conditions.put("MRK_CAT_ID", catId);
            builder.conditions.put("MRK_EL_ID", elId);
            builder.conditions.put("MRK_SEND_STATUS>", -1);
            builder.conditions.put("MRK_DATEREMIND>", 0);
            long nowTime = System.currentTimeMillis() / 1000L;
            builder.conditions.put("MRK_DATEREMIND<=", nowTime);
            return builder.buildSelect("*");
        }

        /**
         * Four send statuses go in as one int array under a single key.
         */
        public static String selectStatusSet() {
            QueryBuilder builder = new QueryBuilder("MARKS");
            builder.conditions.put("MRK_SEND_STATUS", new int[]{2, -2, 3, 4});
            return builder.buildSelect("*");
        }

        /**
         * One row per (category, element) with the newest modification date as MAX_DATE, newest
         * first.
         */
        public static String selectOrderedByCatMax() {
            QueryBuilder builder = new QueryBuilder("MARKS");
            builder.conditions.put("MRK_SEND_STATUS>", -1);
            builder.groupBy("MRK_CAT_ID", "MRK_EL_ID");
            builder.orderBy("MAX_DATE DESC");
            return builder.buildSelect("MRK_CAT_ID", "MRK_EL_ID", "MRK_INCREMENT_ID",
                    String.format("MAX(%s) AS MAX_DATE", "MRK_DATEMOD"), "MRK_DATEADD",
                    "MRK_SEND_STATUS", "MRK_TEXT", "MRK_FLAG_COLOR", "MRK_DATEREMIND",
                    "MRK_FOLDER_ID", "MRK_SERID", "MRK_NUMID");
        }

        /**
         * The distinct colours in use by marks above status -1, lowest first.
         */
        public static String selectDistinctColors() {
            return String.format("SELECT DISTINCT %s FROM %s WHERE %s>%d ORDER BY %s ASC",
                    "MRK_FLAG_COLOR", "MARKS", "MRK_SEND_STATUS", -1, "MRK_FLAG_COLOR");
        }

        public static String selectColorsForElement(int elId, int catId) {
            return String.format("SELECT DISTINCT %s FROM %s WHERE %s=%d AND %s=%d AND %s>%d ORDER BY %s ASC",
                    "MRK_FLAG_COLOR", "MARKS",
                    "MRK_EL_ID", elId, "MRK_CAT_ID", catId, "MRK_SEND_STATUS", -1,
                    "MRK_FLAG_COLOR");
        }

        /**
         * Selects ten columns of one element's marks, read by position in this order: increment
         * id, add date, mod date, send status, colour, reminder, text, folder id, ser id, num id.
         * Each filter starts with " AND " after the fixed WHERE. Example: unsentOnly and colour 3
         * give "... MRK_CAT_ID=2  AND MRK_SEND_STATUS>-1 AND MRK_FLAG_COLOR=3 ORDER BY MRK_DATEADD
         * DESC". A null element gives "".
         */
        public static String buildMarkListQuery(Element element, int date, int unused, int flagColor,
                                               int remindMode, boolean unsentOnly) {
            if (element == null) {
                return "";
            }
            String settings = "";
            if (unsentOnly) {
                settings = andCondition("", String.format("%s>%d", "MRK_SEND_STATUS", -1));
            }
            if (flagColor > 0) {
                settings = andCondition(settings, String.format("%s=%d", "MRK_FLAG_COLOR", flagColor));
            }
            if (remindMode > 0) {
                settings = andCondition(settings, String.format("%s>%d", "MRK_DATEREMIND", 0));
                if (remindMode == 2) {
                    long now = System.currentTimeMillis() / 1000L;
                    settings = andCondition(settings, String.format("%s<=%d", "MRK_DATEREMIND", now));
                }
            }
            String datePart = date > 0 ? String.format("%s>%d", "MRK_DATEMOD", date) : "";
            return String.format("SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s, %s FROM %s WHERE %s=%d AND %s=%d %s ORDER BY %s DESC",
                    "MRK_INCREMENT_ID", "MRK_DATEADD", "MRK_DATEMOD", "MRK_SEND_STATUS",
                    "MRK_FLAG_COLOR", "MRK_DATEREMIND", "MRK_TEXT", "MRK_FOLDER_ID",
                    "MRK_SERID", "MRK_NUMID", "MARKS",
                    "MRK_EL_ID", element.getId(), "MRK_CAT_ID", element.getType(),
                    andCondition(settings,
                            datePart.length() > 0
                                    ? combineConditions(combineConditions("", "", false), datePart, false)
                                    : ""),
                    "MRK_DATEADD");
        }

        /**
         * Same element filter as buildMarkListQuery, but the folder id comes last among the
         * columns and rows are ordered by MRK_DATEMOD. Two bounds are ORed: increment 10 and date
         * 200 give "(MRK_INCREMENT_ID>10 OR MRK_DATEMOD>200)"; one bound alone is used as it
         * stands, and none adds nothing.
         */
        public static String buildMarkRangeQuery(Element element, int incrementId, int date,
                                                 boolean unsentOnly) {
            if (element == null) {
                return "";
            }
            String settings = "";
            if (unsentOnly) {
                settings = andCondition("", String.format("%s>%d", "MRK_SEND_STATUS", -1));
            }
            String incPart = incrementId > 0
                    ? String.format("%s>%d", "MRK_INCREMENT_ID", incrementId)
                    : "";
            String datePart = date > 0
                    ? String.format("%s>%d", "MRK_DATEMOD", date)
                    : "";
            String rangePart = "";
            // An empty rangePart passed to andCondition returns settings unchanged.
            if (incPart.length() > 0 || datePart.length() > 0) {
                if (incPart.length() > 0 && datePart.length() > 0) {
                    rangePart = String.format("(%s OR %s)", incPart, datePart);
                } else {
                    // The nested calls return whichever of the two parts is non-empty.
                    rangePart = combineConditions(combineConditions("", incPart, false), datePart, false);
                }
            }
            settings = andCondition(settings, rangePart);
            return String.format("SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s, %s FROM %s WHERE %s=%d AND %s=%d %s ORDER BY %s DESC",
                    "MRK_INCREMENT_ID", "MRK_DATEADD", "MRK_DATEMOD", "MRK_SEND_STATUS",
                    "MRK_FLAG_COLOR", "MRK_DATEREMIND", "MRK_TEXT",
                    "MRK_SERID", "MRK_NUMID", "MRK_FOLDER_ID",
                    "MARKS", "MRK_EL_ID", element.getId(), "MRK_CAT_ID", element.getType(),
                    settings, "MRK_DATEMOD");
        }

        /**
         * Whole rows of one folder, with marks at -1 excluded.
         */
        public static String selectByFolder(int folderId) {
            return String.format("SELECT * FROM %s WHERE %s=%d AND %s>%d",
                    "MARKS", "MRK_FOLDER_ID", folderId, "MRK_SEND_STATUS", -1);
        }

        /**
         * Due reminders across all elements, newest-added first; the time bound is fixed when the
         * text is built.
         */
        public static String selectDueRemind() {
            QueryBuilder builder = new QueryBuilder("MARKS");
            builder.conditions.put("MRK_SEND_STATUS>", -1);
            builder.conditions.put("MRK_DATEREMIND>", 0);
            long nowTime = System.currentTimeMillis() / 1000L;
            builder.conditions.put("MRK_DATEREMIND<=", nowTime);
            builder.orderBy("MRK_DATEADD DESC");
            return builder.buildSelect("*");
        }

        /** The reminders a reminder notification names: those due, as selectDueRemind gives them. */
        public static String selectReminders() {
            return selectDueRemind();
        }

        /**
         * Like selectRemindGroupCount, but returns the latest due reminder per (element, category)
         * in place of a count.
         */
        public static String selectRemindGroups(long remindTime) {
            return String.format("SELECT %s, %s, MAX(%s) FROM %s WHERE %s>0 AND %s<=%d AND %s>%d GROUP BY %s, %s",
                    "MRK_EL_ID", "MRK_CAT_ID", "MRK_DATEREMIND", "MARKS",
                    "MRK_DATEREMIND", "MRK_DATEREMIND", remindTime,
                    "MRK_SEND_STATUS", -1, "MRK_EL_ID", "MRK_CAT_ID");
        }

        /**
         * Elements with at least one mark of positive colour, one row per (element, category).
         */
        public static String selectColorGroups() {
            return String.format("SELECT %s, %s FROM %s WHERE %s>0 AND %s>%d GROUP BY %s, %s",
                    "MRK_EL_ID", "MRK_CAT_ID", "MARKS",
                    "MRK_FLAG_COLOR", "MRK_SEND_STATUS", -1, "MRK_EL_ID", "MRK_CAT_ID");
        }

        /**
         * Counts reminders that are positive and at or before nowTime, with nowTime supplied by
         * the caller.
         */
        public static int countDue(long nowTime) {
            return DbHelper.getOneInt(
                    String.format("SELECT COUNT(%s) FROM %s WHERE %s>0 AND %s<=%d AND %s>%d",
                            "MRK_DATEREMIND", "MARKS", "MRK_DATEREMIND",
                            "MRK_DATEREMIND", nowTime, "MRK_SEND_STATUS", -1), 0);
        }

        /**
         * -1 is the fallback, so a missing or hidden mark returns -1; colorOf follows the same
         * rule.
         */
        public static int remindDateOf(int serId, int numId) {
            return DbHelper.getOneInt(
                    String.format("SELECT %s FROM %s WHERE %s=%d AND %s=%d AND %s>%d",
                            "MRK_DATEREMIND", "MARKS", "MRK_SERID", serId,
                            "MRK_NUMID", numId, "MRK_SEND_STATUS", -1), -1);
        }

        public static int colorOf(int serId, int numId) {
            return DbHelper.getOneInt(
                    String.format("SELECT %s FROM %s WHERE %s=%d AND %s=%d AND %s>%d",
                            "MRK_FLAG_COLOR", "MARKS", "MRK_SERID", serId,
                            "MRK_NUMID", numId, "MRK_SEND_STATUS", -1), -1);
        }

        /**
         * There is no status filter, so marks at -1 are returned as well.
         */
        public static String selectByIdPair(int serId, int numId) {
            QueryBuilder builder = new QueryBuilder("MARKS");
            builder.conditions.put("MRK_SERID", serId);
            builder.conditions.put("MRK_NUMID", numId);
            return builder.buildSelect("*");
        }
    }

    /**
     * Push entries for private messages, keyed by (MP_SER_ID, MP_NUM_ID), with sender user, date,
     * text, notification id and read status.
     */
    public static class MsgPush {

        /**
         * One row per user, with the newest push date as MAX_DATE, newest first.
         */
        public static String selectLatestPerUser() {
            QueryBuilder builder = new QueryBuilder("MSG_PUSH");
            builder.groupBy("MP_USER_ID");
            builder.orderBy("MAX_DATE DESC");
            return builder.buildSelect("MP_SER_ID", "MP_NUM_ID", "MP_USER_ID",
                    String.format("MAX(%s) AS MAX_DATE", "MP_DATE"), "MP_TEXT", "MP_USER_NAME");
        }

        /**
         * Pushes whose pair has a matching MSGS row, with the join written in the WHERE clause.
         */
        public static String selectJoinMsgs() {
            return String.format("SELECT %s.%s,%s.%s,%s.%s FROM %s, %s WHERE %s.%s=%s.%s AND %s.%s=%s.%s",
                    "MSG_PUSH", "MP_SER_ID", "MSG_PUSH", "MP_NUM_ID", "MSG_PUSH", "MP_USER_ID",
                    "MSG_PUSH", "MSGS", "MSG_PUSH", "MP_SER_ID", "MSGS", "MSG_SER_ID",
                    "MSG_PUSH", "MP_NUM_ID", "MSGS", "MSG_NUM_ID");
        }

        public static String selectByUser(int userId) {
            QueryBuilder builder = new QueryBuilder("MSG_PUSH");
            builder.conditions.put("MP_USER_ID", userId);
            builder.orderBy("MP_DATE");
            return builder.buildSelect("*");
        }

        /**
         * DISTINCT is passed inside the column text handed to buildSelect.
         */
        public static String selectDistinctNotifications() {
            return new QueryBuilder("MSG_PUSH").buildSelect("DISTINCT MP_NOTIFICATION_ID");
        }

        public static String selectAllOrdered() {
            QueryBuilder builder = new QueryBuilder("MSG_PUSH");
            builder.orderBy("MP_DATE");
            return builder.buildSelect("*");
        }

        public static String buildDeleteByIds(int serId, int numId) {
            QueryBuilder builder = new QueryBuilder("MSG_PUSH");
            builder.conditions.put("MP_SER_ID", serId);
            builder.conditions.put("MP_NUM_ID", numId);
            return builder.buildDelete();
        }

        /**
         * 0 is the fallback, so an unknown pair reads as flag 0.
         */
        public static int readFlag(int serId, int numId) {
            QueryBuilder builder = new QueryBuilder("MSG_PUSH");
            builder.conditions.put("MP_SER_ID", serId);
            builder.conditions.put("MP_NUM_ID", numId);
            return DbHelper.getOneInt(builder.buildSelect("MP_FLAG"), 0);
        }

        public static int maxDateForUser(int userId) {
            return DbHelper.getOneInt(
                    String.format("SELECT MAX(%s) FROM %s WHERE %s=%d",
                            "MP_DATE", "MSG_PUSH", "MP_USER_ID", userId), 0);
        }

        public static String maxNotificationId() {
            return String.format("SELECT Max(%s) FROM %s", "MP_NOTIFICATION_ID", "MSG_PUSH");
        }

        /**
         * Reads MP_NOTIFICATION_ID from one of the user's pushes, with -1 when there is none.
         */
        public static int maxNotificationForUser(int userId) {
            QueryBuilder builder = new QueryBuilder("MSG_PUSH");
            builder.conditions.put("MP_USER_ID", userId);
            return DbHelper.getOneInt(builder.buildSelect("MP_NOTIFICATION_ID"), -1);
        }

        public static int countUnread() {
            return DbHelper.getOneInt(
                    String.format("SELECT COUNT(*) FROM %s WHERE %s=0",
                            "MSG_PUSH", "MP_READ_STATUS"), 0);
        }

        public static String selectByIds(int serId, int numId) {
            QueryBuilder builder = new QueryBuilder("MSG_PUSH");
            builder.conditions.put("MP_SER_ID", serId);
            builder.conditions.put("MP_NUM_ID", numId);
            return builder.buildSelect("*");
        }

        public static String selectUnreadForUser(int userId) {
            QueryBuilder builder = new QueryBuilder("MSG_PUSH");
            builder.conditions.put("MP_USER_ID", userId);
            builder.conditions.put("MP_READ_STATUS", 0);
            return builder.buildSelect("MP_SER_ID", "MP_NUM_ID",
                    "MP_DATE", "MP_TEXT", "MP_USER_NAME");
        }

        /**
         * The pair narrows the query only when both ids are non-negative; otherwise the user's
         * unread pushes are listed.
         */
        public static String selectPendingForUser(int userId, int serId, int numId) {
            QueryBuilder builder = new QueryBuilder("MSG_PUSH");
            if (serId >= 0 && numId >= 0) {
                builder.conditions.put("MP_SER_ID", serId);
                builder.conditions.put("MP_NUM_ID", numId);
            }
            builder.conditions.put("MP_USER_ID", userId);
            builder.conditions.put("MP_READ_STATUS", 0);
            return builder.buildSelect("MP_SER_ID", "MP_NUM_ID",
                    "MP_DATE", "MP_TEXT", "MP_USER_NAME");
        }

        /**
         * Text and user name pass through stripZeroChars, and the read and notified statuses start
         * at 0. The long from insertIgnoreToDb is cast to int.
         */
        public static int insertMessage(int serId, int numId, int userId, int date, int flag,
                                        String text, int notificationId, String userName) {
            ContentValues values = new ContentValues();
            values.put("MP_SER_ID", serId);
            values.put("MP_NUM_ID", numId);
            values.put("MP_USER_ID", userId);
            values.put("MP_DATE", date);
            values.put("MP_FLAG", flag);
            values.put("MP_TEXT", DbHelper.stripZeroChars(text));
            values.put("MP_NOTIFICATION_ID", notificationId);
            values.put("MP_READ_STATUS", 0);
            values.put("MP_USER_NAME", DbHelper.stripZeroChars(userName));
            values.put("MP_NOTIFIED_STATUS", 0);
            return (int) DbHelper.insertIgnoreToDb("MSG_PUSH", null, values);
        }

        public static boolean existsMessage(int serId, int numId) {
            QueryBuilder builder = new QueryBuilder("MSG_PUSH");
            builder.conditions.put("MP_SER_ID", serId);
            builder.conditions.put("MP_NUM_ID", numId);
            return DbHelper.getOneInt(builder.buildSelect("count(*)"), 0) > 0;
        }

        public static void markRead(int serId, int numId) {
            QueryBuilder builder = new QueryBuilder("MSG_PUSH");
            builder.conditions.put("MP_SER_ID", serId);
            builder.conditions.put("MP_NUM_ID", numId);
            builder.values.put("MP_READ_STATUS", 1);
            DbHelper.execSql(builder.buildUpdate());
        }

        public static void updateFlag(int serId, int numId, int flag) {
            QueryBuilder builder = new QueryBuilder("MSG_PUSH");
            builder.values.put("MP_FLAG", flag);
            builder.conditions.put("MP_SER_ID", serId);
            builder.conditions.put("MP_NUM_ID", numId);
            DbHelper.execSql(builder.buildUpdate());
        }
    }

    /**
     * Private messages keyed by (MSG_SER_ID, MSG_NUM_ID), per user and direction, with server
     * status MSG_SERSTATUS. Most reads skip rows at status 3 or above by requiring
     * MSG_SERSTATUS<3, and the updates stamp OPERATION_INCREMENT_ID.
     */
    public static class Msgs {

        /**
         * Moves the messages that are in currentStatus to newStatus and stamps the operation id.
         * The same column name serves both as a condition and as a value.
         */
        public static String buildUpdateStatus(int currentStatus, int newStatus, int operationIncrementId) {
            QueryBuilder builder = new QueryBuilder("MSGS");
            builder.values.put("MSG_SERSTATUS", newStatus);
            builder.conditions.put("MSG_SERSTATUS", currentStatus);
            builder.values.put("OPERATION_INCREMENT_ID", operationIncrementId);
            return builder.buildUpdate();
        }

        /**
         * Sets status, moderation status and operation id on one user's messages in one direction,
         * dated at or before date, whose status is below statusBelow and not -1.
         */
        public static String buildUpdateCounts(int userId, int date, int direction, int newStatus,
                                              int statusBelow, int newModStatus, int operationIncrementId) {
            QueryBuilder builder = new QueryBuilder("MSGS");
            builder.values.put("MSG_SERSTATUS", newStatus);
            builder.values.put("MSG_SERMODSTATUS", newModStatus);
            builder.values.put("OPERATION_INCREMENT_ID", operationIncrementId);
            builder.conditions.put("MSG_USER_ID", userId);
            builder.conditions.put("MSG_DIRECTION", direction);
            builder.conditions.put("MSG_DATE<=", date);
            builder.conditions.put("MSG_SERSTATUS<", statusBelow);
            builder.conditions.put("MSG_SERSTATUS<>", -1);
            return builder.buildUpdate();
        }

        public static String buildUpdateSerStatus(int serId, int numId, int serStatus, int serModStatus,
                                                  int operationIncrementId) {
            return String.format("UPDATE %s SET %s=%d, %s=%d, %s=%d WHERE %s=%d AND %s=%d",
                    "MSGS", "MSG_SERSTATUS", serStatus,
                    "MSG_SERMODSTATUS", serModStatus,
                    "OPERATION_INCREMENT_ID", operationIncrementId,
                    "MSG_SER_ID", serId, "MSG_NUM_ID", numId);
        }

        public static int selectUserId(int serId, int numId) {
            QueryBuilder builder = new QueryBuilder("MSGS");
            builder.conditions.put("MSG_SER_ID", serId);
            builder.conditions.put("MSG_NUM_ID", numId);
            return DbHelper.getOneInt(builder.buildSelect("MSG_USER_ID"), -1);
        }

        public static boolean existsMsg(int serId, int numId) {
            int count = DbHelper.getOneInt(
                    String.format("SELECT COUNT(*) FROM %s WHERE %s=%d AND %s=%d",
                            "MSGS", "MSG_SER_ID", serId, "MSG_NUM_ID", numId), -1);
            return count > 0;
        }

        public static String selectUsersLatest() {
            QueryBuilder builder = new QueryBuilder("MSGS");
            builder.conditions.put("MSG_SERSTATUS<", 3);
            builder.groupBy("MSG_USER_ID");
            builder.orderBy("MAX_DATE DESC");
            return builder.buildSelect("MSG_SER_ID", "MSG_NUM_ID", "MSG_USER_ID",
                    String.format("MAX(%s) AS MAX_DATE", "MSG_DATE"),
                    "MSG_DIRECTION", "MSG_SERSTATUS", "MSG_SERMODSTATUS", "MSG_CONTENT",
                    "OPERATION_INCREMENT_ID");
        }

        public static String selectIdsByStatus(int serStatus) {
            QueryBuilder builder = new QueryBuilder("MSGS");
            builder.conditions.put("MSG_SERSTATUS", serStatus);
            return builder.buildSelect("MSG_SER_ID", "MSG_NUM_ID");
        }

        /**
         * Returns the user's rows with status below 3 that are newer by either counter and not
         * older than date. Example: increment 10 and operation 20 include a row with
         * MSG_INCREMENT_ID 11 even if its operation id is 5.
         */
        public static String selectUnsyncedForUser(int userId, int incrementId, int operationIncrementId, int date) {
            return String.format("SELECT * FROM %s WHERE %s=%d AND %s<%d AND ((%s>%d) OR (%s>%d)) AND %s>=%d ORDER BY %s",
                    "MSGS", "MSG_USER_ID", userId, "MSG_SERSTATUS", 3,
                    "MSG_INCREMENT_ID", incrementId, "OPERATION_INCREMENT_ID", operationIncrementId,
                    "MSG_DATE", date, "MSG_DATE");
        }

        public static String selectNewerByUser(int userId, int operationIncrementId) {
            QueryBuilder builder = new QueryBuilder("MSGS");
            builder.conditions.put("OPERATION_INCREMENT_ID>", operationIncrementId);
            builder.conditions.put("MSG_USER_ID", userId);
            builder.orderBy("MSG_DATE");
            return builder.buildSelect("*");
        }

        /**
         * A beforeDate of 0 or below drops the upper date bound, and a limit of 0 or below drops
         * LIMIT. Example: user 8, beforeDate 300, limit 50 gives "SELECT * FROM MSGS WHERE
         * MSG_USER_ID=8 AND MSG_DATE<=300 AND MSG_SERSTATUS<3 ORDER BY MSG_DATE DESC LIMIT 50".
         */
        public static String selectByUserPaged(int userId, int beforeDate, int limit) {
            String datePart = beforeDate > 0
                    ? String.format(" AND %s<=%d", "MSG_DATE", beforeDate)
                    : "";
            String limitClause = limit > 0 ? " LIMIT " + String.valueOf(limit) : "";
            return String.format("SELECT * FROM %s WHERE %s=%d%s AND %s<%d ORDER BY %s DESC%s",
                    "MSGS", "MSG_USER_ID", userId, datePart,
                    "MSG_SERSTATUS", 3, "MSG_DATE", limitClause);
        }

        public static String selectPagedNoUser(int userId, int limit) {
            String limitClause = limit > 0 ? " LIMIT " + String.valueOf(limit) : "";
            return String.format("SELECT * FROM %s WHERE %s=%d AND %s<%d ORDER BY %s DESC%s",
                    "MSGS", "MSG_USER_ID", userId, "MSG_SERSTATUS", 3, "MSG_DATE", limitClause);
        }

        /**
         * The user's rows with direction 1 and status 1, oldest first.
         */
        public static String selectIncomingUnread(int userId) {
            QueryBuilder builder = new QueryBuilder("MSGS");
            builder.conditions.put("MSG_USER_ID", userId);
            builder.conditions.put("MSG_DIRECTION", 1);
            builder.conditions.put("MSG_SERSTATUS", 1);
            builder.orderBy("MSG_DATE");
            return builder.buildSelect("*");
        }

        public static String selectDistinctUsers() {
            QueryBuilder builder = new QueryBuilder("MSGS");
            builder.conditions.put("MSG_SERSTATUS<", 3);
            return builder.buildSelect("DISTINCT MSG_USER_ID");
        }

        public static int selectDateBySerNum(int serId, int numId) {
            QueryBuilder builder = new QueryBuilder("MSGS");
            builder.conditions.put("MSG_SER_ID", serId);
            builder.conditions.put("MSG_NUM_ID", numId);
            builder.conditions.put("MSG_SERSTATUS<", 3);
            return DbHelper.getOneInt(builder.buildSelect("MSG_DATE"), -1);
        }

        /**
         * Only rows with a positive ser id count toward the minimum; 0 is the fallback.
         */
        public static int minDateForUser(int userId) {
            return DbHelper.getOneInt(
                    String.format("SELECT MIN(%s) FROM %s WHERE %s=%d AND %s>0",
                            "MSG_DATE", "MSGS", "MSG_USER_ID", userId, "MSG_SER_ID"), 0);
        }

        /**
         * Earliest date among the user's rows with direction 1 and status 1; -1 is the fallback.
         */
        public static int minDateOutgoing(int userId) {
            return DbHelper.getOneInt(
                    String.format("SELECT MIN(%s) FROM %s WHERE %s=%d AND %s=%d AND %s=%d",
                            "MSG_DATE", "MSGS", "MSG_USER_ID", userId,
                            "MSG_DIRECTION", 1, "MSG_SERSTATUS", 1), -1);
        }

        /**
         * True when the user has at least one row with status below 3.
         */
        public static boolean hasOpenMsgs(int userId) {
            QueryBuilder builder = new QueryBuilder("MSGS");
            int count = DbHelper.getOneInt(
                    String.format("SELECT COUNT(*) FROM %s WHERE %s=%d AND %s<%d",
                            "MSGS", "MSG_USER_ID", userId, "MSG_SERSTATUS", 3), 0);
            return count > 0;
        }

        public static int maxDateForUser(int userId) {
            return DbHelper.getOneInt(
                    String.format("SELECT MAX(%s) FROM %s WHERE %s=%d",
                            "MSG_DATE", "MSGS", "MSG_USER_ID", userId), 0);
        }

        /**
         * Content of the newest row with direction 1 and status below 3, with "" as the fallback.
         */
        public static String selectLastContentIncoming(int userId) {
            return DbHelper.getOneString(
                    String.format("SELECT %s FROM %s WHERE %s=%d AND %s=%d AND %s<%d ORDER BY %s DESC LIMIT 1",
                            "MSG_CONTENT", "MSGS",
                            "MSG_USER_ID", userId,
                            "MSG_DIRECTION", 1,
                            "MSG_SERSTATUS", 3,
                            "MSG_DATE"), "");
        }

        public static String selectRecentPaged(int userId, int limit) {
            String limitClause = limit > 0 ? " LIMIT " + String.valueOf(limit) : "";
            return String.format("SELECT %s,%s,%s FROM %s WHERE %s=%d AND %s<%d ORDER BY %s DESC%s",
                    "MSG_SER_ID", "MSG_NUM_ID", "MSG_DATE", "MSGS",
                    "MSG_USER_ID", userId, "MSG_SERSTATUS", 3,
                    "MSG_DATE", limitClause);
        }

        public static int maxIncrementForUser(int userId) {
            return DbHelper.getOneInt(
                    String.format("SELECT MAX(%s) FROM %s WHERE %s=%d",
                            "MSG_INCREMENT_ID", "MSGS", "MSG_USER_ID", userId), -1);
        }

        public static int maxOperationForUser(int userId) {
            return DbHelper.getOneInt(
                    String.format("SELECT MAX(%s) FROM %s WHERE %s=%d",
                            "OPERATION_INCREMENT_ID", "MSGS", "MSG_USER_ID", userId), -1);
        }

        public static int minDateOpenForUser(int userId) {
            return DbHelper.getOneInt(
                    String.format("SELECT MIN(%s) FROM %s WHERE %s=%d AND %s<%d",
                            "MSG_DATE", "MSGS", "MSG_USER_ID", userId, "MSG_SERSTATUS", 3), 0);
        }

        public static String maxDateWithSer() {
            return String.format("SELECT Max(%s) FROM %s WHERE %s>0",
                    "MSG_DATE", "MSGS", "MSG_SER_ID");
        }

        public static String maxIncrement() {
            return String.format("SELECT Max(%s) FROM %s", "MSG_INCREMENT_ID", "MSGS");
        }

        public static String maxModStatus() {
            return String.format("SELECT Max(%s) FROM %s WHERE %s>0",
                    "MSG_SERMODSTATUS", "MSGS", "MSG_SER_ID");
        }

        public static String selectBySerNum(int serId, int numId) {
            return String.format("SELECT * FROM %s WHERE %s=%d AND %s=%d",
                    "MSGS", "MSG_SER_ID", serId, "MSG_NUM_ID", numId);
        }

        public static String selectContentForUser(int userId, int serId, int numId) {
            QueryBuilder builder = new QueryBuilder("MSGS");
            builder.conditions.put("MSG_SER_ID", serId);
            builder.conditions.put("MSG_NUM_ID", numId);
            builder.conditions.put("MSG_USER_ID", userId);
            builder.conditions.put("MSG_SERSTATUS<", 3);
            return builder.buildSelect("MSG_CONTENT");
        }

        /**
         * Counts rows with direction 1 and status below 2, over every user.
         */
        public static int countIncomingNotClosed() {
            return DbHelper.getOneInt(
                    String.format("SELECT COUNT(*) FROM %s WHERE %s=%d AND %s<%d",
                            "MSGS", "MSG_DIRECTION", 1, "MSG_SERSTATUS", 2), 0);
        }

        /**
         * Only direction 1 and status 1 count; before picks <= or >= on the date.
         */
        public static int countForUserDate(int userId, int date, boolean before) {
            String datePart = String.format(" AND %s%s%d",
                    "MSG_DATE", before ? "<=" : ">=", date);
            return DbHelper.getOneInt(
                    String.format("SELECT COUNT(*) FROM %s WHERE %s=%d AND %s=%d AND %s=%d%s",
                            "MSGS", "MSG_USER_ID", userId,
                            "MSG_DIRECTION", 1,
                            "MSG_SERSTATUS", 1,
                            datePart), 0);
        }

        /**
         * A userId of 0 or below applies the update across users. Only rows below newStatus
         * change, so a row already at or above it keeps its status, and -1 rows are left out.
         * Example: newStatus 2 updates rows at 0 or 1 but not at 2 or 3.
         */
        public static String buildUpdateMsgQuery(int userId, int date, int direction, int newStatus,
                                                 int newModStatus, int operationIncrementId) {
            QueryBuilder builder = new QueryBuilder("MSGS");
            builder.values.put("MSG_SERSTATUS", newStatus);
            builder.values.put("MSG_SERMODSTATUS", newModStatus);
            builder.values.put("OPERATION_INCREMENT_ID", operationIncrementId);
            if (userId > 0) {
                builder.conditions.put("MSG_USER_ID", userId);
            }
            builder.conditions.put("MSG_DIRECTION", direction);
            builder.conditions.put("MSG_DATE<=", date);
            builder.conditions.put("MSG_SERSTATUS<", newStatus);
            builder.conditions.put("MSG_SERSTATUS<>", -1);
            return builder.buildUpdate();
        }
    }

    /**
     * Contacts keyed by CN_ID, with group, flag, local name and modification date.
     */
    public static class Contacts {

        public static String selectIdGroup() {
            return new QueryBuilder("CONTACTS").buildSelect("CN_ID", "CN_GROUP");
        }

        public static String selectByFlag(int flag) {
            QueryBuilder builder = new QueryBuilder("CONTACTS");
            builder.conditions.put("CN_FLAG", flag);
            return builder.buildDelete();
        }

        /**
         * Reads the SEROBJ rows whose SO_SERMOD is at or after serMod.
         */
        public static String selectSerObjMod(int serMod) {
            return String.format("SELECT * FROM SEROBJ WHERE %s.%s>=%d",
                    "SEROBJ", "SO_SERMOD", serMod);
        }

        public static String buildUpdate(int contactId, int groupId, int flag,
                                         String localName, int dateMod) {
            QueryBuilder builder = new QueryBuilder("CONTACTS");
            builder.values.put("CN_GROUP", groupId);
            builder.values.put("CN_FLAG", flag);
            builder.values.put("CN_LOCAL_NAME", localName);
            builder.values.put("CN_DATEMOD", dateMod);
            builder.putValue("CN_ID", contactId);
            return builder.buildInsertOrReplace();
        }

        /**
         * Applies to contacts with a positive group only.
         */
        public static String buildUpdateFlagDate(int flag, int dateMod) {
            QueryBuilder builder = new QueryBuilder("CONTACTS");
            builder.values.put("CN_FLAG", flag);
            builder.values.put("CN_DATEMOD", dateMod);
            builder.conditions.put("CN_GROUP>", 0);
            return builder.buildUpdate();
        }
    }

    public static class SerObjHistory {

        /**
         * Rows whose changelog contains "<serId>" (serId 42 looks for "<42>"), newest SOH_SERMOD
         * first. Null or empty types add no type filter.
         */
        public static String selectChangelog(int serId, int... types) {
            QueryBuilder builder = new QueryBuilder("SEROBJHISTORY");
            if (types != null && types.length > 0) {
                builder.conditions.put("SOH_TYPE", types);
            }
            builder.whereLike("SOH_CHANGELOG", "<" + String.valueOf(serId) + ">", true);
            builder.orderBy("SOH_SERMOD DESC");
            return builder.buildSelect("*");
        }

        /**
         * Returns the filled builder unbuilt, for the caller to choose the statement.
         */
        public static QueryBuilder newRecord(int type, int serMod, String serCnt, String changelog) {
            QueryBuilder builder = new QueryBuilder("SEROBJHISTORY");
            builder.values.put("SOH_TYPE", type);
            builder.values.put("SOH_SERMOD", serMod);
            builder.values.put("SOH_SERCNT", serCnt);
            builder.values.put("SOH_CHANGELOG", changelog);
            return builder;
        }
    }

    public static class SerObj {

        public static String selectSerMod(int type, int id) {
            return buildSelectByType("SO_SERMOD", type, id);
        }

        public static String selectFieldByBaseType(String column, int baseType, int id) {
            return String.format("SELECT %s FROM %s WHERE %s=%d AND %s=%d",
                    column, "SEROBJ", "SO_BASE_TYPE", baseType, "SO_ID", id);
        }

        /**
         * With no types, no SO_TYPE condition is added, so the filter starts out open.
         */
        public static QueryBuilder newFilter(int... types) {
            QueryBuilder builder = new QueryBuilder("SEROBJ");
            if (types != null && types.length > 0) {
                builder.conditions.put("SO_TYPE", types);
            }
            return builder;
        }

        /**
         * Base and sub type columns are derived from type through NetworkCodes rather than passed
         * in.
         */
        public static String buildUpsert(int id, int type, int flag, int serMod, int locMod,
                                         String serCnt, String changelog) {
            QueryBuilder builder = new QueryBuilder("SEROBJ");
            builder.putValue("SO_ID", id);
            builder.putValue("SO_TYPE", type);
            builder.values.put("SO_FLAG", flag);
            builder.values.put("SO_SERMOD", serMod);
            builder.values.put("SO_LOCMOD", locMod);
            builder.values.put("SO_SERCNT", serCnt);
            builder.values.put("SO_CHANGELOG", changelog);
            builder.values.put("SO_BASE_TYPE", NetworkCodes.getBaseType(type));
            builder.values.put("SO_SUB_TYPE", NetworkCodes.getSubType(type));
            return builder.buildInsertOrReplace();
        }

        /**
         * An id of 0 or below selects the column for the type's rows without an id filter. column
         * is placed unquoted.
         */
        public static String buildSelectByType(String column, int type, int id) {
            if (id <= 0) {
                return String.format("SELECT %s FROM %s WHERE %s=%d",
                        column, "SEROBJ", "SO_TYPE", type);
            }
            return String.format("SELECT %s FROM %s WHERE %s=%d AND %s=%d",
                    column, "SEROBJ", "SO_TYPE", type, "SO_ID", id);
        }

        public static String selectIdSerMod(int type) {
            QueryBuilder builder = new QueryBuilder("SEROBJ");
            builder.conditions.put("SO_TYPE", type);
            return builder.buildSelect("SO_ID", "SO_SERMOD");
        }
    }

    /**
     * Attachment payloads keyed by a local key, tied to a place (table and increment id). The
     * server URL, response code and error text are filled in later by updateResponse.
     */
    public static class SendAttachments {

        public static void deleteByPlaceId(int placeIncrementId) {
            QueryBuilder builder = new QueryBuilder("SEND_ATTACHMENTS");
            builder.conditions.put("SATT_PLACE_INCREMENT_ID", placeIncrementId);
            DbHelper.execSql(builder.buildDelete());
        }

        public static String selectByLocalKey(String localKey) {
            return filterByLocalKey(localKey).buildDelete();
        }

        public static QueryBuilder filterByLocalKey(String localKey) {
            QueryBuilder builder = new QueryBuilder("SEND_ATTACHMENTS");
            builder.conditions.put("SATT_LOCAL_KEY_URL", localKey);
            return builder;
        }

        /**
         * The key is quoted before it is formatted in, so the text runs with no bound arguments.
         */
        public static String buildSelectByUrl(String localKey) {
            return String.format("SELECT * FROM %s WHERE %s = %s",
                    "SEND_ATTACHMENTS", "SATT_LOCAL_KEY_URL", QueryBuilder.quote(localKey));
        }

        /**
         * Starts with an empty server URL, response 0 and empty error text. Returns the row id
         * from insertReplaceToDb.
         */
        public static long insert(String localKey, String placeTable, int placeIncrementId,
                                  String mimeType, byte[] content) {
            ContentValues values = new ContentValues();
            values.put("SATT_LOCAL_KEY_URL", DbHelper.stripZeroChars(localKey));
            values.put("SATT_SERVER_URL", "");
            values.put("SATT_CONTENT", content);
            values.put("SATT_MIME_TYPE", DbHelper.stripZeroChars(mimeType));
            values.put("SATT_PLACE_INCREMENT_ID", placeIncrementId);
            values.put("SATT_PLACE_TABLE", DbHelper.stripZeroChars(placeTable));
            values.put("SATT_PLACE_TAG", 0);
            values.put("SATT_RESPONSE_CODE", 0);
            values.put("SATT_ERROR_TEXT", "");
            return DbHelper.insertReplaceToDb("SEND_ATTACHMENTS", null, values);
        }

        /**
         * A null or empty key returns false without a query.
         */
        public static boolean existsLocalKey(String localKey) {
            if (localKey == null || localKey.length() == 0) {
                return false;
            }
            int count = DbHelper.getOneInt(
                    String.format("SELECT COUNT(*) FROM %s WHERE %s=%s",
                            "SEND_ATTACHMENTS", "SATT_LOCAL_KEY_URL", QueryBuilder.quote(localKey)), 0);
            return count > 0;
        }

        public static void deleteByPlaceTable(String placeTable) {
            QueryBuilder builder = new QueryBuilder("SEND_ATTACHMENTS");
            builder.conditions.put("SATT_PLACE_TABLE", placeTable);
            DbHelper.execSql(builder.buildDelete());
        }

        /**
         * A null server URL or error text leaves that column unchanged, while the response code is
         * written in every case.
         */
        public static void updateResponse(String localKey, String serverUrl, int responseCode, String errorText) {
            QueryBuilder builder = new QueryBuilder("SEND_ATTACHMENTS");
            builder.conditions.put("SATT_LOCAL_KEY_URL", localKey);
            if (serverUrl != null) {
                builder.values.put("SATT_SERVER_URL", serverUrl);
            }
            builder.values.put("SATT_RESPONSE_CODE", responseCode);
            if (errorText != null) {
                builder.values.put("SATT_ERROR_TEXT", errorText);
            }
            DbHelper.execSql(builder.buildUpdate());
        }
    }

    /**
     * Buffered outgoing rows, each with an increment id, session, command, type and payload.
     */
    public static class SendBuffer {

        public static String maxIncrementId() {
            return String.format("SELECT Max(%s) FROM %s", "SB_INCREMENT_ID", "SEND_BUFF");
        }

        public static void deleteByIncrementId(int incrementId) {
            DbHelper.deleteFromDb("SEND_BUFF",
                    String.format("%s=%d", "SB_INCREMENT_ID", incrementId), null);
        }

        /**
         * Rows of the given session are moved to session 0 rather than deleted.
         */
        public static void resetSession(int sessionId) {
            QueryBuilder builder = new QueryBuilder("SEND_BUFF");
            builder.values.put("SB_SESSION_ID", 0);
            builder.conditions.put("SB_SESSION_ID", sessionId);
            DbHelper.execSql(builder.buildUpdate());
        }

        /**
         * Sub and base type come from type through NetworkCodes. xml passes through stripZeroChars
         * and content is stored as raw bytes. Returns insertToDb's row id.
         */
        public static long insert(int incrementId, int sessionId, int dateAdd, int cmd,
                                  int type, int objId, int locSerId, int locNumId,
                                  byte[] content, String xml) {
            ContentValues values = new ContentValues();
            values.put("SB_INCREMENT_ID", incrementId);
            values.put("SB_SESSION_ID", sessionId);
            values.put("SB_DATE_ADD", dateAdd);
            values.put("SB_CMD", cmd);
            values.put("SB_TYPE", type);
            values.put("SB_OBJ_ID", objId);
            values.put("SB_LOC_SERID", locSerId);
            values.put("SB_LOC_NUMID", locNumId);
            values.put("SB_SUB_TYPE", NetworkCodes.getSubType(type));
            values.put("SB_BASE_TYPE", NetworkCodes.getBaseType(type));
            values.put("SB_CONTENT", content);
            values.put("SB_XML", DbHelper.stripZeroChars(xml));
            return DbHelper.insertToDb("SEND_BUFF", null, values);
        }
    }

    public static class ReceiveBuffer {

        public static String buildSelectByCmdType(int cmd, int type) {
            QueryBuilder builder = new QueryBuilder("RBUFF");
            builder.conditions.put("RB_CMD", cmd);
            builder.conditions.put("RB_TYPE", type);
            return builder.buildDelete();
        }

        public static String buildSelectById(int id) {
            QueryBuilder builder = new QueryBuilder("RBUFF");
            builder.conditions.put("RB_ID", id);
            return builder.buildDelete();
        }
    }

    public static class InfoMessages {

        public static QueryBuilder newFilter(int serId, int numId, int type) {
            QueryBuilder builder = new QueryBuilder("INFOMSG");
            builder.putValue("IM_SERID", serId);
            builder.values.put("IM_NUMID", numId);
            builder.putValue("IM_TYPE", type);
            return builder;
        }

        public static String buildSelectKeys(int type) {
            return String.format("SELECT %s, %s FROM %s WHERE %s=%d",
                    "IM_SERID", "IM_NUMID", "INFOMSG", "IM_TYPE", type);
        }
    }

    public static class Links {

        public static String maxOfColumn(String column) {
            return String.format("SELECT MAX(%s) FROM %s", column, "LINKS");
        }
    }

    /**
     * ELEMENTS_INFO rows of kind 18 attached to elements, with the date they were last set.
     */
    public static class ElementsInfo {

        /**
         * Prefixes the table name so the column stays unambiguous in the join below.
         */
        public static String qualify(String column) {
            return "ELEMENTS_INFO." + column;
        }

        /**
         * Pairs ELEMENTS_INFO with ELEMENTS by id and category, keeping kind 18. A positive
         * interval keeps rows older than now minus the interval: now 1000000 with interval 3600
         * gives ELI_DATE<996400. An interval of 0 or below drops that bound. The join condition
         * sits in WHERE after the LEFT JOIN.
         */
        public static String buildSelectJoin(int updateIntervalSeconds) {
            long now = System.currentTimeMillis() / 1000L;
            long threshold = now - updateIntervalSeconds;
            StringBuilder sb = new StringBuilder();
            QueryBuilder.appendList("SELECT ", sb,
                    new String[]{qualify("ELI_ID"), qualify("ELI_CAT_ID"), Elements.qualify("EL_DATE")}, ", ");
            QueryBuilder.appendList(" FROM ", sb,
                    new String[]{"ELEMENTS_INFO", "LEFT JOIN", "ELEMENTS"}, " ");
            sb.append(" WHERE ");
            sb.append(qualify("ELI_ID")).append('=').append(Elements.qualify("EL_ID"));
            sb.append(" AND ").append(qualify("ELI_KIND")).append('=').append(String.valueOf(18));
            sb.append(" AND ").append(qualify("ELI_CAT_ID")).append('=').append(Elements.qualify("EL_CAT_ID"));
            if (updateIntervalSeconds > 0) {
                sb.append(" AND ").append(qualify("ELI_DATE")).append('<').append(threshold);
            }
            return sb.toString();
        }

        /**
         * Writes a kind-18 row with date 0 and empty text, built as insert-ignore, where
         * insertDefault uses insert-or-replace with the current time.
         */
        public static void delete(int elId, int catId) {
            QueryBuilder builder = new QueryBuilder("ELEMENTS_INFO");
            builder.values.put("ELI_ID", elId);
            builder.values.put("ELI_CAT_ID", catId);
            builder.values.put("ELI_KIND", 18);
            builder.values.put("ELI_DATE", 0);
            builder.values.put("ELI_TEXT", "");
            builder.values.put("ELI_TAG", 0);
            DbHelper.execSql(builder.buildInsertIgnore());
        }

        /**
         * The date is the current time in seconds, so buildSelectJoin treats the row as fresh
         * until the interval passes.
         */
        public static void insertDefault(int elId, int catId) {
            long now = System.currentTimeMillis() / 1000L;
            QueryBuilder builder = new QueryBuilder("ELEMENTS_INFO");
            builder.values.put("ELI_ID", elId);
            builder.values.put("ELI_CAT_ID", catId);
            builder.values.put("ELI_KIND", 18);
            builder.values.put("ELI_DATE", now);
            builder.values.put("ELI_TEXT", "");
            builder.values.put("ELI_TAG", 0);
            DbHelper.execSql(builder.buildInsertOrReplace());
        }
    }

    public static class Elements {

        /**
         * Active elements (state 0) of a category whose content contains "<tag>value</tag>"; tag
         * "name" with value "x" gives "<name>x</name>". Returns the builder unbuilt.
         */
        public static QueryBuilder newElementFilter(int catId, String tag, String value) {
            QueryBuilder builder = new QueryBuilder("ELEMENTS");
            builder.conditions.put("EL_CAT_ID", catId);
            builder.conditions.put("EL_STATE", 0);
            String pattern = String.format("<%s>%s</%s>", tag, value, tag);
            builder.whereLike("EL_CONTENT", pattern, true);
            return builder;
        }

        /**
         * Reads the element's operation id, with -1 as the fallback.
         */
        public static int selectOperationIncrement(int elId, int catId) {
            return DbHelper.getOneInt(
                    String.format("SELECT %s FROM %s WHERE %s=%d AND %s=%d",
                            "OPERATION_INCREMENT_ID", "ELEMENTS",
                            "EL_ID", elId, "EL_CAT_ID", catId), -1);
        }

        public static String qualify(String column) {
            return "ELEMENTS." + column;
        }

        public static String buildMaxQuery(String column) {
            return String.format("SELECT MAX(%s) FROM %s", column, "ELEMENTS");
        }

        /**
         * The id and category go through putValue, and the other columns through values, before
         * insert-or-replace.
         */
        public static String buildUpsert(int elId, int catId, String name, String content,
                                         int date, int state, int opIncrement) {
            QueryBuilder builder = new QueryBuilder("ELEMENTS");
            builder.putValue("EL_ID", elId);
            builder.putValue("EL_CAT_ID", catId);
            builder.values.put("EL_NAME", name);
            builder.values.put("EL_CONTENT", content);
            builder.values.put("EL_DATE", date);
            builder.values.put("EL_STATE", state);
            builder.values.put("OPERATION_INCREMENT_ID", opIncrement);
            return builder.buildInsertOrReplace();
        }

        /**
         * Elements of category 14 in state 0 whose content contains text between '>' and '<'.
         */
        public static QueryBuilder filterByContent(String text) {
            QueryBuilder builder = new QueryBuilder("ELEMENTS");
            builder.conditions.put("EL_CAT_ID", 14);
            builder.whereLike("EL_CONTENT", ">" + text + "<", true);
            builder.conditions.put("EL_STATE", 0);
            return builder;
        }

        public static QueryBuilder filterById(int elId, int catId) {
            QueryBuilder builder = new QueryBuilder("ELEMENTS");
            builder.conditions.put("EL_ID", elId);
            builder.conditions.put("EL_CAT_ID", catId);
            builder.conditions.put("EL_STATE", 0);
            return builder;
        }

        /**
         * Sets state 1, the date and the operation id on the elements of the category.
         */
        public static String updateState(int catId, int date, int opIncrement) {
            QueryBuilder builder = new QueryBuilder("ELEMENTS");
            builder.values.put("EL_STATE", 1);
            builder.values.put("EL_DATE", date);
            builder.values.put("OPERATION_INCREMENT_ID", opIncrement);
            builder.conditions.put("EL_CAT_ID", catId);
            return builder.buildUpdate();
        }
    }

    /**
     * Notifications (UCBMSG). Status 0 is new, 1 read, higher values answered, negative ones
     * removed; priority 6 and up is important, 3 to 5 asks for an answer. UCB_SEND_STATUS 1 marks
     * a local change still to be sent.
     */
    public static class UcbMessages {

        /**
         * Counts UCBMSG rows that match the raw where text, with 0 as the fallback; callers in
         * this class pass fixed text only.
         */
        private static int count(String where) {
            return DbHelper.getOneInt(String.format("SELECT COUNT(*) FROM %s WHERE %s", "UCBMSG", where), 0);
        }

        public static int countNotDeleted() {
            return count("UCB_STATUS>=0");
        }

        public static int countPending() {
            return count("UCB_STATUS=0");
        }

        public static int countHighPriority() {
            return count("UCB_STATUS=0 AND UCB_PRIORITY>=6");
        }

        public static int countMidPriority() {
            return count("UCB_STATUS=0 AND UCB_PRIORITY>=3 AND UCB_PRIORITY<6");
        }

        /** New notifications that wait for the user: the important ones and those asking for an answer. */
        public static int countWaiting() {
            return count("UCB_STATUS=0 AND UCB_PRIORITY>=3");
        }

        /**
         * 0 is the fallback handed to getOneInt.
         */
        public static int maxIncrementId() {
            return DbHelper.getOneInt(maxOfColumn("UCB_INCR_ID"), 0);
        }

        public static String maxOfColumn(String column) {
            return String.format("SELECT MAX(%s) FROM %s", column, "UCBMSG");
        }

        public static String maxDateMod() {
            return maxOfColumn("UCB_DATEMOD");
        }

        /**
         * Rows with a larger increment id, in increment order.
         */
        public static Query selectAfterIncrement(int incrementId) {
            return new Query("SELECT * FROM UCBMSG WHERE UCB_INCR_ID>? ORDER BY UCB_INCR_ID", incrementId);
        }

        public static Query selectByIncrementId(int incrementId) {
            return new Query("SELECT * FROM UCBMSG WHERE UCB_INCR_ID=?", incrementId);
        }

        /** Local answers and status changes not sent yet. */
        public static Query selectSending() {
            return new Query("SELECT * FROM UCBMSG WHERE UCB_SEND_STATUS=1 ORDER BY UCB_INCR_ID");
        }

        /** New important notifications, newest first: id and content. */
        public static String selectFailed() {
            return String.format("SELECT %s, %s FROM %s WHERE %s=0 AND %s>=6 ORDER BY %s DESC",
                    "UCB_INCR_ID", "UCB_CONTENT", "UCBMSG", "UCB_STATUS", "UCB_PRIORITY", "UCB_INCR_ID");
        }

        /**
         * Shared by the three tab queries: older chooses "<" with descending order, otherwise ">"
         * with ascending order. Example: "UCB_PRIORITY>=6", 50, older gives "... AND
         * UCB_PRIORITY>=6 AND UCB_OPERATION_INCREMENT_ID<? ORDER BY UCB_INCR_ID DESC", bound to
         * 50. Rows with negative status are excluded.
         */
        private static Query selectNext(String priorityPart, int incrementId, boolean older) {
            return new Query(String.format("SELECT * FROM UCBMSG WHERE UCB_STATUS>=0 AND %s AND UCB_OPERATION_INCREMENT_ID%s? ORDER BY UCB_INCR_ID %s",
                    priorityPart, older ? "<" : ">", older ? "DESC" : "ASC"), incrementId);
        }

        /** Notifications added or changed after the operation id incrementId (before it, with older), of the important class. */
        public static Query selectNextHighPriority(int incrementId, boolean older) {
            return selectNext("UCB_PRIORITY>=6", incrementId, older);
        }

        /**
         * The mid band is priority 3 up to, but not including, 6.
         */
        public static Query selectNextMidPriority(int incrementId, boolean older) {
            return selectNext("UCB_PRIORITY>=3 AND UCB_PRIORITY<6", incrementId, older);
        }

        /** The "all" tab: every priority, as countNotDeleted counts them for that tab. */
        public static Query selectNextLowPriority(int incrementId, boolean older) {
            return selectNext("UCB_PRIORITY>=0", incrementId, older);
        }

        /**
         * Rows are matched by sid and type, and sid passes through stripZeroChars before binding.
         * The argument order follows the '?' marks: status, date, operation id, sid, type.
         */
        public static Query buildUpdateStatus(int status, int dateMod, String sid, int type, int operationId) {
            return new Query("UPDATE UCBMSG SET UCB_STATUS=?, UCB_DATEMOD=?, UCB_OPERATION_INCREMENT_ID=?"
                    + " WHERE UCB_SID=? AND UCB_TYPE=?", status, dateMod, operationId, DbHelper.stripZeroChars(sid), type);
        }
    }

    /**
     * Cached pictures (EA_CACHE) of an object of a session, stored at one size.
     */
    public static class EaCache {

        public static String clearAll() {
            return String.format("DELETE FROM %s", "EA_CACHE");
        }

        /**
         * Removes entries cached at any size other than maxSize; the size is bound as a string
         * argument.
         */
        public static void deleteOtherSizes(int maxSize) {
            DbHelper.deleteFromDb("EA_CACHE", "EA_MAX_SIZE<>?", new String[]{String.valueOf(maxSize)});
        }

        /**
         * File and raw bytes of one cached object, as columns 0 and 1.
         */
        public static Query selectUrlAndRaw(int sessionId, int objectId) {
            return new Query("SELECT EA_FILE, EA_RAW FROM EA_CACHE WHERE EA_SESSION_ID=? AND EA_OBJECT_ID=?", sessionId, objectId);
        }

        /**
         * Updates only the access time of the session's object.
         */
        public static void touchAccessed(int sessionId, int objectId, int accessTime) {
            ContentValues values = new ContentValues();
            values.put("EA_ACCESS_TIME", accessTime);
            DbHelper.makeUpdateToDB("EA_CACHE", values, "EA_SESSION_ID=? AND EA_OBJECT_ID=?",
                    new String[]{String.valueOf(sessionId), String.valueOf(objectId)});
        }

        /**
         * Inserted through insertReplaceToDb. The file text passes through stripZeroChars, while
         * format is stored as given.
         */
        public static void save(int sessionId, int objectId, String file, byte[] raw, String format,
                                int accessTime, int maxSize, int rawSize) {
            ContentValues values = new ContentValues();
            values.put("EA_SESSION_ID", sessionId);
            values.put("EA_OBJECT_ID", objectId);
            values.put("EA_FILE", DbHelper.stripZeroChars(file));
            values.put("EA_RAW", raw);
            values.put("EA_FORMAT", format);
            values.put("EA_ACCESS_TIME", accessTime);
            values.put("EA_MAX_SIZE", maxSize);
            values.put("EA_RAW_SIZE", rawSize);
            DbHelper.insertReplaceToDb("EA_CACHE", null, values);
        }
    }
}
