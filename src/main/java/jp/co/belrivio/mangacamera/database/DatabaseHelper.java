/*
 * Stores app data in six SQLite tables and moves rows between them and callers as maps of String
 * values keyed by column name. Write methods read the table's real column names with a one-row
 * query, drop map keys that are not columns, and bind the rest to a compiled INSERT or UPDATE.
 * Names listed in the int_col_name resource array are parsed and bound as integers; all other
 * names are bound as text. The save methods look up each map's key value (id by default) with
 * countRows and send the map to an insert or an update. queryList reads rows back into Bundles,
 * using the same array to choose int or String, and the methods that fetch a database handle close
 * it when done.
 */
package jp.co.belrivio.mangacamera.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.belrivio.mangacamera.R;

public final class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "jp.co.belrivio.magacamera.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade the next time the database is
	 * opened, which rebuilds the tables.
	 */
	private static final int DB_VERSION = 1;

	/**
	 * Names of columns whose values are bound with bindLong and read with getInt; every other
	 * column is handled as text. The array is shared by all instances and searched with
	 * Arrays.binarySearch, so the resource array must be in ascending order for lookups to be
	 * reliable.
	 */
	private static String[] intColumns = null;

	/**
	 * コンストラクタ
	 *
	 * @param context コンテキスト
	 */
	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		// Only the first instance loads the array; later instances reuse it, whatever context they
		// are given.
		if (intColumns == null) {
			intColumns = context.getResources().getStringArray(R.array.int_col_name);
		}
	}

	/**
	 * 一覧データの保存（更新）
	 * @param tableName
	 * @param params
	 * @param whereCol
	 */
	private void updateList(String tableName, List params, String whereCol) {
		// A null or empty list returns before any database handle is opened.
		if (params == null || params.size() == 0) return;

		String[] columnNames = this.getColumnNames(tableName);
		SQLiteDatabase db = this.getWritableDatabase();

		String columnNameSql = "";
		// The SET list comes from the first map's keys alone, filtered to real columns. Every
		// later map is bound by walking the same key set, so each must hold a String value for
		// those keys, and extra keys in later maps are ignored. A missing key gives null, which
		// bindString rejects and Integer.valueOf cannot parse.
		Map map = (Map) params.get(0);
		Set columns = map.keySet();
		Iterator it = columns.iterator();
		while (it.hasNext()) {
			String key = (String)it.next();
			if(Arrays.binarySearch(columnNames, key) >= 0) {
				columnNameSql += "`"+key+"`= ?,";
			}
		}

		// Drops the trailing comma: keys id and name on mancame_parent give UPDATE mancame_parent
		// SET `id`= ?,`name`= ? in the map's key order. If no key is a column, the string is empty
		// and substring(0, -1) throws.
		String sql = "UPDATE "+tableName+" SET "+ columnNameSql.substring(0, columnNameSql.length() - 1)+" ";
		// With a null whereCol the statement has no WHERE clause, and each execute rewrites every
		// row of the table.
		if (whereCol != null){
			sql += "WHERE `"+whereCol+"` = ?";
		}
		// Compiled once and re-bound for each map in the list.
		SQLiteStatement stat = db.compileStatement(sql+";");

		for(int i=0;i<params.size();i++){
			Map param = (Map)params.get(i);
			// Bind positions start at 1 and advance only for keys that passed the column check, so
			// they line up with the ? marks in SET; the WHERE value then takes the next index.
			int j = 1;

			it = columns.iterator();
			while (it.hasNext()) {
				String key = (String)it.next();
				if(Arrays.binarySearch(columnNames, key) >= 0) {
					if(Arrays.binarySearch(intColumns, key) < 0){
						stat.bindString(j ,(String)param.get(key));
					}else{
						// Values for int columns arrive as Strings; a value that is not a decimal
						// integer throws NumberFormatException part way through the list, after
						// earlier maps have already been written.
						stat.bindLong(j ,Integer.valueOf((String)param.get(key)));
					}
					j++;
				}
			}
			if (whereCol != null) {
				// The key value is bound as text; if the key is itself a column, it also appears
				// in SET and is set to the same value.
				stat.bindString(j ,(String)param.get(whereCol));
			}

			stat.execute();
		}
		stat.close();
		db.close();
	}

	/**
	 * 一件データの保存（更新）
	 * @param tableName
	 * @param params
	 * @param whereCol
	 */
	private void updateMap(String tableName, Map params, String whereCol) {

		// Same steps as updateList for one map, but with no empty check: a map with no column keys
		// makes the substring below throw.
		String[] columnNames = this.getColumnNames(tableName);
		SQLiteDatabase db = this.getWritableDatabase();

		Set columns = params.keySet();
		Iterator it = columns.iterator();

		String columnNameSql = "";
		while (it.hasNext()) {
			String key = (String)it.next();
			if(Arrays.binarySearch(columnNames, key) >= 0) {
				columnNameSql += "`"+key+"`= ?,";
			}
		}

		String sql = "UPDATE "+tableName+" SET "+ columnNameSql.substring(0, columnNameSql.length() - 1)+" ";
		if (whereCol != null){
			sql += "WHERE `"+whereCol+"` = ?";
		}
		SQLiteStatement stat = db.compileStatement(sql+";");

		int i = 1;
		it = columns.iterator();
		while (it.hasNext()) {
			String key = (String)it.next();
			if(Arrays.binarySearch(columnNames, key) >= 0) {
				if(Arrays.binarySearch(intColumns, key) < 0){
					stat.bindString(i ,(String)params.get(key));
				}else{
					stat.bindLong(i ,Integer.valueOf((String)params.get(key)));
				}
				i++;
			}
		}
		if (whereCol != null) {
			stat.bindString(i ,(String)params.get(whereCol));
		}

		stat.execute();
		stat.close();
		db.close();
	}

	/**
	 * クエリでカラム一覧を取得する（参照用）
	 * @param tableName
	 * @return
	 */
	private String[] getColumnNames(String tableName){
		SQLiteDatabase db = this.getReadableDatabase();

		// LIMIT 1 keeps the query cheap; the cursor's column names come from the statement, so
		// they are returned even when the table has no rows.
		Cursor cursor = db.rawQuery("SELECT * FROM "+tableName+" LIMIT 1", null);

		String[] columnNames = cursor.getColumnNames();
		cursor.close();
		db.close();

		// Sorted because every caller tests keys with Arrays.binarySearch.
		Arrays.sort(columnNames);
		return columnNames;
	}

	/**
	 * クエリでデータ一覧を取得する（参照用）
	 * @param query
	 * @return
	 */
	public final List queryList(String query){
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(query, null);
		String[] columnNames = cursor.getColumnNames();
		// Column indexes are looked up once and reused for every row.
		int[] columnKeys = new int[columnNames.length];
		int i;
		for(i=0;i<columnNames.length;i++){
			columnKeys[i] = cursor.getColumnIndex(columnNames[i]);
		}

		List result = new ArrayList();
		// A query with no rows gives an empty list.
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				Bundle map = new Bundle();
				for(i=0;i<columnNames.length;i++){
					// Each row becomes a Bundle keyed by column name: columns named in intColumns
					// are stored with putInt, and all others as Strings.
					if( Arrays.binarySearch(intColumns, columnNames[i]) < 0){
						map.putString(columnNames[i], cursor.getString(columnKeys[i]));
					}else{
						map.putInt(columnNames[i], cursor.getInt(columnKeys[i]));
					}
				}
				result.add(map);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return result;
	}

	/**
	 * 一覧データの保存（insert or update）
	 * @param tableName
	 * @param params
	 */
	public final void saveList(String tableName, List params){
		this.saveListByKey(tableName, params, "id");
	}
	/**
	 * 一覧データの保存（insert or update）
	 * @param tableName
	 * @param params
	 * @param key
	 */
	public final void saveListByKey(String tableName, List params, String key){

		// Every map is classified before any write, so two maps carrying the same new key value
		// both land in the insert batch; where the key is the primary key, the second insert fails
		// on the uniqueness constraint.
		List insertArray = new ArrayList();
		List updateArray = new ArrayList();

		Iterator it = params.iterator();
		while (it.hasNext()) {
			Map map = (Map)it.next();
			if(!map.containsKey(key)) {
				// もしIDが無ければ新規データ
				insertArray.add(map);
			} else {
				// The key value is inlined as a quoted literal with single quotes doubled, so it's
				// becomes 'it''s'; a key present with a null value is searched as the text null.
				String query = "SELECT * FROM "+tableName+" WHERE `"+key+"` = '"+String.valueOf(map.get(key)).replace("'", "''")+"'";
				// Any matching row, one or more, sends the map to the update batch.
				int r = this.countRows(query);
				if (r > 0) {
					// データがある場合は更新
					updateArray.add(map);
				} else {
					// データが無ければ新規データ
					insertArray.add(map);
				}
			}
		}
		// Inserts run before updates, and each batch uses one compiled statement built from its
		// own first map's keys.
		if (insertArray.size() > 0) {
			this.insertList(tableName, insertArray);
		}
		if (updateArray.size() > 0) {
			this.updateList(tableName, updateArray, key);
		}
	}

	/**
	 * 一件データの保存（insert or update）
	 * @param tableName
	 * @param params
	 */
	public final void saveMap(String tableName, Map params){
		this.saveMapByKey(tableName, params, "id");
	}
	/**
	 * 一件データの保存（insert or update）
	 * @param tableName
	 * @param params
	 * @param key
	 */
	public final void saveMapByKey(String tableName, Map params, String key){

		if(!params.containsKey(key)) {
			// もしIDが無ければ新規データ
			this.insertMap(tableName, params);
		} else {
			// Same existence check as saveListByKey, for a single map.
			String query = "SELECT * FROM "+tableName+" WHERE `"+key+"` = '"+String.valueOf(params.get(key)).replace("'", "''")+"'";
			int r = this.countRows(query);
			if (r > 0) {
				// データがある場合は更新
				this.updateMap(tableName, params, key);
			} else {
				// データが無ければ新規データ
				this.insertMap(tableName, params);
			}
		}
	}

	/**
	 * レコード数とクエリ(参照用)
	 * @param query
	 * @return
	 */
	public final int countRows(String query){
		SQLiteDatabase readDB = this.getReadableDatabase();
		Cursor c = readDB.rawQuery(query, null);
		// getCount makes the cursor step through the whole result, so the cost grows with the
		// number of matching rows.
		int count = c.getCount();
		c.close();
		readDB.close();
		return count;
	}

	/**
	 * 一覧データの保存（insert）
	 * @param tableName
	 * @param params
	 */
	public final void insertList(String tableName, List params){
		if (params == null || params.size() == 0) return;

		String[] columnNames = this.getColumnNames(tableName);
		SQLiteDatabase db = this.getWritableDatabase();

		String columnNameSql = "";
		String valueSql = "";
		// The column list and placeholders come from the first map's keys that are real columns,
		// and later maps are bound in that key order. Keys id and name give INSERT INTO
		// t(`id`,`name`) VALUES (?,?);
		Map map = (Map) params.get(0);
		Set columns = map.keySet();
		Iterator it = columns.iterator();
		while (it.hasNext()) {
			String key = (String)it.next();
			if (Arrays.binarySearch(columnNames, key) >= 0) {
				columnNameSql += "`" + key + "`,";
				valueSql += "?,";
			}
		}
		SQLiteStatement stat = db.compileStatement(
			"INSERT INTO " + tableName + "(" + columnNameSql.substring(0, columnNameSql.length() - 1)
			+ ") VALUES (" + valueSql.substring(0, valueSql.length() - 1) + ");"
		);

		// Each row is its own execute with no enclosing transaction, so a failure part way leaves
		// the earlier rows inserted.
		for(int i=0;i<params.size();i++){
			Map param = (Map)params.get(i);
			int j = 1;

			it = columns.iterator();
			while (it.hasNext()) {
				String key = (String)it.next();
				if (Arrays.binarySearch(columnNames, key) >= 0) {
					if (Arrays.binarySearch(intColumns, key) < 0) {
						stat.bindString(j, (String) param.get(key));
					} else {
						stat.bindLong(j, Integer.valueOf((String) param.get(key)));
					}
					j++;
				}
			}
			stat.execute();
		}
		stat.close();
		db.close();
	}

	/**
	 * 一件データの保存（insert）
	 * @param tableName
	 * @param params
	 */
	public final void insertMap(String tableName, Map params){

		// Single-map form of insertList; a map with no keys that are columns makes the substring
		// below throw.
		String[] columnNames = this.getColumnNames(tableName);
		SQLiteDatabase db = this.getWritableDatabase();

		String columnNameSql = "";
		String valueSql = "";
		Set columns = params.keySet();
		Iterator it = columns.iterator();
		while (it.hasNext()) {
			String key = (String)it.next();
			if (Arrays.binarySearch(columnNames, key) >= 0) {
				columnNameSql += "`" + key + "`,";
				valueSql += "?,";
			}
		}
		SQLiteStatement stat = db.compileStatement(
				"INSERT INTO " + tableName + "(" + columnNameSql.substring(0, columnNameSql.length() - 1)
				+ ") VALUES (" + valueSql.substring(0, valueSql.length() - 1) + ");"
		);

		int i = 1;
		it = columns.iterator();
		while (it.hasNext()) {
			String key = (String)it.next();
			if (Arrays.binarySearch(columnNames, key) >= 0) {
				if (Arrays.binarySearch(intColumns, key) < 0) {
					stat.bindString(i,(String)params.get(key));
				} else {
					stat.bindLong(i ,Integer.valueOf((String)params.get(key)));
				}
				i++;
			}
		}
		stat.execute();
		stat.close();
		db.close();
	}

	@Override
	public final void onCreate(SQLiteDatabase db){
		// The column names declared here are what getColumnNames reports, so they decide which map
		// keys the save methods write. id integer primary key aliases SQLite's rowid, so an insert
		// without id gets an id assigned. order is quoted with backticks because it is an SQL
		// keyword.
		db.execSQL("create table if not exists mancame_content("
				+ "id integer "
				+ " primary key,"
				+ "content_code text,"
				+ "name text,"
				+ "client_name "
				+ " text,"
				+ "description "
				+ " text,"
				+ "start_at "
				+ " text,"
				+ "end_at "
				+ " text,"
				+ "value "
				+ " text,"
				+ "value_text "
				+ " text,"
				+ "purchase_code "
				+ " text,"
				+ "link text,"
				+ "link_disp text,"
				+ "copyright text,"
				+ "`order` integer,"
				+ "banner_image_url "
				+ " text,"
				+ "banner_link_url "
				+ " text,"
				+ "directory_code "
				+ " text)");

		db.execSQL("create table if not exists mancame_frame("
				+ "id integer "
				+ " primary key,"
				+ "frame_code text,"
				+ "start_at text,"
				+ "end_at text,"
				+ "`order` integer,"
				+ "campaign_flag integer,"
				+ "campaign_link_url text,"
				+ "campaign_link_disp text)");

		db.execSQL("create table if not exists mancame_frame_campaign("
				+ "id integer "
				+ " primary key,"
				+ "frame_code text,"
				+ "start_at text,"
				+ "end_at text,"
				+ "`text` text,"
				+ "status integer,"
				+ "result_disp text,"
				+ "link text,"
				+ "result_link text)");

		db.execSQL("create table if not exists mancame_parent("
				+ "id Integer "
				+ " primary key,"
				+ "name text,"
				+ "directory_code text,"
				+ "`order` integer)");

		db.execSQL("create table if not exists mancame_frame_list("
				+ "id Integer "
				+ " primary key,"
				+ "directory_code text,"
				+ "content_code text,"
				+ "frame_code text,"
				+ "`order` integer,"
				+ "created integer)");

		db.execSQL("create table if not exists mancame_purchase_list("
				+ "id Integer "
				+ " primary key,"
				+ "purchase_code text,"
				+ "content_code text,"
				+ "purchaseToken text)");
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only five tables are dropped: mancame_purchase_list stays, and onCreate's if not exists
		// keeps its rows while the others are recreated empty.
		db.execSQL("drop table if exists mancame_content");
		db.execSQL("drop table if exists mancame_frame");
		db.execSQL("drop table if exists mancame_parent");
		db.execSQL("drop table if exists mancame_frame_list");
		db.execSQL("drop table if exists mancame_frame_campaign");
		onCreate(db);

	}
}
