/*
 * Binds fragment_mail_list to eight typed handles: two AppBarLayouts, two MaterialToolbars, a
 * CheckBox, an inner LinearLayout, a RecyclerView and a SwipeRefreshLayout, all under a
 * LinearLayout root. The inflate overloads inflate the layout and pass the root to bind. bind
 * looks up the eight ids in a fixed order and returns only a binding with every field set. A
 * single missing view aborts binding with an exception naming that view's id.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;

import io.dallelin.android.R;

/**
 * Typed handles to actionAppBar, actionModeToolbar, appBar, checkboxParent, mailListLayout,
 * mainToolbar, recyclerview and refreshView of fragment_mail_list under a LinearLayout root.
 */
public final class FragmentMailListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppBarLayout actionAppBar;

  @NonNull
  public final MaterialToolbar actionModeToolbar;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final CheckBox checkboxParent;

  /**
   * mailListLayout is a LinearLayout found among the root's descendants, separate from the
   * LinearLayout root that getRoot returns.
   */
  @NonNull
  public final LinearLayout mailListLayout;

  @NonNull
  public final MaterialToolbar mainToolbar;

  @NonNull
  public final RecyclerView recyclerview;

  @NonNull
  public final SwipeRefreshLayout refreshView;

  /**
   * actionAppBar and appBar share the AppBarLayout type, as do actionModeToolbar and mainToolbar,
   * so keeping constructor arguments in order is what keeps each pair from being swapped.
   */
  private FragmentMailListBinding(@NonNull LinearLayout rootView,
      @NonNull AppBarLayout actionAppBar, @NonNull MaterialToolbar actionModeToolbar,
      @NonNull AppBarLayout appBar, @NonNull CheckBox checkboxParent,
      @NonNull LinearLayout mailListLayout, @NonNull MaterialToolbar mainToolbar,
      @NonNull RecyclerView recyclerview, @NonNull SwipeRefreshLayout refreshView) {
    this.rootView = rootView;
    this.actionAppBar = actionAppBar;
    this.actionModeToolbar = actionModeToolbar;
    this.appBar = appBar;
    this.checkboxParent = checkboxParent;
    this.mailListLayout = mailListLayout;
    this.mainToolbar = mainToolbar;
    this.recyclerview = recyclerview;
    this.refreshView = refreshView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMailListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMailListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with parent but no attach keeps parent-derived layout parameters while leaving
    // attachment to the branch below.
    View root = inflater.inflate(R.layout.fragment_mail_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMailListBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // Eight checks follow in the order actionAppBar, actionModeToolbar, appBar, checkboxParent,
      // mailListLayout, mainToolbar, recyclerview, refreshView, and each one reassigns id before
      // its lookup.
      id = R.id.actionAppBar;
      AppBarLayout actionAppBar = ViewBindings.findChildViewById(rootView, id);
      if (actionAppBar == null) {
        break missingId;
      }

      id = R.id.actionModeToolbar;
      MaterialToolbar actionModeToolbar = ViewBindings.findChildViewById(rootView, id);
      if (actionModeToolbar == null) {
        break missingId;
      }

      id = R.id.appBar;
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.checkboxParent;
      CheckBox checkboxParent = ViewBindings.findChildViewById(rootView, id);
      if (checkboxParent == null) {
        break missingId;
      }

      id = R.id.mailListLayout;
      LinearLayout mailListLayout = ViewBindings.findChildViewById(rootView, id);
      if (mailListLayout == null) {
        break missingId;
      }

      id = R.id.mainToolbar;
      MaterialToolbar mainToolbar = ViewBindings.findChildViewById(rootView, id);
      if (mainToolbar == null) {
        break missingId;
      }

      id = R.id.recyclerview;
      RecyclerView recyclerview = ViewBindings.findChildViewById(rootView, id);
      if (recyclerview == null) {
        break missingId;
      }

      // refreshView is checked last; a layout lacking only it still performs the seven earlier
      // lookups before failing.
      id = R.id.refreshView;
      SwipeRefreshLayout refreshView = ViewBindings.findChildViewById(rootView, id);
      if (refreshView == null) {
        break missingId;
      }

      // Every argument is non-null at this point; the cast requires a LinearLayout root and
      // otherwise throws ClassCastException.
      return new FragmentMailListBinding((LinearLayout) rootView, actionAppBar, actionModeToolbar,
          appBar, checkboxParent, mailListLayout, mainToolbar, recyclerview, refreshView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // For example, with checkboxParent absent, the fourth check breaks out and the message ends in
    // id/checkboxParent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
