/* Part of the stubs/ server stand-in (see StubServer): the user server's paths, data in memory.
 * A sign-in stand-in: any phone with a non-empty code gets a new token and session id; login2
 * re-opens the last session of a device alias that logged in. Both answer the user's settings beside the
 * token: hasTraceUp "1" (the pin offer after publishing), payUrl (the pay servers' path part) and a
 * WeChat app id. refuse(..) answers a request whose
 * session is not open with the codes the app's SessionCallback turns into LOGIN2 / LOGOUT. */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserRoutes {
    public static final String LOGIN = "www.server.example:8080/app/api/v1/user/login";
    public static final String LOGIN2 = LOGIN + "2";
    public static final String PAY_URL = "api/v1/pay";
    public static final String WX_APP_ID = "wx0123456789abcdef";

    private final StubServer server;
    /** The last session of each device alias that logged in. */
    private final Map<String, StubServer.Session> byAlias = new ConcurrentHashMap<>();

    UserRoutes(StubServer server) {
        this.server = server;
        server.route(LOGIN, this::login);
    }

    private StubServer.Reply login(StubServer.Request request) {
        JsonObject body = new JsonParser().parse(request.text()).getAsJsonObject();
        String phone = string(body, "phone");
        String alias = string(body, "alias");
        if (request.path().endsWith("/login2")) {
            StubServer.Session session = alias.isEmpty() ? null : byAlias.get(alias);
            if (session == null || !session.phone.equals(phone)) {
                return result(-500, "登录已失效，请重新登录", null);
            }
            server.restore(session);
            return result(200, "登录成功", session);
        }
        if (phone.isEmpty() || string(body, "code").isEmpty()) {
            return result(-100, "请输入手机号和验证码", null);
        }
        StubServer.Session session = server.login(phone, alias);
        byAlias.put(alias, session);
        return result(200, "登录成功", session);
    }

    /**
     * For the routes that need a login: null when the request's session (cookie JSESSIONID or the token
     * in Authorization) is open; -400 (log in again through login2) when it is a device's last session
     * that has ended; -300 (logged out) otherwise.
     */
    public StubServer.Reply refuse(StubServer.Request request) {
        String id = null;
        String cookie = request.header("Cookie");
        if (cookie != null && cookie.startsWith("JSESSIONID=")) {
            id = cookie.substring("JSESSIONID=".length());
        }
        String auth = request.header("Authorization");
        if ((id == null || id.isEmpty()) && auth != null) {
            id = auth.substring(auth.lastIndexOf(':') + 1);
        }
        if (server.session(id) != null) {
            return null;
        }
        for (StubServer.Session session : byAlias.values()) {
            if (session.sessionId.equals(id) || session.token.equals(id)) {
                return result(-400, "请重新登录", null);
            }
        }
        return result(-300, "登录已失效，请重新登录", null);
    }

    private static String string(JsonObject body, String name) {
        JsonElement value = body.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static StubServer.Reply result(int code, String message, StubServer.Session session) {
        String data = session == null ? "null"
                : "{\"token\":" + StubServer.quote(session.token) + ",\"sessionId\":" + StubServer.quote(session.sessionId)
                + ",\"hasTraceUp\":\"1\",\"payUrl\":" + StubServer.quote(PAY_URL) + ",\"wxappid\":" + StubServer.quote(WX_APP_ID) + "}";
        return StubServer.Reply.json("{\"code\":" + code + ",\"message\":" + StubServer.quote(message)
                + ",\"data\":" + data + "}");
    }
}
