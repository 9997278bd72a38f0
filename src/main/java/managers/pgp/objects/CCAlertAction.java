/*
 * Pairs a display name with a CCAlertCallbackBlock in public mutable fields; actionWithTitle is a
 * static factory that only calls the constructor.
 */
package managers.pgp.objects;

import managers.pgp.blocks.CCAlertCallbackBlock;

public class CCAlertAction {

    public String         name;
    public CCAlertCallbackBlock block;

    public CCAlertAction(String _name, CCAlertCallbackBlock _block) {
        name = _name;
        block = _block;
    }

    public static CCAlertAction actionWithTitle(String _name, CCAlertCallbackBlock _block) {
        return new CCAlertAction(_name, _block);
    }

}
