/*
 * Lists the smart card subcommands and builds their requests: each is a Command.SCard request
 * carrying the subcommand code byte with the given parameters appended, so Protocol with parameter
 * 1 carries 0x06 followed by 0x01.
 */
package de.lanbera.airiddriverandroid;

import de.lanbera.airiddriverandroid.ble.CommandCode;
import de.lanbera.airiddriverandroid.ble.Command;
import de.lanbera.airiddriverandroid.ble.Request2;

public enum CardCommand implements CommandCode
{
	Reset(0x01),
	TPDU_LS(0x02),
	TPDU_HS(0x03),
	Shutdown(0x04),
	APDU(0x05),
	Protocol(0x06);		// switch between protocols (T=0/T=1)

	private final byte code;

	CardCommand(int code)
	{
		this.code = (byte) code;
	}

	@Override
	public Request2 buildRequest(byte... parameter)
	{
		return Command.SCard.buildRequest(new byte[]{ getCode() }).append(parameter);
	}

	public byte getCode()
	{
		return code;
	}
}
