/*
 * Rebuilds audio's track info from the item's title and description, refreshes the views and swaps
 * the GET_TRACK_INFO_DIALOG dialog for TRACK_INFO_DIALOG.
 */
package com.teldeto.deutschrap;

/** Shows the track info without ID3 tag data. */
final class Audio375048ShowFallbackRunnable implements Runnable {
	final Audio375048 audio;
  final AudioItem item ;
  Audio375048ShowFallbackRunnable ( final Audio375048 audio, AudioItem item ) {

    this.audio = audio;
    this.item = item ;
  }

  @Override
  public final void run () {
      
      // This runs when no ID3 tag is available: only the title and description come from the item,
      // and all tag fields are blank.
      audio.removeDialog(Audio375048.GET_TRACK_INFO_DIALOG);

      // prepareTrackInfo runs before the strings are set, and refreshTrackInfoViews runs after, so
      // the views show this item's values.
      audio.prepareTrackInfo();
      
      // create new track info strings
      audio.trackInfoTitle = item.title;
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      audio.refreshTrackInfoViews();

      audio.showingTrackInfo = true;
      audio.showDialog(Audio375048.TRACK_INFO_DIALOG);
  }

}
