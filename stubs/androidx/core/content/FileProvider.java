// Stand-in for androidx.core's FileProvider (not on the registries here): it only builds the
// content URI of a file, as content://<authority>/<path of the file>.
package androidx.core.content;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class FileProvider {
	public static Uri getUriForFile(Context context, String authority, File file) {
		// androidx's FileProvider maps the file through the paths configured for the authority and
		// throws IllegalArgumentException for a file outside them. This stub ignores the context
		// and appends the whole absolute path.
		return new Uri.Builder().scheme("content").authority(authority).path(file.getAbsolutePath()).build();
	}
}
