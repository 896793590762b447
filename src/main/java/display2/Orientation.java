/*
 * The two orientations a display can take: portrait or landscape.
 */
package display2;

public enum Orientation {
	PORTRAIT,
	LANDSCAPE
}
