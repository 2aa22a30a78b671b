/*
 * When run, closes the track-info dialog of the Audio375048 it was built with and shows a long
 * "unable to get track info" toast; it holds no other state, so one instance can be run more than
 * once.
 */
package com.teldeto.deutschrap;

import android.widget.Toast;

/** Reports that the track info could not be fetched. */
final class Audio375048ErrorToastRunnable implements Runnable {
	final Audio375048 audio;
    Audio375048ErrorToastRunnable ( final Audio375048 audio ) {
    
    this.audio = audio;
  }

  @Override
  public final void run () {
      
      // Dialog 3 is closed and the user is told by a long toast; the track info fields stay
      // unchanged.
      audio.removeDialog(Audio375048.GET_TRACK_INFO_DIALOG);
      Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

}
