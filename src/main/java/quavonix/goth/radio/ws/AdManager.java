package quavonix.goth.radio.ws;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not part of this app: no ads are fetched or shown. The
 * ad area stays empty and hidden.
 */
public final class AdManager {
	private AdManager() {
	}

	public static void resume() {
	}

	public static void loadInto(Activity activity, LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.removeAllViews();
			adLayout.setVisibility(android.view.View.GONE);
		}
	}
} // AdManager
