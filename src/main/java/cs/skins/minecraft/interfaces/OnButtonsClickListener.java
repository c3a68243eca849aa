/*
 * Five no-argument playback commands, which MusicPlayer implements and its nested broadcast
 * receiver calls.
 */
package cs.skins.minecraft.interfaces;

public interface OnButtonsClickListener {
     void back();
     void next();
     void startPlay();
     void stopPlay();
     void pause();
}
