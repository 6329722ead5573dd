/*
 * Binds profile_header_layout, whose whole tree is a single ImageView, so bind does no child
 * lookups and simply wraps the root. Callers reach the image through getRoot(), which returns it
 * already typed as ImageView.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import tv.vhx.R;

@MainThread
@SuppressWarnings("all")
public final class ProfileHeaderLayoutBinding implements ViewBinding {
  @NonNull
  private final ImageView rootView;

  private ProfileHeaderLayoutBinding(@NonNull ImageView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public ImageView getRoot() {
    return rootView;
  }

  @NonNull
  public static ProfileHeaderLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProfileHeaderLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent true, parent must be non-null for addView.
    View root = inflater.inflate(R.layout.profile_header_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProfileHeaderLayoutBinding bind(@NonNull View rootView) {
    // Checked explicitly because @NonNull is not enforced at run time, and casting null would not
    // fail, leaving a binding with a null root.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not an ImageView throws ClassCastException.
    return new ProfileHeaderLayoutBinding((ImageView) rootView);
  }
}
