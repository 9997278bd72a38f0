package shared;

import shared.blocks.CCAuthKeyCompletionBlock;
import shared.blocks.InviteIDCompletionBlock;
import shared.impls.CCLinkSessionImplementation;

/**
 * One account's session with the link services (SecureSend, status, search, send later, payments,
 * invites). It holds the platform's session for that username, made from the platform's
 * prototype (factory name "kLinkSession"), which starts authenticating as it is made.
 */
public class CCLinkSession {
    private static volatile CCLinkSessionImplementation mPlatform;

    private final CCLinkSessionImplementation mLinkSession;

    public CCLinkSession(String username) {
        mLinkSession = getPlatform().initLinkSession(username);
    }

    /**
     * Resolved once from the factory. Throws through kFactory if no factory has been set yet.
     */
    private static CCLinkSessionImplementation getPlatform() {
        if (mPlatform == null) {
            synchronized (CCLinkSessionImplementation.class) {
                if (mPlatform == null) {
                    mPlatform = (CCLinkSessionImplementation) CCFactoryManager.kFactory().getInstance("kLinkSession");
                }
            }
        }

        return mPlatform;
    }

    public CCLinkSessionImplementation getLinkSessionImpl() {
        return mLinkSession;
    }

    public String getUserName() {
        return mLinkSession.username;
    }

    public boolean isAuthenticated() {
        return mLinkSession.isAuthenticated;
    }

    public boolean isAuthenticating() {
        return mLinkSession.isAuthenticating;
    }

    public void connect() {
        mLinkSession.connect();
    }

    public Object paymentsListener() {
        return mLinkSession.paymentsListener();
    }

    public void getAdminAuthKey(CCAuthKeyCompletionBlock block) {
        mLinkSession.getAdminAuthKey(block);
    }

    public void getReceiptsAuthKey(CCAuthKeyCompletionBlock block) {
        mLinkSession.getReceiptsAuthKey(block);
    }

    public void getSendLaterAuthKey(CCAuthKeyCompletionBlock block) {
        mLinkSession.getSendLaterAuthKey(block);
    }

    public void withInviteID(String invitedEmail, InviteIDCompletionBlock block) {
        mLinkSession.withInviteID(invitedEmail, block);
    }
}
