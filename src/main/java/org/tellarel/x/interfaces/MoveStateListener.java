package org.tellarel.x.interfaces;

/**
 * enableMoveState takes the id of the focused view, and finishMoveState ends the mode.
 */
public interface MoveStateListener {
    void enableMoveState(int focus_id);
    void finishMoveState();
}
