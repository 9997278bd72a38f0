/*
 * A WebSocket client that reconnects after a growing delay and passes each connection event to
 * callback blocks set by its owner. Every event updates isConnected first and then calls its
 * block. A close with the expire code runs the expire block and does not reconnect. A close with
 * SOCKET_CLOSE_CODE stops there. Any other close goes through connectThrottled(), which queues a
 * reconnect and runs it after the current backoff.
 */
package objects;

import async.DelayedExecutor;

import java.net.URI;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import managers.CanaryCoreFirestoreManager;
import managers.blocks.CCSocketCloseBlock;
import managers.blocks.CCSocketErrorBlock;
import managers.blocks.CCSocketMessageBlock;
import managers.blocks.CCSocketOpenBlock;
import managers.blocks.CCSocketURLExpireBlock;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import shared.CCConnectivity;
import shared.CCLog;

public class CCSocket extends WebSocketClient
{
	/**
	 * An owner closes with this code to stop the socket; onClose does not reconnect after it.
	 */
	public static int SOCKET_CLOSE_CODE = 4000;
	/**
	 * A close with this code counts as an expired URL; onClose hands it to the expire block
	 * instead of reconnecting.
	 */
	public static int SOCKET_URL_EXPIRE_CODE = 1000;

	public boolean isConnected;
	/**
	 * Reconnects waiting for their delay; each timer runs and removes only the oldest one, and
	 * clearing the list cancels the ones still waiting.
	 */
	public ArrayList<Runnable> socketQueue;

	private int backoff;
	private String socketTag;

	private CCSocketCloseBlock closeBlock;
	private CCSocketMessageBlock messageBlock;
	private CCSocketOpenBlock openBlock;
	private CCSocketErrorBlock errorBlock;
	private CCSocketURLExpireBlock expireBlock;

	public CCSocket(URI uri,
					String tag)
	{
		super(uri);
		/// Set tag for debugging
		socketTag = tag;
		socketQueue = new ArrayList<>();
		/// Setup the connection factory
		setupConnectionFactory();
	}

	/// MARK: - SSL

	private void setupConnectionFactory()
	{
		try
		{
			// Uses the CCTrustManager factory when it has one; otherwise a TLSv1.2 context with
			// the default key and trust managers.
			SSLSocketFactory socketFactory = CCTrustManager.getWindowsSSLSocketFactory();

			if (socketFactory != null)
			{
				setSocketFactory(socketFactory);
			}
			else
			{
				SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
				sslContext.init(null, null, null);
				setSocketFactory(sslContext.getSocketFactory());
			}
		}
		catch (NoSuchAlgorithmException | KeyManagementException e)
		{
			// On failure no factory is set, and the socket keeps the library's default.
			CCLog.e("[Socket]", socketTag + " " + e.toString());
			e.printStackTrace();
		}
	}

	/// MARK: - WebsocketClient

	@Override
	public void connect()
	{
		// Any exception from the library's connect, such as calling it a second time on the same
		// client, is logged here and not thrown.
		try
		{
			/// Try and connect
			super.connect();
			CCLog.d("[SOCKET]", socketTag + " connected");
		}
		catch (Exception e)
		{
			CCLog.d("[SOCKET]", socketTag + " failed to connect with error: " + e.getMessage());
		}
	}

	/// MARK: - Reconnect Throttle

	public void connectThrottled()
	{
		/// Max backoff 5 minutes
		backoff = Math.min(Math.max(1, backoff) * 2, 300);

		/// Reconnect
		final CCSocket socket = this;
		// backoff doubles from at least 1 and is capped at 300 seconds: 0 or 1 gives 2, then 4, 8
		// … 256, then 300 from then on.
		final Runnable reconnect = ()->socket.reconnect();
		socketQueue.add(reconnect);

		CCLog.d("[Socket]", socketTag + " Connecting after: " + backoff + " seconds");

		/// Handles throttling ..
		DelayedExecutor.getInstance().executeDelayed(()->
		{
			if (socketQueue != null && socketQueue.size() > 0)
			{
				/// Only reconnect when online; the QR code socket also needs sync enabled
				if (CCConnectivity.kConnectivity().isConnected &&
						!(socketTag.equals("[QRCode]") && !CanaryCoreFirestoreManager.kFirestore().isSyncEnabled()))
				{
					// Runs the oldest reconnect, not necessarily the one this timer was set for;
					// when offline, the runnable stays queued for a later timer.
					socketQueue.get(0).run();
					socketQueue.remove(0);
				}
			}
		}, backoff, TimeUnit.SECONDS);
	}

	/// MARK: - CCSocket

	public void onClose(int code,
						String reason,
						boolean remote)
	{
		/// Set status
		synchronized(this)
		{
			isConnected = false;
		}

		/// Close block
		if (closeBlock != null)
		{
			// The close block runs for every close code, including the ones that skip the
			// reconnect below.
			closeBlock.call();
		}

		/// Expired socket connection..
		if (code == SOCKET_URL_EXPIRE_CODE)
		{
			if (expireBlock != null)
			{
				expireBlock.call();
			}

			return;
		}

		CCLog.d("[SOCKET]", socketTag + " Connection closed by " + (remote ? "remote peer" : "us") +
				" Code: " + code + " Reason: " + reason);

		/// Reconnect unless the socket was closed on purpose
		if (code != SOCKET_CLOSE_CODE)
		{
			connectThrottled();
		}
	}

	/**
	 * Marks the socket as disconnected and runs the error block; this method schedules no
	 * reconnect itself.
	 */
	public void onError(Exception err)
	{
		synchronized(this)
		{
			isConnected = false;
		}

		/// Error block
		if (errorBlock != null)
		{
			errorBlock.call();
		}

		err.printStackTrace();
	}

	public void onMessage(String s)
	{
		CCLog.d("[SOCKET]", socketTag + " message");

		if (messageBlock != null)
		{
			messageBlock.call(s);
		}
	}

	public void onOpen(ServerHandshake serverHandshake)
	{
		/// Set status
		isConnected = true;

		/// Connection!
		backoff = 1;

		/// Open block
		if (openBlock != null)
		{
			// backoff was reset to 1 just above, so after a successful open the next
			// connectThrottled waits 2 seconds.
			openBlock.call();
		}

		CCLog.d("[SOCKET]", socketTag + " opened connection");
	}

	/// MARK: - Blocks

	public void setOnClose(CCSocketCloseBlock block)
	{
		closeBlock = block;
	}

	public void setOnError(CCSocketErrorBlock block)
	{
		errorBlock = block;
	}

	public void setOnExpire(CCSocketURLExpireBlock block)
	{
		expireBlock = block;
	}

	public void setOnMessage(CCSocketMessageBlock block)
	{
		messageBlock = block;
	}

	public void setOnOpen(CCSocketOpenBlock block)
	{
		openBlock = block;
	}
}
