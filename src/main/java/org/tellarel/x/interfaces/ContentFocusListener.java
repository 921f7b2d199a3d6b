package org.tellarel.x.interfaces;

/**
 * Reports the focused item's name, title, description and rating, and signals when focus leaves.
 */
public interface ContentFocusListener {
    void onItemFocused(String name, String title, String description, float rating);
    void onItemUnFocused();
}
