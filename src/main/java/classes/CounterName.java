package classes;

/**
 * Names of the persistent counters that hand out ids: threads, messages, events, contacts and
 * attachments.
 */
public enum CounterName {
    tids,
    mids,
    eids,
    cids,
    aids
}
