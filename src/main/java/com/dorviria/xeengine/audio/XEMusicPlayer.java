package com.dorviria.xeengine.audio;

import android.media.MediaPlayer;

import com.dorviria.test.Logger;

/**
 * Plays one background track with a MediaPlayer. A track that fails to load is logged and leaves
 * no player.
 */
public class XEMusicPlayer {
    private MediaPlayer mBackgroundMediaPlayer;
    private String mCurrentPath;
    private float mVolume = 1.0f;
    /**
     * Paused by pauseBackgroundMusic, so resumeBackgroundMusic may start it again.
     */
    private boolean mPaused;
    /**
     * Paused by onEnterBackground, so onEnterForeground starts only what was playing.
     */
    private boolean mPausedInBackground;

    /**
     * Loads the track unless it is the one already loaded; a new track replaces the old one.
     */
    public void preloadBackgroundMusic(String path) {
        if (mBackgroundMediaPlayer != null && path != null && path.equals(mCurrentPath)) {
            return;
        }
        releasePlayer();
        mBackgroundMediaPlayer = createPlayer(path);
        mCurrentPath = path;
    }

    /**
     * Plays the track from its start.
     */
    public void playBackgroundMusic(String path, boolean isLoop) {
        preloadBackgroundMusic(path);
        if (mBackgroundMediaPlayer == null) {
            return;
        }
        mBackgroundMediaPlayer.setLooping(isLoop);
        mBackgroundMediaPlayer.seekTo(0);
        mBackgroundMediaPlayer.start();
        mPaused = false;
    }

    public void resumeBackgroundMusic() {
        if (mBackgroundMediaPlayer != null && mPaused) {
            mBackgroundMediaPlayer.start();
            mPaused = false;
        }
    }

    public void pauseBackgroundMusic() {
        if (mBackgroundMediaPlayer != null && mBackgroundMediaPlayer.isPlaying()) {
            mBackgroundMediaPlayer.pause();
            mPaused = true;
        }
    }

    /**
     * Releases the track; a later play loads it again.
     */
    public void stopBackgroundMusic() {
        releasePlayer();
    }

    /**
     * Plays the loaded track again from its start.
     */
    public void rewindBackgroundMusic() {
        if (mBackgroundMediaPlayer != null) {
            mBackgroundMediaPlayer.seekTo(0);
            mBackgroundMediaPlayer.start();
            mPaused = false;
        }
    }

    /**
     * True while a track is loaded, playing or not.
     */
    public boolean willPlayBackgroundMusic() {
        return mBackgroundMediaPlayer != null;
    }

    public boolean isBackgroundMusicPlaying() {
        return mBackgroundMediaPlayer != null && mBackgroundMediaPlayer.isPlaying();
    }

    public float getBackgroundVolume() {
        return mVolume;
    }

    public void setBackgroundVolume(float volume) {
        mVolume = volume;
        if (mBackgroundMediaPlayer != null) {
            mBackgroundMediaPlayer.setVolume(volume, volume);
        }
    }

    public void onEnterBackground() {
        if (mBackgroundMediaPlayer != null && mBackgroundMediaPlayer.isPlaying()) {
            mBackgroundMediaPlayer.pause();
            mPausedInBackground = true;
        }
    }

    public void onEnterForeground() {
        if (mBackgroundMediaPlayer != null && mPausedInBackground) {
            mBackgroundMediaPlayer.start();
        }
        mPausedInBackground = false;
    }

    public void end() {
        releasePlayer();
    }

    private MediaPlayer createPlayer(String path) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
            player.setVolume(mVolume, mVolume);
            return player;
        } catch (Exception e) {
            Logger.e("XEMusicPlayer load error:", path, e);
            player.release();
            return null;
        }
    }

    private void releasePlayer() {
        if (mBackgroundMediaPlayer != null) {
            mBackgroundMediaPlayer.release();
            mBackgroundMediaPlayer = null;
        }
        mCurrentPath = null;
        mPaused = false;
        mPausedInBackground = false;
    }
}
