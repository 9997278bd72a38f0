/*
 * Actions that can follow indexing: open, delete, mark read, archive or pin.
 */
package managers.blocks;

public enum CCPostIndexActionType {
  ACTION_OPEN,
  ACTION_DELETE,
  ACTION_MARK_AS_READ,
  ACTION_ARCHIVE_INDEX,
  ACTION_PIN_INDEX
}
