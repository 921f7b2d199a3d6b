/*
 * A single-method callback that passes the path string of a clicked episode to the implementer.
 */
package org.tellarel.x.interfaces;

public interface EpisodeClickListener {
    void onClickEpisode(String episodePath);
}
