/*
 * Records the outcome of one operation for a task and account, stamped with a time, and renders it
 * either as an HTML span or as a plain text line. The first constructor always stamps the current
 * time. The second keeps a supplied date and falls back to now when it is null.
 */
package objects;

import java.util.Date;

public class CCNotificationsLog {

    public String taskId;
    public String account;
    public String operation;
    public String log;
    public boolean success;
    public int value;
    public Date date;

    public CCNotificationsLog(String taskId, String account, String operation, String log, boolean success, int value) {
        this.taskId = taskId;
        this.account = account;
        this.operation = operation;
        this.log = log;
        this.success = success;
        this.value = value;
        date = new Date();
    }

    public CCNotificationsLog(String taskId, String account, String operation, String log, boolean success, int value, Date date) {
        this.taskId = taskId;
        this.account = account;
        this.operation = operation;
        this.log = log;
        this.success = success;
        this.value = value;
        this.date = CCNullSafety.ifNullThenDefault(date, new Date());
    }

    public String html() {
        // The inner span is green when success is true and red otherwise, so a failure shows its
        // log text in red after "[date] (value) operation: ".
        return "<span>[" + date + "] (" + value + ") " + operation + ": <span style=\"color:" + (success ? "green" : "red") + "\">" + log + "</span></span>";
    }

    @Override
    public String toString() {
        return "[" + date + "] " + (success ? "Success" : "Failure") + " : (" + value + ") OP: " + operation + " : " + log;
    }

}
