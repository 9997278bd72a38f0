/*
 * View contract exposing a mailbox string and a status-refresh hook.
 */
package shared.blocks;

public interface CCStatusIndicatorView {

    String mailbox();

    void updateStatus();
}
