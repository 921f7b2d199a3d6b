/*
 * Holds one String constant, webUrl, whose value is the same text as its own name.
 */
package org.tellarel.x.interfaces;

public interface IntentKey {
    String webUrl = "webUrl";
}
