/*
 * Wraps JavaMail Part and Multipart queries in static helpers that catch MessagingException, print
 * its stack trace and return null, or -1 for numeric results, so callers never handle the checked
 * exception. Checksum, content ID and transfer encoding are read only from a MimeBodyPart and are
 * null for any other Part. The MIME type helpers cut a content type down to a lower-case string,
 * which getPrimaryType and getSubType then split on "/".
 */
package classes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeBodyPart;

public class CCPartHelper
{
    /**
     * Returns the Content-MD5 header value as stored, not a digest computed here.
     */
    public static String getChecksum(final Part part) {
        try {
            if (part instanceof MimeBodyPart) {
                return ((MimeBodyPart)part).getContentMD5();
            }
            return null;
        }
        catch (MessagingException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    public static String getContentId(final Part part) {
        try {
            if (part instanceof MimeBodyPart) {
                return ((MimeBodyPart)part).getContentID();
            }
            return null;
        }
        catch (MessagingException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    public static String getDescription(final Part part) {
        try {
            return part.getDescription();
        }
        catch (MessagingException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    public static String getDisposition(final Part part) {
        try {
            return part.getDisposition();
        }
        catch (MessagingException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    public static String getEncoding(final Part part) {
        try {
            if (part instanceof MimeBodyPart) {
                return ((MimeBodyPart)part).getEncoding();
            }
            return null;
        }
        catch (MessagingException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    public static String getFilename(final Part part) {
        try {
            return part.getFileName();
        }
        catch (MessagingException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Returns -1 when the query fails.
     */
    public static int getLines(final Part part) {
        try {
            return part.getLineCount();
        }
        catch (MessagingException e) {
            e.printStackTrace();
            return -1;
        }
    }
    
    /**
     * Multipart.getContentType declares no checked exception, so this overload needs no try. Cuts
     * the content type at the first character with code 59 and lower-cases what is left.
     */
    public static String getMimeType(final Multipart part) {
        if (part == null || part.getContentType() == null) {
            return null;
        }
        final String mimeType = part.getContentType();
        return ((mimeType.indexOf(59) < 0) ? mimeType : mimeType.substring(0, mimeType.indexOf(59))).toLowerCase();
    }
    
    /**
     * Same cut and lower-casing as the Multipart overload, for a single Part.
     */
    public static String getMimeType(final Part part) {
        try {
            if (part == null || part.getContentType() == null) {
                return null;
            }
            final String mimeType = part.getContentType();
            return ((mimeType.indexOf(59) < 0) ? mimeType : mimeType.substring(0, mimeType.indexOf(59))).toLowerCase();
        }
        catch (MessagingException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Splits on "/" and trims the first piece, so "text/html" gives "text". A mimeType of "/"
     * alone splits into nothing and gives null, and a null mimeType throws NullPointerException.
     */
    public static String getPrimaryType(final String mimeType) {
        final String[] subTypeParts = mimeType.split("/");
        if (subTypeParts.length > 0) {
            return subTypeParts[0].trim();
        }
        return null;
    }
    
    /**
     * Measures the size by serializing the whole multipart into memory and counting the bytes
     * written; returns -1 if writing fails.
     */
    public static int getSize(final Multipart part) {
        try {
            try (final ByteArrayOutputStream containerOutStream = new ByteArrayOutputStream()) {
                part.writeTo(containerOutStream);
                return containerOutStream.size();
            }
        }
        catch (IOException | MessagingException e) {
            e.printStackTrace();
            return -1;
        }
    }
    
    /**
     * Returns the size the Part reports, or -1 when the query fails.
     */
    public static int getSize(final Part part) {
        try {
            return part.getSize();
        }
        catch (MessagingException e) {
            e.printStackTrace();
            return -1;
        }
    }
    
    /**
     * Returns the trimmed second piece after splitting on "/", so "text/html" gives "html" and
     * "text" alone gives null.
     */
    public static String getSubType(final String mimeType) {
        final String[] subTypeParts = mimeType.split("/");
        if (subTypeParts.length > 1) {
            return subTypeParts[1].trim();
        }
        return null;
    }
}
