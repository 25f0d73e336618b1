package unnamed;

import java.io.File;
import java.util.Map;

/**
 * A stored crash report: its files, the identifier taken from its name, the headers sent with it,
 * and its removal once sent.
 */
interface CrashReport {
	
	public File getFile();
	
	public File[] getFiles();
	
	public String getFileName();
	
	public String getIdentifier();
	
	public Map<String, String> getCustomHeaders();
	
	public void remove();
	
}
