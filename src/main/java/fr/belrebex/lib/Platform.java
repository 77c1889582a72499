/*
 * Routes menu inflation, content views and activity starts through static methods that, in this
 * build, go straight to the Activity. Store and distributor are mutable statics that any code,
 * tests included, can reassign. init, onRequestGranted and destroy do nothing here.
 */
package fr.belrebex.lib;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;

/**
 * The store and distributor this build is made for, and the few activity calls that go through
 * them. This build is the Google store's, which needs nothing more than the plain calls.
 */
public abstract class Platform
{
	public enum Store { Google, Amazon, Opera, Samsung, SlideME, ToysRUs, Kidoz, Fuhu }

	public enum Distributor { Google, Samsung, ToysRUs, ComputerBild }

	public static Store store = Store.Google;
	public static Distributor distributor = Distributor.Google;

	/** Sets up the store's services; the Google build has none to set up. */
	public static void init(Activity activity, String storeData)
	{
	}

	/** Called when the request of code 230866 is granted; the Google build makes none. */
	public static void onRequestGranted(Activity activity)
	{
	}

	/** Releases the store's services of the activity. */
	public static void destroy(Activity activity)
	{
	}

	public static void createOptionsMenu(Activity activity, int menuId, Menu menu)
	{
		activity.getMenuInflater().inflate(menuId, menu);
	}

	public static void setContentView(Activity activity, View view)
	{
		activity.setContentView(view);
	}

	public static void setContentLayout(Activity activity, View layout)
	{
		// Goes through this class's setContentView, so both calls end in Activity.setContentView.
		setContentView(activity, layout);
	}

	public static void startActivity(Activity activity, Intent intent)
	{
		activity.startActivity(intent);
	}
}
