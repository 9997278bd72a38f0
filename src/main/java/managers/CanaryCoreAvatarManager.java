/*
 * Picks the drawable for an attachment from its file name alone. getFileType asks URLConnection to
 * guess a MIME type from the name, and getImage lowercases that guess and tests it for substrings
 * in a fixed order, falling back to the generic document drawable. The instance comes from a
 * lazily created singleton reached through kAvatar and keeps no state.
 */
package managers;

import java.net.URLConnection;

import objects.CCDrawable;

import org.apache.commons.lang3.ObjectUtils;

import resource.DrawableNames;

import shared.CCResourceManager;

/**
 * Resolves the drawable shown for an attachment from its file name.
 */
public class CanaryCoreAvatarManager {

    /**
     * Volatile so a thread that skips the lock in getInstance still sees a fully built instance.
     */
    private static volatile CanaryCoreAvatarManager mInstance;

    private static CanaryCoreAvatarManager getInstance() {
        if (mInstance == null) {
            synchronized (CanaryCoreAvatarManager.class) {
                if (mInstance == null) {
                    mInstance = new CanaryCoreAvatarManager();
                }
            }
        }
        return mInstance;
    }

    public static CanaryCoreAvatarManager kAvatar() { return getInstance(); }

    public String getFileType(String filename)
    {
        // A null, empty or whitespace-only name returns "" without asking URLConnection.
        if (filename == null || filename.trim().isEmpty()) return "";

        try
        {
            // guessContentTypeFromName works from the name's extension and yields null when it
            // knows none, so callers must cope with null as well as "" (getImage does). For
            // example, "photo.png" gives "image/png".
            String fileType = URLConnection.guessContentTypeFromName(filename);
            return fileType;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return "";
    }

    public CCDrawable getImage(String filename)
    {
        if (filename == null || filename.length() == 0) {
            return CCResourceManager.kResources().getDrawable(DrawableNames.a_document);
        }

        // defaultIfNull turns a null guess into "" so the toLowerCase call below cannot throw.
        String type = (String) ObjectUtils.defaultIfNull(getFileType(filename), "");
        type = type.toLowerCase();
        // The first matching substring wins, so the order of these tests decides the icon. For
        // example, "video/mp4" stops here, and "application/pdf" falls through to the pdf test.
        if (type.contains("video"))
        {
            return CCResourceManager.kResources().getDrawable(DrawableNames.a_video);
        }
        else if (type.contains("audio"))
        {
            return CCResourceManager.kResources().getDrawable(DrawableNames.a_audio);
        }
        else if (type.contains("image"))
        {
            return CCResourceManager.kResources().getDrawable(DrawableNames.a_image);
        }
        else if (type.contains("excel"))
        {
            return CCResourceManager.kResources().getDrawable(DrawableNames.a_xls);
        }
        else if (type.contains("pdf"))
        {
            return CCResourceManager.kResources().getDrawable(DrawableNames.a_pdf);
        }
        else if (type.contains("document"))
        {
            return CCResourceManager.kResources().getDrawable(DrawableNames.a_document);
        }
        else if (type.contains("zip"))
        {
            return CCResourceManager.kResources().getDrawable(DrawableNames.a_archive);
        }
        // Unknown or empty types, such as a name with no extension, get the same document drawable
        // as an empty name.
        return CCResourceManager.kResources().getDrawable(DrawableNames.a_document);
    }
}
