/*
 * Binds settings_preference_title, whose root is an AppCompatTextView with no children, and
 * exposes that same view both as the root and as title. bind performs no id lookups, so it fails
 * only on a null root or a root of another type.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;

import tv.vhx.R;

@MainThread
@SuppressWarnings("all")
public final class SettingsPreferenceTitleBinding implements ViewBinding {
  @NonNull
  private final AppCompatTextView rootView;

  /**
   * Same instance as rootView, so text set through title changes the root.
   */
  @NonNull
  public final AppCompatTextView title;

  private SettingsPreferenceTitleBinding(@NonNull AppCompatTextView rootView,
      @NonNull AppCompatTextView title) {
    this.rootView = rootView;
    this.title = title;
  }

  @Override
  @NonNull
  public AppCompatTextView getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsPreferenceTitleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsPreferenceTitleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.settings_preference_title, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsPreferenceTitleBinding bind(@NonNull View rootView) {
    // @NonNull is not enforced at run time, and casting null would not fail, so null is rejected
    // here.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // title is the root itself, cast here and again when passed as rootView; if the root is not an
    // AppCompatTextView, this first cast throws ClassCastException.
    AppCompatTextView title = (AppCompatTextView) rootView;

    return new SettingsPreferenceTitleBinding((AppCompatTextView) rootView, title);
  }
}
