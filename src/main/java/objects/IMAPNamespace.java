/*
 * Immutable value holding one IMAP namespace entry: a mailbox name prefix, the hierarchy delimiter
 * used under it, and its NamespaceType. The constructor takes prefix before delimiter, which
 * differs from the field order, and toString prints all three for logging.
 */
package objects;

import objects.enumerations.NamespaceType;

public class IMAPNamespace {
    private final String delimiter;
    private final String prefix;
    private final NamespaceType type;

    public IMAPNamespace(String prefix, String delimiter, NamespaceType type) {
        this.prefix = prefix;
        this.delimiter = delimiter;
        this.type = type;
    }

    public String getDelimiter() {
        return delimiter;
    }

    public String getPrefix() {
        return prefix;
    }

    public NamespaceType getType() {
        return type;
    }

    @Override
    public String toString() {
        return "IMAPNamespace{" +
                "prefix='" + prefix + '\'' +
                ", delimiter='" + delimiter + '\'' +
                ", type=" + type +
                '}';
    }
}
