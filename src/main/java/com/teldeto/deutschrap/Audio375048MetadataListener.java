/*
 * Passes a LiveStreamInfoTask's results back to one Audio375048 for the AudioItem fixed at
 * construction: metadata goes to showTrackInfo, and selected errors record the failing url.
 */
package com.teldeto.deutschrap;

/** Listener for stream metadata task results. */
final class Audio375048MetadataListener implements LiveStreamInfoTask.Listener {
	final Audio375048 audio;
  final AudioItem item ;

  Audio375048MetadataListener ( final Audio375048 audio, AudioItem item ) {

    this.audio = audio;
    this.item = item ;
  }

  @Override
  public final void onMetadata ( final StreamMetadata sm ) {

      audio.showTrackInfo( item, sm );

  }


  @Override
  public final void onError ( String url, int cause ) {

      // Only causes -3 and -1 keep the url. Every other error cause is ignored.
      if(cause == -3 || cause == -1) {
          
          // Each matching error overwrites lastBadUrl, so only the most recent url is kept.
          audio.lastBadUrl = url;
      }

  }

}
