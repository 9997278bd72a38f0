/*
 * Shows the details of one PGP key ring in a list and lets the user act on it. onCreate takes the
 * ring from the fragment's ctx object or, after recreation, reloads it by the key ID that
 * onSaveInstanceState stored. If neither works, the current activity goes back. The options menu
 * offers Add when the PGP manager has no key under this ID, or Clear Password when it does and a
 * passphrase is stored. Swiping mailbox, domain or user-id rows removes that entry and refreshes
 * the adapter, and the floating button writes the armored public key to a file and opens compose
 * with it attached.
 */
package io.dallelin.android.fragments;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import core.classes.CCSwipeHelper;
import core.managers.CanaryCoreContextManager;
import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.adapters.PGPKeyInfoAdapter;
import io.dallelin.android.databinding.FragmentPgpKeyInfoBinding;
import io.dallelin.android.holders.TextViewHolder;
import io.dallelin.android.objects.CCActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import managers.CCSwipeManager;
import managers.pgp.CanaryCorePGPManager;
import managers.pgp.objects.CCPGPKeyRing;

import objects.CCComposeData;
import objects.CCNullSafety;

import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;

import shared.CCAnalyticsManager;
import shared.CCLocalizationManager;

public class PGPKeyInfoFragment extends CCFragment
{
    // Constants
    public static final String pgpKeyId = "pgpKeyId";
    FragmentPgpKeyInfoBinding outlets;
    // Properties
    CCPGPKeyRing keyRing;
    PGPKeyInfoAdapter adapter;
    ItemTouchHelper swiper;
    ItemTouchHelper.SimpleCallback swiperCallback;
    Paint paint = new Paint();
    /**
     * Swipe offset from the previous onChildDraw call, passed to renderSwipe alongside the current
     * dX.
     */
    float lastDX = 0;

    // CCFragment

    @Override
    public String fragmentTitle()
    {
        return CCLocalizationManager.STR( R.string.Key_Information );
    }

    // Getters & Setters

    public boolean hasPassword()
    {
        // Returns the passphrase state of the first key ID from allKeyIDs only, because the loop
        // returns on its first pass. An empty set yields false.
        for ( Long userIdKey : this.keyRing.allKeyIDs() ) {
            return CanaryCorePGPManager.kPGP().hasPassphraseForKeyID( userIdKey );
        }
        return false;
    }

    public boolean importAllowed()
    {
        // Import is offered only while the manager holds no key under this ring's key ID.
        return !CanaryCorePGPManager.kPGP().hasKeyForKeyID( this.keyRing.getKeyId() );
    }

    // Fragment

    @Override
    public void onCreate( @Nullable Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // Key, if present
        if ( this.ctx instanceof CCPGPKeyRing ) {
            // The ring handed in as ctx is preferred. Any other ctx value leaves keyRing null for
            // the restore path below.
            this.keyRing = (CCPGPKeyRing) this.ctx;
        }

        // Key, again, if needed
        if ( this.keyRing == null && savedInstanceState != null ) {
            // Reloads by the key ID that onSaveInstanceState wrote.
            long keyId = savedInstanceState.getLong( pgpKeyId );
            this.keyRing = CanaryCorePGPManager.kPGP().keyForIdentifier(keyId,0);
        }

        // If no key, there's no point to this screen..
        if ( this.keyRing == null ) {
            // With no ring there is nothing to show, so the current activity is asked to go back.
            CanaryCorePanesManager.kPanes().withCurrentActivity( CCActivity::onBackPressed );
        }

    }

    @Override
    public void onCreateFragmentOptionsMenu(Menu menu)
    {
        super.onCreateFragmentOptionsMenu( menu );

        // At most one item is added: a key not yet held gets Add, a held key with a stored
        // passphrase gets Clear Password, and otherwise the menu stays empty.
        if ( importAllowed() ) {
            MenuItem item = menu.add( 0, 1, 0, CCLocalizationManager.STR( R.string.Add ) );
            item.setOnMenuItemClickListener( click -> {
                saveKey();
                return false;
            } );
            item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
        } else if ( hasPassword() ) {
            MenuItem item = menu.add( 0, 1, 0, CCLocalizationManager.STR( R.string.Clear_Password ) );
            item.setOnMenuItemClickListener( click -> {
                // The item hides itself in the completion callback once clearing finishes.
                CanaryCorePGPManager.kPGP().clearPasswordForKeyIdentifier( this.keyRing, true, () -> item.setVisible( false ) );
                return false;
            } );
            item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
        }

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Outlets
        outlets = FragmentPgpKeyInfoBinding.inflate( inflater, container, false );
        // UI
        View view = outlets.getRoot();
        this.adapter = new PGPKeyInfoAdapter( this.keyRing );
        this.outlets.recyclerview.setLayoutManager( new LinearLayoutManager( view.getContext() ) );
        this.outlets.recyclerview.setAdapter( this.adapter );
        // Swiper
        this.swiperCallback = new ItemTouchHelper.SimpleCallback( 0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT ) {

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

                // Verify
                if ( viewHolder == null || viewHolder.getItemViewType() == -1 || viewHolder.getItemViewType() == 1 || !( viewHolder instanceof TextViewHolder ) ) return 0;

                // Only mailbox (5), domain (6) and user id (7) rows can be swiped
                TextViewHolder textViewHolder = (TextViewHolder) viewHolder;
                boolean allowSwipeGesture = ( textViewHolder.type == 5 || textViewHolder.type == 6 || textViewHolder.type == 7 );
                if ( allowSwipeGesture ) {
                    // Allowed rows get the LEFT and RIGHT directions passed to the constructor.
                    // Returning 0 anywhere else disables swiping for that row.
                    return super.getSwipeDirs(recyclerView, viewHolder);
                } else {
                    return 0;
                }

            }

            @Override
            public float getSwipeThreshold(@NonNull RecyclerView.ViewHolder viewHolder) 
            {
                // A row must be dragged half its width before it counts as swiped.
                return 0.5f;
            }

            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) 
            {
                // Reordering is off: no drag directions were given to the constructor, and every
                // move is refused.
                return false;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) 
            {

                if ( viewHolder instanceof TextViewHolder ) {
                    TextViewHolder textViewHolder = (TextViewHolder) viewHolder;
                    if ( textViewHolder.type == 5 ) {
                        // Both swipe directions remove the entry, because direction is never
                        // checked.
                        CanaryCorePGPManager.kPGP().removeMailbox( textViewHolder.text, keyRing.getKeyId() );
                    } else if ( textViewHolder.type == 6 ) {
                        CanaryCorePGPManager.kPGP().removeDomain( textViewHolder.text, keyRing.getKeyId() );
                    } else if ( textViewHolder.type == 7 ) {
                        // User-id removal takes the whole ring and refreshes again through its own
                        // callback, on top of the refresh below.
                        CanaryCorePGPManager.kPGP().removeUserId(textViewHolder.text, keyRing, () -> adapter.refresh() );
                    }
                }
                // Refresh runs after every swipe, including rows whose type matched none of the
                // branches.
                adapter.refresh();

            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

                // Render
                if ( actionState == ItemTouchHelper.ACTION_STATE_SWIPE ) {
                    if (dX != 0) {
                        // Every row draws its swipe background with swipe configuration 4, using
                        // this frame's dX and the previous frame's lastDX.
                        CCSwipeHelper.renderSwipe(CCSwipeManager.kSwipes().swipeForType( 4 ), c, paint, viewHolder, dX, lastDX);
                    }
                    // Stored after drawing so the next frame sees this frame's offset. A dX of 0
                    // skips drawing but still resets lastDX.
                    lastDX = dX;
                }

                // Handoff
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

            }

        };
        this.swiper = new ItemTouchHelper( this.swiperCallback );
        // Attaching activates the callback above on this list.
        this.swiper.attachToRecyclerView( this.outlets.recyclerview );
        // Menu
        this.getActivity().invalidateOptionsMenu();
        // Keyboard fix
        CanaryCorePanesManager.kPanes().hideKeyboardIfNeeded( this );
        // Send public key via compose
        this.outlets.floatingActionButton.setOnClickListener( v -> sendPublicKey() );
        // The send button shows only when the ring has a public part. sendPublicKey separately
        // requires a public ring and an encryption key.
        if ( this.keyRing.hasPublic() ) {
            this.outlets.floatingActionButton.setVisibility( View.VISIBLE );
        } else {
            this.outlets.floatingActionButton.setVisibility( View.GONE );
        }
        return view;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Forces the activity to rebuild its options menu when this fragment pauses.
        CanaryCorePanesManager.kPanes().withCurrentActivity( CCActivity::invalidateOptionsMenu );
    }

    @Override
    public void onResume()
    {
        super.onResume();
        CCAnalyticsManager.kAnalytics().trackScreen( "PGPKeyInfoFragment", this.getContext() );
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        // keyRing must be non-null here. Only its key ID is saved, and onCreate reloads the ring
        // from it.
        outState.putLong( pgpKeyId, this.keyRing.getKeyId() );
        super.onSaveInstanceState(outState);
    }

    /**
     * After importing, importAllowed turns false, so invalidating the menu replaces Add with Clear
     * Password or with nothing.
     */
    public void saveKey()
    {
        // Input
        ArrayList<CCPGPKeyRing> toImport = new ArrayList<>();
        // importKeys takes a list, so the single ring is wrapped.
        toImport.add( this.keyRing );
        // Import
        CanaryCorePGPManager.kPGP().importKeys( toImport );
        // UI
        this.adapter.refresh();
        // Menu
        this.getActivity().invalidateOptionsMenu();
    }

    public void sendPublicKey()
    {
        try {
            PGPPublicKeyRing publicKeyRing = this.keyRing.publicKeyRing();
            // Nothing happens unless both a public ring and an encryption key exist.
            if ( publicKeyRing != null && this.keyRing.getEncryptionKey() != null ) {
                // Vars
                PGPPublicKey publicKey = publicKeyRing.getPublicKey();
                String format = CanaryCorePGPManager.kPGP().armoredForPublicKey( publicKeyRing );
                // The file goes under the location from getDatabaseFile and is named from the
                // lowercase hex key ID plus "_Public.asc". For example, key ID 0x1A2B gives
                // 1a2b_Public.asc.
                File attachment = new File( CanaryCoreContextManager.kContext().getDatabaseFile(), Long.toHexString( publicKey.getKeyID() ).replace( " ", "_" ) + "_Public" + ".asc" );
                // Body
                FileOutputStream nsFileStream = new FileOutputStream( attachment );
                // Armored key text is ASCII, so the default-charset bytes match the text.
                nsFileStream.write( format.getBytes() );
                nsFileStream.flush();
                // The stream is closed before compose opens, so the attachment is fully written.
                nsFileStream.close();
                // Populate
                CCComposeData popluate = new CCComposeData();
                // The subject uses the ring's user ID, or the hex key ID when that is null.
                popluate.subject = "Public Key " + ( this.keyRing.userID() != null ? this.keyRing.userID() : Long.toHexString( publicKey.getKeyID() ) );
                popluate.body = "Attached";
                popluate.atts = CCNullSafety.newList( new File[]{ attachment } );
                // Open
                CanaryCorePanesManager.kPanes().showComposeWithComposeData( popluate );
            }
        } catch ( Exception e ) {
            // Any failure only logs the stack trace, and compose is not opened when the error
            // comes before it.
            e.printStackTrace();
        }
    }

}
