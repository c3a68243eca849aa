/*
 * Holds one track: the file name that EXTRA_SOUND_ID is matched against, and the asset path to
 * open.
 */
package cs.skins.minecraft.db.tables.items;

/**
 * One track: its id and the asset path that MusicPlayer opens.
 */
public class Sound {

    private final String soundId;

    private final String value;

    public Sound(String soundId, String value) {
        this.soundId = soundId;
        this.value = value;
    }

    public String getSoundId() {
        return soundId;
    }

    public String getValue() {
        return value;
    }
}
