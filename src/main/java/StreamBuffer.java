/*
 * Serves a forward-only stream as a random-access BufferedDataReader. The buffer holds a window of
 * the data, and bytes before the stream's read point are reached by reopening the stream and
 * reading up to them. available counts the bytes read from the current stream, so it tracks the
 * stream's position.
 */
import java.io.IOException;
import java.io.InputStream;

public class StreamBuffer extends BufferedDataReader {
	private StreamSource source;
	private InputStream stream;
	private int available;
	private int progress = -1;
	private boolean cancelled;
	private boolean reportProgress;

	public StreamBuffer(String prev_text, StreamSource source, boolean reportProgress) throws Exception {
		super(prev_text, true);

		this.source = source;
		this.reportProgress = reportProgress;

		ReaderUtil.collectGarbage();

		try {
			stream = source.openStream();
		} catch (Exception ex) {
			/* Stream couldn't be opened. */
			source.dispose();
			throw new Exception("");
		}

		available = 0;

		// When the stream reports fewer than two bytes available, the whole stream is read once to
		// count its length, leaving the read point at the end.
		length = stream.available();
		if (length < 2) {
			int n;
			length = 0;

			try {
				do {
					n = stream.read(buffer, 0, buffer.length);
					if (n == -1) {
						n = 0;
					}
					length += n;
				} while (n > 0);
				available = length;
			} catch (Exception ex) {
				source.closeStream(stream);
				source.dispose();
				throw new Exception("");
			}
		}
	}

	public final void close() {
		source.closeStream(stream);
		source.dispose();
		buffer = null;
	}

	public final int getMark() {
		return progress;
	}

	public final void flush() {
		cancelled = true;
	}

	/**
	 * Brings the stream to byte needed, reopening it when it is already past that point; with
	 * reportProgress, flush can cancel the read and progress runs from 0 to 70.
	 */
	private final boolean fillTo(int needed) throws IOException {
		cancelled = false;

		if (available > needed) {
			source.closeStream(stream);
			stream = source.openStream();
			available = 0;
		}

		while (available < needed) {
			if (reportProgress && cancelled) {
				cancelled = false;
				progress = -1;
				return false;
			}

			if (reportProgress) {
				progress = available * 70 / needed;
			}
			int n = needed - available;
			available += stream.read(buffer, 0, n < buffer.length ? n : buffer.length);
		}

		cancelled = false;
		progress = -1;

		return true;
	}

	protected final boolean refillBuffer() {
		// The window starts half a buffer before position and keeps the bytes it shares with the
		// old window. Example: buffer 4096, position 10000 and an old window at 6000 holding 4096
		// bytes give a new start of 7952, keep 2144 bytes and read 1952 more.
		int np = position - buffer.length / 2;
		if (np < 0) {
			np = 0;
		}

		int n = length - np;
		if (n > buffer.length) {
			n = buffer.length;
		}

		int start = 0;
		int off = n;

		if (np >= bufferStart) {
			int notused = np - bufferStart;
			int left = bufferLength - notused;
			if (left > 0) {
				System.arraycopy(buffer, notused, buffer, 0, left);
				start = left;
				off = n - left;
			}
		}

		bufferLength = n;
		bufferStart = np;

		try {
			if (off > 0) {
				// The stream is moved to just after the kept bytes before the rest is read.
				if (!fillTo(bufferStart + start)) {
					clearBuffer();
					return false;
				}

				available += off;

				while (off > 0) {
					n = stream.read(buffer, start, off);
					start += n;
					off -= n;
				}
			}
		} catch (Exception ignored) {
			clearBuffer();
			return false;
		}

		return true;
	}
}
