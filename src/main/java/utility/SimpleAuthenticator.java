/*
 * Supplies one fixed user name and password to every authentication request made through java.net.
 */
package utility;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Fornisce utente e password del server proxy alle connessioni HTTP.
 */
public class SimpleAuthenticator extends Authenticator {

    private final String username;
    private final String password;

    public SimpleAuthenticator(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        // A new char array is built on each request, and a null password throws
        // NullPointerException here.
        return new PasswordAuthentication(username, password.toCharArray());
    }
}
