package com.branovik.splashidteams4.database;

import android.content.Context;

import com.branovik.splashidteams4.api.ResponseParser;
import com.branovik.splashidteams4.model.Credentials;
import com.branovik.splashidteams4.model.Document;
import com.branovik.splashidteams4.session.KeyWrapper;
import com.standin.keystore.AndroidKeyStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.TreeMap;

import javax.crypto.SecretKey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class TeamsDatabaseTest {

    private Context context;
    private KeyWrapper keyWrapper;
    private SecretKey secretKey;
    private byte[] wrappedKey;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        context = RuntimeEnvironment.getApplication();
        keyWrapper = new KeyWrapper(context, "teamsid");
        secretKey = KeyWrapper.generateAesKey();
        wrappedKey = keyWrapper.wrapKey(secretKey);
    }

    @Test
    public void storesTheSignedInUserAndReadsItBack() throws Exception {
        byte[] password = keyWrapper.encryptAes("pass-123", secretKey);
        new TeamsDatabase(context).saveUser("ann@example.com", password, null, wrappedKey);

        Credentials stored = new TeamsDatabase(context).loadUser();
        assertEquals("ann@example.com", stored.getUsername());
        assertArrayEquals(wrappedKey, stored.getKey());
        SecretKey unwrapped = new KeyWrapper(context, "teamsid").unwrapKey(stored.getKey());
        assertEquals("pass-123", keyWrapper.decryptAes(stored.getEncryptedPassword(), unwrapped));
    }

    @Test
    public void recordsAreStoredEncryptedAndReadBack() throws Exception {
        String records = "{\"status\":\"success\",\"records\":{\"M\":[{\"id\":\"5\",\"description\":\"Mail\","
                + "\"is_favorite\":\"1\",\"hasPermission\":1,\"teams\":[{\"team_id\":\"11\"}]}]}}";
        new ResponseParser().saveRecords(records, wrappedKey, true, true, context);

        TeamsDatabase db = new TeamsDatabase(context);
        TreeMap<String, ArrayList<Document>> byTeam = db.loadRecordsGrouped("11", wrappedKey);
        assertEquals("Mail", byTeam.get("M").get(0).getTitle());
        Document record = db.loadRecord("5", true, wrappedKey);
        assertNotNull(record);
        assertEquals("Mail", record.getTitle());
        // another key cannot read it
        byte[] otherKey = keyWrapper.wrapKey(KeyWrapper.generateAesKey());
        assertNull(db.loadRecord("5", true, otherKey));
    }
}
