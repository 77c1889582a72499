/*
 * Lazily created singleton listing guitar skins of two kinds. Built-in skins come from three
 * resource arrays matched by index (names, display names and preview images); external skins are
 * the folders or .zip files found under <external storage>/<baseAppId>/guitar. Methods that take a
 * skin path tell the two apart with GuitarSkin.isExternalPath: external skins take their name and
 * preview from config.cfg or their own files, and built-in ones from the arrays. refresh repeats
 * the storage scan.
 */
package fr.belrebex.jimi.lib;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import fr.belrebex.lib.AndroidUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class GuitarSkinRegistry {

    private static GuitarSkinRegistry instance;

    private List skinPaths = new ArrayList();

    private String[] names;
    private String[] displayNames;
    private TypedArray drawables;

    /**
     * Not synchronized; the first caller's context supplies the resources.
     */
    public static GuitarSkinRegistry getInstance(Context context) {
        if (instance == null) {
            instance = new GuitarSkinRegistry(context);
        }

        return instance;
    }

    private GuitarSkinRegistry(Context context) {
        Resources resources = context.getResources();
        names = resources.getStringArray(ArrayIds.skinNames);
        displayNames = resources.getStringArray(ArrayIds.skinDisplayNames);
        drawables = resources.obtainTypedArray(ArrayIds.skinImages);
        rescan();
    }

    private Drawable loadDrawable(String name) {
        int i = Arrays.asList(names).indexOf(name);
        if (i < 0) {
            return null;
        }

        return drawables.getDrawable(i);
    }

    /**
     * The list is cleared first, so it ends up empty when storage is not mounted, the folder is
     * missing or the listing fails.
     */
    private void rescan() {
        skinPaths.clear();

        String state = Environment.getExternalStorageState();
        if (!(Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))) {
            return;
        }

        File dir = new File(Environment.getExternalStorageDirectory(), BaseApplication.baseAppId + "/guitar");
        if (!(dir.exists() && dir.isDirectory())) {
            return;
        }

        String[] entries = dir.list();
        if (entries == null) {
            return;
        }

        for (String name : entries) {
            File file = new File(dir, name);
            // Lowercasing with Locale.US keeps the suffix test independent of the device language,
            // so "SKIN.ZIP" also counts.
            if (file.isDirectory() || name.toLowerCase(Locale.US).endsWith(".zip")) {
                skinPaths.add(file.getAbsolutePath());
            }
        }
    }

    public int getCount() {
        return skinPaths.size();
    }

    public String getPath(int index) {
        return (String) skinPaths.get(index);
    }

    /**
     * For an external skin the "name" key of config.cfg wins, otherwise the last path segment is
     * used, e.g. "MySkin" for ".../guitar/MySkin". A built-in name that is not in the array gives
     * null.
     */
    public String getDisplayName(String path) {
        if (GuitarSkin.isExternalPath(path)) {
            String displayName = GuitarSkin.readConfigProperty(path, "name");
            if (displayName != null) {
                return displayName;
            } else {
                return path.substring(path.lastIndexOf('/') + 1);
            }
        } else {
            int i = Arrays.asList(names).indexOf(path);
            if (i < 0) {
                return null;
            }

            return displayNames[i];
        }
    }

    public int getNameCount() {
        return names.length;
    }

    public String getName(int index) {
        return names[index];
    }

    public Drawable loadPreview(Activity activity, String path) {
        if (GuitarSkin.isExternalPath(path)) {
            // An "image" key names a built-in skin whose preview is reused.
            String image = GuitarSkin.readConfigProperty(path, "image");
            if (image != null) {
                return loadDrawable(image);
            }

            String smallImage = path + "/image/small.png";
            if (!new File(smallImage).exists()) {
                return null;
            }

            Rect rect = new Rect();
            AndroidUtils.getVisibleFrameBelowActionBar(activity, rect);

            // Decodes to half the shorter side of the visible frame, e.g. 540 for a 1080x1920
            // frame.
            int size = Math.min(rect.width(), rect.height()) / 2;

            Bitmap bitmap = AndroidUtils.decodeSampledBitmapFromFile(smallImage, size, size);

            return new BitmapDrawable(activity.getResources(), bitmap);
        } else {
            return loadDrawable(path);
        }
    }

    public void refresh() {
        rescan();
    }
}
