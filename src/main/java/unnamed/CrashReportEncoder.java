package unnamed;

import android.app.ActivityManager;
import android.os.Build;

import com.crashlytics.android.core.CodedOutputStream;

import io.fabric.sdk.android.services.common.IdManager;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Encodes crash report sections onto a CodedOutputStream. Each section writer computes its size
 * and passes it to the stream before any of its fields. Any field added to a writer must be added
 * to its size method with the same field number and the same null condition.
 */
class CrashReportEncoder {
	
	/**
	 * Fixed values shared by the writers and the size methods, so changing one changes both the
	 * output and the computed size.
	 */
	private static final ProtoString ZERO_ID = ProtoString.fromString("0");
	private static final ProtoString UNITY_PLATFORM = ProtoString.fromString("Unity");
	
	/**
	 * Writes three bare fields with no enclosing size, unlike the other writers. Field 1 takes id
	 * and field 2 takes name, the reverse of the parameter order.
	 */
	public static void writeUserInfo(CodedOutputStream stream, String name, 
			String id, long value) throws IOException {
		stream.a(1, ProtoString.fromString(id));
		stream.a(2, ProtoString.fromString(name));
		stream.a(3, value);
	}
	
	public static void writeAppInfo(CodedOutputStream stream, String apiKey, 
			String versionCode, String versionName, String installUuid, 
			String buildId, int deliveryMechanism, String unityVersion)
			throws IOException {
		ProtoString apiKeyString = ProtoString.fromString(apiKey);
		ProtoString versionCodeString = ProtoString.fromString(versionCode);
		ProtoString versionNameString = ProtoString.fromString(versionName);
		ProtoString installUuidString = ProtoString.fromString(installUuid);
		ProtoString buildIdString = ProtoString.fromString(buildId);
		// A null unityVersion stays null, and both Unity fields are then left out of the size and
		// the output.
		ProtoString unityVersionString = (unityVersion != null)
				? ProtoString.fromString(unityVersion) : null;
		stream.g(7,2);
		// The size is computed from the same ProtoString instances written below, so each string
		// is converted only once.
		stream
				.k(sizeAppInfo(apiKeyString, versionCodeString, versionNameString, installUuidString, buildIdString,
						deliveryMechanism, unityVersionString));
		stream.a(1, apiKeyString);
		stream.a(2, versionNameString);
		stream.a(3, installUuidString);
		// versionCode is nested inside field 5 as its own field 1, and sizeOfIdentifier gives that
		// nested content's size.
		stream.g(5,2);
		stream.k(sizeOfIdentifier(versionCodeString));
		stream.a(1, versionCodeString);
		stream.a(6, buildIdString);
		if (unityVersion != null) {
			stream.a(8, UNITY_PLATFORM);
			stream.a(9, unityVersionString);
		}

		stream.b(10, deliveryMechanism);
	}
	
	/**
	 * Reads the release and codename from Build.VERSION each time it is called.
	 */
	public static void writeOsInfo(final CodedOutputStream stream, final boolean isEmulator) throws IOException {
        final ProtoString sBerVersion = ProtoString.fromString(Build.VERSION.RELEASE);
        final ProtoString codeName = ProtoString.fromString(Build.VERSION.CODENAME);
        stream.g(8, 2);
        stream.k(sizeOsInfo(sBerVersion, codeName, isEmulator));
        // Field 1 is always 3, and sizeOsInfo uses the same constant.
        stream.b(1, 3);
        stream.a(2, sBerVersion);
        stream.a(3, codeName);
        stream.a(4, isEmulator);
    }
	
	/**
	 * deviceIds must not be null, because the loop iterates it directly. manufacturer and
	 * modelClass are optional and are omitted when null.
	 */
	public static void writeDeviceInfo(final CodedOutputStream stream, final String architecture, final int model, final String availableProcessors, 
            final int availableRam, final long diskSpace, final long isEmulator, final boolean emulated, final Map<IdManager.DeviceIdentifierType, String> deviceIds, 
            final int s, final String manufacturer, final String modelClass) throws IOException {
        final ProtoString architectureString = ProtoString.fromString(architecture);
        final ProtoString processorsString = toProtoString(availableProcessors);
        final ProtoString modelClassString = toProtoString(modelClass);
        final ProtoString manufacturerString = toProtoString(manufacturer);
        stream.g(9, 2);
        stream.k(sizeDeviceInfo(model, architectureString, processorsString, availableRam, diskSpace, isEmulator, emulated, deviceIds, s, manufacturerString, modelClassString));
        stream.a(1, architectureString);
        stream.b(3, model);
        stream.a(4, processorsString);
        stream.a(5, availableRam);
        stream.a(6, diskSpace);
        stream.a(7, isEmulator);
        stream.a(10, emulated);
        // Each map entry becomes its own field 11 entry, in the map's iteration order, holding the
        // type's protobufIndex and the value.
        for (final Map.Entry<IdManager.DeviceIdentifierType, String> entry : deviceIds.entrySet()) {
            stream.g(11, 2);
            stream.k(sizeDeviceId(entry.getKey(), entry.getValue()));
            stream.b(1, entry.getKey().protobufIndex);
            stream.a(2, ProtoString.fromString(entry.getValue()));
        }
        stream.a(12, s);
        if (manufacturerString != null) {
            stream.a(13, manufacturerString);
        }
        if (modelClassString != null) {
            stream.a(14, modelClassString);
        }
    }
	
	/**
	 * A null deviceId is written as an empty string, so field 1 is always present. advertisingId
	 * and additionalId are omitted when null.
	 */
	public static void writeIdentifiers(final CodedOutputStream stream, final String deviceId, final String advertisingId, final String additionalId) throws IOException {
        final ProtoString deviceIdString = ProtoString.fromString((deviceId == null) ? "" : deviceId);
        final ProtoString advertisingIdString = toProtoString(advertisingId);
        final ProtoString additionalIdString = toProtoString(additionalId);
        // Sized inline rather than by a helper, so these conditions must stay the same as the
        // writes below.
        int sizeIdentifiers = 0;
        sizeIdentifiers += CodedOutputStream.b(1, deviceIdString);
        if (advertisingId != null) {
            sizeIdentifiers += CodedOutputStream.b(2, advertisingIdString);
        }
        if (additionalId != null) {
            sizeIdentifiers += CodedOutputStream.b(3, additionalIdString);
        }
        stream.g(6, 2);
        stream.k(sizeIdentifiers);
        stream.a(1, deviceIdString);
        if (advertisingId != null) {
            stream.a(2, advertisingIdString);
        }
        if (additionalId != null) {
            stream.a(3, additionalIdString);
        }
    }
	
	/**
	 * The log buffer is read and then cleared before anything is written, so its contents are lost
	 * even if a later write throws.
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
		ProtoString buildIdProto = ProtoString.fromString(buildId);
		// Hyphens are stripped, so "ab-12-cd" becomes "ab12cd". A null uuid leaves field 4 out of
		// the identifiers section.
		ProtoString uuidString = (uuid == null) ? null : ProtoString.fromString(uuid
				.replace("-", ""));
		ProtoString logData = logDataBuffer.getLogData();
		if (logData == null) {
			bbt.h().a("CrashlyticsCore",
					"No log data to include with this event.");
		}
		// logData already holds the captured bytes, so clearing here does not affect the sizing
		// and writing below.
		logDataBuffer.clearLog();
		stream.g(10, 2);
		stream
				.k(
						sizeEvent(timestamp, sessionId, throwableProxy, thread,
								stackTraceElements, threadArray, stackTraceList,
								maxCauseDepth, customAttributes, runningAppProcessInfo,
								rotation, buildIdProto, uuidString, batteryLevel, batteryVelocity, proximityOn, ramUsed, diskUsed,
								logData));
		stream.a(1, timestamp);
		stream.a(2, ProtoString.fromString(sessionId));
		writeAppThreads(stream, throwableProxy, thread, stackTraceElements, threadArray,
				stackTraceList, maxCauseDepth, buildIdProto, uuidString, customAttributes,
				runningAppProcessInfo, rotation);
		writeDeviceState(stream, batteryLevel, batteryVelocity, proximityOn, rotation, ramUsed, diskUsed);
		writeLogData(stream, logData);
	}
	
	/**
	 * Writes threads, custom attributes, process state and rotation. A null or empty map writes no
	 * attributes.
	 */
	private static void writeAppThreads(final CodedOutputStream stream, final ThrowableSnapshot throwableProxy, final Thread thread, final StackTraceElement[] stackTrace, final Thread[] otherThreads, final List<StackTraceElement[]> otherStackTraces, final int maxCauseDepth, final ProtoString buildIdString, final ProtoString uuidString, final Map<String, String> map, final ActivityManager.RunningAppProcessInfo runningAppProcessInfo, final int rotation) throws IOException {
        stream.g(3, 2);
        stream.k(sizeAppThreads(throwableProxy, thread, stackTrace, otherThreads, otherStackTraces, maxCauseDepth, buildIdString, uuidString, map, runningAppProcessInfo, rotation));
        writeThreads(stream, throwableProxy, thread, stackTrace, otherThreads, otherStackTraces, maxCauseDepth, buildIdString, uuidString);
        if (map != null && !map.isEmpty()) {
            writeCustomAttributes(stream, map);
        }
        // True when importance is anything other than 100, IMPORTANCE_FOREGROUND. With no process
        // info the field is left out.
        if (runningAppProcessInfo != null) {
            stream.a(3, runningAppProcessInfo.importance != 100);
        }
        stream.a(4, rotation);
    }
	
	/**
	 * otherThreads and otherStackTraces are matched by index. otherStackTraces needs at least
	 * otherThreads.length entries, or get throws IndexOutOfBoundsException.
	 */
	private static void writeThreads(final CodedOutputStream stream, final ThrowableSnapshot throwableProxy, final Thread thread, final StackTraceElement[] stackTrace, final Thread[] otherThreads, final List<StackTraceElement[]> otherStackTraces, final int maxCauseDepth, final ProtoString buildIdString, final ProtoString uuidString) throws IOException {
        stream.g(1, 2);
        stream.k(sizeThreads(throwableProxy, thread, stackTrace, otherThreads, otherStackTraces, maxCauseDepth, buildIdString, uuidString));
        // The crashing thread always goes first with importance 4, and the other threads follow
        // with importance 0.
        writeThread(stream, thread, stackTrace, 4, true);
        for (int length = otherThreads.length, i = 0; i < length; ++i) {
            writeThread(stream, otherThreads[i], otherStackTraces.get(i), 0, false);
        }
        // The chain starts at depth 1, so a maxCauseDepth of 8 allows at most eight exceptions to
        // be written.
        writeException(stream, throwableProxy, 1, maxCauseDepth, 2);
        stream.g(3, 2);
        stream.k(sizeDefaultFields());
        // Fixed values, repeated in sizeDefaultFields.
        stream.a(1, CrashReportEncoder.ZERO_ID);
        stream.a(2, CrashReportEncoder.ZERO_ID);
        stream.a(3, 0L);
        stream.g(4, 2);
        stream.k(sizeIdentifiers(buildIdString, uuidString));
        // Fields 1 and 2 are always zero. Only buildId and the optional uuid vary, as in
        // sizeIdentifiers.
        stream.a(1, 0L);
        stream.a(2, 0L);
        stream.a(3, buildIdString);
        if (uuidString != null) {
            stream.a(4, uuidString);
        }
    }
	
	/**
	 * Each entry is a separate field 2 entry. A null value is written as an empty string, which
	 * sizeCustomAttribute also assumes.
	 */
	private static void writeCustomAttributes(final CodedOutputStream stream, final Map<String, String> map) throws IOException {
        for (final Map.Entry<String, String> entry : map.entrySet()) {
            stream.g(2, 2);
            stream.k(sizeCustomAttribute(entry.getKey(), entry.getValue()));
            stream.a(1, ProtoString.fromString(entry.getKey()));
            String value;
            if ((value = entry.getValue()) == null) {
                value = "";
            }
            stream.a(2, ProtoString.fromString(value));
        }
    }
	
	/**
	 * Recurses into the cause while depth is below maxDepth. Past that, the remaining causes are
	 * only counted into field 7. For a chain of 10 with maxDepth 8, exceptions 1 to 8 are written
	 * and field 7 holds 2.
	 */
	private static void writeException(final CodedOutputStream stream, final ThrowableSnapshot throwableSnapshot, final int depth, final int maxDepth, final int fieldNumber) throws IOException {
        int skippedCauses = 0;
        stream.g(fieldNumber, 2);
        stream.k(sizeException(throwableSnapshot, depth, maxDepth));
        stream.a(1, ProtoString.fromString(throwableSnapshot.className));
        final String message = throwableSnapshot.message;
        // A null message is omitted rather than written as empty.
        if (message != null) {
            stream.a(3, ProtoString.fromString(message));
        }
        final StackTraceElement[] stackTrace = throwableSnapshot.stackTrace;
        for (int i = 0; i < stackTrace.length; ++i) {
            writeFrame(stream, 4, stackTrace[i], true);
        }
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
                stream.a(7, skippedCauses);
            }
        }
    }
	
	/**
	 * Writes the thread name, the importance and each frame as field 3.
	 */
	private static void writeThread(final CodedOutputStream stream, final Thread thread, final StackTraceElement[] stackTrace, final int importance, final boolean crashed) throws IOException {
        stream.g(1, 2);
        stream.k(sizeThread(thread, stackTrace, importance, crashed));
        stream.a(1, ProtoString.fromString(thread.getName()));
        stream.a(2, importance);
        for (int length = stackTrace.length, i = 0; i < length; ++i) {
            writeFrame(stream, 3, stackTrace[i], crashed);
        }
    }
	
	/**
	 * Field 1 is 0 for Java frames. For native frames it is the line number clamped at 0, since
	 * getLineNumber is negative when unknown.
	 */
	private static void writeFrame(final CodedOutputStream stream, final int fieldNumber, final StackTraceElement stackTraceElement, final boolean crashed) throws IOException {
        final int crashedImportance = 4;
        stream.g(fieldNumber, 2);
        stream.k(sizeFrame(stackTraceElement, crashed));
        if (stackTraceElement.isNativeMethod()) {
            stream.a(1, (long) Math.max(stackTraceElement.getLineNumber(), 0));
        }
        else {
            stream.a(1, 0L);
        }
        stream.a(2, ProtoString.fromString(String.valueOf(stackTraceElement.getClassName()) + "." + stackTraceElement.getMethodName()));
        if (stackTraceElement.getFileName() != null) {
            stream.a(3, ProtoString.fromString(stackTraceElement.getFileName()));
        }
        // Field 4 is written only for Java frames with a known positive line number.
        if (!stackTraceElement.isNativeMethod() && stackTraceElement.getLineNumber() > 0) {
            stream.a(4, (long) stackTraceElement.getLineNumber());
        }
        int type = crashedImportance;
        if (!crashed) {
            type = 0;
        }
        stream.a(5, type);
    }
	
	/**
	 * A null batteryLevel leaves field 1 out, while all other fields are always written.
	 */
	private static void writeDeviceState(final CodedOutputStream stream, final Float batteryLevel, final int batteryVelocity, final boolean proximityOn, final int rotation, final long ramUsed, final long diskUsed) throws IOException {
        stream.g(5, 2);
        stream.k(sizeDeviceState(batteryLevel, batteryVelocity, proximityOn, rotation, ramUsed, diskUsed));
        if (batteryLevel != null) {
            stream.a(1, batteryLevel.floatValue());
        }
        stream.c(2, batteryVelocity);
        stream.a(3, proximityOn);
        stream.a(4, rotation);
        stream.a(5, ramUsed);
        stream.a(6, diskUsed);
    }
	
	/**
	 * With no log data the whole field 6 section is skipped, and sizeEvent leaves it out on the
	 * same condition.
	 */
	private static void writeLogData(final CodedOutputStream stream, final ProtoString protoString) throws IOException {
        if (protoString != null) {
            stream.g(6, 2);
            stream.k(sizeLogData(protoString));
            stream.a(1, protoString);
        }
    }
	
	/**
	 * Must cover every field writeAppInfo writes, including the nested field 5 header and length,
	 * and the two Unity fields when unityVersion is present.
	 */
	private static int sizeAppInfo(final ProtoString apiKeyString, final ProtoString versionCodeString, final ProtoString versionNameString, final ProtoString installUuidString, final ProtoString buildIdString, final int deliveryMechanism, final ProtoString unityVersionString) {
        final int headerSize = CodedOutputStream.b(1, apiKeyString) + 0 + CodedOutputStream.b(2, versionNameString) + CodedOutputStream.b(3, installUuidString);
        final int sizeOfIdentifier = sizeOfIdentifier(versionCodeString);
        int size = headerSize + (CodedOutputStream.j(5) + CodedOutputStream.l(sizeOfIdentifier) + sizeOfIdentifier) + CodedOutputStream.b(6, buildIdString);
        if (unityVersionString != null) {
            size += CodedOutputStream.b(8, CrashReportEncoder.UNITY_PLATFORM) + CodedOutputStream.b(9, unityVersionString);
        }
        return size + CodedOutputStream.e(10, deliveryMechanism);
    }
	
	private static int sizeOfIdentifier(final ProtoString protoString) {
        return CodedOutputStream.b(1, protoString) + 0;
    }
	
	private static int sizeOsInfo(final ProtoString releaseString, final ProtoString codeNameString, final boolean isEmulator) {
        return 0 + CodedOutputStream.e(1, 3) + CodedOutputStream.b(2, releaseString) + CodedOutputStream.b(3, codeNameString) + CodedOutputStream.b(4, isEmulator);
    }
	
    private static int sizeDeviceId(final IdManager.DeviceIdentifierType deviceIdentifierType, final String value) {
        return CodedOutputStream.e(1, deviceIdentifierType.protobufIndex) + CodedOutputStream.b(2, ProtoString.fromString(value));
    }
	
	/**
	 * A null map adds nothing. Each entry adds its own nested header, length and content.
	 */
	private static int sizeDeviceInfo(final int model, final ProtoString architectureString, final ProtoString processorsString, final int availableRam, final long diskSpace, final long isEmulator, final boolean emulated, final Map<IdManager.DeviceIdentifierType, String> map, final int state, final ProtoString manufacturerString, final ProtoString modelClassString) {
        int size = CodedOutputStream.b(1, architectureString) + 0 + CodedOutputStream.e(3, model) + ((processorsString == null) ? 0 : CodedOutputStream.b(4, processorsString)) + CodedOutputStream.d(5, availableRam) + CodedOutputStream.b(6, diskSpace) + CodedOutputStream.b(7, isEmulator) + CodedOutputStream.b(10, emulated);
        if (map != null) {
            for (final Map.Entry<IdManager.DeviceIdentifierType, String> entry : map.entrySet()) {
                final int sizeDeviceId = sizeDeviceId(entry.getKey(), entry.getValue());
                size += CodedOutputStream.j(11) + CodedOutputStream.l(sizeDeviceId) + sizeDeviceId;
            }
        }
        return size + CodedOutputStream.d(12, state) + ((manufacturerString == null) ? 0 : CodedOutputStream.b(13, manufacturerString)) + ((modelClassString == null) ? 0 : CodedOutputStream.b(14, modelClassString));
    }
	
	private static int sizeIdentifiers(final ProtoString buildIdString, final ProtoString uuidString) {
        int size = CodedOutputStream.b(1, 0L) + 0 + CodedOutputStream.b(2, 0L) + CodedOutputStream.b(3, buildIdString);
        if (uuidString != null) {
            size += CodedOutputStream.b(4, uuidString);
        }
        return size;
    }
	
	/**
	 * Covers the header fields, the nested app threads and the device state, plus the nested log
	 * section only when logData is non-null.
	 */
	private static int sizeEvent(final long timestamp, final String sessionId, final ThrowableSnapshot throwableSnapshot, final Thread thread, final StackTraceElement[] stackTrace, final Thread[] otherThreads, final List<StackTraceElement[]> otherStackTraces, final int maxCauseDepth, final Map<String, String> map, final ActivityManager.RunningAppProcessInfo runningAppProcessInfo, final int rotation, final ProtoString buildIdString, final ProtoString uuidString, final Float batteryLevel, final int batteryVelocity, final boolean proximityOn, final long ramUsed, final long diskUsed, final ProtoString logData) {
        final int headerSize = 0 + CodedOutputStream.b(1, timestamp) + CodedOutputStream.b(2, ProtoString.fromString(sessionId));
        final int sizeAppThreads = sizeAppThreads(throwableSnapshot, thread, stackTrace, otherThreads, otherStackTraces, maxCauseDepth, buildIdString, uuidString, map, runningAppProcessInfo, rotation);
        final int sizeDeviceState = sizeDeviceState(batteryLevel, batteryVelocity, proximityOn, rotation, ramUsed, diskUsed);
        int size = CodedOutputStream.j(3) + CodedOutputStream.l(sizeAppThreads) + sizeAppThreads + headerSize;
        int deviceStateHeader = CodedOutputStream.j(5) + CodedOutputStream.l(sizeDeviceState);
        if (logData != null) {
            final int sizeLogData = sizeLogData(logData);
            size += deviceStateHeader + sizeDeviceState + sizeLogData + (CodedOutputStream.j(6) + CodedOutputStream.l(sizeLogData));
        }
        else {
            size += deviceStateHeader + sizeDeviceState;
        }
        return size;
    }
	
	private static int sizeAppThreads(final ThrowableSnapshot throwableSnapshot, final Thread thread, final StackTraceElement[] stackTrace, final Thread[] otherThreads, final List<StackTraceElement[]> otherStackTraces, final int maxCauseDepth, final ProtoString buildIdString, final ProtoString uuidString, final Map<String, String> map, final ActivityManager.RunningAppProcessInfo runningAppProcessInfo, final int rotation) {
        final int sizeThreads = sizeThreads(throwableSnapshot, thread, stackTrace, otherThreads, otherStackTraces, maxCauseDepth, buildIdString, uuidString);
        int size = CodedOutputStream.j(1) + CodedOutputStream.l(sizeThreads) + sizeThreads + 0;
        if (map != null) {
            for (final Map.Entry<String, String> entry : map.entrySet()) {
                final int sizeCustomAttribute = sizeCustomAttribute(entry.getKey(), entry.getValue());
                size = size + CodedOutputStream.j(2) + CodedOutputStream.l(sizeCustomAttribute) + sizeCustomAttribute;
            }
        }
        if (runningAppProcessInfo != null) {
            size += CodedOutputStream.b(3, runningAppProcessInfo.importance != 100);
        }
        return size + CodedOutputStream.d(4, rotation);
    }
	
	/**
	 * Adds up the crashing thread, every other thread, the exception chain and the two fixed
	 * nested sections, each with its header and length.
	 */
	private static int sizeThreads(final ThrowableSnapshot throwableSnapshot, final Thread thread, final StackTraceElement[] stackTrace, final Thread[] otherThreads, final List<StackTraceElement[]> otherStackTraces, final int maxCauseDepth, final ProtoString buildIdString, final ProtoString uuidString) {
        final int sizeThread = sizeThread(thread, stackTrace, 4, true);
        int size = CodedOutputStream.j(1) + CodedOutputStream.l(sizeThread) + sizeThread + 0;
        for (int length = otherThreads.length, i = 0; i < length; ++i) {
            final int otherThreadSize = sizeThread(otherThreads[i], otherStackTraces.get(i), 0, false);
            size = size + CodedOutputStream.j(1) + CodedOutputStream.l(otherThreadSize) + otherThreadSize;
        }
        final int sizeException = sizeException(throwableSnapshot, 1, maxCauseDepth);
        final int sizeDefaultFields = sizeDefaultFields();
        final int sizeIdentifiers = sizeIdentifiers(buildIdString, uuidString);
        return size + CodedOutputStream.j(2) + CodedOutputStream.l(sizeException) + sizeException + (CodedOutputStream.j(3) + CodedOutputStream.l(sizeDefaultFields)) + sizeDefaultFields + (CodedOutputStream.j(3) + CodedOutputStream.l(sizeIdentifiers)) + sizeIdentifiers;
    }
	
	private static int sizeCustomAttribute(final String key, final String value) {
        return CodedOutputStream.b(1, ProtoString.fromString(key)) + CodedOutputStream.b(2, ProtoString.fromString((value == null) ? "" : value));
    }
	
	private static int sizeDeviceState(final Float batteryLevel, final int batteryVelocity, final boolean proximityOn, final int rotation, final long ramUsed, final long diskUsed) {
        int size = 0;
        if (batteryLevel != null) {
            size = CodedOutputStream.b(1, batteryLevel.floatValue()) + 0;
        }
        return size + CodedOutputStream.f(2, batteryVelocity) + CodedOutputStream.b(3, proximityOn) + CodedOutputStream.d(4, rotation) + CodedOutputStream.b(5, ramUsed) + CodedOutputStream.b(6, diskUsed);
    }
	
	private static int sizeLogData(final ProtoString protoString) {
        return CodedOutputStream.b(1, protoString) + 0;
    }
	
	/**
	 * Uses the same depth < maxDepth rule as writeException, so nested causes and the skipped
	 * count follow the same path.
	 */
	private static int sizeException(final ThrowableSnapshot throwableSnapshot, final int depth, final int maxDepth) {
        int size = 0 + CodedOutputStream.b(1, ProtoString.fromString(throwableSnapshot.className));
        final String message = throwableSnapshot.message;
        if (message != null) {
            size += CodedOutputStream.b(3, ProtoString.fromString(message));
        }
        for (final StackTraceElement stackTraceElement : throwableSnapshot.stackTrace) {
            final int sizeFrame = sizeFrame(stackTraceElement, true);
            size = size + (CodedOutputStream.j(4) + CodedOutputStream.l(sizeFrame)) + sizeFrame;
        }
        ThrowableSnapshot cause = throwableSnapshot.cause;
        if (cause != null) {
            if (depth < maxDepth) {
                final int causeSize = sizeException(cause, depth + 1, maxDepth);
                size += CodedOutputStream.j(6) + CodedOutputStream.l(causeSize) + causeSize;
            }
            else {
                int skippedCauses = 0;
                while (cause != null) {
                    cause = cause.cause;
                    ++skippedCauses;
                }
                size += CodedOutputStream.d(7, skippedCauses);
            }
        }
        return size;
    }
	
	private static int sizeDefaultFields() {
        return 0 + CodedOutputStream.b(1, CrashReportEncoder.ZERO_ID) + CodedOutputStream.b(2, CrashReportEncoder.ZERO_ID) + CodedOutputStream.b(3, 0L);
    }
	
	/**
	 * Applies the same native-method and line-number conditions as writeFrame to fields 1, 3 and
	 * 4.
	 */
	private static int sizeFrame(final StackTraceElement stackTraceElement, final boolean crashed) {
        int addressSize;
        if (stackTraceElement.isNativeMethod()) {
            addressSize = 0 + CodedOutputStream.b(1, (long) Math.max(stackTraceElement.getLineNumber(), 0));
        }
        else {
            addressSize = 0 + CodedOutputStream.b(1, 0L);
        }
        int size = addressSize + CodedOutputStream.b(2, ProtoString.fromString(String.valueOf(stackTraceElement.getClassName()) + "." + stackTraceElement.getMethodName()));
        if (stackTraceElement.getFileName() != null) {
            size += CodedOutputStream.b(3, ProtoString.fromString(stackTraceElement.getFileName()));
        }
        if (!stackTraceElement.isNativeMethod() && stackTraceElement.getLineNumber() > 0) {
            size += CodedOutputStream.b(4, (long) stackTraceElement.getLineNumber());
        }
        return size + CodedOutputStream.d(5, crashed ? 2 : 0);
    }
	
	private static int sizeThread(final Thread thread, final StackTraceElement[] stackTrace, final int importance, final boolean crashed) {
        int size = CodedOutputStream.b(1, ProtoString.fromString(thread.getName())) + 0 + CodedOutputStream.d(2, importance);
        for (int length = stackTrace.length, i = 0; i < length; ++i) {
            final int sizeFrame = sizeFrame(stackTrace[i], crashed);
            size = size + CodedOutputStream.j(3) + CodedOutputStream.l(sizeFrame) + sizeFrame;
        }
        return size;
    }
	
	/**
	 * Passes null through as null, so callers can test for an absent optional field.
	 */
	private static ProtoString toProtoString(final String value) {
        return (value == null) ? null : ProtoString.fromString(value);
    }
	
}
