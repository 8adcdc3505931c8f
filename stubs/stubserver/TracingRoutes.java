/* Part of the stubs/ server stand-in (see StubServer): the tracing server's paths, data in memory.
 * One store of missing-person notices shared by all the hosts the app sends them to: the board's
 * pages, the two push addresses, the user's own notices and their deletion, and the stored photos. */
package stubserver;

import java.util.ArrayList;
import java.util.List;

public class TracingRoutes {
    private static final String PHOTOS = "api.tracing.example:8080/lanpada/upload/search/";

    /** One stored notice. */
    public static class Notice {
        public final String id;
        public final String owner;
        public final String name;
        public final String detail;
        public final String reward;
        public final String contact;
        public final String memo;
        public final byte[] photo;

        Notice(String id, String owner, String name, String detail, String reward, String contact,
               String memo, byte[] photo) {
            this.id = id;
            this.owner = owner;
            this.name = name;
            this.detail = detail;
            this.reward = reward;
            this.contact = contact;
            this.memo = memo;
            this.photo = photo;
        }

        String json() {
            return "{\"id\":" + StubServer.quote(id) + ",\"photo\":" + StubServer.quote("http://" + PHOTOS + id + ".jpg")
                    + ",\"findName\":" + StubServer.quote(name) + ",\"findDetail\":" + StubServer.quote(detail)
                    + ",\"reward\":" + StubServer.quote(reward) + ",\"contact\":" + StubServer.quote(contact)
                    + ",\"memo\":" + StubServer.quote(memo) + "}";
        }
    }

    private final StubServer server;
    /** Newest first. */
    private final List<Notice> notices = new ArrayList<>();
    private int lastId;

    TracingRoutes(StubServer server) {
        this.server = server;
        server.route("www.server.example:8080/service/api/v1/search/showPage", this::showPage);
        server.route("www.service.example:8080/lanpada/api/v1/search/push", this::push);
        server.route("www.server.example:8080/app/api/v1/search/push", this::push);
        server.route("api.tracing.example:8080/lanpada/api/v1/search/showUserMsg", this::showUserMsg);
        server.route("api.tracing.example:8080/lanpada/api/v1/search/deleteOfList", this::delete);
        server.route(PHOTOS, this::photo);
    }

    /** Stores a notice of the owner (a phone) and returns its id. */
    public synchronized String add(String owner, String name, String detail, String reward, String contact,
                                   String memo, byte[] photo) {
        Notice notice = new Notice(String.valueOf(++lastId), owner, name, detail, reward, contact, memo, photo);
        notices.add(0, notice);
        return notice.id;
    }

    /** A copy of the stored notices, newest first. */
    public synchronized List<Notice> notices() {
        return new ArrayList<>(notices);
    }

    private synchronized StubServer.Reply showPage(StubServer.Request request) {
        int pager = Integer.parseInt(request.field("pager"));
        int limit = Integer.parseInt(request.field("limit"));
        int from = Math.max(0, (pager - 1) * limit);
        return list(notices.subList(Math.min(from, notices.size()), Math.min(from + limit, notices.size())));
    }

    private StubServer.Reply push(StubServer.Request request) {
        StubServer.Reply refused = server.user.refuse(request);
        StubServer.Part photo = request.files.get("po");
        if (refused != null) {
            return refused;
        }
        if (photo == null) {
            return failure(1, "请上传照片");
        }
        String id = add(session(request).phone, request.field("fe"), request.field("fl"), request.field("rd"),
                request.field("ct"), request.field("mo"), photo.content);
        return StubServer.Reply.json("{\"success\":true,\"code\":0,\"message\":\"发布成功\",\"data\":"
                + StubServer.quote(id) + "}");
    }

    private synchronized StubServer.Reply showUserMsg(StubServer.Request request) {
        StubServer.Reply refused = server.user.refuse(request);
        if (refused != null) {
            return refused;
        }
        StubServer.Session session = session(request);
        List<Notice> own = new ArrayList<>();
        for (Notice notice : notices) {
            if (notice.owner.equals(session.phone)) {
                own.add(notice);
            }
        }
        return list(own);
    }

    private synchronized StubServer.Reply delete(StubServer.Request request) {
        StubServer.Reply refused = server.user.refuse(request);
        if (refused != null) {
            return refused;
        }
        StubServer.Session session = session(request);
        List<String> ids = request.fieldList("id");
        int deleted = 0;
        for (int i = notices.size() - 1; i >= 0; i--) {
            Notice notice = notices.get(i);
            if (notice.owner.equals(session.phone) && ids.contains(notice.id)) {
                notices.remove(i);
                deleted++;
            }
        }
        return StubServer.Reply.json("{\"success\":true,\"code\":0,\"message\":\"删除成功\",\"data\":" + deleted + "}");
    }

    private synchronized StubServer.Reply photo(StubServer.Request request) {
        String file = request.path().substring(request.path().lastIndexOf('/') + 1);
        for (Notice notice : notices) {
            if (file.equals(notice.id + ".jpg")) {
                return new StubServer.Reply(200, "image/jpeg", notice.photo);
            }
        }
        return null;
    }

    private static StubServer.Reply list(List<Notice> page) {
        if (page.isEmpty()) {
            return failure(1, "没有数据");
        }
        StringBuilder data = new StringBuilder();
        for (Notice notice : page) {
            data.append(data.length() == 0 ? "" : ",").append(notice.json());
        }
        return StubServer.Reply.json("{\"success\":true,\"code\":0,\"message\":\"\",\"data\":[" + data + "]}");
    }

    /** The open session of the request (cookie JSESSIONID, else the token in Authorization), after server.user.refuse(..) let it pass. */
    private StubServer.Session session(StubServer.Request request) {
        String cookie = request.header("Cookie");
        String auth = request.header("Authorization");
        String id = cookie != null && cookie.startsWith("JSESSIONID=") ? cookie.substring("JSESSIONID=".length()) : "";
        return server.session(id.isEmpty() && auth != null ? auth.substring(auth.lastIndexOf(':') + 1) : id);
    }

    private static StubServer.Reply failure(int code, String message) {
        return StubServer.Reply.json("{\"success\":false,\"code\":" + code + ",\"message\":"
                + StubServer.quote(message) + "}");
    }
}
