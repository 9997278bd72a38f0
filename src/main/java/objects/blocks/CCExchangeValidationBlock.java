/*
 * Functional callback reporting two boolean validity flags, for user and configuration, plus a
 * CCSession.
 */
package objects.blocks;

import objects.CCSession;

@FunctionalInterface
public interface CCExchangeValidationBlock {

    void call(boolean isValidUser, boolean isValidConfig, CCSession session);
}
