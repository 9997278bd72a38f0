/*
 * Pairs each custom flag bit with a javax.mail system flag constant.
 */
package objects.enumerations;

import javax.mail.Flags;

public class CCCustomFlag {

    /**
     * The int values are distinct powers of two, so several can be OR-ed into one mask; for
     * example 2 | 4 gives 6, holding both indexed-semantic bits.
     */
    public final static int kCustomFlagNone = 1;
    public final static Flags.Flag CustomFlagNone = Flags.Flag.ANSWERED;
    public final static int kCustomFlagIndexedSemanticSubject = 2;
    public final static Flags.Flag CustomFlagIndexedSemanticSubject = Flags.Flag.DELETED;
    public final static int kCustomFlagIndexedSemanticBody = 4;
    public final static Flags.Flag CustomFlagIndexedSemanticBody = Flags.Flag.DRAFT;
    public final static int kCustomFlagIndexedVadeSecure = 8;
    public final static Flags.Flag CustomFlagIndexedVadeSecure = Flags.Flag.FLAGGED;

}
