/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast, with the player
 * serving as the toast's Context.
 */
package com.norlatia.djopus.goyangbodinandalia;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer audioplayer;

    TrackInfoErrorRunnable(Audioplayer audioplayer) {
        this.audioplayer = audioplayer;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
