/*
 * Wraps a decoded JSON map that describes an email scan result and reads its verdict, state and
 * score fields. A shared table, built on first use, maps each verdict string to a
 * CCVadeSecureVerdict that carries an image name and a localized title and description. banner and
 * info look the current verdict up in that table. The map is kept as given and serializableDict
 * returns it unchanged.
 */
package objects;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import resource.LocalStrings;

import shared.CCLocalizationManager;

public class CCVadeSecureResult {

    /**
     * Kept by reference and read on every accessor call, so later changes to the caller's map show
     * through.
     */
    private Map json;
    /**
     * Shared verdict table, null until the first call to verdicts() fills it.
     */
    private static Map<String,CCVadeSecureVerdict> verdicts;

    public CCVadeSecureResult(Map map) {
        json = map;
    }

    /**
     * Fills the table on the first call, under the class lock, so the localized strings are
     * resolved only then through CCLocalizationManager.STR; later calls return the same map, so
     * the texts keep the language that was active at first use.
     */
    public static Map<String,CCVadeSecureVerdict> verdicts() {
        if (verdicts == null) {
            synchronized (CCVadeSecureResult.class) {
                if (verdicts == null) {
                    verdicts = new ConcurrentHashMap();

                    // Keys are the verdict strings read from the JSON. The first constructor
                    // argument is stored as the verdict's own name and need not equal the key: key
                    // spam:medium stores spam:med. The second argument is an image name.
                    verdicts.put("spam:low", new CCVadeSecureVerdict("spam:low", "b-lock-fill",
                            CCLocalizationManager.STR(LocalStrings.This_may_be_spam), CCLocalizationManager.STR(LocalStrings.Spam)));

                    verdicts.put("spam:medium", new CCVadeSecureVerdict("spam:med", "b-lock-fill",
                            CCLocalizationManager.STR(LocalStrings.This_may_be_spam), CCLocalizationManager.STR(LocalStrings.Spam)));

                    verdicts.put("spam:high", new CCVadeSecureVerdict("spam:high", "b-lock-fill",
                            CCLocalizationManager.STR(LocalStrings.This_may_be_spam), CCLocalizationManager.STR(LocalStrings.Spam)));

                    // The three spam levels share one image, title and info text; malware,
                    // phishing and scam each get their own image and texts.
                    verdicts.put("malware", new CCVadeSecureVerdict("malware", "b-virus-fill",
                            CCLocalizationManager.STR(LocalStrings.This_email_may_contain_malware), CCLocalizationManager.STR(LocalStrings.Malware_detected_by_Vade_s_heuristic_analysis)));

                    verdicts.put("bounce", new CCVadeSecureVerdict("bounce", "b-bounce",
                            CCLocalizationManager.STR(LocalStrings.Bounce), CCLocalizationManager.STR(LocalStrings.Bounce_message_Non_delivery_notification)));

                    verdicts.put("suspect", new CCVadeSecureVerdict("suspect", "b-warning",
                            CCLocalizationManager.STR(LocalStrings.Be_careful_verify_request_via_another_channel), CCLocalizationManager.STR(LocalStrings.Message_with_a_subject_that_may_potentially_cause_damage_to_the_company_For_instance_emails_with_content_referencing_money_transfer)));

                    // The three commercial entries share one image and differ only in their title
                    // and info text.
                    verdicts.put("commercial:pce", new CCVadeSecureVerdict("commercial:pce", "b-commercial",
                            CCLocalizationManager.STR(LocalStrings.Grey_Mail_Known), CCLocalizationManager.STR(LocalStrings.Professional_Commercial_Email_detected_by_signature_Typically_emailing_campaigns_issued_from_a_professional_and_known_routing_platform_ESP_that_follow_the_rules_of_use_for_email_advertising_by_providing_unsubscribe_links_list_cleaning_etc)));

                    verdicts.put("commercial:mce", new CCVadeSecureVerdict("commercial:mce", "b-commercial",
                            CCLocalizationManager.STR(LocalStrings.Grey_Mail_Unknown),  CCLocalizationManager.STR(LocalStrings.Miscellaneous_Commercial_Email_detected_by_heuristics_Any_advertising_email_that_follow_the_rules_of_use_of_marketing_email_which_was_not_sent_through_a_renowned_routing_platform_The_heuristic_rules_that_catch_these_are_predictive_and_generic)));

                    verdicts.put("commercial:dce", new CCVadeSecureVerdict("commercial:dce", "b-commercial",
                            CCLocalizationManager.STR(LocalStrings.Grey_Mail_Spammy), CCLocalizationManager.STR(LocalStrings.Dirty_Commercial_Email_detected_by_signature_Any_other_advertising_campaign_that_does_not_comply_with_emailing_rules_by_presenting_poorly_organized_content_non_compliance_with_CAN_SPAM_no_unsubscribe_link_etc)));

                    // In the community and transactional groups, every entry uses its group's
                    // image and differs only in title and info.
                    verdicts.put("community:social", new CCVadeSecureVerdict("community:social", "b-community",
                            CCLocalizationManager.STR(LocalStrings.Social), CCLocalizationManager.STR(LocalStrings.Social_Network_alerts_and_notifications)));

                    verdicts.put("community:mailing-list", new CCVadeSecureVerdict("community:mailing-list", "b-community",
                            CCLocalizationManager.STR(LocalStrings.Mailing_List), CCLocalizationManager.STR(LocalStrings.Mailing_list_email_communications)));

                    verdicts.put("community:forum-email", new CCVadeSecureVerdict("community:forum-email", "b-community",
                            CCLocalizationManager.STR(LocalStrings.Forums), CCLocalizationManager.STR(LocalStrings.Messages_exchanged_through_forums)));

                    verdicts.put("transactional:purchases", new CCVadeSecureVerdict("transactional:purchases", "b-transactional",
                            CCLocalizationManager.STR(LocalStrings.Purchases), CCLocalizationManager.STR(LocalStrings.Transactional_emails_sent_as_a_confirmation_after_buying_on_the_Internet)));

                    verdicts.put("transactional:account", new CCVadeSecureVerdict("transactional:account", "b-transactional",
                            CCLocalizationManager.STR(LocalStrings.Account_Updates), CCLocalizationManager.STR(LocalStrings.Transactional_emails_sent_to_notify_an_account_update_or_actions_such_as_welcome_emails_account_validation_email_and_request_for_updates)));

                    verdicts.put("transactional:travel", new CCVadeSecureVerdict("transactional:travel", "b-transactional",
                            CCLocalizationManager.STR(LocalStrings.Travel), CCLocalizationManager.STR(LocalStrings.Transactional_emails_related_to_travel_arrangements_and_confirmation_car_rental_train_or_flight_tickets_hotel_bookings)));

                    verdicts.put("transactional:finance", new CCVadeSecureVerdict("transactional:finance", "b-transactional",
                            CCLocalizationManager.STR(LocalStrings.Finance), CCLocalizationManager.STR(LocalStrings.Transactional_emails_containing_finance_information_such_as_wire_transfer_confirmation_stock_reports_bank_statements_etc)));

                    verdicts.put("transactional:alerts", new CCVadeSecureVerdict("transactional:alerts", "b-transactional",
                            CCLocalizationManager.STR(LocalStrings.Alerts), CCLocalizationManager.STR(LocalStrings.Transactional_emails_received_after_subscribing_to_alert_services_such_as_housing_alerts_Google_alerts_Yahoo_alerts_etc)));

                    verdicts.put("phishing", new CCVadeSecureVerdict("phishing", "b-phishing",
                            CCLocalizationManager.STR(LocalStrings.This_may_be_a_phishing_attempt), CCLocalizationManager.STR(LocalStrings.Message_detected_as_phishing_either_by_heuristic_analysis_or_through_a_fraudulent_link_found_in_it)));

                    verdicts.put("scam", new CCVadeSecureVerdict("scam", "b-scam",
                            CCLocalizationManager.STR(LocalStrings.This_could_be_a_scam), CCLocalizationManager.STR(LocalStrings.Message_detected_as_scam_by_heuristic_analysis)));
                }
            }
        }
        return verdicts;
    }

    /**
     * Throws NullPointerException when the verdict is missing or is not a key in the table; e.g. a
     * verdict of spam:med finds nothing, because the key is spam:medium.
     */
    public String banner() {
        return verdicts().get(verdict()).title;
    }

    /**
     * Same lookup as banner, but returns the longer description.
     */
    public String info() {
        return verdicts().get(verdict()).info;
    }

    /**
     * The score field must hold an Integer; a Double there throws ClassCastException, and a
     * missing field throws NullPointerException.
     */
    public int scope() {
        return ((Integer)json.get("score")).intValue();
    }

    public Map serializableDict() {
        return json;
    }

    public boolean shouldShowBanner() {
        int state = state();

        // A banner is shown only for states 2, 6, 101 and 102; every other value, 0 included,
        // gives false.
        return state == 2 || state == 6 || state == 101 || state == 102;
    }

    public int state() {
        // The state field must hold a Double; intValue truncates, so 2.9 gives 2 and counts as a
        // banner state.
        return ((Double)json.get("state")).intValue();
    }

    public String verdict() {
        // Null when the key is absent; a value that is not a String throws ClassCastException.
        return (String)json.get("verdict");
    }

}
