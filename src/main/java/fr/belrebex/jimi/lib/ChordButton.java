/*
 * Radio button that carries a ChordSymbol and shows it on one line, shrinking the font so the
 * label fits the measured box.
 */
package fr.belrebex.jimi.lib;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RadioButton;

import fr.belrebex.lib.AndroidUtils;

public class ChordButton extends RadioButton
{
	private ChordSymbol chord;

	public ChordButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setSingleLine();
	}

	public ChordSymbol getChord()
	{
		return chord;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Resetting to the base size before each measure makes the scale factor apply to that size
		// instead of compounding on the size already scaled. The result is then scaled by
		// getTextScale and by a further 0.9.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(DimenIds.chordTextSize));
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setTextSize(TypedValue.COMPLEX_UNIT_PX, AndroidUtils.getTextScale(
				getText().toString(),
				getMeasuredWidth(),
				getMeasuredHeight(),
				getPaint()) * 0.9f *
				getTextSize());
	}

	public void setChord(ChordSymbol chord)
	{
		this.chord = chord;
		// A rootless chord with flags 72 is labeled "M"; every other chord uses its toString.
		if (chord.root == null && chord.flags == 72)
			setText("M");
		else
			setText(chord.toString());
	}

	@Deprecated
	protected void setTextBold(CharSequence text)
	{
		setText(Html.fromHtml("<b>" + text + "</b>"));
	}
}
