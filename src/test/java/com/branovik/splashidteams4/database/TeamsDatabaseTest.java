/*
 * Runs the local database under Robolectric with a fresh AES key in every test. Each key is
 * wrapped by the key wrapper, and those wrapped bytes are what every save and load call takes. The
 * tests store and reload the signed-in user, save records through the response parser and read
 * them back by team or by id, and round-trip template fields. They also open version-15 databases
 * at version 16 and check the templates table afterwards.
 */
package com.branovik.splashidteams4.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.branovik.splashidteams4.api.ResponseParser;
import com.branovik.splashidteams4.model.Credentials;
import com.branovik.splashidteams4.model.Document;
import com.branovik.splashidteams4.model.Settings;
import com.branovik.splashidteams4.session.KeyWrapper;
import com.standin.keystore.AndroidKeyStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.crypto.SecretKey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TeamsDatabaseTest {

    private Context context;
    private KeyWrapper keyWrapper;
    private SecretKey secretKey;
    private byte[] wrappedKey;

    @Before
    public void setUp() throws Exception {
        // The keystore provider is installed before any KeyWrapper is built, so wrapping and
        // unwrapping below have a provider to use.
        AndroidKeyStoreProvider.install();
        context = RuntimeEnvironment.getApplication();
        keyWrapper = new KeyWrapper(context, "teamsid");
        secretKey = KeyWrapper.generateAesKey();
        // Only the wrapped bytes reach the database; the raw key is kept to encrypt test values
        // directly.
        wrappedKey = keyWrapper.wrapKey(secretKey);
    }

    @Test
    public void storesTheSignedInUserAndReadsItBack() throws Exception {
        // The password is encrypted with the raw key before saving, so saveUser receives
        // ciphertext.
        byte[] password = keyWrapper.encryptAes("pass-123", secretKey);
        new TeamsDatabase(context).saveUser("ann@example.com", password, null, wrappedKey);

        // A second TeamsDatabase instance reads the row back, so the assertions check what was
        // persisted rather than state held by the first object.
        Credentials stored = new TeamsDatabase(context).loadUser();
        assertEquals("ann@example.com", stored.getUsername());
        assertArrayEquals(wrappedKey, stored.getKey());
        // A new KeyWrapper with the same alias unwraps the stored key, so unwrapping depends on
        // the alias and not on the instance that wrapped it.
        SecretKey unwrapped = new KeyWrapper(context, "teamsid").unwrapKey(stored.getKey());
        assertEquals("pass-123", keyWrapper.decryptAes(stored.getEncryptedPassword(), unwrapped));
    }

    @Test
    public void recordsAreStoredEncryptedAndReadBack() throws Exception {
        String records = "{\"status\":\"success\",\"records\":{\"M\":[{\"id\":\"5\",\"description\":\"Mail\","
                + "\"is_favorite\":\"1\",\"hasPermission\":1,\"teams\":[{\"team_id\":\"11\"}]}]}}";
        // The response groups records under a letter key; this one belongs to team 11, which
        // loadRecordsGrouped asks for below.
        new ResponseParser().saveRecords(records, wrappedKey, true, true, context);

        TeamsDatabase db = new TeamsDatabase(context);
        TreeMap<String, ArrayList<Document>> byTeam = db.loadRecordsGrouped("11", wrappedKey);
        assertEquals("Mail", byTeam.get("M").get(0).getTitle());
        Document record = db.loadRecord("5", true, wrappedKey);
        assertNotNull(record);
        assertEquals("Mail", record.getTitle());
        // another key cannot read it
        byte[] otherKey = keyWrapper.wrapKey(KeyWrapper.generateAesKey());
        // A key that did not encrypt the record makes loadRecord return null instead of throwing.
        assertNull(db.loadRecord("5", true, otherKey));
    }

    @Test
    public void aBlankTitleGoesUnderHashBesideTheOtherRecords() throws Exception {
        String records = "{\"status\":\"success\",\"records\":{\"#\":[{\"id\":\"8\",\"description\":\" \","
                + "\"teams\":[{\"team_id\":\"12\"}]}],\"N\":[{\"id\":\"9\",\"description\":\"Notes\",\"teams\":[{\"team_id\":\"12\"}]}]}}";
        // Record 8's description is a single space and it arrives under "#", beside an "N" record
        // of the same team 12.
        new ResponseParser().saveRecords(records, wrappedKey, true, true, context);

        TreeMap<String, ArrayList<Document>> byTeam = new TeamsDatabase(context).loadRecordsGrouped("12", wrappedKey);
        assertEquals("Notes", byTeam.get("N").get(0).getTitle());
        assertEquals(1, byTeam.get("#").size());
    }

    @Test
    public void templateFieldsKeepCommasInLabelsAndEmptyTypes() {
        Settings type = new Settings();
        type.id = "9";
        type.name = "Locker";
        // The first label holds a comma and the second header is empty, so equal lists prove the
        // stored form neither splits on commas nor drops empty entries.
        type.values = new ArrayList<>(List.of("Row, shelf", "Code", "Note"));
        type.headers = new ArrayList<>(List.of("text", "", "text"));
        TeamsDatabase db = new TeamsDatabase(context);
        db.saveTemplates(new ArrayList<>(List.of(type)), context);

        Settings read = db.loadTemplates(context).get(0);
        assertEquals(type.values, read.values);
        assertEquals(type.headers, read.headers);
    }

    @Test
    public void upgradeGivesEveryOlderDatabaseTheThirtyTemplateFields() {
        // version 15 databases: with the whole templates table, without it, and with its first fields only
        new DatabaseHelper(context, "whole", null, 15).getWritableDatabase().close();
        SQLiteDatabase none = context.openOrCreateDatabase("none", 0, null);
        // A database with no tables but version 15 makes the helper upgrade it, not create it,
        // when opened at 16.
        none.setVersion(15);
        none.close();
        SQLiteDatabase first = context.openOrCreateDatabase("first", 0, null);
        first.execSQL("CREATE TABLE templatestable (t_id TEXT PRIMARY KEY, name TEXT, field1 TEXT)");
        first.setVersion(15);
        first.close();
        for (String name : new String[]{"whole", "none", "first"}) {
            // Opening each one at version 16 runs the upgrade; the index must be above 0 because
            // t_id, the first column, sits at 0.
            Cursor c = new DatabaseHelper(context, name, null, 16).getReadableDatabase().rawQuery("SELECT * FROM templatestable", null);
            assertTrue(name, c.getColumnIndex("field30") > 0);
            c.close();
        }
    }
}
