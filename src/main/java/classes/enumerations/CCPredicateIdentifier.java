/*
 * Ten distinct int constants numbered 0 to 9 without gaps, the first five grouped as standard and
 * the last five as Gmail. Because they are plain ints, they get no compile-time type checking.
 */
package classes.enumerations;

/*
 * Class that defines the mailbox filter
 */

public class CCPredicateIdentifier {

    // standard filters
    public static final int kUnreadPredicate = 0;
    public static final int kUnansweredPredicate = 1;
    public static final int kStarredPredicate = 2;
    public static final int kAttachmentsPredicate = 3;
    public static final int kContactPredicate = 4;

    // Gmail filters
    public static final int kGmailPredicatePersonal = 5;
    public static final int kGmailPredicateSocial = 6;
    public static final int kGmailPredicatePromotions = 7;
    public static final int kGmailPredicateUpdates = 8;
    public static final int kGmailPredicateForums = 9;
}
