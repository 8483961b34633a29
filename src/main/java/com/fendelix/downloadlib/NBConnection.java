/*
 * Runs one HTTP/1.1 request at a time over a non-blocking SocketChannel driven by a Selector, and
 * can keep the connection open for later requests. A caller runs init, then connect, then calls
 * process on each selector event. process moves the state from connecting to connected, where
 * sendRequest writes the request, and then through reading the header and body until a finished or
 * error state. Each state change goes through setState, which registers the channel or changes its
 * interest ops to match. A byte-wise state machine fills a case-insensitive header map and the
 * status code; the body is then gathered by Content-Length, by chunked encoding or until close.
 * getContent afterwards inflates gzip bodies and, for zip or octet-stream replies, strips a real
 * content type placed before a zero byte.
 */
package com.fendelix.downloadlib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

/**
 * No method here synchronizes, so one instance must be driven from one thread at a time; the same
 * object is reused across requests, with init() clearing the per-response state between them.
 */
public class NBConnection {
	private static final String LOG_TAG = "NBConnection";

	/**
	 * Request lifecycle states. setState maps CONNECTING to OP_CONNECT, CONNECTED to OP_WRITE, the
	 * two reading states and FINISHED_KEEPALIVE to OP_READ, and the rest to no interest.
	 */
	public static final int STATE_NONE = 0;
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_CONNECTED = 2;
	public static final int STATE_READ_HEADER = 3;
	public static final int STATE_READ_BODY = 4;
	public static final int STATE_FINISHED_KEEPALIVE = 5;
	public static final int STATE_FINISHED_CLOSE = 6;
	public static final int STATE_ERROR = 7;

	/**
	 * Error codes read through getError. Within this class only ERROR_CONNECTION,
	 * ERROR_INCOMPLETE_BODY and ERROR_CONNECTION_MISSING are assigned; the others arrive only
	 * through setError.
	 */
	public static final int ERROR_NONE = 0;
	public static final int ERROR_404 = 1;
	public static final int ERROR_TIMEOUT = 2;
	public static final int ERROR_CONNECTION = 3;
	public static final int ERROR_INCOMPLETE_BODY = 4;
	public static final int ERROR_CONNECTION_MISSING = 5;
	public static final int ERROR_WRONG_CONTENT_TYPE = 6;
	public static final int ERROR_TOO_MANY_REDIRECTS = 7;

	/**
	 * States of the byte-wise header parser in retrieveHeader; STATE_HEADER_STATUS is the start
	 * state and covers the status line.
	 */
	private static final int STATE_HEADER_KEY = 1;
	private static final int STATE_HEADER_SPACE = 2;
	private static final int STATE_HEADER_VALUE = 3;
	private static final int STATE_HEADER_NEWLINE_CR = 4;  // found one \r
	private static final int STATE_HEADER_NEWLINE_LF = 5;  // found one \n
	private static final int STATE_HEADER_MAYBE_LAST_NEWLINE = 6;  // found first \n\r or \r\n
	private static final int STATE_HEADER_LAST_NEWLINE = 7;  // found second \n\r or \r\n
	private static final int STATE_HEADER_STATUS = 0;

	/**
	 * Body sub-states used while state is STATE_READ_BODY: a chunk-size line, the single byte
	 * after it, or raw content bytes.
	 */
	private static final int STATE_BODY_NULL = 0;
	private static final int STATE_BODY_CHUNKED_HEADER = 1;
	private static final int STATE_BODY_CHUNKED_HEADER_LAST_NEWLINE = 5;
	private static final int STATE_BODY_REAL_CONTENT_TYPE = 3;
	private static final int STATE_BODY_CONTENT = 4;

	private int state = STATE_NONE;
	private int error = ERROR_NONE;
	/**
	 * Only changed through setInUse; setting it true also refreshes timestampOfLastAction.
	 */
	private boolean inUse = false;

	private SocketChannel sChannel = null;
	/**
	 * Receive buffer shared by every read; retrieveData fills, flips, drains and clears it on each
	 * call.
	 */
	ByteBuffer buffer = ByteBuffer.allocate(4096);
	/**
	 * Interest set last applied; -1 means the channel has never been registered, which makes
	 * setState call register instead of updating a key.
	 */
	private int interestOps = -1;

	private byte leftOverByte = 0;

	private boolean leftOverByteAvailable = false;

	/**
	 * Request target stored by connect and used by sendRequest; ip also decides whether a
	 * connected channel can be reused.
	 */
	private String ip = null;
	private int port = 0;
	private String hostname = null;
	private String path = null;
	private String additionalRequestHeader = null;
	private byte[] postData = null;

	/**
	 * Seconds; only stored and returned here, and init resets it to 0.
	 */
	private int timeout = 0;
	Selector selector;

	/**
	 * Supplies the User-Agent, the host name replacement map and the Base64 path flag that
	 * sendRequest uses.
	 */
	CacheConfig cacheConfig;

	/**
	 * headerKey and headerValue gather the current header line; retrieveChunkedHeader reuses
	 * headerValue for the hex chunk size, so both parsers rely on it being null at the start of a
	 * line.
	 */
	private int stateHeader = STATE_HEADER_STATUS;
	private StringBuffer headerKey = null;
	private StringBuffer headerValue = null;
	private Map<String,String> header = null;
	/**
	 * Stays 0 until a status line with at least three space-separated parts is parsed.
	 */
	private int httpStatus = 0;

	private int stateBody = STATE_BODY_NULL;
	/**
	 * Raw body as received, still gzip-compressed if so encoded; getContent replaces it with the
	 * decoded bytes.
	 */
	private ByteArrayOutputStream bodyBuffer = null;
	// remaining bytes in the current chunk in case of chunked encoding,
	// or remaining bytes of the entire body if Content-Length is specified
	private int remainingBodyBytes = -2;

	// fctState (faked content type state) is used when the server sends a faked content type
	// (application/zip or application/octet-stream) and prepends the real content type,
	// terminated by a zero byte, before the actual content.
	// This is then handled by this class
	// possible states are
	// 0: don't care / don't know
	// 1: non-gzipped
	// 2: gzipped
	// 3: action done
	int fctState = 0;

	/**
	 * Refreshed by connect, by setInUse(true) and by every read that returns data, and exposed
	 * through getTimestampOfLastAction.
	 */
	long timestampOfLastAction = 0;

	/**
	 * No channel is opened here; init() must run before connect, which returns at once while the
	 * channel is null.
	 */
	public NBConnection(Selector selector, CacheConfig cacheConfig) {
		this.selector = selector;
		this.cacheConfig = cacheConfig;
	}

	/*
	 * Closes an open connection and its SocketChannel
	 */
	public void closeConnection() {
		// An IOException from close is ignored; nulling the field makes the next init open a fresh
		// channel.
		if (sChannel != null) {
			try {
				sChannel.close();
			} catch (IOException e) {
			}
			sChannel = null;
		}
	}

	/**
	 * Resets all per-response parse state and the extra request header. A still-connected channel
	 * is kept so the next request can reuse it; otherwise a new non-blocking one is opened. The
	 * error code is not cleared. If opening fails, the channel stays null, connect then does
	 * nothing, and process reports ERROR_CONNECTION_MISSING.
	 */
	public void init() {
		headerKey = null;
		headerValue = null;
		bodyBuffer = null;
		stateHeader = STATE_HEADER_STATUS;
		stateBody = STATE_BODY_NULL;
		header = null;
		httpStatus = 0;
		additionalRequestHeader = null;
		// -1 means no known length, so a plain body is copied until the server closes the
		// connection.
		remainingBodyBytes = -1;
		fctState = 0;

		timeout = 0;
		try {
			if (sChannel != null && !sChannel.isConnected()) {
				closeConnection();
			}
			if (sChannel == null) {
				sChannel = SocketChannel.open();
				sChannel.configureBlocking(false);
			}
			setState(STATE_NONE);
		} catch (IOException e) {
			sChannel = null;
		}
	}

	public void cleanup() {
	}

	public InetAddress getInetAddress(String ip) {
		if (ip == null) {
			return null;
		}
		String[] parts = ip.split("\\.");
		if (parts.length == 4) {
			byte[] bparts = new byte[parts.length];
			for (int i = 0; i < parts.length; i++) {
				bparts[i] = (byte) Integer.parseInt(parts[i]);
			}
			try {
				return Inet4Address.getByAddress(bparts);
			} catch (UnknownHostException e) {
				return null;
			}
		}
		return null;		
	}

	public void setTimeout(int seconds) {
		this.timeout = seconds;
	}

	public int getTimeout() {
		return timeout;
	}

	/*
	 * non-blocking connect
	 */
	public void connect(String ip, String hostname, int port, String path, byte[] postData) {
		// Stamped even when the call returns early below. The method needs a channel opened by
		// init and a literal IPv4 ip; without either it returns and leaves the state untouched.
		timestampOfLastAction = System.currentTimeMillis();
		InetAddress address = getInetAddress(ip);
		if (sChannel == null || address == null) {
			return;
		}
		int newState = -1;
		try {
			// An open channel is reused only when the ip matches; the port is not compared. Reuse
			// goes straight to CONNECTED, so the next process call sends the request.
			if (sChannel.isConnected() && this.ip != null && this.ip.equals(ip)) {
				newState = STATE_CONNECTED;
			} else {
				if (sChannel.isConnected()) {
					// a closed channel can't connect again, so a new one is opened
					sChannel.close();
					sChannel = SocketChannel.open();
					sChannel.configureBlocking(false);
				}
				SocketAddress remote = new InetSocketAddress(address, port);
				sChannel.connect(remote);
				// On a non-blocking channel this returns at once, usually before the handshake
				// ends; process() completes it once OP_CONNECT fires.
				sChannel.finishConnect();
				newState = STATE_CONNECTING;
			}
		} catch (Exception e) {
			sChannel = null;
			setError(ERROR_CONNECTION);
			setState(STATE_ERROR);
			newState = -1;
		}
		// The target is recorded even after a failure, so getIp and getPort still report it.
		this.ip = ip;
		this.port = port;
		this.hostname = hostname;
		this.path = path;
		this.postData = postData;

		// -1 marks the failure path, whose error state is already set.
		if (newState > -1) {
			setState(newState);
		}
	}

	/**
	 * Same as above with no POST body, so a GET is sent.
	 */
	public void connect(String ip, String hostname, int port, String path) {
		connect(ip, hostname, port, path, null);
	}

	public boolean isInUse() {
		return inUse;
	}

	public boolean isConnected() {
		return (sChannel == null ? false : sChannel.isConnected());
	}

	public void setInUse(boolean value) {
		inUse = value;
		if (value) { // set timestamp
			timestampOfLastAction = System.currentTimeMillis();
		}
	}

	public int getState() {
		return state;
	}

	public void setState(int newState) {
		setState(newState, null);
	}

	/*
	 * set the current state and update the selector's interest ops accordingly
	 */
	public void setState(int newState, SelectionKey selKey) {
		// When a key is passed and the channel was registered before, the key's interest ops are
		// changed. Otherwise register is called, which for an already registered channel replaces
		// its interest set. With no key, a zero interest set is only recorded and the selector is
		// left alone.
		int newInterestOps = 0;
		switch (newState) {
		case STATE_NONE:		newInterestOps = 0;							break;
		case STATE_CONNECTING:	newInterestOps = SelectionKey.OP_CONNECT;	break;
		case STATE_CONNECTED:	newInterestOps = SelectionKey.OP_WRITE;		break;
		case STATE_READ_HEADER:	newInterestOps = SelectionKey.OP_READ;		break;
		case STATE_READ_BODY:	newInterestOps = SelectionKey.OP_READ;		break;
		case STATE_FINISHED_KEEPALIVE: newInterestOps = SelectionKey.OP_READ;	break;
		case STATE_FINISHED_CLOSE:	newInterestOps = 0;						break;
		case STATE_ERROR:		newInterestOps = 0;							break;
		}
		// The selector is left alone when the set is unchanged or there is no selector or channel,
		// yet the new state is still stored below. A ClosedChannelException is printed and leaves
		// interestOps as it was.
		if (newInterestOps != interestOps && selector != null && sChannel != null) {
			try {
				if (interestOps != -1 && selKey != null) {
					if (newInterestOps == 0) {
						selKey.interestOps(0);
					} else {
						selKey.interestOps(newInterestOps);
					}
				} else {
					if (newInterestOps != 0) {
						sChannel.register(selector, newInterestOps);
					}
				}
				interestOps = newInterestOps;
			} catch (ClosedChannelException e) {
				e.printStackTrace();
			}
		}
		state = newState;
	}

	public int getError() {
		return error;
	}

	public void setError(int e) {
		error = e;
	}

	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}

	public SocketChannel getSocketChannel() {
		return sChannel;
	}

	public void setAdditionalRequestHeader(String header) {
		additionalRequestHeader = header;
	}

	public long getTimestampOfLastAction() {
		return timestampOfLastAction;
	}

	/**
	 * Gzip bodies are inflated in full. The decoded bytes then replace bodyBuffer and the
	 * Content-Encoding header is removed, so a later call returns them without inflating again. On
	 * a corrupt stream null is returned and bodyBuffer stays compressed.
	 */
	public byte[] getContent() {
		if (bodyBuffer == null) {
			return null;
		}
		if (getHeaderLine("Content-Encoding") != null && getHeaderLine("Content-Encoding").equals("gzip")) {
			GZIPInputStream gzis;
			try {
				gzis = new GZIPInputStream(new ByteArrayInputStream(bodyBuffer.toByteArray()));
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[2048];
				int count;
				while ((count = gzis.read(buffer)) >= 0) {
					baos.write(buffer, 0, count);
					// Strips the prepended type once 200 decoded bytes exist;
					// processFakedContentType sets fctState to 3, so this runs at most once.
					if (fctState == 2 && baos.size() >= 200) {
						processFakedContentType(baos);
					}
				}
				deleteHeaderLine("Content-Encoding");
				bodyBuffer = baos;
				// A decoded body shorter than 200 bytes never reached the check inside the loop
				// and is handled here.
				if (fctState == 2) {
					processFakedContentType(baos);
				}
				return baos.toByteArray();
			} catch (IOException e) {
				return null;
			}
		} else {
			// fctState is still 1 only if retrieveData never collected 200 body bytes, so short
			// plain bodies are stripped here.
			if (fctState == 1) {
				processFakedContentType(bodyBuffer);
			}
			return bodyBuffer.toByteArray();
		}
	}

	/**
	 * Keeps a readable prefix and appends the Base64 of the whole original path's bytes in the
	 * platform default charset. "/wiki/Foo" keeps "/wiki/" (next slash at 5); "/api/v1/x" keeps
	 * "/api/v1/" (search from index 6 finds 7). With no further slash indexOf gives -1, so the
	 * prefix is empty. Paths under /nowiki/ pass unchanged.
	 */
	private String applyBase64PathHack(String path) {
		String plainPart;
		if (path.startsWith("/api/")) {
			plainPart = path.substring(0, path.indexOf('/', 6) + 1);
		} else if (path.startsWith("/nowiki/")) {
			return path;
		} else {
			plainPart = path.substring(0, path.indexOf('/', 1) + 1);
		}
		return plainPart + "b64enc:" + Base64.encodeBytes(path.getBytes());
	}

	/**
	 * Writes the whole request, then switches to STATE_READ_HEADER so the selector waits for the
	 * reply. additionalRequestHeader is inserted verbatim and must end with its own \r\n. GET
	 * sends "Connection: open"; POST sends "Connection: close" and a Content-Length equal to
	 * postData.length.
	 */
	private void sendRequest() {
		try {
			String host;
			// A mapped name from the replacement table changes only the Host header; the socket
			// stays connected to ip.
			if (cacheConfig.getReplaceHostName() != null && cacheConfig.getReplaceHostName().get(this.hostname) != null) {
				host = cacheConfig.getReplaceHostName().get(this.hostname);
			} else {
				host = this.hostname;
			}

			String path;
			if (cacheConfig.isBase64RequestHack()) {
				path = applyBase64PathHack(this.path);
			}
			else {
				path = this.path;
			}
			
			ByteBuffer requestBuffer = ByteBuffer.wrap((
					(postData == null ? "GET " : "POST ") + path + " HTTP/1.1\r\n" +
							"User-Agent: " + cacheConfig.getUserAgent() + "\r\n" +
							"Accept-Encoding: gzip\r\n" + (additionalRequestHeader != null ? additionalRequestHeader : "") + 
							(postData == null ? "" : "Content-Length: " + postData.length +  "\r\nContent-Type: application/x-www-form-urlencoded\r\n") +
							"Accept: text/*\r\n" +
							"Connection: " + (postData == null ? "open" : "close") + "\r\n" + 
							"Host: " + host + "\r\n\r\n")
							.getBytes("utf-8"));
			// a non-blocking channel may take only part of a buffer at a time
			while (requestBuffer.hasRemaining())
				sChannel.write(requestBuffer);

			// The body and a trailing CRLF go out as one gathering write; buffers drain in order,
			// so an empty second buffer means everything was sent. The CRLF is not counted in
			// Content-Length.
			if (postData != null) {
				ByteBuffer[] post = {ByteBuffer.wrap(postData), ByteBuffer.wrap("\r\n".getBytes())};
				while (post[1].hasRemaining())
					sChannel.write(post);
			}

			setState(STATE_READ_HEADER);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			setError(ERROR_CONNECTION);
			setState(STATE_ERROR);
		} catch (SocketException e) {
			e.printStackTrace();
			setError(ERROR_CONNECTION);
			setState(STATE_ERROR);
		} catch (IOException e) {
			e.printStackTrace();
			setError(ERROR_CONNECTION);
			setState(STATE_ERROR);
		}
	}

	/**
	 * Key and value are trimmed, and a repeated name replaces the earlier value.
	 */
	public void setHeaderLine(String key, String value) {
		if (header == null) {
			// header names are case-insensitive
			header = new TreeMap<String,String>(String.CASE_INSENSITIVE_ORDER);
		}
		header.put(key.trim(),value.trim());
	}

	public String getHeaderLine(String key) {
		return (header == null ? null : header.get(key));
	}

	public Map<String,String> getHeader() {
		return header;
	}

	public void deleteHeaderLine(String key) {
		if (header != null) {
			header.remove(key);
		}
	}

	public int getHttpStatusCode() {
		return httpStatus;
	}

	/**
	 * "HTTP/1.1 200 OK" splits into three parts and stores 200; "HTTP/1.1 200" without a reason
	 * phrase has only two parts and leaves httpStatus unchanged, and a non-numeric code is
	 * ignored.
	 */
	private void saveStatusLine(String status) {
		if (status != null && status.toUpperCase().startsWith("HTTP/")) {
			String[] parts = status.split(" ");
			if (parts != null && parts.length > 2) {
				try {
					httpStatus = Integer.parseInt(parts[1]);
				} catch (NumberFormatException e) {
				}
			}
		}
	}

	/*
	 * Parses the response header byte by byte.
	 * If you suspect this method to produce errors, check it for infinite loop possibilities
	 * first.
	 * Returns TRUE if parsing is complete, otherwise FALSE
	 */
	private boolean retrieveHeader(byte input) {
		// Fed one byte at a time. A line is stored only when exactly one space follows its colon
		// and the value is non-empty. In the newline states a non-newline byte switches to
		// STATE_HEADER_KEY and is fed again; the key state never recurses, so the depth is at most
		// one. For "value\r\n\r\n" the bytes pass VALUE, NEWLINE_CR, MAYBE_LAST_NEWLINE and
		// LAST_NEWLINE, and the final LF returns true. Bare "\n\n" or "\r\r" ends the header at
		// the second byte.
		switch (stateHeader) {
		case STATE_HEADER_KEY:
			if (input == ':') {
				stateHeader = STATE_HEADER_SPACE;
			} else if (input == '\n' || input == '\r') {
				if (headerKey == null) {
					if (input == '\n') {
						stateHeader = STATE_HEADER_NEWLINE_LF;
					} else {
						stateHeader = STATE_HEADER_NEWLINE_CR;
					}
				} else {
					// A line that ended without a colon is discarded.
					headerKey = null;
					headerValue = null;
					stateHeader = STATE_HEADER_KEY;
				}
			} else {
				if (headerKey == null) {
					headerKey = new StringBuffer();
				}
				headerKey.append((char) input);
			}
			break;
		case STATE_HEADER_STATUS:
			if (input == '\n' || input == '\r') {
				if (headerKey != null) {
					saveStatusLine(headerKey.toString());
				}
				headerKey = null;
				if (input == '\n') {
					stateHeader = STATE_HEADER_NEWLINE_LF;
				} else {
					stateHeader = STATE_HEADER_NEWLINE_CR;
				}
			} else {
				if (headerKey == null) {
					headerKey = new StringBuffer();
				}
				headerKey.append((char) input);
			}
			break;
		case STATE_HEADER_SPACE:
			if (input == ' ') {
				stateHeader = STATE_HEADER_VALUE;
			} else {
				headerKey = null;
				headerValue = null;
				stateHeader = STATE_HEADER_KEY;
			}
			break;
		case STATE_HEADER_VALUE:
			if (input == '\n' || input == '\r') {
				// An empty value leaves headerValue null, so that line is not stored.
				if (headerKey != null && headerValue != null) {
					setHeaderLine(headerKey.toString(), headerValue.toString());
				}
				headerKey = null;
				headerValue = null;
				if (input == '\n') {
					stateHeader = STATE_HEADER_NEWLINE_LF;
				} else {
					stateHeader = STATE_HEADER_NEWLINE_CR;
				}
			} else {
				if (headerValue == null) {
					headerValue = new StringBuffer();
				}
				headerValue.append((char) input);
			}
			break;
		case STATE_HEADER_NEWLINE_CR:
			if (input == '\n') {
				stateHeader = STATE_HEADER_MAYBE_LAST_NEWLINE;
			} else if (input == '\r') {
				return true;
			} else {
				stateHeader = STATE_HEADER_KEY;
				retrieveHeader(input);
			}
			break;
		case STATE_HEADER_NEWLINE_LF:
			if (input == '\r') {
				stateHeader = STATE_HEADER_MAYBE_LAST_NEWLINE;
			} else if (input == '\n') {
				return true;
			} else {
				stateHeader = STATE_HEADER_KEY;
				retrieveHeader(input);
			}
			break;
		case STATE_HEADER_MAYBE_LAST_NEWLINE:
			if (input == '\n' || input == '\r') {
				stateHeader = STATE_HEADER_LAST_NEWLINE;
			} else {
				stateHeader = STATE_HEADER_KEY;
				retrieveHeader(input);
			}
			break;
		case STATE_HEADER_LAST_NEWLINE:
			return true;
		}
		return false;
	}

	/**
	 * Appends one byte to the raw body, creating the buffer on first use.
	 */
	public void retrieveBody(byte input) {
		if (bodyBuffer == null) {
			bodyBuffer = new ByteArrayOutputStream();
		}
		bodyBuffer.write(input);
	}

	/**
	 * Collects the hex size line of a chunk. A CR or LF before any digit, such as the CRLF closing
	 * the previous chunk's data, is skipped. At the CR of "1a\r\n", parseInt("1a", 16) gives 26
	 * bytes to read. STATE_BODY_CHUNKED_HEADER_LAST_NEWLINE then makes retrieveData consume the
	 * LF. A size of 0 marks the last chunk.
	 */
	public void retrieveChunkedHeader(byte input) {
		if ((input == '\n' || input == '\r') && headerValue == null) {
			// nothing
		} else if ((input == '\n' || input == '\r') && headerValue != null) {
			try {
				int chunkLength = Integer.parseInt(headerValue.toString(), 16);
				remainingBodyBytes = chunkLength;
			} catch (NumberFormatException e) {
				// Text that is not hex ends the response in STATE_ERROR with ERROR_CONNECTION.
				setError(ERROR_CONNECTION);
				setState(STATE_ERROR);
				// the rest is read as plain body, so the error is not overwritten as finished
				remainingBodyBytes = -1;
			}
			stateBody = STATE_BODY_CHUNKED_HEADER_LAST_NEWLINE;
			headerValue = null;
		} else {
			if (headerValue == null) {
				headerValue = new StringBuffer();
			}
			headerValue.append((char)input);
		}
	}

	/**
	 * Header names match case-insensitively, but the value must equal "keep-alive" exactly; any
	 * other value or a missing header gives FINISHED_CLOSE. The keep-alive state keeps OP_READ
	 * interest on the open channel. Resetting both parser states prepares a reused connection for
	 * its next response.
	 */
	public void dataFinished() {
		if (getHeaderLine("Connection") != null && getHeaderLine("Connection").equals("keep-alive")) {
			setState(STATE_FINISHED_KEEPALIVE);
		} else {
			setState(STATE_FINISHED_CLOSE);
		}
		stateHeader = STATE_HEADER_STATUS;
		stateBody = STATE_BODY_NULL;
	}

	/**
	 * Reads once into buffer and feeds the bytes to the header parser and then to the body
	 * handling, returning true only if data arrived; a read of 0 changes nothing.
	 */
	private boolean retrieveData() {
		int len = -1;
		try {
			len = sChannel.read(buffer);
		} catch (IOException e) {
			if (state == STATE_READ_BODY) {
				setError(ERROR_INCOMPLETE_BODY);
				setState(STATE_ERROR);
			} else {
				setError(ERROR_CONNECTION);
				setState(STATE_ERROR);
			}
		}
		// End of stream inside a body completes the response unless a known number of bytes is
		// still missing; this is how a body without Content-Length (remainingBodyBytes -1) ends.
		// Before the body it is a connection error.
		if (len == -1) {
			if (state == STATE_READ_BODY) {
				if (remainingBodyBytes > 0) {
					setError(ERROR_INCOMPLETE_BODY);
					setState(STATE_ERROR);
				} else {
					setState(STATE_FINISHED_CLOSE);  // contentlength = 0, explicit close
				}
			} else {
				setError(ERROR_CONNECTION);
				setState(STATE_ERROR);
			}
		} else if (len > 0) {
			timestampOfLastAction = System.currentTimeMillis();
			((Buffer) buffer).flip();
			// Stops as soon as the response is finished; bytes still in the buffer at that point
			// are dropped by the clear() after the loop.
			while (buffer.hasRemaining() && state != STATE_FINISHED_KEEPALIVE && state != STATE_FINISHED_CLOSE) {
				byte input;
				if (state == STATE_READ_HEADER) {
					input = buffer.get();
					if (retrieveHeader(input)) {
						// Assigned directly instead of through setState, since both reading states
						// use OP_READ.
						state = STATE_READ_BODY;
						if (getHeaderLine("Transfer-Encoding") != null && getHeaderLine("Transfer-Encoding").equals("chunked")) {
							stateBody = STATE_BODY_CHUNKED_HEADER;
						} else {
							stateBody = STATE_BODY_CONTENT;
						}
						// Without a parsable Content-Length, remainingBodyBytes keeps -1 from
						// init, so a plain body is read until close; for chunked bodies the size
						// lines overwrite it.
						if (getHeaderLine("Content-Length") != null) {
							try {
								remainingBodyBytes = Integer.parseInt(getHeaderLine("Content-Length"));
							} catch (NumberFormatException e) {
							}
						}
						// Compressed bodies get fctState 2 and are handled after inflating in
						// getContent; plain ones get 1 and are handled while reading.
						if (getHeaderLine("Content-Type") != null &&
								(getHeaderLine("Content-Type").equals("application/zip") || getHeaderLine("Content-Type").equals("application/octet-stream"))) {
							if (getHeaderLine("Content-Encoding") != null && getHeaderLine("Content-Encoding").equals("gzip")) {
								fctState = 2;
							} else {
								fctState = 1;
							}
						}  // faked content type processing
					}
				} else if (state == STATE_READ_BODY) {
					if (stateBody == STATE_BODY_CHUNKED_HEADER) {
						input = buffer.get();
						retrieveChunkedHeader(input);
					}
					// the LF after the CR may come with the next read
					if (stateBody == STATE_BODY_CHUNKED_HEADER_LAST_NEWLINE && buffer.hasRemaining()) {
						// This byte is the LF after the size line and is discarded; a zero-size
						// chunk ends the response.
						input = buffer.get();
						if (remainingBodyBytes == 0) {
							dataFinished();
						} else {
							stateBody = STATE_BODY_CONTENT;
						}
					}
					if (stateBody == STATE_BODY_CONTENT) {
						byte[] bbuffer = buffer.array();
						if (bodyBuffer == null) {
							bodyBuffer = new ByteArrayOutputStream();
						}
						// Example: with Content-Length 5000 and a first read of 4096 bytes holding
						// a 300-byte header, 3796 bytes are copied and 1204 remain; the next read
						// copies those, and the check after the loop finishes the response.
						if (remainingBodyBytes > 0) {
							int readBytes = Math.min(remainingBodyBytes, buffer.remaining());
							if (fctState == 1) {
								// Copying at most 200 bytes per pass lets the check below see
								// exactly the first 200 bytes when that many are available.
								readBytes = Math.min(readBytes, 200);
							}
							bodyBuffer.write(bbuffer, buffer.position(), readBytes);
							((Buffer) buffer).position(buffer.position() + readBytes);
							remainingBodyBytes -= readBytes;
						} else {
							// With no remaining count (-1 for unknown length) the rest of the
							// buffer is appended.
							bodyBuffer.write(bbuffer, buffer.position(), buffer.remaining());
							((Buffer) buffer).position(buffer.position() + buffer.remaining());
						}

						if (fctState == 1 && bodyBuffer.size() >= 200) {  // non-gzipped file with faked content type
							processFakedContentType(bodyBuffer);
						}

						// When a chunk's data is used up, parsing returns to the next size line.
						if (remainingBodyBytes == 0 && getHeaderLine("Transfer-Encoding") != null && getHeaderLine("Transfer-Encoding").equals("chunked")) {
							stateBody = STATE_BODY_CHUNKED_HEADER;
						}
					}
				}
			}
			((Buffer) buffer).clear();
		}
		// Finishes a plain body whose count reached 0, including Content-Length: 0, where no body
		// byte ever enters the loop.
		if (state == STATE_READ_BODY && stateBody == STATE_BODY_CONTENT && remainingBodyBytes == 0 && 
				(getHeaderLine("Transfer-Encoding") == null || !getHeaderLine("Transfer-Encoding").equals("chunked"))) {
			dataFinished();
		}
		return (len > 0);
	}

	/*
	 * Returns TRUE if the function has done something,
	 * else FALSE
	 */
	public boolean process(SelectionKey selKey) {
		// Steps run in order within one call, so a connect that completes here also sends the
		// request and tries a first read in the same call. Any exception, such as a refused
		// connection thrown by finishConnect, ends in STATE_ERROR with ERROR_CONNECTION.
		boolean didsomething = false;
		try {
			// Reached when init or connect left no channel; the error code is set only the first
			// time.
			if (sChannel == null) {
				if (getState() != STATE_ERROR) {
					setState(STATE_ERROR);
					setError(ERROR_CONNECTION_MISSING);
				}
				didsomething = true;			
			} else {
				if (state == STATE_CONNECTING && sChannel.isConnectionPending()) {
					sChannel.finishConnect();
					didsomething = true;			
				}
				if (state == STATE_CONNECTING && sChannel.isConnected()) {
					setState(STATE_CONNECTED);
					didsomething = true;
				}
				// Neither pending nor connected while still CONNECTING is reported as a connection
				// error.
				if (state == STATE_CONNECTING && !sChannel.isConnectionPending() && !sChannel.isConnected()) {
					setError(ERROR_CONNECTION);
					setState(STATE_ERROR);
					didsomething = true;			
				}
				if (state == STATE_CONNECTED) {
					sendRequest();
					didsomething = true;
				}
				if ((state == STATE_READ_HEADER || state == STATE_READ_BODY) && retrieveData()) {
					didsomething = true;
				}
			}
		} catch (Exception e) {
			setError(ERROR_CONNECTION);
			setState(STATE_ERROR);
		} 
		return didsomething;
	}

	/**
	 * Looks for the first zero byte at index 2 or later within the first 200 bytes, stopping 10
	 * bytes short of the end, so data shorter than 13 bytes is left alone. For
	 * "text/html\0<html>..." the zero is at 9: Content-Type becomes "text/html" and the stream
	 * keeps the bytes from index 10 on. fctState becomes 3 whether or not a zero was found, so
	 * each response is checked once.
	 */
	private void processFakedContentType(ByteArrayOutputStream out) {
		byte[] data = out.toByteArray();
		for (int i = 0; i < Math.min(200, data.length - 10); i++) {
			if (data[i] == 0 && i > 1) {
				// everything before the zero byte is the real content type
				ByteArrayOutputStream tmp = new ByteArrayOutputStream();
				tmp.write(data, 0, i);
				// toString decodes the type bytes with the platform default charset.
				setHeaderLine("Content-Type", tmp.toString());
				out.reset();
				out.write(data, i + 1, data.length - i - 1);
				break;
			}
		}
		fctState = 3;
	}
}
