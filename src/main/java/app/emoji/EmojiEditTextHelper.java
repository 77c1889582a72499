/*
 * Attaches emoji handling to an EditText and wraps its key listener and input connection on
 * request. The constructor registers an EmojiTextWatcher as a text-change listener and installs
 * the shared EmojiEditableFactory, so this wiring happens once per helper. Each public method then
 * delegates to the single EditTextHelperImpl held in impl. Wrapping is idempotent: an already
 * wrapped listener or connection comes back unchanged, so repeated calls do not stack wrappers.
 */
package app.emoji;

import android.text.method.KeyListener;
import android.text.method.NumberKeyListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import util.Checks;

public final class EmojiEditTextHelper {
    private final EditTextHelperBase impl;
    private int maxLength = Integer.MAX_VALUE;
    private int minLength = 0;

    public EmojiEditTextHelper(EditText editText, boolean useDefaultKeyListener) {
        Checks.checkNotNull(editText, "editText cannot be null");
        this.impl = new EditTextHelperImpl(editText, useDefaultKeyListener);
    }

    public KeyListener wrapKeyListener(KeyListener keyListener) {
        return this.impl.wrapKeyListener(keyListener);
    }

    /**
     * A null connection short-circuits to null here, so the implementation never wraps a missing
     * connection.
     */
    public InputConnection wrapInputConnection(InputConnection inputConnection, EditorInfo editorInfo) {
        if (inputConnection == null) {
            return null;
        }
        return this.impl.wrapInputConnection(inputConnection, editorInfo);
    }

    /**
     * Only toggles the text watcher; key listeners and input connections already wrapped and
     * handed out stay as they are.
     */
    public void setEnabled(boolean enabled) {
        this.impl.setEnabled(enabled);
    }

    private static class EditTextHelperImpl extends EditTextHelperBase {
        private final EditText editText;
        private final EmojiTextWatcher watcher;

        EditTextHelperImpl(EditText editText, boolean useDefaultKeyListener) {
            this.editText = editText;
            EmojiTextWatcher emojiTextWatcher = new EmojiTextWatcher(editText, useDefaultKeyListener);
            this.watcher = emojiTextWatcher;
            editText.addTextChangedListener(emojiTextWatcher);
            editText.setEditableFactory(EmojiEditableFactory.getInstance());
        }

        @Override
        KeyListener wrapKeyListener(KeyListener keyListener) {
            // Already wrapped listeners come back as they are, which keeps repeated calls from
            // nesting wrappers; null stays null, and NumberKeyListener instances also bypass
            // wrapping.
            if (keyListener instanceof EmojiKeyListener) {
                return keyListener;
            }
            if (keyListener == null) {
                return null;
            }
            // number-only input is left unwrapped
            if (keyListener instanceof NumberKeyListener) {
                return keyListener;
            }
            return new EmojiKeyListener(keyListener);
        }

        @Override
        InputConnection wrapInputConnection(InputConnection inputConnection, EditorInfo editorInfo) {
            // An existing EmojiInputConnection is returned as is; otherwise the new wrapper is
            // bound to the same EditText the watcher was attached to.
            if (inputConnection instanceof EmojiInputConnection) {
                return inputConnection;
            }
            return new EmojiInputConnection(this.editText, inputConnection, editorInfo);
        }

        @Override
        void setEnabled(boolean enabled) {
            this.watcher.setEnabled(enabled);
        }
    }

    abstract static class EditTextHelperBase {
        abstract KeyListener wrapKeyListener(KeyListener keyListener);

        abstract InputConnection wrapInputConnection(InputConnection inputConnection, EditorInfo editorInfo);

        abstract void setEnabled(boolean enabled);

        EditTextHelperBase() {
        }
    }
}
