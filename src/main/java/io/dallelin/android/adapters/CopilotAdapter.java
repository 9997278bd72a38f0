/*
 * Drives the list in the AI writing panel. Depending on its state, the list shows a newsletter
 * notice, an error, a generated result, a pending adjust operation, or an input box followed by a
 * "More Option" row or three sample instructions. Fields hold that state (header, prompt, result,
 * error, operation), and initAllOptions rebuilds the list from them and submits it to an
 * AsyncListDiffer. The constructor stores three completion callbacks, which fragmentUpdate and
 * pressReplyOption fire, and each one calls generateForPrompt. The manager's callback writes
 * result and error back and calls refresh, which reposts initAllOptions on the main thread; the
 * adjust and try-again paths follow the same write-then-refresh pattern.
 */
package io.dallelin.android.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import async.Executor;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.fragments.blocks.CCCopilotUpdateDelegate;
import io.dallelin.android.holders.CopilotErrorViewHolder;
import io.dallelin.android.holders.CopilotResultViewHolder;
import io.dallelin.android.holders.CopilotSuggestViewHolder;
import io.dallelin.android.holders.MoreOptionViewHolder;
import io.dallelin.android.objects.CCFooter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import managers.CanaryCoreCopilotManager;
import managers.CanaryCoreEventsManager;
import managers.CanaryCoreNetworkManager;
import managers.CanaryCoreNotificationService;
import managers.CanaryCoreUtilitiesManager;
import managers.blocks.CCCopilotPromtCompletionBlock;
import managers.preferences.CanaryCorePreferencesManager;
import managers.views.kComposeGenerateType;

import objects.CCCopilotAdjustOperation;
import objects.CCCopilotPrompt;
import objects.CCCopilotResult;
import objects.CCHeader;
import objects.CCNullSafety;

import org.json.JSONObject;

import shared.CCLocalizationManager;

public class CopilotAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The differ is declared raw, so elements come back as Object and are cast per view type when
     * binding.
     */
    private final AsyncListDiffer mDiffer;

    /**
     * Both checks use equalObject, so identity and content are the same test, and a result with
     * changed text is handled as a replacement.
     */
    public static final DiffUtil.ItemCallback<Object> DIFF_CALLBACK = new DiffUtil.ItemCallback<Object>() {
        @Override
        public boolean areItemsTheSame(Object oldItem, Object newItem) {
            return equalObject(oldItem, newItem);
        }

        @Override
        public boolean areContentsTheSame(Object oldItem, Object newItem) {
            return equalObject(oldItem, newItem);
        }
    };

    /**
     * Footers match on name and footer text, and results match on text and reply id, both compared
     * through nullOrEquals. Any other pair, such as the plain String rows, falls back to equals.
     */
    public static boolean equalObject(Object oldItem, Object newItem) {
        if (oldItem instanceof CCFooter && newItem instanceof CCFooter) {
            CCFooter oldCard = (CCFooter) oldItem;
            CCFooter newFilter = (CCFooter) newItem;

            return CCNullSafety.nullOrEquals(oldCard.name, newFilter.name) && CCNullSafety.nullOrEquals(oldCard.footer, newFilter.footer);
        } else if (oldItem instanceof CCCopilotResult && newItem instanceof CCCopilotResult) {
            CCCopilotResult oldCard = (CCCopilotResult) oldItem;
            CCCopilotResult newFilter = (CCCopilotResult) newItem;

            return CCNullSafety.nullOrEquals(oldCard.text, newFilter.text) && CCNullSafety.nullOrEquals(oldCard.replyId, newFilter.replyId);
        }
        return oldItem.equals(newItem);
    }

    /**
     * The constructor sets all three callbacks. completion serves new emails and
     * completionForPrompt serves other generate types, both through fragmentUpdate, while
     * completionForPrompts serves pressReplyOption.
     */
    private CCCopilotPromtCompletionBlock completion;
    private CCCopilotPromtCompletionBlock completionForPrompt;
    private CCCopilotPromtCompletionBlock completionForPrompts;
    /**
     * Only didPressTryAgainButton sets this to true, and nothing in this class sets it back.
     */
    public boolean didTryAgain;
    /**
     * Sample instructions appear only until a generation has been recorded, and the constructor
     * recomputes this from the events manager.
     */
    private boolean shouldShowSuggestions = true;

    /**
     * Builds the list in strict precedence: newsletter notice, then error, then result, then
     * pending operation, then input. For example, with no error or result, a "Custom" prompt and
     * two standard prompts, the list is [input footer, "More Option"]. With no standard prompts
     * and no recorded generation, it is [input footer] plus the three samples.
     */
    private void initAllOptions() {
        ArrayList<Object> allOptions = new ArrayList<>();

        // The notice is a localized String, which getItemViewType sends to kTypeError, so it
        // renders through the error holder.
        if (header != null && header.isNewsletter()) {
            // copilot is not good for newsletter emails
            allOptions.add(CCLocalizationManager.STR(Integer.valueOf(R.string.Copilot_works_best_when_replying_to_emails_from_humans_not_newsletters)));
        } else {
            // The row is the error's text string, which the error holder also renders.
            if (error != null) {
                // show error
                allOptions.add(error.error);
            } else if (result != null) {
                // show result
                allOptions.add(result);
            } else {
                // Only resetPrompt(String) creates an "Operation" prompt. In that case the stored
                // operation is shown, and binding that row starts adjustCopilotForText.
                if (prompt != null && prompt.title.equals("Operation")) {
                    // show operation
                    allOptions.add(operation);
                } else {
                    // show input
                    allOptions.add(new CCFooter(placeholder(), "text"));

                    // standardPrompts is non-empty only for replies, as set in the constructor,
                    // and then the "More Option" row takes the place of the samples.
                    if (standardPrompts.size() > 0) {
                        // show more option
                        allOptions.add("More Option");
                    } else if (shouldShowSuggestions) {
                        // show 3 suggestions
                        allOptions.add("Email boss, say I quit. Make it funny.");
                        // These literals must match the ones tested in getItemViewType exactly, or
                        // the row falls through to the error type.
                        allOptions.add("Write cover email for web dev job.");
                        allOptions.add("Decline mom-in-law's dinner invite. Be nice.");
                    }
                }
            }
        }

        mDiffer.submitList(allOptions);
    }

    CCHeader header;
    kComposeGenerateType type;

    String sendingTo;
    String senderEmail;
    String senderName;
    CCCopilotResult result;
    CCCopilotResult error;
    CCCopilotPrompt prompt;
    ArrayList<CCCopilotPrompt> prompts;

    ArrayList<CCCopilotPrompt> standardPrompts;
    private CCCopilotUpdateDelegate mDelegate;
    private CCCopilotAdjustOperation operation;

    /**
     * onCreateViewHolder returns null for any code outside these four, so getItemViewType must
     * return only these.
     */
    static int kTypeMoreOption = 1;
    static int kTypeError = 2;
    static int kTypeTextView = 3;
    static int kTypeSuggestView = 4;

    /**
     * Records the opened event and starts from a fresh "Custom" prompt. It then wires three
     * callbacks, each of which posts the animate notification and calls generateForPrompt.
     */
    public CopilotAdapter(CCHeader header, kComposeGenerateType type, String sendingTo, String senderEmail, String senderName, CCCopilotAdjustOperation operation, CCCopilotUpdateDelegate delegate) {
        mDiffer = new AsyncListDiffer<>(this, DIFF_CALLBACK);
        this.header = header;
        this.type = type;
        CanaryCoreEventsManager.kEvents().record(CanaryCoreEventsManager.kFeatureEventCopilotOpened);
        this.sendingTo = sendingTo;
        this.senderEmail = senderEmail;
        this.senderName = senderName;
        this.mDelegate = delegate;
        this.operation = operation;
        resetPrompt();
        // Sample instructions show only until a generation event has been recorded.
        shouldShowSuggestions = !CanaryCoreEventsManager.kEvents().hasRecordedEvent(CanaryCoreEventsManager.kFeatureEventCopilotGenerated);
        // Only replies get sender-specific standard prompts; other types get an empty list, which
        // initAllOptions checks when choosing the "More Option" row.
        if (this.type == kComposeGenerateType.kGenerateReply) {
            standardPrompts = CanaryCoreCopilotManager.kCopilot().standardPromptsForSender(this.senderName);
        } else {
            standardPrompts = CCNullSafety.newList(new CCCopilotPrompt[0]);
        }
        // Callback for new emails. It replaces the current prompt with a fresh "Custom" one
        // carrying the given text before generating, so an earlier "Operation" prompt is dropped.
        // The parameter shadows the prompt field.
        updateWithPrompt(prompt, this.sendingTo, this.type, new CCCopilotPromtCompletionBlock() {
            @Override
            public void call(CCCopilotPrompt prompt) {
                // used by fragmentUpdate for new emails
                CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationCopilotResultAnimate, true);

                resetPrompt();
                CopilotAdapter.this.prompt.text = prompt.text;
                generateForPrompt(prompt);
            }
        });
        // Unlike the other two callbacks, this one keeps the chosen standard prompt itself as the
        // current prompt.
        updateWithPrompts(standardPrompts, new CCCopilotPromtCompletionBlock() {
            @Override
            public void call(CCCopilotPrompt prompt) {
                // used by pressReplyOption
                CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationCopilotResultAnimate, true);

                CopilotAdapter.this.prompt = prompt;
                generateForPrompt(prompt);
            }
        });
        // Callback for non-new generate types, with the same reset-then-copy-text steps as the
        // new-email callback.
        updateWithPrompt(prompt, new CCCopilotPromtCompletionBlock() {
            @Override
            public void call(CCCopilotPrompt prompt) {
                // used by fragmentUpdate for other generate types
                CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationCopilotResultAnimate, true);

                resetPrompt();
                CopilotAdapter.this.prompt.text = prompt.text;
                generateForPrompt(prompt);
            }
        });
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // inflate the layout
        if (viewType == kTypeMoreOption) {
            View sectionView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_more_option, parent, false);
            return new MoreOptionViewHolder(sectionView, mDelegate);
        } else if (viewType == kTypeError) {
            View contactView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_copilot_error, parent, false);
            return new CopilotErrorViewHolder(contactView, mDelegate);
        } else if (viewType == kTypeSuggestView) {
            View contactView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_copilot_suggest, parent, false);
            return new CopilotSuggestViewHolder(contactView, mDelegate);
        } else if (viewType == kTypeTextView) {
            View contactView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_copilot_result, parent, false);
            return new CopilotResultViewHolder(contactView, mDelegate);
        } else {
            // getItemViewType returns only the four codes above, so this branch is not reached.
            return null;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // This holder takes no element, and updateItem reads nothing from the list.
        if (holder instanceof MoreOptionViewHolder)
            ((MoreOptionViewHolder) holder).updateItem();
        else if (holder instanceof CopilotErrorViewHolder)
            ((CopilotErrorViewHolder) holder).updateItem((String) mDiffer.getCurrentList().get(position));
        else if (holder instanceof CopilotResultViewHolder) {
            Object item = mDiffer.getCurrentList().get(position);
            if (item instanceof CCFooter) {
                ((CopilotResultViewHolder) holder).updateItemWithText((CCFooter) item);
            } else if (item instanceof CCCopilotResult) {
                ((CopilotResultViewHolder) holder).updateItem((CCCopilotResult) item);
            } else if (item instanceof CCCopilotAdjustOperation) {
                // Binding an operation row does not fill the holder; it starts the adjust request
                // instead. The request's callback sets result or error and refreshes, which
                // replaces this row. Each rebind of the row starts another request.
                adjustCopilotForText((CCCopilotAdjustOperation) item);
            }
        } else if (holder instanceof CopilotSuggestViewHolder) {
            ((CopilotSuggestViewHolder) holder).updateWithSection((String) mDiffer.getCurrentList().get(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Class and exact text decide the type. Results, footers and operations use the text view,
        // and "More Option" and the three samples match their literals. Any other String, such as
        // an error or the newsletter notice, becomes an error row.
        Object object = mDiffer.getCurrentList().get(position);
        if (object instanceof CCCopilotResult) {
            return kTypeTextView;
        } else if (object instanceof CCFooter) {
            return kTypeTextView;
        } else if (object instanceof CCCopilotAdjustOperation) {
            return kTypeTextView;
        } else if (object instanceof String && object.equals("More Option")) {
            return kTypeMoreOption;
        } else if (object instanceof String &&
                (object.equals("Email boss, say I quit. Make it funny.")
                || object.equals("Write cover email for web dev job.")
                || object.equals("Decline mom-in-law's dinner invite. Be nice."))
        ) {
            return kTypeSuggestView;
        } else {
            return kTypeError;
        }
    }

    @Override public int getItemCount() {
        return mDiffer.getCurrentList().size();
    }

    public String placeholder() {
        return "Let Canary write an email for you with AI!\n\nEnter brief instructions here.";
    }

    /**
     * When numWords is under 5, this shows the "say a bit more" alert and generates nothing.
     * Otherwise kGenerateNew goes through completion and every other type goes through
     * completionForPrompt.
     */
    public void fragmentUpdate(String prompt) {
        this.prompt.text = prompt;
        if (this.prompt.numWords() < 5) {
            CanaryCorePanesManager.kPanes().showCopilotSayABitMoreAlert();
        } else {
            if (type == kComposeGenerateType.kGenerateNew)
                completion.call(this.prompt);
            else
                completionForPrompt.call(this.prompt);
        }
    }

    public void pressReplyOption(int option) {
        // option indexes the list stored by updateWithPrompts, which the constructor sets to
        // standardPrompts.
        completionForPrompts.call(prompts.get(option));
    }

    public void updateWithPrompts(ArrayList<CCCopilotPrompt> prompts, CCCopilotPromtCompletionBlock completion) {
        this.prompts = prompts;
        this.completionForPrompts = completion;
    }

    public void updateWithPrompt(CCCopilotPrompt prompt, CCCopilotPromtCompletionBlock completion) {
        this.prompt = prompt;
        this.completionForPrompt = completion;
    }

    public void updateWithPrompt(CCCopilotPrompt prompt, String sendingTo, kComposeGenerateType type, CCCopilotPromtCompletionBlock completion) {
        this.prompt = prompt;
        this.sendingTo = sendingTo;
        this.completion = completion;
        this.type = type;
    }

    /**
     * Rebuilding is posted to the main thread, so refresh can be called from the manager's
     * callbacks regardless of the thread they run on.
     */
    public void refresh() {
        Executor.executeOnMainThread(() -> {
            initAllOptions();
        });
    }

    /**
     * An "Operation" prompt makes initAllOptions show the stored operation instead of the input.
     */
    public void resetPrompt(String operation) {
        this.prompt = new CCCopilotPrompt("Operation", operation);
    }

    public void resetPrompt() {
        this.prompt = new CCCopilotPrompt("Custom", null);
    }

    /**
     * The weak reference lets the adapter be collected while a request is pending, in which case
     * the callback does nothing. Result and error are both overwritten, so a null result with an
     * error switches the list to the error row. The delegate hears only about non-null results.
     */
    public void generateForPrompt(CCCopilotPrompt prompt) {
        WeakReference<CopilotAdapter> weakThis = new WeakReference<>(this);
        CanaryCoreCopilotManager.kCopilot().generateForPrompt(prompt, senderEmail, senderName, sendingTo, type, header, (result, error) -> {
            CopilotAdapter adapter = weakThis.get();
            if (adapter != null) {
                if (result != null)
                    adapter.mDelegate.didGenerateComplete(result);
                adapter.result = result;
                adapter.error = error;
                adapter.refresh();
            }
        });
    }

    public void didPressRedraft() {
        generateForPrompt(prompt);
    }

    /**
     * Stores the text on the current prompt but generates from a separate untitled prompt. This
     * path posts a null payload, while the constructor's callbacks post true.
     */
    public void didPressSuggestionBtn(String text) {
        CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationCopilotResultAnimate, null);
        prompt.text = text;
        generateForPrompt(new CCCopilotPrompt("", text));
    }

    /**
     * Operations of type 0 are ignored.
     */
    public void didPressButton(CCCopilotAdjustOperation operation) {
        if (operation.type == 0) {
            return;
        }
        adjustCopilotForPrompt(operation);
    }

    /**
     * Copies the current result text into the prompt so the adjustment works on the last output.
     * tag is either an operation or an Integer that the utilities manager maps to one.
     */
    public void didPressAdjustSetting(Object tag) {
        CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationCopilotResultAnimate, null);
        prompt.text = result != null ? result.text : "";
        if (tag instanceof CCCopilotAdjustOperation) {
            didPressButton((CCCopilotAdjustOperation) tag);
        } else {
            didPressButton(CanaryCoreUtilitiesManager.kUtils().copilotAdjustOperationForTag((Integer) tag));
        }
    }

    /**
     * Records the event, then clears result and error so the list falls back to the input view.
     */
    public void didPressTryAgainButton() {
        CanaryCoreEventsManager.kEvents().record(CanaryCoreEventsManager.kFeatureEventCopilotTryAgain);

        // The reply id is reported only when there is a result and both the compose and
        // help-improve preferences are on. The post goes out only for a non-empty id, and its
        // response is ignored.
        if (result != null && CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_USE_COPILOT_COMPOSE) && CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_HELP_IMPROVE_COPILOT)) {
            // also, report
            final String replyId = result.replyId;
            final JSONObject parameter = new JSONObject();
            CCNullSafety.putInJSONObject(parameter, "reply_id", replyId);
            if (replyId.length() > 0)
                CanaryCoreNetworkManager.kNetwork().post("https://ai.mailapp.example/debug", parameter, (response, error) -> {});
        }

        didTryAgain = true;
        result = null;
        error = null;
        refresh();
    }

    /**
     * Called when an operation row binds. Type 0 returns early; any other type adjusts the current
     * prompt text and marks the result as an operation result. Unlike generateForPrompt, this
     * refreshes before telling the delegate.
     */
    public void adjustCopilotForText(CCCopilotAdjustOperation operation) {
        if (operation.type == 0) {
            return;
        }
        CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationCopilotResultAnimate, null);
        String prompt = this.prompt != null ? this.prompt.text : "";
        WeakReference<CopilotAdapter> weakThis = new WeakReference<>(this);
        CanaryCoreCopilotManager.kCopilot().adjustForOperation(operation, senderEmail, prompt, (result, error) -> {
            CopilotAdapter adapter = weakThis.get();
            if (adapter != null) {
                if (result != null) {
                    result.isOperationResult = true;
                }
                adapter.result = result;
                adapter.error = error;
                adapter.refresh();
                if (result != null)
                    adapter.mDelegate.didGenerateComplete(result);
            }
        });
    }

    /**
     * Type 1 means redraft, which regenerates from the current prompt. Any other type adjusts like
     * adjustCopilotForText but flags the result as not an operation result. Type 0 is filtered
     * earlier by didPressButton, not here.
     */
    public void adjustCopilotForPrompt(CCCopilotAdjustOperation operation) {
        if (operation.type == 1) {
            didPressRedraft();
            return;
        }
        String prompt = this.prompt != null ? this.prompt.text : "";
        WeakReference<CopilotAdapter> weakThis = new WeakReference<>(this);
        CanaryCoreCopilotManager.kCopilot().adjustForOperation(operation, senderEmail, prompt, (result, error) -> {
            CopilotAdapter adapter = weakThis.get();
            if (adapter != null) {
                if (result != null) {
                    result.isOperationResult = false;
                }
                adapter.result = result;
                adapter.error = error;
                adapter.refresh();
                if (result != null)
                    adapter.mDelegate.didGenerateComplete(result);
            }
        });
    }
}
