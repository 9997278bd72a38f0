/*
 * Records the outcome of one notification task as a Realm object: task id, account, operation,
 * message text, success flag, an integer value and a timestamp. logWithTaskId is the factory that
 * fills every field, substituting the current time for a null date and assigning a fresh random
 * UUID as the primary key. Getters and setters delegate to the realmGet$/realmSet$ accessors, and
 * the CCRealmObject conversion and save/delete hooks return null.
 */
package core.managers.realm.objects;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.core_managers_realm_objects_CCRealmNotificationLogRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;
import java.util.UUID;

public class CCRealmNotificationLog extends RealmObject implements CCRealmObject,
        core_managers_realm_objects_CCRealmNotificationLogRealmProxyInterface {
    /**
     * Primary key, filled by logWithTaskId with a random UUID, so repeated logs for the same
     * taskId become separate rows instead of replacing one another.
     */
    @PrimaryKey
    private String key;
    private String taskId;
    private String account;
    private String operation;
    private String log;
    private boolean success;
    private int value;
    /**
     * Holds the caller's date, or the creation time when logWithTaskId was passed null.
     */
    private Date date;

    /**
     * Builds an unmanaged log entry; nothing here writes it to Realm. Example: logWithTaskId("t1",
     * acct, "fetch", "ok", true, 3, null) gives date = now and a new UUID key.
     */
    static public CCRealmNotificationLog logWithTaskId(String taskId,
                                                       String account,
                                                       String operation,
                                                       String log,
                                                       boolean success,
                                                       int value,
                                                       Date date) {
        CCRealmNotificationLog notificationLog =  new CCRealmNotificationLog();
        notificationLog.setTaskId(taskId);
        notificationLog.setAccount(account);
        notificationLog.setOperation(operation);
        notificationLog.setLog(log);
        notificationLog.setSuccess(success);
        notificationLog.setValue(value);

        // A null date falls back to the moment of the call, so every entry built here has a
        // timestamp.
        if (date == null) {
            date = new Date();
        }

        notificationLog.setDate(date);
        // The key is a fresh random UUID on each call and is never derived from the arguments.
        notificationLog.setKey(UUID.randomUUID().toString());

        return notificationLog;
    }
    /**
     * A Realm proxy subclass receives its object context here; a plain instance skips this step.
     */
    public CCRealmNotificationLog() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Each accessor pair below goes through realmGet$/realmSet$, so a proxy that overrides those
     * methods is used instead of the plain fields.
     */
    public String getTaskId() {
        return realmGet$taskId();
    }

    public void setTaskId(String taskId) {
        realmSet$taskId(taskId);
    }

    public String getAccount() {
        return realmGet$account();
    }

    public void setAccount(String account) {
        realmSet$account(account);
    }

    public String getOperation() {
        return realmGet$operation();
    }

    public void setOperation(String operation) {
        realmSet$operation(operation);
    }

    public String getLog() {
        return realmGet$log();
    }

    public void setLog(String log) {
        realmSet$log(log);
    }

    public boolean isSuccess() {
        return realmGet$success();
    }

    public void setSuccess(boolean success) {
        realmSet$success(success);
    }

    public int getValue() {
        return realmGet$value();
    }

    public void setValue(int value) {
        realmSet$value(value);
    }

    public Date getDate() {
        return realmGet$date();
    }

    public void setDate(Date date) {
        realmSet$date(date);
    }

    public String getKey() {
        return realmGet$key();
    }

    public void setKey(String key) {
        realmSet$key(key);
    }


    @Override
    public String pkKey() {
        return "key";
    }

    @Override
    public Object pkValue() {
        return this.getKey();
    }

    @Override
    public Object objectFromRealmObject(Object rlmObj) {
        return null;
    }

    @Override
    public Object realmObjectWithObject(Object obj) {
        return null;
    }

    @Override
    public Object saveOp(Object obj) {
        return null;
    }

    @Override
    public Object deleteOp(Object obj) {
        return null;
    }

    public String realmGet$key() {
        return key;
    }

    public void realmSet$key(String key) {
        this.key = key;
    }

    public String realmGet$taskId() {
        return taskId;
    }

    public void realmSet$taskId(String taskId) {
        this.taskId = taskId;
    }

    public String realmGet$account() {
        return account;
    }

    public void realmSet$account(String account) {
        this.account = account;
    }

    public String realmGet$operation() {
        return operation;
    }

    public void realmSet$operation(String operation) {
        this.operation = operation;
    }

    public String realmGet$log() {
        return log;
    }

    public void realmSet$log(String log) {
        this.log = log;
    }

    public boolean realmGet$success() {
        return success;
    }

    public void realmSet$success(boolean success) {
        this.success = success;
    }

    public int realmGet$value() {
        return value;
    }

    public void realmSet$value(int value) {
        this.value = value;
    }

    public Date realmGet$date() {
        return date;
    }

    public void realmSet$date(Date date) {
        this.date = date;
    }
}
