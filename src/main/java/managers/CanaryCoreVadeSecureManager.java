/*
 * Classifies a message's raw eml through a remote scan endpoint and caches each result in a
 * persistent key-value store keyed by mid. classifyMid takes credentials from the enterprise
 * session when it is authenticated, otherwise from purchase auth info, adds the Base64 eml and
 * posts it. The reply is parsed into a CCVadeSecureResult, then stored, flagged in the realm,
 * announced by notification and handed to the callback. One shared instance is reached through
 * kVadeSecure, and checkForMid reads the store synchronously.
 */
package managers;

import com.google.gson.Gson;

import databases.KeyValueDB;

import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import managers.blocks.CCVadeSecureResultBlock;

import objects.CCVadeSecureResult;
import objects.enumerations.CCCustomFlag;

import org.json.JSONObject;

import serializers.LambdaSerializer;

import shared.CCLog;
import shared.CCPurchaseManager;
import shared.CCRealm;
import shared.blocks.CCResultBlock;
import shared.impls.CCMemoryManagerImplementation;

public class CanaryCoreVadeSecureManager {

  /**
   * Result store keyed by mid; it is null after cleanup until initializeDBs runs again.
   */
  private KeyValueDB db;
  /**
   * Set when an opened store reports corruption; initializeDBs only ORs into it, so only cleanup
   * clears it.
   */
  public boolean isCorrupted;
  public String kVadeSecureBaseUrl = "https://protect.mailvendor.example";
  /**
   * Built once from the base URL when the instance is created, so a later change to
   * kVadeSecureBaseUrl does not reach this value.
   */
  public String kVadeSecureScanUrl = kVadeSecureBaseUrl + "/check";


  public CanaryCoreVadeSecureManager() {
    super();

    initializeDBs();

    CCMemoryManagerImplementation.subscribeToMemoryEvent(this::freeCache);
  }

  /**
   * volatile so the unsynchronized null test in getInstance sees a fully constructed instance.
   */
  private volatile static CanaryCoreVadeSecureManager mInstance = null;
  private static CanaryCoreVadeSecureManager getInstance() {
    if (mInstance == null) {
      synchronized (CanaryCoreVadeSecureManager.class) {
        if (mInstance == null) mInstance = new CanaryCoreVadeSecureManager();
      }
    }
    return mInstance;
  }

  public static synchronized CanaryCoreVadeSecureManager kVadeSecure() {
    return CanaryCoreVadeSecureManager.getInstance();
  }

  /**
   * Reads only the local store and starts no classification; results arrive here only after a
   * successful classifyMid.
   */
  public CCVadeSecureResult checkForMid (String mid) {
    return (CCVadeSecureResult) db.getObject(mid);
  }

  public CCVadeSecureResult ensureForMid (String mid) {
    return null;
  }

  public void classifyMid (String mid, byte[] eml) {
    // Convenience overload whose callback discards both the result and the error.
    classifyMid(mid, eml, (result, e) -> {});
  }

  public void classifyMid (String mid, byte[] eml, CCVadeSecureResultBlock block) {
    // A null or empty eml ends at once with a null result and null error, and no request is sent.
    if (eml == null || eml.length == 0) {
      block.call(null, null);
      return;
    }
    // Shared tail of both credential paths: posts the prepared payload and turns the reply into a
    // stored result.
    CCResultBlock authInfoBlock = authInfo -> {
      CanaryCoreNetworkManager.kNetwork().post(kVadeSecureScanUrl, authInfo, (e, d) -> {
        if (e != null) {
          block.call(null, e);
          return;
        }
        Gson gson = new Gson();
        ConcurrentHashMap result = gson.fromJson(d, ConcurrentHashMap.class);
        CCVadeSecureResult object = new CCVadeSecureResult(result);
        String ID = mid;
        // Goes through kVadeSecure() to the shared instance's store; the result is stored before
        // the flag and notification go out, so anything reacting to them can read it with
        // checkForMid.
        kVadeSecure().db.setObject(ID, object);
        CCRealm.kRealm().addCustomFlag(CCCustomFlag.CustomFlagIndexedVadeSecure, ID);
        CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationVadeSecureUpdated, ID);
        block.call(object, null);
      });
    };
    if (CanaryCoreEnterpriseManager.kEnterprise().isAuthenticated()) {
      JSONObject auth = new JSONObject();
      auth.put("eml", Base64.getEncoder().encodeToString(eml));
      JSONObject auth_type = new JSONObject();
      auth_type.put("auth_type", "enterprise");
      authInfoBlock.call(CanaryCoreEnterpriseManager.kEnterprise().authorize(auth, auth_type));
    } else {
      CCPurchaseManager.kPurchase().authInfo(authInfo -> {
        // Purchase info is used only when it holds exactly two entries; anything else, including
        // null, reports a null result and null error, the same as the empty-eml case.
        if (authInfo == null || authInfo.length() != 2) {
          CCLog.d("[Vade]", "Not available in free plans");
          block.call(null, null);
          return;
        }
        // The eml is added after the length check, so the posted object then carries three
        // entries.
        authInfo.put("eml", Base64.getEncoder().encodeToString(eml));
        authInfoBlock.call(authInfo);
      });
    }
  }

  public void freeCache (double delta) {
    //no op
  }

  /**
   * Wipes and closes the store and leaves db null; purge follows this with initializeDBs to reopen
   * it.
   */
  public synchronized void cleanup () {
    isCorrupted = false;
    db.wipe();
    db.close();
    db = null;
  }

  public void purge () {
    cleanup();
    initializeDBs();
  }

  public void initializeDBs () {
    // Writes a result as its serializable map and reads it back through the map constructor, so
    // both directions must agree on the map's layout.
    LambdaSerializer serializer = new LambdaSerializer(object -> {
      CCVadeSecureResult result = (CCVadeSecureResult) object;
      Map map = result.serializableDict();
      return LambdaSerializer.serializeFSTMap(map);
    }, data -> {
      ConcurrentHashMap map = LambdaSerializer.deserializeFSTMap(data);
      return new CCVadeSecureResult(map);
    });

    db = KeyValueDB.dbWithName("vsecure.ldb", serializer);

    isCorrupted |= db.isCorrupted;
  }
}
