package quavonix.goth.radio.ws;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours from the current theme. A theme style is reduced to light or dark, which is all
 * the text and icon colours depend on.
 */
public final class ThemeUtils {
	public static final int STYLE_LIGHT = 0;
	public static final int STYLE_DARK = 1;

	private ThemeUtils() {
	}

	/**
	 * The resource the theme attribute points at, such as the toolbar's theme overlay, or 0 when
	 * the theme does not set it.
	 */
	public static int getThemeAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		return (context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0);
	}

	/**
	 * DARK when the style's primary text colour is light, as on a dark toolbar.
	 */
	public static int getThemeStyle(Context context, int styleRes) {
		TypedArray a = context.obtainStyledAttributes(styleRes, new int[] { android.R.attr.textColorPrimary });
		int textColor = a.getColor(0, Color.BLACK);
		a.recycle();
		double luminance = (0.299 * Color.red(textColor) + 0.587 * Color.green(textColor) + 0.114 * Color.blue(textColor)) / 255;
		return (luminance > 0.5 ? STYLE_DARK : STYLE_LIGHT);
	}

	public static int getTextColor(int themeStyle) {
		return (themeStyle == STYLE_DARK ? Color.WHITE : 0xDE000000);
	}

	/**
	 * The active colour at 54% opacity, the usual strength of an inactive icon.
	 */
	public static int getIconColor(int themeStyle, int activeColor) {
		return (activeColor & 0x00FFFFFF) | 0x8A000000;
	}

	public static int getThemeColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(attr, value, true);
		return value.data;
	}
} // ThemeUtils
