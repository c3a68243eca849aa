/*
 * Plays a list of Sound entries from the app's assets, where each Sound's value names the asset
 * file, and shows the current track in an ongoing notification with id 0. init picks the first
 * track by id, prepares it and starts it. next, back and onCompletion move the currentSound index
 * by list order, repeat mode or shuffle, then call loadTrack, which reloads the player and resumes
 * only if playback was running. A MediaMetadataRetriever supplies title, artist and cover for a
 * RemoteViews layout, and the nested SwitchButtonListener maps the notification buttons' broadcast
 * actions to this player's OnButtonsClickListener methods. A static started flag is shared by the
 * player and the receiver, and setSounds and setMusicPlayerListener must be called before
 * playback, since the listener is used without null checks.
 */
package cs.skins.minecraft.mediaplayer;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import cs.skins.minecraft.R;
import cs.skins.minecraft.activities.MediaPlayerActivity;
import cs.skins.minecraft.db.tables.items.Sound;
import cs.skins.minecraft.interfaces.OnButtonsClickListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MusicPlayer extends MediaPlayer implements MediaPlayer.OnCompletionListener, OnButtonsClickListener {

    /**
     * Playlist indexed by currentSound; it starts empty and is replaced by reference in setSounds,
     * not copied.
     */
    private List<Sound> sounds;

    /**
     * Label of the form "artist - track" built by setName and used as the notification text and
     * ticker.
     */
    private String name;

    /**
     * Index into sounds; next, back and onCompletion keep it in 0..size-1 by wrapping at both ends
     * or drawing a random index.
     */
    private int currentSound = 0;

    private final Context context;

    private NotificationManager mNotificationManager;


    public static final int SINGLE_TRACK_REPEATE = 1;

    public static final int NO_REPEATE = 0;

    public static final int REPEATE_ALL = 2;

    /**
     * Only SINGLE_TRACK_REPEATE and REPEATE_ALL change behavior; any other value acts like
     * NO_REPEATE for looping, but onCompletion's switch then does nothing, so playback stops at
     * the end of the track.
     */
    private int repeateMode = NO_REPEATE;

    /**
     * Called on every track change and play/pause switch without a null check, so it must be set
     * before any of those happen.
     */
    private MusicPlayerListener musicPlayerListener;

    /**
     * When true, next, back and completion pick any index at random, which can be the current one,
     * so the list never ends.
     */
    public boolean shuffleEnabled = false;

    private Random r = new Random();

    /**
     * Opens MediaPlayerActivity when the notification body is tapped; it is built once in the
     * constructor.
     */
    private PendingIntent resultPendingIntent;

    /**
     * One RemoteViews reused for every track; changes to it appear only when a notification is
     * posted again.
     */
    private RemoteViews view;

    /**
     * Built only on Jelly Bean and later in addNotification16; startPlay and stopPlay repost it,
     * so they rely on an earlier start().
     */
    private Notification musicNotification;

    /**
     * Retriever of the current track, replaced and released by loadTrack on each track change.
     */
    private MediaMetadataRetriever mmr;

    private String artist, track;

    /**
     * Static so the receiver can read it: true after start or startPlay, false after stop, pause,
     * stopPlay or the end of the list in NO_REPEATE. loadTrack uses it to decide whether to play
     * the newly loaded track.
     */
    private static boolean started ;

    /**
     * Does nothing in single-track repeat, where looping is on. Example with three sounds at index
     * 2: NO_REPEATE goes to index 0 and clears started, so the first track is loaded but not
     * played; REPEATE_ALL goes to index 0 and keeps playing because started is still true.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (repeateMode != SINGLE_TRACK_REPEATE) {
            if (shuffleEnabled) {
                currentSound = r.nextInt(sounds.size());
                try {
                    loadTrack();
                    musicPlayerListener.onTrackChanged();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                switch (repeateMode) {
                    case NO_REPEATE:
                        if (currentSound < sounds.size() - 1) {
                            currentSound ++;
                            try {
                                loadTrack();
                                musicPlayerListener.onTrackChanged();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            currentSound = 0;
                            started = false;
                            try {
                                loadTrack();
                                musicPlayerListener.onTrackChanged();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        break;

                    case REPEATE_ALL:
                        if (currentSound < sounds.size() - 1) {
                            currentSound++;
                            try {
                                loadTrack();
                                musicPlayerListener.onTrackChanged();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            currentSound = 0;
                            try {
                                loadTrack();
                                musicPlayerListener.onTrackChanged();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }


    /**
     * Sets up the notification manager, completion callback, button receiver, tap intent and
     * notification layout; no track is loaded until init.
     */
    public MusicPlayer(final Context context) {
        this.context = context;

        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        sounds = new ArrayList<>();
        setLooping(false);
        this.setOnCompletionListener(this);
        SwitchButtonListener switchButtonListener = new SwitchButtonListener();
        // The receiver's listener is static, so the most recently constructed player takes over
        // all button broadcasts.
        SwitchButtonListener.setListener(this);
        context.registerReceiver(switchButtonListener, new IntentFilter());
        // Creates an Intent for the Activity
        Intent notifyIntent =
                new Intent(context, MediaPlayerActivity.class);
// Creates the PendingIntent
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Adding the parent stack makes Back from the opened activity follow its declared parent.
        stackBuilder.addParentStack(MediaPlayerActivity.class);
        stackBuilder.addNextIntent(notifyIntent);

        // Request code 0 with FLAG_UPDATE_CURRENT means an identical intent made later updates
        // this PendingIntent instead of adding a new one.
        resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        view = new RemoteViews(context.getPackageName(), R.layout.player_notification);
    }

    /**
     * currentSound is not reset here, so it must still be a valid index for the new list before
     * the next load.
     */
    public void setSounds(List<Sound> sounds) {
        this.sounds = sounds;
    }

    public boolean isEmpty() {
        return sounds.size() == 0;
    }

    /**
     * Linear search by sound id in which the first match wins; with no match, currentSound keeps
     * its previous value.
     */
    private void selectSound(String id) {
        for (int i = 0; i < sounds.size(); i++) {
            if (sounds.get(i).getSoundId().equals(id)) {
                currentSound = i;
                break;
            }
        }
    }


    /**
     * Track switch used by next, back and onCompletion; it reloads the player at currentSound and
     * refreshes the notification layout, but plays only when started is true.
     */
    private void loadTrack() throws IOException {
        // openFd only works for assets stored uncompressed in the package; a missing asset throws
        // IOException, which the callers print and ignore.
        AssetFileDescriptor afd = context.getAssets().openFd(sounds.get(currentSound).getValue());
        // A separate retriever reads the title, artist and cover without touching the player's
        // state. The previous track's retriever is released first.
        if (mmr != null) {
            mmr.release();
        }
        mmr = new MediaMetadataRetriever();
        mmr.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());

        track = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);


        // reset() puts the player back to idle, which setDataSource needs. Without it, a second
        // load throws. It also turns looping off, so single-track repeat is set again.
        this.reset();
        setLooping(repeateMode == SINGLE_TRACK_REPEATE);
        setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        // Closed only after both the retriever and the player have been given the descriptor.
        afd.close();
        // Synchronous prepare, which blocks the calling thread until the track is ready.
        this.prepare();
        // Runs before the text views are filled, so missing tags show the "Unknown" placeholders.
        setName();
        byte[] artBytes = mmr.getEmbeddedPicture();

        // Without an embedded picture, the default disk drawable replaces the previous track's
        // cover.
        if (artBytes != null) {

            InputStream is = new ByteArrayInputStream(mmr.getEmbeddedPicture());

            Bitmap bm = BitmapFactory.decodeStream(is);
            view.setImageViewBitmap(R.id.notificationCover, bm);
        } else {
            view.setImageViewResource(R.id.notificationCover, R.drawable.music_disk);
        }

        view.setTextViewText(R.id.notificationTitle, track);
        view.setTextViewText(R.id.notificationArtist, artist);

        // A paused player loads the new track without playing it; start() also reposts the
        // notification with the new layout.
        if(started) {
            start();
        }
    }

    /**
     * First load: a non-empty id selects that sound, and otherwise the current index is kept.
     * Unlike loadTrack, it neither resets the player nor checks started, and it always starts
     * playback.
     */
    public void init(String id) throws IOException {
        if(!TextUtils.isEmpty(id)) {
            selectSound(id);
        }
        AssetFileDescriptor afd = context.getAssets().openFd(sounds.get(currentSound).getValue());
        mmr = new MediaMetadataRetriever();
        mmr.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());

        track = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        byte[] artBytes = mmr.getEmbeddedPicture();

        if (artBytes != null) {

            InputStream is = new ByteArrayInputStream(mmr.getEmbeddedPicture());

            Bitmap bm = BitmapFactory.decodeStream(is);
            view.setImageViewBitmap(R.id.notificationCover, bm);
        } else {
            view.setImageViewResource(R.id.notificationCover, R.drawable.music_disk);
        }

        view.setTextViewText(R.id.notificationTitle, track);
        view.setTextViewText(R.id.notificationArtist,artist);


        // setDataSource needs the idle state, so without a prior reset this works only on a fresh
        // or reset player; a second call on a prepared player throws IllegalStateException.
        setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();

        this.prepare();


        // Both channels are set to full volume.
        setVolume(1f, 1f);

        setName();

        start();
    }

    /**
     * The returned retriever is released on the next track change, so callers should not keep it
     * across tracks.
     */
    public MediaMetadataRetriever getMediaMetadataRetriever() {
        return mmr;
    }


    public void setMusicPlayerListener(MusicPlayerListener musicPlayerListener) {
        this.musicPlayerListener = musicPlayerListener;
    }

    /**
     * Replaces empty or null tags in the fields themselves; for example, a null artist and the
     * title "Song" give "Unknown artist - Song".
     */
    public void setName() {
        if(TextUtils.isEmpty(artist)) {
            artist = "Unknown artist";
        }
        if(TextUtils.isEmpty(track)) {
            track = "Unknown track";
        }
        name = artist + " - " + track;
    }


    /**
     * Looping follows the mode at once, so switching to single-track repeat affects the track that
     * is already playing.
     */
    public void setRepeateMode(int repeateMode) {
        this.repeateMode = repeateMode;

        switch (repeateMode) {
            case MusicPlayer.SINGLE_TRACK_REPEATE:
                setLooping(true);
                break;
            default:
                setLooping(false);
                break;
        }
    }

    /**
     * Takes effect at the next track change; the current track is not affected.
     */
    public void enableShuffleRepeate(boolean enabled) {
        this.shuffleEnabled = enabled;

    }

    public boolean isShuffleEnabled() {
        return shuffleEnabled;
    }

    public int getRepeateMode() {
        return repeateMode;
    }

    /**
     * Each start rebuilds and posts the notification: before Jelly Bean a plain one without
     * buttons, and from Jelly Bean on one with the expanded button layout.
     */
    @Override
    public void start() {
        super.start();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            addNotification();
        } else {
            addNotification16();
        }

        started = true;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void addNotification16() {
        // All four broadcasts use request code 0 and differ only by action, which is enough to
        // keep them as separate PendingIntents.
        Intent intent = new Intent(WIDGET_BUTTON);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        view.setOnClickPendingIntent(R.id.notificationPlay, pendingIntent);

        Intent intent1 = new Intent(WIDGET_BUTTON_NEXT);
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent1, 0);
        view.setOnClickPendingIntent(R.id.notificationNext, pendingIntent);

        Intent intent2 = new Intent(WIDGET_BUTTON_CLOSE);
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent2, 0);
        view.setOnClickPendingIntent(R.id.notificationClose, pendingIntent);

        Intent intent3 = new Intent(WIDGET_BUTTON_BACK);
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent3, 0);
        view.setOnClickPendingIntent(R.id.notificationBack, pendingIntent);

        musicNotification = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.player)
                .setContentTitle("Now playing:")
                .setTicker(name)
                .setContentText(name)
                .setContentIntent(resultPendingIntent)
                .setOngoing(true).build();


        // The play button shows the pause image while playing; stop, pause and stopPlay switch it
        // back.
        view.setImageViewResource(R.id.notificationPlay, R.drawable.pause_button_bg);
        // The button layout is used as the expanded view; the collapsed view shows only the title
        // and name.
        musicNotification.bigContentView = view;
        // Id 0 replaces any earlier notification from this player.
        mNotificationManager.notify(0, musicNotification);

    }

    private void addNotification() {
        // The manager is fetched again here, though the constructor already set it.
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.player)
                        .setContentTitle("Now playing:")
                        .setContentText(name)
                        .setOngoing(true);

        mBuilder.setContentIntent(resultPendingIntent);
        mNotificationManager.notify(0, mBuilder.build());
    }

    @Override
    public void stop() {
        // cancelAll removes every notification posted by the app, not only id 0.
        mNotificationManager.cancelAll();
        super.stop();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setImageViewResource(R.id.notificationPlay, R.drawable.play_button_bg);
        }
        started = false;
    }

    @Override
    public void pause() {
        mNotificationManager.cancelAll();
        super.pause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setImageViewResource(R.id.notificationPlay, R.drawable.play_button_bg);
        }
        musicPlayerListener.onStateChanged(true);
        started = false;
    }

    /**
     * Example with three sounds: index 2 goes to 0 and index 0 goes to 1. With an empty list,
     * shuffle's nextInt(0) throws IllegalArgumentException and sequential order fails in
     * loadTrack. The listener is told of the change even when loading threw.
     */
    @Override
    public void next() {
        if (shuffleEnabled) {
            currentSound = r.nextInt(sounds.size());
        } else {
            if (currentSound < sounds.size() - 1) {
                currentSound++;
            } else {
                currentSound = 0;
            }
        }
        try {
            loadTrack();
        } catch (IOException e) {
            e.printStackTrace();
        }
        musicPlayerListener.onTrackChanged();
    }

    /**
     * Mirror of next: index 0 wraps to the last sound; for example, with three sounds 0 goes to 2.
     */
    @Override
    public void back() {
        if (shuffleEnabled) {
            currentSound = r.nextInt(sounds.size());
        } else {
            if (currentSound > 0) {
                currentSound--;
            } else {
                currentSound = sounds.size() - 1;
            }
        }
        try {
            loadTrack();
        } catch (IOException e) {
            e.printStackTrace();
        }
        musicPlayerListener.onTrackChanged();
    }


    @Override
    public void startPlay() {
        super.start();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setImageViewResource(R.id.notificationPlay, R.drawable.pause_button_bg);
            mNotificationManager.notify(0, musicNotification);
        }
        musicPlayerListener.onStateChanged(false);
        started = true;
    }

    @Override
    public void stopPlay() {
        // Unlike pause(), it keeps the notification and reposts it with the play image, so the
        // user can resume from it.
        super.pause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setImageViewResource(R.id.notificationPlay, R.drawable.play_button_bg);
            mNotificationManager.notify(0, musicNotification);
        }
        musicPlayerListener.onStateChanged(true);
        started = false;
    }

    /**
     * onStateChanged gets true after pause or stopPlay and false after startPlay; onTrackChanged
     * follows every index change.
     */
    public interface MusicPlayerListener {
        void onTrackChanged();
        void onStateChanged(boolean isNowPaused);
    }

    /**
     * Actions carried by the notification buttons' broadcasts, matched by the receiver below.
     */
    public static final String WIDGET_BUTTON = "cs.skins.minecraft.WIDGET_BUTTON";
    public static final String WIDGET_BUTTON_NEXT = "cs.skins.minecraft.WIDGET_BUTTON_NEXT";
    public static final String WIDGET_BUTTON_BACK = "cs.skins.minecraft.WIDGET_BUTTON_BACK";
    public static final String WIDGET_BUTTON_CLOSE = "cs.skins.minecraft.WIDGET_BUTTON_CLOSE";

    /**
     * Receiver instances share the static clickListener set by the MusicPlayer constructor; any
     * action arriving before that is only logged.
     */
    public static class SwitchButtonListener extends BroadcastReceiver {
        private static OnButtonsClickListener clickListener;

        private static void setListener(OnButtonsClickListener onButtonsClickListener) {
            SwitchButtonListener.clickListener = onButtonsClickListener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(WIDGET_BUTTON)) {

                // The play button toggles on the shared started flag, pausing while it is true and
                // resuming otherwise.
                if (started) {
                    if (clickListener != null)
                        clickListener.stopPlay();
                } else {
                    if (clickListener != null)
                        clickListener.startPlay();
                }
            }else if(intent.getAction().equals(WIDGET_BUTTON_NEXT)){
                if (clickListener != null)
                    clickListener.next();
            }else if(intent.getAction().equals(WIDGET_BUTTON_BACK)){
                if (clickListener != null)
                    clickListener.back();
            }else if(intent.getAction().equals(WIDGET_BUTTON_CLOSE)){
                if (clickListener != null)
                    clickListener.pause();
            }
            Log.d("BUTTON_INTENT",intent.getAction());
        }
    }
}
