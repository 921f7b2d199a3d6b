// Stand-in for the subtitle host the app queries (API.SUBTITLE_HOST): the search, by title (a
// movie's, or a series' with season and episode) and language, over the catalogue's titles, and
// the download of a found subtitle, gzipped on the fly from the small subtitle file kept for that
// language in <data>/subtitles (<language id>.srt) with the title written into its first line.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

class Subtitles {

    static final String SEARCH = "/subtitles/search/";
    static final String DOWNLOAD = "/subtitles/download/";

    private final StubServer server;
    private final Catalog catalog;

    Subtitles(StubServer server, Catalog catalog) {
        this.server = server;
        this.catalog = catalog;
        server.prefixRoutes.put(SEARCH, this::search);
        server.prefixRoutes.put(DOWNLOAD, this::download);
    }

    /**
     * SEARCH + "query-<title>/sublanguageid-<lang>" for a movie, or
     * "episode-<e>/query-<title>/season-<s>/sublanguageid-<lang>" for a series' episode, each value
     * form-encoded: the subtitles found, as a JSON array (empty when there are none).
     */
    private void search(HttpExchange ex, Map<String, String> p) throws IOException {
        Map<String, String> terms = new HashMap<>();
        for (String part : ex.getRequestURI().getRawPath().substring(SEARCH.length()).split("/")) {
            int dash = part.indexOf('-');
            if (dash > 0) {
                terms.put(part.substring(0, dash), URLDecoder.decode(part.substring(dash + 1), StandardCharsets.UTF_8));
            }
        }
        String missing = StubServer.missing(terms, "query", "sublanguageid");
        if (missing != null) {
            StubServer.send(ex, 400, "text/plain", missing.getBytes(StandardCharsets.UTF_8));
            return;
        }
        String language = terms.get("sublanguageid");
        // A title with or without its year: "Night Harbor (2019)" and "Night Harbor" both find it.
        String query = terms.get("query").replaceAll("\\s*\\(\\d{4}\\)$", "").trim();
        boolean episode = terms.containsKey("season") || terms.containsKey("episode");

        List<Object> found = new ArrayList<>();
        if (template(language).isFile()) {
            for (Catalog.Title t : episode ? catalog.series : catalog.movies) {
                if (!Catalog.plainTitle(t).equalsIgnoreCase(query)) {
                    continue;
                }
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("MovieName", Catalog.plainTitle(t));
                item.put("SubLanguageID", language);
                item.put("SubFormat", "srt");
                if (episode) {
                    int season;
                    int number;
                    try {
                        season = Integer.parseInt(terms.getOrDefault("season", ""));
                        number = Integer.parseInt(terms.getOrDefault("episode", ""));
                    } catch (NumberFormatException e) {
                        break;
                    }
                    if (MediaRoutes.episode(t, season, number) == null) {
                        break;
                    }
                    item.put("SeriesSeason", String.valueOf(season));
                    item.put("SeriesEpisode", String.valueOf(number));
                    item.put("SubDownloadLink", HomeRoutes.url(ex, DOWNLOAD + "serie/" + t.id + "/" + season + "/" + number + "/" + language + ".gz"));
                } else {
                    item.put("SubDownloadLink", HomeRoutes.url(ex, DOWNLOAD + "movie/" + t.id + "/" + language + ".gz"));
                }
                found.add(item);
            }
        }
        StubServer.sendJson(ex, found);
    }

    /** DOWNLOAD + "movie/<id>/<lang>.gz" or "serie/<id>/<season>/<episode>/<lang>.gz": the gzipped subtitle. */
    private void download(HttpExchange ex, Map<String, String> p) throws IOException {
        String[] parts = ex.getRequestURI().getPath().substring(DOWNLOAD.length()).split("/");
        String title = null;
        String file = parts[parts.length - 1];
        try {
            if (parts.length == 3 && parts[0].equals("movie")) {
                Catalog.Title t = catalog.title(catalog.movies, Integer.parseInt(parts[1]));
                title = t == null ? null : Catalog.plainTitle(t);
            } else if (parts.length == 5 && parts[0].equals("serie")) {
                Catalog.Title t = catalog.title(catalog.series, Integer.parseInt(parts[1]));
                int season = Integer.parseInt(parts[2]);
                int number = Integer.parseInt(parts[3]);
                if (t != null && MediaRoutes.episode(t, season, number) != null) {
                    title = Catalog.plainTitle(t) + String.format(" S%02d E%02d", season, number);
                }
            }
        } catch (NumberFormatException e) {
            title = null;
        }
        File template = file.endsWith(".gz") ? template(file.substring(0, file.length() - 3)) : null;
        if (title == null || template == null || !template.isFile()) {
            StubServer.send(ex, 404, "text/plain", ("Not found: " + ex.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String text = new String(Files.readAllBytes(template.toPath()), StandardCharsets.UTF_8).replace("{title}", title);
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        StubServer.send(ex, 200, "application/x-gzip", gz.toByteArray());
    }

    private File template(String language) {
        return new File(new File(server.dataDir, "subtitles"), language.replaceAll("[^a-z]", "") + ".srt");
    }
}
