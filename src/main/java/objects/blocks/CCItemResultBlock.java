/*
 * Callback taking an untyped Object item; implementations may throw ServiceLocalException.
 */
package objects.blocks;

import microsoft.exchange.webservices.data.core.exception.service.local.ServiceLocalException;

public interface CCItemResultBlock {

    void call(Object item) throws ServiceLocalException;
}
