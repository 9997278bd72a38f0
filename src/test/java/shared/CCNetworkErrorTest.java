/*
 * Feeds CCNetworkError's three predicates exceptions shaped as JavaMail reports them: an
 * authentication failure chained as the next exception, a socket reset as the cause, a server NO
 * reply, a bare IOException, and null.
 */
package shared;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.SocketException;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How a failed move or status update is judged: give up, reconnect, or retry. */
@RunWith(RobolectricTestRunner.class)
public class CCNetworkErrorTest {
	@Test
	public void badCredentialsArePermanentEvenWhenWrapped() {
		MessagingException e = new MessagingException("failed");
		// Chained as JavaMail's next exception, so isPermanent must look past the outer
		// MessagingException, whose own message says nothing of credentials.
		e.setNextException(new AuthenticationFailedException("bad password"));

		assertTrue(CCNetworkError.isPermanent(e));
		assertFalse(CCNetworkError.isTransient(e));
	}

	@Test
	public void droppedSocketIsLostAndRetried() {
		// The SocketException is the cause, not the next exception, so both ways of wrapping are
		// covered across these tests.
		MessagingException e = new MessagingException("failed", new SocketException("Connection reset"));

		assertTrue(CCNetworkError.isConnectionLost(e));
		assertTrue(CCNetworkError.isTransient(e));
		assertFalse(CCNetworkError.isPermanent(e));
	}

	@Test
	public void refusedCommandAndNullAreNotRetried() {
		// A NO reply is the server refusing the command over a working connection, so it is not
		// retried, while a timeout IOException on its own is; null counts as neither transient nor
		// a lost connection.
		assertFalse(CCNetworkError.isTransient(new MessagingException("NO [NONEXISTENT] Unknown folder")));
		assertTrue(CCNetworkError.isTransient(new IOException("timed out")));
		assertFalse(CCNetworkError.isTransient(null));
		assertFalse(CCNetworkError.isConnectionLost(null));
	}
}
