/*
 * A callback that receives both the name and the index of a clicked menu item in one call.
 */
package org.tellarel.x.interfaces;

public interface MenuClickListener {
    void onMenuItemClick(String menuName, int index);
}
