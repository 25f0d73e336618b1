package unnamed;

import com.google.protobuf.ByteString;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The session log, kept in one file. Whatever writes the log appends to that file; this class
 * reads it whole and empties it.
 */
class LogBuffer {
	
	private final File logFile;
	
	public LogBuffer(File logFile) {
		this.logFile = logFile;
	}
	
	/**
	 * The log's bytes as they are now, or null when the file is missing or empty.
	 */
	public ByteString getLogData() throws IOException {
		if (!this.logFile.isFile())
			return null;
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		InputStream input = new FileInputStream(this.logFile);
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = input.read(buffer)) != -1)
				data.write(buffer, 0, count);
		} finally {
			input.close();
		}
		return (data.size() == 0) ? null : ByteString.copyFrom(data.toByteArray());
	}
	
	/**
	 * Deletes the log file, so the next getLogData gives null until something is logged again.
	 */
	public void clearLog() {
		this.logFile.delete();
	}
	
}
