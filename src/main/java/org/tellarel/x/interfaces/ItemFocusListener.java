/*
 * A callback pair that reports, by int index, when an item gains focus and when it loses it.
 */
package org.tellarel.x.interfaces;

public interface ItemFocusListener {
    void onItemFocused(int index);
    void onItemUnFocused(int index);
}
