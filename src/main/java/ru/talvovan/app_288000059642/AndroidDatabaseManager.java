package ru.talvovan.app_288000059642;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.utils.AppLogger;

/**
 * Debug view of the app's database, opened from FontTestActivity: the list of tables, and for the
 * table tapped its row count and first rows.
 */
public class AndroidDatabaseManager extends BaseActivity {
    private static final int SHOWN_ROWS = 100;
    private TextView contentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        final ArrayList<String> tables = loadTableNames();
        ListView tableList = new ListView(this);
        tableList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, tables));
        tableList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                contentView.setText(describeTable(tables.get(position)));
            }
        });
        root.addView(tableList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        ScrollView scroll = new ScrollView(this);
        contentView = new TextView(this);
        contentView.setTextIsSelectable(true);
        scroll.addView(contentView);
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 2f));
        setContentView(root);
        setActionBarTitle("База данных");
    }

    private static ArrayList<String> loadTableNames() {
        ArrayList<String> names = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = DbHelper.getReadableDb().rawQuery("SELECT name FROM sqlite_master WHERE type=? ORDER BY name", new String[]{"table"});
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        } catch (Exception e) {
            AppLogger.logException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return names;
    }

    /** Row count, column names and the first rows of the table, one row a line. */
    private static String describeTable(String table) {
        StringBuilder text = new StringBuilder();
        Cursor cursor = null;
        try {
            // A table name cannot be bound as a parameter; it comes from sqlite_master.
            String quoted = "\"" + table.replace("\"", "\"\"") + "\"";
            cursor = DbHelper.getReadableDb().rawQuery("SELECT * FROM " + quoted + " LIMIT " + SHOWN_ROWS, null);
            text.append(table).append(": ").append(DbHelper.getOneInt("SELECT COUNT(*) FROM " + quoted, 0)).append('\n');
            text.append(android.text.TextUtils.join(" | ", cursor.getColumnNames())).append('\n');
            while (cursor.moveToNext()) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    if (i > 0) {
                        text.append(" | ");
                    }
                    text.append(cursor.getType(i) == Cursor.FIELD_TYPE_BLOB ? "(blob)" : cursor.getString(i));
                }
                text.append('\n');
            }
        } catch (Exception e) {
            AppLogger.logException(e);
            text.append(e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return text.toString();
    }
}
