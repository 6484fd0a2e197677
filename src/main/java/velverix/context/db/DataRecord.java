package velverix.context.db;

/**
 * One row of a DataStore table. The id is set by DataStore when the row is read back.
 */
public class DataRecord {

	/**
	 * Stays 0 until DataStore reads the row back. SQLite gives ids from 1, so deleting an unread
	 * record removes nothing.
	 */
	long id = 0L;
	String tableName = "";
	long entryTime = 0L;
	long updatedTime = 0L;
	String data = "";

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public void setEntryTime(long entryTime) {
		this.entryTime = entryTime;
	}

	public void setUpdatedTime(long updatedTime) {
		this.updatedTime = updatedTime;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getData() {
		return data;
	}
}
