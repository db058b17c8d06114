package de.lanbera.airiddriverandroid;

import de.lanbera.airiddriverandroid.provider.AirIdProvider;
import de.lanbera.airiddriverandroid.smartcardio.CardTerminals;
import de.lanbera.airiddriverandroid.smartcardio.TerminalFactorySpi;

/**
 * This class is used as a factory to create instances of {@link AirIdCardTerminals}.
 */
public class AirIdCardTerminalFactory extends TerminalFactorySpi
{
	private final AirIdCardTerminals terminals;
	private final AirIdProvider config;

	private final static String TAG = "c";

	/**
	 * Create a new instance of the AirIdCardTerminalFactory class.
	 */
	public AirIdCardTerminalFactory(AirIdProvider config)
	{
		this.config = config;
		this.terminals = new AirIdCardTerminals(config.getContext());
	}

	@Override
	protected CardTerminals getCardTerminals()
	{
		return terminals;
	}

	/**
	 * Releases the terminals explicitly. The factory has no finalizer: callers keep only the
	 * terminals, which release themselves once they are collected.
	 */
	public void releaseTerminals()
	{
		terminals.release();
	}
}
