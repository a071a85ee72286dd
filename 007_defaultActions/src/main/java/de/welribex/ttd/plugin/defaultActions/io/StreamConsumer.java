package de.welribex.ttd.plugin.defaultActions.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Simple stream consumer that reads the stream line for line, and if a buffer is present, it also appends the line to it - lines in the buffer are separated by a line separator.
 */
public class StreamConsumer extends Thread {

	private final Logger logger = Logger.getLogger(StreamConsumer.class.getName());

	private InputStream is;
	private String type;

	private StringBuffer buffer;

	public StreamConsumer(InputStream is, String type) {
		this(is, type, null);
	}

	public StreamConsumer(InputStream is, String type, StringBuffer buffer) {
		this.is = is;
		this.type = type;
		this.buffer = buffer;
	}

	/**
	 * Reads until end of stream, then returns; the thread finishes by itself. Closing the readers
	 * here also closes the wrapped stream.
	 */
	@Override
	public void run() {

		try (InputStreamReader isr = new InputStreamReader(is); BufferedReader br = new BufferedReader(isr)) {

			String line = null;
			while ((line = br.readLine()) != null) {
				// The check skips building the message string when FINEST is off.
				if (logger.isLoggable(Level.FINEST)) {
					logger.log(Level.FINEST, type + ": " + line);
				}
				if (buffer != null) {
					// A separator goes only between lines, so "a" then "b" gives "a" + separator +
					// "b" with none at either end. If the buffer already holds text, a separator
					// also goes before the first line.
					if (buffer.length() > 0) {
						buffer.append(System.lineSeparator());
					}
					buffer.append(line);
				}
			}

		} catch (IOException error) {
			logger.log(Level.WARNING, "Error reading stream!", error);
		}

	}

}
