/*
 * Stores stations, filters, preferences and saved trains in one private SQLite file and reads them
 * back as Station, Train or string values. Every method takes the same application-wide lock,
 * opens the file, does one piece of work and closes its handles in a finally block, so no
 * connection outlives a call and calls from different threads run one at a time. createDatabase
 * makes the four tables, and the other methods expect those tables to exist already.
 */
package storm.frandsen.pendler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import storm.frandsen.pendler.data.Station;
import storm.frandsen.pendler.data.Train;

public class DataAccess {

	/**
	 * Used only to open the database file, so it must stay valid for as long as this object is
	 * used.
	 */
	private Context m_Context = null;
	/**
	 * Shared by every method; changing it points all calls at a new, empty file that
	 * createDatabase must set up first.
	 */
	private String m_DBName = "Pendler.db";
	/**
	 * Only this application can open Pendler.db.
	 */
	private int m_Mode = Context.MODE_PRIVATE;

	/**
	 * Nothing is opened here; each call opens and closes its own handle.
	 */
	public DataAccess(Context context) {
		m_Context = context;
	}

	/**
	 * Because of "if not exists", calling this on every start keeps existing rows, but it also
	 * leaves an older table with a different column layout unchanged.
	 */
	public void createDatabase() {

		// Get lock on database
		synchronized (PendlerPalApplication.LockDB) {

			SQLiteDatabase db = null;

			try {
				// create or open database file
				db = m_Context.openOrCreateDatabase(m_DBName, m_Mode, null);

				// create tables if they do not already exists
				db.execSQL("create table if not exists stations(sid integer primary key autoincrement, name varchar(255), uic varchar(255), latitude double, longitude double);");
				db.execSQL("create table if not exists filters(fid integer primary key autoincrement, filter_type varchar(10));");
				// pref_type is stored with each value, but getPreference reads back only the value
				// text.
				db.execSQL("create table if not exists preference(pid integer primary key autoincrement, pref_key varchar(100), pref_value varchar(100), pref_type int)");
				// journey is the column the other train methods use as the key, yet it is not
				// declared unique, so one journey can be stored more than once.
				db.execSQL("create table if not exists trains(tid integer primary key autoincrement, train_name varchar(50), train_time varchar(5), train_date varchar(10), direction varchar(100), journey varchar(400))");

			} finally {
				if (db != null)
					db.close();
			}
		}
	}

	/**
	 * Inserts without looking for an existing journey; callers that want one row per journey can
	 * ask trainExists first.
	 */
	public void addTrain(Train  train) {

		// Get lock on database
		synchronized (PendlerPalApplication.LockDB) {

			SQLiteDatabase db = null;

			try {

				db = m_Context.openOrCreateDatabase(m_DBName, m_Mode, null);

				ContentValues values = new ContentValues();
				values.put("train_name", train.Name);
				values.put("train_time", train.Time);
				values.put("train_date", train.Date);
				values.put("direction", train.Direction);
				values.put("journey", train.JourneyUrl);
				
				// insert returns the new row id, or -1 when the insert fails; the id is narrowed
				// to int only for the log line.
				int row = (int) db.insert("trains", null, values);

				Utils.log("Added train " + row);

			} finally {
				if (db != null)
					db.close();
			}
		}
	}

	/**
	 * Removes every row with this journey, so duplicates go together; the logged count is 0 when
	 * nothing matched.
	 */
	public void deleteTrain(String journey) {
		// Get lock on database
		synchronized (PendlerPalApplication.LockDB) {

			SQLiteDatabase db = null;

			try {

				db = m_Context.openOrCreateDatabase(m_DBName, m_Mode, null);

				// String.valueOf turns a null journey into the text "null", so it matches only
				// rows holding that text instead of throwing.
				int row = db.delete("trains", "journey=?", new String[] { String.valueOf(journey) });

				Utils.log("Deleted train " + row);

			} finally {
				if (db != null)
					db.close();
			}
		}
	}

	/**
	 * The answer is true as soon as the cursor has a first row; the chosen columns and sort order
	 * do not change it.
	 */
	public boolean trainExists(String journey) {

		// Get lock on database
		synchronized (PendlerPalApplication.LockDB) {

			Cursor cursor = null;
			SQLiteDatabase db = null;
			String[] args = { String.valueOf(journey) };

			try {

				db = m_Context.openOrCreateDatabase(m_DBName, m_Mode, null);

				cursor = db.query("trains", new String[] { "train_name", "train_time",  "direction", "journey"}, "journey=?", args, null, null, "train_time");

				// The return value is computed before finally runs, so closing the cursor and
				// database afterwards is fine.
				return cursor.moveToFirst();

			} finally {
				if (cursor != null)
					cursor.close();
				if (db != null)
					db.close();
			}
		}
	}

	/**
	 * Sorts by train_time as text, so a time stored as "9:05" comes after "10:00"; an empty table
	 * gives an empty list, not null.
	 */
	public ArrayList<Train> getTrains() {

		// Get lock on database
		synchronized (PendlerPalApplication.LockDB) {

			ArrayList<Train> trains = new ArrayList<Train>();
			Cursor cursor = null;
			SQLiteDatabase db = null;

			try {

				db = m_Context.openOrCreateDatabase(m_DBName, m_Mode, null);
				cursor = db.query("trains", new String[] { "train_name", "train_time", "train_date", "direction", "journey"}, null, null, null, null, "train_time");

				for (boolean row = cursor.moveToFirst(); row == true; row = cursor.moveToNext()) {
					Train train = new Train();
					// These indexes follow the column list passed to query above, not the table
					// layout, so both must change together.
					train.Name = cursor.getString(0);
					train.Time = cursor.getString(1);
					train.Date = cursor.getString(2);
					train.Direction = cursor.getString(3);
					train.JourneyUrl = cursor.getString(4);
					trains.add(train);
				}

				return trains;

			} finally {
				if (cursor != null)
					cursor.close();
				if (db != null)
					db.close();
			}
		}
	}

	/**
	 * Returns null when the key is missing; because pref_key is not unique, duplicate keys yield
	 * whichever matching row the cursor puts first.
	 */
	public String getPreference(String key) {

		// Get lock on database
		synchronized (PendlerPalApplication.LockDB) {

			String result = null;
			Cursor cursor = null;
			SQLiteDatabase db = null;

			try {

				db = m_Context.openOrCreateDatabase(m_DBName, m_Mode, null);
				cursor = db.query("preference", new String[] { "pref_value" }, "pref_key=?", new String[] { String.valueOf(key) }, null, null, null);

				if (cursor.moveToFirst()) {
					result = cursor.getString(0);
				}

				return result;

			} finally {
				if (cursor != null)
					cursor.close();
				if (db != null)
					db.close();
			}
		}
	}

	/**
	 * Check and write happen under one lock, so no other call through these methods can add the
	 * same key in between.
	 */
	public void addPreference(String key, String value, int type) {
		// Get lock on database
		synchronized (PendlerPalApplication.LockDB) {

			SQLiteDatabase db = null;

			try {
				
				// Open Database
				db = m_Context.openOrCreateDatabase(m_DBName, m_Mode, null);

				// Test if preference exists
				boolean update = false;
				Cursor cursor = db.query("preference", new String[] { "pref_value" }, "pref_key=?", new String[] { String.valueOf(key) }, null, null, null);
				
				if (cursor.moveToFirst()) {
					update = true;
				}
				
				// The lookup cursor is closed before the write, since only its row count was
				// needed.
				cursor.close();
				
				// Save preference
				ContentValues values = new ContentValues();
				values.put("pref_key", key);
				values.put("pref_value", value);
				values.put("pref_type", type);

				// Calling addPreference("k", "1", 0) twice inserts once, then updates, leaving one
				// row; the update rewrites every row with that key.
				if(!update)
					db.insert("preference", null, values);
				else
					db.update("preference", values, "pref_key=?", new String[] { String.valueOf(key) });

			} finally {
				if (db != null)
					db.close();
			}
		}
	}

	/**
	 * Each call adds a row even when the filter is already stored, so getFilters can return it
	 * twice and removeFilter then deletes all copies.
	 */
	public void addFilter(String filter) {
		// Get lock on database
		synchronized (PendlerPalApplication.LockDB) {

			SQLiteDatabase db = null;

			try {

				db = m_Context.openOrCreateDatabase(m_DBName, m_Mode, null);

				ContentValues values = new ContentValues();
				values.put("filter_type", filter);

				db.insert("filters", null, values);

				Utils.log("Added Filter " + filter);

			} finally {
				if (db != null)
					db.close();
			}
		}
	}

	public ArrayList<String> getFilters() {

		// Get lock on database
		synchronized (PendlerPalApplication.LockDB) {

			ArrayList<String> filters = new ArrayList<String>();
			Cursor cursor = null;
			SQLiteDatabase db = null;

			try {

				db = m_Context.openOrCreateDatabase(m_DBName, m_Mode, null);
				// With no orderBy, filters come back in whatever order SQLite returns them.
				cursor = db.query("filters", new String[] { "filter_type" }, null, null, null, null, null);

				for (boolean row = cursor.moveToFirst(); row == true; row = cursor.moveToNext()) {
					filters.add(cursor.getString(0));
				}

				return filters;

			} finally {
				if (cursor != null)
					cursor.close();
				if (db != null)
					db.close();
			}
		}
	}

	public void removeFilter(String filter) {
		// Get lock on database
		synchronized (PendlerPalApplication.LockDB) {

			SQLiteDatabase db = null;

			try {

				db = m_Context.openOrCreateDatabase(m_DBName, m_Mode, null);
				int rows = db.delete("filters", "filter_type=?", new String[] { String.valueOf(filter) });

				Utils.log("Deleted filter " + rows);

			} finally {
				if (db != null)
					db.close();
			}
		}
	}

	/**
	 * Deletes every station with this uic; the logged count is 0 when none matched.
	 */
	public void removeStation(String uic) {
		// Get lock on database
		synchronized (PendlerPalApplication.LockDB) {

			SQLiteDatabase db = null;

			try {

				db = m_Context.openOrCreateDatabase(m_DBName, m_Mode, null);
				int rows = db.delete("stations", "uic=?", new String[] { String.valueOf(uic) });

				Utils.log("Deleted station " + rows);

			} finally {
				if (db != null)
					db.close();
			}
		}
	}

	/**
	 * No check on uic is made, so repeated calls store duplicates, of which getStation returns
	 * only one.
	 */
	public void addStation(String name, String uic, double latitude, double longitude) {
		// Get lock on database
		synchronized (PendlerPalApplication.LockDB) {

			SQLiteDatabase db = null;

			try {

				db = m_Context.openOrCreateDatabase(m_DBName, m_Mode, null);

				ContentValues values = new ContentValues();
				values.put("name", name);
				values.put("uic", uic);
				values.put("latitude", latitude);
				values.put("longitude", longitude);

				db.insert("stations", null, values);

				Utils.log("Added Station " + name + " " + uic);

			} finally {
				if (db != null)
					db.close();
			}
		}
	}

	/**
	 * Returns null when no row matches; with several rows sharing a uic, ordering by name makes
	 * the alphabetically first one win.
	 */
	public Station getStation(String uic) {
		// Get lock on database
		synchronized (PendlerPalApplication.LockDB) {

			Station station = null;
			Cursor cursor = null;
			SQLiteDatabase db = null;
			String[] args = { String.valueOf(uic) };

			try {

				db = m_Context.openOrCreateDatabase(m_DBName, m_Mode, null);
				cursor = db.query("stations", new String[] { "sid", "name", "uic", "latitude", "longitude" }, "uic=?", args, null, null, "name");

				if (cursor.moveToFirst()) {
					station = new Station();
					station.SID = cursor.getInt(0);
					station.Name = cursor.getString(1);
					station.UIC = cursor.getString(2);
					station.Latitude = cursor.getDouble(3);
					station.Longitude = cursor.getDouble(4);
				}

				return station;

			} finally {
				if (cursor != null)
					cursor.close();
				if (db != null)
					db.close();
			}
		}
	}

	/**
	 * Ordered by name; an empty table gives an empty list, never null.
	 */
	public ArrayList<Station> getStations() {

		// Get lock on database
		synchronized (PendlerPalApplication.LockDB) {

			ArrayList<Station> stations = new ArrayList<Station>();

			Cursor cursor = null;
			SQLiteDatabase db = null;

			try {

				db = m_Context.openOrCreateDatabase(m_DBName, m_Mode, null);
				cursor = db.query("stations", new String[] { "sid", "name", "uic", "latitude", "longitude" }, null, null, null, null, "name");

				for (boolean row = cursor.moveToFirst(); row == true; row = cursor.moveToNext()) {
					Station station = new Station();
					// Column positions match the query's column list, the same mapping getStation
					// uses.
					station.SID = cursor.getInt(0);
					station.Name = cursor.getString(1);
					station.UIC = cursor.getString(2);
					station.Latitude = cursor.getDouble(3);
					station.Longitude = cursor.getDouble(4);
					stations.add(station);
				}

				return stations;

			} finally {
				if (cursor != null)
					cursor.close();
				if (db != null)
					db.close();
			}
		}
	}
}
