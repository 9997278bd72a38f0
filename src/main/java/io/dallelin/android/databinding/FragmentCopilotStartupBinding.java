/*
 * Wraps the copilot startup layout, rooted at a CoordinatorLayout, and exposes 22 of its child
 * views: a Lottie animation, headers and suggestion texts, a selectable result view, feedback
 * thumbs, skip and continue buttons, several LinearLayouts, a ScrollView, an app bar and a
 * toolbar. Both inflate overloads inflate the layout and give its root to bind. bind looks up all
 * 22 children one after another, storing each id before the search, and breaks to a single
 * exception path on the first null. Only when all are found does it call the positional
 * constructor, so a returned holder never has an unset field.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textview.MaterialTextView;

import core.classes.views.CCSelectableTextView;

import io.dallelin.android.R;

public final class FragmentCopilotStartupBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final MaterialTextView WelcomeText;

  @NonNull
  public final LottieAnimationView animation;

  @NonNull
  public final com.google.android.material.appbar.AppBarLayout appBar;

  @NonNull
  public final MaterialButton btnContinue;

  @NonNull
  public final LinearLayout btnView;

  @NonNull
  public final LinearLayout feedback;

  @NonNull
  public final MaterialTextView header;

  @NonNull
  public final MaterialTextView or;

  /**
   * Typed as CCSelectableTextView from core.classes.views; the view with id result must be of that
   * class, or the typed lookup fails.
   */
  @NonNull
  public final CCSelectableTextView result;

  /**
   * Despite its name, this holds a LinearLayout (id scroll_view); the actual ScrollView is
   * scrollViewRoot, found by a different id.
   */
  @NonNull
  public final LinearLayout scrollView;

  @NonNull
  public final ScrollView scrollViewRoot;

  @NonNull
  public final MaterialButton skip;

  @NonNull
  public final MaterialButton skip2;

  @NonNull
  public final MaterialTextView subHeader;

  @NonNull
  public final MaterialTextView suggestion1;

  @NonNull
  public final MaterialTextView suggestion2;

  /**
   * Unlike suggestion1 and suggestion2, which are MaterialTextViews, this one is a
   * TextInputEditText.
   */
  @NonNull
  public final TextInputEditText suggestion3;

  @NonNull
  public final LinearLayout textView;

  @NonNull
  public final ShapeableImageView thumbDown;

  @NonNull
  public final ShapeableImageView thumbUp;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * A LinearLayout found by id below the root; it is not the same view as rootView.
   */
  @NonNull
  public final LinearLayout viewRoot;

  /**
   * All 23 arguments are positional, and several neighbours share a type (skip and skip2,
   * suggestion1 and suggestion2, thumbDown and thumbUp, header, or and subHeader), so a swapped
   * pair compiles and silently binds the wrong view.
   */
  private FragmentCopilotStartupBinding(@NonNull CoordinatorLayout rootView,
      @NonNull MaterialTextView WelcomeText, @NonNull LottieAnimationView animation,
      @NonNull com.google.android.material.appbar.AppBarLayout appBar,
      @NonNull MaterialButton btnContinue, @NonNull LinearLayout btnView,
      @NonNull LinearLayout feedback, @NonNull MaterialTextView header, @NonNull MaterialTextView or,
      @NonNull CCSelectableTextView result, @NonNull LinearLayout scrollView,
      @NonNull ScrollView scrollViewRoot, @NonNull MaterialButton skip,
      @NonNull MaterialButton skip2, @NonNull MaterialTextView subHeader,
      @NonNull MaterialTextView suggestion1, @NonNull MaterialTextView suggestion2,
      @NonNull TextInputEditText suggestion3, @NonNull LinearLayout textView,
      @NonNull ShapeableImageView thumbDown, @NonNull ShapeableImageView thumbUp,
      @NonNull MaterialToolbar toolbar, @NonNull LinearLayout viewRoot) {
    this.rootView = rootView;
    this.WelcomeText = WelcomeText;
    this.animation = animation;
    this.appBar = appBar;
    this.btnContinue = btnContinue;
    this.btnView = btnView;
    this.feedback = feedback;
    this.header = header;
    this.or = or;
    this.result = result;
    this.scrollView = scrollView;
    this.scrollViewRoot = scrollViewRoot;
    this.skip = skip;
    this.skip2 = skip2;
    this.subHeader = subHeader;
    this.suggestion1 = suggestion1;
    this.suggestion2 = suggestion2;
    this.suggestion3 = suggestion3;
    this.textView = textView;
    this.thumbDown = thumbDown;
    this.thumbUp = thumbUp;
    this.toolbar = toolbar;
    this.viewRoot = viewRoot;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCopilotStartupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCopilotStartupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view, so the parent only gives layout params; addView does
    // the attaching. If attachToParent is true, parent must not be null, or addView throws a
    // NullPointerException.
    View root = inflater.inflate(R.layout.fragment_copilot_startup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCopilotStartupBinding bind(@NonNull View rootView) {
    // Each lookup sets id first so the exception can name the missing view.
    int id;
    missingId: {
      // The checks run in this order and stop at the first null. If both header and toolbar are
      // absent, the break comes at header and only header is reported.
      id = R.id.WelcomeText;
      MaterialTextView WelcomeText = ViewBindings.findChildViewById(rootView, id);
      if (WelcomeText == null) {
        break missingId;
      }

      id = R.id.animation;
      // The typed lookup casts whatever view has this id. A view of another class throws a
      // ClassCastException here instead of taking the missing-view path.
      LottieAnimationView animation = ViewBindings.findChildViewById(rootView, id);
      if (animation == null) {
        break missingId;
      }

      id = R.id.appBar;
      com.google.android.material.appbar.AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.btnContinue;
      MaterialButton btnContinue = ViewBindings.findChildViewById(rootView, id);
      if (btnContinue == null) {
        break missingId;
      }

      id = R.id.btnView;
      LinearLayout btnView = ViewBindings.findChildViewById(rootView, id);
      if (btnView == null) {
        break missingId;
      }

      id = R.id.feedback;
      LinearLayout feedback = ViewBindings.findChildViewById(rootView, id);
      if (feedback == null) {
        break missingId;
      }

      id = R.id.header;
      MaterialTextView header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.or;
      MaterialTextView or = ViewBindings.findChildViewById(rootView, id);
      if (or == null) {
        break missingId;
      }

      id = R.id.result;
      CCSelectableTextView result = ViewBindings.findChildViewById(rootView, id);
      if (result == null) {
        break missingId;
      }

      // Resource names mix styles (scroll_view, scrollViewRoot, sub_header, WelcomeText), and each
      // must match the layout exactly.
      id = R.id.scroll_view;
      LinearLayout scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.scrollViewRoot;
      ScrollView scrollViewRoot = ViewBindings.findChildViewById(rootView, id);
      if (scrollViewRoot == null) {
        break missingId;
      }

      id = R.id.skip;
      MaterialButton skip = ViewBindings.findChildViewById(rootView, id);
      if (skip == null) {
        break missingId;
      }

      id = R.id.skip2;
      MaterialButton skip2 = ViewBindings.findChildViewById(rootView, id);
      if (skip2 == null) {
        break missingId;
      }

      id = R.id.sub_header;
      MaterialTextView subHeader = ViewBindings.findChildViewById(rootView, id);
      if (subHeader == null) {
        break missingId;
      }

      id = R.id.suggestion_1;
      MaterialTextView suggestion1 = ViewBindings.findChildViewById(rootView, id);
      if (suggestion1 == null) {
        break missingId;
      }

      id = R.id.suggestion_2;
      MaterialTextView suggestion2 = ViewBindings.findChildViewById(rootView, id);
      if (suggestion2 == null) {
        break missingId;
      }

      id = R.id.suggestion_3;
      // The view with id suggestion_3 must be a TextInputEditText, not a MaterialTextView like the
      // two before it.
      TextInputEditText suggestion3 = ViewBindings.findChildViewById(rootView, id);
      if (suggestion3 == null) {
        break missingId;
      }

      id = R.id.text_view;
      LinearLayout textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      id = R.id.thumb_down;
      ShapeableImageView thumbDown = ViewBindings.findChildViewById(rootView, id);
      if (thumbDown == null) {
        break missingId;
      }

      id = R.id.thumb_up;
      ShapeableImageView thumbUp = ViewBindings.findChildViewById(rootView, id);
      if (thumbUp == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.viewRoot;
      LinearLayout viewRoot = ViewBindings.findChildViewById(rootView, id);
      if (viewRoot == null) {
        break missingId;
      }

      // The argument order must match the constructor's parameter order one for one; same-typed
      // neighbours get no compiler check. The cast throws a ClassCastException if the root is not
      // a CoordinatorLayout.
      return new FragmentCopilotStartupBinding((CoordinatorLayout) rootView, WelcomeText, animation,
          appBar, btnContinue, btnView, feedback, header, or, result, scrollView, scrollViewRoot,
          skip, skip2, subHeader, suggestion1, suggestion2, suggestion3, textView, thumbDown,
          thumbUp, toolbar, viewRoot);
    }
    // id holds the last id set before the break, so the message names the first view that was
    // absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
