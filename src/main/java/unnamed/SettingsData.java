/*
 * Plain aggregate of one snapshot: a timestamp plus app, device, thread, file and metadata
 * records.
 */
package unnamed;

public class SettingsData {
	
    public long timestamp;
    public AppInfo appInfo;
    public DeviceInfo deviceInfo;
    public ThreadData[] threads;
    public FileInfo[] files;
    public Metadata[] metadata;
    
}
