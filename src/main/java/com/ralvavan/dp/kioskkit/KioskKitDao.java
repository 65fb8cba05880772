/*
 * Gives the model classes generic SQLite table access. Each query builds a WHERE clause with "?"
 * placeholders and runs it on the data controller's database. Every cursor row then becomes a new
 * item from the factory, and that item's load method reads the columns. Writes take the item's
 * toValues map. Row.load implementations use the static helpers text, bool, date and enumValue to
 * read columns back in their stored forms.
 */
package com.ralvavan.dp.kioskkit;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Table access for one model class. Column names come from the code; values are always bound as
 * parameters. Booleans are stored as the text "true"/"false" and dates as milliseconds.
 */
public class KioskKitDao<T extends KioskKitDao.Row> {

    /**
     * A model stored in one row.
     */
    public interface Row {
        ContentValues toValues();

        void load(Cursor cursor, KioskKitDataController data);
    }

    private final KioskKitDataController _data;
    private final String _table;
    private final Supplier<? extends T> _factory;

    /**
     * Package-private: KioskKitDataController makes one instance per table, with the factory that
     * creates the empty models select fills.
     */
    KioskKitDao(KioskKitDataController data, String table, Supplier<? extends T> factory) {
        _data = data;
        _table = table;
        _factory = factory;
    }

    public List<T> fetchAll() {
        return select(null, null, null, -1);
    }

    public List<T> queryEqual(String col, String value) {
        return select(col + " = ?", new String[]{value}, null, -1);
    }

    /**
     * @param limit the maximum row count, or a negative value for all rows.
     */
    public List<T> query(Map<String, ?> equalCond, String orderCol, boolean ascending, long limit) {
        List<String> args = new ArrayList<String>();
        // where joins the equal conditions with AND. The order column and direction become the
        // ORDER BY text, so orderCol must name a real column.
        return select(where(equalCond, args), args.toArray(new String[0]), orderCol + (ascending ? " ASC" : " DESC"), limit);
    }

    public List<T> queryBetween(String col, Date from, Date to, String orderCol, boolean ascending, long limit) {
        // Both bounds are inclusive and are bound as millisecond text, which matches how dates are
        // stored.
        return select(col + " BETWEEN ? AND ?", new String[]{arg(from), arg(to)}, orderCol + (ascending ? " ASC" : " DESC"), limit);
    }

    /**
     * Counts the rows matching equalCond; the order column does not change a count.
     */
    public long countQuery(Map<String, ?> equalCond, String col, boolean ascending, long limit) {
        List<String> args = new ArrayList<String>();
        long count = DatabaseUtils.queryNumEntries(_data.getReadableDatabase(), _table, where(equalCond, args), args.toArray(new String[0]));
        // Example: 7 matching rows with limit 5 give 5, and with limit -1 they give 7.
        return limit < 0 ? count : Math.min(count, limit);
    }

    public void createOrUpdate(T item) {
        // CONFLICT_REPLACE replaces any row with the same primary key id by the item's full set of
        // values. Fields that the item holds at their defaults therefore overwrite what was
        // stored.
        _data.getWritableDatabase().insertWithOnConflict(_table, null, item.toValues(), SQLiteDatabase.CONFLICT_REPLACE);
    }

    public int delete(String col, String value) {
        return _data.getWritableDatabase().delete(_table, col + " = ?", new String[]{value});
    }

    public int deleteBeginWith(String col, String prefix) {
        // Compares the first prefix.length() characters of the column with the prefix, for example
        // substr(id, 1, 4) = 'auto' for the prefix "auto"; a value equal to the prefix also
        // matches.
        return _data.getWritableDatabase().delete(_table, "substr(" + col + ", 1, ?) = ?",
                new String[]{String.valueOf(prefix.length()), prefix});
    }

    private String where(Map<String, ?> equalCond, List<String> args) {
        StringBuilder where = new StringBuilder();
        for (Map.Entry<String, ?> cond : equalCond.entrySet()) {
            where.append(where.length() > 0 ? " AND " : "").append(cond.getKey()).append(" = ?");
            args.add(arg(cond.getValue()));
        }
        // Returns null rather than an empty string, so an empty map gives a query with no WHERE
        // clause that matches all rows.
        return where.length() > 0 ? where.toString() : null;
    }

    private List<T> select(String where, String[] args, String orderBy, long limit) {
        List<T> items = new ArrayList<T>();
        Cursor cursor = _data.getReadableDatabase().query(_table, null, where, args, null, null, orderBy,
                limit < 0 ? null : String.valueOf(limit));
        try {
            while (cursor.moveToNext()) {
                // Each row gets a fresh item, and load receives the data controller so models can
                // read related rows later.
                T item = _factory.get();
                item.load(cursor, _data);
                items.add(item);
            }
        } finally {
            // Closed in finally, so a failing load does not leave the cursor open.
            cursor.close();
        }
        return items;
    }

    private static String arg(Object value) {
        // Dates become millisecond text to match the INTEGER date columns. Everything else goes
        // through String.valueOf, so true becomes "true", the form in which booleans are stored.
        return value instanceof Date ? String.valueOf(((Date) value).getTime()) : String.valueOf(value);
    }

    public static String text(Cursor cursor, String col) {
        // getColumnIndexOrThrow throws IllegalArgumentException when the row has no such column.
        return cursor.getString(cursor.getColumnIndexOrThrow(col));
    }

    public static boolean bool(Cursor cursor, String col) {
        // A NULL column gives false, since parseBoolean treats null as false.
        return Boolean.parseBoolean(text(cursor, col));
    }

    public static Date date(Cursor cursor, String col) {
        int index = cursor.getColumnIndexOrThrow(col);
        return cursor.isNull(index) ? null : new Date(cursor.getLong(index));
    }

    public static <E extends Enum<E>> E enumValue(Class<E> type, Cursor cursor, String col) {
        String name = text(cursor, col);
        // A stored name that the enum type does not know makes valueOf throw
        // IllegalArgumentException.
        return name == null ? null : Enum.valueOf(type, name);
    }
}
