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
        Audio536123.access$5400(this$0);
        Audio536123.access$5600(this$0);
        this$0.trackInfoTitle = cItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = cItem.description;
        Audio536123.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
