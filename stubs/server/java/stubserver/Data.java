// Stand-in for the app's web service, for development and tests: the state it keeps in memory,
// loaded from the seed file at start, the access rules, and the JSON shapes the app's parser reads.
package stubserver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class Data {
    static final String NO_DATE = "0000-00-00 00:00:00";
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final SecureRandom RANDOM = new SecureRandom();

    static final class User {
        int id;
        String email, password, name, first, last, role, phone, google, googleToken, secretKey, picture, lastLogin, createdAt;
        boolean sms, googleLinked;
        List<String> oldPasswords = new ArrayList<>();
        Set<String> trusted = new LinkedHashSet<>(), imported = new LinkedHashSet<>();
    }

    static final class Team {
        int id, creator;
        String name, createdAt, updatedAt;
        Map<Integer, Boolean> members = new LinkedHashMap<>(); // user id -> team admin
    }

    static final class Type {
        int id;
        Integer owner; // null for the built-in types
        boolean shared;
        String name;
        List<Object> template = new ArrayList<>(); // [{label,type}]
    }

    static final class Field { int id; String label, value, type; boolean mask; }
    static final class Att { int id; String name, type; File file; }
    static final class Comment { int id, user, parent; String text, at; }
    static final class Event { int user; String text, at; }

    static final class Rec {
        int id, creator, type, views;
        String description = "", note = "", image = "", remindAt = NO_DATE, createdAt, updatedAt;
        boolean cdnIcon;
        List<Field> fields = new ArrayList<>();
        List<String> tags = new ArrayList<>();
        Set<Integer> teams = new LinkedHashSet<>(), editors = new LinkedHashSet<>(), favs = new LinkedHashSet<>();
        List<Att> files = new ArrayList<>();
        List<Comment> comments = new ArrayList<>();
        List<Event> events = new ArrayList<>();
    }

    static final class Note {
        int id, actor, to;
        Integer team, rec;
        String key, message, recName, teamName, at;
        boolean read;
    }

    static final class Invite { int id; String email; boolean admin; Map<Integer, Boolean> teams = new LinkedHashMap<>(); }
    static final class Link { String token; int rec, user; boolean used; }

    Map<String, Object> org;
    int orgId;
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<Integer, Team> teams = new LinkedHashMap<>();
    final Map<Integer, Type> types = new LinkedHashMap<>();
    final Map<Integer, Rec> recs = new LinkedHashMap<>();
    final List<Note> notes = new ArrayList<>();
    final List<Invite> invites = new ArrayList<>();
    final Map<String, Link> links = new LinkedHashMap<>();
    final Map<Integer, Att> atts = new LinkedHashMap<>();
    final File seedDir, uploads;
    int seq = 1000;
    /** Root URL the current request came in on, e.g. https://127.0.0.1:8443/ (for picture links). */
    String base = "https://127.0.0.1/";

    Data(File seedDir, File uploads) throws Exception {
        this.seedDir = seedDir;
        this.uploads = uploads;
        Map<String, Object> seed = map(Json.parse(Files.readString(new File(seedDir, "seed.json").toPath(), StandardCharsets.UTF_8)));
        org = map(seed.get("organization"));
        orgId = num(org.get("id"));
        for (Object o : list(seed.get("users"))) {
            Map<String, Object> m = map(o);
            User u = new User();
            u.id = num(m.get("id"));
            u.email = str(m.get("email"));
            u.password = str(m.get("password"));
            u.first = str(m.get("first_name"));
            u.last = str(m.get("last_name"));
            u.name = u.first + " " + u.last;
            u.role = str(m.get("role"));
            u.phone = str(m.get("phone"));
            u.sms = "sms".equals(m.get("two_factor"));
            u.google = str(m.get("google"));
            u.googleToken = "gtok-" + token(12);
            u.secretKey = "sk-" + token(12);
            u.createdAt = u.lastLogin = str(m.get("created_at"));
            users.put(u.id, u);
        }
        for (Object o : list(seed.get("teams"))) {
            Map<String, Object> m = map(o);
            Team t = new Team();
            t.id = num(m.get("id"));
            t.name = str(m.get("name"));
            t.creator = num(m.get("creator"));
            t.createdAt = t.updatedAt = str(m.get("created_at"));
            for (Object x : list(m.get("members"))) t.members.put(num(map(x).get("user")), flag(map(x).get("admin")));
            teams.put(t.id, t);
        }
        for (Object o : list(seed.get("types"))) {
            Map<String, Object> m = map(o);
            Type t = new Type();
            t.id = num(m.get("id"));
            t.name = str(m.get("name"));
            t.owner = m.get("owner") == null ? null : num(m.get("owner"));
            t.shared = flag(m.get("shared"));
            t.template = list(m.get("template"));
            types.put(t.id, t);
        }
        for (Object o : list(seed.get("records"))) {
            Map<String, Object> m = map(o);
            Rec r = new Rec();
            r.id = num(m.get("id"));
            r.creator = num(m.get("creator"));
            r.type = num(m.get("type"));
            r.description = str(m.get("description"));
            r.note = m.get("note") == null ? "" : str(m.get("note"));
            if (m.get("remind_at") != null) r.remindAt = str(m.get("remind_at"));
            r.createdAt = r.updatedAt = str(m.get("created_at"));
            for (Object x : list(m.get("fields"))) {
                Map<String, Object> f = map(x);
                r.fields.add(field(str(f.get("label")), str(f.get("value")), str(f.get("type")), false));
            }
            for (Object x : list(m.get("tags"))) r.tags.add(str(x));
            for (Object x : list(m.get("teams"))) r.teams.add(num(x));
            for (Object x : list(m.get("editors"))) r.editors.add(num(x));
            for (Object x : list(m.get("favorites"))) r.favs.add(num(x));
            for (Object x : list(m.get("files"))) {
                Map<String, Object> f = map(x);
                Att a = new Att();
                a.id = num(f.get("id"));
                a.name = str(f.get("name"));
                a.type = str(f.get("type"));
                a.file = new File(new File(seedDir, "files"), a.name);
                r.files.add(a);
                atts.put(a.id, a);
            }
            for (Object x : list(m.get("comments"))) {
                Map<String, Object> f = map(x);
                Comment c = new Comment();
                c.id = num(f.get("id"));
                c.user = num(f.get("user"));
                c.parent = f.get("parent") == null ? 0 : num(f.get("parent"));
                c.text = str(f.get("text"));
                c.at = str(f.get("at"));
                r.comments.add(c);
            }
            event(r, r.creator, "Created the record", r.createdAt);
            recs.put(r.id, r);
        }
        for (Object o : list(seed.get("invites"))) {
            Map<String, Object> m = map(o);
            Invite v = new Invite();
            v.id = num(m.get("id"));
            v.email = str(m.get("email"));
            v.admin = flag(m.get("admin"));
            for (Object x : list(m.get("teams"))) v.teams.put(num(map(x).get("id")), flag(map(x).get("admin")));
            invites.add(v);
        }
        for (Object o : list(seed.get("notifications"))) {
            Map<String, Object> m = map(o);
            Integer rec = m.get("record") == null ? null : num(m.get("record"));
            Integer team = m.get("team") == null ? null : num(m.get("team"));
            Note n = note(num(m.get("actor")), num(m.get("to")), str(m.get("key")), str(m.get("message")), rec == null ? null : recs.get(rec), team);
            n.id = num(m.get("id"));
            n.at = str(m.get("at"));
            n.read = flag(m.get("read"));
        }
    }

    // ---- small helpers ----

    static String now() { return LocalDateTime.now().format(TIME); }

    static String token(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        if (o instanceof Map) return (Map<String, Object>) o;
        throw new Fail("Expected an object");
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) { return o instanceof List ? (List<Object>) o : new ArrayList<>(); }

    static String str(Object o) {
        if (o instanceof Double && (Double) o == Math.rint((Double) o)) return String.valueOf(((Double) o).longValue());
        return o == null ? null : String.valueOf(o);
    }

    static int num(Object o) {
        if (o instanceof Number) return ((Number) o).intValue();
        try {
            return Integer.parseInt(String.valueOf(o).trim());
        } catch (NumberFormatException e) {
            throw new Fail("Invalid id: " + o);
        }
    }

    static boolean flag(Object o) {
        if (o instanceof Boolean) return (Boolean) o;
        if (o instanceof Number) return ((Number) o).intValue() != 0;
        return o != null && (o.equals("1") || o.toString().equalsIgnoreCase("true"));
    }

    /** Ids sent as numbers, numeric text, or objects with an "id". */
    static List<Integer> ids(Object o) {
        List<Integer> l = new ArrayList<>();
        for (Object x : list(o)) l.add(num(x instanceof Map ? map(x).get("id") : x));
        return l;
    }

    static int bit(boolean b) { return b ? 1 : 0; }

    Field field(String label, String value, String type, boolean mask) {
        Field f = new Field();
        f.id = ++seq;
        f.label = label == null ? "" : label;
        f.value = value == null ? "" : value;
        if (type == null || type.isEmpty() || type.equals("null")) type = mask ? "password" : "text";
        f.type = type;
        f.mask = mask || type.equalsIgnoreCase("password") || type.equalsIgnoreCase("secret");
        return f;
    }

    void event(Rec r, int user, String text, String at) {
        Event e = new Event();
        e.user = user;
        e.text = text;
        e.at = at == null ? now() : at;
        r.events.add(0, e);
    }

    Note note(int actor, int to, String key, String message, Rec r, Integer team) {
        Note n = new Note();
        n.id = ++seq;
        n.actor = actor;
        n.to = to;
        n.key = key;
        n.message = message;
        n.rec = r == null ? null : r.id;
        n.recName = r == null ? null : r.description;
        n.team = team;
        n.teamName = team == null || teams.get(team) == null ? null : teams.get(team).name;
        n.at = now();
        notes.add(n);
        return n;
    }

    // ---- access rules ----

    boolean orgAdmin(User u) { return u.role.equals("owner") || u.role.equals("admin"); }
    boolean inTeam(User u, int team) { return teams.containsKey(team) && teams.get(team).members.containsKey(u.id); }
    boolean teamAdmin(User u, int team) { return orgAdmin(u) || (inTeam(u, team) && teams.get(team).members.get(u.id)); }
    static boolean shared(Rec r) { return !r.teams.isEmpty() || !r.editors.isEmpty(); }

    boolean sees(User u, Rec r) {
        if (r.creator == u.id || r.editors.contains(u.id) || (orgAdmin(u) && shared(r))) return true;
        for (int t : r.teams) if (inTeam(u, t)) return true;
        return false;
    }

    boolean canEdit(User u, Rec r) {
        if (r.creator == u.id || r.editors.contains(u.id) || (orgAdmin(u) && shared(r))) return true;
        for (int t : r.teams) if (inTeam(u, t) && teams.get(t).members.get(u.id)) return true;
        return false;
    }

    boolean canDelete(User u, Rec r) { return r.creator == u.id || (orgAdmin(u) && shared(r)); }

    /** Everyone who sees the record through its creator, editors and teams. */
    Set<Integer> audience(Rec r) {
        Set<Integer> s = new LinkedHashSet<>();
        s.add(r.creator);
        s.addAll(r.editors);
        for (int t : r.teams) if (teams.containsKey(t)) s.addAll(teams.get(t).members.keySet());
        return s;
    }

    List<Rec> visible(User u) {
        List<Rec> l = new ArrayList<>();
        for (Rec r : recs.values()) if (sees(u, r)) l.add(r);
        return l;
    }

    /** Teams a user works with: all of them for organization admins, else the user's own. */
    List<Team> teamsOf(User u) {
        List<Team> l = new ArrayList<>();
        for (Team t : teams.values()) if (orgAdmin(u) || t.members.containsKey(u.id)) l.add(t);
        return l;
    }

    Type type(int id, User u) {
        Type t = types.get(id);
        return t != null && (t.owner == null || t.owner == u.id || t.shared) ? t : null;
    }

    // ---- JSON views ----

    /** An image list: JSON null, or [{"size_200": url}]. */
    Object pic(User u) { return u == null || u.picture == null ? null : List.of(Json.obj("size_200", base + "upload/images/profile/" + u.picture)); }

    String nameOf(int user) { return users.containsKey(user) ? users.get(user).name : "Former member"; }

    Map<String, Object> person(User u, Object creator) {
        return Json.obj("id", u.id, "name", u.name, "email", u.email, "is_creator", creator, "image", pic(u));
    }

    Map<String, Object> member(User u, Team t) {
        boolean admin = t == null ? orgAdmin(u) : t.members.getOrDefault(u.id, false);
        int creator = t == null ? bit(u.role.equals("owner")) : bit(t.creator == u.id);
        return Json.obj("id", u.id, "team_id", t == null ? null : t.id, "user_id", u.id, "is_creator", creator,
                "is_admin", bit(admin), "created_at", u.createdAt, "name", u.name, "email", u.email);
    }

    List<Object> teamMembers(Team t) {
        List<Object> l = new ArrayList<>();
        for (int id : t.members.keySet()) if (users.containsKey(id)) l.add(person(users.get(id), bit(t.creator == id)));
        return l;
    }

    int teamRecordCount(Team t) {
        int n = 0;
        for (Rec r : recs.values()) if (r.teams.contains(t.id)) n++;
        return n;
    }

    Map<String, Object> selectedOrganization(User u) {
        int count = 0;
        for (Rec r : recs.values()) if (shared(r)) count++;
        return Json.obj("id", orgId, "name", org.get("name"), "userCount", String.valueOf(users.size()),
                "recordCount", String.valueOf(count), "isCreator", u.role.equals("owner") ? "1" : "0", "key", org.get("key"));
    }

    List<Object> userTeams(User u) {
        List<Object> l = new ArrayList<>();
        for (Team t : teams.values())
            if (t.members.containsKey(u.id))
                l.add(Json.obj("id", t.id, "name", t.name, "user_id", t.creator, "is_creator", bit(t.creator == u.id),
                        "userCount", t.members.size(), "recordCount", teamRecordCount(t)));
        return l;
    }

    /** The signed-in user as login, two-factor and Google sign-in return it under "user". */
    Map<String, Object> userJson(User u) {
        return Json.obj("id", u.id, "email", u.email, "name", u.name, "first_name", u.first, "last_name", u.last,
                "google_apps", bit(u.google != null), "secretKey", u.secretKey, "last_login", u.lastLogin,
                "multiFactorForced", false, "multiFactorType", u.sms ? "1" : "0",
                "selectedOrganization", selectedOrganization(u), "teams", userTeams(u));
    }

    Map<String, Object> recJson(Rec r, User u) {
        Map<String, Object> m = new LinkedHashMap<>();
        String folder = shared(r) ? "organization/" + orgId : "user";
        m.put("id", r.id);
        m.put("user_id", r.creator);
        m.put("organization_id", shared(r) ? orgId : null);
        m.put("type_id", r.type);
        // a record without an icon has JSON null here, which the app reads as "null"
        m.put("image", r.image.isEmpty() ? null : r.image);
        m.put("image_url", r.image.isEmpty() ? null : r.image.startsWith("http") ? r.image : base + "upload/images/" + folder + "/" + r.image);
        m.put("cdnIcon", bit(r.cdnIcon));
        m.put("description", r.description);
        m.put("note", r.note);
        m.put("view_count", r.views);
        m.put("is_favorite", bit(r.favs.contains(u.id)));
        m.put("has_attachment", bit(!r.files.isEmpty()));
        m.put("hasPermission", bit(canEdit(u, r)));
        m.put("remind_at", r.remindAt);
        m.put("created_at", r.createdAt);
        m.put("updated_at", r.updatedAt);
        User c = users.get(r.creator);
        m.put("creator", Json.obj("id", r.creator, "name", nameOf(r.creator), "image", pic(c)));
        if (types.containsKey(r.type)) m.put("type", Json.obj("id", r.type, "name", types.get(r.type).name));
        List<Object> details = new ArrayList<>(), flds = new ArrayList<>();
        for (Field f : r.fields) {
            details.add(Json.obj("id", f.id, "record_id", r.id, "label", f.label, "value", f.value, "is_mask", bit(f.mask), "type", f.type));
            flds.add(Json.obj("type", f.type, "label", f.label, "value", f.value));
        }
        m.put("details", details);
        m.put("flds", flds);
        List<Object> perms = new ArrayList<>();
        Set<Integer> editors = new LinkedHashSet<>();
        editors.add(r.creator);
        editors.addAll(r.editors);
        for (int id : editors) {
            User e = users.get(id);
            if (e == null) continue;
            perms.add(Json.obj("id", id, "record_id", r.id, "user_id", id, "email", e.email, "image", pic(e), "name", e.name,
                    "permission", Json.obj("canEdit", true, "canDelete", id == r.creator)));
        }
        m.put("permissions", perms);
        List<Object> ts = new ArrayList<>();
        for (int id : r.teams) {
            Team t = teams.get(id);
            if (t != null) ts.add(Json.obj("id", id, "record_id", r.id, "team_id", id, "name", t.name, "members", teamMembers(t)));
        }
        m.put("teams", ts);
        List<Object> tags = new ArrayList<>();
        for (int i = 0; i < r.tags.size(); i++) tags.add(Json.obj("id", r.id * 100 + i + 1, "record_id", r.id, "tag", r.tags.get(i)));
        m.put("tags", tags);
        List<Object> files = new ArrayList<>();
        for (Att a : r.files) files.add(Json.obj("id", a.id, "record_id", r.id, "name", a.name, "type", a.type, "size", a.file.length()));
        m.put("files", files);
        return m;
    }

    /** The record-list shape: {"records": {letter: [record...]}}, grouped by the first letter of the title. */
    Map<String, Object> recordMap(List<Rec> rs, User u) {
        rs.sort(Comparator.comparing((Rec r) -> r.description.toLowerCase()));
        TreeMap<String, List<Object>> groups = new TreeMap<>();
        for (Rec r : rs) {
            char c = r.description.isEmpty() ? '#' : Character.toUpperCase(r.description.charAt(0));
            String key = (c >= 'A' && c <= 'Z') ? String.valueOf(c) : "#";
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(recJson(r, u));
        }
        return Json.obj("status", "success", "records", groups);
    }

    List<Object> comments(Rec r) {
        List<Object> l = new ArrayList<>();
        for (Comment c : r.comments)
            l.add(Json.obj("id", c.id, "user_id", c.user, "record_id", r.id, "organization_id", orgId, "parent_id", c.parent,
                    "comment", c.text, "created_at", c.at, "user_name", nameOf(c.user), "user_image", pic(users.get(c.user))));
        return l;
    }

    /** The message leaves out its leading actor, whom the app shows in bold before it. */
    Map<String, Object> noteJson(Note n) {
        return Json.obj("id", n.id, "user_id", n.actor, "notify_to", n.to, "team_id", n.team, "record_id", n.rec, "key", n.key,
                "message", n.message.startsWith(nameOf(n.actor) + " ") ? n.message.substring(nameOf(n.actor).length() + 1) : n.message, "readed", bit(n.read), "created_at", n.at, "creator", nameOf(n.actor),
                "profile", pic(users.get(n.actor)), "team_name", n.teamName, "record", n.recName, "timeElapsed", elapsed(n.at));
    }

    static String elapsed(String at) {
        long s;
        try {
            s = Duration.between(LocalDateTime.parse(at, TIME), LocalDateTime.now()).getSeconds();
        } catch (Exception e) {
            return "";
        }
        if (s < 60) return "just now";
        if (s < 3600) return (s / 60) + " minutes ago";
        if (s < 86400) return (s / 3600) + " hours ago";
        return (s / 86400) + " days ago";
    }
}
