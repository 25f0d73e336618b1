/*
 * Plain record of one thread: name, importance and frames, each frame holding address, file,
 * method, offset and line number.
 */
package unnamed;

public class ThreadData {
    
	public String name;
	public int importance;
	public Frame[] frames;
	
	public static final class Frame {
		public long address;
		public String file;
		public String method;
		public long offset;
		public int lineNumber;
	}
	
}
