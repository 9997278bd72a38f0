/*
 * Drives one mail account over Exchange Web Services, turning the app's IMAP-style requests
 * (folder listing, uid queries, flag changes, moves, appends, sends, folder status and push idle)
 * into EWS calls and reporting each result through a completion block. Most operations are queued
 * on one of four serial executors (general, status, render, idle) and first call connectIfNeeded,
 * which rebuilds the main client while isAlive is false; handleException clears isAlive after any
 * ServiceRequestException, so the next queued call reconnects. Callers name messages by numeric
 * uids that the relations manager hashes from EWS item ids, storing the latest change key beside
 * each, and uidToEid maps them back. Folders are cached by id in foldersMap, which
 * fetchFoldersWithCompletion refills and pathForFolder walks. A 403 from EWS leads either to one
 * alert per session or to the VPN error dialog.
 */
package objects;

import async.Executor;
import async.ParallelExecutor;
import async.SerialExecutor;

import classes.CCMimeHelper;
import classes.CCTraceHelper;
import classes.CCUidSet;
import classes.TimeConverter;

import com.sun.mail.iap.Response;
import com.sun.mail.imap.protocol.Status;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import managers.CanaryCoreAlertDialogManager;
import managers.CanaryCoreRelationsManager;
import managers.mailcorefolderoperations.CCFolderSynchronizationManager;
import managers.mailcorefolderoperations.blocks.CCIMAPFetchFoldersBlock;
import managers.mailcorefolderoperations.blocks.CCIMAPFetchStatusBlock;
import managers.mailcorefolderoperations.blocks.CCIMAPFetchUidsBlock;

import microsoft.exchange.webservices.data.core.ExchangeServerInfo;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;
import microsoft.exchange.webservices.data.core.enumeration.notification.EventType;
import microsoft.exchange.webservices.data.core.enumeration.property.BasePropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.MapiPropertyType;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.search.FolderTraversal;
import microsoft.exchange.webservices.data.core.enumeration.search.LogicalOperator;
import microsoft.exchange.webservices.data.core.enumeration.search.SortDirection;
import microsoft.exchange.webservices.data.core.enumeration.service.ConflictResolutionMode;
import microsoft.exchange.webservices.data.core.enumeration.service.DeleteMode;
import microsoft.exchange.webservices.data.core.enumeration.service.MessageDisposition;
import microsoft.exchange.webservices.data.core.enumeration.service.SendCancellationsMode;
import microsoft.exchange.webservices.data.core.enumeration.service.SendInvitationsMode;
import microsoft.exchange.webservices.data.core.enumeration.service.SendInvitationsOrCancellationsMode;
import microsoft.exchange.webservices.data.core.enumeration.service.ServiceResult;
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceLocalException;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceRequestException;
import microsoft.exchange.webservices.data.core.response.GetItemResponse;
import microsoft.exchange.webservices.data.core.response.MoveCopyItemResponse;
import microsoft.exchange.webservices.data.core.response.ServiceResponse;
import microsoft.exchange.webservices.data.core.response.ServiceResponseCollection;
import microsoft.exchange.webservices.data.core.response.UpdateItemResponse;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.schema.EmailMessageSchema;
import microsoft.exchange.webservices.data.core.service.schema.FolderSchema;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.credential.ExchangeCredentials;
import microsoft.exchange.webservices.data.credential.WebCredentials;
import microsoft.exchange.webservices.data.notification.NotificationEvent;
import microsoft.exchange.webservices.data.notification.StreamingSubscription;
import microsoft.exchange.webservices.data.notification.StreamingSubscriptionConnection;
import microsoft.exchange.webservices.data.property.complex.Attachment;
import microsoft.exchange.webservices.data.property.complex.EmailAddress;
import microsoft.exchange.webservices.data.property.complex.ExtendedProperty;
import microsoft.exchange.webservices.data.property.complex.FileAttachment;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.InternetMessageHeader;
import microsoft.exchange.webservices.data.property.complex.InternetMessageHeaderCollection;
import microsoft.exchange.webservices.data.property.complex.ItemId;
import microsoft.exchange.webservices.data.property.complex.Mailbox;
import microsoft.exchange.webservices.data.property.complex.MimeContent;
import microsoft.exchange.webservices.data.property.definition.ExtendedPropertyDefinition;
import microsoft.exchange.webservices.data.search.FindFoldersResults;
import microsoft.exchange.webservices.data.search.FindItemsResults;
import microsoft.exchange.webservices.data.search.FolderView;
import microsoft.exchange.webservices.data.search.ItemView;
import microsoft.exchange.webservices.data.search.filter.SearchFilter;

import objects.attachments.CCAttachment;
import objects.blocks.CCExchangeAppendBlock;
import objects.blocks.CCExchangeCompletionBlock;
import objects.blocks.CCExchangeFetchAttachmentBlock;
import objects.blocks.CCExchangeFetchBlock;
import objects.blocks.CCExchangeFetchFlagsBlock;
import objects.blocks.CCExchangeFetchUidsBlock;
import objects.blocks.CCExchangeGetFolderBlock;
import objects.blocks.CCExchangeIdleFolderBlock;
import objects.blocks.CCExchangeQuickFetchBlock;
import objects.blocks.CCExchangeRenderBlock;
import objects.blocks.CCExchangeValidationBlock;
import objects.blocks.CCExchangeValidationCompletionBlock;
import objects.blocks.CCItemResultBlock;
import objects.blocks.CCMailIdleBlock;
import objects.exceptions.IdleInterruptedException;

import shared.CCConnectivity;
import shared.CCExchangeService;
import shared.CCLog;
import shared.CCTime;
import shared.impls.CCExchangeServiceImplementation;

/**
 * Holds four EWS clients: account for most work, plus statusAccount, renderAccount and
 * idleAccount, each built lazily on first use. Status polls, message rendering and streaming
 * notifications therefore run on their own clients and queues, apart from the general queue.
 */
public class CCExchangeSession implements CCGraphProtocol {
  /**
   * Application identifier quoted in the alert text that handleForbidden builds when EWS is
   * refused by policy.
   */
  private static final String EWS_APP_ID = "00000000-0000-0000-0000-000000000000";
  /**
   * Response header that ewsPolicyReason looks up, matching the name without regard to case; any
   * value counts as proof in handleForbidden that the refusal came from policy.
   */
  private static final String EWS_POLICY_REASON_HEADER = "X-EWS-Policy-Reason";

  /**
   * Tag of the integer extended property this class reads and writes as the flag state: updateFlag
   * and setFlags write it, fetch and flags read it, and only the value 2 counts as flagged.
   * EXCHANGE_PROPERTY_TAG_FLAGGED holds the same number.
   */
  public static final int EXCHANGE_EXTENDED_PROPERTY_FLAGGED = 0x00001090;
  /**
   * Tag of the string extended property requested for every folder in the deep folder listing of
   * fetchFoldersWithCompletion.
   */
  public static final int EXCHANGE_PROPERTY_TAG_PATH         = 0x000066B5;
  public static final int EXCHANGE_PROPERTY_TAG_FLAGGED      = 0x00001090;

  /**
   * Classifies folders for remoteFolder; it is rebuilt from the new client on every successful
   * connectService.
   */
  public ExchangeFolderTypeIdentifier folderTypeIdentifier;

  /**
   * Process-wide pool shared by every session, created on first use by cachedExecutor. It runs the
   * timed send worker and the idle connection teardown, so those blocking network calls do not
   * occupy a serial queue thread.
   */
  private static ExecutorService mCachedExecutor = null;

  /**
   * Cache from EWS folder id string to bound Folder. populateFolderMap and getFolderForFolderId
   * fill it and each folder listing clears it; compound check-then-put steps lock on the map
   * object itself.
   */
  private ConcurrentHashMap<String, Folder> foldersMap;

  /**
   * Streaming-notification state. idleFolder sets the folder, both delegates, the subscription and
   * the connection together, and stopIdle clears them together; both run as tasks on idleQueue.
   */
  private Folder idleFolder;
  private StreamingSubscriptionConnection.ISubscriptionErrorDelegate errorDelegate;
  private StreamingSubscriptionConnection.INotificationEventDelegate eventDelegate;

  /**
   * Set by stopIdle just before it fires errorDelegate by hand; the delegate resets it and reports
   * IdleInterruptedException, so one stop yields one interruption callback. When stopIdle finds no
   * connection it stays true, and the next error from a later connection is then reported as an
   * interruption.
   */
  private boolean interruptedIdle = false;

  private StreamingSubscription subscription;
  private StreamingSubscriptionConnection conn;
  private static final String TAG  = "[Exchange]";

  /**
   * Upper bound, in seconds, that sendWithTimeout waits for one send attempt before cancelling its
   * worker.
   */
  private static final long SEND_TIMEOUT_SECONDS = 30;
  /**
   * Total send attempts, counting the first. With RETRY_DELAY_MS between attempts, a message that
   * keeps failing with retryable errors sleeps twice, 4 seconds in all, before its last error is
   * reported.
   */
  private static final int MAX_SEND_RETRIES = 3;
  private static final long RETRY_DELAY_MS = 2000; // 2 seconds

  /**
   * General serial queue for folder, item, flag, move, append, send and validation tasks; its
   * tasks run one at a time, in the order they were queued.
   */
  private SerialExecutor queue;
  //Serial executor for status
  private SerialExecutor statusQueue;
  /**
   * Serial queue for render and fetchAttachment, which use renderAccount; body downloads there
   * wait only behind other render tasks.
   */
  private SerialExecutor renderQueue;
  /**
   * Serial queue that orders idleFolder setup against stopIdle teardown, so changes to conn and
   * subscription happen one after another.
   */
  private SerialExecutor idleQueue;

  /**
   * Main EWS client. connectService replaces it on reconnect and cancel nulls it, so code that
   * reads it twice may see two values; deleteFolder and fetchFoldersWithCompletion copy it to a
   * local first.
   */
  public CCExchangeServiceImplementation account;
  /**
   * Secondary clients built under the instance lock by statusAccount(), renderAccount() and
   * idleAccount(). A failed build leaves the field null, and the next accessor call tries again.
   */
  private CCExchangeServiceImplementation statusAccount;
  public CCExchangeServiceImplementation renderAccount;
  public CCExchangeServiceImplementation idleAccount;


  /**
   * Account settings consulted for credentials, endpoint, saved API version and certificate policy
   * each time a client is built.
   */
  private CCSession session;
  public boolean isCertificateValid;
  /**
   * True only after connectService validated a client. connectIfNeeded reconnects while it is
   * false, and handleException sets it false after any ServiceRequestException.
   */
  private boolean isAlive;

  /**
   * Set once by cancel. From then on createService refuses to build clients, so connectService
   * fails and leaves isAlive false.
   */
  private volatile boolean cancelled;

  // Canary-specific headers copied over when building MIME messages from EWS items.
  public static final HashSet<String> kCanaryExtraHeaders = new HashSet<>(Arrays.asList(
    "List-Unsubscribe",
    "X-Canary-Verification-Link",
    "X-Canary-Object-ID",
    "X-Canary-Object-Key",
    "X-Canary-Thread-ID"));

  /**
   * Creates the shared pool on first call; the class-level lock makes concurrent first calls
   * create only one pool. A cached pool adds threads on demand and reuses idle ones.
   */
  public synchronized static ExecutorService cachedExecutor() {
    if (mCachedExecutor == null) {
      mCachedExecutor =
        Executors.newCachedThreadPool(runnable -> new Thread(runnable, "canary.oauth"));
    }

    return mCachedExecutor;
  }

  /**
   * Creates the queues and an empty folder cache, then builds the main client pinned to the
   * session's saved API version when that name parses. A failure here is only logged and leaves
   * account and folderTypeIdentifier null; isAlive starts false, so the first connectIfNeeded
   * builds and validates a client anyway.
   */
  public CCExchangeSession(CCSession s) {
    session = s;
    queue = new SerialExecutor("canary.exchange");
    statusQueue = new SerialExecutor("canary.exchange.status");
    renderQueue = new SerialExecutor("canary.exchange.render");
    idleQueue = new SerialExecutor("canary.exchange.idle");
    foldersMap = new ConcurrentHashMap<>();
    try {
      this.account = createService(true);
      folderTypeIdentifier = new ExchangeFolderTypeIdentifier(this.account);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Runs a completion and logs anything it throws, so a failing caller block cannot escape the
   * queue task that invoked it. createFolder, deleteFolder, fetchFoldersWithCompletion and status
   * report through it.
   */
  private void callBack(String traceMethod, Runnable completion) {
    try {
      completion.run();
    } catch (Exception e) {
      CCLog.e("[Exchange][" + session.username() + "]", "Completion of " + traceMethod +
        " threw: " + e);
      e.printStackTrace();
    }
  }

  /**
   * When the session ignores certificate errors, reports the main client's own certificate check,
   * or false with no client; otherwise certificates are verified as usual and this reports true.
   */
  public boolean isCertificateValid() {
    if (session.ignoreCertificate()) {
      return account != null && account.isCertificateValid;
    }
    return true;
  }

  /**
   * Builds a fresh client without the session's saved version (see createService), checks it with
   * validate and an Inbox bind, and only then installs it as account with a new folder classifier.
   * On any failure the previous account stays, isAlive becomes false, and a 403 goes to
   * handleForbidden with the new client, whose response headers may carry a policy reason.
   */
  private void connectService() {
    CCLog.d("[Exchange]", "Connecting service: ");
    CCExchangeServiceImplementation mService = null;
    try {
      mService = createService(false);
      mService.validate();
      Folder.bind(mService, WellKnownFolderName.Inbox);
      this.folderTypeIdentifier = new ExchangeFolderTypeIdentifier(mService);
      this.account = mService;
      this.isAlive = true;
    } catch (Exception e) {
      if (isForbidden(e)) handleForbidden(mService);
      e.printStackTrace();
      this.isAlive = false;
    }
  }

  /**
   * Returns a new client for the session, or null when the session does not use EWS or no
   * credential can be built; it throws after cancel or when the endpoint is missing. Sessions with
   * a keychain item get a CCExchangeAuthCredentials from the current OAuth access token, others
   * the stored username and password. A known target version is set through ExchangeServerInfo;
   * with none, no server info is set.
   */
  private CCExchangeServiceImplementation createService(boolean useVersionFromSession) throws Exception {
    if (cancelled) {
      throw new Exception("EWS client ended: the account moved to Microsoft Graph");
    }
    if (!session.useExchange) return null;
    ExchangeCredentials creds = null;
    if (session.keychainItem != null) {
      try {
        // A token failure is logged and leaves creds null, which makes this method return null
        // instead of throwing.
        creds = new CCExchangeAuthCredentials(session.oauth.accessToken());
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      creds = new WebCredentials(session.exchangeUsername, session.exchangePassword);
    }

    if (creds == null) return null;

    ExchangeVersion targetVersion = null;

    // check session
    // when establishing an initial connection to an unknown version, we will accept any version
    // otherwise only attempt same as last connection
    if (useVersionFromSession && session.exchangeApiVersion != null) {
      try {
        // An unknown version name throws here and leaves targetVersion null, so the lookup falls
        // through to the loaded session below.
        targetVersion = ExchangeVersion.valueOf(session.exchangeApiVersion);
      } catch (Exception e) {
        // invalid version in session
      }
    }

    // check cached instances
    CCGraphProtocol lExchange = session.loadedExchange();
    // Without a usable saved version, borrows the version requested by the client of the EWS
    // session that the account session currently has loaded, if it has one.
    if (targetVersion == null && lExchange instanceof CCExchangeSession) {
      CCExchangeServiceImplementation lExchangeService = ((CCExchangeSession) lExchange).account;
      if (lExchangeService != null) targetVersion = lExchangeService.getRequestedServerVersion();
    }

    CCExchangeServiceImplementation mService = CCExchangeService.getService(session.ignoreCertificate());
    mService.setCredentials(creds);
    // A null endpoint aborts with an exception after the factory call; a malformed one throws
    // URISyntaxException from the URI constructor.
    if (session.exchangeServiceEndpoint == null) {
      throw new Exception("Exchange endpoint cannot be null.");
    }
    mService.setUrl(new URI(session.exchangeServiceEndpoint));

    if (targetVersion != null) {
      ExchangeServerInfo serverInfo = new ExchangeServerInfo();
      serverInfo.setVersionString(targetVersion.toString());
      mService.setServerInfo(serverInfo);
    }

    return mService;
  }

  /**
   * Pages through a folder with the given view, passing each item to block and moving the view's
   * offset forward until the server reports no more items. With reverse set, each page is reversed
   * on its own, not the whole result. limit counts items across pages and returns as soon as it is
   * reached, and null means no limit. Example: page size 1000 with limit 1500 uses the first page
   * whole, then stops after 500 items of the reversed second page.
   */
  private void fetchItems(ItemView view, Folder folder, SearchFilter filter, CCItemResultBlock block, boolean reverse, Integer limit) throws Exception {
    FindItemsResults<Item> findItems;
    int totalInRange = 0;
    do {
      if (filter != null) {
        findItems = folder.findItems(filter, view);
      } else {
        findItems = folder.findItems(view);
      }

      ArrayList<Item> items = findItems.getItems();
      if (reverse) {
        Collections.reverse(items);
      }

      for (Object item : items){
        block.call(item);
        if (limit != null) {
          totalInRange++;
          if (totalInRange >= limit) return;
        }
      }

      // Advances by the number of items actually received rather than by the view's page size, so
      // a short page does not skip anything on the next request.
      view.setOffset(view.getOffset() + items.size());
    } while (findItems.isMoreAvailable());
  }

  /** The value of the X-EWS-Policy-Reason response header, if the server sent one. */
  private static String ewsPolicyReason(CCExchangeServiceImplementation svc) {
    if (svc == null) return null;
    try {
      Map<String, String> h = svc.getHttpResponseHeaders();
      if (h == null) return null;
      // Iterates over a copy of the client's header map, comparing names without regard to case;
      // any exception while reading is logged and treated as no reason.
      for (Map.Entry<String, String> e : new HashMap<>(h).entrySet()) {
        if (EWS_POLICY_REASON_HEADER.equalsIgnoreCase(e.getKey())) return e.getValue();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /** True when an EWS failure was a 403 refusal. */
  private static boolean isForbidden(Exception e) {
    // Recognises a 403 only by a fixed substring in a ServiceRequestException message; other
    // exception types, or a null message, give false.
    return e instanceof ServiceRequestException
        && e.getMessage() != null
        && e.getMessage().contains("The remote server returned an error: (403)");
  }

  /** True when this account's endpoint is on Exchange Online. */
  private boolean isExchangeOnline() {
    try {
      // Compares the endpoint host, lower-cased in the root locale, with two fixed host names and
      // one domain suffix. A URI without a host matches none of them, and a malformed endpoint
      // returns false.
      URI uri = new URI(session.exchangeServiceEndpoint);
      String h = uri.getHost();
      h = h == null ? "" : h.toLowerCase(Locale.ROOT);
      return h.equals("outlook.office365.com")
          || h.equals("outlook.office.com")
          || h.endsWith(".office365.us");
    } catch (Exception e) {
      return false;
    }
  }

  /** Latches so the alert shows once per session rather than once per service client. */
  private final AtomicBoolean ewsBlockedAlertShown = new AtomicBoolean(false);

  /**
   * Handles an EWS 403 refusal: shows a one-time alert when EWS is turned off for the
   * account (policy reason given or Exchange Online endpoint), otherwise the VPN error dialog.
   */
  private void handleForbidden(CCExchangeServiceImplementation... services) {
    String reason = null;
    // Keeps the first policy reason found across the given clients; ewsPolicyReason returns null
    // for a null client, so absent clients are harmless.
    for (CCExchangeServiceImplementation svc : services) {
      if (reason == null) reason = ewsPolicyReason(svc);
    }
    boolean policyBlock = reason != null || isExchangeOnline();
    if (!policyBlock) {
      // No policy reason and not Exchange Online: show the generic VPN error.
      CCConnectivity.kConnectivity().showVPNErrorDialogIfNeeded();
      return;
    }
    final String finalReason = reason;
    // compareAndSet lets exactly one caller per session object reach the alert; later 403s are
    // only logged at debug level.
    if (!ewsBlockedAlertShown.compareAndSet(false, true)) {
      CCLog.d("[Exchange][" + session.username() + "]",
              "EWS refused the request (403), policy reason: " + finalReason);
      return;
    }
    CCLog.e("[Exchange][" + session.username() + "]",
            "EWS refused the request (403), policy reason: " + finalReason);
    String message = "Microsoft has turned off Exchange Web Services (EWS) for "
        + session.username()
        + ", so Canary can't sync this account. A Microsoft 365 admin can keep it working "
        + "until April 2027 by adding Canary (app ID " + EWS_APP_ID + ") "
        + "to the organization's EWSAllowedAppIDs list."
        + (finalReason != null ? "\n\nReason given by Exchange: " + finalReason : "");
    // The alert opens on the main thread with an empty dismiss action; the message ends with the
    // server's reason when one was found.
    Executor.executeOnMainThread(() ->
        CanaryCoreAlertDialogManager.kDialog().showAlertWithTitle(
            "Exchange Web Services is turned off", message, () -> { }));
  }

  /**
   * Starts, or reuses, one streaming subscription to Created, Deleted and Modified events, as a
   * task on idleQueue so it is ordered with stopIdle. A new connection is built only while conn is
   * null; when one already exists, the folder argument is not applied and the existing
   * subscription stays. A closed connection is opened, and idleStart records when. Any setup
   * failure goes through handleException and is passed to block.
   */
  private void idleFolder(Folder folder, AtomicReference<Double> idleStart, CCExchangeIdleFolderBlock block) {
    String traceMethod = CCTraceHelper.traceMethod(3);
    CCLog.d("[Exchange][IDLE]", "Queue: " + traceMethod);

    idleQueue.executeAsync(() -> {
      try{
        if (this.conn == null) {
          CCLog.d("[Exchange][IDLE]", "Start: " + traceMethod);
          this.idleFolder = folder;
          // The connection and the subscription run on the dedicated idle client, which
          // idleAccount() builds on first use.
          this.conn = new StreamingSubscriptionConnection(idleAccount(), 30);
          List<FolderId> folders = new ArrayList<FolderId>();
          folders.add(this.idleFolder.getId());
          StreamingSubscription subscription =
            idleAccount().subscribeToStreamingNotifications(folders,
              EventType.Created, EventType.Deleted, EventType.Modified);
          this.subscription = subscription;
          conn.addSubscription(subscription);

          // Copies each batch of events into a new list and passes it to block with no error.
          this.eventDelegate = (sender, args) -> {
            ArrayList<NotificationEvent> events = new ArrayList<>();
            args.getEvents().forEach(e -> events.add(e));
            block.call(null, events);
          };
          conn.addOnNotificationEvent(eventDelegate);

          // Serves both subscription errors and disconnects. An interruption requested by stopIdle
          // is reported once as IdleInterruptedException; otherwise the library's exception is
          // passed on, and null args, as in stopIdle's direct call, also become
          // IdleInterruptedException.
          this.errorDelegate = (sender, args) -> {
            try {
              if (interruptedIdle) {
                // Set this here so it can only happen once.
                CCLog.d("[Exchange][IDLE]", "Interrupt: " + traceMethod);
                interruptedIdle = false;
                block.call(new IdleInterruptedException(), null);
              } else {
                if (args != null) {
                  block.call(args.getException(), null);
                } else {
                  block.call(new IdleInterruptedException(), null);
                }
              }
            } catch (Exception e) {
              e.printStackTrace();
              block.call(e, null);
            }
          };
          conn.addOnSubscriptionError(errorDelegate);
          // Registering the same delegate for disconnects sends a dropped connection to block
          // through the same error path as a subscription error.
          conn.addOnDisconnect(errorDelegate);

          CCLog.d("[Exchange][IDLE]", "Setup new conn: " + traceMethod);

        } else {
          CCLog.d("[Exchange][IDLE]", "Re-using conn: " + traceMethod);
        }

        // Opens the connection whether it was just built or was reused after closing; idleStart is
        // written only when an open is actually attempted.
        if (!this.conn.getIsOpen()) {
          CCLog.d("[Exchange][IDLE]", "Opening conn: " + traceMethod);
          idleStart.set(CCTime.kSystemTime());
          this.conn.open();
        }
      } catch (Exception e) {
        handleException(e);
        CCLog.d("[Exchange][IDLE]", " Exc: " + traceMethod);
        block.call(e, null);
      }

    });
  }
  /**
   * Adds folders to the cache keyed by their id string and skips null entries; the lock on the map
   * groups the whole batch against the check-then-bind in getFolderForFolderId.
   */
  public void populateFolderMap(ArrayList<Folder> allFolders) {
    synchronized (foldersMap) {
      for (Folder folder : allFolders){
        if (folder != null) {
          foldersMap.put(folder.getId().toString(), folder);
        }
      }
    }
  }

  /**
   * Checks a candidate client off the calling thread and reports success, whether its certificate
   * failed, and on success a new session filled from the client. Validation means validate plus an
   * Inbox bind. The credentials must be WebCredentials, or the cast fails and the generic catch
   * reports failure. The static lock covers only handing the task to the parallel executor, not
   * the check.
   */
  public static synchronized void validateConfiguration(CCExchangeServiceImplementation service, String username,
                                                 String emailAddress, boolean ignoreCert, CCExchangeValidationBlock block) {
    ParallelExecutor.kAsync().executeAsync(()->{
      CCLog.d(TAG, "[" + username + "] Beginning validation");
      try {
        service.validate();
        Folder.bind(service, WellKnownFolderName.Inbox);
        WebCredentials creds = (WebCredentials)service.getCredentials();
        CCSession session = new CCSession();
        session.setUsername(username);
        session.useExchange = true;
        // The username doubles as the session's EWS email address; the EWS username and password
        // come from the client's credentials.
        session.exchangeEmailAddress = username;
        session.exchangeUsername = creds.getUser();
        session.exchangePassword = creds.getPwd();
        session.exchangeApiVersion = service.getRequestedServerVersion().toString();
        session.exchangeServiceEndpoint = service.getUrl().toString();
        session.setIgnoreCertificate(ignoreCert);

        // The second argument is the negation of the client's certificate check, so true means the
        // certificate was not valid.
        block.call(true, !service.isCertificateValid, session);
        CCLog.d(TAG, "[" + username + "] Finished validation");
      } catch (ServiceLocalException e) {
        e.printStackTrace();
        CCLog.d(TAG, "[" + username + "] Validation failed: " + e);
        block.call(false, !service.isCertificateValid, null);
      } catch (URISyntaxException e) {
        e.printStackTrace();
        block.call(false, !service.isCertificateValid, null);
      } catch (Exception e) {
        e.printStackTrace();
        CCLog.d(TAG, "[" + username + "] Validation failed - couldn't map inbox " + e);
        block.call(false, !service.isCertificateValid, null);
      }
    });
  }

  /**
   * Returns the mailbox's address, or null when the mailbox or its address is null.
   */
  public  String addressFromMailbox(Mailbox mailbox){
    String address = null;
    if (mailbox == null) return address;
    if (mailbox.getAddress() == null) return address;
    address = mailbox.getAddress();
    return address;
  }

  /**
   * Returns null for null input and an empty list for an empty one; each address goes through
   * CCNullSafety.putList.
   */
  public  ArrayList<String> addressesFromMailboxes(ArrayList<Mailbox> mailboxes){
    ArrayList<String> addresses = null;
    if (mailboxes == null) return addresses;
    addresses = new ArrayList<>();
    for (Mailbox mailbox : mailboxes) {
      CCNullSafety.putList(addresses, mailbox.getAddress());
    }
    return addresses;
  }

  /**
   * Parses the EWS address's string form through CCMimeHelper. When that yields null, builds the
   * address from the raw address and display name instead, so the recipient is still kept; an
   * unsupported name encoding leaves the fallback without a personal name.
   */
  private static InternetAddress internetAddress(EmailAddress emailAddr) {
    InternetAddress addr = CCMimeHelper.getAddress(emailAddr.toString());
    if (addr == null) {
      CCLog.d("[MimeHelper]", "Failed to create address for " + emailAddr);
      addr = new InternetAddress();
      addr.setAddress(emailAddr.getAddress());
      try {
        addr.setPersonal(emailAddr.getName());
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    }
    return addr;
  }

  /**
   * Builds a slash-separated display path by walking parent ids upward and prepending each name; a
   * null folder is first looked up from folderId. The walk stops when a lookup returns null or
   * when a folder names itself as its parent, and that last folder's name is still included.
   * Example: folder B under A, with A its own parent, gives "/A/B". Any exception returns null.
   */
  public  String pathForFolder(Folder folder, String folderId){
    try {
      StringBuilder path = new StringBuilder();
      if (folder == null) {
        FolderId fId = new FolderId(folderId);
        folder = getFolderForFolderId(fId);
      }
      String parentId = folderId;
      String currentId = "";
      // parentId and currentId hold the last two parent ids read; they become equal only when the
      // folder just looked up reports itself as its own parent.
      while (folder != null && !CCNullSafety.nullSafeEquals(currentId, parentId)) {
        path.insert(0, "/" + folder.getDisplayName());
        String nextId = folder.getParentFolderId().toString();
        folder = getFolderForFolderId(new FolderId(nextId));
        parentId = currentId;
        currentId = nextId;
      }

      return path.toString();
    } catch (Exception e){
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Maps a uid through the relations manager to a two-element list, EWS item id then change key,
   * or null when either is unknown; callers build ItemIds from index 0.
   */
  public  ArrayList<String> uidToEid(Long uid) {
    String eid =  CanaryCoreRelationsManager.kRelations().eidForHash(uid);
    String changekey = CanaryCoreRelationsManager.kRelations().changeKeyForHash(uid);
    if (eid == null || changekey == null) return null;
    ArrayList<String> eids = new ArrayList<>();
    eids.add(eid);
    eids.add(changekey);
    return eids;
  }

  /**
   * Gives one entry per uid, in the set's enumeration order, with null for each uid that has no
   * mapping; most callers skip those nulls.
   */
  public  ArrayList<ArrayList<String>> uidsToEids(CCUidSet uids) {
    ArrayList<ArrayList<String>> eids = new ArrayList<>();
    uids.enumerateIndexes(uid -> eids.add(uidToEid(uid)));
    return eids;
  }

  /**
   * Sets (addOrRemove true) or clears one kind of flag on the given uids, as a task on the general
   * queue. DELETED hard-deletes the items whatever addOrRemove says. Otherwise SEEN takes
   * precedence: it sets or clears read state, and FLAGGED writes the flag property only when SEEN
   * is absent. A set with neither completes at once with no error. Each updated item's new change
   * key is then stored so later requests carry the current key.
   */
  private void updateFlag(Flags flag, boolean addOrRemove, CCUidSet uids, CCExchangeCompletionBlock block) {
    String traceMethod = CCTraceHelper.traceMethod(3);
    queue.executeAsync(() -> {

      double start = CCTime.kSystemTime();
      try {
        connectIfNeeded();

        CCLog.d("[Exchange][" + session.username() + "]", " Start: " + traceMethod);

        ArrayList<ArrayList<String>> ids = uidsToEids(uids);
        Boolean isRead = flag.contains(Flags.Flag.SEEN);
        Boolean isFlagged = flag.contains(Flags.Flag.FLAGGED);
        Boolean isDeleted = flag.contains(Flags.Flag.DELETED);
        ArrayList<Item> itemsToUpdate = new ArrayList<>();


        ArrayList<ItemId> ewsIds = new ArrayList<>();
        for (ArrayList<String> arr : ids) {
          if (arr == null) {
            continue;
          }
          ItemId ewsId = new ItemId(arr.get(0));
          ewsIds.add(ewsId);
        }

        // HardDelete removes the items permanently instead of moving them to a deleted-items
        // folder; no meeting cancellations are sent.
        if (isDeleted) {
          account.deleteItems(ewsIds, DeleteMode.HardDelete, SendCancellationsMode.SendToNone, null);
        } else {
          if (!isRead && !isFlagged) {
            block.call(null);
            return;
          }

          // Each bind response adds exactly one item below, so update responses and bind responses
          // line up by index for the change-key step.
          ServiceResponseCollection<GetItemResponse> responses = account.bindToItems(ewsIds, PropertySet.FirstClassProperties);
          for (GetItemResponse resp : responses) {
            if (isRead) {
              EmailMessage em = (EmailMessage) resp.getItem();
              em.setIsRead(addOrRemove);
              itemsToUpdate.add(em);
            } else if (isFlagged){
              ExtendedPropertyDefinition flagPropertyDefinition = new ExtendedPropertyDefinition(EXCHANGE_EXTENDED_PROPERTY_FLAGGED, MapiPropertyType.Integer);
              EmailMessage em = (EmailMessage) resp.getItem();
              // 2 is flagged (follow up)
              // 0 is not flagged
              em.setExtendedProperty(flagPropertyDefinition, addOrRemove ? 2 : 0);
              itemsToUpdate.add(em);
            }
          }

          if (itemsToUpdate.size() == 0) {
            block.call(null);
            return;
          }

          // AutoResolve with SaveOnly stores the changes without sending the messages; each update
          // response matches the bind response at the same index.
          ServiceResponseCollection<UpdateItemResponse> updateResponses = account.updateItems(itemsToUpdate, null, ConflictResolutionMode.AutoResolve, MessageDisposition.SaveOnly, SendInvitationsOrCancellationsMode.SendToNone);
          for (int i = 0; i < updateResponses.getCount(); i++) {
            UpdateItemResponse resp = updateResponses.getResponseAtIndex(i);
            Item returnedItem = resp.getReturnedItem();
            // The returned item may be null; in that case use the item fetched above.
            if (returnedItem != null) {
              String eid = returnedItem.getId().toString();
              String changeKey =  returnedItem.getId().getChangeKey();
              long uid =  CanaryCoreRelationsManager.kRelations().hashForEid(eid);
              CanaryCoreRelationsManager.kRelations().saveChangekey(changeKey, uid);
            } else {
              Item alreadyFetchedItem = responses.getResponseAtIndex(i).getItem();
              String eid = alreadyFetchedItem.getId().toString();
              String changeKey =  alreadyFetchedItem.getId().getChangeKey();
              long uid =  CanaryCoreRelationsManager.kRelations().hashForEid(eid);
              CanaryCoreRelationsManager.kRelations().saveChangekey(changeKey, uid);
            }
          }
        }

        block.call(null);
        CCLog.d("[Exchange][" + session.username() + "]", " End: " + traceMethod);
      } catch (Exception e) {
        handleException(e);
        CCLog.d("[Exchange][" + session.username() + "]", " Exc: " + traceMethod);
        e.printStackTrace();
        block.call(e);
      }

      CCLog.d("[TIME][EXCHANGE]", "updateFlag: Took time : " + (CCTime.kSystemTime() - start));
    });
  }

  /**
   * Treats as retryable a ServiceRequestException whose message contains 500, 502 or 503, any
   * IOException, and any exception whose message contains the lower-case word timeout.
   */
  private boolean shouldRetry(Exception e) {
    boolean isRequestError = e instanceof ServiceRequestException;
    // Retry on server-side errors, I/O errors or timeout-related errors
    return (isRequestError && e.getMessage().contains("503")) ||
      (isRequestError && e.getMessage().contains("500")) ||
      (isRequestError && e.getMessage().contains("502")) ||
      (e instanceof IOException) ||
      (e.getMessage() != null && e.getMessage().contains("timeout"));
  }

  /**
   * Sends one MIME message on the shared pool and waits at most SEND_TIMEOUT_SECONDS. The worker
   * reconnects if needed, writes the message to bytes, wraps them as EWS MIME content and calls
   * sendAndSaveCopy. Any exception inside the worker is wrapped in RuntimeException, so the
   * exception rethrown from ExecutionException is that wrapper, whose message holds the original
   * exception's text.
   */
  private void sendWithTimeout(MimeMessage message) throws Exception {
    Future<?> future = cachedExecutor().submit(() -> {
      try {
        connectIfNeeded();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        message.writeTo(out);
        byte[] content = out.toByteArray();

        CCLog.d("[Exchange][SendMessage]",
          "[" + session.username() + "] Message size: " + content.length + " bytes");

        MimeContent ewsContent = new MimeContent("UTF-8", content);
        EmailMessage msg = new EmailMessage(account);
        msg.setMimeContent(ewsContent);
        CCLog.d("[Exchange][SendMessage]",
          "[" + session.username() + "] Sending message...");
        msg.sendAndSaveCopy();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });

    try {
      future.get(SEND_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    } catch (TimeoutException te) {
      // cancel(true) interrupts the worker thread before the timeout is reported to send.
      future.cancel(true);
      throw new TimeoutException("Send operation timed out after " +
        SEND_TIMEOUT_SECONDS + " seconds");
    } catch (ExecutionException ee) {
      throw (Exception) ee.getCause();
    }
  }

  /**
   * Returns the cached folder for an id, binding and caching it on a miss when a main client
   * exists. A bind failure goes through handleException and yields null. The whole lookup, network
   * bind included, holds the map lock, so concurrent lookups wait for one another.
   */
  public Folder getFolderForFolderId(FolderId folderId) {
    synchronized (foldersMap) {
      Folder folder = foldersMap.get(folderId.toString());
      if (folder == null && this.account != null) {
        try {
          folder = Folder.bind(this.account, folderId);
        } catch (Exception e){
          handleException(e);
          e.printStackTrace();
        }
        if (folder != null) {
          foldersMap.put(folderId.toString(), folder);
        }
      }

      return folder;
    }
  }

  /**
   * Converts a bound folder to the app's folder record: id, display name, slash path from
   * pathForFolder, type from folderTypeIdentifier, and a parent field of parent id, a bar, then
   * the folder's own id (parent P and folder F give "P|F"). A ServiceLocalException while reading
   * leaves the values not yet read null.
   */
  private CCRemoteFolder remoteFolder(Folder folder) {
    String folderId = folder.getId().toString();
    String folderName = null;
    String parentId = null;
    String path = pathForFolder(folder, null);
    String type = folderTypeIdentifier.identifyFolderType(folder);

    try {
      folderName = folder.getDisplayName();
      parentId = folder.getParentFolderId() + "|" + folderId;
    } catch (ServiceLocalException e) {
      e.printStackTrace();
    }
    return new CCRemoteFolder(folderId, folderName, path, parentId, type);
  }

  /**
   * Runs a filtered, id-only search of one folder on the general queue and returns the matching
   * uids, hashing each item id and storing its change key. Pages hold 1000 items, in the server's
   * order, with no limit. getFolder calls folderCompletion synchronously inside the queued task,
   * so the search finishes before the task ends.
   */
  private void search(String folderName, SearchFilter filter, CCExchangeFetchUidsBlock block){
    String traceMethod = CCTraceHelper.traceMethod(3);
    queue.executeAsync(() -> {

      try {

        connectIfNeeded();

        CCExchangeGetFolderBlock folderCompletion= (error, folder) -> {
          try {
            if (error == null) {
              CCLog.d("[Exchange][" + session.username() + "][" + folder.getDisplayName() +"]", " Start: " + traceMethod);
              ItemView itemView = new ItemView(1000);
              PropertySet propertySet = new PropertySet(BasePropertySet.IdOnly);
              itemView.setPropertySet(propertySet);

              CCUidSet items = CCUidSet.newSet();
              fetchItems(itemView, folder, filter, item -> {

                String subject = ((Item) item).getId().toString();
                String changeKey =   ((Item) item).getId().getChangeKey();
                long uid =  CanaryCoreRelationsManager.kRelations().hashForEid(subject);
                items.addIndex(uid);
                CanaryCoreRelationsManager.kRelations().saveChangekey(changeKey, uid);

              }, false, null);

              block.call(null, items);
              CCLog.d("[Exchange][" + session.username() + "][" + folder.getDisplayName() +"]", " End: " + traceMethod);
            } else {
              CCLog.d("[Exchange][" + session.username() + "]", " Exc: " + traceMethod);
              error.printStackTrace();
              block.call(error, null);
            }
          } catch (Exception e) {
            handleException(e);
            CCLog.d("[Exchange][" + session.username() + "]", " Exc: " + traceMethod);
            e.printStackTrace();
            block.call(e, null);
          }
        };

        getFolder(folderName, folderCompletion);
      } catch (Exception e) {
        handleException(e);
        CCLog.d("[Exchange][" + session.username() + "]", " Exc: " + traceMethod);
        e.printStackTrace();
        block.call(e, null);
      }
    });
  }

  /**
   * Adds the kind of flag named in flag to the items; see updateFlag.
   */
  public void addFlag(Flags flag, CCUidSet uids, CCExchangeCompletionBlock block){
    updateFlag(flag, true, uids, block);
  }

  /**
   * Lists the folder's uids up to limit without a filter; see uids.
   */
  public void all(String folder, Integer limit, CCIMAPFetchUidsBlock block) {
    this.uids(folder, limit, null, block);
  }

  /**
   * Stores a MIME message in a folder without sending it, on the general queue, and reports its
   * new uid. The message is written to bytes, created in the target folder with SaveOnly, then
   * bound again by ewsMsg's id to read the id and change key that the uid and stored change key
   * come from. If no response succeeds, block gets an "Append Fails!" error.
   */
  public void append(MimeMessage msg, String folder, CCExchangeAppendBlock block) {
    String traceMethod = CCTraceHelper.traceMethod(3);
    queue.executeAsync(() -> {
      try {
        connectIfNeeded();
        CCExchangeGetFolderBlock folderCompletion= (error, ewsFolder) -> {
          try {
            if (error == null) {
              CCLog.d("[Exchange][" + session.username() + "][" + ewsFolder.getDisplayName() +"]", " Start: " + traceMethod);
              ByteArrayOutputStream out = new ByteArrayOutputStream();
              msg.writeTo(out);
              byte[] content = out.toByteArray();
              MimeContent ewsContent = new MimeContent("UTF-8", content);
              EmailMessage ewsMsg = new EmailMessage(account);
              ewsMsg.setMimeContent(ewsContent);

              ArrayList<Item> messages = new ArrayList<>();
              messages.add(ewsMsg);
              ServiceResponseCollection<ServiceResponse> responseCollection = account.createItems(messages, ewsFolder.getId(), MessageDisposition.SaveOnly, SendInvitationsMode.SendToNone);

              for (ServiceResponse resp : responseCollection) {
                // there should only be one response
                if (resp.getResult().equals(ServiceResult.Success)){
                  Item rItem = account.bindToItem(ewsMsg.getId(), PropertySet.FirstClassProperties);
                  String subject = rItem.getId().toString();
                  String changeKey = rItem.getId().getChangeKey();
                  Long appendUID = CanaryCoreRelationsManager.kRelations().hashForEid(subject);
                  CanaryCoreRelationsManager.kRelations().saveChangekey(changeKey, appendUID);
                  block.call(null, appendUID);

                  return;
                }
              }
              Exception error2 = new Exception("Append Fails! ");
              block.call(error2, null);
              CCLog.d("[Exchange][" + session.username() + "][" + ewsFolder.getDisplayName() +"]", " End: " + traceMethod);
            } else {
              CCLog.d("[Exchange][" + session.username() + "]", " Exc: " + traceMethod);
              error.printStackTrace();
              block.call(error, null);
            }
          } catch (Exception e) {
            handleException(e);
            CCLog.d("[Exchange][" + session.username() + "]", " Exc: " + traceMethod);
            e.printStackTrace();
            block.call(e, null);
          }
        };

        getFolder(folder, folderCompletion);
      } catch (Exception e) {
        handleException(e);
        CCLog.d("[Exchange][" + session.username() + "]", " Exc: " + traceMethod);
        e.printStackTrace();
        block.call(e, null);
      }
    });
  }

  /**
   * Builds a MIME outline of an EWS message without body content: a multipart whose first part is
   * an empty text/plain part, followed by one empty part per attachment. From falls back to
   * Sender, and recipients whose string form is empty are skipped. Returns null on
   * ServiceLocalException, MessagingException or UnsupportedEncodingException.
   */
  public  MimeMessage builderFromMessage(EmailMessage msg){
    try {
      // A null mail session and an empty stream give a blank message that the steps below fill in.
      MimeMessage mime = new MimeMessage((javax.mail.Session) null, new ByteArrayInputStream(new byte[] {}));
      MimeMultipart multipart = new MimeMultipart();
      MimeBodyPart bodyPart = new MimeBodyPart();
      bodyPart.setContent("", "text/plain");
      multipart.addBodyPart(bodyPart);

      if (msg.getFrom() != null) {
        InternetAddress from = CCMimeHelper.getAddress(msg.getFrom().getAddress());
        from.setPersonal(msg.getFrom().getName());
        mime.setFrom(from);
      } else if (msg.getSender() != null){
        // Fall back to the sender when no From is present.
        InternetAddress from = CCMimeHelper.getAddress(msg.getSender().getAddress());
        from.setPersonal(msg.getSender().getName());
        mime.setFrom(from);
      }

      for (EmailAddress emailAddr : msg.getToRecipients()) {
        if(emailAddr != null && !emailAddr.toString().isEmpty()) {
          mime.addRecipient(Message.RecipientType.TO, internetAddress(emailAddr));
        }
      }
      for (EmailAddress emailAddr : msg.getCcRecipients()) {
        if(emailAddr != null && !emailAddr.toString().isEmpty()) {
          mime.addRecipient(Message.RecipientType.CC, internetAddress(emailAddr));
        }
      }
      for (EmailAddress emailAddr : msg.getBccRecipients()) {
        if(emailAddr != null && !emailAddr.toString().isEmpty()) {
          mime.addRecipient(Message.RecipientType.BCC, internetAddress(emailAddr));
        }
      }

      mime.setSubject(msg.getSubject());
      // Exchange returns the internet message ID wrapped in angle brackets; strip them.
      String internetMessageID = msg.getInternetMessageId();
      if (internetMessageID.startsWith("<") && internetMessageID.endsWith(">")) {
        internetMessageID = internetMessageID.substring(1, internetMessageID.length() - 1);
      }
      mime.setHeader("Message-ID", internetMessageID);
      if (msg.getReferences() != null) {
        // Splits before each '<' and joins the pieces with CRLF, so "<a@x><b@y>" becomes the two
        // ids on separate lines.
        String refArr = String.join("\r\n", msg.getReferences().split("(?=\\<)"));
        mime.setHeader("References", refArr);
      }
      // Reply-To is rebuilt from every EWS reply-to address through internetAddress; with none, an
      // empty array is passed.
      InternetAddress[] replyTos = new InternetAddress[msg.getReplyTo().getCount()];
      List<EmailAddress> replyToAddresses = msg.getReplyTo().getItems();
      for (int x = 0; x < msg.getReplyTo().getCount(); x++) {
        InternetAddress replyTo = internetAddress(replyToAddresses.get(x));
        replyTos[x] = replyTo;
      }
      mime.setReplyTo(replyTos);
      if (msg.getInReplyTo() != null) {
        mime.setHeader("In-Reply-To", msg.getInReplyTo());
      }
      // ReceivedTime is a private header that carries the received date in Date.toString() form.
      mime.setHeader("ReceivedTime", msg.getDateTimeReceived().toString());
      mime.setSentDate(msg.getDateTimeSent());

      InternetMessageHeaderCollection iHeaders = msg.getInternetMessageHeaders();
      if (iHeaders != null) {
        for (InternetMessageHeader iHead : iHeaders) {
          String key = iHead.getName().trim();
          String value = iHead.getValue();
          // Restore Canary-added headers
          if (kCanaryExtraHeaders.contains(key)) {
            mime.setHeader(key, value);
          }
        }
      }

      // Attachment parts carry no content. Each part's description is "exxxxuid" plus the
      // relations-manager hash of the attachment id, the same form insertAttachmentDataForMessage
      // writes.
      if (msg.getAttachments().getItems().size() > 0) {
        for (Attachment attachment : msg.getAttachments()) {
          MimeBodyPart newAttachPart = new MimeBodyPart();
          newAttachPart.setFileName(attachment.getName());
          long hash = CanaryCoreRelationsManager.kRelations().hashForEid(attachment.getId());
          newAttachPart.setDescription("exxxxuid" + hash);
          String contentID = attachment.getContentId();
          newAttachPart.setContentID(contentID);
          // A missing content type falls back to application/octet-stream.
          newAttachPart.setHeader("Content-Type", attachment.getContentType() != null ? attachment.getContentType() : "application/octet-stream");
          newAttachPart.setHeader("Content-Location", attachment.getContentLocation());
          if (attachment.getIsInline()) {
            newAttachPart.setDisposition(MimeBodyPart.INLINE);
          } else {
            newAttachPart.setDisposition(MimeBodyPart.ATTACHMENT);
          }

          multipart.addBodyPart(newAttachPart);
        }
      }
      mime.setContent(multipart);
      return mime;
    } catch (ServiceLocalException | MessagingException | UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Ends the EWS client for good. cancelled is set first so no new client can be built, idle
   * teardown is queued on idleQueue, then the main, idle and render clients are dropped under the
   * instance lock and isAlive is cleared.
   */
  public void cancel() {
    cancelled = true;
    stopIdle();
    synchronized (this) {
      this.account = null;
      this.idleAccount = null;
      this.renderAccount = null;
      this.isAlive = false;
    }
    CCLog.d("[Exchange][" + session.username() + "]", "EWS client ended");
  }

  /**
   * Synchronized, so calls from different queues trigger at most one reconnect at a time; after a
   * failed connect isAlive stays false and the next call tries again.
   */
  public synchronized void connectIfNeeded() {
    if (!this.isAlive) {
      CCLog.d("[Exchange]", "Connecting service: ");
      connectService();
    }

  }

  /**
   * Creates a mail folder under the folder whose id is parentName, or under the message root when
   * parentName is null, then asks the sync manager to resynchronize the account before calling
   * back. A missing parent or a failed save is passed to block and skips the resync. The outer
   * catch covers only handing the task to the queue.
   */
  public void createFolder( String name, String parentName, CCExchangeCompletionBlock block){
    String traceMethod = CCTraceHelper.traceMethod(3);
    try {
      queue.executeAsync(()->{
        CCLog.d("[Exchange][" + session.username() +"][" + name +"]", " Start: " + traceMethod);
        Exception error = null;
        try {
          connectIfNeeded();
          Folder parent = null;
          if (parentName != null) {
            FolderId fId = new FolderId(parentName);
            parent = getFolderForFolderId(fId);
            if (parent == null) {
              throw new Exception("Parent folder not found: " + parentName);
            }
          }

          Folder folder = new Folder(account);
          folder.setDisplayName(name);
          // IPF.Note is the class fetchFoldersWithCompletion filters on, so the new folder appears
          // in the next listing.
          folder.setFolderClass("IPF.Note");
          if (parent != null) {
            folder.save(parent.getId());
          } else {
            folder.save(WellKnownFolderName.MsgFolderRoot);
          }

          CCLog.d("[Exchange][" + session.username() +"][" + name +"]", " End: " + traceMethod);
        } catch (Exception e) {
          error = e;
          handleException(error);
          CCLog.d("[Exchange][" + session.username() +"][" + name +"]", " Exc: " + traceMethod);
          e.printStackTrace();
        }

        if (error == null){
          try {
            CCFolderSynchronizationManager.kSync().
                synchronizeServerContentForAccount(this.session);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }

        Exception lError = error;
        callBack(traceMethod, () -> block.call(lError));
      });
    } catch (Exception e) {
      e.printStackTrace();
      block.call(e);
    }

  }

  /**
   * Hard-deletes the folder with the given id on the general queue and calls back; unlike
   * createFolder, the account resync runs after the callback, and only on success.
   */
  public void deleteFolder( String folder, CCExchangeCompletionBlock block){
    String traceMethod = CCTraceHelper.traceMethod(3);
    queue.executeAsync(()->{
      Exception error= null;
      try {
        connectIfNeeded();
        CCLog.d("[Exchange][" + session.username() +"][" + folder +"]", " Start: " + traceMethod);
        // The main client is copied to a local, so the delete uses one client even if another
        // queue reconnects meanwhile.
        CCExchangeServiceImplementation lAccount = account;
        FolderId fId = new FolderId(folder);
        lAccount.deleteFolder(fId, DeleteMode.HardDelete);
        CCLog.d("[Exchange][" + session.username() +"][" + folder +"]", " End: " + traceMethod);

      } catch (Exception e) {
        error = e;
        handleException(error);
        error.printStackTrace();
        CCLog.d("[Exchange][" + session.username() +"]", " Exc: " + traceMethod);
      }
      Exception lError = error;
      callBack(traceMethod, () -> block.call(lError));

      if (error == null){
        try {
          CCFolderSynchronizationManager.kSync().
              synchronizeServerContentForAccount(this.session);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

    });
  }

  /**
   * fetch, with the attachment count of each fetched message as the fifth list.
   */
  @Override
  public void quick(CCUidSet uids, CCExchangeQuickFetchBlock block) {
    fetch(uids, (error, ids, flags, messages) -> {
      ArrayList<Integer> attachmentCounts = new ArrayList<>();
      if (messages != null) {
        for (MimeMessage message : messages) {
          // The counts come from each parsed message, so the counts list lines up index by index
          // with the messages list.
          attachmentCounts.add(CCMimeHelper.getAttachments(message).size());
        }
      }
      block.call(error, ids, flags, messages, attachmentCounts);
    });
  }

  /**
   * Downloads full MIME content, read state and the flag property for the given uids in one
   * batched bind on the general queue. Uids without a mapping are left out of the request. Items
   * whose MIME is missing or parses to null content are skipped, so the uid, flag and body lists
   * line up with each other but may be shorter than the input set.
   */
  public  void fetch(CCUidSet uids, CCExchangeFetchBlock block) {
    String traceMethod = CCTraceHelper.traceMethod(3);
    queue.executeAsync((() -> {

      try {

        connectIfNeeded();

        CCLog.d("[Exchange][" + session.username() + "]", " Start: " + traceMethod);

        ArrayList<ArrayList<String>> eids = this.uidsToEids(uids);
        ItemView itemView = new ItemView(1);
        ExtendedPropertyDefinition flagPropertyDefinition = new ExtendedPropertyDefinition(EXCHANGE_EXTENDED_PROPERTY_FLAGGED, MapiPropertyType.Integer);
        PropertySet propertySet = new PropertySet(ItemSchema.Id, EmailMessageSchema.MimeContent, EmailMessageSchema.IsRead, flagPropertyDefinition);
        itemView.setPropertySet(propertySet);

        double start = CCTime.kSystemTime();

        ServiceResponseCollection<GetItemResponse> responses;

        ArrayList<ItemId> ids = CCNullSafety.newList();
        for (ArrayList<String> id : eids) {
          if (id == null) { continue; }
          ItemId ewsId = new ItemId(id.get(0));
          ids.add(ewsId);
        }

        // One batched request for all ids; its responses are walked in order below.
        responses = account.bindToItems(ids, propertySet);

        CCLog.d("[Exchange][" + session.username() + "]", "[FETCH] " + responses.getCount() + " messages, took " + (CCTime.kSystemTime() - start) + "s");

        ArrayList<Long> fetchedUids = new ArrayList<>();
        ArrayList<Flags> flags = new ArrayList<Flags>();
        ArrayList<MimeMessage> bodies = new ArrayList<MimeMessage>();

        for (GetItemResponse mail : responses) {
          EmailMessage message = (EmailMessage) mail.getItem();
          if (message.getMimeContent() == null) {
            CCLog.d("[Exchange]", "No mime content found for message: " + message);
            continue;
          }
          javax.mail.Session s = null;
          // The raw MIME bytes are parsed with no mail session.
          ByteArrayInputStream stream = new ByteArrayInputStream(message.getMimeContent().getContent());
          MimeMessage mimeMessage = new MimeMessage(s, stream);
          stream.close();
          if(mimeMessage.getContent() == null) {
            CCLog.d("[Exchange]", "Couldn't parse mime message: " + message);
            continue;
          }

          fetchedUids.add(CanaryCoreRelationsManager.kRelations().hashForEid(message.getId().toString()));
          Flags newFlags = new Flags();
          if(message.getIsRead()) {
            newFlags.add(Flags.Flag.SEEN);
          }
          Iterable<ExtendedProperty> extendedProperties = message.getExtendedProperties();
          for (ExtendedProperty prop : extendedProperties) {
            // Only the integer value 2 counts as flagged; the 0 that updateFlag writes, or any
            // other value, leaves FLAGGED off.
            if (prop.getPropertyDefinition().getTag() == EXCHANGE_EXTENDED_PROPERTY_FLAGGED && prop.getValue().equals(2)){
              newFlags.add(Flags.Flag.FLAGGED);
            }
          }
          flags.add(newFlags);
          bodies.add(mimeMessage);
        }

        block.call(null, fetchedUids, flags, bodies);
        CCLog.d("[Exchange][" + session.username() + "]", " End: " + traceMethod);
      } catch (Exception e) {
        handleException(e);
        CCLog.d("[Exchange][" + session.username() + "]", " Exc: " + traceMethod);
        e.printStackTrace();
        block.call(e, null, null, null);
      }
    }));
  }

  /**
   * Downloads one file attachment's bytes on the render queue through the render client.
   * attachment.uniqueID is parsed as an int and looked up as a message hash to find the EWS item.
   * When the request has a content id, only the file attachment with that id is loaded; without
   * one, every file attachment is tried in order. A loaded attachment is returned when it has
   * content and either has a content id or the requested filename; otherwise block gets a
   * not-found error.
   */
  public  void fetchAttachment(CCAttachment attachment, CCExchangeFetchAttachmentBlock block) {
    String traceMethod = CCTraceHelper.traceMethod(3);
    renderQueue.executeAsync(() -> {
      String eidString = null;
      try {
        connectIfNeeded();

        CCLog.d("[Exchange][" + session.username() + "][" + attachment.filename +  "]", " Start: " + traceMethod);

        eidString = CanaryCoreRelationsManager.kRelations().eidForHash(Integer.parseInt(attachment.uniqueID));
        ItemId itemId = new ItemId(eidString);
        CCExchangeServiceImplementation service = renderAccount();
        Item mail = Item.bind(service, itemId);

        if (mail != null) {
          mail.load();
          for (Attachment att : mail.getAttachments()) {
            if (att instanceof FileAttachment) {
              boolean useThisAttachment = attachment.contentId == null || attachment.contentId.equals(att.getContentId());
              if (!useThisAttachment) continue;
              att.load();
              FileAttachment fileAttachment = (FileAttachment) att;
              byte[] content = fileAttachment.getContent();
              if (content != null && (att.getContentId() != null || CCNullSafety.nullSafeEquals(attachment.filename, fileAttachment.getName()))) {
                block.call(null, content);
                return;
              }
            }
          }
        }
        block.call(new Exception("Could not find message with attachment"), null);
        CCLog.d("[Exchange][" + session.username() +  "][" + attachment.filename +  "]", " End: " + traceMethod);
      } catch (Exception e) {
        handleException(e);
        CCLog.d("[Exchange][" + session.username() + "][" + attachment.filename +  "]", " UniqueID: "+ attachment.uniqueID + " attId: " + eidString);
        CCLog.d("[Exchange][" + session.username() + "][" + attachment.filename +  "]", " Exc: " + traceMethod);
        e.printStackTrace();
        block.call(e, null);
      }
    });
  }

  /**
   * Lists every mail folder below the message root in one deep, unpaged search filtered to class
   * IPF.Note, and reports them as CCRemoteFolder records. The root is bound first; with no main
   * client, the callback gets an "Unable to fetch root folder" error. The cache is cleared and
   * refilled before conversion, so pathForFolder finds the listed parents in the cache instead of
   * binding each one.
   */
  public  void fetchFoldersWithCompletion(CCIMAPFetchFoldersBlock block){
    String traceMethod = CCTraceHelper.traceMethod(3);

    queue.executeAsync(()-> {
      ArrayList<CCRemoteFolder> folders = null;
      Exception error = null;
      try {
        CCLog.d("[Exchange][" + session.username() + "]", " Start: " + traceMethod);
        connectIfNeeded();

        Folder msgFolderRoot = null;
        CCExchangeServiceImplementation lAccount = account;
        if (lAccount != null) {
          msgFolderRoot = Folder.bind(lAccount, WellKnownFolderName.MsgFolderRoot);
        }

        ExtendedPropertyDefinition PR_FOLDER_PATH = new ExtendedPropertyDefinition(EXCHANGE_PROPERTY_TAG_PATH,
            MapiPropertyType.String);
        PropertySet propertySet = new PropertySet(BasePropertySet.FirstClassProperties, PR_FOLDER_PATH);
        // Integer.MAX_VALUE as the page size asks for all folders in a single response, so no
        // offset paging is done.
        FolderView view = new FolderView(Integer.MAX_VALUE);
        view.setPropertySet(propertySet);
        view.setTraversal(FolderTraversal.Deep);

        if (msgFolderRoot != null) {
          String email = session.username();

          SearchFilter sf = new SearchFilter.IsEqualTo(FolderSchema.FolderClass, "IPF.Note");
          FindFoldersResults findResults = account.findFolders(WellKnownFolderName.MsgFolderRoot, sf, view);

          CCLog.d("[Exchange][" + email + "]", "[Begin] Fetch folders -----------------");
          ArrayList<Folder> allFolders = new ArrayList<>();

          for (Folder folder : findResults.getFolders()) {
            CCLog.d("[Exchange][" + email + "]", "\t -->" + folder.getDisplayName());
            allFolders.add(folder);
          }

          // Clearing first drops folders that no longer exist on the server from the cache.
          foldersMap.clear();
          this.populateFolderMap(allFolders);
          folders = new ArrayList<>(allFolders.size());

          for (Folder folder : allFolders) {
            CCRemoteFolder remoteFolder = remoteFolder(folder);
            folders.add(remoteFolder);
          }

          CCLog.d("[Exchange][" + email + "]", "[End] Fetch folders -----------------");
        } else {
          CCLog.d("[Exchange][" + session.username() + "]", " Exc: " + traceMethod);
          error = new Exception("Unable to fetch root folder");
        }
        CCLog.d("[Exchange][" + session.username() + "]", " End: " + traceMethod);
      } catch (Exception e) {
        error = e;
        handleException(error);
        CCLog.d("[Exchange][" + session.username() + "]", " Exc: " + traceMethod);
        error.printStackTrace();
      }
      ArrayList<CCRemoteFolder> lFolders = folders;
      Exception lError = error;
      callBack(traceMethod, () -> block.call(lError, lFolders));
    });
  }

  /**
   * Reads read state, the flag property and the internet message id for the given uids in one
   * batched bind on the general queue. Responses without an item, without an id, or with a message
   * id shorter than two characters are skipped. The uid, flag and message-id lists stay aligned by
   * index.
   */
  public  void flags(String folderId, CCUidSet uids, CCExchangeFetchFlagsBlock block) {
    String traceMethod = CCTraceHelper.traceMethod(3);

    queue.executeAsync((() -> {
      double start = CCTime.kSystemTime();
      try {
        connectIfNeeded();

        CCLog.d("[Exchange][" + session.username() + "]", " Start: " + traceMethod);

        ArrayList<ArrayList<String>> eids = uidsToEids(uids);

        ExtendedPropertyDefinition flagPropDefinition = new ExtendedPropertyDefinition(EXCHANGE_EXTENDED_PROPERTY_FLAGGED, MapiPropertyType.Integer);
        PropertySet propertySet = new PropertySet(BasePropertySet.IdOnly, EmailMessageSchema.InternetMessageId, flagPropDefinition, EmailMessageSchema.IsRead);

        ServiceResponseCollection<GetItemResponse> responses;
        ArrayList<ItemId> ids = CCNullSafety.newList();
        for (ArrayList<String> id : eids) {
          ItemId ewsId = new ItemId(id.get(0));
          ids.add(ewsId);
        }

        responses = account.bindToItems(ids, propertySet);

        ArrayList<Long> fetchedUids = new ArrayList<>();
        ArrayList<Flags> flags = new ArrayList<>();
        ArrayList<String> messageIds = new ArrayList<>();

        for (GetItemResponse mail : responses) {
          EmailMessage message = (EmailMessage) mail.getItem();
          if (message == null) {
            continue;
          }

          String mId = message.getInternetMessageId();
          if (mId == null || mId.length()  < 2) {
            continue;
          }

          if (message.getId() == null) {
            continue;
          }

          // Drops the first and last characters, taken as angle brackets: "<abc@x>" becomes
          // "abc@x".
          String messageId = mId.substring(1, mId.length() - 1);

          messageIds.add(messageId);
          fetchedUids.add(CanaryCoreRelationsManager.kRelations().hashForEid(message.getId().toString()));
          Flags newFlags = new Flags();
          if(message.getIsRead()) {
            newFlags.add(Flags.Flag.SEEN);
          }
          Iterable<ExtendedProperty> extendedProperties = message.getExtendedProperties();
          for (ExtendedProperty prop : extendedProperties) {
            if (prop.getPropertyDefinition().getTag() == EXCHANGE_EXTENDED_PROPERTY_FLAGGED && prop.getValue().equals(2)){
              newFlags.add(Flags.Flag.FLAGGED);
            }
          }
          flags.add(newFlags);
        }

        block.call(null, fetchedUids, flags, messageIds);
        CCLog.d("[Exchange][" + session.username() + "]", " End: " + traceMethod);
      } catch (Exception e) {
        handleException(e);
        CCLog.d("[Exchange][" + session.username() + "]", " Exc: " + traceMethod);
        e.printStackTrace();
        block.call(e, null, null, null);
      }

      CCLog.d("[TIME][EXCHANGE]", "flags: Took time : " + (CCTime.kSystemTime() - start));
    }));
  }

  /**
   * Resolves a folder id string through the cache or a bind and calls block synchronously on the
   * current thread with the folder or an error; search, append and uids call it from tasks already
   * running on the general queue.
   */
  public void getFolder(String folder, CCExchangeGetFolderBlock block) {
    try {
      this.connectIfNeeded();
      FolderId fId = new FolderId(folder);
      Folder ewsFolder = getFolderForFolderId(fId);

      if (ewsFolder != null) {
        block.call(null, ewsFolder);
      } else {
        Exception error = new Exception("Couldn't get folder");
        block.call(error, null);
      }
    } catch (Exception e) {
      handleException(e);
      e.printStackTrace();
      block.call(e, null);
    }
  }

  /**
   * Binds the message root on the general queue. The null check runs before connectIfNeeded, so
   * with no main client the block gets "Service cannot be null" without a connect attempt.
   */
  public void getRootFolder(CCExchangeGetFolderBlock block) {
    queue.executeAsync(() -> {
      if (this.account != null){
        this.connectIfNeeded();
        try {
          Folder rootFolder = Folder.bind(this.account, WellKnownFolderName.MsgFolderRoot);
          block.call(null, rootFolder);
        } catch (Exception e) {
          handleException(e);
          e.printStackTrace();
          block.call(e, null);
        }

      } else {
        Exception error = new Exception("Service cannot be null");
        block.call(error, null);
      }
    });
  }


  /**
   * Any ServiceRequestException marks the main client as dead so the next connectIfNeeded rebuilds
   * it. A 403 also goes to handleForbidden with all four clients, so any of them can supply the
   * policy header. Other exception types leave state untouched.
   */
  public void handleException(Exception e) {
    if (e instanceof ServiceRequestException) {
      this.isAlive = false;
      if (isForbidden(e)) handleForbidden(account, statusAccount, renderAccount, idleAccount);
    }
  }

  /**
   * Returns the idle client, building it on first use under the instance lock; a failed build
   * leaves null and the next call tries again. cancel clears this field under the same lock.
   */
  public CCExchangeServiceImplementation idleAccount() {
    synchronized (this) {
      if (idleAccount == null) {
        try {
          idleAccount = createService(false);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      return idleAccount;
    }
  }

  /**
   * Starts push notifications for the Inbox on the idle client, first giving that client the
   * caller's certificate policy. The Inbox bind runs on the calling thread and throws to the
   * caller. Events are reduced to a possibly-new-mail flag: true for any non-empty batch, false
   * for error callbacks.
   */
  @Override
  public void idleInbox(AtomicReference<Double> idleStart, boolean ignoreCert, CCMailIdleBlock block) throws Exception {
    CCExchangeServiceImplementation idleSvc = idleAccount();
    if (idleSvc != null) {
      idleSvc.ignoreCertificates.set(ignoreCert);
    }

    idleFolder(Folder.bind(idleSvc, WellKnownFolderName.Inbox), idleStart, (exception, items) -> {
      boolean possiblyHasNew = items != null && items.size() > 0;
      if (possiblyHasNew) {
        CCLog.d("[IDLE][EXCHANGE][RESPONSE]", items.toString());
      }
      block.call(exception, possiblyHasNew);
    });
  }

  /**
   * Annotates an already parsed MIME message in place, on the calling thread. Each EWS attachment
   * of the uid's item is matched to the first body part with the same file name whose content id
   * is absent or equal once angle brackets are removed. That part gets the "exxxxuid" description
   * with the attachment id's hash, and the EWS content id if it had none. The body must be a
   * MimeMultipart. Any exception ends in a log line and may leave the message partly annotated.
   */
  public void insertAttachmentDataForMessage(long uid, MimeMessage mimeMessage){
    // attachment content IDs and unique IDs are fetched in a separate call
    try {
      MimeMultipart multipart = (MimeMultipart) mimeMessage.getContent();

      String traceMethod = "insertAttachmentDataForMessage";
      connectIfNeeded();

      CCLog.d("[Exchange][" + session.username() + "]", " Start: " + traceMethod);

      PropertySet propertySet = new PropertySet(EmailMessageSchema.Attachments, EmailMessageSchema.InternetMessageHeaders, EmailMessageSchema.HasAttachments);
      ServiceResponseCollection<GetItemResponse> responses;
      ArrayList<ItemId> ids = CCNullSafety.newList();

      String eid = CanaryCoreRelationsManager.kRelations().eidForHash(uid);
      if (eid != null) {
        CCLog.d("[Exchange][" + session.username() + "] ", traceMethod + " EID: " + eid + " for UID: " + uid);
        ItemId ewsId = new ItemId(eid);
        ids.add(ewsId);
      } else {
        CCLog.d("[Exchange][" + session.username() + "] ", traceMethod + " Exc: No EID for UID: " + uid);
      }
      responses = account.bindToItems(ids, propertySet);
      for (GetItemResponse response : responses){

        EmailMessage message = (EmailMessage) response.getItem();
        if (message.getAttachments().getItems().size() > 0) {
          for (Attachment attachment : message.getAttachments()) {
            // Only direct children of the top multipart are examined; nested multiparts are not
            // searched.
            for(int c = 0; c < multipart.getCount(); c++){
              MimeBodyPart bodyPart = (MimeBodyPart) multipart.getBodyPart(c);
              String bodyContentID = bodyPart.getContentID();
              if (bodyContentID != null && bodyContentID.startsWith("<") && bodyContentID.endsWith(">")) {
                bodyContentID = bodyContentID.substring(1, bodyContentID.length() - 1);
              }
              boolean isFileNameTheSame = Objects.equals(bodyPart.getFileName(), attachment.getName());
              boolean isContentIDNilOrSame = bodyContentID == null || Objects.equals(bodyContentID, attachment.getContentId());
              if (isFileNameTheSame && isContentIDNilOrSame) {
                long uid2 = CanaryCoreRelationsManager.kRelations().hashForEid(attachment.getId());
                bodyPart.setDescription("exxxxuid" + uid2);
                CCLog.d("[Exchange][" + session.username() + "]", traceMethod + " Found attachment for hash: " + uid2);
                if (bodyContentID == null) {
                  bodyPart.setContentID(attachment.getContentId());
                }
                // Stops at the first matching part for this attachment and moves on to the next
                // attachment.
                break;
              }
            }
          }
        }
      }

      CCLog.d("[Exchange][" + session.username() + "]", " End: " + traceMethod);

    } catch (Exception e) {
      CCLog.d("[Exchange][" + session.username() + "]", "insertAttachmentDataForMessage Exc: " + e.getMessage());

    }

  }

  /**
   * Moves items to the destination's EWS folder id on the general queue. The third moveItems
   * argument asks for the moved items to be returned; each returned item's id is hashed to a uid
   * and its change key stored under it. The caller learns only success or error. connectIfNeeded
   * runs before the try, outside the error path.
   */
  public  void move(CCUidSet uids, CCFolder destination, CCExchangeCompletionBlock block) {
    String traceMethod = CCTraceHelper.traceMethod(3);

    queue.executeAsync(() -> {
      double start = CCTime.kSystemTime();
      connectIfNeeded();
      try {
        CCLog.d("[Exchange][" + session.username() + "][" + destination.path() + "]", " Start: " + traceMethod);
        ArrayList<ArrayList<String>> eids = uidsToEids(uids);
        Iterable<MoveCopyItemResponse> responses;
        ArrayList<ItemId> ids = new ArrayList<>();
        for (ArrayList<String> id : eids) {
          if (id == null) {
            continue;
          }
          ItemId ewsId = new ItemId(id.get(0));
          ids.add(ewsId);
        }
        // Binding first confirms that the destination exists; the move then uses the bound
        // folder's id.
        Folder folder = Folder.bind(account, new FolderId(destination.exchangeFolderId));
        responses = account.moveItems(ids, folder.getId(), true);

        for (MoveCopyItemResponse resp : responses){
          Item msg = resp.getItem();
          if (msg != null) {
            String subject = msg.getId().toString();
            String changeKey =   msg.getId().getChangeKey();
            long UID =  CanaryCoreRelationsManager.kRelations().hashForEid(subject);
            CanaryCoreRelationsManager.kRelations().saveChangekey(changeKey, UID);
          }
        }

        block.call(null);
        CCLog.d("[Exchange][" + session.username() + "][" + destination.path() + "]", " End: " + traceMethod);
      } catch (Exception e) {
        handleException(e);
        CCLog.d("[Exchange][" + session.username() + "][" + destination.path() + "]", " Exc: " + traceMethod);
        e.printStackTrace();
        block.call(e);
      }

      CCLog.d("[TIME][EXCHANGE]", "move: Took time : " + (CCTime.kSystemTime() - start));
    });
  }

  /**
   * Permanently deletes the items for the given uids without sending meeting cancellations; uids
   * without a mapping are skipped.
   */
  public  void remove( CCUidSet uids, CCExchangeCompletionBlock block) {
    String traceMethod = CCTraceHelper.traceMethod(3);
    queue.executeAsync((() -> {
      try {
        connectIfNeeded();

        CCLog.d("[Exchange][" + session.username() +"][" + uids.size() +"]", " Start: " + traceMethod);

        ArrayList<ArrayList<String>> eids = uidsToEids(uids);
        ArrayList<ItemId> ids = new ArrayList<>();

        for (ArrayList<String> id : eids) {
          if (id == null) { continue; }
          ItemId ewsId = new ItemId(id.get(0));
          ids.add(ewsId);
        }

        account.deleteItems(ids, DeleteMode.HardDelete, SendCancellationsMode.SendToNone, null);
        block.call(null);

        CCLog.d("[Exchange][" + session.username() + "][" + uids.size() +"]", " End: " + traceMethod);
      } catch (Exception e) {
        handleException(e);
        CCLog.d("[Exchange][" + session.username() + "][" + uids.size() +"]", " Exc: " + traceMethod);
        e.printStackTrace();
        block.call(e);
      }
    }));
  }

  /**
   * Clears the kind of flag named in flag; see updateFlag, where DELETED still deletes.
   */
  public void removeFlag( Flags flag, CCUidSet uids,  CCExchangeCompletionBlock block) {
    updateFlag(flag, false, uids, block);
  }


  /**
   * Renames an already bound folder object on the server. The object's display name is changed
   * before the update, so it stays changed even if the update fails.
   */
  public  void renameFolder(Folder folder, String newName, CCExchangeCompletionBlock block){
    String traceMethod = CCTraceHelper.traceMethod(3);

    queue.executeAsync(() -> {
      try {
        CCLog.d("[Exchange][" + session.username() + "]", " Start: " +  traceMethod);
        connectIfNeeded();

        if (account != null) {
          folder.setDisplayName(newName);
          folder.update();
          CCLog.d("[Exchange][" + session.username() + "]", " End: " +  traceMethod);
          block.call(null);
        } else {
          block.call(new Exception("service is not available!"));
        }
      } catch (Exception e) {
        handleException(e);
        CCLog.d("[Exchange][" + session.username() + "]", " Exc: " +  traceMethod);
        e.printStackTrace();
        block.call(e);
      }
    });
  }

  /**
   * Fetches one message's body and raw MIME on the render queue through the render client,
   * reporting the body text and the MIME bytes. A uid without a mapping gets an error at once.
   */
  public  void render(long uid, boolean sync, CCExchangeRenderBlock  block) {
    String traceMethod = CCTraceHelper.traceMethod(3);
    renderQueue.executeAsync(() -> {
      try{
        connectIfNeeded();
        CCLog.d("[Exchange][" + session.username() + "][" + uid + "]", " Start: " + traceMethod);
        ArrayList<String> eids = uidToEid(uid);
        if(eids == null) {
          Exception error = new Exception("com.canary.render.exchange : Could not map uid to eid");
          block.call(error, null, null);
          return;
        }

        ArrayList<EmailMessage> messages = new ArrayList<>();
        double start = CCTime.kSystemTime();
        CCExchangeServiceImplementation lRenderAccount = renderAccount();
        ItemId emId = new ItemId(eids.get(0).toString());
        PropertySet propertySet = new PropertySet(EmailMessageSchema.MimeContent, EmailMessageSchema.Body);
        EmailMessage m = EmailMessage.bind(lRenderAccount, emId, propertySet);
        CCNullSafety.putList(messages, m);

        CCLog.d("[Exchange][" + session.username() + "]", "[FETCH] " + uid + " took " + (CCTime.kSystemTime() - start) + "s");
        // If messages stays empty, success is reported with a null body and null MIME.
        if (messages.size() > 0) {
          EmailMessage message = messages.get(0);
          block.call(null, message.getBody().toString(), message.getMimeContent().getContent());
        } else {
          block.call(null, null, null);
        }
        CCLog.d("[Exchange][" + session.username() + "][" + uid + "]", " End: " + traceMethod);
      } catch (Exception e) {
        handleException(e);
        CCLog.d("[Exchange][" + session.username() + "]", " Render Exchange Exc: " + traceMethod);
        block.call(e, null, null);
      }
    });
  }

  /**
   * Returns the render client, building it on first use under the instance lock; a failed build
   * leaves null and the next call tries again.
   */
  public CCExchangeServiceImplementation renderAccount() {
    synchronized (this) {
      if (renderAccount == null) {
        try {
          renderAccount = createService(false);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      return renderAccount;
    }
  }

  /**
   * Checks the folder status on the status queue first and, only if that succeeds, lists unread
   * uids through unseen, which queues on the general queue.
   */
  public  void recent(String folder, Integer limit, CCIMAPFetchUidsBlock block) {
    this.status(folder, (error, status) -> {
      if (error != null)
      {
        block.call(error, null);
        return;
      }
      this.unseen(folder, limit, block);
    });
  }

  /**
   * Matches items whose internet message id contains messageId as a substring, then runs search.
   */
  public  void searchInternetMessageId(String folder, String messageId, CCExchangeFetchUidsBlock block){
    SearchFilter sf = new SearchFilter.ContainsSubstring(EmailMessageSchema.InternetMessageId, messageId);
    search(folder, sf, block);
  }

  /**
   * Matches searchString as a substring of either the subject or the body.
   */
  public  void searchText(String folder, String searchString, CCExchangeFetchUidsBlock block){
    SearchFilter sf = new SearchFilter.SearchFilterCollection(LogicalOperator.Or,
      new SearchFilter.ContainsSubstring(EmailMessageSchema.Subject, searchString),
      new SearchFilter.ContainsSubstring(EmailMessageSchema.Body, searchString));

    search(folder, sf, block);
  }

  /**
   * Sends a MIME message on the general queue in up to MAX_SEND_RETRIES attempts, each bounded by
   * sendWithTimeout and spaced by RETRY_DELAY_MS. Example: three retryable failures set attempt to
   * 1, 2 and 3 with two 2-second sleeps, then the last exception is reported. The queue task stays
   * blocked through every wait and sleep, so later general-queue work waits too.
   */
  public  void send(MimeMessage msg, CCExchangeCompletionBlock block) {
    queue.executeAsync((() -> {
      double start = CCTime.kSystemTime();
      try {
        if (msg == null) {
          throw new IllegalArgumentException("MimeMessage data cannot be null");
        }

        CCLog.d("[Exchange][SendMessage]",
          "[" + session.username() + "] Subject: " + msg.getSubject() +
          ", Recipients: " + Arrays.toString(msg.getAllRecipients()));

        Exception lastException = null;
        int attempt = 0;

        // Timeouts are not retried; other failures are retried only when shouldRetry allows it.
        while (attempt < MAX_SEND_RETRIES) {
          try {
            sendWithTimeout(msg);

            double duration = CCTime.kSystemTime() - start;
            CCLog.d("[Exchange][SendMessage]",
              "[" + session.username() + "] Message sent successfully on attempt " +
              (attempt + 1) + ". Duration: " + duration + "s");

            block.call(null);
            return;
          } catch (TimeoutException te) {
            // A TimeoutException comes only from sendWithTimeout's own wait; a timeout inside the
            // worker arrives as the RuntimeException wrapper and goes to the general catch.
            lastException = te;
            CCLog.w("[Exchange][SendMessage]",
              "[" + session.username() + "] Timeout on attempt " + (attempt + 1) +
              ": " + te.getMessage());
            break;
          } catch (Exception e) {
            lastException = e;
            attempt++;
            // attempt is counted before the check, so the third failure breaks out instead of
            // sleeping.
            if (shouldRetry(e) && attempt < MAX_SEND_RETRIES) {
              CCLog.w("[Exchange][SendMessage]",
                "[" + session.username() + "] Failed attempt " + attempt + "/" +
                MAX_SEND_RETRIES + ": " + e.getMessage() + ". Retrying in " +
                (RETRY_DELAY_MS / 1000) + "s");
              Thread.sleep(RETRY_DELAY_MS);
            } else {
              break;
            }
          }
        }
        // Every exit from the loop that does not return has already set lastException, so it is
        // not null here; a timeout on the first try logs 0 attempts.
        CCLog.e("[Exchange][SendMessage]",
          "[" + session.username() + "] Failed after " + attempt +
          " attempts. Final error: " + lastException.getMessage());
        block.call(lastException);
      } catch (Exception e) {
        handleException(e);
        CCLog.e("[Exchange][SendMessage]",
          "[" + session.username() + "] Unexpected error: " + e.getMessage());
        e.printStackTrace();
        block.call(e);
      } finally {
        CCLog.d("[Exchange][SendMessage]",
          "[" + session.username() + "] Total execution time: " +
          (CCTime.kSystemTime() - start) + "s");
      }
    }));
  }

  /**
   * Replaces flag state on the given uids instead of adding to it. DELETED hard-deletes them;
   * otherwise read state is set to whether SEEN is present, and the flag property is set only when
   * FLAGGED is present, so its absence leaves that property as it was. Each bind response adds one
   * item, so update and bind responses line up by index for the change-key step.
   */
  public  void setFlags(Flags setFlags, CCUidSet uids, CCExchangeCompletionBlock block) {
    String traceMethod = CCTraceHelper.traceMethod(3);

    queue.executeAsync(() -> {
      double start = CCTime.kSystemTime();
      try {
        connectIfNeeded();
        CCLog.d("[Exchange][" + session.username() + "]", " Start: " +  traceMethod);
        ArrayList<ArrayList<String>> eids = uidsToEids(uids);
        boolean isDeleted = setFlags.contains(Flags.Flag.DELETED);

        ArrayList<ItemId> ewsIds = new ArrayList<>();
        for (ArrayList<String> arr : eids) {
          if (arr == null) { continue; }
          ItemId ewsId = new ItemId(arr.get(0));
          ewsIds.add(ewsId);
        }

        if (isDeleted) {
          account.deleteItems(ewsIds, DeleteMode.HardDelete, SendCancellationsMode.SendToNone, null);
        } else {
          ArrayList<Item> itemsToUpdate = new ArrayList<>();
          Boolean isRead = setFlags.contains(Flags.Flag.SEEN);
          Boolean isFlagged = setFlags.contains(Flags.Flag.FLAGGED);

          ServiceResponseCollection<GetItemResponse> responses = account.bindToItems(ewsIds, PropertySet.FirstClassProperties);
          for (GetItemResponse resp : responses) {
            EmailMessage em = (EmailMessage) resp.getItem();
            if (isFlagged){
              ExtendedPropertyDefinition flagPropertyDefinition = new ExtendedPropertyDefinition(EXCHANGE_EXTENDED_PROPERTY_FLAGGED, MapiPropertyType.Integer);
              // 2 is flagged (follow up)
              // 0 is not flagged
              em.setExtendedProperty(flagPropertyDefinition, 2);
            }

            em.setIsRead(isRead);
            itemsToUpdate.add(em);
          }

          ServiceResponseCollection<UpdateItemResponse> updateResponses = account.updateItems(itemsToUpdate, null, ConflictResolutionMode.AutoResolve, MessageDisposition.SaveOnly, SendInvitationsOrCancellationsMode.SendToNone);
          for (int i=0; i < updateResponses.getCount(); i++) {
            UpdateItemResponse resp = updateResponses.getResponseAtIndex(i);
            // The returned item may be null; in that case use the item fetched above.
            Item returnedItem = resp.getReturnedItem();
            if (returnedItem != null) {
              String subject = returnedItem.getId().toString();
              String changeKey =  returnedItem.getId().getChangeKey();
              long uid =  CanaryCoreRelationsManager.kRelations().hashForEid(subject);
              CanaryCoreRelationsManager.kRelations().saveChangekey(changeKey, uid);
            } else {
              Item alreadyFetchedItem = responses.getResponseAtIndex(i).getItem();
              String subject = alreadyFetchedItem.getId().toString();
              String changeKey =  alreadyFetchedItem.getId().getChangeKey();
              long uid =  CanaryCoreRelationsManager.kRelations().hashForEid(subject);
              CanaryCoreRelationsManager.kRelations().saveChangekey(changeKey, uid);
            }
          }
        }
        block.call(null);
        CCLog.d("[Exchange][" + session.username() + "]", " End: " +  traceMethod);
      } catch (Exception e) {
        handleException(e);
        CCLog.d("[Exchange][" + session.username() + "]", " Exc: " +  traceMethod);
        e.printStackTrace();
        block.call(e);
      }

      CCLog.d("[TIME][EXCHANGE]", "setFlag: Took time : " + (CCTime.kSystemTime() - start));
    });
  }

  /**
   * Applies the policy to the main, status and render clients that exist now; idleInbox sets it on
   * the idle client, and clients built later start from the session flag in createService.
   */
  public  void setIgnoreCertificates(boolean ignore){
    List<CCExchangeServiceImplementation> serviceList = Arrays.asList(account, statusAccount, renderAccount);
    for (CCExchangeServiceImplementation service : serviceList){
      if(service != null) {
        service.ignoreCertificates.set(ignore);
      }
    }
  }

  /**
   * Reads display name, total count and unread count of one folder with the status client, on the
   * status queue, and reports them as an IMAP Status. A STATUS response line is built, such as "*
   * STATUS Inbox (UNREAD 3 TOTAL 10)" for 3 unread of 10, and parsed into a Status. Total and
   * unseen are then assigned straight from the counts, so they never depend on the parse.
   */
  public  void status(String folder, CCIMAPFetchStatusBlock block) {
    String traceMethod = CCTraceHelper.traceMethod(3);

    statusQueue.executeAsync(() -> {
      Status status = null;
      Exception error= null;

      try {
        connectIfNeeded();

        // Get the folder
        PropertySet propertySet = new PropertySet(
            BasePropertySet.IdOnly,
            FolderSchema.DisplayName,
            FolderSchema.TotalCount,
            FolderSchema.UnreadCount
        );
        FolderId fId = new FolderId(folder);
        Folder rFolder = Folder.bind(statusAccount(), fId, propertySet);


        String folderName = rFolder.getDisplayName();
        CCLog.d("[Exchange][" + session.username() + "][" + folderName +"]", " Start: " + traceMethod);

        int unseenCount = rFolder.getUnreadCount();
        int totalCount = rFolder.getTotalCount();

        Response response = new Response(
          "* STATUS " + folderName + " (UNREAD " + unseenCount + " TOTAL " + totalCount + ")");

        if(response.getException() == null) {
          status = new Status(response);
          status.total = totalCount;
          status.unseen = unseenCount;
          CCLog.d("[Exchange][" + session.username() +"][" + folderName +"]", " End: " + traceMethod);
        } else {
          CCLog.d("[Exchange][" + session.username() +"]", " Exc: " + traceMethod);
          // An exception recorded in the parsed Response becomes the reported error, and status
          // stays null.
          error = response.getException();
        }
      } catch (Exception e) {
        error = e;
        handleException(error);
        CCLog.d("[Exchange][" + session.username() + "]", " Exc: " + traceMethod);
        error.printStackTrace();
      }
      Exception lError = error;
      Status lStatus = status;
      callBack(traceMethod, () -> block.call(lError, lStatus));
    });
  }

  /**
   * Returns the status client, building it on first use under the instance lock; a failed build
   * leaves null and the next call tries again.
   */
  private CCExchangeServiceImplementation statusAccount() {
    synchronized (this) {
      if (statusAccount == null) {
        try {
          statusAccount = createService(false);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      return statusAccount;
    }
  }

  /**
   * Tears down streaming notifications on idleQueue. It marks the interruption and detaches the
   * delegates, so the connection's own close reaches neither of them. It hands closing, disposing
   * and unsubscribing to the shared pool, then calls errorDelegate directly so the idle callback
   * receives one IdleInterruptedException. The fields are nulled before the background teardown,
   * so a later idleFolder builds a fresh connection without waiting for it.
   */
  public void stopIdle() {
    String traceMethod = CCTraceHelper.traceMethod(3);
    idleQueue.executeAsync(() -> {
      CCLog.d("[Exchange][IDLE]", "Queue: " + traceMethod);
      try {
        interruptedIdle = true;
        if (this.conn != null) {
          CCLog.d("[Exchange][IDLE]", "Stopping: " + traceMethod);

          this.idleFolder = null;

          this.conn.removeDisconnect(this.errorDelegate);
          this.conn.removeSubscriptionError(this.errorDelegate);
          this.conn.removeNotificationEvent(this.eventDelegate);

          StreamingSubscriptionConnection localConn = conn;
          StreamingSubscription localSub = subscription;
          conn = null;
          subscription = null;

          cachedExecutor().submit(() -> {
            try {
              CCLog.d("[Exchange][IDLE]", "Pool size: " + ((ThreadPoolExecutor) cachedExecutor()).getPoolSize());
              // Close and dispose run only for a connection still open; the subscription is
              // unsubscribed whenever it has an id.
              if (localConn.getIsOpen()) {
                CCLog.d("[Exchange][IDLE]", "Closing: " + traceMethod);
                localConn.close();

                CCLog.d("[Exchange][IDLE]", "Disposing: " + traceMethod);
                localConn.dispose();
              }

              if (localSub != null && localSub.getId() != null) {
                CCLog.d("[Exchange][IDLE]", "Unsubscribing: " + localSub.getId());
                localSub.unsubscribe();
                CCLog.d("[Exchange][IDLE]", "Unsubscribed: " + localSub.getId());
              }
            } catch (Exception e) {
              e.printStackTrace();
            }
          });

          // Direct call with null sender and args; since interruptedIdle is true, the delegate
          // reports the interruption and resets the mark.
          errorDelegate.subscriptionErrorDelegate(null, null);
        }
      } catch (Exception e) {
        handleException(e);
        e.printStackTrace();
      }

    });
  }

  /**
   * Lists uids in a folder on the general queue, optionally filtered, asking the server for the
   * most recently received items first. A limit of 0 returns an empty set without contacting the
   * server; otherwise pages hold min(limit, 1000) items, each page is reversed before use, and
   * counting stops at limit. Only EmailMessage items become uids, though every item counts toward
   * the limit. Example: limit 20 gives one page of the 20 newest, all kept.
   */
  public void uids(String folderId, Integer limit, SearchFilter searchFilter, CCIMAPFetchUidsBlock block)
  {
    String traceMethod = CCTraceHelper.traceMethod(3);
    queue.executeAsync(() -> {
      try {
        if (limit == 0){
          block.call(null, CCUidSet.newSet());
          return;
        }
        double start = CCTime.kSystemTime();

        connectIfNeeded();

        CCExchangeGetFolderBlock folderBlock = (folderError, folder) -> {
          try {
            if (folderError == null) {
              CCLog.d("[Exchange][" + session.username() +"][" + folder.getDisplayName() +"]", " Start: " + traceMethod);
              ItemView itemView = new ItemView(Math.min(limit, 1000));
              itemView.getOrderBy().add(ItemSchema.DateTimeReceived, SortDirection.Descending);
              PropertySet propertySet = new PropertySet(BasePropertySet.IdOnly);
              itemView.setPropertySet(propertySet);

              CCUidSet fetchedUids = CCUidSet.newSet();
              fetchItems(itemView, folder, searchFilter, item -> {

                if (item instanceof EmailMessage){
                  String subject = ((EmailMessage) item).getId().toString();
                  String changeKey =   ((EmailMessage) item).getId().getChangeKey();
                  long uid =  CanaryCoreRelationsManager.kRelations().hashForEid(subject);
                  fetchedUids.addIndex(uid);
                  CanaryCoreRelationsManager.kRelations().saveChangekey(changeKey, uid);
                }
              }, true, limit);


              block.call(null, fetchedUids);
              CCLog.d("[Exchange][" + session.username() +"][" + folder.getDisplayName() +"]", " End: " + traceMethod);
            } else {
              CCLog.d("[Exchange][" + session.username() + "]", " Exc: " + traceMethod);
              folderError.printStackTrace();
              block.call(folderError, null);
            }
          } catch (Exception e){
            handleException(e);
            CCLog.d("[Exchange][" + session.username() + "]", " Exc: " + traceMethod);
            e.printStackTrace();
            block.call(e, null);
          }
          // The timing log runs after the callback, whatever the outcome.
          try {
            CCLog.d(
              "[Exchange]",
              "uids: This folder (" + folder.getDisplayName() + ") uid sync took: " + (CCTime.kSystemTime() - start));
          } catch (ServiceLocalException e) {
            e.printStackTrace();
          }
        };

        getFolder(folderId, folderBlock);
      } catch (Exception e) {
        handleException(e);
        CCLog.d("[Exchange][" + session.username() + "]", " Exc: " + traceMethod);
        e.printStackTrace();
        block.call(e, null);
      }
    });
  }

  /**
   * Keeps only items whose IsRead is false; see uids.
   */
  public  void unseen(String folder, Integer limit, CCIMAPFetchUidsBlock block) {
    SearchFilter sf = new SearchFilter.IsEqualTo(EmailMessageSchema.IsRead, "false");
    this.uids(folder, limit, sf, block);
  }

  /**
   * Puts a fresh token credential on each client that exists and validates it; clients not yet
   * built take credentials from the session when createService builds them. The main client is
   * pre-authenticated and handled outside the instance lock, the others inside it. Each failure is
   * logged and does not stop the rest.
   */
  public  void updateAccessToken(String accessToken) {

    if (this.account != null) {
      try {
        CCExchangeAuthCredentials creds = new CCExchangeAuthCredentials(accessToken);
        creds.preAuthenticate();
        this.account.setCredentials(creds);
        this.account.validate();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    synchronized (this) {
      if (idleAccount != null) {
        try {
          CCExchangeAuthCredentials creds = new CCExchangeAuthCredentials(accessToken);
          idleAccount().setCredentials(creds);
          idleAccount().validate();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      if (renderAccount != null) {
        try {
          CCExchangeAuthCredentials creds = new CCExchangeAuthCredentials(accessToken);
          renderAccount().setCredentials(creds);
          renderAccount().validate();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      if (statusAccount != null) {
        try {
          CCExchangeAuthCredentials creds = new CCExchangeAuthCredentials(accessToken);
          statusAccount.setCredentials(creds);
          statusAccount.validate();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Reports whether the message root can be bound, through getRootFolder, and logs the time taken
   * in whole seconds. getRootFolder queues again on the same serial queue, so its bind runs only
   * after this task ends, and the measured time includes that wait. The queued task reaches the
   * session through a weak reference.
   */
  public  void validateWithCompletion(CCExchangeValidationCompletionBlock block){

    WeakReference<CCExchangeSession> mSessionRef = new WeakReference<>(this);
    queue.executeAsync(()-> {
      long startSeconds = TimeConverter.getInstance().dateToSeconds(new Date());
      mSessionRef.get().getRootFolder((error, folder) -> {

        if (error != null) {
          block.call(false, error);
        } else {
          block.call(true, null);
        }

        long endSeconds = TimeConverter.getInstance().dateToSeconds(new Date());
        CCLog.d("[Exchange][" + session.username() + "]", "[Validation]: " + (endSeconds - startSeconds) + "s");

      });
    });
  }

  public  ArrayList<String> referencesFromString(String referencesString){
    // Splits a comma-separated references string and strips angle brackets.
    ArrayList<String> refs = new ArrayList<>();

    // Example: "<a@x>, <b@y>" yields a@x and b@y; a token without both brackets is kept as it is,
    // only trimmed.
    for (String ref :  referencesString.split(",")) {
      String clean = ref.trim();

      if (clean.startsWith("<") && clean.endsWith(">")) {
        clean = clean.substring(1, clean.length() - 1);
      }

      refs.add(clean);
    }

    return refs;
  }
}
