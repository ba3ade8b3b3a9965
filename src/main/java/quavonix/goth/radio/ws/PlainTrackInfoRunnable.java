/*
 * Closes dialog 3, clears the activity's track-info task fields and opens dialog 2 showing only
 * the item's title and description, with the other fields blank and the scroll at the top.
 */
package quavonix.goth.radio.ws;

final class PlainTrackInfoRunnable
implements Runnable
{
    PlainTrackInfoRunnable(Audio536123 outer, AudioItem item)
    {
        activity = outer; audioItem = item;
    }

    final Audio536123 activity;
    final AudioItem audioItem;

    @Override
    public final void run()
    {
    	activity.removeDialog(3);
        activity.itsGetTrackInfoTask = null;
        activity.itsGettingTrackInfo = null;
        activity.itsTitleTextContents = audioItem.trackTitle;
        activity.itsArtistTextContents = "";
        activity.itsAlbumTextContents = "";
        activity.itsYearTextContents = "";
        activity.itsShoutcastTextContents = "";
        activity.itsDescriptionText = audioItem.description;
        activity.itsScrollY = 0;
        activity.itsShowingTrackInfo = true;
        // Opened last, so dialog 2 reads the values set above.
        activity.showDialog(2);
    }
}
