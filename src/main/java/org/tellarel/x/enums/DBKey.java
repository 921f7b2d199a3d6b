/*
 * The two keys give the lowercase strings "movies" and "series" from toString, not their
 * capitalised names.
 */
package org.tellarel.x.enums;

public enum DBKey {
    Movies {
        @Override
        public String toString() {
            return "movies";
        }
    }, Series {
        @Override
        public String toString() {
            return "series";
        }
    }
}
