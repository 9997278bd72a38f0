/*
 * Callback taking a log's id, folder, subject, message, favorite flag, size, date.
 */
package shared.blocks;

import java.util.Date;

@FunctionalInterface
public interface EnumerateLogsBlock {
    void call(String logId, String folder, String subject, String message, boolean favorited, int size, Date date);
}
