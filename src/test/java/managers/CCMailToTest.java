/*
 * Parses mailto: URLs with CCMailTo and reads the results through the panes manager's address-list
 * conversion and the subject and body getters. A URL with another scheme must throw
 * ParseException.
 */
package managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import core.managers.CanaryCorePanesManager;

import java.text.ParseException;
import java.util.Arrays;

import javax.mail.internet.InternetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A mailto: link (C2) gives compose its recipients, subject and body. */
@RunWith(RobolectricTestRunner.class)
public class CCMailToTest {
    @Test
    public void mailtoUrlFillsRecipientsSubjectAndBody() throws Exception {
        // In the expected to list, the address in the path comes before the to= address. %40, %20,
        // %2C and %0A are percent-decoded, but a literal + stays a plus, as the expected body
        // shows.
        CCMailTo mailTo = CCMailTo.parse("mailto:ann@example.org?to=bob@example.org&cc=carl%40example.org&subject=Lunch%20plans&body=Hi%20all%2C%0Ameet+at%201");

        assertEquals(Arrays.asList(new InternetAddress("ann@example.org"), new InternetAddress("bob@example.org")),
                CanaryCorePanesManager.kPanes().toInternetAddressList(mailTo, "to"));
        assertEquals(Arrays.asList(new InternetAddress("carl@example.org")),
                CanaryCorePanesManager.kPanes().toInternetAddressList(mailTo, "cc"));
        // A header the URL does not name yields null, not an empty list.
        assertNull(CanaryCorePanesManager.kPanes().toInternetAddressList(mailTo, "bcc"));
        assertEquals("Lunch plans", mailTo.getSubject());
        assertEquals("Hi all,\nmeet+at 1", mailTo.getBody());
    }

    @Test(expected = ParseException.class)
    public void otherSchemesAreRefused() throws Exception {
        CCMailTo.parse("https://example.org/?to=ann@example.org");
    }
}
