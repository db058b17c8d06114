/*
 * Classifies a serial string by testing each pattern in declaration order and returning the first
 * match. The order matters: the any-ten-digit AirIDClassic pattern would also match GoID, Mini and
 * Micro serials, so those come first, and Unknown's pattern comes last.
 */
package de.lanbera.airiddriverandroid;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum DeviceType
{
	GoID("GoID", "^00\\d{8}?$"),
	AirIDMini("AirID Mini", "^7\\d{9}?$"),
	AirIDMicro("AirID Micro", "^8\\d{9}?$"),
	AirIDClassic("AirID", "^\\d{10}?$"),
	AirIDTwoClassic("AirID2 Classic", "^AID2.*"),
	AirIDTwo("AirID2", "^A2XX.*"),
	AirIDTwoMini("AirID2 Mini", "^A2MX.*"),
	OneKeyIDTwo("OneKey ID 2", "^OID2.*"),
	Unknown("Unknown", ".*");

	private final String label;
	private final Pattern pattern;

	DeviceType(String label, String pattern)
	{
		this.label = label;
		this.pattern = Pattern.compile(pattern);
	}

	@Override
	public String toString()
	{
		return label;
	}

	static DeviceType fromSerial(String serial)
	{
		for(DeviceType deviceType : DeviceType.values()) {
			Matcher matcher = deviceType.pattern.matcher(serial);

			if(matcher.matches()) {
				return deviceType;
			}
		}

		return Unknown;
	}
}
