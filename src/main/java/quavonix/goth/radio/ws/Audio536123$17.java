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
        Audio536123.access$5400(this$0);
        this$0.trackInfoTitle = cItem.title;
        // Without playlist info, artist, album and year become empty strings, never null.
        if(pi != null)
        {
            this$0.trackInfoArtist = pi.artist;
            this$0.trackInfoAlbum = pi.album;
            this$0.trackInfoYear = pi.year;
        }
        else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = cItem.description;
        Audio536123.access$5100(this$0);
        // showingTrackInfo is set before dialog 2 is shown.
        this$0.showingTrackInfo = true;
        Audio536123.access$5600(this$0);
        this$0.showDialog(2);
    }
}
