/*
 * An immutable pair of floats; the constructor stores both values unchecked.
 */
package util;

/** Width and height of a measured text, in pixels. */
public class TextSize {
	public final float width;
	public final float height;

	public TextSize(float width, float height) {
		this.width = width;
		this.height = height;
	}
}
