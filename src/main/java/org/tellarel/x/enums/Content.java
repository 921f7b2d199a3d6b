/*
 * Lists the content categories as enum constants. Each constant overrides toString to give its
 * display label, and several labels differ from the identifiers. name() and valueOf() still work
 * only with the identifiers, while code that shows or compares labels gets the toString strings.
 * So the two views must not be mixed: valueOf("Top Rated") fails, and Toprated.name() returns
 * "Toprated".
 */
package org.tellarel.x.enums;

public enum Content {
    Recent {
        @Override
        public String toString() { return "Recent"; }
    },
    Trending {
        @Override
        public String toString() { return "Trending"; }
    },
    /**
     * The label gains a space and lowercase "watching", giving "People watching" rather than the
     * identifier text.
     */
    PeopleWatching {
        @Override
        public String toString() { return "People watching"; }
    },
    Recommended {
        @Override
        public String toString() { return "Recommended"; }
    },
    /**
     * The label is spelled "Favourites" while the identifier is Favorites, so a label comparison
     * must use the "Favourites" spelling.
     */
    Favorites {
        @Override
        public String toString() { return "Favourites"; }
    },
    Latest {
        @Override
        public String toString() { return "Latest"; }
    },
    /**
     * Nowplaying and Toprated turn into two capitalised words, "Now Playing" and "Top Rated".
     */
    Nowplaying {
        @Override
        public String toString() { return "Now Playing"; }
    },
    Toprated {
        @Override
        public String toString() { return "Top Rated"; }
    },
    Watching {
        @Override
        public String toString() { return "Watching"; }
    },
    New {
        @Override
        public String toString() { return "New"; }
    },
    /**
     * An identifier cannot start with a digit or hold a slash, so RT247 carries the label "24/7".
     */
    RT247 {
        @Override
        public String toString() { return "24/7"; }
    },
    Action {
        @Override
        public String toString() { return "Action"; }
    },
    Adventure {
        @Override
        public String toString() { return "Adventure"; }
    },
    Animation {
        @Override
        public String toString() { return "Animation"; }
    },
    Comedy {
        @Override
        public String toString() { return "Comedy"; }
    },
    Crime {
        @Override
        public String toString() { return "Crime"; }
    },
    Documentary {
        @Override
        public String toString() { return "Documentary"; }
    },
    Drama {
        @Override
        public String toString() { return "Drama"; }
    },
    Family {
        @Override
        public String toString() { return "Family"; }
    },
    Fantasy {
        @Override
        public String toString() { return "Fantasy"; }
    },
    History {
        @Override
        public String toString() { return "History"; }
    },
    Horror {
        @Override
        public String toString() { return "Horror"; }
    },
    Music {
        @Override
        public String toString() { return "Music"; }
    },
    Mystery {
        @Override
        public String toString() { return "Mystery"; }
    },
    Romance {
        @Override
        public String toString() { return "Romance"; }
    },
    /**
     * The two multiword genres become spaced labels, "Science Fiction" and "TV Movie" (the
     * underscore is dropped).
     */
    ScienceFiction {
        @Override
        public String toString() { return "Science Fiction"; }
    },
    TV_Movie {
        @Override
        public String toString() { return "TV Movie"; }
    }
}
