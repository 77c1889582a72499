/*
 * Static Android helpers used across the app: dialog builders, text measuring and scrolling,
 * bitmap decoding with subsampling, screen and action-bar metrics, version and device lookups, and
 * intents for a feedback email or sharing to Twitter. The bitmap helpers follow one pattern. A
 * StreamSource is opened once to read only the bounds, a sample size is derived from those bounds,
 * and the source is opened again for the real decode. So each openStream call must return a fresh
 * stream from the start. Package-lookup and file-open failures are rethrown unchecked, while email
 * failures are logged through CrashReporter and shown as a toast.
 */
package fr.belrebex.lib;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Layout;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.main.AppStrings;
import app.main.ResourceIds;
import app.main.TextIds;
import util.TextSize;

/**
 * Declared abstract and holds only static members, so callers use it through the class name.
 */
abstract public class AndroidUtils
{
    /**
     * Fixed set of strings built once from a list; the HashSet gives constant-time contains
     * checks.
     */
    static final Set<String> emulatorIds = new HashSet<String>(Arrays.asList("Emulator",
        "KFJWAE", "WFJWAE",
        "google_sdk", "sdk"));
    
    /**
     * Dialogs created from this builder swallow the first Search key press, because returning true
     * marks that event as handled. Repeated Search events (repeat count above zero) and all other
     * keys return false and keep their default handling.
     */
    static public void blockSearchKey(AlertDialog.Builder builder)
    {
        builder.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, android.view.KeyEvent event)
            {
                return (keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0);
            };            
        });
    }
    
    /**
     * Takes the smaller of the width and height ratios, so the measured multi-line text fits
     * inside both maxWidth and maxHeight at that scale.
     */
    static public float getTextScale(String text, int maxWidth, int maxHeight, Paint textPaint)
    {
        TextSize textSize = measureMultiline(text, textPaint);
        float xScale = maxWidth / textSize.width;
        float yScale = maxHeight / textSize.height;
        return Math.min(xScale, yScale);
    }

    /**
     * Splits the text on '\n', keeps the widest segment's measured width, and multiplies the
     * segment count by one line height (descent minus ascent). For "ab\ncd" that is two segments
     * and two line heights. An empty string still counts one line, and a trailing newline adds an
     * empty extra line.
     */
    private static TextSize measureMultiline(String text, Paint paint)
    {
        float width = 0;
        int startIndex = 0;
        int nl = 0;
        // The loop runs up to text.length() inclusive so the last segment is measured even without
        // a trailing newline.
        for (int endIndex = 0; endIndex <= text.length(); endIndex++)
            if (endIndex == text.length() || text.charAt(endIndex) == '\n')
            {
                width = Math.max(width, paint.measureText(text.substring(startIndex, endIndex)));
                // Moves past the newline so the next segment starts on the following character.
                startIndex = endIndex + 1;
                nl++;
            }
        float height = nl * (paint.descent() - paint.ascent());
        return new TextSize(width, height);
    }

    /**
     * Resolves the label through this package's own ApplicationInfo. It returns null only when the
     * package manager cannot find the calling package.
     */
    public static CharSequence getAppLabel(Context context)
    {
        PackageManager pm = context.getPackageManager();
        try
        {
            ApplicationInfo applicationInfo = pm.getApplicationInfo(context.getPackageName(), 0);
            return pm.getApplicationLabel(applicationInfo);
        }
        catch (final PackageManager.NameNotFoundException e)
        {
            // Application non trouvée
        }
        return null;
    }

    /**
     * Smoothly scrolls so that the line holding the character offset sits at the vertical centre
     * of the scroll view.
     */
    public static void scrollToOffset(TextView textView, final ScrollView scrollView, int offset)
    {
        Layout layout = textView.getLayout();
        // The layout is null until the TextView has been laid out, so calls made before then do
        // nothing.
        if (layout == null)
            return;
        
        final int y = (int)((layout.getLineForOffset(offset) + 0.5) * textView.getLineHeight()) - scrollView.getHeight() / 2;
        scrollView.smoothScrollTo(0, y);
    }

    /**
     * Doubles a power-of-two factor while either half dimension divided by it is still above the
     * request. Example: 4000 x 3000 toward 1000 x 750 gives halves of 2000 and 1500. At factor 1,
     * 2000 > 1000, so the factor doubles to 2. At 2, the values are 1000 and 750, neither above
     * the request, so 2 is returned and the image decodes at 2000 x 1500. Images already within
     * the request keep factor 1.
     */
    private static int calculateSampleSize(int width, int height, int reqWidth, int reqHeight)
    {
        int sampleSize = 1;
        if ((height > reqHeight) || (width > reqWidth))
        {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / sampleSize > reqHeight) || (halfWidth / sampleSize > reqWidth))
                sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * Turns a plain-text list into styled HTML, one entry per non-blank trimmed line. A line made
     * only of dotted numbers, such as "2" or "1.4.2", becomes a bold heading preceded by a line
     * break; every other line becomes a bullet item. If reading fails, the exception text is
     * appended after what was already read, so a partial result is still returned.
     */
    static public Spanned readPlainTextAsHtml(InputStream instr)
    {
        // No charset is given, so bytes are decoded with the platform default charset.
        final BufferedReader in = new BufferedReader(new InputStreamReader(instr), 1024);
        final StringBuilder sb = new StringBuilder();
        try
        {
            for (;;)
            {
                String line = in.readLine();
                if (line == null)
                    break;
                line = line.trim();
                if (line.length() == 0)
                    continue;
                if (line.matches("[0-9]+(\\.[0-9]+)*"))
                {
                    sb.append("<br><b>");
                    sb.append(line);
                    sb.append("</b><br>\n");
                }
                else
                {
                    sb.append("\u2022 ");
                    sb.append(line);
                    sb.append("<br>\n");
                }
            }
        }
        catch (final IOException e)
        {
            sb.append("<br>");
            sb.append(e);
        }

        return Html.fromHtml(sb.toString());
    }

    /**
     * Builds an info dialog with an OK button, showing the text in a TextView inside a ScrollView
     * so long text can scroll.
     */
    static public Dialog createTextDialog(Context context, CharSequence text)
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
        dialogBuilder.setTitle(AppStrings.textDialogTitle);
        dialogBuilder.setPositiveButton(android.R.string.ok, null);

        TextView tv = new TextView(context);
        // The fixed id lets the text view be found later with findViewById.
        tv.setId(ResourceIds.textDialogText);
        tv.setText(text);
        // Links become clickable through LinkMovementMethod for every store except one; for that
        // store they stay plain text.
        if (Platform.store != Platform.Store.ToysRUs)
            tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setPadding(8, 8, 8, 8);
        tv.setTextColor(Color.LTGRAY);
        tv.setBackgroundColor(Color.BLACK);

        ScrollView sv = new ScrollView(context);
        sv.addView(tv);

        dialogBuilder.setView(sv);

        return dialogBuilder.create();
    }

    /**
     * The cancellable variant with no listener, so pressing Back has no effect.
     */
    public static Dialog createLoadingDialog(Context context)
    {
        return createCancellableLoadingDialog(context, null);
    }

    /**
     * A bare ProgressBar in a dialog built with the TextIds.loadingDialog theme id; Back is
     * reported to the optional listener.
     */
    public static Dialog createCancellableLoadingDialog(Context context, DialogInterface.OnCancelListener onCancelListener)
    {
        Dialog dialog = new Dialog(context, TextIds.loadingDialog)
        {
            @Override
            public void onBackPressed()
            {
                // Because the dialog is not cancelable, the base onBackPressed does not close it;
                // Back only reaches the listener, which decides what happens.
                super.onBackPressed();
                if (onCancelListener != null)
                    onCancelListener.onCancel(this);
            }
        };
        dialog.setCancelable(false); // on veut intercepter manuellement le bouton Back
        ProgressBar progressBar = new ProgressBar(context);
        dialog.setContentView(progressBar);
        return dialog;
    }

    /**
     * Supplies image data to the decoders. Each call must return a new stream positioned at the
     * start, because the data is read once for bounds and again for pixels.
     */
    public interface StreamSource
    {
        InputStream openStream();
    }

    /**
     * The first pass reads only outWidth and outHeight. The second pass decodes pixels with the
     * computed inSampleSize, so the memory used matches the subsampled size, not the full image.
     */
    public static Bitmap decodeSampledBitmap(StreamSource source, int reqWidth, int reqHeight)
    {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true; // Calculer les dimensions de l'image sans la créer
        decodeStream(source, options);

        options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);

        options.inJustDecodeBounds = false;
        return decodeStream(source, options);
    }

    /** Decodes one new stream of the source, then closes it. */
    private static Bitmap decodeStream(StreamSource source, BitmapFactory.Options options)
    {
        InputStream in = source.openStream();
        try
        {
            return BitmapFactory.decodeStream(in, null, options);
        }
        finally
        {
            // Runs whether the decode returns or throws, so every opened stream is closed.
            closeQuietly(in);
        }
    }

    /**
     * Closes the stream if it is non-null and ignores IOException, so a close failure cannot
     * replace the decode result or its exception.
     */
    private static void closeQuietly(InputStream in)
    {
        try
        {
            if (in != null)
                in.close();
        }
        catch (IOException e)
        {
        }
    }

    /**
     * With a null region this behaves like decodeSampledBitmap. Otherwise it decodes only the
     * region, with the sample size derived from the region's size rather than the whole image.
     */
    static public Bitmap decodeRegionBitmap(StreamSource source, int reqWidth, int reqHeight, Rect region)
    {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true; // Calculer les dimensions de l'image sans la créer
        decodeStream(source, options);

        options.inJustDecodeBounds = false;
        if (region == null)
        {
            options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
            return decodeStream(source, options);
        }
        else
        {
            // Example: a 1000 x 800 region toward 250 x 200 has halves 500 and 400. Factor 1
            // doubles to 2, where 250 and 200 are no longer above the request, so the region
            // decodes at 500 x 400.
            options.inSampleSize = calculateSampleSize(region.width(), region.height(), reqWidth, reqHeight);
            InputStream in = null;
            BitmapRegionDecoder regionDecoder = null;
            try
            {
                in = source.openStream();
                regionDecoder = BitmapRegionDecoder.newInstance(in, false);
                System.gc();
                return regionDecoder.decodeRegion(region, options);
            }
            catch (Exception e)
            {
                // Any failure while opening or decoding is rethrown unchecked, with the region's
                // short string as the message so the failing rectangle is visible.
                throw new RuntimeException(region.toShortString(), e);
            }
            finally
            {
                // The decoder is recycled and the stream closed whether decoding succeeded or
                // failed.
                if (regionDecoder != null)
                    regionDecoder.recycle();
                closeQuietly(in);
            }
        }
    }

    /**
     * Each openStream call opens the file anew, as the two-pass decode requires. A missing file
     * surfaces as a RuntimeException because openStream cannot throw checked exceptions.
     */
    public static Bitmap decodeSampledBitmapFromFile(final String pathName, int reqWidth, int reqHeight)
    {
        return decodeSampledBitmap(new StreamSource()
        {
            @Override
            public InputStream openStream()
            {
                try
                {
                    return new BufferedInputStream(new FileInputStream(pathName), 1024);
                }
                catch (final FileNotFoundException e)
                {
                    throw new RuntimeException(e);
                }
            }
        }, reqWidth, reqHeight);
    }

    /**
     * Reads only the header dimensions into the caller's Point, without allocating pixels.
     */
    public static void readImageSize(StreamSource source, Point imageSize)
    {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true; // Calculer les dimensions de l'image sans la créer
        decodeStream(source, options);

        imageSize.x = options.outWidth;
        imageSize.y = options.outHeight;
    }

    public static float dpToPx(Context context, float dp)
    {
        // The added 0.5 makes a later int cast round to nearest: 10.4 dp at density 1.5 gives 15.6
        // + 0.5 = 16.1, which truncates to 16.
        return (dp * context.getResources().getDisplayMetrics().density) + 0.5f;
    }

    /**
     * Reads the theme's actionBarSize attribute in pixels, or 0 when it is unset. On API 35 and
     * later it adds the system status bar height, so the returned offset covers both bars there.
     */
    public static int getActionBarHeight(Context context)
    {
        TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(new int[]
        {
            android.R.attr.actionBarSize
        });
        int actionBarHeight = (int)styledAttributes.getDimension(0, 0);
        // The TypedArray has to be recycled once its value has been read.
        styledAttributes.recycle();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
        {
            int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            actionBarHeight += context.getResources().getDimensionPixelSize(resourceId);
        }
        return actionBarHeight;
    }

    /**
     * Fills outRect with the window's visible display frame, then moves its top edge down by
     * getActionBarHeight.
     */
    public static void getVisibleFrameBelowActionBar(final Activity activity, Rect outRect)
    {
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
        outRect.top += AndroidUtils.getActionBarHeight(activity);
    }

    public static float getScreenWidthDp(Context context)
    {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Pixels divided by density: 1080 px at density 3.0 gives 360 dp.
        return displayMetrics.widthPixels / displayMetrics.density;
    }

    /**
     * Returns the spans of the given type between start and end. On API 24 and above they are
     * ordered by start, then by end; older versions return them in getSpans order.
     */
    public static Object[] getSortedSpans(final Spanned spanned, int start, int end, @SuppressWarnings("rawtypes") Class type)
    {
        final Object[] spans = spanned.getSpans(start, end, type);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            return spans;

        Arrays.sort(spans, new Comparator<Object>()
        {
            @Override
            public int compare(Object span1, Object span2)
            {
                // The subtraction cannot overflow because span positions are non-negative ints.
                int diff = spanned.getSpanStart(span1) - spanned.getSpanStart(span2);
                if(diff != 0)
                    return diff;
                return spanned.getSpanEnd(span1) - spanned.getSpanEnd(span2);
            }
        });
        return spans;
    }

    /**
     * Combines the Android ID, the telephony device id and the SIM serial into one long by XOR,
     * then XORs in a fixed constant. The result changes whenever any of those three values
     * changes.
     */
    public static long getDeviceHash(Context context)
    {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = telephonyManager.getDeviceId();
        String simid = telephonyManager.getSimSerialNumber();

        long deviceHash;
        try
        {
            // The Android ID is parsed as hexadecimal, and longValue keeps its low 64 bits. A null
            // or non-hex id throws, which falls back to String.hashCode, or to 0 for null.
            deviceHash = new BigInteger(androidId, 16).longValue();
        }
        catch (Exception e)
        {
            deviceHash = (androidId == null) ? 0 : androidId.hashCode();
        }
        // A missing device id or SIM serial contributes 0, leaving the hash unchanged for that
        // field.
        deviceHash ^= (imei == null) ? 0 : imei.hashCode() << 32;
        deviceHash ^= (simid == null) ? 0 : simid.hashCode();
        deviceHash ^= 0x642953b5dd7c88a1L;
        return deviceHash;
    }

    public static int getVersionCode(Context context)
    {
        try
        {
            // Looks up this app's own package info; a NameNotFoundException is rethrown unchecked.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        }
        catch (final PackageManager.NameNotFoundException e)
        {
            throw new RuntimeException(e);
        }
    }

    public static String getVersionName(Context context)
    {
        try
        {
            // Same lookup as getVersionCode, returning the version name instead.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (final PackageManager.NameNotFoundException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Opens a chooser to send an email with recipient, subject, body and an optional attachment;
     * the outcome returns to the activity under sendEmailRequestCode. If no activity matches or
     * starting one throws, a long toast shows the noEmailApp string followed by the address.
     */
    public static void sendFeedbackEmail(Activity context, String email, String subject, String text, File attachFile, String fileProviderAuthority, int sendEmailRequestCode)
    {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the activities that match to those registered for that
        // MIME type.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]
        {
            email
        });
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        if (attachFile != null)
        {
            // The attachment is passed as a content URI from the given FileProvider authority, and
            // the read grant lets the receiving app open it. getUriForFile rejects files outside
            // the provider's configured paths.
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, fileProviderAuthority, attachFile));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        final PackageManager pm = context.getPackageManager();
        final List<ResolveInfo> matches = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // The chooser is only tried when at least one activity matches; the return skips the toast
        // after a successful start.
        if (matches.size() > 0)
            try
            {
                context.startActivityForResult(Intent.createChooser(intent, context.getResources().getString(AppStrings.sendEmailTitle)), sendEmailRequestCode);
                return;
            }
            catch (final ActivityNotFoundException e)
            {
                // Both catch branches log the failure and fall through to the toast.
                CrashReporter.logException(e);
            }
            catch (final Exception e)
            {
                CrashReporter.logException(e);
            }

        Toast.makeText(context, context.getResources().getString(AppStrings.noEmailApp) + " " + email, Toast.LENGTH_LONG).show();
    }

    /**
     * Shares text through installed Twitter clients. Share targets whose package name contains
     * "twitter" or "tweet", or starts with a listed client prefix, are gathered into a chooser.
     * When none match, the tweet web intent URL is opened with a VIEW intent.
     */
    public static void shareOnTwitter(Context context, String tweet, String uri)
    {
        final String[] twitterApps =
        {
            "com.handmark.tweetcaster", "com.twidroid", "com.hootsuite.droid", "com.levelup.touiteur", "com.seesmic", "jp.r246.twicca",
            "com.alphascope", "com.dotsandlines.carbon", "com.echofon", "com.jv.falcon", "net.janesoft.janetter.android", "com.thedeck.android",
        };

        final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        // When a URI is given, it is appended after a space.
        intent.putExtra(Intent.EXTRA_TEXT, tweet + (uri == null ? "" : " " + uri));

        final List<Intent> otherApps = new ArrayList<Intent>();
        final List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, 0);
        for (final ResolveInfo activityInfo : activities)
        {
            final String packageName = activityInfo.activityInfo.packageName;
            boolean twitterApp = packageName.contains("twitter") || packageName.contains("tweet");
            if (!twitterApp)
                for (final String twitterPackage : twitterApps)
                    if (packageName.startsWith(twitterPackage))
                    {
                        twitterApp = true;
                        break;
                    }
            if (twitterApp)
            {
                // Each match gets its own copy of the send intent, pinned to that activity.
                final Intent targetedShareIntent = new Intent(intent);
                targetedShareIntent.setComponent(new ComponentName(packageName, activityInfo.activityInfo.name));
                targetedShareIntent.setPackage(packageName);
                otherApps.add(targetedShareIntent);
            }
        }

        if (otherApps.size() > 0)
        {
            // createChooser takes one main intent, so the last match becomes it and the rest go in
            // EXTRA_INITIAL_INTENTS; with a single match that array is empty.
            final Intent chooserIntent = Intent.createChooser(otherApps.remove(otherApps.size() - 1), "Tweet");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, otherApps.toArray(new Parcelable[0]));
            context.startActivity(chooserIntent);
        }
        else
            try
            {
                // Text and URL are form-encoded, so "hi there" becomes "hi+there". UTF-8 is always
                // supported, so the catch only satisfies the checked exception.
                final String tweetUrl = uri == null ? String.format("https://twitter.com/intent/tweet?text=%s", URLEncoder.encode(tweet, "UTF-8"))
                    : String.format("https://twitter.com/intent/tweet?text=%s&url=%s", URLEncoder.encode(tweet, "UTF-8"), URLEncoder.encode(uri, "UTF-8"));
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(tweetUrl)));
            }
            catch (final UnsupportedEncodingException e)
            {
                throw new RuntimeException(e);
            }
    }

    /**
     * True when Build.BRAND begins with "generic"; the comparison is case-sensitive.
     */
    public static boolean isGenericBuild()
    {
        String brand = Build.BRAND;
        return brand.startsWith("generic");
    }

    /**
     * Ids the menu does not contain are ignored.
     */
    public static void setMenuItemVisible(Menu menu, int itemId, boolean visible)
    {
        MenuItem menuItem = menu.findItem(itemId);
        if (menuItem != null)
            menuItem.setVisible(visible);
    }

    /**
     * Maps touch support to a level of 5, 2, 1 or 0. Two manufacturer and model matches are
     * checked first and override the feature flags. The feature checks then run from the richest
     * to the plainest, so the highest declared level wins.
     */
    public static int getMultitouchLevel(Context context)
    {
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        String model = Build.MODEL.toLowerCase();
        if (manufacturer.contains("samsung") && model.contains("i9000"))
            return 5;
        if (manufacturer.contains("htc") && model.contains("desire"))
            return 1;

        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_JAZZHAND))
            return 5;
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT))
            return 2;
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH))
            return 1;
        return 0;
    }

    /**
     * Enables the Up affordance without the icon or logo. titleId -1 shows a blank title, 0 leaves
     * the current title, and any other value sets that string resource.
     */
    public static void setupActionBar(Activity activity, int titleId)
    {
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false); // set to false to remove logo
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true); // set to false to remove title
            if (titleId == -1) // si hidden, afficher quand même un espace blanc
            {
                actionBar.setTitle(" ");
                return;
            }
            if (titleId != 0)
                actionBar.setTitle(titleId);
        }
    }

    /**
     * When horizontal is false, the bounds are set as given. When it is true, the axes are
     * swapped: top and bottom become left and right, and left and right are mirrored against
     * width. Example: width 100 with left 10, top 20, right 30, bottom 40 gives bounds 20, 70, 40,
     * 90.
     */
    public static void setDrawableBounds(Drawable drawable, boolean horizontal, int width, int left, int top, int right, int bottom)
    {
        if (horizontal)
            drawable.setBounds(top, width - right, bottom, width - left);
        else
            drawable.setBounds(left, top, right, bottom);
    }
}
