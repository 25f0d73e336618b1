/*
 * Presents one report file on disk as a CrashReport: getFiles returns that same file in a
 * one-element array, the identifier is the file name without its last extension, and remove
 * deletes the file. Headers are copied at construction, and an empty file gets
 * DefaultMetadata.HEADERS merged in.
 */
package unnamed;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class FileCrashReport implements CrashReport {
	
	private final File file;
	private final File[] files;
	private final Map<String, String> customHeaders;
	
	public FileCrashReport(File file) {
		this(file, Collections.<String, String> emptyMap());
	}
	
	public FileCrashReport(File file, Map<String, String> customHeaders) {
		this.file = file;
		this.files = new File[]{file};
		// The map is copied, so later changes to the caller's map have no effect here.
		this.customHeaders = new HashMap<String, String>(customHeaders);
		// File.length also returns 0 for a missing file. putAll overwrites any caller header with
		// the same key.
		if (this.file.length() == 0)
			this.customHeaders.putAll(DefaultMetadata.HEADERS);
	}
	
	@Override
	public File getFile() {
		return this.file;
	}

	@Override
	public File[] getFiles() {
		return this.files;
	}
	
	@Override
	public String getFileName() {
		return this.getFile().getName();
	}
	
	@Override
	public String getIdentifier() {
		// "crash.cls" gives "crash" and "a.b.cls" gives "a.b". A name with no dot makes
		// lastIndexOf return -1, and substring then throws.
		String name = this.getFileName();
		return name.substring(0, name.lastIndexOf('.'));
	}

	@Override
	public Map<String, String> getCustomHeaders() {
		return Collections.unmodifiableMap(this.customHeaders);
	}

	@Override
	public void remove() {
		Fabric.getLogger().d("CrashlyticsCore", "Removing report at " + this.file.getPath());
		this.file.delete();
	}

}
