/*
 * Releases and forgets the finished player only if it is still the controller's current
 * mediaPlayer; a replaced player is left untouched.
 */
package app.platform;

import android.media.MediaPlayer;

public final class MediaCompletionListener implements MediaPlayer.OnCompletionListener {
    public final PulseController controller;

    public MediaCompletionListener(PulseController controller) {
        this.controller = controller;
    }

    @Override public final void onCompletion(MediaPlayer player) {
        if (controller.mediaPlayer == player) {
            controller.mediaPlayer = null;
            player.release();
        }
    }
}
