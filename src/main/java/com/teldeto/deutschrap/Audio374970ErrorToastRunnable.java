/*
 * Runnable that removes the owner's GET_TRACK_INFO_DIALOG and shows a long toast with the
 * unable_to_get_track_info message; it holds only the owner.
 */
package com.teldeto.deutschrap;

import android.widget.Toast;

final class Audio374970ErrorToastRunnable implements
	Runnable {
	private final Audio374970 owner;
	
	Audio374970ErrorToastRunnable(Audio374970 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		this.owner.removeDialog(Audio374970.GET_TRACK_INFO_DIALOG);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
