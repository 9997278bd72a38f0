/*
 * Renders one chatbot response in a chat list: response text, an optional context line, thumbs-up
 * or thumbs-down feedback, and a collapsible horizontal pager of mail cards. The constructor wires
 * a "report" entry into the response text's selection toolbar and builds the pager once per
 * holder. updateWith first draws the message's current state, then registers two callbacks on it
 * through getBlock for later context and response updates. Each callback reaches the holder
 * through a weak reference and applies on the main thread only if the holder still shows that
 * message.
 */
package io.dallelin.android.holders;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import async.Executor;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.adapters.CopilotDashboardWebviewAdapter;
import io.dallelin.android.databinding.ViewHolderResponseBinding;
import io.dallelin.android.listeners.DotsIndicatorDecoration;
import io.dallelin.android.objects.CCChatCardItem;
import io.dallelin.android.objects.CCChatMessage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import managers.CanaryCoreSemanticSearchManager;
import managers.firebase.CanaryCoreFirebaseManager;

import objects.CCNullSafety;

import shared.CCLog;

public class CCCopilotResponseVewHolder extends RecyclerView.ViewHolder {

    public ViewHolderResponseBinding outlets;
    /**
     * Built once in the constructor and reused across binds; updateWithList replaces its contents.
     */
    CopilotDashboardWebviewAdapter adapter;

    CCChatMessage message;
    /**
     * Copied from each bound message; the feedback taps read the ray id from message instead.
     */
    String rayId = "";
    public CCCopilotResponseVewHolder(View itemView) {
        super(itemView);

        this.outlets = ViewHolderResponseBinding.bind(itemView);

        // Adds the report_ai_menu item to the toolbar shown when text in res is selected;
        // returning true from onCreateActionMode lets the mode start.
        ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.report_ai_menu, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // false reports that the menu was not changed during prepare.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.menu_report) {
                    // The report sends exactly the selected range. For example, a selection from 5
                    // to 12 passes seven characters to logAIReport.
                    int startSelection = outlets.res.getSelectionStart();
                    int endSelection = outlets.res.getSelectionEnd();
                    CharSequence text = outlets.res.getText().subSequence(startSelection, endSelection);
                    String selectedText = text.toString();
                    logAIReport(selectedText);
                    Toast.makeText(CanaryCorePanesManager.kPanes().getCurrentActivity(), "Thanks for reporting this!", Toast.LENGTH_SHORT).show();
                    // Closing the mode dismisses the selection toolbar after the thank-you toast.
                    mode.finish();
                    return true;
                }
                // Any other item is left unhandled here, so the system's own selection actions
                // still work.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        };
        outlets.res.setCustomSelectionActionModeCallback(actionModeCallback);

        adapter = new CopilotDashboardWebviewAdapter();
        this.outlets.recyclerView.setLayoutManager(new LinearLayoutManager(itemView.getContext(), RecyclerView.HORIZONTAL, false));
        this.outlets.recyclerView.setAdapter(adapter);

        final int textColor = CanaryCorePanesManager.kPanes().getCurrentActivity().getColor(R.color.textColor);
        final int unselectedColor = CanaryCorePanesManager.kPanes().getCurrentActivity().getColor(R.color.darkOptionColor);
        // Unselected dots use darkOptionColor and the current one uses textColor; the three
        // numeric arguments are passed through to the decoration unchanged.
        this.outlets.recyclerView.addItemDecoration(new DotsIndicatorDecoration(10, 4, 80, unselectedColor, textColor));

        SnapHelper snapHelper = new PagerSnapHelper();
        // PagerSnapHelper makes the horizontal list settle one card at a time.
        snapHelper.attachToRecyclerView(this.outlets.recyclerView);
    }

    private void logAIReport(String body) {
        CCLog.v("[AI Report Chatbot]", body);
        String log = "AI Content Report Chatbot: " + body;
        CanaryCoreFirebaseManager.kFirebase().recordLog(log);
    }

    /**
     * vote 1 fills the up thumb, -1 fills the down thumb, and any other value such as 0 shows both
     * as outlines.
     */
    private void updateFeedbackButton(int vote) {
        if(vote == 1) {
            this.outlets.thumbUp.setImageDrawable(CanaryCorePanesManager.kPanes().getCurrentActivity().getDrawable(R.drawable.ic_hand_thumbsup_fill));
            this.outlets.thumbDown.setImageDrawable(CanaryCorePanesManager.kPanes().getCurrentActivity().getDrawable(R.drawable.ic_hand_thumbsdown));
        } else if(vote == -1) {
            this.outlets.thumbUp.setImageDrawable(CanaryCorePanesManager.kPanes().getCurrentActivity().getDrawable(R.drawable.ic_hand_thumbsup));
            this.outlets.thumbDown.setImageDrawable(CanaryCorePanesManager.kPanes().getCurrentActivity().getDrawable(R.drawable.ic_hand_thumbsdown_fill));
        } else {
            this.outlets.thumbUp.setImageDrawable(CanaryCorePanesManager.kPanes().getCurrentActivity().getDrawable(R.drawable.ic_hand_thumbsup));
            this.outlets.thumbDown.setImageDrawable(CanaryCorePanesManager.kPanes().getCurrentActivity().getDrawable(R.drawable.ic_hand_thumbsdown));
        }
    }

    public void updateWith(CCChatMessage item) {
        // A null or empty response shows the animation view in place of the response layout until
        // the response callback fills it.
        if(CCNullSafety.nullOrEmpty(item.getResponse())) {
            this.outlets.animation.setVisibility(View.VISIBLE);
            this.outlets.resLayout.setVisibility(View.GONE);
        } else {
            this.outlets.animation.setVisibility(View.GONE);
            this.outlets.resLayout.setVisibility(View.VISIBLE);
            this.outlets.res.setText(item.getResponse());
        }

        if(CCNullSafety.nullOrEmpty(item.getContext())) {
            this.outlets.context.setVisibility(View.GONE);
        } else {
            this.outlets.context.setVisibility(View.VISIBLE);
            this.outlets.context.setText(item.getContext());
        }

        updateFeedbackButton(item.getFeedback());

        // The feedback row is shown only when the message already has headers; without them both
        // the mail toggle and the feedback row are hidden.
        if(item.getHeaders() != null && item.getHeaders().size() > 0) {
            this.outlets.showMails.setVisibility(View.VISIBLE);

            this.outlets.feedback.setVisibility(View.VISIBLE);
            // isHeaderVisible lives on the message, not the holder, so the expanded or collapsed
            // state survives rebinding and recycling.
            if(item.isHeaderVisible) {
                this.outlets.showMailsText.setText("Hide mails");
                this.outlets.layout.setVisibility(View.VISIBLE);
                updateWithList(item.getHeaders());
            } else {
                this.outlets.showMailsText.setText("See mails");
                this.outlets.layout.setVisibility(View.GONE);
            }
            this.outlets.showMails.setOnClickListener(click -> {
                // The branch reads the current state and the flip happens afterwards. Example:
                // collapsed, so a tap shows the list and the flag becomes true.
                if(!item.isHeaderVisible()) {
                    this.outlets.showMailsText.setText("Hide mails");
                    this.outlets.layout.setVisibility(View.VISIBLE);
                    updateWithList(item.getHeaders());
                } else {
                    this.outlets.showMailsText.setText("See mails");
                    this.outlets.layout.setVisibility(View.GONE);
                }
                item.isHeaderVisible = !item.isHeaderVisible;
            });
        } else {
            this.outlets.showMails.setVisibility(View.GONE);
            this.outlets.layout.setVisibility(View.GONE);
            this.outlets.feedback.setVisibility(View.GONE);
        }

        // Set before the callbacks are registered. A callback compares against this field, so once
        // the holder is rebound to another message, late updates for the old one are dropped.
        this.message = item;
        this.rayId = item.getRayId();

        // A pending callback holds only this weak reference, so it does not keep the holder alive.
        WeakReference<CCCopilotResponseVewHolder> weakRef = new WeakReference<>(this);

        // The first callback carries context text; null hides the context line instead.
        item.getBlock((s) -> {
            CCCopilotResponseVewHolder strongRef =  weakRef.get();

            if(strongRef != null && strongRef.message.equals(item)) {

                Executor.executeOnMainThread(() -> {
                    if (s != null) {
                        strongRef.outlets.context.setText(s);
                    } else {
                        strongRef.outlets.context.setVisibility(View.GONE);
                    }
                });
            }
        }, (s, h, f) -> {
            // The second callback delivers the response text s, mail headers h and feedback flag
            // f, and always swaps the animation for the response layout.
            CCCopilotResponseVewHolder strongRef =  weakRef.get();

            if(strongRef != null && strongRef.message.equals(item)) {

                Executor.executeOnMainThread(() -> {

                    strongRef.outlets.animation.setVisibility(View.GONE);
                    strongRef.outlets.resLayout.setVisibility(View.VISIBLE);
                    strongRef.outlets.res.setText(s);

                    if (f == true) {
                        strongRef.outlets.feedback.setVisibility(View.VISIBLE);
                        strongRef.outlets.thumbUp.setOnClickListener(click -> {
                            // A vote is sent only when it differs from the message's stored
                            // feedback. Example: stored 1 and a thumbs-up tap sends nothing. The
                            // icon updates at once, but the stored value is not changed here.
                            int v = strongRef.message.getFeedback();
                            if (v != 1) {
                                CanaryCoreSemanticSearchManager.kSemanticSearch().sendFeedback(1, strongRef.message.getRayId());
                                strongRef.updateFeedbackButton(1);
                            }
                        });

                        strongRef.outlets.thumbDown.setOnClickListener(click -> {
                            int v = strongRef.message.getFeedback();
                            if (v != -1) {
                                CanaryCoreSemanticSearchManager.kSemanticSearch().sendFeedback(-1, strongRef.message.getRayId());
                                strongRef.updateFeedbackButton(-1);
                            }
                        });
                    }

                    // Headers arriving through the callback replace the toggle's listener with one
                    // that shows h, which may differ from the message's own getHeaders list.
                    if (h != null && h.size() > 0) {
                        strongRef.outlets.showMails.setVisibility(View.VISIBLE);
                        strongRef.outlets.showMails.setOnClickListener(click -> {
                            if(!strongRef.message.isHeaderVisible()) {
                                strongRef.outlets.showMailsText.setText("Hide mails");
                                strongRef.outlets.layout.setVisibility(View.VISIBLE);
                                strongRef.updateWithList(h);
                            } else {
                                strongRef.outlets.showMailsText.setText("See mails");
                                strongRef.outlets.layout.setVisibility(View.GONE);
                            }
                            strongRef.message.isHeaderVisible = !strongRef.message.isHeaderVisible;
                        });
                    }
                });
            }
        });
    }

    /**
     * Cards are submitted with the none option type; items is a raw list passed as is.
     */
    public void updateWithList(ArrayList items) {
        this.adapter.submitList(CCChatCardItem.CCChatMessageOptionType.chatMessageNoneOptionType, items);
    }
}
