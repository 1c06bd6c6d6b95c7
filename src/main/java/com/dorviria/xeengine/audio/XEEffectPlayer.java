/*
 * Plays sound effects through a SoundPool and keeps two maps keyed by file path. mSoundIds caches
 * each file's sound id, and mStreamIds holds the streams started from that file. Volume changes,
 * stopAllEffects and unloadEffect use those stream lists to reach the running sounds. end()
 * releases the pool, and this instance has no way to make a new one.
 */
package com.dorviria.xeengine.audio;

import android.media.AudioAttributes;
import android.media.SoundPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays short effects with a SoundPool. Each file is loaded once; each play gives the stream id
 * that pauseEffect, resumeEffect and stopEffect take.
 */
public class XEEffectPlayer {
    /**
     * At most five streams play at the same time.
     */
    private static final int MAX_STREAMS = 5;

    private final SoundPool mSoundPool;
    private final Map<String, Integer> mSoundIds = new HashMap<>();
    /**
     * Stream ids are removed by stopEffect, unloadEffect and stopAllEffects. A stream that
     * finishes on its own stays listed.
     */
    private final Map<String, List<Integer>> mStreamIds = new HashMap<>();
    /**
     * A multiplier applied to new plays and pushed to listed streams by setEffectsVolume.
     */
    private float mVolume = 1.0f;

    public XEEffectPlayer() {
        mSoundPool = new SoundPool.Builder()
                .setMaxStreams(MAX_STREAMS)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                .build();
    }

    /**
     * Returns the sound id of the file, loading it on the first call.
     */
    public int preloadEffect(String path) {
        Integer soundId = mSoundIds.get(path);
        if (soundId == null) {
            // SoundPool.load returns at once and loads in the background. A play made right after
            // the first load can fail, giving stream id 0, which is not recorded.
            soundId = mSoundPool.load(path, 1);
            mSoundIds.put(path, soundId);
        }
        return soundId;
    }

    /**
     * pan runs from -1 (left) to 1 (right); gain is scaled by the effects volume. A looping effect
     * plays until it is stopped.
     */
    public int playEffect(String path, boolean isLoop, float pitch, float pan, float gain) {
        int soundId = preloadEffect(path);
        // For example, with a volume of 1, a gain of 0.8 and a pan of 0.5, the left side gets 0.4
        // and the right side 0.8. With a pan of -0.25, the left gets 0.8 and the right 0.6.
        float volume = mVolume * gain;
        float left = volume * (pan > 0 ? 1 - pan : 1);
        float right = volume * (pan < 0 ? 1 + pan : 1);
        // Priority is 1. A loop value of -1 repeats until stopped, and 0 plays once. pitch is
        // passed as the playback rate.
        int streamId = mSoundPool.play(soundId, left, right, 1, isLoop ? -1 : 0, pitch);
        if (streamId != 0) {
            List<Integer> streams = mStreamIds.get(path);
            if (streams == null) {
                streams = new ArrayList<>();
                mStreamIds.put(path, streams);
            }
            streams.add(streamId);
        }
        return streamId;
    }

    public void resumeEffect(int streamId) {
        mSoundPool.resume(streamId);
    }

    public void pauseEffect(int streamId) {
        mSoundPool.pause(streamId);
    }

    public void stopEffect(int streamId) {
        mSoundPool.stop(streamId);
        // The stream's path is not known here, so every list is searched. Integer.valueOf makes
        // the call remove(Object) rather than remove by index.
        for (List<Integer> streams : mStreamIds.values()) {
            streams.remove(Integer.valueOf(streamId));
        }
    }

    public float getEffectsVolume() {
        return mVolume;
    }

    /**
     * Applies to the effects already playing too.
     */
    public void setEffectsVolume(float volume) {
        mVolume = volume;
        for (List<Integer> streams : mStreamIds.values()) {
            for (int streamId : streams) {
                // Running streams get the same volume on both sides, so their own gain and pan are
                // not applied again.
                mSoundPool.setVolume(streamId, volume, volume);
            }
        }
    }

    /**
     * Stops the file's streams and frees its sound.
     */
    public void unloadEffect(String path) {
        List<Integer> streams = mStreamIds.remove(path);
        if (streams != null) {
            for (int streamId : streams) {
                mSoundPool.stop(streamId);
            }
        }
        Integer soundId = mSoundIds.remove(path);
        if (soundId != null) {
            mSoundPool.unload(soundId);
        }
    }

    public void pauseAllEffects() {
        // autoPause pauses every active stream, and autoResume restarts only the streams that
        // autoPause paused.
        mSoundPool.autoPause();
    }

    public void resumeAllEffects() {
        mSoundPool.autoResume();
    }

    public void stopAllEffects() {
        for (List<Integer> streams : mStreamIds.values()) {
            for (int streamId : streams) {
                mSoundPool.stop(streamId);
            }
        }
        // The stream records are cleared after stopping, while the loaded sounds stay cached in
        // mSoundIds.
        mStreamIds.clear();
    }

    public void onEnterBackground() {
        mSoundPool.autoPause();
    }

    public void onEnterForeground() {
        mSoundPool.autoResume();
    }

    public void end() {
        mSoundPool.release();
        mSoundIds.clear();
        mStreamIds.clear();
    }
}
