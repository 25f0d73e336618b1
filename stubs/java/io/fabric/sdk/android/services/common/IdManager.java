/*
 * Stand-in for Fabric's io.fabric.sdk.android.services.common.IdManager (not served): only its
 * DeviceIdentifierType enum, which unnamed.CrashReportEncoder keys device ids by and writes as
 * protobufIndex.
 */
package io.fabric.sdk.android.services.common;

public class IdManager {
	
	/**
	 * The kinds of device identifier, each with the number that stands for it in a crash report.
	 */
	public enum DeviceIdentifierType {
		/**
		 * Fabric's own enum numbers these types differently and has more of them, such as
		 * FONT_TOKEN.
		 */
		ANDROID_ID(1),
		ANDROID_SERIAL(2),
		ANDROID_ADVERTISING_ID(3),
		WIFI_MAC_ADDRESS(4),
		BLUETOOTH_MAC_ADDRESS(5);
		
		public final int protobufIndex;
		
		DeviceIdentifierType(int protobufIndex) {
			this.protobufIndex = protobufIndex;
		}
	}
	
}
