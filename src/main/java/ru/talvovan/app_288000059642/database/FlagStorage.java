package ru.talvovan.app_288000059642.database;

/**
 * Flags of the user area: the flag shown on the marks tab is the highest flag colour among the
 * user's marks. instance is set once the user area is opened (GroupSeeder.initDB).
 */
public class FlagStorage {

    public static FlagStorage instance = null;

    /** The flag colour of the marks tab, 0 when no mark carries a flag. */
    public int getCurrentFlag() {
        return Math.max(0, SqlQueries.Marks.maxColorUnsent());
    }
}
