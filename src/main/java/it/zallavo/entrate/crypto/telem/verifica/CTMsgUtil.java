/*
 * Looks up the text for a numeric error code through ReadErrors; the one-argument form passes
 * print as false.
 */
package it.zallavo.entrate.crypto.telem.verifica;

public class CTMsgUtil
{
	public static String getMessage(int i)
	{
		return getMessage(i, false);
	}

	public static String getMessage(int i, boolean print)
	{
		return ReadErrors.getMessage(i, print);
	}

}
