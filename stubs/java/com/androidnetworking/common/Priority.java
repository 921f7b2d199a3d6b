// Stand-in for the Fast Android Networking library: request priority. Requests here all run at
// once on their own thread, so the priority is accepted and not used.
package com.androidnetworking.common;

/**
 * Only MEDIUM and HIGH exist here; the library also has LOW and IMMEDIATE.
 */
public enum Priority {
    MEDIUM,
    HIGH
}
