/*
 * Drives the static audio facade against Robolectric's shadow media player and sound pool.
 * Background music uses one MediaPlayer at a time, and each player created is recorded in order by
 * a create listener. Effects go through a SoundPool held inside the effect player, which the test
 * reaches by reflection to read back each playback's loop, rate and channel volumes. The audio
 * engine is ended after each test, so the next one starts with no players and the default volume.
 */
package com.dorviria.xeengine.audio;

import android.media.MediaPlayer;
import android.media.SoundPool;

import com.dorviria.EngineTestBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AudioEngineTest extends EngineTestBase {
    private static final String TRACK = "/music/theme.mp3";
    private static final String OTHER_TRACK = "/music/menu.mp3";
    /**
     * Every MediaPlayer created during a test, in creation order, so index 0 is the first track
     * played.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void tracks() {
        // The shadow player needs media info registered for a data source before it can be
        // prepared; this gives each track a duration of 10000 ms and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK), new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(OTHER_TRACK), new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void endAudio() {
        // Ending releases the players and resets state; the last assertion of the music test shows
        // the volume back at 1.0 afterwards.
        AudioEngine.end();
    }

    @Test
    public void backgroundMusic() {
        AudioEngine.playBackgroundMusic(TRACK, true);
        MediaPlayer player = players.get(0);
        assertTrue(AudioEngine.isBackgroundMusicPlaying());
        assertTrue(player.isLooping());
        AudioEngine.setBackgroundMusicVolume(0.5f);
        // The music volume is applied to the player's left channel, and the engine also keeps it.
        assertEquals(0.5f, shadowOf(player).getLeftVolume(), 0);
        assertEquals(0.5f, AudioEngine.getBackgroundMusicVolume(), 0);

        AudioEngine.pauseBackgroundMusic();
        assertFalse(AudioEngine.isBackgroundMusicPlaying());
        AudioEngine.resumeBackgroundMusic();
        assertTrue(AudioEngine.isBackgroundMusicPlaying());
        player.seekTo(4000);
        // Rewinding moves the position from 4000 back to 0.
        AudioEngine.rewindBackgroundMusic();
        assertEquals(0, player.getCurrentPosition());

        // The engine's pause and resume drive the players and the native side.
        engine.onPause();
        assertFalse(AudioEngine.isBackgroundMusicPlaying());
        engine.onResume();
        assertTrue(AudioEngine.isBackgroundMusicPlaying());
        assertLogged("pause");
        assertLogged("resume");
        // Music paused by the app before the engine pauses is not restarted when the engine
        // resumes.
        AudioEngine.pauseBackgroundMusic();
        engine.onPause();
        engine.onResume();
        assertFalse("paused by the app, it stays paused", AudioEngine.isBackgroundMusicPlaying());

        // Stopping releases the player, which reaches END, and clears the pending track.
        AudioEngine.stopBackgroundMusic();
        assertFalse(AudioEngine.willPlayBackgroundMusic());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

        // Two preloads and a play of the same track add only one player, as the size of 2 shows,
        // and that player picks up the earlier volume of 0.5.
        AudioEngine.preloadBackgroundMusic(OTHER_TRACK);
        AudioEngine.preloadBackgroundMusic(OTHER_TRACK);
        assertTrue(AudioEngine.willPlayBackgroundMusic());
        assertFalse(AudioEngine.isBackgroundMusicPlaying());
        AudioEngine.playBackgroundMusic(OTHER_TRACK, false);
        assertEquals(2, players.size());
        assertFalse(players.get(1).isLooping());
        assertEquals("the volume carries over", 0.5f, shadowOf(players.get(1)).getLeftVolume(), 0);

        // End releases the second player, drops the pending track and restores a volume of 1.0.
        AudioEngine.end();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
        assertFalse(AudioEngine.willPlayBackgroundMusic());
        assertEquals(1.0f, AudioEngine.getBackgroundMusicVolume(), 0);
    }

    /**
     * Reads the static effectPlayer field of AudioEngine, hence get(null), and then its
     * mSoundPool; renaming either field breaks this helper.
     */
    private static SoundPool soundPool() throws Exception {
        Field player = AudioEngine.class.getDeclaredField("effectPlayer");
        player.setAccessible(true);
        Field pool = XEEffectPlayer.class.getDeclaredField("mSoundPool");
        pool.setAccessible(true);
        return (SoundPool) pool.get(player.get(null));
    }

    @Test
    public void effects() throws Exception {
        AudioEngine.preloadEffect("/fx/jump.ogg");
        // The arguments are path, loop, rate 1.5, pan -0.5 and gain 0.8. The checks below show
        // left = 1 x 0.8 = 0.8 and right = 0.8 x 0.5 = 0.4, so the side away from the pan is
        // scaled by 1 - |pan|.
        int jump = AudioEngine.playEffect("/fx/jump.ogg", true, 1.5f, -0.5f, 0.8f);
        AudioEngine.setEffectsVolume(0.5f);
        // The effects volume is now 0.5, so gain 1 gives 0.5; pan 0.5 scales the left side to 0.25
        // and leaves the right at 0.5.
        int coin = AudioEngine.playEffect("/fx/coin.ogg", false, 1f, 0.5f, 1f);
        assertNotEquals(0, jump);
        assertNotEquals(0, coin);
        assertEquals(0.5f, AudioEngine.getEffectsVolume(), 0);

        SoundPool pool = soundPool();
        ShadowSoundPool shadow = shadowOf(pool);
        ShadowSoundPool.Playback jumped = shadow.getPathPlaybacks("/fx/jump.ogg").get(0);
        // A looping effect is played with loop -1 and a single shot with loop 0; the rate carries
        // the value passed in.
        assertEquals(-1, jumped.loop);
        assertEquals(1.5f, jumped.rate, 0);
        assertEquals(0.8f, jumped.leftVolume, 1e-6);
        assertEquals(0.4f, jumped.rightVolume, 1e-6);
        ShadowSoundPool.Playback coined = shadow.getPathPlaybacks("/fx/coin.ogg").get(0);
        assertEquals(0, coined.loop);
        assertEquals(0.25f, coined.leftVolume, 1e-6);
        assertEquals(0.5f, coined.rightVolume, 1e-6);
        assertNotEquals(jumped.soundId, coined.soundId);

        AudioEngine.playEffect("/fx/jump.ogg", false, 1f, 0f, 1f);
        // The third play of jump reuses the first sound id, so the file was loaded only once.
        assertEquals("loaded once", jumped.soundId, shadow.getPathPlaybacks("/fx/jump.ogg").get(1).soundId);
        AudioEngine.pauseEffect(jump);
        AudioEngine.resumeEffect(jump);
        AudioEngine.stopEffect(coin);
        AudioEngine.pauseAllEffects();
        AudioEngine.resumeAllEffects();
        engine.onPause();
        engine.onResume();
        AudioEngine.stopAllEffects();
        AudioEngine.unloadEffect("/fx/jump.ogg");
        AudioEngine.playEffect("/fx/jump.ogg", false, 1f, 0f, 1f);
        // After an unload, the same path gets a new sound id.
        assertNotEquals("loaded again after unload", jumped.soundId, shadow.getPathPlaybacks("/fx/jump.ogg").get(2).soundId);

        AudioEngine.end();
        AudioEngine.preloadEffect("/fx/jump.ogg");
        // End discards the pool, so the next preload builds a new SoundPool.
        assertNotSame(pool, soundPool());
    }
}
