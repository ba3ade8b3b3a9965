package quavonix.goth.radio.ws;

import android.widget.Toast;

//---------------------------------------------------------------------------------------------------------------------
// The class used to tell the user that track info could not be fetched.
//---------------------------------------------------------------------------------------------------------------------
final class TrackInfoFailedRunnable
implements Runnable
{
    //--------------------------------------------------------------------------------------------------------------
    // Constructor, just one in this case.
    //--------------------------------------------------------------------------------------------------------------
    TrackInfoFailedRunnable(Audio536123 outer) { activity = outer; }

    //--------------------------------------------------------------------------------------------------------------
    // Members.
    //--------------------------------------------------------------------------------------------------------------
    final Audio536123 activity;

    //--------------------------------------------------------------------------------------------------------------
    // Method to execute, which updates the UI.
    //--------------------------------------------------------------------------------------------------------------
    @Override
    public final void run()
    {
    	// removeDialog also drops the saved dialog, so a later showDialog(3) builds it again. Both
    	// this call and the Toast need the main thread, so this Runnable must run there.
    	activity.removeDialog(3);
        // LENGTH_LONG because this is the only sign to the user that the lookup failed.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
