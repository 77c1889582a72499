/*
 * Walks the settings, info, market, promo and promo code paths of the lite edition under
 * Robolectric and checks what each shows, starts or stores. The settings tests build a fresh
 * preference screen and look items up by their key string, where null means the screen dropped the
 * item; locked keys are probed through their change listeners. Platform.distributor is static, so
 * the one test that changes it is undone after each test.
 */
package fr.belrebex.jimi.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.main.PromoCodeUtils;
import app.main.ResourceIds;
import fr.belrebex.lib.InfoActivity;
import fr.belrebex.lib.Platform;
import fr.belrebex.lib.PromoActivity;

/** Settings, the promo screen, the info screen and the promo code. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndPromoTest {

	@After
	public void googleDistributor() {
		// The info test expects the Google distributor in its text, so a changed distributor must
		// not carry over into it.
		Platform.distributor = Platform.Distributor.Google;
	}

	static GuitarPreferenceActivity settings() {
		return Robolectric.buildActivity(GuitarPreferenceActivity.class).setup().get();
	}

	static Preference preference(GuitarPreferenceActivity activity, int keyId) {
		return activity.findPreference(activity.getString(keyId));
	}

	@Test
	public void settingsOpenFromTheMenuWithTheirSummaries() {
		ChordPlayActivity play = Robolectric.buildActivity(ChordPlayActivity.class).setup().get();
		ChordScreensTest.select(play, ViewIds.itemPreferences);
		assertEquals(GuitarPreferenceActivity.class.getName(), shadowOf(play).getNextStartedActivity().getComponent().getClassName());

		GuitarPreferenceActivity activity = settings();
		assertEquals("Steel string", preference(activity, StringIds.prefSkinName).getSummary());
		assertEquals("Letters (C D E F G A B)", preference(activity, StringIds.prefNoteNames).getSummary());
		assertEquals("12", preference(activity, StringIds.prefFretNumber).getSummary());
		assertEquals("16", preference(activity, StringIds.prefTextSize).getSummary());
		// The custom chord summary lists the eight default chords, the same count the launch test
		// finds in the chord table.
		assertEquals("[Bm, F\u266f7, A, E7, G, D, Em, A7]", preference(activity, StringIds.customChordsKey).getSummary());
		// no Dolby with the stand-in, and the tablet items are off a phone's screen
		assertNull(preference(activity, StringIds.dolbyEnabled));
		assertNull(preference(activity, StringIds.prefShowAds));
		assertNull(preference(activity, StringIds.viewSizeKey));

		// a labelled choice changed elsewhere updates its summary
		PreferenceStore.setString(StringIds.prefPlayMode, PreferenceStore.getResourceText(StringIds.playModeSong));
		assertEquals("Songs", preference(activity, StringIds.prefPlayMode).getSummary());
	}

	@Test
	@Config(qualifiers = "w600dp")
	public void tabletsShowTheBannerSizeOnlyWithTheBanner() {
		// On a 600 dp wide screen the banner switch appears, and the banner size item is added
		// only once the switch is on, without reopening the screen.
		GuitarPreferenceActivity activity = settings();
		assertNotNull(preference(activity, StringIds.prefShowAds));
		assertNull(preference(activity, StringIds.viewSizeKey));
		PreferenceStore.setBoolean(StringIds.prefShowAds, true);
		assertNotNull(preference(activity, StringIds.viewSizeKey));
	}

	@Test
	public void liteLocksTheListedKeys() {
		GuitarPreferenceActivity activity = settings();
		Preference frets = preference(activity, StringIds.prefFretNumber);
		// A locked key's listener rejects the change by returning false and shows the upgrade
		// dialog; an unlocked key such as text size returns true.
		assertFalse(frets.getOnPreferenceChangeListener().onPreferenceChange(frets, "5"));
		assertEquals(BaseApplication.getContext().getString(StringIds.upgradeMessage), ChordScreensTest.lastDialogMessage());

		Preference textSize = preference(activity, StringIds.prefTextSize);
		assertTrue(textSize.getOnPreferenceChangeListener().onPreferenceChange(textSize, "20"));

		// Once baseAppId equals the package name, the same listener accepts the fret number.
		BaseApplication.baseAppId = BaseApplication.getContext().getPackageName();
		assertTrue(frets.getOnPreferenceChangeListener().onPreferenceChange(frets, "5"));
	}

	@Test
	public void infoScreenShowsTheFilledAboutText() {
		ChordPlayActivity play = Robolectric.buildActivity(ChordPlayActivity.class).setup().get();
		ChordScreensTest.select(play, ViewIds.itemInfo);
		Intent info = shadowOf(play).getNextStartedActivity();
		assertEquals(InfoActivity.class.getName(), info.getComponent().getClassName());

		InfoActivity activity = Robolectric.buildActivity(InfoActivity.class, info).setup().get();
		TextView text = (TextView) ((android.view.ViewGroup) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		String about = text.getText().toString();
		// The template is filled with the app name, the version, a year range ending in the
		// current year and the distributor.
		assertTrue(about, about.startsWith("Guitar Lite"));
		assertTrue(about, about.contains("Version: 1.0 (1)"));
		assertTrue(about, about.contains("2011-" + Calendar.getInstance().get(Calendar.YEAR)));
		assertTrue(about, about.contains("Distributor: Google"));
		assertTrue(about, about.contains("\u201C"));
		// ${translator} and ${legal} have no value in this edition: they are dropped with the rest filled
		assertFalse(about, about.contains("${"));
	}

	@Test
	public void marketLinksOpenTheFullEditionsStorePage() {
		ChordPlayActivity play = Robolectric.buildActivity(ChordPlayActivity.class).setup().get();
		assertTrue(ChordScreensTest.optionsMenu(play).findItem(ViewIds.itemMarket).isVisible());
		ChordScreensTest.select(play, ViewIds.itemMarket);
		Intent market = shadowOf(play).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		// The link points at the full edition's package, not the lite one the app runs as.
		assertTrue(market.getDataString(), market.getDataString().endsWith("&id=fr.belrebex.jimi.guitar"));
	}

	@Test
	public void promoButtonsOpenTheirTargetToastAndClose() {
		int[] buttons = {ResourceIds.promo_mobirate, ResourceIds.promo_sdupgrade, ResourceIds.promo_mobishare,
				ResourceIds.promo_fbdiamond, ResourceIds.promo_mobilive, ResourceIds.promo_mobifive};
		String[] targets = {"id=fr.belrebex.jimi.guitar.lite", "developer?", Intent.ACTION_CHOOSER,
				"facebook.com/", "twitter.com/intent/tweet", "component=com.facebook.katana/"};
		for (int i = 0; i < buttons.length; i++) {
			// A fresh promo screen is built for each button, since each click finishes the screen
			// it was made on.
			PromoActivity promo = Robolectric.buildActivity(PromoActivity.class).setup().get();
			promo.findViewById(buttons[i]).performClick();
			Intent target = shadowOf(promo).getNextStartedActivity();
			// Most targets are matched in the intent's URI; the share button is matched by its
			// chooser action instead.
			assertTrue(target.toUri(0), target.toUri(0).contains(targets[i]) || targets[i].equals(target.getAction()));
			assertEquals(BaseApplication.getContext().getString(ResourceIds.promo_toast), ShadowToast.getTextOfLatestToast());
			assertTrue(promo.isFinishing());
		}
	}

	@Test
	public void promoCodeIsSentAndTheErrorAnswers() throws Exception {
		// With this distributor a locked list offers promo code entry, and the dialog's own view
		// is the code field.
		Platform.distributor = Platform.Distributor.ComputerBild;
		ChordsListActivity lists = Robolectric.buildActivity(ChordsListActivity.class).setup().get();
		shadowOf(lists.getListView()).performItemClick(3); // a locked list
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(BaseApplication.getContext().getString(app.main.AppStrings.promoTitle), String.valueOf(shadowOf(dialog).getTitle()));

		((EditText) shadowOf(dialog).getView()).setText("AB12345678");
		// The answer arrives asynchronously: the loop idles the main looper in 10 ms steps, for up
		// to about five seconds, until a new dialog replaces the entry dialog.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AlertDialog answer = dialog;
		for (int i = 0; i < 500 && answer == dialog; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
			answer = ShadowAlertDialog.getLatestAlertDialog();
		}
		assertEquals(BaseApplication.getContext().getString(app.main.AppStrings.errorTitle), String.valueOf(shadowOf(answer).getTitle()));
		// After the error nothing is unlocked: the promo flag stays off and no chord list is
		// stored.
		assertFalse(PromoCodeUtils.isPromoActivated(lists));
		assertTrue(String.valueOf(PreferenceStore.getString(StringIds.prefChordList)).isEmpty());
	}
}
