/*
 * Static facade that sends every background-music call to one shared XEMusicPlayer and every
 * sound-effect call to one shared XEEffectPlayer. Each public method fetches its player through
 * the matching lazy getter, so the first call of either kind creates that player. Settings such as
 * volume are held in those shared instances, not here. The background and foreground hooks notify
 * the music player first and then the effect player. After end, the next call builds fresh
 * players.
 */
package com.dorviria.xeengine.audio;

public final class AudioEngine {

    /**
     * Null until the first music call, and null again after end; being static, all callers share
     * this one player.
     */
    private static XEMusicPlayer musicPlayer = null;
    private static XEEffectPlayer effectPlayer = null;

    /**
     * Creates the player on first use and returns the same instance until end clears the field.
     */
    private static XEMusicPlayer getMusicPlayer() {
        if (musicPlayer == null) {
            musicPlayer = new XEMusicPlayer();
        }
        return musicPlayer;
    }

    private static XEEffectPlayer getEffectPlayer() {
        if (effectPlayer == null) {
            effectPlayer = new XEEffectPlayer();
        }
        return effectPlayer;
    }

    /**
     * 预加载背景音乐
     */
    public static void preloadBackgroundMusic(String pPath) {
        getMusicPlayer().preloadBackgroundMusic(pPath);
    }

    /**
     * 播放背景音乐
     *
     * @param isLoop 是否循环播放
     */
    public static void playBackgroundMusic(String pPath, boolean isLoop) {
        getMusicPlayer().playBackgroundMusic(pPath, isLoop);
    }

    /**
     * 继续播放背景音乐
     */
    public static void resumeBackgroundMusic() {
        getMusicPlayer().resumeBackgroundMusic();
    }

    /**
     * 暂停播放背景音乐
     */
    public static void pauseBackgroundMusic() {
        getMusicPlayer().pauseBackgroundMusic();
    }

    /**
     * 停止播放背景音乐
     */
    public static void stopBackgroundMusic() {
        getMusicPlayer().stopBackgroundMusic();
    }

    /**
     * 重新播放背景音乐
     */
    public static void rewindBackgroundMusic() {
        getMusicPlayer().rewindBackgroundMusic();
    }

    /**
     * 是否等待播放背景音乐
     *
     * @return 是否等待播放
     */
    public static boolean willPlayBackgroundMusic() {
        return getMusicPlayer().willPlayBackgroundMusic();
    }

    /**
     * 是否正在播放背景音乐
     *
     * @return 是否在播放
     */
    public static boolean isBackgroundMusicPlaying() {
        return getMusicPlayer().isBackgroundMusicPlaying();
    }

    /**
     * 获取背景音乐音量
     *
     * @return 音量值
     */
    public static float getBackgroundMusicVolume() {
        return getMusicPlayer().getBackgroundVolume();
    }

    /**
     * 设置背景音乐音量
     *
     * @param volume 音量值
     */
    public static void setBackgroundMusicVolume(float volume) {
        getMusicPlayer().setBackgroundVolume(volume);
    }

    /**
     * 预加载音效
     */
    public static void preloadEffect(String path) {
        getEffectPlayer().preloadEffect(path);
    }

    /**
     * 播放音效
     *
     * @param isLoop 是否循环播放
     * @param pitch 音效播放速率
     * @param pan 音效播放声道
     * @param gain 音效播放音量
     * @return 音效实例id
     */
    public static int playEffect(String path, boolean isLoop, float pitch, float pan, float gain) {
        // The returned id is the handle that resumeEffect, pauseEffect and stopEffect take to
        // reach this particular playing instance.
        return getEffectPlayer().playEffect(path, isLoop, pitch, pan, gain);
    }

    /**
     * 继续播放音效
     *
     * @param soundId 音效实例id
     */
    public static void resumeEffect(int soundId) {
        getEffectPlayer().resumeEffect(soundId);
    }

    /**
     * 暂停播放音效 ID的音效
     *
     * @param soundId 音效实例id
     */
    public static void pauseEffect(int soundId) {
        getEffectPlayer().pauseEffect(soundId);
    }

    /**
     * 停止播放音效 ID的音效
     *
     * @param soundId 音效实例id
     */
    public static void stopEffect(int soundId) {
        getEffectPlayer().stopEffect(soundId);
    }

    /**
     * 获取音效音量
     *
     * @return 音量值
     */
    public static float getEffectsVolume() {
        return getEffectPlayer().getEffectsVolume();
    }

    /**
     * 设置音效音量
     *
     * @param volume 音量值
     */
    public static void setEffectsVolume(float volume) {
        // Sets the effect player's effects volume; the music volume is set separately through
        // setBackgroundMusicVolume.
        getEffectPlayer().setEffectsVolume(volume);
    }

    /**
     * 卸载预加载的音效
     */
    public static void unloadEffect(String path) {
        // Pass the same path string used with preloadEffect or playEffect, so the effect player
        // can match the loaded sound.
        getEffectPlayer().unloadEffect(path);
    }

    /**
     * 暂停所有音效效果
     */
    public static void pauseAllEffects() {
        getEffectPlayer().pauseAllEffects();
    }

    /**
     * 继续播放所有音效
     */
    public static void resumeAllEffects() {
        getEffectPlayer().resumeAllEffects();
    }

    /**
     * 停止播放所有音效
     */
    public static void stopAllEffects() {
        getEffectPlayer().stopAllEffects();
    }

    /**
     * Goes through the getters, so if no audio has been used yet, this call creates both players
     * just to notify them.
     */
    public static void onEnterBackground() {
        getMusicPlayer().onEnterBackground();
        getEffectPlayer().onEnterBackground();
    }

    public static void onEnterForeground() {
        getMusicPlayer().onEnterForeground();
        getEffectPlayer().onEnterForeground();
    }

    /**
     * Reads the fields directly instead of calling the getters, so ending never creates a player
     * that did not exist; clearing each field lets a later call rebuild it.
     */
    public static void end() {
        if (musicPlayer != null) {
            musicPlayer.end();
            musicPlayer = null;
        }
        if (effectPlayer != null) {
            effectPlayer.end();
            effectPlayer = null;
        }
    }
}
