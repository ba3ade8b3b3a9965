/*
 * Launches the app as the launcher would and checks the first screen. It expects the title, four
 * station rows with the live stream at index 0 and the bundled chime at index 3, and "No track"
 * before anything plays.
 */
package quavonix.goth.radio.ws;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherOpensTheRadioScreenWithTheStationList() throws Exception {
		AppHost host = new AppHost();
		Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
		Audio536123 activity = host.launch(launch);

		assertEquals("Goth Radio", activity.getSupportActionBar().getTitle().toString());
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
		assertEquals(4, adapter.getItemCount());
		assertEquals("http://localhost:8000/stream", adapter.playlist.urlAt(0));
		assertEquals("Night Shift Live", adapter.playlist.itemAt(0).trackTitle);
		// The asset row's URL is the bare file name, not an HTTP address.
		assertEquals("chime.wav", adapter.playlist.urlAt(3));
		assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
	}
}
