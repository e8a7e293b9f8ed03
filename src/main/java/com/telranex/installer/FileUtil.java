package com.telranex.installer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

public class FileUtil {

	private FileUtil() {
		// Don't instantiate this class
	}

	/**
	 * Reads the whole resource behind the URL into a buffer ready to be read.
	 */
	public static ByteBuffer byteBufferFromURL(URL url) throws IOException {
		InputStream input = url.openStream();
		try {
			return ByteBuffer.wrap(input.readAllBytes());
		} finally {
			closeQuietly(input);
		}
	}

	/**
	 * Copies everything the input channel holds, to its end, into the output channel.
	 */
	public static void copyFromChannel(ReadableByteChannel input, WritableByteChannel output) throws IOException {
		ByteBuffer buffer = ByteBuffer.allocateDirect(16 * 1024);
		while (input.read(buffer) != -1) {
			buffer.flip();
			output.write(buffer);
			buffer.compact();
		}
		buffer.flip();
		while (buffer.hasRemaining()) {
			output.write(buffer);
		}
	}

	public static void closeQuietly(InputStream input) {
		try {
			if (input != null) {
				input.close();
			}
		} catch (IOException e) {
			// ignore
		}
	}
}
