/*
 * Base warning about a failed action on a thread moving between folders. It stores the thread, the
 * two folders and a target type for subclasses, and show displays message under a localized Error
 * title.
 */
package managers.offline.warnings;

import managers.CanaryCoreAlertDialogManager;

import objects.CCFolder;
import objects.CCThread;

import resource.LocalStrings;

import shared.CCLocalizationManager;

public class CCBaseWarning {
    
    public CCFolder source;
    public CCFolder target;
    public CCThread thread;
    public int targetType;

    public CCBaseWarning(CCThread thread, CCFolder source, CCFolder target, int targetType) {
        this.thread = thread;
        this.source = source;
        this.target = target;
        this.targetType = targetType;
    }

    /**
     * Generic localized text; subclasses override it to explain the specific cause.
     */
    public String message() {
        return(CCLocalizationManager.STR(LocalStrings.Action_could_not_be_completed));
    }

    public void show() {
        CanaryCoreAlertDialogManager.kDialog().warning(CCLocalizationManager.STR(LocalStrings.Error), this.message());
    }
    
}
