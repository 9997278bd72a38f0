/*
 * Remembers the last snackbar's title, cancel title and start time, and uses them in
 * `shouldUpdateSnackBar` to decide whether a new request repeats what is already shown. The
 * four-argument `show` passes 0 as the second timeout to the five-argument overload.
 * `resetLastCancelText` clears one remembered value so that the next check reports a change.
 */
package shared.impls;

import managers.blocks.CompletionBlock;

import objects.blocks.CCStatusItemBlock;

import resource.DrawableNames;
import resource.LocalStrings;

import shared.CCLocalizationManager;
import shared.CCResourceManager;

public abstract class CCStatusViewImplementation
{
    /**
     * Last cancel title text
     */
    protected String lastCancelTitle;

    /**
     * Last snackbar title text
     */
    protected String lastSnackBarTitle;

    /**
     * Last subtitle text
     */
    protected String lastSubtitle;

    /**
     * Last title text
     */
    protected String lastTitle;

    /**
     * Last date it was shown
     */
    protected double lastStartTime;

    /**
     * The default cancel button title, "Undo"
     */
    protected final String DEFAULT_CANCEL_TITLE = CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Undo));

    // MARK: - State
    public void resetLastCancelText()
    {
        // With lastCancelTitle null, the next shouldUpdateSnackBar call returns true whatever else
        // is passed.
        lastCancelTitle = null;
    }

    /**
     * Returns false only when all three match: title equals lastCancelTitle, cancelTitle equals
     * lastSnackBarTitle, and startTime equals lastStartTime exactly. With stored values ("A", "B",
     * 5.0), the call ("A", "B", 5.0) gives false and ("A", "B", 5.5) gives true; a null stored
     * value always gives true.
     */
    protected boolean shouldUpdateSnackBar(String title, String cancelTitle, double startTime)
    {
        if(lastCancelTitle != null)
        {
            if(lastCancelTitle.equals(title))
            {
                if(lastSnackBarTitle != null)
                {
                    if(lastSnackBarTitle.equals(cancelTitle))
                    {
                        if(startTime == lastStartTime)
                        {
                            return false;
                        }
                    }
                }
            }
        }

        return true;
    }

    public void hide()
    {
        throw new RuntimeException("Stub!!");
    }

    // MARK: - Show
    public void show(String title, String subtitle, CCStatusItemBlock callback, double timeout)
    {
        // Passes 0 for the second timeout.
        show(title, subtitle, callback, timeout, 0);
    }

    public void show(String title, boolean success)
    {
        throw new RuntimeException("Stub!!");
    }

    public void show(String title, double timeout)
    {
        throw new RuntimeException("Stub!!");
    }

    public void show(String title, DrawableNames drawableNames)
    {
        throw new RuntimeException("Stub!!");
    }

    public void show(String title, String subtitle, CCStatusItemBlock callback, double timeout, double timeout2)
    {
        throw new RuntimeException("Stub!!");
    }

    public void show(String title, String subtitle, CCStatusItemBlock callback, CCStatusItemBlock cancelBlock)
    {
        throw new RuntimeException("Stub!!");
    }

    public void show(String title, CCStatusItemBlock cancelBlock)
    {
        throw new RuntimeException("Stub!!");
    }

    public void showPermission(String title, double timeout, CompletionBlock callback)
    {
        throw new RuntimeException("Stub!!");
    }

    public void updateTitle(String title)
    {
        throw new RuntimeException("Stub!!");
    }
}
