/*
 * Keeps the app's offline SQLite cache of templates, one login row, the organization profile, user
 * settings and records, plus record-to-team links and id-to-name tables. The database handles are
 * static, so the first instance opens them through DatabaseHelper and every later instance reuses
 * them. Profile, settings and record saves encrypt JSON with an AES key and store the bytes in a
 * "json" column. Their loaders read the blob back, decrypt it and pass the text to ResponseParser.
 * Most writes try an insert first and fall back to an update when the insert throws SQLException,
 * and the load methods print failures and return null or an empty result instead of throwing.
 */
package com.branovik.splashidteams4.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.branovik.splashidteams4.model.Credentials;
import com.branovik.splashidteams4.model.Detail;
import com.branovik.splashidteams4.model.Document;
import com.branovik.splashidteams4.model.Organization;
import com.branovik.splashidteams4.model.Settings;
import com.branovik.splashidteams4.api.ResponseParser;
import com.branovik.splashidteams4.session.KeyWrapper;
import com.branovik.splashidteams4.session.SessionPrefs;
import com.branovik.splashidteams4.screens.TeamsIDApplication;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeamsDatabase {

	/**
	 * Shared by all instances; it is created once, from the first Context passed to the
	 * constructor.
	 */
	private static DatabaseHelper dbHelper = null;
	/**
	 * Opened by the first constructor call and reused afterwards; no method in this class closes
	 * them.
	 */
	private static SQLiteDatabase writeDb, readDb;
	/**
	 * Needed by KeyWrapper construction and by the SessionPrefs lookup in loadProfile.
	 */
	private Context context = null;

	/**
	 * The helper is obtained before either handle, because both handles are opened from it; each
	 * step is skipped once its static field is already set.
	 */
	public TeamsDatabase(Context context) {

		this.context = context;
		if (dbHelper == null) {
			dbHelper = DatabaseHelper.getInstance(context);
		}
		if (readDb == null) {
			readDb = dbHelper.getReadableDatabase();
		}
		if (writeDb == null) {
			writeDb = dbHelper.getWritableDatabase();
		}
	}

	/**
	 * Empties every table this class writes, including saved templates and the login row.
	 */
	public void resetDatabase() {
		writeDb.execSQL("DELETE FROM templatestable;");
		writeDb.execSQL("DELETE FROM usertable;");
		writeDb.execSQL(DbSchema.DELETE_ORG_ROWS);
		writeDb.execSQL(DbSchema.DELETE_ORG_REC_ROWS);
		writeDb.execSQL(DbSchema.DELETE_USER_REC_ROWS);
		writeDb.execSQL(DbSchema.DELETE_REC_TEAM_ROWS);
		writeDb.execSQL(DbSchema.DELETE_USER_NAME_ROWS);
		writeDb.execSQL(DbSchema.DELETE_TEAM_NAME_ROWS);
		writeDb.execSQL(DbSchema.DELETE_USER_DETAILS_ROWS);
	}

	/**
	 * Same deletions as resetDatabase except templatestable and usertable, so templates and saved
	 * credentials survive.
	 */
	public void clearOfflineData() {
		writeDb.execSQL(DbSchema.DELETE_ORG_ROWS);
		writeDb.execSQL(DbSchema.DELETE_ORG_REC_ROWS);
		writeDb.execSQL(DbSchema.DELETE_USER_REC_ROWS);
		writeDb.execSQL(DbSchema.DELETE_REC_TEAM_ROWS);
		writeDb.execSQL(DbSchema.DELETE_USER_NAME_ROWS);
		writeDb.execSQL(DbSchema.DELETE_TEAM_NAME_ROWS);
		writeDb.execSQL(DbSchema.DELETE_USER_DETAILS_ROWS);
	}

	public void deleteTemplate(final String templateId) {
		// The delete runs on a new thread and the method returns at once, so a caller cannot tell
		// when or whether the row is gone; any error is only printed.
		final Thread thread = new Thread() {
			@Override
			public void run() {
				super.run();

				try {
					writeDb.delete("templatestable", "t_id = ?", new String[]{templateId});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
	}

	/**
	 * Replaces the whole template table inside one transaction, so the initial delete and the
	 * inserts become visible together.
	 */
	public void saveTemplates(ArrayList<Settings> templates, final Context context) {
		writeDb.beginTransaction();
		// clear all existing templates first
		writeDb.delete("templatestable", null, null);

		for (int i = 0; i < templates.size(); i++) {
			ContentValues cv = new ContentValues();

			//template id
			cv.put("t_id", templates.get(i).id);
			//template name
			cv.put("name", templates.get(i).name);
			//userId
			cv.put("user_id", templates.get(i).userId);
			//orgId
			cv.put("org_id", templates.get(i).orgId);
			//isShared
			cv.put("is_shared", templates.get(i).shared);

			// Each value and its header at the same index are joined into the columns field1,
			// field2 and so on. For example, value "Email" with header "text" becomes field1 =
			// "Email,text". The headers list must hold at least as many entries as values.
			int i1 = 0;
			int size = templates.get(i).values.size();
			while (i1 < size) {
				cv.put("field" + (i1 + 1), templates.get(i).values.get(i1) + "," + templates.get(i).headers.get(i1));
				++i1;
			}

			// Inserts the template and, if the insert throws SQLException, updates the row with
			// the same t_id instead.
			try {
				writeDb.insertOrThrow("templatestable", null, cv);

			} catch (SQLException e) {
				final String whereClause = "t_id = ?";
				writeDb.update("templatestable", cv, whereClause, new String[]{templates.get(i).id});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Marking the transaction successful before endTransaction commits the delete and the
		// inserts. Without it, endTransaction rolls them all back.
		writeDb.setTransactionSuccessful();
		writeDb.endTransaction();
	}

	/**
	 * Builds one Settings per row in the order the cursor returns them. A row whose parsing throws
	 * is still added, with whatever fields were set before the failure.
	 */
	public ArrayList<Settings> loadTemplates(final Context context) {
		final ArrayList<Settings> templates = new ArrayList<Settings>();
		final Cursor cursor = readDb.rawQuery("SELECT* FROM templatestable", null);
		if (cursor.moveToFirst()) {
			do {
				final Settings template = new Settings();
				boolean tempBoolean = false;

				try {
					int k = cursor.getColumnIndex("t_id");
					template.id = cursor.getString(k);

					k = cursor.getColumnIndex("name");
					template.name = cursor.getString(k);

					int columnCount = cursor.getColumnCount();

					ArrayList<String> values = new ArrayList<String>();
					ArrayList<String> headers = new ArrayList<String>();

					// Field columns are read by position, not by name: indexes 2 up to columnCount
					// - 23, then 16 to the end. With 30 columns that is indexes 2 to 6, then 16 to
					// 29. Each non-null cell is split at its last comma into value (part 0) and
					// header (part 1), so "Row, shelf,text" gives value "Row, shelf" and header
					// "text", and "Email," gives an empty header.
					for (int i = 2; i < columnCount - 23; i++) {
						String fieldNameHeaderId = cursor.getString(i);
						if (fieldNameHeaderId != null) {
							// The limit of -1 keeps a trailing empty string. Without it, "Email,"
							// would split into one part and reading parts[1] would throw.
							String[] parts = fieldNameHeaderId.split(",(?=[^,]*$)", -1);
							values.add(parts[0]);
							headers.add(parts[1]);
						}
					}

					for (int i = 16; i < columnCount; i++) {
						String fieldNameHeaderId = cursor.getString(i);
						if (fieldNameHeaderId != null) {
							String[] parts = fieldNameHeaderId.split(",(?=[^,]*$)", -1);
							values.add(parts[0]);
							headers.add(parts[1]);
						}
					}

					k = cursor.getColumnIndex("user_id");
					template.userId = cursor.getString(k);

					k = cursor.getColumnIndex("org_id");
					template.orgId = cursor.getString(k);

					// The flag is stored as an integer, so only the value 1 becomes true and every
					// other value becomes false.
					k = cursor.getColumnIndex("is_shared");
					int sharedValue = cursor.getInt(k);
					if (sharedValue == 1) {
						tempBoolean = true;
					}
					template.shared = tempBoolean;

					template.values = values;
					template.headers = headers;

				} catch (Exception e) {
					e.printStackTrace();
				}
				templates.add(template);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return templates;
	}

	/**
	 * Acts as an upsert keyed by email_address: a failed insert updates the existing row for that
	 * address.
	 */
	public void saveUser(String emailAddress, byte[] password, byte[] token, byte[] key) {
		ContentValues cv = new ContentValues();
		cv.put("email_address", emailAddress);
		cv.put("pwd", password);
		cv.put("token", token);
		cv.put("key", key);
		try {
			writeDb.insertOrThrow("usertable", null, cv);
		} catch (SQLException e) {
			String whereClause = "email_address = ?";
			writeDb.update("usertable", cv, whereClause, new String[]{emailAddress});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Changes only the secrets of the row matching the address. If no row matches, nothing is
	 * written and no error is raised.
	 */
	public void updateUserKeys(String emailAddress, byte[] password, byte[] token, byte[] key) {
		ContentValues cv = new ContentValues();
		cv.put("pwd", password);
		cv.put("token", token);
		cv.put("key", key);
		try {
			String whereClause = "email_address = ?";
			writeDb.update("usertable", cv, whereClause, new String[]{emailAddress});
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when usertable is empty; otherwise only the first row is used.
	 */
	public Credentials loadUser() {
		Credentials credentials = null;

		final Cursor cursor = readDb.rawQuery("SELECT* FROM usertable", null);
		if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
			credentials = new Credentials();
			// Columns are read by position, so usertable must keep the order email address,
			// password, token, key.
			credentials.setUsername(cursor.getString(0));
			credentials.setEncryptedPassword(cursor.getBlob(1));
			credentials.setGoogleToken(cursor.getBlob(2));
			credentials.setKey(cursor.getBlob(3));
		}
		if (cursor != null) cursor.close();
		return credentials;
	}

	/**
	 * Encrypts the profile JSON with the unwrapped key, then deletes all organization rows before
	 * inserting. The table therefore holds at most one profile. If encryption fails, encJson is
	 * null and that null is what gets stored.
	 */
	public void saveProfile(String teams4Profile,  byte[] key) {
		ContentValues cv = new ContentValues();

		byte[] encJson = encryptValue(teams4Profile,  key);
		cv.put("json", encJson);
		writeDb.execSQL(DbSchema.DELETE_ORG_ROWS);

		try {
			writeDb.insertOrThrow(DbSchema.orgTable, null, cv);
		} catch (SQLException e) {
			writeDb.update(DbSchema.orgTable, cv, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Decrypts the single stored profile through decryptValue, which prefers the cached
	 * application key. It then parses the text and flags whether the signed-in email is among the
	 * members. Returns null when the table is empty or parsing fails.
	 */
	public Organization loadProfile(byte[] key) {
		final String query = "SELECT * FROM " + DbSchema.orgTable;
		final Cursor cursor = readDb.rawQuery(query, null);
		final boolean isData = (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst());

		if (isData) {
			String json = null;
			// The encrypted JSON is expected in the first column. The cursor is closed before
			// decrypting because nothing more is read from it.
			byte[] enc = cursor.getBlob(0);
			cursor.close();
			json = decryptValue(enc, key);

			try {
				Organization organization = (new ResponseParser()).parseOrganization(json);

				// set member field to true if current user is in members
				final String currentUserId = SessionPrefs.getEmailId(context);
				organization.setMember(organization.getMembers().contains(currentUserId));

				return organization;

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		if (cursor != null) cursor.close();
		return null;
	}

	/**
	 * Follows the same single-row pattern as saveProfile, but here the delete sits inside the try
	 * block.
	 */
	public void saveSettings(String json, byte[] key)  {
		ContentValues cv = new ContentValues();

		byte[] encJson = encryptValue(json, key);
		cv.put("json",encJson);

		try {
			writeDb.execSQL(DbSchema.DELETE_USER_DETAILS_ROWS);
			writeDb.insertOrThrow(DbSchema.userDetailsTable, null, cv);
		} catch (SQLException e) {
			writeDb.update(DbSchema.userDetailsTable, cv, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike loadProfile, this always unwraps the passed key through decryptWith and never uses
	 * the cached application key.
	 */
	public Detail loadSettings(byte[] key)  {


		final String query = "SELECT * FROM " + DbSchema.userDetailsTable;
		final Cursor cursor = readDb.rawQuery(query, null);
		final boolean isData = (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst());

		if (isData) {
			String json = null;
			byte[] enc = cursor.getBlob(0);
			cursor.close();
			json = decryptWith(enc, key);

			try {
				return  new ResponseParser().parseProfile(json);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return  null;
		}
		if (cursor != null) cursor.close();
		return null;
	}

	/**
	 * A teamId of "org" or "user", in any letter case, reads the whole organization or user record
	 * table. Any other value is treated as a team id and joined through the record-team links. The
	 * grouped records are rebuilt into {"records":{...},"status":"success"} so that parseRecordMap
	 * can read them. No rows or any error yields an empty map.
	 */
	public TreeMap<String, ArrayList<Document>> loadRecordsGrouped(String teamId, byte[] key) {

		String query = null;
		String[] queryArgs = null;

		if (teamId.equalsIgnoreCase("org")) {
			query = "SELECT * FROM " + DbSchema.orgRecTable;
		} else if (teamId.equalsIgnoreCase("user")) {
			query = "SELECT * FROM " + DbSchema.userRecTable;
		} else {
			query = "SELECT org_rec_table.* FROM " + DbSchema.orgRecTable + " INNER JOIN " + DbSchema.recTeamTable + " ON org_rec_table.rec_id=rec_team_table.rec_id where rec_team_table.team_id = ?";
			queryArgs = new String[]{teamId};
		}

		Cursor cursor = readDb.rawQuery(query, queryArgs);

		if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
			final TreeMap<String, ArrayList<String>> map = new TreeMap<String, ArrayList<String>>();

			try {
				do {

					// Column 1 holds the encrypted wrapper written by saveRecords. Rows without a
					// "record" or a "description" are skipped.
					byte[] byteArray = cursor.getBlob(1);
					String json = decryptValue(byteArray, key);
					JSONObject jsonObject = new JSONObject(json);
					if (jsonObject.has("record")) {

						String recordJson = jsonObject.getString("record");
						JSONObject record = new JSONObject(recordJson);

						if (record.has("description")) {
							// Records are bucketed by the first character of the trimmed,
							// upper-cased description. Letters get their own key and anything else
							// goes under "#", as does an empty or blank description. Because the map
							// is a TreeMap, "#" (0x23) sorts before "A" (0x41).
							char firstChar = (record.getString("description").trim().toUpperCase() + "#").charAt(0);

							// check if first character is an alphabet
							if ((firstChar >= 'a' && firstChar <= 'z') || (firstChar >= 'A' && firstChar <= 'Z')) {
								// For example, "  bank login" becomes "BANK LOGIN#" and is filed
								// under "B". "42 Main" starts with '4' and goes to "#". So does
								// "été", whose upper-cased 'É' lies outside A to Z.
								if (map.get(String.valueOf(firstChar)) == null) {
									ArrayList<String> items = new ArrayList<String>();
									items.add(recordJson);
									map.put(String.valueOf(firstChar), items);
								} else {
									ArrayList<String> items = map.get(String.valueOf(firstChar));
									items.add(recordJson);
									map.put(String.valueOf(firstChar), items);
								}
							} else {
								// the first character is not an alphabet
								if (map.get(String.valueOf('#')) == null) {
									ArrayList<String> items = new ArrayList<String>();
									items.add(recordJson);
									map.put(String.valueOf('#'), items);
								} else {
									ArrayList<String> items = map.get(String.valueOf('#'));
									items.add(recordJson);
									map.put(String.valueOf('#'), items);
								}
							}
						}
					}
				} while (cursor.moveToNext());

				// Every bucket's stored JSON strings are parsed again into objects and placed in
				// an array under that bucket's letter.
				Iterator<String> iterator = map.keySet().iterator();

				JSONObject recordsJsonObject = new JSONObject();

				while (iterator.hasNext()) {
					String key1 = iterator.next();
					ArrayList<String> items = map.get(key1);
					JSONArray itemsArray = new JSONArray();

					for (int i = 0; i < items.size(); i++) {
						itemsArray.put(new JSONObject((items).get(i)));
					}
					recordsJsonObject.put(key1, itemsArray);
				}

				JSONObject object = new JSONObject();

				object.put("records", recordsJsonObject);
				object.put("status", "success");

				return  new ResponseParser().parseRecordMap(object.toString());
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs on both the return and the exception path, so the cursor is closed either
				// way.
				cursor.close();
			}
		} else if (cursor != null) {
			cursor.close();
		}
		return new TreeMap<String, ArrayList<Document>>();
	}

	/**
	 * Picks the organization or the user table by isOrg. The decrypted text passed to parseRecord
	 * is the whole stored {"record": ...} wrapper. Returns null when no row matches or parsing
	 * fails.
	 */
	public Document loadRecord(String recId, boolean isOrg, byte[] key) {

		Document document = null;
		String query = "SELECT * FROM " + (isOrg ? DbSchema.orgRecTable : DbSchema.userRecTable) + " where rec_id = ?";
		Cursor cursor = readDb.rawQuery(query, new String[]{String.valueOf(recId)});
		boolean isData = cursor != null && cursor.getCount() > 0 && cursor.moveToFirst();
		if (isData) {
			byte[] byteArray = cursor.getBlob(1);
			cursor.close();
			String jsonAsString = decryptValue(byteArray, key);
			try {
				return  new ResponseParser().parseRecord( jsonAsString, null  , null);

			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if (cursor != null) {
			cursor.close();
		}
		return document;
	}

	/**
	 * Uses a key the caller has already unwrapped, so saveRecords can reuse one key and one
	 * wrapper for a whole batch.
	 */
	byte[] encryptWith(String jsonData, SecretKey secretKey, KeyWrapper keyWrapper) {
		return keyWrapper.encryptAes( jsonData, secretKey);
	}
	/**
	 * Builds a KeyWrapper for the "teamsid" alias and unwraps the key on every call. Any failure
	 * is printed and turns into a null result.
	 */
	byte[] encryptValue(String jsonData,  byte[] key) {
		try {
			KeyWrapper keyWrapper = new KeyWrapper(context, "teamsid");
			SecretKey unwappedKey = keyWrapper.unwrapKey(key);

			return keyWrapper.encryptAes( jsonData, unwappedKey);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Mirrors encryptValue for decryption, returning null on any failure.
	 */
	String decryptWith(byte[] encdData, byte[] key) {
		try {
			KeyWrapper keyWrapper = new KeyWrapper(context, "teamsid");
			SecretKey unwappedKey = keyWrapper.unwrapKey(key);

			return keyWrapper.decryptAes(encdData,  unwappedKey);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	// uses the cached application key when available, otherwise unwraps the given key
	String decryptValue(byte[] encdData, byte[] key) {
		try {
			// When the application already holds a secret key, that key and the application's
			// crypto helper are used, and the key argument is ignored.
			if (TeamsIDApplication.secretKey == null) {
				KeyWrapper keyWrapper = new KeyWrapper(context, "teamsid");
				SecretKey unwappedKey = keyWrapper.unwrapKey(key);
				return keyWrapper.decryptAes(encdData,  unwappedKey);
			} else {
				return TeamsIDApplication.cryptoHelper.decryptAes(encdData,  TeamsIDApplication.secretKey);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The optional clear runs before the transaction begins, so it is committed even if the
	 * inserts later fail. Each record is upserted by rec_id into the organization or user table.
	 */
	public void saveRecords(TreeMap<String, String> recordMap, boolean isOrg, boolean isDeleteTable, SecretKey secretKey, KeyWrapper keyWrapper) {
		// clear the existing rows first
		if (isDeleteTable) {
			String deleteTable = "";
			if (isOrg) {
				deleteTable = DbSchema.DELETE_ORG_REC_ROWS;
			} else {
				deleteTable = DbSchema.DELETE_USER_REC_ROWS;
			}
			writeDb.execSQL(deleteTable);
		}

		writeDb.beginTransaction();

		Iterator<String> iterator = recordMap.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			String valueJson = recordMap.get(key);
			ContentValues cv = new ContentValues();
			try {
				// add record
				JSONObject recordJson = new JSONObject();
				// The record is stored as a string value, not as a nested object. For example,
				// {"description":"Bank"} is stored as {"record":"{\"description\":\"Bank\"}"},
				// which is why readers parse twice.
				recordJson.put("record", valueJson);
				cv.put("json",encryptWith(recordJson.toString(), secretKey, keyWrapper));
				cv.put("rec_id", key);

				writeDb.insertOrThrow(isOrg ? DbSchema.orgRecTable : DbSchema.userRecTable, null, cv);

			} catch (SQLException e) {
				String whereClause = "rec_id = ?";
				writeDb.update(isOrg ? DbSchema.orgRecTable : DbSchema.userRecTable, cv, whereClause, new String[]{key});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		writeDb.setTransactionSuccessful();
		writeDb.endTransaction();
	}
	/**
	 * Writes one row per record and team pair. For example, {"r1":["t1","t2"]} produces two rows.
	 * A failed insert, such as one hitting a constraint, is dropped silently with no update.
	 */
	public void saveRecordTeamLinks(TreeMap<String, ArrayList<String>> recordTeamMap, boolean isDeleteTable) {
		// clear the existing rows first
		if (isDeleteTable) {
			String deleteTable = DbSchema.DELETE_REC_TEAM_ROWS;
			writeDb.execSQL(deleteTable);
		}

		writeDb.beginTransaction();

		Iterator<String> iterator = recordTeamMap.keySet().iterator();
		while (iterator.hasNext()) {
			String recId = iterator.next();
			ArrayList<String> teamIds = recordTeamMap.get(recId);

			for (int i = 0; i < teamIds.size(); i++) {

				ContentValues cv = new ContentValues();
				try {
					cv.put("rec_id", recId);
					cv.put("team_id", teamIds.get(i));
					writeDb.insertOrThrow(DbSchema.recTeamTable, null, cv);

				} catch (SQLException e) {
					// ignore it
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		writeDb.setTransactionSuccessful();
		writeDb.endTransaction();
	}
	/**
	 * Clears the table, then inserts each id and name pair inside one transaction. The single
	 * ContentValues is reused, and both keys are overwritten on every pass, so each insert carries
	 * only the current pair.
	 */
	public void saveUserNames(TreeMap<String, String> userNames) {
		ContentValues cv =new ContentValues();
		writeDb.execSQL(DbSchema.DELETE_USER_NAME_ROWS);
		writeDb.beginTransaction();
		Iterator<String> iterator = userNames.keySet().iterator();
		while (iterator.hasNext()) {
			String userId = iterator.next();
			String userName = userNames.get(userId);
			cv.put("user_id", userId);
			cv.put("user_name", userName);
			try {
				writeDb.insertOrThrow(DbSchema.userNameTable, null, cv);
			} catch (SQLException e) {
				writeDb.update(DbSchema.userNameTable, cv, null, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		writeDb.setTransactionSuccessful();
		writeDb.endTransaction();
	}
	/**
	 * Uses the same clear-then-insert pattern as saveUserNames, applied to team ids and team
	 * names.
	 */
	public void saveTeamNames(TreeMap<String, String> teamNames) {
		ContentValues cv =new ContentValues();
		writeDb.execSQL(DbSchema.DELETE_TEAM_NAME_ROWS);
		writeDb.beginTransaction();
		Iterator<String> iterator = teamNames.keySet().iterator();
		while (iterator.hasNext()) {
			String teamId = iterator.next();
			String teamName = teamNames.get(teamId);
			cv.put("team_id", teamId);
			cv.put("team_name", teamName);
			try {
				writeDb.insertOrThrow(DbSchema.teamNameTable, null, cv);
			} catch (SQLException e) {
				writeDb.update(DbSchema.teamNameTable, cv,null, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		writeDb.setTransactionSuccessful();
		writeDb.endTransaction();
	}
}
