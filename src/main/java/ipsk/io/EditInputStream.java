/*
 * Reads only a window of the wrapped stream: the first read skips start bytes, and later reads
 * stop once length bytes are delivered; the single-byte read goes through the array read.
 */
package ipsk.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Yields a section of the underlying stream: skips the first start bytes, then at most length
 * bytes.
 */
public class EditInputStream extends FilterInputStream {

	private long toSkip;

	private long remaining;

	public EditInputStream(InputStream in, long start, long length) {
		super(in);
		toSkip = start;
		remaining = length;
	}

	private void skipStart() throws IOException {
		while (toSkip > 0) {
			long skipped = in.skip(toSkip);
			// skip may return 0 before the end of the stream; reading one byte tells the cases
			// apart, and at the end the window is empty.
			if (skipped <= 0) {
				if (in.read() < 0) {
					toSkip = 0;
					remaining = 0;
					return;
				}
				skipped = 1;
			}
			toSkip -= skipped;
		}
	}

	@Override
	public int read() throws IOException {
		byte[] b = new byte[1];
		int r = read(b, 0, 1);
		return (r < 0) ? -1 : b[0] & 0xff;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		skipStart();
		if (remaining <= 0) {
			return -1;
		}
		int r = in.read(b, off, (int) Math.min(len, remaining));
		if (r > 0) {
			remaining -= r;
		}
		return r;
	}
}
