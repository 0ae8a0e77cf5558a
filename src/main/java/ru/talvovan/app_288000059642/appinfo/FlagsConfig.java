package ru.talvovan.app_288000059642.appinfo;

import ru.talvovan.app_288000059642.database.FlagStorage;

/**
 * Whether folder flags can be shown: they need the flag storage of the user area.
 */
public class FlagsConfig {
    public static boolean isFlagsEnabled() {
        return FlagStorage.instance != null;
    }
}
