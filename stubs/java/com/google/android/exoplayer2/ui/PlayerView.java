package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

/**
 * Stand-in for ExoPlayer 2's PlayerView: a plain FrameLayout holding an empty child view as the
 * video surface, and keeping the player and controller settings it is given. Nothing is drawn and
 * no controller is shown.
 */
public class PlayerView extends FrameLayout {

    private final View videoSurfaceView;
    private Player player;
    private boolean useController = true;
    private boolean controllerAutoShow = true;
    private boolean controllerShown;

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        videoSurfaceView = new View(context);
        addView(videoSurfaceView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Moves the player from oldView to newView. */
    public static void switchTargetView(Player player, PlayerView oldView, PlayerView newView) {
        if (oldView == newView)
            return;
        if (newView != null)
            newView.setPlayer(player);
        if (oldView != null)
            oldView.setPlayer(null);
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    public View getVideoSurfaceView() {
        return videoSurfaceView;
    }

    public void setUseController(boolean useController) {
        this.useController = useController;
        if (!useController)
            controllerShown = false;
    }

    public void setControllerAutoShow(boolean controllerAutoShow) {
        this.controllerAutoShow = controllerAutoShow;
    }

    public void showController() {
        if (useController)
            controllerShown = true;
    }

    public void hideController() {
        controllerShown = false;
    }
}
