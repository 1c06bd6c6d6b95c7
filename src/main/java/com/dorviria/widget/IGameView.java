/*
 * Lifecycle contract for a game view, plus the controller callbacks it uses for resources, start
 * notice and screenshots.
 */
package com.dorviria.widget;

import android.graphics.Bitmap;

public interface IGameView {
    void startGame();

    void pauseGame();

    void resumeGame();

    void endGame();

    public interface IGameController {
        void onGameStart();

        String getGameResPath();

        void onShot(Bitmap bitmap);
    }
}
