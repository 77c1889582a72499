package fr.belrebex.jimi.guitar.lite;

import fr.belrebex.jimi.lib.BaseApplication;

public class JimiGuitarLiteApplication extends BaseApplication {

	/**
	 * This app's two theme styles, returned to the base application.
	 */
	@Override
	public int[] getThemeIds() {
		// theme style resource ids
		return new int[] {
			2131951619,
			2131951620
		};
	}

}
