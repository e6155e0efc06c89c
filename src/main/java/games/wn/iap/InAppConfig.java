/*
 * A class that cannot be instantiated, whose init hook, called by initIab, does nothing.
 */
package games.wn.iap;

public final class InAppConfig
{
	private InAppConfig()
	{
		// Do nothing
	}

	public static void init()
	{
	}
}
