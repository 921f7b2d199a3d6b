/*
 * Lists the server locations as enum constants whose toString labels are country names, differing
 * from the uppercase identifiers. For example, UK gives "United Kingdom" and USA gives "United
 * State", exactly as written.
 */
package org.tellarel.x.enums;

public enum Server {
    USA {
        @Override
        public String toString() { return "United State"; }
    },
    CANADA {
        @Override
        public String toString() { return "Canada";}
    },
    GERMANY{
        @Override
        public String toString() { return "Germany"; }
    },
    UK{
        @Override
        public String toString() { return "United Kingdom"; }
    },
    SINGAPORE {
        @Override
        public String toString() { return "Singapore"; }
    },
    /**
     * HOLLAND's label is "Holland", in title case.
     */
    HOLLAND {
        @Override
        public String toString() { return "Holland"; }
    },
    INDIA {
        @Override
        public String toString() { return "India"; }
    }
}
