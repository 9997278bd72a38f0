/*
 * Plain pairing of an action name with a mail header.
 */
package Importance.objects;

import objects.CCHeader;

public class CCImportanceUpdate {

    public String action;
    public CCHeader header;
}
