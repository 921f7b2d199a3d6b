/*
 * Three languages whose toString labels match their constant names, so name() and toString()
 * return the same string.
 */
package org.tellarel.x.enums;

public enum Language {
    English {
        @Override
        public String toString() { return "English"; }
    },
    Spanish {
        @Override
        public String toString() { return "Spanish"; }
    },
    Italian {
        @Override
        public String toString() { return "Italian"; }
    }
}
