/*
 * Shared helpers for a mail client. They turn dates into display text for threads, statuses,
 * expiry, read receipts and relative times; build HTML for addresses, quote headers and
 * forwarded-message headers; read, write, uniquely name and recursively delete files under the
 * application-support directory; and handle Base64, MD5, hex, release notes, URL queries and
 * colon-joined uid ranges. Many date formatters end in prepareFormatter, which lowercases AM and
 * PM, and several build their patterns from timeFormat(), so that method must return a valid
 * SimpleDateFormat pattern. Formats kept across calls sit in ThreadLocals or a FastDateFormat,
 * because a SimpleDateFormat must not be shared between threads. Address helpers pass names and
 * mailboxes through escapeHtmlText before putting them into markup.
 */
package shared.impls;

import classes.CCUidSet;
import classes.TimeConverter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.mail.internet.InternetAddress;

import managers.CanaryCoreActiveManager;
import managers.CanaryCoreAliasManager;
import managers.CanaryCoreContactManager;
import managers.CanaryCoreNetworkManager;
import managers.enums.CCCopilotLength;
import managers.enums.CCCopilotTone;
import managers.preferences.CanaryCorePreferencesManager;

import objects.CCCopilotAdjustOperation;
import objects.CCFolder;
import objects.CCFolderGroup;
import objects.CCHeader;
import objects.CCNullSafety;
import objects.CCPlatformType;
import objects.CCThread;
import objects.blocks.CCReleaseNotesCompletionBlock;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.time.FastDateFormat;

import resource.LocalStrings;

import shared.CCFileManager;
import shared.CCLocalizationManager;
import shared.CCLog;
import shared.CCResourceManager;

public abstract class CCUtilityManagerImplementation {

    /**
     * Each thread gets its own array of four US-locale patterns for parsing mail-style dates. The
     * array varies along two lines: with or without the leading weekday, and with a numeric offset
     * (Z) or a zone name (zzz). Locale.US keeps English day and month names parseable whatever the
     * device locale is.
     */
    private static final ThreadLocal<SimpleDateFormat[]> simpleDateFormats = ThreadLocal.withInitial(new Supplier<SimpleDateFormat[]>() {
        @Override
        public SimpleDateFormat[] get() {
            return new SimpleDateFormat[] {
                    new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US),
                    new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US),
                    new SimpleDateFormat("dd MMM yyyy HH:mm:ss Z", Locale.US),
                    new SimpleDateFormat("dd MMM yyyy HH:mm:ss zzz", Locale.US)
            };
        }
    });

    /**
     * This pattern matches the text produced by Date.toString(), so such strings can be parsed
     * back into dates. It is held per thread for the same thread-safety reason as the array above.
     */
    private static final ThreadLocal<SimpleDateFormat> javaDateFormat = ThreadLocal.withInitial(new Supplier<SimpleDateFormat>() {
        @Override
        public SimpleDateFormat get() {
            return new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
        }
    });

    public static String emojiExpression;

    /**
     * Created lazily by vagueDateFormat(). FastDateFormat can be shared between threads, so one
     * static instance is enough. It keeps the default time zone that was in effect at its first
     * use.
     */
    private static FastDateFormat vdf = null;

    /**
     * DateFormats are not thread safe
     *
     * @return
     */
    public static SimpleDateFormat[] getDateFormats() {
        // Repeated calls on the same thread return the same array and the same formatter
        // instances, so callers must not hand them to another thread.
        return simpleDateFormats.get();
    }

    public static SimpleDateFormat getJavaDateFormat() {
        return javaDateFormat.get();
    }

    public static int bundleVersion;

    /**
     * returns the number of seconds that have elapsed from
     * January 1, 2001 (iOS Zero Date) to the input date
     *
     * @param dateTime
     * @return
     */

    public static long getTimeIntervalSinceReferenceDate(LocalDateTime dateTime) {
        // The reference point and dateTime are both zone-less LocalDateTimes, so no time-zone
        // conversion happens. One day after the reference gives 86400, and dates before the
        // reference give negative counts.
        LocalDateTime ioszeroDate_ = LocalDateTime.of(2001, 1, 1, 00, 00, 00);
        return ChronoUnit.SECONDS.between(ioszeroDate_, dateTime);
    }

    /**
     * Goes back the given number of weekdays from today (end of day),
     * skipping Saturdays and Sundays.
     *
     * @param days
     * @return
     */
    public static LocalDateTime getDateBeforeDaysConsideringWeekends(int days) {
        // The start is pinned to 23:59:00 today, so the result is the end of the target day. With
        // days 0 or below, the loop never runs and today at 23:59 comes back.
        LocalDateTime dateTime = LocalDateTime.now(ZoneId.systemDefault()).withHour(23).withMinute(59).withSecond(0);

        // Weekend days are stepped over without using up the count. Starting on a Monday with days
        // = 1, the loop steps to Sunday and Saturday without counting them, then counts Friday and
        // stops there.
        while (days > 0) {
            dateTime = dateTime.minus(1L, ChronoUnit.DAYS);
            DayOfWeek dayOfWeek = dateTime.getDayOfWeek();

            if (dayOfWeek != DayOfWeek.SATURDAY && dayOfWeek != DayOfWeek.SUNDAY) {
                days--;
            }
        }

        return dateTime;
    }

    public static boolean isToday(long timestamp) {
        // Both sides use the system default zone: the epoch-millisecond value is converted with
        // it, and LocalDate.now() reads the default-zone clock.
        return Instant.ofEpochMilli(timestamp).atZone(ZoneId.systemDefault()).toLocalDate().equals(LocalDate.now());
    }

    public String OsVersion() {
        throw new RuntimeException("Stub!");
    }

    /**
     * Determine the active folder of the passed in thread
     *
     * @param thread <CCThread>
     * @return folder where thread is currently being displayed
     */
    public CCFolder activeFolderForThread(CCThread thread) {
        // A lambda cannot assign a local variable, so the result travels through this holder. It
        // stays null if no folder matches.
        AtomicReference<CCFolder> selectedFolder = new AtomicReference<>();

        CanaryCoreActiveManager.kCore().withActiveFolder(folder -> {
            if (folder instanceof CCFolder) {
                selectedFolder.set((CCFolder) folder);
            } else {
                // Any active folder that is not a CCFolder is cast as a group; its outline folders
                // are searched in order, and the first match wins.
                CCFolderGroup folderGroup = (CCFolderGroup) folder;

                // Within each child folder, a thread already present is checked before a thread
                // queued for a move. Both 'return' and 'break' below end the search at that child.
                for (CCFolder folderItem : folderGroup.outlineFoldersCopy()) {
                    // If we have the thread, this is it.
                    if (folderItem.indexForHeader(thread) != -1) {
                        selectedFolder.set(folderItem);

                        return;
                    }

                    // If the thread is enqueued, then this is it.
                    if (folderItem.hasQueuedThreadForMove(thread)) {
                        selectedFolder.set(folderItem);

                        break;
                    }
                }
            }
        });

        // The value read here is whatever the withActiveFolder callback set; otherwise it is null.
        return selectedFolder.get();
    }

    public String addInlineImages(String body) {
        throw new RuntimeException("Stub!!");
    }

    public String parseInlineImages(String body) {
        throw new RuntimeException("Stub!!");
    }

    /**
     * Return hex string value of an alpha between 0 and 1
     *
     * @param alpha
     * @return
     */
    public String alphaToHexadecimal(double alpha) {
        // The alpha is scaled to 0–255 and truncated, not rounded. For example, 0.5 becomes 127,
        // which gives "7f", and 1.0 gives "ff". The hex digits are lower case and there is no zero
        // padding.
        int intValue = (int) (alpha * 255);

        return Integer.toHexString(intValue);
    }


    private String cachedApplicationSupportPath;

    public String applicationSupportPath() {
        // The path is looked up only once it is known. A null or empty cached value triggers
        // another lookup on the next call.
        if (CCNullSafety.nullOrEmpty(cachedApplicationSupportPath)) {
            cachedApplicationSupportPath = CCFileManager.getApplicationSupportPath();
        }
        return cachedApplicationSupportPath;
    }

    /**
     * Does nothing by default.
     *
     * @param file
     */
    public void applyMarkOfTheWeb(String file) {
    }

    /**
     * "256.0" => "256".
     * Used to avoid wrong parsing of longs
     *
     * @param longString
     * @return
     */
    public String cleanLongString(String longString) {
        if (longString == null) {
            return "0";
        }

        // The regex escapes the dot so it splits on a literal period. Everything after the first
        // dot is dropped without rounding: "256.75" gives "256". Null gives "0".
        String[] split = longString.split("\\.");
        return split[0];
    }

    /**
     * Example: "  a\n\nb\nc  " is trimmed, its double newline collapsed, and the remaining
     * newlines turned into spaces, giving "a b c". A null input comes back as null.
     */
    public String cleanString(String input) {
        if (input == null) {
            return null;
        }

        //Remove surrounding whitespace
        String output = input.trim();

        String doubleNewLine = "\n\n";
        String newLine = "\n";

        //Shorten double new lines down to a single one
        output = output.replace(doubleNewLine, newLine);

        //Replace the remaining new lines with spaces
        output = output.replace(newLine, " ");

        return output;
    }

    public String convertLineBreaksToDivs(String input) {

        // Each line becomes its own div with a trailing line break. For example, "a\nb" gives
        // "<div>a<br/></div><div>b<br/></div>". The line text is inserted as-is, with no HTML
        // escaping, and split drops any trailing empty lines.
        String[] lines = input.split("\\n");
        String output = "";

        for (String line : lines) {
            output += "<div>" + line + "<br/></div>";
        }

        return output;
    }

    public CCCopilotAdjustOperation copilotAdjustOperationForTag(int tag) {

        CCCopilotAdjustOperation operation = new CCCopilotAdjustOperation();

        // Tags 3 and 4 set type 3 with a long or short length, and tags 5 and 6 set type 2 with a
        // formal or casual tone. Any other tag returns the freshly constructed operation with
        // nothing set.
        if (tag == 3) {
            operation.type = 3;
            operation.copilotLength = CCCopilotLength.kCopilotLengthLong;
        } else if (tag == 4) {
            operation.type = 3;
            operation.copilotLength = CCCopilotLength.kCopilotLengthShort;
        } else if (tag == 5) {
            operation.type = 2;
            operation.copilotTone = CCCopilotTone.kCopilotToneFormal;
        } else if (tag == 6) {
            operation.type = 2;
            operation.copilotTone = CCCopilotTone.kCopilotToneCasual;
        }

        return operation;
    }

    public Date dateAfter(int hours) {
        // Adds whole hours in milliseconds to the current time. For example, 2 gives now +
        // 7,200,000 ms.
        return new Date(System.currentTimeMillis() + hours * 60 * 60 * 1000);
    }

    /**
     * @param date
     * @return
     */
    public String dateDescription(Date date) {

        // The current year is read before setTime replaces the calendar's time with the given
        // date.
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);

        calendar.setTime(date);
        int thisYear = calendar.get(Calendar.YEAR);

        SimpleDateFormat format;

        // Today shows only the time, using the timeFormat() pattern. Any other day in the current
        // year shows day and short month, and earlier or later years add a two-digit year. The
        // result then has AM/PM lowercased.
        if (isToday(date.getTime())) {
            format = new SimpleDateFormat(timeFormat());
        } else if (thisYear == year) {
            format = new SimpleDateFormat("d MMM");
        } else {
            format = new SimpleDateFormat("d MMM yy");
        }

        format.setTimeZone(TimeZone.getDefault());
        return prepareFormatter(format.format(date));
    }

    /**
     * Today: "Today at 10:00 am", yesterday: "Yesterday at 10:00 am",
     * otherwise the day "Dec 15" (with the year if it isn't this year)
     *
     * @param date
     * @return
     */
    public static String attachmentDateDescription(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yy");
        String amOrPm = null;
        format.setTimeZone(TimeZone.getDefault());

        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);

        calendar.setTime(date);
        int thisYear = calendar.get(Calendar.YEAR);

        // The am/pm suffix comes from Calendar.AM_PM (0 means before noon) rather than the
        // pattern, because "h:mm" has no marker. So 14:30 today reads "Today at 2:30 pm".
        if (calendar.get(Calendar.AM_PM) == 0) {
            amOrPm = "am";
        } else {
            amOrPm = "pm";
        }

        if (isToday(date.getTime())) {
            return "Today at " + new SimpleDateFormat("h:mm").format(date) + " " + amOrPm;
        } else if (isToday(date.getTime() + (1000 * 60 * 60 * 24))) {
            return "Yesterday at " + new SimpleDateFormat("h:mm").format(date) + " " + amOrPm;
        } else if (thisYear == year) {
            return new SimpleDateFormat("MMM d").format(date);
        }
        return new SimpleDateFormat("MMM d, yy").format(date);
    }

    /**
     * Time remaining until the given date
     *
     * @param date
     * @return
     */
    public String dateDifference(Date date) {
        // The year and month differences are computed but never reach the result. The branches
        // below use day, hour, minute and second gaps between instants, each truncated by
        // ChronoUnit.between.
        LocalDate today = LocalDate.now();

        Calendar current = Calendar.getInstance();
        Calendar dateToCompare = Calendar.getInstance();
        dateToCompare.setTime(date);

        LocalDate daysAgo = date.toInstant()
                .atZone(ZoneId.systemDefault())
                .toLocalDate();

        long diffYears = Math.abs(ChronoUnit.YEARS.between(today, daysAgo));
        long diffMonths = Math.abs(ChronoUnit.MONTHS.between(today, daysAgo));
        long diffDays = Math.abs(ChronoUnit.DAYS.between(current.toInstant(), dateToCompare.toInstant()));
        long diffHours = Math.abs(ChronoUnit.HOURS.between(current.toInstant(), dateToCompare.toInstant()));
        long diffMinutes = Math.abs(ChronoUnit.MINUTES.between(current.toInstant(), dateToCompare.toInstant()));
        long diffSeconds = Math.abs(ChronoUnit.SECONDS.between(current.toInstant(), dateToCompare.toInstant()));

        // The largest non-zero unit wins, with a singular or plural localized label. Ninety
        // minutes away gives diffDays 0 and diffHours 1, so the result is "1 " plus the hour_left
        // string. A gap under one second returns the Expired string.
        if (diffDays > 0) {
            return diffDays + " " + CCLocalizationManager.STR(diffDays != 1 ? LocalStrings.days_left : LocalStrings.day_left);
        } else if (diffHours > 0) {
            return diffHours + " " + CCLocalizationManager.STR(diffHours != 1 ? LocalStrings.hours_left : LocalStrings.hour_left);
        } else if (diffMinutes > 0) {
            return diffMinutes + " " + CCLocalizationManager.STR(diffMinutes != 1 ? LocalStrings.minutes_left : LocalStrings.minute_left);
        } else if (diffSeconds > 0) {
            return diffSeconds + " " + CCLocalizationManager.STR(diffSeconds != 1 ? LocalStrings.seconds_left : LocalStrings.second_left);
        }

        return CCLocalizationManager.STR(LocalStrings.Expired);
    }

    public String dateString(Date date) {
        SimpleDateFormat format;

        if (isToday(date.getTime())) {
            // The resource id for the Today string is narrowed to int before the localized text is
            // looked up.
            int idForSTR = (int) CCResourceManager.kResources().getIdForSTR(LocalStrings.Today);

            return CCLocalizationManager.STR(idForSTR);
        }

        // A date that is today once 24 hours are added counts as yesterday. Older dates fall
        // through to "dd MMM, yyyy".
        if (isToday(date.getTime() + (1000 * 60 * 60 * 24))) {
            int idForSTR = (int) CCResourceManager.kResources().getIdForSTR(LocalStrings.Yesterday);

            return CCLocalizationManager.STR(idForSTR);
        }

        format = new SimpleDateFormat("dd MMM, yyyy");

        return format.format(date);
    }


    public String decode(String t) {
        if (t == null) {
            return null;
        }

        // Both the input text and the decoded bytes use the platform default charset. Input that
        // is not valid Base64 makes the JDK decoder throw IllegalArgumentException.
        byte[] decodedBytes = Base64.getDecoder().decode(t.getBytes());

        decodedBytes = CCNullSafety.ifNullThenDefault(decodedBytes, new byte[0]);

        return new String(decodedBytes);
    }

    public String defaultAppName() {
        throw new RuntimeException("Stub!!");
    }

    /**
     * Return a css style format string of the font style
     * to be used across the application.
     *
     * @return
     */
    public String defaultFontStyle() {
        // The leading space lets this attribute be appended straight inside an opening tag. It
        // produces style="font-family:F;color:#RRGGBB;font-size:Npx;", with the font and size
        // taken from preferences and the colour from hexDefaultFontColor().
        return " style=\"font-family:" + CanaryCorePreferencesManager.kPreferences().stringForKey(CanaryCorePreferencesManager.KEY_PREFS_FONT_DEFAULT) + ";color:" + hexDefaultFontColor() + ";font-size:" + CanaryCorePreferencesManager.kPreferences().intForKey(CanaryCorePreferencesManager.KEY_PREFS_FONT_SIZE_DEFAULT) + "px;\"";
    }

    /**
     * Deletes the contents of a directory.
     *
     * @param fileOrDirectory
     * @param exceptions      files with (lower-cased) names beginning with any of these are NOT deleted
     * @return
     */
    public synchronized boolean deleteDirectory(File fileOrDirectory, String... exceptions) {
        boolean result = true;

        // Only the direct children are visited here. Each one that is not excepted is removed by
        // deleteRecursive, and the directory itself is kept.
        File[] files = fileOrDirectory.listFiles();

        for (File child : files) {
            String itemName = child.getName().toLowerCase();

            // Child names are lowercased before matching, but the exception prefixes are not, so
            // prefixes must be given in lower case to match.
            if (itemStartWithElementInArray(exceptions, itemName)) {
                continue;
            }

            // A failed child does not stop the loop. The result is the AND of all attempts, so a
            // single failure makes the return value false.
            result &= deleteRecursive(child);

            CCLog.d("[Context]", "Deleting: " + itemName);
        }

        return result;
    }

    /**
     * Read data from disk for a given filepath
     *
     * @param filePath
     * @return file bytes
     */
    public byte[] readFile(String filePath) {
        try {
            File file = new File(filePath);
            StringBuffer contents = new StringBuffer();
            // FileReader decodes with the platform default charset, while the bytes returned below
            // are re-encoded as UTF-8.
            FileReader reader = new FileReader(file.getAbsolutePath());

            BufferedReader bufferedReader = new BufferedReader(reader);

            String text = null;

            while ((text = bufferedReader.readLine()) != null) {
                // readLine strips any line terminator, and a "\n" is appended after every line,
                // including the last. As a result, CRLF files come back with LF endings and every
                // non-empty result ends in a newline.
                contents.append(text)
                        .append("\n");
            }
            String stringRead = contents.toString();

            bufferedReader.close();
            reader.close();

            // Any exception along the way, such as a missing file, is printed and turns into a
            // null return.
            byte[] bytes = stringRead.getBytes(StandardCharsets.UTF_8);

            return bytes;
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }
    }

    /**
     * Recursive delete
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        // The delete is depth-first: children go before their directory, because File.delete
        // cannot remove a directory that still has contents. The first failure returns false at
        // once, leaving the remaining siblings in place.
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                if (deleteRecursive(child) == false) {
                    return false;
                }
            }
        }

        return fileOrDirectory.delete();
    }

    /**
     * MD5 hash of the text as upper-case hex.
     */
    public static String kMD5(String text) {
        // The result starts as the input itself, so if the MD5 algorithm is unavailable the
        // original text comes back unhashed.
        String out = text;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] buf = text.getBytes(StandardCharsets.UTF_8);

            // The text is encoded as UTF-8 before hashing, and the 16-byte digest becomes 32
            // upper-case hex characters.
            out = bytesToHex(md5.digest(buf));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return out;
    }

    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    public static String bytesToHex(byte[] bytes) {
        // Each byte takes exactly two characters, high nibble first, so the output length is twice
        // the input length.
        char[] hexChars = new char[bytes.length * 2];

        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF stops negative bytes from being sign-extended. Byte -1 becomes 255
            // and gives "FF"; byte 10 gives "0A".
            int v = bytes[j] & 0xFF;

            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }

        return new String(hexChars);
    }

    /**
     * Short description of how long ago the date was, down to seconds
     *
     * @param date
     * @return
     */
    public String readDescription(Date date) {

        LocalDate today = LocalDate.now();

        Calendar current = Calendar.getInstance();
        Calendar dateToCompare = Calendar.getInstance();
        dateToCompare.setTime(date);

        LocalDate daysAgo = date.toInstant()
                .atZone(ZoneId.systemDefault())
                .toLocalDate();

        // Years and months are counted between local calendar dates, while days and smaller units
        // are counted between exact instants. Absolute values make past and future dates read the
        // same way.
        long diffYears = Math.abs(ChronoUnit.YEARS.between(today, daysAgo));
        long diffMonths = Math.abs(ChronoUnit.MONTHS.between(today, daysAgo));
        long diffDays = Math.abs(ChronoUnit.DAYS.between(current.toInstant(), dateToCompare.toInstant()));
        long diffHours = Math.abs(ChronoUnit.HOURS.between(current.toInstant(), dateToCompare.toInstant()));
        long diffMinutes = Math.abs(ChronoUnit.MINUTES.between(current.toInstant(), dateToCompare.toInstant()));
        long diffSeconds = Math.abs(ChronoUnit.SECONDS.between(current.toInstant(), dateToCompare.toInstant()));

        // The largest non-zero unit is reported. A date three hours away gives "3h", 45 seconds
        // gives "45s", and about 400 days gives "1y" from the calendar-year difference.
        if (diffYears > 0) {
            return "" + diffYears + "y";
        } else if (diffMonths > 0) {
            return "" + diffMonths + "mo";
        } else if (diffDays > 0) {
            return "" + diffDays + "d";
        } else if (diffHours > 0) {
            return "" + diffHours + "h";
        } else if (diffMinutes > 0) {
            return "" + diffMinutes + "m";
        } else if (diffSeconds > 0) {
            return "" + diffSeconds + "s";
        }

        // Reached only when the gap is under one second.
        return "Now";
    }

    /**
     * Short description of how long ago the date was, down to minutes
     *
     * @param date
     * @return
     */
    public String seenDescription(Date date) {

        LocalDate today = LocalDate.now();

        Calendar current = Calendar.getInstance();
        Calendar dateToCompare = Calendar.getInstance();
        dateToCompare.setTime(date);

        LocalDate daysAgo = date.toInstant()
                .atZone(ZoneId.systemDefault())
                .toLocalDate();

        // Same ladder as readDescription but it stops at minutes, so any gap under one minute
        // returns an empty string.
        long diffYears = Math.abs(ChronoUnit.YEARS.between(today, daysAgo));
        long diffMonths = Math.abs(ChronoUnit.MONTHS.between(today, daysAgo));
        long diffDays = Math.abs(ChronoUnit.DAYS.between(current.toInstant(), dateToCompare.toInstant()));
        long diffHours = Math.abs(ChronoUnit.HOURS.between(current.toInstant(), dateToCompare.toInstant()));
        long diffMinutes = Math.abs(ChronoUnit.MINUTES.between(current.toInstant(), dateToCompare.toInstant()));

        if (diffYears > 0) {
            return "" + diffYears + "y";
        } else if (diffMonths > 0) {
            return "" + diffMonths + "mo";
        } else if (diffDays > 0) {
            return "" + diffDays + "d";
        } else if (diffHours > 0) {
            return "" + diffHours + "h";
        } else if (diffMinutes > 0) {
            return "" + diffMinutes + "m";
        }

        return "";
    }

    public boolean isNewerVersion(Object versionA, Object versionB) {
        throw new RuntimeException("Stub!!");
    }

    /**
     * Formats an address as: Name &lt;<a href="mailto:...">...</a>&gt;
     *
     * @param address <InternetAddress>
     * @return
     */
    public String mailToStringFromAddress(InternetAddress address) {
        String prolog = "<a href='mailto:";
        String closer = "</a>";
        // The mailbox is escaped once and used for both the href and the link text. The escaping
        // turns apostrophes into &#39;, so they cannot close the single-quoted href attribute.
        String mailbox = escapeHtmlText(address.getAddress());

        String string = new String();

        if (address.getPersonal() != null) {
            string += escapeHtmlText(address.getPersonal()) + " ";
        }

        // The result is "Name &lt;<a href='mailto:box'>box</a>&gt;". The angle brackets are
        // written as entities so that they show as text around the link.
        string += "&lt;" + prolog + mailbox + "'>" + mailbox + closer + "&gt;";
        return string;
    }

    /**
     * Header line placed above a quoted message
     *
     * @param date
     * @param address
     * @return
     */
    public String quoteHeaderFromDate(Date date, InternetAddress address) {
        // Either argument missing gives an empty string, so the caller simply gets no quote
        // header.
        if (date == null || address == null) {
            return "";
        }

        // The time zone is set explicitly to the default zone. The output reads like "On Monday,
        // Mar 04, 2024 at 3:05 PM, <address> wrote:" wrapped in a div.
        SimpleDateFormat formatter = new SimpleDateFormat("EEEE, MMM dd, yyyy 'at' h:mm a");
        formatter.setTimeZone(TimeZone.getDefault());

        return "<div>On " + formatter.format(date) + ", " + mailToStringFromAddress(address) + " wrote:<br/></div>";
    }

    public Object fullPackageVersion() {
        return packageVersion();
    }

    /**
     * Parses a date string with the given format, null if it can't be parsed
     */
    public Date getFormattedDate(String format, String dateString) {
        if (dateString == null || format == null) {
            return null;
        }

        try {
            // The pattern uses the default locale, and SimpleDateFormat parsing is lenient by
            // default. A ParseException is swallowed and null is returned.
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            return sdf.parse(dateString);
        } catch (ParseException exception) {
            // Unparseable input yields null
        }

        return null;
    }

    public boolean isBackground() {
        throw new RuntimeException("Stub!!");
    }

    public ArrayList<File> getLatestLogFile(boolean shouldClearOldFiles) {
        throw new RuntimeException("Stub!!");
    }

    public String getHardWarePower() {
        throw new RuntimeException("Stub!!");
    }

    public String getHardWareProcessor() {
        throw new RuntimeException("Stub!!");
    }

    public String getHardWareMemory() {
        throw new RuntimeException("Stub!!");
    }

    public String getHardWareGraphics() {
        throw new RuntimeException("Stub!!");
    }

    public String getOperatingSystem() {
        throw new RuntimeException("Stub!!");
    }

    public String getSystemData() {
        throw new RuntimeException("Stub!!");
    }

    public double getScreenWidth() {
        throw new RuntimeException("Stub!!");
    }

    public double getScreenHeight() {
        throw new RuntimeException("Stub!!");
    }

    public double getScreenScaleX() {
        throw new RuntimeException("Stub!!");
    }

    public double getScreenScaleY() {
        throw new RuntimeException("Stub!!");
    }

    public boolean isMediumWidthClass() {
        throw new RuntimeException("Stub!!");
    }

    public boolean isRightToLeft() {
        throw new RuntimeException("Stub!");
    }

    public boolean isDynamicColorAvailable() {
        throw new RuntimeException("Stub!");
    }

    public boolean isProblematicMiEditTextVersion() {
        throw new RuntimeException("Stub!!");
    }

    public int getNumberOfWords(String string) {
        throw new RuntimeException("Stub!!");
    }

    public void getReleaseNotesWithLink(String text, CCReleaseNotesCompletionBlock completion) {
        // The text argument is passed to the network manager as what to fetch. On any error, the
        // completion receives four nulls and no parsing happens.
        CanaryCoreNetworkManager.kNetwork().get(text, (error, response) -> {
            if (error != null) {
                completion.call(null, null, null, null);

                return;
            }

            // There are two title lines: the localized What's New heading and the Updated-to
            // string with the full package version filled into its placeholder.
            List<String> titles = Arrays.asList(CCLocalizationManager.STR(LocalStrings.What_s_New), MessageFormat.format(CCLocalizationManager.STR(LocalStrings.Updated_to_V), fullPackageVersion().toString()));
            List<String> newList = new ArrayList<>();
            List<String> fixList = new ArrayList<>();
            List<String> messageList = new ArrayList<>();

            // The response is split on newlines, and empty lines are skipped below. A line that
            // fits neither prefix goes to messageList unchanged.
            ArrayList<String> releaseNotes = new ArrayList<>(Arrays.asList(response.split("\n")));

            for (String note : releaseNotes) {
                if (note.isEmpty()) {
                    continue;
                }

                if (note.startsWith("New: ")) {
                    // The offsets 5 and 7 are the lengths of "New: " and "Fixed: ", so only the
                    // note text after the prefix is kept.
                    String substring = note.substring(5);

                    // Each item gets a bullet, and on Android two extra spaces follow it. "New:
                    // Dark mode" becomes "• Dark mode" elsewhere and "•   Dark mode" on Android.
                    String space = (CanaryCorePreferencesManager.platformType != CCPlatformType.ANDROID ? "" : "  ");

                    newList.add("\u2022 " + space + substring);
                } else if (note.startsWith("Fixed: ")) {
                    String substring = note.substring(7);
                    String space = (CanaryCorePreferencesManager.platformType != CCPlatformType.ANDROID ? "" : "  ");

                    fixList.add("\u2022 " + space + substring);
                } else {
                    messageList.add(note);
                }
            }

            // When neither list got any items, both are passed as null rather than empty, while
            // titles and plain messages are still delivered.
            if (newList.isEmpty() && fixList.isEmpty()) {
                completion.call(null, null, titles, messageList);
            } else {
                completion.call(newList, fixList, titles, messageList);
            }
        });
    }

    public String shortPackageVersion() {
        throw new RuntimeException("Stub!!");
    }

    /**
     * Returns the preferred time format for the device software
     *
     * @return <String>
     */
    public String timeFormat() {
        throw new RuntimeException("Stub!!");
    }

    public String timeString(Date date) {
        // A new formatter is built on each call from the pattern returned by timeFormat(), in the
        // default locale and zone.
        return new SimpleDateFormat(timeFormat()).format(date);
    }

    public boolean isEmailValid(String email) {
        String[] parts = email.split("@");

        if (parts.length != 2) {
            return false;
        }
        // Both the local part and the domain must be non-empty, which rules out "@x.y".
        if (parts[0].length() == 0 || parts[1].length() == 0) {
            return false;
        }
        if (!parts[1].contains(".")) {
            return false;
        }
        return true;
    }

    public boolean isPaused;
    public boolean is3G;

    public String getLastSegment(String remoteFullPath) {
        if (CCNullSafety.nullOrEmpty(remoteFullPath)) {
            return "";
        }

        // split drops trailing empty strings, so "dir/file/" still gives "file" and a path without
        // slashes comes back whole.
        String[] parts = remoteFullPath.split("/");

        return parts[parts.length - 1];
    }


    public String globalYellowColor() {
        throw new RuntimeException("Stub!!");
    }

    public String globalYellowColor(double alpha) {
        throw new RuntimeException("Stub!!");
    }

    public String globalHighlightColor() {
        throw new RuntimeException("Stub!!");
    }

    public String globalHighlightColor(double alpha) {
        throw new RuntimeException("Stub!!");
    }

    /**
     * Get hex value of default font color
     *
     * @return
     */

    public String hexDefaultFontColor() {

        // The colour stored in preferences can be null, "0x"-prefixed, "#"-prefixed or bare hex.
        // Every form is returned with a single leading "#".
        String defaultColor = CanaryCorePreferencesManager.kPreferences().stringForKey(CanaryCorePreferencesManager.KEY_PREFS_FONT_COLOR_DEFAULT);
        if (defaultColor == null) {
            return "#000000";
        }

        // For example, "0xFF0000" becomes "#FF0000", "#abc" is returned untouched, and "123456"
        // becomes "#123456".
        if (defaultColor.startsWith("0x")) {
            defaultColor = defaultColor.substring(2);
        } else if (defaultColor.startsWith("#")) {
            return defaultColor;
        }

        return "#" + defaultColor;
    }

    public String getEmojiExpression() {
        throw new RuntimeException("Stub!!");
    }

    /**
     * Wraps every emoji match in a span, returns the input unchanged on failure
     *
     * @param html
     * @return
     */
    public String emojifiedHtml(String html) {
        try {
            // $0 puts back the whole match, so each emoji keeps its text inside the span. Any
            // exception, for example from the expression, is logged and the HTML is returned
            // unchanged.
            return html.replaceAll(getEmojiExpression(), "<span class=\"canary-emoji\">$0</span>");
        } catch (Exception e) {
            CCLog.d("[EmojifiedHtml]", e.toString());

            return html;
        }
    }

    public void wipeDecryptedDirectory() {
        throw new RuntimeException("Stub!!");


    }

    /**
     * Show folder selection page
     *
     * @param tag
     */
    public void showFolderList(final String tag) {
        throw new RuntimeException("Stub!!");
    }

    /**
     * Get file name from path
     *
     * @param path
     * @return
     */
    public String fileNameFromPath(String path) {
        if (CCNullSafety.nullOrEmpty(path)) {
            return "";
        }

        // Same last-segment rule as getLastSegment: null or empty gives "", and a trailing slash
        // does not yield an empty name.
        String[] pathComponents = path.split("/");

        return pathComponents[pathComponents.length - 1];
    }

    /**
     * Description of when a message was read
     *
     * @param date
     * @return
     */
    public String readString(Date date) {

        // Days are compared as "MM/dd/yyyy" strings, which means same local calendar day.
        SimpleDateFormat formatter1 = new SimpleDateFormat("MM/dd/yyyy");
        String today = formatter1.format(new Date());

        String givenDate = formatter1.format(date);
        SimpleDateFormat formatter = null;

        if (givenDate.equals(today)) {
            //Today
            formatter = new SimpleDateFormat("h:mm a");
        } else {
            // Characters 6–9 of "MM/dd/yyyy" are the four-digit year, used to decide whether to
            // drop the year. For example, "03/04/2024".substring(6, 10) is "2024".
            String currentYear = today.substring(6, 10);
            String checkDateYear = givenDate.substring(6, 10);

            // The same year shows day, month and time; any other year adds "yy". The result is
            // prefixed with "Read at ".
            if (currentYear.equals(checkDateYear)) {
                formatter = new SimpleDateFormat("d MMM, h:mm a");
            } else {
                formatter = new SimpleDateFormat("d MMM yy, h:mm a");
            }
        }

        return "Read at " + formatter.format(date);
    }


    /**
     * Provides the current application version name
     *
     * @return
     */

    public Object packageVersion() {
        throw new RuntimeException("Stub!!");
    }

    public Date tomorrowAt(int hour) {

        Calendar calendar = Calendar.getInstance();
        // Calendar is lenient, so a day number past the month end rolls into the next month. For
        // example, hour 9 gives tomorrow at 09:00:00.000 local time.
        calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) + 1);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTime();
    }

    private boolean itemStartWithElementInArray(String[] startsWithElements, String stringToCheck) {
        boolean startsWithElement = false;
        // Returns true at the first prefix that matches, and false for an empty prefix array.
        for (String itemStartsWith : startsWithElements) {
            if (stringToCheck.startsWith(itemStartsWith)) {
                startsWithElement = true;
                break;
            }
        }

        return startsWithElement;
    }

    public HashMap<String, String> parameterDictionaryFromURL(String query) {

        // LinkedHashMap keeps pairs in query order. A repeated key keeps its first position but
        // takes the last value. Keys and values are not URL-decoded.
        HashMap<String, String> query_pairs = new LinkedHashMap<String, String>();
        String[] pairs = query.split("&");

        for (String pair : pairs) {
            // Each pair must contain "="; the key is the text before the first "=", and the value
            // is everything after it, so "a=b=c" maps a to "b=c".
            int idx = pair.indexOf("=");

            query_pairs.put(pair.substring(0, idx), pair.substring(idx + 1));
        }

        return query_pairs;
    }

    /**
     * Builds a forwarded-message block of bold-labelled From, Date, To, optional Cc and Subject
     * lines. The sender and recipients go through stringifyAddress, and the subject is
     * HTML-escaped.
     */
    public String emailHeaderForHeader(CCHeader header) {

        SimpleDateFormat formatter = new SimpleDateFormat("EEEE, MMM dd, yyyy 'at' h:mm a");
        formatter.setTimeZone(TimeZone.getDefault());
        String emailHeader = new String();

        // From
        emailHeader += "<div><span style=\"font-weight:bold\">From:</span> " + stringifyAddress(header.sender()) + "<br>";

        // Date
        emailHeader += "<span style=\"font-weight:bold\">Date:</span> " + TimeConverter.getInstance().secondsToDate(header.receivedTime) + "<br>";

        // To
        emailHeader += "<span style=\"font-weight:bold\">To:</span> " + stringifyAddresses(header.receipients()) + "<br>";

        // CC
        if (header.cc() != null && header.cc().size() > 0) {
            emailHeader += "<span style=\"font-weight:bold\">Cc:</span> " + stringifyAddresses(header.cc()) + "<br>";
        }

        // Subject
        emailHeader += "<span style=\"font-weight:bold\">Subject:</span> " + escapeHtmlText(header.subject) + "<br></div>";
        // A trailing empty div leaves a blank line between the header block and the body that
        // follows.
        emailHeader += "<div><br></div>";
        return emailHeader;
    }

    public String stringifyAddresses(ArrayList<InternetAddress> addresses) {
        ArrayList<String> stringifiedAddresses = new ArrayList<>();

        // Each address is rendered with stringifyAddress, and the results are joined with ", ". An
        // empty list gives "".
        for (InternetAddress address : addresses) {
            stringifiedAddresses.add(stringifyAddress(address));
        }

        String addressesString = String.join(", ", stringifiedAddresses);
        return addressesString;
    }

    public long hoursSinceDate(Date date) {
        // Integer division truncates toward zero. A date 90 minutes ago gives 1, and future dates
        // give zero or negative values.
        return (new Date().getTime() - date.getTime()) / (1000 * 60 * 60);
    }

    public String encode(String data) {
        if (data == null) {
            return null;
        }
        // Encodes with the platform default charset, the same charset decode() uses to rebuild the
        // string, so the two round-trip.
        byte[] encoded = Base64.getEncoder().encode(data.getBytes());

        encoded = CCNullSafety.ifNullThenDefault(encoded, new byte[]{});

        return new String(encoded);
    }

    public void removeFile(String path) {
        File file = new File(path);

        if (file.exists()) {
            file.delete();
        }
    }

    public void writeData(byte[] data, String path) {
        if (data == null || path == null) {
            return;
        }

        FileOutputStream fileOutputStream = null;

        try {
            File file = new File(path);
            // createNewFile does nothing if the file already exists. The FileOutputStream then
            // truncates it, so any earlier content is replaced.
            file.createNewFile();
            fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Runs after the stream is closed in the finally block. The early return above means null
        // data or a null path skips this too.
        applyMarkOfTheWeb(path);
    }

    /**
     * Normalizes an Exchange server address into a full EWS endpoint URL.
     *
     * @param endpoint
     * @return
     */
    public String setExchangeServiceEndpoint(String endpoint) {
        // Null or empty input is returned as is. Otherwise one leading and one trailing slash are
        // removed before the scheme and path checks.
        if (CCNullSafety.nullOrEmpty(endpoint)) {
            return endpoint;
        }

        if (endpoint.charAt(0) == '/') {
            endpoint = endpoint.substring(1);
        }

        if (endpoint.charAt(endpoint.length() - 1) == '/') {
            endpoint = endpoint.substring(0, endpoint.length() - 1);
        }

        if (!endpoint.toLowerCase().startsWith("https://") && !endpoint.toLowerCase().startsWith("http://")) {
            endpoint = "https://" + endpoint;
        }

        // This suffix check is case-sensitive, so an endpoint already ending in the exact path is
        // not extended a second time.
        if (!endpoint.endsWith("/EWS/Exchange.asmx")) {
            endpoint = endpoint + "/EWS/Exchange.asmx";
        }

        return endpoint;
    }

    /**
     * Returns unique cache file from filename
     *
     * @param filename
     * @return
     */

    public String uniqueCachedPathForFile(String filename) {
        // Resolves to <support>/CanaryDB/cache/<filename>, creating the directory if needed and
        // renaming on collision.
        return uniquePathInDirectory("cache", filename);
    }

    public String uniqueDecryptedPathForFile(String filename) {
        return uniquePathInDirectory("cache/decrypted", filename);
    }

    public void recreateDirectoryAtPath(String path) {
        File file = new File(path);

        if (file.exists()) {
            file.delete();
        }

        //Recreate the directory
        file.mkdirs();
    }

    /**
     * Returns a unique filename if the filename already exists in the directory.
     * <p>
     * Pass in a filename that may already exist, get an available one if so.
     *
     * @param path
     * @return
     */
    public String uniquePathForPath(String path) {

        File file = new File(path);
        String directory = file.getParent();
        int counter = 1;

        while (file.exists()) {
            // The base name and extension always come from the original path, so candidates count
            // up from it rather than stacking suffixes.
            String extension = FilenameUtils.getExtension(path);
            String withoutExtension = FilenameUtils.getBaseName(path);

            // For example, if "dir/report.pdf" exists, "dir/report-1.pdf" is tried next, then
            // "dir/report-2.pdf", until one is free. A path that does not exist comes back
            // unchanged.
            String candidatePath = directory + "/" + withoutExtension + "-" + counter + "." + extension;
            file = new File(candidatePath);

            counter++;
        }

        return file.getPath();
    }

    public String uniquePathInDirectory(String directoryString, String filename) {
        String applicationSupport = applicationSupportPath();
        // Every unique path lives under the CanaryDB folder of the application-support path.
        applicationSupport = applicationSupport + "/CanaryDB";
        String directoryPath = applicationSupport + "/" + directoryString;
        File directory = new File(directoryPath);

        //If the directory doesn't exist, make it.
        if (directory.exists() == false) {
            // mkdirs also creates missing parent folders, so the first call for "cache/decrypted"
            // builds the whole chain.
            directory.mkdirs();
        }

        return uniquePathForPath(directoryPath + "/" + filename);
    }

    /**
     * Stringify a list of addresses.
     * <p>
     * i.e. Name A & Name B
     *
     * @param addressA
     * @param mailbox
     * @return
     */
    public String participantsUsingAddresses(ArrayList<InternetAddress> addressA, String mailbox) {

        ArrayList<String> addresses = new ArrayList<>();

        String returnString = null;

        // Fills addresses with display names for everyone except the user's own mailbox, and
        // reports whether the mailbox appeared among the recipients.
        boolean selfIncluded = populateAddresses(addresses, addressA, mailbox);
        // The user counts toward the total even though their name is not in the list, so the
        // branches below size the text on everyone involved.
        int cntAdr = addresses.size();
        if (selfIncluded) {
            cntAdr++;
        }

        // If the contacts manager has no name for the mailbox, the raw mailbox string is used.
        String displayNameMb = CanaryCoreContactManager.kContacts().displayNameForMailbox(mailbox);
        if (displayNameMb == null) {
            displayNameMb = mailbox;
        }

        if (cntAdr >= 4) {
            // Over 3 recipients
            if (selfIncluded) {
                // The user comes first, followed by three names and a count of the rest. With the
                // user and five others, this gives "Me, A, B, C & 2 others".
                returnString = displayNameMb + ", " + String.join(", ", addresses.subList(0, 3)) + " & " + (addresses.size() - 3) + " others";
            } else {
                returnString = String.join(", ", addresses.subList(0, 3)) + " & " + (addresses.size() - 3) + " others";
            }
        } else if (cntAdr >= 2) {
            // 2 to 3 recipients
            if (selfIncluded) {
                // With the user and two others, the result is "A, B & Me", so the user is named
                // last.
                returnString = String.join(", ", addresses) + " & " + displayNameMb;
            } else {
                // Without the user, the last name is joined with "&": three names give "A, B & C".
                returnString = String.join(", ", addresses.subList(0, addresses.size() - 1)) + " & " + addresses.get(addresses.size() - 1);
            }
        } else if (cntAdr == 1) {
            // 1 recipient
            if (selfIncluded) {
                // The only participant is the user's own mailbox, so the user's display name is
                // shown.
                returnString = displayNameMb;
            } else {
                returnString = "" + addresses.get(0);
            }
        }

        return returnString;
    }

    public boolean populateAddresses(ArrayList<String> myAddresses, ArrayList<InternetAddress> recipients, String mailbox) {
        // A null or empty recipient list, or a null mailbox, adds nothing and reports that the
        // mailbox is absent.
        if (recipients == null || recipients.size() == 0 || mailbox == null) {
            return false;
        }

        // A single recipient keeps their full personal name, while the multi-recipient branch
        // below keeps only the first word.
        if (recipients.size() == 1) {
            InternetAddress address = recipients.get(0);
            if (address.getAddress() == null) {
                return false;
            }
            String dispName;
            // The mailbox matches either by case-insensitive equality or through the alias
            // manager. A match adds no name and returns true.
            if (address.getAddress().toLowerCase().equals(mailbox.toLowerCase()) ||
                    CanaryCoreAliasManager.kAlias().isMailbox(address.getAddress(), mailbox)) {
                return true;
            } else {
                if (address.getPersonal() != null) {
                    dispName = address.getPersonal();
                    myAddresses.add(dispName);
                } else {
                    dispName = address.getAddress();
                    myAddresses.add(dispName);
                }
            }
        } else {
            boolean selfIncluded = false;

            for (InternetAddress address : recipients) {
                if (address.getAddress() == null) {
                    continue;
                }
                String dispName;
                if (address.getPersonal() != null) {
                    // Only the first space-separated word of the personal name is kept, so "Ada
                    // Lovelace" shows as "Ada".
                    String[] names = address.getPersonal().split(" ");
                    dispName = names[0];
                } else {
                    dispName = address.getAddress();
                }

                if (address.getAddress().toLowerCase().equals(mailbox.toLowerCase()) ||
                        CanaryCoreAliasManager.kAlias().isMailbox(address.getAddress(), mailbox)) {
                    selfIncluded = true;
                } else {
                    // A display name already in the list is not added again, so two recipients who
                    // share a first name appear once.
                    if (!myAddresses.contains(dispName)) {
                        myAddresses.add(dispName);
                    }
                }
            }

            // The result is true if any recipient matched the mailbox; entries with a null address
            // are skipped.
            return selfIncluded;
        }
        return false;
    }

    public String threadDateDescription(Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yy");
        formatter.setTimeZone(TimeZone.getDefault());
        // Today is decided by comparing "MM/dd/yy" strings in the default zone.
        String today = formatter.format(new Date());

        String checkDate = formatter.format(date);
        SimpleDateFormat formatter1;

        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);

        calendar.setTime(date);
        int thisYear = calendar.get(Calendar.YEAR);

        // Today shows only the time. Other days show "d MMM 'at' time", and the two-digit year is
        // added when the year differs from now.
        if (checkDate.equals(today)) {
            //Today
            formatter1 = new SimpleDateFormat(timeFormat());
        } else {
            if (thisYear == year) {
                formatter1 = new SimpleDateFormat("d MMM 'at' " + timeFormat());
            } else {
                formatter1 = new SimpleDateFormat("d MMM yy 'at' " + timeFormat());
            }
        }

        // AM/PM is lowercased here directly, in the same way prepareFormatter does it.
        return formatter1.format(date).replace("AM", "am").replace("PM", "pm");
    }

    /**
     * Compacts a sorted uid list into ranges, i.e. "1:3,5,7"
     *
     * @param uidSet
     * @return
     */
    public String uidString(CCUidSet uidSet) {

        // The uids are read in the order the set returns them, and ranges are detected by a step
        // of exactly one between neighbours.
        ArrayList<Long> uidList = uidSet.asArrayList();

        String stringReprsentation = "";

        Long start = null;

        for (int j = 0; j < uidList.size(); j++) {
            // The last element closes any open range, or else is appended on its own, with no
            // trailing comma. For example, [1, 2] gives "1:2".
            if (j == uidList.size() - 1) {
                if (start != null) {
                    stringReprsentation = stringReprsentation + start.toString() + ":" + uidList.get(j);
                    continue;
                }
                stringReprsentation = stringReprsentation + uidList.get(j);
                continue;
            }

            // When the next uid is exactly one higher, the range stays open; start records its
            // first value only once.
            if (uidList.get(j + 1) - uidList.get(j) == 1) {
                if (start == null) {
                    start = uidList.get(j);
                }

                continue;
            }

            // A gap ends the open range with "start:end,". Tracing [1, 2, 3, 5]: at 3 the range
            // closes as "1:3,", and 5, as the last element, gives "1:3,5".
            if (start != null) {
                Long end = uidList.get(j);

                stringReprsentation = stringReprsentation + start.toString() + ":" + end.toString() + ",";
                start = null;
                continue;
            }

            // With no open range, both the current uid and the next one are written, and the extra
            // j++ skips the one already written.
            stringReprsentation = stringReprsentation + uidList.get(j).toString() + "," + uidList.get(j + 1) + ",";

            j++;
        }

        return stringReprsentation;
    }

    public String rangeDescriptionFromStart(Date startDate, Date endDate) {

        /*Calander start Date*/
        Calendar startCal = Calendar.getInstance();

        /*Calander end Date*/
        Calendar endCal = Calendar.getInstance();

        startCal.setTime(startDate);
        endCal.setTime(endDate);

        String time = timeFormat();
        String formatOne = "";
        String formatTwo = time;

        // When the year, month and weekday all match, only the start shows the full date, and the
        // end shows just the time: "Monday Mar 04, 10:00 AM - 11:00 AM". The text is then
        // lowercased.
        if (startCal.get(Calendar.YEAR) != endCal.get(Calendar.YEAR)) {
            formatOne = String.format("EEEE MMM dd, yy %s", time);
            formatTwo = String.format("EEEE MMM dd, yy %s", time);
        } else if (startCal.get(Calendar.MONTH) != endCal.get(Calendar.MONTH)) {
            formatOne = String.format("EEEE MMM dd, %s", time);
            formatTwo = String.format("EEEE MMM dd, %s", time);

        } else if (startCal.get(Calendar.DAY_OF_WEEK) != endCal.get(Calendar.DAY_OF_WEEK)) {
            formatOne = String.format("EEEE MMM dd, %s", time);
            formatTwo = String.format("EEEE MMM dd, %s", time);

        } else {
            formatOne = String.format("EEEE MMM dd, %s", time);
        }

        // One formatter is reused: applyPattern switches it to the end pattern after the start
        // date has been formatted.
        SimpleDateFormat formatter = new SimpleDateFormat();
        formatter.setTimeZone(TimeZone.getDefault());
        formatter.applyPattern(formatOne);
        String startString = formatter.format(startDate);
        formatter.applyPattern(formatTwo);
        String endString = formatter.format(endDate);

        return prepareFormatter(String.format("%s - %s", startString, endString));
    }

    public String statusDateDescription(Date date) {

        SimpleDateFormat formatter1 = new SimpleDateFormat("MM/dd/yy");
        formatter1.setTimeZone(TimeZone.getDefault());
        String dateString = "";

        Date now = new Date();

        // Get date contex
        Calendar eventCalendar = Calendar.getInstance();
        eventCalendar.setTime(date);
        int thisYear = eventCalendar.get(Calendar.YEAR);

        // Get current date contex
        Calendar currentCalendar = Calendar.getInstance();
        currentCalendar.setTime(now);
        int year = currentCalendar.get(Calendar.YEAR);

        // Today, yesterday and tomorrow are checked in that order, with a localized word plus "at"
        // and the time. The tomorrow test subtracts 24 hours and checks whether the result is
        // today.
        if (isToday(date.getTime())) {
            formatter1.applyPattern(timeFormat());
            int idForSTR = (int) CCResourceManager.kResources().getIdForSTR(LocalStrings.Today);

            dateString = CCLocalizationManager.STR(idForSTR) + " at " + formatter1.format(date);
        } else if (isToday(date.getTime() + (1000 * 60 * 60 * 24))) {
            formatter1.applyPattern(timeFormat());
            int idForSTR = (int) CCResourceManager.kResources().getIdForSTR(LocalStrings.Yesterday);
            dateString = CCLocalizationManager.STR(idForSTR) + " at " + formatter1.format(date);
        } else if (isToday(date.getTime() - (1000 * 60 * 60 * 24))) {
            formatter1.applyPattern(timeFormat());
            int idForSTR = (int) CCResourceManager.kResources().getIdForSTR(LocalStrings.Tomorrow);

            dateString = CCLocalizationManager.STR(idForSTR) + " at " + formatter1.format(date);
        } else if (thisYear == year) {
            // Same year
            formatter1.applyPattern("d MMM 'at' " + timeFormat());

            dateString = formatter1.format(date);
        } else {
            // Different year
            formatter1.applyPattern("d MMM yy 'at' " + timeFormat());
            dateString = formatter1.format(date);
        }

        // The other branches give "d MMM 'at' time", with "yy" added for a different year. All
        // results have AM/PM lowercased.
        return prepareFormatter(dateString);
    }

    public String vagueDateDescription(Date date) {

        // Today, yesterday and tomorrow are checked first, each with a localized single word.
        if (isToday(date.getTime())) {
            int idForSTR = (int) CCResourceManager.kResources().getIdForSTR(LocalStrings.Today);

            return CCLocalizationManager.STR(idForSTR);
        }

        if (isToday(date.getTime() + (1000 * 60 * 60 * 24))) {
            int idForSTR = (int) CCResourceManager.kResources().getIdForSTR(LocalStrings.Yesterday);

            return CCLocalizationManager.STR(idForSTR);
        }

        // A date that is today once 24 hours are subtracted counts as tomorrow.
        if (isToday(date.getTime() - (1000 * 60 * 60 * 24))) {
            int idForSTR = (int) CCResourceManager.kResources().getIdForSTR(LocalStrings.Tomorrow);

            return CCLocalizationManager.STR(idForSTR);
        }

        // Get current date
        Calendar now = Calendar.getInstance();
        now.setTime(new Date());

        Calendar eventContext = Calendar.getInstance();
        eventContext.setTime(date);

        // The week buckets apply only within the same year and month and when the day-of-month gap
        // is under 14. A week difference of 2 or more in that window falls through to This Month.
        if (now.get(Calendar.YEAR) == eventContext.get(Calendar.YEAR)) {
            // Same month and within 2 weeks
            if ((now.get(Calendar.MONTH) == eventContext.get(Calendar.MONTH)) && Math.abs(now.get(Calendar.DAY_OF_MONTH) - eventContext.get(Calendar.DAY_OF_MONTH)) < 14) {
                // Return by week
                if (now.get(Calendar.WEEK_OF_YEAR) == eventContext.get(Calendar.WEEK_OF_YEAR)) {
                    return CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.This_Week));
                } else if (now.get(Calendar.WEEK_OF_YEAR) - eventContext.get(Calendar.WEEK_OF_YEAR) == 1) {
                    return CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Last_Week));
                } else if (now.get(Calendar.WEEK_OF_YEAR) - eventContext.get(Calendar.WEEK_OF_YEAR) == -1) {
                    return CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Next_Week));
                }
            }

            // Check for this month
            if (now.get(Calendar.MONTH) == eventContext.get(Calendar.MONTH)) {
                // Return a string like 'This month'
                return CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.This_Month));
            }
        }

        // Dates outside the current month, or in another year, show the full month name and year,
        // for example "March 2024".
        return vagueDateFormat().format(date);
    }

    public String expiryDescription(Date date) {
        SimpleDateFormat formatter1 = new SimpleDateFormat("MM/dd/yy");
        formatter1.setTimeZone(TimeZone.getDefault());

        String dateString = "";

        Calendar eventCalendar = Calendar.getInstance();
        int year = eventCalendar.get(Calendar.YEAR);

        eventCalendar.setTime(date);
        int thisYear = eventCalendar.get(Calendar.YEAR);

        // Today shows only the time. Other days show the day with the full month name, and ", yy"
        // is added when the year differs from now.
        if (isToday(date.getTime())) {
            dateString = new SimpleDateFormat(timeFormat()).format(date);
        } else if (thisYear == year) {
            dateString = new SimpleDateFormat("d MMMM").format(date);
        } else {
            dateString = new SimpleDateFormat("d MMMM, yy").format(date);
        }

        return prepareFormatter(dateString);
    }

    public String keyDateDescription(Date date) {
        SimpleDateFormat formatter1 = new SimpleDateFormat("MM/dd/yy");
        formatter1.setTimeZone(TimeZone.getDefault());
        // The "MM/dd/yy" pattern is replaced here, and only the default zone set above carries
        // over. The output looks like "4 March 2024 at 3:05 pm" after lowercasing.
        formatter1.applyPattern("d MMMM yyyy 'at' " + timeFormat());

        return prepareFormatter(formatter1.format(date));
    }

    public String prepareFormatter(String string) {
        // Only upper-case AM and PM are replaced, and every occurrence in the string is affected.
        return string.replace("AM", "am").replace("PM", "pm");
    }

    private static FastDateFormat vagueDateFormat() {
        // Built on first use. Later changes to the default zone do not affect the cached instance.
        if (vdf == null) {
            vdf = FastDateFormat.getInstance("MMMM yyyy", TimeZone.getDefault());
        }

        return vdf;
    }

    public String stringifyAddress(InternetAddress address) {
        String string = "";
        // Null-safe: a null address gives "". The personal name, when present, is escaped and
        // followed by a space.
        if (address != null && address.getPersonal() != null) {
            string += escapeHtmlText(address.getPersonal()) + " ";
        }

        String prolog = "&lt;<a href='mailto:";
        String closer = "</a>&gt;";

        // The mailbox part is added only when the address is set, in the same form as
        // mailToStringFromAddress. Without it, the result is just the name or an empty string.
        if (address != null && address.getAddress() != null) {
            String mailbox = escapeHtmlText(address.getAddress());
            string += prolog + mailbox + "'>" + mailbox + closer;
            return string;
        } else {
            return string;
        }
    }

    private static String escapeHtmlText(String text) {
        if (text == null) {
            return null;
        }

        // escapeHtml4 leaves apostrophes alone, so they are encoded as &#39; here so that values
        // can sit inside single-quoted attributes.
        return StringEscapeUtils.escapeHtml4(text).replace("'", "&#39;");
    }
}
