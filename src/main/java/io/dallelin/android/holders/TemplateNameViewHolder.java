/*
 * Binds a template row that either opens the template for editing or, in selection mode, toggles a
 * checkbox. The overflow button opens a popup with edit, compose and delete actions; delete asks
 * the templates manager to remove the template. A select-template notification switches rows
 * between showing the checkbox and showing the overflow button, and getItemDetails exposes the
 * adapter position and the template uuid as the key for the selection library. setUpWithTemplate
 * has to run before the menu or item details are used, since both read template.
 */
package io.dallelin.android.holders;

import static core.managers.CanaryCorePanesManager.kPanes;
import static managers.CanaryCoreNotificationService.NotificationSyncableModified;
import static managers.CanaryCoreNotificationService.kNotificationSelectTemplate;

import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.widget.RecyclerView;

import async.Executor;

import core.managers.CanaryCoreContextManager;
import core.shared.CCUtilityManagerAndroid;

import io.dallelin.android.R;
import io.dallelin.android.databinding.ViewHolderTemplateNameBinding;

import java.lang.ref.WeakReference;
import java.util.Observer;

import managers.CanaryCoreNotificationService;
import managers.CanaryCoreTemplatesManager;

import objects.CCTemplate;

public class TemplateNameViewHolder extends RecyclerView.ViewHolder {
    /**
     * Bound template; null until setUpWithTemplate runs.
     */
    public CCTemplate  template;

    public ViewHolderTemplateNameBinding outlets;

    private Observer selectObs;

    public TemplateNameViewHolder(@NonNull View itemView) {
        super(itemView);

        outlets = ViewHolderTemplateNameBinding.bind(itemView);

        outlets.openButton.setImageDrawable(
            CCUtilityManagerAndroid.getTintedImage(R.drawable.ic_more_vert_white_24dp, R.color.textColor)
        );

        outlets.openButton.setOnClickListener(this::showPopupMenu);
    }

    private void showPopupMenu(View view) {
        PopupMenu popupMenu = new PopupMenu(view.getContext(), view);
        popupMenu.getMenuInflater().inflate(R.menu.template_action_menu, popupMenu.getMenu());

        popupMenu.setOnMenuItemClickListener(item -> {
            int  id = item.getItemId();
            // Each handled action returns true to mark the click consumed; unknown ids return
            // false.
            if (id == R.id.action_edit) {
                kPanes().openEditTemplateFragment(this.template.uuid);

                return true;

            } else if (id == R.id.action_compose) {
                Toast.makeText(CanaryCoreContextManager.kApplicationContext(), "Compose clicked", Toast.LENGTH_SHORT).show();

                return true;

            } else if (id == R.id.action_delete) {
                // NotificationSyncableModified is posted once the delete has finished.
                CanaryCoreTemplatesManager.kTemplates().deleteTemplate(template, true, result -> {
                    CanaryCoreNotificationService.kNotifications().postNotification(NotificationSyncableModified, false);
                });

                return true;
            }
            return false;
        });

        popupMenu.show();
    }

    public ItemDetailsLookup.ItemDetails<String> getItemDetails() {
        return new ItemDetailsLookup.ItemDetails<String>() {
            @Override
            public int getPosition() {
                // Read on each call, so it reflects moves that happened after binding.
                return getAdapterPosition();
            }

            @Override
            public String getSelectionKey() {
                // The uuid is the selection key, so a selection follows its template through
                // reordering as long as uuids are unique.
                return template.uuid;
            }
        };
    }

    public void setUpWithTemplate(CCTemplate template, boolean selected, boolean selectable) {
        this.template = template;

        outlets.title.setText(template.templateTitle);

        // The mode is read from the checkbox's visibility at tap time, so it follows later select
        // notifications: a visible checkbox is flipped, otherwise the editor opens.
        outlets.root.setOnClickListener(v -> {
            if (outlets.checkbox.getVisibility() == View.VISIBLE) {
                outlets.checkbox.setChecked(!outlets.checkbox.isChecked());

            } else {
                kPanes().openEditTemplateFragment(template.uuid);
            }
        });

        // selectable picks the initial mode and selected sets the checkbox.
        validate(selected, selectable);
    }

    public void setupNotifications() {
        if (selectObs == null) {
            // Weak reference so the notification service's hold on the observer does not keep the
            // holder alive.
            WeakReference<TemplateNameViewHolder> weakRef = new WeakReference<>(this);

            selectObs = (obj, arg) -> {
                TemplateNameViewHolder holder = weakRef.get();

                // true shows the checkbox and makes the overflow button INVISIBLE, keeping its
                // space so the title does not shift; false reverses it. Views are touched only on
                // the main thread, hence the post.
                if (holder != null && arg instanceof Boolean) {
                    boolean sel = ((boolean) arg);

                    Executor.executeOnMainThread(() -> {
                        holder.outlets.checkbox.setVisibility(sel ? View.VISIBLE : View.GONE);
                        holder.outlets.openButton.setVisibility(sel ? View.INVISIBLE : View.VISIBLE);
                    });
                }
            };

            CanaryCoreNotificationService.kNotifications().addObserver(kNotificationSelectTemplate, selectObs);
        }
    }

    public void unsetupNotifications() {
        if (selectObs != null) {
            CanaryCoreNotificationService.kNotifications().removeObserver(kNotificationSelectTemplate, selectObs);

            // Cleared so setupNotifications can register again.
            selectObs = null;
        }
    }

    /**
     * Uses INVISIBLE for the hidden button and GONE for the hidden checkbox, as the notification
     * handler does; the checked state is set in both modes, so a hidden checkbox still holds
     * selected.
     */
    public void validate(boolean selected, boolean selectable) {
        if (selectable) {
            outlets.openButton.setVisibility(View.INVISIBLE);
            outlets.checkbox.setVisibility(View.VISIBLE);

        } else {
            outlets.openButton.setVisibility(View.VISIBLE);
            outlets.checkbox.setVisibility(View.GONE);
        }

        outlets.checkbox.setChecked(selected);
    }
}
