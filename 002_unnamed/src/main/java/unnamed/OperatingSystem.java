/*
 * Maps os.name to a Platform: Windows, Mac, and UNIX for anything else, including a missing
 * property.
 */
package unnamed;

public final class OperatingSystem {
	public static Platform current() {
		String name = System.getProperty("os.name", "");
		return name.startsWith("Windows") ? Platform.WIN : name.startsWith("Mac") ? Platform.MAC : Platform.UNIX;
	}
}
