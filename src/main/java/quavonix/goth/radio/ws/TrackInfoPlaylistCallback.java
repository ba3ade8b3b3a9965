/*
 * Fills the track-info fields of the Audio536123 screen from a finished playlist lookup, then
 * shows dialog 2. It first removes dialog 3 and clears the activity's task references. Title and
 * description come from the held AudioItem, while artist, album and year come from the
 * PlaylistInfo.
 */
package quavonix.goth.radio.ws;

final class TrackInfoPlaylistCallback
implements PlaylistInfoCallback
{
    TrackInfoPlaylistCallback(Audio536123 outer, AudioItem item)
    {
        activity = outer; audioItem = item;
    }

    final Audio536123 activity;
    final AudioItem audioItem;

    @Override
    public final void onPlaylistInfoReceived(PlaylistInfo pi)
    {
    	activity.removeDialog(3);
        activity.itsGetTrackInfoTask = null;
        activity.itsTitleTextContents = audioItem.trackTitle;
        // A null result still opens the dialog, with blank artist, album and year, so values from
        // an earlier track are not left showing.
        if(pi != null)
        {
            activity.itsArtistTextContents = pi.artist;
            activity.itsAlbumTextContents = pi.album;
            activity.itsYearTextContents = pi.year;
        }
        else
        {
            activity.itsArtistTextContents = "";
            activity.itsAlbumTextContents = "";
            activity.itsYearTextContents = "";
        }
        activity.itsShoutcastTextContents = "";
        activity.itsDescriptionText = audioItem.description;
        activity.itsScrollY = 0;
        // itsShowingTrackInfo is set before dialog 2 is shown.
        activity.itsShowingTrackInfo = true;
        activity.itsGettingTrackInfo = null;
        activity.showDialog(2);
    }
}
