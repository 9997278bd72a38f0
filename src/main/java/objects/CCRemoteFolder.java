/*
 * Immutable description of a remote folder by id, display name, path, unique path and type, with a
 * flag that marks graph-backed folders.
 */
package objects;

public class CCRemoteFolder {
    public final boolean isGraph;
    public final String id;
    public final String name;
    public final String path;
    public final String type;
    public final String uniquePath;

    /**
     * Defaults isGraph to false.
     */
    public CCRemoteFolder(String id, String name, String path, String uniquePath, String type) {
        this(id, name, path, uniquePath, type, false);
    }

    public CCRemoteFolder(String id, String name, String path, String uniquePath, String type, boolean isGraph) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.uniquePath = uniquePath;
        this.type = type;
        this.isGraph = isGraph;
    }

    @Override
    public String toString() {
        return "[CCRemoteFolder] " + this.path + " (" + this.type + (this.isGraph ? ", Graph" : "") + ")";
    }
}
