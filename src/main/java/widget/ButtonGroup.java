/*
 * Each added button gets this group as its checked-change listener, and checking one button
 * unchecks every other button in the list.
 */
package widget;

import android.widget.CompoundButton;

import java.util.ArrayList;
import java.util.List;

/** Keeps at most one of its buttons checked, like a radio group whose buttons lie anywhere. */
public class ButtonGroup implements CompoundButton.OnCheckedChangeListener {

	private final List<CompoundButton> buttons = new ArrayList<CompoundButton>();

	public void add(CompoundButton button) {
		buttons.add(button);
		// This replaces any checked-change listener the button already had.
		button.setOnCheckedChangeListener(this);
	}

	public void clear() {
		// The buttons keep this group as their listener; checking one afterwards finds an empty
		// list and unchecks nothing.
		buttons.clear();
	}

	public List<CompoundButton> getButtons() {
		// Returns the live list, so changes made by a caller change the group.
		return buttons;
	}

	public CompoundButton getCheckedButton() {
		for (CompoundButton button : buttons)
			if (button.isChecked())
				return button;
		return null;
	}

	@Override
	public void onCheckedChanged(CompoundButton checked, boolean isChecked) {
		// Unchecking is ignored, so the setChecked(false) calls in the loop come back here and
		// return at once.
		if (!isChecked)
			return;
		for (CompoundButton button : buttons)
			if (button != checked)
				button.setChecked(false);
	}
}
