// Stand-in for the movie database the app queries (API.TMDB_HOSTING_URL): one episode of a series,
// tv/<tmdb id>/season/<n>/episode/<m>, by api_key and language, from the catalogue's series.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class TmdbEpisodes {

    private static final Pattern PATH = Pattern.compile(Tmdb.API + "tv/(\\d+)/season/(\\d+)/episode/(\\d+)");

    private final Catalog catalog;

    TmdbEpisodes(StubServer server, Catalog catalog) {
        this.catalog = catalog;
        server.prefixRoutes.put(Tmdb.API + "tv/", this::episode);
    }

    private void episode(HttpExchange ex, Map<String, String> p) throws IOException {
        if (StubServer.missing(p, "api_key") != null) {
            Tmdb.fail(ex, 401, 7, "Invalid API key: You must be granted a valid key.");
            return;
        }
        Matcher m = PATH.matcher(ex.getRequestURI().getPath());
        Catalog.Title serie = null;
        if (m.matches()) {
            for (Catalog.Title t : catalog.series) {
                if (String.valueOf(t.tmdb_id).equals(m.group(1))) {
                    serie = t;
                }
            }
        }
        Catalog.Episode episode = serie == null ? null
                : MediaRoutes.episode(serie, Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
        if (episode == null) {
            Tmdb.fail(ex, 404, 34, "The resource you requested could not be found.");
            return;
        }
        String language = p.containsKey("language") ? p.get("language") : "en-US";
        // The reply holds only these fields, whereas the real episode details also carry others,
        // such as id, crew and guest_stars.
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("air_date", episode.air_date);
        r.put("episode_number", episode.episode);
        r.put("name", episode.name);
        r.put("overview", Catalog.inLanguage(episode.overview, language));
        r.put("season_number", Integer.parseInt(m.group(2)));
        r.put("still_path", episode.still_path);
        r.put("vote_average", episode.vote_average);
        StubServer.sendJson(ex, r);
    }
}
