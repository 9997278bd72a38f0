/*
 * Shows one session's aliases in a list and lets the user swipe a row to change it: a right swipe
 * toggles whether the alias is the default, and a left swipe removes it. The session is found by
 * username from the "session" argument in onCreate, or from saved state in onCreateView, and
 * without a session no view is built. The ItemTouchHelper callback draws the swipe background in
 * onChildDraw and applies the change in onSwiped. handleRowAnimation then slides the row back and
 * re-attaches the helper, and refresh reloads the adapter. A sync-modified notification observer
 * also refreshes the list on the main thread.
 */
package io.dallelin.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import async.DelayedExecutor;
import async.Executor;

import core.classes.CCSwipeHelper;

import io.dallelin.android.R;
import io.dallelin.android.adapters.AliasesAdapter;
import io.dallelin.android.databinding.FragmentAliasesBinding;

import java.util.concurrent.TimeUnit;

import managers.CCSwipeManager;
import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreAliasManager;
import managers.CanaryCoreFirestoreManager;
import managers.CanaryCoreNotificationService;
import managers.CanaryCoreUtilitiesManager;

import objects.CCAlias;
import objects.CCSession;
import objects.CCSwipe;
import objects.blocks.SwipeCompletionHandler;

import shared.CCAnalyticsManager;
import shared.CCLocalizationManager;

public class AliasesFragment extends CCFragment {
  
  /**
   * View binding inflated in onCreateView; swipe code and finishSwipe reach the RecyclerView
   * through it.
   */
  public FragmentAliasesBinding outlets;
  
  /**
   * Account whose aliases are listed, resolved from a username string; stays null if no account
   * matches that username.
   */
  public CCSession session;
  AliasesAdapter adapter;
  
  /**
   * Reused for every swipe frame drawn in onChildDraw, so no Paint is allocated per frame.
   */
  Paint swipePaint = new Paint();
  
  /**
   * Copies isCurrentlyActive from the latest swipe frame, so it is true while the finger is still
   * down.
   */
  boolean isDragging;
  
  /**
   * dX of the previous swipe frame, handed to CCSwipeHelper.renderSwipe together with the current
   * dX.
   */
  float lastDX;
  
  ItemTouchHelper swiper;
  
  ItemTouchHelper.SimpleCallback swiperCallback;
  
  /**
   * Animates the row's translationX from its current offset back to 0. When the animation ends,
   * the helper is detached and re-attached, which clears the state ItemTouchHelper keeps for the
   * swiped row so that row can be swiped again.
   */
  private void finishSwipe (RecyclerView.ViewHolder holder) {
    
    if (holder.itemView == null) return;
    
    ObjectAnimator anim = ObjectAnimator.ofFloat(holder.itemView, "translationX",
            holder.itemView.getTranslationX(), 0f);
    
    anim.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd (Animator animation) {
        
        super.onAnimationEnd(animation);
        
        swiper.attachToRecyclerView(null);
        swiper.attachToRecyclerView(outlets.aliasRv);
      }
    });
    
    anim.setInterpolator(new AccelerateDecelerateInterpolator());
    
    anim.start();
  }
  
  @Override
  public String fragmentTitle () {
    
    return CCLocalizationManager.STR(R.string.Aliases);
  }
  
  /**
   * With quick set, the slide-back waits 300 ms on DelayedExecutor and then hops to the main
   * thread, because view animation must run there. The callback is called at once with true in
   * both branches, so in quick mode the caller's refresh runs before the row starts moving back.
   */
  public void handleRowAnimation (RecyclerView.ViewHolder holder, boolean quick, SwipeCompletionHandler callback) {
    
    if (quick) {
      
      DelayedExecutor.getInstance().executeDelayed(() -> {
        
        Executor.executeOnMainThread(() -> finishSwipe(holder));
      }, 300, TimeUnit.MILLISECONDS);
    }
    
    else {
      
      finishSwipe(holder);
    }
    
    callback.call(true);
  }
  
  @Override
  public void onCreate (Bundle state) {
    
    super.onCreate(state);
    
    // The username is stored under the "session" argument key; an unknown username leaves session
    // null, which onCreateView checks.
    String usernameID = this.getArguments().getString("session");
    
    this.session = CanaryCoreAccountsManager.kAccounts().accountForUsername(usernameID);
  }
  
  @Override
  public View onCreateView (LayoutInflater inflater, ViewGroup parent, Bundle state) {
    
    this.outlets = FragmentAliasesBinding.inflate(inflater, parent, false);
    
    // Falls back to the username that onSaveInstanceState wrote under the same "session" key.
    if (this.session == null) {
      
      if (state != null) {
        
        String usernameID = state.getString("session");
        
        this.session = CanaryCoreAccountsManager.kAccounts().accountForUsername(usernameID);
      }
    }
    
    // No session means no view: the fragment returns null before any list or swipe setup.
    if (this.session == null) return null;
    
    View view = this.outlets.getRoot();
    
    this.outlets.title.setText(this.session.username().toUpperCase());
    
    adapter = new AliasesAdapter(this.session);
    
    this.outlets.aliasRv.setLayoutManager(new LinearLayoutManager(view.getContext()));
    // With no item animator, a refresh replaces rows without default change animations running
    // over the translation reset.
    this.outlets.aliasRv.setItemAnimator(null);
    this.outlets.aliasRv.setAdapter(adapter);
    
    // Makes the hosting activity rebuild its options menu for this screen.
    this.getActivity().invalidateOptionsMenu();
    
    // Drag flags 0 and swipe flags LEFT|RIGHT: rows can't be dragged, only swiped in either
    // direction.
    swiperCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
      
      @Override
      public int getSwipeDirs (RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        
        // The last row cannot be swiped.
        if (viewHolder.getAdapterPosition() == AliasesFragment.this.adapter.getItemCount() - 1)
          return 0;
        
        return super.getSwipeDirs(recyclerView, viewHolder);
      }
      
      @Override
      public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
        
        // A row counts as swiped only after it moves half its width; shorter swipes spring back
        // without onSwiped.
        return 0.5f;
      }
      
      @Override
      public boolean onMove (RecyclerView  rv, RecyclerView.ViewHolder vh, RecyclerView.ViewHolder target) {
        
        return false;
      }
      
      @Override
      public void onChildDraw (Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder vh2, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        
        // The row under the finger is looked up on every frame so that the right-swipe label can
        // reflect its current isDefault.
        int position = vh2.getAdapterPosition();
        
        CCAlias row = AliasesFragment.this.adapter.getItem(position);
        
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
          
          if (isDragging != isCurrentlyActive) {
            
            isDragging = isCurrentlyActive;
          }
          
          CCSwipe swipe;
          boolean render = true;
          
          // A right swipe (for example dX = +120) builds a text swipe reading "Default", with size
          // 13 and the global highlight colour; its subtext says "Undo Default" if the alias is
          // already default, else "Make Default".
          if (dX > 0f) {
            
            String text = CCLocalizationManager.STR(R.string.Default);
            
            String subText = CCLocalizationManager.STR(row.isDefault ? R.string.Undo_Default  : R.string.Make_Default);
            
            swipe = CCSwipe.swipeWithText(text, 13, subText, CanaryCoreUtilitiesManager.kUtils().globalHighlightColor());
          }
          
          else if (dX < 0) {
            
            // A left swipe uses the preset swipe of type 4 from CCSwipeManager.
            swipe = CCSwipeManager.kSwipes().swipeForType(4);
          }
          
          else {
            
            render = false;
            swipe = null;
          }
          
          // Nothing is drawn at dX 0, so a row resting in place shows no background.
          if (render && dX != 0) {
            
            CCSwipeHelper.renderSwipe(
                    swipe,
                    canvas,
                    swipePaint,
                    vh2,
                    dX,
                    AliasesFragment.this.lastDX);
          }
          
          // Stored after rendering so the next frame receives this frame's dX as its previous
          // value.
          AliasesFragment.this.lastDX = dX;
        }
        
        // The default implementation moves the row by dX; the custom drawing above only paints
        // behind it.
        super.onChildDraw(canvas, recyclerView, vh2, dX, dY, actionState, isCurrentlyActive);
      }
      
      @Override
      public void onSwiped (RecyclerView.ViewHolder vh2, int direction) {
        
        int position = vh2.getAdapterPosition();
        
        CCAlias row = AliasesFragment.this.adapter.getItem(position);
        
        if (direction == ItemTouchHelper.LEFT) {
          
          // A left swipe on an alias whose mailbox is null or empty changes nothing and returns
          // before any animation.
          if (row.mailbox == null || row.mailbox.length() == 0) {
            
            return;
          }
          
          // The removal is applied to the local alias store first, then reported to Firestore as a
          // deletion.
          CanaryCoreAliasManager.kAlias().removeAlias(row);
  
          CanaryCoreFirestoreManager.kFirestore().deletedItem(row);
          
          // After the slide-back is scheduled, the list reloads so the removed alias disappears.
          handleRowAnimation(vh2, true, (complete) -> {
            
            AliasesFragment.this.refresh();
          });
        }
        
        else if (direction == ItemTouchHelper.RIGHT) {
          
          // Both branches flip isDefault and increment modseq before re-registering the alias and
          // reporting the update to Firestore. For example, a default alias at modseq 4 becomes
          // non-default at modseq 5.
          if (row.isDefault) {
  
            row.isDefault = false;
            row.modseq++;
  
            CanaryCoreAliasManager.kAlias().registerAlias(row);
  
            CanaryCoreFirestoreManager.kFirestore().updatedItem(row);
          
          }
          
          else {
  
            row.isDefault = true;
            row.modseq++;
  
            CanaryCoreAliasManager.kAlias().registerAlias(row);
  
            CanaryCoreFirestoreManager.kFirestore().updatedItem(row);
          }
          
          handleRowAnimation(vh2, true, (complete) -> {
            
            AliasesFragment.this.refresh();
          });
        }
      }
    };
    
    // The helper is kept in a field because finishSwipe detaches and re-attaches it after each
    // swipe.
    this.swiper = new ItemTouchHelper(swiperCallback);
    this.swiper.attachToRecyclerView(this.outlets.aliasRv);
    
    // Any syncable modification reloads the list, posted to the main thread because the adapter
    // refresh touches views.
    CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.NotificationSyncableModified, (o, arg) -> {
      
      Executor.executeOnMainThread(() -> {
        
        AliasesFragment.this.refresh();
      });
    });
    
    return view;
  }
  
  @Override
  public void onResume () {
    
    super.onResume();
    
    CCAnalyticsManager.kAnalytics().trackScreen("AliasesFragment", this.getContext());
  }
  
  @Override
  public void onSaveInstanceState (Bundle state) {
    
    // Writes the username under "session", the key onCreateView reads back when the arguments
    // produced no session.
    state.putString("session", this.session.username());
    
    super.onSaveInstanceState(state);
  }
  
  @Override
  public void refresh () {
    
    // Delegates to the adapter, which reloads the aliases for the session it was built with.
    this.adapter.refresh();
  }
}
