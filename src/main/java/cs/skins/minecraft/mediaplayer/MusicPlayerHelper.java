/*
 * Keeps one static MusicPlayer, which initMusicPlayer creates or replaces; it must run first,
 * since stopMusicPlayer dereferences the player.
 */
package cs.skins.minecraft.mediaplayer;

import android.content.Context;

public class MusicPlayerHelper {

    private static MusicPlayer musicPlayer;

    public static void initMusicPlayer(Context context) {
        musicPlayer = new MusicPlayer(context);
    }

    public static MusicPlayer getMusicPlayer() {
        return musicPlayer;
    }
    public static void stopMusicPlayer(){
        musicPlayer.stop();
    }
}
