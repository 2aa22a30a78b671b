/*
 * Runnable that opens the owner's TRACK_INFO_DIALOG with only the item's title and description,
 * after removing GET_TRACK_INFO_DIALOG and clearing the pending task and item.
 */
package com.teldeto.deutschrap;

final class Audio374970ShowFallbackRunnable implements
	Runnable {
	private final Audio374970 owner;
	final AudioItem item;
	
	Audio374970ShowFallbackRunnable(Audio374970 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.owner.removeDialog(Audio374970.GET_TRACK_INFO_DIALOG);
		this.owner.trackInfoTask = null;
		this.owner.pendingTrackItem = null;
		this.owner.trackInfoTitle = item.title;			// default to the title from the item since we don't have any track info
		// Artist, album, year and shoutcast are blanked so no values from an earlier track stay
		// visible, and the scroll position resets to the top.
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(Audio374970.TRACK_INFO_DIALOG);
	}
}
