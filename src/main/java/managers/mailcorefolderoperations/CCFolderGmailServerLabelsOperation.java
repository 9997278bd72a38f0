/*
 * Reads Gmail category labels through the Gmail REST API and stores them as per-message bit flags.
 * runOperation skips non-Gmail accounts, and also skips when the folder's special modseq already
 * equals its highest modseq and the flags are migrated. Otherwise it issues five requests, one per
 * category, from a background queue. Each response ORs its category bit into flagsDict, and each
 * response or failure counts down opsRemaining. At zero, completeOperation stores the flags and
 * modseq only if no request failed.
 */
package managers.mailcorefolderoperations;

import async.ParallelExecutor;

import caches.CanaryCoreKeyCache;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import managers.CanaryCoreAccountsManager;
import managers.views.CanaryCoreViewManager;

import objects.CCFolder;
import objects.CCNullSafety;
import objects.CCSession;
import objects.enumerations.GoogleApiRequestType;

import shared.CCLog;

public class CCFolderGmailServerLabelsOperation extends CCFolderBaseOperation {


    int errors;
    /**
     * Maps a message id, parsed from hex, to the OR of its category bits.
     */
    ConcurrentHashMap flagsDict;
    /**
     * Number of category requests still outstanding; the last callback to finish triggers
     * completion.
     */
    int opsRemaining;

    public CCFolderGmailServerLabelsOperation(CCFolder f) {
        super(f);
        this.folder.isRegisteredForLabelSync = true;
    }

    public void cancelOperation() {
        super.cancelOperation();
        folder().isRegisteredForLabelSync = false;
    }

    public void completeOperation() {

        // Partial results are never stored. A message in SOCIAL and UPDATES is saved as 2 | 16 =
        // 18 only when all five requests succeeded.
        if(errors == 0) {
            CanaryCoreKeyCache.kKeys().setAllGFlagsForSession(folder().session(), flagsDict);
            // Recording the modseq lets the next run skip the fetch while nothing has changed.
            this.folder().specialModSeq = this.folder().getHighestModSeq();
        }
        this.folder().isRegisteredForLabelSync = false;

        CanaryCoreViewManager.kViews().refreshMailSelectionView();
        super.completeOperation();
    }

    public void finishedSubOperation() {
        this.opsRemaining--;

        if(opsRemaining == 0) {

            this.completeOperation();
        }
    }

    public String labelForFlag(int flag) {

        // Each category is a distinct power of two, so several can be combined in one int.
        switch (flag) {
            case 32: return "CATEGORY_FORUMS";
            case 2:  return "CATEGORY_SOCIAL";
            case 4:  return "CATEGORY_PROMOTIONS";
            case 8:  return "CATEGORY_PERSONAL";
            case 16: return "CATEGORY_UPDATES";
            default: return null;
        }
    }

    public int priority() {
        return 10;
    }


    public void processAddFlags(int flag,  ConcurrentHashMap<String, ArrayList<Map>> metadata, String session) {

        ArrayList<Map> messages = metadata.get("messages");
        if(messages == null) {
            return;
        }

        for (Map message : messages) {

            // The API id is hexadecimal, e.g. "1a" becomes 26.
            Long mid = Long.parseLong((String) message.get("id"),16);
            // A message not seen yet starts from 0 before its bit is added.
            Integer flags = (Integer) CCNullSafety.ifNullThenDefault(flagsDict.get(mid), 0);

            flags |= flag;
            flagsDict.put(mid, flags);
        }
    }

    public String requestForLabel(String label) {
        // Asks for at most 1000 messages per label in one request, with only the Message-ID header
        // in the metadata.
        return "https://www.googleapis.com/gmail/v1/users/" + folder().session().username() + "/messages?labelIds=" + label + "&maxResults=1000&format=metadata&metadataHeaders=Message-ID";
    }


    @Override
    public void runOperation() {

        super.runOperation();

        if(!folder().session().isGmail() || (
                folder().specialModSeq == folder().getHighestModSeq() &&
                        folder().session().hasMigratedGFlags()
        ))
        {
            // Setting errors keeps completeOperation from overwriting stored flags, while it still
            // clears the registration flag and finishes.
            errors = 1;
            completeOperation();
            return;
        }

        ParallelExecutor.globalQueue().executeAsync(() -> {

            flagsDict = new ConcurrentHashMap<>();
            // The counter and map are reset before any request starts, so callbacks count down
            // from 5.
            opsRemaining = 5;

            runTaskForFlag(2);
            runTaskForFlag(32);
            runTaskForFlag(4);
            runTaskForFlag(8);
            runTaskForFlag(16);
        });
    }

    public void runTaskForFlag(int flag) {

        String label = labelForFlag(flag);
        String request = requestForLabel(label);
        String username = folder().session().username();

        CanaryCoreAccountsManager.kAccounts().executeGoogleApiRequest(request, metadata -> {

            processAddFlags(flag, metadata, username);
            // Counting down after processing ensures the final callback sees every response
            // already merged into flagsDict.
            finishedSubOperation();

        }, error -> {
            CCLog.e("[ACCOUNTS]", "runTaskForFlag: task for flag failed, failed to fetch data from url");
            errors++;
            finishedSubOperation();
        }, username, GoogleApiRequestType.GAPI_JSON);

    }

    public CCSession sessionForOperation() {
        return folder().session();
    }

    public String toString() {
        return "Fetching special labels";
    }

}
