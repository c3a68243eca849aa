/*
 * Gives Robolectric what a device would supply so the player can run in tests. Every data source
 * gets media info, and each asset track gets its title and artist tags. install must run before
 * the player opens a track. It keys both the tags and the file descriptors by asset path, so the
 * retriever and the player see the same source. The other helpers launch activities and tap
 * notification 0's buttons.
 */
package cs.skins.minecraft;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The part a device plays that Robolectric leaves to its user: media info for each data source,
 * and the Vorbis tags of each asset track, which Robolectric's MediaMetadataRetriever does not read.
 * Also launches activities and presses notification 0's buttons as the system does.
 */
final class PlayerHost {

    private PlayerHost() {
    }

    /**
     * A device's MediaPlayer.reset() also turns looping off, which Robolectric's keeps.
     */
    @Implements(MediaPlayer.class)
    public static class DeviceMediaPlayer extends ShadowMediaPlayer {
        @Implementation
        @Override
        protected void _reset() {
            // The base reset runs first, and then looping is turned off on top of it.
            super._reset();
            setLooping(false);
        }
    }

    static void install(Context context) throws IOException {
        // Every source reports a 1000 ms duration and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Every asset fd opens the same resource APK, so its start offset tells the tracks apart.
        Map<Long, String> pathByOffset = new HashMap<>();
        for (String file : context.getAssets().list("sounds")) {
            String path = "sounds/" + file;
            try (AssetFileDescriptor afd = context.getAssets().openFd(path)) {
                // Two assets get different start offsets within the APK, so each offset maps back
                // to exactly one path.
                pathByOffset.put(afd.getStartOffset(), path);
            }
            byte[] ogg;
            try (InputStream in = context.getAssets().open(path)) {
                ogg = in.readAllBytes();
            }
            // The tags are stored under the asset path, the same key the descriptor transform
            // below produces.
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, tag(ogg, "TITLE"));
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, tag(ogg, "ARTIST"));
        }
        // The player's descriptor source then resolves to the asset path, so it matches the
        // metadata keys.
        DataSource.setFileDescriptorTransform((fd, offset) -> pathByOffset.get(offset));
    }

    /**
     * Reads one Vorbis comment, stored as a little-endian 32-bit length and "KEY=value".
     */
    private static String tag(byte[] ogg, String key) {
        // ISO-8859-1 maps each byte to one char, so string indexes equal byte offsets. Only the
        // first case-sensitive match counts.
        int at = new String(ogg, StandardCharsets.ISO_8859_1).indexOf(key + "=");
        // This also covers a missing key (-1) and a match too near the start to have a 4-byte
        // length before it.
        if (at < 4) {
            return null;
        }
        int length = (ogg[at - 4] & 0xff) | (ogg[at - 3] & 0xff) << 8 | (ogg[at - 2] & 0xff) << 16 | (ogg[at - 1] & 0xff) << 24;
        int skip = key.length() + 1;
        // For example, bytes 0C 00 00 00 then "TITLE=Tone A" give a length of 12. Skipping 6
        // leaves 6 bytes, "Tone A".
        return new String(ogg, at + skip, length - skip, StandardCharsets.UTF_8);
    }

    static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible, so onCreate has
        // already run on return.
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /**
     * Launches the app with its MAIN intent, as the launcher does.
     */
    static Activity start(Context context) throws ClassNotFoundException {
        return launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    static Notification notification(Context context) {
        // Returns null when notification 0 is not showing, and the close and stop tests rely on
        // that.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    /**
     * Notification 0's expanded layout, as the system shows it.
     */
    static View buttons(Context context) {
        // The RemoteViews are inflated into a new parent, so each call gives fresh views.
        return notification(context).bigContentView.apply(context, new FrameLayout(context));
    }

    /**
     * Taps a button of notification 0's expanded layout, then lets the main looper deliver what it sent.
     */
    static void press(Context context, int buttonId) {
        buttons(context).findViewById(buttonId).performClick();
        // Running the main looper delivers the broadcast the tap sent before the caller checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
