/*
 * Pairs a short code, narrowed from the int given, with display text and a highlighted flag that
 * stays false unless set.
 */
package unnamed;

/**
 * Text with a numeric code.
 */
public class Message {
	public short code = -1;
	public String text;
	public boolean highlighted;
	
	public Message(int code, String text) {
		this.code = (short) code;
		this.text = text;
	}
	
	public Message(int code, String text, boolean highlighted) {
		this.code = (short) code;
		this.text = text;
		this.highlighted = highlighted;
	}
}
