/*
 * Turns the cursor's current row into one object for search results.
 */
package ru.talvovan.app_288000059642.utils;

import android.database.Cursor;

public interface RowMapper {
    Object mapRow(Cursor c);
}
