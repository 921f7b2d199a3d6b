// Stand-in for the app's back end: the home screen's endpoints (home and menu data, RSS text, the
// EPG and its images, the movie/series title index, the live preview's stream path, cancelling the
// app plan). Replies are built from the catalogue and the device's state; image, file and stream
// paths are made absolute with the address the request came to.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

class HomeRoutes {

    private static final long MINUTE = 60 * 1000L;
    private static final long GUIDE_HOURS = 24;

    private final StubServer server;
    private final Catalog catalog;

    HomeRoutes(StubServer server) {
        this.server = server;
        this.catalog = new Catalog(server.dataDir);
        server.routes.put("/api/rss", (ex, p) -> StubServer.sendJson(ex, rss(p)));
        server.routes.put("/api/gethomedata", (ex, p) -> StubServer.sendJson(ex, homeData(ex, p)));
        server.routes.put("/api/getmenudata", (ex, p) -> StubServer.sendJson(ex, menuData(ex, p)));
        server.routes.put("/api/getepgpro", (ex, p) -> StubServer.sendJson(ex, epg(p)));
        server.routes.put("/api/getepgimages", (ex, p) -> StubServer.sendJson(ex, epgImages(ex, p)));
        server.routes.put("/api/getallmovieseriedata", (ex, p) -> StubServer.sendJson(ex, titleIndex(ex, p)));
        server.routes.put("/api/getlivetvchanneldata", (ex, p) -> StubServer.sendJson(ex, channelData(ex, p)));
        server.routes.put("/api/cancelplan", (ex, p) -> StubServer.sendJson(ex, cancelPlan(p)));
        new Tmdb(server, catalog);
    }

    // ---- Replies ----

    private Map<String, Object> rss(Map<String, String> p) {
        String missing = StubServer.missing(p, "api_token");
        if (missing != null) {
            return StubServer.error(missing);
        }
        Map<String, Object> r = StubServer.success();
        r.put("rssfeed", catalog.rss);
        return r;
    }

    private Map<String, Object> homeData(HttpExchange ex, Map<String, String> p) {
        Device d = device(p);
        if (d == null) {
            return server.accessError(p);
        }
        List<Catalog.Menu> menus = menusOf(d);
        Map<String, Object> r = StubServer.success();
        r.put("Background", url(ex, "/files/images/background.png"));
        List<Object> menuList = new ArrayList<>();
        for (Catalog.Menu m : menus) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("name", m.name);
            item.put("imageUrl", url(ex, m.image));
            menuList.add(item);
        }
        r.put("Menu", menuList);
        List<Object> optionList = new ArrayList<>();
        for (Catalog.Option o : catalog.options) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("name", o.name);
            item.put("imageurl", url(ex, o.image));
            optionList.add(item);
        }
        r.put("Subcategories", optionList);
        // The first menu of the device's setup opens, with its content in this reply.
        if (menus.isEmpty()) {
            r.put("MenuName", "");
            r.put("ContentData", new LinkedHashMap<>());
        } else {
            putContent(ex, r, d, menus.get(0));
        }
        return r;
    }

    private Map<String, Object> menuData(HttpExchange ex, Map<String, String> p) {
        Device d = device(p);
        if (d == null) {
            return server.accessError(p);
        }
        String missing = StubServer.missing(p, "menu");
        if (missing != null) {
            return StubServer.error(missing);
        }
        for (Catalog.Menu m : menusOf(d)) {
            if (m.name.equalsIgnoreCase(p.get("menu"))) {
                Map<String, Object> r = StubServer.success();
                putContent(ex, r, d, m);
                return r;
            }
        }
        return StubServer.error("Menu does not exist: " + p.get("menu"));
    }

    /** Programmes of every guided channel in the device's live menus, from before now to a day on. */
    private Map<String, Object> epg(Map<String, String> p) {
        Device d = device(p);
        if (d == null) {
            return server.accessError(p);
        }
        long now = System.currentTimeMillis();
        SimpleDateFormat utc = utcFormat();
        List<Object> data = new ArrayList<>();
        for (Catalog.Channel c : liveChannels(d)) {
            Catalog.Guide guide = catalog.guide(c.tvg_id);
            if (c.tvg_id.isEmpty() || guide == null) {
                continue;
            }
            long slot = guide.slot_minutes * MINUTE;
            long first = now / slot * slot - slot;
            List<Object> programs = new ArrayList<>();
            for (long start = first; start < now + GUIDE_HOURS * 60 * MINUTE + slot; start += slot) {
                Catalog.Show show = guide.shows.get((int) ((start / slot) % guide.shows.size()));
                Map<String, Object> program = new LinkedHashMap<>();
                program.put("title", show.title);
                program.put("description", show.description);
                program.put("start_time", utc.format(new Date(start)));
                program.put("end_time", utc.format(new Date(start + slot)));
                programs.add(program);
            }
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("tvg_id", c.tvg_id);
            item.put("programs", programs);
            data.add(item);
        }
        Map<String, Object> r = StubServer.success();
        r.put("data", data);
        return r;
    }

    /** One logo per show title, for the shows of the device's guided channels. */
    private Map<String, Object> epgImages(HttpExchange ex, Map<String, String> p) {
        Device d = device(p);
        if (d == null) {
            return server.accessError(p);
        }
        Map<String, String> logos = new LinkedHashMap<>();
        for (Catalog.Channel c : liveChannels(d)) {
            Catalog.Guide guide = catalog.guide(c.tvg_id);
            if (c.tvg_id.isEmpty() || guide == null) {
                continue;
            }
            for (Catalog.Show show : guide.shows) {
                logos.put(show.title, url(ex, show.logo));
            }
        }
        List<Object> data = new ArrayList<>();
        for (Map.Entry<String, String> e : logos.entrySet()) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("showname", e.getKey());
            item.put("imageurl", e.getValue());
            data.add(item);
        }
        Map<String, Object> r = StubServer.success();
        r.put("data", data);
        return r;
    }

    private Map<String, Object> titleIndex(HttpExchange ex, Map<String, String> p) {
        Device d = device(p);
        if (d == null) {
            return server.accessError(p);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("movies", items(ex, catalog.movies, null));
        data.put("series", items(ex, catalog.series, null));
        Map<String, Object> r = StubServer.success();
        r.put("data", data);
        return r;
    }

    /**
     * The stream of a channel. The home tiles' preview asks without a device; a request that names
     * its device must come from a device that may use the app and watch IPTV (paid or in its trial).
     */
    private Map<String, Object> channelData(HttpExchange ex, Map<String, String> p) {
        String missing = StubServer.missing(p, "channelid");
        if (missing != null) {
            return StubServer.error(missing);
        }
        if (p.containsKey("deviceid") && device(p) == null) {
            return server.accessError(p);
        }
        if (p.containsKey("deviceid") && !server.payments.iptvState(p.get("deviceid")).isEmpty()) {
            return StubServer.error(server.payments.iptvState(p.get("deviceid")));
        }
        Catalog.Channel c = catalog.channel(p.get("channelid"));
        if (c == null) {
            return StubServer.error("Channel does not exist");
        }
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("name", c.name);
        item.put("tvg_id", c.tvg_id);
        item.put("path", url(ex, c.stream));
        List<Object> data = new ArrayList<>();
        data.add(item);
        Map<String, Object> r = StubServer.success();
        r.put("data", data);
        return r;
    }

    /** Ends the device's app access; it has to pay again to use the app. */
    private Map<String, Object> cancelPlan(Map<String, String> p) {
        String missing = StubServer.missing(p, "deviceid");
        if (missing != null) {
            return StubServer.error(missing);
        }
        Device d = server.devices.get(p.get("deviceid"));
        if (d == null) {
            return StubServer.error("Device does not exist");
        }
        if (!d.appAccess) {
            return StubServer.error("Device has no app plan");
        }
        d.appAccess = false;
        return StubServer.success();
    }

    // ---- Content of one menu: ContentData (category -> items) and, for live menus, ChannelData ----

    private void putContent(HttpExchange ex, Map<String, Object> r, Device d, Catalog.Menu m) {
        Map<String, Object> content = new LinkedHashMap<>();
        r.put("MenuName", m.name);
        switch (m.kind) {
            case "live":
                List<Object> groups = new ArrayList<>();
                List<Catalog.Channel> ofMenu = new ArrayList<>();
                for (Catalog.Group g : catalog.groupsOf(m.name)) {
                    ofMenu.addAll(g.channels);
                }
                List<Object> recent = new ArrayList<>();
                for (int id : d.recentChannels) {
                    Catalog.Channel c = catalog.channel(id);
                    if (ofMenu.contains(c)) {
                        recent.add(channel(c));
                    }
                }
                content.put("Recommended", recent);
                for (Catalog.Group g : catalog.groupsOf(m.name)) {
                    List<Object> channels = new ArrayList<>();
                    for (Catalog.Channel c : g.channels) {
                        channels.add(channel(c));
                    }
                    content.put(g.name, channels);
                    Map<String, Object> group = new LinkedHashMap<>();
                    group.put("id", g.id);
                    group.put("name", g.name);
                    groups.add(group);
                }
                r.put("ContentData", content);
                r.put("ChannelData", groups);
                return;
            case "movies":
            case "series":
                boolean movies = m.kind.equals("movies");
                List<Catalog.Title> titles = movies ? catalog.movies : catalog.series;
                List<Object> favourites = new ArrayList<>();
                for (int id : movies ? d.favoriteMovies : d.favoriteSeries) {
                    favourites.add(item(ex, catalog.title(titles, id), null));
                }
                content.put("Favourites", favourites);
                List<Object> watching = new ArrayList<>();
                for (Device.Watched w : movies ? d.watchedMovies : d.watchedSeries) {
                    watching.add(item(ex, catalog.title(titles, w.id), w));
                }
                content.put("Watching", watching);
                for (Catalog.Option o : catalog.options) {
                    List<Catalog.Title> inCategory = new ArrayList<>();
                    for (Catalog.Title t : titles) {
                        if (t.categories.contains(o.name)) {
                            inCategory.add(t);
                        }
                    }
                    if (!inCategory.isEmpty()) {
                        content.put(o.name, items(ex, inCategory, null));
                    }
                }
                break;
            case "apps":
                for (Catalog.Option o : catalog.options) {
                    List<Object> apps = new ArrayList<>();
                    for (Catalog.App a : catalog.apps) {
                        if (a.category.equals(o.name)) {
                            Map<String, Object> item = new LinkedHashMap<>();
                            item.put("name", a.name);
                            item.put("description", a.description);
                            item.put("image", url(ex, a.image));
                            item.put("url", url(ex, a.url));
                            item.put("packageName", a.packageName);
                            item.put("versionnumber", a.versionnumber);
                            apps.add(item);
                        }
                    }
                    if (!apps.isEmpty()) {
                        content.put(o.name, apps);
                    }
                }
                break;
            case "kodi":
                for (Catalog.Option o : catalog.options) {
                    List<Object> builds = new ArrayList<>();
                    for (Catalog.Build b : catalog.builds) {
                        if (b.category.equals(o.name)) {
                            Map<String, Object> item = new LinkedHashMap<>();
                            item.put("name", b.name);
                            item.put("description", b.description);
                            item.put("image", url(ex, b.image));
                            item.put("url", url(ex, b.url));
                            item.put("lastUpdated", b.lastUpdated);
                            builds.add(item);
                        }
                    }
                    if (!builds.isEmpty()) {
                        content.put(o.name, builds);
                    }
                }
                break;
            default:
                break;
        }
        r.put("ContentData", content);
    }

    private static Map<String, Object> channel(Catalog.Channel c) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", c.id);
        item.put("tvgid", c.tvg_id);
        item.put("channel_name", c.name);
        return item;
    }

    private List<Object> items(HttpExchange ex, List<Catalog.Title> titles, Device.Watched watched) {
        List<Object> list = new ArrayList<>();
        for (Catalog.Title t : titles) {
            list.add(item(ex, t, watched));
        }
        return list;
    }

    /** A movie or series as the app's MovieItemModel reads it; a watch record adds where it stopped. */
    private Map<String, Object> item(HttpExchange ex, Catalog.Title t, Device.Watched watched) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", t.id);
        item.put("Title", t.title);
        item.put("Description", Catalog.inLanguage(t.overview, "en-US"));
        item.put("Image_path", url(ex, Tmdb.IMAGES + "w500" + t.backdrop_path));
        item.put("Video_path", url(ex, Tmdb.IMAGES + "original" + t.backdrop_path));
        item.put("tmdbid", String.valueOf(t.tmdb_id));
        item.put("releaseDate", t.release_date != null ? t.release_date : t.first_air_date);
        item.put("Rating", t.vote_average);
        item.put("genre_ids", t.genre_ids);
        if (watched != null) {
            item.put("length", watched.length);
            item.put("breakTime", watched.breakTime);
        }
        return item;
    }

    // ---- Devices ----

    /** The device named by the request when it may use the app, else null (accessError says why). */
    private Device device(Map<String, String> p) {
        return server.accessError(p) == null ? server.devices.get(p.get("deviceid")) : null;
    }

    private List<Catalog.Menu> menusOf(Device d) {
        if (d.menus == null) {
            return catalog.menus;
        }
        List<Catalog.Menu> menus = new ArrayList<>();
        for (String name : d.menus) {
            Catalog.Menu m = catalog.menu(name);
            if (m != null) {
                menus.add(m);
            }
        }
        return menus;
    }

    private List<Catalog.Channel> liveChannels(Device d) {
        Set<Catalog.Channel> channels = new LinkedHashSet<>();
        for (Catalog.Menu m : menusOf(d)) {
            if (m.kind.equals("live")) {
                for (Catalog.Group g : catalog.groupsOf(m.name)) {
                    channels.addAll(g.channels);
                }
            }
        }
        return new ArrayList<>(channels);
    }

    static String url(HttpExchange ex, String path) {
        return "http://" + ex.getRequestHeaders().getFirst("Host") + path;
    }

    static SimpleDateFormat utcFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
