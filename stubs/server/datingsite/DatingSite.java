package datingsite;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Stand-in for the app's dating site (its server can't be had here). It listens on 127.0.0.1 as an
 * HTTP proxy: plain http arrives as absolute-URI requests, https as CONNECT, after which TLS is
 * served with a keytool-made certificate for the app's host names. It answers on the path alone,
 * whatever the host, and keeps users, sessions, photos, messages, likes, visits, gifts and support
 * messages in memory, starting empty. Run by itself: java datingsite.DatingSite PORT KEYSTORE.
 */
public final class DatingSite implements AutoCloseable {
    static final String PHOTO_HOST = "http://service.example";
    static final String[][] GIFTS = {{"1", "Роза"}, {"2", "Сердце"}, {"3", "Мишка"}};
    static final String[] QUESTIONNAIRE = {"greeting", "about", "about_you", "job", "bodytype_name", "children_name",
            "weight_type", "weight", "growth_type", "growth", "facebook", "twitter", "Education_name", "Residence_name",
            "MeetingPurpose_ids", "LanguageKnowledge_ids", "LanguageKnowledge_other"};

    /** A signed-up user. */
    public static final class User {
        public int id;
        public String name, email, password, fbUserId, cityName, gcmToken = "";
        public int sexId;
        public LocalDate birthday;
        public LocalDate vipUntil;
        public long dateAdd, dateVizit;
        public final Map<String, String> info = new HashMap<>();
        public final List<Integer> photos = new ArrayList<>();

        boolean vip() {
            return vipUntil != null && !vipUntil.isBefore(LocalDate.now());
        }
    }

    /** A message, a like, a visit or a gift, from one user to another. */
    public static final class Event {
        public int id, from, to, contactId, giftId;
        public String kind, content;
        public boolean read;
    }

    public final Map<Integer, User> users = new LinkedHashMap<>();
    public final Map<String, Integer> sessions = new HashMap<>();
    public final Map<Integer, byte[]> photos = new HashMap<>();
    /** contact id -> the two users of a conversation */
    public final Map<Integer, int[]> contacts = new LinkedHashMap<>();
    public final List<Event> events = new ArrayList<>();
    /** support messages: "user_id|rating|delete|content" */
    public final List<String> support = new ArrayList<>();
    /** every POST as "http /path" or "https /path", in order */
    public final List<String> requests = new ArrayList<>();
    /** paths a test makes fail: answered with HTTP 500, as a broken site would */
    public final List<String> failing = new ArrayList<>();
    private int nextId = 1;
    private long clock = 0;

    private final ServerSocket server;
    private final SSLContext tls;

    public DatingSite(int port, String keystore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        char[] password = "changeit".toCharArray();
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        // Conscrypt explicitly: the JDK's own TLS, first used after Robolectric puts Conscrypt first,
        // fails for the whole JVM.
        tls = SSLContext.getInstance("TLS", org.conscrypt.Conscrypt.newProvider());
        tls.init(kmf.getKeyManagers(), null, null);
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::acceptLoop, "dating-site");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static void main(String[] args) throws Exception {
        new DatingSite(Integer.parseInt(args[0]), args[1]);
        Thread.currentThread().join();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> handle(s), "dating-site-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void handle(Socket s) {
        try (Socket raw = s) {
            raw.setSoTimeout(20000);
            Request r = Request.read(raw.getInputStream());
            if ("CONNECT".equals(r.method)) {
                String host = r.target.substring(0, r.target.lastIndexOf(':'));
                OutputStream out = raw.getOutputStream();
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                try (SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(raw, host, 443, false)) {
                    ssl.setUseClientMode(false);
                    ssl.startHandshake();
                    respond(ssl.getOutputStream(), Request.read(ssl.getInputStream()), "https");
                }
            } else {
                respond(raw.getOutputStream(), r, "http");
            }
        } catch (Exception e) {
            System.out.println("dating-site: " + e);
        }
    }

    private void respond(OutputStream out, Request r, String scheme) throws IOException {
        String path = r.target.replaceFirst("^https?://[^/]+", "").replaceFirst("\\?.*$", "");
        byte[] body;
        String type = "text/xml; charset=utf-8";
        int status = 200;
        if ("GET".equals(r.method)) {
            body = image(path);
            type = "image/png";
            if (body == null) {
                status = 404;
                body = new byte[0];
            }
        } else {
            synchronized (this) {
                requests.add(scheme + " " + path);
                status = failing.contains(path) ? 500 : 200;
                body = (status == 500 ? "" : answer(path, r.params())).getBytes(StandardCharsets.UTF_8);
            }
        }
        String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : status == 500 ? " Internal Server Error" : " Not Found") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    private byte[] image(String path) throws IOException {
        if (path.startsWith("/photos/")) {
            synchronized (this) {
                return photos.get(Integer.parseInt(path.substring(8)));
            }
        }
        String file = path.startsWith("/gifts/") ? "gift" + path.substring(7) : path.startsWith("/images/") ? path.substring(8) : "";
        if (!file.matches("[a-z0-9_]+\\.png")) {
            return null;
        }
        return Files.readAllBytes(Paths.get("stubs/server/images", file));
    }

    // ---------------------------------------------------------------- the site's API

    public String answer(String path, Map<String, String> p) {
        Integer me = sessions.get(p.getOrDefault("session", ""));
        User user = me == null ? null : users.get(me);
        Map<String, String> head = new LinkedHashMap<>();
        List<Map<String, String>> rows = new ArrayList<>();
        if (user != null) {
            user.dateVizit = ++clock;
        }
        switch (path) {
            case "/api/dating/signup":
                signup(p, head);
                return xml(head, rows);
            case "/api/dating/login":
                User found = byEmail(p.getOrDefault("email", ""));
                if (found == null || found.password.isEmpty() || !found.password.equals(p.get("password"))) {
                    head.put("error", "Неверный e-mail или пароль");
                } else {
                    head.put("session", newSession(found));
                }
                return xml(head, rows);
            case "/api/user/photos/add":
            case "/my/settings/profile":
            case "/api/dating/edit":
                return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<items><item>\n<error>"
                        + esc(user == null ? "session" : multipart(path, user, p)) + "</error>\n</item></items>";
            default:
        }
        if (user == null) {
            return xml(head, rows);
        }
        head.put("session", p.get("session"));
        switch (path) {
            case "/api/dating/users":
                users(user, p, head, rows);
                break;
            case "/api/dating/contacts":
                for (Map.Entry<Integer, int[]> c : contacts.entrySet()) {
                    int other = other(c.getValue(), me);
                    if (other == 0 || !users.containsKey(other)) {
                        continue;
                    }
                    User u = users.get(other);
                    List<Event> posts = posts(c.getKey());
                    Map<String, String> row = row("contact_id", c.getKey(), "user_id", u.id, "title", title(u),
                            "city_name", u.cityName, "image_s_url", photoUrl(u, 0), "posts", posts.size());
                    row.put("content", posts.isEmpty() ? "" : posts.get(posts.size() - 1).content);
                    rows.add(0, row);
                }
                break;
            case "/api/dating/contact/posts":
                int contactId = num(p.get("contact_id"));
                int[] pair = contacts.get(contactId);
                List<Event> posts = pair == null || other(pair, me) == 0 ? new ArrayList<>() : posts(contactId);
                for (Event e : posts) {
                    if (e.to == me) {
                        e.read = true;
                    }
                    User from = users.get(e.from);
                    rows.add(row("id", e.id, "user_name", from == null ? "" : from.name, "content", e.content,
                            "gift_id", e.giftId, "gift_url", e.giftId > 0 ? giftUrl(e.giftId) : ""));
                }
                head.put("status", "ok");
                head.put("posts", String.valueOf(posts.size()));
                head.put("posts_new", String.valueOf(unread(me)));
                break;
            case "/api/dating/contacts/send":
                send(user, p, head);
                break;
            case "/api/user/vizit":
                if (users.containsKey(num(p.get("user2_id")))) {
                    event("visit", me, num(p.get("user2_id")), "Просмотр вашей анкеты", 0);
                }
                head.put("message", "vizit");
                break;
            case "/my/likes/send":
                int liked = num(p.get("user2_id"));
                boolean again = events.stream().anyMatch(e -> e.kind.equals("like") && e.from == me && e.to == liked);
                if (!users.containsKey(liked) || liked == me) {
                    head.put("message", "Анкета не найдена");
                } else if (again) {
                    head.put("message", "Вы уже отметили эту анкету");
                } else {
                    event("like", me, liked, "Вы понравились", 0);
                    head.put("message", "Вам понравилась анкета");
                }
                break;
            case "/api/support/send":
                support.add(me + "|" + p.getOrDefault("rating", "") + "|" + p.getOrDefault("delete", "0") + "|"
                        + p.getOrDefault("user2_id", "") + "|" + p.getOrDefault("content", ""));
                head.put("message", "Ваше сообщение отправлено");
                if ("1".equals(p.get("delete"))) {
                    users.remove(me);
                    sessions.values().removeIf(id -> id.equals(me));
                    head.remove("session");
                }
                break;
            case "/api/user/photos":
                int before = user.photos.size();
                for (String id : p.getOrDefault("delete_ids", "").split(",")) {
                    if (!id.isEmpty() && user.photos.remove(Integer.valueOf(num(id)))) {
                        photos.remove(num(id));
                    }
                }
                head.put("sum", String.valueOf(user.photos.size()));
                head.put("message", before > user.photos.size() ? "Фото удалены" : "");
                for (int id : user.photos) {
                    rows.add(row("id", id, "image_m_url", PHOTO_HOST + "/photos/" + id));
                }
                break;
            case "/api/get/user_data":
                head.put("name", user.name);
                head.put("email", user.email);
                head.put("birthday", user.birthday == null ? "" : user.birthday.toString());
                head.put("city_name", user.cityName);
                head.put("sex_id", String.valueOf(user.sexId));
                for (String key : QUESTIONNAIRE) {
                    head.put(key, user.info.getOrDefault(key, key.endsWith("_type") || key.equals("weight") || key.equals("growth") ? "0" : ""));
                }
                break;
            case "/api/dating/vip":
                int days = num(p.get("sum"));
                if (days <= 0) {
                    head.put("message", "Не указан срок");
                } else {
                    LocalDate from = user.vip() ? user.vipUntil : LocalDate.now();
                    user.vipUntil = from.plusDays(days);
                    head.put("message", "VIP до " + user.vipUntil);
                }
                break;
            case "/api/dating/notices":
                for (int i = events.size() - 1; i >= 0; i--) {
                    Event e = events.get(i);
                    User from = users.get(e.from);
                    if (e.to == me && !e.kind.equals("message") && from != null) {
                        rows.add(row("id", e.id, "user_name", from.name, "content", e.content,
                                "image_m_url", e.giftId > 0 ? giftUrl(e.giftId) : photoUrl(from, 0)));
                    }
                }
                break;
            case "/api/dating/gifts":
                for (String[] g : GIFTS) {
                    rows.add(row("id", g[0], "name", g[1], "image_m_url", giftUrl(num(g[0]))));
                }
                break;
            case "/api/dating/gifts/send":
                int giftId = num(p.get("gift_id"));
                if (!users.containsKey(num(p.get("user2_id"))) || giftId < 1 || giftId > GIFTS.length) {
                    head.put("message", "Подарок не отправлен");
                } else {
                    event("gift", me, num(p.get("user2_id")), "Подарок: " + GIFTS[giftId - 1][1], giftId);
                    head.put("message", "Подарок отправлен");
                }
                break;
            default:
                head.put("error", "unknown path " + path);
        }
        return xml(head, rows);
    }

    private void signup(Map<String, String> p, Map<String, String> head) {
        String fb = p.getOrDefault("fb_user_id", "");
        String error = check(null, p);
        if (error == null && fb.isEmpty() && p.getOrDefault("password", "").isEmpty()) {
            error = "Введите пароль";
        }
        if (error != null) {
            head.put("error", error);
            return;
        }
        User u = new User();
        u.id = nextId++;
        u.password = fb.isEmpty() ? p.get("password") : "";
        u.fbUserId = fb;
        fill(u, p);
        u.dateAdd = u.dateVizit = ++clock;
        users.put(u.id, u);
        head.put("session", newSession(u));
    }

    /** The account form's rules, for sign-up and edit; null when all is well. */
    private String check(User self, Map<String, String> p) {
        User other = byEmail(p.getOrDefault("email", ""));
        if (p.getOrDefault("name", "").trim().isEmpty()) {
            return "Введите имя";
        } else if (!p.getOrDefault("email", "").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return "Неверный e-mail";
        } else if (other != null && other != self) {
            return "Этот e-mail уже зарегистрирован";
        } else if (!p.getOrDefault("sex_id", "").matches("[12]")) {
            return "Укажите пол";
        } else if (date(p.get("date_birthday")) == null) {
            return "Неверная дата рождения";
        }
        return null;
    }

    private void fill(User u, Map<String, String> p) {
        u.name = p.get("name").trim();
        u.email = p.get("email");
        u.sexId = num(p.get("sex_id"));
        u.birthday = date(p.get("date_birthday"));
        u.cityName = p.getOrDefault("city_name", "");
    }

    private String multipart(String path, User user, Map<String, String> p) {
        if (path.equals("/api/user/photos/add")) {
            String file = p.get("file_param_1");
            if (file == null || file.isEmpty()) {
                return "Файл не получен";
            }
            int id = nextId++;
            photos.put(id, file.getBytes(StandardCharsets.ISO_8859_1));
            user.photos.add(id);
            return "ok";
        }
        if (path.equals("/my/settings/profile")) {
            for (String key : new String[]{"weight", "growth"}) {
                if (!p.getOrDefault(key, "").matches("\\d*")) {
                    return key.equals("weight") ? "Вес указывается числом" : "Рост указывается числом";
                }
            }
            for (String key : QUESTIONNAIRE) {
                String v = p.getOrDefault(key, "");
                user.info.put(key, v.isEmpty() && (key.equals("weight") || key.equals("growth")) ? "0" : v);
            }
            return "ok";
        }
        String error = check(user, p);
        if (error != null) {
            return error;
        }
        fill(user, p);
        if (!p.getOrDefault("password", "").isEmpty()) {
            user.password = p.get("password");
        }
        return "ok";
    }

    private void users(User me, Map<String, String> p, Map<String, String> head, List<Map<String, String>> rows) {
        if (!p.getOrDefault("gcm_token", "").isEmpty()) {
            me.gcmToken = p.get("gcm_token");
        }
        List<User> list = new ArrayList<>();
        int sex = num(p.get("sex_id")), age1 = num(p.get("age1")), age2 = num(p.get("age2"));
        boolean lenta = "1".equals(p.get("lenta")), premium = "1".equals(p.get("premium"));
        int userId = num(p.get("user_id"));
        for (User u : users.values()) {
            if (userId > 0) {
                if (u.id == userId) {
                    list.add(u);
                }
            } else if (u.id != me.id && (sex == 0 || u.sexId == sex)
                    && (!"1".equals(p.get("photo")) && !lenta || !u.photos.isEmpty())
                    && (age1 == 0 || age(u) >= age1) && (age2 == 0 || age(u) <= age2) && (!premium || u.vip())) {
                list.add(u);
            }
        }
        boolean byVizit = "date_vizit".equals(p.get("sort"));
        list.sort(Comparator.comparing((User u) -> !u.vip()).thenComparing(u -> -(byVizit ? u.dateVizit : u.dateAdd)));
        int page = Math.max(1, num(p.get("p")));
        head.put("title", lenta ? "Фотолента" : premium ? "VIP-анкеты" : byVizit ? "Активные анкеты" : "Новые анкеты");
        head.put("next", list.size() > page * 20 ? "1" : "0");
        head.put("posts_new", String.valueOf(unread(me.id)));
        head.put("sum", String.valueOf(list.size()));
        head.put("sum_lenta", String.valueOf(users.values().stream().filter(u -> !u.photos.isEmpty()).count()));
        head.put("gcm_token_flag", me.gcmToken.isEmpty() ? "0" : "1");
        head.put("session", p.get("session"));
        for (User u : list.subList(Math.min(list.size(), (page - 1) * 20), Math.min(list.size(), page * 20))) {
            StringBuilder names = new StringBuilder();
            for (int photo : u.photos) {
                names.append(names.length() == 0 ? "" : ",").append(PHOTO_HOST).append("/photos/").append(photo);
            }
            StringBuilder gifts = new StringBuilder();
            int giftCount = 0;
            for (Event e : events) {
                if (e.kind.equals("gift") && e.to == u.id) {
                    gifts.append(giftCount++ == 0 ? "" : ",").append(giftUrl(e.giftId));
                }
            }
            int posts = 0;
            for (Event e : events) {
                if (e.kind.equals("message") && e.from == u.id && e.to == me.id && !e.read) {
                    posts++;
                }
            }
            Map<String, String> row = row("lenta_flag", 0, "id", u.id, "title", title(u), "name", u.name,
                    "city_name", u.cityName, "age", age(u), "info", u.info.getOrDefault("about", ""),
                    "greeting", u.info.getOrDefault("greeting", ""), "greetinglenta", "");
            row.putAll(row("gifts", giftCount == 0 ? "" : String.valueOf(giftCount), "gifts_url", gifts,
                    "image_s_url", photoUrl(u, 0), "image_m_url", photoUrl(u, 0), "image_b_url", photoUrl(u, 0),
                    "image_b_names", names, "premium", u.vip() ? 1 : 0, "premium_hidden", 0,
                    "posts", posts == 0 ? "" : String.valueOf(posts), "date_vizit", "" + u.dateVizit));
            rows.add(row);
        }
    }

    private void send(User user, Map<String, String> p, Map<String, String> head) {
        String content = p.getOrDefault("content", "").trim();
        int contactId = num(p.get("contact_id"));
        int to = contactId > 0 && contacts.containsKey(contactId) ? other(contacts.get(contactId), user.id) : num(p.get("user2_id"));
        if (content.isEmpty()) {
            head.put("message", "Введите текст сообщения");
        } else if (!users.containsKey(to) || to == user.id) {
            head.put("message", "Собеседник не найден");
        } else {
            event("message", user.id, to, content, 0);
            head.put("message", "Сообщение отправлено");
        }
    }

    private void event(String kind, int from, int to, String content, int giftId) {
        Event e = new Event();
        e.id = nextId++;
        e.kind = kind;
        e.from = from;
        e.to = to;
        e.content = content;
        e.giftId = giftId;
        if (!kind.equals("visit") && !kind.equals("like")) {
            // messages and gifts go into the two users' conversation
            for (Map.Entry<Integer, int[]> c : contacts.entrySet()) {
                if (other(c.getValue(), from) == to) {
                    e.contactId = c.getKey();
                }
            }
            if (e.contactId == 0) {
                e.contactId = nextId++;
                contacts.put(e.contactId, new int[]{from, to});
            }
        }
        events.add(e);
    }

    private List<Event> posts(int contactId) {
        List<Event> list = new ArrayList<>();
        for (Event e : events) {
            if (e.contactId == contactId) {
                list.add(e);
            }
        }
        return list;
    }

    private int unread(int me) {
        return (int) events.stream().filter(e -> e.kind.equals("message") && e.to == me && !e.read).count();
    }

    private static int other(int[] pair, int me) {
        return pair[0] == me ? pair[1] : pair[1] == me ? pair[0] : 0;
    }

    public User byEmail(String email) {
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    private String newSession(User u) {
        String s = UUID.randomUUID().toString().replace("-", "");
        sessions.put(s, u.id);
        return s;
    }

    static int age(User u) {
        return u.birthday == null ? 0 : Period.between(u.birthday, LocalDate.now()).getYears();
    }

    static String title(User u) {
        return u.name + ", " + age(u);
    }

    static String photoUrl(User u, int i) {
        return u.photos.size() > i ? PHOTO_HOST + "/photos/" + u.photos.get(i) : "";
    }

    static String giftUrl(int giftId) {
        return PHOTO_HOST + "/gifts/" + giftId + ".png";
    }

    /** "d.m.yyyy" as the app sends it; null when it is no date. */
    static LocalDate date(String s) {
        String[] d = s == null ? new String[0] : s.split("\\.");
        try {
            return d.length == 3 ? LocalDate.of(Integer.parseInt(d[2]), Integer.parseInt(d[1]), Integer.parseInt(d[0])) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static int num(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static Map<String, String> row(Object... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1] == null ? "" : kv[i + 1].toString());
        }
        return m;
    }

    static String xml(Map<String, String> head, List<Map<String, String>> rows) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><items>");
        List<Map<String, String>> items = new ArrayList<>();
        items.add(head);
        items.addAll(rows);
        for (Map<String, String> item : items) {
            b.append("<item>");
            for (Map.Entry<String, String> e : item.entrySet()) {
                b.append('<').append(e.getKey()).append('>').append(esc(e.getValue())).append("</").append(e.getKey()).append('>');
            }
            b.append("</item>");
        }
        return b.append("</items>").toString();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---------------------------------------------------------------- HTTP

    static final class Request {
        String method, target;
        final Map<String, String> headers = new LinkedHashMap<>();
        byte[] body = new byte[0];

        static Request read(InputStream in) throws IOException {
            Request r = new Request();
            String[] start = readLine(in).split(" ");
            if (start.length < 2) {
                throw new IOException("connection closed before a request line");
            }
            r.method = start[0];
            r.target = start[1];
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int c = line.indexOf(':');
                r.headers.put(line.substring(0, c).trim().toLowerCase(Locale.ROOT), line.substring(c + 1).trim());
            }
            String len = r.headers.get("content-length");
            if (len != null) {
                r.body = in.readNBytes(Integer.parseInt(len));
            }
            return r;
        }

        private static String readLine(InputStream in) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
                if (c != '\r') {
                    b.write(c);
                }
            }
            return b.toString(StandardCharsets.ISO_8859_1);
        }

        /** Form fields of an urlencoded or multipart body; a file part's bytes are kept as ISO-8859-1 text. */
        Map<String, String> params() throws UnsupportedEncodingException {
            Map<String, String> p = new HashMap<>();
            String type = headers.getOrDefault("content-type", "");
            String text = new String(body, StandardCharsets.ISO_8859_1);
            if (type.startsWith("multipart/form-data")) {
                String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
                for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
                    int split = part.indexOf("\r\n\r\n");
                    int name = part.indexOf("name=\"");
                    if (split < 0 || name < 0 || name > split) {
                        continue;
                    }
                    String value = part.substring(split + 4, part.length() - 2);
                    boolean file = part.substring(0, split).contains("filename=");
                    p.put(part.substring(name + 6, part.indexOf('"', name + 6)),
                            file ? value : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            } else {
                for (String pair : text.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
            }
            return p;
        }
    }
}
