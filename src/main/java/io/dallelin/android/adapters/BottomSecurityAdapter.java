/*
 * Backs the security options bottom sheet with a list of rows shown either for a message being
 * composed or for a message in a thread. BottomSecurityAdapter picks which of the two it serves
 * through the constructor used. refresh first lets the compose fragment update itself, then
 * initAllOptions builds a fresh list of section headers, switches, footers, errors and menu
 * options and hands it to an AsyncListDiffer. getItemViewType maps each item's class to a row
 * type, onCreateViewHolder inflates the matching holder, and onBindViewHolder casts the item back
 * for that holder. Because initAllOptions is private and only refresh calls it, the sheet stays
 * empty until refresh has run once.
 */
package io.dallelin.android.adapters;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import classes.CCSection;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.fragments.ComposeFragment;
import io.dallelin.android.fragments.blocks.CCEncryptionSwitchedBlock;
import io.dallelin.android.fragments.blocks.CCSignSwitchedBlock;
import io.dallelin.android.holders.BottomSecurityErrorsViewHolder;
import io.dallelin.android.holders.BottomSecurityFooterViewHolder;
import io.dallelin.android.holders.BottomSecurityMoreOptionViewHolder;
import io.dallelin.android.holders.BottomSecuritySwitchViewHolder;
import io.dallelin.android.holders.BottomSecurityTitleViewHolder;
import io.dallelin.android.holders.SecurityBottomMenuOptionViewHolder;
import io.dallelin.android.holders.ThreadMessageViewHolder;
import io.dallelin.android.objects.CCFooter;
import io.dallelin.android.objects.CCPreferenceBottomMenuOption;
import io.dallelin.android.objects.CCPreferenceError;
import io.dallelin.android.objects.CCPreferenceMoreOption;
import io.dallelin.android.objects.CCPreferenceSwitchOption;

import java.util.ArrayList;

import managers.preferences.CCEncryptionManager;
import managers.preferences.CanaryCorePreferencesManager;
import managers.render.CCPGPRenderState;

import objects.CCNullSafety;

import shared.CCLocalizationManager;

public class BottomSecurityAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * These keys go to the switch options and to the footers built in initAllOptions, so a switch
     * and the footer that follows it share the same key.
     */
    public static String kCryptEncryptPref = "cryptEncrypt";
    public static String kEncryptPref = "encrypt";
    public static String kSignPref = "sign";

    /**
     * Values for the adapter's mode field viewType; they are separate from the per-row kType
     * constants further down, even though the numbers 0 and 1 appear in both sets.
     */
    public static final int typeComposeFragment = 0;
    public static final int typeThreadViewHolder = 1;
    int viewType;
    /**
     * Set only by the thread constructor, so they stay null when the adapter serves a compose
     * fragment.
     */
    CCPGPRenderState pgpRenderState;
    String mid;

    /**
     * Each constructor fills only its own group of fields, so in thread mode composeFragment and
     * both blocks are null, and in compose mode threadMessageViewHolder is null; this is why
     * initAllOptions, getErrors and refresh check composeFragment for null.
     */
    ThreadMessageViewHolder threadMessageViewHolder;
    public ComposeFragment composeFragment;
    CCEncryptionSwitchedBlock encryptionSwitchedBlock;
    CCSignSwitchedBlock signSwitchedBlock;

    public BottomSecurityAdapter(ComposeFragment composeFragment,
                                 CCEncryptionSwitchedBlock encryptionSwitchedBlock,
                                 CCSignSwitchedBlock signSwitchedBlock, int viewType){
        this.composeFragment = composeFragment;
        this.encryptionSwitchedBlock = encryptionSwitchedBlock;
        this.signSwitchedBlock = signSwitchedBlock;
        this.viewType = viewType;
    }

    /**
     * Reads pgpRenderState and header.mid straight from the holder, so the holder and its header
     * must not be null when this constructor runs.
     */
    public BottomSecurityAdapter(int viewType, ThreadMessageViewHolder threadMessageViewHolder) {
        this.viewType = viewType;
        this.pgpRenderState = threadMessageViewHolder.pgpRenderState;
        this.mid = threadMessageViewHolder.header.mid;
        this.threadMessageViewHolder = threadMessageViewHolder;
    }

    /**
     * Footers and errors are compared field by field, so a rebuilt list that creates new but equal
     * footer or error objects is not reported as a change. Every other item falls back to whatever
     * equals its class defines, and both methods apply the same rules, so an item judged the same
     * is never reported as having new content.
     */
    public static final DiffUtil.ItemCallback<Object> DIFF_CALLBACK = new DiffUtil.ItemCallback<Object>() {
        @Override
        public boolean areItemsTheSame(@NonNull Object oldItem, @NonNull Object newItem) {
            // Example: refresh builds a new CCFooter with the same name and footer text as the old
            // one; nullOrEquals is true for both fields, so DiffUtil keeps the row instead of
            // removing and re-adding it.
            if(oldItem instanceof CCFooter && newItem instanceof CCFooter){
                CCFooter object = (CCFooter)oldItem;
                CCFooter compWithObject = (CCFooter)newItem;

                return (CCNullSafety.nullOrEquals(object.name, compWithObject.name)) &&
                        (CCNullSafety.nullOrEquals(object.footer, compWithObject.footer));
            }

            if(oldItem instanceof CCPreferenceError && newItem instanceof CCPreferenceError){
                CCPreferenceError object = (CCPreferenceError) oldItem;
                CCPreferenceError compWithObject = (CCPreferenceError) newItem;

                return (CCNullSafety.nullOrEquals(object.title, compWithObject.title)) &&
                        (CCNullSafety.nullOrEquals(object.email, compWithObject.email));
            }

            return oldItem.equals(newItem);
        }

        // Silences the lint warning about calling equals on arbitrary objects inside a DiffUtil
        // callback.
        @SuppressLint("DiffUtilEquals")
        @Override
        public boolean areContentsTheSame(@NonNull Object oldItem, @NonNull Object newItem) {
            if(oldItem instanceof CCFooter && newItem instanceof CCFooter){
                CCFooter object = (CCFooter)oldItem;
                CCFooter compWithObject = (CCFooter)newItem;

                return (CCNullSafety.nullOrEquals(object.name, compWithObject.name)) &&
                        (CCNullSafety.nullOrEquals(object.footer, compWithObject.footer));
            }

            if(oldItem instanceof CCPreferenceError && newItem instanceof CCPreferenceError){
                CCPreferenceError object = (CCPreferenceError) oldItem;
                CCPreferenceError compWithObject = (CCPreferenceError) newItem;

                return (CCNullSafety.nullOrEquals(object.title, compWithObject.title)) &&
                        (CCNullSafety.nullOrEquals(object.email, compWithObject.email));
            }

            return oldItem.equals(newItem);
        }
    };

    /**
     * The differ computes the difference between lists off the main thread and then notifies this
     * adapter; its current list is the only source that getItemCount, getItemViewType and
     * onBindViewHolder read.
     */
    private final AsyncListDiffer<Object> mDiffer = new AsyncListDiffer<>(this, DIFF_CALLBACK);

    /**
     * Builds the rows in display order. Example: in compose mode with PGP and links both usable,
     * encryptionMode 1, pgpState set and no missing mailboxes, the list is the Encryption_Mode
     * section, the Secure_Via option, the PGP section, the Encrypt switch and its footer, then the
     * Sign switch and its footer, seven rows in all.
     */
    private void initAllOptions(){
        ArrayList<Object> arrayList = new ArrayList<>();
        if(this.viewType == typeComposeFragment){
            // The Secure_Via picker is only added when both PGP and links can be used.
            if(CCEncryptionManager.kEncrypt().canUsePGP() && CCEncryptionManager.kEncrypt().canUseLinks()){
                arrayList.add(new CCSection(R.string.Encryption_Mode));
                arrayList.add(new CCPreferenceBottomMenuOption(R.string.Secure_Via, CanaryCorePreferencesManager.KEY_PREFS_CRYPT_LAST_USED));
            }
            // encryption mode 1: PGP
            if(this.composeFragment != null && this.composeFragment.encryptionMode == 1){
                arrayList.add(new CCSection(R.string.PGP));
                arrayList.add(new CCPreferenceSwitchOption(R.string.Encrypt, kEncryptPref));
                // The switches are added even without a pgpState, but their footers only appear
                // when one exists.
                if(this.composeFragment != null && this.composeFragment.pgpState != null){
                    arrayList.add(new CCFooter(this.composeFragment.pgpState.encryptFooter(), kEncryptPref));
                }
                arrayList.add(new CCPreferenceSwitchOption(R.string.Sign, kSignPref));
                if(this.composeFragment != null && this.composeFragment.pgpState != null){
                    arrayList.add(new CCFooter(this.composeFragment.pgpState.signatureFooter(), kSignPref));
                }
                ArrayList<CCPreferenceError> errors = this.getErrors();
                // The Errors section header is added only when there is at least one error, so no
                // header appears without rows under it.
                if(!errors.isEmpty()){
                    arrayList.add(new CCSection(R.string.Errors));
                    arrayList.addAll(errors);
                }

            // encryption mode 2: SecureSend
            } else if(this.composeFragment != null && this.composeFragment.encryptionMode == 2){
                // SecureSend mode always produces the same four rows: a section, the switch, the
                // Expires option and a footer whose text is a fixed string containing HTML markup.
                arrayList.add(new CCSection(R.string.Securesend));
                arrayList.add(new CCPreferenceSwitchOption(R.string.Securesend, kCryptEncryptPref));
                // The second argument is the localized Expires text itself, not a preference key.
                arrayList.add(new CCPreferenceBottomMenuOption(R.string.Expires, CCLocalizationManager.STR(R.string.Expires)));
                arrayList.add(new CCFooter("With SecureSend you can send secure emails & files to anyone, whether or not they use Larkpost. You can set an expiry or revoke access to the email at any time.<a href=\"https://help.larkpost.example/securesend-what-is-it-how-does-it-work/\">Learn more...</a>\n", kCryptEncryptPref));
            }
        } else if(this.viewType == typeThreadViewHolder){
            // Thread mode shows the same Expires option plus a Revoke row; CCPreferenceMoreOption
            // matches none of the checks in getItemViewType, so it becomes a kTypeMoreOption row.
            arrayList.add(new CCSection(R.string.Securesend));
            arrayList.add(new CCPreferenceBottomMenuOption(R.string.Expires, CCLocalizationManager.STR(R.string.Expires)));
            arrayList.add(new CCPreferenceMoreOption(R.string.Revoke, R.string.Revoke));
        }

        // submitList returns at once and the diff runs asynchronously, so getItemCount reports the
        // new size only after the differ applies it. An encryptionMode other than 1 or 2 leaves at
        // most the Encryption_Mode rows.
        mDiffer.submitList(arrayList);
    }



    /**
     * Builds one CCPreferenceError for each entry in pgpState.missingMailboxes. Each error is
     * created inside the withCurrentActivity callback, and the list is returned right after the
     * loop, so it holds only the entries the callback has added by then.
     */
    public ArrayList<CCPreferenceError> getErrors(){
        ArrayList<CCPreferenceError> array = new ArrayList<>();
        if(this.composeFragment != null && this.composeFragment.pgpState != null){
            if(this.composeFragment.pgpState.missingMailboxes != null){
                for(String mailbox : this.composeFragment.pgpState.missingMailboxes){
                    CanaryCorePanesManager.kPanes().withCurrentActivity(activity -> {
                        array.add(new CCPreferenceError(activity, mailbox));
                    });
                }
            }
        }
        return array;
    }

    @Override
    public int getItemCount() {
        return mDiffer.getCurrentList().size();
    }

    /**
     * Row types returned by getItemViewType and matched in onCreateViewHolder; the two methods
     * must keep the same values.
     */
    static int kTypeTitle = 0;
    static int kTypeMoreOption = 1;
    static int kTypeBottomMenuOption = 2;
    static int kTypeSwitch = 3;
    static int kTypeError = 4;
    static int kTypeFooter = 5;

    /**
     * The checks run in order and anything unmatched becomes kTypeMoreOption, e.g. the Revoke
     * option in thread mode.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public int getItemViewType(int position) {
        Object object = mDiffer.getCurrentList().get(position);

        if(object instanceof CCSection){
            return kTypeTitle;
        } else if(object instanceof CCPreferenceSwitchOption){
            return kTypeSwitch;
        } else if(object instanceof CCPreferenceError){
            return kTypeError;
        } else if(object instanceof CCFooter){
            return kTypeFooter;
        } else if(object instanceof CCPreferenceBottomMenuOption){
            return kTypeBottomMenuOption;
        } else {
            return kTypeMoreOption;
        }
    }


    /**
     * onCreateViewHolder chose the holder class from the row type of the same item, so each cast
     * here matches the item at position. The more-option holder takes no item and works only from
     * the thread holder it was built with.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof BottomSecurityTitleViewHolder) {
            ((BottomSecurityTitleViewHolder) holder).updatewithItem((CCSection)  mDiffer.getCurrentList().get(position), position);
        }else if (holder instanceof BottomSecuritySwitchViewHolder) {
            ((BottomSecuritySwitchViewHolder) holder).updatewithItem((CCPreferenceSwitchOption) mDiffer.getCurrentList().get(position));
        }else if (holder instanceof BottomSecurityErrorsViewHolder) {
            ((BottomSecurityErrorsViewHolder) holder).updatewithItem((CCPreferenceError) mDiffer.getCurrentList().get(position));
        } else if (holder instanceof BottomSecurityFooterViewHolder) {
            ((BottomSecurityFooterViewHolder) holder).updatewithItem((CCFooter) mDiffer.getCurrentList().get(position));
        } else if (holder instanceof SecurityBottomMenuOptionViewHolder) {
            ((SecurityBottomMenuOptionViewHolder) holder).updatewithItem((CCPreferenceBottomMenuOption) mDiffer.getCurrentList().get(position));
        }else {
            ((BottomSecurityMoreOptionViewHolder) holder).updatewithItem();
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if(viewType == kTypeTitle) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_bottom_security_title, parent, false);
            return new BottomSecurityTitleViewHolder(view);
        } else if(viewType == kTypeSwitch){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_bottom_security_switch, parent, false);
            // Here viewType is the method parameter, the row type, not the adapter's mode field.
            BottomSecuritySwitchViewHolder bottomSecuritySwitchViewHolder =  new BottomSecuritySwitchViewHolder(view, composeFragment, encryptionSwitchedBlock, signSwitchedBlock, viewType);
            bottomSecuritySwitchViewHolder.setRunnableRefresh(() -> refresh());
            return  bottomSecuritySwitchViewHolder;
        } else if(viewType == kTypeError){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_bottom_security_errors, parent, false);
            BottomSecurityErrorsViewHolder bottomSecurityErrorsViewHolder =  new BottomSecurityErrorsViewHolder(view, composeFragment);
            bottomSecurityErrorsViewHolder.setRunnableRefresh(() -> refresh());
            return bottomSecurityErrorsViewHolder;
        } else if(viewType == kTypeFooter){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_bottom_security_footer, parent, false);
            return new BottomSecurityFooterViewHolder(view, composeFragment);
        } else if(viewType == kTypeBottomMenuOption){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_bottom_security_bottom_menu_option, parent, false);

            // this.viewType is the adapter mode, while the bare viewType parameter in this method
            // is the row type; the menu option holder is tied to the thread holder or the compose
            // fragment depending on the mode.
            if(this.viewType == typeThreadViewHolder) {
                SecurityBottomMenuOptionViewHolder bottomSecuritySwitchViewHolder = new SecurityBottomMenuOptionViewHolder(view, threadMessageViewHolder, this.viewType);
                bottomSecuritySwitchViewHolder.setRunnableRefresh(() -> refresh());
                return bottomSecuritySwitchViewHolder;
            } else if(this.viewType == typeComposeFragment){
                SecurityBottomMenuOptionViewHolder bottomSecuritySwitchViewHolder = new SecurityBottomMenuOptionViewHolder(view, composeFragment, this.viewType);
                bottomSecuritySwitchViewHolder.setRunnableRefresh(() -> refresh());
                return bottomSecuritySwitchViewHolder;
            }
            return null;
        } else {
            // Reached for kTypeMoreOption rows, which initAllOptions adds only in thread mode,
            // where threadMessageViewHolder is set.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_bottom_security_more_option, parent, false);
            BottomSecurityMoreOptionViewHolder bottomSecurityMoreOptionViewHolder =  new BottomSecurityMoreOptionViewHolder(view, threadMessageViewHolder);
            bottomSecurityMoreOptionViewHolder.setRunnableRefresh(() -> refresh());
            return bottomSecurityMoreOptionViewHolder;
        }
    }

    /**
     * In compose mode the fragment updates its toolbar and validates the PGP public key before the
     * rows are rebuilt, because initAllOptions then reads the fragment's encryptionMode and
     * pgpState.
     */
    public void refresh(){
        if(this.composeFragment!= null) {
            this.composeFragment.updateToolbarItems();
            this.composeFragment.validatePGPPublicKey();
        }

        this.initAllOptions();
    }
}
