/*
 * Four options whose labels equal their names. Option.Menu and Option.Content are constants of
 * this enum, distinct from the Menu and Content enum types.
 */
package org.tellarel.x.enums;

public enum  Option {
    Search {
        @Override
        public String toString() { return "Search"; }
    },
    Settings {
        @Override
        public String toString() { return "Settings"; }
    },
    Menu {
        @Override
        public String toString() { return "Menu"; }
    },
    Content {
        @Override
        public String toString() { return "Content"; }
    }
}
