package fr.belrebex.jimi.guitar.lite;

import fr.belrebex.jimi.lib.BaseApplication;
import fr.belrebex.jimi.lib.StyleIds;

public class JimiGuitarLiteApplication extends BaseApplication {

	/**
	 * This app's two preference screens, returned to the base application.
	 */
	@Override
	public int[] getPreferenceXmlIds() {
		return new int[] {
			StyleIds.settings,
			StyleIds.modeSettings
		};
	}

}
