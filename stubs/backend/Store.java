/*
 * Holds an in-memory backend for accounts, coaches, bookable hours, comments, orders, class
 * orders, refunds and credit charges, and answers each request as a JSON-ready map with a
 * "success" or "failure" code. The constructor turns the seed JSON into plain maps and lists. It
 * gives every coach one order time per subject for today and the next two days, each with thirteen
 * hourly slots from 9:00 to 21:00, then replays the seeded orders onto those slots. answer routes
 * an endpoint and action pair to its handler; an icon request returns raw PNG bytes, or null when
 * the icon is unknown. Orders move through processStatus 1 (unpaid or unconfirmed), 2 (to use), 3
 * (to comment), 4 (done), 5 (refunded) and 0 (closed). A slot holds the id of the student who
 * booked it, and it is cleared again when an order at status 1 is closed or an order at status 2
 * is refunded. The Alipay notice moves a paid order from status 1 to 2, or marks a charge as
 * succeeded and adds its classes to the student.
 */
package backend;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in part: the data and the work of the app's own backend server (accounts, coaches, order
 * times, comments, orders, class orders, refunds, charges, icons). State lives in memory, seeded
 * from seed.json; BackendServer routes each request here (its comment lists every action).
 */
final class Store {
    static final int PAGE_SIZE = 10;
    static final long SMS_VALID_MS = 10 * 60 * 1000;
    static final String NOTIFY_URL = "http://service.example/YfriendService/DoAlipayNotify";
    static final String[] SLOTS = {"ninesid", "tensid", "elevensid", "twelvesid", "thirteensid", "fourteensid",
            "fifteensid", "sixteensid", "seventeensid", "eighteensid", "nineteensid", "twentysid", "twentyonesid"};
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    final List<Map<String, Object>> users = new ArrayList<>(), teachers = new ArrayList<>(),
            orderTimes = new ArrayList<>(), comments = new ArrayList<>(), orders = new ArrayList<>(),
            charges = new ArrayList<>(), chargeLimits = new ArrayList<>();
    final Map<String, byte[]> icons = new HashMap<>();
    final Map<String, String[]> sms = new HashMap<>(); // phone -> {code, time}
    final Random random = new Random();
    Map<String, Object> about;
    List<Object> types;
    int nextSoid = 1000;

    @SuppressWarnings("unchecked")
    Store(JSONObject seedJson) {
        Map<String, Object> seed = (Map<String, Object>) plain(seedJson);
        for (Object u : (List<Object>) seed.get("users")) users.add((Map<String, Object>) u);
        for (Map.Entry<String, Object> e : ((Map<String, Object>) seed.get("icons")).entrySet()) {
            icons.put(e.getKey(), png(Integer.parseInt(((String) e.getValue()).substring(1), 16)));
        }
        LocalDate today = LocalDate.now();
        List<Object> subjects = (List<Object>) seed.get("subjects");
        for (Object o : (List<Object>) seed.get("teachers")) {
            Map<String, Object> t = (Map<String, Object>) o;
            teachers.add(t);
            for (int d = 0; d < 3; d++) {
                for (int s = 0; s < subjects.size(); s++) {
                    Map<String, Object> ot = new LinkedHashMap<>();
                    ot.put("otid", num(t.get("tid")) * 10 + d * 3 + s + 1);
                    ot.put("tid", num(t.get("tid")));
                    ot.put("otime", today.plusDays(d).toString());
                    ot.put("subject", subjects.get(s));
                    ot.put("slots", new int[SLOTS.length]);
                    orderTimes.add(ot);
                }
            }
        }
        for (Object o : (List<Object>) seed.get("comments")) {
            Map<String, Object> c = (Map<String, Object>) o;
            c.put("scid", comments.size() + 1);
            comments.add(c);
        }
        for (String kind : new String[] {"orders", "classOrders"}) {
            for (Object o : (List<Object>) seed.get(kind)) {
                Map<String, Object> s = (Map<String, Object>) o;
                LocalDate date = today.plusDays(num(s.get("day")));
                Map<String, Object> ot = null;
                for (Map<String, Object> x : orderTimes) {
                    if (num(x.get("tid")) == num(s.get("tid")) && x.get("otime").equals(date.toString())
                            && x.get("subject").equals(s.get("subject"))) ot = x;
                }
                Map<String, Object> order = newOrder(num(s.get("soid")), kind.equals("classOrders"), num(s.get("sid")),
                        teacher(num(s.get("tid"))), ot, date.toString(), (String) s.get("subject"),
                        num(s.get("from")), num(s.get("to")), date.minusDays(3).atTime(10, 30));
                order.put("processStatus", num(s.get("status")));
            }
        }
        for (Object o : (List<Object>) seed.get("chargeLimits")) chargeLimits.add((Map<String, Object>) o);
        for (Object o : (List<Object>) seed.get("charges")) charges.add((Map<String, Object>) o);
        about = (Map<String, Object>) seed.get("about");
        types = (List<Object>) seed.get("types");
    }

    // ---- answers ----

    static Map<String, Object> ok(String msg, Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", "success");
        m.put("msg", msg);
        if (data != null) m.put("data", data);
        return m;
    }

    static Map<String, Object> fail(String msg) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", "failure");
        m.put("msg", msg);
        return m;
    }

    /** The JSON map to answer, or a byte[] (an icon), or null (no such icon: 404). */
    Object answer(String endpoint, String action, Map<String, String> p) {
        boolean cls = endpoint.equals("DoGetStudentClassOrder");
        switch (endpoint + "/" + action) {
            case "DoGetUser/sms_login": return smsLogin(p);
            case "DoGetUser/search_meeesage": return smsCodeLogin(p);
            case "DoGetUser/login": return login(p);
            case "DoGetUser/search":
                return findUser(need(p, "user")) == null ? ok("该用户未注册", null) : fail("该用户已注册");
            case "DoGetUser/save": return register(p);
            case "DoGetUser/update_message": return updateMessage(p);
            case "DoGetUser/update_icon": return updateIcon(p);
            case "DoGetUser/update_password": return updatePassword(p);
            case "DoGetUser/update_mobile": return updateMobile(p);
            case "DoGetTeacher/getTeacher": return teachersOfRegion(need(p, "region"), p.get("sortBy"));
            case "DoGetTeacher/search": return searchTeachers(need(p, "name").trim());
            case "DoGetOrderTime/search": return orderTimesOf(Integer.parseInt(need(p, "tid")));
            case "DoGetStudentComment/getComments": return commentsOf(p);
            case "DoGetStudentComment/save": return saveComment(p);
            case "DoGetStudentOrder/get_myorder":
            case "DoGetStudentClassOrder/get_myclassorder": return orderList(p, cls);
            case "DoGetStudentOrder/close":
            case "DoGetStudentClassOrder/close": return close(p, cls);
            case "DoGetStudentOrder/save": return placeOrder(p);
            case "DoGetStudentClassOrder/confirmClassOrder": return confirmClassOrder(p);
            case "DoGetStudentClassOrder/get_usedclass": return usedClasses(p);
            case "DoGetStudentWithDraw/save": return refund(p);
            case "DoGetStudentCharge/getChargeLimit": return chargeLimit();
            case "DoGetStudentCharge/save": return saveCharge(p);
            case "DoGetStudentCharge/get_mycharge":
                return page(filter(charges, c -> num(c.get("sid")) == sid(p)), p, c -> c);
            case "DoGetAbout/getAbout": return ok("", about);
            default: break;
        }
        switch (endpoint) {
            case "DoGetIcon": return icons.get(need(p, "name"));
            case "DoAlipayNotify": return notifyPaid(p);
            case "DoGetType": return ok("", types);
            default: return fail("未知请求：" + endpoint + " " + action);
        }
    }

    // ---- accounts ----

    static String phone(String s) {
        return s == null ? null : s.replaceAll("\\s", "");
    }

    Map<String, Object> findUser(String studentOrMobile) {
        String key = phone(studentOrMobile);
        for (Map<String, Object> u : users) {
            if (u.get("student").equals(key) || u.get("mobile").equals(key)) return u;
        }
        return null;
    }

    Map<String, Object> user(int id) {
        for (Map<String, Object> u : users) if (num(u.get("id")) == id) return u;
        throw new IllegalArgumentException("用户不存在");
    }

    static Map<String, Object> userData(Map<String, Object> u) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("", u.get("id")); // LoginActivity reads the id (and the sex) under the blank key
        for (String k : new String[] {"classes", "balance", "password", "student", "mobile", "greencard", "icon",
                "nickname", "city", "bornin", "years", "location", "borntime", "sex", "qq"}) d.put(k, u.get(k));
        return d;
    }

    Object smsLogin(Map<String, String> p) {
        String phone = phone(need(p, "phone"));
        String code = String.format("%06d", random.nextInt(1000000)), time = String.valueOf(System.currentTimeMillis());
        sms.put(phone, new String[] {code, time});
        System.out.println("[backend] SMS code for " + phone + ": " + code);
        return ok("验证码已发送", time);
    }

    /** The code last issued to phone, within its time and (when sent) for its smstime; then used up. */
    boolean checkSms(String phone, Map<String, String> p) {
        String[] e = sms.get(phone);
        String code = p.get("smscode"), time = p.get("smstime");
        boolean ok = e != null && e[0].equals(code) && (time == null || time.equals(e[1]))
                && System.currentTimeMillis() - Long.parseLong(e[1]) < SMS_VALID_MS;
        if (ok) sms.remove(phone);
        return ok;
    }

    Object smsCodeLogin(Map<String, String> p) {
        Map<String, Object> u = findUser(need(p, "student"));
        if (u == null) return fail("该手机号未注册");
        if (!checkSms(phone(p.get("student")), p)) return fail("验证码错误");
        return ok("登录成功", userData(u));
    }

    Object login(Map<String, String> p) {
        Map<String, Object> u = findUser(need(p, "student"));
        if (u == null || !u.get("password").equals(p.get("password"))) return fail("手机号或密码有误");
        return ok("登录成功", userData(u));
    }

    Object register(Map<String, String> p) {
        String student = p.containsKey("student") ? p.get("student") : need(p, "user");
        String mobile = p.getOrDefault("mobile", "");
        if (student.isEmpty() || findUser(student) != null || (!mobile.isEmpty() && findUser(mobile) != null)) {
            return fail("该用户已注册");
        }
        if (p.containsKey("smscode") && !checkSms(phone(mobile.isEmpty() ? student : mobile), p)) {
            return fail("验证码错误");
        }
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("id", users.stream().mapToInt(x -> num(x.get("id"))).max().orElse(0) + 1);
        u.put("student", phone(student));
        u.put("sex", p.getOrDefault("", ""));
        for (String k : new String[] {"password", "mobile", "nickname", "icon", "city", "bornin", "greencard", "years",
                "borntime", "location", "qq", "chargepassword"}) u.put(k, p.getOrDefault(k, ""));
        u.put("classes", 0);
        u.put("balance", 0.0);
        users.add(u);
        return ok("注册成功", userData(u));
    }

    Object updateMessage(Map<String, String> p) {
        Map<String, Object> u = findUser(need(p, "student"));
        if (u == null) return fail("用户不存在");
        for (String k : new String[] {"nickname", "borntime", "city", "years", "greencard", "bornin", "qq"}) {
            if (p.containsKey(k)) u.put(k, p.get(k));
        }
        if (p.containsKey("")) u.put("sex", p.get(""));
        return ok("修改成功", null);
    }

    Object updateIcon(Map<String, String> p) {
        Map<String, Object> u = findUser(need(p, "student"));
        String name = need(p, "filename");
        if (u == null || name.isEmpty()) return fail("用户不存在");
        icons.put(name, Base64.getMimeDecoder().decode(need(p, "file"))); // line breaks ignored
        u.put("icon", name);
        return ok("头像修改成功", name);
    }

    Object updatePassword(Map<String, String> p) {
        Map<String, Object> u = findUser(need(p, "student"));
        String fresh = need(p, "newpassword");
        if (u == null) return fail("用户不存在");
        if (fresh.isEmpty()) return fail("新密码不能为空");
        if (p.containsKey("smscode") ? !checkSms((String) u.get("mobile"), p)
                : !u.get("password").equals(p.get("password"))) {
            return fail(p.containsKey("smscode") ? "验证码错误" : "原密码错误");
        }
        u.put("password", fresh);
        return ok("密码修改成功", null);
    }

    Object updateMobile(Map<String, String> p) {
        Map<String, Object> u = findUser(need(p, "student"));
        String mobile = phone(need(p, "mobile"));
        if (u == null) return fail("用户不存在");
        Map<String, Object> other = findUser(mobile);
        if (other != null && other != u) return fail("该手机号已被使用");
        if (!checkSms(mobile, p)) return fail("验证码错误");
        u.put("mobile", mobile);
        return ok("手机号修改成功", null);
    }

    // ---- coaches, order times, comments ----

    Map<String, Object> teacher(int tid) {
        for (Map<String, Object> t : teachers) if (num(t.get("tid")) == tid) return t;
        throw new IllegalArgumentException("教练不存在");
    }

    static String level(int star) {
        return star >= 4 ? "good" : star == 3 ? "middle" : "bad";
    }

    Map<String, Object> teacherData(Map<String, Object> t) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("tid", t.get("tid"));
        d.put("students", t.get("students"));
        List<Map<String, Object>> own = filter(comments, c -> num(c.get("tid")) == num(t.get("tid")));
        d.put("commentsAll", own.size());
        for (String l : new String[] {"good", "middle", "bad"}) {
            d.put("comments" + Character.toUpperCase(l.charAt(0)) + l.substring(1),
                    own.stream().filter(c -> level(num(c.get("starlevel"))).equals(l)).count());
        }
        for (String k : new String[] {"name", "sex", "workyears", "licences", "mobile", "icon", "location",
                "introduction", "starlevel", "price", "region"}) d.put(k, t.get(k));
        return d;
    }

    Object teachersOfRegion(String region, String sortBy) {
        String r = region.trim().replaceAll("市$", "");
        List<Map<String, Object>> list = filter(teachers, t -> t.get("region").equals(r));
        if ("students".equals(sortBy)) list.sort(desc("students"));
        if (list.isEmpty()) return fail("暂无" + region + "地区教练数据");
        return ok("", list.stream().map(this::teacherData).collect(Collectors.toList()));
    }

    Object searchTeachers(String name) {
        if (name.isEmpty()) return fail("请输入教练姓名");
        List<Map<String, Object>> list = filter(teachers, t -> ((String) t.get("name")).contains(name));
        if (list.isEmpty()) return fail("没有找到相关教练");
        return ok("", list.stream().map(this::teacherData).collect(Collectors.toList()));
    }

    Object orderTimesOf(int tid) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> ot : filter(orderTimes, x -> num(x.get("tid")) == tid)) {
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("otid", ot.get("otid"));
            d.put("tid", ot.get("tid"));
            int[] slots = (int[]) ot.get("slots");
            boolean free = false;
            for (int i = 0; i < SLOTS.length; i++) {
                d.put(SLOTS[i], slots[i]); // 0 free, else the id of the student who booked it
                free |= slots[i] == 0;
            }
            d.put("otime", ot.get("otime"));
            d.put("subject", ot.get("subject"));
            d.put("status", free ? "可预约" : "已约满");
            out.add(d);
        }
        return out.isEmpty() ? fail("暂无预约时间") : ok("", out);
    }

    Object commentsOf(Map<String, String> p) {
        int tid = Integer.parseInt(need(p, "tid"));
        String type = p.getOrDefault("type", "all");
        if (!type.matches("all|good|middle|bad")) return fail("参数错误");
        List<Map<String, Object>> list = filter(comments, c -> num(c.get("tid")) == tid
                && (type.equals("all") || level(num(c.get("starlevel"))).equals(type)));
        list.sort(desc("scid"));
        return page(list, p, c -> {
            Map<String, Object> d = new LinkedHashMap<>();
            Map<String, Object> u = user(num(c.get("sid")));
            for (String k : new String[] {"scid", "sid", "tid", "starlevel"}) d.put(k, c.get(k));
            d.put("studentName", u.get("nickname"));
            d.put("studentIcon", u.get("icon"));
            d.put("comments", c.get("comments"));
            d.put("commenttime", c.get("commenttime"));
            return d;
        });
    }

    Object saveComment(Map<String, String> p) {
        Map<String, Object> o = order(Integer.parseInt(need(p, "soid")));
        int star = Integer.parseInt(need(p, "starlevel"));
        if (o == null) return fail("订单不存在");
        if (num(o.get("processStatus")) != 3) return fail("该订单不能评价");
        if (star < 1 || star > 5) return fail("请选择评分");
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("tid", o.get("tid"));
        c.put("sid", o.get("sid"));
        c.put("starlevel", star);
        c.put("comments", p.getOrDefault("comments", ""));
        c.put("commenttime", LocalDateTime.now().format(TIME));
        c.put("scid", comments.size() + 1);
        comments.add(c);
        o.put("processStatus", 4);
        return ok("评价成功", null);
    }

    // ---- orders and class orders ----

    Map<String, Object> order(int soid) {
        for (Map<String, Object> o : orders) if (num(o.get("soid")) == soid) return o;
        return null;
    }

    static String price(double d) {
        return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
    }

    static String payInfo(String no, String amount, String subject) {
        return "out_trade_no=" + no + "&total_amount=" + amount
                + "&subject=" + URLEncoder.encode(subject, StandardCharsets.UTF_8)
                + "&notify_url=" + URLEncoder.encode(NOTIFY_URL, StandardCharsets.UTF_8);
    }

    Map<String, Object> newOrder(int soid, boolean cls, int sid, Map<String, Object> t, Map<String, Object> ot,
            String date, String subject, int from, int to, LocalDateTime sotime) {
        Map<String, Object> o = new LinkedHashMap<>();
        String no = sotime.format(DateTimeFormatter.ofPattern("yyyyMMddHHmm")) + String.format("%04d", soid);
        String amount = cls ? String.valueOf(to - from) : price((to - from) * Double.parseDouble((String) t.get("price")));
        o.put("soid", soid);
        o.put("cls", cls);
        o.put("sid", sid);
        o.put("tid", t.get("tid"));
        o.put("processStatus", 1);
        o.put("payType", 1);
        o.put("orderNo", no);
        o.put("orderTime", String.format("%s %02d:00-%02d:00", date, from, to));
        o.put("orderSubject", subject);
        o.put("orderPrice", amount);
        o.put("sotime", sotime.format(TIME));
        o.put("payString", cls ? "" : payInfo(no, amount, t.get("name") + " " + subject));
        o.put("from", from);
        o.put("to", to);
        if (ot != null) {
            o.put("otid", ot.get("otid"));
            for (int h = from; h < to; h++) ((int[]) ot.get("slots"))[h - 9] = sid;
        }
        orders.add(o);
        return o;
    }

    static final String[][] LABELS = {{"已关闭", "待付款", "待使用", "待评价", "已完成", "已退款"},
            {"已关闭", "待确认", "待使用", "待评价", "已完成", "已退款"}};

    Map<String, Object> orderData(Map<String, Object> o) {
        Map<String, Object> t = teacher(num(o.get("tid")));
        Map<String, Object> d = new LinkedHashMap<>();
        for (String k : new String[] {"soid", "sid", "tid"}) d.put(k, o.get(k));
        d.put("students", t.get("students"));
        d.put("processStatus", o.get("processStatus"));
        d.put("payType", o.get("payType"));
        d.put("orderNo", o.get("orderNo"));
        d.put("teacherName", t.get("name"));
        d.put("workYears", t.get("workyears"));
        d.put("teacherSex", t.get("sex"));
        d.put("teacherLicence", t.get("licences"));
        d.put("teacherIcon", t.get("icon"));
        for (String k : new String[] {"orderTime", "orderSubject", "orderPrice", "sotime"}) d.put(k, o.get(k));
        d.put("status", LABELS[o.get("cls").equals(true) ? 1 : 0][num(o.get("processStatus"))]);
        d.put("payString", o.get("payString"));
        return d;
    }

    Object orderList(Map<String, String> p, boolean cls) {
        int sid = sid(p);
        int status;
        switch (need(p, "type")) {
            case "all": status = 0; break;
            case "needPay": case "needConfirm": status = 1; break;
            case "needUse": status = 2; break;
            case "needComment": status = 3; break;
            default: return fail("参数错误");
        }
        List<Map<String, Object>> list = filter(orders, o -> o.get("cls").equals(cls) && num(o.get("sid")) == sid
                && (status == 0 ? num(o.get("processStatus")) >= 1 && num(o.get("processStatus")) <= 4
                        : num(o.get("processStatus")) == status));
        list.sort(desc("soid"));
        return page(list, p, this::orderData);
    }

    /** Gives back the order-time slots an unpaid or unused order holds. */
    void freeSlots(Map<String, Object> o) {
        for (Map<String, Object> ot : orderTimes) {
            if (ot.get("otid").equals(o.get("otid"))) {
                int[] slots = (int[]) ot.get("slots");
                for (int h = num(o.get("from")); h < num(o.get("to")); h++) {
                    if (slots[h - 9] == num(o.get("sid"))) slots[h - 9] = 0;
                }
            }
        }
    }

    Object close(Map<String, String> p, boolean cls) {
        Map<String, Object> o = order(Integer.parseInt(need(p, "soid")));
        if (o == null || !o.get("cls").equals(cls) || num(o.get("sid")) != sid(p)) return fail("订单不存在");
        int status = num(o.get("processStatus"));
        if (status != 1 && status != 4) return fail("该订单不能删除");
        if (status == 1) freeSlots(o);
        o.put("processStatus", 0);
        return ok(status == 1 ? "订单已取消" : "订单已删除", null);
    }

    Object placeOrder(Map<String, String> p) {
        int sid = sid(p);
        user(sid);
        int otid = Integer.parseInt(need(p, "otid"));
        int from = Integer.parseInt(need(p, "startIndex")) + 8, to = Integer.parseInt(need(p, "endIndex")) + 8;
        Map<String, Object> ot = null;
        for (Map<String, Object> x : orderTimes) if (num(x.get("otid")) == otid) ot = x;
        if (ot == null || p.containsKey("tid") && Integer.parseInt(p.get("tid")) != num(ot.get("tid"))) {
            return fail("预约时间不存在");
        }
        if (from < 9 || to > 22 || from >= to) return fail("预约时间有误");
        int[] slots = (int[]) ot.get("slots");
        for (int h = from; h < to; h++) {
            if (slots[h - 9] != 0) return fail("您选择的时间段已被其他学员预约，请重新选择！");
        }
        Map<String, Object> o = newOrder(nextSoid++, false, sid, teacher(num(ot.get("tid"))), ot, (String) ot.get("otime"),
                (String) ot.get("subject"), from, to, LocalDateTime.now().withNano(0));
        return ok("预约成功", orderData(o));
    }

    Object confirmClassOrder(Map<String, String> p) {
        Map<String, Object> o = order(Integer.parseInt(need(p, "soid")));
        if (o == null || !o.get("cls").equals(true) || num(o.get("sid")) != sid(p)) return fail("订单不存在");
        if (num(o.get("processStatus")) != 1) return fail("该订单已确认");
        Map<String, Object> u = user(sid(p));
        int hours = Integer.parseInt((String) o.get("orderPrice"));
        if (num(u.get("classes")) < hours) return fail("课时不足，请先充值");
        u.put("classes", num(u.get("classes")) - hours);
        o.put("processStatus", 2);
        return ok("确认成功，已扣除" + hours + "课时", null);
    }

    Object usedClasses(Map<String, String> p) {
        int sid = sid(p);
        List<Map<String, Object>> list = filter(orders, o -> o.get("cls").equals(true) && num(o.get("sid")) == sid
                && (num(o.get("processStatus")) == 3 || num(o.get("processStatus")) == 4));
        list.sort(desc("soid"));
        return page(list, p, o -> {
            Map<String, Object> d = new LinkedHashMap<>();
            String[] when = ((String) o.get("orderTime")).split(" ");
            d.put("id", o.get("soid"));
            d.put("soid", o.get("soid"));
            d.put("sid", o.get("sid"));
            d.put("tid", o.get("tid"));
            d.put("classes", Integer.parseInt((String) o.get("orderPrice")));
            d.put("tname", teacher(num(o.get("tid"))).get("name"));
            d.put("oclock", when[1]);
            d.put("otime", when[0]);
            d.put("utime", when[0] + " " + when[1].substring(6) + ":00");
            return d;
        });
    }

    Object refund(Map<String, String> p) {
        Map<String, Object> o = order(Integer.parseInt(need(p, "soid")));
        if (o == null || num(o.get("sid")) != sid(p)) return fail("订单不存在");
        if (num(o.get("processStatus")) != 2) return fail("该订单不能退款");
        int rsid = Integer.parseInt(need(p, "rsid"));
        if (rsid < 1 || rsid > 3) return fail("请选择退款原因");
        if (!paidAmount(p, "total", (String) o.get("orderPrice"))) return fail("退款金额有误");
        freeSlots(o);
        if (o.get("cls").equals(true)) {
            Map<String, Object> u = user(sid(p));
            u.put("classes", num(u.get("classes")) + Integer.parseInt((String) o.get("orderPrice")));
        }
        o.put("processStatus", 5);
        return ok("退款申请已提交", null);
    }

    // ---- charges (class credits bought by Alipay) ----

    Object chargeLimit() {
        Map<String, Object> l = chargeLimits.get(0), d = new LinkedHashMap<>();
        d.put("", l.get("id")); // MyChargeActivity reads the id under the blank key
        d.put("classes", l.get("classes"));
        d.put("amount", l.get("amount"));
        return ok("", d);
    }

    Object saveCharge(Map<String, String> p) {
        int sid = sid(p), classes = Integer.parseInt(need(p, "classes"));
        double amount = Double.parseDouble(need(p, "amount"));
        user(sid);
        Map<String, Object> limit = null;
        for (Map<String, Object> l : chargeLimits) if (num(l.get("classes")) == classes) limit = l;
        if (limit == null || ((Number) limit.get("amount")).doubleValue() != amount) return fail("充值金额有误");
        Map<String, Object> c = new LinkedHashMap<>();
        int id = charges.stream().mapToInt(x -> num(x.get("id"))).max().orElse(0) + 1;
        LocalDateTime now = LocalDateTime.now().withNano(0);
        c.put("id", id);
        c.put("sid", sid);
        c.put("sctype", Integer.parseInt(p.getOrDefault("sctype", "1")));
        c.put("classes", classes);
        c.put("succeed", 0);
        c.put("amount", amount);
        c.put("chargeno", "C" + now.format(DateTimeFormatter.ofPattern("yyyyMMddHHmm")) + String.format("%04d", id));
        c.put("sctime", now.format(TIME));
        charges.add(c);
        return ok("", payInfo((String) c.get("chargeno"), price(amount), "购买" + classes + "课时"));
    }

    /** Alipay's paid notice for an order (orderNo) or a charge (chargeno); a repeated notice is answered alike. */
    Object notifyPaid(Map<String, String> p) {
        String no = need(p, "out_trade_no"), status = p.getOrDefault("trade_status", "TRADE_SUCCESS");
        if (!status.equals("TRADE_SUCCESS") && !status.equals("TRADE_FINISHED")) return fail("未支付");
        for (Map<String, Object> o : orders) {
            if (o.get("orderNo").equals(no) && o.get("cls").equals(false)) {
                if (!paidAmount(p, "total_amount", (String) o.get("orderPrice"))) return fail("金额不符");
                if (num(o.get("processStatus")) == 1) o.put("processStatus", 2);
                return ok("success", null);
            }
        }
        for (Map<String, Object> c : charges) {
            if (c.get("chargeno").equals(no)) {
                if (!paidAmount(p, "total_amount", price(((Number) c.get("amount")).doubleValue()))) return fail("金额不符");
                if (num(c.get("succeed")) == 0) {
                    c.put("succeed", 1);
                    Map<String, Object> u = user(num(c.get("sid")));
                    u.put("classes", num(u.get("classes")) + num(c.get("classes")));
                }
                return ok("success", null);
            }
        }
        return fail("订单不存在");
    }

    /** The amount sent under key (when sent) equals due. */
    static boolean paidAmount(Map<String, String> p, String key, String due) {
        try {
            return !p.containsKey(key) || Double.parseDouble(p.get(key)) == Double.parseDouble(due);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    // ---- helpers ----

    static int num(Object o) {
        return ((Number) o).intValue();
    }

    /** org.json's objects and arrays as LinkedHashMaps and ArrayLists (the seed's structures). */
    static Object plain(Object v) {
        if (v instanceof JSONArray) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) v).length(); i++) l.add(plain(((JSONArray) v).opt(i)));
            return l;
        }
        if (!(v instanceof JSONObject)) return v;
        Map<String, Object> m = new LinkedHashMap<>();
        for (Iterator<String> k = ((JSONObject) v).keys(); k.hasNext(); ) {
            String key = k.next();
            m.put(key, plain(((JSONObject) v).opt(key)));
        }
        return m;
    }

    static String need(Map<String, String> p, String key) {
        String v = p.get(key);
        if (v == null) throw new IllegalArgumentException("参数缺失：" + key);
        return v;
    }

    /** The student id: the callers send it as sid or under the blank key. */
    static int sid(Map<String, String> p) {
        return Integer.parseInt(p.containsKey("sid") ? p.get("sid") : need(p, ""));
    }

    /** Highest first by an int field. */
    static Comparator<Map<String, Object>> desc(String key) {
        return Comparator.comparingInt((Map<String, Object> m) -> num(m.get(key))).reversed();
    }

    static List<Map<String, Object>> filter(List<Map<String, Object>> l, Predicate<Map<String, Object>> keep) {
        return l.stream().filter(keep).collect(Collectors.toList());
    }

    /** Page `limit` (1-based) of perPageNo (default 10) rows; page 1 may be empty, a later page past the end fails. */
    static Object page(List<Map<String, Object>> list, Map<String, String> p,
            java.util.function.Function<Map<String, Object>, Map<String, Object>> row) {
        int page = Math.max(1, Integer.parseInt(p.getOrDefault("limit", "1")));
        int size = Integer.parseInt(p.getOrDefault("perPageNo", String.valueOf(PAGE_SIZE)));
        int from = (page - 1) * size;
        if (page > 1 && from >= list.size()) return fail("没有更多数据了");
        return ok("", list.subList(from, Math.min(list.size(), from + size)).stream().map(row).collect(Collectors.toList()));
    }

    /** A 16x16 PNG of one colour (seeded icons). */
    static byte[] png(int rgb) {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", bytes);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }
}
