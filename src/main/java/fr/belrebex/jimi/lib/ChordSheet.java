/*
 * Loads a chord sheet from a web, asset or content URI and flattens it into one spannable text in
 * which each chord is a ChordSymbol span covering the lyric segment it belongs to. load opens the
 * stream; parseStream sniffs the first bytes and either pulls preformatted text out of HTML with a
 * SAX parser or reads the stream as UTF-8; parseText then classifies each line with classifyLine
 * and merges chord lines into the lyric line below them. The spans, sorted by position, are cached
 * in chordSpans for the index-based getters, and write serialises the text back with each chord in
 * square brackets.
 */
package fr.belrebex.jimi.lib;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import app.main.CommonUtils;
import fr.belrebex.lib.AndroidUtils;
import fr.belrebex.lib.CrashReporter;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.PushbackInputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class ChordSheet {

	/**
	 * Reused across parses: parseText clears it first, so a sheet holds only its latest load.
	 */
	private SpannableStringBuilder text;
	/**
	 * Snapshot taken at the end of parseText; it stays null until a parse completes, and
	 * getChordCount then reports 0.
	 */
	private ChordSymbol[] chordSpans;
	private String source;

	/**
	 * Tabs are expanded to 8-column stops before classification, so chord columns keep lining up
	 * with the lyric columns under them.
	 */
	private static final int TAB_SIZE = 8;

	private enum LineType { LINE_CHORDS, LINE_LYRICS, LINE_CHORDS_LYRICS, LINE_OTHER };

	public ChordSheet(String source) {
		text = new SpannableStringBuilder();
		this.source = CommonUtils.toSafeFileName(source);
	}

	/**
	 * Joins consecutive pieces with a single space unless the text is empty or already ends in a
	 * space or newline; this is why separate source lines run together into one paragraph.
	 */
	private static void appendSpaceIfNeeded(Editable text) {
		if (text.length() != 0) {
			char c = text.charAt(text.length() - 1);
			if (c != ' ' && c != '\n')
				text.append(" ");
		}
	}

	/**
	 * Returns everything after "charset=", so "text/html; charset=ISO-8859-1" gives "ISO-8859-1";
	 * a missing header or missing parameter gives null.
	 */
	private static String extractCharset(String contentTypeLine) {
		if (contentTypeLine == null) return null;
		int charsetStart = contentTypeLine.indexOf("charset=");
		return (charsetStart == -1? null: contentTypeLine.substring(charsetStart + 8));
	}

	/**
	 * Collects character data only inside pre elements, turning a br inside pre into a newline,
	 * and records the charset from a meta http-equiv content-type tag.
	 */
	private static class PreHandler extends DefaultHandler {
	
		private boolean inPre = false;
		private StringBuilder text = new StringBuilder();
		private String charset;
	
		@Override
		public void characters(char ch[], int start, int length) {
			if (inPre) text.append(ch, start, length);
		}
	
		@Override
		public void endElement(String namespaceUri, String localName, String qualifiedName) {
			if (localName.equalsIgnoreCase("pre")) inPre = false;
			if (localName.equalsIgnoreCase("br") && inPre) text.append('\n');
		}
	
		@Override
		public void startElement(String namespaceUri, String localName, String qualifiedName, Attributes atts) {
			if (localName.equalsIgnoreCase("pre"))
				inPre = true;
			else if (localName.equalsIgnoreCase("meta") && "content-type".equalsIgnoreCase(atts.getValue("http-equiv")))
				charset = extractCharset(atts.getValue("content"));
		}

	}

	/**
	 * Prefers the app's folder on external storage whenever it is mounted, even read-only, and
	 * creates it if needed; otherwise it falls back to the private internal "songs" directory.
	 */
	static File getSongsDir(boolean external) {
		if (external) {
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
				File dir = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + BaseApplication.getContext().getPackageName() + "/files/songs");
				if (!dir.isDirectory()) dir.mkdirs();
				return dir;
			}
		}

		return BaseApplication.getContext().getDir("songs", Context.MODE_PRIVATE);
	}

	/**
	 * A match counts only when bounded by start, space or '|' on the left, and by end, space, '('
	 * or '|' on the right.
	 */
	private static boolean isStandaloneToken(CharSequence charSequence, int tokenStart, int tokenEnd) {
		// The start and end of the sequence count as spaces, so a token at either edge passes on
		// that side; in "xAm", "Am" fails because 'x' precedes it.
		char c1 = (tokenStart == 0? ' ': charSequence.charAt(tokenStart - 1));
		char c2 = (tokenEnd == charSequence.length()? ' ': charSequence.charAt(tokenEnd));
		return (Character.isSpaceChar(c1) || c1 == '|') && (Character.isSpaceChar(c2) || c2 == '(' || c2 == '|');
	}

	/**
	 * True for a non-empty token placed directly inside matching () or [], e.g. "G" in "[G]";
	 * mixed pairs such as "(G]" fail.
	 */
	private static boolean isBracketed(CharSequence charSequence, int tokenStart, int tokenEnd) {
		return
			tokenStart < tokenEnd &&
			(
				tokenStart > 0 && charSequence.charAt(tokenStart - 1) == '(' &&
				tokenEnd < charSequence.length() && charSequence.charAt(tokenEnd) == ')' ||
				tokenStart > 0 && charSequence.charAt(tokenStart - 1) == '[' &&
				tokenEnd < charSequence.length() && charSequence.charAt(tokenEnd) == ']'
			);
	}

	/**
	 * Only the first 1024 bytes are peeked, and they are pushed back so the real reader still sees
	 * the whole stream.
	 */
	private void parseStream(InputStream is, String contentTypeLine) throws IOException, SAXException {

		byte[] buffer = new byte[1024];
		PushbackInputStream input = new PushbackInputStream(is, 1024);
		int n = input.read(buffer);
		// An empty stream returns at once, leaving text and chordSpans as they were.
		if (n == -1) return;

		input.unread(buffer, 0, n);
		// If the sniffed bytes fail CommonUtils.isPrintableAscii, nothing is parsed and the sheet
		// keeps its previous contents.
		if (!CommonUtils.isPrintableAscii(buffer, 0, n)) return;

		String sniff = new String(buffer, 0, n);

		// Only a content type starting with "text/html" takes this branch, so asset and content
		// loads, which pass null, always go the plain-text way.
		if (contentTypeLine != null && contentTypeLine.startsWith("text/html")) {
			XMLReader xr = XMLReaderFactory.createXMLReader("org.ccil.cowan.tagsoup.Parser");
			PreHandler preHandler = new PreHandler();
			xr.setContentHandler(preHandler);
			String charset = extractCharset(contentTypeLine);
			// Without a header charset, a first pass over just the sniffed text looks for a meta
			// charset before the full parse.
			if (charset == null) {
				xr.parse(new InputSource(new StringReader(sniff)));
				charset = preHandler.charset;
				// The whole stream is parsed again, into a fresh handler.
				preHandler = new PreHandler();
				xr.setContentHandler(preHandler);
			}
			if (charset == null) {
				// Falls back to the platform default charset when neither the header nor a meta
				// tag named one.
				xr.parse(new InputSource(new InputStreamReader(input)));
			} else {
				xr.parse(new InputSource(new InputStreamReader(input, charset)));
			}
			parseText(preHandler.text.toString());
			return;
		}

		// Non-HTML input is always decoded as UTF-8.
		parseText(CommonUtils.readText(input, "UTF-8"));
	}

	/**
	 * chordLinePos holds the text offset where the pending chord line begins, or -1 when none is
	 * pending; the spans inside it are placeholders until a lyric line fills them.
	 */
	private synchronized void parseText(String s) throws IOException {

		BufferedReader br = new BufferedReader(new StringReader(s), 512);
		List<ChordSymbol> chords = new ArrayList<ChordSymbol>();
		List<Integer> chordOffsets = new ArrayList<Integer>();
		List<Integer> chordEnds = new ArrayList<Integer>();

		text.clear();

		LineType lastLineType = null;
		String line;
		int chordLinePos = -1;

		loop:
		while (true) {

			// The loop also runs for the end of input, where classifyLine returns null, so a
			// pending chord line is finished before the break below.
			line = CommonUtils.expandTabs(br.readLine(), TAB_SIZE);
			LineType lineType = classifyLine(line, chords, chordOffsets, chordEnds);

			if (lineType != LineType.LINE_LYRICS && lastLineType == LineType.LINE_CHORDS) {
				// a chord line not followed by lyrics: pad each of its chords with two spaces
				ChordSymbol spans[] = (ChordSymbol[]) AndroidUtils.getSortedSpans(text, chordLinePos, text.length(), ChordSymbol.class);
				for (int i = 0; i < spans.length; i++) {
					int chordStart = text.getSpanStart(spans[i]);
					int chordEnd = text.getSpanEnd(spans[i]);
					text.replace(chordStart, chordEnd, "  ");
				}
			}

			// The exit is tested only after the padding step above, so a chord line ending the
			// input is still padded.
			if (line == null)
				break loop;

			if (lineType == LineType.LINE_CHORDS) {

				appendSpaceIfNeeded(text);
				chordLinePos = text.length();

				// Each chord gets a run of spaces as wide as the gap to the next chord's column,
				// and the last gets one space. E.g. "C   G" gives C four spaces and G one, so
				// lyric columns can be mapped back later.
				for (int i = 0; i < chords.size(); i++) {
					int offset = chordOffsets.get(i);
					if (i == 0 && offset > 0)
						text.append(CommonUtils.repeatChar(offset, ' '));
					int len = (i == chords.size() - 1? 1: chordOffsets.get(i + 1) - offset);
					text.append(CommonUtils.repeatChar(len, ' '));
					text.setSpan(chords.get(i), text.length() - len, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}

				lastLineType = LineType.LINE_CHORDS;

			} else if (lineType == LineType.LINE_LYRICS) {

				appendSpaceIfNeeded(text);

				// Each placeholder is replaced by the lyric characters in the same columns, and
				// the last chord takes the rest of the line. E.g. "C   G" over "Hello world" gives
				// C over "Hell" and G over "o world"; a chord past the lyric's end gets "  ".
				if (lastLineType == LineType.LINE_CHORDS) {

					ChordSymbol spans[] = (ChordSymbol[]) AndroidUtils.getSortedSpans(text, chordLinePos, text.length(), ChordSymbol.class);
					for (int i = 0; i < spans.length; i++) {

						int chordStart = text.getSpanStart(spans[i]);
						int chordEnd = text.getSpanEnd(spans[i]);

						if (i == 0 && chordStart > chordLinePos) {
							// fill the space before the first chord with the lyrics under it
							int offset, len;
							offset = chordLinePos;
							len = chordStart - offset;
							text.replace(offset, chordStart, line.substring(0, Math.min(line.length(), len)));
							chordStart = text.getSpanStart(spans[i]);
							chordEnd = text.getSpanEnd(spans[i]);
							// The chord just before this chord line is extended over the new lyric
							// prefix only when its span ended exactly at chordLinePos, i.e. it
							// directly preceded the line.
							ChordSymbol spans2[] = (ChordSymbol[]) AndroidUtils.getSortedSpans(text, 0, text.length(), ChordSymbol.class);
							if (spans2.length > spans.length && text.getSpanEnd(spans2[spans2.length - spans.length - 1]) == chordLinePos)
								text.setSpan(spans2[spans2.length - spans.length - 1], text.getSpanStart(spans2[spans2.length - spans.length - 1]), chordStart, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						}

						String newSegment;
						if (i == spans.length - 1) {
							int offset = chordStart - chordLinePos;
							if (offset >= line.length()) {
								newSegment = "  ";
							} else {
								newSegment = line.substring(offset);
							}
						} else {
							int offset = chordStart - chordLinePos;
							if (offset >= line.length()) {
								newSegment = "  ";
							} else {
								newSegment = line.substring(offset, Math.min(chordEnd - chordLinePos, line.length()));
							}
						}

						text.replace(chordStart, chordEnd, newSegment);

					}

				} else if (line.trim().equals("") && text.length() > 0 && text.charAt(text.length() - 1) != '\n') {

					text.append("\n");

				} else {

					appendSpaceIfNeeded(text);
					text.append(line);

				}

				lastLineType = LineType.LINE_LYRICS;
				// A lyric line closes any pending chord line, so a later inline-chord line won't
				// stretch earlier chords.
				chordLinePos = -1;

			} else if (lineType == LineType.LINE_CHORDS_LYRICS) {

				appendSpaceIfNeeded(text);
				int chordLinePosNew = text.length();

				// Inline chords: text before the first chord is copied as is, then each chord
				// spans the text from its own end to the next chord's start. E.g. "[C]Hello
				// [G]world" gives C over "Hello " and G over "world"; whitespace-only segments
				// become "  ".
				text.append(line, 0, (int) chordOffsets.get(0));
				if (chordLinePos >= 0) {
					// stretch the last chord so far over the text before this line's first chord
					ChordSymbol spans[] = (ChordSymbol[]) AndroidUtils.getSortedSpans(text, 0, text.length(), ChordSymbol.class);
					ChordSymbol lastChord = spans[spans.length - 1];
					text.setSpan(lastChord, text.getSpanStart(lastChord), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}

				for (int i = 0; i < chords.size(); i++) {
					int end;
					if (i == chords.size() - 1)
						end = line.length();
					else
						end = chordOffsets.get(i + 1);
					String segment;
					if (line.substring(chordEnds.get(i), end).trim().length() > 0)
						segment = line.substring(chordEnds.get(i), end);
					else
						segment = "  ";

					text.append(segment);
					text.setSpan(chords.get(i), text.length() - segment.length(), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}

				lastLineType = LineType.LINE_CHORDS_LYRICS;
				// Remembered so that an inline-chord line directly after this one extends this
				// line's last chord.
				chordLinePos = chordLinePosNew;

			} else if (lineType == LineType.LINE_OTHER) {

				// Lines classed as other are dropped from the text and break chord continuity.
				lastLineType = LineType.LINE_OTHER;
				chordLinePos = -1;

			}

		}

		chordSpans = (ChordSymbol[]) AndroidUtils.getSortedSpans(text, 0, text.length(), ChordSymbol.class);

	}

	/**
	 * Fills three parallel lists: the chords and their start and end columns. For a bracketed
	 * chord the columns include the brackets, so those are cut out of the lyric.
	 */
	private static LineType classifyLine(String line, List<ChordSymbol> chords, List<Integer> chordOffsets, List<Integer> chordEnds) {

		if (line == null) return null;  // EOF

		chords.clear();
		chordOffsets.clear();
		chordEnds.clear();

		Matcher matcher = ChordSymbol.pattern.matcher(line);

		int bracketCount = 0;
		while (matcher.find()) {
			int start = matcher.start();
			int end = matcher.end();
			if (end == 0 || end <= start) {
				// empty match: report it and skip it
				CrashReporter.logException(
					new RuntimeException(line)
				);
				continue;
			}
			boolean bracketed = isBracketed(line, start, end);
			// An unbracketed match must stand alone as a token, or it is ignored.
			if (!bracketed && !isStandaloneToken(line, start, end)) continue;
			chords.add(new ChordSymbol(line.substring(start, end)));
			if (bracketed) {
				start--;
				end++;
				bracketCount++;
			}
			chordOffsets.add(start);
			chordEnds.add(end);
		}

		// One bracketed chord makes this an inline-chord line, and standalone unbracketed matches
		// are removed again. E.g. in "[C]Hello G" only C is kept.
		if (bracketCount > 0) {
			Iterator<ChordSymbol> chordsIt = chords.iterator();
			Iterator<Integer> chordOffsetsIt = chordOffsets.iterator();
			Iterator<Integer> chordEndsIt = chordEnds.iterator();
			while (chordsIt.hasNext()) {
				chordsIt.next();
				int chordOffset = chordOffsetsIt.next();
				int chordEnd = chordEndsIt.next();
				if (!isBracketed(line, chordOffset + 1, chordEnd - 1)) {
					chordsIt.remove();
					chordOffsetsIt.remove();
					chordEndsIt.remove();
				}
			}
			return LineType.LINE_CHORDS_LYRICS;
		}
	
		if (chords.size() > 0) {

			// if chords make up at least 50% of the non-space text, makes it a LINE_CHORDS
			int lyricsLen = 0, chordLen = 0;
			for (int i = 0; i < chordOffsets.size(); i++) {
				chordLen += (chordEnds.get(i) - chordOffsets.get(i));
				lyricsLen += CommonUtils.trimSpaces(
					line.substring(i == 0? 0: chordEnds.get(i - 1), chordOffsets.get(i))
				).length();
			}
			lyricsLen += line.substring(chordEnds.get(chordEnds.size() - 1)).trim().length();
			if ((float) chordLen / (chordLen + lyricsLen) >= 0.5)
				return LineType.LINE_CHORDS;

		}

		// Tested after chord detection, so a chord-heavy line containing "---" still counts as
		// chords.
		if (line.contains("---")) return LineType.LINE_OTHER;

		// Only lines longer than 8 characters are tested; e.g. "e|--3--2--|" has 1 letter and 9
		// other non-space characters, so it is discarded.
		if (line.length() > 8) {
			// if non-space symbol count > letter count, makes it a LINE_OTHER
			int symbolCount = 0, letterCount = 0;
			for (int i = 0; i < line.length(); i++) {
				char c = line.charAt(i);
				if (c != ' ') {
					if (Character.isLetter(c))
						letterCount++;
					else
						symbolCount++;
				}
			}
			if (letterCount < symbolCount) return LineType.LINE_OTHER;
		}

		// Every remaining line, including an empty one, counts as lyrics.
		return LineType.LINE_LYRICS;
	}

	/**
	 * Only the first newline is doubled: "a\nb\nc" is written as "a\n\nb\nc".
	 */
	private static void writeParagraph(String paragraph, PrintWriter pw) {
		int k = paragraph.indexOf('\n');
		if (k < 0) {
			pw.print(paragraph);
		} else {
			pw.print(paragraph.substring(0, k));
			pw.print("\n\n");
			pw.print(paragraph.substring(k + 1, paragraph.length()));
		}
	}

	/**
	 * Indexes the sorted snapshot; before any parse completes chordSpans is null and this throws.
	 */
	public ChordSymbol getChordSpan(int i) {
		return chordSpans[i];
	}

	public int getChordCount() {
		return (chordSpans == null? 0: chordSpans.length);
	}

	public int getChordEnd(int i) {
		return text.getSpanEnd(getChordSpan(i));
	}

	public int getChordStart(int i) {
		return text.getSpanStart(getChordSpan(i));
	}

	public CharSequence getText() {
		return text;
	}

	public String getSource() {
		return source;
	}

	/**
	 * True once two adjacent chords differ by equals: C, C, G gives true and C, C gives false;
	 * fewer than two chords give false.
	 */
	public boolean hasDistinctChords() {
		int chordCount = getChordCount();
		if (chordCount < 2)
			return false;
		ChordSymbol last = null;
		for (int i = 0; i < chordCount; i++) {
			ChordSymbol current = getChordSpan(i);
			if (last != null && !last.equals(current))
				return true;
			last = current;
		}
		return false;
	}

	/**
	 * SAX failures are wrapped as the cause of an IOException, and the stream is closed in every
	 * case, including failure.
	 */
	void load(final Uri uri) throws IOException {
		InputStream is = null;
		try {
			if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
				// Plain http is rewritten to https, so every web load uses TLS.
				URL url = new URL(uri.toString().replaceFirst("^http:", "https:"));
				URLConnection urlc = url.openConnection();
				urlc.setRequestProperty("User-Agent", "Mozilla/5.0");
				urlc.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
				is = urlc.getInputStream();
				parseStream(is, urlc.getContentType());
			} else if ("android_asset".equals(uri.getHost())) {
				is = BaseApplication.getContext().getAssets().open(uri.getPath().substring(1));
				parseStream(is, null);
			} else {
				ContentResolver resolver = BaseApplication.getContext().getContentResolver();
				is = resolver.openInputStream(uri);
				parseStream(is, null);
			}
		} catch (SAXException se) {
			IOException e = new IOException();
			e.initCause(se);
			throw e;
		} finally {
			if (is != null) is.close();
		}
	}

	/**
	 * Writes text between chords as is, then each chord as "[symbol]" followed by its segment,
	 * e.g. "[C]Hello [G]world", the same inline form that classifyLine reads back.
	 */
	public void write(OutputStream os) throws UnsupportedEncodingException {
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(os, "UTF-8"));
		int k = 0;
		int num = text.getSpans(0, text.length(), ChordSymbol.class).length;
		for (int i = 0; i < num; i++) {
			int chordStart = getChordStart(i);
			int chordEnd = getChordEnd(i);
			if (k < chordStart)
				writeParagraph(text.subSequence(k, chordStart).toString(), pw);
			pw.print('[');
			pw.print(getChordSpan(i).format(true));
			pw.print(']');
			CharSequence segment = text.subSequence(chordStart, chordEnd);
			// A "  " placeholder is left out, so chords without lyrics are written back to back.
			if (!segment.toString().equals("  "))
				pw.print(segment);
			k = chordEnd;
		}
		if (num > 0) {
			CharSequence segment = text.subSequence(getChordEnd(num - 1), text.length());
			writeParagraph(segment.toString(), pw);
		}
		// Flushed but not closed, so the caller still owns os and must close it.
		pw.flush();
	}

}
