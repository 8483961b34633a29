package com.fendelix.downloadlib;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.IllegalSelectorException;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Keeps up to MAX_CONNECTIONS pooled connections sharing one selector. Entries are only ever added
 * to the pool. Closed connections stay in it and are reused later. Nothing here is synchronized.
 */
public class NBConnectionManager {
	private static final int MAX_CONNECTIONS = 15;

	private static final String LOG_TAG = "NBConnectionManager";

	Selector selector = null;
	ByteBuffer buffer = ByteBuffer.allocate(4); // used for fast buffer
	// investigation
	LinkedList<NBConnection> connectionPool;
	CacheConfig cacheConfig;

	long idleTime = 0;

	public NBConnectionManager(CacheConfig cacheConfig) {
		this.cacheConfig = cacheConfig;
		connectionPool = new LinkedList<NBConnection>();
		// prefer IPv4 addresses
		System.setProperty("java.net.preferIPv6Addresses", "false");
		try {
			// If opening the selector fails, selector stays null. returnConnection checks for null
			// before registering.
			selector = Selector.open();
		} catch (IOException e) {
		}
	}

	/**
	 * Get an existing, unused persistent connection from our pool if
	 * forceNewConnection is false or return a new connection if none is
	 * available / allowed.
	 * 
	 * @param ip
	 *            IP for connection
	 * @param port
	 *            Port to connect to
	 * @param forceNewConnection
	 *            If true we will return a NEW connection no matter what
	 * @return new or unused connection, null if we cant return another
	 *         connection
	 */
	public NBConnection borrowConnection(String ip, int port,
			boolean forceNewConnection) {
		// look for a connection which fits the needs
		// (bestConnection is always null at the first check)
		check();
		NBConnection bestConnection = null;
		boolean wrongIp = false;
		// The loop doesn't break, so when several idle connections match ip and port, the last one
		// in the pool wins.
		if (bestConnection == null && !forceNewConnection) {
			Iterator<NBConnection> itr = connectionPool.iterator();
			while (itr.hasNext()) {
				NBConnection testConnection = itr.next();
				if (!testConnection.isInUse() && testConnection.isConnected()) {
					// the connection is not already used, and it is still
					// connected, so we can use it
					if (testConnection.getIp() != null
							&& testConnection.getIp().equals(ip)
							&& testConnection.getPort() == port) {
						bestConnection = testConnection;
					}
				}
			}
		}

		// Closed or errored connections are preferred over live ones, so an open socket to another
		// host is only dropped when nothing else is free.
		if (bestConnection == null) {
			Iterator<NBConnection> itr = connectionPool.iterator();
			while (itr.hasNext()) {
				NBConnection testConnection = itr.next();
				if (!testConnection.isInUse()) {
					// the connection is not already used

					if (testConnection.getState() == NBConnection.STATE_ERROR) {
						// it was marked as error state, so we close it, it will
						// be reopened
						testConnection.closeConnection();
						bestConnection = testConnection;
					} else if (!testConnection.isConnected()) {
						// it is not connected, so we can use it
						bestConnection = testConnection;
					}
				}
			}
		}

		// Taking a connection from this pass always costs the open socket to the other host,
		// because it is closed further down.
		if (bestConnection == null) {
			// take any unused connection, it is connected to another host
			Iterator<NBConnection> itr = connectionPool.iterator();
			while (itr.hasNext()) {
				NBConnection testConnection = itr.next();
				if (!testConnection.isInUse()) {
					bestConnection = testConnection;
					wrongIp = true;
				}
			}
		}

		// The cap counts every pooled entry, including unused ones. A new connection is created
		// only when every existing entry is in use.
		if (bestConnection == null) {
			if (connectionPool.size() >= MAX_CONNECTIONS) {
				// already using the maximum count of connections
				return null;
			}

			// we didnt find a connection in the pool
			bestConnection = new NBConnection(selector, cacheConfig);
			connectionPool.add(bestConnection);
		}

		// we found a connection, so return it
		bestConnection.setInUse(true);

		// The connection is closed before init(), so init() always starts from a closed connection
		// when it was taken from another host.
		if (wrongIp) {
			// the connection is connected to a different host/ip, so drop this
			// connection
			bestConnection.closeConnection();
		}

		bestConnection.init();

		return bestConnection;
	}

	/**
	 * see borrowConnection(String ip, int port, boolean forceNewConnection)
	 */
	public NBConnection borrowConnection(String ip, int port) {
		return borrowConnection(ip, port, false);
	}

	/**
	 * Return an used persistent connection to the connection pool. If you call
	 * this method you are not allowed to use the connection any more !
	 * 
	 * @param c
	 *            Connection to return
	 */
	public void returnConnection(NBConnection c) {
		// Connections in these states are closed instead of staying registered, so they can't be
		// reused as live sockets.
		if (c.getState() == NBConnection.STATE_ERROR
				|| c.getState() == NBConnection.STATE_FINISHED_CLOSE) {
			c.closeConnection();
		} else {
			// keep the channel registered, but without any interest ops
			if (c.getSocketChannel() != null && selector != null) {
				try {
					// Interest ops 0 keep the key in the selector without ever selecting it. If
					// the channel is closed or belongs to another selector, the exception is
					// ignored, and the connection is still marked unused and cleaned up.
					c.getSocketChannel().register(selector, 0);
				} catch (ClosedChannelException e) {
				} catch (IllegalSelectorException e) {
				}
			}
		}
		c.setInUse(false);
		c.cleanup();
	}

	/**
	 * Drops connection which uses this socketchannel if not in use.
	 * 
	 * @param channel
	 *            channel to search for
	 */
	public void dropConnectionIfNotInUse(SocketChannel channel) {
		// A connection that is in use is left open even when its channel matches.
		Iterator<NBConnection> itr = connectionPool.iterator();
		while (itr.hasNext()) {
			NBConnection testConnection = itr.next();
			if (testConnection.getSocketChannel() != null
					&& testConnection.getSocketChannel().equals(channel)) {
				// this is the connection with the given socketchannel
				if (!testConnection.isInUse()) {
					// we found a match!
					testConnection.closeConnection();
				}
			}
		}
	}

	/**
	 * Checks if there are any connections which need to be closed cause
	 * theyre to slow or already closed.
	 * 
	 * @return true if had to drop any connection
	 */
	public boolean check() {
		Iterator<NBConnection> itr = connectionPool.iterator();
		boolean somethingHappened = false;
		long now = System.currentTimeMillis();

		long maxTimestampOfLastAction = 0;

		while (itr.hasNext()) {
			NBConnection testConnection = itr.next();
			// Config values are seconds and timestamps are milliseconds. For example, with
			// getDropIdleConnectionsAfter() = 30, a connected entry whose last action is more than
			// 30000 ms old is closed, whether or not it is in use. The other two clauses apply
			// only to connections in use.
			if ((testConnection.isConnected() && testConnection
					.getTimestampOfLastAction() < (now - cacheConfig
					.getDropIdleConnectionsAfter() * 1000))
					|| (testConnection.isInUse() && testConnection
							.getTimestampOfLastAction() < (now - cacheConfig
							.getDefaultTimeout() * 1000))
					|| (testConnection.isInUse()
							&& (testConnection.getTimeout() > 0) && testConnection
							.getTimestampOfLastAction() < (now - testConnection
							.getTimeout() * 1000))) {
				// The timeout error is set only for in-use connections outside the none, closed
				// and error states, so an existing final state is never overwritten.
				if (testConnection.isInUse()
						&& testConnection.getState() != NBConnection.STATE_NONE
						&& testConnection.getState() != NBConnection.STATE_FINISHED_CLOSE
						&& testConnection.getState() != NBConnection.STATE_ERROR) {
					// that means we got a timeout from active connection
					testConnection.setError(NBConnection.ERROR_TIMEOUT);
					testConnection.setState(NBConnection.STATE_ERROR);
				}
				testConnection.closeConnection();
				somethingHappened = true;
			}

			// a connection which is not used and kept alive tests the socket
			// channel if it is still connected
			if (!testConnection.isInUse()
					&& testConnection.getState() == NBConnection.STATE_FINISHED_KEEPALIVE
					&& testConnection.getSocketChannel() != null) {
				// test if we can still read
				try {
					// A read result of -1 means the peer closed the stream. The 4-byte buffer is
					// shared across all connections and calls, so it is emptied before each read.
					buffer.clear();
					if (testConnection.getSocketChannel().read(buffer) == -1) {
						// if we can read and it returned -1 it means this
						// connection is disconnected
						testConnection.closeConnection();
						somethingHappened = true;
					}
				} catch (IOException e1) {
					// we cant read, so we close this connection too
					testConnection.closeConnection();
					somethingHappened = true;
				}
			}

			// a connection which is not used, kept alive and not connected
			// anymore gets closed and marked as closed
			if (!testConnection.isInUse()
					&& testConnection.getState() == NBConnection.STATE_FINISHED_KEEPALIVE
					&& !testConnection.isConnected()) {
				testConnection.closeConnection();
				testConnection.setState(NBConnection.STATE_FINISHED_CLOSE);
				somethingHappened = true;
			}

			// keep track of the maximum timestamp of last action for an active
			// connection, to calculate the idle time
			if (testConnection.isInUse()) {
				maxTimestampOfLastAction = Math.max(maxTimestampOfLastAction,
						testConnection.getTimestampOfLastAction());
			}
		}

		// Any closed connection resets idleTime to 0. Otherwise idleTime is the time since the
		// newest action of an in-use connection, e.g. now 10000 and newest action 7500 gives 2500.
		// With no in-use connection, the previous value stays.
		if (somethingHappened) {
			idleTime = 0;
		} else if (maxTimestampOfLastAction > 0) {
			idleTime = now - maxTimestampOfLastAction;
		}

		return somethingHappened;
	}

	public boolean hasUnusedOpenConnections() {
		Iterator<NBConnection> itr = connectionPool.iterator();
		while (itr.hasNext()) {
			NBConnection testConnection = itr.next();
			if (!testConnection.isInUse() && testConnection.isConnected()) {
				// the connection is not already used, its connected, so we can
				// return true
				return true;
			}
		}
		// couldnt find an unused, opened connection
		return false;
	}

	public Selector getSelector() {
		return selector;
	}

	/**
	 * Get the connection which matches this SocketChannel
	 * 
	 * @param c
	 *            Channel
	 * @return NBConnection with this channel, or null if not found
	 */
	public NBConnection getConnection(SocketChannel c) {
		Iterator<NBConnection> itr = connectionPool.iterator();
		while (itr.hasNext()) {
			NBConnection testConnection = itr.next();
			// This compares by identity, unlike dropConnectionIfNotInUse, which uses equals.
			if (testConnection.getSocketChannel() == c) {
				return testConnection;
			}
		}

		return null;
	}

	/**
	 * Returns a list with all active/used connections
	 */
	public List<NBConnection> getActiveConnections() {
		// This is a fresh list, so changing it doesn't change the pool.
		LinkedList<NBConnection> activeConnections = new LinkedList<NBConnection>();
		for (NBConnection testConnection : connectionPool) {
			if (testConnection.isInUse()) {
				activeConnections.add(testConnection);
			}
		}
		return activeConnections;
	}

	/**
	 * Returns the idle time, 0 if not in idle currently
	 */
	public long getIdleTime() {
		return idleTime;
	}
}
