/*
 * Routes six numbered log entry points to one private method that prints each message unchanged to
 * standard output, with no level filtering.
 */
package it.zallavo.entrate.crypto.telem;

public class CTLog {
	
	public static void log1(String s) {
		log(s);
	}
	
	public static void log2(String s) {
		log(s);
	}

	public static void log3(String s) {
		log(s);
	}
	
	public static void log4(String s) {
		log(s);
	}
	
	public static void log5(String s) {
		log(s);
	}
	
	public static void log6(String s) {
		log(s);
	}

	private static void log(String s) {
		System.out.println(s);
	}
	
}
