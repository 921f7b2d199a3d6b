/*
 * A single-method callback that passes the int index of a clicked season.
 */
package org.tellarel.x.interfaces;

public interface SeasonClickListener {
    void onClickSeason(int index);
}
