/*
 * Operating system families that OperatingSystem.current tells apart.
 */
package unnamed;

public enum Platform {
	WIN, MAC, UNIX
}
