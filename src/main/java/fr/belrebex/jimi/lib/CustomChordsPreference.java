/*
 * A settings entry that opens the custom chord editor from its own context when clicked; both
 * constructors only pass their arguments to the superclass.
 */
package fr.belrebex.jimi.lib;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;

public class CustomChordsPreference extends Preference {

	public CustomChordsPreference(Context context, AttributeSet attrs) {

		super(context, attrs);
	}

	public CustomChordsPreference(Context context) {

		super(context);
	}

	@Override
	protected void onClick() {

		getContext().startActivity(new Intent(getContext(), CustomChordsActivity.class));
	}
}
