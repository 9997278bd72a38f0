package shared;

import com.sun.mail.iap.ConnectionException;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;

import javax.mail.AuthenticationFailedException;
import javax.mail.FolderClosedException;
import javax.mail.MessagingException;
import javax.mail.StoreClosedException;

/**
 * Sorts a failed network operation's exception into permanent (bad credentials: retrying can't
 * help), connection lost (the socket or store went away) and transient (worth retrying). Each
 * check walks the cause chain, and MessagingException's next exception, at most 12 levels deep. A
 * null exception is none of these.
 */
public class CCNetworkError {
    private static final int kMaxDepth = 12;

    private static Throwable next(Throwable t) {
        Throwable cause = t.getCause();
        if (cause == null && t instanceof MessagingException) {
            cause = ((MessagingException) t).getNextException();
        }
        return cause == t ? null : cause;
    }

    private static boolean chainHas(Throwable e, Class<?>... types) {
        Throwable t = e;
        for (int i = 0; t != null && i < kMaxDepth; i++) {
            for (Class<?> type : types) {
                if (type.isInstance(t)) {
                    return true;
                }
            }
            t = next(t);
        }
        return false;
    }

    public static boolean isPermanent(Throwable e) {
        return chainHas(e, AuthenticationFailedException.class);
    }

    public static boolean isConnectionLost(Throwable e) {
        return chainHas(e, SocketException.class, EOFException.class, UnknownHostException.class,
                ConnectionException.class, FolderClosedException.class, StoreClosedException.class);
    }

    /**
     * A failure of the connection or of its I/O, not of the request itself; a server's refusal of
     * the command (such as a missing folder) is not transient.
     */
    public static boolean isTransient(Throwable e) {
        return e != null && !isPermanent(e) && (isConnectionLost(e) || chainHas(e, IOException.class));
    }
}
