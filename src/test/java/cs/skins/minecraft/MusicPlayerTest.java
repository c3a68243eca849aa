/*
 * Runs the player end to end through MediaPlayerActivity and notification 0. Each test first
 * clears the static player and installs PlayerHost's fakes. It then launches the activity, presses
 * notification buttons or ends a track, and checks the player, the screen and the notification.
 * The three assets play in the order Tone A, Tone C, Tone E, and the wrap, shuffle and repeat
 * cases depend on that order. The player is read from MusicPlayerHelper after each launch, because
 * the activity creates it, not the test.
 */
package cs.skins.minecraft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.widget.ImageButton;
import android.widget.TextView;

import cs.skins.minecraft.activities.MediaPlayerActivity;
import cs.skins.minecraft.mediaplayer.MusicPlayer;
import cs.skins.minecraft.mediaplayer.MusicPlayerHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.Random;

/**
 * DeviceMediaPlayer makes a reset turn looping off. Looping can then only stay on across a track
 * change if the player turns it on again, which trackEndFollowsRepeatModes checks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerHost.DeviceMediaPlayer.class)
public class MusicPlayerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Activity activity;

    private MusicPlayer player;

    @Before
    public void forgetEarlierPlayer() throws Exception {
        // MusicPlayerHelper's player is static and outlives a test in the sandbox.
        Field held = MusicPlayerHelper.class.getDeclaredField("musicPlayer");
        held.setAccessible(true);
        // The instance argument is null because the field is static. An empty field makes onCreate
        // build a new player.
        held.set(null, null);
        // The fakes go in before any launch, so the first track already has its metadata and media
        // info.
        PlayerHost.install(app);
    }

    private void launch(Intent intent) throws Exception {
        activity = PlayerHost.launch(intent);
        player = MusicPlayerHelper.getMusicPlayer();
    }

    private void start() throws Exception {
        activity = PlayerHost.start(app);
        player = MusicPlayerHelper.getMusicPlayer();
    }

    private void press(int buttonId) {
        PlayerHost.press(app, buttonId);
    }

    private void endTrack() {
        // This calls the completion listener that the player registered, just as the end of
        // playback would.
        shadowOf(player).invokeCompletionListener();
    }

    private void assertScreen(String title, String artist, int state) {
        assertEquals(title, ((TextView) activity.findViewById(R.id.playerTitle)).getText().toString());
        assertEquals(artist, ((TextView) activity.findViewById(R.id.playerArtist)).getText().toString());
        // The state is given as a string resource and turned into text here, because the TextView
        // holds text.
        assertEquals(app.getString(state), ((TextView) activity.findViewById(R.id.playerState)).getText().toString());
    }

    private int playImage() {
        ImageButton play = PlayerHost.buttons(app).findViewById(R.id.notificationPlay);
        // Gives the drawable resource the play button was built from. That is pause_button_bg
        // while playing and play_button_bg while paused.
        return shadowOf(play.getDrawable()).getCreatedFromResId();
    }

    /** Makes shuffle pick the last track, where stepping on or back would not. */
    private void shuffleToLast() throws Exception {
        player.enableShuffleRepeate(true);
        assertTrue(player.isShuffleEnabled());
        Field random = MusicPlayer.class.getDeclaredField("r");
        random.setAccessible(true);
        random.set(player, new Random() {
            @Override
            public int nextInt(int bound) {
                // With three tracks the bound is 3, so this returns 2, which is Tone E.
                return bound - 1;
            }
        });
    }

    @Test
    public void startPlaysFirstTrackWithOngoingNotification() throws Exception {
        start();
        assertTrue(player.isPlaying());
        assertScreen("Tone A", "Sine Band", R.string.playing);
        Notification notification = PlayerHost.notification(app);
        assertEquals("Now playing:", shadowOf(notification).getContentTitle());
        assertEquals("Sine Band - Tone A", shadowOf(notification).getContentText());
        // An ongoing notification cannot be swiped away while the music plays.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(R.drawable.pause_button_bg, playImage());
        Intent[] opened = shadowOf(notification.contentIntent).getSavedIntents();
        // The last saved intent is the one that opens, and it must reopen the player screen.
        assertEquals(MediaPlayerActivity.class.getName(), opened[opened.length - 1].getComponent().getClassName());
    }

    @Test
    public void startPlaysTheTrackItsIntentNames() throws Exception {
        launch(new Intent(app, MediaPlayerActivity.class).putExtra(MediaPlayerActivity.EXTRA_SOUND_ID, "tone_e.ogg"));
        assertTrue(player.isPlaying());
        assertScreen("Tone E", "Triangle Duo", R.string.playing);
    }

    @Test
    public void untaggedTrackIsNamedByFallbacks() throws Exception {
        // This clears the tags that install added, so the retriever finds no title or artist.
        ShadowMediaMetadataRetriever.reset();
        start();
        assertEquals("Unknown artist - Unknown track", shadowOf(PlayerHost.notification(app)).getContentText());
    }

    @Test
    public void openingFromNotificationKeepsPlaybackAndFollowsIt() throws Exception {
        start();
        MusicPlayer first = player;
        press(R.id.notificationPlay);
        Intent[] opened = shadowOf(PlayerHost.notification(app).contentIntent).getSavedIntents();
        // Sends the same intent the system sends when the notification is tapped.
        launch(opened[opened.length - 1]);
        // This is the same instance because the helper's player was not null, so onCreate only
        // took it over.
        assertSame(first, player);
        assertFalse(player.isPlaying());
        assertScreen("Tone A", "Sine Band", R.string.paused);
        // Next while paused stays paused, and the screen still follows because the activity is now
        // the listener.
        press(R.id.notificationNext);
        assertFalse(player.isPlaying());
        assertScreen("Tone C", "Square Trio", R.string.paused);
    }

    @Test
    public void playButtonPausesAndResumes() throws Exception {
        start();
        press(R.id.notificationPlay);
        assertFalse(player.isPlaying());
        assertScreen("Tone A", "Sine Band", R.string.paused);
        assertEquals(R.drawable.play_button_bg, playImage());
        press(R.id.notificationPlay);
        assertTrue(player.isPlaying());
        assertScreen("Tone A", "Sine Band", R.string.playing);
        assertEquals(R.drawable.pause_button_bg, playImage());
    }

    @Test
    public void nextAndBackWrapAtBothEnds() throws Exception {
        start();
        // Steps A to C, then back from C to A and back from A to E, where it wraps. Next from E
        // wraps to A.
        press(R.id.notificationNext);
        assertScreen("Tone C", "Square Trio", R.string.playing);
        press(R.id.notificationBack);
        press(R.id.notificationBack);
        assertScreen("Tone E", "Triangle Duo", R.string.playing);
        assertEquals("Triangle Duo - Tone E", shadowOf(PlayerHost.notification(app)).getContentText());
        press(R.id.notificationNext);
        assertTrue(player.isPlaying());
        assertScreen("Tone A", "Sine Band", R.string.playing);
    }

    @Test
    public void shufflePicksAtRandom() throws Exception {
        start();
        shuffleToLast();
        press(R.id.notificationNext);
        assertScreen("Tone E", "Triangle Duo", R.string.playing);
        // Back also picks at random while shuffle is on, so it lands on E again rather than on C.
        press(R.id.notificationBack);
        assertScreen("Tone E", "Triangle Duo", R.string.playing);
        endTrack();
        assertTrue(player.isPlaying());
        assertScreen("Tone E", "Triangle Duo", R.string.playing);
    }

    @Test
    public void closeButtonPausesAndRemovesNotification() throws Exception {
        start();
        press(R.id.notificationClose);
        assertFalse(player.isPlaying());
        assertNull(PlayerHost.notification(app));
        assertScreen("Tone A", "Sine Band", R.string.paused);
    }

    @Test
    public void trackEndWithoutRepeatMovesOnThenStopsAtFirst() throws Exception {
        start();
        // Track A ends and C plays. After next moves to E, the end of E wraps to A and pauses
        // there.
        endTrack();
        assertTrue(player.isPlaying());
        assertScreen("Tone C", "Square Trio", R.string.playing);
        press(R.id.notificationNext);
        endTrack();
        assertFalse(player.isPlaying());
        assertScreen("Tone A", "Sine Band", R.string.paused);
    }

    @Test
    public void trackEndFollowsRepeatModes() throws Exception {
        start();
        player.setRepeateMode(MusicPlayer.REPEATE_ALL);
        assertEquals(MusicPlayer.REPEATE_ALL, player.getRepeateMode());
        // Back from A lands on E, and under REPEATE_ALL the end of E starts A playing.
        press(R.id.notificationBack);
        endTrack();
        assertTrue(player.isPlaying());
        assertScreen("Tone A", "Sine Band", R.string.playing);

        player.setRepeateMode(MusicPlayer.SINGLE_TRACK_REPEATE);
        assertTrue(player.isLooping());
        endTrack();
        assertScreen("Tone A", "Sine Band", R.string.playing);
        // Looping must survive the change of track, even though the device-like reset turns it
        // off.
        press(R.id.notificationNext);
        assertTrue(player.isLooping());
        player.setRepeateMode(MusicPlayer.NO_REPEATE);
        assertFalse(player.isLooping());
    }

    @Test
    public void stopMusicPlayerStopsAndRemovesNotification() throws Exception {
        start();
        MusicPlayerHelper.stopMusicPlayer();
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
        assertNull(PlayerHost.notification(app));
    }
}
