/*
 * Records crash and diagnostic reports as a gzipped text log: device, build, storage and app
 * details, followed by either a stack trace or a logcat dump. The static context and enabled
 * fields are shared configuration set by callers. Without a context the app-specific fields are
 * omitted and the log file cannot be written. When enabled, logged exceptions and uncaught
 * exceptions rewrite the private log and copy it into the app's directory on external storage. As
 * an uncaught-exception handler, it saves the log first and then passes the exception on to the
 * handler that was default when it was created.
 */
package fr.belrebex.lib;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import app.main.CommonUtils;

public class CrashReporter implements Thread.UncaughtExceptionHandler
{
    /**
     * Captured at construction, so it holds whichever handler was the default at that moment.
     * Creating the reporter before installing it keeps the chain to the previous handler.
     */
    private Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    /**
     * Must be set before reports are written; the log file and the package details depend on it.
     */
    public static Context context;
    public static boolean enabled;

    /**
     * Shared mutable list whose pairs come first in every report, so changes affect all later
     * reports.
     */
    public static final List<NameValuePair> extraParams = new ArrayList<NameValuePair>();

    /**
     * Writes a fresh log with a logcat dump in place of a stack trace and returns its file, or
     * null if writing failed.
     */
    public static File getLogFile(Context context)
    {
        return writeLogFile(context, null);
    }

    private static File writeLogFile(Context context, Throwable e)
    {
        // MODE_PRIVATE overwrites log.gz in the app's files directory, so each call replaces the
        // previous log.
        try (final PrintWriter out = new PrintWriter(new OutputStreamWriter(new GZIPOutputStream(context.openFileOutput("log.gz", Context.MODE_PRIVATE)))))
        {
            for (final NameValuePair param : collectReportParams(null))
                out.println(param.getName() + "=" + param.getValue());
            out.println();

            if (e == null)
            {
                // "logcat -d" dumps the current buffer and exits, so the read loop ends at end of
                // stream.
                final Process process = Runtime.getRuntime().exec("logcat -d");
                try (final BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"), 2 * 1024))
                {
                    for (;;)
                    {
                        String line = in.readLine();
                        if (line == null)
                            break;
                        out.println(line);
                    }
                }
                finally
                {
                    // The process is destroyed even if reading fails.
                    process.destroy();
                }
            }
            else
                e.printStackTrace(out);

            // Closing here writes the gzip trailer before the File is returned; the later resource
            // close does nothing more.
            out.close();
            return new File(context.getFilesDir(), "log.gz");
        }
        catch (final Exception e2)
        {
            // Any failure is logged, and the method returns null.
            Log.e("Belrebex", "", e2);
        }
        return null;
    }

    private static List<NameValuePair> collectReportParams(Throwable e)
    {
        final List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.addAll(extraParams);
        params.add(new BasicNameValuePair("build_brand", Build.BRAND));
        params.add(new BasicNameValuePair("build_display", Build.DISPLAY));
        params.add(new BasicNameValuePair("build_manufacturer", Build.MANUFACTURER));
        params.add(new BasicNameValuePair("build_model", Build.MODEL));
        params.add(new BasicNameValuePair("build_version", Build.VERSION.RELEASE));

        params.add(new BasicNameValuePair("language", Locale.getDefault().toString()));

        // The licensee field is always an empty string.
        params.add(new BasicNameValuePair("licensee", ""));
        params.add(new BasicNameValuePair("store", Platform.store.name()));
        final StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // blockSize is a long, so the block products are computed in long: 1,000,000 blocks of
        // 4096 bytes give 4,096,000,000, which is beyond int range.
        final long blockSize = stat.getBlockSize();
        params.add(new BasicNameValuePair("memory_available", String.valueOf(stat.getAvailableBlocks() * blockSize)));
        params.add(new BasicNameValuePair("memory_total", String.valueOf(stat.getBlockCount() * blockSize)));
        if (e != null)
        {
            final StringWriter stringWriter = new StringWriter();
            e.printStackTrace(new PrintWriter(stringWriter));
            params.add(new BasicNameValuePair("stack_trace", stringWriter.toString()));
        }
        // Package, installer, all default preferences and version fields are added only when a
        // context is set.
        if (context != null)
        {
            params.add(new BasicNameValuePair("package_name", context.getPackageName()));
            params.add(new BasicNameValuePair("installer", context.getPackageManager().getInstallerPackageName(context.getPackageName())));
            params.add(new BasicNameValuePair("preferences", PreferenceManager.getDefaultSharedPreferences(context).getAll().toString()));
            params.add(new BasicNameValuePair("version_name", AndroidUtils.getVersionName(context)));
            params.add(new BasicNameValuePair("version_code", String.valueOf(AndroidUtils.getVersionCode(context))));
        }
        return params;
    }

    public static void logMessage(String message)
    {
        Log.e("Belrebex", message);
    }

    /**
     * Logs to logcat, then saves the log when reporting is enabled.
     */
    public static void logException(Throwable e)
    {
        Log.e("Belrebex", "", e);
        saveLogToExternalStorage(e);
    }

    private static void saveLogToExternalStorage(final Throwable e)
    {
        if (!enabled)
            return;

        // The private log is rewritten even when external storage is not mounted. Without it,
        // nothing is copied.
        final File log = CrashReporter.writeLogFile(CrashReporter.context, e);
        final String state = Environment.getExternalStorageState();
        if (log == null || !Environment.MEDIA_MOUNTED.equals(state))
            return;

        try
        {
            // Target directory under the external storage root, named after this package.
            final File file = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + CrashReporter.context.getPackageName() + "/files/");
            // A failed mkdirs raises an IOException carrying the path, which the catch below logs.
            if (!file.exists() && !file.mkdirs())
                throw new IOException(file.getAbsolutePath());
            final File outFile = new File(file, "log.gz");

            try (final InputStream in = new FileInputStream(log); final OutputStream out = new FileOutputStream(outFile))
            {
                CommonUtils.copy(in, out);
            }
        }
        catch (IOException e2)
        {
            Log.e("Belrebex", null, e2);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e)
    {
        // Saving before delegating writes the log before the default handler acts; with no default
        // handler the method simply returns.
        saveLogToExternalStorage(e);

        if (defaultHandler != null)
            defaultHandler.uncaughtException(thread, e);
    }
}
