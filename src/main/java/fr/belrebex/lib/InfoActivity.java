/*
 * An activity that shows the about text from BaseApplication in a scrolling, padded TextView whose
 * links respond to taps. A static helper opens a store page by handing an ACTION_VIEW intent to
 * the system.
 */
package fr.belrebex.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.ScrollView;
import android.widget.TextView;

import fr.belrebex.jimi.lib.BaseApplication;

/** Shows the about text. */
public class InfoActivity extends Activity
{
	/** Opens the store page of the given application, or of the developer when appId is null. */
	public static void market(Context context, String appId)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(SocialLinks.buildStoreUrl(appId)));
		// Android requires FLAG_ACTIVITY_NEW_TASK when the context is not an activity, such as the
		// application context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AndroidUtils.setupActionBar(this, 0);
		TextView text = new TextView(this);
		text.setText(BaseApplication.getAboutText());
		// Without LinkMovementMethod, link spans in the about text would show but ignore taps.
		text.setMovementMethod(LinkMovementMethod.getInstance());
		// Padding is in raw pixels, not dp, so it looks smaller on denser screens.
		text.setPadding(16, 16, 16, 16);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(text);
		setContentView(scroll);
	}

	@Override
	public boolean onNavigateUp()
	{
		// Up just finishes, returning to whichever screen started this one rather than to a
		// declared parent.
		finish();
		return true;
	}
}
