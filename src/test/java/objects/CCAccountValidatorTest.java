/*
 * Signs in to a GreenMail IMAP and SMTP server through the accounts manager's manual login, once
 * with the user's password and once with a wrong one. Each test gets its own server from
 * startServer and stopServer; login builds the form settings from that server's bound host and
 * ports, and attempt runs the sign-in and turns the main looper until a callback fills in the
 * outcome or 30 seconds pass.
 */
package objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.concurrent.atomic.AtomicReference;

import javax.mail.AuthenticationFailedException;

import managers.CanaryCoreAccountsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Manual IMAP/SMTP sign-in (S11) against a local mail server on free ports. */
@RunWith(RobolectricTestRunner.class)
public class CCAccountValidatorTest {
    private GreenMail server;

    @Before
    public void startServer() {
        // dynamicPort binds free ports, so login must read the actual host and ports back from
        // getImap() and getSmtp() rather than assume the protocol defaults.
        server = new GreenMail(new ServerSetup[]{ServerSetup.IMAP.dynamicPort(), ServerSetup.SMTP.dynamicPort()});
        server.start();
        // The login name is the address itself, matching login.username below.
        server.setUser("ann@example.org", "ann@example.org", "right-password");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private CCLoginObject login(String password) {
        CCLoginObject login = new CCLoginObject();
        login.username = "ann@example.org";
        login.password = password;
        login.imapHostname = server.getImap().getBindTo();
        login.imapPort = server.getImap().getPort();
        login.imapConnectionType = 0;
        login.smtpHostname = server.getSmtp().getBindTo();
        login.smtpPort = server.getSmtp().getPort();
        login.smtpConnectionType = 0;
        // A plain connection to a server without a trusted certificate.
        login.allowInsecureCertificate = true;
        return login;
    }

    /** Runs the sign-in and waits for its outcome, which arrives on the main thread. */
    private Object attempt(CCLoginObject login) throws InterruptedException {
        AtomicReference<Object> outcome = new AtomicReference<>();
        // The success and failure callbacks both write the same reference: a CCSession on success,
        // the exception otherwise, so callers tell the outcomes apart by type; progress reports
        // are ignored.
        CanaryCoreAccountsManager.kAccounts().attemptToLoginWithObject(login, outcome::set, outcome::set, (protocol, count, total) -> {});
        long deadline = System.currentTimeMillis() + 30000;
        // Idling the main looper is what delivers the callbacks, and the 20 ms sleep lets the
        // background sign-in move on; on timeout null comes back and the assertions below fail on
        // it.
        while (outcome.get() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return outcome.get();
    }

    @Test
    public void rightPasswordGivesASessionWithTheWorkingSettings() throws Exception {
        Object outcome = attempt(login("right-password"));

        // If the sign-in failed, this cast throws ClassCastException, naming the exception type
        // that came back.
        CCSession session = (CCSession) outcome;
        assertEquals("ann@example.org", session.username());
        assertEquals("right-password", session.imapPassword);
        assertEquals(server.getImap().getPort(), session.imapPort);
        assertEquals(server.getSmtp().getPort(), session.smtpPort);
        assertTrue(session.ignoreCertificate());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        Object outcome = attempt(login("wrong-password"));

        // String.valueOf(outcome) as the message shows what came back instead, such as a session
        // or null.
        assertTrue(String.valueOf(outcome), outcome instanceof AuthenticationFailedException);
    }
}
