// Stand-in for the app's back end and the outside services it calls: the catalogue the back end
// and the movie database serve, read once from the JSON files in <data>/catalog (menus, option
// rows, channel groups with channels, programme templates, movies, series with seasons and
// episodes, apps, media-player builds, RSS text). Paths in the files ("/files/...", "/name.png")
// are made absolute per request by the routes.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class Catalog {

    static class Menu {
        String name;
        String kind; // live, movies, series, apps or kodi
        String image;
    }

    static class Option {
        String name;
        String image;
    }

    static class Group {
        int id;
        String name;
        String menu;
        List<Channel> channels;
    }

    static class Channel {
        int id;
        String name;
        String tvg_id;
        String stream;
    }

    /** A channel's programmes: its shows repeat in slots of slot_minutes around the clock. */
    static class Guide {
        String tvg_id;
        int slot_minutes;
        List<Show> shows;
    }

    static class Show {
        String title;
        String description;
        String logo;
    }

    /** A movie or a series; a series has seasons, a movie a stream and a length. */
    static class Title {
        int id;
        String title;
        int tmdb_id;
        String release_date;
        String first_air_date;
        double vote_average;
        List<Integer> genre_ids;
        List<String> categories;
        String backdrop_path;
        Map<String, String> overview;
        String stream;
        String length;
        List<Season> seasons;
    }

    static class Season {
        int season;
        List<Episode> episodes;
    }

    static class Episode {
        int episode;
        String name;
        String air_date;
        double vote_average;
        String still_path;
        Map<String, String> overview;
        String stream;
        String length;
    }

    static class App {
        String name;
        String description;
        String image;
        String url;
        String packageName;
        String versionnumber;
        String category;
    }

    static class Build {
        String name;
        String description;
        String image;
        String url;
        String lastUpdated;
        String category;
    }

    final List<Menu> menus;
    final List<Option> options;
    final List<Group> groups;
    final List<Guide> guides;
    final List<Title> movies;
    final List<Title> series;
    final List<App> apps;
    final List<Build> builds;
    final String rss;

    Catalog(File dataDir) {
        File dir = new File(dataDir, "catalog");
        menus = read(dir, "menus.json", new TypeToken<List<Menu>>() { }.getType());
        options = read(dir, "options.json", new TypeToken<List<Option>>() { }.getType());
        groups = read(dir, "channels.json", new TypeToken<List<Group>>() { }.getType());
        guides = read(dir, "epg.json", new TypeToken<List<Guide>>() { }.getType());
        movies = read(dir, "movies.json", new TypeToken<List<Title>>() { }.getType());
        series = read(dir, "series.json", new TypeToken<List<Title>>() { }.getType());
        apps = read(dir, "apps.json", new TypeToken<List<App>>() { }.getType());
        builds = read(dir, "kodi.json", new TypeToken<List<Build>>() { }.getType());
        rss = text(new File(dir, "rss.txt"));
    }

    Menu menu(String name) {
        for (Menu m : menus) {
            if (m.name.equalsIgnoreCase(name)) {
                return m;
            }
        }
        return null;
    }

    /** The channel with this id as a request sends it, or null (none, or not a number). */
    Channel channel(String id) {
        try {
            return channel(Integer.parseInt(id));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    Channel channel(int id) {
        for (Group g : groups) {
            for (Channel c : g.channels) {
                if (c.id == id) {
                    return c;
                }
            }
        }
        return null;
    }

    Title title(List<Title> list, int id) {
        for (Title t : list) {
            if (t.id == id) {
                return t;
            }
        }
        return null;
    }

    List<Group> groupsOf(String menuName) {
        List<Group> found = new ArrayList<>();
        for (Group g : groups) {
            if (g.menu.equalsIgnoreCase(menuName)) {
                found.add(g);
            }
        }
        return found;
    }

    Guide guide(String tvgId) {
        for (Guide g : guides) {
            if (g.tvg_id.equals(tvgId)) {
                return g;
            }
        }
        return null;
    }

    /** The text in the language asked for; "" when there is none, as the movie database does. */
    static String inLanguage(Map<String, String> texts, String language) {
        String text = texts == null ? null : texts.get(language);
        return text == null ? "" : text;
    }

    /** A title without its year, e.g. "Night Harbor (2019)" gives "Night Harbor". */
    static String plainTitle(Title t) {
        return t.title.replaceAll("\\s*\\(\\d{4}\\)$", "");
    }

    private static <T> T read(File dir, String name, Type type) {
        return new Gson().fromJson(text(new File(dir, name)), type);
    }

    private static String text(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException("Cannot read catalogue file " + file, e);
        }
    }
}
