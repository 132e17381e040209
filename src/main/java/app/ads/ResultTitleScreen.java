/*
 * Splits an animated GIF read from a stream into single-frame GIFs that the platform Image API can
 * decode, keeping each frame's delay in milliseconds at the same index of a parallel vector.
 * decode must run before frameCount, frameAt and delayAt.
 */
package app.ads;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Frames of an animated GIF and their delays. Each frame is cut out into a
 * GIF of its own (screen descriptor, colours, frame) that the phone decodes.
 */
final class ResultTitleScreen {
	private Vector frames = new Vector();
	private Vector delays = new Vector();

	ResultTitleScreen(AdBanner owner) {
	}

	/** 0 when the data is a GIF whose frames were decoded, else not 0. */
	int decode(InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1) {
			bytes.write(b);
		}
		byte[] gif = bytes.toByteArray();
		if (gif.length < 13 || gif[0] != 'G' || gif[1] != 'I' || gif[2] != 'F') {
			return 1;
		}
		// The 13-byte header ends with packed flags at byte 10 that size the global colour table;
		// everything up to head is copied in front of every frame.
		int pos = 13 + colorTableSize(gif[10]);
		int head = pos;
		int control = -1;
		try {
			while (gif[pos] != 0x3B) {
				int block = pos;
				if (gif[pos] == 0x21) {
					if ((gif[pos + 1] & 0xff) == 0xF9) {
						control = pos;
					}
					pos = skipSubBlocks(gif, pos + 2);
					continue;
				}
				if (gif[pos] != 0x2C) {
					return 2;
				}
				// The 10-byte image descriptor has its flags at pos+9; after the local colour
				// table, one LZW code-size byte precedes the data sub-blocks.
				pos = skipSubBlocks(gif, pos + 11 + colorTableSize(gif[pos + 9]));
				ByteArrayOutputStream frame = new ByteArrayOutputStream();
				frame.write(gif, 0, head);
				int delay = 0;
				if (control >= 0) {
					frame.write(gif, control, 8);
					// Delay is little-endian hundredths of a second at offsets 4 and 5; bytes
					// 0x0A, 0x00 give 10 * 10 = 100 ms.
					delay = ((gif[control + 4] & 0xff) | ((gif[control + 5] & 0xff) << 8)) * 10;
				}
				frame.write(gif, block, pos - block);
				frame.write(0x3B);
				byte[] data = frame.toByteArray();
				frames.addElement(Image.createImage(data, 0, data.length));
				delays.addElement(new Integer(delay));
				// A control extension applies only to the image that follows it.
				control = -1;
			}
		} catch (Exception ex) {
			// Truncated data that runs past the array end, or a frame the platform cannot decode,
			// lands here.
			return 2;
		}
		return frames.size() > 0 ? 0 : 2;
	}

	private static int colorTableSize(byte flags) {
		// Flags 0x87 give 3 << 8 = 768 bytes, 256 RGB entries.
		return (flags & 0x80) != 0 ? 3 << ((flags & 7) + 1) : 0;
	}

	private static int skipSubBlocks(byte[] gif, int pos) {
		while (gif[pos] != 0) {
			pos += (gif[pos] & 0xff) + 1;
		}
		return pos + 1;
	}

	int frameCount() {
		return frames.size();
	}

	Image frameAt(int i) {
		return (Image) frames.elementAt(i);
	}

	int delayAt(int i) {
		return ((Integer) delays.elementAt(i)).intValue();
	}
}
