package org.tellarel.x.interfaces;

/**
 * Reports the focused item's identity, path and rating, and also signals when focus leaves.
 */
public interface ContentFocusListener {
    void onItemFocused(String id, String title, String videoPath, float rating);
    void onItemUnFocused();
}
