/*
 * Owns one session's socket. open writes a start-up message built from the settings, then signIn
 * reads server messages and answers SCRAM challenges until a 'Z' message ends sign-in. The 'K'
 * message gives the session and plan ids, which cancel later sends on a second socket; the 'V'
 * message fills the protocol and server versions. getInput and getOutput hand out the streams for
 * the messages that follow. A failure inside open closes the socket before the error is thrown.
 */
package com.fenvevo.protocol;

import com.fenvevo.protocol.packets.BasePacket;
import com.fenvevo.protocol.packets.ScramSupport;
import com.fenvevo.util.OSQLException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Map;

/**
 * The socket to the server: start-up, sign-in, message framing and cancel requests.
 */
public class Protocol {

	/**
	 * Sent right after the start-up message's length: 3 shifted into the upper 16 bits.
	 */
	public static final int STARTUP_CODE = 3 << 16;
	/**
	 * Sent in place of STARTUP_CODE to mark a cancel request.
	 */
	public static final int CANCEL_CODE = 80877102;

	private final String host;
	private final int port;
	private Socket socket;
	private InputStream in;
	private BufferedOutputStream out;
	private int sessionId;
	private int planId;
	private Version version;
	private ProtocolVersion protocolVersion;
	/**
	 * Stays 'I' until signIn reads the status byte of the 'Z' message.
	 */
	private char transactionStatus = 'I';

	public Protocol(String host, int port) {
		this.host = host;
		this.port = port;
	}

	/**
	 * Opens the socket, sends the start-up settings and signs in with the password.
	 */
	public void open(Map<String, String> settings, String password) throws SQLException {
		try {
			socket = new Socket(host, port);
			socket.setTcpNoDelay(true);
			in = new BufferedInputStream(socket.getInputStream());
			out = new BufferedOutputStream(socket.getOutputStream());
			// Keys take the even slots and values the odd ones.
			byte[][] pairs = new byte[settings.size() * 2][];
			// Four bytes for the length field, four for STARTUP_CODE and one for the closing zero
			// byte; a single setting user=bob adds 4+3+2 = 9, which gives 18.
			int len = 4 + 4 + 1;
			int i = 0;
			for (Map.Entry<String, String> e : settings.entrySet()) {
				pairs[i] = e.getKey().getBytes(StandardCharsets.UTF_8);
				pairs[i + 1] = e.getValue().getBytes(StandardCharsets.UTF_8);
				len += pairs[i].length + pairs[i + 1].length + 2;
				i += 2;
			}
			// The length counts itself, and no type byte comes before it.
			BasePacket.SendInteger(out, len, 4);
			BasePacket.SendInteger(out, STARTUP_CODE, 4);
			for (byte[] p : pairs) {
				BasePacket.SendString(out, p);
			}
			BasePacket.SendChar(out, 0);
			out.flush();
			// The flush pushes the start-up message out before signIn blocks waiting for the
			// reply.
			signIn(password);
		} catch (IOException e) {
			// close checks for null, so it also works when the socket or the streams were never
			// made.
			close();
			throw new OSQLException("OSCAR-00101", "08001", 101, e);
		} catch (SQLException e) {
			close();
			throw e;
		} catch (IllegalArgumentException e) {
			// the SCRAM client refuses a password it cannot sign in with, such as an empty one
			close();
			throw new OSQLException("OSCAR-00106", "28P01", 106, e);
		}
	}

	private void signIn(String password) throws IOException, SQLException {
		ScramSupport scram = new ScramSupport();
		// A null password is treated as an empty one.
		scram.setPassword(password == null ? "" : password);
		while (true) {
			// Each message is a type byte, then a four-byte length that counts itself but not the
			// type; the default branch relies on this when it skips len - 4 bytes.
			int type = BasePacket.ReceiveChar(in);
			int len = BasePacket.ReceiveIntegerR(in, 4);
			switch (type) {
			case 'R':
				int code = BasePacket.ReceiveIntegerR(in, 4);
				// A code of 0 lets sign-in go on, and any other code that is not SCRAM fails with
				// OSCAR-00106.
				if (ScramSupport.isScramPolicy(code)) {
					scram.receiveFrom(in, code);
					scram.sendTo(out, code);
				} else if (code != 0) {
					throw new OSQLException("OSCAR-00106", "08004", 106, code);
				}
				break;
			case 'K':
				// Kept for cancel, which must send both ids.
				sessionId = BasePacket.ReceiveIntegerR(in, 4);
				planId = BasePacket.ReceiveIntegerR(in, 4);
				break;
			case 'V':
				protocolVersion = new ProtocolVersion(BasePacket.ReceiveIntegerR(in, 4));
				// Version uses the transfer type to know how quotes in literals are escaped.
				int transferType = BasePacket.ReceiveIntegerR(in, 4);
				version = new Version(readString(), transferType);
				break;
			case 'E':
				throw readError();
			case 'Z':
				// The status byte after 'Z' ends sign-in.
				transactionStatus = (char) BasePacket.ReceiveChar(in);
				return;
			default:
				// Messages of an unknown type are skipped whole.
				BasePacket.Receive(in, len - 4);
			}
		}
	}

	/** Reads the body of an 'E' or 'N' message: SQLState and message. */
	public OSQLException readError() throws IOException {
		String state = readString();
		String msg = readString();
		// The vendor code is 0 because the message carries none.
		return new OSQLException(msg, state, 0);
	}

	public String readString() throws IOException {
		return new String(BasePacket.ReceiveString(in), StandardCharsets.UTF_8);
	}

	/** Asks the server, on a socket of its own, to stop what this session runs now. */
	public void cancel() throws SQLException {
		// A second socket, so the request does not enter the session's own message stream.
		try (Socket s = new Socket(host, port)) {
			BufferedOutputStream o = new BufferedOutputStream(s.getOutputStream());
			// 16 bytes: this length field, CANCEL_CODE, the session id and the plan id, four bytes
			// each.
			BasePacket.SendInteger(o, 16, 4);
			BasePacket.SendInteger(o, CANCEL_CODE, 4);
			BasePacket.SendInteger(o, sessionId, 4);
			BasePacket.SendInteger(o, planId, 4);
			o.flush();
			// Waits for one byte or for the end of the stream before the socket closes.
			s.getInputStream().read();
		} catch (IOException e) {
			throw new OSQLException("OSCAR-00102", "08006", 102, e);
		}
	}

	public void close() {
		try {
			if (socket != null && !socket.isClosed()) {
				if (out != null) {
					// Terminate message: type 'X' and a length of 4 that covers only the length
					// field.
					BasePacket.SendChar(out, 'X');
					BasePacket.SendInteger(out, 4, 4);
					out.flush();
				}
				socket.close();
			}
		} catch (IOException e) {
			// the session is gone either way
		}
	}

	public boolean isClosed() {
		// True before open has been called as well as after close.
		return socket == null || socket.isClosed();
	}

	public InputStream getInput() {
		return in;
	}

	public BufferedOutputStream getOutput() {
		return out;
	}

	public int getSessionId() {
		return sessionId;
	}

	public int getPlanId() {
		return planId;
	}

	public Version getVersion() {
		return version;
	}

	public ProtocolVersion getProtocolVersion() {
		return protocolVersion;
	}

	public char getTransactionStatus() {
		return transactionStatus;
	}

	public void setTransactionStatus(char status) {
		this.transactionStatus = status;
	}
}
