/*
 * Opens a newsletter unsubscribe link: mailto links go to a compose pane, anything else to the
 * system URI handler. The link is then recorded in the realm and announced by notification.
 */
package core.shared;

import android.net.Uri;

import shared.impls.CCUnsubscribeManagerImplementation;

import static core.managers.CanaryCoreContextManager.kContext;
import static core.managers.CanaryCorePanesManager.kPanes;
import static managers.CanaryCoreNotificationService.kNotificationUnsubscribedNewsletter;
import static managers.CanaryCoreNotificationService.kNotifications;
import static shared.CCRealm.kRealm;

public class CCUnsubscribeManagerAndroid extends CCUnsubscribeManagerImplementation {

    @Override
    public void unsubscribe(String unsubscribeURLString) {
        // A null input, or a null converted URL below, ends the call before anything is opened or
        // recorded.
        if(unsubscribeURLString==null) {
            return;
        }

        Uri unsubscribeURL = urlFromString(unsubscribeURL(unsubscribeURLString));

        if(unsubscribeURL==null) {
            return;
        }

        if(unsubscribeURL.toString().startsWith("mailto")) {
            kPanes().showComposePaneForMailToUrl(unsubscribeURL);
        } else {
            kContext().openUri(unsubscribeURL);
        }

        // Recording and notifying use the original string, not the converted URL.
        kRealm().midDidUnsubscribe(unsubscribeURLString);
        kNotifications().postNotification(kNotificationUnsubscribedNewsletter,unsubscribeURLString);
    }

    protected Uri urlFromString(String url) {
        if(url==null) {
            return null;
        }

        return Uri.parse(url);
    }

}
