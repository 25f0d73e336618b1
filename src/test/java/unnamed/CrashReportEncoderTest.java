/*
 * Writes every CrashReportEncoder section into one protobuf stream, then reads it back with a
 * schema-driven walker that flattens each field to a "path=value" string. The assertions on those
 * strings check field numbers, nesting, which null or optional inputs are left out, and that every
 * nested message ends exactly at its length prefix. A second test covers FileCrashReport, which
 * takes its identifier and an empty-report header from the report file, and FileTrimmer, which
 * deletes files beyond a limit in comparator order. Robolectric provides the Android
 * ActivityManager type, and a TemporaryFolder holds the log and report files.
 */
package unnamed;

import android.app.ActivityManager;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

import io.fabric.sdk.android.services.common.IdManager.DeviceIdentifierType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class CrashReportEncoderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void sectionsParseBackWithTheirDeclaredLengths() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream stream = CodedOutputStream.newInstance(bytes);
        // The same app info is written twice, the second time with a null last argument, so field
        // 7/9 is expected once while the other fields appear twice.
        CrashReportEncoder.writeAppInfo(stream, "key", "42", "1.2", "install", "build", 3, "2019.1");
        CrashReportEncoder.writeAppInfo(stream, "key", "42", "1.2", "install", "build", 3, null);
        CrashReportEncoder.writeOsInfo(stream, true);
        Map<DeviceIdentifierType, String> ids = new EnumMap<>(DeviceIdentifierType.class);
        ids.put(DeviceIdentifierType.ANDROID_ID, "aid");
        ids.put(DeviceIdentifierType.WIFI_MAC_ADDRESS, "mac");
        // Each identifier in the map becomes its own nested 9/11 entry holding a type number and
        // the value; the null before "pixel" leaves field 9/13 out.
        CrashReportEncoder.writeDeviceInfo(stream, "arm64", 7, "8", 3000, 1L << 40, 5, false, ids, 2, null, "pixel");
        // The first null still produces an empty field 6/1, while the last null leaves field 6/3
        // out entirely.
        CrashReportEncoder.writeIdentifiers(stream, null, "ad", null);
        // Ten chained exceptions: eight are written, the last two only counted.
        RuntimeException error = null;
        // Built from e9 inward, so the outermost exception is e0 and each cause is one level
        // deeper: e0, e1, and so on down to e9.
        for (int i = 9; i >= 0; i--) {
            error = new RuntimeException("e" + i, error);
        }
        // Only the outer exception gets frames; the second frame has no file name and a negative
        // line number.
        error.setStackTrace(new StackTraceElement[]{new StackTraceElement("a.B", "run", "B.java", 12),
                new StackTraceElement("a.N", "call", null, -2)});
        // The identity function passes the stack trace through unchanged.
        ThrowableSnapshot snapshot = new ThrowableSnapshot(error, trace -> trace);
        Map<String, String> attributes = new LinkedHashMap<>();
        // A null attribute value is expected as an empty value field, "10/3/2/2=".
        attributes.put("user", null);
        attributes.put("screen", "home");
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.importance = 100;
        File log = folder.newFile("log");
        try (FileOutputStream out = new FileOutputStream(log)) {
            out.write("line one".getBytes("UTF-8"));
        }
        Thread worker = new Thread("worker");
        // The dashed id "ab-12-cd" is expected back as "ab12cd", and the 0.5f battery level as
        // field 10/5/1.
        CrashReportEncoder.writeEvent(stream, 1000L, "session", snapshot, Thread.currentThread(),
                error.getStackTrace(), new Thread[]{worker}, Collections.singletonList(new StackTraceElement[0]),
                attributes, new LogBuffer(log), process, 1, "build", "ab-12-cd", 0.5f, -1, true, 10L, 20L);
        // The log was cleared, so a second event has no log section; its battery level is left out.
        CrashReportEncoder.writeEvent(stream, 2000L, "session2", new ThrowableSnapshot(new Error(), trace -> trace),
                worker, new StackTraceElement[0], new Thread[0], new ArrayList<>(), null, new LogBuffer(log),
                null, 0, "build", null, null, 0, false, 0L, 0L);
        // CodedOutputStream buffers internally; without the flush, the end of the output could be
        // missing from the byte array.
        stream.flush();

        // An empty schema marks every field inside as a leaf that is printed, not descended into.
        Map<Integer, Map<?, ?>> frame = new HashMap<>();
        Map<Integer, Map<?, ?>> exception = nested(4, frame);
        // An exception's field 6 points back to the exception schema, so a chain of causes can
        // nest to any depth.
        exception.put(6, exception);
        Map<Integer, Map<?, ?>> threads = nested(1, nested(3, frame), 2, exception, 3, frame, 4, frame);
        Map<Integer, Map<?, ?>> event = nested(3, nested(1, threads, 2, frame), 5, frame, 6, frame);
        List<String> fields = new ArrayList<>();
        CodedInputStream in = CodedInputStream.newInstance(bytes.toByteArray());
        // Top-level keys are the section field numbers: 6 identifiers, 7 app info, 8 OS info, 9
        // device info and 10 for each event.
        walk(in, nested(6, frame, 7, nested(5, frame), 8, frame, 9, nested(11, frame), 10, event), "", fields);

        assertEquals(2, Collections.frequency(fields, "7/5/1=42"));
        assertEquals(1, Collections.frequency(fields, "7/9=2019.1"));
        assertEquals(2, Collections.frequency(fields, "7/10=3"));
        assertTrue(fields.containsAll(Arrays.asList("8/1=3", "8/4=1", "9/11/1=1", "9/11/2=aid", "9/11/1=4",
                "9/14=pixel", "9/12=2", "6/1=", "6/2=ad")));
        assertFalse(fields.stream().anyMatch(f -> f.startsWith("9/13=") || f.startsWith("6/3=")));
        // Each "/6" goes one cause deeper, so seven steps reach e7, the eighth and last written
        // exception; its field 7 holds 2, the causes e8 and e9.
        String cause = "10/3/1/2";
        for (int depth = 1; depth < 8; depth++) {
            cause += "/6";
        }
        assertTrue(fields.containsAll(Arrays.asList("10/2=session", "10/3/1/1/1=" + Thread.currentThread().getName(),
                "10/3/1/1/1=worker", "10/3/1/2/1=java.lang.RuntimeException", "10/3/1/2/3=e0",
                "10/3/1/2/4/2=a.B.run", "10/3/1/2/4/3=B.java", "10/3/1/2/4/4=12", "10/3/1/2/4/2=a.N.call",
                cause + "/3=e7", cause + "/7=2", "10/3/1/4/3=build", "10/3/1/4/4=ab12cd", "10/3/2/1=user",
                "10/3/2/2=", "10/3/2/2=home", "10/3/3=0", "10/5/1=0.5", "10/5/2=1", "10/6/1=line one",
                "10/2=session2", "10/3/1/2/1=java.lang.Error")));
        assertEquals(1, fields.stream().filter(f -> f.startsWith("10/6/")).count());
        assertEquals(1, fields.stream().filter(f -> f.startsWith("10/5/1=")).count());
        assertFalse(log.exists());
    }

    @Test
    public void reportFilesAreKeptAndTrimmed() throws IOException {
        File empty = folder.newFile("1a.2b.cls");
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Empty-Report", "0");
        headers.put("X-Session", "s");
        // Clearing the map afterwards changes nothing, so the report keeps its own headers.
        CrashReport report = new FileCrashReport(empty, headers);
        headers.clear();
        // Only the last extension is stripped: "1a.2b.cls" gives "1a.2b".
        assertEquals("1a.2b", report.getIdentifier());
        // The file is empty, so the report sets X-Empty-Report to "1" in place of the passed "0".
        assertEquals("1", report.getCustomHeaders().get("X-Empty-Report"));
        assertEquals("s", report.getCustomHeaders().get("X-Session"));
        File full = folder.newFile("full.cls");
        try (FileOutputStream out = new FileOutputStream(full)) {
            out.write(1);
        }
        // A non-empty file gets no custom headers.
        assertTrue(new FileCrashReport(full).getCustomHeaders().isEmpty());
        report.remove();
        assertFalse(empty.exists());

        File directory = folder.newFolder("reports");
        for (String name : new String[]{"c.cls", "a.cls", "e.cls", "b.cls", "d.cls", "keep.txt"}) {
            new File(directory, name).createNewFile();
        }
        // Sorted by ascending name, the filtered .cls files lose a and b, and 3 is returned: the
        // number kept, not the number deleted. keep.txt fails the filter and is never touched.
        assertEquals(3, FileTrimmer.trimFilesMatching(directory, (dir, name) -> name.endsWith(".cls"), 3,
                (one, two) -> one.getName().compareTo(two.getName())));
        assertEquals(Arrays.asList("c.cls", "d.cls", "e.cls", "keep.txt"), sorted(directory.list()));
        // In descending order keep.txt, e.cls and d.cls come first and go, which leaves c.cls and
        // a return of 1.
        assertEquals(1, FileTrimmer.trimFiles(directory, 1, (one, two) -> two.getName().compareTo(one.getName())));
        assertEquals(Arrays.asList("c.cls"), sorted(directory.list()));
        // A missing directory returns 0 instead of throwing.
        assertEquals(0, FileTrimmer.trimFiles(new File(directory, "missing"), 1, (one, two) -> 0));
    }

    /** Reads fields, descending into the nested ones the schema names; each must end at its declared length. */
    private static void walk(CodedInputStream in, Map<?, ?> schema, String path, List<String> fields) throws IOException {
        // isAtEnd also returns true at a limit set by pushLimit, which ends a nested walk at the
        // length of its message.
        while (!in.isAtEnd()) {
            int tag = in.readTag();
            // The low three bits of a tag are the wire type and the rest is the field number, so
            // field 7 with wire type 2 has tag 58.
            String field = path + (tag >>> 3);
            Map<?, ?> inner = (Map<?, ?>) schema.get(tag >>> 3);
            if ((tag & 7) == 0) {
                fields.add(field + "=" + in.readRawVarint64());
            } else if ((tag & 7) == 5) {
                // Wire type 5 is a fixed 32-bit value, which this schema uses only for floats.
                fields.add(field + "=" + Float.intBitsToFloat(in.readRawLittleEndian32()));
            } else if ((tag & 7) != 2) {
                fail("wire type of " + field);
            } else if (inner == null) {
                fields.add(field + "=" + in.readBytes().toStringUtf8());
            } else {
                // Limiting reads to the declared length makes a wrong length prefix shift every
                // later path, which the assertions then catch; popLimit restores the outer limit.
                int limit = in.pushLimit(in.readRawVarint32());
                walk(in, inner, field + "/", fields);
                in.popLimit(limit);
            }
        }
    }

    /**
     * Takes field number and sub-schema pairs, so the argument count must be even.
     */
    private static Map<Integer, Map<?, ?>> nested(Object... fieldsAndSchemas) {
        Map<Integer, Map<?, ?>> schema = new HashMap<>();
        for (int i = 0; i < fieldsAndSchemas.length; i += 2) {
            schema.put((Integer) fieldsAndSchemas[i], (Map<?, ?>) fieldsAndSchemas[i + 1]);
        }
        return schema;
    }

    private static List<String> sorted(String[] names) {
        // File.list gives no guaranteed order, so the names are sorted before they are compared.
        Arrays.sort(names);
        return Arrays.asList(names);
    }
}
