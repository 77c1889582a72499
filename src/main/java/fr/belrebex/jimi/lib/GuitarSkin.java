/*
 * Singleton holding the current guitar skin: a background image plus note samples, taken from the
 * asset folder guitar/<name> or, for an absolute path, from an external folder. reload reads the
 * skin preference and, when it has changed, frees the old bitmap and SoundPool and builds a new
 * instance; the static initializer does this on first use. Samples go into a SoundPool sorted by
 * note, and playNote picks the nearest one and pitch-shifts it for each string. getBitmap decodes
 * and caches the image region for the small or large layout, and getBounds and getSize call it
 * lazily.
 */
package fr.belrebex.jimi.lib;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.SoundPool;
import android.widget.Toast;

import app.main.CommonUtils;

import fr.belrebex.lib.AndroidUtils;
import fr.belrebex.lib.CrashReporter;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class GuitarSkin {

    private interface NamedSound {
        public String getName();
    }

    /**
     * Walks the entries of an asset folder; a listing failure is rethrown unchecked and aborts
     * building the skin.
     */
    private static class AssetSoundIterator implements Iterator {

        public NamedSound next() {
            // Each returned item captures the position at creation, so its name stays fixed after
            // the iterator moves on.
            NamedSound ret = new NamedSound() {
                private int index = position;

                @Override
                public String getName() {
                    return folder + "/" + names[index];
                }
            };

            position++;
            return ret;
        }

        public boolean hasNext() {
            return position < names.length;
        }

        private AssetSoundIterator(Context context, String folder) {
            this.context = context;
            this.folder = folder;
            try {
                this.names = context.getAssets().list(folder);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        private Context context;
        private String folder;
        private String[] names;
        private int position = 0;

        public void remove() {
        }
    }

    private static class DirectorySoundIterator implements Iterator {

        public NamedSound next() {
            NamedSound ret = new NamedSound() {
                private int index = position;

                @Override
                public String getName() {
                    return folder + "/" + names[index];
                }
            };

            position++;
            return ret;
        }

        public boolean hasNext() {
            // File.list gives null for a missing or unreadable folder, which is treated as empty
            // and leaves the skin without samples.
            return names == null ? false : position < names.length;
        }

        private DirectorySoundIterator(String folder) {
            this.folder = folder;
            this.names = new File(folder).list();
        }

        private String folder;
        private String[] names;
        private int position = 0;

        public void remove() {
        }
    }

    /**
     * Semitone offset added to every note in playNote, shared by all instances.
     */
    public static int transpose;

    private Bitmap bitmap;

    private Point size = new Point();
    private Rect bounds = new Rect();
    private String basePath;

    private static GuitarSkin instance;

    private byte[] noteKeys = CommonUtils.cloneBytes(ChordFingering.standardTuning);
    private SoundPool soundPool;
    /**
     * Last stream started on each string; 0 means none, and stopSound and playNote then skip the
     * stop.
     */
    private int[] streamIds;
    /**
     * soundIds and notes are parallel arrays ordered by ascending note number.
     */
    private int[] soundIds;
    private int[] notes;
    /**
     * Layout mode that the cached bitmap and bounds were computed for.
     */
    private boolean largeMode;

    static {
        reload();
    }

    public static synchronized GuitarSkin getInstance() {
        return instance;
    }

    private static String stripPathAndExtension(String path) {
        // For "guitar/steel/sound/40.ogg" this gives "40"; when the last dot comes before the last
        // slash, as in "a.b/40", everything after the slash is kept.
        int st = path.lastIndexOf('/') + 1;
        int e = path.lastIndexOf('.');
        return path.substring(st, e == -1 || e < st ? path.length() : e);
    }

    /**
     * Fits the image into the area while keeping its aspect ratio, and shrinks the region as scale
     * grows, anchored at the right edge and at two thirds of the height. Example: width 300,
     * height 200, image 600x300: ratio 0.5 is below 200/300, so xAdjust is 200, yAdjust is 100,
     * height becomes 150 and the origin is 133. Scale 0 gives s 150 and bounds (0,33)-(300,183);
     * scale 1 gives s 100 and bounds (100,66)-(300,166).
     */
    private static void computeLayoutRect(int width, int height, int imageWidth, int imageHeight, float scale,
                                          boolean wideFactor, Rect bounds) {
        float imageRatio = (float) imageHeight / imageWidth;
        int xAdjust;
        int yAdjust;
        int verticalOrigin = 2 * height / 3;
        int horizontalOrigin = width;

        if (imageRatio < (float) height / width) {
            xAdjust = (int) (0.5 * height / imageRatio);
            yAdjust = height / 2;
            height = (int) (width * imageRatio);
        } else {
            xAdjust = width / 2;
            yAdjust = (int) (0.5 * width * imageRatio);
        }

        float shrink = 1 - scale;
        float s = yAdjust + (height - yAdjust) * shrink;
        bounds.top = (int) (verticalOrigin - (float) 2 / 3 * s);
        bounds.bottom = (int) (verticalOrigin + s * ((float) 1 / 3));
        int span = horizontalOrigin - xAdjust;
        bounds.left = span - (int) (shrink * span);
        bounds.right = horizontalOrigin;
    }

    /**
     * Maps the view size preference linearly from the viewSizeMin..viewSizeMax range onto 0..1 and
     * clamps it; with 50..150, a value of 100 gives 0.5 and a value of 200 gives 1.
     */
    private float computeSizeRatio(Resources resources) {
        float smallSize = resources.getInteger(R.integer.viewSizeMin);
        float largeSize = resources.getInteger(R.integer.viewSizeMax);

        float ret = (PreferenceStore.getInt(StringIds.viewSizeKey) - smallSize) / (largeSize - smallSize);
        if (ret < 0) {
            return 0;
        }

        if (ret > 1) {
            return 1;
        }

        return ret;
    }

    private GuitarSkin(String basePath) {
        Context context = BaseApplication.getContext();

        basePath = resolveSkinName(context, basePath);
        this.basePath = basePath;

        // An external skin can name a built-in skin under the "sound" key of its config.cfg to
        // reuse that skin's samples; otherwise it needs its own sound folder.
        if (isExternalPath(basePath)) {
            String sound = readConfigProperty(basePath, "sound");
            if (sound != null) {
                loadSounds(context, new AssetSoundIterator(context, "guitar/" + sound + "/sound"));
            } else {
                loadSounds(context, new DirectorySoundIterator(basePath + "/sound"));
            }

        } else {
            loadSounds(context, new AssetSoundIterator(context, "guitar/" + basePath + "/sound"));
        }
    }

    /**
     * Reads basePath/config.cfg in Properties format; a missing file gives null, and a read
     * failure is rethrown unchecked.
     */
    public static String readConfigProperty(String basePath, String name) {
        File file = new File(basePath + "/config.cfg");
        if (!file.exists()) {
            return null;
        }

        Properties props = new Properties();
        try (BufferedReader reader = new BufferedReader(new FileReader(file), 1024)) {
            props.load(reader);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        return props.getProperty(name);
    }

    /**
     * getBitmap hands this source to both readImageSize and decodeRegionBitmap, so openStream() builds a
     * new stream on every call. It returns null when an external skin has no "image" key and no
     * image/large.png.
     */
    private AndroidUtils.StreamSource createImageStreamSource(final Activity activity) {
        return new AndroidUtils.StreamSource() {
            @Override
            public InputStream openStream() {
                try {
                    if (isExternalPath(basePath)) {
                        String imageFile = readConfigProperty(basePath, "image");
                        if (imageFile != null) {
                            return activity.getAssets().open("guitar/" + imageFile + "/image/large.png");
                        }

                        File file = new File(basePath + "/image/large.png");
                        if (!file.exists()) {
                            return null;
                        }

                        return new BufferedInputStream(new FileInputStream(file), 2048);
                    } else {
                        return activity.getAssets().open("guitar/" + basePath + "/image/large.png");
                    }

                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        };
    }

    /**
     * Asset skin names are relative, so a leading slash marks a folder on the file system.
     */
    public static boolean isExternalPath(String basePath) {
        return basePath.startsWith("/");
    }

    /**
     * The pool allows as many simultaneous streams as there are strings. If opening an asset
     * fails, the error is logged and soundIds and notes stay unset, which playNote treats as
     * having no samples.
     */
    private void loadSounds(Context context, Iterator iterator) {
        streamIds = new int[noteKeys.length];

        soundPool = new SoundPool(noteKeys.length, AudioManager.STREAM_MUSIC, 0);

        List sounds = new ArrayList();
        List notes = new ArrayList();

        try {
            int count = 0;
            while (iterator.hasNext()) {
                NamedSound named = (NamedSound) iterator.next();
                Integer note;
                // only files named after a note number are samples
                try {
                    note = Integer.valueOf(stripPathAndExtension(named.getName()));
                    note.intValue();
                } catch (NumberFormatException e) {
                    continue;
                }
                count++;
                int soundId;
                // Names from DirectorySoundIterator are absolute file paths; asset names are
                // loaded through a file descriptor, which is closed right after load.
                if (named.getName().startsWith("/")) {
                    soundId = soundPool.load(named.getName(), 1);
                } else {
                    AssetFileDescriptor descriptor = context.getAssets().openFd(named.getName());
                    soundId = soundPool.load(descriptor, 1);
                    descriptor.close();
                }

                // playNote's binary search needs notes in ascending order, so each sample goes
                // in at its note's place, whatever the listing's order.
                int at = 0;
                // Stops at the first equal note, so a duplicate note number goes in front of the
                // existing one and both are kept.
                while (at < notes.size() && (Integer) notes.get(at) < note)
                    at++;
                sounds.add(at, soundId);
                notes.add(at, note);
            }

            soundIds = new int[count];
            this.notes = new int[count];
            for (int i = 0; i < soundIds.length; i++) {
                soundIds[i] = (Integer) sounds.get(i);
                this.notes[i] = (Integer) notes.get(i);
            }

        } catch (IOException e) {
            CrashReporter.logException(e);
        }
    }

    /**
     * Nothing happens when the preference still names the current skin. Otherwise the old bitmap
     * and SoundPool are freed before the new skin loads its own.
     */
    public synchronized static void reload() {
        String newPath = PreferenceStore.getString(StringIds.prefSkinName);
        if (instance != null && instance.basePath.equals(newPath)) {
            return;
        }

        if (instance != null) {
            if (instance.bitmap != null) {
                instance.bitmap.recycle();
            }
            if (instance.soundPool != null) {
                instance.soundPool.release();
            }
            instance = null;
        }

        instance = new GuitarSkin(newPath);
    }

    /**
     * Falls back to "guitar_steel" when an external folder is missing or an asset name is not
     * among the entries of guitar; if that listing fails, the name is kept as given.
     */
    private String resolveSkinName(Context context, String skin) {
        if (isExternalPath(skin)) {
            if (!new File(skin).isDirectory()) {
                return "guitar_steel";
            }
        } else {
            List names;
            try {
                names = Arrays.asList(context.getAssets().list("guitar"));
            } catch (IOException e) {
                CrashReporter.logException(e);
                return skin;
            }

            if (!names.contains(skin)) {
                return "guitar_steel";
            }
        }

        return skin;
    }

    /**
     * Returns the cached bitmap unless the mode has changed. The image size is read first through
     * its own stream; a zero size means there is no image, and null is returned. Running out of
     * memory is shown in a toast and logged, and the result is then null.
     */
    public synchronized Bitmap getBitmap(Activity activity, boolean large) {
        if (bitmap != null && large == largeMode) {
            return bitmap;
        }

        if (bitmap != null) {
            bitmap = null;
        }

        this.largeMode = large;

        Rect frame = new Rect();
        AndroidUtils.getVisibleFrameBelowActionBar(activity, frame);

        AndroidUtils.StreamSource streamSource = createImageStreamSource(activity);

        AndroidUtils.readImageSize(streamSource, size);
        if (size.x == 0 || size.y == 0) {
            return null;
        }

        if (large) {
            float scaleFactor = computeSizeRatio(activity.getResources());
            computeLayoutRect(size.x, size.y, frame.width(), frame.height(), scaleFactor, true, bounds);
        } else {
            bounds.right = size.x;
            bounds.bottom = size.y;
            // The small layout uses the lower right corner: for a 900x600 image the region is
            // (600,300)-(900,600).
            bounds.left = (2 * size.x) / 3;
            bounds.top = size.y / 2;
        }

        try {
            bitmap = AndroidUtils.decodeRegionBitmap(streamSource, frame.width(), frame.height(), bounds);
        } catch (OutOfMemoryError e) {
            Toast.makeText(activity, e.getClass().getSimpleName(), Toast.LENGTH_LONG).show();
            CrashReporter.logException(e);
        }

        return bitmap;
    }

    public Rect getBounds(Activity activity, boolean large) {
        // An empty rectangle means no layout has been computed yet, as after release.
        if (bounds.isEmpty() || large != largeMode) {
            getBitmap(activity, large);
        }

        return bounds;
    }

    public Point getSize(Activity activity, boolean large) {
        // A zero size means the image was never read or has been released.
        if ((size.x != 0 || size.y != 0) && large == largeMode) {
            return size;
        }

        getBitmap(activity, large);
        return size;
    }

    /**
     * Returns the internal array, so changes made by the caller alter the notes that playNote
     * uses.
     */
    public byte[] getNoteTable() {
        return noteKeys;
    }

    public void stopAll() {
        for (int i = 0; i < noteKeys.length; i++) {
            stopSound(i);
        }
    }

    public void stopSound(int stringIndex) {
        int stream = streamIds[stringIndex];
        if (stream != 0) {
            soundPool.stop(stream);
        }
    }

    public void playNote(int stringIndex, int adjust) {
        int oldStream = streamIds[stringIndex];
        if (oldStream != 0) {
            soundPool.stop(oldStream);
        }

        if (this.notes == null || this.notes.length == 0) {
            return;
        }

        // Open-string note plus global transposition plus fret offset, cast to a byte.
        byte targetNote = (byte) (noteKeys[stringIndex] + transpose + adjust);

        // pick the nearest sampled note, then shift its rate by the semitone difference
        int i = Arrays.binarySearch(this.notes, targetNote);
        // On a miss, binarySearch returns -(insertion point)-1, so -i-2 is the sample just below,
        // clamped to 0 below the lowest sample. Example with notes {40,45,50} and target 47: the
        // result is -3 and i becomes 1 (45). 50 is not closer, so the rate is 2^(2/12), about
        // 1.12.
        if (i < 0) {
            i = Math.max(0, -i - 2);
        }
        if (i < this.notes.length - 1) {
            if (this.notes[i + 1] - targetNote < targetNote - this.notes[i]) {
                i++;
            }
        }

        // SoundPool limits the rate to 0.5..2.0, so a shift beyond one octave is not reproduced.
        float rate = (float) Math.pow(2, (targetNote - this.notes[i]) / 12f);
        int stream = soundPool.play(soundIds[i], 1, 1, 1, 0, rate);
        streamIds[stringIndex] = stream;
    }

    /**
     * Frees only the image state; samples stay loaded. Clearing size and bounds makes the next
     * getBitmap, getBounds or getSize decode again.
     */
    public void release() {
        if (bitmap != null) {
            bitmap.recycle();
        }
        bitmap = null;
        size.set(0, 0);
        bounds.setEmpty();
    }
}
