/*
 * States of a task: idle, or count and header stages, Gmail or normal.
 */
package managers.blocks;

public enum CCTaskState {
  TASK_STATE_IDLE,
  TASK_STATE_GMAIL_COUNT,
  TASK_STATE_GMAIL_HEADER,
  TASK_STATE_NORMAL_COUNT,
  TASK_STATE_NORMAL_HEADER
}
