/*
 * A driver rather than a check. It starts the launcher intent of the Lite package, then repeatedly
 * builds whichever activity the last one started, idling the main looper so each screen can start
 * the next. When a screen starts nothing, it draws that screen's whole window into a bitmap and
 * writes it as a PNG.
 */
package fr.belrebex.jimi.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as Android does (the Application from the manifest, then the launcher intent),
 * follows the screens it opens and saves the last one as target/screen.png. Run by the README's
 * start command; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h800dp-port")
public class AppStart {

	@Test
	public void start() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("fr.belrebex.jimi.guitar.lite", GuitarActivity.class.getName());
		Activity activity = null;
		// Stops when a screen starts nothing or starts an intent with no explicit component, since
		// only a named class can be built here.
		while (intent != null && intent.getComponent() != null) {
			Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			activity = Robolectric.buildActivity(screen, intent).setup().get();
			ShadowLooper.idleMainLooper();
			System.out.println("Screen: " + screen.getName());
			intent = shadowOf(activity).getNextStartedActivity();
		}
		View root = activity.getWindow().getDecorView();
		// The decor view has a size only after setup() has laid it out. The class's qualifiers fix
		// the screen at 411 by 800 dp, and NATIVE graphics mode makes draw produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so a target folder must already exist
		// there or FileOutputStream throws.
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + png.getAbsolutePath());
	}
}
