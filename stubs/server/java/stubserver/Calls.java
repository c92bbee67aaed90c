// Stand-in for the app's web service, for development and tests: one method per call the app
// makes (see the notes' server contract), each working on the in-memory state in Data.
package stubserver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubserver.Data.Att;
import stubserver.Data.Comment;
import stubserver.Data.Field;
import stubserver.Data.Link;
import stubserver.Data.Rec;
import stubserver.Data.Team;
import stubserver.Data.Type;
import stubserver.Data.User;

import static stubserver.Data.bit;
import static stubserver.Data.flag;
import static stubserver.Data.ids;
import static stubserver.Data.list;
import static stubserver.Data.map;
import static stubserver.Data.now;
import static stubserver.Data.num;
import static stubserver.Data.str;

final class Calls {
    static final class Challenge { int user, tries; String code; }

    final Data d;
    final Map<String, Challenge> challenges = new HashMap<>();

    Calls(Data d) { this.d = d; }

    static Map<String, Object> ok(String message) { return Json.obj("status", "success", "response", message); }
    static Map<String, Object> err(String message) { return Json.obj("status", "error", "response", message); }
    static void need(boolean condition, String message) { if (!condition) throw new Fail(message); }

    /** Paths (after /api/) that work without a signed-in user. */
    static boolean open(String p) {
        return p.equals("v1/login") || p.equals("v1/users/challenge/verify") || p.equals("v1/oauth/google")
                || p.equals("v1/oauth/google/password") || p.equals("v1/users/ask/reset/try");
    }

    /** p is the path after /api/, e.g. "v1/login"; null means no such call. */
    Object route(StubServer.Req q, String p) throws Exception {
        User u = q.user;
        if (q.method.equals("GET")) {
            if (p.equals("v1/organizations")) return organization(u);
            if (p.equals("v1/organizations/users/") || p.equals("v1/organizations/users")) return orgUsers();
            if (p.startsWith("v1/teams/")) return team(u, tail(p, "v1/teams/"));
            if (p.startsWith("v3/passwords/team/") || p.startsWith("v1/passwords/team/")) return teamRecords(u, p.substring(18));
            if (p.equals("v1/passwords/organization")) return d.recordMap(filter(u, true), u);
            if (p.equals("v3/records/all") || p.equals("v2/records/all")) return d.recordMap(d.visible(u), u);
            if (p.equals("v3/records/search")) return search(u, q);
            if (p.startsWith("v1/activity/record/")) return activity(u, tail(p, "v1/activity/record/"));
            if (p.equals("v1/passwords/user/full")) return personal(u);
            if (p.equals("v1/passwords/organization/full")) return d.recordMap(filter(u, true), u);
            if (p.startsWith("v1/passwords/file/")) return download(u, p.substring(18));
            if (p.equals("v2/passwords/types/all")) return types(u);
            if (p.equals("v1/users/notifications/all")) return notifications(u);
            if (p.equals("v1/users/notifications/latest")) return notifications(u);
            if (p.equals("v1/users/getinfo")) return profile(u);
            return null;
        }
        Map<String, Object> b = q.body;
        switch (p) {
            case "v1/login": return login(q);
            case "v1/users/challenge/verify": return verify(q);
            case "v1/oauth/google": return google(q);
            case "v1/oauth/google/password": return googlePassword(q);
            case "v1/users/ask/reset/try": return forgotPassword(b);
            case "v1/users/password/change": return changePassword(u, b);
            case "v2/teams/create": return createTeam(u, b);
            case "v1/teams/update": return renameTeam(u, b);
            case "v2/teams/users/add": return setTeamMembers(u, b);
            case "v1/users/invite": return invite(u, b, false);
            case "v2/users/invite": return invite(u, b, true);
            case "v1/passwords/record": return record(u, b);
            case "v2/passwords/create": return createRecord(u, b);
            case "v2/passwords/update": return updateRecord(u, b);
            case "v1/passwords/delete": return deleteRecord(u, b);
            case "v2/passwords/share": return share(u, b);
            case "v2/passwords/attachments": return attachment(u, q);
            case "v2/passwords/update/icon": return icon(u, q);
            case "v2/passwords/types/new": return saveType(u, b, null);
            case "v2/passwords/types/edit": return saveType(u, b, num(b.get("type_id")));
            case "v1/passwords/comments/new": return comment(u, b);
            case "v1/passwords/onetime/create": return oneTimeLink(u, b);
            case "v1/passwords/favorite/create": return favorite(u, b, true);
            case "v1/passwords/favorite/delete": return favorite(u, b, false);
            case "v1/users/profile/update": return setPicture(u, q);
            case "v1/users/profile/clear": return clearPicture(u, b);
            case "v2/passwords/import/splsafe": return importOldVault(u, b);
            default:
                if (p.startsWith("v2/passwords/types/delete/")) return deleteType(u, num(p.substring(26)));
                return null;
        }
    }

    static String tail(String p, String prefix) { return p.substring(prefix.length()); }

    User byEmail(String email) {
        for (User u : d.users.values()) if (email != null && u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    User owner() {
        for (User u : d.users.values()) if (u.role.equals("owner")) return u;
        return null;
    }

    Rec rec(User u, Object id) {
        Rec r = d.recs.get(num(id));
        need(r != null && d.sees(u, r), "Record not found");
        return r;
    }

    /** Adds an activity entry and tells everyone else who sees the record. */
    void touch(Rec r, User u, String key, String activity, String message) {
        r.updatedAt = now();
        d.event(r, u.id, activity, null);
        for (int id : d.audience(r)) if (id != u.id) d.note(u.id, id, key, message, r, null);
    }

    // ---- session ----

    Object login(StubServer.Req q) {
        String email = str(q.body.get("email")), password = str(q.body.get("password"));
        User u = byEmail(email);
        if (u == null || !u.password.equals(password)) return badPassword(u, email, password);
        return signIn(q, u, null);
    }

    /** A password the account had before gets "password_changed": 1, which the app turns into its own text. */
    Map<String, Object> badPassword(User u, String who, String password) {
        StubServer.log("LOGIN FAILED for " + who);
        Map<String, Object> e = err("Invalid email or password");
        if (u != null && u.oldPasswords.contains(password)) e.put("password_changed", 1);
        return e;
    }

    static String masked(String phone) {
        return phone == null || phone.length() < 4 ? null : "*******" + phone.substring(phone.length() - 4);
    }

    /** Signs the user in on this session, or first sends a two-factor challenge (unless the device is trusted). */
    Map<String, Object> signIn(StubServer.Req q, User u, Map<String, Object> extra) {
        String device = q.header("uniqueIdentifier");
        Map<String, Object> m;
        if (u.sms && (device == null || !u.trusted.contains(device))) {
            Challenge c = new Challenge();
            c.user = u.id;
            c.code = String.format("%07d", Data.RANDOM.nextInt(10_000_000));
            String token = Data.token(16);
            challenges.put(token, c);
            StubServer.log("2FA CODE for " + u.email + ": " + c.code);
            m = Json.obj("status", "success", "response", "Two-factor verification required", "multiFactorForced", true,
                    "multiFactorType", "1", "multiFactorToken", token, "cellphone", masked(u.phone));
        } else m = signedIn(q, u, "Login successful");
        if (extra != null) m.putAll(extra);
        return m;
    }

    Map<String, Object> signedIn(StubServer.Req q, User u, String message) {
        q.session.user = u.id;
        Map<String, Object> m = Json.obj("status", "success", "response", message, "user", d.userJson(u), "cellphone", masked(u.phone));
        u.lastLogin = now();
        StubServer.log("SIGNED IN " + u.email);
        return m;
    }

    Object verify(StubServer.Req q) {
        String token = str(q.body.get("challenge_token"));
        Challenge c = token == null ? null : challenges.get(token);
        need(c != null, "Verification expired, please sign in again");
        String code = String.valueOf(q.body.get("digit_code")).replaceAll("[\\s-]", "");
        if (!c.code.equals(code)) {
            if (++c.tries >= 5) challenges.remove(token);
            StubServer.log("2FA FAILED for " + d.users.get(c.user).email);
            return err("Invalid verification code");
        }
        challenges.remove(token);
        User u = d.users.get(c.user);
        String device = q.header("uniqueIdentifier");
        if (flag(q.body.get("trust_signature")) && device != null) u.trusted.add(device);
        return signedIn(q, u, "Verification completed");
    }

    /** The Google sign-in stand-in's server auth code is the Google account's email, or "code-" + that email. */
    User byGoogleCode(String code) {
        if (code == null) return null;
        String c = code.trim().startsWith("code-") ? code.trim().substring(5) : code.trim();
        for (User u : d.users.values()) if (u.google != null && u.google.equalsIgnoreCase(c)) return u;
        return null;
    }

    Map<String, Object> googleTokens(User u, String upgrade) {
        return Json.obj("oauth_upgrade", upgrade, "id_token", u.googleToken, "google_code", u.googleToken, "user_id", u.id);
    }

    Object google(StubServer.Req q) {
        String code = str(q.body.get("code"));
        User u = byGoogleCode(code);
        if (u == null) {
            StubServer.log("GOOGLE SIGN-IN refused for code " + code);
            return err("Google code didn't work");
        }
        String idToken = str(q.body.get("id_token"));
        if (u.googleLinked && (u.googleToken.equals(idToken) || u.secretKey.equals(idToken)))
            return signIn(q, u, googleTokens(u, "1"));
        StubServer.log("GOOGLE SIGN-IN for " + u.email + ": vault password needed");
        Map<String, Object> m = Json.obj("status", "success");
        m.putAll(googleTokens(u, "0"));
        return m;
    }

    Object googlePassword(StubServer.Req q) {
        String code = str(q.body.get("google_code"));
        User u = null;
        for (User x : d.users.values()) if (x.google != null && x.googleToken.equals(code)) u = x;
        if (u == null) u = byGoogleCode(code);
        need(u != null, "Google sign-in expired, please sign in with Google again");
        String password = str(q.body.get("password"));
        if (!u.password.equals(password)) return badPassword(u, u.email + " (Google)", password);
        u.googleLinked = true;
        return signIn(q, u, googleTokens(u, "1"));
    }

    Object forgotPassword(Map<String, Object> b) {
        User u = byEmail(str(b.get("email")));
        need(u != null, "No account uses this email address");
        User owner = owner();
        StubServer.log("PASSWORD RESET asked by " + u.email + ": mail sent to organization creator " + owner.email);
        d.note(u.id, owner.id, "password_reset", u.name + " asked for a password reset", null, null);
        return ok("Email was sent to organization creator");
    }

    Object changePassword(User u, Map<String, Object> b) {
        String current = str(b.get("current_password")), next = str(b.get("password"));
        need(u.password.equals(current), "Current password is incorrect");
        need(next != null && !next.isBlank(), "The new password must not be empty");
        need(!next.equals(current), "The new password must differ from the current one");
        u.oldPasswords.add(u.password);
        u.password = next;
        StubServer.log("PASSWORD CHANGED for " + u.email);
        return ok("Password changed successfully");
    }

    // ---- organization and teams ----

    Object organization(User u) {
        Map<String, Object> o = new LinkedHashMap<>(d.org);
        o.remove("subscription");
        o.remove("key");
        List<Object> owners = new ArrayList<>(), members = new ArrayList<>(), invites = new ArrayList<>(), teams = new ArrayList<>();
        for (User x : d.users.values()) {
            if (d.orgAdmin(x)) owners.add(Json.obj("email", x.email));
            members.add(d.person(x, bit(x.role.equals("owner"))));
        }
        o.put("users", owners);
        for (Data.Invite v : d.invites)
            invites.add(Json.obj("id", v.id, "invited_email", v.email, "teams", String.join(",", v.teams.keySet().stream().map(String::valueOf).toList())));
        for (Team t : d.teamsOf(u))
            teams.add(Json.obj("id", t.id, "name", t.name, "user_id", t.creator, "userCount", t.members.size(),
                    "is_creator", bit(t.creator == u.id), "is_admin", bit(d.teamAdmin(u, t.id)),
                    "recordCount", d.teamRecordCount(t), "members", d.teamMembers(t)));
        return Json.obj("status", "success", "organization", o, "members", members, "subscription", d.org.get("subscription"),
                "invites", invites, "teams", teams, "organizationRecordCount", filter(u, true).size());
    }

    Object orgUsers() {
        List<Object> l = new ArrayList<>();
        for (User x : d.users.values()) l.add(d.member(x, null));
        return Json.obj("status", "success", "users", l);
    }

    Team teamFor(User u, Object id) {
        Team t = d.teams.get(num(id));
        need(t != null && (t.members.containsKey(u.id) || d.orgAdmin(u)), "Team not found");
        return t;
    }

    Object team(User u, String id) {
        Team t = teamFor(u, id);
        List<Object> users = new ArrayList<>();
        for (int m : t.members.keySet()) if (d.users.containsKey(m)) users.add(d.member(d.users.get(m), t));
        Map<String, Object> team = Json.obj("id", t.id, "organization_id", d.orgId, "name", t.name, "created_at", t.createdAt,
                "updated_at", t.updatedAt, "isTeamAdmin", d.teamAdmin(u, t.id), "users", users);
        User creator = d.users.get(t.creator);
        return Json.obj("status", "success", "team", team, "creator", creator == null ? null : d.member(creator, t), "users", users);
    }

    /** Reads [{"user_id","is_admin"}] into user id -> admin. */
    Map<Integer, Boolean> members(Object list) {
        Map<Integer, Boolean> m = new LinkedHashMap<>();
        for (Object o : list(list)) {
            int id = num(map(o).get("user_id"));
            need(d.users.containsKey(id), "Unknown user " + id);
            m.put(id, flag(map(o).get("is_admin")));
        }
        return m;
    }

    Object createTeam(User u, Map<String, Object> b) {
        String name = str(b.get("name"));
        need(name != null && !name.isBlank(), "Team name is required");
        for (Team t : d.teams.values()) need(!t.name.equalsIgnoreCase(name.trim()), "A team with this name already exists");
        Team t = new Team();
        t.id = ++d.seq;
        t.name = name.trim();
        t.creator = u.id;
        t.createdAt = t.updatedAt = now();
        t.members.putAll(members(b.get("members")));
        t.members.putIfAbsent(u.id, true);
        d.teams.put(t.id, t);
        for (int m : t.members.keySet()) if (m != u.id) d.note(u.id, m, "team_added", u.name + " added you to team " + t.name, null, t.id);
        StubServer.log("TEAM CREATED " + t.name + " by " + u.email);
        Map<String, Object> m = ok("Team created successfully");
        m.put("team_id", t.id);
        return m;
    }

    Object renameTeam(User u, Map<String, Object> b) {
        Team t = teamFor(u, b.get("team_id"));
        need(d.teamAdmin(u, t.id), "Only team admins can rename the team");
        String name = str(b.get("name"));
        need(name != null && !name.isBlank(), "Team name is required");
        t.name = name.trim();
        t.updatedAt = now();
        return ok("Team updated successfully");
    }

    /** Saves the team's whole member list with admin flags. */
    Object setTeamMembers(User u, Map<String, Object> b) {
        Team t = teamFor(u, b.get("team_id"));
        need(d.teamAdmin(u, t.id), "Only team admins can change the team");
        Map<Integer, Boolean> next = members(b.get("members"));
        need(next.containsValue(true), "A team should have at least one team admin");
        for (int m : next.keySet())
            if (m != u.id && !t.members.containsKey(m)) d.note(u.id, m, "team_added", u.name + " added you to team " + t.name, null, t.id);
        for (int m : t.members.keySet())
            if (m != u.id && !next.containsKey(m)) d.note(u.id, m, "team_removed", u.name + " removed you from team " + t.name, null, t.id);
        t.members = next;
        t.updatedAt = now();
        return ok("Team settings updated");
    }

    Object invite(User u, Map<String, Object> b, boolean v2) {
        String email = str(b.get("invite_email"));
        need(email != null && email.contains("@"), "Enter a valid email address");
        email = email.trim().toLowerCase();
        need(byEmail(email) == null, "This user is already a member of the organization");
        Map<Integer, Boolean> teams = new LinkedHashMap<>();
        for (Object o : list(b.get("teams"))) {
            int id = num(o instanceof Map ? map(o).get("id") : o);
            need(d.teams.containsKey(id), "Unknown team " + id);
            teams.put(id, v2 && flag(map(o).get("is_admin")));
        }
        boolean admin = flag(b.get("is_admin"));
        boolean allowed = d.orgAdmin(u) || (!admin && !teams.isEmpty());
        for (int id : teams.keySet()) allowed &= d.teamAdmin(u, id);
        need(allowed, "Only organization admins and team admins can invite users");
        Data.Invite v = null;
        for (Data.Invite x : d.invites) if (x.email.equals(email)) v = x;
        if (v == null) {
            v = new Data.Invite();
            v.id = ++d.seq;
            v.email = email;
            d.invites.add(v);
        }
        v.admin = admin;
        v.teams = teams;
        StubServer.log("INVITE mailed to " + email + " by " + u.email + " (teams " + teams.keySet() + ", admin " + admin + ")");
        return ok("Invitation successfully sent");
    }

    // ---- records ----

    List<Rec> filter(User u, boolean shared) {
        List<Rec> l = new ArrayList<>();
        for (Rec r : d.visible(u)) if (Data.shared(r) == shared) l.add(r);
        return l;
    }

    Object personal(User u) {
        List<Rec> l = new ArrayList<>();
        for (Rec r : filter(u, false)) if (r.creator == u.id) l.add(r);
        return d.recordMap(l, u);
    }

    Object teamRecords(User u, String id) {
        Team t = teamFor(u, id);
        List<Rec> l = new ArrayList<>();
        for (Rec r : d.recs.values()) if (r.teams.contains(t.id)) l.add(r);
        return d.recordMap(l, u);
    }

    /** Matches title, note, tags, field labels and unmasked field values, ignoring case. */
    Object search(User u, StubServer.Req q) {
        String query = q.param("query"), team = q.param("team");
        need(query != null && !query.isBlank(), "Enter something to search for");
        String w = query.trim().toLowerCase();
        List<Rec> l = new ArrayList<>();
        for (Rec r : d.visible(u)) {
            if (team != null && !r.teams.contains(num(team))) continue;
            StringBuilder s = new StringBuilder(r.description + "\n" + r.note + "\n" + String.join("\n", r.tags));
            for (Field f : r.fields) s.append('\n').append(f.label).append('\n').append(f.mask ? "" : f.value);
            if (s.toString().toLowerCase().contains(w)) l.add(r);
        }
        return d.recordMap(l, u);
    }

    Object record(User u, Map<String, Object> b) {
        Rec r = rec(u, b.get("id"));
        r.views++;
        List<Object> commenters = new ArrayList<>(), members = new ArrayList<>(), teams = new ArrayList<>();
        for (int id : d.audience(r)) if (d.users.containsKey(id)) commenters.add(d.person(d.users.get(id), bit(id == r.creator)));
        for (User x : d.users.values()) members.add(d.person(x, bit(x.id == r.creator)));
        for (Team t : d.teamsOf(u))
            teams.add(Json.obj("id", t.id, "name", t.name, "user_id", t.creator, "userCount", t.members.size(),
                    "is_creator", bit(t.creator == u.id), "members", d.teamMembers(t)));
        return Json.obj("status", "success", "record", d.recJson(r, u), "comments_members", commenters, "members", members,
                "comments", d.comments(r), "teams", teams, "hasPermission", d.canEdit(u, r));
    }

    Set<Integer> teamIds(User u, Object list) {
        Set<Integer> s = new LinkedHashSet<>();
        for (int id : ids(list)) {
            need(d.teams.containsKey(id) && (d.inTeam(u, id) || d.orgAdmin(u)), "You can only share with your own teams");
            s.add(id);
        }
        return s;
    }

    Set<Integer> userIds(Object list, int creator) {
        Set<Integer> s = new LinkedHashSet<>();
        for (int id : ids(list)) {
            need(d.users.containsKey(id), "Unknown user " + id);
            if (id != creator) s.add(id);
        }
        return s;
    }

    static List<String> tags(String text) {
        List<String> l = new ArrayList<>();
        if (text != null) for (String t : text.split(",")) if (!t.isBlank() && !l.contains(t.trim())) l.add(t.trim());
        return l;
    }

    Field field(Map<String, Object> f) { return d.field(str(f.get("label")), str(f.get("value")), str(f.get("type")), flag(f.get("mask"))); }

    /** Tells the people who newly see the record, and (when updated) those who saw it before. */
    void shareNotes(Rec r, User u, Set<Integer> before, boolean updated) {
        for (int id : d.audience(r)) {
            if (id == u.id) continue;
            if (!before.contains(id)) d.note(u.id, id, "record_shared", u.name + " shared " + r.description + " with you", r, null);
            else if (updated) d.note(u.id, id, "record_updated", u.name + " updated " + r.description, r, null);
        }
    }

    Object createRecord(User u, Map<String, Object> b) {
        Rec r = new Rec();
        r.type = num(b.get("type_id"));
        need(d.type(r.type, u) != null, "Unknown record type");
        String title = str(b.get("description"));
        need(title != null && !title.isBlank(), "A title is required");
        r.id = ++d.seq;
        r.creator = u.id;
        r.description = title.trim();
        r.note = b.get("note") == null ? "" : str(b.get("note"));
        String remind = str(b.get("remind_at"));
        if (remind != null && !remind.isBlank()) r.remindAt = remind;
        for (Object f : list(b.get("field"))) r.fields.add(field(map(f)));
        r.tags = tags(str(b.get("tags")));
        r.editors = userIds(b.get("editors"), u.id);
        r.teams = teamIds(u, b.get("teams"));
        if (flag(b.get("favorite"))) r.favs.add(u.id);
        r.createdAt = r.updatedAt = now();
        d.recs.put(r.id, r);
        d.event(r, u.id, "Created the record", null);
        shareNotes(r, u, Set.of(u.id), false);
        Map<String, Object> m = ok("Record successfully added");
        m.put("record_id", r.id);
        return m;
    }

    /**
     * "field" becomes the whole field list (an entry with the "pk" of an existing field keeps that
     * field's id), then "new_fields" are added and "delete_fields" (ids) removed. The details
     * screen always sends "tags" and "remind_at" as "": an empty value leaves them as they are.
     */
    Object updateRecord(User u, Map<String, Object> b) {
        Rec r = rec(u, b.get("record_id"));
        need(d.canEdit(u, r), "You do not have permission to edit this record");
        Set<Integer> before = d.audience(r);
        if (b.containsKey("description")) {
            need(b.get("description") != null && !str(b.get("description")).isBlank(), "A title is required");
            r.description = str(b.get("description")).trim();
        }
        if (b.get("note") != null) r.note = str(b.get("note"));
        String remind = str(b.get("remind_at")), tags = str(b.get("tags"));
        if (remind != null && !remind.isBlank()) r.remindAt = remind;
        if (tags != null && !tags.isBlank()) r.tags = tags(tags);
        if (b.containsKey("editors")) r.editors = userIds(b.get("editors"), r.creator);
        if (b.containsKey("teams")) r.teams = teamIds(u, b.get("teams"));
        if (b.containsKey("favorite")) {
            if (flag(b.get("favorite"))) r.favs.add(u.id);
            else r.favs.remove(u.id);
        }
        if (b.containsKey("field")) {
            Map<Integer, Field> old = new HashMap<>();
            for (Field f : r.fields) old.put(f.id, f);
            List<Field> next = new ArrayList<>();
            for (Object o : list(b.get("field"))) {
                Field f = field(map(o));
                String pk = str(map(o).get("pk"));
                if (pk != null && pk.matches("\\d+") && old.containsKey(Integer.parseInt(pk))) f.id = Integer.parseInt(pk);
                next.add(f);
            }
            r.fields = next;
        }
        for (Object o : list(b.get("new_fields"))) r.fields.add(field(map(o)));
        for (Object o : list(b.get("delete_fields"))) {
            int id = num(o instanceof Map ? (map(o).containsKey("pk") ? map(o).get("pk") : map(o).get("id")) : o);
            r.fields.removeIf(f -> f.id == id);
        }
        r.updatedAt = now();
        d.event(r, u.id, "Updated the record", null);
        shareNotes(r, u, before, true);
        return ok("Record updated successfully");
    }

    Object deleteRecord(User u, Map<String, Object> b) {
        Rec r = rec(u, b.get("record_id"));
        need(d.canDelete(u, r), "Only the record's creator or an organization admin can delete it");
        d.recs.remove(r.id);
        for (Att a : r.files) {
            d.atts.remove(a.id);
            dropUpload(a.file);
        }
        for (int id : d.audience(r)) if (id != u.id) d.note(u.id, id, "record_deleted", u.name + " deleted " + r.description, r, null);
        return ok("Record deleted successfully");
    }

    Object share(User u, Map<String, Object> b) {
        Map<String, Object> add = map(b.get("add"));
        List<Rec> rs = new ArrayList<>();
        for (int id : ids(add.get("record_ids"))) {
            Rec r = rec(u, id);
            need(d.canEdit(u, r), "You do not have permission to share " + r.description);
            rs.add(r);
        }
        Set<Integer> teams = teamIds(u, add.get("teams"));
        for (Rec r : rs) {
            Set<Integer> before = d.audience(r);
            r.teams.addAll(teams);
            r.editors.addAll(userIds(add.get("editors"), r.creator));
            r.updatedAt = now();
            d.event(r, u.id, "Shared the record", null);
            shareNotes(r, u, before, false);
        }
        return ok("Records shared successfully");
    }

    Object activity(User u, String id) {
        Rec r = rec(u, id);
        List<Object> l = new ArrayList<>();
        for (Data.Event e : r.events) {
            Object pic = d.pic(d.users.get(e.user));
            String image = pic == null ? "" : str(map(((List<?>) pic).get(0)).get("size_200"));
            l.add(Json.obj("description", e.text, "created_at", e.at, "name", d.nameOf(e.user), "image", image));
        }
        return Json.obj("status", "success", "response", l);
    }

    /** Deletes a file this server stored (never a seed file). */
    void dropUpload(File f) {
        if (f != null && d.uploads.equals(f.getParentFile())) f.delete();
    }

    static String safe(String name) { return name == null ? "file" : name.replaceAll("[^A-Za-z0-9._-]", "_"); }

    Object attachment(User u, StubServer.Req q) throws Exception {
        Rec r = rec(u, q.text("record_id"));
        need(d.canEdit(u, r), "You do not have permission to edit this record");
        String id = q.text("attachment_id");
        Att a = null;
        if (id != null) {
            for (Att x : r.files) if (String.valueOf(x.id).equals(id.trim())) a = x;
            need(a != null, "Attachment not found");
        }
        if ("true".equals(q.text("delete"))) {
            need(a != null, "Attachment not found");
            r.files.remove(a);
            d.atts.remove(a.id);
            dropUpload(a.file);
            touch(r, u, "attachment", "Removed attachment " + a.name, u.name + " removed attachment " + a.name + " from " + r.description);
            return ok("Attachment deleted successfully");
        }
        StubServer.Part f = q.parts.get("file");
        need(f != null && f.filename != null, "No file was uploaded");
        boolean replace = a != null;
        if (a == null) {
            a = new Att();
            a.id = ++d.seq;
            r.files.add(a);
            d.atts.put(a.id, a);
        } else dropUpload(a.file);
        a.name = f.filename;
        a.type = f.type == null ? "application/octet-stream" : f.type;
        a.file = new File(d.uploads, "att-" + a.id + "-" + safe(f.filename));
        Files.write(a.file.toPath(), f.data);
        touch(r, u, "attachment", "Attached " + a.name, u.name + " attached " + a.name + " to " + r.description);
        return ok(replace ? "Attachment updated successfully" : "Attachment created successfully");
    }

    /** Sent without the token header, so a missing file is a 404, never a 200 that would be saved as the file. */
    Object download(User u, String id) throws Exception {
        Att a = d.atts.get(id.matches("\\d+") ? Integer.parseInt(id) : -1);
        Rec owner = null;
        if (a != null) for (Rec r : d.recs.values()) if (r.files.contains(a) && d.sees(u, r)) owner = r;
        if (owner == null || !a.file.isFile()) return new StubServer.Raw(404, "application/json; charset=utf-8", Json.write(err("File not found")).getBytes(StandardCharsets.UTF_8), null);
        return new StubServer.Raw(200, a.type, Files.readAllBytes(a.file.toPath()), "attachment; filename=\"" + a.name + "\"");
    }

    Object icon(User u, StubServer.Req q) throws Exception {
        Rec r = rec(u, q.text("record_id"));
        need(d.canEdit(u, r), "You do not have permission to edit this record");
        StubServer.Part p = q.parts.get("image");
        need(p != null && p.data.length > 0, "No icon was sent");
        if (p.filename == null) r.image = p.text().trim();
        else {
            r.image = "icon-" + r.id + "-" + (++d.seq) + "-" + safe(p.filename);
            Files.write(new File(d.uploads, r.image).toPath(), p.data);
        }
        r.cdnIcon = false;
        touch(r, u, "record_icon", "Changed the icon", u.name + " changed the icon of " + r.description);
        return ok("Icon updated successfully");
    }

    // ---- record types ----

    Object types(User u) {
        List<Object> l = new ArrayList<>();
        for (Type t : d.types.values())
            if (d.type(t.id, u) != null)
                l.add(Json.obj("id", t.id, "name", t.name, "user_id", t.owner, "organization_id", t.shared ? d.orgId : null,
                        "shared", bit(t.shared), "template", t.template));
        return Json.obj("status", "success", "response", l);
    }

    Type ownType(User u, int id) {
        Type t = d.type(id, u);
        need(t != null, "Record type not found");
        need(t.owner != null, "Built-in types cannot be changed");
        need(t.owner == u.id || (t.shared && d.orgAdmin(u)), "Only the type's creator can change it");
        return t;
    }

    Object saveType(User u, Map<String, Object> b, Integer id) {
        String name = str(b.get("name"));
        need(name != null && !name.isBlank(), "Type name is required");
        Type t = id == null ? new Type() : ownType(u, id);
        List<Map<String, Object>> fields = new ArrayList<>();
        for (Object o : list(b.get("fields"))) fields.add(map(o));
        fields.sort((x, y) -> Integer.compare(x.get("index") == null ? 0 : num(x.get("index")), y.get("index") == null ? 0 : num(y.get("index"))));
        t.template = new ArrayList<>();
        for (Map<String, Object> f : fields) t.template.add(Json.obj("label", str(f.get("label")), "type", str(f.get("type"))));
        t.name = name.trim();
        t.shared = flag(b.get("shared"));
        if (id == null) {
            t.id = ++d.seq;
            t.owner = u.id;
            d.types.put(t.id, t);
            Map<String, Object> m = ok("Type created successfully");
            m.put("type_id", t.id);
            return m;
        }
        return ok("Type updated successfully");
    }

    Object deleteType(User u, int id) {
        Type t = ownType(u, id);
        d.types.remove(t.id);
        return ok("Type deleted successfully");
    }

    // ---- notifications, comments, links, favourites ----

    Object notifications(User u) {
        List<Object> l = new ArrayList<>();
        for (int i = d.notes.size() - 1; i >= 0; i--) if (d.notes.get(i).to == u.id) l.add(d.noteJson(d.notes.get(i)));
        return Json.obj("status", "success", "response", l);
    }

    Object comment(User u, Map<String, Object> b) {
        Rec r = rec(u, b.get("record_id"));
        String text = str(b.get("comment"));
        need(text != null && !text.isBlank(), "The comment is empty");
        Comment c = new Comment();
        c.parent = b.get("reply_to") == null ? 0 : num(b.get("reply_to"));
        boolean found = c.parent == 0;
        for (Comment x : r.comments) found |= x.id == c.parent;
        need(found, "The comment you replied to no longer exists");
        c.id = ++d.seq;
        c.user = u.id;
        c.text = text.trim();
        c.at = now();
        r.comments.add(c);
        d.event(r, u.id, "Commented on the record", null);
        Set<Integer> told = new LinkedHashSet<>(Set.of(u.id));
        for (int id : ids(b.get("notify_to")))
            if (d.users.containsKey(id) && d.sees(d.users.get(id), r) && told.add(id))
                d.note(u.id, id, "comment_mention", u.name + " mentioned you in a comment on " + r.description, r, null);
        for (int t : ids(b.get("tagged_teams")))
            if (d.teams.containsKey(t))
                for (int id : d.teams.get(t).members.keySet())
                    if (d.users.containsKey(id) && d.sees(d.users.get(id), r) && told.add(id))
                        d.note(u.id, id, "comment_team", u.name + " tagged team " + d.teams.get(t).name + " in a comment on " + r.description, r, t);
        for (int id : d.audience(r))
            if (told.add(id)) d.note(u.id, id, "comment", u.name + " commented on " + r.description, r, null);
        Map<String, Object> m = ok("Comment added successfully");
        m.put("comments", d.comments(r));
        return m;
    }

    Object oneTimeLink(User u, Map<String, Object> b) {
        Rec r = rec(u, b.get("record_id"));
        Link l = new Link();
        l.token = Data.token(16);
        l.rec = r.id;
        l.user = u.id;
        d.links.put(l.token, l);
        String url = d.base + "onetime/" + l.token;
        List<String> emails = new ArrayList<>();
        for (Object e : list(b.get("email"))) if (e != null && !str(e).isBlank()) emails.add(str(e).trim());
        for (String e : emails) StubServer.log("ONE-TIME LINK to " + r.description + " mailed to " + e + ": " + url);
        if (emails.isEmpty()) StubServer.log("ONE-TIME LINK to " + r.description + ": " + url);
        String sent = emails.isEmpty() ? "" : " for " + String.join(", ", emails);
        touch(r, u, "onetime", "Created a one-time link" + sent, u.name + " created a one-time link to " + r.description + sent);
        Map<String, Object> m = ok(emails.isEmpty() ? "One-time link created" : "One-time link sent");
        m.put("link", url);
        return m;
    }

    /** GET /onetime/TOKEN: the record's fields, once. */
    Object openLink(String token) {
        Link l = d.links.get(token);
        Rec r = l == null ? null : d.recs.get(l.rec);
        if (r == null || l.used) return new StubServer.Raw(410, "application/json; charset=utf-8", Json.write(err("This link has expired")).getBytes(StandardCharsets.UTF_8), null);
        l.used = true;
        List<Object> fields = new ArrayList<>();
        for (Field f : r.fields) fields.add(Json.obj("label", f.label, "value", f.value));
        d.note(l.user, l.user, "onetime_opened", "Your one-time link to " + r.description + " was opened", r, null);
        StubServer.log("ONE-TIME LINK opened for " + r.description);
        return Json.obj("status", "success", "record", Json.obj("description", r.description, "note", r.note, "fields", fields));
    }

    Object favorite(User u, Map<String, Object> b, boolean add) {
        Rec r = rec(u, b.get("record_id"));
        if (add) r.favs.add(u.id);
        else r.favs.remove(u.id);
        return ok(add ? "Record added to favorites successfully" : "Record removed from favorites successfully");
    }

    // ---- profile and import ----

    Object profile(User u) {
        Map<String, Object> m = d.userJson(u);
        Object pic = d.pic(u);
        m.put("images", pic == null ? List.of() : pic);
        return Json.obj("status", "success", "response", m);
    }

    Object setPicture(User u, StubServer.Req q) throws Exception {
        need(String.valueOf(u.id).equals(q.text("user_id") == null ? "" : q.text("user_id").trim()), "You can only change your own picture");
        StubServer.Part p = q.parts.get("image");
        need(p != null && p.data.length > 0, "No picture was sent");
        if (u.picture != null) dropUpload(new File(d.uploads, u.picture));
        u.picture = "profile-" + u.id + "-" + (++d.seq) + "-" + safe(p.filename == null ? "picture.png" : p.filename);
        Files.write(new File(d.uploads, u.picture).toPath(), p.data);
        return ok("User profile has been updated");
    }

    Object clearPicture(User u, Map<String, Object> b) {
        need(flag(b.get("confirm")), "Please confirm");
        if (u.picture != null) dropUpload(new File(d.uploads, u.picture));
        u.picture = null;
        return ok("User profile has been updated");
    }

    /** Copies an old-vault account's records (old-vault.json beside the seed) into the user's personal records, once per account. */
    Object importOldVault(User u, Map<String, Object> b) throws Exception {
        String email = str(b.get("splashid_email")), password = str(b.get("splashid_pwd"));
        Map<String, Object> vault = map(Json.parse(Files.readString(new File(d.seedDir, "old-vault.json").toPath(), StandardCharsets.UTF_8)));
        Map<String, Object> account = null;
        for (Object o : list(vault.get("accounts"))) if (email != null && str(map(o).get("email")).equalsIgnoreCase(email.trim())) account = map(o);
        need(account != null && str(account.get("password")).equals(password), "The old vault email or password is incorrect");
        String key = str(account.get("email")).toLowerCase();
        need(!u.imported.contains(key), "Records from this account were already imported");
        int count = 0;
        for (Object o : list(account.get("records"))) {
            Map<String, Object> m = map(o);
            Rec r = new Rec();
            r.id = ++d.seq;
            r.creator = u.id;
            r.type = 0;
            for (Type t : d.types.values())
                if (d.type(t.id, u) != null && (r.type == 0 && t.owner == null || t.name.equalsIgnoreCase(str(m.get("type"))))) r.type = t.id;
            r.description = str(m.get("description"));
            r.note = m.get("note") == null ? "" : str(m.get("note"));
            for (Object f : list(m.get("fields"))) r.fields.add(field(map(f)));
            for (Object t : list(m.get("tags"))) r.tags.add(str(t));
            r.createdAt = r.updatedAt = now();
            d.event(r, u.id, "Imported from the old vault", null);
            d.recs.put(r.id, r);
            count++;
        }
        u.imported.add(key);
        StubServer.log("IMPORTED " + count + " old-vault records of " + key + " for " + u.email);
        return ok("Records imported successfully");
    }
}
