/*
 * Block taking no arguments and returning an array of X509Certificate issuers.
 */
package objects.blocks;

import java.security.cert.X509Certificate;

public interface GetAcceptedIssuersBlock {

    X509Certificate[] call();
}
