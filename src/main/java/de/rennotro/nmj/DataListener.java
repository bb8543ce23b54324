package de.rennotro.nmj;

/**
 * Receives a block of data together with its timestamp and a type value.
 */
interface DataListener {
	/**
	 * The offset and length mark the valid bytes within the buffer.
	 */
	public void onData(byte[] buf, int off, int len, long timestamp, int type);
}
