/*
 * Builds up relevance scores per lowercased mailbox and collects every CCContact seen for that
 * mailbox. topContacts sorts the scored mailboxes and looks each one up in the contact manager.
 * debug logs the same order.
 */
package classes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import managers.CanaryCoreContactManager;

import objects.CCContact;
import objects.CCNullSafety;

import shared.CCLog;

public class CCContactSearchResult {
    /**
     * Both maps are keyed by the lowercased mailbox, so mailboxes that differ only in case share
     * one entry.
     */
    ConcurrentHashMap<String, ContactScoreObject> scoreMap = new ConcurrentHashMap<>();
    ConcurrentHashMap<String, Set<CCContact>> contactMap = new ConcurrentHashMap<>();

    public void debug() {
        ArrayList<ContactScoreObject> topScores = new ArrayList<>(scoreMap.values());
        // Double.compare sorts in ascending order, so the lowest score is logged first.
        Collections.sort(topScores, (o1, o2) -> Double.compare(o1.score, o2.score));

        new ArrayList<>();
        for (ContactScoreObject score : topScores) {
            CCLog.d("ContactScore", score.mailbox + " " + score.score);
        }
    }

    /**
     * A new entry starts at score and then gets incrementScore with the same score. A later record
     * for the same mailbox only gets incrementScore.
     */
    public void recordContact(CCContact contact, double score) {
        if (contact == null || contact.mailbox() == null) {
            return;
        }

        // The lock makes each check-then-put atomic against other recordContact calls, which the
        // concurrent maps alone would not.
        synchronized (this) {
            String key = contact.mailbox().toLowerCase();

            if (scoreMap.get(key) == null) {
                ContactScoreObject obj = new ContactScoreObject();
                obj.mailbox = key;
                obj.score = score;
                scoreMap.put(key, obj);
            }

            scoreMap.get(key).incrementScore(score);

            if (contactMap.get(key) == null) {
                contactMap.put(key, new HashSet<>());
            }

            contactMap.get(key).add(contact);
        }
    }

    /**
     * Results are in ascending score order and are looked up by mailbox through the contact
     * manager, not taken from contactMap.
     */
    public ArrayList<CCContact> topContacts() {
        ArrayList<ContactScoreObject> topScores = new ArrayList<>(scoreMap.values());
        Collections.sort(topScores, (o1, o2) -> Double.compare(o1.score, o2.score));

        ArrayList<CCContact> contacts = new ArrayList<>();
        for (ContactScoreObject score : topScores) {
            CCNullSafety.putList(contacts, CanaryCoreContactManager.kContacts().contactForMailbox(score.mailbox));
        }

        return contacts;
    }
}
