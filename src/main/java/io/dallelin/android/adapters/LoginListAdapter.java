/*
 * Drives the account sign-in form, a list of CCLoginListField entries shown as labels, text
 * inputs, spinners, switches, a sign-in button or a warning row. A LoginListViewModel created in
 * the constructor holds the field values and is given this adapter. This adapter maps each field
 * type to a layout and styles text inputs by the advanced toggle. Pressing the button checks the
 * email address, then looks up server settings for a generic account, starts a provider-specific
 * login, or validates directly. enableSignInButton restores the button when a lookup fails.
 */
package io.dallelin.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import async.Executor;

import core.managers.CanaryCorePanesManager;
import core.objects.CCLoginListField;

import io.dallelin.android.R;
import io.dallelin.android.fragments.LoginListFragment;
import io.dallelin.android.holders.LoginListBaseViewHolder;
import io.dallelin.android.holders.LoginListFieldButton;
import io.dallelin.android.holders.LoginListFieldEditText;
import io.dallelin.android.holders.LoginListFieldICloudWarning;
import io.dallelin.android.holders.LoginListFieldLabel;
import io.dallelin.android.holders.LoginListFieldSpinner;
import io.dallelin.android.holders.LoginListFieldSwitch;
import io.dallelin.android.models.LoginListViewModel;

import java.util.List;

import managers.CanaryCoreAccountsManager;

import objects.enumerations.LoginType;

import shared.CCAnalyticsManager;

public class LoginListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public Activity activity;
    /**
     * Copied from the advanced toggle when sign-in is pressed, and set to true when the server
     * lookup finds nothing.
     */
    public boolean isAdvanced;
    public String titleLabel;
    LoginListViewModel model;

    /**
     * The view model receives this adapter and the fragment; ensureDefaultsForProvider runs once,
     * right after it is built.
     */
    public LoginListAdapter(Activity activity, LoginType type, LoginListFragment fragment) {
        this.activity = activity;
        this.model = new LoginListViewModel(this, type, fragment);
        this.model.ensureDefaultsForProvider();
    }

    /**
     * Scales dp by densityDpi over the 160 dpi baseline, then truncates: 12 dp at 480 dpi gives 12
     * × 3 = 36 px, and 15 dp at 240 dpi gives 22.5, cut to 22 px.
     */
    private static int convertDpToPixel(int dp, Context context) {
        return (int) (dp * (context.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
    }

    public static final DiffUtil.ItemCallback<CCLoginListField> DIFF_CALLBACK = new DiffUtil.ItemCallback<CCLoginListField>() {
        @Override
        public boolean areContentsTheSame(@NonNull CCLoginListField oldItem, @NonNull CCLoginListField newItem) {
            return oldItem.equals(newItem);
        }

        @Override
        public boolean areItemsTheSame(@NonNull CCLoginListField oldItem, @NonNull CCLoginListField newItem) {
            return oldItem.equals(newItem);
        }
    };

    private final AsyncListDiffer<CCLoginListField> mDiffer = new AsyncListDiffer<>(this, DIFF_CALLBACK);

    /**
     * Runs on each tap of the sign-in button; the login acts on the view model of the tapped
     * holder's field.
     */
    private void didPressSigninButton(LoginListFieldButton holder) {
        String emailAddress = model.kField(LoginListViewModel.kFieldEmailAddress).stringValue();
        // The address only needs an "@" and a "." somewhere: "me@host" is refused, "a.b@c" passes.
        if (emailAddress.length() > 0 && emailAddress.contains("@") && emailAddress.contains(".")) {
            // Stops before any login work when the address already belongs to an existing account.
            if (CanaryCoreAccountsManager.kAccounts().isAccountPresent(emailAddress)) {
                CanaryCoreAccountsManager.kAccounts().showPopupForAccountAlreadyExists(emailAddress);
                return;
            }
            isAdvanced = (boolean) model.kField(LoginListViewModel.kFieldToggleAdvanced).value;
            LoginListViewModel loginModel = holder.field.model;
            loginModel.updateLoginObject();
            // Generic accounts without advanced settings need server details first. The button is
            // disabled and its row reloaded before the asynchronous lookup, so it cannot be
            // pressed again while waiting.
            if (loginModel.type == LoginType.LOGIN_ANY && isAdvanced == false) {
                loginModel.kField(LoginListViewModel.kFieldSignIn).disabled = true;
                loginModel.reloadViewsForField(loginModel.kField(LoginListViewModel.kFieldSignIn));
                CanaryCoreAccountsManager.kAccounts().asyncServiceForEmail(loginModel.kLogin.username, (service) -> {
                    // The lookup result is usable only with at least one IMAP and one SMTP entry;
                    // the first of each is applied.
                    boolean value = ((service != null && service.imapServices.size() > 0 && service.smtpServices.size() > 0));
                    if (value) {
                        loginModel.updateForIMAP(service.imapServices.get(0), service.smtpServices.get(0));
                        loginModel.updateLoginObject();
                        loginModel.validate();
                    } else {
                        // With no settings found, the button is re-enabled and the form switches
                        // to advanced mode, set in both isAdvanced and the toggle field, so
                        // refresh() shows the manual server fields.
                        enableSignInButton();
                        loginModel.kField(LoginListViewModel.kFieldSignIn).value = 1;
                        isAdvanced = true;
                        loginModel.kField(LoginListViewModel.kFieldToggleAdvanced).value = isAdvanced;
                        loginModel.refresh();
                    }
                });
            } else if (holder.field.model.type == LoginType.LOGIN_OUTLOOK) {
                loginModel.kField(LoginListViewModel.kFieldSignIn).disabled = true;
                loginModel.reloadViewsForField(loginModel.kField(LoginListViewModel.kFieldSignIn));
                loginModel.loginForOutlook();
            } else if (loginModel.type == LoginType.LOGIN_OFFICE365) {
                loginModel.kField(LoginListViewModel.kFieldSignIn).disabled = true;
                loginModel.reloadViewsForField(loginModel.kField(LoginListViewModel.kFieldSignIn));
                loginModel.loginForOffice365();
            } else if (loginModel.type == LoginType.LOGIN_YAHOO) {
                loginModel.kField(LoginListViewModel.kFieldSignIn).disabled = true;
                loginModel.reloadViewsForField(loginModel.kField(LoginListViewModel.kFieldSignIn));
                loginModel.loginForYahoo();
            } else if (loginModel.type == LoginType.LOGIN_GMAIL) {
                loginModel.kField(LoginListViewModel.kFieldSignIn).disabled = true;
                loginModel.reloadViewsForField(loginModel.kField(LoginListViewModel.kFieldSignIn));
                loginModel.loginForGmail();
            } else if (loginModel.type == LoginType.LOGIN_EXCHANGE) {
                loginModel.loginForExchange();
            } else {
                loginModel.validate();
            }

            // Analytics receive the address once a sign-in path has started; a refused address is
            // never recorded.
            if(emailAddress.length() > 0)    {
                CCAnalyticsManager.kAnalytics().recordAddAccountEmail(emailAddress, "android");
            }
        } else {
            model.showInfoMessage("Please enter a valid email address");
        }
    }

    /**
     * Also called from the server-lookup callback, whose thread is not fixed here. The field
     * changes directly, and the full redraw is posted to the main thread.
     */
    public void enableSignInButton() {
        model.kField(LoginListViewModel.kFieldSignIn).disabled = false;
        model.reloadViewsForField(model.kField(LoginListViewModel.kFieldSignIn));
        Executor.executeOnMainThread(() -> {
            this.notifyDataSetChanged();
        });
    }

    @Override
    public int getItemCount() {
        return mDiffer.getCurrentList().size();
    }

    @Override
    public int getItemViewType(int position) {
        // Codes must match onCreateViewHolder: header 0, text 1, select 2, toggle 3, button 4.
        // Every other field type gets 5, the warning layout.
        switch (mDiffer.getCurrentList().get(position).type) {
            case FIELD_HEADER:
                return 0;
            case FIELD_TEXT:
                return 1;
            case FIELD_SELECT:
                return 2;
            case FIELD_TOGGLE:
                return 3;
            case FIELD_BUTTON:
                return 4;
            default:
                return 5;
        }
    }

    public String getTitleLabel() {
        return model.getTitleLabel();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Holders are recycled, so each text-input path below sets both background and padding
        // instead of relying on earlier values.
        CCLoginListField field = mDiffer.getCurrentList().get(position);
        if (holder instanceof LoginListBaseViewHolder) {
            LoginListBaseViewHolder loginListHolder = (LoginListBaseViewHolder) holder;
            loginListHolder.update(field);
            // In advanced mode, text inputs are framed as grouped boxes. Username fields open a
            // box with top corners and the Exchange endpoint closes one with bottom corners. Other
            // fields use a plain rectangle with no padding so they stack flush, and the email
            // address stands alone in a rounded frame.
            boolean advanced = (boolean) model.kField(LoginListViewModel.kFieldToggleAdvanced).value;
            if (advanced == true) {
                int padding12 = convertDpToPixel(12, CanaryCorePanesManager.kPanes().getCurrentActivity().getBaseContext());
                if (holder instanceof LoginListFieldEditText) {
                    LoginListFieldEditText holder1 = (LoginListFieldEditText) loginListHolder;
                    if (field.name.equals(LoginListViewModel.kFieldIMAPUsername) || field.name.equals(LoginListViewModel.kFieldSMTPUsername) || field.name.equals(LoginListViewModel.kFieldExchangeUsername)) {
                        holder1.outlets.textLayout.setBackground(CanaryCorePanesManager.kPanes().getCurrentActivity().getDrawable(R.drawable.top_corner_frame));
                        // Only the Exchange username gets space above it; the IMAP and SMTP
                        // usernames sit flush against the row before them.
                        if (field.name.equals(LoginListViewModel.kFieldExchangeUsername)) {
                            holder1.outlets.rootLayout.setPadding(0, padding12, 0, 0);
                        } else {
                            holder1.outlets.rootLayout.setPadding(0, 0, 0, 0);
                        }
                    } else if (field.name.equals(LoginListViewModel.kFieldExchangeEndpoint)) {
                        holder1.outlets.textLayout.setBackground(CanaryCorePanesManager.kPanes().getCurrentActivity().getDrawable(R.drawable.bottom_corner_frame));
                        holder1.outlets.rootLayout.setPadding(0, 0, 0, padding12);
                    } else if (field.name.equals(LoginListViewModel.kFieldEmailAddress)) {
                        holder1.outlets.rootLayout.setPadding(0, padding12, 0, padding12);
                        holder1.outlets.textLayout.setBackground(CanaryCorePanesManager.kPanes().getCurrentActivity().getDrawable(R.drawable.round_frame_text_view));
                    } else {
                        holder1.outlets.rootLayout.setPadding(0, 0, 0, 0);
                        holder1.outlets.textLayout.setBackground(CanaryCorePanesManager.kPanes().getCurrentActivity().getDrawable(R.drawable.rectangle_frame_text_view));
                    }
                }
            } else {
                // In the basic form, every text input gets the same rounded frame with 15 dp above
                // and below.
                if (holder instanceof LoginListFieldEditText) {
                    LoginListFieldEditText holder1 = (LoginListFieldEditText) loginListHolder;
                    holder1.outlets.textLayout.setBackground(CanaryCorePanesManager.kPanes().getCurrentActivity().getDrawable(R.drawable.round_frame_text_view));
                    int padding15 = convertDpToPixel(15, CanaryCorePanesManager.kPanes().getCurrentActivity().getBaseContext());
                    holder1.outlets.rootLayout.setPadding(0, padding15, 0, padding15);
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_account_label, parent, false);
            LoginListFieldLabel holder = new LoginListFieldLabel(view);
            return holder;
        } else if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_account_text_field, parent, false);
            LoginListFieldEditText holder = new LoginListFieldEditText(view);
            return holder;
        } else if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_account_spinner_field, parent, false);
            LoginListFieldSpinner holder = new LoginListFieldSpinner(view);
            return holder;
        } else if (viewType == 3) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_account_switch, parent, false);
            LoginListFieldSwitch holder = new LoginListFieldSwitch(view);
            return holder;
        } else if (viewType == 4) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_account_button, parent, false);
            LoginListFieldButton holder = new LoginListFieldButton(view);
            // The click handler is attached once, when the holder is created, so rebinding a
            // recycled button row adds no further handlers.
            holder.outlets.btnSignIn.setOnClickListener((view1) -> {
                didPressSigninButton(holder);
            });
            return holder;
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_account_icloud_warning, parent, false);
            LoginListFieldICloudWarning holder = new LoginListFieldICloudWarning(view);
            return holder;
        }
    }

    /**
     * The new list is diffed in the background; rows change once the differ applies the result.
     */
    public void submitList(List<CCLoginListField> list) {
        mDiffer.submitList(list);
    }
}
