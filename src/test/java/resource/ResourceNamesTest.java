/*
 * Walks every LocalStrings and DrawableNames constant through CCResourceManager and fails on the
 * first whose lookup gives id 0, an empty text or no drawable, naming that constant in the failure
 * message.
 */
package resource;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import core.shared.CCResourceManagerAndroid;

import objects.CCDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shared.CCLocalizationManager;
import shared.CCResourceManager;

/**
 * The code turns LocalStrings and DrawableNames constants into resources by name; a constant
 * without a resource of that name would resolve to id 0.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceNamesTest {
    @Test
    public void everyLocalStringResolvesToAText() {
        for (LocalStrings key : LocalStrings.values()) {
            Object id = CCResourceManager.kResources().getIdForSTR(key);
            // The 0 is boxed to an Integer, so this catches a zero id returned as an Integer.
            assertNotEquals(key.name(), 0, id);
            assertFalse(key.name(), CCLocalizationManager.STR(id).isEmpty());
        }
    }

    @Test
    public void everyDrawableNameResolvesToADrawable() {
        for (DrawableNames key : DrawableNames.values()) {
            CCDrawable drawable = CCResourceManager.kResources().getDrawable(key);
            // Checked before the lookup below, so a missing name fails here with the constant's
            // name.
            assertNotEquals(key.name(), 0, drawable.id);
            assertNotNull(key.name(), CCResourceManagerAndroid.getDrawableForID(drawable.id));
        }
    }
}
