/*
 * Hands back a shortcut definition and closes at once without showing anything. The shortcut
 * carries an implicit STARTREC intent, the start-recording label and the app icon.
 */
package com.dalrotor.androsensor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

public class RecordingStarter extends Activity {
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The action given to the constructor is overwritten by setAction. The shortcut therefore
		// fires an intent whose only action is STARTREC, the value ServiceControl and
		// ServiceControlReceiver test for.
		Intent shortcutIntent = new Intent("com.dalrotor.androsensor.ServiceControl");
		shortcutIntent.setAction("com.dalrotor.androsensor.STARTREC");

		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.start_record_service));
		Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.icon);
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
		
		// Returning RESULT_OK with these extras and finishing right away delivers the shortcut to
		// the caller with no visible screen.
		setResult(RESULT_OK, intent);
		finish();
	}

	
}
