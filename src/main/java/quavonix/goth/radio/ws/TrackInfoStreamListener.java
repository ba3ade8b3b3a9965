package quavonix.goth.radio.ws;

//---------------------------------------------------------------------------------------------------------------------
// Callback class for getting current stream metadata information.
//---------------------------------------------------------------------------------------------------------------------
final class TrackInfoStreamListener
implements StreamMetadataLoader.TrackLoadListener
{
    TrackInfoStreamListener(Audio536123 outer, AudioItem item)
    {
        activity = outer; audioItem = item;
    }

    final Audio536123 activity;
    final AudioItem audioItem;

    /**
     * Any other error code returns without touching itsLastBadUrl.
     */
    @Override
    public final void onTrackLoadError(String url, int errorcode)
    {
        // Only the -3 and -1 error codes remember the url.
        if(errorcode != -3 && errorcode != -1) return;
        activity.itsLastBadUrl = url;
    }

    @Override
    public final void onStreamMetadataReceived(StreamMetadata sm)
    {
        // Passes the metadata on together with the item captured when this listener was made.
        activity.showTrackInfo(audioItem, sm);
    }

}
