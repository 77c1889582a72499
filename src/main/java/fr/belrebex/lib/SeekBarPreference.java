/*
 * Stores an integer setting chosen with a seek bar and shows it with prefix and suffix text. The
 * constructor reads `max`, `min`, `interval`, `prefix`, `suffix` and `value` from the app's own
 * attribute namespace and creates a first seek bar. `onCreateView` may replace that bar with one
 * inflated next to the summary view. Bar progress is always the value minus `minValue`.
 * `onProgressChanged` clamps and snaps that progress to `interval`, lets the change listener veto
 * it, then persists it, while `onSetInitialValue` loads the starting value.
 */
package fr.belrebex.lib;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import app.main.LayoutIds;
import app.main.ViewIds;

public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

  private String prefix = "";
  private String suffix = "";

  private int maxValue;
  private int minValue;
  private int interval;
  private int value;

  private SeekBar seekBar;
  private TextView valueView;

  public SeekBarPreference(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
    initSeekBar(context, attributeSet);
  }

  private int readIntAttribute(Context context, AttributeSet attrs, String name, int defaultResult) {
    int result = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", name, 0);
    if (result == 0) {
      return attrs.getAttributeIntValue("http://schemas.android.com/apk/res-auto", name, defaultResult);
    } else {
      return context.getResources().getInteger(result);
    }
  }

  /**
   * Same order as the int reader: resource string first, then the literal text, then
   * `defaultResult` when the attribute is absent.
   */
  private String readStringAttribute(Context context, AttributeSet attrs, String name, String defaultResult) {
    int result = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", name, 0);
    if (result != 0) {
      return context.getResources().getString(result);
    } else {
      final String attr = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", name);
      if (attr != null) {
        return attr;
      } else {
        return defaultResult;
      }
    }
  }

  private void initSeekBar(final Context context, final AttributeSet attrs) {
    readAttributes(context, attrs);
    seekBar = new SeekBar(context, attrs);
    // Progress runs from 0 to `max - min`. For example, min 2 and max 10 give a bar of 0..8.
    seekBar.setMax(maxValue - minValue);

    seekBar.setOnSeekBarChangeListener(this);
  }

  private void readAttributes(final Context context, final AttributeSet attrs) {
    maxValue = readIntAttribute(context, attrs, "max", 10);
    minValue = readIntAttribute(context, attrs, "min", 0);
    final String summary = readStringAttribute(context, attrs, "value", "");
    prefix = readStringAttribute(context, attrs, "prefix", "");
    // With no `suffix` attribute, the text of the `value` attribute becomes the suffix.
    suffix = readStringAttribute(context, attrs, "suffix", summary);
    interval = readIntAttribute(context, attrs, "interval", 1);
  }

  protected void bindViews(final View view) {
    ViewGroup layout = (ViewGroup) view;

    valueView = (TextView) layout.findViewById(ViewIds.seekBarValue);
    valueView.setText(String.valueOf(value));

    // Converts the stored value back to the bar's zero-based progress.
    seekBar.setProgress(value - minValue);

    final TextView trailingText = (TextView) layout.findViewById(ViewIds.seekBarSuffix);
    trailingText.setText(suffix);

    final TextView prefixText = (TextView) layout.findViewById(ViewIds.seekBarPrefix);
    prefixText.setText(prefix);
  }

  @Override
  public void onBindView(final View view) {
    super.onBindView(view);
    bindViews(view);
  }

  @Override
  protected View onCreateView(final ViewGroup parent) {
    View layout = super.onCreateView(parent);

    // The summary view acts as an anchor. If it is missing, nothing is inflated and the bar made
    // in the constructor stays in use.
    View oldViewToReplace = layout.findViewById(android.R.id.summary);

    if (oldViewToReplace != null && oldViewToReplace.getParent() instanceof ViewGroup) {
      LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(
          Context.LAYOUT_INFLATER_SERVICE);
      ViewGroup layoutContainer = (ViewGroup) oldViewToReplace.getParent();
      // Inflating with a parent attaches the layout into the summary's container, so the seek bar
      // and value text sit beside the summary.
      layoutInflater.inflate(LayoutIds.seekbar_dialog, layoutContainer);

      seekBar = (SeekBar) layoutContainer.findViewById(ViewIds.seekBar);
      seekBar.setMax(maxValue - minValue);
      seekBar.setOnSeekBarChangeListener(this);

      valueView = (TextView) layoutContainer.findViewById(ViewIds.seekBarValue);
    }

    return layout;
  }

  @Override
  protected Object onGetDefaultValue(TypedArray ta, int index) {
    // Falls back to 5 when the XML default is not an integer.
    int defaultValue = ta.getInt(index, 5);
    return defaultValue;
  }

  @Override
  public void onProgressChanged(SeekBar seek, int newValue, boolean fromTouch) {
    // For example, with min 0, max 10 and interval 3, progress 7 gives 7 % 3 = 1, which is not
    // zero, then round(2.33) = 2, so the value is 6. Progress 8 rounds 2.67 to 3, giving 9. The
    // final clamp keeps rounded values inside min..max.
    int boundedValue = newValue + minValue;
    if (boundedValue > maxValue) {
      boundedValue = maxValue;
    } else if (boundedValue < minValue) {
      boundedValue = minValue;
    } else if (interval != 1 && boundedValue % interval != 0) {
      int roundedValue = Math.round(((float) boundedValue) / interval);
      boundedValue = Math.max(minValue, Math.min(maxValue, roundedValue * interval));
    }

    // On a veto the bar jumps back to the last accepted value, and nothing is stored.
    if (!callChangeListener(boundedValue)) {
      seek.setProgress(value - minValue);
      return;
    }

    value = boundedValue;
    valueView.setText(String.valueOf(value));
    // Persisting happens on every step of a drag, while `notifyChanged` runs only when the touch
    // ends, so the view is rebound once per drag.
    persistInt(this.value);
  }

  @Override
  public void onStartTrackingTouch(SeekBar seek) {

  }

  @Override
  public void onStopTrackingTouch(SeekBar seek) {
    notifyChanged();
  }

  @Override
  protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
    if (restoreValue) {
      // Uses the current `value` as the fallback when nothing has been persisted yet.
      value = getPersistedInt(value);
    } else {
      // `defaultValue` arrives as the Integer built by `onGetDefaultValue`, and it is persisted at
      // once so later reads find it.
      int temp = (Integer) defaultValue;
      persistInt(temp);
      value = temp;
    }
  }
}
