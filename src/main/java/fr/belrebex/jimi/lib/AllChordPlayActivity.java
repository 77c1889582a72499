/*
 * Lets the user build any chord from two radio-button grids, one for the root and one for a
 * chord-flags value, and shows its fingering on a guitar view. reloadSettings builds a
 * ChordKeyboard table above the GuitarView. A tap, or a finger gliding over the table, clicks a
 * ChordButton; onClick then copies that button's root or flags into the shared selection.
 * showChord rechecks the matching buttons, computes a fingering with standard tuning and stores
 * the chord as the activity result under "CHORD". The root buttons' labels depend on a static
 * accidental sign and on the note-name preference, and are relabeled by changeAccidental and on
 * preference changes.
 */
package fr.belrebex.jimi.lib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;

import app.main.PromoCodeUtils;
import app.main.TouchInterceptLayout;
import fr.belrebex.lib.AndroidUtils;
import fr.belrebex.lib.Platform;
import widget.ButtonGroup;

import java.util.List;
import app.main.LayoutIds;

public class AllChordPlayActivity extends ChordPlayActivity implements View.OnClickListener
{
	/**
	 * Created anew by each reloadSettings. showChord, changeAccidental and
	 * onSharedPreferenceChanged all dereference it, so they must not run before the first reload.
	 */
	private ChordKeyboard keyboard;
	// Accidental used for the root buttons (1 or -1)
	private static byte accidental = 1;
	/**
	 * Current chord. onClick mutates its root or flags in place, showChord replaces it, and
	 * onCreate sets it from the "CHORD" intent extra.
	 */
	private ChordSymbol selection;

	/**
	 * Table of 12 root buttons (two rows of six, in primaryButtons) followed by 24 flag buttons
	 * (four rows of six, in secondaryButtons). It intercepts every touch itself, so sliding a
	 * finger across the buttons selects each one it crosses.
	 */
	private class ChordKeyboard extends TableLayout
	{
		/**
		 * Holds the 12 root buttons in creation order. updateChords addresses them by index 0 to
		 * 11, so the order of the addView calls fixes which pitch each button gets.
		 */
		private ButtonGroup primaryButtons = new ButtonGroup();
		private ButtonGroup secondaryButtons = new ButtonGroup();

		/**
		 * The table's position on screen, less the action bar height. onLayout refreshes it and
		 * onTouchEvent subtracts it from pointer coordinates.
		 */
		private int[] screenOffset = new int[2];

		private ChordKeyboard(Context context)
		{
			super(context);
			setBackgroundResource(DrawableIds.tableBackground);
			setShrinkAllColumns(true);
			setStretchAllColumns(true);

			// Primary buttons

			TableRow accidentalRow = new TableRow(context);
			addView(accidentalRow);
			accidentalRow.setVerticalGravity(Gravity.CENTER);
			// Root buttons start with a null root and flags 0, which picks the alternate layout in
			// createChordButton; updateChords fills in their roots once both rows exist.
			accidentalRow.addView(createChordButton(new ChordSymbol((Pitch) null, 0), primaryButtons));
			accidentalRow.addView(createChordButton(new ChordSymbol((Pitch) null, 0), primaryButtons));
			accidentalRow.addView(createChordButton(new ChordSymbol((Pitch) null, 0), primaryButtons));
			accidentalRow.addView(createChordButton(new ChordSymbol((Pitch) null, 0), primaryButtons));
			accidentalRow.addView(createChordButton(new ChordSymbol((Pitch) null, 0), primaryButtons));
			accidentalRow.addView(createChordButton(new ChordSymbol((Pitch) null, 0), primaryButtons));

			accidentalRow = new TableRow(context);
			addView(accidentalRow);
			accidentalRow.setVerticalGravity(Gravity.CENTER);
			accidentalRow.addView(createChordButton(new ChordSymbol((Pitch) null, 0), primaryButtons));
			accidentalRow.addView(createChordButton(new ChordSymbol((Pitch) null, 0), primaryButtons));
			accidentalRow.addView(createChordButton(new ChordSymbol((Pitch) null, 0), primaryButtons));
			accidentalRow.addView(createChordButton(new ChordSymbol((Pitch) null, 0), primaryButtons));
			accidentalRow.addView(createChordButton(new ChordSymbol((Pitch) null, 0), primaryButtons));
			accidentalRow.addView(createChordButton(new ChordSymbol((Pitch) null, 0), primaryButtons));

			// Must come after all 12 root buttons are added, since it reads indices 0 to 11 of
			// primaryButtons.
			updateChords();

			// Secondary buttons

			TableRow chordFlagsRow = new TableRow(context);
			addView(chordFlagsRow);
			chordFlagsRow.setVerticalGravity(Gravity.CENTER);
			// Flag buttons keep a null root for good. onClick uses that null root to tell them
			// apart from root buttons and copies only their flags.
			chordFlagsRow.addView(createChordButton(new ChordSymbol((Pitch) null, 72), secondaryButtons));
			chordFlagsRow.addView(createChordButton(new ChordSymbol((Pitch) null, 68), secondaryButtons));
			chordFlagsRow.addView(createChordButton(new ChordSymbol((Pitch) null, 584), secondaryButtons));
			chordFlagsRow.addView(createChordButton(new ChordSymbol((Pitch) null, 580), secondaryButtons));
			chordFlagsRow.addView(createChordButton(new ChordSymbol((Pitch) null, 1096), secondaryButtons));
			chordFlagsRow.addView(createChordButton(new ChordSymbol((Pitch) null, 1092), secondaryButtons));

			chordFlagsRow = new TableRow(context);
			addView(chordFlagsRow);
			chordFlagsRow.setVerticalGravity(Gravity.CENTER);
			chordFlagsRow.addView(createChordButton(new ChordSymbol((Pitch) null, 64), secondaryButtons));
			chordFlagsRow.addView(createChordButton(new ChordSymbol((Pitch) null, 328), secondaryButtons));
			chordFlagsRow.addView(createChordButton(new ChordSymbol((Pitch) null, 324), secondaryButtons));
			chordFlagsRow.addView(createChordButton(new ChordSymbol((Pitch) null, 586), secondaryButtons));
			chordFlagsRow.addView(createChordButton(new ChordSymbol((Pitch) null, 582), secondaryButtons));
			chordFlagsRow.addView(createChordButton(new ChordSymbol((Pitch) null, 330), secondaryButtons));

			chordFlagsRow = new TableRow(context);
			addView(chordFlagsRow);
			chordFlagsRow.setVerticalGravity(Gravity.CENTER);
			chordFlagsRow.addView(createChordButton(new ChordSymbol((Pitch) null, 136), secondaryButtons));
			chordFlagsRow.addView(createChordButton(new ChordSymbol((Pitch) null, 292), secondaryButtons));
			chordFlagsRow.addView(createChordButton(new ChordSymbol((Pitch) null, 66), secondaryButtons));
			chordFlagsRow.addView(createChordButton(new ChordSymbol((Pitch) null, 80), secondaryButtons));
			chordFlagsRow.addView(createChordButton(new ChordSymbol((Pitch) null, 592), secondaryButtons));
			chordFlagsRow.addView(createChordButton(new ChordSymbol((Pitch) null, 602), secondaryButtons));

			chordFlagsRow = new TableRow(context);
			addView(chordFlagsRow);
			chordFlagsRow.setVerticalGravity(Gravity.CENTER);
			chordFlagsRow.addView(createChordButton(new ChordSymbol((Pitch) null, 552), secondaryButtons));
			chordFlagsRow.addView(createChordButton(new ChordSymbol((Pitch) null, 548), secondaryButtons));
			chordFlagsRow.addView(createChordButton(new ChordSymbol((Pitch) null, 648), secondaryButtons));
			chordFlagsRow.addView(createChordButton(new ChordSymbol((Pitch) null, 585), secondaryButtons));
			chordFlagsRow.addView(createChordButton(new ChordSymbol((Pitch) null, 588), secondaryButtons));
			chordFlagsRow.addView(createChordButton(new ChordSymbol((Pitch) null, 858), secondaryButtons));
		}

		private Button createChordButton(ChordSymbol chord, ButtonGroup buttons)
		{
			// Buttons with flags 0 (the root buttons) use the alternate layout, and the flag
			// buttons use the regular one. The inflated view must be a ChordButton or the cast
			// fails.
			int layoutId = chord.flags == 0 ? LayoutIds.chordButtonAlt : LayoutIds.chordButton;
			ChordButton chordButton = (ChordButton) getLayoutInflater().inflate(layoutId, null);
			chordButton.setChord(chord);
			buttons.add(chordButton);
			// Every button shares the activity as click listener, so both taps and glides end in
			// AllChordPlayActivity.onClick.
			chordButton.setOnClickListener(AllChordPlayActivity.this);
			return chordButton;
		}

		/**
		 * Relabels the 12 root buttons in place without changing which one is checked. Most
		 * buttons are fixed, but buttons 4, 6, 9 and 11 show the lower value raised, or the next
		 * higher value lowered when the accidental is -1. For example, button 4 is Pitch(0, 0, 1)
		 * or Pitch(2, 0, -1).
		 */
		public void updateChords()
		{
			List<CompoundButton> buttons = primaryButtons.getButtons();
			// True when the note-names preference holds the same text as the noteNamesGerman
			// resource; button 1 then gets a plain Pitch(10) whatever the accidental.
			boolean germanLetters = PreferenceStore.getResourceText(StringIds.noteNamesGerman).equals(PreferenceStore.getString(StringIds.prefNoteNames));

			((ChordButton) buttons.get( 0)).setChord(new ChordSymbol(new Pitch((byte) 9), 0));
			((ChordButton) buttons.get( 1)).setChord(germanLetters
				? new ChordSymbol(new Pitch((byte) 10), 0)
				: (accidental != -1)
					? new ChordSymbol(new Pitch((byte) 9, 0, (byte) 1), 0)
					: new ChordSymbol(new Pitch((byte) 11, 0, (byte) -1), 0));
			((ChordButton) buttons.get( 2)).setChord(new ChordSymbol(new Pitch((byte) 11), 0));
			((ChordButton) buttons.get( 3)).setChord(new ChordSymbol(new Pitch((byte) 0), 0));
			((ChordButton) buttons.get( 4)).setChord(accidental != -1
				? new ChordSymbol(new Pitch((byte) 0, 0, (byte) 1), 0)
				: new ChordSymbol(new Pitch((byte) 2, 0, (byte) -1), 0));
			((ChordButton) buttons.get( 5)).setChord(new ChordSymbol(new Pitch((byte) 2), 0));
			((ChordButton) buttons.get( 6)).setChord(accidental != -1
				? new ChordSymbol(new Pitch((byte) 2, 0, (byte) 1), 0)
				: new ChordSymbol(new Pitch((byte) 4, 0, (byte) -1), 0));
			((ChordButton) buttons.get( 7)).setChord(new ChordSymbol(new Pitch((byte) 4), 0));
			((ChordButton) buttons.get( 8)).setChord(new ChordSymbol(new Pitch((byte) 5), 0));
			((ChordButton) buttons.get( 9)).setChord(accidental != -1
				? new ChordSymbol(new Pitch((byte) 5, 0, (byte) 1), 0)
				: new ChordSymbol(new Pitch((byte) 7, 0, (byte) -1), 0));
			((ChordButton) buttons.get(10)).setChord(new ChordSymbol(new Pitch((byte) 7), 0));
			((ChordButton) buttons.get(11)).setChord(accidental != -1
				? new ChordSymbol(new Pitch((byte) 7, 0, (byte) 1), 0)
				: new ChordSymbol(new Pitch((byte) 9, 0, (byte) -1), 0));
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b)
		{
			super.onLayout(changed, l, t, r, b);
			// Taken after the superclass layout so it reflects the final position; onTouchEvent
			// subtracts it before hit testing.
			getLocationOnScreen(screenOffset);
			screenOffset[1] -= AndroidUtils.getActionBarHeight(getContext());
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent motionEvent)
		{
			// Claiming every event keeps the buttons from handling touches themselves, so
			// onTouchEvent can select buttons by position as a finger slides.
			return true;
		}

		// Handle glide over keys

		@Override
		public boolean onTouchEvent(MotionEvent motionEvent)
		{
			RadioButton radioButton;
			// Each pointer is hit-tested separately. A button that is already checked is skipped,
			// so a resting or sliding finger clicks a button once, when it enters it, rather than
			// on every move event.
			for (int i = 0; i < motionEvent.getPointerCount(); i++)
			{
				radioButton = ChordTable.findRadioButtonAt(this, (int) motionEvent.getX(i) - screenOffset[0], (int) motionEvent.getY(i) - screenOffset[1]);

				if (radioButton != null && !radioButton.isChecked())
					radioButton.performClick();
			}
			// Consumed even when no button is hit, so the whole gesture stays with this table.
			return true;
		}
	}

	/**
	 * Unlike the superclass, puts the chord keyboard above the guitar view and applies the
	 * fretboard preference here. With ads, the ad view fills the layout and both views go into its
	 * contentGroup; without ads, they sit directly in the vertical layout.
	 */
	@Override
	protected void reloadSettings()
	{
		keyboard = new ChordKeyboard(this);

		guitarView = new GuitarView(this);
		guitarView.setMode(GuitarView.PlayMode.PICK);
		guitarView.setFretMarks(true);
		// The pick area is drawn only when no ads are shown.
		guitarView.setPickAreaDrawn(!shouldShowAds());

		applyFretboardVisibility(guitarView);

		View[] subviews = new View[] {keyboard, guitarView};
		TouchInterceptLayout linearLayout = new TouchInterceptLayout(this, subviews);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		if (shouldShowAds())
		{
			View adView = createAdView();
			linearLayout.addView(adView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
			ViewGroup contentGroup = (LinearLayout) adView.findViewById(ViewIds.contentGroup);
			contentGroup.addView(keyboard, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
			contentGroup.addView(guitarView, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		else
		{
			linearLayout.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
			linearLayout.addView(keyboard, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
			linearLayout.addView(guitarView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		Platform.setContentView(this, linearLayout);
		// Captured so the listener can tell whether a later reload has replaced guitarView. Until
		// then it repositions the pick area after each layout, when the view's size and top are
		// known.
		final GuitarView view = guitarView;
		guitarView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				// A reload replaces the view, and the listener of the old one goes.
				if (view != guitarView)
					getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
				else
					updatePickArea();
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog 5, which onClick shows, is the about dialog; any other id goes to the superclass.
		if (id == 5)
			return BaseApplication.buildAboutDialog(this, new AlertDialog.Builder(this));
		return super.onCreateDialog(id);
	}

	/**
	 * A button with a root replaces only selection.root, and a flag button (null root) replaces
	 * only selection.flags, so root and chord type are chosen independently.
	 */
	@Override
	public void onClick(View view)
	{
		ChordSymbol chord = ((ChordButton) view).getChord();
		boolean highNotes;
		if (chord.root != null)
		{
			byte midi = chord.root.getShiftedPitch(false);
			// Roots whose shifted pitch is 3 to 8 are gated. Depending on the distributor, promo
			// and package checks, a dialog opens and the old selection is shown again, which
			// rechecks its button and undoes the click.
			highNotes = midi > 2 && midi < 9;
			if (highNotes
				&& BaseApplication.isComputerBildDistributor()
				&& !PromoCodeUtils.isPromoActivated(this))
			{
				showDialog(9);
				showChord(selection);
				return;
			}

			if (highNotes
				&& !BaseApplication.isComputerBildDistributor()
				&& !BaseApplication.isMainPackage())
			{
				showDialog(5);
				showChord(selection);
				return;
			}

			// Mutates the shared selection object, and showChord below receives that same object.
			selection.root = chord.root;
		}
		else
		{
			selection.flags = chord.flags;
		}

		showChord(selection);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// An absent or empty "CHORD" extra falls back to "A". showChord needs keyboard and
		// guitarView, so they must already exist after super.onCreate.
		String chordName = getIntent().getStringExtra("CHORD");
		if (chordName == null || chordName.length() == 0)
			chordName = "A";
		selection = new ChordSymbol(chordName);
		showChord(selection);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The pick area depends on the current layout and on whether ads are shown, so it is
		// recomputed on each resume.
		updatePickArea();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		super.onSharedPreferenceChanged(sharedPreferences, key);
		// Any preference change relabels the root buttons, because their text depends on the
		// note-name preference.
		keyboard.updateChords();
	}

	/**
	 * Sets the shared accidental and relabels the root buttons; passing the current value does
	 * nothing. The checked button keeps its index, so its root now reads in the new spelling, and
	 * that root is copied into selection and published as the result.
	 */
	protected void changeAccidental(byte accids)
	{
		if (AllChordPlayActivity.accidental == accids)
			return;
		AllChordPlayActivity.accidental = accids;
		keyboard.updateChords();
		ChordButton activeButton = (ChordButton) keyboard.primaryButtons.getCheckedButton();
		if (activeButton != null)
		{
			selection.root = activeButton.getChord().root;
			setResult(RESULT_CANCELED,
				new Intent().putExtra("CHORD", selection.format(true)));
		}
	}

	public void showChord(ChordSymbol chord)
	{
		selection = chord;

		// selection.root must be non-null here. A root whose accidental is nonzero and differs
		// from the current sign switches the keyboard spelling first, so that a matching button
		// can exist for the search below.
		if (selection.root.getAccidental() != 0 && selection.root.getAccidental() != accidental)
			changeAccidental(selection.root.getAccidental());

		// Checks the first root button whose root equals selection.root; if none matches, no root
		// button is checked here.
		for (CompoundButton radioButton: keyboard.primaryButtons.getButtons())
		{
			if (((ChordButton) radioButton).getChord().root.equals(selection.root))
			{
				radioButton.setChecked(true);
				break;
			}
		}

		// Flag buttons are matched the same way, by exact flags value.
		for (CompoundButton radioButton: keyboard.secondaryButtons.getButtons())
		{
			if (((ChordButton) radioButton).getChord().flags == selection.flags)
			{
				radioButton.setChecked(true);
				break;
			}
		}

		// notes is sized from the skin's note table. computeFingering throws
		// IllegalArgumentException unless that length equals the length of standardTuning.
		byte[] notes = new byte[GuitarSkin.getInstance().getNoteTable().length];
		ChordFingering.computeFingering(selection, ChordFingering.standardTuning, notes);
		// Fret marks are shown only when getFretShift() is above 0.
		guitarView.setFingeringInRange(notes, true, 3, 6);
		guitarView.setFretMarks(guitarView.getFretShift() > 0);

		// The result is RESULT_CANCELED but still carries the formatted chord, refreshed on every
		// change, so the chord shown last is the one returned.
		setResult(RESULT_CANCELED,
			new Intent().putExtra("CHORD", selection.format(true)));
	}
}
