/*
 * A callback that receives the clicked menu option as a string rather than as an index.
 */
package org.tellarel.x.interfaces;

public interface MenuOptionClickListener {
    void onMenuOptionClick(String option);
}
