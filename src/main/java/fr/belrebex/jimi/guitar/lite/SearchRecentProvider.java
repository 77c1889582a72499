/*
 * Configures the inherited suggestion provider with this app's own authority string when
 * constructed.
 */
package fr.belrebex.jimi.guitar.lite;

import fr.belrebex.jimi.lib.SuggestionProvider;

public class SearchRecentProvider extends SuggestionProvider {

	private static final String authority = "fr.belrebex.jimi.guitar.lite.SearchRecentProvider";

	public SearchRecentProvider() {
		setupSuggestions(authority, 1);
	}

}
