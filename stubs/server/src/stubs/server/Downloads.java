// Stand-in for the app's back end and its file hosting: the downloads. KODI_DETAIL names the media
// player's version and APK; the APKs (the app's own update, the two support apps, the Apps menu's
// apps, the media player) and the media-player builds are made per request from the catalogue
// (packages.json, apps.json, kodi.json) and the build folders in <data>/builds. A stand-in APK is
// no app: a ZIP holding AndroidManifest.properties (package, versionCode) and, when signed,
// META-INF/CERT with its signer's certificate text; the test host reads it as Android's package
// manager reads a real archive.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Downloads {

    /** An APK the server publishes outside the Apps menu; the update's version is the server's. */
    static class Apk {
        String file;
        String packageName;
        int versionCode;
        String signer;
    }

    private final StubServer server;
    private final Catalog catalog;
    private final Map<String, Apk> packages;
    private String updateSigner;
    // Entries a build's publisher added to its ZIP, by build name.
    private final Map<String, Map<String, String>> added = new HashMap<>();

    Downloads(StubServer server) {
        this.server = server;
        this.catalog = new Catalog(server.dataDir);
        try {
            packages = new Gson().fromJson(new String(Files.readAllBytes(new File(server.dataDir, "catalog/packages.json").toPath()),
                    StandardCharsets.UTF_8), new TypeToken<Map<String, Apk>>() { }.getType());
        } catch (IOException e) {
            throw new RuntimeException("Cannot read catalogue file packages.json", e);
        }
        Apk update = packages.get("update");
        updateSigner = update.signer;
        server.routes.put("/api/kodidetail", (ex, p) -> StubServer.sendJson(ex, kodiDetail(ex, p)));
        server.routes.put(update.file, (ex, p) -> sendApk(ex, apk(update.packageName, Integer.parseInt(server.versionCode), updateSigner)));
        for (String name : new String[] {"support1", "support2", "player"}) {
            Apk a = packages.get(name);
            server.routes.put(a.file, (ex, p) -> sendApk(ex, apk(a.packageName, a.versionCode, a.signer)));
        }
        server.prefixRoutes.put("/files/apps/", this::app);
        server.prefixRoutes.put("/files/kodi/", this::build);
    }

    // ---- Test hooks: what only the publisher could change ----

    /** Signs the app's update with this certificate from now on (another key than the app's, or null: unsigned). */
    public void setUpdateSigner(String signer) {
        synchronized (server) {
            updateSigner = signer;
        }
    }

    /** Adds an entry with this name and text to the named build's ZIP. */
    public void addToBuild(String buildName, String entryName, String text) {
        synchronized (server) {
            added.computeIfAbsent(buildName, k -> new LinkedHashMap<>()).put(entryName, text);
        }
    }

    // ---- Replies ----

    private Map<String, Object> kodiDetail(HttpExchange ex, Map<String, String> p) {
        String missing = StubServer.missing(p, "deviceid", "macaddress");
        if (missing != null) {
            return StubServer.error(missing);
        }
        Device d = server.devices.get(p.get("deviceid"));
        if (d == null) {
            return StubServer.error("Device does not exist");
        }
        if (!d.confirmed || !d.appAccess) {
            return StubServer.error("Device has no app access");
        }
        Apk player = packages.get("player");
        Map<String, Object> r = StubServer.success();
        r.put("versionCode", player.versionCode);
        r.put("versionLocation", HomeRoutes.url(ex, player.file));
        return r;
    }

    /** An Apps menu app's APK, as apps.json describes it, signed by its publisher. */
    private void app(HttpExchange ex, Map<String, String> p) throws IOException {
        for (Catalog.App a : catalog.apps) {
            if (a.url.equals(ex.getRequestURI().getPath())) {
                sendApk(ex, apk(a.packageName, Integer.parseInt(a.versionnumber), "CN=" + a.name));
                return;
            }
        }
        server.staticFile(ex, p);
    }

    /** A build's ZIP: the files of its folder in <data>/builds, then any entries its publisher added. */
    private void build(HttpExchange ex, Map<String, String> p) throws IOException {
        for (Catalog.Build b : catalog.builds) {
            if (b.url.equals(ex.getRequestURI().getPath())) {
                Path dir = new File(server.dataDir, "builds/" + new File(b.url).getName().replaceAll("\\.zip$", "")).toPath();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> walk = Files.walk(dir)) {
                    for (Path f : walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                        zip.putNextEntry(new ZipEntry(dir.relativize(f).toString().replace(File.separatorChar, '/')));
                        zip.write(Files.readAllBytes(f));
                    }
                    for (Map.Entry<String, String> e : added.getOrDefault(b.name, new HashMap<>()).entrySet()) {
                        zip.putNextEntry(new ZipEntry(e.getKey()));
                        zip.write(e.getValue().getBytes(StandardCharsets.UTF_8));
                    }
                }
                StubServer.send(ex, 200, "application/zip", bytes.toByteArray());
                return;
            }
        }
        server.staticFile(ex, p);
    }

    private static byte[] apk(String packageName, int versionCode, String signer) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.properties"));
            zip.write(("package=" + packageName + "\nversionCode=" + versionCode + "\n").getBytes(StandardCharsets.UTF_8));
            if (signer != null) {
                zip.putNextEntry(new ZipEntry("META-INF/CERT"));
                zip.write(signer.getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    private static void sendApk(HttpExchange ex, byte[] apk) throws IOException {
        StubServer.send(ex, 200, "application/vnd.android.package-archive", apk);
    }
}
