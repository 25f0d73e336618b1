/*
 * Contract for a source that hands out a SettingsData snapshot on request.
 */
package unnamed;

public interface SettingsProvider {
	
	public SettingsData getSettings();
	
}
