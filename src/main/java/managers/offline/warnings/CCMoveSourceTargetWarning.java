/*
 * Move warning that explains which folder problem stopped the move.
 */
package managers.offline.warnings;

import objects.CCFolder;
import objects.CCThread;

import resource.LocalStrings;

import shared.CCLocalizationManager;

public class CCMoveSourceTargetWarning extends CCBaseWarning {

    public CCMoveSourceTargetWarning(CCThread thread, CCFolder source, CCFolder target, int targetType) {
        super(thread, source, target, targetType);
    }

    @Override
    public String message() {
        // Compares the folders by reference, so two distinct but equal folder objects fall through
        // to the generic message. The null checks are ordered so that a missing source is reported
        // before a missing target.
        if (this.source != null && this.target != null && this.source == this.target) {
            return (CCLocalizationManager.STR(LocalStrings.Cannot_move_email_to_the_same_folder));
        } else if (this.source == null) {
            return (CCLocalizationManager.STR(LocalStrings.Cannot_find_folder_to_move_the_email_from));
        } else if (this.target == null) {
            return (CCLocalizationManager.STR(LocalStrings.Cannot_find_folder_to_move_the_email_to));
        }

        return (CCLocalizationManager.STR(LocalStrings.Action_could_not_be_performed));
    }
}
