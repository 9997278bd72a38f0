/*
 * Shows the details of a PGP key ring as a mixed list in a RecyclerView: primary key facts,
 * mailbox and domain bindings, user IDs and subkey facts. initiateList builds the rows from the
 * key ring and the PGP manager, and an AsyncListDiffer holds them. getItemViewType maps each row's
 * class to a view type, and onCreateViewHolder and onBindViewHolder turn that type into a bound
 * holder. Text-field rows call addEmail, addDomain or addUser when the IME Done action or Enter
 * fires. Each of these stores its change through the PGP manager and then calls refresh on the
 * main thread, which rebuilds the whole list. Both the editing rows and the add actions are gated
 * by keyExists, which every rebuild recomputes.
 */
package io.dallelin.android.adapters;

import static async.Executor.executeOnMainThread;
import static async.ParallelExecutor.kAsync;
import static shared.CCLocalizationManager.STR;

import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import classes.CCSection;

import core.managers.CanaryCoreContextManager;

import io.dallelin.android.R;
import io.dallelin.android.holders.DescriptionViewHolder;
import io.dallelin.android.holders.PGPKeyInfoViewHolder;
import io.dallelin.android.holders.SectionViewHolder;
import io.dallelin.android.holders.TextFieldViewHolder;
import io.dallelin.android.holders.TextViewHolder;
import io.dallelin.android.objects.CCDescription;
import io.dallelin.android.objects.CCDomainString;
import io.dallelin.android.objects.CCMailboxString;
import io.dallelin.android.objects.CCPGPKeyInfo;
import io.dallelin.android.objects.CCTextField;
import io.dallelin.android.objects.CCUserString;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import managers.pgp.BouncyCastlePGP;
import managers.pgp.CanaryCorePGPManager;
import managers.pgp.objects.CCPGPKeyRing;

import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSecretKey;

public class PGPKeyInfoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {

    /**
     * Row identity and content both rest on the row classes' equals, because refresh creates fresh
     * row objects each time. Sections are the one exception: their content counts as unchanged
     * when the titles are equal.
     */
    public static final DiffUtil.ItemCallback<Object> DIFF_CALLBACK = new DiffUtil.ItemCallback<Object>() {
        @Override
        public boolean areItemsTheSame(@NonNull Object oldEntity, @NonNull Object newEntity) {
            return oldEntity.equals(newEntity);
        }

        @Override
        public boolean areContentsTheSame(@NonNull Object oldEntity, @NonNull Object newEntity) {
            // The type checks run in order, and the branches only apply when both rows share a
            // class. A mixed pair, or any other class, falls through to plain equals.
            if (oldEntity instanceof CCSection && newEntity instanceof CCSection) {
                CCSection oldSection = (CCSection) oldEntity;
                CCSection newSection = (CCSection) newEntity;
                 return oldSection.title.equals(newSection.title);
            } else if (oldEntity instanceof CCPGPKeyInfo && newEntity instanceof CCPGPKeyInfo) {
                CCPGPKeyInfo oldKeyInfo = (CCPGPKeyInfo) oldEntity;
                CCPGPKeyInfo newKeyInfo = (CCPGPKeyInfo) newEntity;
                return oldKeyInfo.equals(newKeyInfo);

            } else if (oldEntity instanceof CCTextField && newEntity instanceof CCTextField) {
                CCTextField oldTextField = (CCTextField) oldEntity;
                CCTextField newTextField = (CCTextField) newEntity;
                return oldTextField.equals(newTextField);

            } else {
                return oldEntity.equals(newEntity);
            }
        }
    };




    /**
     * These values serve as RecyclerView view types. The mailbox, domain and user values are also
     * passed to TextViewHolder as its type tag, so onBindViewHolder knows which field to read from
     * the row.
     */
    public static final int kPGPViewTypeInfo = 0;
    public static final int kPGPViewTypeTextField = 1;
    public static final int kPGPViewTypeText = 2;
    public static final int kPGPViewTypeSection = 3;
    public static final int kPGPViewTypeDescription = 4;
    public static final int kPGPMailboxObject = 5;
    public static final int kPGPDomainObject = 6;
    public static final int kPGPUserObject = 7;




    /**
     * Holds the list the adapter shows, and every read goes through getCurrentList. submitList
     * diffs on a background thread, so the current list changes only once that diff has been
     * applied.
     */
    private final AsyncListDiffer mDiffer = new AsyncListDiffer<Object>(this, DIFF_CALLBACK);



    CCPGPKeyRing keyRing;
    /**
     * Set by initiateList from whether the manager holds a key for this key ring's ID. While
     * false, the email and domain sections and the add-user field are left out, and the add
     * methods do nothing.
     */
    boolean keyExists;




    /**
     * keyRing must be assigned before the first submitList, because initiateList reads it.
     */
    public PGPKeyInfoAdapter(CCPGPKeyRing addKeyRing) {
        keyRing = addKeyRing;
        mDiffer.submitList(initiateList());
    }



    /**
     * Trims the input and checks it with validateEmail. An invalid address only shows a warning. A
     * valid one is saved only when keyExists is true and the address is not yet set for this key
     * ID. If the address is already bound, nothing happens and the typed text stays in the field.
     * The save callback ignores its success flag; it clears the warning and the field, then
     * rebuilds the list.
     */
    public void addEmail(String newEmail, TextFieldViewHolder holder) {
        int currentPosition = holder.getAdapterPosition();
        newEmail = newEmail.trim();



        boolean isValidEmail = validateEmail(newEmail);

        if (isValidEmail) {

            ArrayList currentList = new ArrayList<>(mDiffer.getCurrentList());


            if (keyExists) {
                holder.outlets.warningText.setText("");
                if (!CanaryCorePGPManager.kPGP().isMailboxSetForKeyID(newEmail, keyRing.getKeyId())) {
                    CanaryCorePGPManager.kPGP().saveMailBox(newEmail, keyRing.getKeyId(), (success) -> {
                        // The manager's callback may arrive off the main thread, so view updates
                        // and refresh are posted to the main thread.
                        executeOnMainThread(() -> {
                            holder.outlets.warningText.setText("");
                            holder.outlets.textField.getText().clear();
                            refresh();
                        });
                    });

                }

            }


        } else {
            holder.outlets.warningText.setText(STR(R.string.Invalid_Email));
        }
    }


    /**
     * Passes the text as typed, with no trimming and no validation, to the manager's addUserId.
     * That call runs on the async executor, so the caller's UI thread is not blocked. When it
     * completes, the field is cleared and the list is rebuilt on the main thread. Nothing happens
     * while keyExists is false.
     */
    public void addUser(String newUser, TextFieldViewHolder holder) {
        int currentPosition = holder.getAdapterPosition();
        ArrayList currentList = new ArrayList<>(mDiffer.getCurrentList());


        if (keyExists) {
            kAsync().executeAsync(() -> {
                CanaryCorePGPManager.kPGP().addUserId(newUser, keyRing, () -> {
                    executeOnMainThread(() -> {
                        holder.outlets.textField.getText().clear();
                        refresh();

                    });
                });
            });

        }


    }


    /**
     * The domain text is neither trimmed nor validated. It is saved only when keyExists is true
     * and the domain is not already set for this key ID. After saving, the field is cleared and
     * the list is rebuilt on the main thread.
     */
    public void addDomain(String domain, TextFieldViewHolder holder) {

        int currentPosition = holder.getAdapterPosition();
        ArrayList currentList = new ArrayList<>(mDiffer.getCurrentList());

        if (keyExists) {
            if (!CanaryCorePGPManager.kPGP().isDomainSetForKeyID(domain, keyRing.getKeyId())) {
                CanaryCorePGPManager.kPGP().saveDomain(domain, keyRing.getKeyId(), true, (success) -> {
                    executeOnMainThread(() -> {
                        holder.outlets.textField.getText().clear();
                        refresh();
                    });
                });
            }
        }


    }




    /**
     * Returns an empty string for null. Otherwise it returns a two-digit day, two-digit month and
     * four-digit year separated by slashes, formatted in the default locale and time zone. A new
     * formatter is built on each call.
     */
    public String dateToDateString(Date date) {
        String dateString = "";
        if (date != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            dateString = sdf.format(date);
        }

        return dateString;
    }


    @Override
    public int getItemCount() {
        return mDiffer.getCurrentList().size();
    }



    @Override
    public int getItemViewType(int position) {
        super.getItemViewType(position);

        // The class checks run in order. Any row that matches none of them, including
        // CCUserString, gets the user view type.
        Object object = mDiffer.getCurrentList().get(position);
        if (object instanceof CCPGPKeyInfo) {
            return kPGPViewTypeInfo;
        } else if (object instanceof CCTextField) {
            return kPGPViewTypeTextField;
        } else if (object instanceof String) {
            return kPGPViewTypeText;
        } else if (object instanceof CCSection) {
            return kPGPViewTypeSection;
        } else if (object instanceof CCDescription) {
            return kPGPViewTypeDescription;
        } else if (object instanceof CCMailboxString) {
            return kPGPMailboxObject;
        } else if (object instanceof CCDomainString) {
            return kPGPDomainObject;
        } else {
            return kPGPUserObject;
        }
    }





    /**
     * Also refreshes keyExists as a side effect, before any row is built. The row order is: the
     * primary-key section with user, hex key ID, creation date, expiry and algorithm; then, when
     * the key exists, an email section and a domain section, each with an add field followed by
     * the stored values; then the users section, with an add field only when the key exists; and
     * finally the subkey section.
     */
    public ArrayList initiateList(){
        keyExists = CanaryCorePGPManager.kPGP().hasKeyForKeyID(keyRing.getKeyId());
        ArrayList keyList = new ArrayList();


        keyList.add(new CCSection(STR(R.string.Primary_Key)));
        keyList.add(new CCPGPKeyInfo(keyRing.userID(), STR(R.string.User)));
        // Long.toHexString prints no leading zeros and uses two's complement for negative IDs. For
        // example, 255 gives "ff", while a negative ID always gives 16 hex digits.
        keyList.add(new CCPGPKeyInfo(Long.toHexString(keyRing.getKeyId()), STR(R.string.Fingerprint)));
        keyList.add(new CCPGPKeyInfo(dateToDateString(keyRing.creationDate()), STR(R.string.Created)));

        String exp = "";
        // A null expiration date is shown with the Perpetual label rather than as an empty string.
        Date expirationDate = keyRing.expirationDate();
        if (expirationDate != null) {
            exp = dateToDateString(expirationDate);
        } else {
            exp = STR(R.string.Perpetual);
        }

        keyList.add(new CCPGPKeyInfo(exp, STR(R.string.Expires)));
        keyList.add(new CCPGPKeyInfo(keyRing.algorithm(), STR(R.string.Algorithm)));

        if (keyExists) {
            keyList.add(new CCSection(R.string.Use_For_Emails));
            // The second argument is the name that onBindViewHolder compares to route Enter to
            // addEmail. The "domain" and "user" fields below work the same way.
            keyList.add(new CCTextField(STR(R.string.Add_Email_Address), "e-mail"));
            ArrayList mailboxes = new ArrayList<>(CanaryCorePGPManager.kPGP().mailboxesForKeyID(keyRing.getKeyId()));

            for(Object object : mailboxes){
                keyList.add(new CCMailboxString((String) object));
            }



            keyList.add(new CCSection(R.string.Use_For_Domains));
            keyList.add(new CCTextField(STR(R.string.Add_Domain), "domain"));
            ArrayList domains = new ArrayList<>(CanaryCorePGPManager.kPGP().domainsForKeyID(keyRing.getKeyId()));

            for (Object object : domains){
                keyList.add(new CCDomainString((String) object));
            }


        }

        keyList.add(new CCSection(STR(R.string.Users)));

        if (keyExists) {
            keyList.add(new CCTextField("Add User","user"));
        }


        for (String user : keyRing.userIDs()) {
            keyList.add(new CCUserString(user));
        }







        keyList.add(new CCSection(STR(R.string.Sub_Keys)));

        // Each subkey adds four rows: key ID, bit strength, creation date and expiry. Secret
        // subkeys read these values from their public key.
        for ( Object subKey : keyRing.subKeys()) {
            if (subKey instanceof PGPSecretKey) {
                PGPSecretKey secretSubKey = (PGPSecretKey) subKey;
                keyList.add(new CCPGPKeyInfo(BouncyCastlePGP.formatFingerPrint(secretSubKey.getKeyID()),  STR(R.string.Fingerprint)));
                keyList.add(new CCPGPKeyInfo("" + secretSubKey.getPublicKey().getBitStrength(),  STR(R.string.Length)));
                keyList.add(new CCPGPKeyInfo(dateToDateString(secretSubKey.getPublicKey().getCreationTime()),  STR(R.string.Created)));
                // In OpenPGP a valid-seconds value of 0 means the key does not expire. Otherwise
                // expiry is creation time plus that many seconds. For example, 86400 valid seconds
                // puts the expiry exactly one day after creation. The multiplication uses 1000L so
                // that it is done in long arithmetic.
                if (secretSubKey.getPublicKey().getValidSeconds() > 0) {
                    long validSeconds = secretSubKey.getPublicKey().getValidSeconds();
                    Date creationDate = secretSubKey.getPublicKey().getCreationTime();
                    long millis = creationDate.getTime();
                    long finalmillis = millis + validSeconds * 1000L;
                    Date subKeyExpirationDate = new Date(finalmillis);
                    keyList.add(new CCPGPKeyInfo(dateToDateString(subKeyExpirationDate), STR(R.string.Expires)));
                } else {
                    keyList.add(new CCPGPKeyInfo(STR(R.string.Perpetual), STR(R.string.Expires)));

                }

            } else {
                // Any subkey that is not a PGPSecretKey is cast to PGPPublicKey.
                PGPPublicKey publicSubKey = (PGPPublicKey) subKey;
                keyList.add(new CCPGPKeyInfo(BouncyCastlePGP.formatFingerPrint(publicSubKey.getKeyID()), STR(R.string.Fingerprint)));
                keyList.add(new CCPGPKeyInfo("" + publicSubKey.getBitStrength(), STR(R.string.Length)));
                keyList.add(new CCPGPKeyInfo(dateToDateString(publicSubKey.getCreationTime()), STR(R.string.Created)));
                if (publicSubKey.getValidSeconds() > 0) {
                    long validSeconds = publicSubKey.getValidSeconds();
                    Date creationDate = publicSubKey.getCreationTime();
                    long millis = creationDate.getTime();
                    long finalmillis = millis + validSeconds * 1000L;
                    Date subKeyExpirationDate = new Date(finalmillis);
                    keyList.add(new CCPGPKeyInfo(dateToDateString(subKeyExpirationDate), STR(R.string.Expires)));
                } else {
                    keyList.add(new CCPGPKeyInfo(STR(R.string.Perpetual), STR(R.string.Expires)));
                }
            }



        }

        return keyList;
    }





    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof PGPKeyInfoViewHolder) {
            ((PGPKeyInfoViewHolder) holder).updateWithKeyInfo((CCPGPKeyInfo) mDiffer.getCurrentList().get(position));
        } else if (holder instanceof TextFieldViewHolder) {
            TextFieldViewHolder textFieldHolder = (TextFieldViewHolder) holder;
            textFieldHolder.updateWithHint((CCTextField) mDiffer.getCurrentList().get(position));
            // Holders are recycled, so each bind replaces the listener and ties it to the holder
            // being bound. Returning false leaves the editor action unconsumed, so the IME's
            // default handling still runs.
            textFieldHolder.outlets.textField.setOnEditorActionListener((v, actionId, event) -> {
                // A hardware Enter key event and the soft keyboard's Done action both trigger the
                // add.
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {

                    String newText = textFieldHolder.outlets.textField.getText().toString();
                    // The three names checked here are the ones initiateList gives its CCTextField
                    // rows. A field with any other name ignores the action.
                    if (textFieldHolder.name.equals("e-mail")) {
                        addEmail(newText, textFieldHolder);
                    } else if (textFieldHolder.name.equals("domain")) {
                        addDomain(newText, textFieldHolder);
                    } else if (textFieldHolder.name.equals("user")) {
                        addUser(newText, textFieldHolder);
                    }

                }
                return false;
            });
        } else if (holder instanceof TextViewHolder) {

            TextViewHolder textViewHolder = (TextViewHolder) holder;
            // A type of 0 is handled as a plain String row. The other tags pick the matching field
            // from the mailbox, domain or user wrapper.
            if (textViewHolder.type == 0) {
               textViewHolder.updateWithString((String) mDiffer.getCurrentList().get(position));
            } else if (textViewHolder.type == kPGPMailboxObject) {
                textViewHolder.updateWithString(((CCMailboxString) mDiffer.getCurrentList().get(position)).mailbox);
            } else if (textViewHolder.type == kPGPDomainObject) {
                textViewHolder.updateWithString(((CCDomainString) mDiffer.getCurrentList().get(position)).domain);
            } else if (textViewHolder.type == kPGPUserObject) {
                textViewHolder.updateWithString(((CCUserString) mDiffer.getCurrentList().get(position)).user);
            }

            // The background is reset on every bind, so a recycled text view always shows as
            // transparent.
            textViewHolder.outlets.getRoot().setBackgroundColor(CanaryCoreContextManager.kApplicationContext().getColor(R.color.transparent));


        } else if (holder instanceof SectionViewHolder) {
            ((SectionViewHolder) holder).updateWithSection((CCSection) mDiffer.getCurrentList().get(position));
        } else if (holder instanceof DescriptionViewHolder) {
            ((DescriptionViewHolder) holder).updateWithDescription((CCDescription) mDiffer.getCurrentList().get(position));
        }



    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Four view types share the plain text layout. Only the type passed to TextViewHolder
        // tells their rows apart, and the text type uses the single-argument constructor.
        if (viewType == kPGPViewTypeInfo) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_pgp_key_info, parent, false);
            PGPKeyInfoViewHolder holder = new PGPKeyInfoViewHolder(view);
            return holder;

        } else if (viewType == kPGPViewTypeTextField) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_text_field, parent, false);
            TextFieldViewHolder holder = new TextFieldViewHolder(view);
            return holder;

        } else if (viewType == kPGPViewTypeText) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_text, parent, false);
            TextViewHolder holder = new TextViewHolder(view);
            return holder;

        } else if (viewType == kPGPViewTypeSection) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_section, parent, false);
            SectionViewHolder holder = new SectionViewHolder(view);
            return holder;


        } else if (viewType == kPGPViewTypeDescription) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_description, parent, false);
            DescriptionViewHolder holder = new DescriptionViewHolder(view);
            return holder;
        } else if (viewType == kPGPMailboxObject) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_text, parent, false);
            TextViewHolder holder = new TextViewHolder(view, kPGPMailboxObject);
            return holder;
        } else if (viewType == kPGPDomainObject) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_text, parent, false);
            TextViewHolder holder = new TextViewHolder(view, kPGPDomainObject);
            return holder;
        } else  {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_text, parent, false);
            TextViewHolder holder = new TextViewHolder(view, kPGPUserObject);
            return holder;
        }

    }

    /**
     * Rebuilds every row from the key ring and manager state. notifyDataSetChanged then rebinds
     * all visible rows in addition to the differ's own diff-based updates.
     */
    public void refresh() {
        mDiffer.submitList(initiateList());
        keyExists = CanaryCorePGPManager.kPGP().hasKeyForKeyID(keyRing.getKeyId());
        notifyDataSetChanged();
    }

    public boolean validateEmail(String email) {
        Pattern pattern = Pattern.compile("^(.+)@(.+)$");

        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }


}
