/*
 * Stand-in for a part of the Android host that Robolectric leaves out: for an app that targets an
 * SDK before 30, a text toast made by Toast.makeText has a view (a LinearLayout holding the
 * message's TextView), which Toast.getView() returns. Registered in robolectric.properties.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.os.Build;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@Implements(Toast.class)
public class ShadowLegacyToast extends ShadowToast {

	@Implementation
	protected static Toast makeText(Context context, CharSequence text, int duration) {
		Toast toast = ShadowToast.makeText(context, text, duration);
		if (context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.R) {
			LinearLayout layout = new LinearLayout(context);
			TextView message = new TextView(context);
			message.setText(text);
			layout.addView(message);
			toast.setView(layout);
		}
		return toast;
	}
}
