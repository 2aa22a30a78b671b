/*
 * Receives a TrackInfo for the item and shows it the same way the fallback runnable does. The
 * title and description come from the item, and artist, album and year come from the tag when
 * there is one.
 */
package com.teldeto.deutschrap;

/** ID3 Tag task listener handling the success state. */
final class Audio375048TrackInfoCallback implements TrackInfoCallback {
	final Audio375048 audio;
  final AudioItem item ;

  Audio375048TrackInfoCallback ( Audio375048 audio, AudioItem item ) {
    
    this.audio = audio;
    this.item = item ;
  }

  @Override
  public final void onTrackInfo ( final TrackInfo id3 ) {
      
      // Dialog 3 is removed before the track info is rebuilt and dialog 2 is shown.
      audio.removeDialog(Audio375048.GET_TRACK_INFO_DIALOG);

      audio.prepareTrackInfo();
      
      // create new track info strings
      audio.trackInfoTitle = item.title;
      // A null id3 is handled here as well, so this callback also covers a lookup that found no
      // tag.
      if(id3 != null) {
          // Tag values are copied as given, without checks.
          audio.trackInfoArtist = id3.artist;
          audio.trackInfoAlbum = id3.album;
          audio.trackInfoYear = id3.year;
      } else {
          
          // Without ID3 data the fields are blanked so values from a previous track are not shown.
          audio.trackInfoArtist = "";
          audio.trackInfoAlbum = "";
          audio.trackInfoYear = "";
      }
      
      // The Shoutcast field is always cleared because this info comes from the item and its tag,
      // not a stream.
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      audio.refreshTrackInfoViews();

      audio.showingTrackInfo = true;
      audio.showDialog(Audio375048.TRACK_INFO_DIALOG);
  }

}
