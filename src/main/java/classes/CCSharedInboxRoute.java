package classes;

/**
 * One page of a shared inbox: its path in the shared inbox web app, its title and icon name, and
 * the inbox it belongs to.
 */
public class CCSharedInboxRoute {
    private final String path;
    private final String name;
    private final String image;
    private final CCSharedInbox parentInbox;

    public CCSharedInboxRoute(String path, String name, String image, CCSharedInbox parentInbox) {
        this.path = path;
        this.name = name;
        this.image = image;
        this.parentInbox = parentInbox;
    }

    public String name() {
        return this.name;
    }

    public CCSharedInbox parentInbox() {
        return this.parentInbox;
    }
}
