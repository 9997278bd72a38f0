/*
 * Plain holder pairing a modseq and an action name with a probability map, all in public fields.
 */
package Importance.objects;

import java.util.HashMap;

public class CCImportanceResult {

    public int modseq;
    public String action;
    public HashMap probs;

    public CCImportanceResult(int modseq, String action, HashMap probs) {
        this.modseq = modseq;
        this.action = action;
        this.probs = probs;
    }
}
