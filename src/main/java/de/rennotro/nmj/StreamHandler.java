package de.rennotro.nmj;

import java.io.IOException;
import java.util.Vector;

class StreamHandler {
	protected Connection stream;
	protected int bufferCount = 8, id;
	protected boolean finished;

	/**
	 * Byte blocks waiting to be handled are held here.
	 */
	protected Vector<byte[]> queue = new Vector<byte[]>();

	StreamHandler(Connection s, int id) {
		this.stream = s;
		this.id = id;
	}

	/**
	 * Creates and returns the appropriate StreamHandler for a given media type
	 * and stream.
	 * 
	 * @param type
	 *            The media type.
	 * @param s
	 *            The stream connection this handler should run in.
	 * @param id
	 *            The StreamHandler's id.
	 * @return The requested StreamHandler, or null for an unknown type.
	 */
	static StreamHandler createHandler(int type, Connection s, int id) throws IOException {
		// Types 3 and any other unlisted value fall through to null, so callers must check the
		// result.
		switch (type) {
		case 1:
			return new AudioHandler(id, s);
		case 2:
			return new VideoHandler(id, s);
		case 4:
			return new DataHandler(id, s);
		case 5:
			return new ControlHandler(id, s);
		case 6:
			return new EventHandler(id, s);
		case 7:
			return new MetaHandler(id, s);
		}

		return null;
	}

	protected void onOpen() {
	}

	/**
	 * Subclasses that receive data must override this; the base version always throws.
	 */
	protected void onData(byte[] rcvBuffer) {
		throw null;
	}

	protected void onStatus(int status) {
	}

	/**
	 * As with onData, flushing is left to subclasses and the base version always throws.
	 */
	protected void flush() {
		throw null;
	}

	protected void onClose() {
	}
}
