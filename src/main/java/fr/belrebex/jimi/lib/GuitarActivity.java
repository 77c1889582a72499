/*
 * Starts the app by either playing a splash screen or going straight to one of three play screens
 * chosen from the stored play mode. The splash runs a title and a logo animation. The logo
 * animation's start plays a randomly chosen jingle from the assets, and its end calls
 * openNextScreen, which launches the chosen screen and finishes this activity. If the splash
 * layout cannot be set, the next screen opens at once.
 */
package fr.belrebex.jimi.lib;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.Calendar;

import fr.belrebex.lib.AndroidUtils;
import fr.belrebex.lib.CrashReporter;
import fr.belrebex.lib.Platform;
import app.main.LayoutIds;

/** Launching activity which dynamically decides which interface to display. */
public class GuitarActivity extends Activity implements Animation.AnimationListener {

	private Animation titleAnimation;
	private Animation logoAnimation;
	private ImageView titleView;
	private ImageView logoView;
	/** Held while it plays, so that it is not collected mid-jingle. */
	private MediaPlayer jingle;

	protected void showSplash() {

		try {
			setContentView(LayoutIds.splash);
		} catch (Exception e) {
			CrashReporter.logException(e);
			// Without the layout no animation would ever end, so the next screen is opened
			// directly.
			onAnimationEnd(null);
			return;
		}
		String version = BaseApplication.getVersionName();
		int currentYear = Calendar.getInstance().get(Calendar.YEAR);
		TextView versionView = (TextView)findViewById(ViewIds.versionText);
		String versionString = String.format("%s %s © 2011-%s Sample Studio",
				getResources().getString(StringIds.appName), version, currentYear);
		versionView.setText(versionString);
		titleView = (ImageView)findViewById(ViewIds.titleImage);
		logoView = (ImageView)findViewById(ViewIds.logoImage);

		if ("fr.belrebex.jimi.tabs".equals(BaseApplication.baseAppId)) {
			logoView.setImageResource(DrawableIds.tabsLogo);
			titleAnimation = AnimationUtils.loadAnimation(this, AttrIds.splashTitleTabs);
			logoAnimation = AnimationUtils.loadAnimation(this, AttrIds.splashLogoTabs);
		} else {
			logoView.setImageResource(DrawableIds.guitarLogo);
			titleAnimation = AnimationUtils.loadAnimation(this, AttrIds.splashTitle);
			logoAnimation = AnimationUtils.loadAnimation(this, AttrIds.splashLogo);
		}
		// Only the logo animation has a listener: its start plays the jingle and its end opens
		// the next screen.
		logoAnimation.setAnimationListener(this);
		titleView.startAnimation(titleAnimation);
		logoView.startAnimation(logoAnimation);
	}

	protected void openNextScreen() {

		String playMode = PreferenceStore.getString(StringIds.prefPlayMode);
		// With no stored mode, devices at multitouch level 4 or above default to free play; other
		// devices, and any value matching neither free nor song mode, fall through to chord play.
		if ((playMode == null || playMode.length() == 0)
				&& AndroidUtils.getMultitouchLevel(this) >= 4) {
			playMode = PreferenceStore.getResourceText(StringIds.playModeFree);
		}
		if (PreferenceStore.getResourceText(StringIds.playModeFree).equals(playMode)) {
			BasePlayActivity.openFreePlay(this);
		} else if (PreferenceStore.getResourceText(StringIds.playModeSong).equals(playMode)) {
			BasePlayActivity.openSongPlay(this, null, null);
		} else {
			BasePlayActivity.openChordPlay(this);
		}
		// Finishing removes this launcher from the back stack, so Back from the play screen does
		// not return to it.
		finish();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {

		// Play random jingle
		try {
			String[] jingles = getAssets().list("jingle");
			// An empty jingle folder means no sound; the random index falls in 0 to length - 1,
			// for example 0 to 2 for three files.
			if (jingles.length == 0) return;
			int index = (int)(Math.random() * jingles.length);
			// Create sound player
			AssetFileDescriptor descriptor = getAssets().openFd("jingle/" + jingles[index]);
			jingle = new MediaPlayer();
			// The player is released once the jingle has played.
			jingle.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer player) {

					player.release();
				}
			});
			try {
				// The offset and length pick the asset's bytes within the descriptor, which is
				// closed once the data source is set, whether or not that call succeeded.
				jingle.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			} finally {
				descriptor.close();
			}
			// prepare blocks until the player is ready, so start can follow directly.
			jingle.prepare();
			jingle.start();
		} catch (IOException e) {
			CrashReporter.logException(e);
			// The completion listener never runs after a failure, so the partly set up player is
			// released here.
			if (jingle != null) jingle.release();
		}
	}

	@Override
	public void onAnimationEnd(Animation animation) {

		openNextScreen();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The window is given a 32-bit RGBA format before any content is shown.
		getWindow().setFormat(PixelFormat.RGBA_8888);

		// Show splash screen at application start
		if (PreferenceStore.getBoolean(StringIds.prefSplashScreen) && Platform.store != Platform.Store.Google) {
			// This branch runs only when the splash preference is on and the store check passes;
			// the action bar is hidden while the splash plays.
			ActionBar actionBar = getActionBar();
			if (actionBar != null) actionBar.hide();
			showSplash();
		} else {
			openNextScreen();
		}
	}
}
