/*
 * Describes one pending change to stored PGP keys. addPGPKey carries a key to store with
 * needsDelete false, while deletePGPKeyID carries only the id to remove with needsDelete true.
 */
package core.managers.realm.objects;

public class CCRealmPGPOp
{
    public CCRealmPGPKey key;
    public String keyIDToDelete;
    public boolean needsDelete;

    static public CCRealmPGPOp addPGPKey(CCRealmPGPKey pgpKey)
    {
        CCRealmPGPOp pgpOp = new CCRealmPGPOp();
        pgpOp.key = pgpKey;
        pgpOp.needsDelete = false;

        return pgpOp;
    }

    static public CCRealmPGPOp deletePGPKeyID(String keyID)
    {
        CCRealmPGPOp pgpOp = new CCRealmPGPOp();
        pgpOp.keyIDToDelete = keyID;
        pgpOp.needsDelete = true;

        return pgpOp;
    }
}
