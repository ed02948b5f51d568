package com.belnorex.bible.king.james;

final class ErrorTrackInfoRunnable
implements Runnable {
	final Audio177992 outer;
	final AudioItem track;

	ErrorTrackInfoRunnable(Audio177992 audio, AudioItem audioItem) {
		outer = audio;
		track = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio177992.cancelTrackInfoRequest(outer);
		Audio177992.prepareTrackInfoDialog(outer);
		outer.trackInfoTitle = this.track.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.track.description;
		Audio177992.updateTrackInfoText(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		Analytics.sendEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
