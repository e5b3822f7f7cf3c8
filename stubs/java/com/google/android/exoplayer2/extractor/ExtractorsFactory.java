// Stand-in for ExoPlayer 2 (not on Maven Central): holds the media and play state, plays nothing.
package com.google.android.exoplayer2.extractor;

public interface ExtractorsFactory {
}
