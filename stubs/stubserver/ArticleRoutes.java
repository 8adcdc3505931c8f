/* Part of the stubs/ server stand-in (see StubServer): the article server's paths, data in memory. */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The article server (192.168.1.115:8309 and 203.0.113.10:8309, under /article/api/): login, the article
 * list, one article, delete, and each user's favourites. Requests after login must carry the session
 * (cookie JSESSIONID and the token at the end of Authorization): an unknown one is answered -1001, one
 * replaced by a login of the same phone on another device -600, one of a disabled user -500.
 */
public class ArticleRoutes {
    private static final String[] HOSTS = {"192.168.1.115:8309", "203.0.113.10:8309"};

    private final StubServer server;

    /** One stored article (the store other route files read and add to). */
    public static class Article {
        public int id;
        public String title;
        public String content;
        public final List<String> images = new ArrayList<>();
        public long createTime;
    }

    final List<Article> articles = new ArrayList<>();
    private int nextId = 1;

    /** The user type the logins answer ("1" may add news). */
    public String userType = "1";
    /** Phones whose login is refused (code 300) and whose sessions are answered -500. */
    public final Set<String> disabled = new HashSet<>();
    /** While true the server drops every connection, as a server that is down. */
    public volatile boolean down;
    /** While set, every request is answered with this text (status 200), as a Wi-Fi login page or an empty body. */
    public volatile String page;

    private final Map<String, StubServer.Session> current = new HashMap<>();
    private final Set<String> replaced = new HashSet<>();
    private final Map<String, LinkedList<Integer>> collects = new HashMap<>();

    ArticleRoutes(StubServer server) {
        this.server = server;
        for (String host : HOSTS) {
            server.route(host + "/article/api/", this::handle);
        }
    }

    public synchronized Article add(String title, String content, List<String> images) {
        Article a = new Article();
        a.id = nextId++;
        a.title = title;
        a.content = content;
        a.images.addAll(images);
        a.createTime = System.currentTimeMillis();
        articles.add(0, a);
        return a;
    }

    public synchronized Article find(int id) {
        for (Article a : articles) {
            if (a.id == id) {
                return a;
            }
        }
        return null;
    }

    /** The ids a phone has collected, the latest first. */
    public synchronized LinkedList<Integer> collects(String phone) {
        LinkedList<Integer> ids = collects.get(phone);
        if (ids == null) {
            ids = new LinkedList<>();
            collects.put(phone, ids);
        }
        return ids;
    }

    /** Puts an article at the top of a phone's favourites; false when there is no such article. */
    public synchronized boolean collect(String phone, int id) {
        if (find(id) == null) {
            return false;
        }
        collects(phone).remove(Integer.valueOf(id));
        collects(phone).addFirst(id);
        return true;
    }

    /** Logs a phone in from a device (alias); its sessions from another device are replaced. */
    public synchronized StubServer.Session login(String phone, String alias) {
        StubServer.Session old = current.get(phone);
        if (old != null && !old.alias.equals(alias)) {
            replaced.add(old.sessionId);
        }
        StubServer.Session s = server.login(phone, alias);
        current.put(phone, s);
        return s;
    }

    /** The session a request carries, or null. */
    public StubServer.Session sessionOf(StubServer.Request request) {
        String cookie = request.header("Cookie");
        String auth = request.header("Authorization");
        if (cookie == null || auth == null || !cookie.startsWith("JSESSIONID=")) {
            return null;
        }
        StubServer.Session s = server.session(cookie.substring("JSESSIONID=".length()));
        String token = auth.substring(auth.lastIndexOf(':') + 1);
        return s != null && s.token.equals(token) ? s : null;
    }

    /** The refusal for a request whose session is not valid, or null when it is. */
    public synchronized StubServer.Reply checkSession(StubServer.Request request) {
        String cookie = request.header("Cookie");
        if (cookie != null && replaced.contains(cookie.substring(cookie.indexOf('=') + 1))) {
            return fail(-600, "用户在其他设备上登录");
        }
        StubServer.Session s = sessionOf(request);
        if (s == null) {
            return fail(-1001, "登录已过期");
        }
        if (disabled.contains(s.phone)) {
            return fail(-500, "用户被禁用");
        }
        return null;
    }

    private StubServer.Reply handle(StubServer.Request request) throws IOException {
        String path = request.path().substring("/article/api/".length());
        if (down) {
            throw new IOException("server down");
        }
        if (page != null) {
            return new StubServer.Reply(200, "text/html", page.getBytes("UTF-8"));
        }
        if (path.equals("login/userLogin") || path.equals("login/userLogin2")) {
            return login(body(request), path.endsWith("2"));
        }
        if (!path.equals("article/selectArticles") && !path.startsWith("article/findArticleById/")
                && !path.equals("article/deleteArticleById") && !path.startsWith("collect/")) {
            return null;
        }
        StubServer.Reply refused = checkSession(request);
        if (refused != null) {
            return refused;
        }
        String phone = sessionOf(request).phone;
        synchronized (this) {
            if (path.equals("article/selectArticles")) {
                return page(articles, request);
            } else if (path.startsWith("article/findArticleById/")) {
                Article a = find(Integer.parseInt(path.substring(path.lastIndexOf('/') + 1)));
                if (a == null) {
                    return fail(404, "文章不存在");
                }
                JsonArray images = new JsonArray();
                for (String image : a.images) {
                    images.add(image);
                }
                JsonObject data = item(a);
                data.addProperty("content", a.content);
                data.add("images", images);
                return ok(data);
            } else if (path.equals("article/deleteArticleById")) {
                Article a = find(Integer.parseInt(request.field("id")));
                if (a == null) {
                    return fail(404, "文章不存在");
                }
                articles.remove(a);
                for (LinkedList<Integer> ids : collects.values()) {
                    ids.remove(Integer.valueOf(a.id));
                }
                return ok(null);
            }
            LinkedList<Integer> ids = collects(phone);
            if (path.equals("collect/addCollect")) {
                return collect(phone, body(request).get("id").getAsInt()) ? ok(null) : fail(404, "文章不存在");
            } else if (path.equals("collect/remove")) {
                for (JsonElement id : body(request).getAsJsonArray("ids")) {
                    ids.remove(Integer.valueOf(id.getAsInt()));
                }
                return ok(null);
            } else if (path.equals("collect/getList")) {
                List<Article> list = new ArrayList<>();
                for (Integer id : ids) {
                    list.add(find(id));
                }
                return page(list, request);
            }
        }
        return null;
    }

    private synchronized StubServer.Reply login(JsonObject body, boolean second) {
        String phone = string(body, "phone");
        String alias = string(body, "alias");
        if (phone == null || phone.isEmpty() || alias == null || alias.isEmpty()) {
            return fail(400, "手机号不能为空");
        }
        if (disabled.contains(phone)) {
            return fail(300, "用户被禁用");
        }
        StubServer.Session old = current.get(phone);
        if (second && (old == null || !old.alias.equals(alias))) {
            return fail(-600, "请重新登录");
        }
        StubServer.Session s = login(phone, alias);
        JsonObject user = new JsonObject();
        user.addProperty("phone", phone);
        user.addProperty("type", userType);
        JsonObject data = new JsonObject();
        data.addProperty("token", s.token);
        data.addProperty("sessionId", s.sessionId);
        data.add("user", user);
        return ok(data);
    }

    /** Page "page" (from 1) of "limit" items, with the count of all. */
    private StubServer.Reply page(List<Article> list, StubServer.Request request) {
        int page = Integer.parseInt(request.field("page"));
        int limit = Integer.parseInt(request.field("limit"));
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * limit; i < Math.min(list.size(), page * limit); i++) {
            items.add(item(list.get(i)));
        }
        JsonObject data = new JsonObject();
        data.add("data", items);
        data.addProperty("count", list.size());
        return ok(data);
    }

    private static JsonObject item(Article a) {
        JsonObject o = new JsonObject();
        o.addProperty("id", a.id);
        o.addProperty("title", a.title);
        o.addProperty("description", a.content);
        o.addProperty("createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(a.createTime)));
        return o;
    }

    private static JsonObject body(StubServer.Request request) {
        return JsonParser.parseString(request.text()).getAsJsonObject();
    }

    private static String string(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static StubServer.Reply ok(JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.addProperty("code", 200);
        o.addProperty("message", "成功");
        o.add("data", data);
        return StubServer.Reply.json(o.toString());
    }

    static StubServer.Reply fail(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("code", code);
        o.addProperty("message", message);
        return StubServer.Reply.json(o.toString());
    }
}
