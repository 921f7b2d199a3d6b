/*
 * A single-method callback that passes the int position of a clicked live TV group.
 */
package org.tellarel.x.interfaces;

public interface LiveTVGroupClickListener {
    void onClickGroup(int position);
}
