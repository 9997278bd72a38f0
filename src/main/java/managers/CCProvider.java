/*
 * Describes a mail provider by its name, server lists and regex patterns, and tests whether an
 * address's domain or an MX host belongs to it.
 */
package managers;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class CCProvider {
    String name;
    ArrayList<String> domainMatches;
    ArrayList<String> domainExcludes;
    ArrayList<String> mxMatches;

    public ArrayList<CCMailService> imapServices;
    public ArrayList<CCMailService> smtpServices;
    public ArrayList<CCMailService> popServices;
    ConcurrentHashMap mailboxes;

    public CCProvider(String providerName) {
        name = providerName;
    }


    public boolean matchesEmail(String emailAddress) {
        if (emailAddress == null) {
            return false;
        }

        // Exactly one @ is required: "a@b@c" splits into three parts and "user@" into one, because
        // split drops trailing empty strings, so both return false.
        String[] parts = emailAddress.split("@");

        if (parts.length != 2) {
            return false;
        }

        String domain = parts[1];

        // First check excludes
        for (String exclude : domainExcludes) {
            if (Pattern.matches(exclude, domain)) {
                return false;
            }
        }

        // Then check matches
        for (String match : domainMatches) {
            if (Pattern.matches(match, domain)) {
                return true;
            }
        }

        return false;
    }

    public boolean matchesMx(String mxDomain) {
        if (mxDomain == null) {
            return false;
        }

        for (String match : mxMatches) {
            if (Pattern.matches(match, mxDomain)) {
                return true;
            }
        }

        return false;
    }
}
