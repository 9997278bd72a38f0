/*
 * Supplies JavaMail with one fixed username and password whenever a session asks for credentials;
 * the pair is set when the object is made and answers every request.
 */
package objects;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Answers JavaMail's authentication requests with a fixed username and password.
 */
public class PasswordAuthenticator extends Authenticator {
    private final String username;
    private final String password;

    public PasswordAuthenticator(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(username, password);
    }
}
