/*
 * A plain data holder for a Copilot adjustment request: locale, type, length and tone.
 */
package objects;

import managers.enums.CCCopilotLength;
import managers.enums.CCCopilotTone;

public class CCCopilotAdjustOperation  {
    public String selectedLocale;
    public int type;
    public CCCopilotLength copilotLength;
    public CCCopilotTone copilotTone;
}
