/*
 * Routes Activity.showDialog(int, Bundle) and removeDialog(int) past the default ShadowActivity
 * handling and into Activity's own code. A test therefore sees the same managed-dialog creation
 * and removal that a device runs.
 */
package com.mileno.B2BLib.ebook0010.activity;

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
 * Robolectric's showDialog calls onCreateDialog(int) only, while the app's screens answer
 * onCreateDialog(int, Bundle) as a device calls it; this runs the framework's own showDialog,
 * and its removeDialog, which drops the dialog that showDialog keeps.
 */
@Implements(Activity.class)
public class DeviceDialogs extends ShadowActivity {

	@RealObject private Activity activity;

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		return reflector(Framework.class, activity).showDialog(id, args);
	}

	@Implementation
	protected void removeDialog(int id) {
		reflector(Framework.class, activity).removeDialog(id);
	}

	@ForType(Activity.class)
	interface Framework {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void removeDialog(int id);
	}
}
