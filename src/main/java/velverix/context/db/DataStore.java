/*
 * Keeps the SDK's rows in one SQLite database, velverix.db, with one table per Table value, each
 * with the columns id, entry_time, updated_time and data. Callers get the single helper from
 * getInstance, insert filled DataRecords, read them back with getRecords, which sets each id, and
 * delete by that id.
 */
package velverix.context.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's rows in SQLite, one table for each Table value.
 */
public class DataStore extends SQLiteOpenHelper {

	/**
	 * Each value's name is used as its table's name, so renaming a value points the code at a
	 * different table.
	 */
	public enum Table {
		EInterestFrequentTbl, ELocationFrequentTbl, EGeoFrequentTbl, EWifiFrequentTbl, EUserProfileTbl, EGenderFrequentTbl
	}

	private static DataStore instance = null;
	private Context context = null;

	private DataStore(Context context) {
		super(context, "velverix.db", null, 1);
		this.context = context;
	}

	public static synchronized DataStore getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		// A new helper is built only when none exists or the application context has changed.
		if (instance == null || instance.context != appContext) {
			instance = new DataStore(appContext);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (Table table : Table.values()) {
			db.execSQL("CREATE TABLE " + table + " (id INTEGER PRIMARY KEY AUTOINCREMENT, entry_time INTEGER, updated_time INTEGER, data TEXT)");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

	/**
	 * The rows of the table entered at fromEntryTime or later, all of them for 0; with a data that
	 * is not empty, only the rows holding exactly that data.
	 */
	public List<DataRecord> getRecords(Table table, long fromEntryTime, String data) {
		List<DataRecord> records = new ArrayList<DataRecord>();
		// Both data placeholders take the same value: the first switches the data filter off, the
		// second matches the column. Rows come ordered by id, which is insertion order.
		Cursor c = getReadableDatabase().query(table.toString(), null, "entry_time >= ? AND (? = '' OR data = ?)",
				new String[] { String.valueOf(fromEntryTime), data, data }, null, null, "id");
		try {
			while (c.moveToNext()) {
				DataRecord record = new DataRecord();
				// With no projection, the columns come in creation order, so indexes 0 to 3 are
				// id, entry_time, updated_time and data.
				record.id = c.getLong(0);
				record.tableName = table.toString();
				record.entryTime = c.getLong(1);
				record.updatedTime = c.getLong(2);
				record.data = c.getString(3);
				records.add(record);
			}
		} finally {
			c.close();
		}
		return records;
	}

	public void insertRecord(DataRecord record) {
		ContentValues values = new ContentValues();
		values.put("entry_time", record.entryTime);
		values.put("updated_time", record.updatedTime);
		values.put("data", record.data);
		// The id is left out so that AUTOINCREMENT assigns it, and the passed record keeps id 0.
		getWritableDatabase().insert(record.tableName, null, values);
	}

	public void deleteRecord(DataRecord record) {
		// Rows are matched by id alone, so the record must come from getRecords. AUTOINCREMENT ids
		// start at 1, so a record with id 0 deletes nothing.
		getWritableDatabase().delete(record.tableName, "id = ?", new String[] { String.valueOf(record.id) });
	}
}
