/*
 * Holds class-keyed encoder tables and writes objects to a stream by handing them, together with
 * the tables and a fallback, to a new EncoderWriter for each call. The nested Builder collects
 * encoders, and build copies its maps, so later registrations on the builder do not change an
 * encoder already built. Unless replaced, the fallback throws EncodingException naming the
 * object's class.
 */
package unnamed;

import com.google.firebase.encoders.EncodingException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class DataEncoder {
	public final ObjectEncoder fallbackEncoder;
	public final Map objectEncoders;
	public final Map valueEncoders;

	public DataEncoder(Map map, Map map2, ObjectEncoder fallbackEncoder) {
		this.objectEncoders = map;
		this.valueEncoders = map2;
		this.fallbackEncoder = fallbackEncoder;
	}

	public static Builder builder() {
		return new Builder();
	}

	public void encode(Object obj, OutputStream outputStream) throws IOException {
		new EncoderWriter(outputStream, this.objectEncoders, this.valueEncoders, this.fallbackEncoder).encode(obj);
	}

	/**
	 * Collects the output in memory; an IOException is caught, and whatever bytes were written
	 * before it are still returned.
	 */
	public byte[] encodeToBytes(Object obj) {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		try {
			encode(obj, byteArrayOutputStream);
		} catch (IOException e) {
		}
		return byteArrayOutputStream.toByteArray();
	}

	public static final class Builder implements EncoderConfig {
		public static final ObjectEncoder DEFAULT_FALLBACK = (obj, objectEncoderContext) -> encodeUnsupported(obj, (ObjectEncoderContext) objectEncoderContext);
		public ObjectEncoder fallbackEncoder;
		public final Map objectEncoders;
		public final Map valueEncoders;

		public Builder() {
			this.objectEncoders = new HashMap();
			this.valueEncoders = new HashMap();
			this.fallbackEncoder = DEFAULT_FALLBACK;
		}

		private static void encodeUnsupported(Object obj, ObjectEncoderContext context) {
			throwUnsupported(obj, context);
		}

		private static void throwUnsupported(Object obj, ObjectEncoderContext context) {
			throw new EncodingException("Couldn't find encoder for type " + obj.getClass().getCanonicalName());
		}

		public DataEncoder build() {
			return new DataEncoder(new HashMap(this.objectEncoders), new HashMap(this.valueEncoders), this.fallbackEncoder);
		}

		/**
		 * Lets a configurator register encoders on this builder, then returns the same builder for
		 * chaining.
		 */
		public Builder configure(EncoderBuilderConfigurator configurator) {
			configurator.configure(this);
			return this;
		}

		@Override
		public Builder registerEncoder(Class cls, ObjectEncoder objectEncoder) {
			this.objectEncoders.put(cls, objectEncoder);
			// Removing the class from valueEncoders keeps a class from having both kinds of
			// encoder at once, with the later registration winning.
			this.valueEncoders.remove(cls);
			return this;
		}
	}
}
