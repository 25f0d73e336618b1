package unnamed;

import java.util.Collections;
import java.util.Map;

/**
 * Headers for a report whose file holds nothing, so the receiver can tell an empty report from a
 * damaged one.
 */
final class DefaultMetadata {
	
	public static final Map<String, String> HEADERS = Collections.singletonMap("X-Empty-Report", "1");
	
	private DefaultMetadata() {
	}
	
}
