package shared.impls;

import async.SerialExecutor;

import com.google.firebase.database.DatabaseReference;

import java.util.concurrent.ConcurrentHashMap;

import managers.firebase.CanaryCoreFirebaseDelegate;
import managers.firebase.blocks.CCFirebaseAuthenticationBlock;
import managers.firebase.blocks.CCFirebaseDictBlock;
import managers.firebase.blocks.CCFirebaseKeyBlock;
import managers.firebase.blocks.CCFirebaseListBlock;
import managers.firebase.blocks.CCFirebaseOrderedDictBlock;

import objects.CCPersistentKeyChain;
import objects.CCSession;
import objects.CCThreadSafeSet;

/**
 * Simple wrapper class for Firebase to handle UX level settings for
 * push notifications. This is purely to determine when we want to fetch
 * and show notifications based on user kConfig
 *
 */
public abstract class CCFirebaseManagerImplementation {
  /**
   * Firebase info for connecting to database
   */
  public static String Firuser = "firuser";
  /**
   * These are keychain lookup keys, not the credentials themselves; firebaseUsername and
   * firebasePassword read values through them.
   */
  public static String Firpass = "firpass";

  /**
   * Constants
   */
  protected static final String TAG = "[Firebase]";
  public boolean isAuthenticating;
  public boolean hasAuthenticated;
  protected SerialExecutor fireQueue;
  protected ConcurrentHashMap<String, ConcurrentHashMap> listeners = new ConcurrentHashMap();
  public ConcurrentHashMap<String, CanaryCoreFirebaseDelegate> delegates = new ConcurrentHashMap();
  /**
   * Cleared by freeCache once the memory level reaches 0.5.
   */
  protected ConcurrentHashMap cachedUpdates = new ConcurrentHashMap();

  /**
   * Topics
   */
  protected SerialExecutor topicQueue;
  protected boolean canSubscribeToTopics;
  protected boolean isSubscribingToTopics;

  /**
   * Keychain holding the Firebase credentials
   */
  protected CCPersistentKeyChain keyChain;

  /**
   * Persistence of topics
   */
  protected CCThreadSafeSet subscribedTopics;
  protected CCThreadSafeSet successfulTopics;

  public CCFirebaseManagerImplementation() {
    this.keyChain = new CCPersistentKeyChain();

    this.subscribedTopics = new CCThreadSafeSet();
    this.successfulTopics = new CCThreadSafeSet();

    // Registered at construction so memory pressure reaches freeCache for the whole life of the
    // manager.
    CCMemoryManagerImplementation.subscribeToMemoryEvent(this::freeCache);
  }

  /**
   * Trigger authentication
   * @param onComplete - completion block that is passed in
   */
  public void authenticate(CCFirebaseAuthenticationBlock onComplete) {
    throw new RuntimeException("Stub!!");
  }

  public void contactsWithCompletionBlock(CCFirebaseOrderedDictBlock onComplete) {
    throw new RuntimeException("Stub!!");
  }

  public CanaryCoreFirebaseDelegate delegateForContainer(final String container) {
    return this.delegates.get(container);
  }

  public void disableFirebaseForSession(final String session) {
    throw new RuntimeException("Stub!!");
  }

  public void enableFirebaseForSession(final String session) {
    throw new RuntimeException("Stub!!");
  }

  public void fetchFollowForSession(final String session, final CCFirebaseDictBlock onComplete) {
    throw new RuntimeException("Stub!!");
  }

  protected void fetchObjectsForSession(final String session, final String containerType, final CCFirebaseDictBlock onComplete) {
    throw new RuntimeException("Stub!!");
  }

  public void fetchPinnedObjectsForSession(final String session, final CCFirebaseListBlock onComplete) {
    throw new RuntimeException("Stub!!");
  }

  public void fetchPreferencesForSession(final String session, final CCFirebaseDictBlock onComplete) {
    throw new RuntimeException("Stub!!");
  }

  public void fetchSnoozeObjectsForSession(final String session, final CCFirebaseListBlock onComplete) {
    throw new RuntimeException("Stub!!");
  }

  public void fetchTokensForSession(final String session, final CCFirebaseDictBlock onComplete) {
    throw new RuntimeException("Stub!!");
  }

  protected void firebaseDidLogin() {
    if (this.delegates != null) {
      for (CanaryCoreFirebaseDelegate d : this.delegates.values()) {
        // fireQueue is never assigned in this class, so a subclass must set it before login. Each
        // delegate is notified asynchronously on that serial queue.
        this.fireQueue.executeAsync(d::firebaseDidLogin);
      }
    }
  }

  protected String firebasePassword() {
    return this.keyChain.getKey(CCFirebaseManagerImplementation.Firpass);
  }

  public String firebaseUsername() {
    // The stored user key plus a fixed domain suffix forms the login name.
    return this.keyChain.getKey(CCFirebaseManagerImplementation.Firuser) + "@firestore.example";
  }

  public void followupForMD5Hash(final String md5, final double time, final String session, final CCFirebaseKeyBlock onComplete) {
    // The time is the stored value under keyPath "follow", the same path removeFollowupForMD5Hash
    // clears.
    this.setKey(md5, time, session, "follow", onComplete);
  }

  public void freeCache(double level) {
    // Example: a level of 0.4 keeps the cache and 0.5 clears it.
    if (level >= 0.5)
      this.cachedUpdates.clear();

  }

  public void pause() {
    // goOffline is static, so it drops the whole database connection rather than one session.
    DatabaseReference.goOffline();
  }

  public void pinContact(final String email, final Integer priority) {
    throw new RuntimeException("Stub!!");
  }

  /**
   * Purge only takes the client offline; delegates, listeners and cached updates are kept.
   */
  public void purge() {
    this.pause();
  }

  // region Crash reporting
  public void recordException(Exception error) {
    throw new RuntimeException("Stub!!");
  }

  public void recordLog(final String message) {
    throw new RuntimeException("Stub!!");
  }

  public void recordSignInFailLogs(ConcurrentHashMap dict) {
    throw new RuntimeException("Stub!!");
  }

  // MARK: - Delegate methods

  public void registerDelegate(CanaryCoreFirebaseDelegate delegate, final String container) {
    // The instanceof check also rejects null. A second registration for the same container
    // replaces the first.
    if (delegate instanceof CanaryCoreFirebaseDelegate)
      this.delegates.put(container, delegate);
  }

  public void registerPinnedState(boolean pinnedState, final String email, final String recipient, final CCFirebaseKeyBlock onComplete) {
    throw new RuntimeException("Stub!!");
  }

  public void registerSnoozeTime(final double interval, final String email, final String recipient) {
    throw new RuntimeException("Stub!!");
  }

  public void registerValue(final String email, final String mid, final String keyPath) {
    throw new RuntimeException("Stub!!");
  }

  public void removeFollowupForMD5Hash(final String md5, final CCSession session) {
    // The completion ignores any error.
    this.removeKey(md5, session.username(), "follow", error -> {
    });
  }

  /**
   * Removes a value
   * @param md5      the md5 hash for a given container [Firebase]
   * @param email     the email search
   * @param keyPath   the firebase key path [Firebase]
   */
  protected void removeKey(final String md5, final String email, final String keyPath) {
    // A null completion means the caller is never notified.
    this.removeKey(md5, email, keyPath, null);
  }

  public void removeKey(final String md5, final String email, final String keyPath, final CCFirebaseKeyBlock onComplete) {
    throw new RuntimeException("Stub!!");
  }

  /***
   * Get a delegate to clear all of the backing Firebase keys
   * @param email
   */
  public void resetFirebaseForSession(final String email) {
    // Disable the session
    this.disableFirebaseForSession(email);

    // Enable the session
    this.enableFirebaseForSession(email);
  }

  public void resume() {
  // Authentication starts before going online and passes no completion block.
  this.authenticate(null);

    DatabaseReference.goOnline();
  }

  protected synchronized String secureStringForKey(String s) {
    // Always returns null here.
    return null;
  }
  /**
   * Given keypaths and work to be done on them
   *    /userid/md5(work)             onComplete(oldval) { ... }
   *
   * @param md5       the md5 hash for a given container
   * @param setVal    the object to set
   * @param email     the email of the session
   * @param keyPath   the firebase key path
   */
  public void setKey(String md5, Object setVal, String email, String keyPath) {
    this.setKey(md5, setVal, email, keyPath, null);
  }

  public void setKey(String md5, Object setVal, String email, String keyPath, CCFirebaseKeyBlock onComplete) {
    throw new RuntimeException("Stub!!");
  }

  /**
   * Topic logic
   *
   * @param email
   */
  public void subscribeToTopic(final String email) {
    throw new RuntimeException("Stub!!");
  }

  public void unpinContact(final String email) {
    throw new RuntimeException("Stub!!");
  }

  public void unsubscribeFromTopic(final String email) {
    throw new RuntimeException("Stub!!");

  }

  public void updateCredentials() {
    throw new RuntimeException("Stub!!");
  }

  public void validateTopics() {
    throw new RuntimeException("Stub!!");
  }
}
