// Stand-in for the app's back end: the movie and series player's endpoints (a movie's or an
// episode's stream and resume point, a series' episode list and last watched episode, favourites,
// watch records) and the streams themselves, which name their length in an X-Content-Duration
// header (seconds) taken from the catalogue. Replies are built from the catalogue and the device's
// state; IPTV content answers what the device's IPTV payment state allows.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class MediaRoutes {

    /** An episode as the app names it, e.g. "S01 E02". */
    private static final Pattern EPISODE = Pattern.compile("S(\\d+) E(\\d+)");
    /** A break time as the app sends it: "fully" or "hh:mm:ss". */
    private static final Pattern BREAK_TIME = Pattern.compile("fully|\\d+:\\d\\d:\\d\\d");

    private final StubServer server;
    private final Catalog catalog;

    MediaRoutes(StubServer server) {
        this.server = server;
        this.catalog = new Catalog(server.dataDir);
        server.routes.put("/api/getmoviedata", (ex, p) -> StubServer.sendJson(ex, movieData(ex, p)));
        server.routes.put("/api/getepisodelist", (ex, p) -> StubServer.sendJson(ex, episodeList(p)));
        server.routes.put("/api/getlastwatchedepisodeid", (ex, p) -> StubServer.sendJson(ex, lastWatched(p)));
        server.routes.put("/api/getseriedata", (ex, p) -> StubServer.sendJson(ex, serieData(ex, p)));
        server.routes.put("/api/addfavoritemovie", (ex, p) -> StubServer.sendJson(ex, favorite(p, true, true)));
        server.routes.put("/api/removefavoritemovie", (ex, p) -> StubServer.sendJson(ex, favorite(p, true, false)));
        server.routes.put("/api/addfavoriteserie", (ex, p) -> StubServer.sendJson(ex, favorite(p, false, true)));
        server.routes.put("/api/removefavoriteserie", (ex, p) -> StubServer.sendJson(ex, favorite(p, false, false)));
        server.routes.put("/api/movierecord", (ex, p) -> StubServer.sendJson(ex, movieRecord(p)));
        server.routes.put("/api/serierecord", (ex, p) -> StubServer.sendJson(ex, serieRecord(p)));
        server.prefixRoutes.put("/files/streams/", this::stream);
        new TmdbEpisodes(server, catalog);
        new Subtitles(server, catalog);
    }

    // ---- Movies ----

    private Map<String, Object> movieData(HttpExchange ex, Map<String, String> p) {
        Map<String, Object> refused = refused(p, "movieid");
        if (refused != null) {
            return refused;
        }
        String iptv = server.payments.iptvState(p.get("deviceid"));
        if (!iptv.isEmpty()) {
            return StubServer.error(iptv);
        }
        Catalog.Title movie = title(catalog.movies, p.get("movieid"));
        if (movie == null) {
            return StubServer.error("Movie does not exist");
        }
        Device.Watched watched = record(device(p).watchedMovies, movie.id);
        Map<String, Object> r = StubServer.success();
        r.put("path", HomeRoutes.url(ex, movie.stream));
        r.put("breaktime", watched == null ? "" : watched.breakTime);
        return r;
    }

    private Map<String, Object> movieRecord(Map<String, String> p) {
        Map<String, Object> refused = refused(p, "movieid", "breaktime", "length", "start");
        if (refused != null) {
            return refused;
        }
        Catalog.Title movie = title(catalog.movies, p.get("movieid"));
        if (movie == null) {
            return StubServer.error("Movie does not exist");
        }
        if (!BREAK_TIME.matcher(p.get("breaktime")).matches()) {
            return StubServer.error("Invalid break time");
        }
        Device.Watched watched = newest(device(p).watchedMovies, movie.id);
        watched.breakTime = p.get("breaktime");
        watched.length = p.get("length");
        return StubServer.success();
    }

    // ---- Series ----

    private Map<String, Object> episodeList(Map<String, String> p) {
        Map<String, Object> refused = refused(p, "serieid");
        if (refused != null) {
            return refused;
        }
        Catalog.Title serie = title(catalog.series, p.get("serieid"));
        if (serie == null) {
            return StubServer.error("Serie does not exist");
        }
        List<Object> data = new ArrayList<>();
        for (Catalog.Season season : serie.seasons) {
            for (Catalog.Episode episode : season.episodes) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("name", name(season, episode));
                data.add(item);
            }
        }
        Map<String, Object> r = StubServer.success();
        r.put("data", data);
        return r;
    }

    private Map<String, Object> lastWatched(Map<String, String> p) {
        Map<String, Object> refused = refused(p, "serieid");
        if (refused != null) {
            return refused;
        }
        Catalog.Title serie = title(catalog.series, p.get("serieid"));
        if (serie == null) {
            return StubServer.error("Serie does not exist");
        }
        Device.Watched watched = record(device(p).watchedSeries, serie.id);
        if (watched == null) {
            return StubServer.error("serie not watched by this user");
        }
        Map<String, Object> r = StubServer.success();
        r.put("last", watched.episode);
        return r;
    }

    private Map<String, Object> serieData(HttpExchange ex, Map<String, String> p) {
        Map<String, Object> refused = refused(p, "serieid", "episodeid");
        if (refused != null) {
            return refused;
        }
        String iptv = server.payments.iptvState(p.get("deviceid"));
        if (!iptv.isEmpty()) {
            return StubServer.error(iptv);
        }
        Catalog.Title serie = title(catalog.series, p.get("serieid"));
        if (serie == null) {
            return StubServer.error("Serie does not exist");
        }
        Catalog.Episode episode = episode(serie, p.get("episodeid"));
        if (episode == null) {
            return StubServer.error("Episode does not exist");
        }
        // The break time belongs to the episode last watched; any other episode starts afresh.
        Device.Watched watched = record(device(p).watchedSeries, serie.id);
        Map<String, Object> r = StubServer.success();
        r.put("path", HomeRoutes.url(ex, episode.stream));
        r.put("breaktime", watched != null && watched.episode.equals(p.get("episodeid")) ? watched.breakTime : "");
        return r;
    }

    private Map<String, Object> serieRecord(Map<String, String> p) {
        Map<String, Object> refused = refused(p, "serieid", "episodeid", "breaktime", "start");
        if (refused != null) {
            return refused;
        }
        Catalog.Title serie = title(catalog.series, p.get("serieid"));
        if (serie == null) {
            return StubServer.error("Serie does not exist");
        }
        Catalog.Episode episode = episode(serie, p.get("episodeid"));
        if (episode == null) {
            return StubServer.error("Episode does not exist");
        }
        if (!BREAK_TIME.matcher(p.get("breaktime")).matches()) {
            return StubServer.error("Invalid break time");
        }
        Device.Watched watched = newest(device(p).watchedSeries, serie.id);
        watched.episode = p.get("episodeid");
        watched.breakTime = p.get("breaktime");
        watched.length = episode.length;
        return StubServer.success();
    }

    // ---- Favourites: a series' errors come with result "failed", the only one the app reads ----

    private Map<String, Object> favorite(Map<String, String> p, boolean movies, boolean add) {
        Map<String, Object> r = favoriteChange(p, movies, add);
        if (!movies && r.containsKey("error")) {
            r.put("result", "failed");
        }
        return r;
    }

    private Map<String, Object> favoriteChange(Map<String, String> p, boolean movies, boolean add) {
        String key = movies ? "movieid" : "serieid";
        Map<String, Object> refused = refused(p, key);
        if (refused != null) {
            return refused;
        }
        Catalog.Title t = title(movies ? catalog.movies : catalog.series, p.get(key));
        if (t == null) {
            return StubServer.error(movies ? "Movie does not exist" : "Serie does not exist");
        }
        List<Integer> favorites = movies ? device(p).favoriteMovies : device(p).favoriteSeries;
        if (add == favorites.contains(t.id)) {
            return StubServer.error(add ? "Already a favorite" : "Not a favorite");
        }
        if (add) {
            favorites.add(0, t.id);
        } else {
            favorites.remove(Integer.valueOf(t.id));
        }
        return StubServer.success();
    }

    // ---- Streams: the file, with its length from the catalogue when it has one ----

    private void stream(HttpExchange ex, Map<String, String> p) throws IOException {
        String length = length(ex.getRequestURI().getPath());
        if (length != null) {
            String[] hms = length.split(":");
            long seconds = Long.parseLong(hms[0]) * 3600 + Long.parseLong(hms[1]) * 60 + Long.parseLong(hms[2]);
            ex.getResponseHeaders().set("X-Content-Duration", String.valueOf(seconds));
        }
        server.staticFile(ex, p);
    }

    private String length(String path) {
        for (Catalog.Title movie : catalog.movies) {
            if (path.equals(movie.stream)) {
                return movie.length;
            }
        }
        for (Catalog.Title serie : catalog.series) {
            for (Catalog.Season season : serie.seasons) {
                for (Catalog.Episode episode : season.episodes) {
                    if (path.equals(episode.stream)) {
                        return episode.length;
                    }
                }
            }
        }
        return null;
    }

    // ---- Lookups ----

    /** Why the request is refused (a missing parameter, or a device that may not use the app), or null. */
    private Map<String, Object> refused(Map<String, String> p, String... names) {
        String missing = StubServer.missing(p, "deviceid", "macaddress");
        if (missing == null) {
            missing = StubServer.missing(p, names);
        }
        return missing != null ? StubServer.error(missing) : server.accessError(p);
    }

    private Device device(Map<String, String> p) {
        return server.devices.get(p.get("deviceid"));
    }

    private Catalog.Title title(List<Catalog.Title> titles, String id) {
        try {
            return catalog.title(titles, Integer.parseInt(id));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static String name(Catalog.Season season, Catalog.Episode episode) {
        return String.format("S%02d E%02d", season.season, episode.episode);
    }

    /** The episode named like "S01 E02" (the numbers may have any number of digits), or null. */
    static Catalog.Episode episode(Catalog.Title serie, String name) {
        Matcher m = EPISODE.matcher(name);
        return m.matches() ? episode(serie, Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))) : null;
    }

    static Catalog.Episode episode(Catalog.Title serie, int seasonNumber, int episodeNumber) {
        for (Catalog.Season season : serie.seasons) {
            if (season.season == seasonNumber) {
                for (Catalog.Episode episode : season.episodes) {
                    if (episode.episode == episodeNumber) {
                        return episode;
                    }
                }
            }
        }
        return null;
    }

    private static Device.Watched record(List<Device.Watched> records, int id) {
        for (Device.Watched w : records) {
            if (w.id == id) {
                return w;
            }
        }
        return null;
    }

    /** The title's watch record, moved (or added) to the front: newest first. */
    private static Device.Watched newest(List<Device.Watched> records, int id) {
        Device.Watched w = record(records, id);
        if (w == null) {
            w = new Device.Watched();
            w.id = id;
        } else {
            records.remove(w);
        }
        records.add(0, w);
        return w;
    }
}
