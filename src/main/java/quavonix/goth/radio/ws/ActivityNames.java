package quavonix.goth.radio.ws;

import android.content.Context;
import android.content.res.Resources;

public final class ActivityNames {
	private ActivityNames() {
	}

	/**
	 * The title of the activity at index in activity_000_classes, from its "<class>_activity_title"
	 * string. An index outside the array gives the app name.
	 */
	public static String getTitle(Context context, int index) {
		Resources res = context.getResources();
		String[] classNames = res.getStringArray(R.array.activity_000_classes);
		if (index >= 0 && index < classNames.length) {
			int id = res.getIdentifier(classNames[index] + "_activity_title", "string", context.getPackageName());
			if (id != 0) {
				return res.getString(id);
			}
		}
		return res.getString(R.string.app_name);
	}
} // ActivityNames
