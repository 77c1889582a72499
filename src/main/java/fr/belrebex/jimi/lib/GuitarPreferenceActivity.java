/*
 * Runs the guitar settings screen built from the settings XML. It fills summaries from stored
 * values, shows or hides the banner-related rows depending on device type and the banner flag, and
 * adds the Dolby row only when that feature is available. A shared-preferences listener,
 * registered in onResume and removed in onPause, refreshes summaries and applies banner or Dolby
 * changes as they happen.
 */
package fr.belrebex.jimi.lib;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.view.MenuItem;

import java.util.Arrays;

import fr.belrebex.lib.AndroidUtils;

public class GuitarPreferenceActivity extends BaseSettingsActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Returned to the base class through getPreferenceKeys.
	 */
	private static final int[] summaryIds = { StringIds.prefFretNumber, StringIds.prefSkinName };

	private Preference showAdsPreference;
	private Preference viewSizePreference;

	/**
	 * On tablets the banner size preference follows the banner flag. On other devices both
	 * preferences are removed whatever the flag says.
	 */
	private void updateVisibility(boolean visible) {
		if (BasePlayActivity.isTablet(this)) {
			if (visible) {
				getPreferenceScreen().addPreference(viewSizePreference);
			} else {
				getPreferenceScreen().removePreference(viewSizePreference);
			}
		} else {
			getPreferenceScreen().removePreference(showAdsPreference);
			getPreferenceScreen().removePreference(viewSizePreference);
		}
	}

	private void updateSummaries() {
		// The stored value is treated as the name of a string resource in the app package; a
		// result of 0 means no such resource, and the summary is then left as it is. For example,
		// a stored "guitar_steel" shows the text of the string resource with that name.
		int resId = getResources().getIdentifier(PreferenceStore.getString(StringIds.prefSkinName), "string", BaseApplication.getContext().getPackageName());
		if (resId != 0) {
			findPreference(getString(StringIds.prefSkinName)).setSummary(getString(resId));
		}
		
		resId = getResources().getIdentifier(PreferenceStore.getString(StringIds.prefPlayMode), "string", BaseApplication.getContext().getPackageName());
		if (resId != 0) {
			findPreference(getString(StringIds.prefPlayMode)).setSummary(getString(resId));
		}
		
		resId = getResources().getIdentifier(PreferenceStore.getString(StringIds.prefNoteNames), "string", BaseApplication.getContext().getPackageName());
		if (resId != 0) {
			findPreference(getString(StringIds.prefNoteNames)).setSummary(getString(resId));
		}

		// The custom chords are shown as their array text, such as "[C, G]"; text size and fret
		// number show their raw stored values.
		this.findPreference(this.getString(StringIds.customChordsKey)).setSummary(Arrays.toString(CustomChordsActivity.loadChords()));
		this.findPreference(this.getString(StringIds.prefTextSize)).setSummary(PreferenceStore.getString(StringIds.prefTextSize));
		this.findPreference(this.getString(StringIds.prefFretNumber)).setSummary(PreferenceStore.getString(StringIds.prefFretNumber));
	}

	@Override
	protected int[] getPreferenceKeys() {
		return summaryIds;
	}

	@Override
	protected int getPreferencesXml() {
		return StyleIds.settings;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both rows are captured before updateVisibility may remove them, so they can be added
		// back later from these fields.
		showAdsPreference = findPreference(getString(StringIds.prefShowAds));
		viewSizePreference = findPreference(getString(StringIds.viewSizeKey));
		updateVisibility(PreferenceStore.getBoolean(StringIds.prefShowAds));
		updateSummaries();
		
		AndroidUtils.setupActionBar(this, StringIds.settingsTitle);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Registering here and unregistering in onPause means changes are only handled while the
		// screen is in the foreground; summaries are refreshed because values may have changed
		// while it was paused.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		updateSummaries();
		
		Preference dolbyPreference = findPreference(getString(StringIds.dolbyEnabled));
		// Checked on every resume, so the row follows the current availability.
		if (DolbyManager.isAvailable()) {
			getPreferenceScreen().addPreference(dolbyPreference);
		} else if (dolbyPreference != null) { 
			getPreferenceScreen().removePreference(dolbyPreference);
		}
		
	}


	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		updateSummaries();
		// Every change refreshes summaries; only the banner flag and the Dolby flag trigger
		// further action.
		if (key.equals(getString(StringIds.prefShowAds))) {
			updateVisibility(PreferenceStore.getBoolean(StringIds.prefShowAds));
		} else if (key.equals(getString(StringIds.dolbyEnabled))) {
			DolbyManager.setEnabled(PreferenceStore.getBoolean(StringIds.dolbyEnabled));
		}
	}


}
