package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's own backend server (the services the app names under several hosts:
 * .../YfriendService/DoGetUser, .../AppService/DoGetTeacher, .../OrderService/DoGetStudentOrder, ...).
 * That server can't be had; this is a small working replacement: a JDK HTTP server on port 80 of the
 * address "service.example" resolves to (stubs/hosts, passed as -Djdk.net.hosts.file), state in
 * memory seeded from stubs/backend/seed.json.
 * Tests: BackendServer.start() once, BackendServer.reset() before each test (fresh seed),
 * BackendServer.lastSmsCode(phone) for the code the app asked for (also printed to the console).
 *
 * Routing: by the LAST path segment and the `action` param, whatever the host and path prefix;
 * params from the GET query and the POST x-www-form-urlencoded body (UTF-8). Every answer is HTTP 200
 * UTF-8 JSON {"code":"success"|"failure","msg":...,"data":...}, except DoGetIcon (image bytes or 404).
 * "uid" below = the student's id, sent as `sid` or under the blank key "" (both are accepted).
 * Paged lists: `limit` = page (1-based), `perPageNo` = page size (default 10); page 1 may be [],
 * a page past the end answers "failure".
 *
 * DoGetUser  sms_login        phone -> issues a 6-digit code; data = smstime (String)
 *            search_meeesage  student (phone), smscode[, smstime] -> data = user (below); the code is used up
 *            login            student (student or mobile), password -> data = user
 *                             user: {"": id, classes, balance, password, student, mobile, greencard, icon,
 *                             nickname, city, bornin, years, location, borntime, sex, qq}
 *            search           user -> "success" when NO account has that name (a first third-party login,
 *                             which LoginActivity then saves), "failure" when it exists (it then logs in
 *                             with password "")
 *            save             student or user, password, "" (sex), nickname, mobile, icon, city, bornin,
 *                             greencard, years, borntime, location, qq, chargepassword [, smscode, smstime:
 *                             then checked against mobile, or student] -> data = user; taken name fails
 *            update_message   student, nickname, borntime, city, "" (sex), years, greencard, bornin, qq (those sent)
 *            update_icon      student, filename, file (Base64, line breaks ignored) -> stored, served by DoGetIcon
 *            update_password  student, newpassword, and password (the old one) or smscode[, smstime] (sent to
 *                             the account's mobile)
 *            update_mobile    student, mobile (new), smscode[, smstime] (sent to the new mobile)
 * DoGetIcon        name -> the image (seeded: u1.png u2.png t1.png..t5.png; uploads by filename)
 * DoGetTeacher     getTeacher  region ("苏州", "上海"), sortBy ("students" = most students first, else by tid)
 *                              -> data = teachers: tid, students, commentsAll/Good/Middle/Bad (counted from the
 *                              comments: good 4-5 stars, middle 3, bad 1-2), name, sex, workyears, licences,
 *                              mobile, icon, location, introduction, starlevel, price, region; none -> failure
 *                  search      name (part of it) -> data = teachers; none -> failure with msg
 * DoGetOrderTime   search      tid -> 9 rows, 3 dates (today first, yyyy-MM-dd) x subjects 科目二/科目三/陪练:
 *                              otid, tid, ninesid..twentyonesid (0 free, else the booking student's id),
 *                              otime, subject, status
 * DoGetStudentComment getComments tid, type (all|good|middle|bad), limit, perPageNo -> data = scid, sid, tid,
 *                              starlevel, studentName, studentIcon, comments, commenttime (newest first)
 *                  save        soid, starlevel (1-5), comments -> order "need comment" (3) -> done (4)
 * DoGetStudentOrder / DoGetStudentClassOrder (ordinary orders / class-hour orders, told apart by endpoint):
 *                  get_myorder / get_myclassorder  uid, type (all | needPay or needConfirm | needUse |
 *                              needComment), limit -> data = orders (newest first): soid, sid, tid, students,
 *                              processStatus (1 unpaid/unconfirmed, 2 to use, 3 to comment, 4 done), payType,
 *                              orderNo, teacherName, workYears, teacherSex, teacherLicence, teacherIcon,
 *                              orderTime ("yyyy-MM-dd HH:00-HH:00"), orderSubject, orderPrice (yuan, or class
 *                              hours), sotime, status (label), payString (Alipay order info; "" for class orders)
 *                  close       uid, soid -> cancels (1; frees the slots) or deletes (4); other states fail
 *                  save (ordinary) uid, otid, startIndex, endIndex (start/end hour - 8, as CouchDetailActivity puts
 *                              them) [, tid] -> places an order (ConfirmOrderActivity): books the slots,
 *                              price = hours x coach price, state 1; data = the order
 *                  confirmClassOrder (class)  uid, soid -> 1 -> 2, the hours taken from the student's classes
 *                  get_usedclass (class)      uid, limit -> lessons taken (class orders in state 3 or 4): id,
 *                              soid, sid, tid, classes, tname, oclock, otime, utime
 * DoGetStudentWithDraw save    uid, soid, rsid (1-3), total (= orderPrice) -> refund of an order in
 *                              state 2: state 5 (listed nowhere), slots freed, class hours given back
 * DoGetStudentCharge getChargeLimit -> data = {"": id, classes, amount} (the first limit)
 *                  save        uid, classes, amount (must match a limit), sctype -> a charge (unpaid);
 *                              data = Alipay order info "out_trade_no=..&total_amount=..&subject=..&notify_url=.."
 *                  get_mycharge uid, limit -> charges: id, sid, sctype, classes, succeed (0/1), amount,
 *                              chargeno, sctime
 * DoAlipayNotify   out_trade_no (an orderNo or a chargeno) [, total_amount, trade_status TRADE_SUCCESS] -> the
 *                              payment service's paid notice (to the notify_url of every pay string; PayTask's
 *                              stand-in sends it): order 1 -> 2, or the charge paid and its classes added
 * DoGetAbout       getAbout    -> data = aid, companyname, companyphone, companyboss, companyintro (with literal
 *                              \n), appintro
 * DoGetType        (any)       -> data = [{id, type_name}] (科目二, 科目三, 陪练)
 * DoGetAbout and DoGetStudentCharge answer a failure's msg as a JSON object {"msg": text}: their callers
 * read it with getJSONObject("msg"). A missing or malformed param answers "failure".
 */
public final class BackendServer {
    /** JVM-wide slot for the running server: each Robolectric sandbox loads this class anew. */
    private static final String RUNNING = "backend.BackendServer.running";
    private static HttpServer server;
    private static Store store;

    private BackendServer() {
    }

    /** Starts the server (once per class loader; a server another class loader started is replaced). */
    public static synchronized void start() throws IOException {
        if (server != null && System.getProperties().get(RUNNING) == server) return;
        Object other = System.getProperties().get(RUNNING);
        if (other instanceof HttpServer) ((HttpServer) other).stop(0);
        if (store == null) reset();
        InetAddress address;
        try {
            address = InetAddress.getByName("service.example");
        } catch (UnknownHostException e) {
            address = InetAddress.getLoopbackAddress();
        }
        server = HttpServer.create(new InetSocketAddress(address, 80), 0);
        server.createContext("/", BackendServer::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        System.getProperties().put(RUNNING, server);
        System.out.println("[backend] listening on " + address.getHostAddress() + ":80");
    }

    public static synchronized void stop() {
        if (server == null) return;
        System.getProperties().remove(RUNNING, server);
        server.stop(0);
        server = null;
    }

    /** Forgets every change: the state is the seed again. */
    public static synchronized void reset() {
        store = new Store(seed());
    }

    /** The SMS code most recently issued to phone (and not yet used), or null. */
    public static synchronized String lastSmsCode(String phone) {
        String[] e = store == null ? null : store.sms.get(Store.phone(phone));
        return e == null ? null : e[0];
    }

    public static void main(String[] args) throws IOException {
        start();
    }

    private static JSONObject seed() {
        try {
            Path file = Paths.get("stubs", "backend", "seed.json");
            if (Files.exists(file)) return new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
            try (InputStream in = BackendServer.class.getResourceAsStream("seed.json")) {
                if (in == null) throw new IOException("stubs/backend/seed.json not found (run from the project root)");
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = ex.getRequestURI().getRawQuery();
        for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.UTF_8);
            p.putIfAbsent(k, eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return p;
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String endpoint = path.substring(path.lastIndexOf('/') + 1);
        Object answer;
        try {
            Map<String, String> p = params(ex);
            synchronized (BackendServer.class) {
                if (store == null) reset();
                answer = store.answer(endpoint, p.getOrDefault("action", ""), p);
            }
        } catch (RuntimeException e) {
            System.out.println("[backend] " + path + ": " + e);
            answer = Store.fail(e.getClass() == IllegalArgumentException.class ? e.getMessage() : "参数错误");
        }
        if (answer instanceof Map && "failure".equals(((Map<?, ?>) answer).get("code"))
                && (endpoint.equals("DoGetAbout") || endpoint.equals("DoGetStudentCharge"))) {
            @SuppressWarnings("unchecked")
            Map<String, Object> m = (Map<String, Object>) answer;
            Map<String, Object> msg = new LinkedHashMap<>();
            msg.put("msg", m.get("msg"));
            m.put("msg", msg);
        }
        int status = 200;
        byte[] bytes;
        if (answer instanceof byte[]) {
            bytes = (byte[]) answer;
            ex.getResponseHeaders().set("Content-Type", bytes.length > 1 && bytes[1] == 'P' ? "image/png" : "image/jpeg");
        } else if (answer == null) {
            status = 404;
            bytes = "no such icon".getBytes(StandardCharsets.UTF_8);
        } else {
            bytes = JSONObject.wrap(answer).toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        }
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
