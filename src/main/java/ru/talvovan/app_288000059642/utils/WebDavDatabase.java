package ru.talvovan.app_288000059642.utils;

import android.database.Cursor;

import java.io.File;
import java.util.UUID;

import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.marks.DownloadedFilesPanel;

public class WebDavDatabase
{
    /**
     * exists: the local copy is present; changed: there is no record, the stored date is null, or
     * it differs from the date passed in; fileName and prefix give the local name to use.
     */
    public static class FileInfo
    {
        public boolean exists;
        public boolean changed;
        public String fileName;
        public String prefix;
    }

    /** Сохранение записи о файле */
    public static void saveFileRecord(String fullPath, String prefix, String modified, String webdavRoot)
    {
        SqlQueries.WebdavFiles.insert(fullPath, prefix, modified, webdavRoot);
    }

    /** Генерация прификса с помощью UUID */
    public static String generateUuid(String initialFileName)
    {
        // A name-based UUID of the string's bytes in the platform default charset, so the same
        // input always yields the same prefix; null or empty input gives null.
        if ((initialFileName==null) || (initialFileName.length()==0)) return null;
        UUID uuid =  UUID.nameUUIDFromBytes((initialFileName).getBytes());
        return uuid.toString();
    }

    /** Создание таблиц */
    public static void createTables()
    {
        // Creating the files table also empties the download directory, so no earlier download is
        // left without a record.
        if (!DbHelper.tableExists("WEBDAV_FILES"))
        {
            String query =
                    "CREATE TABLE IF NOT EXISTS [WEBDAV_FILES]\n"+
                    "(\n"+
                    "  [WF_FULL_SOURCE_PATH] TEXT not null,\n"+
                    "  [WF_GENERATED_PREFIX] TEXT not null,\n"+
                    "  [WF_LAST_DATE_MODIFIED] TEXT not null,\n"+
                    "  [WF_WEBDAV_ROOT] TEXT not null,\n"+
                    "    CONSTRAINT WEBDAV_FILES_KEY PRIMARY KEY (WF_FULL_SOURCE_PATH)\n"+
                    ")";
            DbHelper.execSql(query);
            DownloadedFilesPanel.clearDownloadDir();
        }

        if (!DbHelper.tableExists("WEBDAV_LOADS"))
        {
            // Loads are keyed by the pair of initial source path and source type.
            String query =
                    "CREATE TABLE IF NOT EXISTS [WEBDAV_LOADS]\n" +
                    "(\n" +
                    "  [WL_INITIAL_SOURCE_PATH] TEXT not null,\n" +
                    "  [WL_SOURCE_TYPE] int,\n" +
                    "  [WL_DISPLAY_NAME] TEXT not null,\n" +
                    "  [WL_LOADING_STATUS] int,\n" +
                    "  [WL_DESTINATION_PATH] TEXT not null,\n" +
                    "  [WL_WEBDAV_ROOT] TEXT not null,\n" +
                    "  [WL_LOADING_DATE] int,\n" +
                    "  [WL_LAST_ERROR_TEXT] TEXT,\n" +
                    "    CONSTRAINT WEBDAV_LOADS_KEY PRIMARY KEY (WL_INITIAL_SOURCE_PATH, WL_SOURCE_TYPE)\n" +
                    ")";
            DbHelper.execSql(query);
        }
    }

    /** Проверка существования и актуальности файла
     */
    public static FileInfo queryFileInfo(String initialFileName, String fullPath, String lastDateModified)
    {
        // Returns null when any argument is null, and also when a record exists but the download
        // directory is missing.
        if (initialFileName==null) return null;
        if  (fullPath==null) return null;
        if (lastDateModified==null) return null;

        boolean dbFound = false;
        String prefix = null;
        String fileName = null;
        boolean changed = true;
        boolean exists = false;

        Cursor c = null;
        try
        {
            c = DbHelper.queryRaw(SqlQueries.WebdavFiles.selectByFullPath(fullPath));
            if(c != null && c.moveToFirst())
            {
                dbFound = true;
                // Column 1 is read as the prefix and column 2 as the stored last-modified value,
                // so the select must return them in that order.
                prefix = c.getString(1);
                String dbLastDateModified = c.getString(2);
                if (dbLastDateModified==null) {
                    changed = true;
                } else {
                    changed = !dbLastDateModified .equals(lastDateModified);
                }
            }
        }
        finally
        {
            if (c!=null) c.close();
            c=null;
        }

        if (dbFound)
        {
            File f = WebDavUtils.getDownloadDir();
            if (f==null) return null;
            if (!f.exists()) return null;
            fileName = String.format("%s_%s", prefix, initialFileName);
            File fullPathFile = new File(f, fileName);
            exists = fullPathFile.exists();
        }

        // Without a record, the prefix is derived from the full source path, not from the file
        // name; e.g. a new path for report.pdf gets "<uuid>_report.pdf", with exists false and
        // changed true.
        if (prefix==null) prefix = WebDavDatabase.generateUuid(fullPath);

        if (fileName==null) fileName = String.format("%s_%s", prefix, initialFileName);

        FileInfo fi = new FileInfo();

        fi.exists = exists;
        fi.changed = changed;
        fi.fileName = fileName;
        fi.prefix = prefix;

        return fi;
    }

    public static void clearFiles()
    {
        SqlQueries.WebdavFiles.clearAll();
    }

    public static void removeFiles(String fullPath)
    {
        SqlQueries.WebdavFiles.deleteByFullPath(fullPath);
    }
}
