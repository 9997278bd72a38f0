package managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shared.impls.CCUtilityManagerImplementation;

import testsupport.Backends;
import testsupport.MailAccount;

/**
 * K5: the picture shown for a sender comes from the image services (Gravatar, then the company
 * logo), which can't be had here: a test's answers stand for them.
 */
@RunWith(RobolectricTestRunner.class)
public class CanaryCoreImageManagerTest {
	@Rule public Backends backends = new Backends();

	@Test
	public void aSendersGravatarIsShown() {
		String sender = MailAccount.unique("Ann");
		backends.answer("http://www.gravatar.com/avatar/" + CCUtilityManagerImplementation.kMD5(sender.toLowerCase()).toLowerCase(), "ann's picture");

		assertEquals("ann's picture", shownImage(sender));
	}

	@Test
	public void withoutAGravatarTheCompanyLogoIsShown() {
		String sender = MailAccount.unique("bob").replace("@example.org", "@acme-" + System.nanoTime() + ".example");
		backends.answer("https://logo.clearbit.com/" + sender.split("@")[1], "acme's logo");

		assertEquals("acme's logo", shownImage(sender));
		// Gravatar was asked first.
		backends.waitFor("http://www.gravatar.com/avatar/");
	}

	/** The image the lists show for a mailbox: none at first, then the fetched one. */
	private static String shownImage(String mailbox) {
		assertNull(CanaryCoreImageManager.kImages().imageForMailbox(mailbox));
		MailAccount.waitUntil("the image", () -> CanaryCoreImageManager.kImages().imageForMailbox(mailbox) != null);
		return new String(CanaryCoreImageManager.kImages().imageForMailbox(mailbox));
	}
}
