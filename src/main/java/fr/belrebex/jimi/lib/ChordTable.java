package fr.belrebex.jimi.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;

import fr.belrebex.lib.AndroidUtils;
import widget.ButtonGroup;
import app.main.LayoutIds;

/** A layout showing a table of clickable chords. */
public class ChordTable extends TableLayout {

	/** Listener triggered when the checked chord changes. */
	public interface OnChordChangeListener {

		void onChordSelected(ChordTable chordTable, ChordSymbol chord, int prevIndex, int nextIndex);
	}

	/** Finds a radio button (if any) under the given position in the given view. */
	static RadioButton findRadioButtonAt(View view, int x, int y) {

		// The bounds test is inclusive on every edge and x, y are in the coordinate space of the
		// view's parent, so a point on a border shared by two buttons matches whichever comes
		// first in child order.
		if (view.getLeft() <= x && view.getRight() >= x && view.getTop() <= y && view.getBottom() >= y) {
			if (view instanceof RadioButton) return (RadioButton)view;
			if (view instanceof ViewGroup) {
				ViewGroup parent = (ViewGroup)view;
				for (int i = 0; i < parent.getChildCount(); i++) {
					View child = parent.getChildAt(i);
					// Children report bounds relative to this group, so the point is shifted by
					// the group's left and top before descending; e.g. group left 100, point x 130
					// gives x 30 for the child.
					RadioButton button = findRadioButtonAt(child, x - parent.getLeft(), y - parent.getTop());
					if (button != null) return button;
				}
			}
		}
		return null;
	}

	/** Layout inflater. */
	private LayoutInflater inflater;

	/** All currently displayed chords. */
	private ChordSymbol[] chords;

	/** The currently selected chord, or -1 if no chord is selected. */
	private int selectedChordIndex = -1;

	/** The radio buttons displaying the current chords.  */
	private ButtonGroup buttonGroup = new ButtonGroup();

	/** The layout used for chord buttons. */
	private int buttonLayout = LayoutIds.chordButton;

	/** Cached on screen offset, used to map touch events to the right buttons. */
	private int[] screenOffset = new int[2];

	/** Listener triggered when the active chord changes. */
	private OnChordChangeListener onChordChangeListener;

	public ChordTable(Context context) {

		this(context, null);
	}

	@SuppressWarnings("ResourceType")
	public ChordTable(Context context, AttributeSet attrs) {

		super(context, attrs);
		setShrinkAllColumns(true);
		setStretchAllColumns(true);
		setBackgroundResource(DrawableIds.chordTableBackground);
		inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	private static int getSpanCount(TableRow row) {

		int count = 0;
		for (int i = 0; i < row.getChildCount(); i++) {
			ViewGroup.LayoutParams params = row.getChildAt(i).getLayoutParams();
			if (params instanceof TableRow.LayoutParams) {
				count += ((TableRow.LayoutParams)params).span;
			}
		}
		return count;
	}

	/** Sets the span count of the given view. */
	private static void setSpan(View view, int span) {

		TableRow.LayoutParams layoutParams = new TableRow.LayoutParams();
		layoutParams.span = span;
		view.setLayoutParams(layoutParams);
	}

	public ChordSymbol[] getChords() {

		return chords;
	}

	public int getSelectedChordIndex() {

		return selectedChordIndex;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		super.onLayout(changed, l, t, r, b);
		getLocationOnScreen(screenOffset);
		// Touch coordinates are reduced by this offset before hit-testing, and the action bar
		// height is taken out of the vertical part.
		screenOffset[1] -= AndroidUtils.getActionBarHeight(getContext());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {

		// Every touch is intercepted so the buttons never get it directly; onTouchEvent then picks
		// the button under each finger, which lets a sliding finger select chords in turn.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (getVisibility() != VISIBLE) return false;
		// Each pointer is tested, and the already checked button is skipped so its click and the
		// listener are not fired again.
		for (int i = 0; i < event.getPointerCount(); i++) {
			int x = (int)event.getX(i) - screenOffset[0];
			int y = (int)event.getY(i) - screenOffset[1];
			RadioButton button = findRadioButtonAt(this, x, y);
			if (button != null && button != buttonGroup.getCheckedButton()) {
				button.performClick();
			}
		}
		return true;
	}

	public void setButtonLayout(int layoutResId) {

		this.buttonLayout = layoutResId;
	}

	/**
	 * Chords go in rows of four spans; a last row of two or three gets some chords doubled to fill
	 * all four. E.g. 5 chords give spans 1,1,2 then 2,2; 7 give 1,1,1,1 then 1,1,2.
	 */
	public void setChords(ChordSymbol[] chords) {

		this.chords = chords;

		removeAllViews();
		buttonGroup.clear();

		if (chords == null || chords.length == 0) {
			setVisibility(GONE);
			return;
		}

		TableRow row = new TableRow(getContext());
		addView(row);
		for (int i = 0; i < chords.length; i++) {

			// Create chord button
			final ChordSymbol chord = chords[i];
			final int index = i;
			ChordButton button = (ChordButton)inflater.inflate(buttonLayout, null);
			row.addView(button);
			buttonGroup.add(button);

			// For chords which don't fill the row (2 or 3), we have to adapt the span count
			if (chords.length == 1) {
				setSpan(button, 4); // Single chord
			} else {
				if (i == chords.length - 3 && row.getChildCount() == 3) {
					setSpan(button, 2); // Double this chord to fill the row, the last 2 chords go to a new row
					row = new TableRow(getContext());
					addView(row);
				} else if (i == chords.length - 2 && row.getChildCount() == 1) {
					setSpan(button, 2); // 2 chords in the last row => double the first one
				} else if (i == chords.length - 1 && getSpanCount(row) == 3) {
					setSpan(button, 2); // Row adds up to 3 spans => double the last chord
				}
			}

			// Start a new row
			if (row.getChildCount() == 4) {
				row = new TableRow(getContext());
				addView(row);
			}

			// Show the chord and notify the listener on click
			button.setChord(chord);
			button.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View button) {

					// Without a listener the click does not update selectedChordIndex; the
					// listener gets the previous index before it is replaced.
					if (onChordChangeListener == null) return;
					onChordChangeListener.onChordSelected(
							ChordTable.this, chord, selectedChordIndex, index);
					selectedChordIndex = index;
				}
			});
			// After a rebuild no chord counts as selected until a button is clicked.
			selectedChordIndex = -1;
		}
	}

	public void setOnChordChangeListener(OnChordChangeListener onChordChangeListener) {

		this.onChordChangeListener = onChordChangeListener;
	}

	/**
	 * Sets the selected chord to the given index.
	 * Triggers an invocation of the chord change listener.
	 * Does nothing if the index is out of bounds.
	 */
	public void setSelectedChordIndex(int index) {

		if (index < 0 || index >= buttonGroup.getButtons().size()) return;
		buttonGroup.getButtons().get(index).performClick();
		// Set here as well so the index is kept even when no listener is registered.
		selectedChordIndex = index;
	}
}
