// Stand-in for ExoPlayer 2 (not on Maven Central): holds the media and play state, plays nothing.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.MediaSource;

public class SimpleExoPlayer implements Player {
    private MediaSource mMediaSource;
    private boolean mPlayWhenReady;

    public void setPlayWhenReady(boolean playWhenReady) {
        mPlayWhenReady = playWhenReady;
    }

    public void prepare(MediaSource mediaSource) {
        mMediaSource = mediaSource;
    }

    public void stop() {
        mMediaSource = null;
    }

    public void release() {
        mMediaSource = null;
        mPlayWhenReady = false;
    }
}
