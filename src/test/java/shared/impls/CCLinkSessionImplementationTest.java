package shared.impls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Base64;

import managers.pgp.CanaryCorePGPManager;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.Backends;
import testsupport.MailAccount;

/**
 * P14: a new account signs in to the encryption service (SecureSend) with its details encrypted
 * to the service's key; the service itself is not reachable here.
 */
@RunWith(RobolectricTestRunner.class)
public class CCLinkSessionImplementationTest {
	@Rule public MailAccount mail = new MailAccount();
	@Rule public Backends backends = new Backends();

	@Test
	public void newAccountSendsItsDetailsEncryptedToTheService() throws Exception {
		mail.register();

		JSONObject request = new JSONObject(Backends.body(backends.waitFor(CCLinkSessionImplementation.kVerifyUrl)));
		byte[] data = Base64.getDecoder().decode(request.getString("data"));
		assertTrue(new String(data).startsWith("-----BEGIN PGP MESSAGE-----"));
		long serviceKey = CanaryCorePGPManager.kPGP().getCanaryPublicKey().get(0).getKeyID();
		assertEquals(serviceKey, (long) CanaryCorePGPManager.kPGP().keyIDsForEncryptedData(data).get(0));
	}
}
