/*
 * Holds an email signature (name, html body and default addresses) that syncs as a document and
 * also acts as a cloud snippet. documentDict() stores serializedDict() as a JSON string under
 * "data" and keys the document by uuid. syncedNew and syncedUpdated reverse this: they parse
 * "data" back into a map, rebuild the signature through the dictionary constructor and save it
 * through the signature manager. The dictionary constructor also fills in defaults, so a signature
 * with no name or email list still has usable values.
 */
package objects;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

import managers.CanaryCoreUtilitiesManager;
import managers.blocks.CCFirestoreSyncable;
import managers.cloudKit.CloudSnippet;
import managers.cloudKit.CloudSnippetType;
import managers.signatures.CanaryCoreSignatureManager;

import org.jsoup.Jsoup;

public class CCSignature extends CCFirestoreSyncable implements CloudSnippet
{
    /**
     * uuid and html start from the values CloudSnippet declares until a dictionary or a setter
     * replaces them.
     */
    public String uuid = CloudSnippet.uuid;
    public String html = CloudSnippet.html;

    private String name;
    private HashSet<String> emails;

    /// MARK: - Initializers

    public CCSignature()
    {

    }

    public CCSignature(ConcurrentHashMap<String,Object> dict)
    {
        if (dict == null)
        {
            return;
        }

        uuid = (String)dict.get("uuid");
        html = (String)dict.get("html");
        // A missing name, or a name equal to the uuid, becomes "(No Title)".
        name = (dict.containsKey("name")) ? (String)dict.get("name") : "(No Title)";

        if (CCNullSafety.nullSafeEquals(name,uuid))
        {
            name = "(No Title)";
        }

        // Uses the stored email list when present; if there is none and the name is itself a valid
        // address, that address becomes the only default; otherwise the set is empty.
        emails = (dict.containsKey("emails")) ? new HashSet<>((ArrayList<String>)dict.get("emails")) : (CanaryCoreUtilitiesManager.kUtils().isEmailValid(name)) ? CCNullSafety.newSet(name) : CCNullSafety.newSet();
    }

    /// MARK: - CCFirestoreSyncable

    public static ArrayList<CCSignature> allItems()
    {
        return CanaryCoreSignatureManager.kSignatures().allSignatures();
    }

    public static String documentCollection()
    {
        return "signatures";
    }

    public static String documentKey()
    {
        return "uuid";
    }

    public static void syncedDeleted(String itemID)
    {
        // Looks the signature up by its uuid key and passes the result straight to
        // deleteSignature.
        CCSignature signature = CanaryCoreSignatureManager.kSignatures().signatureForKey(itemID);
        CanaryCoreSignatureManager.kSignatures().deleteSignature(signature);
    }

    public static void syncedNew(ConcurrentHashMap item)
    {
        if (item == null)
        {
            return;
        }

        /// Info dict
        ConcurrentHashMap<String,Object> infoDict;

        // A missing "data" entry becomes the text "null", which Gson reads as null, so the
        // constructor returns at once and the signature keeps its default fields.
        StringBuilder jsonBuilder = new StringBuilder(String.valueOf(item.get("data")));
        Gson gson = new Gson();
        // Gson turns the stored JSON array of emails into a list, which the constructor then
        // copies into a set.
        infoDict = gson.fromJson(jsonBuilder.toString(),
                ConcurrentHashMap.class);

        /// Load info dict
        CCSignature signature = new CCSignature(infoDict);

        /// Save the signature
        CanaryCoreSignatureManager.kSignatures().saveSignature(signature);
    }

    public static void syncedUpdated(ConcurrentHashMap item)
    {
        if (item == null)
        {
            return;
        }

        /// Info dict
        ConcurrentHashMap<String,Object> infoDict;

        // Same parsing as syncedNew; an update rebuilds the whole signature and saves it over the
        // old one instead of merging fields.
        StringBuilder jsonBuilder = new StringBuilder(String.valueOf(item.get("data")));
        Gson gson = new Gson();
        infoDict = gson.fromJson(jsonBuilder.toString(),
                ConcurrentHashMap.class);

        /// Load info dict
        CCSignature signature = new CCSignature(infoDict);

        /// Save the signature
        CanaryCoreSignatureManager.kSignatures().saveSignature(signature);
    }

    public CCSignature copy()
    {
        // The copy gets new name, email and html values, but its uuid stays the field default, not
        // this signature's.
        CCSignature signature = new CCSignature();
        signature.setName(""+name);
        signature.setEmails(CCNullSafety.newSet(emails));
        signature.setHtml(""+html);

        return signature;
    }

    @Override
    public ConcurrentHashMap<String,Object> documentDict()
    {
        // Holds two entries: the key named by documentKey() ("uuid") mapped to documentPath(), and
        // "data" with the JSON form of serializedDict().
        ConcurrentHashMap<String,Object> returnDict = new ConcurrentHashMap<>();

        /// Set document key
        returnDict.put(documentKey(),
                documentPath());

        /// Set data

        StringBuilder jsonBuilder = new StringBuilder("");
        Gson gson = new Gson();
        jsonBuilder.append(gson.toJson(serializedDict()));

        returnDict.put("data",
                jsonBuilder.toString());

        return returnDict;
    }

    @Override
    public String documentPath()
    {
        return uuid;
    }

    /// MARK: - Snippet

    @Override
    public String editable()
    {
        return quoted();
    }

    public HashSet<String> emails()
    {
        if (emails == null)
        {
            emails = CCNullSafety.newSet();
        }

        return emails;
    }

    public String footerForSignature()
    {
        /// No signatures
        if (emails == null ||
                emails.isEmpty())
        {
            return "";
        }

        // Copied to a list so the loop can iterate it; addresses appear in the set's own iteration
        // order.
        ArrayList<String> emailsList = new ArrayList<>(emails);
        String footer = "Default for ";

        for (String email : emailsList)
        {
            footer += email + ", ";
        }

        /// Return the footer
        return footer.substring(0,footer.length() - 2);
    }

    /// MARK: - Variables

    public String getHtml()
    {
        return html;
    }

    public String name()
    {
        // A null name reads as "Untitled" here and in serializedDict(), while the constructor and
        // setName use other placeholder titles.
        return CCNullSafety.ifNullThenDefault(name,
                "Untitled");
    }

    @Override
    public String quoted()
    {
        /// Whitespace for empty signatures
        String signature = (html != null && html.length() > 0) ? html : "<br/>";

        /// Base html
        return "<div style=\"font-family:Helvetica;\">" +
                signature + "</div>";
    }

    /// MARK: - Serialization

    public ConcurrentHashMap<String,Object> serializedDict()
    {
        /// Return dict
        ConcurrentHashMap<String,Object> returnDict = new ConcurrentHashMap<>();

        /// Set dictionary
        returnDict.put("uuid",
                uuid);

        returnDict.put("html",
                html);

        returnDict.put("name",
                name());

        // emails() replaces a null set with an empty one first, so the stored list is never null.
        returnDict.put("emails",
                new ArrayList<>(emails()));

        return returnDict;
    }

    /// MARK: - Setters

    public void setEmails(HashSet<String> emails_)
    {
        emails = emails_;
    }

    public void setHtml(String html_)
    {
        html = html_;
    }

    public void setName(String name_)
    {
        // A null name becomes "(No Name)", so name stays non-null after this call.
        name = (name_ != null) ? name_ : "(No Name)";
    }

    public void setUuid(String uuid_)
    {
        uuid = uuid_;
    }

    /// MARK: - Snippet

    public CloudSnippetType snippetType()
    {
        return CloudSnippetType.CLOUD_SIGNATURE;
    }

    @Override
    public String title()
    {
        // Jsoup's text() gives the html without its tags, so the title shows only the visible
        // signature text.
        return (html != null) ? Jsoup.parse(html).text() : "<Empty Signature>";
    }
}
