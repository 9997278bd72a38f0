/*
 * View contract with two operations: show and hide the shared inbox.
 */
package shared.blocks;

public interface CCSharedInboxViewProtocol {

    void showSharedInbox();

    void hideSharedInbox();
}
