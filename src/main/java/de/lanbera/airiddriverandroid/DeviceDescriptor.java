/*
 * Decodes a device descriptor byte array into string properties and a device type. The data is a
 * run of sections, each a length byte followed by entries; an entry is a leading byte, a key
 * length byte, the key, a value length byte and the value. parse returns null if any length would
 * run past the data, or if a section's entries do not end exactly at its length. Unknown keys are
 * logged and skipped, a repeated key overwrites the earlier value, and absent keys leave their
 * getters returning null.
 */
package de.lanbera.airiddriverandroid;

import de.lanbera.airiddriverandroid.logger.LogUtil;

import java.util.Arrays;

public class DeviceDescriptor
{
	private String address;
	private String serial;
	private String firmware;
	private String hardware;
	private String build;
	private String bootloader;

	private String ota = null;
	private String fido = null;
	private String rk  = null;

	private DeviceType deviceType;

	private final static String TAG = DeviceDescriptor.class.getSimpleName();

	private final static String Address    = "MAC";
	private final static String Serial     = "Serial";
	private final static String Firmware   = "Firmware";
	private final static String Hardware   = "Hardware";
	private final static String Build      = "Build";
	private final static String Bootloader = "Bootloader";

	private final static String OTA        = "OTA";
	private final static String FIDO       = "FIDO";
	private final static String ResidentKeys  = "rk";

	public String getAddress()
	{
		return address;
	}

	public String getSerial()
	{
		return serial;
	}

	public String getFirmware()
	{
		return firmware;
	}

	public String getHardware()
	{
		return hardware;
	}

	public String getBuild()
	{
		return build;
	}

	public String getBootloader()
	{
		return bootloader;
	}

	public String getOTA()
	{
		return ota;
	}

	public String getFIDO()
	{
		return fido;
	}

	public String getResidentKeys()
	{
		return rk;
	}

	public DeviceType getDeviceType()
	{
		return deviceType;
	}

	public static DeviceDescriptor parse(byte[] data)
	{
		DeviceDescriptor deviceDescriptor = new DeviceDescriptor();

		int length = data.length, i = 0;
		while(i < length) {
			if((i + 1) > length) {
				return null;
			}

			// For example, data 7, L, 2, 'r', 'k', 2, 'a', 'b' holds one 7-byte section. The key
			// runs from index 3 to 5 and the value length sits at index 5. The value "ab" ends at
			// 8, and 8 minus the section start 1 equals 7, so rk becomes "ab".
			int sectLength = data[i++] & 0xFF;
			if((i + sectLength) > length) {
				return null;
			}

			int sectStart = i;
			while((i - sectStart) < sectLength) {
				// the leading byte and the key length byte must both lie inside the data
				if((i + 2) > length) {
					return null;
				}

				// the leading byte of an entry must not reach past the end of the data
				if((i + 1 + data[i]) > length) {
					return null;
				}

				int keyLength = data[i + 1] & 0xFF;
				int keyStart = i + 2;
				int keyEnd = keyStart + keyLength;
				// the value length byte follows the key, so it must lie inside the data too
				if(keyEnd >= length) {
					return null;
				}

				// Key bytes are decoded with the platform default charset and matched
				// case-sensitively against the constant names.
				String key = new String(Arrays.copyOfRange(data, keyStart, keyEnd));

				int valueLength = data[keyEnd] & 0xFF;
				int valueStart = keyEnd + 1;
				// i now points past the value, so the loop moves on even when the key is unknown.
				i = valueStart + valueLength;
				if(i > length) {
					return null;
				}

				String value;

				switch(key) {
					case Serial:
						// A 5-byte serial is shown as 10 lowercase hex digits: 12 34 56 78 90
						// becomes "1234567890", which DeviceType.fromSerial classes as
						// AirIDClassic. Other lengths are taken as text.
						if(valueLength == 5) {
							value = "";
							for(int j = 0; j < valueLength; j++) {
								byte b = data[valueStart + j];
								value += String.format("%02x", b);
							}
						} else {
							value = new String(Arrays.copyOfRange(data, valueStart, valueStart + valueLength));
						}
						deviceDescriptor.serial = value;
						deviceDescriptor.deviceType = DeviceType.fromSerial(value);
						break;
					case Address:
						value = "";
						// Address bytes are read back to front as uppercase hex joined by colons,
						// so 01 02 03 becomes "03:02:01".
						for(int j = valueLength - 1; j >= 0; j--) {
							byte b = data[valueStart + j];
							if(!value.isEmpty()) {
								value += ":";
							}

							value += String.format("%02X", b);
						}
						deviceDescriptor.address = value;
						break;
					case Firmware:
						value = new String(Arrays.copyOfRange(data, valueStart, valueStart + valueLength));
						deviceDescriptor.firmware = value;
						break;
					case Hardware:
						value = new String(Arrays.copyOfRange(data, valueStart, valueStart + valueLength));
						deviceDescriptor.hardware = value;
						break;
					case Build:
						value = new String(Arrays.copyOfRange(data, valueStart, valueStart + valueLength));
						deviceDescriptor.build = value;
						break;
					case Bootloader:
						value = new String(Arrays.copyOfRange(data, valueStart, valueStart + valueLength));
						deviceDescriptor.bootloader = value;
						break;
					case OTA:
						value = new String(Arrays.copyOfRange(data, valueStart, valueStart + valueLength));
						deviceDescriptor.ota = value;
						break;
					case FIDO:
						value = new String(Arrays.copyOfRange(data, valueStart, valueStart + valueLength));
						deviceDescriptor.fido = value;
						break;
					case ResidentKeys:
						value = new String(Arrays.copyOfRange(data, valueStart, valueStart + valueLength));
						deviceDescriptor.rk = value;
						break;
					default:
						LogUtil.L.error(TAG, "parse", null, "Unknown device descriptor '" + key + "' with value '" + new String(Arrays.copyOfRange(data, valueStart, valueStart + valueLength)) + "'");
						break;
				}
			}

			// An entry that ends beyond its section's length makes the whole descriptor invalid.
			if((i - sectStart) != sectLength) {
				return null;
			}
		}

		return deviceDescriptor;
	}
}
