package objects;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.service.folder.Folder;

import shared.impls.CCExchangeServiceImplementation;

/**
 * Utility for identifying Exchange folder types.
 * This class provides methods for identifying folders by their type,
 * such as INBOX, ARCHIVE, SENT, etc.
 */
public class ExchangeFolderTypeIdentifier {

    private static final String TAG = "[ExchangeFolderTypeIdentifier]";

    // Common names for archive folders in different languages
    private static final String[] ARCHIVE_FOLDER_PATTERNS = {
        "archive", "archives", "archivio", "archivo", "archiv",
        "arkiv", "archief", "arquivos", "archiwum", "arkisto"
    };

    // Mapping of well-known folder names to their types
    private static final Map<WellKnownFolderName, String> WELL_KNOWN_MAPPING = new ConcurrentHashMap<>();

    // Cache for folder IDs to avoid repeated EWS calls
    private final Map<WellKnownFolderName, String> cachedFolderIds = new ConcurrentHashMap<>();

    // Exchange service for folder lookups
    private CCExchangeServiceImplementation exchangeService;

    /**
     * Create a new folder type identifier using the provided Exchange service.
     * Initializes the well-known folder mapping if not already done.
     *
     * @param exchangeService The Exchange service to use for folder lookups
     */
    public ExchangeFolderTypeIdentifier(CCExchangeServiceImplementation exchangeService) {
        // The field is always null in a new instance, so every construction stores the service and
        // fills the cache.
        if(this.exchangeService == null) {
            this.exchangeService = exchangeService;
            // This binds each well-known folder through the service, one server call per folder,
            // inside the constructor.
            initializeCache();
        }
    }

    /**
     * Initialize the folder ID cache with well-known folder types.
     */
    private void initializeCache() {
        if(this.cachedFolderIds.size() <= 0) {
            // Initialize the well-known mapping
            WELL_KNOWN_MAPPING.put(WellKnownFolderName.Inbox, ExchangeFolderType.INBOX);
            WELL_KNOWN_MAPPING.put(WellKnownFolderName.SentItems, ExchangeFolderType.SENT);
            WELL_KNOWN_MAPPING.put(WellKnownFolderName.Drafts, ExchangeFolderType.DRAFTS);
            WELL_KNOWN_MAPPING.put(WellKnownFolderName.ArchiveRoot, ExchangeFolderType.ARCHIVE);
            WELL_KNOWN_MAPPING.put(WellKnownFolderName.DeletedItems, ExchangeFolderType.DELETED_ITEMS);
            WELL_KNOWN_MAPPING.put(WellKnownFolderName.JunkEmail, ExchangeFolderType.JUNK);

            // Pre-cache the IDs of well-known folders
            for(WellKnownFolderName name : WELL_KNOWN_MAPPING.keySet()) {
                // A folder that fails to bind is left out, so it can only be matched by name as
                // ARCHIVE or it falls to CUSTOM.
                try {
                    Folder folder = Folder.bind(exchangeService, name);
                    if(folder != null) {
                        cachedFolderIds.put(name, folder.getId().toString());
                    }
                }
                catch(Exception e) {
                    // Ignore errors when trying to bind well-known folders
                }
            }
        }
    }

    /**
     * Identify the type of a folder based on its ID or display name.
     *
     * @param folder The folder to identify
     * @return The folder type (INBOX, ARCHIVE, etc.)
     */
    public String identifyFolderType(Folder folder) {
        if(folder == null) return ExchangeFolderType.CUSTOM;

        try {
            // Check against well-known folders
            String folderId = folder.getId().toString();

            // IDs are compared in their string form against at most six cached entries.
            for(Map.Entry<WellKnownFolderName, String> entry : cachedFolderIds.entrySet()) {
                if(folderId.equals(entry.getValue())) {
                    return WELL_KNOWN_MAPPING.get(entry.getKey());
                }
            }

            // Check folder name against archive patterns
            String displayName = folder.getDisplayName();
            // The name check runs only after no ID matched.
            if(displayName != null && isArchiveFolderName(displayName)) {
                return ExchangeFolderType.ARCHIVE;
            }

        }
        catch(Exception e) {
            // Fall through and return CUSTOM
        }

        return ExchangeFolderType.CUSTOM;
    }

    /**
     * Check if a folder name matches common archive folder patterns.
     *
     * @param folderName The display name of the folder to check
     * @return true if the folder name matches an archive pattern
     */
    public boolean isArchiveFolderName(String folderName) {
        if(folderName == null) return false;

        // Only an exact match after lowercasing and trimming counts, e.g. " Archive " matches but
        // "Old Archive" does not.
        String normalizedName = folderName.toLowerCase().trim();

        for(String pattern : ARCHIVE_FOLDER_PATTERNS) {
            if(normalizedName.equals(pattern)) {
                return true;
            }
        }

        return false;
    }
}
