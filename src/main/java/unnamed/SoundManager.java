/*
 * Loads sound assets into one SoundPool of at most 8 streams and hands out list indices as ids.
 * Each Sound keeps its pool id, its volume and the stream it last started, which stop uses. pause
 * and resume pause and resume every active stream of the pool at once.
 */
package unnamed;

import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;

import java.util.ArrayList;

/**
 * The sound manager: sounds are asset files played through a
 * SoundPool. An id is the index that load returned; unknown ids are ignored.
 */
public class SoundManager {
    public static class Sound {
        public int soundId;
        public float volume = 1.0f;
        public int streamId;
    }

    public GameActivity activity;
    /**
     * One pool for all sounds; with 8 streams in use, a further play takes a stream from an older
     * one.
     */
    public SoundPool pool = new SoundPool.Builder().setMaxStreams(8).build();
    public ArrayList<Sound> sounds = new ArrayList<>();

    public SoundManager(GameActivity activity) {
        this.activity = activity;
    }

    public int load(String name) {
        Sound sound = new Sound();
        try (AssetFileDescriptor file = activity.getAssets().openFd(GameEngine.resolveAssetName(name))) {
            sound.soundId = pool.load(file, 1);
        } catch (Exception e) {
            // A failed load still adds an entry with soundId 0, so the returned ids stay in step
            // with the order of load calls.
            GameEngine.logError("Sound", "Can not load sound '" + name + "'");
        }
        sounds.add(sound);
        return sounds.size() - 1;
    }

    public Sound get(int id) {
        return id >= 0 && id < sounds.size() ? sounds.get(id) : null;
    }

    /**
     * Sets the volume in percent.
     */
    public void setVolume(int id, int volume) {
        Sound sound = get(id);
        if (sound != null) {
            // Percent becomes a 0..1 gain, e.g. 50 gives 0.5, which play uses for both left and
            // right.
            sound.volume = volume / 100.0f;
        }
    }

    /**
     * Plays the sound once.
     */
    public void playOnce(int id) {
        play(id, 0);
    }

    /**
     * Plays the sound looped until stop is called.
     */
    public void playLooped(int id) {
        play(id, -1);
    }

    public void play(int id, int loop) {
        Sound sound = get(id);
        if (sound != null) {
            // loop -1 repeats until stopped and 0 plays once. Only the newest stream is kept, so
            // if the same sound is played twice, stop halts only the later one.
            sound.streamId = pool.play(sound.soundId, sound.volume, sound.volume, 1, loop, 1.0f);
        }
    }

    /**
     * Stops the sound.
     */
    public void stop(int id) {
        Sound sound = get(id);
        // streamId 0 means nothing of this sound was started or it was already stopped.
        if (sound != null && sound.streamId != 0) {
            pool.stop(sound.streamId);
            sound.streamId = 0;
        }
    }

    public void pause() {
        pool.autoPause();
    }

    public void resume() {
        pool.autoResume();
    }
}
