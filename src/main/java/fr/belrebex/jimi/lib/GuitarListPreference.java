/*
 * Adds a settings row that launches the guitar list screen when tapped instead of editing a value
 * inline. When no stored value is restored, it persists its default skin name as the initial
 * value.
 */
package fr.belrebex.jimi.lib;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;

public class GuitarListPreference extends Preference {
	
	public GuitarListPreference(Context context) {
		super(context);
	}

	public GuitarListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onClick() {
		Context context = getContext();
		context.startActivity(new Intent(context, GuitarListActivity.class));
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// Default skin name used when the preference XML supplies a default.
		return "guitar_steel";
	}
	
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		if (!restoreValue) {
			persistString((String) defaultValue);
		}
	}
	
}
