package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the app's web backend: its in-memory state (users, sessions, codes, bands,
 * uploaded step/heart/sleep data) and every action the app sends. BackendServer puts it on HTTP.
 * Each call answers {"status":1000,"msg":"","result":...}; another status carries a message.
 */
public final class Backend {
    public static final int OK = 1000;
    /** Any refused request; msg says why. */
    public static final int ERROR = 1001;
    /** A request token (loginToken / smsToken) that does not check. */
    public static final int ERROR_TOKEN = 1002;
    /** The verify URL does not check: session expired. */
    public static final int ERROR_AUTH = 1003;

    public static final String LOGIN = "app2018/ServletAppLogin";
    public static final String USER_DATA = "app2018/ServletAppUserData";
    public static final String SDK = "app2018/ServletAppSdkAction";
    public static final String OLD = "appUserSer.do";

    public static final String REGISTER = "register";
    public static final String MODIFY = "modify";

    static final DateTimeFormatter HOUR = DateTimeFormatter.ofPattern("yyyy-MM-dd HH");
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("HH:mm");
    static final int WARN_MAX = 100;
    static final int WARN_MIN = 50;

    /** One account. Public fields so tests may adjust a seeded user. */
    public static final class User {
        public String USER_ID, USER_CODE, USER_NAME, USER_NICKNAME = "", phone, pwd;
        public String HEIGHT = "", WEIGHT = "", CLASS_NAME = "", STUDENT_ID = "", STUDENT_NAME = "";
        public String USER_TYPE = "1";
        public int DEVICE_TYPE;
        /** Bound band id per device type (2, 3). */
        public final Map<Integer, String> bands = new HashMap<Integer, String>();
        /** The phone counter's device id ("PHONE" + uuid), learnt from its uploads. */
        public String phoneDevice;
        /** Current session token (plain), null when logged out. */
        public String token;
    }

    /** One band: id, MAC, owner (USER_ID or null). */
    public static final class Band {
        public final String id;
        public String mac;
        public String owner;

        Band(String id, String mac) {
            this.id = id;
            this.mac = mac;
        }
    }

    static final class Sleep {
        LocalDateTime start;
        int minutes, deep, count;
    }

    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Fail(int status, String msg) {
            super(msg);
            this.status = status;
        }
    }

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, Band> bands = new LinkedHashMap<String, Band>();
    private final Map<String, String> codes = new HashMap<String, String>();
    private final Map<String, String> lastCodes = new HashMap<String, String>();
    private final Map<String, TreeMap<LocalDateTime, Integer>> steps = new HashMap<String, TreeMap<LocalDateTime, Integer>>();
    private final Map<String, TreeMap<LocalDateTime, Integer>> hearts = new HashMap<String, TreeMap<LocalDateTime, Integer>>();
    private final Map<String, TreeMap<String, Sleep>> sleeps = new HashMap<String, TreeMap<String, Sleep>>();
    private int nextUserId = 1001;
    private String announcedVersion = "4.6";
    private int stepTarget = 10000;

    // ---------------------------------------------------------------- settings and test access

    public synchronized void setAnnouncedVersion(String version) {
        announcedVersion = version;
    }

    public synchronized String announcedVersion() {
        return announcedVersion;
    }

    /** The last code made for the phone (either purpose), or null. */
    public synchronized String lastCode(String phone) {
        return lastCodes.get(phone);
    }

    /** The pending code for the phone and purpose (REGISTER or MODIFY), or null. */
    public synchronized String lastCode(String phone, String purpose) {
        return codes.get(phone + "|" + purpose);
    }

    /** Adds an account (password in plain text); returns it for further settings. */
    public synchronized User addUser(String userCode, String password, String name, String phone) {
        if (userByCode(userCode) != null) throw new IllegalArgumentException("exists: " + userCode);
        User u = new User();
        u.USER_ID = String.valueOf(nextUserId++);
        u.USER_CODE = userCode;
        u.USER_NAME = name;
        u.USER_NICKNAME = name;
        u.phone = phone;
        u.pwd = Crypto.password(password);
        users.put(u.USER_ID, u);
        return u;
    }

    public synchronized User user(String userCode) {
        return userByCode(userCode);
    }

    /** Adds (or updates the MAC of) a band record. */
    public synchronized Band addBand(String id, String mac) {
        Band b = band(id);
        b.mac = mac;
        return b;
    }

    public synchronized Band findBand(String id) {
        return bands.get(id);
    }

    /** Binds a band to the user for a device type, as appBindRfid does, and selects that type. */
    public synchronized void bindBand(String userCode, int type, String bandId) {
        User u = userByCode(userCode);
        if (u == null) throw new IllegalArgumentException("no user " + userCode);
        u.DEVICE_TYPE = type;
        bind(u, type, bandId);
    }

    /** Logs the user in as appLogin does and returns the plain session token. */
    public synchronized String newSession(String userCode) {
        User u = userByCode(userCode);
        u.token = newToken();
        return u.token;
    }

    /** Uploaded hourly steps of a device ("yyyy-MM-dd HH" -> steps). */
    public synchronized Map<String, Integer> stepHours(String deviceId) {
        Map<String, Integer> out = new TreeMap<String, Integer>();
        TreeMap<LocalDateTime, Integer> m = steps.get(deviceId);
        if (m != null) for (Map.Entry<LocalDateTime, Integer> e : m.entrySet()) out.put(HOUR.format(e.getKey()), e.getValue());
        return out;
    }

    /** Uploaded heart samples of a device ("yyyyMMddHHmmss" -> bpm). */
    public synchronized Map<String, Integer> heartSamples(String deviceId) {
        Map<String, Integer> out = new TreeMap<String, Integer>();
        TreeMap<LocalDateTime, Integer> m = hearts.get(deviceId);
        if (m != null) for (Map.Entry<LocalDateTime, Integer> e : m.entrySet()) out.put(STAMP.format(e.getKey()), e.getValue());
        return out;
    }

    /** Uploaded sleep records of a device ("57|yyyy-MM-dd" noon, "58|..." night -> "yyyyMMddHHmmss minutes deep"). */
    public synchronized Map<String, String> sleepRecords(String deviceId) {
        Map<String, String> out = new TreeMap<String, String>();
        TreeMap<String, Sleep> m = sleeps.get(deviceId);
        if (m != null) for (Map.Entry<String, Sleep> e : m.entrySet()) {
            out.put(e.getKey(), STAMP.format(e.getValue().start) + " " + e.getValue().minutes + " " + e.getValue().deep);
        }
        return out;
    }

    /** Forgets everything (users, bands, codes, data) and restores the default settings. */
    public synchronized void reset() {
        users.clear();
        bands.clear();
        codes.clear();
        lastCodes.clear();
        steps.clear();
        hearts.clear();
        sleeps.clear();
        nextUserId = 1001;
        announcedVersion = "4.6";
        stepTarget = 10000;
    }

    // ---------------------------------------------------------------- the entry point

    /**
     * Answers one POST: servlet is the path under /jkes/, query the verify URL's parameters,
     * body the JSON text. Returns the envelope.
     */
    public synchronized JsonObject call(String servlet, Map<String, String> query, String body) {
        JsonObject env = new JsonObject();
        try {
            JsonObject b;
            try {
                JsonElement e = body == null || body.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(body);
                if (!e.isJsonObject()) throw new Fail(ERROR, "请求格式错误");
                b = e.getAsJsonObject();
            } catch (RuntimeException e) {
                if (e instanceof Fail) throw e;
                throw new Fail(ERROR, "请求格式错误");
            }
            String action = str(b, "action");
            if (action.isEmpty()) action = str(b, "ACTION");
            Object result;
            if (LOGIN.equals(servlet)) result = login(action, query, b);
            else if (USER_DATA.equals(servlet)) result = userData(action, verify(query), b);
            else if (SDK.equals(servlet)) result = sdk(action, verify(query), b);
            else if (OLD.equals(servlet)) result = old(action, b);
            else throw new Fail(ERROR, "未知的接口: " + servlet);
            env.addProperty("status", OK);
            env.addProperty("msg", "");
            env.add("result", result == null ? new JsonObject() : gson.toJsonTree(result));
        } catch (Fail f) {
            env.addProperty("status", f.status);
            env.addProperty("msg", f.getMessage());
            env.add("result", null);
        }
        return env;
    }

    // ---------------------------------------------------------------- app2018/ServletAppLogin

    private Object login(String action, Map<String, String> q, JsonObject b) {
        if ("appCheckVersion".equals(action)) {
            return map("js_version", "1", "AppVersion", announcedVersion);
        } else if ("regUserOne".equals(action)) {
            String code = need(b, "USER_CODE", "请输入学号/工号"), phone = need(b, "phone", "请输入手机号码");
            need(b, "USER_NAME", "请输入姓名");
            checkToken(code + str(b, "timestamp"), str(b, "smsToken"));
            if (userByCode(code) != null) throw new Fail(ERROR, "该学号/工号已注册");
            if (userByPhone(phone) != null) throw new Fail(ERROR, "该手机号已注册");
            issueCode(phone, REGISTER);
            return null;
        } else if ("regUserTwo".equals(action)) {
            String code = need(b, "USER_CODE", "请输入学号/工号"), phone = need(b, "phone", "请输入手机号码");
            String name = need(b, "USER_NAME", "请输入姓名"), pwd = need(b, "pwd", "请输入密码");
            checkToken(code + str(b, "timestamp"), str(b, "smsToken"));
            if (userByCode(code) != null) throw new Fail(ERROR, "该学号/工号已注册");
            if (userByPhone(phone) != null) throw new Fail(ERROR, "该手机号已注册");
            takeCode(phone, REGISTER, str(b, "smscode"));
            User u = newUser(code, name, str(b, "USER_NICKNAME"), phone, pwd);
            return map("USER_ID", u.USER_ID);
        } else if ("modifyPwdOne".equals(action)) {
            String code = need(b, "USER_CODE", "请输入学号/工号");
            checkToken(code + str(b, "timestamp"), str(b, "smsToken"));
            User u = matchUser(code, str(b, "USER_NAME"), str(b, "phone"));
            issueCode(u.phone, MODIFY);
            return null;
        } else if ("modifyPwdTwo".equals(action)) {
            String code = need(b, "USER_CODE", "请输入学号/工号"), pwd = need(b, "pwd", "请输入新密码");
            checkToken(code + str(b, "timestamp"), str(b, "smsToken"));
            User u = matchUser(code, str(b, "USER_NAME"), str(b, "phone"));
            takeCode(u.phone, MODIFY, str(b, "smscode"));
            u.pwd = pwd;
            return null;
        } else if ("appLogin".equals(action)) {
            String code = need(b, "USER_CODE", "请输入帐号");
            checkToken(code + str(b, "timestamp"), str(b, "loginToken"));
            return doLogin(code, str(b, "PWD"));
        } else if ("appVerifyLogin".equals(action)) {
            return partInfo(verify(q));
        } else if ("updateUserBase".equals(action)) {
            return userData(action, verify(q), b);
        }
        throw unknown(action);
    }

    // ---------------------------------------------------------------- appUserSer.do (old flow)

    private Object old(String action, JsonObject b) {
        if ("regUserOne".equals(action) || "modifyPwdOne".equals(action)) {
            String phone = need(b, "phone", "请输入手机号码");
            checkToken(phone, str(b, "smsToken"));
            boolean register = "regUserOne".equals(action);
            User u = userByPhone(phone);
            if (register && u != null) throw new Fail(ERROR, "该手机号已注册");
            if (!register && u == null) throw new Fail(ERROR, "该手机号未注册");
            issueCode(phone, register ? REGISTER : MODIFY);
            return null;
        } else if ("regUserTwo".equals(action)) {
            String phone = need(b, "phone", "请输入手机号码"), pwd = need(b, "pwd", "请输入密码");
            if (userByPhone(phone) != null || userByCode(phone) != null) throw new Fail(ERROR, "该手机号已注册");
            takeCode(phone, REGISTER, str(b, "smsCode"));
            String name = str(b, "name");
            User u = newUser(phone, name, name, phone, pwd);
            return map("USER_ID", u.USER_ID);
        } else if ("modifyPwdTwo".equals(action)) {
            String phone = need(b, "phone", "请输入手机号码"), pwd = need(b, "pwd", "请输入新密码");
            User u = userByPhone(phone);
            if (u == null) throw new Fail(ERROR, "该手机号未注册");
            takeCode(phone, MODIFY, str(b, "smsCode"));
            u.pwd = pwd;
            return null;
        } else if ("appLogin".equals(action)) {
            return doLogin(need(b, "user", "请输入帐号"), str(b, "pwd"));
        }
        throw unknown(action);
    }

    // ---------------------------------------------------------------- app2018/ServletAppUserData

    private Object userData(String action, User u, JsonObject b) {
        if ("getShouhuanInfo".equals(action)) {
            String id = need(b, "rfidId", "设备号不能为空");
            Band band = bands.get(id);
            User owner = band == null || band.owner == null ? null : users.get(band.owner);
            String mac = band != null ? band.mac : looksLikeMac(id) ? id : "";
            return map("USER_NAME", owner == null ? "" : owner.USER_NAME, "MAC", mac,
                    "ISZT", owner == null ? 0 : 1, "CLASS_NAME", owner == null ? "" : owner.CLASS_NAME);
        } else if ("appBindRfid".equals(action)) {
            String id = need(b, "bindRfid", "设备号不能为空");
            if (u.DEVICE_TYPE != 2 && u.DEVICE_TYPE != 3) throw new Fail(ERROR, "请先选择手环类型");
            bind(u, u.DEVICE_TYPE, id);
            return map("RFID_ID", id, "MAC", bands.get(id).mac);
        } else if ("appNoBindRfid".equals(action)) {
            String id = u.bands.remove(u.DEVICE_TYPE);
            Band band = id == null ? null : bands.get(id);
            if (band != null && u.USER_ID.equals(band.owner)) band.owner = null;
            return null;
        } else if ("selectDeviceType".equals(action)) {
            int type;
            try {
                type = b.has("DEVICE_TYPE") ? b.get("DEVICE_TYPE").getAsInt() : -1;
            } catch (RuntimeException e) {
                type = -1;
            }
            if (type < 0 || type > 3) throw new Fail(ERROR, "设备类型不正确");
            u.DEVICE_TYPE = type;
            return map("RFID_ID", rfid(u), "MAC", mac(u));
        } else if ("setStudentID".equals(action)) {
            u.STUDENT_ID = need(b, "StudentID", "请输入学号");
            u.STUDENT_NAME = need(b, "StudentName", "请输入学生姓名");
            return null;
        } else if ("updateUserBase".equals(action)) {
            if (!str(b, "userName").isEmpty()) u.USER_NAME = str(b, "userName");
            if (b.has("height")) u.HEIGHT = str(b, "height");
            if (b.has("weight")) u.WEIGHT = str(b, "weight");
            return partInfo(u);
        } else if ("getStepCurday".equals(action)) {
            return stepSummary(readableDevice(u, str(b, "DEVICE_ID")));
        } else if ("getHeartRateCur".equals(action)) {
            return heartSummary(readableDevice(u, str(b, "DEVICE_ID")));
        } else if ("getSleepCur".equals(action)) {
            return sleepSummary(readableDevice(u, str(b, "DEVICE_ID")));
        }
        throw unknown(action);
    }

    private Map<String, Object> stepSummary(String device) {
        LocalDate today = LocalDate.now();
        int mine = dayTotal(steps.get(device), today), max = mine, ranking = 1;
        for (Map.Entry<String, TreeMap<LocalDateTime, Integer>> e : steps.entrySet()) {
            if (e.getKey().equals(device)) continue;
            int other = dayTotal(e.getValue(), today);
            max = Math.max(max, other);
            if (other > mine) ranking++;
        }
        return map("stepCur", "" + mine, "stepTarget", "" + stepTarget, "stepMax", "" + max, "myRanking", "" + ranking);
    }

    private Map<String, Object> heartSummary(String device) {
        LocalDate today = LocalDate.now();
        List<Map.Entry<LocalDateTime, Integer>> day = new ArrayList<Map.Entry<LocalDateTime, Integer>>();
        TreeMap<LocalDateTime, Integer> all = hearts.get(device);
        if (all != null) for (Map.Entry<LocalDateTime, Integer> e : all.entrySet()) if (e.getKey().toLocalDate().equals(today)) day.add(e);
        Map<String, Object> r = map("hrateCur", "", "hrateTime", "无数据", "mymax", "", "myMaxTime", "", "myMaxDate", "",
                "mymin", "", "myMinTime", "", "myMinDate", "", "myavg", "", "warnMax", "", "warnMaxCount", "",
                "warnMin", "", "warnMinCount", "", "timeStart", "", "timeEnd", "", "dataCount", "0");
        if (day.isEmpty()) return r;
        Map.Entry<LocalDateTime, Integer> first = day.get(0), last = day.get(day.size() - 1), max = first, min = first;
        long sum = 0;
        int over = 0, under = 0;
        for (Map.Entry<LocalDateTime, Integer> e : day) {
            if (e.getValue() > max.getValue()) max = e;
            if (e.getValue() < min.getValue()) min = e;
            sum += e.getValue();
            if (e.getValue() > WARN_MAX) over++;
            if (e.getValue() < WARN_MIN) under++;
        }
        r.put("hrateCur", "" + last.getValue());
        r.put("hrateTime", HM.format(last.getKey()));
        r.put("mymax", "" + max.getValue());
        r.put("myMaxTime", HM.format(max.getKey()));
        r.put("myMaxDate", max.getKey().toLocalDate().toString());
        r.put("mymin", "" + min.getValue());
        r.put("myMinTime", HM.format(min.getKey()));
        r.put("myMinDate", min.getKey().toLocalDate().toString());
        r.put("myavg", "" + Math.round((double) sum / day.size()));
        r.put("warnMax", "" + WARN_MAX);
        r.put("warnMaxCount", "" + over);
        r.put("warnMin", "" + WARN_MIN);
        r.put("warnMinCount", "" + under);
        r.put("timeStart", HM.format(first.getKey()));
        r.put("timeEnd", HM.format(last.getKey()));
        r.put("dataCount", "" + day.size());
        return r;
    }

    /** The latest noon ("57") and night ("58") records of the device. */
    private Map<String, Object> sleepSummary(String device) {
        Map<String, Object> r = new LinkedHashMap<String, Object>();
        TreeMap<String, Sleep> all = sleeps.get(device);
        String[][] kinds = {{"57", "noon"}, {"58", "night"}};
        for (String[] k : kinds) {
            Sleep s = null;
            if (all != null) for (Map.Entry<String, Sleep> e : all.entrySet()) if (e.getKey().startsWith(k[0] + "|")) s = e.getValue();
            boolean has = s != null && s.minutes > 0;
            r.put(k[1] + "Sleep", has ? "" + s.minutes : "0");
            r.put(k[1] + "SleepDeep", has ? "" + s.deep : "0");
            r.put(k[1] + "SleepStart", has ? HM.format(s.start) : "暂无数据");
            r.put(k[1] + "SleepEnd", has ? HM.format(s.start.plusMinutes(s.minutes)) : "");
        }
        return r;
    }

    // ---------------------------------------------------------------- app2018/ServletAppSdkAction

    private Object sdk(String action, User u, JsonObject b) {
        if ("getLastStepTime".equals(action)) {
            return map("LAST_TIME", HOUR.format(lastHour(steps.get(currentDevice(u)))));
        } else if ("getLastHeartRateTime".equals(action)) {
            return map("LAST_TIME", HOUR.format(lastHour(hearts.get(currentDevice(u)))));
        } else if ("getLastSleepTime".equals(action)) {
            LocalDate day = LocalDate.now().minusDays(1);
            TreeMap<String, Sleep> s = sleeps.get(currentDevice(u));
            if (s != null) for (String key : s.keySet()) {
                LocalDate next = LocalDate.parse(key.substring(3)).plusDays(1);
                if (next.isAfter(day)) day = next;
            }
            if (day.isAfter(LocalDate.now())) day = LocalDate.now();
            return map("LAST_TIME", HOUR.format(day.atStartOfDay()));
        } else if ("transSteps".equals(action)) {
            String device = uploadDevice(u, b);
            String userCode = str(b, "USER_CODE");
            if (!userCode.isEmpty() && !userCode.equals(u.USER_CODE)) throw new Fail(ERROR, "用户不匹配");
            LocalDateTime start = parseHour(str(b, "startTime"));
            JsonArray values = array(b, "steps");
            TreeMap<LocalDateTime, Integer> m = series(steps, device);
            LocalDateTime now = LocalDateTime.now();
            int n = 0;
            for (int i = 0; i < values.size(); i++) {
                LocalDateTime hour = start.plusHours(i);
                if (hour.isAfter(now)) break;
                m.put(hour, Math.max(0, number(values.get(i))));
                n++;
            }
            return map("count", n);
        } else if ("transHeartRates".equals(action)) {
            String device = uploadDevice(u, b);
            JsonArray values = array(b, "heartRates");
            TreeMap<LocalDateTime, Integer> m = series(hearts, device);
            int n = 0;
            for (JsonElement e : values) {
                JsonObject o = object(e);
                int bpm = number(o.get("heart"));
                if (bpm <= 0 || bpm >= 254) continue;
                m.put(parseStamp(str(o, "time")), bpm);
                n++;
            }
            return map("count", n);
        } else if ("transSleepData".equals(action)) {
            String device = uploadDevice(u, b);
            JsonArray values = array(b, "sleep");
            TreeMap<String, Sleep> m = sleeps.get(device);
            if (m == null) sleeps.put(device, m = new TreeMap<String, Sleep>());
            int n = 0;
            for (JsonElement e : values) {
                JsonObject o = object(e);
                String cmd = str(o, "cmd");
                if (!"57".equals(cmd) && !"58".equals(cmd)) throw new Fail(ERROR, "睡眠类型不正确: " + cmd);
                Sleep s = new Sleep();
                s.start = parseStamp(str(o, "start"));
                s.minutes = Math.max(0, number(o.get("data1")));
                s.deep = Math.max(0, number(o.get("data2")));
                s.count = Math.max(0, number(o.get("count")));
                // a night record starting after midnight belongs to the evening before
                LocalDate day = "58".equals(cmd) && s.start.getHour() < 12 ? s.start.toLocalDate().minusDays(1) : s.start.toLocalDate();
                m.put(cmd + "|" + day, s);
                n++;
            }
            return map("count", n);
        }
        throw unknown(action);
    }

    // ---------------------------------------------------------------- helpers

    /** Checks the verify URL: USER_ID, timestamp, nonce and signature against the session token. */
    private User verify(Map<String, String> q) {
        User u = q == null ? null : users.get(q.get("USER_ID"));
        String ts = q == null ? null : q.get("timestamp"), nonce = q == null ? null : q.get("nonce"), sig = q == null ? null : q.get("signature");
        if (u == null || u.token == null || ts == null || nonce == null || sig == null
                || !Crypto.signature(ts, nonce, u.token).equalsIgnoreCase(sig)) {
            throw new Fail(ERROR_AUTH, "登录已过期，请重新登录");
        }
        return u;
    }

    private void checkToken(String p, String token) {
        if (!Crypto.checkRequestToken(p, token)) throw new Fail(ERROR_TOKEN, "请求验证失败");
    }

    private Map<String, Object> doLogin(String account, String pwd) {
        User u = userByCode(account);
        if (u == null) u = userByPhone(account);
        if (u == null) throw new Fail(ERROR, "用户不存在");
        if (!u.pwd.equals(pwd)) throw new Fail(ERROR, "密码错误");
        u.token = newToken();
        Map<String, Object> r = map("token", Crypto.aesEncrypt(u.token, Crypto.getTokenKey(u.USER_CODE)),
                "USER_CODE", u.USER_CODE, "USER_ID", u.USER_ID, "USER_NAME", u.USER_NAME, "RFID", rfid(u), "MAC", mac(u),
                "HEIGHT", u.HEIGHT, "WEIGHT", u.WEIGHT, "USER_NICKNAME", u.USER_NICKNAME);
        List<Object> menus = new ArrayList<Object>();
        menus.add(map("MENU_NAME", "资讯", "MENU_URL", "app2018/menu/1.html", "MENU_IMAGE", "tab_menu1"));
        menus.add(map("MENU_NAME", "服务", "MENU_URL", "app2018/menu/2.html", "MENU_IMAGE", "tab_menu2"));
        r.put("AppMenu", menus);
        List<Object> types = new ArrayList<Object>();
        types.add(map("TYPE_ID", 1, "TYPE_NAME", "手机计步"));
        types.add(map("TYPE_ID", 2, "TYPE_NAME", "微信手环"));
        types.add(map("TYPE_ID", 3, "TYPE_NAME", "UID手环"));
        r.put("DEVICE_LIST", types);
        r.put("UMengAliasType", "BLECARE_USER");
        r.put("JsVersion", "1");
        r.put("AppVersion", announcedVersion);
        r.put("USER_TYPE", u.USER_TYPE);
        r.put("STUDENT_ID", u.STUDENT_ID);
        r.put("DEVICE_TYPE", u.DEVICE_TYPE);
        return r;
    }

    private Map<String, Object> partInfo(User u) {
        return map("USER_ID", u.USER_ID, "USER_NAME", u.USER_NAME, "RFID", rfid(u), "MAC", mac(u), "HEIGHT", u.HEIGHT,
                "WEIGHT", u.WEIGHT, "USER_NICKNAME", u.USER_NICKNAME, "JsVersion", "1");
    }

    private User newUser(String code, String name, String nickname, String phone, String pwd) {
        User u = new User();
        u.USER_ID = String.valueOf(nextUserId++);
        u.USER_CODE = code;
        u.USER_NAME = name;
        u.USER_NICKNAME = nickname;
        u.phone = phone;
        u.pwd = pwd;
        users.put(u.USER_ID, u);
        return u;
    }

    private User matchUser(String code, String name, String phone) {
        User u = userByCode(code);
        if (u == null) throw new Fail(ERROR, "用户不存在");
        if (!u.USER_NAME.equals(name) || !u.phone.equals(phone)) throw new Fail(ERROR, "学号/工号、姓名与手机号码不匹配");
        return u;
    }

    private void bind(User u, int type, String id) {
        Band band = band(id);
        if (band.owner != null && !band.owner.equals(u.USER_ID)) throw new Fail(ERROR, "该手环已被其他用户绑定");
        String old = u.bands.get(type);
        if (old != null && !old.equals(id) && bands.get(old) != null) bands.get(old).owner = null;
        u.bands.values().remove(id);
        u.bands.put(type, id);
        band.owner = u.USER_ID;
    }

    private Band band(String id) {
        Band b = bands.get(id);
        if (b == null) bands.put(id, b = new Band(id, looksLikeMac(id) ? id : ""));
        return b;
    }

    private static boolean looksLikeMac(String id) {
        return id.matches("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}");
    }

    private String rfid(User u) {
        String id = u.bands.get(u.DEVICE_TYPE);
        return id == null ? "" : id;
    }

    private String mac(User u) {
        Band b = bands.get(rfid(u));
        return b == null || b.mac == null ? "" : b.mac;
    }

    /** The device whose data the session is about: the phone counter or the bound band. */
    private String currentDevice(User u) {
        if (u.DEVICE_TYPE == 1) return u.phoneDevice == null ? "" : u.phoneDevice;
        return rfid(u);
    }

    /** The asked device, or the current one when none is named; another user's band is refused. */
    private String readableDevice(User u, String id) {
        if (id.isEmpty() || "null".equals(id)) return currentDevice(u);
        Band b = bands.get(id);
        if (b != null && b.owner != null && !b.owner.equals(u.USER_ID)) throw new Fail(ERROR, "该设备不属于当前用户");
        return id;
    }

    private String uploadDevice(User u, JsonObject b) {
        String id = str(b, "DEVICE_ID");
        if (id.isEmpty() || "null".equals(id)) throw new Fail(ERROR, "设备号不能为空");
        if (id.startsWith("PHONE")) u.phoneDevice = id;
        else readableDevice(u, id);
        return id;
    }

    private static LocalDateTime lastHour(TreeMap<LocalDateTime, Integer> m) {
        LocalDateTime now = LocalDateTime.now().withMinute(0).withSecond(0).withNano(0);
        if (m == null || m.isEmpty()) return now.withHour(0);
        LocalDateTime last = m.lastKey().withMinute(0).withSecond(0).withNano(0);
        return last.isAfter(now) ? now : last;
    }

    private static int dayTotal(TreeMap<LocalDateTime, Integer> m, LocalDate day) {
        int sum = 0;
        if (m != null) for (Map.Entry<LocalDateTime, Integer> e : m.entrySet()) if (e.getKey().toLocalDate().equals(day)) sum += e.getValue();
        return sum;
    }

    private static TreeMap<LocalDateTime, Integer> series(Map<String, TreeMap<LocalDateTime, Integer>> all, String device) {
        TreeMap<LocalDateTime, Integer> m = all.get(device);
        if (m == null) all.put(device, m = new TreeMap<LocalDateTime, Integer>());
        return m;
    }

    /** "yyyy-MM-dd HH", optionally followed by ":mm:ss". */
    private static LocalDateTime parseHour(String s) {
        try {
            return LocalDate.parse(s.substring(0, 10)).atTime(Integer.parseInt(s.substring(11, 13)), 0);
        } catch (RuntimeException e) {
            throw new Fail(ERROR, "时间格式不正确: " + s);
        }
    }

    private static LocalDateTime parseStamp(String s) {
        try {
            return LocalDateTime.parse(s, STAMP);
        } catch (RuntimeException e) {
            throw new Fail(ERROR, "时间格式不正确: " + s);
        }
    }

    /** A JSON array sent as a string (as the app does) or as an array. */
    private static JsonArray array(JsonObject b, String key) {
        JsonElement e = b.get(key);
        try {
            if (e != null && e.isJsonPrimitive()) e = JsonParser.parseString(e.getAsString());
        } catch (RuntimeException x) {
            e = null;
        }
        if (e == null || !e.isJsonArray()) throw new Fail(ERROR, key + " 格式不正确");
        return e.getAsJsonArray();
    }

    private static JsonObject object(JsonElement e) {
        if (e == null || !e.isJsonObject()) throw new Fail(ERROR, "数据格式不正确");
        return e.getAsJsonObject();
    }

    private static int number(JsonElement e) {
        try {
            return e == null || e.isJsonNull() ? 0 : e.getAsInt();
        } catch (RuntimeException x) {
            throw new Fail(ERROR, "数据格式不正确: " + e);
        }
    }

    private void issueCode(String phone, String purpose) {
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone + "|" + purpose, code);
        lastCodes.put(phone, code);
        System.out.println("[backend] verification code for " + phone + " (" + purpose + "): " + code);
    }

    private void takeCode(String phone, String purpose, String code) {
        String expected = codes.get(phone + "|" + purpose);
        if (expected == null || !expected.equals(code)) throw new Fail(ERROR, "验证码错误");
        codes.remove(phone + "|" + purpose);
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte x : bytes) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    private User userByCode(String code) {
        for (User u : users.values()) if (u.USER_CODE.equals(code)) return u;
        return null;
    }

    private User userByPhone(String phone) {
        for (User u : users.values()) if (u.phone != null && u.phone.equals(phone)) return u;
        return null;
    }

    private static String str(JsonObject b, String key) {
        JsonElement e = b.get(key);
        if (e == null || e.isJsonNull()) return "";
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static String need(JsonObject b, String key, String msg) {
        String v = str(b, key);
        if (v.trim().isEmpty()) throw new Fail(ERROR, msg);
        return v;
    }

    private static Fail unknown(String action) {
        return new Fail(ERROR, "未知的操作: " + action);
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
}
