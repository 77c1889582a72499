/*
 * Static helpers that build store links and share messages, and that open the developer's social
 * pages. Each action first tries the service's installed app, through a package lookup or an
 * explicit intent, and falls back to a web page in the browser. Store links are built from the
 * package name with any Lite suffix removed, so the lite and full builds advertise the same
 * listing.
 */
package fr.belrebex.lib;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public abstract class SocialLinks
{
	public static String getAppName(Activity current)
	{
		String name = AndroidUtils.getAppLabel(current).toString();
		// Removes the five-character " Lite" suffix, e.g. "Zoom Lite" becomes "Zoom".
		return name.endsWith(" Lite") ? name.substring(0, name.length()-5) : name;
	}

	public static String getPackageBase(Activity current)
	{
		String pkg = current.getPackageName();

		// This package is mapped to its ".full" counterpart; any other ".lite" suffix is stripped,
		// e.g. "a.b.lite" becomes "a.b".
		if (pkg.equals("fr.belrebex.cozmic_zoom.lite"))
			pkg = pkg.replace(".lite", ".full");
		else if (pkg.endsWith(".lite"))
			pkg = pkg.substring(0, pkg.length()-5);

		return pkg;
	}

	public static void openFacebookPage(Activity current)
	{
		String pageUrl = "https://m.facebook.com/ExampleDevPage";
		String facebookPackage = "com.facebook.katana";
		Intent intent;

		try {
			// open the page in the Facebook app when it is installed
			current.getPackageManager().getPackageInfo(facebookPackage, 0);
			// The app-specific page URI is used only if the package lookup above did not throw.
			pageUrl = "fb://page/000000000000000";
		}
		catch(PackageManager.NameNotFoundException x) {
		}

		intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pageUrl));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		current.startActivity(intent);
	}

	public static void shareToFacebook(Activity activity, String url, String title)
	{
		try
		{
			Intent intent = new Intent();
			intent.setClassName("com.facebook.katana", "com.facebook.composer.shareintent.ImplicitShareIntentHandlerDefaultAlias");
			intent.setAction(Intent.ACTION_SEND);
			intent.setType("text/plain");
			// The app path sends only the store link, while the web fallback also passes the
			// title.
			intent.putExtra(Intent.EXTRA_TEXT, buildStoreUrl(url));
			activity.startActivity(intent);
		}
		catch (Exception e)
		{
			try {
				// Both values are URL-encoded because they are embedded in the query string.
				Uri uri = Uri.parse("https://m.facebook.com/sharer.php?u=" + URLEncoder.encode(buildStoreUrl(url), "UTF-8") + "&t=" + URLEncoder.encode(title, "UTF-8"));
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(intent);
			}
			catch (UnsupportedEncodingException x) {
				throw new RuntimeException(x);
			}
		}
	}

	public static void openTwitterProfile(Activity current)
	{
		final String twitterUser = "ExampleDevPage";
		Intent intent;
		try {
			// If no app handles the twitter scheme, startActivity throws and the catch opens the
			// mobile web profile instead.
			Uri uri = Uri.parse("twitter://user?screen_name="+twitterUser);
			intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			current.startActivity(intent);
		}
		catch (Exception e) {
			Uri uri = Uri.parse("https://mobile.twitter.com/"+twitterUser);
			intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			current.startActivity(intent);
		}
	}

	public static void shareLink(Activity activity, String url, String title)
	{
		AndroidUtils.shareOnTwitter(activity, title, buildStoreUrl(url));
	}

	public static String getStoreUrl()
	{
		// Only Amazon builds get a different store; every other value falls through to the Play
		// developer page.
		switch(Platform.store) {
			case Amazon: return "http://www.amazon.com/gp/mas/dl/android?p=fr.belrebex.jimi.guitar&showAll=1";
		}
		return "https://play.google.com/store/apps/developer?id=ExampleDev";
	}

	public static String buildStoreUrl(String url)
	{
		String lang = Locale.getDefault().getLanguage();
		// url is a package id; null links to the developer's app list. Both forms carry the device
		// language, e.g. "fr".
		if (url != null)
			return "https://play.google.com/store/apps/details?hl="+lang+"&id="+url;

		return "https://play.google.com/store/apps/developer?hl="+lang+"&id=ExampleDev";
	}

	public static String getSubject(Activity current)
	{
		return getAppName(current);
	}

	public static String getMessage(Activity current)
	{
		// Produces the app name, a space and its store link, using the base package so lite builds
		// link to the main listing.
		return getAppName(current) + " " + buildStoreUrl(getPackageBase(current));
	}

	/** Shares the message through the chooser of sending apps. */
	public static void openMobiShare(Activity current, String subject, String message)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, message);
		current.startActivity(Intent.createChooser(intent, subject));
	}

	/** Posts the message through a Twitter app, or the web. */
	public static void openMobiLive(Activity current, String subject, String message)
	{
		AndroidUtils.shareOnTwitter(current, message, null);
	}

	public static void openFbDiamond(Activity current)
	{
		openFacebookPage(current);
	}

	public static void openMobiFive(Activity current)
	{
		// Shares this app's own store listing, using the base package and the name without "
		// Lite".
		shareToFacebook(current, getPackageBase(current), getAppName(current));
	}
}
