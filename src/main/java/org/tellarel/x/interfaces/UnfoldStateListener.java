/*
 * A callback with the same two method signatures as MoveStateListener: enableMoveState takes an
 * int index, and finishMoveState takes no arguments.
 */
package org.tellarel.x.interfaces;

public interface UnfoldStateListener {
    void enableMoveState(int index);
    void finishMoveState();
}
