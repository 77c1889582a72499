package store;

import android.view.View;

/** Adapts a store-dependent screen to the store of this build. */
public abstract class StoreConfig {

	/** The Google build shows the promo screen as its layout has it. */
	public static void setup(View container) {
	}
}
