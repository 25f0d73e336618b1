package unnamed;

/**
 * The application part of SettingsData. Nothing reads its details yet, so it holds none.
 */
public class AppInfo {
	
}
