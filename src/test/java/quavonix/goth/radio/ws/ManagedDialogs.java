package quavonix.goth.radio.ws;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's ShadowActivity keeps dialogs of its own: it prepares one only when it makes it
 * and saves none with the state. The screen counts on Android's showDialog, which prepares the
 * dialog on every show and brings it back after a rotation, so that one runs. Set for every test
 * in robolectric.properties, as one test class alone cannot swap an Activity shadow.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
	@RealObject Activity real;

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		return reflector(Framework.class, real).showDialog(id, args);
	}

	@Implementation
	protected void removeDialog(int id) {
		reflector(Framework.class, real).removeDialog(id);
	}

	@ForType(Activity.class)
	interface Framework {
		@Direct boolean showDialog(int id, Bundle args);
		@Direct void removeDialog(int id);
	}
}
