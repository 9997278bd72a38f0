package objects.exceptions;

/**
 * <h1>CCAttachmentFileSizeException</h1>
 * This exception is thrown when an attachment is too large
 */
public class CCAttachmentFileSizeException extends Exception {}
