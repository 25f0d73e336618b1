/*
 * Plain record of a file entry: start and end times, title and path.
 */
package unnamed;

public class FileInfo {
	
	public long startTime;
	public long endTime;
	
	public String title;
	public String path;

}
