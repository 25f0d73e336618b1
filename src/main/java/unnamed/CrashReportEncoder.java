/*
 * Serializes crash report sections into a protobuf stream by hand with CodedOutputStream, without
 * generated message classes. Each public write method emits one top-level section. A nested
 * message is written as a tag, then a varint byte length, then its fields. That length comes from
 * a matching size method, which must count exactly the bytes the write method later emits, field
 * for field and null check for null check; otherwise a reader will misparse everything after it.
 * writeEvent is the deepest path: it sizes and writes app threads (crashed thread, other threads,
 * the exception chain, fixed default fields, build identifiers), then device state, then optional
 * log data. The class holds no mutable state; only the two constant ByteStrings are shared.
 */
package unnamed;

import android.app.ActivityManager;
import android.os.Build;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.WireFormat;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.services.common.IdManager;

import java.io.IOException;
import java.util.List;
import java.util.Map;

class CrashReportEncoder {
	
	/**
	 * A one-byte UTF-8 string, so each computeBytesSize(n, ZERO_ID) is 3 bytes: tag, length 1, and
	 * the byte itself. It fills fields 1 and 2 of the fixed message that writeThreads emits at
	 * field 3.
	 */
	private static final ByteString ZERO_ID = ByteString.copyFromUtf8("0");
	/**
	 * Written as field 8 of the app info, only when a unity version string is supplied.
	 */
	private static final ByteString UNITY_PLATFORM = ByteString.copyFromUtf8("Unity");
	
	/**
	 * Unlike the other writers, this one adds no enclosing tag or length, so the three fields land
	 * at whatever message level the stream is currently in. Field 1 takes id and field 2 takes
	 * name, the reverse of the parameter order.
	 */
	public static void writeUserInfo(CodedOutputStream stream, String name, 
			String id, long value) throws IOException {
		stream.writeBytes(1, ByteString.copyFromUtf8(id));
		stream.writeBytes(2, ByteString.copyFromUtf8(name));
		stream.writeUInt64(3, value);
	}
	
	/**
	 * Writes the app info message at field 7: api key (1), version name (2), install uuid (3), a
	 * nested message at 5 holding the version code, build id (6), the optional pair 8/9, and
	 * delivery mechanism (10). When unityVersion is null, fields 8 and 9 are dropped, and
	 * sizeAppInfo receives null so that it skips them too.
	 */
	public static void writeAppInfo(CodedOutputStream stream, String apiKey, 
			String versionCode, String versionName, String installUuid, 
			String buildId, int deliveryMechanism, String unityVersion)
			throws IOException {
		ByteString apiKeyString = ByteString.copyFromUtf8(apiKey);
		ByteString versionCodeString = ByteString.copyFromUtf8(versionCode);
		ByteString versionNameString = ByteString.copyFromUtf8(versionName);
		ByteString installUuidString = ByteString.copyFromUtf8(installUuid);
		ByteString buildIdString = ByteString.copyFromUtf8(buildId);
		ByteString unityVersionString = (unityVersion != null)
				? ByteString.copyFromUtf8(unityVersion) : null;
		stream.writeTag(7, WireFormat.WIRETYPE_LENGTH_DELIMITED);
		// The size is computed from the same ByteString instances written below, so each string
		// is converted only once.
		stream
				.writeUInt32NoTag(sizeAppInfo(apiKeyString, versionCodeString, versionNameString, installUuidString, buildIdString,
						deliveryMechanism, unityVersionString));
		stream.writeBytes(1, apiKeyString);
		stream.writeBytes(2, versionNameString);
		stream.writeBytes(3, installUuidString);
		// The version code sits in its own nested message, as that message's field 1. For "12" the
		// inner size is 1 tag + 1 length + 2 bytes = 4, and sizeAppInfo counts 1 + 1 + 4 = 6 bytes
		// for the whole wrapper.
		stream.writeTag(5, WireFormat.WIRETYPE_LENGTH_DELIMITED);
		stream.writeUInt32NoTag(sizeOfIdentifier(versionCodeString));
		stream.writeBytes(1, versionCodeString);
		stream.writeBytes(6, buildIdString);
		// This tests the String rather than unityVersionString; the result is the same, because
		// the ByteString is null exactly when the String is.
		if (unityVersion != null) {
			stream.writeBytes(8, UNITY_PLATFORM);
			stream.writeBytes(9, unityVersionString);
		}

		// Written last as an enum varint; a value below 128 costs 2 bytes with its tag.
		stream.writeEnum(10, deliveryMechanism);
	}
	
	/**
	 * Writes the OS message at field 8: a constant enum 3 in field 1, then Build.VERSION release
	 * and codename, then the emulator flag. The ByteStrings are built once and handed to
	 * sizeOsInfo, so the declared length matches the written bytes.
	 */
	public static void writeOsInfo(final CodedOutputStream stream, final boolean isEmulator) throws IOException {
        final ByteString releaseString = ByteString.copyFromUtf8(Build.VERSION.RELEASE);
        final ByteString codeName = ByteString.copyFromUtf8(Build.VERSION.CODENAME);
        stream.writeTag(8, WireFormat.WIRETYPE_LENGTH_DELIMITED);
        stream.writeUInt32NoTag(sizeOsInfo(releaseString, codeName, isEmulator));
        stream.writeEnum(1, 3);
        stream.writeBytes(2, releaseString);
        stream.writeBytes(3, codeName);
        stream.writeBool(4, isEmulator);
    }
	
	/**
	 * Writes the device message at field 9. The parameters are used as named: model goes out as
	 * enum field 3, the long isEmulator as uint64 field 7, and emulated as bool field 10. The
	 * three optional strings pass through toByteString, so a null input stays null.
	 */
	public static void writeDeviceInfo(final CodedOutputStream stream, final String architecture, final int model, final String availableProcessors, 
            final int availableRam, final long diskSpace, final long isEmulator, final boolean emulated, final Map<IdManager.DeviceIdentifierType, String> deviceIds, 
            final int state, final String manufacturer, final String modelClass) throws IOException {
        final ByteString architectureString = ByteString.copyFromUtf8(architecture);
        final ByteString processorsString = toByteString(availableProcessors);
        final ByteString modelClassString = toByteString(modelClass);
        final ByteString manufacturerString = toByteString(manufacturer);
        stream.writeTag(9, WireFormat.WIRETYPE_LENGTH_DELIMITED);
        stream.writeUInt32NoTag(sizeDeviceInfo(model, architectureString, processorsString, availableRam, diskSpace, isEmulator, emulated, deviceIds, state, manufacturerString, modelClassString));
        stream.writeBytes(1, architectureString);
        stream.writeEnum(3, model);
        stream.writeBytes(4, processorsString);
        stream.writeUInt32(5, availableRam);
        stream.writeUInt64(6, diskSpace);
        stream.writeUInt64(7, isEmulator);
        stream.writeBool(10, emulated);
        // Each device id entry becomes its own nested message at repeated field 11. It holds the
        // type's protobufIndex as enum field 1 and the value as field 2, and its length comes from
        // sizeDeviceId for the same entry. Iteration order does not matter, because each length is
        // computed just before its own entry.
        for (final Map.Entry<IdManager.DeviceIdentifierType, String> entry : deviceIds.entrySet()) {
            stream.writeTag(11, WireFormat.WIRETYPE_LENGTH_DELIMITED);
            stream.writeUInt32NoTag(sizeDeviceId(entry.getKey(), entry.getValue()));
            stream.writeEnum(1, entry.getKey().protobufIndex);
            stream.writeBytes(2, ByteString.copyFromUtf8(entry.getValue()));
        }
        stream.writeUInt32(12, state);
        // A null manufacturer or model class omits field 13 or 14; sizeDeviceInfo applies the same
        // two null tests.
        if (manufacturerString != null) {
            stream.writeBytes(13, manufacturerString);
        }
        if (modelClassString != null) {
            stream.writeBytes(14, modelClassString);
        }
    }
	
	/**
	 * Writes the identifiers message at field 6. Its length is summed inline from the same
	 * ByteStrings rather than through a separate size method.
	 */
	public static void writeIdentifiers(final CodedOutputStream stream, final String deviceId, final String advertisingId, final String additionalId) throws IOException {
        // A null device id becomes the empty string, so field 1 is always present; an empty value
        // still costs 2 bytes (tag plus a zero length).
        final ByteString deviceIdString = ByteString.copyFromUtf8((deviceId == null) ? "" : deviceId);
        final ByteString advertisingIdString = toByteString(advertisingId);
        final ByteString additionalIdString = toByteString(additionalId);
        // The sizing mirrors the writes below. For example, with only device id "abc", the size is
        // 1 + 1 + 3 = 5, so the stream gets tag 6, length 5, then field 1.
        int sizeIdentifiers = 0;
        sizeIdentifiers += CodedOutputStream.computeBytesSize(1, deviceIdString);
        if (advertisingId != null) {
            sizeIdentifiers += CodedOutputStream.computeBytesSize(2, advertisingIdString);
        }
        if (additionalId != null) {
            sizeIdentifiers += CodedOutputStream.computeBytesSize(3, additionalIdString);
        }
        stream.writeTag(6, WireFormat.WIRETYPE_LENGTH_DELIMITED);
        stream.writeUInt32NoTag(sizeIdentifiers);
        stream.writeBytes(1, deviceIdString);
        if (advertisingId != null) {
            stream.writeBytes(2, advertisingIdString);
        }
        if (additionalId != null) {
            stream.writeBytes(3, additionalIdString);
        }
    }
	
	/**
	 * Writes one event at field 10: timestamp (1), session id (2), the app threads message (3),
	 * device state (5), and log data (6) when there is any. The whole event length is computed up
	 * front by walking every thread, frame and cause, so all stack data is converted to bytes
	 * twice: once by the size pass and once by the write pass.
	 */
	public static void writeEvent(CodedOutputStream stream, long timestamp,
			String sessionId, ThrowableSnapshot throwableProxy, Thread thread,
			StackTraceElement[] stackTraceElements, Thread[] threadArray,
			List<StackTraceElement[]> stackTraceList,
			Map<String, String> customAttributes, LogBuffer logDataBuffer,
			ActivityManager.RunningAppProcessInfo runningAppProcessInfo, int rotation,
			String buildId, String uuid, Float batteryLevel, int batteryVelocity, boolean proximityOn, long ramUsed,
			long diskUsed) throws IOException {
		// Causes nested deeper than this are only counted, not written
		final int maxCauseDepth = 8;
		// Converted once and passed into both the size pass and the write pass, which reach it in
		// the identifiers message inside writeThreads.
		ByteString buildIdProto = ByteString.copyFromUtf8(buildId);
		// Dashes are stripped, so a 36-character UUID text with four dashes becomes 32 characters.
		// A null uuid stays null, which drops identifier field 4 in both passes.
		ByteString uuidString = (uuid == null) ? null : ByteString.copyFromUtf8(uuid
				.replace("-", ""));
		// The log bytes are taken once and used for both sizing and writing; null means field 6 is
		// left out entirely.
		ByteString logData = logDataBuffer.getLogData();
		if (logData == null) {
			Fabric.getLogger().d("CrashlyticsCore",
					"No log data to include with this event.");
		}
		// The clear runs right after the data is taken and before anything is written, so the
		// buffer is emptied even if a later write throws. The local logData still holds this
		// event's bytes.
		logDataBuffer.clearLog();
		stream.writeTag(10, WireFormat.WIRETYPE_LENGTH_DELIMITED);
		stream
				.writeUInt32NoTag(
						sizeEvent(timestamp, sessionId, throwableProxy, thread,
								stackTraceElements, threadArray, stackTraceList,
								maxCauseDepth, customAttributes, runningAppProcessInfo,
								rotation, buildIdProto, uuidString, batteryLevel, batteryVelocity, proximityOn, ramUsed, diskUsed,
								logData));
		stream.writeUInt64(1, timestamp);
		stream.writeBytes(2, ByteString.copyFromUtf8(sessionId));
		// Fields 3, 5 and 6 are emitted in the same set that sizeEvent sums. The sum does not
		// depend on order, but every byte written here must be counted there.
		writeAppThreads(stream, throwableProxy, thread, stackTraceElements, threadArray,
				stackTraceList, maxCauseDepth, buildIdProto, uuidString, customAttributes,
				runningAppProcessInfo, rotation);
		writeDeviceState(stream, batteryLevel, batteryVelocity, proximityOn, rotation, ramUsed, diskUsed);
		writeLogData(stream, logData);
	}
	
	/**
	 * Writes the app threads message at field 3. It contains the threads message (1), one message
	 * per custom attribute (repeated 2), a background flag (3) and rotation (4).
	 */
	private static void writeAppThreads(final CodedOutputStream stream, final ThrowableSnapshot throwableProxy, final Thread thread, final StackTraceElement[] stackTrace, final Thread[] otherThreads, final List<StackTraceElement[]> otherStackTraces, final int maxCauseDepth, final ByteString buildIdString, final ByteString uuidString, final Map<String, String> map, final ActivityManager.RunningAppProcessInfo runningAppProcessInfo, final int rotation) throws IOException {
        stream.writeTag(3, WireFormat.WIRETYPE_LENGTH_DELIMITED);
        stream.writeUInt32NoTag(sizeAppThreads(throwableProxy, thread, stackTrace, otherThreads, otherStackTraces, maxCauseDepth, buildIdString, uuidString, map, runningAppProcessInfo, rotation));
        writeThreads(stream, throwableProxy, thread, stackTrace, otherThreads, otherStackTraces, maxCauseDepth, buildIdString, uuidString);
        // An empty map writes nothing, and sizeAppThreads loops over it adding zero, so both
        // agree. A null map is skipped by both.
        if (map != null && !map.isEmpty()) {
            writeCustomAttributes(stream, map);
        }
        if (runningAppProcessInfo != null) {
            // True for any importance other than foreground. The field is absent when the process
            // info is null, which sizeAppThreads matches.
            stream.writeBool(3, runningAppProcessInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        }
        stream.writeUInt32(4, rotation);
    }
	
	/**
	 * The crashed thread goes first, with importance 4 and crashed frames. Then each other thread
	 * follows at importance 0, paired with its stack at the same index in otherStackTraces. That
	 * list needs at least otherThreads.length entries, or get(i) throws.
	 */
	private static void writeThreads(final CodedOutputStream stream, final ThrowableSnapshot throwableProxy, final Thread thread, final StackTraceElement[] stackTrace, final Thread[] otherThreads, final List<StackTraceElement[]> otherStackTraces, final int maxCauseDepth, final ByteString buildIdString, final ByteString uuidString) throws IOException {
        stream.writeTag(1, WireFormat.WIRETYPE_LENGTH_DELIMITED);
        stream.writeUInt32NoTag(sizeThreads(throwableProxy, thread, stackTrace, otherThreads, otherStackTraces, maxCauseDepth, buildIdString, uuidString));
        writeThread(stream, thread, stackTrace, 4, true);
        for (int length = otherThreads.length, i = 0; i < length; ++i) {
            writeThread(stream, otherThreads[i], otherStackTraces.get(i), 0, false);
        }
        // The exception starts at depth 1 in field 2. With maxCauseDepth 8, at most eight
        // throwables of the chain are written as nested messages.
        writeException(stream, throwableProxy, 1, maxCauseDepth, 2);
        // A fixed message: ZERO_ID in fields 1 and 2 and 0 in field 3, giving 3 + 3 + 2 = 8 bytes,
        // as sizeDefaultFields returns.
        stream.writeTag(3, WireFormat.WIRETYPE_LENGTH_DELIMITED);
        stream.writeUInt32NoTag(sizeDefaultFields());
        stream.writeBytes(1, CrashReportEncoder.ZERO_ID);
        stream.writeBytes(2, CrashReportEncoder.ZERO_ID);
        stream.writeUInt64(3, 0L);
        // The identifiers message holds two zero uint64 fields of 2 bytes each, the build id, and
        // the uuid only when one was given.
        stream.writeTag(4, WireFormat.WIRETYPE_LENGTH_DELIMITED);
        stream.writeUInt32NoTag(sizeIdentifiers(buildIdString, uuidString));
        stream.writeUInt64(1, 0L);
        stream.writeUInt64(2, 0L);
        stream.writeBytes(3, buildIdString);
        if (uuidString != null) {
            stream.writeBytes(4, uuidString);
        }
    }
	
	/**
	 * Each entry becomes its own nested message at repeated field 2, with key in field 1 and value
	 * in field 2. A null value is written as the empty string, which is also what
	 * sizeCustomAttribute counts.
	 */
	private static void writeCustomAttributes(final CodedOutputStream stream, final Map<String, String> map) throws IOException {
        for (final Map.Entry<String, String> entry : map.entrySet()) {
            stream.writeTag(2, WireFormat.WIRETYPE_LENGTH_DELIMITED);
            stream.writeUInt32NoTag(sizeCustomAttribute(entry.getKey(), entry.getValue()));
            stream.writeBytes(1, ByteString.copyFromUtf8(entry.getKey()));
            String value;
            if ((value = entry.getValue()) == null) {
                value = "";
            }
            stream.writeBytes(2, ByteString.copyFromUtf8(value));
        }
    }
	
	/**
	 * Recursive: the top exception uses fieldNumber 2 and each nested cause uses 6. The message
	 * holds the class name (1), the message text when non-null (3), and every frame as repeated
	 * field 4 marked as crashed.
	 */
	private static void writeException(final CodedOutputStream stream, final ThrowableSnapshot throwableSnapshot, final int depth, final int maxDepth, final int fieldNumber) throws IOException {
        int skippedCauses = 0;
        stream.writeTag(fieldNumber, WireFormat.WIRETYPE_LENGTH_DELIMITED);
        stream.writeUInt32NoTag(sizeException(throwableSnapshot, depth, maxDepth));
        stream.writeBytes(1, ByteString.copyFromUtf8(throwableSnapshot.className));
        final String message = throwableSnapshot.message;
        if (message != null) {
            stream.writeBytes(3, ByteString.copyFromUtf8(message));
        }
        final StackTraceElement[] stackTrace = throwableSnapshot.stackTrace;
        for (int i = 0; i < stackTrace.length; ++i) {
            writeFrame(stream, 4, stackTrace[i], true);
        }
        // For a chain of 10 throwables, depths 1 to 8 are written nested. At depth 8 the loop
        // counts the 2 remaining causes and writes field 7 = 2. A chain of 8 or fewer never writes
        // field 7.
        ThrowableSnapshot cause = throwableSnapshot.cause;
        if (cause != null) {
            if (depth < maxDepth) {
                writeException(stream, cause, depth + 1, maxDepth, 6);
            }
            else {
                while (cause != null) {
                    cause = cause.cause;
                    ++skippedCauses;
                }
                stream.writeUInt32(7, skippedCauses);
            }
        }
    }
	
	/**
	 * Writes one thread message: the name (1), the importance (2), and each frame as repeated
	 * field 3, carrying the crashed flag through.
	 */
	private static void writeThread(final CodedOutputStream stream, final Thread thread, final StackTraceElement[] stackTrace, final int importance, final boolean crashed) throws IOException {
        stream.writeTag(1, WireFormat.WIRETYPE_LENGTH_DELIMITED);
        stream.writeUInt32NoTag(sizeThread(thread, stackTrace, importance, crashed));
        stream.writeBytes(1, ByteString.copyFromUtf8(thread.getName()));
        stream.writeUInt32(2, importance);
        for (int length = stackTrace.length, i = 0; i < length; ++i) {
            writeFrame(stream, 3, stackTrace[i], crashed);
        }
    }
	
	/**
	 * Field 1 holds the line number clamped at 0 for native frames and 0 for all others. Field 2
	 * joins class and method, as in "java.lang.Thread.run". Field 3 holds the file name when
	 * known. Field 4 holds the line number only for non-native frames with a positive line, so
	 * unknown lines such as -1 are dropped.
	 */
	private static void writeFrame(final CodedOutputStream stream, final int fieldNumber, final StackTraceElement stackTraceElement, final boolean crashed) throws IOException {
        final int crashedImportance = 4;
        stream.writeTag(fieldNumber, WireFormat.WIRETYPE_LENGTH_DELIMITED);
        stream.writeUInt32NoTag(sizeFrame(stackTraceElement, crashed));
        if (stackTraceElement.isNativeMethod()) {
            stream.writeUInt64(1, Math.max(stackTraceElement.getLineNumber(), 0));
        }
        else {
            stream.writeUInt64(1, 0L);
        }
        stream.writeBytes(2, ByteString.copyFromUtf8(stackTraceElement.getClassName() + "." + stackTraceElement.getMethodName()));
        if (stackTraceElement.getFileName() != null) {
            stream.writeBytes(3, ByteString.copyFromUtf8(stackTraceElement.getFileName()));
        }
        if (!stackTraceElement.isNativeMethod() && stackTraceElement.getLineNumber() > 0) {
            stream.writeUInt64(4, stackTraceElement.getLineNumber());
        }
        // Crashed frames get 4 in field 5 and the others 0. Any value below 128 is a single varint
        // byte, so this field is always 2 bytes; that is how sizeFrame counts it.
        int type = crashedImportance;
        if (!crashed) {
            type = 0;
        }
        stream.writeUInt32(5, type);
    }
	
	/**
	 * Writes the device state message at field 5. The battery level is optional and costs 5 bytes
	 * when present (tag plus a fixed 4-byte float). Velocity uses sint32 zigzag encoding, so -1
	 * becomes 1 and fits in one byte, whereas a plain int32 would spend 10 bytes on any negative
	 * value.
	 */
	private static void writeDeviceState(final CodedOutputStream stream, final Float batteryLevel, final int batteryVelocity, final boolean proximityOn, final int rotation, final long ramUsed, final long diskUsed) throws IOException {
        stream.writeTag(5, WireFormat.WIRETYPE_LENGTH_DELIMITED);
        stream.writeUInt32NoTag(sizeDeviceState(batteryLevel, batteryVelocity, proximityOn, rotation, ramUsed, diskUsed));
        if (batteryLevel != null) {
            stream.writeFloat(1, batteryLevel.floatValue());
        }
        stream.writeSInt32(2, batteryVelocity);
        stream.writeBool(3, proximityOn);
        stream.writeUInt32(4, rotation);
        stream.writeUInt64(5, ramUsed);
        stream.writeUInt64(6, diskUsed);
    }
	
	/**
	 * Field 6 appears only when logData is non-null. For a 200-byte log, the inner size is 1 + 2 +
	 * 200 = 203, and the whole field is 1 + 2 + 203 = 206 bytes.
	 */
	private static void writeLogData(final CodedOutputStream stream, final ByteString logData) throws IOException {
        if (logData != null) {
            stream.writeTag(6, WireFormat.WIRETYPE_LENGTH_DELIMITED);
            stream.writeUInt32NoTag(sizeLogData(logData));
            stream.writeBytes(1, logData);
        }
    }
	
	/**
	 * Mirrors writeAppInfo field for field. The nested field 5 is counted as its tag, plus the
	 * varint of its size, plus the size itself.
	 */
	private static int sizeAppInfo(final ByteString apiKeyString, final ByteString versionCodeString, final ByteString versionNameString, final ByteString installUuidString, final ByteString buildIdString, final int deliveryMechanism, final ByteString unityVersionString) {
        final int headerSize = CodedOutputStream.computeBytesSize(1, apiKeyString) + CodedOutputStream.computeBytesSize(2, versionNameString) + CodedOutputStream.computeBytesSize(3, installUuidString);
        final int sizeOfIdentifier = sizeOfIdentifier(versionCodeString);
        int size = headerSize + (CodedOutputStream.computeTagSize(5) + CodedOutputStream.computeUInt32SizeNoTag(sizeOfIdentifier) + sizeOfIdentifier) + CodedOutputStream.computeBytesSize(6, buildIdString);
        if (unityVersionString != null) {
            size += CodedOutputStream.computeBytesSize(8, CrashReportEncoder.UNITY_PLATFORM) + CodedOutputStream.computeBytesSize(9, unityVersionString);
        }
        return size + CodedOutputStream.computeEnumSize(10, deliveryMechanism);
    }
	
	/**
	 * Shared by sizeAppInfo and writeAppInfo, so the version-code wrapper's declared length and
	 * its counted length come from one formula.
	 */
	private static int sizeOfIdentifier(final ByteString identifier) {
        return CodedOutputStream.computeBytesSize(1, identifier);
    }
	
	/**
	 * The constant enum 3 and the boolean each take 2 bytes; the two strings add tag + length
	 * varint + bytes each.
	 */
	private static int sizeOsInfo(final ByteString releaseString, final ByteString codeNameString, final boolean isEmulator) {
        return CodedOutputStream.computeEnumSize(1, 3) + CodedOutputStream.computeBytesSize(2, releaseString) + CodedOutputStream.computeBytesSize(3, codeNameString) + CodedOutputStream.computeBoolSize(4, isEmulator);
    }
	
    /**
     * Converts the value to UTF-8 again, separately from the writer; the two results agree because
     * the conversion is deterministic.
     */
    private static int sizeDeviceId(final IdManager.DeviceIdentifierType deviceIdentifierType, final String value) {
        return CodedOutputStream.computeEnumSize(1, deviceIdentifierType.protobufIndex) + CodedOutputStream.computeBytesSize(2, ByteString.copyFromUtf8(value));
    }
	
	/**
	 * Unlike the writer, this guards the map against null. Each device id adds tag 11 (1 byte),
	 * the varint of its size, and the size itself.
	 */
	private static int sizeDeviceInfo(final int model, final ByteString architectureString, final ByteString processorsString, final int availableRam, final long diskSpace, final long isEmulator, final boolean emulated, final Map<IdManager.DeviceIdentifierType, String> map, final int state, final ByteString manufacturerString, final ByteString modelClassString) {
        int size = CodedOutputStream.computeBytesSize(1, architectureString) + CodedOutputStream.computeEnumSize(3, model) + ((processorsString == null) ? 0 : CodedOutputStream.computeBytesSize(4, processorsString)) + CodedOutputStream.computeUInt32Size(5, availableRam) + CodedOutputStream.computeUInt64Size(6, diskSpace) + CodedOutputStream.computeUInt64Size(7, isEmulator) + CodedOutputStream.computeBoolSize(10, emulated);
        if (map != null) {
            for (final Map.Entry<IdManager.DeviceIdentifierType, String> entry : map.entrySet()) {
                final int sizeDeviceId = sizeDeviceId(entry.getKey(), entry.getValue());
                size += CodedOutputStream.computeTagSize(11) + CodedOutputStream.computeUInt32SizeNoTag(sizeDeviceId) + sizeDeviceId;
            }
        }
        return size + CodedOutputStream.computeUInt32Size(12, state) + ((manufacturerString == null) ? 0 : CodedOutputStream.computeBytesSize(13, manufacturerString)) + ((modelClassString == null) ? 0 : CodedOutputStream.computeBytesSize(14, modelClassString));
    }
	
	/**
	 * Zero-valued uint64 fields are still written, so each costs 2 bytes (tag plus a single 0
	 * byte). A 40-character build id adds 1 + 1 + 40, giving 46 bytes in all without a uuid.
	 */
	private static int sizeIdentifiers(final ByteString buildIdString, final ByteString uuidString) {
        int size = CodedOutputStream.computeUInt64Size(1, 0L) + CodedOutputStream.computeUInt64Size(2, 0L) + CodedOutputStream.computeBytesSize(3, buildIdString);
        if (uuidString != null) {
            size += CodedOutputStream.computeBytesSize(4, uuidString);
        }
        return size;
    }
	
	/**
	 * Sums the header fields 1 and 2, the wrapped app threads message, the wrapped device state,
	 * and the wrapped log only when logData is non-null. This matches what writeEvent and
	 * writeLogData emit.
	 */
	private static int sizeEvent(final long timestamp, final String sessionId, final ThrowableSnapshot throwableSnapshot, final Thread thread, final StackTraceElement[] stackTrace, final Thread[] otherThreads, final List<StackTraceElement[]> otherStackTraces, final int maxCauseDepth, final Map<String, String> map, final ActivityManager.RunningAppProcessInfo runningAppProcessInfo, final int rotation, final ByteString buildIdString, final ByteString uuidString, final Float batteryLevel, final int batteryVelocity, final boolean proximityOn, final long ramUsed, final long diskUsed, final ByteString logData) {
        final int headerSize = CodedOutputStream.computeUInt64Size(1, timestamp) + CodedOutputStream.computeBytesSize(2, ByteString.copyFromUtf8(sessionId));
        final int sizeAppThreads = sizeAppThreads(throwableSnapshot, thread, stackTrace, otherThreads, otherStackTraces, maxCauseDepth, buildIdString, uuidString, map, runningAppProcessInfo, rotation);
        final int sizeDeviceState = sizeDeviceState(batteryLevel, batteryVelocity, proximityOn, rotation, ramUsed, diskUsed);
        // Wrapper arithmetic: an app threads body of 300 bytes costs 1 tag byte + 2 varint bytes +
        // 300 = 303.
        int size = CodedOutputStream.computeTagSize(3) + CodedOutputStream.computeUInt32SizeNoTag(sizeAppThreads) + sizeAppThreads + headerSize;
        int deviceStateHeader = CodedOutputStream.computeTagSize(5) + CodedOutputStream.computeUInt32SizeNoTag(sizeDeviceState);
        if (logData != null) {
            final int sizeLogData = sizeLogData(logData);
            size += deviceStateHeader + sizeDeviceState + sizeLogData + (CodedOutputStream.computeTagSize(6) + CodedOutputStream.computeUInt32SizeNoTag(sizeLogData));
        }
        else {
            size += deviceStateHeader + sizeDeviceState;
        }
        return size;
    }
	
	/**
	 * Mirrors writeAppThreads. The threads message is always wrapped; the attributes, the
	 * background flag and rotation follow the same presence rules as the writer.
	 */
	private static int sizeAppThreads(final ThrowableSnapshot throwableSnapshot, final Thread thread, final StackTraceElement[] stackTrace, final Thread[] otherThreads, final List<StackTraceElement[]> otherStackTraces, final int maxCauseDepth, final ByteString buildIdString, final ByteString uuidString, final Map<String, String> map, final ActivityManager.RunningAppProcessInfo runningAppProcessInfo, final int rotation) {
        final int sizeThreads = sizeThreads(throwableSnapshot, thread, stackTrace, otherThreads, otherStackTraces, maxCauseDepth, buildIdString, uuidString);
        int size = CodedOutputStream.computeTagSize(1) + CodedOutputStream.computeUInt32SizeNoTag(sizeThreads) + sizeThreads;
        if (map != null) {
            for (final Map.Entry<String, String> entry : map.entrySet()) {
                final int sizeCustomAttribute = sizeCustomAttribute(entry.getKey(), entry.getValue());
                size = size + CodedOutputStream.computeTagSize(2) + CodedOutputStream.computeUInt32SizeNoTag(sizeCustomAttribute) + sizeCustomAttribute;
            }
        }
        if (runningAppProcessInfo != null) {
            size += CodedOutputStream.computeBoolSize(3, runningAppProcessInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        }
        return size + CodedOutputStream.computeUInt32Size(4, rotation);
    }
	
	/**
	 * Mirrors writeThreads in its sizes: the crashed thread with importance 4, each other thread
	 * at 0, the exception from depth 1, then the two fixed nested messages, each with a one-byte
	 * tag.
	 */
	private static int sizeThreads(final ThrowableSnapshot throwableSnapshot, final Thread thread, final StackTraceElement[] stackTrace, final Thread[] otherThreads, final List<StackTraceElement[]> otherStackTraces, final int maxCauseDepth, final ByteString buildIdString, final ByteString uuidString) {
        final int sizeThread = sizeThread(thread, stackTrace, 4, true);
        int size = CodedOutputStream.computeTagSize(1) + CodedOutputStream.computeUInt32SizeNoTag(sizeThread) + sizeThread;
        for (int length = otherThreads.length, i = 0; i < length; ++i) {
            final int otherThreadSize = sizeThread(otherThreads[i], otherStackTraces.get(i), 0, false);
            size = size + CodedOutputStream.computeTagSize(1) + CodedOutputStream.computeUInt32SizeNoTag(otherThreadSize) + otherThreadSize;
        }
        final int sizeException = sizeException(throwableSnapshot, 1, maxCauseDepth);
        final int sizeDefaultFields = sizeDefaultFields();
        final int sizeIdentifiers = sizeIdentifiers(buildIdString, uuidString);
        return size + CodedOutputStream.computeTagSize(2) + CodedOutputStream.computeUInt32SizeNoTag(sizeException) + sizeException + (CodedOutputStream.computeTagSize(3) + CodedOutputStream.computeUInt32SizeNoTag(sizeDefaultFields)) + sizeDefaultFields + (CodedOutputStream.computeTagSize(3) + CodedOutputStream.computeUInt32SizeNoTag(sizeIdentifiers)) + sizeIdentifiers;
    }
	
	/**
	 * Null values count as the empty string, the same substitution writeCustomAttributes makes.
	 */
	private static int sizeCustomAttribute(final String key, final String value) {
        return CodedOutputStream.computeBytesSize(1, ByteString.copyFromUtf8(key)) + CodedOutputStream.computeBytesSize(2, ByteString.copyFromUtf8((value == null) ? "" : value));
    }
	
	private static int sizeDeviceState(final Float batteryLevel, final int batteryVelocity, final boolean proximityOn, final int rotation, final long ramUsed, final long diskUsed) {
        int size = 0;
        if (batteryLevel != null) {
            size = CodedOutputStream.computeFloatSize(1, batteryLevel.floatValue());
        }
        return size + CodedOutputStream.computeSInt32Size(2, batteryVelocity) + CodedOutputStream.computeBoolSize(3, proximityOn) + CodedOutputStream.computeUInt32Size(4, rotation) + CodedOutputStream.computeUInt64Size(5, ramUsed) + CodedOutputStream.computeUInt64Size(6, diskUsed);
    }
	
	private static int sizeLogData(final ByteString logData) {
        return CodedOutputStream.computeBytesSize(1, logData);
    }
	
	/**
	 * Follows exactly the recursion and cutoff of writeException. Below maxDepth a cause adds a
	 * wrapped field 6; at the cutoff the remaining chain length becomes one uint32 in field 7.
	 */
	private static int sizeException(final ThrowableSnapshot throwableSnapshot, final int depth, final int maxDepth) {
        int size = CodedOutputStream.computeBytesSize(1, ByteString.copyFromUtf8(throwableSnapshot.className));
        final String message = throwableSnapshot.message;
        if (message != null) {
            size += CodedOutputStream.computeBytesSize(3, ByteString.copyFromUtf8(message));
        }
        for (final StackTraceElement stackTraceElement : throwableSnapshot.stackTrace) {
            final int sizeFrame = sizeFrame(stackTraceElement, true);
            size = size + (CodedOutputStream.computeTagSize(4) + CodedOutputStream.computeUInt32SizeNoTag(sizeFrame)) + sizeFrame;
        }
        ThrowableSnapshot cause = throwableSnapshot.cause;
        if (cause != null) {
            if (depth < maxDepth) {
                final int causeSize = sizeException(cause, depth + 1, maxDepth);
                size += CodedOutputStream.computeTagSize(6) + CodedOutputStream.computeUInt32SizeNoTag(causeSize) + causeSize;
            }
            else {
                int skippedCauses = 0;
                while (cause != null) {
                    cause = cause.cause;
                    ++skippedCauses;
                }
                size += CodedOutputStream.computeUInt32Size(7, skippedCauses);
            }
        }
        return size;
    }
	
	/**
	 * Always 8: two 3-byte ZERO_ID fields plus a 2-byte zero uint64.
	 */
	private static int sizeDefaultFields() {
        return CodedOutputStream.computeBytesSize(1, CrashReportEncoder.ZERO_ID) + CodedOutputStream.computeBytesSize(2, CrashReportEncoder.ZERO_ID) + CodedOutputStream.computeUInt64Size(3, 0L);
    }
	
	/**
	 * Counts the same optional fields as writeFrame: the address, "Class.method", the file when
	 * non-null, and the line only for non-native frames with a positive line.
	 */
	private static int sizeFrame(final StackTraceElement stackTraceElement, final boolean crashed) {
        int addressSize;
        if (stackTraceElement.isNativeMethod()) {
            addressSize = CodedOutputStream.computeUInt64Size(1, Math.max(stackTraceElement.getLineNumber(), 0));
        }
        else {
            addressSize = CodedOutputStream.computeUInt64Size(1, 0L);
        }
        int size = addressSize + CodedOutputStream.computeBytesSize(2, ByteString.copyFromUtf8(stackTraceElement.getClassName() + "." + stackTraceElement.getMethodName()));
        if (stackTraceElement.getFileName() != null) {
            size += CodedOutputStream.computeBytesSize(3, ByteString.copyFromUtf8(stackTraceElement.getFileName()));
        }
        if (!stackTraceElement.isNativeMethod() && stackTraceElement.getLineNumber() > 0) {
            size += CodedOutputStream.computeUInt64Size(4, stackTraceElement.getLineNumber());
        }
        return size + CodedOutputStream.computeUInt32Size(5, crashed ? 2 : 0);
    }
	
	/**
	 * Name and importance, plus one wrapped frame per stack element under tag 3, matching
	 * writeThread.
	 */
	private static int sizeThread(final Thread thread, final StackTraceElement[] stackTrace, final int importance, final boolean crashed) {
        int size = CodedOutputStream.computeBytesSize(1, ByteString.copyFromUtf8(thread.getName())) + CodedOutputStream.computeUInt32Size(2, importance);
        for (int length = stackTrace.length, i = 0; i < length; ++i) {
            final int sizeFrame = sizeFrame(stackTrace[i], crashed);
            size = size + CodedOutputStream.computeTagSize(3) + CodedOutputStream.computeUInt32SizeNoTag(sizeFrame) + sizeFrame;
        }
        return size;
    }
	
	/**
	 * Passes null through as null, so callers can use a null ByteString to mean "omit this field".
	 */
	private static ByteString toByteString(final String value) {
        return (value == null) ? null : ByteString.copyFromUtf8(value);
    }
	
}
