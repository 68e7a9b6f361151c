/*
 * Builds an unprepared MediaPlayer for DemoPlayer. It sets media-usage music audio attributes,
 * then the stream Uri with a User-Agent header taken from the constructor. If setDataSource fails,
 * the player is released and the error rethrown unchecked, so the caller never receives a half-set
 * player.
 */
package org.util.exoplayer;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collections;

/** Sets a MediaPlayer on a stream's Uri, sending the given user agent. */
public class ExtractorRendererBuilder implements DemoPlayer.RendererBuilder {
    private final Context context;
    private final String userAgent;
    private final Uri uri;

    public ExtractorRendererBuilder(Context context, String userAgent, Uri uri) {
        this.context = context;
        this.userAgent = userAgent;
        this.uri = uri;
    }

    @Override
    public MediaPlayer build() {
        MediaPlayer player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        try {
            player.setDataSource(context, uri, Collections.singletonMap("User-Agent", userAgent));
        } catch (IOException e) {
            // Release before throwing, because nothing else holds a reference to this player.
            player.release();
            throw new UncheckedIOException(e);
        }
        return player;
    }
}
