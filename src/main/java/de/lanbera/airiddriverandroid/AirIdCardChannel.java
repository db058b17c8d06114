/*
 * Sends command APDUs for a card over its terminal link, acting as the single basic channel with
 * number 0. Both transmit methods first check, in this order, that the channel is open, the card
 * is not disconnected and the link is not closed. They then send the APDU as a card command and
 * map the outcome. No response becomes CardNotPresentException when the link reports no card and
 * CardException otherwise, and a status other than Success becomes CardException. The closed flag
 * is set by close, which the card calls when it resets or shuts down.
 */
package de.lanbera.airiddriverandroid;

import de.lanbera.airiddriverandroid.ble.Request2;
import de.lanbera.airiddriverandroid.ble.Response2;
import de.lanbera.airiddriverandroid.ble.ResponseStatus;
import de.lanbera.airiddriverandroid.smartcardio.Card;
import de.lanbera.airiddriverandroid.smartcardio.CardChannel;
import de.lanbera.airiddriverandroid.smartcardio.CardException;
import de.lanbera.airiddriverandroid.smartcardio.CardNotPresentException;
import de.lanbera.airiddriverandroid.smartcardio.CommandAPDU;
import de.lanbera.airiddriverandroid.smartcardio.ResponseAPDU;
import de.lanbera.airiddriverandroid.utility.ByteBufferUtils;

import java.nio.ByteBuffer;

class AirIdCardChannel extends CardChannel
{
	private final AirIdCard card;
	private boolean closed;

	protected AirIdCardChannel(AirIdCard card)
	{
		this.card = card;
	}

	@Override
	public synchronized void close() throws CardException
	{
		// Only sets the flag: nothing is sent to the terminal, and no method sets it back to
		// false.
		closed = true;
	}

	@Override
	public int getChannelNumber()
	{
		return 0;
	}

	@Override
	public Card getCard()
	{
		return card;
	}

	@Override
	public synchronized ResponseAPDU transmit(CommandAPDU apdu) throws CardException
	{
		if(closed) {
			throw new IllegalStateException("Channel closed");
		}

		if(card.isDisconnected()) {
			throw new IllegalStateException("Card disconnected");
		}

		if(card.getTerminal().getLink().isClosed()) {
			throw new CardException("Terminal released");
		}

		// This overload sends the raw APDU bytes through sendCommand, while the ByteBuffer
		// overload builds the request itself and uses transmit.
		Response2 response = card.getTerminal().getLink().sendCommand(CardCommand.APDU, apdu.getBytes());

		if(response == null) {
			if(!card.getTerminal().getLink().isCardPresent()) {
				throw new CardNotPresentException("No card");
			} else {
				throw new CardException("Transmit APDU failed");
			}
		} else if(response.status != ResponseStatus.Success) {
			throw new CardException("Transmit APDU failed with status " + response.status);
		}

		return new ResponseAPDU(response.data);
	}

	@Override
	public synchronized int transmit(ByteBuffer commandBuffer, ByteBuffer responseBuffer) throws CardException
	{
		if(closed) {
			throw new IllegalStateException("Channel closed");
		}

		if(card.isDisconnected()) {
			throw new IllegalStateException("Card disconnected");
		}

		if(card.getTerminal().getLink().isClosed()) {
			throw new CardException("Terminal released");
		}

		if(commandBuffer == responseBuffer) {
			throw new IllegalArgumentException("Command and response can not be same object");
		}

		Request2 request = CardCommand.APDU.buildRequest(ByteBufferUtils.getBytes(commandBuffer));
		Response2 response = card.getTerminal().getLink().transmit(request);

		if(response == null) {
			if(!card.getTerminal().getLink().isCardPresent()) {
				throw new CardNotPresentException("No card");
			} else {
				throw new CardException("Transmit APDU failed");
			}
		} else if(response.status != ResponseStatus.Success) {
			throw new CardException("Transmit APDU failed with status " + response.status);
		}

		// The response is written only when it fits whole; for example, 12 response bytes with 10
		// remaining throw IllegalArgumentException and leave the buffer untouched.
		if(responseBuffer.remaining() >= response.data.length) {
			responseBuffer.put(response.data, 0, response.data.length);
		} else {
			throw new IllegalArgumentException("Insufficient space (" + responseBuffer.remaining() + " bytes) to receive the response APDU (" + response.data.length + " bytes)");
		}

		return response.data.length;
	}
}
