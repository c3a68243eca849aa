/*
 * Starts the app through PlayerHost as the launcher does. It prints the screen's three texts and
 * notification 0's title and text. For each notification button it taps it and prints the action
 * of the broadcast that tap recorded. It asserts nothing, so it only reports what the app shows.
 */
package cs.skins.minecraft;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Starts the app in Robolectric as the launcher does and prints what it shows. Left out of the
 * plain test run; run it by name: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * The buttons are tapped and printed in this order.
     */
    private static final int[] BUTTONS = {
            R.id.notificationBack, R.id.notificationPlay, R.id.notificationNext, R.id.notificationClose};

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This must run before the launch, so the first track already has its tags and media info.
        PlayerHost.install(app);
        Activity activity = PlayerHost.start(app);
        System.out.println("Screen: " + text(activity, R.id.playerTitle) + " / " + text(activity, R.id.playerArtist)
                + " / " + text(activity, R.id.playerState));

        Notification notification = PlayerHost.notification(app);
        System.out.println("Notification 0: " + shadowOf(notification).getContentTitle() + " "
                + shadowOf(notification).getContentText());
        // A tap records the broadcast its button sends; the main looper is not run again, so none
        // of them is delivered.
        View buttons = PlayerHost.buttons(app);
        for (int id : BUTTONS) {
            buttons.findViewById(id).performClick();
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            System.out.println("  " + app.getResources().getResourceEntryName(id) + " sends "
                    + sent.get(sent.size() - 1).getAction());
        }
    }

    private static CharSequence text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}
