/*
 * Forwards a LiveStreamInfoTask's results to the owner: metadata goes straight to showTrackInfo
 * along with the stored item.
 */
package com.teldeto.deutschrap;

final class Audio374970MetadataListener implements LiveStreamInfoTask.Listener {
	private final Audio374970 owner;
	final AudioItem item;
	
	Audio374970MetadataListener(Audio374970 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(final StreamMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}
	
	
	@Override
	public final void onError(final String url, final int reason) {
		// Only reason codes -3 and -1 record the failing URL in the owner's lastBadUrl; any other
		// code is ignored.
		switch (reason) {
			case -3:
			case -1:
				this.owner.lastBadUrl = url;
				break;
		}
	}
}
