/*
 * Holds three optional build strings; an instance whose three strings are all null counts as
 * empty.
 */
package unnamed;

public class UserInfo {
    
	/**
	 * A shared instance built from three nulls, so EMPTY.isEmpty() returns true.
	 */
	public static final UserInfo EMPTY = new UserInfo();
    public final String buildId;
    public final String buildVersion;
    public final String buildType;
    
    public UserInfo() {
        this(null, null, null);
    }
    
    public UserInfo(final String buildId, final String buildVersion, final String buildType) {
        this.buildId = buildId;
        this.buildVersion = buildVersion;
        this.buildType = buildType;
    }
    
    /**
     * True only when all three fields are null; an empty string still counts as set.
     */
    public boolean isEmpty() {
        return this.buildId == null && this.buildVersion == null && this.buildType == null;
    }
    
}
