/*
 * On a playback error, releases the player and clears the controller's reference if it is still
 * the current one. Returning true marks the error handled, so no completion callback follows.
 */
package app.platform;

import android.media.MediaPlayer;

public final class MediaErrorListener implements MediaPlayer.OnErrorListener {
    public final PulseController controller;

    public MediaErrorListener(PulseController controller) {
        this.controller = controller;
    }

    @Override public final boolean onError(MediaPlayer player, int what, int extra) {
        if (controller.mediaPlayer == player) {
            controller.mediaPlayer = null;
            player.release();
        }
        return true;
    }
}
