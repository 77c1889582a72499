/*
 * Draws a guitar neck and turns multi-touch into fretted notes and played strings. onDraw reads
 * the string-order preference, then paints the fingerboard, the pick-area background, the strings
 * with their note dots and labels, and the played-string highlights, in that order.
 * pickAreaPosition splits the neck axis: the fret area lies before it and the pick area after it.
 * The fingering array is shared state: it is drawn as dots, and touches in every mode except PICK
 * overwrite it in place. Played notes go to the listener, and GuitarSkin plays them unless the
 * listener returns true.
 */
package fr.belrebex.jimi.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import fr.belrebex.lib.AndroidUtils;
import app.main.CommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GuitarView extends View
{
	public static enum Orientation
	{
		VERTICAL, HORIZONTAL
	}

	/**
	 * DISPLAY ignores touches. FINGER and TAP press frets in the fret area, and TAP also plays a
	 * string on touch-down there. PICK treats the whole surface as pick area and never rewrites
	 * the fingering.
	 */
	public static enum PlayMode
	{
		DISPLAY, FINGER, PICK, TAP
	}

	/**
	 * One marker on a string. fret is absolute and is compared with fretShift + fretNumber. color
	 * fills the dot and any highlight bar, textColor colours the label, and highlighted also draws
	 * a bar from the dot to the end of the neck.
	 */
	public static class NoteMark
	{
		public byte	fret;
		public int	color;
		public int	textColor;
		public boolean	highlighted;
		public String	label;

		public NoteMark(byte fret_, int color_, int textColor_, boolean highlighted_, String label_)
		{
			fret = fret_;
			color = color_;
			textColor = textColor_;
			highlighted = highlighted_;
			label = label_;
		}

		@Override
		public String toString()
		{
			return "(" + fret + (label == null ? "" : label) + ")";
		}
	}

	/**
	 * A string/fret pair. equals and hashCode both use the two fields, so the pair works as a map
	 * or set key.
	 */
	public static class StringFret
	{
		public int	string, fret;

		public StringFret(int string_, int fret_)
		{
			string = string_;
			fret = fret_;
		}

		@Override
		public boolean equals(Object o)
		{
			if (o instanceof StringFret)
			{
				StringFret sfo = (StringFret) o;
				if (sfo.string == string && sfo.fret == fret)
					return true;
			}
			return false;
		}

		@Override
		public int hashCode()
		{
			// For example, string 1 and fret 3 hash to 34. Pairs can collide, for example string 0
			// with fret 34, but equals still tells them apart.
			return 31 * string + fret;
		}

		@Override
		public String toString()
		{
			return "(string=" + string + ", fret=" + fret + ")";
		}
	}

	/** Listener */
	public interface OnPlayListener
	{
		/**
		 * Return true to consume the note. Returning false lets notifyPlayed play it through
		 * GuitarSkin.
		 */
		public boolean onPlay(GuitarView view, StringFret stringFret);
	}

	// ///// Constants
	private static final float touch_scale = 1.0f;
	private static final int stringOrderPrefId = R.string.pref_str_1st;

	// ///// Instance variables
	private PlayMode	mode = PlayMode.FINGER;
	private final Orientation orientation;
	private int	fretNumber = 3;
	private int	fretShift = 0;
	private boolean fretMarks;
	private boolean fingerboardVisible = true, pickAreaVisible = true,
			pickAreaDrawn = true, showStringsPlayed = false,
			showStringsNotPlayed = true;
	private OnPlayListener onPlayListener;
	private int	pickAreaPosition;
	private int	stringColor;
	private GradientDrawable stringGradient;
	private boolean reversed;
	/**
	 * Holds one list of marks per string. The first null ends a list, and a later entry on the
	 * same fret hides an earlier one.
	 */
	private NoteMark symbols[][];

	/** Paint for fretmark numbers */
	private Paint fretNumberPaint = new Paint(), labelPaint = new Paint();

	/**
	 * Filled in onLayout and reduced by the action bar height. In vertical orientation it is
	 * subtracted from touch coordinates.
	 */
	private int	screenLocation[] = new int[2];

	/**
	 * Indexed by pointer id. Holds the last cross-axis position in the pick area, and is reset to
	 * NaN when the pointer stops moving there.
	 */
	private float pointerLastX[] = new float[16];

	/**
	 * Indexed by pointer id. Holds the string index + 1 that the pointer went down inside, or 0
	 * for none.
	 */
	private int	pointerString[] = new int[16];

	/**
	 * One entry per string: a negative value means the string is not played, 0 means open, and a
	 * positive value is an absolute fret. setFingeringInRange keeps the caller's array itself, so
	 * touches write into that array.
	 */
	private byte	fingering[];

	/**
	 * Rebuilt from zero on every touch event from all pointers currently in the fret area.
	 */
	byte pressedFrets[];
	
	// Strings currently marked as played
	private boolean[] playedStrings;
	
	public GuitarView(Context context)
	{
		this(context, null);
	}

	/**
	 * XML constructor. Sets default fingering and string color and defines paints
	 */
	public GuitarView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// A neck_rotation resource of 90 selects horizontal. The orientation cannot change after
		// construction.
		orientation = getResources().getInteger(R.integer.neck_rotation) == 90 ? Orientation.HORIZONTAL : Orientation.VERTICAL;
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		initPaints();
		// Default
		fingering = new byte[6];
		Arrays.fill(fingering, (byte) 0);
		pressedFrets = new byte[fingering.length];
		playedStrings = new boolean[fingering.length];
		// This must run before any drawing, because drawDot uses the stringGradient that it
		// builds.
		setStringColor(0xffff0000);
	}

	/** Creates a radial gradient drawable for a note dot of the given color */
	private GradientDrawable createStringGradient(int color)
	{
		// The alpha byte is masked off for the last colour, so the oval fades from opaque colour
		// at its centre to the same RGB fully transparent at its edge.
		int colors[] = new int[] {color, color, color & 0xffffff};
		GradientDrawable stringGradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
		stringGradient.setShape(GradientDrawable.OVAL);
		stringGradient.setGradientType(GradientDrawable.RADIAL_GRADIENT);
		return stringGradient;
	}
	
	private void drawFingerboard(Canvas canvas, int width, int height)
	{
		// The fret region runs up to pickAreaPosition when the pick area is shown, and otherwise
		// covers the whole neck length.
		int pickAreaHeight = pickAreaVisible ? pickAreaPosition :
			orientation == Orientation.VERTICAL ? height : width;
		if (pickAreaHeight > 0)
		{
			int crossSize = orientation == Orientation.VERTICAL ? width : height;
			Drawable fretboardGradient
				= getContext().getDrawable(R.drawable.fretboard_gradient);
			if (orientation == Orientation.VERTICAL)
				fretboardGradient.setBounds(0, 0, crossSize, pickAreaHeight);
			else
				fretboardGradient.setBounds(0, 0, pickAreaHeight, crossSize);
			fretboardGradient.draw(canvas);
			// Frets are evenly spaced. For example, pickAreaPosition 900 with 3 frets gives a
			// spacing of 300 and frets ending at 300, 600 and 900.
			float fretSpacing = 1.0f * pickAreaHeight / fretNumber;
			float fretWidth = crossSize / 32f;
			// Draw fretboard
			Drawable fretDrawable
				= getContext().getDrawable(R.drawable.fret),
				innerFretDrawable
				= getContext().getDrawable(R.drawable.shadow_fret);
			for (int f = 1; f <= fretNumber; f++)
			{
				float pos = f * fretSpacing;
				AndroidUtils.setDrawableBounds(fretDrawable,
					orientation == Orientation.HORIZONTAL, width, 0,
						(int) (pos - fretWidth), width, (int) pos);
				fretDrawable.draw(canvas);
				// Draw a 2nd line except for the last one
				if (f < fretNumber)
				{
					AndroidUtils.setDrawableBounds(innerFretDrawable,
						orientation == Orientation.HORIZONTAL, width, 0,
							(int) pos, width, (int) (pos + fretWidth));
					innerFretDrawable.draw(canvas);
				}
			}
			// Each marked fret number is mapped, through three corresponding points, from its text
			// bounds onto a box inside its fret cell. This turns the text to run along the neck
			// and stretches it across the middle two thirds of the cross axis.
			if (fretMarks)
			{
				// Draw fret numbers
				Matrix mat = new Matrix();	// 3 points transform (rotate)
				Rect bounds = new Rect();
				float src[] = new float[2 * 3];	// three points
				for (int fn = 1; fn <= fretNumber; fn++)
				{
					// The number shown is absolute, so the shift is added to the visible fret
					// index.
					int fretNum = fretShift + fn;
					if (isFretMarked(fretNum))
					{
						String t = String.valueOf(fretNum);
						fretNumberPaint.getTextBounds(t, 0, t.length(), bounds);
						float dst[] = new float[]
						{
							bounds.left, bounds.top,
							bounds.right, bounds.top,
							bounds.right, bounds.bottom
						};
						if (orientation == Orientation.VERTICAL)
						{
							float x = width * 5f / 6;
							src[0] = x;	// Bottom right
							src[1] = (fn - 0.9375f) * fretSpacing;
							src[2] = x;	// Top right
							src[3] = (fn - 0.0625f) * fretSpacing - fretWidth;
							src[4] = width / 6f;	// Top left
							src[5] = src[3];
						}
						else
						{
							src[0] = (fn - 0.9375f) * fretSpacing;
							float y = height / 6f;
							src[1] = y;	// Bottom right
							src[2] = (fn - 0.0625f) * fretSpacing - fretWidth;
							src[3] = y;	// Top right
							src[4] = src[2];	// Top left
							src[5] = height * 5f / 6;
						}
						// The text-bounds corners (top-left, top-right, bottom-right) are mapped
						// onto the cell points. The rectangle and the text are then drawn with the
						// same translucent paint.
						mat.setPolyToPoly(dst, 0, src, 0, 3);
						canvas.save();
						canvas.concat(mat);
						canvas.drawRect(bounds, fretNumberPaint);
						canvas.drawText(t, 0, 0, fretNumberPaint);
						canvas.restore();
					}
				}
			}
		}
	}

	/**
	 * Paints the skin bitmap in the pick area, scaled to the cross size, centred there and clipped
	 * to it. The view's context must be an Activity for the cast to work.
	 */
	private void drawBackground(Canvas canvas, int width, int height)
	{
		if (!pickAreaDrawn)
			return;
		float delta = pickAreaPosition;
		int crossSize = orientation == Orientation.VERTICAL ? width : height;
		// Draw wood board
		Drawable wb
			= new BitmapDrawable(getResources(), GuitarSkin.getInstance()
				.getBitmap((Activity) getContext(), false));
		float scale = 1f * crossSize / wb.getIntrinsicWidth();
		float wh = wb.getIntrinsicHeight() * scale;
		canvas.save();
		if (orientation == Orientation.VERTICAL)
		{
			// The centre of the pick area. For example, height 1200 and delta 900 give 1050.
			float center = height - (height - delta) / 2;
			wb.setBounds(0, (int) (center - wh / 2),
				width, (int) (center + wh / 2));
			canvas.clipRect(0, delta, width, height);
		}
		else
		{
			float center = width - (width - delta) / 2;
			wb.setBounds((int) (-height), (int) (center - wh / 2),
				0, (int) (center + wh / 2));
			canvas.clipRect(delta, 0, width, height);
			// Horizontally, the bounds are given in rotated coordinates, which is why they run
			// from -height to 0.
			canvas.rotate(-getResources().getInteger(R.integer.neck_rotation));
		}
		wb.draw(canvas);
		canvas.restore();
	}

	/**
	 * The bar is crossSize/16 wide and extends a radius past the end of the neck. It uses whatever
	 * colour setStringColor last set.
	 */
	private void drawDot(Canvas canvas, int width, int height,
		float sX, float along)
	{
		// Highlight a string from the given position to its end
		int crossSize = orientation == Orientation.VERTICAL ? width : height;
		int neckLength = orientation == Orientation.VERTICAL ? height : width;
		float radius = crossSize / 32f;
		AndroidUtils.setDrawableBounds(stringGradient,
			orientation == Orientation.HORIZONTAL,
			crossSize, (int) (sX - radius),
			(int) (along - radius),
			(int) (sX + radius),
			(int) (neckLength + radius));
		stringGradient.setCornerRadius(radius);
		stringGradient.draw(canvas);
	}

	/**
	 * Draws one string drawable per entry of the skin's note table. If the fret area is shown and
	 * non-empty, it then draws the chained symbols and, on top, the current fingering.
	 */
	private void drawNotes(Canvas canvas, int width, int height)
	{
		// Draw strings
		Drawable
			noteMarkDrawable = getContext().getDrawable(R.drawable.note_mark),
			sNoteDrawable = getContext().getDrawable(R.drawable.snote_back);

		// Order of strings
		boolean reversedOrder =
			PreferenceStore.getResourceText(stringOrderPrefId)
				.equals(PreferenceStore.getString(R.string.pref_str_1st_reverse));
		int crossSize = orientation == Orientation.VERTICAL ? width : height;
		int neckLength = orientation == Orientation.VERTICAL ? height : width;
		// The offset of the string shadow. The shadow drawable is three times as wide as the
		// string.
		float noteDx = crossSize / 48f;
		int ns = GuitarSkin.getInstance().getNoteTable().length;
		for (int n = 0; n < ns; n++)
		{
			// Centre of string n. For example, crossSize 600 and 6 strings give 100 px slots; n 0
			// sits at 550, or at 50 when reversed.
			float sX = 1.0f * crossSize / ns
				* (reversedOrder ? n + 0.5f : ns - (n + 0.5f));
			// Half-thickness shrinks with n. For example, with crossSize 768 and 6 strings, n 0 is
			// 9 px and n 5 is 4 px.
			float px = crossSize * (0.00390625f + 0.0078125f * (ns - n) / ns);
			AndroidUtils.setDrawableBounds(sNoteDrawable,
				orientation == Orientation.HORIZONTAL,
				crossSize, (int) (sX - px * 3 + noteDx), 0,
				(int) (sX + px * 3 + noteDx), neckLength);
			AndroidUtils.setDrawableBounds(noteMarkDrawable,
				orientation == Orientation.HORIZONTAL,
				crossSize, (int) (sX - px), 0, (int) (sX + px), neckLength);
			sNoteDrawable.draw(canvas);
			noteMarkDrawable.draw(canvas);
		}
		// Every dot below depends on a fret area of positive length.
		if (fingerboardVisible && (pickAreaVisible ? pickAreaPosition : neckLength) > 0)
		{
			// Draw dots on strings
			float fretSpacing = (pickAreaVisible ? pickAreaPosition : neckLength) / (float) fretNumber;
			// Manage radial gradient colors
			Map<Integer, GradientDrawable> cgd = new HashMap<Integer, GradientDrawable>();
			// The note radius is 0.4375 of a string slot, using integer division. For example,
			// 600/6 = 100 gives 43.75.
			float noteRadius = 0.4375f * (crossSize / fingering.length);
			// When frets are closer together than half a note radius, no symbol or fingering dot
			// is drawn at all.
			if (fretSpacing < noteRadius / 2)	// Too small virtual fretboard
				return;
			// First, draw chained symbols (with dots) if any
			if (symbols != null)
			{
				int defaultColor = getStringColor();
				Rect bounds = new Rect();
				for (int s = 0; s < symbols.length; s++)
				{
					if (symbols[s] == null)
						continue;
					float sX = 1.0f * crossSize / fingering.length
						* (reversedOrder ? s + 0.5f : fingering.length - (s + 0.5f));
					for (int f = 0; f < symbols[s].length; f++)
					{
						NoteMark symbol = symbols[s][f];
						if (symbol == null)
							break;
						// Only frets past the visible end are skipped. A fret below fretShift
						// gives a negative position.
						if (symbol.fret > fretShift + fretNumber)
							continue;	// Non visible
						// Skip symbols that are overridden by a later one on the same fret
						boolean process = true;
						for (int i = f + 1; i < symbols[s].length; i++)
						{
							if (symbols[s][i] == null)
								break;
							if (symbols[s][i].fret == symbols[s][f].fret)
							{
								process = false;
								break;
							}
						}
						if (!process)
							continue;
						// Manage colors
						GradientDrawable bg = cgd.get(symbols[s][f].color);
						if (bg == null)
						{
							bg = createStringGradient(symbols[s][f].color);
							bg.setGradientRadius(noteRadius);
							cgd.put(symbols[s][f].color, bg);
						}
						// The centre of the fret cell. For example, fret 5, shift 3 and spacing
						// 300 give (5-3-0.5)*300 = 450.
						float along = (symbols[s][f].fret - fretShift - 0.5f) * fretSpacing;
						// Changes the shared string colour for the bar. The colour is restored to
						// the default once all symbols are drawn.
						if (symbols[s][f].highlighted)
						{
							// Draw on played string
							setStringColor(symbols[s][f].color);
							drawDot(canvas, width, height, sX, along);
						}
						// Open strings sit half a fret into the pick area when it is shown, for
						// example 900 + 150 = 1050; otherwise they sit half a fret from the nut.
						if (symbols[s][f].fret == 0)
							along = pickAreaVisible ? pickAreaPosition + 0.5f * fretSpacing : 0.5f * fretSpacing;
						// An open-string dot is drawn only when the pick area is shown and the
						// symbol has a label. A label is still drawn without its dot.
						if (symbols[s][f].fret > 0
							|| (pickAreaVisible && !CommonUtils.isEmpty(symbols[s][f].label)))
						{
							AndroidUtils.setDrawableBounds(bg,
								orientation == Orientation.HORIZONTAL,
								crossSize, (int) (sX - noteRadius),
								(int) (along - noteRadius),
								(int) (sX + noteRadius),
								(int) (along + noteRadius));
							bg.draw(canvas);
						}
						// Text if any
						String l = symbols[s][f].label;
						if (l != null)
						{
							labelPaint.getTextBounds(l, 0, l.length(), bounds);
							labelPaint.setColor(symbols[s][f].textColor);
							drawLabel(canvas, l,
								orientation == Orientation.HORIZONTAL,
								crossSize, sX, along, bounds.width(), bounds.height(), labelPaint);
						}
					}
				}
				setStringColor(defaultColor);
			}
			// Dots of the current fingering
			GradientDrawable bg = cgd.get(getStringColor());
			if (bg == null)
			{
				bg = createStringGradient(getStringColor());
				bg.setGradientRadius(noteRadius);
				cgd.put(getStringColor(), bg);
			}
			Drawable snotesDrawable
				= getContext().getDrawable(R.drawable.snotes_dot);
			for (int s = 0; s < fingering.length; s++)
			{
				float sX = 1.0f * crossSize / fingering.length
					* (reversedOrder ? s + 0.5f : fingering.length - (s + 0.5f));
				byte fret = fingering[s];
				// The not-played marker goes at the centre of the first fret cell, and only in
				// DISPLAY or PICK mode.
				if (fret < 0)
				{
					if (showStringsNotPlayed
						&& !(mode == PlayMode.FINGER || mode == PlayMode.TAP))
					{
						AndroidUtils.setDrawableBounds(snotesDrawable,
							orientation == Orientation.HORIZONTAL,
							crossSize, (int) (sX - noteRadius),
							(int) (fretSpacing / 2 - noteRadius),
							(int) (sX + noteRadius),
							(int) (fretSpacing / 2 + noteRadius));
						snotesDrawable.draw(canvas);
					}
					continue;
				}
				float along = 0;
				if (fret > 0)
					along = (fret - fretShift - 0.5f) * fretSpacing;
				// Open strings (fret 0) in the fingering get no dot.
				if (fret > 0)
				{
					if (showStringsPlayed)
						drawDot(canvas, width, height, sX, along);
					AndroidUtils.setDrawableBounds(bg,
						orientation == Orientation.HORIZONTAL,
						crossSize, (int) (sX - noteRadius),
						(int) (along - noteRadius),
						(int) (sX + noteRadius),
						(int) (along + noteRadius));
					bg.draw(canvas);
				}
			}
		}
	}

	/**
	 * Uses the reversed field set in onDraw. Each bar runs the full neck length in the current
	 * string colour.
	 */
	private void drawPlayedStrings(Canvas canvas, int width, int height)
	{
		// Draw played strings
		for (int s = 0; s < fingering.length; s++)
		{
			if (!playedStrings[s])
			  continue;
			
			float sX = 1.0f * (orientation == Orientation.VERTICAL ? width : height) / fingering.length
				* (reversed ? s + 0.5f : fingering.length - (s + 0.5f));
			drawDot(canvas, width, height, sX, 0);
		}
	}
	
	/**
	 * Horizontally, along becomes x and the cross axis is flipped (crossSize - sX). Adding h / 2
	 * centres the text on the dot.
	 */
	private static void drawLabel(Canvas canvas, String label, boolean horiz,
		float crossSize, float sX, float along,
		int w, int h, Paint paint)
	{
		if (horiz)
			canvas.drawText(label, along, crossSize - sX + h / 2, paint);
		else
			canvas.drawText(label, sX, along + h / 2, paint);
	}

	/** Initialize paints */
	private void initPaints()
	{
		// The fixed size only sets glyph detail, because the fret-number matrix rescales the text
		// bounds to the cell.
		fretNumberPaint.setTextSize(128);
		fretNumberPaint.setTypeface(Typeface.DEFAULT_BOLD);
		fretNumberPaint.setColor(0x30ffffff);
		fretNumberPaint.setStyle(Paint.Style.FILL);
		fretNumberPaint.setAntiAlias(true);
		fretNumberPaint.setStrokeWidth(4);
		labelPaint.setTextSize(AndroidUtils.dpToPx(getContext(), 20));
		// Centred so that the x passed to drawText is the dot's centre.
		labelPaint.setTextAlign(Paint.Align.CENTER);
		labelPaint.setAntiAlias(true);
	}

	/**
	 * Marks multiples of 12 and the odd frets whose position within 12 is neither 1 nor 11. That
	 * gives 3, 5, 7, 9, 12, then 15, 17, 19, 21, 24. For example, 13 is not marked because 13 % 12
	 * = 1.
	 */
	private boolean isFretMarked(int fretNum)
	{
		int fn12 = fretNum % 12;
		if (fn12 == 0)
			return true;
		return (fretNum & 1) == 1 && fn12 != 1 && fn12 != 11;
	}

	public byte[] getFingering()
	{
		return fingering;
	}

	public boolean getFretMarks()
	{
		return fretMarks;
	}

	public int getFretNumber()
	{
		return fretNumber;
	}

	public int getFretShift()
	{
		return fretShift;
	}

	public PlayMode getMode()
	{
		return mode;
	}

	public Orientation getOrientation()
	{
		return orientation;
	}

	/** Returns true if not played strings should be highlighted */
	public boolean getShowStringsNotPlayed()
	{
		return showStringsNotPlayed;
	}

	/** Returns true if played strings should be highlighted */
	public boolean getShowStringsPlayed()
	{
		return showStringsPlayed;
	}

	public int getStringColor()
	{
		return stringColor;
	}

	protected void notifyPlayed(StringFret sf)
	{
		if (onPlayListener != null && onPlayListener.onPlay(this, sf))
			return;
		GuitarSkin.getInstance().playNote(sf.string, sf.fret);
	}

	/**
	 * Sets fingering, keeping the current fret number
	 * 
	 * @param fingering_
	 *          Finger positions for notes
	 * @param animated
	 *          If true, the fret shift is adjusted so that the fingering is visible
	 */
	public void setFingeringAnimated(byte[] fingering_, boolean animated)
	{
		// Passing fretNumber as both bounds keeps the fret count and adjusts only the shift.
		setFingeringInRange(fingering_, animated, fretNumber, fretNumber);
	}

	/**
	 * Sets fingering and range of fret numbers
	 * 
	 * @param fingering_
	 *          Finger positions for notes
	 * @param animated
	 *          If true, fret number and fret shift are adjusted so that the
	 *          fingering is visible
	 * @param minFretNumber
	 *          min fret number
	 * @param maxFretNumber
	 *          max fret number
	 */
	public void setFingeringInRange(byte[] fingering_, boolean animated,
		int minFretNumber, int maxFretNumber)
	{
		// The caller's array is kept, not copied.
		this.fingering = fingering_;
		if (animated)
		{
			// In the call below, fingering_ may set range.low and range.high. The range is only
			// read when animating.
			ChordFingering.FretRange range = new ChordFingering.FretRange();
			range.setRange(fingering_);
			if (minFretNumber != fretNumber || maxFretNumber != fretNumber)
			{
				// The fret count is clamped into the bounds. For example, min 3, max 5, low 5 and
				// high 9 give a span of 5, so fretNumber becomes 5.
				int span = range.high - range.low + 1;
				if (span < minFretNumber)
					fretNumber = minFretNumber;
				else if (span > maxFretNumber)
					fretNumber = maxFretNumber;
				else
					fretNumber = span;
			}
			// A fingering that fits from the nut shows from fret 0. Otherwise, when it is out of
			// view, the shift ends the view at range.high. Continuing the example, the shift is
			// max(0, 9-5) = 4, showing frets 5 to 9.
			if (range.high <= fretNumber)
				fretShift = 0;
			else if (range.low <= fretShift || range.high > fretShift + fretNumber)
				fretShift = Math.max(0, range.high - fretNumber);
		}
		invalidate();
	}

	/**
	 * s must be a valid string index. A redraw is requested only on a change.
	 */
	public void setStringPlayed(int s, boolean isPlayed)
	{
		if (playedStrings[s] == isPlayed)
			return;

		playedStrings[s] = isPlayed;
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		int width = getWidth(), height = getHeight();
		// Read on every draw, so a changed preference takes effect on the next frame.
		reversed = CommonUtils.equalsSafe(PreferenceStore.getResourceText(stringOrderPrefId), PreferenceStore.getString(R.string.pref_str_1st_reverse));

		if (fingerboardVisible)
			drawFingerboard(canvas, width, height);
		if (pickAreaVisible)
			drawBackground(canvas, width, height);

		drawNotes(canvas, width, height);
		drawPlayedStrings(canvas, width, height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
		int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		// Cached here for touch handling, since the position can change only on layout.
		getLocationOnScreen(screenLocation);
		screenLocation[1] -= AndroidUtils.getActionBarHeight(getContext());
	}

	@Override
	public boolean onTouchEvent(MotionEvent evt)
	{
		if (mode == PlayMode.DISPLAY)
			return false;
		// pointerIndex identifies the pointer that an up or down action refers to.
		int action = (evt.getAction() & MotionEvent.ACTION_MASK);
		int pointerIndex = (evt.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		// Here height holds the cross-axis size: the width when the neck is vertical.
		int height = orientation == Orientation.VERTICAL ? getWidth() : getHeight();
		// Because pressedFrets starts from zero on every event, a lifted finger releases its fret.
		Arrays.fill(pressedFrets, (byte) 0);
		List<Integer> playedStrings = new ArrayList<Integer>();
		for (int n = 0; n < evt.getPointerCount(); n++)
		{
			// evtX is the cross-axis coordinate and evtY runs along the neck. Horizontally the
			// cross axis is flipped, so it is measured from the bottom.
			float evtX = orientation == Orientation.VERTICAL ? evt.getX(n) - screenLocation[0] : height - evt.getY(n), evtY = orientation == Orientation.VERTICAL ? evt.getY(n) - screenLocation[1] : evt.getX(n);
			if (evtX < 0 || evtY < 0)
			{
				continue;
			}
			// Outside PICK mode, a touch before pickAreaPosition presses a fret. A touch exactly
			// at pickAreaPosition does nothing.
			if (evtY < pickAreaPosition && mode != PlayMode.PICK)
			{
				// Touched < pickAreaPosition
				if (pointerIndex != n || action != MotionEvent.ACTION_POINTER_UP
					&& action != MotionEvent.ACTION_UP)
				{
					if (!reversed)
						evtX = height - evtX;
					// The string under the finger, clamped to the valid range. For example, cross
					// size 600, six strings and evtX 250 give 2.
					int fr = (int) (evtX * pressedFrets.length / height);
					if (fr >= pressedFrets.length)
						fr = pressedFrets.length - 1;
					else if (fr < 0)
						fr = 0;
					// The fret is the cell index plus the shift plus 1. For example,
					// pickAreaPosition 900, 3 frets and evtY 450 give 2 with no shift. Taking the
					// maximum lets the highest finger on a string win.
					byte fret = (byte) Math.max(pressedFrets[fr], fretShift + ((byte) (evtY * fretNumber / pickAreaPosition)) + 1);
					pressedFrets[fr] = fret;

					if (mode == PlayMode.TAP && (action == MotionEvent.ACTION_DOWN
						|| action == MotionEvent.ACTION_POINTER_DOWN))
						playedStrings.add(fr);
				}
			}
			else
			{	// Picking area
				if (evtY > pickAreaPosition
					|| mode == PlayMode.PICK)
				{
					int id = evt.getPointerId(n);
					if (action == MotionEvent.ACTION_DOWN
						|| action == MotionEvent.ACTION_POINTER_DOWN
						|| action == MotionEvent.ACTION_MOVE)
					{
						// Look for touched string
						int ch = (int) (fingering.length
							* (reversed ? evtX / height : (height - evtX)
								/ height));
						// Don't play non-defined string
						if (ch >= 0 && ch < fingering.length
							&& !(mode == PlayMode.PICK && fingering[ch] < 0))
						{
							// The string centre on the cross axis. For example, cross size 600,
							// string 2, not reversed gives 3.5*100 = 350.
							float stringY = reversed ? ch + 0.5f : fingering.length - (ch + 0.5f);
							stringY = (int) (stringY * height / fingering.length);
							// Inside the string bounds
							boolean inside = Math.abs(evtX - stringY) * 2 <= touch_scale * height / fingering.length;
							// A touch-down on a string plays it at once and remembers it, so small
							// moves on the same string stay silent.
							if ((action == MotionEvent.ACTION_DOWN || action
								== MotionEvent.ACTION_POINTER_DOWN)
								&& inside)	// Touched inside the string
							{
								pointerString[id] = ch + 1;
								playedStrings.add(ch);
							}
							else if (action == MotionEvent.ACTION_MOVE
								&& !Float.isNaN(pointerLastX[id]))
							{
								// Left the initially touched string
								if (!inside || pointerString[id] != ch + 1)
									pointerString[id] = 0;
								// Made a cross of a string ?
								if (evtX <= stringY && pointerLastX[id] > stringY
									|| evtX > stringY && pointerLastX[id] <= stringY)
									if (pointerString[id] == 0)
										playedStrings.add(ch);
							}
						}
						pointerLastX[id] = evtX;
					}
					else
					{
						// Any other action forgets this pointer, so the next move needs a fresh
						// down before it can cross-play.
						pointerLastX[id] = Float.NaN;
						pointerString[id] = 0;
					}
				}
			}
		}
		// Outside PICK mode, the pressed frets replace the fingering, which is the caller's array,
		// and the neck is redrawn only if something changed.
		if (fingerboardVisible && mode != PlayMode.PICK && !Arrays.equals(fingering, pressedFrets))
		{
			System.arraycopy(pressedFrets, 0, fingering, 0, fingering.length);
			invalidate();
		}
		// Runs after the fingering update, so each note carries the fret pressed now. A string
		// touched by several pointers may be notified more than once.
		for (int pIndex : playedStrings)
		{
			notifyPlayed(new StringFret(pIndex, fingering[pIndex]));
		}
		return true;
	}

	/**
	 * Controls visibility of fret board
	 * 
	 * @param fretboardVisible
	 *          visibility
	 */
	public void setFingerboardVisible(boolean fretboardVisible)
	{
		if (fretboardVisible == this.fingerboardVisible)
			return;
		this.fingerboardVisible = fretboardVisible;
		invalidate();
	}

	public void setFingering(byte[] fingering_)
	{
		setFingeringAnimated(fingering_, false);
	}

	public void setFretMarks(boolean fretMarks_)
	{
		fretMarks = fretMarks_;
		invalidate();
	}

	/**
	 * Takes effect only on the next redraw. The same holds for the setters below that do not call
	 * invalidate.
	 */
	public void setFretNumber(int fretNumber_)
	{
		fretNumber = fretNumber_;
	}

	public void setFretShift(int fs)
	{
		fretShift = fs;
	}

	public void setMode(PlayMode mode_)
	{
		mode = mode_;
	}

	public void setOnPlayListener(OnPlayListener l)
	{
		onPlayListener = l;
	}

	public void setPickAreaDrawn(boolean drawn)
	{
		pickAreaDrawn = drawn;
	}

	/** Assigns the pick area position */
	public void setPickAreaPosition(int pickAreaPosition_)
	{
		pickAreaPosition = pickAreaPosition_;
		invalidate();
	}

	public void setPickAreaVisible(boolean pickAreaVisible_)
	{
		if (pickAreaVisible_ == this.pickAreaVisible)
			return;
		pickAreaVisible = pickAreaVisible_;
		invalidate();
	}

	/**
	 * Sets flag if unplayed strings should be drawn
	 * 
	 * @param show
	 *          If true, draw string dot
	 */
	public void setShowStringsNotPlayed(boolean show)
	{
		showStringsNotPlayed = show;
	}

	/**
	 * Sets flag if played strings should be drawn
	 * 
	 * @param show
	 *          If true, draw string dot
	 */
	public void setShowStringsPlayed(boolean show)
	{
		showStringsPlayed = show;
	}

	/**
	 * Replaces the gradient used by drawDot. The alpha is dropped at both ends, so 0xffff0000
	 * becomes 0x00ff0000, 0xffff0000, 0x00ff0000 across the bar.
	 */
	public void setStringColor(int color)
	{
		stringColor = color;
		int colors[] = new int[] {color & 0xffffff, color, color & 0xffffff};
		GradientDrawable.Orientation or = orientation == Orientation.VERTICAL ?
			GradientDrawable.Orientation.LEFT_RIGHT
			: GradientDrawable.Orientation.BOTTOM_TOP;
		stringGradient = new GradientDrawable(or, colors);
	}

	/**
	 * Sets chained notes to draw
	 * 
	 * @param symbols_
	 *          The array of chained notes
	 */
	public void setSymbols(NoteMark[][] symbols_)
	{
		symbols = symbols_;
		invalidate();
	}
}
