/*
 * Lets the user write a support ticket from one of their enabled accounts, attach files and submit
 * it. Files are picked through a content chooser started with request code 1001, either from the
 * host's options menu inside PreferencesActivity or from the fragment's own toolbar elsewhere;
 * results pass through addAttachment, which skips duplicates. Submit shows a progress dialog,
 * hands the fields and attachments to the analytics manager, and on the main thread leaves the
 * screen on success and closes the dialog either way.
 */
package io.dallelin.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;

import async.Executor;

import core.managers.CanaryCorePanesManager;
import core.shared.CCComposeAttachmentAndroid;

import io.dallelin.android.R;
import io.dallelin.android.activities.PreferencesActivity;
import io.dallelin.android.adapters.AttachmentAdapter;
import io.dallelin.android.databinding.FragmentSubmitTicketBinding;
import io.dallelin.android.objects.CCActivity;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreThemeManager;

import objects.CCComposeAttachment;
import objects.CCNullSafety;

import shared.CCAnalyticsManager;
import shared.CCLocalizationManager;

public class CCSubmitTicketFragment extends CCFragment {

    /**
     * View binding set in onCreateView; the other methods assume it exists.
     */
    FragmentSubmitTicketBinding outlets;

    /**
     * Holds the picked attachments; the recycler is attached to it only once it has items.
     */
    private AttachmentAdapter attachmentListAdapter;

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful pick is read, and ensureAttsViews runs for any OK result so the list's
        // visibility follows the adapter count.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1001) {
                if(data != null) {
                    // A multiple pick arrives as ClipData with one URI per item, a single pick as
                    // the intent's data; each is added by its string form.
                    if(data.getClipData() != null) {
                        int count = data.getClipData().getItemCount();
                        for(int n = 0; n < count; n++) {
                            Uri uri = data.getClipData().getItemAt(n).getUri();
                            this.addAttachment(uri.toString());
                        }
                    } else if(data.getData() != null)
                        this.addAttachment(data.getData().toString());
                }
            }

            this.ensureAttsViews();
        }
    }

    @Override
    public void onCreateFragmentOptionsMenu(Menu menu) {
        // Inside PreferencesActivity the fragment's toolbar is hidden, so the attach action is
        // added to the host's menu instead.
        if(getActivity() instanceof PreferencesActivity) {
            MenuItem attach = menu.add(Menu.NONE, R.id.attach, Menu.NONE, CCLocalizationManager.STR(R.string.Add_File));
            attach.setIcon(R.drawable.ic_attach_file_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.findItem(R.id.attach).setOnMenuItemClickListener(item -> {
                    if (item.getItemId() == R.id.attach) {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        intent.setType("*/*");
                        // 1001 is the request code onActivityResult checks for.
                        startActivityForResult(intent, 1001);
                        return true;
                    }
                    return false;
            });
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.outlets = FragmentSubmitTicketBinding.inflate(inflater, container, false);
        View view = this.outlets.getRoot();

        this.outlets.toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        CanaryCoreThemeManager.kTheme().applyThemeForToolbar(this.getContext(), this.outlets.toolbar);
        this.outlets.toolbar.setNavigationOnClickListener(v -> { this.getActivity().onBackPressed(); });

        // Same attach action as the options menu item, used when the fragment's own toolbar is
        // shown.
        this.outlets.toolbar.setOnMenuItemClickListener(item -> {
            int id = item.getItemId();
            if (id == R.id.attach) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                intent.setType("*/*");
                startActivityForResult(intent, 1001);
                return true;
            }

            return false;
        });

        CanaryCorePanesManager.kPanes().withCurrentActivity(CCActivity::invalidateOptionsMenu);

        // Dropdown choices are the usernames of enabled accounts, skipping null sessions; the
        // first is preselected, and the field stays empty when there are none.
        ArrayList<String> emails = CCNullSafety.newList();
        CanaryCoreAccountsManager.kAccounts().enabledAccounts().forEach(session -> {
            if(session != null)
                emails.add(session.username());
        });

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this.getContext(), android.R.layout.simple_dropdown_item_1line, emails);
        this.attachmentListAdapter = new AttachmentAdapter(true);

        this.outlets.email.setAdapter(adapter);
        // Passing false sets the text without filtering, so the dropdown does not open.
        if(!emails.isEmpty()) this.outlets.email.setText(emails.get(0), false);

        this.outlets.submit.setOnClickListener(v -> {
            CanaryCorePanesManager.kPanes().showProgressDialog("Creating ticket...");
            CCAnalyticsManager.kAnalytics().createTicket(
                    this.outlets.email.getText().toString(),
                    this.outlets.subject.getText().toString(),
                    this.outlets.message.getText().toString(),
                    attachmentListAdapter.getAttachments(),
                    success -> Executor.executeOnMainThread(() -> {
                                // On failure the screen stays open with its inputs; the progress
                                // dialog is closed in both cases.
                                if(success) {
                                    this.getActivity().onBackPressed();
                                }
                                CanaryCorePanesManager.kPanes().dismissProgressWindow();
                            })
            );
        });

        this.validateToolbar();

        return view;
    }

    private void ensureAttsViews() {
        // Layout manager and adapter are set again on every call that finds items; with none the
        // list is hidden.
        int count = this.attachmentListAdapter.getItemCount();
        if(count > 0) {
            this.outlets.attachments.setVisibility(View.VISIBLE);
            this.outlets.attachments.setLayoutManager(new LinearLayoutManager(this.getContext()));
            this.outlets.attachments.setAdapter(this.attachmentListAdapter);
        } else this.outlets.attachments.setVisibility(View.GONE);
    }

    private void addAttachment(String path) {
        // Attachment creation reports through a callback; a null att is ignored.
        CCComposeAttachment.newAttachment(path, (e, att) -> {
            if(att != null) {
                // Despite its name, exists starts true and is ANDed with a "does not match" test
                // for each Android attachment, so it ends true only when no existing entry's URI
                // string matches the path under CCNullSafety.nullOrEquals. Other attachment types
                // are not compared. An AtomicBoolean is used because the lambda cannot assign a
                // local.
                AtomicBoolean exists = new AtomicBoolean(true);
                this.attachmentListAdapter.getAttachments().forEach(n -> {
                    if(n instanceof CCComposeAttachmentAndroid)
                        exists.set(exists.get() & (!CCNullSafety.nullOrEquals(((CCComposeAttachmentAndroid)n).uri.toString(), path)));
                });

                // True means no match was found, so the attachment is added; otherwise a toast
                // reports the duplicate.
                if(exists.get())
                    this.attachmentListAdapter.addItem(att);
                else Toast.makeText(this.getContext(), CCLocalizationManager.STR(R.string.Attachment_already_exists), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        CCAnalyticsManager.kAnalytics().trackScreen("SubmitTicketFragment", this.getContext());
    }

    private void validateToolbar() {
        // In PreferencesActivity the host supplies the attach action, so the fragment's own
        // toolbar is hidden.
        if(this.getActivity() instanceof PreferencesActivity)
            this.outlets.toolbar.setVisibility(View.GONE);
    }
}
