/*
 * Wraps the inflated view_chat_room layout, whose root is a FrameLayout, as a view binding. Both
 * inflate overloads inflate without attaching, add the root to the parent when asked, then pass it
 * to bind, which casts and stores it for getRoot.
 */
package com.norletro.ai.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.norletro.ai.R;

public final class ViewChatRoomBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private ViewChatRoomBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewChatRoomBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewChatRoomBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view the layout root rather than the parent.
    View root = inflater.inflate(R.layout.view_chat_room, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewChatRoomBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a FrameLayout fails this cast with ClassCastException.
    return new ViewChatRoomBinding((FrameLayout) rootView);
  }
}
