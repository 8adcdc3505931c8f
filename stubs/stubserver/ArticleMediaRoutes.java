/* Part of the stubs/ server stand-in (see StubServer): the article server's reader, gallery and upload paths. */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The article server's gallery and uploads (192.168.1.115:8309 and 203.0.113.10:8309, under
 * /article/api/): article/listPickImag pages the gallery, article/deletePickImagBatch deletes gallery
 * images, article/appCheckIn adds an article (title, content, files; each file is one of its images,
 * marked with an <img> after the text, and joins the gallery), article/imageUpload adds gallery images.
 * Uploaded files are served back at upload/{name}, the URLs the other answers hand out. The session is
 * checked as ArticleRoutes does.
 */
public class ArticleMediaRoutes {
    private static final String[] HOSTS = {"192.168.1.115:8309", "203.0.113.10:8309"};

    private final StubServer server;

    /** One gallery image. */
    public static class Image {
        public int id;
        public Integer articleId;
        public long createTime;
        public String src;
    }

    /** The gallery, newest first. */
    public final List<Image> images = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private int nextId = 1;

    ArticleMediaRoutes(StubServer server) {
        this.server = server;
        for (String host : HOSTS) {
            server.route(host + "/article/api/", this::handle);
        }
    }

    /** Stores a file and adds it to the gallery (src is the URL it is served at). */
    public synchronized Image addImage(Integer articleId, String filename, byte[] content) {
        Image image = new Image();
        image.id = nextId++;
        image.articleId = articleId;
        image.createTime = System.currentTimeMillis();
        String name = image.id + "-" + filename;
        files.put(name, content);
        image.src = "http://" + HOSTS[0] + "/article/api/upload/" + name;
        images.add(0, image);
        return image;
    }

    private StubServer.Reply handle(StubServer.Request request) {
        String path = request.path().substring("/article/api/".length());
        if (path.startsWith("upload/")) {
            byte[] content;
            synchronized (this) {
                content = files.get(path.substring("upload/".length()));
            }
            return content == null ? null : new StubServer.Reply(200, "image/jpeg", content);
        }
        if (!path.equals("article/listPickImag") && !path.equals("article/deletePickImagBatch")
                && !path.equals("article/appCheckIn") && !path.equals("article/imageUpload")) {
            return null;
        }
        StubServer.Reply refused = server.article.checkSession(request);
        if (refused != null) {
            return refused;
        }
        List<StubServer.Part> uploaded = request.fileLists.containsKey("files")
                ? request.fileLists.get("files") : new ArrayList<StubServer.Part>();
        if (path.equals("article/appCheckIn")) {
            String title = request.field("title");
            if (title == null || title.isEmpty()) {
                return ArticleRoutes.fail(400, "标题不能为空");
            }
            StringBuilder content = new StringBuilder(request.field("content") == null ? "" : request.field("content"));
            for (int i = 0; i < uploaded.size(); i++) {
                content.append("<img>");
            }
            ArticleRoutes.Article article = server.article.add(title, content.toString(), new ArrayList<String>());
            for (StubServer.Part part : uploaded) {
                article.images.add(addImage(article.id, part.filename, part.content).src);
            }
            return ArticleRoutes.ok(null);
        }
        synchronized (this) {
            if (path.equals("article/imageUpload")) {
                if (uploaded.isEmpty()) {
                    return ArticleRoutes.fail(400, "请选择图片");
                }
                for (StubServer.Part part : uploaded) {
                    addImage(null, part.filename, part.content);
                }
                return ArticleRoutes.ok(null);
            } else if (path.equals("article/deletePickImagBatch")) {
                JsonObject body = JsonParser.parseString(request.text()).getAsJsonObject();
                for (JsonElement id : body.getAsJsonArray("ids")) {
                    for (int i = 0; i < images.size(); i++) {
                        if (images.get(i).id == id.getAsInt()) {
                            images.remove(i);
                            break;
                        }
                    }
                }
                return ArticleRoutes.ok(null);
            }
            int page = Integer.parseInt(request.field("page"));
            int limit = Integer.parseInt(request.field("limit"));
            JsonArray items = new JsonArray();
            for (int i = (page - 1) * limit; i < Math.min(images.size(), page * limit); i++) {
                Image image = images.get(i);
                JsonObject o = new JsonObject();
                o.addProperty("id", image.id);
                o.addProperty("articleId", image.articleId);
                o.addProperty("createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(image.createTime)));
                o.addProperty("src", image.src);
                items.add(o);
            }
            JsonObject data = new JsonObject();
            data.add("data", items);
            data.addProperty("count", images.size());
            return ArticleRoutes.ok(data);
        }
    }
}
