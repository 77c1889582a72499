/*
 * Holds per-class encoder maps and a fallback encoder, and encodes an object by passing them to a
 * new ObjectWriter built over the target stream. The Builder collects registrations in its own
 * maps, and build copies those maps, so later registrations on a Builder do not change a
 * DataEncoder it has already built. encodeToBytes runs the same path into an in-memory stream and
 * returns the bytes.
 */
package encoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import config.Configurator;
import config.EncoderConfig;
import encoding.EncodingException;
import encoding.ObjectEncoder;
import encoding.ObjectEncoderContext;

public class DataEncoder {

    private final Map objectEncoders;
    private final Map valueEncoders;
    private final ObjectEncoder fallbackEncoder;

    DataEncoder(final Map objectEncoders, final Map valueEncoders,
                final ObjectEncoder fallbackEncoder) {
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
    }

    public static Builder builder() {
        return new Builder();
    }

    public void encode(final Object o, final OutputStream stream) throws IOException {
        new ObjectWriter(stream, objectEncoders, valueEncoders, fallbackEncoder).write(o);
    }

    public byte[] encodeToBytes(final Object o) {
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // ByteArrayOutputStream writes do not throw IOException; this catch only satisfies the
        // checked signature of encode.
        try {
            encode(o, stream);
        } catch (IOException doesntHappen) {
            // no IO
        }
        return stream.toByteArray();
    }

    public static final class Builder implements EncoderConfig {

        /**
         * Used when no registered encoder matches a type; it throws EncodingException with the
         * object's canonical class name.
         */
        private static final ObjectEncoder defaultFallbackEncoder = new ObjectEncoder() {
            @Override
            public void encode(final Object o, final ObjectEncoderContext context) {
                throw new EncodingException("Couldn't find encoder for type "
                        + o.getClass().getCanonicalName());
            }
        };

        private final Map objectEncoders;
        private final Map valueEncoders;
        private ObjectEncoder fallbackEncoder;

        public Builder() {
            this.objectEncoders = new HashMap();
            this.valueEncoders = new HashMap();
            this.fallbackEncoder = defaultFallbackEncoder;
        }

        public DataEncoder build() {
            // Copies both maps, so registerEncoder calls made on this Builder after build do not
            // affect the returned encoder.
            return new DataEncoder(new HashMap(objectEncoders), new HashMap(valueEncoders),
                    fallbackEncoder);
        }

        public Builder configure(final Configurator configurator) {
            configurator.configure(this);
            return this;
        }

        @Override
        public Builder registerEncoder(final Class clazz, final ObjectEncoder encoder) {
            objectEncoders.put(clazz, encoder);
            // Removing the class from valueEncoders keeps each class in at most one of the two
            // maps, so the latest object-encoder registration wins.
            valueEncoders.remove(clazz);
            return this;
        }

    }
}
