/*
 * Adds or removes an emoji input filter and an emoji transformation method on a TextView. The
 * constructor picks one of two implementations: EnabledTextViewHelper applies changes directly,
 * while FallbackTextViewHelper wraps an EnabledTextViewHelper and forwards to it only when
 * androidx.emoji2.text.f_2.i() returns true. Filter changes go through applyFilters, which either
 * appends the helper's own EmojiInputFilter or strips every EmojiInputFilter from the array,
 * depending on the enabled flag. Transformation changes wrap the current method in an
 * EmojiTransformationMethod or unwrap it, by the same flag.
 */
package app.emoji;

import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.SparseArray;
import android.widget.TextView;

import util.Checks;

public final class EmojiTextViewHelper {
    private final TextViewHelperBase impl;

    /**
     * The enabled argument selects the implementation, not the initial flag: both paths start with
     * the flag set to true inside EnabledTextViewHelper.
     */
    public EmojiTextViewHelper(TextView textView, boolean enabled) {
        Checks.checkNotNull(textView, "textView cannot be null");
        if (!enabled) {
            this.impl = new FallbackTextViewHelper(textView);
        } else {
            this.impl = new EnabledTextViewHelper(textView);
        }
    }

    public InputFilter[] applyFilters(InputFilter[] inputFilters) {
        return this.impl.applyFilters(inputFilters);
    }

    public void setEnabled(boolean enabled) {
        this.impl.setEnabled(enabled);
    }

    public void setEnabledWithTransform(boolean enabled) {
        this.impl.setEnabledWithTransform(enabled);
    }

    abstract static class TextViewHelperBase {
        abstract InputFilter[] applyFilters(InputFilter[] filters);

        abstract void setEnabled(boolean enabled);

        abstract void setEnabledWithTransform(boolean enabled);

        TextViewHelperBase() {
        }
    }

    private static class FallbackTextViewHelper extends TextViewHelperBase {
        private final EnabledTextViewHelper enabledHelper;

        FallbackTextViewHelper(TextView textView) {
            this.enabledHelper = new EnabledTextViewHelper(textView);
        }

        /**
         * Evaluated on every call rather than cached, so a helper built while the check fails
         * starts forwarding once it passes.
         */
        private boolean isEmojiNotReady() {
            return !androidx.emoji2.text.f_2.i();
        }

        @Override
        InputFilter[] applyFilters(InputFilter[] filters) {
            // While the check fails the filters pass through untouched, so no EmojiInputFilter is
            // added or removed.
            if (isEmojiNotReady()) {
                return filters;
            }
            return this.enabledHelper.applyFilters(filters);
        }

        @Override
        void setEnabled(boolean enabled) {
            if (isEmojiNotReady()) {
                return;
            }
            this.enabledHelper.setEnabled(enabled);
        }

        @Override
        void setEnabledWithTransform(boolean enabled) {
            // Even when not forwarding, the flag is still recorded, so a later applyFilters call
            // made once the check passes adds or removes the filter to match it.
            if (isEmojiNotReady()) {
                this.enabledHelper.setEnabledFlag(enabled);
            } else {
                this.enabledHelper.setEnabledWithTransform(enabled);
            }
        }
    }

    private static class EnabledTextViewHelper extends TextViewHelperBase {
        /**
         * One filter instance per helper; addEmojiFilter tests identity against it to avoid
         * appending a duplicate.
         */
        private final EmojiInputFilter emojiFilter;
        private boolean enabled;
        private final TextView textView;

        EnabledTextViewHelper(TextView textView) {
            this.textView = textView;
            this.enabled = true;
            this.emojiFilter = new EmojiInputFilter(textView);
        }

        /**
         * Returns the same array if this helper's filter is already present by reference,
         * otherwise a copy one slot longer with the filter at the end; e.g. [A, B] becomes [A, B,
         * emojiFilter]. An EmojiInputFilter belonging to another helper does not count as present.
         */
        private InputFilter[] addEmojiFilter(InputFilter[] filters) {
            int i = 0;
            int numFilters = filters.length;
            while (true) {
                if (i >= numFilters) {
                    InputFilter[] newArray = new InputFilter[filters.length + 1];
                    System.arraycopy(filters, 0, newArray, 0, numFilters);
                    newArray[numFilters] = this.emojiFilter;
                    return newArray;
                } else if (filters[i] == this.emojiFilter) {
                    return filters;
                } else {
                    i++;
                }
            }
        }

        /**
         * Keys the result by array index so removeEmojiFilters can test positions with indexOfKey;
         * it matches any EmojiInputFilter, not only this helper's.
         */
        private SparseArray<InputFilter> findEmojiFilters(InputFilter[] filters) {
            SparseArray<InputFilter> output = new SparseArray<>(1);
            for (int i = 0; i < filters.length; i++) {
                InputFilter filter = filters[i];
                if (filter instanceof EmojiInputFilter) {
                    output.put(i, filter);
                }
            }
            return output;
        }

        /**
         * Builds a compacted copy that keeps relative order; e.g. [A, E, B] with E an
         * EmojiInputFilter gives a new length of 3 - 1 = 2 and the result [A, B]. With no matches
         * the original array itself is returned.
         */
        private InputFilter[] removeEmojiFilters(InputFilter[] filters) {
            SparseArray<InputFilter> emojiFilters = findEmojiFilters(filters);
            if (emojiFilters.size() == 0) {
                return filters;
            }
            int numFilters = filters.length;
            InputFilter[] newArray = new InputFilter[filters.length - emojiFilters.size()];
            int newIndex = 0;
            for (int i = 0; i < numFilters; i++) {
                if (emojiFilters.indexOfKey(i) < 0) {
                    newArray[newIndex] = filters[i];
                    newIndex++;
                }
            }
            return newArray;
        }

        private TransformationMethod unwrapTransformation(TransformationMethod transformationMethod) {
            return transformationMethod instanceof EmojiTransformationMethod ? ((EmojiTransformationMethod) transformationMethod).getTransformation() : transformationMethod;
        }

        /**
         * Reapplies through applyFilters so the TextView's filter set matches the current enabled
         * flag.
         */
        private void refreshFilters() {
            InputFilter[] oldFilters = this.textView.getFilters();
            this.textView.setFilters(applyFilters(oldFilters));
        }

        /**
         * Idempotent: a method that is already an EmojiTransformationMethod is returned as is
         * rather than wrapped again.
         */
        private TransformationMethod wrapTransformation(TransformationMethod transformationMethod) {
            if (transformationMethod instanceof EmojiTransformationMethod) {
                return transformationMethod;
            }
            // password fields keep their own transformation
            return transformationMethod instanceof PasswordTransformationMethod ? transformationMethod : new EmojiTransformationMethod(transformationMethod);
        }

        @Override
        InputFilter[] applyFilters(InputFilter[] filters) {
            return !this.enabled ? removeEmojiFilters(filters) : addEmojiFilter(filters);
        }

        /**
         * setEnabled(false) does nothing here, neither clearing the flag nor unwrapping;
         * setEnabled(true) reapplies the transformation according to the stored flag.
         */
        @Override
        void setEnabled(boolean enabled) {
            if (enabled) {
                updateTransformationMethod();
            }
        }

        @Override
        void setEnabledWithTransform(boolean enabled) {
            // The flag is stored first because both updateTransformationMethod and refreshFilters
            // read it.
            this.enabled = enabled;
            updateTransformationMethod();
            refreshFilters();
        }

        void setEnabledFlag(boolean enabled) {
            this.enabled = enabled;
        }

        void updateTransformationMethod() {
            TransformationMethod currentMethod = this.textView.getTransformationMethod();
            TransformationMethod selectedMethod = selectTransformation(currentMethod);
            this.textView.setTransformationMethod(selectedMethod);
        }

        /**
         * Wraps when enabled; when disabled it returns the inner method held by an
         * EmojiTransformationMethod, or the given method unchanged.
         */
        TransformationMethod selectTransformation(TransformationMethod transformationMethod) {
            return this.enabled ? wrapTransformation(transformationMethod) : unwrapTransformation(transformationMethod);
        }
    }
}
