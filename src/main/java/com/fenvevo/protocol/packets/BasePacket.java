package com.fenvevo.protocol.packets;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helpers that write and read the pieces of a protocol message: raw bytes, single characters,
 * big-endian integers and zero-terminated strings.
 */
public class BasePacket {

	public static void Send(BufferedOutputStream stream, byte[] buf) throws IOException {
		stream.write(buf);
	}

	public static void SendChar(BufferedOutputStream stream, int c) throws IOException {
		stream.write(c);
	}

	/** Writes the lowest {@code bytes} bytes of value, most significant first. */
	public static void SendInteger(BufferedOutputStream stream, int value, int bytes) throws IOException {
		for (int i = bytes - 1; i >= 0; i--) {
			stream.write((value >>> (8 * i)) & 0xFF);
		}
	}

	/** Writes the string's bytes followed by a zero byte. */
	public static void SendString(BufferedOutputStream stream, byte[] buf) throws IOException {
		stream.write(buf);
		stream.write(0);
	}

	public static int ReceiveChar(InputStream stream) throws IOException {
		int c = stream.read();
		if (c < 0) {
			throw new EOFException();
		}
		return c;
	}

	/** Reads a big-endian integer of {@code bytes} bytes; two-byte values are signed. */
	public static int ReceiveIntegerR(InputStream stream, int bytes) throws IOException {
		int value = 0;
		for (int i = 0; i < bytes; i++) {
			value = (value << 8) | ReceiveChar(stream);
		}
		return bytes == 2 ? (short) value : value;
	}

	public static byte[] Receive(InputStream stream, int length) throws IOException {
		byte[] buf = new byte[length];
		int off = 0;
		while (off < length) {
			int n = stream.read(buf, off, length - off);
			if (n < 0) {
				throw new EOFException();
			}
			off += n;
		}
		return buf;
	}

	/** Reads the bytes up to the next zero byte. */
	public static byte[] ReceiveString(InputStream stream) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int c;
		while ((c = ReceiveChar(stream)) != 0) {
			out.write(c);
		}
		return out.toByteArray();
	}
}
