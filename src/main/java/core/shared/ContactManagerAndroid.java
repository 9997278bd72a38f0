/*
 * Loads the device address book into the shared contact manager state and reads contact photos and
 * per-mailbox statistics. loadContactsWithCompletion runs on a lazily created serial executor. It
 * checks or requests READ_CONTACTS, pages through every email row, and registers each address,
 * lowercased display name and row id. It then calls fetchGroups, which resolves group members
 * through the contact-id-to-addresses map `store` that the paging loop filled.
 * fetchImageForMailbox and the two rate methods are independent reads: the first queries the
 * provider on each call, and the rate methods read mailbox counters held by the base class.
 */
package core.shared;

import android.Manifest;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import async.SerialExecutor;

import core.managers.CanaryCoreContextManager;
import core.managers.CanaryCorePermissionsManager;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import javax.mail.internet.InternetAddress;

import managers.CanaryCoreImageManager;
import managers.blocks.CompletionBlock;

import objects.CCContact;
import objects.CCContactGroup;
import objects.CCMailboxCount;
import objects.CCNullSafety;

import shared.CCLog;
import shared.impls.CanaryCoreContactManagerImplementation;

public class ContactManagerAndroid extends CanaryCoreContactManagerImplementation
{
    /**
     * Created on first use by executor(); every contact load is queued on this one serial queue,
     * so loads do not run side by side.
     */
    private SerialExecutor mQueue;

    /**
     * Synchronized so that two threads calling at once cannot each create their own queue and lose
     * the serial ordering.
     */
    private synchronized SerialExecutor executor()
    {
        if (mQueue == null) mQueue = new SerialExecutor("canary.contact.fetch");
        return mQueue;
    }

    /**
     * Mean reply time is the summed replyTime divided by numReply; for example, 600 over 3 replies
     * gives 200. An unknown mailbox or one with zero replies returns 0 instead of dividing by
     * zero.
     */
    public double averageReplyTimeForMailbox(String mailbox)
    {
        CCMailboxCount mailboxCount = getMailboxCount(mailbox);
        if (mailboxCount == null) return 0;
        if (mailboxCount.numReply == 0) return 0;
        return (double) mailboxCount.replyTime / (double) mailboxCount.numReply;
    }

    @Override
    public boolean canLoadContact()
    {
        // On MIUI devices an extra usage permission is required on top of the standard one; on
        // other devices miuiRead stays true and only READ_CONTACTS decides.
        boolean isMIUI = CanaryCorePermissionsManager.kPermissions().isMIUI();
        boolean miuiRead = true;
        if (isMIUI) miuiRead = CanaryCorePermissionsManager.kPermissions().checkUsagePermissionForReadContact();
        return (ActivityCompat.checkSelfPermission(CanaryCoreContextManager.kApplicationContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) && miuiRead;
    }

    @Override
    public byte[] fetchImageForMailbox(String mailbox)
    {
        // Both permission checks come before any provider query; if either fails the method
        // returns null without touching the contacts database.
        if(ContextCompat.checkSelfPermission(CanaryCoreContextManager.kApplicationContext(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        boolean isMIUI = CanaryCorePermissionsManager.kPermissions().isMIUI();
        if(isMIUI && !CanaryCorePermissionsManager.kPermissions().checkUsagePermissionForReadContact()){
            return null;
        }

        ContentResolver contentResolver = CanaryCoreContextManager.kApplicationContext().getContentResolver();
        String[] projection = {
                ContactsContract.CommonDataKinds.Photo.PHOTO_URI,
                ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Email.DATA1,
        };
        // Define the SQL statement to get the email data
        String selection = ContactsContract.CommonDataKinds.Email.DATA1 + " = ?";
        // Define the arguments for the email query
        String[] selectionArgs = {mailbox};

        try
        {
            // Query the database to get the email data
            Cursor cursorEmail = contentResolver.query(
                    ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs,
                    null
            );

            // Rows are tried in order, and the first one that yields a non-empty photo wins. The
            // cursor is closed before that early return and again after the loop when nothing
            // matched.
            if (cursorEmail != null)
            {
                while (cursorEmail.moveToNext())
                {
                    // Any failure on one row (no photo column, stream not found, decode error) is
                    // swallowed so the loop moves on to the next row for the same address.
                    try
                    {
                        // Get the photo URI from the cursor
                        String photoUriStr = cursorEmail.getString(cursorEmail.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO_URI));
                        if (photoUriStr != null) {
                            // Convert the photo URI string to a Uri object
                            Uri photoUri = Uri.parse(photoUriStr);

                            // The photo stream is opened twice: once here to read only its
                            // dimensions, and again below to decode it at the chosen sample size.
                            int scale = shouldResizeBitmap(photoUri);

                            // Load the photo bitmap from the photo URI
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inSampleSize = scale;
                            Bitmap photoBitmap = BitmapFactory.decodeStream(CanaryCoreContextManager.kApplicationContext().getContentResolver().openInputStream(photoUri), null, options);

                            // Convert the photo bitmap to a byte array
                            byte[] photoData = CCImageManagerAndroid.bytesFromBitmap(photoBitmap);

                            // An empty byte array counts as no photo, so the search continues with
                            // later rows.
                            if(photoData.length > 0)
                            {
                                cursorEmail.close();
                                return photoData;
                            }
                        }
                    }
                    catch (Exception e) {
                    }
                }
                cursorEmail.close();
            }
        } catch (Exception e) {
            // Return null if an error occurs
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Reads the image bounds into metaOptions, then passes them with the avatar size to
     * calculateInSampleSize and returns that factor. If the stream cannot be opened it falls back
     * to 1, which decodes at full size.
     */
    private int shouldResizeBitmap(Uri imageUri)
    {
        try
        {
            BitmapFactory.Options metaOptions = new BitmapFactory.Options();
            ((CCImageManagerAndroid) CanaryCoreImageManager.kImages()).getBitmapInfo(CanaryCoreContextManager.kApplicationContext().getContentResolver().openInputStream(imageUri), metaOptions);
            return CCImageManagerAndroid.calculateInSampleSize(metaOptions, ((CCImageManagerAndroid) CanaryCoreImageManager.kImages()).getAvatarSize());
        }
        catch (FileNotFoundException e) {}
        return 1;
    }

    // ContactId, MailboxList
    ConcurrentHashMap<String, ArrayList<String>> store;

    @Override
    public void loadContactsWithCompletion(CompletionBlock block)
    {
        // The work runs asynchronously on the serial queue. While a load is in progress, or after
        // one has finished, the call returns without doing anything and the given block is not
        // called.
        executor().executeAsync(() ->
        {
            if (loadingContacts || loadedContacts) return;

            loadingContacts = true;

            // A fresh map is built on each load. fetchGroupMembers reads it, so it has to be
            // complete before fetchGroups runs.
            store = new ConcurrentHashMap<>();

            // The same callback serves both paths: it is called directly when permission is
            // already held, or handed to the permission request. Work happens, and the block is
            // called, only when granted is true.
            CompletionBlock blk = (granted) ->
            {
                if (granted)
                {
                    // Get the ContentResolver object to access the Android contacts database
                    ContentResolver contentResolver = CanaryCoreContextManager.kApplicationContext().getContentResolver();
                    Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

                    if (cursor != null)
                    {
                        // The page count comes from the Contacts table, while the pages are read
                        // from the Email table 100 rows at a time. For example, a count of 250
                        // gives offsets 0, 100 and 200, which is three queries.
                        final int count = cursor.getCount();
                        int offset = 0;
                        int size = 100;

                        ArrayList<String> contactIds = new ArrayList<>();

                        while (offset < count)
                        {
                            // Sort order with paging for the email data
                            String sortOrder = "CASE WHEN display_name NOT LIKE '%@%' THEN 1 ELSE 2 END, display_name, data1 COLLATE NOCASE LIMIT " + size + " OFFSET " + offset;
                            String[] projection = new String[]{ContactsContract.CommonDataKinds.Email._ID,
                                    ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
                                    ContactsContract.CommonDataKinds.Email.DATA,
                                    ContactsContract.CommonDataKinds.Email.CONTACT_ID};

                            // The selection skips rows whose address is an empty string; null
                            // addresses are handled by the else branch below.
                            Cursor emailLookup = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, projection, ContactsContract.CommonDataKinds.Email.DATA + " <> ''", null, sortOrder);

                            if (emailLookup.moveToFirst())
                            {
                                do
                                {
                                    // Indices follow the projection order: 0 row id, 1 display
                                    // name, 2 address, 3 contact id.
                                    String id = emailLookup.getString(0);
                                    String disp = emailLookup.getString(1);
                                    String mai = emailLookup.getString(2);
                                    String cid = emailLookup.getString(3);

                                    if (mai != null)
                                    {
                                        try
                                        {
                                            // The display name becomes the personal part of the
                                            // address. An encoding failure skips only the
                                            // registration; the maps below are still filled for
                                            // this row.
                                            InternetAddress adr = new InternetAddress(mai, disp);
                                            registerAddress(adr, true);
                                        }
                                        catch (UnsupportedEncodingException e)
                                        {
                                            e.printStackTrace();
                                        }

                                        // A contact with several addresses collects all of them
                                        // under its contact id, in original case, for group
                                        // resolution later.
                                        store.computeIfAbsent(cid, k -> new ArrayList<>()).add(mai);

                                        contactIds.add(mai);

                                        // The local mailbox set, preferred names and identifiers
                                        // are keyed by the lowercased address, so lookups
                                        // elsewhere must lowercase too.
                                        String lower = mai.toLowerCase();

                                        getLocalMailboxes().add(lower);

                                        CCNullSafety.putMap(getPreferredDisplayNames(), lower, disp);
                                        CCNullSafety.putMap(getContactIdentifiers(), lower, id);
                                    }
                                    else
                                    {
                                        CCLog.d("[CONTACT]", "No email for: " + id);
                                    }
                                }
                                while (emailLookup.moveToNext());
                            }
                            emailLookup.close();
                            offset += size;
                        }

                        // Runs only after every page is read, because group members are resolved
                        // through the now complete store.
                        fetchGroups();

                        // The caller's block runs before loadingContacts is cleared and before the
                        // loaded flag is set.
                        if (block != null) block.call(granted);

                        loadingContacts = false;
                        setLoadedContacts(true);
                    }
                }
            };

            if (canLoadContact())
            {
                blk.call(true);
            }
            else
            {
                CanaryCorePermissionsManager.kPermissions().requestPermission(Manifest.permission.READ_CONTACTS, blk);
            }
        });
    }

    /**
     * Builds one group per provider group row. Groups that have no resolvable members or a null
     * title are skipped. Two groups with the same title both go into the list, but the by-name map
     * keeps only the later one.
     */
    private void fetchGroups()
    {
        // Get the ContentResolver object to access the Android contacts database
        ContentResolver contentResolver = CanaryCoreContextManager.kApplicationContext().getContentResolver();
        String[] projection = new String[] {
                ContactsContract.Groups._ID,
                ContactsContract.Groups.TITLE
        };

        Cursor cursor = contentResolver.query(ContactsContract.Groups.CONTENT_URI, projection, null, null, null);

        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                String groupId = cursor.getString(cursor.getColumnIndex( ContactsContract.Groups._ID));
                String title = cursor.getString(cursor.getColumnIndex(ContactsContract.Groups.TITLE));
                ArrayList<CCContact> contacts = fetchGroupMembers(groupId);
                if(contacts.isEmpty() || title == null) continue; // ignore this group
                CCContactGroup group = CCContactGroup.groupWithContacts(contacts);
                group.setDisplayName(title);
                getContactsGroups().add(group);
                getContactsGroupsByName().put(title, group);
            }
            cursor.close();
        }
    }

    /**
     * Finds the contact ids that belong to groupId through its group-membership data rows. Each id
     * is mapped to its addresses through store, and each address is turned into a contact. Ids not
     * in store, such as contacts without email, add nothing.
     */
    private ArrayList fetchGroupMembers(String groupId) {
        // Get the ContentResolver object to access the Android contacts database
        String selection = ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + "=" + groupId + " AND " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "'";
        String[] projection = new String[] {
                ContactsContract.Data.CONTACT_ID,
        };
        Cursor c = CanaryCoreContextManager.kApplicationContext().getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, selection, null, null);
        ArrayList<CCContact> contacts = new ArrayList<>();
        while (c.moveToNext())
        {
            String contactId = c.getString(c.getColumnIndex(ContactsContract.Data.CONTACT_ID));
            if(contactId == null) continue;
            ArrayList<String> mailboxes = store.get(contactId);
            if(mailboxes == null || mailboxes.isEmpty()) continue;
            // Iterates over a copy, so the loop never walks the shared list in store itself.
            for(String mailbox: new ArrayList<>(mailboxes))
            {
                CCContact contact = contactForMailbox(mailbox);
                if(contact != null) contacts.add(contact);
            }
        }
        c.close();
        return contacts;
    }

    /**
     * Open rate is numOpened over numReceived as a fraction; for example, 3 opened of 12 received
     * gives 0.25. An unknown mailbox or zero received returns 0.
     */
    public double openRateForMailbox(String mailbox)
    {
        CCMailboxCount mailboxCount = getMailboxCount(mailbox);
        if (mailboxCount == null) return 0;
        if (mailboxCount.numReceived == 0) return 0;
        return (double) mailboxCount.numOpened / (double) mailboxCount.numReceived;
    }
}
