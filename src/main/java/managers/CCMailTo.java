/*
 * Splits the URL after the scheme into an address part and a query, drops any fragment, and
 * percent-decodes every piece through decode, which gathers bytes and reads them as UTF-8. Headers
 * go into one map owned by the instance, which getHeaders returns as it is.
 */
package managers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A parsed mailto: URL (RFC 6068). The addresses before "?" and any "to" field are joined into the
 * "to" header. Header names are lower-cased and values percent-decoded; "+" stays a plus sign.
 * Example: "mailto:a@x.org?cc=b@x.org&subject=Hi%20there" gives to "a@x.org", cc "b@x.org" and
 * subject "Hi there".
 */
public class CCMailTo {
    public static final String MAILTO_SCHEME = "mailto:";

    private final HashMap<String, String> headers = new HashMap<>();

    private CCMailTo() {
    }

    public static CCMailTo parse(String url) throws ParseException {
        // The scheme is matched ignoring case, so "MAILTO:" is accepted. Null or any other scheme
        // throws with offset 0.
        if (url == null || !url.regionMatches(true, 0, MAILTO_SCHEME, 0, MAILTO_SCHEME.length())) {
            throw new ParseException("Not a mailto scheme", 0);
        }
        CCMailTo mailTo = new CCMailTo();
        String rest = url.substring(MAILTO_SCHEME.length());
        int fragment = rest.indexOf('#');
        if (fragment >= 0) {
            rest = rest.substring(0, fragment);
        }
        int query = rest.indexOf('?');
        String to = decode(query >= 0 ? rest.substring(0, query) : rest);
        if (query >= 0) {
            // Empty fields, as from "&&" or a trailing "&", are skipped. A field without "=" gets
            // an empty value.
            for (String field : rest.substring(query + 1).split("&")) {
                if (field.isEmpty()) {
                    continue;
                }
                int equals = field.indexOf('=');
                String name = decode(equals >= 0 ? field.substring(0, equals) : field).toLowerCase(Locale.ROOT);
                String value = equals >= 0 ? decode(field.substring(equals + 1)) : "";
                if (name.equals("to")) {
                    to = to.isEmpty() ? value : to + ", " + value;
                } else {
                    mailTo.headers.put(name, value);
                }
            }
        }
        // With no address at all, the map has no "to" key rather than an empty one.
        if (!to.isEmpty()) {
            mailTo.headers.put("to", to);
        }
        return mailTo;
    }

    private static String decode(String text) {
        // Bytes are gathered before they become text, so an escaped multi-byte character such as
        // "%C3%A9" decodes as the one character "é".
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int i = 0;
        while (i < text.length()) {
            // Only a "%" followed by two hex digits is decoded; "%4" at the end or "%zz" stays as
            // typed.
            if (text.charAt(i) == '%' && i + 2 < text.length() && isHex(text.charAt(i + 1)) && isHex(text.charAt(i + 2))) {
                bytes.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
                i += 3;
            } else {
                // Other characters are re-encoded as UTF-8, a whole surrogate pair at once, so
                // they mix with the escaped bytes.
                int end = i + Character.charCount(text.codePointAt(i));
                byte[] encoded = text.substring(i, end).getBytes(StandardCharsets.UTF_8);
                bytes.write(encoded, 0, encoded.length);
                i = end;
            }
        }
        // Byte runs that are not valid UTF-8 come out as replacement characters.
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getSubject() {
        // Null when the URL had no subject field; an empty "subject=" gives an empty string.
        return headers.get("subject");
    }

    public String getBody() {
        return headers.get("body");
    }
}
