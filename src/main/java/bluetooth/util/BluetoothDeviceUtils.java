/*
 * Static helpers turn Bluetooth profile ids and device class codes into readable names. They also
 * classify a device as A2DP-capable, hands-free or headset using only its BluetoothClass code,
 * never by querying the device's services. Every method that takes a device accepts null: a
 * missing device or class becomes class 0, an unknown name or false, and getDisplayName returns
 * null.
 */
package bluetooth.util;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

public class BluetoothDeviceUtils {

	/**
	 * Only the three listed profile ids get short labels; any other id, for example 11, yields
	 * "Unknown profile 11" instead of failing.
	 */
	public static String profileName(int profile) {
		switch(profile) {
			case BluetoothProfile.HEADSET:
				return "HFP";
			case BluetoothProfile.A2DP:
				return "A2DP";
			case BluetoothProfile.HEALTH:
				return "HEALTH";
			default:
				return "Unknown profile " + profile;
		}
	}

	public static String deviceClassName(BluetoothDevice device) {
		// A null device and a null class both become 0, which none of the checks below match.
		BluetoothClass bluetoothClass = device == null ? null : device.getBluetoothClass();
		// getDeviceClass returns the major and minor bits together, so each comparison is an exact
		// match on one device kind; a code with no branch here falls to the final default.
		int deviceClass = bluetoothClass == null ? 0 : bluetoothClass.getDeviceClass();
		// Checks run in sequence and return at the first equal constant; since the constants are
		// distinct, their order does not change the result.
		if(deviceClass == BluetoothClass.Device.COMPUTER_UNCATEGORIZED) {
			return "COMPUTER_UNCATEGORIZED";
		}
		if(deviceClass == BluetoothClass.Device.COMPUTER_DESKTOP) {
			return "COMPUTER_DESKTOP";
		}
		if(deviceClass == BluetoothClass.Device.COMPUTER_SERVER) {
			return "COMPUTER_SERVER";
		}
		if(deviceClass == BluetoothClass.Device.COMPUTER_LAPTOP) {
			return "COMPUTER_LAPTOP";
		}
		if(deviceClass == BluetoothClass.Device.COMPUTER_HANDHELD_PC_PDA) {
			return "COMPUTER_HANDHELD_PC_PDA";
		}
		if(deviceClass == BluetoothClass.Device.COMPUTER_PALM_SIZE_PC_PDA) {
			return "COMPUTER_PALM_SIZE_PC_PDA";
		}
		if(deviceClass == BluetoothClass.Device.COMPUTER_WEARABLE) {
			return "COMPUTER_WEARABLE";
		}
		if(deviceClass == BluetoothClass.Device.PHONE_UNCATEGORIZED) {
			return "PHONE_UNCATEGORIZED";
		}
		if(deviceClass == BluetoothClass.Device.PHONE_CELLULAR) {
			return "PHONE_CELLULAR";
		}
		if(deviceClass == BluetoothClass.Device.PHONE_CORDLESS) {
			return "PHONE_CORDLESS";
		}
		if(deviceClass == BluetoothClass.Device.PHONE_SMART) {
			return "PHONE_SMART";
		}
		if(deviceClass == BluetoothClass.Device.PHONE_MODEM_OR_GATEWAY) {
			return "PHONE_MODEM_OR_GATEWAY";
		}
		if(deviceClass == BluetoothClass.Device.PHONE_ISDN) {
			return "PHONE_ISDN";
		}
		if(deviceClass == BluetoothClass.Device.AUDIO_VIDEO_UNCATEGORIZED) {
			return "AUDIO_VIDEO_UNCATEGORIZED";
		}
		if(deviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET) {
			return "AUDIO_VIDEO_WEARABLE_HEADSET";
		}
		if(deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE) {
			return "AUDIO_VIDEO_HANDSFREE";
		}
		if(deviceClass == BluetoothClass.Device.AUDIO_VIDEO_MICROPHONE) {
			return "AUDIO_VIDEO_MICROPHONE";
		}
		if(deviceClass == BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER) {
			return "AUDIO_VIDEO_LOUDSPEAKER";
		}
		if(deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES) {
			return "AUDIO_VIDEO_HEADPHONES";
		}
		if(deviceClass == BluetoothClass.Device.AUDIO_VIDEO_PORTABLE_AUDIO) {
			return "AUDIO_VIDEO_PORTABLE_AUDIO";
		}
		if(deviceClass == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO) {
			return "AUDIO_VIDEO_CAR_AUDIO";
		}
		if(deviceClass == BluetoothClass.Device.AUDIO_VIDEO_SET_TOP_BOX) {
			return "AUDIO_VIDEO_SET_TOP_BOX";
		}
		if(deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HIFI_AUDIO) {
			return "AUDIO_VIDEO_HIFI_AUDIO";
		}
		if(deviceClass == BluetoothClass.Device.AUDIO_VIDEO_VCR) {
			return "AUDIO_VIDEO_VCR";
		}
		if(deviceClass == BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CAMERA) {
			return "AUDIO_VIDEO_VIDEO_CAMERA";
		}
		if(deviceClass == BluetoothClass.Device.AUDIO_VIDEO_CAMCORDER) {
			return "AUDIO_VIDEO_CAMCORDER";
		}
		if(deviceClass == BluetoothClass.Device.AUDIO_VIDEO_VIDEO_MONITOR) {
			return "AUDIO_VIDEO_VIDEO_MONITOR";
		}
		if(deviceClass == BluetoothClass.Device.AUDIO_VIDEO_VIDEO_DISPLAY_AND_LOUDSPEAKER) {
			return "AUDIO_VIDEO_VIDEO_DISPLAY_AND_LOUDSPEAKER";
		}
		if(deviceClass == BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CONFERENCING) {
			return "AUDIO_VIDEO_VIDEO_CONFERENCING";
		}
		if(deviceClass == BluetoothClass.Device.AUDIO_VIDEO_VIDEO_GAMING_TOY) {
			return "AUDIO_VIDEO_VIDEO_GAMING_TOY";
		}
		if(deviceClass == BluetoothClass.Device.WEARABLE_UNCATEGORIZED) {
			return "WEARABLE_UNCATEGORIZED";
		}
		if(deviceClass == BluetoothClass.Device.WEARABLE_WRIST_WATCH) {
			return "WEARABLE_WRIST_WATCH";
		}
		if(deviceClass == BluetoothClass.Device.WEARABLE_PAGER) {
			return "WEARABLE_PAGER";
		}
		if(deviceClass == BluetoothClass.Device.WEARABLE_JACKET) {
			return "WEARABLE_JACKET";
		}
		if(deviceClass == BluetoothClass.Device.WEARABLE_HELMET) {
			return "WEARABLE_HELMET";
		}
		if(deviceClass == BluetoothClass.Device.WEARABLE_GLASSES) {
			return "WEARABLE_GLASSES";
		}
		if(deviceClass == BluetoothClass.Device.TOY_UNCATEGORIZED) {
			return "TOY_UNCATEGORIZED";
		}
		if(deviceClass == BluetoothClass.Device.TOY_ROBOT) {
			return "TOY_ROBOT";
		}
		if(deviceClass == BluetoothClass.Device.TOY_VEHICLE) {
			return "TOY_VEHICLE";
		}
		if(deviceClass == BluetoothClass.Device.TOY_DOLL_ACTION_FIGURE) {
			return "TOY_DOLL_ACTION_FIGURE";
		}
		if(deviceClass == BluetoothClass.Device.TOY_CONTROLLER) {
			return "TOY_CONTROLLER";
		}
		if(deviceClass == BluetoothClass.Device.TOY_GAME) {
			return "TOY_GAME";
		}
		if(deviceClass == BluetoothClass.Device.HEALTH_UNCATEGORIZED) {
			return "HEALTH_UNCATEGORIZED";
		}
		if(deviceClass == BluetoothClass.Device.HEALTH_BLOOD_PRESSURE) {
			return "HEALTH_BLOOD_PRESSURE";
		}
		if(deviceClass == BluetoothClass.Device.HEALTH_THERMOMETER) {
			return "HEALTH_THERMOMETER";
		}
		if(deviceClass == BluetoothClass.Device.HEALTH_WEIGHING) {
			return "HEALTH_WEIGHING";
		}
		if(deviceClass == BluetoothClass.Device.HEALTH_GLUCOSE) {
			return "HEALTH_GLUCOSE";
		}
		if(deviceClass == BluetoothClass.Device.HEALTH_PULSE_OXIMETER) {
			return "HEALTH_PULSE_OXIMETER";
		}
		if(deviceClass == BluetoothClass.Device.HEALTH_PULSE_RATE) {
			return "HEALTH_PULSE_RATE";
		}
		if(deviceClass == BluetoothClass.Device.HEALTH_DATA_DISPLAY) {
			return "HEALTH_DATA_DISPLAY";
		}
		// Reached for class 0 and for any code that has no branch above.
		return "UNKNOWN_BLUETOOTH_DEVICE";
	}

	/**
	 * For A2DP, five audio sink kinds match: wearable headset, loudspeaker, headphones, car audio
	 * and hi-fi. HEADSET accepts only hands-free, and any other profile, such as HEALTH, gives
	 * false.
	 */
	private static boolean hasProfileClass(BluetoothClass bluetoothClass, int profile) {
		if (bluetoothClass != null){
			if (profile == BluetoothProfile.A2DP){
		        // Because the full device code is switched on, kinds such as
		        // AUDIO_VIDEO_PORTABLE_AUDIO are not among the matches and give false.
		        int majorDeviceClass = bluetoothClass.getDeviceClass();
		        switch(majorDeviceClass) {
			        case BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET:
			        case BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER:
			        case BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES:
			        case BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO:
			        case BluetoothClass.Device.AUDIO_VIDEO_HIFI_AUDIO:
			        	return true;
		        }
			}
			else if (profile == BluetoothProfile.HEADSET){
				switch(bluetoothClass.getDeviceClass()){
					case BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE:
						return true;
				}
	        }
		}
		// Reached for a null class, an unlisted profile, or an unlisted class, since neither
		// switch has a default.
		return false;
	}

	/**
	 * The result reflects only the class code the device reports, not which profiles it actually
	 * offers.
	 */
	public static boolean isProfileDevice(BluetoothDevice device, int profile) {
		BluetoothClass bluetoothClass = device == null ? null : device.getBluetoothClass();
		return hasProfileClass(bluetoothClass, profile);
	}

	/**
	 * Falls back from the friendly name to the hardware address and then to an empty string,
	 * trimming whichever is chosen; only a null device yields null.
	 */
	public static String getDisplayName(BluetoothDevice device) {
		if(device != null) {
			String deviceName = device.getName();
			if (deviceName == null) {
				deviceName = device.getAddress();
				if(deviceName == null) {
					deviceName = "";
				}
			}
			// Trimming removes surrounding whitespace, so "  Car Kit " becomes "Car Kit".
			return deviceName.trim();
		}
		return null;
	}

	/**
	 * Gives the same result as isProfileDevice with BluetoothProfile.HEADSET: true only for
	 * AUDIO_VIDEO_HANDSFREE.
	 */
	public static boolean isHandsFreeDevice(BluetoothDevice device) {
		BluetoothClass bluetoothClass = device == null ? null : device.getBluetoothClass();
		return bluetoothClass != null && bluetoothClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE;
	}

	/**
	 * Accepts headphones and wearable headsets but, unlike isHandsFreeDevice, not hands-free kits,
	 * so a hands-free car kit is a HEADSET-profile device yet is not a headset here.
	 */
	public static boolean isHeadsetDevice(BluetoothDevice device) {
		BluetoothClass bluetoothClass = device == null ? null : device.getBluetoothClass();
		if(bluetoothClass != null) {
			int majorDeviceClass = bluetoothClass.getDeviceClass();
			return majorDeviceClass == BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES
					|| majorDeviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET;
		}
		return false;
	}
}
