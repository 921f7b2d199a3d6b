/*
 * A single-method callback that receives the int index of a content button that gained focus.
 */
package org.tellarel.x.interfaces;

public interface ContentButtonFocusListener {
    void onButtonFocused(int index);
}
