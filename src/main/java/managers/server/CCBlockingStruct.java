/*
 * Holds a blocking rule of title, regex and URL, optionally tied to a blocked URL, with
 * case-insensitive identity helpers. hash and isEqual compare lowercased fields, and a set
 * blockedUrl alone decides identity. They are plain methods, not overrides of hashCode and equals,
 * so Java collections do not use them.
 */
package managers.server;

public class CCBlockingStruct {

    public String url, title, regex, blockedUrl;

    public static CCBlockingStruct blockerFor(String title, String regex, String url) {
        CCBlockingStruct b = new CCBlockingStruct();
        b.url = url;
        b.title = title;
        b.regex = regex;
        return b;

    }

      /**
       * The extra blockurl, when non-null, then decides hash and isEqual.
       */
      public static CCBlockingStruct blockerFor(String title, String regex, String url, String blockurl) {
        CCBlockingStruct b = new CCBlockingStruct();
        b.url = url;
        b.title = title;
        b.regex = regex;
        b.blockedUrl = blockurl;
        return b;

    }

    /**
     * title, regex and url must be non-null or toLowerCase throws; a null blockedUrl prints as
     * null.
     */
    public String description() {
        return "Title:" + title.toLowerCase()
                + "Regex:" + regex.toLowerCase()
                + "URL:" + url.toLowerCase()
                + "Blocked:" + (blockedUrl != null ? blockedUrl.toLowerCase() : null);
    }

    public int hash() {
        if ((blockedUrl != null)) {
            return blockedUrl.toLowerCase().hashCode();
        }
        int hashVal = (title.toLowerCase()
                + regex.toLowerCase()
                + url.toLowerCase()).hashCode();
        return hashVal;
    }

    public boolean isEqual(Object o) {
        if (o instanceof CCBlockingStruct) {
            CCBlockingStruct object = (CCBlockingStruct) o;
            // If only one side has blockedUrl, the == check below fails, so the two are unequal.
            if ((blockedUrl != null) && (object.blockedUrl != null)) {
                return (blockedUrl.toLowerCase().equals(object.blockedUrl.toLowerCase()));
            }
            if (title.toLowerCase().equals(object.title.toLowerCase())
                    && url.toLowerCase().equals(object.url.toLowerCase())
                    && regex.toLowerCase().equals(object.regex.toLowerCase())
                    && blockedUrl == object.blockedUrl) {
                return true;
            }
        }
        return false;
    }

    public boolean matchesURL(String urlIn) {
        // Plain case-sensitive substring test; regex is not compiled as a pattern.
        return urlIn.contains(regex);
    }

}
