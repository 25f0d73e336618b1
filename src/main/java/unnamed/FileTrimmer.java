package unnamed;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;

final class FileTrimmer {
	
	private static final FilenameFilter ACCEPT_ALL = new FilenameFilter() {

		@Override
		public boolean accept(File dir, String filename) {
			return true;
		}
		
	};
	
	/**
	 * Deletes entries of <code>directory</code>, taking them in <code>order</code>, until no more than
	 * <code>count</code> remain. Files that should not be deleted must come last in order
	 * @return Count of remaining files, 0 if the directory cannot be listed
	 */
	static int trimFiles(final File directory, final int count, final Comparator<File> order) {
		return trimFilesMatching(directory, ACCEPT_ALL, count, order);
	}
	
	/**
	 * Deletes files in <code>directory</code> that match <code>filter</code>, taking them in <code>order</code>,
	 * until no more than <code>count</code> remain. Files that should not be deleted must come last in order
	 * @return Count of remaining files, 0 if the directory cannot be listed
	 */
	static int trimFilesMatching(final File directory, final FilenameFilter filter, int count, final Comparator<File> order) {
		final File files[] = directory.listFiles(filter);
		if (files == null)
			return 0;
		// Example: five matching files with a count of 3 delete the first two in order and return
		// 3. A count of zero or less deletes every match.
		int remains = files.length;
		Arrays.sort(files, order);
		for (final File file : files) {
			if (remains <= count)
				break;
			file.delete();
			remains--;
		}
		return remains;
	}
	
}
