/*
 * Plain mutable record of device facts: type, memory and storage figures, processor count,
 * emulator flag, orientation.
 */
package unnamed;

public class DeviceInfo {
	
	public int type;
	
	public long totalMemory;
	public long availableMemory;
	public long totalStorage;
	public long availableStorage;
	public int processors;
	
	public boolean emulator;
	
	public int orientation;

}
