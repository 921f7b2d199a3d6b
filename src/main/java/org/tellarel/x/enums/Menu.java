/*
 * Lists the menu entries as enum constants, each returning a display label from toString. Only
 * LiveTV carries @Override, but every other constant body still overrides toString because its
 * signature matches. The annotation adds only a compile-time check.
 */
package org.tellarel.x.enums;

public enum Menu {
    LiveTV {
        @Override
        public String toString() { return "Live TV"; }
    },
    Sports {
        public String toString() { return "Sports"; }
    },
    Adult {
        public String toString() { return "Adult"; }
    },
    RT247 {
        public String toString() { return "24/7"; }
    },
    /**
     * TVShows keeps its label unspaced as "TVShows", unlike "Live TV" and "Live Movies".
     */
    TVShows {
        public String toString() { return  "TVShows"; }
    },
    LiveMovies {
        public String toString() { return "Live Movies"; }
    },
    /**
     * Music and RT247 also exist in the Content enum, but there they are separate constants of a
     * different type.
     */
    Music {
        public String toString() { return "Music"; }
    },
    Movies {
        public String toString() { return "Movies"; }
    },
    Series {
        public String toString() { return "Series"; }
    },
    Apps {
        public String toString() { return "Apps"; }
    },
    Kodi {
        public String toString() { return "Kodi"; }
    },
    Gaming {
        public String toString() { return "Gaming"; }
    }
}
