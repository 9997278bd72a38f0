package serializers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectStreamField;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import managers.firebase.CanaryCoreFirebaseManager;

import objects.CCFSTConfigurationType;
import objects.CCNullSafety;

import org.nustaq.serialization.FSTConfiguration;
import org.nustaq.serialization.FSTObjectInput;
import org.nustaq.serialization.FSTObjectOutput;

import shared.CCCrypto;
import shared.CCLog;

/**
 * Pairs a plain encode/decode block with CCCrypto. serialize encodes and then encrypts, and
 * deserialize decrypts and then decodes. Both return null on any failure instead of throwing.
 */
public class LambdaSerializer {
	private static CCFSTConfigurationType FSTType;
	private static FSTConfiguration fst;

	/**
	 * Above 1 MiB, the reused FST stream buffers are shrunk after use so one large map is not kept
	 * in memory.
	 */
	static final int kMaxRetainedBufferBytes = 1024 * 1024;

	// Classes whose stored serialVersionUID may differ from the one computed today while their
	// fields are unchanged. When the UID mismatches they are decoded by field shape instead.
	private static final Set<String> kFieldCompatibleClasses =
			new HashSet<>(Arrays.asList(
					"classes.mime.CCMimeMessage",
					"classes.mime.CCMimePart"));

	/**
	 * Recorded as a non-fatal exception when a stored object could not be decoded.
	 */
	static final class UnreadableStoredObjectException extends Exception {
		UnreadableStoredObjectException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	/**
	 * ObjectInputStream that tolerates serialVersionUID drift for allow-listed classes by
	 * returning the local version's descriptor when the stored shape still matches the current
	 * fields exactly. Anything else falls through to the normal InvalidClassException path.
	 */
	private static final class LegacyCompatibleObjectInputStream extends ObjectInputStream {
		LegacyCompatibleObjectInputStream(InputStream in) throws IOException {
			super(in);
		}

		/**
		 * Fields are compared by position: the count must match, and at each index the name, type
		 * code and type string must match. Renamed or reordered fields are rejected.
		 */
		private static boolean hasSameFields(ObjectStreamClass wire, ObjectStreamClass local) {
			ObjectStreamField[] wireFs = wire.getFields();
			ObjectStreamField[] localFs = local.getFields();
			if (wireFs.length != localFs.length) return false;
			for (int i = 0; i < wireFs.length; i++) {
				// Only accept when the stored fields line up 1:1 with the current fields.
				if (!wireFs[i].getName().equals(localFs[i].getName())
						|| wireFs[i].getTypeCode() != localFs[i].getTypeCode()
						|| !Objects.equals(wireFs[i].getTypeString(), localFs[i].getTypeString())) {
					return false;
				}
			}
			return true;
		}

		@Override
		protected ObjectStreamClass readClassDescriptor()
				throws IOException, ClassNotFoundException {
			ObjectStreamClass streamDesc = super.readClassDescriptor();
			if (!kFieldCompatibleClasses.contains(streamDesc.getName())) {
				return streamDesc;
			}
			// Class.forName can throw ClassNotFoundException, which propagates to readObject's
			// caller.
			ObjectStreamClass localDesc =
					ObjectStreamClass.lookup(Class.forName(streamDesc.getName()));
			if (localDesc == null) {
				return streamDesc; // hit the existing InvalidClassException error path
			}
			// The local descriptor is used only when the UIDs differ and the fields match. Equal
			// UIDs need no substitution.
			if (localDesc.getSerialVersionUID() != streamDesc.getSerialVersionUID()
					&& hasSameFields(streamDesc, localDesc)) {
				// Fields line up; using the local descriptor causes no misalignment.
				return localDesc;
			}
			return streamDesc;
		}
	}
	/**
	 * Keys are the exception class name plus its message. The set is shared by all threads.
	 */
	private static final Set<String> reportedReadFailures = ConcurrentHashMap.newKeySet();

	private LambdaSerializeBlock serializeBlock;
	private LambdaDeserializeBlock deserializeBlock;

	/**
	 * How many distinct unreadable-object failures this process has reported. The set is
	 * in-memory only, so it resets on every launch.
	 */
	static int numReportedReadFailures() {
		return reportedReadFailures.size();
	}

	/**
	 * At most this many distinct read failures (de-duped by class + message) are reported.
	 */
	private static final int kMaxReportedReadFailures = 20;

	/**
	 * Logs and records each distinct failure once. Once 20 keys are stored, later failures are
	 * dropped, even new ones.
	 */
	static void reportUnreadableStoredObject(final Exception e) {
		final String key = e.getClass().getName() + ": " + e.getMessage();
		if (reportedReadFailures.size() >= kMaxReportedReadFailures || !reportedReadFailures.add(key)) {
			return;
		}
		try {
			CCLog.e("[Serializer]", "Could not read a stored object, treating it as missing: " + key);
		} catch (Throwable ignored) {
			// Logging must never propagate a failure back into the serialization caller.
		}
		try {
			CanaryCoreFirebaseManager.kFirebase().recordException(
					new UnreadableStoredObjectException(key, e));
		} catch (Throwable ignored) {
			// Reporting must never propagate a failure back into the serialization caller.
		}
	}

	public LambdaSerializer(LambdaSerializeBlock serializeBlock, LambdaDeserializeBlock deserializeBlock) {
		try {
			this.serializeBlock = serializeBlock;
			this.deserializeBlock = deserializeBlock;
		} catch (Exception e) {
			CCLog.e("error", "EncryptorSerializer: " + e.toString());
		}
	}

	/**
	 * Reads an FST-encoded map. Returns null on any failure, including data that is not a
	 * ConcurrentHashMap.
	 */
	public static ConcurrentHashMap deserializeFSTMap(byte[] data) {
		FSTObjectInput in = null;
		try {
			in = fst().getObjectInput(data);

			ConcurrentHashMap o = (ConcurrentHashMap) in.readObject(ConcurrentHashMap.class);
			return o;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				// Prevent the internal buffer from staying too large after a big read.
				if (in != null && data != null && data.length > kMaxRetainedBufferBytes) {
					try {
						// An empty array replaces the reference to the large input array held by
						// the reused stream.
						in.resetForReuseUseArray(new byte[0]);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return null;
	}

	/**
	 * Decodes with Java serialization. IO and class errors are reported and yield null. The cast
	 * to T is unchecked, so a wrong type surfaces at the caller.
	 */
	public static <T> T deserializeNatively(byte[] data) {
		ByteArrayInputStream byteInputStream = new ByteArrayInputStream(data);
		ObjectInputStream in = null;
		try {
			in = new LegacyCompatibleObjectInputStream(byteInputStream);
			// Method for deserialization of object
			return (T) in.readObject();
		}
		catch(IOException | ClassNotFoundException ex) {
			ex.printStackTrace();
			// Report the unreadable stored object; still return null so callers treat it as missing.
			reportUnreadableStoredObject(ex);
		}
		finally {
			CCNullSafety.nullSafeStreamClose(in);
			CCNullSafety.nullSafeStreamClose(byteInputStream);
		}
		return null;
	}

	/**
	 * Built lazily from FSTType, so setFstConfiguration must be called before first use. With no
	 * matching type, fst stays null.
	 */
	private static FSTConfiguration fst() {
		if (fst == null) {
			synchronized (FSTConfiguration.class) {
				if (fst == null) {
					if (CCFSTConfigurationType.ANDROID.equals(FSTType)) {
						fst = FSTConfiguration.createAndroidDefaultConfiguration();
					} else if (CCFSTConfigurationType.WINDOWS.equals(FSTType)) {
						fst = FSTConfiguration.createDefaultConfiguration();
					}
				}
			}
		}

		return fst;
	}

	/**
	 * Writes the map with the ConcurrentHashMap class hint that deserializeFSTMap reads back.
	 * Never returns null: an empty array stands for no output.
	 */
	public static byte[] serializeFSTMap(Map map) {
		FSTObjectOutput out = fst().getObjectOutput();
		byte[] result = null;
		try {
			out.writeObject(map, ConcurrentHashMap.class);
			result = out.getCopyOfWrittenBuffer();
		} catch (IOException e) {
			e.printStackTrace();
			// On IOException, whatever was written so far is returned.
			result = out.getCopyOfWrittenBuffer();
		} finally {
			if (out.getBuffer() != null && out.getBuffer().length > kMaxRetainedBufferBytes) {
				// Shrinks the reused buffer to 4 KiB (1 MiB / 256) so a large write is not
				// retained.
				out.resetForReUse(new byte[kMaxRetainedBufferBytes / 256]);
			}
		}

		if (result == null) result = new byte[0];
		return result;
	}

	/**
	 * Returns null if writing fails, for example when the object is not Serializable.
	 */
	public static byte[] serializeNatively(Object obj) {
		ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
		ObjectOutputStream out = null;
		byte[] returnValue;
		try
		{
			out = new ObjectOutputStream(byteOutputStream);
			out.writeObject(obj);
			returnValue = byteOutputStream.toByteArray();
		}
		catch(IOException ex) {
			ex.printStackTrace();
			returnValue = null;
		}
		finally {
			CCNullSafety.nullSafeStreamClose(out);
			CCNullSafety.nullSafeStreamClose(byteOutputStream);
		}

		return returnValue;
	}

	public static void setFstConfiguration(CCFSTConfigurationType fstConfiguration) {
		FSTType = fstConfiguration;
	}

	/**
	 * Synchronized per instance. Any decrypt or decode exception yields null.
	 */
	public synchronized <T> T deserialize(byte[] data) {
		try {
			byte[] decryptedData = CCCrypto.decrypt(data);

			return (T) deserializeBlock.deserialize(decryptedData);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Synchronized per instance. Any encode or encrypt exception is logged and yields null.
	 */
	public synchronized byte[] serialize(Object obj) {
		try {
			byte[] serializedData = serializeBlock.serialize(obj);

			return CCCrypto.encrypt(serializedData);
		} catch (Exception e) {
			CCLog.e("error", e.toString());
		}

		return null;
	}
}
