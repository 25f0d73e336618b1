package unnamed;

/**
 * One metadata entry of SettingsData. Nothing reads its details yet, so it holds none.
 */
public class Metadata {
	
}
