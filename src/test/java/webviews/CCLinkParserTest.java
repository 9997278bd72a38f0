/*
 * Each test builds a CCLinkParser from an HTML string, runs parseUnsubscribe or parse, and then
 * reads the parser's public result fields directly. The first two tests check which links end up
 * in the unsubscribe and event lists, along with the newsletter flag. The third test compares two
 * parsers on the same images to show that tracker blocking happens only when blockTrackers is set
 * before parse.
 */
package webviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Links found in a message's HTML and plain text feed unsubscribe (O8), calendar and metadata. */
@RunWith(RobolectricTestRunner.class)
public class CCLinkParserTest {
    @Test
    public void findsLinksInAnchorsTextAndJson() throws Exception {
        // The bare URLs in the second paragraph are followed by ". " and ", ", so the expected
        // values show that trailing punctuation is not kept. The .ics link is expected among
        // events, and the other link among unsubscribe URLs.
        CCLinkParser parser = new CCLinkParser("<p>Weekly news. <a href=\"https://news.example.org/u?id=7\">Unsubscribe</a></p>"
                + "<p>Join us: https://events.example.org/party.ics. Or read https://news.example.org/unsubscribe-info?x=1, thanks</p>"
                + "<script type=\"application/ld+json\">{\"@type\": \"Order\", \"orderNumber\": \"42\"}</script>");

        parser.parseUnsubscribe();

        // The comparison is list equality, so order matters: the anchor's link is expected before
        // the link found in plain text.
        assertEquals(Arrays.asList("https://news.example.org/u?id=7", "https://news.example.org/unsubscribe-info?x=1"), parser.unsubscribeURLs);
        assertEquals(Collections.singletonList("https://events.example.org/party.ics"), parser.eventURLs);
        assertEquals("42", ((JSONObject) parser.extractedJSON.get(0)).getString("orderNumber"));
        // Unsubscribe links were found, so the message is not flagged even though it reads like a
        // newsletter.
        assertFalse(parser.suspectedNewsletter);
    }

    @Test
    public void mailingWithoutUnsubscribeLinkIsSuspected() {
        // The word unsubscribe appears here, but the only link points to a terms page, which is
        // not expected to count as an unsubscribe link.
        CCLinkParser parser = new CCLinkParser("<p>To unsubscribe, reply STOP. Details at https://shop.example.org/terms</p>");

        parser.parseUnsubscribe();

        assertTrue(parser.unsubscribeURLs.isEmpty());
        assertTrue(parser.suspectedNewsletter);
    }

    @Test
    public void parseBlanksKnownTrackersOnlyWhenAsked() {
        // Only the first image comes from a list-manage host, so exactly one tracker is expected
        // to be blocked.
        String html = "<img src=\"https://us1.list-manage.com/track/open.php?u=1\"><img src=\"https://cdn.example.org/logo.png\">";
        CCLinkParser keeping = new CCLinkParser(html);
        keeping.parse();
        CCLinkParser blocking = new CCLinkParser(html);
        blocking.blockTrackers = true;
        blocking.parse();

        assertTrue(keeping.blockedTrackers.isEmpty());
        assertEquals(1, blocking.blockedTrackers.size());
        assertEquals("MailChimp", blocking.blockedTrackers.get(0).title);
        // A blocked tracker has its src emptied, but the element stays in the document, so
        // select("img") still finds both images in their original order.
        assertEquals("", blocking.parsedDoc.select("img").get(0).attr("src"));
        assertEquals("https://cdn.example.org/logo.png", blocking.parsedDoc.select("img").get(1).attr("src"));
    }
}
