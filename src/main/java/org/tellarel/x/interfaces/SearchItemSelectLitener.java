/*
 * A callback that hands the whole selected MediaModel, with its ID, title and type, to the
 * implementer.
 */
package org.tellarel.x.interfaces;

import org.tellarel.x.model.MediaModel;

public interface SearchItemSelectLitener {
    void onSelectSearchTitle(MediaModel mediaModel);
}
