package quavonix.goth.radio.ws;

/**
 * Fills the activity's track info fields from playlist info and swaps dialog 3 for dialog 2.
 */
final class Audio536123$17
implements PlaylistInfoCallback
{
    Audio536123$17(Audio536123 this$0, AudioItem cItem)
    {
        this.this$0 = this$0;
        this.cItem = cItem;
    }

    final Audio536123 this$0;
    final AudioItem cItem;

    @Override
    public final void onPlaylistInfoReceived(PlaylistInfo pi)
    {
    	this$0.removeDialog(3);
        this$0.itsGetTrackInfoTask = null;
        this$0.itsTitleTextContents = cItem.trackTitle;
        // Without playlist info, artist, album and year become empty strings, never null.
        if(pi != null)
        {
            this$0.itsArtistTextContents = pi.artist;
            this$0.itsAlbumTextContents = pi.album;
            this$0.itsYearTextContents = pi.year;
        }
        else
        {
            this$0.itsArtistTextContents = "";
            this$0.itsAlbumTextContents = "";
            this$0.itsYearTextContents = "";
        }
        this$0.itsShoutcastTextContents = "";
        this$0.itsDescriptionText = cItem.description;
        this$0.itsScrollY = 0;
        // showingTrackInfo is set before dialog 2 is shown.
        this$0.itsShowingTrackInfo = true;
        this$0.itsGettingTrackInfo = null;
        this$0.showDialog(2);
    }
}
