/*
 * Backs a mail-account sign-in form. It keeps a registry of named form fields, picks which of them
 * to show from the login type and the Show Advanced toggle, and hands that list to a
 * LoginListAdapter. Field values move to and from a CCLoginObject shared with the onboarding
 * manager. Sign-in takes one of three paths: a password, IMAP and SMTP check through the accounts
 * manager; OAuth2 or MSAL flows for hosted providers; or Exchange autodiscovery followed by
 * validateForExchange. Results come back through callbacks that update the login object and notify
 * the CCLoginListDelegate, and UI work is posted to the main thread through Executor.
 */
package io.dallelin.android.models;

import androidx.lifecycle.ViewModel;

import async.Executor;
import async.ParallelExecutor;

import com.sun.mail.util.MailConnectException;

import core.managers.CanaryCorePanesManager;
import core.objects.CCLoginListField;

import io.dallelin.android.R;
import io.dallelin.android.adapters.LoginListAdapter;
import io.dallelin.android.fragments.CCLoginListDelegate;
import io.dallelin.android.fragments.LoginListFragment;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import javax.mail.AuthenticationFailedException;

import managers.CCMailService;
import managers.CCProvider;
import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreMailProvidersManager;
import managers.CanaryCoreOnboardingManager;
import managers.CanaryCoreUtilitiesManager;
import managers.firebase.CanaryCoreFirebaseManager;

import microsoft.exchange.webservices.data.credential.WebCredentials;

import objects.CCExchangeSession;
import objects.CCLoginObject;
import objects.CCMicrosoftGraph;
import objects.CCNullSafety;
import objects.enumerations.FieldType;
import objects.enumerations.LoginType;

import shared.CCAnalyticsManager;
import shared.CCConnectivity;
import shared.CCExchangeService;
import shared.CCLocalizationManager;
import shared.impls.CCAnalyticsManagerImplementation;
import shared.impls.CCExchangeServiceImplementation;

public class LoginListViewModel extends ViewModel {
    /**
     * Reference taken from the onboarding manager once, when the model is created. The update
     * methods and every sign-in path read and write this object.
     */
    public CCLoginObject kLogin = CanaryCoreOnboardingManager.kOnboard().loginObject;
    /**
     * Every field the form can show, keyed by the kField name constants. The five-argument
     * fieldWithName builds it lazily, so it also holds fields that the current layout hides.
     */
    ConcurrentHashMap<String, CCLoginListField> allFields;
    /**
     * Visible subset in display order, as returned by activeFields and submitted to the adapter.
     * reloadViewsForField looks up row positions in it.
     */
    public ArrayList<CCLoginListField> fields;
    LoginListAdapter adapter;
    public LoginType type;
    /**
     * Text-type entries of fields, filled only on the first refresh.
     */
    public ArrayList textFields;
    /**
     * Makes the first-responder step run once per model, on the first refresh that yields a
     * non-empty list.
     */
    public boolean hasAssignedFirstResponder;
    public CCLoginListDelegate loginDelegate;
    /**
     * Separate from the private isAdvanced() method, which reads the toggle field. This flag is
     * read by isValid and set by a failed Exchange autodiscovery.
     */
    public boolean isAdvanced;
    String titleLabel;
    LoginListFragment fragment;

    /**
     * Keys for the allFields registry. Every lookup through kField or fieldWithName uses one of
     * these names, and a key that was never registered yields null.
     */
    public static String kFieldEmailAddress = "username",
            kFieldPassword = "password",
            kFieldToggleAdvanced = "toggleAdvanced",
            kFieldCloudWarning = "cloudWarning",
            kFieldSignIn = "signin",
            kFieldIMAPHeader = "imapHeader",
            kFieldIMAPUsername = "imapUsername",
            kFieldIMAPPassword = "imapPassword",
            kFieldIMAPHostname = "imapHostname",
            kFieldIMAPPort = "imapPort",
            kFieldIMAPSecurity = "imapSecurity",
            kFieldSMTPHeader = "smtpHeader",
            kFieldSMTPUsername = "smtpUsername",
            kFieldSMTPPassword = "smtpPassword",
            kFieldSMTPHostname = "smtpHostname",
            kFieldSMTPPort = "smtpPort",
            kFieldSMTPSecurity = "smtpSecurity",
            kFieldInsecureCertificate = "insecureCertificate",
            kFieldExchangeUsername = "exchangeUsername",
            kFieldExchangePassword = "exchangePassword",
            kFieldExchangeEndpoint = "exchangeEndpoint";

    /**
     * Every field is registered with its defaults first, because ensureDefaultsForProvider writes
     * field values through kField and refresh reads them. The adapter must be stored before
     * refresh submits the list. Ports start at 993 and 587, and the security selects start at 4,
     * which connectionTypeForText reads back as SSL. Secure is passed true only for the four
     * password fields. The fragment becomes the delegate for progress, info and success calls.
     */
    public LoginListViewModel(LoginListAdapter adapter, LoginType type, LoginListFragment fragment) {
        fieldWithName(kFieldEmailAddress, FieldType.FIELD_TEXT, CCLocalizationManager.STR(R.string.Email_Address), "");
        fieldWithName(kFieldPassword, FieldType.FIELD_TEXT, CCLocalizationManager.STR(R.string.Password), "", true);
        fieldWithName(kFieldExchangePassword, FieldType.FIELD_TEXT, CCLocalizationManager.STR(R.string.Password), "", true);
        fieldWithName(kFieldIMAPHeader, FieldType.FIELD_HEADER, CCLocalizationManager.STR(R.string.Incoming_Server_IMAP), "");
        fieldWithName(kFieldIMAPUsername, FieldType.FIELD_TEXT, CCLocalizationManager.STR(R.string.Username), "");
        fieldWithName(kFieldIMAPPassword, FieldType.FIELD_TEXT, CCLocalizationManager.STR(R.string.Password), "", true);
        fieldWithName(kFieldIMAPHostname, FieldType.FIELD_TEXT, CCLocalizationManager.STR(R.string.Hostname), "");
        fieldWithName(kFieldIMAPPort, FieldType.FIELD_TEXT, "Port", 993);
        fieldWithName(kFieldIMAPSecurity, FieldType.FIELD_SELECT, CCLocalizationManager.STR(R.string.Security), 4);
        fieldWithName(kFieldSMTPHeader, FieldType.FIELD_HEADER, CCLocalizationManager.STR(R.string.Outgoing_Server_SMTP), "");
        fieldWithName(kFieldSMTPUsername, FieldType.FIELD_TEXT, CCLocalizationManager.STR(R.string.Username), "");
        fieldWithName(kFieldSMTPPassword, FieldType.FIELD_TEXT, CCLocalizationManager.STR(R.string.Password), "", true);
        fieldWithName(kFieldSMTPHostname, FieldType.FIELD_TEXT, CCLocalizationManager.STR(R.string.Hostname), "");
        fieldWithName(kFieldSMTPPort, FieldType.FIELD_TEXT, "Port", 587);
        fieldWithName(kFieldSMTPSecurity, FieldType.FIELD_SELECT, CCLocalizationManager.STR(R.string.Security), 4);
        fieldWithName(kFieldToggleAdvanced, FieldType.FIELD_TOGGLE, CCLocalizationManager.STR(R.string.Show_Advanced), false);
        fieldWithName(kFieldSignIn, FieldType.FIELD_BUTTON, CCLocalizationManager.STR(R.string.Sign_In), "");
        fieldWithName(kFieldCloudWarning, FieldType.FIELD_CLOUD_WARNING, "", "");
        fieldWithName(kFieldExchangeUsername, FieldType.FIELD_TEXT, CCLocalizationManager.STR(R.string.Username), "");
        fieldWithName(kFieldExchangeEndpoint, FieldType.FIELD_TEXT, CCLocalizationManager.STR(R.string.Endpoint), "");
        fieldWithName(kFieldInsecureCertificate, FieldType.FIELD_TOGGLE, CCLocalizationManager.STR(R.string.Allow_Insecure_Certificate), false);

        this.adapter = adapter;
        this.type = type;
        this.loginDelegate = fragment;
        ensureDefaultsForProvider();
        refresh();
    }

    /**
     * Walks fields up to the first FIELD_TEXT entry, leaving i at its position, or at the list
     * size when there is none. refresh calls it once.
     */
    public void assignFirstResponderToTextField() {
        int i = 0;
        for (CCLoginListField field : fields) {
            if (field.type == FieldType.FIELD_TEXT) break;
            i++;
        }
    }

    /**
     * Keeps only FIELD_TEXT entries, in their original order, and returns an empty list when there
     * are none.
     */
    public ArrayList textFieldsFromFields(ArrayList<CCLoginListField> fields) {
        ArrayList dlist = new ArrayList();
        for (CCLoginListField field : fields) {
            if (field.type == FieldType.FIELD_TEXT) dlist.add(field);
        }
        return dlist;
    }

    /**
     * The first call, when fields is still null, also derives textFields and runs the one-time
     * first-responder step. Every call then rebuilds fields from activeFields and resubmits it, so
     * a changed toggle or login type shows up in the list. On the first call the list is therefore
     * submitted twice.
     */
    public void refresh() {
        if (fields == null) {
            fields = activeFields();
            textFields = textFieldsFromFields(fields);

            if (fields.size() > 0 && !hasAssignedFirstResponder) {
                hasAssignedFirstResponder = true;
                assignFirstResponderToTextField();
            }

            adapter.submitList(fields);
        }
        fields = activeFields();
        adapter.submitList(fields);
    }

    /**
     * Plain lookup with no creation. It returns null for a key that was never registered, so
     * callers that dereference the result need a registered key.
     */
    public CCLoginListField fieldWithName(String name) {
        return allFields.get(name);
    }

    /**
     * Posts the delegate call to the main thread, so callers need not be on it.
     */
    private void showProgressIndicator() {
        Executor.executeOnMainThread(() -> loginDelegate.showActivity());
    }

    private void hideProgressIndicator() {
        Executor.executeOnMainThread(() -> loginDelegate.hideActivity());
    }

    /**
     * Runs the password login. Error marks are cleared first so a retry starts clean, and an
     * invalid form is refused before any network work, with sign-in re-enabled. Otherwise the
     * sign-in row is disabled and redrawn, progress is shown, and the accounts manager is called
     * with kLogin. It reports back through the success, error and progress callbacks below. kLogin
     * must already hold the form values, which updateLoginObject writes.
     */
    public void validate() {
        resetColors();

        if (! isValid()) {
            //set info as invalid
            showInfoMessage(CCLocalizationManager.STR(R.string.Enter_username_password));
            adapter.enableSignInButton();
            return;
        }

        kField(kFieldSignIn).disabled = true;
        reloadViewsForField(kField(kFieldSignIn));
        showProgressIndicator();
        showInfoMessage(CCLocalizationManager.STR(R.string.Authenticating));

        WeakReference<LoginListViewModel> WeakModel = new WeakReference<>(this);

        CanaryCoreAccountsManager.kAccounts().attemptToLoginWithObject(kLogin, (validatedSession) -> { //ValidatedSession
            // On success the validated session wins: its username, server settings and certificate
            // choice overwrite what was typed, and password takes the session's IMAP password.
            kLogin.username = validatedSession.username();
            kLogin.password = validatedSession.imapPassword;

            kLogin.imapUsername = validatedSession.imapUsername;
            kLogin.imapHostname = validatedSession.imapHostname;
            kLogin.imapConnectionType = validatedSession.imapConnectionType;
            kLogin.imapPort = validatedSession.imapPort;

            kLogin.smtpUsername = validatedSession.smtpUsername;
            kLogin.smtpHostname = validatedSession.smtpHostname;
            kLogin.smtpConnectionType = validatedSession.smtpConnectionType;
            kLogin.smtpPort = validatedSession.smtpPort;

            kLogin.validatedSession = validatedSession;
            kLogin.allowInsecureCertificate = validatedSession.ignoreCertificate();

            // The delegate is told only after kLogin holds the session, so it can read the full
            // result from the login object.
            loginDelegate.loginDidSucceed();

        }, (error) -> { //Error
            // All failures share one handler for the message, button state and logging.
            loginDidWithFailWithError(error);
        }, (progressTitle, current, max) -> {
            WeakModel.get();
            // Each progress step replaces the info line with its title; the current and max counts
            // are not shown.
            showInfoMessage(progressTitle);
        });
    }

    /**
     * Checks kLogin, not the fields. The address must pass the utilities email check. An empty
     * main password is allowed only when both the IMAP and SMTP passwords are non-empty, so
     * password "", imapPassword "a" and smtpPassword "" fails. Host names are required only when
     * the isAdvanced flag, not the toggle, is set. The password strings must be non-null, since
     * length() is called on them.
     */
    private boolean isValid() {
        if (! CanaryCoreUtilitiesManager.kUtils().isEmailValid(kLogin.username)) {
            return false;
        }

        if (kLogin.password.length() == 0) {
            if (kLogin.imapPassword.length() == 0 || kLogin.smtpPassword.length() == 0) {
                return false;
            }
        }

        if (! isAdvanced) return true;

        if (kLogin.imapHostname.length() == 0) {
            return false;
        }

        if (kLogin.smtpHostname.length() == 0) {
            return false;
        }

        return true;
    }

    /**
     * Re-enables sign-in so the user can retry. The message depends on the exception class: an
     * authentication failure, an unreachable server, or a generic error for anything else. The
     * failure details are then built twice, once for the analytics event and once for the Firebase
     * log, and the exception itself is recorded too.
     */
    private void loginDidWithFailWithError(Exception error) {
        hideProgressIndicator();
        adapter.enableSignInButton();

        if (error instanceof AuthenticationFailedException) {
            showInfoMessage(CCLocalizationManager.STR(R.string.Please_check_username_password));
        }else if (error instanceof MailConnectException) {
            showInfoMessage(CCLocalizationManager.STR(R.string.Could_not_reach_IMAP_server));
        }else {
            showInfoMessage(CCLocalizationManager.STR(R.string.Error));
        }

        sendSignInFailAnalytics(error);
        CanaryCoreFirebaseManager.kFirebase().recordSignInFailLogs(getSignInFailDict(error));
        CanaryCoreFirebaseManager.kFirebase().recordException(error);
    }

    public void sendSignInFailAnalytics(Exception error) {
        CCAnalyticsManager.kAnalytics().trackEvent(CCAnalyticsManagerImplementation.kEventSignInFail, getSignInFailDict(error));
    }

    public ConcurrentHashMap getSignInFailDict(Exception error) {
        ConcurrentHashMap dict = new ConcurrentHashMap();

        CCNullSafety.putMap(dict, "provider_type", type);
        CCNullSafety.putMap(dict,"use_exchange", kLogin.useExchange);
        CCNullSafety.putMap(dict,"auto_discovered", kLogin.autoDiscovered);
        CCNullSafety.putMap(dict,"allow_insecure_certificate", kLogin.allowInsecureCertificate);

        // Exchange logins take the domain from exchangeEmailAddress; others take it from username.
        if (kLogin.useExchange) {
            CCNullSafety.putMap(dict,"domain", domainWithUserName(kLogin.exchangeEmailAddress));
            CCNullSafety.putMap(dict,"exchange_endpoint", kLogin.exchangeServiceEndpoint);
            CCNullSafety.putMap(dict,"exchange_api_version", kLogin.exchangeApiVersion);
        }else {
            CCNullSafety.putMap(dict,"domain", domainWithUserName(kLogin.username));
        }

        ConcurrentHashMap smtpConfig = new ConcurrentHashMap();
        CCNullSafety.putMap(smtpConfig,"port", kLogin.smtpPort);
        CCNullSafety.putMap(smtpConfig,"host", kLogin.smtpHostname);
        CCNullSafety.putMap(smtpConfig,"connection_type", kLogin.smtpConnectionType);
        CCNullSafety.putMap(smtpConfig,"username", domainWithUserName(kLogin.smtpUsername));
        CCNullSafety.putMap(dict,"smtp_config", smtpConfig);

        ConcurrentHashMap imapConfig = new ConcurrentHashMap();
        CCNullSafety.putMap(imapConfig,"port", kLogin.imapPort);
        CCNullSafety.putMap(imapConfig,"host", kLogin.imapHostname);
        CCNullSafety.putMap(imapConfig,"connection_type", kLogin.imapConnectionType);
        CCNullSafety.putMap(imapConfig,"username", domainWithUserName(kLogin.imapUsername));
        CCNullSafety.putMap(dict,"imap_config", imapConfig);

        if (error != null) CCNullSafety.putMap(dict,"error", error.getLocalizedMessage());
        return dict;
    }

    public String domainWithUserName(String username) {
        if (username == null) return "null";
        int index = username.indexOf("@");
        if (index > 0) username = username.substring(index + 1);
        return username;
    }

    /**
     * Reads the Show Advanced toggle through the get-or-create overload. The constructor already
     * registered that key, so the stored field comes back and the extra arguments are ignored. Its
     * value must be a Boolean for the cast to succeed.
     */
    private boolean isAdvanced() {
        return (boolean) fieldWithName(kFieldToggleAdvanced, FieldType.FIELD_TOGGLE, CCLocalizationManager.STR(R.string.Show_Advanced), false).value;
    }

    /**
     * Copies the form into kLogin, ahead of validate or the Exchange paths reading it. An empty
     * port entry becomes "993" or "587", and safeInteger is given the same number as its default.
     * Security values go through Integer.parseInt, so the select fields must hold numeric text or
     * a NumberFormatException escapes. useExchange follows the login type.
     */
    public void updateLoginObject() {
        kLogin.username = kField(kFieldEmailAddress).stringValue();
        kLogin.password = kField(kFieldPassword).stringValue();

        kLogin.imapUsername = kField(kFieldIMAPUsername).stringValue();
        kLogin.imapHostname = kField(kFieldIMAPHostname).stringValue();
        kLogin.imapPassword = kField(kFieldIMAPPassword).stringValue();
        kLogin.imapPort = CCNullSafety.safeInteger(CCNullSafety.nullOrEmpty(kField(kFieldIMAPPort).stringValue()) ? "993" : kField(kFieldIMAPPort).stringValue(), 993);
        kLogin.imapConnectionType = Integer.parseInt(kField(kFieldIMAPSecurity).stringValue());

        kLogin.smtpUsername = kField(kFieldSMTPUsername).stringValue();
        kLogin.smtpHostname = kField(kFieldSMTPHostname).stringValue();
        kLogin.smtpPassword = kField(kFieldSMTPPassword).stringValue();
        kLogin.smtpPort = CCNullSafety.safeInteger(CCNullSafety.nullOrEmpty(kField(kFieldSMTPPort).stringValue()) ? "587" : kField(kFieldSMTPPort).stringValue(), 587);
        kLogin.smtpConnectionType = Integer.parseInt(kField(kFieldSMTPSecurity).stringValue());

        kLogin.useExchange = type == LoginType.LOGIN_EXCHANGE;
        kLogin.exchangeEmailAddress = kField(kFieldEmailAddress).stringValue();
        // In advanced mode the separate Exchange password field is used; otherwise the main
        // password field also serves as the Exchange password.
        kLogin.exchangePassword = kField(isAdvanced() ? kFieldExchangePassword : kFieldPassword).stringValue();
        kLogin.exchangeUsername = kField(kFieldExchangeUsername).stringValue();
        kLogin.exchangeServiceEndpoint = CanaryCoreUtilitiesManager.kUtils().setExchangeServiceEndpoint(kField(kFieldExchangeEndpoint).stringValue());
        kLogin.allowInsecureCertificate = (boolean) kField(kFieldInsecureCertificate).value;
    }

    /**
     * Reverse of updateLoginObject, used when editing an existing account. Exchange logins fill
     * only the email, both password fields, the Exchange username and endpoint, and the
     * certificate toggle, then return early. The IMAP and SMTP fields therefore keep their
     * constructor defaults.
     */
    public void updateFromLoginObject() {
        if (type == LoginType.LOGIN_EXCHANGE) {
            kField(kFieldEmailAddress).value = kLogin.exchangeEmailAddress;
            // The main password field gets the Exchange password too, so the non-advanced Exchange
            // layout shows it.
            kField(kFieldPassword).value = kLogin.exchangePassword;

            kField(kFieldExchangePassword).value = kLogin.exchangePassword;
            kField(kFieldExchangeUsername).value = kLogin.exchangeUsername;
            kField(kFieldExchangeEndpoint).value = kLogin.exchangeServiceEndpoint;

            kField(kFieldInsecureCertificate).value = kLogin.allowInsecureCertificate;
            return;
        }

        kField(kFieldEmailAddress).value = kLogin.username;
        kField(kFieldPassword).value = kLogin.password;

        kField(kFieldIMAPUsername).value = kLogin.imapUsername;
        kField(kFieldIMAPHostname).value = kLogin.imapHostname;
        kField(kFieldIMAPPassword).value = kLogin.imapPassword;
        kField(kFieldIMAPSecurity).value = kLogin.imapConnectionType;
        kField(kFieldIMAPPort).value = kLogin.imapPort;

        kField(kFieldSMTPUsername).value = kLogin.smtpUsername;
        kField(kFieldSMTPHostname).value = kLogin.smtpHostname;
        kField(kFieldSMTPPassword).value = kLogin.smtpPassword;
        kField(kFieldSMTPSecurity).value = kLogin.smtpConnectionType;
        kField(kFieldSMTPPort).value = kLogin.smtpPort;

        kField(kFieldInsecureCertificate).value = kLogin.allowInsecureCertificate;
    }

    /**
     * Picks the title and seeds field values from the first matching case. An existing session or
     * config copies everything from kLogin under the Edit Account title. A provider-based login
     * copies the address and the provider's first IMAP and SMTP services. Otherwise the address is
     * copied and the title follows the type. titleLabel stays unset where no branch assigns it,
     * for example a provider-based login whose type is not iCloud.
     */
    public void ensureDefaultsForProvider() {
        if (kLogin.isBasedOnSession || kLogin.isBasedOnConfig) {
            titleLabel = CCLocalizationManager.STR(R.string.Edit_Account);
            updateFromLoginObject();
            return;
        }

        if (kLogin.isBasedOnProvider) {
            if (type == LoginType.LOGIN_ICLOUD) {
                titleLabel = "iCloud";
            }

            kField(kFieldEmailAddress).value = kLogin.username;
            // Passes the first entry of each service list; updateForIMAP reads each one's
            // hostname, port and connection type.
            updateForIMAP(CCNullSafety.getList(kLogin.provider.imapServices, 0), CCNullSafety.getList(kLogin.provider.smtpServices, 0));
            return;
        }

        kField(kFieldEmailAddress).value = kLogin.username;
        // A generic login keeps the IMAP and SMTP defaults set by the constructor.
        if (type == LoginType.LOGIN_ANY) {
            titleLabel = CCLocalizationManager.STR(R.string.Add_Account);
            return;
        }
        
        CCProvider provider = null;
        if (type == LoginType.LOGIN_YAHOO) {
            titleLabel = CCLocalizationManager.STR(R.string.Yahoo);

        }else if (type == LoginType.LOGIN_ICLOUD) {
            titleLabel = "iCloud";
            provider = CanaryCoreMailProvidersManager.kProviders().getProvider("mobileme");
        }else if (type == LoginType.LOGIN_OFFICE365) {
            titleLabel = CCLocalizationManager.STR(R.string.Office365);

        } else if (type == LoginType.LOGIN_OUTLOOK) {
            titleLabel = CCLocalizationManager.STR(R.string.Outlook);

        } else if (type == LoginType.LOGIN_EXCHANGE) {
            titleLabel = CCLocalizationManager.STR(R.string.Exchange);

        }

        // Both service lists must be non-empty before their first entries are used; otherwise the
        // constructor defaults stay. Of the types handled below, only iCloud looks up a provider
        // here.
        if (provider != null && provider.imapServices.size() > 0 && provider.smtpServices.size() > 0) {
            updateForIMAP(provider.imapServices.get(0), provider.smtpServices.get(0));
        }
    }

    /**
     * Seeds both server sections from the given services, which must be non-null. Usernames and
     * passwords are copied from the main email and password fields, so those must be filled first,
     * as ensureDefaultsForProvider does for the address.
     */
    public void updateForIMAP(CCMailService imapService, CCMailService smtpService) {
        kField(kFieldIMAPUsername).value = kField(kFieldEmailAddress).value;
        kField(kFieldIMAPHostname).value = imapService.hostname;
        kField(kFieldIMAPPassword).value = kField(kFieldPassword).value;
        kField(kFieldIMAPSecurity).value = imapService.connectionType;
        kField(kFieldIMAPPort).value = imapService.port;

        kField(kFieldSMTPUsername).value = kField(kFieldEmailAddress).value;
        kField(kFieldSMTPHostname).value = smtpService.hostname;
        kField(kFieldSMTPPassword).value = kField(kFieldPassword).value;
        kField(kFieldSMTPSecurity).value = smtpService.connectionType;
        kField(kFieldSMTPPort).value = smtpService.port;
    }

    /**
     * Alias of the four-argument fieldWithName.
     */
    public CCLoginListField FIELD(String key, FieldType type, String title, Object value) {
        return fieldWithName(key, type, title, value);
    }

    /**
     * Short lookup alias. It returns null for an unregistered key, which the many
     * kField(...).value chains would turn into a NullPointerException.
     */
    public CCLoginListField kField(String key) {
        return fieldWithName(key);
    }

    public CCLoginListField fieldWithName(String key, FieldType type, String title, Object value) {
        return fieldWithName(key, type, title, value, false);
    }

    /**
     * Get-or-create. The map is created on first use because the constructor registers fields
     * before any other setup. A key seen before returns the stored field unchanged and ignores the
     * new type, title, value and secure flag, so a second registration with other defaults has no
     * effect. New fields get a back-reference to this model.
     */
    public CCLoginListField fieldWithName(String key, FieldType type, String title, Object value, boolean secure) {
        if (allFields == null) allFields = new ConcurrentHashMap<>();
        CCLoginListField field = allFields.get(key);

        if (field != null) return field;

        field = new CCLoginListField(key, type, title, value, secure);

        field.model = this;
        allFields.put(key, field);
        return field;
    }

    /**
     * Overwrites the field's value with the second argument and returns the field. activeFields
     * uses it to copy the email and password into the IMAP and SMTP rows each time the advanced
     * list is built, replacing whatever those rows held.
     */
    public CCLoginListField kField(String key, String title) {
        CCLoginListField field = fieldWithName(key);
        field.value = title;
        return field;
    }

    /**
     * Finds the field's row in the visible list and redraws only that row on the main thread. A
     * field not currently shown (index -1) is skipped.
     */
    public void reloadViewsForField(CCLoginListField field) {
        int index = fields.indexOf(field);

        if (index != -1) {
            Executor.executeOnMainThread(() -> adapter.notifyItemChanged(index));
        }
    }

    /**
     * Starts OAuth2 with a fresh state of "Yahoo_" plus a random UUID, and the typed username.
     * Success stores the session and tells the delegate. Failure re-enables and redraws the
     * sign-in row, then goes through the shared failure handler.
     */
    public void loginForYahoo() {
        String state = "Yahoo_" + UUID.randomUUID().toString();
        String item = kLogin.username;
        CCConnectivity.kConnectivity().initiateOAuth2ForKeychainItemName(state, false, (validatedSession) -> { //success
            kLogin.validatedSession = validatedSession;
            loginDelegate.loginDidSucceed();
        }, (error) -> { //error
            kField(kFieldSignIn).disabled = false;
            reloadViewsForField(kField(kFieldSignIn));
            loginDidWithFailWithError(error);
        }, item);
    }

    /**
     * Same flow as loginForYahoo, with an "Outlook_" state prefix.
     */
    public void loginForOutlook() {
        String state = "Outlook_" + UUID.randomUUID().toString();
        String item = kLogin.username;
        CCConnectivity.kConnectivity().initiateOAuth2ForKeychainItemName(state, false, (validatedSession) -> { //success
            kLogin.validatedSession = validatedSession;
            loginDelegate.loginDidSucceed();
        }, (error) -> { //error
            kField(kFieldSignIn).disabled = false;
            reloadViewsForField(kField(kFieldSignIn));
            loginDidWithFailWithError(error);
        }, item);
    }

    /**
     * Same flow as loginForYahoo, but the state is a bare random UUID.
     */
    public void loginForGmail() {
        String state = UUID.randomUUID().toString();
        String item = kLogin.username;
        CCConnectivity.kConnectivity().initiateOAuth2ForKeychainItemName(state, false, (validatedSession) -> { //success
            kLogin.validatedSession = validatedSession;
            loginDelegate.loginDidSucceed();
        }, (error) -> { //error
            kField(kFieldSignIn).disabled = false;
            reloadViewsForField(kField(kFieldSignIn));
            loginDidWithFailWithError(error);
        }, item);
    }


    /**
     * Uses MSAL instead of OAuth2. The keychain item name comes from the onboarding manager's
     * current login object, and the flow is given the current activity from the panes manager. The
     * callbacks match the OAuth2 logins.
     */
    public void loginForOffice365() {
        String state = CCMicrosoftGraph.keychainItemForOffice365SignIn(CanaryCoreOnboardingManager.kOnboard().loginObject);
        String item = kLogin.username;
        CCConnectivity.kConnectivity().initiateMSALForKeychainItemName(state, item, false,
                (validatedSession) -> { //success
                    kLogin.validatedSession = validatedSession;
                    loginDelegate.loginDidSucceed();
                }, (error) -> { //error
                    kField(kFieldSignIn).disabled = false;
                    reloadViewsForField(kField(kFieldSignIn));
                    loginDidWithFailWithError(error);
                }, CanaryCorePanesManager.kPanes().getCurrentActivity());
    }

    /**
     * Disables sign-in and shows progress on the calling thread, then continues on a background
     * task. With the advanced toggle on, the typed endpoint is validated directly. Otherwise
     * autodiscovery runs from kLogin's email and password, and any exception is printed and leaves
     * no URL. The outcome is handled on the main thread. A URL fills kLogin's Exchange settings
     * and starts validation; no URL sets the isAdvanced flag, marks the login as not
     * auto-discovered, re-enables sign-in and refreshes the list.
     */
    public void loginForExchange() {
        showProgressIndicator();
        kField(kFieldSignIn).disabled = true;
        reloadViewsForField(kField(kFieldSignIn));
        WeakReference<LoginListViewModel> WRef = new WeakReference<>(this);

        ParallelExecutor.kAsync().executeAsync(() -> {
            LoginListViewModel model = WRef.get();
            if (model.isAdvanced()) {
                model.validateForExchange();
                return;
            }

            Executor.executeOnMainThread(() -> showInfoMessage("Autodiscover"));
            WebCredentials credentials = new WebCredentials(kLogin.exchangeEmailAddress, kLogin.exchangePassword);
            CCExchangeServiceImplementation service = CCExchangeService.getService(kLogin.allowInsecureCertificate);
            service.setCredentials(credentials);
            // The AtomicReference holders let the main-thread lambda read results set inside the
            // try block, since a lambda can only capture effectively final locals.
            AtomicReference<URI> discoveredUrl = new AtomicReference<>();
            AtomicReference<String> discoveredServerVersion = new AtomicReference<>();

            try {
                // only follow autodiscover redirects to https endpoints
                service.autodiscoverUrl(kLogin.exchangeEmailAddress, url -> url.toLowerCase().startsWith("https://"));
                discoveredUrl.set(service.getUrl());
                discoveredServerVersion.set(service.getRequestedServerVersion().toString());
            } catch (Exception e) {
                e.printStackTrace();
            }

            //on autodiscover complete
            Executor.executeOnMainThread(() -> {
                if (discoveredUrl.get() != null) {
                    kLogin.useExchange = true;
                    // Username and password are read back from the credentials object built above,
                    // so they match what autodiscovery used.
                    kLogin.exchangeEmailAddress = credentials.getUser();
                    kLogin.exchangeServiceEndpoint = discoveredUrl.get().toString();
                    kLogin.exchangeApiVersion = discoveredServerVersion.get();
                    kLogin.exchangeUsername = credentials.getUser();
                    kLogin.exchangePassword = credentials.getPwd();
                    kLogin.autoDiscovered = true;
                    validateForExchange();
                    return;
                }

                model.isAdvanced = true;
                kLogin.autoDiscovered = false;
                model.showInfoMessage("Auodiscover failed");
                hideProgressIndicator();
                kField(kFieldSignIn).disabled = false;
                model.reloadViewsForField(kField(kFieldSignIn));
                model.refresh();
            });
        });
    }

    /**
     * Builds a service from kLogin's email, password and certificate choice, points it at
     * exchangeServiceEndpoint and validates. A malformed endpoint is printed, and the service is
     * left without a URL. Depending on the caller, this runs on the background task or the main
     * thread. A failure, or a success without a session, reports the insecure-certificate case
     * separately, hides progress and re-enables sign-in. Success stores the session and tells the
     * delegate.
     */
    public void validateForExchange() { //LOGIN_EXCHANGE
        Executor.executeOnMainThread(() -> showInfoMessage("Validating"));

        WebCredentials credentials = new WebCredentials(kLogin.exchangeEmailAddress, kLogin.exchangePassword);
        CCExchangeServiceImplementation service = CCExchangeService.getService(kLogin.allowInsecureCertificate);
        service.setCredentials(credentials);

        try {
            URI uri = new URI(kLogin.exchangeServiceEndpoint);
            service.setUrl(uri);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        CCExchangeSession.validateConfiguration(service, kLogin.exchangeEmailAddress, kLogin.exchangeUsername, kLogin.allowInsecureCertificate, (success, insecureCertificate, validatedSession) -> {
            if (!success || validatedSession == null) {
                if (insecureCertificate) {
                    showInfoMessage("Error: Insecure Certificate");
                }else {
                    showInfoMessage("Error");
                }

                hideProgressIndicator();
                kField(kFieldSignIn).disabled = false;
                reloadViewsForField(kField(kFieldSignIn));
                return;
            }

            kLogin.validatedSession = validatedSession;
            loginDelegate.loginDidSucceed();
        });
    }

    public String getTitleLabel() {
        return titleLabel;
    }

    /**
     * Chooses the visible rows from the advanced toggle first, then from the login type. Advanced
     * Exchange shows its own username, password, endpoint and certificate rows, and advanced mode
     * for any other type shows both server sections. Without advanced mode, Outlook, Yahoo, Office
     * 365 and Gmail show only the address and sign-in, and iCloud adds a warning row and a
     * password. Exchange and unlisted types such as LOGIN_ANY show the address, password and
     * toggle.
     */
    public ArrayList activeFields() {
        if (isAdvanced()) {
            if (type == LoginType.LOGIN_EXCHANGE) {
                return CCNullSafety.newList(new CCLoginListField[]{
                        kField(kFieldEmailAddress),
                        kField(kFieldExchangeUsername),
                        kField(kFieldExchangePassword),
                        kField(kFieldExchangeEndpoint),
                        kField(kFieldInsecureCertificate),
                        kField(kFieldToggleAdvanced),
                        kField(kFieldSignIn)});
            }

            return CCNullSafety.newList(new CCLoginListField[]{
                    kField(kFieldEmailAddress),
                    kField(kFieldIMAPHeader),
                    kField(kFieldIMAPUsername, kField(kFieldEmailAddress).value.toString()),
                    kField(kFieldIMAPPassword, kField(kFieldPassword).value.toString()),
                    kField(kFieldIMAPHostname),
                    kField(kFieldIMAPPort),
                    kField(kFieldIMAPSecurity),
                    kField(kFieldSMTPHeader),
                    kField(kFieldSMTPUsername, kField(kFieldEmailAddress).value.toString()),
                    kField(kFieldSMTPPassword, kField(kFieldPassword).value.toString()),
                    kField(kFieldSMTPHostname),
                    kField(kFieldSMTPPort),
                    kField(kFieldSMTPSecurity),
                    kField(kFieldInsecureCertificate),
                    kField(kFieldToggleAdvanced),
                    kField(kFieldSignIn)});

        } else if (type == LoginType.LOGIN_ICLOUD) {
            return CCNullSafety.newList(new CCLoginListField[]{
                    kField(kFieldCloudWarning),
                    kField(kFieldEmailAddress),
                    kField(kFieldPassword),
                    kField(kFieldSignIn)
            });
        } else if (type == LoginType.LOGIN_OUTLOOK) {
            return CCNullSafety.newList(new CCLoginListField[]{
                    kField(kFieldEmailAddress),
                    kField(kFieldSignIn)
            });
        } else if (type == LoginType.LOGIN_YAHOO) {
            return CCNullSafety.newList(new CCLoginListField[]{
                    kField(kFieldEmailAddress),
                    kField(kFieldSignIn)
            });
        }else if (type == LoginType.LOGIN_OFFICE365) {
            return CCNullSafety.newList(new CCLoginListField[]{
                    kField(kFieldEmailAddress),
                    kField(kFieldSignIn)
            });
        }else if (type == LoginType.LOGIN_EXCHANGE) {
            return CCNullSafety.newList(new CCLoginListField[]{
                    kField(kFieldEmailAddress),
                    kField(kFieldPassword),
                    kField(kFieldToggleAdvanced),
                    kField(kFieldSignIn)
            });
        } else if (type == LoginType.LOGIN_GMAIL) {
            return CCNullSafety.newList(new CCLoginListField[]{
                    kField(kFieldEmailAddress),
                    kField(kFieldSignIn)
            });
        }

        return CCNullSafety.newList(new CCLoginListField[]{
                kField(kFieldEmailAddress),
                kField(kFieldPassword),
                kField(kFieldToggleAdvanced),
                kField(kFieldSignIn)});
    }

    /**
     * 0 is None, 2 is Start/TLS, and any other number, such as the default 4, is SSL.
     */
    public String textForConnectionType(int number) {
        if (number == 0) return "None";
        if (number == 2) return "Start/TLS";
        return "SSL";
    }

    /**
     * Inverse of textForConnectionType for its three labels. Any other text gives 4, so 1 maps to
     * "SSL" and back to 4, and a null string throws.
     */
    public int connectionTypeForText(String string) {
        if (string.equals("None")) return 0;
        if (string.equals("Start/TLS")) return 2;
        return 4;
    }

    /**
     * Clears the error flag on every registered field, hidden ones included, so no error mark from
     * an earlier attempt remains.
     */
    private void resetColors() {
        for (CCLoginListField field : allFields.values()) {
            field.error = false;
        }
    }

    /**
     * Posts the message to the delegate on the main thread, so callbacks on other threads can call
     * it.
     */
    public void showInfoMessage(String message) {
        Executor.executeOnMainThread(() -> {loginDelegate.showInfo(message);});
    }
}
