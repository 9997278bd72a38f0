package objects;

import async.Executor;
import async.SerialExecutor;

import java.util.ArrayList;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;

import objects.blocks.AccountValidatorFailureBlock;
import objects.blocks.AccountValidatorProgressBlock;
import objects.blocks.AccountValidatorSuccessBlock;
import objects.exceptions.CCMissingHostnameException;
import objects.exceptions.CCMissingUsernameException;

/**
 * Checks a password login by signing in to the IMAP server and then to the SMTP server, each
 * through a CCAccountValidatorTask. With autoTryPorts, a server that can't be reached on the given
 * port and security is tried on its other usual ones; a refused password ends the check at once.
 * On success a new, unregistered CCSession holding the settings that worked goes to the success
 * block. Every block is called on the main thread; the work runs on the validator's own queue.
 */
public class CCAccountValidator implements CCValidatorTaskDelegate {
    /**
     * Port and connection type (0 = clear, 2 = STARTTLS, 4 = TLS) pairs tried after the given one.
     */
    private static final int[][] kIMAPSettings = {{993, 4}, {143, 2}, {143, 0}};
    private static final int[][] kSMTPSettings = {{465, 4}, {587, 2}, {25, 0}};

    private final AccountValidatorSuccessBlock sessionBlock;
    private final AccountValidatorFailureBlock problemBlock;
    private final AccountValidatorProgressBlock progressBlock;
    private final SerialExecutor queue = new SerialExecutor("canary.account.validator");

    public String displayName;
    public String username;
    public String password;
    public boolean autoTryPorts;
    public boolean allowInsecureCert;
    public boolean isProtonMail;

    public String imapUsername;
    public String imapPassword;
    public String imapHostname;
    public int imapConnectionType;
    public int imapPort;

    public String smtpUsername;
    public String smtpPassword;
    public String smtpHostname;
    public int smtpConnectionType;
    public int smtpPort;

    /**
     * Outcome of the task that last ran; the task reports before its run method returns.
     */
    private boolean taskSucceeded;
    private Exception taskError;

    public CCAccountValidator(AccountValidatorSuccessBlock sessionBlock, AccountValidatorFailureBlock problemBlock, AccountValidatorProgressBlock progressBlock) {
        this.sessionBlock = sessionBlock;
        this.problemBlock = problemBlock;
        this.progressBlock = progressBlock;
    }

    private static String firstNonEmpty(String... values) {
        for (String value : values) {
            if (value != null && !value.isEmpty()) {
                return value;
            }
        }
        return null;
    }

    /**
     * The given setting first, then with autoTryPorts the usual ones it isn't.
     */
    private ArrayList<int[]> settingsToTry(int port, int connectionType, int[][] usual) {
        ArrayList<int[]> settings = new ArrayList<>();
        settings.add(new int[]{port, connectionType});
        if (autoTryPorts) {
            for (int[] setting : usual) {
                if (setting[0] != port || setting[1] != connectionType) {
                    settings.add(setting);
                }
            }
        }
        return settings;
    }

    public void start() {
        queue.executeAsync(this::validate);
    }

    private void validate() {
        String imapUser = firstNonEmpty(imapUsername, username);
        String imapPass = firstNonEmpty(imapPassword, password);
        String smtpUser = firstNonEmpty(smtpUsername, imapUser);
        String smtpPass = firstNonEmpty(smtpPassword, imapPass);

        if (imapUser == null) {
            fail(new CCMissingUsernameException());
            return;
        }
        if (firstNonEmpty(imapHostname) == null || firstNonEmpty(smtpHostname) == null) {
            fail(new CCMissingHostnameException());
            return;
        }

        CCIMAPConfiguration imap = new CCIMAPConfiguration();
        imap.imapHostname = imapHostname;
        imap.imapUsername = imapUser;
        imap.imapPassword = imapPass;
        imap.allowInsecureCert = allowInsecureCert;
        int[] imapSetting = firstWorking("IMAP", settingsToTry(imapPort, imapConnectionType, kIMAPSettings), setting -> {
            imap.imapPort = setting[0];
            imap.imapConnectionType = setting[1];
            newTask().runWithIMAPConfiguration(imap);
        });
        if (imapSetting == null) {
            return;
        }

        CCSMTPConfiguration smtp = new CCSMTPConfiguration();
        smtp.smtpHostname = smtpHostname;
        smtp.smtpUsername = smtpUser;
        smtp.smtpPassword = smtpPass;
        smtp.allowInsecureCert = allowInsecureCert;
        int[] smtpSetting = firstWorking("SMTP", settingsToTry(smtpPort, smtpConnectionType, kSMTPSettings), setting -> {
            smtp.smtpPort = setting[0];
            smtp.smtpConnectionType = setting[1];
            newTask().runWithSMTPConfiguration(smtp);
        });
        if (smtpSetting == null) {
            return;
        }

        CCSession session = new CCSession();
        session.setUsername(username);
        session.displayName = displayName;
        session.password = password;
        session.imapUsername = imapUser;
        session.imapPassword = imapPass;
        session.imapHostname = imapHostname;
        session.imapPort = imapSetting[0];
        session.imapConnectionType = imapSetting[1];
        session.smtpUsername = smtpUser;
        session.smtpPassword = smtpPass;
        session.smtpHostname = smtpHostname;
        session.smtpPort = smtpSetting[0];
        session.smtpConnectionType = smtpSetting[1];
        session.setIgnoreCertificate(allowInsecureCert);
        session.setProtonmail(isProtonMail);
        Executor.executeOnMainThread(() -> sessionBlock.call(session));
    }

    private interface SettingCheck {
        void run(int[] setting);
    }

    /**
     * Runs the check for each setting in turn and returns the first that works. A refused login
     * stops at once; when nothing works, the error of the given setting is reported and null
     * returned.
     */
    private int[] firstWorking(String protocol, ArrayList<int[]> settings, SettingCheck check) {
        Exception firstError = null;
        for (int i = 0; i < settings.size(); i++) {
            int count = i + 1;
            Executor.executeOnMainThread(() -> progressBlock.call(protocol, count, settings.size()));
            taskSucceeded = false;
            taskError = null;
            check.run(settings.get(i));
            if (taskSucceeded) {
                return settings.get(i);
            }
            Exception error = taskError != null ? taskError : new MessagingException(protocol + " server did not answer");
            if (error instanceof AuthenticationFailedException) {
                fail(error);
                return null;
            }
            if (firstError == null) {
                firstError = error;
            }
        }
        fail(firstError);
        return null;
    }

    private CCAccountValidatorTask newTask() {
        CCAccountValidatorTask task = new CCAccountValidatorTask();
        task.delegate = this;
        task.allowInsecureCert = allowInsecureCert;
        return task;
    }

    private void fail(Exception error) {
        Executor.executeOnMainThread(() -> problemBlock.call(error));
    }

    @Override
    public void imapTaskDidFinishWithError(CCAccountValidatorTask task, Exception e) {
        taskError = e;
    }

    @Override
    public void imapTaskSucceeded(CCAccountValidatorTask task) {
        taskSucceeded = true;
    }

    @Override
    public void smtpTaskDidFinishWithError(CCAccountValidatorTask task, Exception e) {
        taskError = e;
    }

    @Override
    public void smtpTaskSucceeded(CCAccountValidatorTask task) {
        taskSucceeded = true;
    }
}
