/*
 * Contract for turning a stack trace array into a filtered array of frames.
 */
package unnamed;

interface StackTraceFilter {
	
    public StackTraceElement[] filterStackTrace(StackTraceElement[] stackTrace);
    
}
