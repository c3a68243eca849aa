/*
 * Builds the shared music player on first launch and then shows its current track and its play or
 * pause state. When MusicPlayerHelper holds no player yet, onCreate creates one and gives it one
 * Sound per file in the sounds asset folder. It then starts at the track the intent names, or at
 * the first track when the intent names none. Every launch then registers this activity as the
 * player's listener and draws the screen once. After that the player calls onTrackChanged and
 * onStateChanged, and onTrackChanged reads the track's title and artist tags and hands the paused
 * flag on to onStateChanged.
 */
package cs.skins.minecraft.activities;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.widget.TextView;

import cs.skins.minecraft.R;
import cs.skins.minecraft.db.tables.items.Sound;
import cs.skins.minecraft.mediaplayer.MusicPlayer;
import cs.skins.minecraft.mediaplayer.MusicPlayerHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the player on the tracks in assets/sounds, or takes over the running one when opened
 * again from the notification, and shows the current track and whether it is paused.
 */
public class MediaPlayerActivity extends Activity implements MusicPlayer.MusicPlayerListener {

    /**
     * The id (file name) of the track to start with. Without it the first track plays.
     */
    public static final String EXTRA_SOUND_ID = "sound_id";

    /**
     * Also the prefix of every track path, as in "sounds/tone_a.ogg", so each path is an asset
     * path the player can open.
     */
    private static final String SOUNDS_FOLDER = "sounds";

    /**
     * These are found before the listener is registered, so a callback never reaches a null view.
     */
    private TextView title, artist, state;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_player);
        title = findViewById(R.id.playerTitle);
        artist = findViewById(R.id.playerArtist);
        state = findViewById(R.id.playerState);

        // Only the first launch builds a player. A later launch, such as one from the
        // notification, skips this block and keeps the running track and state.
        if (MusicPlayerHelper.getMusicPlayer() == null) {
            MusicPlayerHelper.initMusicPlayer(getApplicationContext());
            MusicPlayer musicPlayer = MusicPlayerHelper.getMusicPlayer();
            try {
                List<Sound> sounds = new ArrayList<>();
                for (String file : getAssets().list(SOUNDS_FOLDER)) {
                    // The id is the bare file name, so an EXTRA_SOUND_ID such as "tone_e.ogg"
                    // matches it. Tracks keep the order in which the asset listing returns them.
                    sounds.add(new Sound(file, SOUNDS_FOLDER + "/" + file));
                }
                musicPlayer.setSounds(sounds);
                // The track list is set before init is called, and init gets null when the intent
                // carries no extra.
                musicPlayer.init(getIntent().getStringExtra(EXTRA_SOUND_ID));
            } catch (IOException e) {
                // A failed listing is only logged, but the helper already holds a player, so the
                // lines below still find one.
                e.printStackTrace();
            }
        }
        // A player that already runs, opened again from the notification, is only taken over.
        MusicPlayerHelper.getMusicPlayer().setMusicPlayerListener(this);
        // Draws the screen once right away, so a player that was paused before the reopen shows as
        // paused at once.
        onTrackChanged();
    }

    @Override
    public void onTrackChanged() {
        MusicPlayer musicPlayer = MusicPlayerHelper.getMusicPlayer();
        MediaMetadataRetriever mmr = musicPlayer.getMediaMetadataRetriever();
        title.setText(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        artist.setText(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
        // Any state other than playing, such as paused or stopped, is shown as paused.
        onStateChanged(!musicPlayer.isPlaying());
    }

    @Override
    public void onStateChanged(boolean isNowPaused) {
        state.setText(isNowPaused ? R.string.paused : R.string.playing);
    }
}
