/*
 * Pairs a high-priority and a low-priority text, and defines equality over the two joined
 * together.
 */
package io.dallelin.android.objects;

public class CCPGPKeyInfo {
    public String highPriorityText;
    public String lowPriorityText;

    public CCPGPKeyInfo(String highPriorityText, String lowPriorityText)
    {
        this.highPriorityText = highPriorityText;
        this.lowPriorityText = lowPriorityText;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof CCPGPKeyInfo)
        {
            String self = this.highPriorityText+this.lowPriorityText;
            CCPGPKeyInfo compared = (CCPGPKeyInfo) obj;
            String total = compared.highPriorityText+compared.lowPriorityText;

            return self.equals(total);
        }
        return false;
    }
}
