/*
 * Shows the stored PGP key rings in a list through PGPKeysAdapter and lets the user import keys
 * from a picked file, generate a new key pair, or remove keys by swiping or by selecting several.
 * The adapter reports selection mode back through a MultiSelectionBlock, which sets isEditing and
 * rebuilds the options menu so that either the normal items (import, search) or the editing items
 * (share, delete, unselect, more) are visible. Import and generation both end the same way: keys
 * go to the PGP manager, a usage event is recorded, a keys-added notification is posted and the
 * adapter refreshes, with an optional completion block called along the way. Arguments passed to
 * the fragment can start generation or import as soon as its view is created.
 */
package io.dallelin.android.fragments;

import static shared.CCLocalizationManager.STR;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import async.Executor;
import async.ParallelExecutor;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import core.classes.CCSwipeHelper;
import core.managers.CanaryCoreCompletionBlockManager;
import core.managers.CanaryCoreContextManager;
import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.adapters.PGPKeysAdapter;
import io.dallelin.android.databinding.AlertGeneratePgpKeyBinding;
import io.dallelin.android.databinding.FragmentPgpKeysBinding;
import io.dallelin.android.holders.PGPPublicKeyViewHolder;
import io.dallelin.android.holders.PGPSecretKeyViewHolder;
import io.dallelin.android.objects.CCActivity;
import io.dallelin.android.objects.blocks.MultiSelectionBlock;
import io.dallelin.android.sheets.CCBottomSheet;
import io.dallelin.android.sheets.CCBottomSheetActionBlock;

import java.io.InputStream;
import java.util.ArrayList;

import managers.CCSwipeManager;
import managers.CanaryCoreEnterpriseManager;
import managers.CanaryCoreEventsManager;
import managers.CanaryCoreNotificationService;
import managers.pgp.CanaryCorePGPManager;
import managers.pgp.blocks.CCPGPAddKeyCompletionBlock;
import managers.pgp.objects.CCPGPKeyRing;
import managers.preferences.CanaryCorePreferencesManager;

import objects.CCNullSafety;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;

import shared.CCAnalyticsManager;

@SuppressWarnings("ALL")
public class PGPKeysFragment extends CCFragment {
    
    /**
     * View binding for the fragment layout; set in onCreateView and used for the recycler view and
     * the refresh view.
     */
    FragmentPgpKeysBinding outlets;
    
    /**
     * Built once in onCreate, before onCreateView uses it, so it outlives view recreation and
     * keeps its search term across it.
     */
    PGPKeysAdapter adapter;
    
    MenuItem importButton;
    MenuItem searchButton;
    
    SearchView searchView;
    /**
     * Last query typed; when it is non-null and non-empty it is put back into the SearchView each
     * time the menu is rebuilt.
     */
    String searchText;
    
    MenuItem shareButton;
    MenuItem deleteButton;
    MenuItem closeButton;
    SubMenu moreSubMenu;
    
    /**
     * Set only by the adapter's setEditing callback; decides which menu group is visible and turns
     * swiping off while true.
     */
    boolean isEditing;
    /**
     * While true, the next tap on import only clears this flag and opens no sheet.
     */
    boolean isImportActive;
    
    /**
     * Reused on every swipe frame so drawing allocates no new Paint.
     */
    Paint paint = new Paint();
    /**
     * Swipe offset of the previous frame, handed to the swipe renderer alongside the current one.
     */
    float lastDX = 0f;
    ItemTouchHelper swiper;
    ItemTouchHelper.SimpleCallback swiperCallback;
    
    private void postKeyAddedNotification() {
        
        /*
         *  notifiers
         */
        
        CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationPGPKeysAdded, null);
    }
    
    public void browseKeys() { browseKeys(null); }
    
    public void browseKeys(String blockKey) {
        
        /*
         *  create content intent
         */
        
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        // Without a block key no extra is added.
        if (blockKey != null) { intent.putExtra("blockKey", blockKey); }
        
        /*
         *  perform function
         */
        
        startActivityForResult(intent, 1001);
    }
    
    /**
     * Each action starts its task first and then dismisses the sheet; the sheet is shown with the
     * current activity's fragment manager.
     */
    public void createAlertForOptions() {
        
        /*
         *  initialize an option selection sheet
         */
        
        CCBottomSheet bottomSheet = new CCBottomSheet();
        
        // generate key action
        
        bottomSheet.addAction(STR(R.string.Generate_Key_text), new CCBottomSheetActionBlock() {
            @Override
            public void call() {
                
                /*
                 *  perform function
                 */
                
                generateKeyDialog();
                bottomSheet.dismiss();
            }
        });
        
        // browse action
        
        bottomSheet.addAction(STR(R.string.Browse), new CCBottomSheetActionBlock() {
            @Override
            public void call() {
                
                /*
                 *  perform function
                 */
                
                browseKeys();
                bottomSheet.dismiss();
            }
        });
        
        /*
         *  raise sheet
         */
        
        CanaryCorePanesManager.kPanes().withCurrentActivity(activity -> {
            bottomSheet.show(activity.getSupportFragmentManager(), "ImportOptions");
        });
    }
    
    /**
     * Clears the term both here and in the adapter, because onCreateView copies a non-null adapter
     * term back into searchText. Needs searchView, which is only set once the options menu has
     * been built.
     */
    public void endSearching() {
        
        /*
         *  reset variables
         */
        
        searchText = null;
        adapter.searchTerm = null;
        
        /*
         *  reload view
         */
        
        searchView.setQuery("", false);
        searchView.setIconified(true);
    }
    
    /**
     * Opens the generator with empty fields, no warnings and no completion block.
     */
    public void generateKeyDialog() { showGenerateAlert(false, false, "", "", null); }
    
    /**
     * Whatever object the key maps to is passed on; only a CCPGPAddKeyCompletionBlock is ever
     * called after generation.
     */
    public void generateKeyDialog(String blockKey) {
        
        /*
         *  perform function
         */
        
        showGenerateAlert(false, false, "", "", CanaryCoreCompletionBlockManager.kBlocks().getBlockForKey(blockKey));
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        /*
         *  catch the result of the browse request
         */
        
        if (requestCode != 1001) return;
        if (resultCode != Activity.RESULT_OK) return;
        if (data == null) return;
        if (data.getData() == null) return;
        
        // Any exception while reading, parsing or importing is printed and dropped, so the user
        // gets no alert for it.
        try {
            
            /*
             *  catch incoming file
             */
            
            InputStream inputStream = CanaryCoreContextManager.kApplicationContext().getContentResolver().openInputStream(data.getData());
            if (inputStream == null) return;
            
            /*
             *  parse data into keys
             */
            
            byte[] keyData = IOUtils.toByteArray(inputStream);
            ArrayList<CCPGPKeyRing> keyRings = CanaryCorePGPManager.kPGP().keysFromData(keyData);
            
            /*
             *  show error window
             */
            
            if (keyRings.isEmpty()) {
                CanaryCorePanesManager.kPanes().showFileHasNoPGPKeyAlert();
                return;
            }
            
            /*
             *  callback to block
             */
            
            Object blockObj = CanaryCoreCompletionBlockManager.kBlocks().getBlockForKey(data.getStringExtra("blockKey"));
            if (blockObj instanceof CCPGPAddKeyCompletionBlock) {
                ((CCPGPAddKeyCompletionBlock) blockObj).call();
            }
            
            /*
             *  import keys
             */
            
            CanaryCorePGPManager.kPGP().importKeys(keyRings);
            
            /*
             *  record event
             */
            
            CanaryCoreEventsManager.kEvents().record(CanaryCoreEventsManager.kFeatureEventManualAddedKeys);
            
            /*
             *  reload view
             */
            
            postKeyAddedNotification();
            adapter.refresh();
            
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
    
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        /*
         *  initialize adapter
         */
        
        adapter = new PGPKeysAdapter(new MultiSelectionBlock() {
            @Override public void setSelectAll(boolean select) { }
            @Override
            public void setEditing(boolean editing) {
                isEditing = editing;
                getActivity().invalidateOptionsMenu();
            }
            @Override
            public void updateTitle(String title) {
                
                /*
                 *  set title
                 */
                
                if (isEditing) { setFragmentTitle(title); }
                else { setFragmentTitle(STR(R.string.Encryption_Mode)); }
            }
        });
        
        /*
         *  set title
         */
        
        setFragmentTitle(STR(R.string.Encryption_Mode));
        
        /*
         *  refresh menu items
         */
        
        getActivity().invalidateOptionsMenu();
    }
    
    @Override
    public void onCreateFragmentOptionsMenu(@NonNull Menu menu) {
        super.onCreateFragmentOptionsMenu(menu);
        
        /*
         *  initialize menu items
         */
        
        importButton = menu.add(0, 1, 0, "Import");
        importButton.setIcon(R.drawable.round_arrow_downward_24);
        // Returning false leaves the click unconsumed, so normal menu handling still runs; the
        // other item listeners do the same.
        importButton.setOnMenuItemClickListener(item -> {
            
            /*
             *  show import options if not active
             */
            
            if (isImportActive) {
                isImportActive = false;
                return false;
            }
            
            /*
             *  end searching
             */
            
            endSearching();
            
            /*
             *  show alert for import options
             */
            
            createAlertForOptions();
            return false;
        });
        importButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        
        searchButton = menu.add(0, 2, 0, "search");
        searchButton.setIcon(R.drawable.ic_search_white_24dp);
        // A fresh SearchView is created on every rebuild; the listener and restored text below are
        // attached to this new instance.
        searchButton.setActionView(new SearchView(CanaryCorePanesManager.kPanes().getCurrentActivity()));
        searchButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        
        shareButton = menu.add(0, 3, 0, "share");
        shareButton.setIcon(R.drawable.round_attach_email_24);
        shareButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareButton.setOnMenuItemClickListener(item -> {
            // Shares the public keys of the current selection.
            adapter.shareMultiplePublicKeys();
            return false;
        });
        
        deleteButton = menu.add(0, 4, 0, "delete");
        deleteButton.setIcon(R.drawable.round_delete_outline_24);
        deleteButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        deleteButton.setOnMenuItemClickListener(item -> {
            // Deletes the selected keys, then refreshes so they leave the list.
            adapter.deleteAllSelected();
            adapter.refresh();
            return false;
        });
        
        closeButton = menu.add(0, 5, 0, "unSelect");
        closeButton.setIcon(R.drawable.round_close_24);
        closeButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        closeButton.setOnMenuItemClickListener(item -> {
            // Clears the selection.
            adapter.deselctAllSelected();
            return false;
        });
        
        moreSubMenu = menu.addSubMenu(0, 6, 0, "more");
        moreSubMenu.setIcon(R.drawable.ic_more_vert_white_24dp);
        moreSubMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // The adapter fills the submenu only when its item is tapped, so its entries follow the
        // current key selection.
        moreSubMenu.getItem().setOnMenuItemClickListener(item -> {
            adapter.updateMenuForKeys(moreSubMenu);
            return false;
        });
        
        /*
         *  configure menu item visibility
         */
        
        if (isEditing) {
            
            /*
             *  show editing items
             */
            
            shareButton.setVisible(true);
            closeButton.setVisible(true);
            deleteButton.setVisible(true);
            moreSubMenu.getItem().setVisible(true);
            
            /*
             *  hide normal items
             */
            
            searchButton.setVisible(false);
            importButton.setVisible(false);
            
        } else {
            
            /*
             *  hide editing items
             */
            
            shareButton.setVisible(false);
            closeButton.setVisible(false);
            deleteButton.setVisible(false);
            moreSubMenu.getItem().setVisible(false);
            
            /*
             *  show normal items
             */
            
            searchButton.setVisible(true);
            importButton.setVisible(true);
        }
        
        /*
         *  initialize search
         */
        
        SearchView _searchView = (SearchView) searchButton.getActionView();
        
        // Every text change filters the adapter and stores the query so it survives the next menu
        // rebuild; submit is left to default handling.
        _searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override public boolean onQueryTextSubmit(String s) { return false; }
            @Override
            public boolean onQueryTextChange(String s) {
                
                /*
                 *  search for incoming text
                 */
                
                adapter.search(s);
                searchText = s;
                return false;
            }
        });
        
        /*
         *  restore search
         */
        
        if (searchText != null && !searchText.isEmpty()) {
            _searchView.setQuery(searchText, true);
            _searchView.setIconified(false);
        }
        
        /*
         *  push changes
         */
        
        searchView = _searchView;
    }
    
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        
        // Inflated without attaching to the container; the fragment returns the root itself.
        outlets = FragmentPgpKeysBinding.inflate(inflater, container, false);
        View rootView = outlets.getRoot();
        
        /*
         *  restore arguments
         */
        
        Bundle arguments = getArguments();
        if (arguments != null) {
            
            /*
             *  capture and clean up after options from previous fragment
             */
            
            boolean generateKeys = arguments.getBoolean("generateKeys");
            boolean importKeys = arguments.getBoolean("importKeys");
            boolean fromCompose = arguments.getBoolean("fromCompose");
            String blockKey = arguments.getString("blockKey");
            searchText = arguments.getString("searchText");
            
            /*
             *  perform passed in functions
             */
            
            if (generateKeys)      generateKeyDialog(blockKey);
            else if (importKeys)   browseKeys(blockKey);
            
            /*
             *  clean up
             */
            
            arguments.remove("generateKeys");
            arguments.remove("importKeys");
            arguments.remove("blockKey");
            arguments.remove("fromCompose");
            
            /*
             *  clean up toolbar
             */
            
            if (fromCompose) setFragmentTitle("");
        }
        
        /*
         *  initialize progress
         */
        
        adapter.setProgress(outlets.refreshView);
        
        /*
         *  restore variables
         */
        
        if (adapter.searchTerm != null) searchText = adapter.searchTerm;
        
        /*
         *  initialize recycler view
         */
        
        outlets.recyclerview.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
        outlets.recyclerview.setAdapter(adapter);
        
        /*
         *  initialize and attach swiper
         */
        
        swiperCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            
            /*
             *  handle swipe directions
             */
            
            @Override
            public int getSwipeDirs(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                // Section headers and rows in editing mode get zero swipe directions, so they
                // cannot be swiped.
                if ((viewHolder.getItemViewType() != PGPKeysAdapter.SectionView) && !isEditing) return super.getSwipeDirs(recyclerView, viewHolder);
                return 0;
            }
            
            /*
             *  capture move events
             */
            
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                return false;
            }
            
            /*
             *  capture triggered swipe event
             */
            
            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                
                /*
                 *  handle swipe and purge keys
                 */
                
                if (viewHolder instanceof PGPPublicKeyViewHolder) {
                    PGPPublicKeyViewHolder holder = (PGPPublicKeyViewHolder) viewHolder;
                    CanaryCorePGPManager.kPGP().purgeKeys(CCNullSafety.newList(new CCPGPKeyRing[]{holder.publicKeys}));
                    
                } else if (viewHolder instanceof PGPSecretKeyViewHolder) {
                    PGPSecretKeyViewHolder holder = (PGPSecretKeyViewHolder) viewHolder;
                    CanaryCorePGPManager.kPGP().purgeKeys(CCNullSafety.newList(new CCPGPKeyRing[]{holder.secretKeys}));
                }
                
                /*
                 *  refresh adapter
                 */
                
                adapter.refresh();
            }
            
            // A row must travel half its width before a release counts as a swipe.
            @Override public float getSwipeThreshold(@NonNull RecyclerView.ViewHolder viewHolder) { return 0.5f; }
            
            /*
             *  on child redraw
             */
            
            @Override
            public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                
                /*
                 *  support ::onChildDraw only when not searching
                 */
                
                if (!adapter.isSearching()) {
                    
                    /*
                     *  render swipe
                     */
                    
                    if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                        // Swipe style 4 from the swipe manager is drawn only for a non-zero
                        // offset; lastDX is updated on every swipe frame, including zero offsets.
                        if (dX != 0f) CCSwipeHelper.renderSwipe(CCSwipeManager.kSwipes().swipeForType(4), c, paint, viewHolder, dX, lastDX);
                        lastDX = dX;
                    }
                    
                    /*
                     *  perform original call
                     */
                    
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                }
            }
        };
        
        /*
         *  attach the swipe recognizer
         */
        
        swiper = new ItemTouchHelper(swiperCallback);
        swiper.attachToRecyclerView(outlets.recyclerview);
        
        /*
         *  return root view
         */
        
        return rootView;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        /*
         *  remove all observer
         */
        
        CanaryCoreNotificationService.kNotifications().removeAllObserver(CanaryCoreNotificationService.kNotificationExportKeys);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        /*
         *  refresh menu
         */
        
        CanaryCorePanesManager.kPanes().withCurrentActivity(CCActivity::invalidateOptionsMenu);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        /*
         *  record the screen
         */
        
        CCAnalyticsManager.kAnalytics().trackScreen(getClass().getSimpleName(), getContext());
    }
    
    /**
     * The two audit flags show the username and passphrase warnings, and the text arguments
     * prefill the fields. An empty field reopens a new copy of this dialog with the typed text and
     * block kept, e.g. username "ann" with no passphrase reopens as (false, true, "ann", "",
     * block).
     */
    public void showGenerateAlert(boolean audit, boolean audit2, String username, String passphrase, Object completionBlock) {
        
        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(getActivity());
        // Binding for the dialog layout; the local name hides the fragment's outlets field inside
        // this method and its lambdas.
        AlertGeneratePgpKeyBinding outlets = AlertGeneratePgpKeyBinding.inflate(getLayoutInflater());
        
        // set view
        
        dialog.setView(outlets.getRoot());
        
        // set extracted data
        
        outlets.username.setText(username);
        outlets.passcode.setText(passphrase);
        
        // When enterprise policy enforces the remember-password preference, the checkbox cannot be
        // changed; it starts checked only when the stored value equals 2.
        boolean isPasswordLocked = CanaryCoreEnterpriseManager.kEnterprise().shouldEnforcePreference(CanaryCorePreferencesManager.KEY_PREFS_REMEMBER_KEY_PASSWORD);
        outlets.saveToKeychain.setEnabled(!isPasswordLocked);
        
        if (CanaryCorePreferencesManager.kPreferences().intForKey(CanaryCorePreferencesManager.KEY_PREFS_REMEMBER_KEY_PASSWORD) == 2) {
            outlets.saveToKeychain.setChecked(true);
        } else {
            outlets.saveToKeychain.setChecked(false);
        }
        
        // show or hides warnings
        
        if (audit)  outlets.warningPGPUsername.setVisibility(View.VISIBLE);
        if (audit2) outlets.warningPGPPassphrase.setVisibility(View.VISIBLE);
        
        // set button actions
        
        dialog.setPositiveButton(STR(R.string.Generate), (dialogInterface, i) -> {
            
            /*
             *  check for empty fields
             */
            
            boolean isUsernameEmpty = outlets.username.getText().toString().isEmpty();
            boolean isPassphraseEmpty = outlets.passcode.getText().toString().isEmpty();
            
            /*
             *  show warning window
             */
            
            if (isUsernameEmpty || isPassphraseEmpty) {
                
                /*
                 *  show warnings if conditions fail
                 */
                
                showGenerateAlert(isUsernameEmpty, isPassphraseEmpty, outlets.username.getText().toString(), outlets.passcode.getText().toString(), completionBlock);
                return;
            }
            
            /*
             *  perform generation
             */
            
            CanaryCorePanesManager.kPanes().withCurrentActivity(activity -> {
                
                /*
                 *  show progress dialog
                 */
                
                CanaryCorePanesManager.kPanes().showProgressDialog("Generating key...");
                
                /*
                 *  use the background thread
                 */
                
                ParallelExecutor.kAsync().executeAsync(() -> {
                    
                    /*
                     *  setup and generate
                     */
                    
                    PGPKeyRingGenerator keyRingGenerator = CanaryCorePGPManager.kPGP().generateKeyRingGenerator(outlets.username.getText().toString(), outlets.passcode.getText().toString().toCharArray(), 0L);
                    ArrayList<CCPGPKeyRing> keyRings = new ArrayList<>();
                    
                    /*
                     *  assemble
                     */
                    
                    CCPGPKeyRing keyRing = new CCPGPKeyRing(keyRingGenerator.generatePublicKeyRing(), keyRingGenerator.generateSecretKeyRing());
                    keyRings.add(keyRing);
                    
                    /*
                     *  import generated keys
                     */
                    
                    CanaryCorePGPManager.kPGP().importKeys(keyRings);
                    
                    /*
                     *  process completion on the UI thread
                     */
                    
                    Executor.executeOnMainThread(() -> {
                        
                        /*
                         *  save password if option enabled
                         */
                        
                        if (outlets.saveToKeychain.isChecked()) {
                            for (Long id : keyRing.allKeyIDs()) {
                                CanaryCorePGPManager.kPGP().setPassword(outlets.passcode.getText().toString(), id);
                            }
                        }
                        
                        /*
                         *  record event
                         */
                        
                        CanaryCoreEventsManager.kEvents().record(CanaryCoreEventsManager.kFeatureEventManualAddedKeys);
                        
                        /*
                         *  reload view
                         */
                        
                        postKeyAddedNotification();
                        
                        /*
                         *  callback to block if it's a pgp add key completion block
                         */
                        
                        if (completionBlock instanceof CCPGPAddKeyCompletionBlock) {
                            ((CCPGPAddKeyCompletionBlock) completionBlock).call();
                        }
                        
                        adapter.refresh();
                        
                        /*
                         *  dismiss dialog
                         */
                        
                        dialogInterface.dismiss();
                        
                        /*
                         *  dismiss progress dialog
                         */
                        
                        CanaryCorePanesManager.kPanes().dismissProgressWindow();
                    });
                });
            });
        });
        
        // set button actions
        
        dialog.setNegativeButton(STR(R.string.Cancel), (dialogInterface, i) -> dialogInterface.cancel());
        
        // show dialog
        
        dialog.show();
    }
}
