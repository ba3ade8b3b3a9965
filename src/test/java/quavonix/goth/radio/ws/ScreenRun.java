/*
 * Starts the app from its launcher intent on a 360x640 dp xhdpi screen with native graphics. It
 * prints the action bar title, each station row and the now-playing text. It then draws the
 * window's decor view into a bitmap of the same size and writes that as a PNG. Only output is
 * produced; nothing is asserted, so the run passes unless something throws.
 */
package quavonix.goth.radio.ws;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not part of the test suite: `mvn test -Dtest=ScreenRun` starts the stand-in radio server and
 * the app's launcher screen, prints what the screen shows and saves it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreenRun {
	@Test
	public void run() throws Exception {
		AppHost host = new AppHost();
		Audio536123 activity = host.launch(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()));
		System.out.println("Title: " + activity.getSupportActionBar().getTitle());
		Playlist playlist = ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
		// Row numbers printed start at 1, so Row 1 is playlist index 0.
		for (int n = 0; n < playlist.size(); n++) {
			AudioItem item = playlist.itemAt(n);
			System.out.println("Row " + (n + 1) + ": " + item.trackTitle + " - " + item.description + " (" + item.url + ")");
		}
		System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText());

		View screen = activity.getWindow().getDecorView();
		// ARGB_8888 keeps full colour and alpha for each pixel of the drawn screen.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so the target folder has to exist there.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			// PNG is lossless, so the quality value 100 has no effect on the result.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to target/screen.png");
	}
}
