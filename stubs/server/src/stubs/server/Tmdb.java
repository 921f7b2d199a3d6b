// Stand-in for the movie database the app queries (API.TMDB_HOSTING_URL, API.MOVIES_IMAGE_HOSTING_URL*):
// title search over the catalogue's movies and series (search/movie, search/tv, search/multi) by
// query (the title, with or without its year), language and page, and the backdrop and still images
// as small files from <data>/tmdb.
package stubs.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class Tmdb {

    static final String API = "/tmdb/3/";
    static final String IMAGES = "/tmdb/t/p/";
    private static final int PAGE_SIZE = 20;

    private final StubServer server;
    private final Catalog catalog;

    Tmdb(StubServer server, Catalog catalog) {
        this.server = server;
        this.catalog = catalog;
        server.routes.put(API + "search/movie", (ex, p) -> search(ex, p, true, false));
        server.routes.put(API + "search/tv", (ex, p) -> search(ex, p, false, true));
        // The multi search here returns only movies and series, whereas the real service's multi
        // search can also return people, with media_type "person".
        server.routes.put(API + "search/multi", (ex, p) -> search(ex, p, true, true));
        server.prefixRoutes.put(IMAGES, this::image);
    }

    private void search(HttpExchange ex, Map<String, String> p, boolean movies, boolean tv) throws IOException {
        if (StubServer.missing(p, "api_key") != null) {
            fail(ex, 401, 7, "Invalid API key: You must be granted a valid key.");
            return;
        }
        if (StubServer.missing(p, "query") != null) {
            fail(ex, 422, 0, "query must be provided");
            return;
        }
        int page;
        try {
            page = p.containsKey("page") ? Integer.parseInt(p.get("page")) : 1;
        } catch (NumberFormatException e) {
            page = 0;
        }
        // Only pages below 1 are rejected here, whereas the real service also rejects pages past
        // its upper limit with the same code 22.
        if (page < 1) {
            fail(ex, 422, 22, "Invalid page: Pages start at 1.");
            return;
        }
        String language = p.containsKey("language") ? p.get("language") : "en-US";
        String query = p.get("query").trim().toLowerCase(Locale.ROOT);

        List<Object> found = new ArrayList<>();
        if (movies) {
            for (Catalog.Title t : catalog.movies) {
                if (matches(t, query)) {
                    found.add(result(t, language, true, tv));
                }
            }
        }
        if (tv) {
            for (Catalog.Title t : catalog.series) {
                if (matches(t, query)) {
                    found.add(result(t, language, false, movies));
                }
            }
        }
        int from = Math.min((page - 1) * PAGE_SIZE, found.size());
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("page", page);
        r.put("results", found.subList(from, Math.min(from + PAGE_SIZE, found.size())));
        r.put("total_pages", (found.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        r.put("total_results", found.size());
        StubServer.sendJson(ex, r);
    }

    /** The query is part of the title, written with or without its year ("Copper Valley (2016)"). */
    private static boolean matches(Catalog.Title t, String query) {
        return t.title.toLowerCase(Locale.ROOT).contains(query);
    }

    /**
     * Each result carries only these fields, whereas real search results also carry others, such
     * as poster_path, original_title and popularity.
     */
    private static Map<String, Object> result(Catalog.Title t, String language, boolean movie, boolean multi) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("id", t.tmdb_id);
        if (multi) {
            r.put("media_type", movie ? "movie" : "tv");
        }
        r.put(movie ? "title" : "name", Catalog.plainTitle(t));
        r.put("overview", Catalog.inLanguage(t.overview, language));
        r.put("backdrop_path", t.backdrop_path);
        r.put("vote_average", t.vote_average);
        r.put("genre_ids", t.genre_ids);
        r.put(movie ? "release_date" : "first_air_date", movie ? t.release_date : t.first_air_date);
        return r;
    }

    /** /tmdb/t/p/<size>/<file>: the same small image whatever the size asked for. */
    private void image(HttpExchange ex, Map<String, String> p) throws IOException {
        String path = ex.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        File f = new File(new File(server.dataDir, "tmdb"), name);
        if (name.isEmpty() || path.substring(IMAGES.length()).split("/").length != 2 || !f.isFile()) {
            StubServer.send(ex, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        // Every file is sent as image/png, whereas the real image host serves its .jpg files as
        // image/jpeg.
        StubServer.send(ex, 200, "image/png", Files.readAllBytes(f.toPath()));
    }

    static void fail(HttpExchange ex, int status, int code, String message) throws IOException {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("status_code", code);
        r.put("status_message", message);
        r.put("success", false);
        StubServer.send(ex, status, "application/json; charset=utf-8", new Gson().toJson(r).getBytes(StandardCharsets.UTF_8));
    }
}
