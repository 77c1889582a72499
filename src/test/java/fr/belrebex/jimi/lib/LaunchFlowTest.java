/*
 * Robolectric tests of the launch flow around chord play. Each start counts a new launch day from
 * prefLaunchCount and prefLastLaunchDay, then may show a dialog picked by the activity's random
 * draw. launchDay fixes both before setup, drawing() replaces the draw, and before with
 * latestTitle ignores dialogs left by earlier starts. Platform.store is a shared static, so tests
 * that change it rely on the @After reset; other tests cover the splash, what's new, back twice
 * and the crash handler.
 */
package fr.belrebex.jimi.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import fr.belrebex.lib.CrashReporter;
import fr.belrebex.lib.Platform;
import fr.belrebex.lib.PromoActivity;

/** The launch flow, the launch dialogs, back and the crash handler. */
@RunWith(RobolectricTestRunner.class)
public class LaunchFlowTest {

	@After
	public void googleStore() {
		// Platform.store is static and shared by every test in the JVM, so any store switch is
		// undone here.
		Platform.store = Platform.Store.Google;
	}

	/** A random source that always draws the given value. */
	static Random drawing(final int value) {
		// Only nextInt(int) is overridden, so every bounded draw gives the value; other Random
		// methods still draw normally.
		return new Random() {
			@Override
			public int nextInt(int bound) {
				return value;
			}
		};
	}

	/** Starts chord play as on a later launch day, after the given number of launch days. */
	static ChordPlayActivity launchDay(int daysBefore, int draw) {
		PreferenceStore.setInt(StringIds.prefLaunchCount, daysBefore);
		// A last launch day in the past makes this start count as a new day, so the counter rises
		// by one: 5 before gives 6 after.
		PreferenceStore.setString(StringIds.prefLastLaunchDay, "2000-1-1");
		noDialogYet();
		ActivityController<ChordPlayActivity> controller = Robolectric.buildActivity(ChordPlayActivity.class);
		// The field is replaced after the activity is constructed but before setup() runs
		// onCreate, so the draw made during launch uses it.
		ReflectionHelpers.setField(controller.get(), "random", drawing(draw));
		return controller.setup().get();
	}

	/** The dialog shown last before the screen under test started. */
	static AlertDialog before;

	static void noDialogYet() {
		// Must be called before each start, or latestTitle compares against an older dialog.
		before = ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The title of the dialog the screen under test showed last, or null for none. */
	static String latestTitle() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A dialog that was already latest before the start counts as none.
		return dialog == null || dialog == before ? null : String.valueOf(shadowOf(dialog).getTitle());
	}

	@Test
	public void applicationSetsDefaultsDataFolderAndCrashHandler() {
		// baseAppId lacks the .lite suffix of the launched package, so the Lite build is not the
		// main package.
		assertEquals("fr.belrebex.jimi.guitar", BaseApplication.baseAppId);
		assertFalse(BaseApplication.isMainPackage());
		assertTrue(new java.io.File(BaseApplication.getContext().getFilesDir(), "data").isDirectory());
		// The values 12 and true come from two different default preference files, so both must
		// have loaded.
		assertEquals("12", PreferenceStore.getString(StringIds.prefFretNumber)); // first preference file
		assertTrue(PreferenceStore.getBoolean(StringIds.prefShowLyrics)); // second preference file
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReporter);

		// with logging on, a log that can't be written still hands the crash to the previous handler
		Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
		final List<Throwable> handled = new ArrayList<Throwable>();
		// Set before the reporter is built, so the reporter takes this recording handler as the
		// one in place before it.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handled.add(e));
		CrashReporter reporter = new CrashReporter();
		CrashReporter.enabled = true;
		CrashReporter.context = BaseApplication.getContext();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new java.io.File(BaseApplication.getContext().getFilesDir(), "log.gz").mkdirs(); // in the log's way
		RuntimeException crash = new RuntimeException("crash");
		try {
			reporter.uncaughtException(Thread.currentThread(), crash);
		} finally {
			CrashReporter.enabled = false;
			Thread.setDefaultUncaughtExceptionHandler(installed);
		}
		assertEquals(Arrays.asList(crash), handled);
	}

	@Test
	public void splashShowsForOtherStoresThenOpensTheStartScreen() {
		GuitarActivity google = Robolectric.buildActivity(GuitarActivity.class).setup().get();
		// On the Google store GuitarActivity finishes at once, with no splash.
		assertTrue(google.isFinishing());

		Platform.store = Platform.Store.Amazon;
		// Stopped at resume, not made visible, so the splash and its animations can be checked
		// before they run.
		ActivityController<GuitarActivity> controller = Robolectric.buildActivity(GuitarActivity.class).create().start().resume();
		GuitarActivity splash = controller.get();
		assertFalse(splash.isFinishing());
		TextView version = (TextView) splash.findViewById(ViewIds.versionText);
		assertTrue(version.getText().toString().startsWith("Guitar Lite 1.0 \u00a9 2011-"));
		assertNotNull(splash.findViewById(ViewIds.logoImage).getAnimation());
		assertNotNull(splash.findViewById(ViewIds.titleImage).getAnimation());
		// the start screen opens when the logo animation ends
		controller.visible();
		// Three seconds of looper time carry the logo animation to its end.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertTrue(splash.isFinishing());
		assertEquals(ChordPlayActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

		// With the splash preference off, even a store other than Google skips the splash.
		PreferenceStore.setBoolean(StringIds.prefSplashScreen, false);
		assertTrue(Robolectric.buildActivity(GuitarActivity.class).setup().get().isFinishing());
	}

	@Test
	public void whatsNewShowsOnceAfterAVersionChange() {
		// A stored version older than 1.0 shows what's new and stores 1.0, so the second start
		// shows nothing.
		PreferenceStore.setString(StringIds.prefVersionName, "0.9");
		noDialogYet();
		Robolectric.buildActivity(ChordPlayActivity.class).setup();
		assertEquals(ChordScreensTest.text(StringIds.whatsNewTitle), latestTitle());
		assertTrue(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("\u2022 Tuner"));
		assertEquals("1.0", PreferenceStore.getString(StringIds.prefVersionName));

		noDialogYet();
		Robolectric.buildActivity(ChordPlayActivity.class).setup();
		assertEquals(null, latestTitle());
	}

	@Test
	public void googleStoreShowsNoLaunchDialogs() {
		// Even on the sixth launch day Google shows no dialog, yet the counter still goes up.
		launchDay(5, 2);
		assertEquals(null, latestTitle());
		assertEquals(6, PreferenceStore.getInt(StringIds.prefLaunchCount));
	}

	@Test
	public void launchCounterDrivesTheDialogsOfOtherStores() {
		Platform.store = Platform.Store.Amazon;
		launchDay(0, 2);
		assertEquals(null, latestTitle()); // the first launch day shows nothing

		// Each call resets the counter to 1, so all of these starts are the second launch day and
		// only the draw changes: 58 gives evaluate, 3 a quote, 0 and 1 rate, and 5 nothing.
		launchDay(1, 8 * 7 + 2);
		assertEquals(ChordScreensTest.text(StringIds.evaluateTitle), latestTitle());
		launchDay(1, 3);
		assertEquals(" ", latestTitle()); // a quote
		assertTrue(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("\u201C"));
		launchDay(1, 0); // the trial is over, so the rate dialog rather than its warning
		assertEquals(ChordScreensTest.text(StringIds.rateTitle), latestTitle());
		launchDay(1, 1);
		assertEquals(ChordScreensTest.text(StringIds.rateTitle), latestTitle());
		launchDay(1, 5);
		assertEquals(null, latestTitle());

		// from the fourth launch day, every third day of the month opens the promo screen
		ChordPlayActivity fourth = launchDay(3, 5);
		// With 3 days before, this is the fourth day; the outcome depends on today's date, so both
		// branches are checked.
		Intent next = shadowOf(fourth).getNextStartedActivity();
		if (Calendar.getInstance().get(Calendar.DATE) % 3 == 0)
			assertEquals(PromoActivity.class.getName(), next.getComponent().getClassName());
		else
			assertEquals(null, next);

		// a second launch on the same day does not count
		PreferenceStore.setInt(StringIds.prefLaunchCount, 2);
		PreferenceStore.setString(StringIds.prefLastLaunchDay, "2000-1-1");
		Robolectric.buildActivity(ChordPlayActivity.class).setup();
		Robolectric.buildActivity(ChordPlayActivity.class).setup();
		assertEquals(3, PreferenceStore.getInt(StringIds.prefLaunchCount));
	}

	@Test
	public void storesWithoutPromotionAskForTheFullVersion() {
		Platform.store = Platform.Store.Opera;
		// Opera is a store without the promo screen; its third launch day shows nothing.
		launchDay(2, 5);
		assertEquals(null, latestTitle());

		ChordPlayActivity fourth = launchDay(3, 0);
		assertEquals(ChordScreensTest.text(StringIds.fullVersionTitle), latestTitle());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// On the fourth day the message is fullVersionMessage, a blank line, then
		// fullVersionMessageOdd.
		assertEquals(ChordScreensTest.text(StringIds.fullVersionMessage) + "\n\n" + ChordScreensTest.text(StringIds.fullVersionMessageOdd), String.valueOf(shadowOf(dialog).getMessage()));
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Declining on the fourth day keeps the screen open; on the seventh day, with the expired
		// text, declining finishes it.
		assertFalse(fourth.isFinishing());

		ChordPlayActivity seventh = launchDay(6, 0);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(ChordScreensTest.text(StringIds.fullVersionMessage) + "\n\n" + ChordScreensTest.text(StringIds.fullVersionExpired), String.valueOf(shadowOf(dialog).getMessage()));
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(seventh.isFinishing());
	}

	@Test
	public void backTwiceLeavesAPlayScreen() {
		ChordPlayActivity activity = Robolectric.buildActivity(ChordPlayActivity.class).setup().get();
		// The first back only shows a toast; a second back straight after finishes the screen.
		activity.onBackPressed();
		assertEquals(ChordScreensTest.text(StringIds.pressBackAgain), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
