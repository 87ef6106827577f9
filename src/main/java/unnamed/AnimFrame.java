/*
 * Holds one sprite placement in an animation frame: an image, a horizontal part of it, and the
 * offsets Level draws it at.
 */
package unnamed;

import java.io.IOException;

public class AnimFrame {
	public byte imageIndex;
	public byte partIndex;
	public short offsetX;
	public short offsetY;
	
	public AnimFrame(byte imageIndex, byte partIndex, short offsetX, short offsetY) throws IOException {
		this.imageIndex = imageIndex;
		this.partIndex = partIndex;
		
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}
}
