/*
 * Per-field context that lets a value encoder write exactly one string or boolean. It forwards
 * that value to the owning ObjectWriter along with the field and inline flag set by reset. reset
 * must be called before each field to clear the encoded flag; a second add without a reset throws
 * EncodingException.
 */
package encoder;

import java.io.IOException;

import encoding.EncodingException;
import encoding.FieldDescriptor;
import encoding.ValueEncoderContext;

class ValueEncoderContextImpl implements ValueEncoderContext {

    private final ObjectWriter encodingRun;

    private boolean encoded = false;
    private FieldDescriptor currentField;
    private boolean inline = false;

    ValueEncoderContextImpl(final ObjectWriter encodingRun) {
        this.encodingRun = encodingRun;
    }

    /**
     * The first call marks the context as used, so any later call throws until reset clears the
     * flag.
     */
    private void checkNotEncoded() {
        if (encoded) {
            throw new EncodingException("Cannot encode a second value in the ValueEncoderContext");
        }
        encoded = true;
    }

    @Override
    public ValueEncoderContext add(final String s) throws IOException {
        checkNotEncoded();
        encodingRun.encodeString(currentField, s, inline);
        return this;
    }

    @Override
    public ValueEncoderContext add(boolean z) throws IOException {
        checkNotEncoded();
        encodingRun.encodeBoolean(currentField, z, inline);
        return this;
    }

    void reset(final FieldDescriptor key, final boolean inline) {
        encoded = false;
        currentField = key;
        this.inline = inline;
    }
}
