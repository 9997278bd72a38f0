package classes;

/**
 * Running score of one mailbox in a contact search.
 */
public class ContactScoreObject {
    public String mailbox;
    public double score;

    public void incrementScore(double score) {
        this.score += score;
    }
}
