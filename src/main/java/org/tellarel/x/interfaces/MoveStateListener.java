package org.tellarel.x.interfaces;

/**
 * enableMoveState takes the position of the item to move, and finishMoveState ends the mode.
 */
public interface MoveStateListener {
    void enableMoveState(int index);
    void finishMoveState();
}
