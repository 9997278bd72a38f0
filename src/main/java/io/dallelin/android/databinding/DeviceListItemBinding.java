/*
 * Binds the device_list_item layout, whose root is a LinearLayout, to fields for an avatar
 * container, the avatar image, a divider and two text views for a last-seen value and a username.
 * inflate produces the view tree and hands its root to bind. bind checks the five children in
 * declaration order and returns the binding only when all of them are present.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.divider.MaterialDivider;

import io.dallelin.android.R;

public final class DeviceListItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RelativeLayout avatar;

  @NonNull
  public final ImageView avatarImageView;

  @NonNull
  public final MaterialDivider divider;

  @NonNull
  public final TextView lastSeen;

  @NonNull
  public final TextView username;

  private DeviceListItemBinding(@NonNull LinearLayout rootView, @NonNull RelativeLayout avatar,
      @NonNull ImageView avatarImageView, @NonNull MaterialDivider divider,
      @NonNull TextView lastSeen, @NonNull TextView username) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.avatarImageView = avatarImageView;
    this.divider = divider;
    this.lastSeen = lastSeen;
    this.username = username;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DeviceListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The one-argument inflate delegates here with a null parent and false. With a real parent and
   * false, the item is sized against that parent but left detached for the caller to attach.
   */
  @NonNull
  public static DeviceListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.device_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DeviceListItemBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // The lookups stop at the first null. A layout lacking both divider and username therefore
    // reports only divider, because divider is checked first.
    missingId: {
      id = R.id.avatar;
      RelativeLayout avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.avatarImageView;
      ImageView avatarImageView = ViewBindings.findChildViewById(rootView, id);
      if (avatarImageView == null) {
        break missingId;
      }

      id = R.id.divider;
      MaterialDivider divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      // The layout id is last_seen while the field is lastSeen; the two must stay in step when the
      // layout changes.
      id = R.id.last_seen;
      TextView lastSeen = ViewBindings.findChildViewById(rootView, id);
      if (lastSeen == null) {
        break missingId;
      }

      id = R.id.username;
      TextView username = ViewBindings.findChildViewById(rootView, id);
      if (username == null) {
        break missingId;
      }

      // Fails with a ClassCastException if the inflated root is not a LinearLayout.
      return new DeviceListItemBinding((LinearLayout) rootView, avatar, avatarImageView, divider,
          lastSeen, username);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
