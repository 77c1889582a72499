/*
 * Static helpers for arrays, streams, strings, hashing and XOR encoding. Most methods stand alone;
 * expandTabs uses repeatChar, and xorBase64String uses xorInPlace. The shared state is a lazily
 * created MessageDigest reused by hashHex and a Random seeded from System.nanoTime used by
 * randomId. The XOR helpers cycle a key over the input, so applying the same key twice restores
 * the data.
 */
package app.main;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.security.MessageDigest;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class CommonUtils {
    private static MessageDigest digest;
    private static final Random random = new Random(System.nanoTime());

    /**
     * Stops at the first null slot; when the array has none it is left unchanged and o is dropped.
     */
    public static void fillFirstNull(Object[] arr, Object o) {
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] == null) {
                arr[i] = o;
                return;
            }
        }
    }

    // live list view over an array of any component type
    public static List arrayAsList(final Object array) {
        if (array == null) {
            return null;
        }
        return new AbstractList() {
            @Override
            public Object get(int index) {
                return Array.get(array, index);
            }

            @Override
            public int size() {
                return Array.getLength(array);
            }

            // Writes through to the backing array and returns the previous element, as List.set
            // requires; the size is fixed because add and remove keep AbstractList's unsupported
            // defaults.
            @Override
            public Object set(int index, Object element) {
                Object result = Array.get(array, index);
                Array.set(array, index, element);
                return result;
            }
        };
    }

    /**
     * Reads in 1024-byte chunks until read returns -1; neither stream is closed or flushed here.
     */
    public static void copy(InputStream input, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        while (true) {
            int read = input.read(buffer);
            if (read != -1) {
                out.write(buffer, 0, read);
            } else {
                return;
            }
        }
    }

    public static byte[] cloneBytes(byte[] array) {
        if (array == null) {
            return null;
        }
        byte[] result = new byte[array.length];
        for (int i = 0; i < array.length; i++) {
            result[i] = array[i];
        }
        return result;
    }

    /**
     * Reference-equal values, including two nulls, compare true before equals is tried; a null a
     * with a non-null b gives false.
     */
    public static boolean equalsSafe(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }

    /**
     * A count of 0 gives the empty string; a negative count makes the array allocation throw
     * NegativeArraySizeException.
     */
    public static String repeatChar(int count, char c) {
        if (count == 0) {
            return "";
        }
        char[] arr = new char[count];
        Arrays.fill(arr, c);
        return new String(arr);
    }

    public static boolean isPrintableAscii(byte[] array, int from, int to) {
        for (int i = from; i < to; i++) {
            // The byte-to-char cast sign-extends, so bytes 0x80 and above become chars at or above
            // 0xFF80 and pass; only control codes below space, other than tab, newline and
            // carriage return, fail.
            char c = (char) array[i];
            if (c < ' ' && c != '\t' && c != '\n' && c != '\r') {
                return false;
            }
        }
        return true;
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * MD5 of the UTF-8 bytes as lowercase hex, two digits per byte, giving 32 characters; digest()
     * resets the shared instance for the next call. Any exception is rethrown as RuntimeException.
     */
    public static String hashHex(String s) {
        try {
            if (digest == null) {
                digest = MessageDigest.getInstance("MD5");
            }
            digest.update(s.getBytes("UTF-8"));
            byte[] result = digest.digest();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < result.length; i++) {
                sb.append(String.format("%02x", result[i] & 255));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * For positive y the result lies in [0, y), unlike %; e.g. floorMod(-7, 3) computes -7 % 3 =
     * -1, then -1 + 3 = 2.
     */
    public static int floorMod(int x, int y) {
        int mod = x % y;
        return mod < 0 ? mod + y : mod;
    }

    /**
     * Shifts the elements between the two indices by one to close the old slot and open the new
     * one; e.g. moving index 1 to 3 in [a, b, c, d, e] copies c and d left, then stores b, giving
     * [a, c, d, b, e].
     */
    public static void moveElement(Object[] array, int fromIndex, int toIndex) {
        if (fromIndex < 0 || fromIndex >= array.length) {
            throw new ArrayIndexOutOfBoundsException(fromIndex);
        }
        if (toIndex < 0 || toIndex >= array.length) {
            throw new ArrayIndexOutOfBoundsException(toIndex);
        }
        if (fromIndex == toIndex) {
            return;
        }
        Object element = array[fromIndex];
        if (fromIndex < toIndex) {
            System.arraycopy(array, fromIndex + 1, array, fromIndex, toIndex - fromIndex);
        } else {
            System.arraycopy(array, toIndex, array, toIndex + 1, fromIndex - toIndex);
        }
        array[toIndex] = element;
    }

    public static String randomId() {
        // Base-36 text of the absolute value of the next long from the shared Random.
        return Long.toString(Math.abs(random.nextLong()), 36);
    }

    /**
     * Replaces each ${name}, where name is word characters, with its map value; names missing from
     * the map are removed, not kept, e.g. "a ${x} b ${y}" with x=1 gives "a 1 b ". Values are cast
     * to String.
     */
    public static String replacePlaceholders(String input, Map replacements) {
        Pattern p = Pattern.compile("\\$\\{(\\w+)\\}");
        Matcher m = p.matcher(input);
        StringBuffer sb = new StringBuffer();
        int lastEnd = 0;
        while (m.find()) {
            String replacement = (String) replacements.get(m.group(1));
            sb.append(input.substring(lastEnd, m.start()));
            if (replacement != null) {
                sb.append(replacement);
            }
            lastEnd = m.end();
        }
        sb.append(input.substring(lastEnd));
        return sb.toString();
    }

    /**
     * Swaps / and | for the look-alike characters U+2215 and U+2502, so the result contains no
     * slash path separator.
     */
    public static String toSafeFileName(String name) {
        if (name == null) {
            return null;
        }
        return name.replace('/', '\u2215').replace('|', '\u2502');
    }

    public static String expandTabs(String s, int tabSize) {
        if (s == null) {
            return null;
        }
        if (s.indexOf('\t') == -1) {
            return s;
        }
        StringBuilder sb = new StringBuilder();
        int lastend = 0;
        while (true) {
            int nextTab = s.indexOf("\t", lastend);
            if (nextTab == -1) {
                return sb.append(s.subSequence(lastend, s.length())).toString();
            }
            sb.append(s.substring(lastend, nextTab));
            // Pads to the next multiple of tabSize measured on the output so far, e.g. with
            // tabSize 4, "ab\tc" gets 4 - 2 = 2 spaces before c; a tab already on a stop gets a
            // full tabSize. Columns count from the start of the whole string, not from the last
            // newline.
            sb.append(repeatChar(tabSize - (sb.length() % tabSize), ' '));
            lastend = nextTab + 1;
        }
    }

    /**
     * Defaults to UTF-8 when no charset is given and reads to the end of the stream; the stream is
     * not closed here.
     */
    public static String readText(InputStream inputStream, String charsetName) throws IOException {
        if (charsetName == null) {
            charsetName = "utf-8";
        }
        Reader reader = new BufferedReader(new InputStreamReader(inputStream, charsetName), 1024);
        Writer writer = new StringWriter();
        char[] buffer = new char[1024];
        while (true) {
            int n = reader.read(buffer);
            if (n == -1) {
                return writer.toString();
            }
            writer.write(buffer, 0, n);
        }
    }

    /**
     * Trims characters that Character.isSpaceChar accepts, which are the Unicode space, line and
     * paragraph separators, but not tab or newline.
     */
    public static String trimSpaces(String s) {
        if (s == null) {
            return null;
        }
        int i = 0;
        while (i < s.length() && Character.isSpaceChar(s.charAt(i))) {
            i++;
        }
        int j = s.length();
        while (j > i && Character.isSpaceChar(s.charAt(j - 1))) {
            j--;
        }
        return s.substring(i, j);
    }

    /**
     * Only the single-byte write is overridden, and FilterOutputStream routes its array writes
     * through it, so each byte is XORed with the key byte at position modulo the key length. The
     * key bytes come from getBytes in the platform default charset.
     */
    public static OutputStream xorEncryptStream(OutputStream out, final String key) {
        return new FilterOutputStream(out) {
            private byte[] keyBytes;
            private long position = 0;

            {
                this.keyBytes = key.getBytes();
            }

            @Override
            public void write(int b) throws IOException {
                this.out.write(b ^ this.keyBytes[(int) (this.position++ % this.keyBytes.length)]);
            }
        };
    }

    /**
     * Cycles through the key characters; e.g. a 5-character input with a 2-character key uses key
     * indices 0, 1, 0, 1, 0.
     */
    public static String xorString(String input, String key) {
        char[] inputChars = input.toCharArray();
        char[] keyChars = key.toCharArray();
        char[] output = new char[inputChars.length];
        int keyIndex = 0;
        for (int i = 0; i < inputChars.length; i++) {
            output[i] = (char) (inputChars[i] ^ keyChars[keyIndex]);
            keyIndex++;
            if (keyIndex == keyChars.length) {
                keyIndex = 0;
            }
        }
        return new String(output);
    }

    /**
     * Modifies stream in place with the same cycling as xorString, on bytes rather than chars.
     */
    public static void xorInPlace(byte[] stream, byte[] key) {
        int keyIndex = 0;
        for (int i = 0; i < stream.length; i++) {
            stream[i] = (byte) (stream[i] ^ key[keyIndex]);
            keyIndex++;
            if (keyIndex == key.length) {
                keyIndex = 0;
            }
        }
    }

    public static String xorBase64String(String data, byte[] key) {
        byte[] bytes = Base64.decode(data, Base64.DEFAULT);
        xorInPlace(bytes, key);
        // Base64.DEFAULT output is line-wrapped, so the returned string can contain newlines every
        // 76 characters and ends with one.
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }
}
