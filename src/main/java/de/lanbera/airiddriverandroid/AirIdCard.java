/*
 * Represents a card session on an AirID terminal. Construction resets the card over the terminal
 * link, keeps the returned ATR and picks a transmission protocol from those the ATR lists. APDUs
 * go through one basic channel, which is created on demand and then reused. A reset or shutdown
 * closes that channel and clears the reference, so the next getBasicChannel call makes a new one.
 * The disconnected flag, set by disconnect or markDisconnected, makes checkOpen throw
 * IllegalStateException, and channels check it before each transmit; exclusive access, logical
 * channels and control commands are refused.
 */
package de.lanbera.airiddriverandroid;

import android.util.Log;

import de.lanbera.airiddriverandroid.ble.Request2;
import de.lanbera.airiddriverandroid.ble.Response2;
import de.lanbera.airiddriverandroid.ble.ResponseStatus;
import de.lanbera.airiddriverandroid.logger.LogUtil;
import de.lanbera.airiddriverandroid.smartcardio.ATR;
import de.lanbera.airiddriverandroid.smartcardio.Card;
import de.lanbera.airiddriverandroid.smartcardio.CardChannel;
import de.lanbera.airiddriverandroid.smartcardio.CardException;

import java.util.List;

/**
 * This class represents a connection ({@link Card}) to
 * a {@link AirIdCardTerminal}.
 */
class AirIdCard extends Card
{
	private final AirIdCardTerminal terminal;
	private final String protocol;
	/**
	 * Null until getBasicChannel first runs, and null again after a reset or shutdown closes the
	 * channel.
	 */
	private CardChannel basicChannel;
	private boolean disconnected;
	private ATR atr;

	private final static String TAG = "a";

	/**
	 * Create a new instance of the AirIdCard class
	 *
	 * @param terminal the terminal
	 * @param protocol the used protocol ("T=0", "T=1" or "*")
	 */
	protected AirIdCard(AirIdCardTerminal terminal, String protocol) throws CardException
	{
		this.terminal = terminal;
		// The ATR must be read first because the protocol list comes from its bytes; a null result
		// from any reset failure aborts construction.
		atr = resetCard();
		if (atr == null)
			throw new CardException("Get ATR failed");

		List<String> protocols = AirIdCardTerminal.readProtocols(atr.getBytes());
		// "*" or the card's first listed protocol is taken as it is, with no Protocol command
		// sent. Another listed protocol is switched to explicitly, and anything else falls back to
		// the first listed one, or "*" when none is listed. For example, with T=0 then T=1 listed
		// and "T=1" requested, setProtocol sends code 1, and T=1 is kept only on Success.
		if (protocol.equals("*") || (protocols.size() > 0 && protocol.equals(protocols.get(0))))
			this.protocol = protocols.get(0);
		else if (protocols.contains(protocol) && setProtocol(protocol))
			this.protocol = protocol;
		else {
			Log.w("AirIdCard", "Protocol '" + protocol + "' is not supported by the card. Fallback to default behavior.");
			this.protocol = protocols.size() > 0 ? protocols.get(0) : "*";
		}
	}

	/**
	 * Reports whether the terminal answered the Protocol command with Success; a failure is logged
	 * with the first response byte as the reason and returns false instead of throwing.
	 */
	private boolean setProtocol(String protocol) throws CardException {
		byte code = protocolCode(protocol);

		Response2 response = getTerminal().getLink().transmit(CardCommand.Protocol.buildRequest(code));
		if (response == null || ResponseStatus.Success != response.status) {
			byte[] rsp = response != null ? response.data : null;
			Log.w("AirIdCard", "setProtocol(" + protocol + ") failed with reason: " + (response == null || rsp.length < 1 ? "unknown" : rsp[0]));
			return false;
		}

		return true;
	}

	private static byte protocolCode(String protocol) throws CardException {
		switch (protocol) {
			case "T=0":
				return 0;
			case "T=1":
				return 1;
		}

		throw new CardException("Unsupported Protocol: " + protocol);
	}

	/**
	 * Returns null after logging when there is no response, the status is not Success, or the ATR
	 * bytes are missing or empty; the constructor turns null into a CardException.
	 */
	private ATR resetCard() throws CardException
	{
		Response2 response = terminal.getLink().sendCommand(CardCommand.Reset);

		if(response == null) {
			LogUtil.L.error(TAG, "resetCard", "N/A", "N/A", "Get ATR failed");
			return null;
		} else if(response.status != ResponseStatus.Success) {
			LogUtil.L.error(TAG, "resetCard", "N/A", "N/A", "Get ATR failed with status " + response.status);
			return null;
		} else if(response.data == null || response.data.length == 0) {
			LogUtil.L.error(TAG, "resetCard", "N/A", "N/A", "Empty ATR");
			return null;
		}

		// Closing the old channel makes its transmit calls throw, and clearing the field lets
		// getBasicChannel build a fresh one.
		if(basicChannel != null) {
			basicChannel.close();
			basicChannel = null;
		}

		return new ATR(response.data);
	}

	/**
	 * Sends Shutdown with an empty parameter; on Success the basic channel is closed as after a
	 * reset, and any failure returns false.
	 */
	private boolean shutdownCard() throws CardException
	{
		Request2 request = CardCommand.Shutdown.buildRequest(new byte[0]);
		Response2 response = terminal.getLink().transmit(request);

		if(response == null) {
			LogUtil.L.error(TAG, "shutdownCard", "N/A", "N/A", "Shutdown card failed");
			return false;
		} else if(response.status != ResponseStatus.Success) {
			LogUtil.L.error(TAG, "shutdownCard", "N/A", "N/A", "Shutdown card failed with status " + response.status);
			return false;
		}

		if(basicChannel != null) {
			basicChannel.close();
			basicChannel = null;
		}

		return true;
	}

	private void checkOpen() throws IllegalStateException
	{
		if(disconnected) {
			throw new IllegalStateException("Card disconnected");
		}
	}

	/**
	 * Not supported!
	 *
	 * @throws UnsupportedOperationException
	 */
	@Override
	public synchronized void beginExclusive() throws CardException
	{
		checkOpen();

		throw new UnsupportedOperationException("Exclusive access not supported");
	}

	public boolean isDisconnected()
	{
		return disconnected;
	}

	@Override
	public synchronized void disconnect(boolean reset) throws CardException
	{
		// The flag makes repeated calls do nothing. The card is marked disconnected whatever
		// shutdownCard returns, and with reset true the terminal is not told through
		// handleDisconnect.
		if(!this.disconnected) {
			shutdownCard();

			if(!reset) {
				terminal.handleDisconnect(this, false);
			}

			disconnected = true;
		}
	}

	/**
	 * Not supported!
	 *
	 * @throws UnsupportedOperationException
	 */
	@Override
	public synchronized void endExclusive() throws CardException
	{
		checkOpen();

		throw new UnsupportedOperationException("Exclusive access not supported");
	}

	@Override
	public ATR getATR()
	{
		return atr;
	}

	@Override
	public synchronized CardChannel getBasicChannel() throws IllegalStateException
	{
		checkOpen();

		if(basicChannel == null) {
			basicChannel = new AirIdCardChannel(this);
		}

		return basicChannel;
	}

	/**
	 * Returns the used protocol.
	 */
	@Override
	public String getProtocol()
	{
		return protocol;
	}

	/**
	 * Not supported!
	 *
	 * @throws UnsupportedOperationException
	 */
	@Override
	public synchronized CardChannel openLogicalChannel() throws CardException,
			IllegalStateException, UnsupportedOperationException
	{
		// The order of checks decides the exception: a disconnected card gives
		// IllegalStateException, a closed link gives CardException, and only otherwise
		// UnsupportedOperationException.
		checkOpen();

		if(terminal.getLink().isClosed()) {
			throw new CardException("Terminal released");
		}

		throw new UnsupportedOperationException("Logical channel not supported");
	}

	/**
	 * Not supported!
	 *
	 * @throws UnsupportedOperationException
	 */
	@Override
	public synchronized byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException
	{
		checkOpen();

		if(terminal.getLink().isClosed()) {
			throw new CardException("Terminal released");
		}

		throw new UnsupportedOperationException("Transmit control command not supported");
	}

	/**
	 * Sets the flag without sending Shutdown or calling the terminal, unlike disconnect.
	 */
	synchronized void markDisconnected()
	{
		disconnected = true;
	}

	public AirIdCardTerminal getTerminal()
	{
		return terminal;
	}
}
