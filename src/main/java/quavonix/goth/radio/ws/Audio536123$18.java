package quavonix.goth.radio.ws;

/**
 * Shows track info for an item without looking anything up: only title and description are filled,
 * and every other field is emptied.
 */
final class Audio536123$18
implements Runnable
{
    Audio536123$18(Audio536123 this$0, AudioItem cItem)
    {
        this.this$0 = this$0;
        this.cItem = cItem;
    }

    final Audio536123 this$0;
    final AudioItem cItem;

    @Override
    public final void run()
    {
    	this$0.removeDialog(3);
        this$0.itsGetTrackInfoTask = null;
        this$0.itsGettingTrackInfo = null;
        this$0.itsTitleTextContents = cItem.trackTitle;
        this$0.itsArtistTextContents = "";
        this$0.itsAlbumTextContents = "";
        this$0.itsYearTextContents = "";
        this$0.itsShoutcastTextContents = "";
        this$0.itsDescriptionText = cItem.description;
        this$0.itsScrollY = 0;
        this$0.itsShowingTrackInfo = true;
        this$0.showDialog(2);
    }
}
