/*
 * Wraps one MediaPlayer, recording a play or pause request and a seek position made before
 * prepare() and applying them once prepare succeeds. Before prepare, calls only record state;
 * after it, they go straight to the player.
 */
package org.util.exoplayer;

import android.media.MediaPlayer;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Plays one stream through android.media.MediaPlayer (ExoPlayer is not available). prepare() is
 * synchronous; playing waits until it is prepared.
 */
public class DemoPlayer {
    /** Makes the MediaPlayer, already set on its stream. */
    public interface RendererBuilder {
        MediaPlayer build();
    }

    private final MediaPlayer player;
    private boolean prepared;
    private boolean playWhenReady;
    private int startPosition;

    public DemoPlayer(RendererBuilder rendererBuilder) {
        player = rendererBuilder.build();
    }

    public void prepare() {
        try {
            player.prepare();
        } catch (IOException e) {
            // The IOException is rethrown unchecked and prepared stays false, so later play
            // requests are only recorded.
            throw new UncheckedIOException(e);
        }
        prepared = true;
        // A start position of 0 means no seek was asked for, so no seek is made.
        if (startPosition != 0) {
            player.seekTo(startPosition);
        }
        // Replays the last requested play state now that the player is ready.
        setPlayWhenReady(playWhenReady);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        if (!prepared) {
            return;
        }
        if (playWhenReady) {
            player.start();
        } else if (player.isPlaying()) {
            player.pause();
        }
    }

    public void start() {
        setPlayWhenReady(true);
    }

    public void pause() {
        setPlayWhenReady(false);
    }

    /**
     * Before prepare the position is stored for prepare() to apply; a later call overwrites an
     * earlier one.
     */
    public void seekTo(int positionMs) {
        if (prepared) {
            player.seekTo(positionMs);
        } else {
            startPosition = positionMs;
        }
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public void release() {
        player.release();
    }
}
