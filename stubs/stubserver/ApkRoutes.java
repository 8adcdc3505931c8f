/* Part of the stubs/ server stand-in (see StubServer): the apk server's paths, data in memory. */
package stubserver;

public class ApkRoutes {
    /** The APK download path (the app's apkUrl setting, without the scheme). */
    public static final String PATH = "download.server.example:8080/app/apk/";
    /** The same files sent without a content length (chunked). */
    public static final String CHUNKED = PATH + "chunked/";

    private final StubServer server;
    /** The file the server hands out for any *.apk name; a test may replace it. */
    public volatile byte[] file = new byte[5000];

    ApkRoutes(StubServer server) {
        this.server = server;
        for (int i = 0; i < file.length; i++) {
            file[i] = (byte) i;
        }
        server.route(PATH, request -> {
            if (!request.path().endsWith(".apk")) {
                return null;
            }
            StubServer.Reply reply = new StubServer.Reply(200, "application/vnd.android.package-archive", file);
            return request.target().startsWith(CHUNKED) ? reply.chunked() : reply;
        });
    }
}
