package com.brasavel.standin;

/*
 * Stand-in for the app's own backend (the server that keeps members and commands the watches;
 * ApiEnum/SWHttpApi talk to it through BaseApi), which cannot be had here. A plain HTTP server on
 * 127.0.0.1 answering every path in ApiEnum that resolves against App.REAL_API_HOST with the app's
 * envelope {"code":"1","message":...,"object":...}, the object shaped as the path's TypeToken
 * expects. GET parameters come from the query string, POST parameters from a form or multipart body.
 *
 * It keeps what it is sent in memory, in one table of rows per resource: a registered member can log
 * in, a watch bound by a member is listed for that member, what is saved (safe zones, alarms, family
 * numbers, Wi-Fi, volume schedules, chat messages, ...) is listed afterwards, an update changes it and
 * a delete removes it. A check code it sends (common/msg.json, common/email.json) is the one it then
 * accepts. Where the app branches on a code it answers that code in the same situation (see the
 * constants below); other refusals answer FAILED with a message.
 *
 * Nothing is canned. What the watch itself would bring (the watch, its chat messages, SMS inbox,
 * positions, photos, alerts, friends) is put in by the caller: addWatch(...) and insert(table, row).
 * 40102 (token invalid) is answered only while setTokenInvalid(true) is on.
 *
 * It also answers reverse geocoding as Google's geocoder does (maps/api/geocode/json?latlng=lat,lng,
 * where App.GEOCODE_HOST points): {"results":[{"formatted_address":...}],"status":...}, with the
 * address of the nearest place put in by the caller (insert("place", {latitude, longitude, address})).
 */

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class BackendStandIn {

    public static final String OK = "1";
    /** monitor/is_admin.json: the watch has no admin yet. */
    public static final String NO_ADMIN = "0";
    /** member/regist.json, common/msg.json type 0: the login id is taken. */
    public static final String REGISTERED = "20001";
    /** member/upass.json, common/msg.json type 1, monitor/invitation.json, login: no member with that id. */
    public static final String NO_MEMBER = "20002";
    /** monitor/apply.json, monitor/invitation.json, holder/bind2.json: already following or applied. */
    public static final String APPLIED = "30002";
    public static final String TOKEN_INVALID = "40102";
    /** holderSchedule/volume/add|update: the time overlaps another schedule on a shared day. */
    public static final String VOLUME_CLASH = "40104";
    /** video/notifyJoinChannel: video calls are forbidden on the watch (holderSet itemFlag 8). */
    public static final String CALL_REFUSED = "40107";
    /** video calls: the watch is inside its class-time window (holderSchedule/setClassTime). */
    public static final String CLASS_MODE = "40405";
    /** video calls: the watch is offline (setWatchOnline). */
    public static final String OFFLINE = "40406";
    /** holderAlbum/day/upvote: the day was already liked by this member. */
    public static final String LIKED = "40602";
    /** Any other refusal (wrong password or code, unknown watch or row, ...); the message says which. */
    public static final String FAILED = "9999";

    /** One request as received, for tests to read. */
    public static final class Received {
        public final String method;
        public final String path;
        public final Map<String, String> params;

        Received(String method, String path, Map<String, String> params) {
            this.method = method;
            this.path = path;
            this.params = params;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + params;
        }
    }

    private interface Route {
        Object handle(Map<String, String> p);
    }

    private static final class Fail extends RuntimeException {
        final String code;

        Fail(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** The id field of each table's rows. */
    private static final Map<String, String> ID = new HashMap<>();

    static {
        String[] ids = {"member", "memberId", "holder", "holderId", "monitor", "id", "barrier", "barrierId",
                "alarm", "alarmId", "wifi", "wifiId", "volume", "id", "familyNumber", "familyNumberId",
                "watchFriend", "imFriendID", "chat", "messageId", "sms", "messageId", "logMessage", "messageId",
                "sysMessage", "messageId", "notification", "notifyId", "record", "recordId", "albumFile", "fileId",
                "paipai", "paipaiId", "position", "id", "sport", "id", "content", "id"};
        for (int i = 0; i < ids.length; i += 2) {
            ID.put(ids[i], ids[i + 1]);
        }
    }

    /** Paths that need no signed-in member, so they never answer 40102. */
    private static final Set<String> OPEN = new HashSet<>(Arrays.asList("oauth2/createUserAndToken",
            "member/regist.json", "common/msg.json", "common/email.json", "member/upass.json",
            "maps/api/geocode/json"));

    /** holderSet/update itemFlag -> HolderSetting field. */
    private static final String[] ITEMS = {"answer", "callLocation", "electricProtect", "powerOffLocation",
            "refusePhone", "deviceOffAlarm", "allowSetLang", "prohibitShutdown", "forbidVideoCall"};

    private final HttpServer server;
    private final Gson gson = new Gson();
    private final Map<String, Route> routes = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> tables = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Set<String> offline = new HashSet<>();
    private final List<Received> received = new CopyOnWriteArrayList<>();
    private final Random random = new Random();
    private long nextId = 1;
    private volatile boolean tokenInvalid;
    private Map<String, Object> update;

    private BackendStandIn(int port) throws IOException {
        routes();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-standin");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    // ---------------------------------------------------------------- Java API

    /** Starts the backend on 127.0.0.1:port (0 = a free port). */
    public static BackendStandIn start(int port) throws IOException {
        return new BackendStandIn(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The value for App.REAL_API_HOST, ending with "/". */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** While on, every call but sign-in, register and password reset answers 40102. */
    public void setTokenInvalid(boolean invalid) {
        tokenInvalid = invalid;
    }

    /** The last check code sent to a mobile number or e-mail address (what the SMS or mail carried). */
    public synchronized String checkCode(String mobileOrEmail) {
        return codes.get("check:" + mobileOrEmail);
    }

    /** The code the watch answers by SMS after holder/genRegistCode.json; holder/bind.json wants it. */
    public synchronized String registCode(String imei) {
        return codes.get("regist:" + imei);
    }

    /** Makes a watch known to the server (as it is when it leaves the factory) and gives its 16-character bind code. */
    public synchronized String addWatch(String imei, String deviceType) {
        String bindCode = String.format(Locale.US, "%016d", Math.abs(random.nextLong()) % 10000000000000000L);
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("imei", imei);
        row.put("deviceType", deviceType);
        row.put("bindCode", bindCode);
        add("holder", row);
        return bindCode;
    }

    public synchronized void setWatchOnline(String imei, boolean online) {
        if (online) {
            offline.remove(imei);
        } else {
            offline.add(imei);
        }
    }

    /** Publishes an app version that common/checkUpdate offers to older clients. */
    public synchronized void publishUpdate(int versionCode, int status, String downloadUrl, String content) {
        update = new LinkedHashMap<>();
        update.put("version", versionCode);
        update.put("status", status);
        update.put("download", downloadUrl);
        update.put("content", content);
    }

    /**
     * Adds a row as the watch would bring it (tables: chat, sms, logMessage, sysMessage, notification,
     * position, albumFile, watchFriend, record, sport, content, ...); the row gets an id when it has none.
     */
    public synchronized Map<String, Object> insert(String table, Map<String, ?> row) {
        return add(table, new LinkedHashMap<>(row));
    }

    /** A copy of a table's rows. */
    public synchronized List<Map<String, Object>> rows(String table) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> row : t(table)) {
            list.add(new LinkedHashMap<>(row));
        }
        return list;
    }

    public List<Received> received() {
        return new ArrayList<>(received);
    }

    /** The parameters of the last request to path, or null. */
    public Map<String, String> lastParams(String path) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).path.equals(path)) {
                return received.get(i).params;
            }
        }
        return null;
    }

    /** How many requests to path it has had. */
    public int count(String path) {
        int n = 0;
        for (Received r : received) {
            n += r.path.equals(path) ? 1 : 0;
        }
        return n;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        String json;
        try {
            String path = ex.getRequestURI().getPath().replaceAll("^/+", "");
            Map<String, String> p = params(ex);
            received.add(new Received(ex.getRequestMethod(), path, p));
            Route route = routes.get(path);
            if (route == null) {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            synchronized (this) {
                try {
                    if (tokenInvalid && !OPEN.contains(path)) {
                        throw new Fail(TOKEN_INVALID, "Token invalid, please sign in again");
                    }
                    Object object = route.handle(p);
                    // Google's geocoder answers without the app's envelope
                    json = path.startsWith("maps/") ? gson.toJson(object) : envelope(OK, "success", object);
                } catch (Fail f) {
                    json = envelope(f.code, f.getMessage(), null);
                }
            }
        } catch (Exception e) {
            json = envelope(FAILED, String.valueOf(e), null);
        }
        try {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            ex.sendResponseHeaders(200, body.length);
            OutputStream out = ex.getResponseBody();
            out.write(body);
        } finally {
            ex.close();
        }
    }

    private String envelope(String code, String message, Object object) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("code", code);
        map.put("message", message);
        map.put("object", object);
        return gson.toJson(map);
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        String rawQuery = ex.getRequestURI().getRawQuery();
        // Paths stored with a trailing "?" may arrive as "??a=b" or "?&a=b".
        Map<String, String> p = new LinkedHashMap<>(ObjectStoreStandIn.query(
                rawQuery == null ? null : rawQuery.replaceAll("^[?&]+", "")));
        byte[] body = ObjectStoreStandIn.readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase(Locale.US).startsWith("multipart/")) {
            for (ObjectStoreStandIn.Multipart.Part part : ObjectStoreStandIn.Multipart.parse(type, body)) {
                p.put(part.name, part.filename != null ? part.filename : new String(part.data, StandardCharsets.UTF_8));
            }
        } else if (body.length > 0) {
            p.putAll(ObjectStoreStandIn.query(new String(body, StandardCharsets.UTF_8)));
        }
        return p;
    }

    // ---------------------------------------------------------------- tables

    private List<Map<String, Object>> t(String table) {
        return tables.computeIfAbsent(table, k -> new ArrayList<>());
    }

    private Map<String, Object> add(String table, Map<String, Object> row) {
        String id = ID.getOrDefault(table, "id");
        if (row.get(id) == null || "".equals(row.get(id))) {
            row.put(id, nextId++);
        }
        t(table).add(row);
        return row;
    }

    private List<Map<String, Object>> where(String table, String key, Object value) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> row : t(table)) {
            if (same(row.get(key), value)) {
                list.add(row);
            }
        }
        return list;
    }

    private Map<String, Object> first(String table, String key, Object value) {
        List<Map<String, Object>> list = where(table, key, value);
        return list.isEmpty() ? null : list.get(0);
    }

    private Map<String, Object> need(String table, String key, Object value) {
        Map<String, Object> row = first(table, key, value);
        if (row == null) {
            throw new Fail(FAILED, "No " + table + " with " + key + " " + value);
        }
        return row;
    }

    private Map<String, Object> byId(String table, Map<String, String> p) {
        String id = ID.get(table);
        return need(table, id, p.get(id));
    }

    private static boolean same(Object a, Object b) {
        return a != null && b != null && String.valueOf(a).equals(String.valueOf(b));
    }

    private static boolean bool(Object v) {
        return v != null && ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
    }

    private static long num(Object v) {
        try {
            return v == null ? 0 : (long) Double.parseDouble(v.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The request's fields, less the ones named, with "null" values left out. */
    private static Map<String, Object> fields(Map<String, String> p, String... skip) {
        Map<String, Object> map = new LinkedHashMap<>(p);
        map.values().removeIf(v -> v == null || "null".equals(v));
        for (String s : skip) {
            map.remove(s);
        }
        return map;
    }

    private static List<Map<String, Object>> byIdDesc(List<Map<String, Object>> rows, String id) {
        List<Map<String, Object>> list = new ArrayList<>(rows);
        list.sort(Comparator.comparingLong((Map<String, Object> r) -> num(r.get(id))).reversed());
        return list;
    }

    /** Newest first; isNew = rows newer than cursor, else older (cursor 0 = the newest). */
    private static List<Map<String, Object>> page(List<Map<String, Object>> rows, String id, String cursor,
            String isNew, String size) {
        long c = num(cursor);
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> row : byIdDesc(rows, id)) {
            long v = num(row.get(id));
            if (c == 0 || ("true".equals(isNew) ? v > c : v < c)) {
                list.add(row);
            }
        }
        int n = (int) num(size);
        return n > 0 && list.size() > n ? new ArrayList<>(list.subList(0, n)) : list;
    }

    private static String now(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    private String code(String key, int digits) {
        String c = String.format(Locale.US, "%0" + digits + "d", random.nextInt((int) Math.pow(10, digits)));
        codes.put(key, c);
        return c;
    }

    private void checkCode(String key, Map<String, String> p) {
        String c = codes.get("check:" + key);
        if (c == null || !c.equals(p.get("code"))) {
            throw new Fail(FAILED, "Wrong check code");
        }
        codes.remove("check:" + key);
    }

    // ---------------------------------------------------------------- views

    private Map<String, Object> memberView(Map<String, Object> m) {
        Map<String, Object> v = new LinkedHashMap<>(m);
        v.remove("password");
        v.put("id", m.get("memberId"));
        return v;
    }

    private Map<String, Object> admin(Object holderId) {
        for (Map<String, Object> mon : where("monitor", "holderId", holderId)) {
            if (bool(mon.get("admin"))) {
                return mon;
            }
        }
        return null;
    }

    private Map<String, Object> monitor(Object holderId, Object memberId) {
        for (Map<String, Object> mon : where("monitor", "holderId", holderId)) {
            if (same(mon.get("memberId"), memberId)) {
                return mon;
            }
        }
        return null;
    }

    /** A holder as HolderBean (isAdmin int) or HolderDetailBean (isAdmin boolean) reads it. */
    private Map<String, Object> holderView(Map<String, Object> h, Map<String, Object> mon, boolean detail) {
        Map<String, Object> v = new LinkedHashMap<>(h);
        Map<String, Object> admin = admin(h.get("holderId"));
        boolean isAdmin = mon != null && bool(mon.get("admin"));
        v.put("holderName", h.get("name"));
        v.put("monitorId", admin != null ? admin.get("memberId") : 0);
        v.put("isAdmin", detail ? (Object) isAdmin : (Object) (isAdmin ? 1 : 0));
        v.put("qrcode", h.get("bindCode"));
        v.put("deviceId", h.get("holderId"));
        if (mon != null && mon.get("relation") != null) {
            v.put("relation", mon.get("relation"));
        }
        return v;
    }

    /** A follower as HolderMembersDto and HolderMembersForBaby2 read it (origin 1 admin, 2 follower; type 0, an app user). */
    private Map<String, Object> monitorView(Map<String, Object> mon) {
        Map<String, Object> m = first("member", "memberId", mon.get("memberId"));
        Map<String, Object> v = new LinkedHashMap<>();
        boolean admin = bool(mon.get("admin"));
        v.put("familyNumberId", mon.get("id"));
        v.put("memberId", mon.get("memberId"));
        v.put("mobile", m != null ? m.get("mobile") : null);
        v.put("nickName", m != null ? m.get("nickName") : null);
        v.put("name", mon.get("relation") != null ? mon.get("relation") : m != null ? m.get("nickName") : null);
        v.put("relation", mon.get("relation"));
        v.put("photoUrl", m != null ? m.get("avatar") : null);
        v.put("photoFlag", 0);
        // an app user: type 0, known by the account it signs in with
        v.put("type", 0);
        v.put("email", m != null ? m.get("mobile") : null);
        v.put("origin", admin ? 1 : 2);
        v.put("sort", mon.containsKey("sort") ? mon.get("sort") : 0);
        v.put("admin", admin);
        v.put("isAdmin", admin);
        return v;
    }

    private List<Map<String, Object>> familyList(Object holderId) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> mon : where("monitor", "holderId", holderId)) {
            list.add(monitorView(mon));
        }
        for (Map<String, Object> row : where("familyNumber", "holderId", holderId)) {
            Map<String, Object> v = new LinkedHashMap<>(row);
            v.putIfAbsent("origin", 0);
            v.putIfAbsent("sort", 0);
            v.putIfAbsent("type", 1);
            v.putIfAbsent("photoFlag", 0);
            list.add(v);
        }
        return list;
    }

    private Map<String, Object> holderSetting(Object holderId) {
        Map<String, Object> h = need("holder", "holderId", holderId);
        Map<String, Object> set = first("holderSet", "holderId", holderId);
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("holderId", h.get("holderId"));
        for (String item : ITEMS) {
            v.put(item, set != null && bool(set.get(item)));
        }
        Map<String, Object> ct = first("classTime", "holderId", holderId);
        Map<String, Object> cc = first("concernTime", "holderId", holderId);
        v.put("classTimeProtect", ct != null && bool(ct.get("status")));
        v.put("concernTimeProtect", cc != null && bool(cc.get("status")));
        v.put("timeZone", h.get("timeZone"));
        v.put("frequency", num(h.get("frequency")));
        v.put("isMoveRemind", bool(h.get("isMoveRemind")));
        v.put("staticOpen", bool(h.get("staticOpen")));
        v.put("startHours", h.get("startHours"));
        v.put("endHours", h.get("endHours"));
        return v;
    }

    private Map<String, Object> timeRange(String table, Map<String, String> p) {
        Map<String, Object> row = first(table, "holderId", p.get("holderId"));
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("holderId", p.get("holderId"));
        v.put("memberId", p.get("memberId"));
        if (row != null) {
            v.putAll(row);
        }
        return v;
    }

    /** Album files of a holder grouped by day, newest day first, as BabyPictureBean reads them. */
    private List<Map<String, Object>> albumDays(Map<String, String> p) {
        Map<String, List<Map<String, Object>>> days = new LinkedHashMap<>();
        List<Map<String, Object>> files = new ArrayList<>(where("albumFile", "holderId", p.get("holderId")));
        files.sort(Comparator.comparingLong((Map<String, Object> r) -> num(r.get("uploadTime"))).reversed());
        for (Map<String, Object> f : files) {
            String day = day(f);
            String from = p.get("fromDate");
            // viewFlag 0: the first page, from the newest day; 1: the days before fromDate
            if (from == null || from.isEmpty() || num(p.get("viewFlag")) == 0 || day.compareTo(from) < 0) {
                days.computeIfAbsent(day, k -> new ArrayList<>()).add(f);
            }
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map.Entry<String, List<Map<String, Object>>> e : days.entrySet()) {
            list.add(albumDay(p, e.getKey(), e.getValue()));
        }
        int n = (int) num(p.get("day"));
        return n > 0 && list.size() > n ? new ArrayList<>(list.subList(0, n)) : list;
    }

    private static String day(Map<String, Object> f) {
        return f.get("day") != null ? f.get("day").toString()
                : new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(num(f.get("uploadTime"))));
    }

    /** "[12,15]" (the album's bracketed id list) or "12,15": the ids. */
    private static String[] ids(String list) {
        return String.valueOf(list).replaceAll("[\\[\\]\\s\"]", "").split(",");
    }

    private Map<String, Object> albumDay(Map<String, String> p, String day, List<Map<String, Object>> files) {
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("holderId", p.get("holderId"));
        v.put("day", day);
        v.put("fileList", new ArrayList<>(files.subList(0, Math.min(9, files.size()))));
        v.put("dayNum", files.size());
        v.put("dayMoreFlag", files.size() > 9 ? 1 : 0);
        boolean liked = false;
        for (Map<String, Object> u : where("upvote", "holderId", p.get("holderId"))) {
            liked |= same(u.get("day"), day) && same(u.get("memberId"), p.get("memberId"));
        }
        v.put("isUpvote", liked);
        return v;
    }

    private List<Map<String, Object>> paipaiRows(Map<String, String> p) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> row : byIdDesc(t("paipai"), "paipaiId")) {
            if (p.get("holderId") != null && !same(row.get("holderId"), p.get("holderId"))) {
                continue;
            }
            Map<String, Object> v = new LinkedHashMap<>(row);
            boolean upvote = first("zan", "key", p.get("memberId") + "/" + row.get("paipaiId")) != null;
            boolean owner = same(row.get("memberId"), p.get("memberId"));
            v.put("upvote", upvote);
            v.put("isUpvote", upvote);
            v.put("spaceAdmin", owner);
            v.put("isSpaceAdmin", owner);
            list.add(v);
        }
        int rows = (int) num(p.get("rows"));
        int page = Math.max(1, (int) num(p.get("page")));
        if (rows > 0) {
            int from = Math.min(list.size(), (page - 1) * rows);
            list = new ArrayList<>(list.subList(from, Math.min(list.size(), from + rows)));
        }
        return list;
    }

    private Map<String, Object> sportDay(Object holderId, String date) {
        Map<String, Object> v = new LinkedHashMap<>();
        Map<String, Object> goal = first("sportGoal", "holderId", holderId);
        v.put("holderId", holderId);
        v.put("date", date);
        v.put("planValue", goal != null ? goal.get("planValue") : 0);
        v.put("stepValue", 0);
        for (Map<String, Object> row : where("sport", "holderId", holderId)) {
            if (date == null || same(row.get("date"), date)) {
                v.putAll(row);
            }
        }
        return v;
    }

    private static List<Map<String, Object>> timeZones() {
        List<Map<String, Object>> list = new ArrayList<>();
        Set<Integer> seen = new HashSet<>();
        String[] ids = TimeZone.getAvailableIDs();
        Arrays.sort(ids, Comparator.comparingInt((String id) -> TimeZone.getTimeZone(id).getRawOffset()));
        for (String id : ids) {
            int off = TimeZone.getTimeZone(id).getRawOffset();
            if (id.matches("(Africa|America|Asia|Atlantic|Australia|Europe|Pacific)/[A-Za-z_]+") && seen.add(off)) {
                Map<String, Object> z = new LinkedHashMap<>();
                z.put("name", id.substring(id.indexOf('/') + 1).replace('_', ' '));
                z.put("gmt", String.format(Locale.US, "GMT%s%02d:%02d", off < 0 ? "-" : "+",
                        Math.abs(off) / 3600000, Math.abs(off) / 60000 % 60));
                list.add(z);
            }
        }
        return list;
    }

    /** Two volume schedules clash when their times overlap on a day both repeat on. */
    private void volumeClash(Map<String, Object> next, Object selfId) {
        for (Map<String, Object> row : where("volume", "holderId", next.get("holderId"))) {
            if (same(row.get("id"), selfId) || "false".equals(String.valueOf(row.get("status")))) {
                continue;
            }
            String s1 = String.valueOf(row.get("startTime")), e1 = String.valueOf(row.get("endTime"));
            String s2 = String.valueOf(next.get("startTime")), e2 = String.valueOf(next.get("endTime"));
            String r1 = String.valueOf(row.get("repeatExpression")), r2 = String.valueOf(next.get("repeatExpression"));
            boolean days = r1.length() != 7 || r2.length() != 7;
            for (int i = 0; i < 7 && !days; i++) {
                days = r1.charAt(i) == '1' && r2.charAt(i) == '1';
            }
            if (days && s1.compareTo(e2) < 0 && s2.compareTo(e1) < 0) {
                throw new Fail(VOLUME_CLASH, "The time overlaps another volume schedule");
            }
        }
    }

    /** Inside the holder's class-time window now (repeatExpression index 0 = Sunday, as the app's week_days). */
    private boolean inClass(Object holderId) {
        Map<String, Object> ct = first("classTime", "holderId", holderId);
        if (ct == null || !bool(ct.get("status"))) {
            return false;
        }
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        String repeat = String.valueOf(ct.get("repeatExpression"));
        if (repeat.length() == 7 && repeat.charAt(day) != '1') {
            return false;
        }
        String hm = now("HH:mm");
        for (Object range : new Object[]{ct.get("amSec"), ct.get("pmSec")}) {
            String[] se = String.valueOf(range).split("-");
            if (se.length == 2 && hm.compareTo(se[0]) >= 0 && hm.compareTo(se[1]) < 0) {
                return true;
            }
        }
        return false;
    }

    /** A video or voice call request: refused while the watch is offline, in class or forbids video. */
    private Object call(Map<String, String> p, boolean video) {
        Map<String, Object> h = byId("holder", p);
        if (offline.contains(String.valueOf(h.get("imei")))) {
            throw new Fail(OFFLINE, "The watch is offline");
        }
        if (inClass(h.get("holderId"))) {
            throw new Fail(CLASS_MODE, "The watch is in class mode");
        }
        Map<String, Object> set = first("holderSet", "holderId", h.get("holderId"));
        if (video && set != null && bool(set.get("forbidVideoCall"))) {
            throw new Fail(CALL_REFUSED, "Video calls are turned off on this watch");
        }
        Map<String, Object> row = fields(p);
        row.put("video", video);
        add("command", row);
        return null;
    }

    // ---------------------------------------------------------------- routes

    private void on(String path, Route route) {
        routes.put(path, route);
    }

    /** list/add/update/delete of rows kept per holder; add and update answer with reply(row). */
    private void crud(String table, String list, String add, String update, String delete,
            java.util.function.Function<Map<String, Object>, Object> reply) {
        if (list != null) {
            on(list, p -> where(table, "holderId", p.get("holderId")));
        }
        if (add != null) {
            on(add, p -> reply.apply(add(table, fields(p))));
        }
        if (update != null) {
            on(update, p -> {
                Map<String, Object> row = byId(table, p);
                row.putAll(fields(p));
                return reply.apply(row);
            });
        }
        if (delete != null) {
            on(delete, p -> {
                t(table).remove(byId(table, p));
                return null;
            });
        }
    }

    private void routes() {
        // members -------------------------------------------------------------------------
        on("oauth2/createUserAndToken", p -> {
            Map<String, Object> m = first("member", "mobile", p.get("username"));
            if (m == null) {
                m = first("member", "email", p.get("username"));
            }
            if (m == null) {
                throw new Fail(NO_MEMBER, "No member " + p.get("username"));
            }
            if (!same(m.get("password"), p.get("password"))) {
                throw new Fail(FAILED, "Wrong password");
            }
            Map<String, Object> v = memberView(m);
            v.put("access_token", UUID.randomUUID().toString());
            v.put("refresh_token", UUID.randomUUID().toString());
            v.put("token_type", "bearer");
            v.put("expires_in", 7200);
            return v;
        });
        on("member/regist.json", p -> {
            if (first("member", "mobile", p.get("mobile")) != null) {
                throw new Fail(REGISTERED, "Already registered");
            }
            checkCode(p.get("mobile"), p);
            Map<String, Object> m = fields(p, "code");
            if (p.get("mobile") != null && p.get("mobile").contains("@")) {
                m.put("email", p.get("mobile"));
            }
            return memberView(add("member", m));
        });
        Route sendCode = p -> {
            String to = p.containsKey("email") ? p.get("email") : p.get("mobile");
            boolean known = first("member", "mobile", to) != null;
            if ("0".equals(p.get("type")) && known) {
                throw new Fail(REGISTERED, "Already registered");
            }
            if ("1".equals(p.get("type")) && !known) {
                throw new Fail(NO_MEMBER, "No member " + to);
            }
            code("check:" + to, 6);
            return null;
        };
        on("common/msg.json", sendCode);
        on("common/email.json", sendCode);
        on("member/upass.json", p -> {
            Map<String, Object> m = first("member", "mobile", p.get("mobile"));
            if (m == null) {
                throw new Fail(NO_MEMBER, "No member " + p.get("mobile"));
            }
            checkCode(p.get("mobile"), p);
            m.put("password", p.get("newpass"));
            return null;
        });
        on("member/get", p -> memberView(byId("member", p)));
        on("member/update", p -> {
            Map<String, Object> m = byId("member", p);
            m.putAll(fields(p));
            if (p.get("fullAvatar") != null) {
                m.put("avatar", p.get("fullAvatar"));
            }
            Map<String, Object> v = new LinkedHashMap<>();
            v.put("isUploadFile", p.get("fullAvatar") != null ? 1 : 0);
            v.put("fileUrl", p.get("fullAvatar"));
            return v;
        });
        on("member/genLocationCode.json", p -> code("location:" + p.get("memberId"), 6));
        on("member/iosInit.json", p -> null);
        on("fcm/regId", p -> {
            t("fcm").removeAll(where("fcm", "memberId", p.get("memberId")));
            add("fcm", fields(p));
            return null;
        });
        on("common/checkUpdate", p -> {
            Map<String, Object> v = new LinkedHashMap<>();
            v.put("status", 0);
            if (update != null && num(update.get("version")) > num(p.get("currentVersion"))) {
                v.putAll(update);
            }
            return v;
        });
        on("suggestion/addsuggest.json", p -> {
            add("feedback", fields(p));
            return null;
        });
        on("qiniu/getUpToken", p -> UUID.randomUUID().toString());

        // binding and following -------------------------------------------------------------
        on("monitor/is_admin.json", p -> {
            Map<String, Object> h = need("holder", "imei", p.get("imei"));
            if (admin(h.get("holderId")) == null) {
                throw new Fail(NO_ADMIN, "The watch has no admin");
            }
            return null;
        });
        on("holder/genRegistCode.json", p -> {
            need("holder", "imei", p.get("imei"));
            return code("regist:" + p.get("imei"), 6);
        });
        on("server/get.json", p -> {
            Map<String, Object> h = need("holder", "imei", p.get("imei"));
            Map<String, Object> v = new LinkedHashMap<>();
            v.put("ip", "127.0.0.1");
            v.put("port", String.valueOf(getPort()));
            v.put("channel", "0");
            v.put("channel_sms", "");
            v.put("devicetype", h.get("deviceType"));
            return v;
        });
        on("holder/bind.json", p -> {
            Map<String, Object> h = need("holder", "imei", p.get("imei"));
            if (admin(h.get("holderId")) != null) {
                throw new Fail(FAILED, "The watch already has an admin");
            }
            String c = codes.get("regist:" + p.get("imei"));
            if (c == null || !c.equals(p.get("code"))) {
                throw new Fail(FAILED, "Wrong verification code");
            }
            h.put("sim", p.get("sim"));
            h.put("command", p.get("command"));
            Map<String, Object> mon = new LinkedHashMap<>();
            mon.put("holderId", h.get("holderId"));
            mon.put("memberId", p.get("memberId"));
            mon.put("admin", true);
            add("monitor", mon);
            return String.valueOf(h.get("holderId"));
        });
        on("holder/bind2.json", p -> {
            Map<String, Object> h = need("holder", "bindCode", p.get("bindCode"));
            if (monitor(h.get("holderId"), p.get("memberId")) != null) {
                throw new Fail(APPLIED, "You already follow this watch");
            }
            boolean admin = admin(h.get("holderId")) == null;
            Map<String, Object> mon = new LinkedHashMap<>();
            mon.put("holderId", h.get("holderId"));
            mon.put("memberId", p.get("memberId"));
            mon.put("admin", admin);
            add("monitor", mon);
            Map<String, Object> v = new LinkedHashMap<>();
            v.put("id", h.get("holderId"));
            v.put("imei", h.get("imei"));
            v.put("deviceType", h.get("deviceType"));
            v.put("admin", admin);
            v.put("isAdmin", admin);
            return v;
        });
        on("holder/getQrCode.json", p -> {
            Map<String, Object> h = byId("holder", p);
            Map<String, Object> v = new LinkedHashMap<>();
            v.put("bindCode", h.get("bindCode"));
            v.put("imei", h.get("imei"));
            return v;
        });
        on("monitor/apply.json", p -> {
            Map<String, Object> h = need("holder", "imei", p.get("imei"));
            boolean pending = false;
            for (Map<String, Object> msg : where("sysMessage", "holderId", h.get("holderId"))) {
                pending |= same(msg.get("type"), 4) && same(msg.get("memberId"), p.get("memberId"))
                        && same(msg.get("state"), 0);
            }
            if (pending || monitor(h.get("holderId"), p.get("memberId")) != null) {
                throw new Fail(APPLIED, "Already applied");
            }
            Map<String, Object> m = need("member", "memberId", p.get("memberId"));
            Map<String, Object> msg = new LinkedHashMap<>();
            msg.put("holderId", h.get("holderId"));
            msg.put("type", 4);
            msg.put("memberId", m.get("memberId"));
            msg.put("memberMobile", m.get("mobile"));
            msg.put("name", h.get("name")); // the watch, as "asks to follow <name>" reads it
            msg.put("imei", h.get("imei"));
            msg.put("msg", m.get("nickName") + " asks to follow the watch");
            msg.put("datatime", now("yyyy-MM-dd HH:mm:ss"));
            msg.put("state", 0);
            msg.put("isRead", 0);
            add("sysMessage", msg);
            return null;
        });
        Route pass = p -> {
            Map<String, Object> msg = byId("sysMessage", p);
            msg.put("state", 1);
            if (monitor(msg.get("holderId"), msg.get("memberId")) == null) {
                Map<String, Object> mon = new LinkedHashMap<>();
                mon.put("holderId", msg.get("holderId"));
                mon.put("memberId", msg.get("memberId"));
                mon.put("admin", false);
                add("monitor", mon);
            }
            return null;
        };
        on("monitor/pass.json", pass);
        on("monitor/accept.json", pass);
        on("monitor/refuse.json", p -> {
            byId("sysMessage", p).put("state", -1);
            return null;
        });
        on("monitor/invitation.json", p -> {
            Map<String, Object> m = first("member", "mobile", p.get("mobile"));
            if (m == null) {
                throw new Fail(NO_MEMBER, "No member " + p.get("mobile"));
            }
            need("holder", "holderId", p.get("holderId"));
            if (monitor(p.get("holderId"), m.get("memberId")) != null) {
                throw new Fail(APPLIED, "Already following");
            }
            Map<String, Object> mon = new LinkedHashMap<>();
            mon.put("holderId", p.get("holderId"));
            mon.put("memberId", m.get("memberId"));
            mon.put("admin", false);
            add("monitor", mon);
            return null;
        });
        on("monitor/list.json", p -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> mon : where("monitor", "holderId", p.get("holderId"))) {
                list.add(monitorView(mon));
            }
            return list;
        });
        on("monitor/cancelAttention.json", p -> {
            t("monitor").remove(monitor(p.get("holderId"), p.get("memberId")));
            return null;
        });
        on("monitor/admincancelAttention.json", p -> {
            Map<String, Object> m = need("member", "mobile", p.get("mobile"));
            t("monitor").remove(monitor(p.get("holderId"), m.get("memberId")));
            return null;
        });
        on("holder/unbound.json", p -> {
            Map<String, Object> h = byId("holder", p);
            t("monitor").removeAll(where("monitor", "holderId", h.get("holderId")));
            h.keySet().retainAll(Arrays.asList("holderId", "imei", "deviceType", "bindCode"));
            return null;
        });

        // watches ---------------------------------------------------------------------------
        on("holder/list.json", p -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> mon : where("monitor", "memberId", p.get("memberId"))) {
                list.add(holderView(need("holder", "holderId", mon.get("holderId")), mon, false));
            }
            return list;
        });
        on("holder/detail.json", p -> {
            Map<String, Object> h = byId("holder", p);
            return holderView(h, monitor(h.get("holderId"), p.get("monitorId")), true);
        });
        on("holder/improve.json", p -> {
            Map<String, Object> h = byId("holder", p);
            h.putAll(fields(p));
            if (p.get("fullAvatar") != null) {
                h.put("avatar", p.get("fullAvatar"));
            }
            return null;
        });
        on("holder/v2/update.json", p -> {
            Map<String, Object> h = need("holder", "holderId", p.get("id"));
            Map<String, Object> f = fields(p, "id", "monitorId", "avatar", "freq");
            if (p.get("freq") != null) {
                f.put("frequency", p.get("freq"));
            }
            Map<String, Object> mon = monitor(h.get("holderId"), p.get("monitorId"));
            if (mon != null && f.containsKey("relation")) {
                mon.put("relation", f.remove("relation"));
            }
            h.putAll(f);
            return p.get("fullAvatar");
        });
        Route holderField = p -> {
            Map<String, Object> h = byId("holder", p);
            Map<String, Object> f = fields(p, "monitorId");
            if (f.containsKey("moveRemind")) {
                f.put("isMoveRemind", String.valueOf(bool(f.remove("moveRemind"))));
            }
            if (f.containsKey("staticOpen")) {
                f.put("staticOpen", String.valueOf(bool(f.get("staticOpen"))));
            }
            h.putAll(f);
            return null;
        };
        for (String path : new String[]{"holder/frequency.json", "holder/set_move.json", "holder/set_static.json",
                "holder/setAudioTypes", "holder/setTimeZone.json", "holder/updateSim.json", "holder/sos.json"}) {
            on(path, holderField);
        }
        on("holder/sos_list.json", p -> (String) byId("holder", p).get("soses"));
        on("position/list.json", p -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> pos : where("position", "holderId", p.get("holderId"))) {
                String date = String.valueOf(pos.get("date"));
                if ((p.get("dept") == null || date.compareTo(p.get("dept")) >= 0)
                        && (p.get("dest") == null || date.compareTo(p.get("dest")) <= 0)) {
                    list.add(pos);
                }
            }
            return list;
        });
        // Google's reverse geocoder answers a latlng with several results, each carrying
        // address_components, geometry, place_id and types besides formatted_address. This route
        // returns at most one result, holding only formatted_address, and ignores every parameter
        // but latlng, such as key and language.
        on("maps/api/geocode/json", p -> {
            String[] latLng = String.valueOf(p.get("latlng")).split(",");
            // A latlng that is missing or is not two comma-separated numbers makes this throw. A
            // missing one gives "null", which does not parse, and a single number has no second
            // element. handle then answers with the app's envelope and code FAILED, whereas Google
            // answers its own JSON with status INVALID_REQUEST.
            double lat = Double.parseDouble(latLng[0]), lng = Double.parseDouble(latLng[1]);
            Map<String, Object> nearest = null;
            double best = Double.MAX_VALUE;
            // Nearness here is the squared difference in degrees, with longitude not scaled by
            // latitude, and it is taken over the caller's places only, not over map data as Google
            // does. So any stored place wins, however far it lies, and ZERO_RESULTS comes only
            // when no place is stored. For example, with places at (0,0) and (10,10), latlng 9,9
            // gets the second, since 2 is less than 162.
            for (Map<String, Object> place : t("place")) {
                double d = Math.pow(Double.parseDouble(String.valueOf(place.get("latitude"))) - lat, 2)
                        + Math.pow(Double.parseDouble(String.valueOf(place.get("longitude"))) - lng, 2);
                if (d < best) {
                    best = d;
                    nearest = place;
                }
            }
            Map<String, Object> v = new LinkedHashMap<>();
            List<Map<String, Object>> results = new ArrayList<>();
            if (nearest != null) {
                results.add(Collections.singletonMap("formatted_address", nearest.get("address")));
            }
            v.put("results", results);
            v.put("status", results.isEmpty() ? "ZERO_RESULTS" : "OK");
            return v;
        });
        on("home/get", p -> {
            Map<String, Object> v = holderView(byId("holder", p), monitor(p.get("holderId"), p.get("memberId")), false);
            List<Map<String, Object>> pos = where("position", "holderId", p.get("holderId"));
            v.put("position", pos.isEmpty() ? null : pos.get(pos.size() - 1));
            return v;
        });
        Route command = p -> {
            byId("holder", p);
            add("command", fields(p));
            return null;
        };
        on("cmd/callPhone", command);
        on("cmd/takePhoto", command);
        on("cmd/remoteShutdown", command);
        on("cmd/getLocation", command);
        on("holderSet/get", p -> holderSetting(p.get("holderId")));
        on("holderSet/update", p -> {
            Map<String, Object> set = first("holderSet", "holderId", p.get("holderId"));
            if (set == null) {
                set = new LinkedHashMap<>();
                set.put("holderId", p.get("holderId"));
                add("holderSet", set);
            }
            set.put(ITEMS[(int) num(p.get("itemFlag"))], bool(p.get("itemVal")));
            return null;
        });
        on("holderSet/listTimeZone", p -> timeZones());
        for (String[] tr : new String[][]{{"classTime", "holderSchedule/setClassTime", "holderSchedule/getClassTime"},
                {"concernTime", "holderSchedule/setConcernTime", "holderSchedule/getConcernTime"}}) {
            on(tr[1], p -> {
                t(tr[0]).removeAll(where(tr[0], "holderId", p.get("holderId")));
                add(tr[0], fields(p));
                return null;
            });
            on(tr[2], p -> timeRange(tr[0], p));
        }
        on("holderClassSchedule/set", p -> {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("holderId", p.get("holderId"));
            for (String w : new String[]{"w1", "w2", "w3", "w4", "w5"}) {
                if (p.get(w) != null) {
                    row.put(w, JsonParser.parseString(p.get(w)));
                }
            }
            t("curriculum").removeAll(where("curriculum", "holderId", p.get("holderId")));
            add("curriculum", row);
            return null;
        });
        on("holderClassSchedule/list", p -> {
            Map<String, Object> row = first("curriculum", "holderId", p.get("holderId"));
            Map<String, Object> v = new LinkedHashMap<>();
            v.put("holderId", p.get("holderId"));
            if (row != null) {
                v.putAll(row);
            }
            return v;
        });

        // things kept per watch -------------------------------------------------------------
        crud("barrier", "barrier/list.json", "barrier/set.json", "barrier/update.json", "barrier/delete.json",
                row -> String.valueOf(row.get("barrierId")));
        on("barrier/operate.json", p -> {
            byId("barrier", p).put("open", p.get("open"));
            return null;
        });
        crud("alarm", "holderAlarm/list", "holderAlarm/create", "holderAlarm/update", "holderAlarm/delete",
                row -> Collections.singletonMap("alarmId", row.get("alarmId")));
        on("holderAlarm/updateStatus", p -> {
            byId("alarm", p).put("status", p.get("status"));
            return null;
        });
        crud("wifi", "holderWifi/list", "holderWifi/add", "holderWifi/update", null, row -> row.get("wifiId"));
        on("holderWifi/delete", p -> {
            t("wifi").remove(byId("wifi", p));
            return where("wifi", "holderId", p.get("holderId"));
        });
        crud("volume", "holderSchedule/volume/list", null, null, "holderSchedule/volume/delete", null);
        on("holderSchedule/volume/add", p -> {
            Map<String, Object> row = fields(p);
            volumeClash(row, null);
            add("volume", row);
            return null;
        });
        on("holderSchedule/volume/update", p -> {
            Map<String, Object> row = byId("volume", p);
            Map<String, Object> next = new LinkedHashMap<>(row);
            next.putAll(fields(p));
            volumeClash(next, row.get("id"));
            row.putAll(next);
            return null;
        });
        on("holderSchedule/volume/status", p -> {
            byId("volume", p).put("status", p.get("status"));
            return null;
        });
        // family numbers: the followers (origin 1 admin, 2 follower) and the numbers added (origin 0)
        on("familyNumber/v2/list", p -> familyList(p.get("holderId")));
        on("family_number/list.json", p -> familyList(p.get("holderId")));
        Route addNumber = p -> {
            Map<String, Object> row = fields(p, "fullAvatar");
            if (p.get("fullAvatar") != null) {
                row.put("photoUrl", p.get("fullAvatar"));
            }
            return String.valueOf(add("familyNumber", row).get("familyNumberId"));
        };
        on("familyNumber/v2/add", addNumber);
        on("family_number/add.json", addNumber);
        on("familyNumber/v2/update", p -> {
            Map<String, Object> row = first("familyNumber", "familyNumberId", p.get("familyNumberId"));
            if (row == null) {
                need("monitor", "id", p.get("familyNumberId")).put("relation", p.get("name"));
                return null;
            }
            row.putAll(fields(p, "fullAvatar", "memberId"));
            if (p.get("fullAvatar") != null) {
                row.put("photoUrl", p.get("fullAvatar"));
            }
            return null;
        });
        Route deleteNumber = p -> {
            t("familyNumber").remove(byId("familyNumber", p));
            return null;
        };
        on("familyNumber/v2/delete", deleteNumber);
        on("family_number/delete.json", deleteNumber);
        on("family_number/set_sort.json", p -> {
            Map<String, Object> row = first("familyNumber", "familyNumberId", p.get("familyNumberId"));
            if (row == null) {
                row = need("monitor", "id", p.get("familyNumberId"));
            }
            if (num(p.get("sort")) > 0) {
                for (String table : new String[]{"familyNumber", "monitor"}) {
                    for (Map<String, Object> other : where(table, "holderId", row.get("holderId"))) {
                        if (same(other.get("sort"), p.get("sort"))) {
                            other.put("sort", "0");
                        }
                    }
                }
            }
            row.put("sort", p.get("sort"));
            return null;
        });
        on("family_number/edit_admin.json", p -> {
            Map<String, Object> row = null;
            for (Map<String, Object> r : where("familyNumber", "holderId", p.get("holderId"))) {
                row = same(r.get("mobile"), p.get("oldMobile")) ? r : row;
            }
            if (row == null) {
                row = new LinkedHashMap<>();
                row.put("holderId", p.get("holderId"));
                add("familyNumber", row);
            }
            row.put("name", p.get("newName"));
            row.put("mobile", p.get("newMobile"));
            return null;
        });
        on("im/friend/list", p -> where("watchFriend", "holderId", p.get("holderId")));
        on("im/friend/update", p -> {
            Map<String, Object> row = byId("watchFriend", p);
            row.putAll(fields(p));
            return null;
        });
        on("im/friend/delete", p -> {
            t("watchFriend").remove(byId("watchFriend", p));
            return null;
        });

        // chat and messages -------------------------------------------------------------------
        Route send = p -> {
            Map<String, Object> row = fields(p);
            Object to = p.containsKey("friendId") ? p.get("friendId") : p.get("holderId");
            row.put("holderId", to);
            row.put("from", p.get("memberId"));
            row.put("to", to);
            if (p.get("msg") != null && p.get("msg").startsWith("http")) {
                row.put("url", p.get("msg"));
            }
            add("chat", row);
            row.put("msgId", row.get("messageId"));
            return row;
        };
        on("im/message/send", send);
        on("chat/sendInfo", send);
        Route chatList = p -> {
            Object holder = p.containsKey("friendId") ? p.get("friendId") : p.get("holderId");
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> row : where("chat", "holderId", holder)) {
                // the phone keeps what it sent itself: only the watch's messages come back
                if (num(row.get("messageId")) > num(p.get("messageId")) && !same(row.get("from"), p.get("memberId"))) {
                    Map<String, Object> v = new LinkedHashMap<>(row);
                    v.put("msgId", row.get("messageId"));
                    list.add(v);
                }
            }
            int rows = (int) num(p.get("rows"));
            return rows > 0 && list.size() > rows ? new ArrayList<>(list.subList(0, rows)) : list;
        };
        on("im/message/list", chatList);
        on("chat/getInfo", chatList);
        on("sms/get", p -> page(where("sms", "holderId", p.get("holderId")), "messageId", p.get("messageId"),
                p.get("direction"), p.get("size")));
        on("sms/delete", p -> {
            t("sms").remove(byId("sms", p));
            return where("sms", "holderId", p.get("holderId"));
        });
        on("log_message/get", p -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> row : page(where("logMessage", "holderId", p.get("holderId")), "messageId",
                    p.get("messageId"), p.get("direction"), p.get("size"))) {
                Map<String, Object> v = new LinkedHashMap<>(row);
                v.put("ispush", 1); // a logged push; the app deletes it through log_message/delete.json
                list.add(v);
            }
            return list;
        });
        on("log_message/list.json", p -> {
            List<Map<String, Object>> all = byIdDesc(where("logMessage", "holderId", p.get("holderId")), "messageId");
            int first = (int) Math.min(all.size(), num(p.get("first")));
            int count = (int) num(p.get("count"));
            return new ArrayList<>(all.subList(first, count > 0 ? Math.min(all.size(), first + count) : all.size()));
        });
        on("log_message/delete.json", p -> {
            t("logMessage").remove(byId("logMessage", p));
            return null;
        });
        on("message/list.json", p -> byIdDesc(where("sysMessage", "holderId", p.get("holderId")), "messageId"));
        on("message/delete.json", p -> {
            t("sysMessage").remove(byId("sysMessage", p));
            return null;
        });
        on("notification/list", p -> byIdDesc(where("notification", "holderId", p.get("holderId")), "notifyId"));
        on("notification/delete", p -> {
            t("notification").remove(byId("notification", p));
            return null;
        });
        on("record/list.json", p -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> row : where("record", "holderId", p.get("holderId"))) {
                if (p.get("date") == null || String.valueOf(row.get("date")).startsWith(p.get("date"))) {
                    list.add(row);
                }
            }
            return list;
        });
        on("record/delete.json", p -> {
            t("record").remove(byId("record", p));
            return null;
        });
        on("content/list.json", p -> t("content"));

        // calls -----------------------------------------------------------------------------
        on("video/notifyJoinChannel", p -> call(p, true));
        on("video/notifyJoinVoiceChannel", p -> call(p, false));
        on("callRecords/add", p -> {
            add("callRecord", fields(p));
            return null;
        });


        // pictures --------------------------------------------------------------------------
        on("holderAlbum/set/list", this::albumDays);
        on("holderAlbum/day/list", p -> {
            List<Map<String, Object>> files = new ArrayList<>();
            Map<String, Object> last = first("albumFile", "uploadTime", p.get("fromTime"));
            for (Map<String, Object> f : where("albumFile", "holderId", p.get("holderId"))) {
                if (last != null && !day(f).equals(day(last))) {
                    continue;
                }
                if (num(p.get("fromTime")) == 0 || num(f.get("uploadTime")) < num(p.get("fromTime"))) {
                    files.add(f);
                }
            }
            files.sort(Comparator.comparingLong((Map<String, Object> r) -> num(r.get("uploadTime"))).reversed());
            return albumDay(p, files.isEmpty() ? null : day(files.get(0)), files);
        });
        on("holderAlbum/recommend", p -> {
            List<String> urls = new ArrayList<>();
            for (Map<String, Object> f : where("albumFile", "holderId", p.get("holderId"))) {
                if (num(f.get("uploadTime")) > num(p.get("lastViewTime"))) {
                    urls.add(String.valueOf(f.get("url")));
                }
            }
            Map<String, Object> v = new LinkedHashMap<>();
            v.put("holderId", p.get("holderId"));
            v.put("fileUpdateNum", urls.size());
            v.put("fileList", urls);
            return v;
        });
        on("holderAlbum/day/upvote", p -> {
            for (Map<String, Object> u : where("upvote", "holderId", p.get("holderId"))) {
                if (same(u.get("day"), p.get("day")) && same(u.get("memberId"), p.get("memberId"))) {
                    throw new Fail(LIKED, "Already liked");
                }
            }
            add("upvote", fields(p));
            return null;
        });
        on("holderAlbum/delete", p -> {
            for (String id : ids(p.get("fileIds"))) {
                t("albumFile").removeAll(where("albumFile", "fileId", id.trim()));
            }
            return null;
        });
        on("holderAlbum/shareToPaipai", p -> {
            Map<String, Object> m = first("member", "memberId", p.get("memberId"));
            for (String id : ids(p.get("fileIds"))) {
                Map<String, Object> f = need("albumFile", "fileId", id.trim());
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("fileId", f.get("fileId"));
                row.put("url", f.get("url"));
                row.put("thumbnailUrl", f.get("thumbnailUrl"));
                row.put("holderId", p.get("holderId"));
                row.put("memberId", p.get("memberId"));
                row.put("title", p.get("shareTitle"));
                row.put("desc", p.get("shareDesc"));
                row.put("name", m != null ? m.get("nickName") : null);
                row.put("avatar", m != null ? m.get("avatar") : null);
                row.put("zanNum", 0);
                row.put("veiwNum", 0);
                add("paipai", row);
            }
            return null;
        });
        on("paipai/list", p -> paipaiRows(p));
        on("paipai/space/list", p -> {
            // the space of the watch whose shared picture was opened
            Map<String, String> q = new HashMap<>(p);
            q.put("holderId", String.valueOf(byId("paipai", p).get("holderId")));
            return paipaiRows(q);
        });
        on("paipai/top", p -> {
            List<Map<String, Object>> list = paipaiRows(new HashMap<>(p));
            list.sort(Comparator.comparingLong((Map<String, Object> r) -> num(r.get("zanNum"))).reversed());
            return list.size() > 10 ? new ArrayList<>(list.subList(0, 10)) : list;
        });
        on("paipai/space/top", p -> {
            for (Map<String, Object> row : paipaiRows(new HashMap<>(p))) {
                if (same(row.get("paipaiId"), p.get("paipaiId"))) {
                    Map<String, Object> h = first("holder", "holderId", row.get("holderId"));
                    if (h != null && h.get("name") != null) {
                        row.put("name", h.get("name"));
                        row.put("avatar", h.get("avatar"));
                    }
                    return row;
                }
            }
            return null;
        });
        on("paipai/view", p -> {
            Map<String, Object> row = byId("paipai", p);
            row.put("veiwNum", num(row.get("veiwNum")) + 1);
            return null;
        });
        on("paipai/zan", p -> {
            Map<String, Object> row = byId("paipai", p);
            String key = p.get("memberId") + "/" + row.get("paipaiId");
            if (first("zan", "key", key) == null) {
                add("zan", new LinkedHashMap<>(Collections.singletonMap("key", key)));
                row.put("zanNum", num(row.get("zanNum")) + 1);
            }
            return null;
        });
        on("paipai/delete", p -> {
            t("paipai").remove(byId("paipai", p));
            return null;
        });

        // sport -----------------------------------------------------------------------------
        on("sport/info", p -> sportDay(p.get("holderId"), p.get("currentDate")));
        on("sport/getHisStep", p -> sportDay(p.get("holderId"), p.get("hisDate")));
        on("sport/getGoal", p -> sportDay(p.get("holderId"), null));
        on("sport/updateGoal", p -> {
            t("sportGoal").removeAll(where("sportGoal", "holderId", p.get("holderId")));
            add("sportGoal", fields(p));
            return null;
        });
        on("sport/step/count", p -> {
            Map<String, Object> v = sportDay(p.get("holderId"), null);
            long steps = 0;
            List<String> data = new ArrayList<>();
            for (Map<String, Object> row : where("sport", "holderId", p.get("holderId"))) {
                String date = String.valueOf(row.get("date"));
                if (date.compareTo(String.valueOf(p.get("fromDate"))) >= 0
                        && date.compareTo(String.valueOf(p.get("toDate"))) <= 0) {
                    steps += num(row.get("stepValue"));
                    data.add(String.valueOf(num(row.get("stepValue"))));
                }
            }
            v.put("fromDate", p.get("fromDate"));
            v.put("toDate", p.get("toDate"));
            v.put("stepValue", steps);
            v.put("stepData", data);
            return v;
        });
    }

    /** The paths served. */
    public List<String> paths() {
        List<String> list = new ArrayList<>(routes.keySet());
        Collections.sort(list);
        return list;
    }
}
