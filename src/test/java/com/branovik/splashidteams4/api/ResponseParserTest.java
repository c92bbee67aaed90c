/*
 * Checks that ResponseParser turns the web service's JSON bodies into the app's model objects.
 * Each test feeds a literal JSON string to one parse method and asserts on the resulting getters.
 * Error envelopes are expected to throw RequestException. Successful bodies are expected to yield
 * a Detail, a letter-keyed record map, an Organization or a Document.
 */
package com.branovik.splashidteams4.api;

import com.branovik.splashidteams4.exceptions.RequestException;
import com.branovik.splashidteams4.model.Detail;
import com.branovik.splashidteams4.model.Document;
import com.branovik.splashidteams4.model.Organization;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ResponseParserTest {

    /**
     * JUnit creates a new test instance per test method, so each test gets its own parser and no
     * state carries over between tests.
     */
    private final ResponseParser parser = new ResponseParser();

    @Test
    public void errorEnvelopeBecomesTheServiceMessage() {
        // A body whose status is "error" makes both parseLogin and parseRecordMap throw, carrying
        // the response text as the message. The fail() call catches the case where nothing is
        // thrown.
        try {
            parser.parseLogin("{\"status\":\"error\",\"response\":\"Invalid email or password\"}");
            fail();
        } catch (RequestException e) {
            // The login path reports code 1026 for this envelope; the record-map check below
            // asserts only the message.
            assertEquals(1026, e.getErrorCode());
            assertEquals("Invalid email or password", e.getErrorMessage());
        }
        try {
            parser.parseRecordMap("{\"status\":\"error\",\"response\":\"Session expired\"}");
            fail();
        } catch (RequestException e) {
            assertEquals("Session expired", e.getErrorMessage());
        }
    }

    @Test
    public void twoFactorChallengeAndSignedInUser() throws Exception {
        // With multiFactorForced true, the result is a challenge holding the second-factor type,
        // token and phone number rather than a signed-in user.
        Detail challenge = parser.parseLogin("{\"multiFactorForced\":true,\"multiFactorType\":\"1\","
                + "\"multiFactorToken\":\"tok-1\",\"cellphone\":\"+15550100\"}");
        assertTrue(challenge.isTwoFactorRequired());
        assertEquals("1", challenge.getTwoFactorType());
        assertEquals("tok-1", challenge.getTwoFactorToken());
        assertEquals("+15550100", challenge.getCellPhone());

        // Without the multi-factor keys, the nested user object is read, including the selected
        // organization's name.
        Detail user = parser.parseLogin("{\"user\":{\"id\":\"7\",\"email\":\"ann@example.com\",\"name\":\"Ann\","
                + "\"selectedOrganization\":{\"id\":\"3\",\"name\":\"Acme\"}}}");
        assertFalse(user.isTwoFactorRequired());
        assertEquals("7", user.getUserId());
        assertEquals("ann@example.com", user.getEmail());
        assertEquals("Ann", user.getName());
        assertEquals("Acme", user.getOrganization().getName());
    }

    @Test
    public void recordListIsGroupedByFirstLetter() throws Exception {
        TreeMap<String, ArrayList<Document>> map = parser.parseRecordMap("{\"status\":\"success\",\"records\":{"
                + "\"B\":[{\"id\":\"2\",\"description\":\"Bank\",\"is_favorite\":\"1\",\"hasPermission\":1}],"
                + "\"1\":[{\"id\":\"3\",\"description\":\"1Password import\",\"is_favorite\":\"0\",\"hasPermission\":0}],"
                + "\"E\":[{\"id\":\"1\",\"description\":\"Email\",\"is_favorite\":\"0\",\"hasPermission\":1}]}}");
        // The keys "B", "1" and "E" come back as "#", "B" and "E". The non-letter group "1" is
        // filed under "#", and the TreeMap's string order puts "#" before letters.
        assertEquals("[#, B, E]", map.keySet().toString());
        Document bank = map.get("B").get(0);
        assertEquals("2", bank.getId());
        assertEquals("Bank", bank.getTitle());
        // is_favorite arrives as the string "1" and hasPermission as the number 1, and both read
        // as true; "0" and 0 read as false.
        assertTrue(bank.isFavorite());
        assertTrue(bank.hasPermission());
        assertEquals("1Password import", map.get("#").get(0).getTitle());
        assertFalse(map.get("#").get(0).hasPermission());
    }

    @Test
    public void organizationWithTeamsAndMembers() throws Exception {
        // A member's image field is itself a JSON array encoded as a string with escaped quotes,
        // so the parser must decode it again to reach size_200. A team member with a null image
        // must still parse.
        Organization org = parser.parseOrganization("{\"organization\":{\"id\":\"3\",\"name\":\"Acme\",\"logo\":\"acme.png\","
                + "\"users\":[{\"email\":\"owner@example.com\"}]},"
                + "\"members\":[{\"id\":\"7\",\"name\":\"Ann\",\"email\":\"ann@example.com\",\"is_creator\":\"1\","
                + "\"image\":\"[{\\\"size_200\\\":\\\"https://img/ann.png\\\"}]\"}],"
                + "\"teams\":[{\"id\":\"11\",\"name\":\"Ops\",\"userCount\":1,\"recordCount\":4,"
                + "\"members\":[{\"id\":\"7\",\"name\":\"Ann\",\"image\":null}]}]}");
        assertFalse(org.hasError());
        assertEquals("Acme", org.getName());
        // Owner emails come from organization.users, which is separate from the top-level members
        // list.
        assertEquals("[owner@example.com]", org.getOwnerEmails().toString());
        assertEquals("https://img/ann.png", org.getMembers().get(0).getImageUrl());
        assertEquals("Ops", org.getTeams().get(0).getName());
        assertEquals(4, org.getTeams().get(0).getRecordCount());
        assertEquals("Ann", org.getTeams().get(0).getMembers().get(0).getName());
    }

    @Test
    public void recordWithFieldsSharesAndComments() throws Exception {
        // Both extra arguments are null here, so only the JSON body is exercised.
        Document record = parser.parseRecord("{\"status\":\"success\",\"record\":{\"id\":\"5\",\"description\":\"Mail\","
                + "\"organization_id\":\"3\",\"is_favorite\":\"0\",\"note\":\"n\","
                + "\"creator\":{\"id\":\"7\",\"name\":\"Ann\"},"
                + "\"details\":[{\"id\":\"51\",\"label\":\"Password\",\"value\":\"s3cret\",\"is_mask\":1,\"type\":\"password\"},"
                + "{\"id\":\"52\",\"label\":\" \",\"value\":\"\",\"type\":\"text\"}],"
                + "\"teams\":[{\"id\":\"90\",\"record_id\":\"5\",\"team_id\":\"11\",\"name\":\"Ops\"}],"
                + "\"permissions\":[{\"id\":\"60\",\"user_id\":\"8\",\"name\":\"Bob\"}]},"
                + "\"comments\":[{\"id\":\"1\",\"comment\":\"rotate it\",\"user_name\":\"Bob\",\"user_image\":null}]}", null, null);
        assertEquals("Mail", record.getTitle());
        assertEquals("3", record.getOrgId());
        assertEquals("Ann", record.getCreator().getName());
        // Two details go in but only one section comes out: the detail with a blank label and an
        // empty value is dropped.
        assertEquals(1, record.getSections().size());
        assertEquals("s3cret", record.getSections().get(0).getValue());
        assertTrue(record.getSections().get(0).isMasked());
        // Record teams surface through getPhotos and permissions through getKeywords, so team_id
        // and user_id are asserted there.
        assertEquals("11", record.getPhotos().get(0).getTeamId());
        assertEquals("8", record.getKeywords().get(0).getUserId());
        // Comments are read from the top level of the body, beside record rather than inside it.
        assertEquals("rotate it", record.getComments().get(0).getText());
        assertEquals("Bob", record.getComments().get(0).getUserName());
    }
}
