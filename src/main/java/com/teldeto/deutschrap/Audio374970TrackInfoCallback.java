/*
 * Receives the TrackInfo lookup result for one item, removes GET_TRACK_INFO_DIALOG, clears the
 * pending task and item, fills the owner's track-info fields and opens TRACK_INFO_DIALOG.
 */
package com.teldeto.deutschrap;

final class Audio374970TrackInfoCallback implements TrackInfoCallback {
	private final Audio374970 owner;
	final AudioItem item;
	
	Audio374970TrackInfoCallback(Audio374970 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		this.owner.removeDialog(Audio374970.GET_TRACK_INFO_DIALOG);
		this.owner.trackInfoTask = null;
		this.owner.pendingTrackItem = null;
		this.owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blank, just as in the
		// fallback runnable; the title and description always come from the item.
		if (info != null) {
			this.owner.trackInfoArtist = info.artist;
			this.owner.trackInfoAlbum = info.album;
			this.owner.trackInfoYear = info.year;
		}
		else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(Audio374970.TRACK_INFO_DIALOG);
	}
	
}
