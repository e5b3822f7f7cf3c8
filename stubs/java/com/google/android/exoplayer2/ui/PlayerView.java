// Stand-in for ExoPlayer 2 (not on Maven Central): holds the media and play state, plays nothing.
// PlayerView: a blank frame holding its player and display settings.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

public class PlayerView extends FrameLayout {
    private Player mPlayer;
    private int mShowBuffering;
    private boolean mShowShuffleButton;
    private int mControllerShowTimeoutMs;

    public PlayerView(Context context) {
        super(context);
    }

    public void setPlayer(Player player) {
        mPlayer = player;
    }

    public void setShowBuffering(int showBuffering) {
        mShowBuffering = showBuffering;
    }

    public void setShowShuffleButton(boolean showShuffleButton) {
        mShowShuffleButton = showShuffleButton;
    }

    public void setControllerShowTimeoutMs(int controllerShowTimeoutMs) {
        mControllerShowTimeoutMs = controllerShowTimeoutMs;
    }
}
