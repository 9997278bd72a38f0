package classes;

/**
 * Position of a row in a sectioned table: the row within its section, and the section.
 */
public class IndexPath {
    public int row;
    public int section;

    /**
     * The row comes first and the section second.
     */
    public IndexPath(int row, int section) {
        this.row = row;
        this.section = section;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IndexPath)) {
            return false;
        }
        IndexPath other = (IndexPath) o;
        return row == other.row && section == other.section;
    }

    @Override
    public int hashCode() {
        return 31 * section + row;
    }

    @Override
    public String toString() {
        return "[" + section + ", " + row + "]";
    }
}
