package fr.belrebex.jimi.lib;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.view.MenuItem;

import java.util.Arrays;

import fr.belrebex.lib.AndroidUtils;

public class GuitarPreferenceActivity extends BaseSettingsActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	private static final int[] summaryIds = { StringIds.trackedValueKey, StringIds.guitarSkinKey };

	private Preference primaryPref;
	private Preference secondaryPref;

	/**
	 * On tablets the secondary preference follows the flag. On other devices both preferences are
	 * removed whatever the flag says.
	 */
	private void updateVisibility(boolean visible) {
		if (BasePlayActivity.isTablet(this)) {
			if (visible) {
				getPreferenceScreen().addPreference(secondaryPref);
			} else {
				getPreferenceScreen().removePreference(secondaryPref);
			}
		} else {
			getPreferenceScreen().removePreference(primaryPref);
			getPreferenceScreen().removePreference(secondaryPref);
		}
	}

	private void updateSummaries() {
		// The stored value is used as the name of a string resource. A result of 0 means no such
		// resource exists, and the summary is left unchanged.
		int resId = getResources().getIdentifier(PreferenceStore.getString(StringIds.guitarSkinKey), "string", BaseApplication.getContext().getPackageName());
		if (resId != 0) {
			findPreference(getString(StringIds.guitarSkinKey)).setSummary(getString(resId));
		}
		
		resId = getResources().getIdentifier(PreferenceStore.getString(StringIds.labeledChoiceKey), "string", BaseApplication.getContext().getPackageName());
		if (resId != 0) {
			findPreference(getString(StringIds.labeledChoiceKey)).setSummary(getString(resId));
		}
		
		resId = getResources().getIdentifier(PreferenceStore.getString(StringIds.secondLabeledChoiceKey), "string", BaseApplication.getContext().getPackageName());
		if (resId != 0) {
			findPreference(getString(StringIds.secondLabeledChoiceKey)).setSummary(getString(resId));
		}

		this.findPreference(this.getString(StringIds.customChordsKey)).setSummary(Arrays.toString(CustomChordsActivity.loadChords()));
		this.findPreference(this.getString(StringIds.valueSummaryKey)).setSummary(PreferenceStore.getString(StringIds.valueSummaryKey));
		this.findPreference(this.getString(StringIds.trackedValueKey)).setSummary(PreferenceStore.getString(StringIds.trackedValueKey));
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

		primaryPref = findPreference(getString(StringIds.tabletOptionKey));
		secondaryPref = findPreference(getString(StringIds.tabletExtraKey));
		updateVisibility(PreferenceStore.getBoolean(StringIds.tabletOptionKey));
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
		// The listener is only active while the screen is resumed.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}


	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		// Summaries are refreshed here to catch changes made while paused, such as a skin picked
		// in GuitarListActivity.
		updateSummaries();
		
		Preference dolbyPreference = findPreference(getString(StringIds.dolbyEnabled));
		// The Dolby preference is shown only when Dolby is available. The null check allows for
		// the preference already being off the screen.
		if (DolbyManager.isAvailable()) {
			getPreferenceScreen().addPreference(dolbyPreference);
		} else if (dolbyPreference != null) { 
			getPreferenceScreen().removePreference(dolbyPreference);
		}
		
	}


	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Summaries are refreshed on every key change, not just the keys tested below.
		updateSummaries();
		if (key.equals(getString(StringIds.tabletOptionKey))) {
			updateVisibility(PreferenceStore.getBoolean(StringIds.tabletOptionKey));
		} else if (key.equals(getString(StringIds.dolbyEnabled))) {
			// The Dolby toggle takes effect at once, not on the next start.
			DolbyManager.setEnabled(PreferenceStore.getBoolean(StringIds.dolbyEnabled));
		}
	}


}
