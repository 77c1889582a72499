/*
 * Shows a preference screen built from the resource that StyleIds.modeSettings names, using the
 * framework's PreferenceActivity.
 */
package fr.belrebex.jimi.lib;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class ModePreferenceActivity extends PreferenceActivity
{
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(StyleIds.modeSettings);
	}
}
