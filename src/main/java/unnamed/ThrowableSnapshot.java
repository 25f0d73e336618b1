/*
 * Copies a Throwable's localized message, class name, filtered stack trace and cause chain into
 * final fields, which CrashReportEncoder then reads while sizing and writing.
 */
package unnamed;

class ThrowableSnapshot {
	
    public final String message;
    public final String className;
    public final StackTraceElement[] stackTrace;
    public final ThrowableSnapshot cause;
    
    public ThrowableSnapshot(final Throwable throwable, final StackTraceFilter stackTraceFilter) {
        this.message = throwable.getLocalizedMessage();
        this.className = throwable.getClass().getName();
        this.stackTrace = stackTraceFilter.filterStackTrace(throwable.getStackTrace());
        final Throwable cause = throwable.getCause();
        // Recurses on each cause with the same filter, so the snapshot chain is exactly as long as
        // the throwable's cause chain.
        this.cause = ((cause != null) ? new ThrowableSnapshot(cause, stackTraceFilter) : null);
    }
    
}
