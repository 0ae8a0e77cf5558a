package ru.talvovan.app_288000059642.utils;

import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

import ru.talvovan.app_288000059642.database.DbHelper;

/**
 * Класс, формирующий последовательный поиск по результатам sql запроса в отдельном потоке с выдачей результата частями, по мере накопления списка
 */
public class SearchTask implements Runnable {

    Handler handler; // обработчик сообщений на ui
    String sql, query, columnName; //sql-запрос, поисковая строка и название столбца с поисковой строкой
    int columnIndex, batchSize, offset; // столбец с поисковой строкой, размер пачки результата и отступ для случая поиска за пределами локального набора результатов
    Thread worker = null; // поисковый поток
    private int searchId = 0; // id запроса
    RowMapper rowMapper; // маппер строки полученной из sql запроса

    /**
     * The query is lowercased here and in setQuery, and each column value is lowercased before
     * comparing, so matching ignores case. A columnIndex of -1 means the column is looked up by
     * name on the first row, and the index found is kept for later searches.
     */
    public SearchTask(final String query, final String sql, final String columnName, final Handler handler, final int batchSize, final int offset, final RowMapper rowMapper) {
        this.query = query.toLowerCase();
        this.rowMapper = rowMapper;
        this.columnIndex = -1;
        this.columnName = columnName;
        this.sql = sql;
        this.handler = handler;
        this.batchSize = batchSize;
        this.offset = offset;
    }

    // послать сообщение на ui
    private void sendResult(final int type, final int searchId, final int pack, final Object list) {
        // The type goes in what, the search id in arg1 and the batch number in arg2, so the ui can
        // drop results from an older search.
        Message m = new Message();
        m.what = type;
        m.arg1 = searchId;
        m.arg2 = pack;
        m.obj = list;
        this.handler.sendMessage(m);
    }

    // установить новый запрос
    public void setQuery(final String query) {
        stop();
        this.query = query.toLowerCase();
    }

    // запустить поиск (предыдущий останавливается) и вернуть id нового запроса
    public synchronized int start() {
        // Each call interrupts the running search and raises the id, so only the newest thread's
        // messages carry the returned id.
        stop();
        searchId++;
        worker = new Thread(this);
        worker.start();
        return searchId;
    }

    // остановить поиск
    public synchronized void stop() {
        // This only interrupts the thread; it stops at its next row check. Clearing worker keeps a
        // stopped thread from sending the finish message.
        if (worker == null)
            return;
        try {
            worker.interrupt();
        } catch (Exception e) {
            AppLogger.logErrorWithThrowable("SEARCH", "stop()", e);
        }
        worker = null;
    }

    // ядро поиска
    @Override
    public void run() {
        // Captured at the start, so this thread's messages keep its own id even if start is
        // called again meanwhile. A thread already replaced or stopped before it runs sends nothing.
        final Thread self = Thread.currentThread(); // сохраним поисковый поток
        final int id; // сохраним id запроса в поток
        synchronized (this) {
            if (worker != self)
                return;
            id = searchId;
        }

        int offset = this.offset > 0 ? this.offset : 0;
        ArrayList<Object> array = null;
        int part = 0;
        Cursor cursor = null;
        try {
            cursor = DbHelper.queryRaw(sql); // получаем набор результатов по sql-запросу
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) { // перемещаемся на первую запись
                Object item; // создаем/заполнением ее как объект из предоставленного класса
                do {
                    if (self.isInterrupted()) { // если поток прерван
                        return; // останавливаем цикл
                    }
                    if (columnIndex < 0) { // если столбец с поисковой строкой не найден, находим по названию
                        columnIndex = cursor.getColumnIndex(columnName);
                    }

                    if (columnIndex < 0) // нет такой колонки
                        break;

                    String s = cursor.getString(columnIndex); // читаем значение колонки с поисковой строкой
                    // An empty query matches every non-null value.
                    if (s != null && s.length() >= query.length() && s.toLowerCase().contains(query)) { // сравниваем по длине для оптимизации и проверяем наличие подстроки
                        if (offset > 0) { // если есть отступ (имеются результаты загруженные в память), то объект пропускаем
                            offset--;
                            continue;
                        }
                        if (array == null) {
                            array = new ArrayList<>();
                        }
                        item = rowMapper.mapRow(cursor); // заполняем объект с помощью предоставленного маппера записью курсора
                        array.add(item); // наполняем массив

                        // Example: with batchSize 10 and 25 matches, batches 0 and 1 carry 10
                        // items each, then the finish message carries part 2 with 5 items. With
                        // exactly 20 matches, the finish list is null.
                        if (array.size() >= batchSize) { // когда массив набрал заданный размер отправляем сообщение с накопленными результатами
                            sendResult(15221, id, part++, array); // очередная пачка результатов
                            array = null; // обнуляем для следующей пачки
                        }
                    }
                } while (cursor.moveToNext()); // повторяем цикл для следующей записи
            }
        } finally {
            if (cursor != null)
                cursor.close();
            // A stopped or replaced search finds that worker has changed and sends nothing, also
            // after returning on interrupt.
            synchronized (this) {
                if (worker == self) { // по окончании сбрасываем поисковой поток и отправляем в ui последнюю пачку
                    worker = null;
                    sendResult(15222, id, part, array); // поиск завершен
                }
            }
        }
    }
}
