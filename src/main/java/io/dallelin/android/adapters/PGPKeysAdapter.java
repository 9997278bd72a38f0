/*
 * Shows PGP key rings in a RecyclerView, grouped into a secret-key section and a public-key
 * section, and lets the user multi-select keys to export, revoke, upload, share or delete them.
 * refresh() builds the list from every key the PGP manager holds, or from searchedKeys while a
 * search term is set, and hands it to an AsyncListDiffer. getItemCount, getItemViewType,
 * onBindViewHolder and the selection helpers all read positions from that differ's current list.
 * Selection keys are key IDs written as decimal strings, and the tracker exists only after
 * onAttachedToRecyclerView, so every selection-based method needs the adapter attached first.
 * Export takes two steps: didPressExportItem stores the keys and opens a folder picker, and an
 * export notification that carries the chosen folder Uri then calls exportKeys.
 */
package io.dallelin.android.adapters;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.selection.ItemKeyProvider;
import androidx.recyclerview.selection.SelectionTracker;
import androidx.recyclerview.selection.StorageStrategy;
import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import async.DelayedExecutor;
import async.Executor;

import classes.CCSection;

import core.managers.CanaryCoreContextManager;
import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.holders.PGPPublicKeyViewHolder;
import io.dallelin.android.holders.PGPSecretKeyViewHolder;
import io.dallelin.android.holders.SectionViewHolder;
import io.dallelin.android.objects.blocks.MultiSelectionBlock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import managers.CanaryCoreEnterpriseManager;
import managers.CanaryCoreNotificationService;
import managers.pgp.CanaryCorePGPManager;
import managers.pgp.objects.CCPGPKeyRing;

import objects.CCComposeData;
import objects.CCEnterpriseKeyServer;
import objects.CCNullSafety;

import render.UniqueArray;

import shared.CCLocalizationManager;
import shared.CCLog;

public class PGPKeysAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * Set by setProgress and may stay null; showProgress and hideProgress check for null before
     * touching it.
     */
    SwipeRefreshLayout          swipeRefreshLayout;
    public MultiSelectionBlock  multiSelectionBlock;
    RecyclerView                mRecyclerView;
    /**
     * Its current list mixes CCSection headers and CCPGPKeyRing rows, and every position in this
     * adapter indexes into it.
     */
    private final AsyncListDiffer mDiffer                   = new AsyncListDiffer(this, DIFF_CALLBACK);

    /**
     * Lower-cased and trimmed by search(); null or empty means the adapter is not searching.
     */
    public String               searchTerm;
    /**
     * The term last sent to a fetch, so a refresh with an unchanged term does not start the same
     * search again.
     */
    private String              lastSearchTerm;
    /**
     * Merged from the PGP manager on each non-search refresh; removeAll followed by addAll keeps
     * each key only once.
     */
    ArrayList<CCPGPKeyRing>     allKeys;
    /**
     * Results for the current search term; cleared whenever a new term is queued.
     */
    UniqueArray<CCPGPKeyRing> searchedKeys;
    /**
     * View type ids; onCreateViewHolder falls back to the public-key layout for any other value.
     */
    public static int           SectionView             = 2;
    public static int           PublicKeyView           = 0;
    public static int           PrivateKeyView          = 1;
    /**
     * Null until onAttachedToRecyclerView builds it.
     */
    SelectionTracker<String>    tracker;
    /**
     * Keys waiting for the user to pick a folder; the export observer reads them once the folder
     * Uri arrives.
     */
    UniqueArray<CCPGPKeyRing> exportedKey;

    /**
     * Registers the export observer, which casts the notification payload to a Uri and writes the
     * pending keys there. It ignores the notification when no keys are pending or no Uri came with
     * it. The initial refresh does not touch the tracker, so it is safe to run before attachment.
     */
    public PGPKeysAdapter(MultiSelectionBlock multiSelectionBlock){
        super();
        this.multiSelectionBlock = multiSelectionBlock;
        this.allKeys        = new ArrayList<>();
        this.searchedKeys   = new UniqueArray<>();
        CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.kNotificationExportKeys, (observable, obj) -> {
            if (exportedKey==null || obj == null) {
                CCLog.w("PGPKeysAdapter", "exportedKey is null. Cannot export keys.");
                return;
            }
            Uri uri = (Uri)obj;
            exportKeys(exportedKey.iterable(), uri);
        });
        this.refresh();
    }

    /**
     * With 3 rows selected this gives "3 " followed by the localized selected-label.
     */
    private String autoCleanTitle(){
        return tracker.getSelection().size()+" "+CCLocalizationManager.STR(R.string.Thread_Selected);
    }

    /**
     * Called from refresh while searching. It returns at once for an empty term or a term that was
     * already fetched, so the refresh that follows arriving results does not fetch again.
     * Otherwise it clears old results, shows the spinner and runs the fetch after a one-second
     * delay.
     */
    private synchronized void queueSearch() {
        final String current = this.searchTerm;
        if (current == null || current.length() == 0) {
            return;
        }
        if (CCNullSafety.nullSafeEquals(this.searchTerm,this.lastSearchTerm)) {
            return;
        }
        this.showProgress();

        this.lastSearchTerm = this.searchTerm;
        this.searchedKeys.removeAllObjects();
        // Captured so the delayed task and the callbacks can tell whether the user has typed a
        // newer term in the meantime.
        final String searchTerm = this.searchTerm;
        DelayedExecutor.getInstance().executeDelayed(() -> {
            // Skip if the term changed while waiting
            if (!CCNullSafety.nullSafeEquals(searchTerm, this.searchTerm)) {
                return;
            }

            CCLog.d("----------------------------------------------------------------------------------","performFiltering: ");

            // Both callbacks drop results for a term that is no longer current. The error callback
            // still adds whatever keys it received and hides the spinner.
            CanaryCorePGPManager.kPGP().fetchKeysForTerm(searchTerm, (term, keys) -> {
                if (CCNullSafety.nullSafeEquals(term, this.searchTerm)) {

                    this.searchedKeys.addAll(keys);
                    // The refresh must run on the main thread because it submits a new list to the
                    // differ.
                    Executor.executeOnMainThread(() -> this.refresh());
                }
            }, (term, error, keys) -> {
                if (CCNullSafety.nullSafeEquals(term, this.searchTerm)) {
                    this.searchedKeys.addAll(keys);
                    Executor.executeOnMainThread(() -> this.refresh());
                }
                hideProgress();
            });

        }, 1, TimeUnit.SECONDS);
    }

    /**
     * Editing mode in the selection block follows whether at least one row is selected, and the
     * title shows the count.
     */
    private void updateEditing() {

        if (tracker.getSelection().size()>0){
            multiSelectionBlock.setEditing(true);
        }else{
            multiSelectionBlock.setEditing(false);
        }
        this.multiSelectionBlock.updateTitle(this.autoCleanTitle());
    }

    /**
     * Builds one file name from the first key's ID and appends it to the database file's URL
     * string. For key ID 42 the name is "Revoke Certificate - 42.asc". Every key in the list is
     * then revoked against that URL. A malformed URL is only printed, and no key is revoked.
     */
    void createRevokeCertificate(UniqueArray<CCPGPKeyRing> revocationKeys){

        String filename = "Revoke Certificate - "+revocationKeys.get(0).getKeyId()+".asc";
        try {
            URL url = new URL(CanaryCoreContextManager.kContext().getDatabaseFile().toURL()+filename);

            for(CCPGPKeyRing key : revocationKeys.iterable()){
                CanaryCorePGPManager.kPGP().revokeKey(key,url);
            }


        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up each selected key by ID and purges them all in one call; the selection itself is
     * left as it is.
     */
    public void deleteAllSelected(){
        Iterator<String> selectedIdentifire = tracker.getSelection().iterator();

        ArrayList<CCPGPKeyRing> deletedKey = new ArrayList<>();


        while (selectedIdentifire.hasNext()){
            // Selection keys are decimal key IDs; canSetStateForKey admits only integer-looking
            // strings, so parseLong can read each one.
            Long identifier = Long.parseLong(selectedIdentifire.next());

            deletedKey.add(CanaryCorePGPManager.kPGP().keyForIdentifier(identifier, 0));
        }
        CanaryCorePGPManager.kPGP().purgeKeys(deletedKey);
    }

    public void deselctAllSelected(){
        tracker.clearSelection();

    }

    /**
     * Stores the keys first, because the folder picker's result comes back later through the
     * export notification handled in the constructor. Read and write URI grants are requested so
     * the chosen folder can be written to.
     */
    void didPressExportItem(UniqueArray<CCPGPKeyRing> exportKeys){

        exportedKey = exportKeys;

        CanaryCorePanesManager.kPanes().withCurrentActivity( contexts -> {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            contexts.startActivityForResult(intent,1009);
        });
    }

    /**
     * Writes one text file per key into the chosen folder tree, with each key's armored data as
     * its contents. A slash in the export name becomes a dash, so "a/b" gives "a-b". It returns
     * true once the folder is writable, even if single files could not be created; those files
     * only get their own toast. A null Uri, a folder that cannot be written, or any exception
     * returns false.
     */
    public boolean exportKeys(ArrayList<CCPGPKeyRing> keysToExport, Uri directoryUri) {
        try {

            if (directoryUri != null) {
                DocumentFile directory = DocumentFile.fromTreeUri(
                        CanaryCoreContextManager.kApplicationContext(),
                        directoryUri
                );

                if (directory != null && directory.canWrite()) {
                    for (CCPGPKeyRing keyToExport : keysToExport) {
                        String filenme = keyToExport.exportName().replace("/","-");
                        DocumentFile newFile = directory.createFile("text/plain", filenme);

                        if (newFile != null) {
                            // try-with-resources closes each stream before the next key is
                            // written.
                            try (OutputStream os = CanaryCoreContextManager.kApplicationContext()
                                    .getContentResolver()
                                    .openOutputStream(newFile.getUri())) {

                                if (os != null) {
                                    os.write(CanaryCorePGPManager.armorByteArray(keyToExport.getArmoredData()));
                                    os.flush();
                                }
                            }
                        } else {
                            Toast.makeText(CanaryCoreContextManager.kApplicationContext(), "Failed to create file: " + filenme,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                    Toast.makeText(CanaryCoreContextManager.kApplicationContext(), "Keys exported successfully",
                            Toast.LENGTH_SHORT).show();
                    return true;
                } else {
                    Toast.makeText(CanaryCoreContextManager.kApplicationContext(),
                            "Cannot write to the selected directory",
                            Toast.LENGTH_SHORT).show();
                    return false;
                }
            } else {
                Toast.makeText(CanaryCoreContextManager.kApplicationContext(), "Directory URI is required",
                        Toast.LENGTH_SHORT).show();
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(CanaryCoreContextManager.kApplicationContext(),
                    "An error occurred during export",
                    Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    @Override
    public int getItemCount() {
        // The count includes the section header rows.
        return mDiffer.getCurrentList().size();
    }

    /**
     * Secret key rings map to PrivateKeyView, other key rings to PublicKeyView, and anything else,
     * such as a CCSection header, to SectionView. The result of the super call is discarded. A
     * position of -1 returns NO_POSITION without reading the list.
     */
    @Override
    public int getItemViewType(int position) {
        super.getItemViewType(position);
        if (position==-1){
            return RecyclerView.NO_POSITION;
        }

        Object object = mDiffer.getCurrentList().get(position);

        if (object instanceof CCPGPKeyRing){
            if ( ((CCPGPKeyRing) object).hasSecret()){
                return PrivateKeyView;
            }
            return PublicKeyView;
        }
        return SectionView;
    }

    /**
     * Posted to the main thread because search callbacks call it from background work. It also
     * disables the pull gesture, so the layout acts only as a progress indicator.
     */
    public void hideProgress(){
        Executor.executeOnMainThread(() -> {
            if (swipeRefreshLayout!=null){
                swipeRefreshLayout.setEnabled(false);
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    public boolean isSearching(){
        return (this.searchTerm!=null && this.searchTerm.length() > 0);
    }

    /**
     * Builds the selection tracker here because it needs the RecyclerView. Mapped scope lets the
     * key provider translate keys for all positions, not only bound ones.
     */
    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.mRecyclerView = recyclerView;

        tracker = new SelectionTracker.Builder<>("pgpKeyMultiSelectionTracker",
                this.mRecyclerView,
                new PGPKeysItemKeyProvider(ItemKeyProvider.SCOPE_MAPPED),
                new PGPKeysDetailsLookup(),
                StorageStrategy.createStringStorage()).
                withSelectionPredicate(new SelectionTracker.SelectionPredicate<String>() {

                    /**
                     * @return
                     *      True if can select multiple items.
                     */
                    @Override
                    public boolean canSelectMultiple() {
                        return true;
                    }

                    // Only key rows that have a public part can be selected; header rows cannot.
                    @Override
                    public boolean canSetStateAtPosition(int position, boolean b) {

                        if (getItemViewType(position)!=SectionView){
                            if (CCNullSafety.getList(mDiffer.getCurrentList(), position) instanceof CCPGPKeyRing){
                                CCPGPKeyRing key = (CCPGPKeyRing) CCNullSafety.getList(mDiffer.getCurrentList(), position);
                                return key.hasPublic();
                            }
                        }
                        return false;
                    }

                    // The key must look like a decimal integer with an optional minus sign and no
                    // leading zero, so "123" and "-5" pass and "007" fails. No selection changes
                    // are allowed while a search is active.
                    @Override
                    public boolean canSetStateForKey(@NonNull String s, boolean b) {
                        return s.trim().matches("-?(0|[1-9]\\d*)") && !isSearching();
                    }
                }).build();

        // Each kind of selection change updates the editing state and the title.
        tracker.addObserver(new SelectionTracker.SelectionObserver() {
            @Override
            public void onItemStateChanged(@NonNull Object key, boolean selected) {
                super.onItemStateChanged(key, selected);

                updateEditing();
            }

            @Override
            public void onSelectionChanged() {
                super.onSelectionChanged();
                updateEditing();
            }

            @Override
            public void onSelectionRefresh() {
                super.onSelectionRefresh();
                updateEditing();
            }
        });
    }


    /**
     * areContentsTheSame is consulted only for pairs that areItemsTheSame already matched, and
     * both rely on equals. As a result, matched items count as unchanged, and the differ reports
     * only insertions, removals and moves.
     */
    public static final DiffUtil.ItemCallback<Object> DIFF_CALLBACK = new DiffUtil.ItemCallback<Object>() {
        @Override
        public boolean areItemsTheSame(@NonNull Object oldItem, @NonNull Object newItem) {
            return oldItem.equals(newItem);
        }
        @Override
        public boolean areContentsTheSame(@NonNull Object oldItem, @NonNull Object newItem) {
            if (oldItem instanceof CCPGPKeyRing && newItem instanceof CCPGPKeyRing){
                CCPGPKeyRing oldPublic = (CCPGPKeyRing) oldItem;
                CCPGPKeyRing newPublic = (CCPGPKeyRing) newItem;
                return oldPublic.equals(newPublic);
            }
            return oldItem.equals(newItem);
        }
    };


    /**
     * Chooses the binding by holder type; the position's item must match the type that
     * getItemViewType gave it, or the cast fails.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof SectionViewHolder){
            CCSection section = (CCSection) mDiffer.getCurrentList().get(position);
            ((SectionViewHolder) holder).updateWithSection(section);

        }
        else if (holder instanceof PGPSecretKeyViewHolder){
            final CCPGPKeyRing key = (CCPGPKeyRing) mDiffer.getCurrentList().get(position);
            PGPSecretKeyViewHolder secretKeyViewHolder = ((PGPSecretKeyViewHolder )holder);
            // The selected flag uses the same decimal key-ID string that
            // PGPKeysItemKeyProvider.getKey returns, so the row reflects the tracker's state.
            secretKeyViewHolder.updateWithKey(key, this.isSearching(), key.keySource, tracker.isSelected(String.valueOf(key.getKeyId())));
            secretKeyViewHolder.itemView.setOnClickListener(v -> {
                CanaryCorePanesManager.kPanes().showKeyInfoFragment(key);
            });
        }
        else {
            final CCPGPKeyRing key = (CCPGPKeyRing) mDiffer.getCurrentList().get(position);
            PGPPublicKeyViewHolder publicKeyViewHolder = ((PGPPublicKeyViewHolder )holder);
            publicKeyViewHolder.updateWithKey(key, this.isSearching(), key.keySource, tracker.isSelected(String.valueOf(key.getKeyId())));
            publicKeyViewHolder.itemView.setOnClickListener(v -> {
                CanaryCorePanesManager.kPanes().showKeyInfoFragment(key);
            });
        }
    }

    /**
     * Inflates one of three layouts; any view type that is neither SectionView nor PrivateKeyView
     * gets the public-key layout.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType==SectionView){
            View pgView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_section, parent, false);
            return new SectionViewHolder(pgView);
        }
        else if (viewType==PrivateKeyView){
            View pgView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_pgp_secret_key, parent, false);
            return new PGPSecretKeyViewHolder(pgView);
        }
        View pgView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_pgp_public_key, parent, false);
        return new PGPPublicKeyViewHolder(pgView);
    }

    /**
     * In search mode it first shows the results it already has, which may be empty or stale, and
     * then queues a fetch whose results trigger another refresh. Otherwise it hides the spinner
     * and shows every key the manager holds. submitList runs the diff off the main thread.
     */
    public void refresh(){
        ArrayList keys;
        if (isSearching()) {
            keys = sectionedKeys(searchedKeys.iterable());
            this.queueSearch();
        } else {
            this.hideProgress();
            // A copy, so later changes to the manager's collection do not alter the list handed to
            // the differ.
            ArrayList<CCPGPKeyRing> currentKeys = new ArrayList(CanaryCorePGPManager.kPGP().allKeys());
            allKeys.removeAll(currentKeys);
            allKeys.addAll(currentKeys);
            keys = sectionedKeys(currentKeys);
        }
        mDiffer.submitList(keys);
    }

    /**
     * Only the first key in the list is revoked; the list is rebuilt on the main thread once
     * revocation completes.
     */
    void revokeKey(UniqueArray<CCPGPKeyRing> revocationKeys){

        CCPGPKeyRing revoke = revocationKeys.get(0);
        CanaryCorePGPManager.kPGP().revokeKey(revoke, () -> {
            Executor.executeOnMainThread(() -> {
                refresh();
            });
        });
    }

    /**
     * For example, " Alice " becomes "alice"; a null query, or one that trims to empty, ends
     * search mode on this refresh.
     */
    public void search(String query){
        this.searchTerm = query != null ? query.toLowerCase().trim() : null;
        this.refresh();
    }

    /**
     * Keys [pubA, secB, pubC] become [Secret header, secB, Public header, pubA, pubC]. A group
     * with no keys gets no header, and an empty input gives an empty list.
     */
    public ArrayList sectionedKeys(ArrayList<CCPGPKeyRing> keys){

        ArrayList SectionedKeys = new ArrayList();
        ArrayList<CCPGPKeyRing> secretKeys = new ArrayList<>();
        ArrayList<CCPGPKeyRing> publicKeys = new ArrayList<>();

        for (CCPGPKeyRing k : keys){
            if (k.hasSecret()){
                secretKeys.add(k);
            }
            else{
                publicKeys.add(k);
            }
        }
        if (!secretKeys.isEmpty()){
            SectionedKeys.add(new CCSection(R.string.Secret_Keys));
            SectionedKeys.addAll(secretKeys);
        }
        if (!publicKeys.isEmpty()){
            SectionedKeys.add(new CCSection(R.string.Public_Keys));
            SectionedKeys.addAll(publicKeys);
        }
        return SectionedKeys;
    }
    /**
     * The layout starts disabled; showProgress enables it only while a search runs.
     */
    public void setProgress(SwipeRefreshLayout swipeRefreshLayout){
        this.swipeRefreshLayout = swipeRefreshLayout;
        swipeRefreshLayout.setEnabled(false);
    }

    /**
     * Looks up every selected key and armors them together into one block. It writes that block to
     * PublicKeys.asc beside the database file and opens a compose screen with the file attached.
     * Any exception is only printed, and no compose screen appears.
     */
    public void shareMultiplePublicKeys(){
        try {

            Iterator<String> selectedIdentifire = tracker.getSelection().iterator();

            ArrayList<CCPGPKeyRing> publicKeys = new ArrayList<>();

            while (selectedIdentifire.hasNext()) {
                Long identifier = Long.parseLong(selectedIdentifire.next());

                publicKeys.add(CanaryCorePGPManager.kPGP().keyForIdentifier(identifier, 2));
            }

            String armoredData = CanaryCorePGPManager.kPGP().armoredForPublicKey(publicKeys);
            // The fixed name means each share overwrites the file left by the previous share.
            File f1 = new File( CanaryCoreContextManager.kContext().getDatabaseFile(), "PublicKeys.asc");
            FileOutputStream stream = new FileOutputStream( f1 );
            stream.write(armoredData.getBytes());
            stream.flush();
            stream.close();

            CCComposeData toSharePublicKey = new CCComposeData();
            toSharePublicKey.subject = "Public Keys ";
            toSharePublicKey.body = "Attachmed";
            toSharePublicKey.atts = CCNullSafety.newList(f1);
            CanaryCorePanesManager.kPanes().showComposeWithComposeData(toSharePublicKey);

        }catch (Exception e){e.printStackTrace();}
    }

    public void showProgress(){
        Executor.executeOnMainThread(() -> {
            if (swipeRefreshLayout!=null){
                swipeRefreshLayout.setEnabled(true);
                swipeRefreshLayout.setRefreshing(true);
            }
        });
    }

    /**
     * Rebuilds the menu from scratch on each call and adds nothing while searching. Export appears
     * for any non-empty selection. Revoke, revocation certificate and upload items appear only
     * when exactly one key is selected and it has a secret part.
     */
    public void updateMenuForKeys(SubMenu menuForKeys) {

        menuForKeys.clear();
        if (!isSearching()){

            Iterator<String> selectedIdentifire = tracker.getSelection().iterator();
            UniqueArray<CCPGPKeyRing> exportKeys = new UniqueArray<>();
            boolean isSelectedAllSecretKeys = true;
            while (selectedIdentifire.hasNext()){
                Long identifier = Long.parseLong(selectedIdentifire.next());
                CCPGPKeyRing key = CanaryCorePGPManager.kPGP().keyForIdentifier(identifier, 0);
                exportKeys.add(key);

                // Stays true only if every selected key has a secret part; with no selection it
                // stays true, but the count check below still rules that case out.
                isSelectedAllSecretKeys = isSelectedAllSecretKeys && key.hasSecret();
            }
            if (exportKeys.count() > 0) {
                MenuItem exporttoPhone = menuForKeys.add(CCLocalizationManager.STR(R.string.Export));
                exporttoPhone.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Clearing the selection is fine here, because the captured exportKeys list still
                // holds the keys to export.
                exporttoPhone.setOnMenuItemClickListener(item -> {
                    didPressExportItem(exportKeys);
                    tracker.clearSelection();
                    return false;
                });
            }

            if (isSelectedAllSecretKeys && exportKeys.count() == 1){


                // An already revoked key gets neither revoke item, but upload choices are still
                // offered.
                if(!exportKeys.get(0).isRevoked()) {

                        MenuItem createRevObjort =
                                menuForKeys.add(CCLocalizationManager.STR(R.string.Create_Revoke_Certificate));
                        createRevObjort.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        createRevObjort.setOnMenuItemClickListener(item -> {
                            createRevokeCertificate(exportKeys);
                            return false;
                        });

                        MenuItem revokeKey =
                                menuForKeys.add(CCLocalizationManager.STR(R.string.Revoke));
                        revokeKey.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        revokeKey.setOnMenuItemClickListener(item -> {
                            revokeKey(exportKeys);
                            return false;
                        });
                }

                // An authenticated enterprise with at least one key server gets a submenu with one
                // upload item per server; otherwise one item uploads to the default key server.
                if(CanaryCoreEnterpriseManager.kEnterprise().isAuthenticated() &&
                        CanaryCoreEnterpriseManager.kEnterprise().keyServers().size() > 0) {
                    SubMenu uploadToKeyServer = menuForKeys.addSubMenu(CCLocalizationManager.STR(R.string.Send_Public_Key_to));
                    uploadToKeyServer.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    for (CCEnterpriseKeyServer server : CanaryCoreEnterpriseManager.kEnterprise().keyServers()){
                        MenuItem toEnterpriseServer = uploadToKeyServer.add(server.name());
                        toEnterpriseServer.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        toEnterpriseServer.setOnMenuItemClickListener(item -> {
                            uploadKeyToServer(exportKeys, server);
                            return false;
                        });
                    }
                } else {
                    MenuItem uploadtoServer =
                            menuForKeys.add(CCLocalizationManager.STR(R.string.Send_Public_Key_to) + " Key Server");
                    uploadtoServer.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    uploadtoServer.setOnMenuItemClickListener(item -> {
                        uploadKey(exportKeys);
                        return false;
                    });
                }
            }
        }
    }

    /**
     * Uploads only the first key, then refreshes on the main thread once the upload completes.
     */
    void uploadKey(UniqueArray<CCPGPKeyRing> uploadKeys){
        CanaryCorePGPManager.kPGP().uploadKey(uploadKeys.get(0), () -> {
            Executor.executeOnMainThread(() -> {
                refresh();
            });
        });
    }

    /**
     * Sends the first key to the given server's URL under its name, then refreshes on the main
     * thread.
     */
    void uploadKeyToServer(UniqueArray<CCPGPKeyRing> selectedKey, CCEnterpriseKeyServer server){

        CCPGPKeyRing publickey = selectedKey.get(0);

        CanaryCorePGPManager.kPGP().uploadKey(publickey, server.url(), server.name(), () -> {
            Executor.executeOnMainThread(() -> {
                refresh();
            });
        });
    }

    /**
     * Maps list positions to selection keys and back. Key rows map to their decimal ID, section
     * rows to their title, and anything else to an empty string.
     */
    public class PGPKeysItemKeyProvider extends ItemKeyProvider<String>{
        protected PGPKeysItemKeyProvider(int scope) {
            super(scope);
        }

        @Nullable
        @Override
        public String getKey(int position) {
            Object object = mDiffer.getCurrentList().get(position);
            if (object instanceof CCPGPKeyRing){
                return ""+Long.toString(((CCPGPKeyRing) object).getKeyId());
            }
            else if (object instanceof CCSection){
                return ""+((CCSection) object).title;
            }
            return "";
        }

        @Override
        public int getPosition(@NonNull String key) {
            // A key that does not look like an integer returns -1, the same value as NO_POSITION.
            if (!key.trim().matches("-?(0|[1-9]\\d*)") ){
                return -1;
            }
            Long  id = Long.parseLong(key);
            // The key ring found by ID is located in the current list with indexOf, so a key that
            // is not currently shown, such as one outside the search results, yields -1.
            CCPGPKeyRing keyRing = CanaryCorePGPManager.kPGP().keyForIdentifier(id, 2);
            if (keyRing == null){
                return RecyclerView.NO_POSITION;
            }
            return mDiffer.getCurrentList().indexOf(keyRing);
        }
    }

    /**
     * Reports which row lies under a touch so the tracker can start or extend a selection; it
     * returns null when the touch is not over any row.
     */
    public class PGPKeysDetailsLookup extends ItemDetailsLookup<String>{
        @Nullable
        @Override
        public ItemDetails<String> getItemDetails(@NonNull MotionEvent e) {
            View view = mRecyclerView.findChildViewUnder(e.getX(), e.getY());
            if (view == null){
                return null;
            }
            if (mRecyclerView.getChildViewHolder(view) instanceof PGPPublicKeyViewHolder)
            {
                return ((PGPPublicKeyViewHolder)mRecyclerView.getChildViewHolder(view)).getItemDetails();
            }
            else if (mRecyclerView.getChildViewHolder(view) instanceof PGPSecretKeyViewHolder)
            {
                return ((PGPSecretKeyViewHolder)mRecyclerView.getChildViewHolder(view)).getItemDetails();
            }
            // Any other holder is cast to SectionViewHolder; onCreateViewHolder creates only the
            // three holder types checked here.
            return ((SectionViewHolder)mRecyclerView.getChildViewHolder(view)).getItemDetails();
        }
    }
}
