/*
 * Supplies avatar image bytes for contacts and mailboxes. A lookup first checks the shared image
 * cache under the mailbox's "_Images" key. On a miss it starts a background fetch, but only when
 * the stored status for the lowercased mailbox is below 5 and no task exists for it yet. The fetch
 * callback fills the cache, records status 5 and posts a notification when bytes arrived. Contacts
 * with no mailbox image fall back to initials images, held in a static LRU map keyed by contact id
 * and edge. Memory events shrink that map and the status database's cache.
 */
package shared.impls;

import classes.CCDrawableHelper;

import databases.KeyValueDB;

import java.util.concurrent.ConcurrentHashMap;

import managers.CanaryCoreNotificationService;
import managers.images.CCImageCache;
import managers.images.CCImageTask;

import objects.CCContact;
import objects.CCLruCache;
import objects.CCNullSafety;
import objects.enumerations.LoginType;

public abstract class CCImageManagerImplementation
{
    /**
     * Static, so it is shared by all instances and replaced whenever any instance runs
     * initialize().
     */
    static protected CCLruCache<String, byte[]> initialsMap;
    static protected ConcurrentHashMap initialsColorMap;
    private KeyValueDB db;
    private ConcurrentHashMap <String, CCImageTask> tasks;

    public CCImageManagerImplementation()
    {
        this.tasks = new ConcurrentHashMap <>();
        this.initialize();

        // Registers freeCache(percentage) for memory events, so the initials map and the status
        // database cache shrink under pressure.
        CCMemoryManagerImplementation.subscribeToMemoryEvent(this::freeCache);
    }

    private void initialize() {
        // Built with 10 * 1024 * 1024 = 10,485,760 as its size argument.
        initialsMap = new ImageCache(10 * 1024 * 1024);
        this.db = KeyValueDB.dbWithName("ImageStatusDB");
    }

    public String DOMAIN_KEY(Object mailbox) {
        return mailbox + "_Domain";
    }

    public String IMAGES_KEY(Object mailbox) {
        return mailbox + "_Images";
    }

    public String SESSIM_KEY(Object mailbox) {
        return mailbox + "_SessIm";
    }

    public String STATUS_KEY(Object mailbox) {
        return mailbox + "_Status";
    }

    /**
     * Applied to fetched bytes before they enter the shared image cache; here it returns them
     * unchanged.
     */
    protected byte[] bytesForCache(byte[] data)
    {
        return data;
    }

    /**
     * Erases the status database and swaps in a new, empty initials map; the tasks map is left as
     * it is.
     */
    public void cleanup()
    {
        this.db.wipe();
        this.initialize();
    }
    
    /**
     * Synchronized so that two threads cannot both find no task for a mailbox and start duplicate
     * fetches. The task is stored before it runs, and this method never removes it.
     */
    synchronized public void fetchImageForMailbox(String mailbox) {
        if (mailbox == null)
            return;
        mailbox = mailbox.toLowerCase();
        String key = mailbox;
        if (!this.tasks.containsKey(key)) {
            // Hands the task the stored status, or 0 when none has been saved.
            CCImageTask task = new CCImageTask(mailbox, CCNullSafety.ifNullThenDefault((Integer) this.db.getObject(this.STATUS_KEY(mailbox)), 0));
            this.tasks.put(key, task);
            final String finalMailbox = mailbox;
            task.runWithCompletion((error, data) -> {
                    if (data != null) {
                        CCImageCache.getCache().put(IMAGES_KEY(finalMailbox), bytesForCache(data));
                    }
                    // Status 5 is stored whether or not bytes came back, and imageForMailbox()
                    // starts fetches only below 5, so a fetch that returned nothing is not
                    // restarted from there.
                    db.setObject(STATUS_KEY(finalMailbox), 5);
                    if (data != null)
                        CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.avatarDownloaded, finalMailbox);
            });
        }
    }

    public void freeCache(double percentage)
    {
        // percentage is the share to free. 1 empties the map, while 0.25 on a map of size 200
        // trims it to 200 - 50 = 150.
        if(percentage == 1) {
            initialsMap.evictAll();
        } else {
            double size = initialsMap.size();
            int trimSize = (int)(size - size * percentage);
            initialsMap.trimToSize(trimSize);
        }
        this.db.freeCache(percentage);
    }

    public Object getImageIDForProvider(LoginType type) {
        throw new RuntimeException("Stub!!");
    }

    public String getImagePathForMailbox(String mailbox) {
        throw new RuntimeException("Stub!!");
    }

    /**
     * For example, cid 7 and edge 100.0 give "7_100.0", since the double is printed with its
     * fraction.
     */
    public String getKey(int cid, double edge) {
        return cid + "_" + edge;
    }

    public byte[] imageForContact(CCContact contact) {
        return this.imageForContact(contact, this.preferredEdge());
    }

    /**
     * Prefers the mailbox image and otherwise falls back to initialsForContact(); a miss in
     * imageForMailbox() also starts the avatar fetch.
     */
    public byte[] imageForContact(CCContact contact, double len)
    {
        if(contact == null)
            return null;

            byte[] image = this.imageForMailbox(contact.mailbox());
            if(image != null)
                return image;

            return this.initialsForContact(contact, len);
    }

    public byte[] imageForMailbox(String mailbox)
    {
        if(mailbox == null)
            return null;

        mailbox = mailbox.toLowerCase();
        mailbox.equals("addcontact@mailapp.example");
        //Load from the cache
        byte[] imageData = CCImageCache.getCache().get(this.IMAGES_KEY(mailbox));
        if(imageData != null)
        {
            return imageData;
        }

        // A status below 5 starts a fetch, yet this call still returns null; callers learn of the
        // result through the avatar notification.
        int status = CCNullSafety.ifNullThenDefault((Integer)this.db.getObject(this.STATUS_KEY(mailbox)), 0);
        if(status < 5)
            this.fetchImageForMailbox(mailbox);

        return null;
    }

    synchronized public byte[] imageForText(CCContact contact)
    {
        return this.initialsForText(contact, preferredEdge());
    }

    synchronized public byte[] initialsForContact(CCContact contact, final double edge) {
        throw new RuntimeException("Stub!!");
    }

    /**
     * Reads only the LRU map, using the same cid_edge key as getKey(), and returns null on a miss
     * without generating anything.
     */
    synchronized public byte[] initialsForContactFromCache(CCContact contact, final double edge) {
        String key = getKey(contact.cid, edge);
        return initialsMap.get(key);
    }

    synchronized public byte[] initialsForText(CCContact contact, final double len) {
        throw new RuntimeException("Stub!!");
    }

    /**
     * Default edge of 100, used by imageForContact(contact) and imageForText().
     */
    protected int preferredEdge()
    {
        return 100;
    }

    /**
     * Rounds whichever bytes imageForContact() returns, and gives null when it found none.
     */
    public byte[] roundedImageForContact(CCContact contact)
    {
        byte[] image = this.imageForContact(contact);
        if(image != null)
        {
            return CCDrawableHelper.roundedImage(image);
        }

        return null;
    }

}
