package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.vhx.R;
import tv.vhx.ui.subscription.TvIasActionView;

/**
 * Binds tv_signin_step_layout; fields are resolved once in bind and never change afterwards.
 */
@MainThread
@SuppressWarnings("all")
public final class TvSigninStepLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TvIasActionView emailActionView;

  @NonNull
  public final Button forgotPasswordButton;

  @NonNull
  public final Button loginButton;

  @NonNull
  public final TvIasActionView passwordActionView;

  @NonNull
  public final ImageView qrCode;

  private TvSigninStepLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull TvIasActionView emailActionView, @NonNull Button forgotPasswordButton,
      @NonNull Button loginButton, @NonNull TvIasActionView passwordActionView,
      @NonNull ImageView qrCode) {
    this.rootView = rootView;
    this.emailActionView = emailActionView;
    this.forgotPasswordButton = forgotPasswordButton;
    this.loginButton = loginButton;
    this.passwordActionView = passwordActionView;
    this.qrCode = qrCode;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TvSigninStepLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TvSigninStepLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.tv_signin_step_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TvSigninStepLayoutBinding bind(@NonNull View rootView) {
    int id;
    // Stops at the first missing view, whose id the error then names.
    missingId: {
      id = R.id.email_action_view;
      TvIasActionView emailActionView = ViewBindings.findChildViewById(rootView, id);
      if (emailActionView == null) {
        break missingId;
      }

      id = R.id.forgot_password_button;
      Button forgotPasswordButton = ViewBindings.findChildViewById(rootView, id);
      if (forgotPasswordButton == null) {
        break missingId;
      }

      id = R.id.login_button;
      Button loginButton = ViewBindings.findChildViewById(rootView, id);
      if (loginButton == null) {
        break missingId;
      }

      id = R.id.password_action_view;
      TvIasActionView passwordActionView = ViewBindings.findChildViewById(rootView, id);
      if (passwordActionView == null) {
        break missingId;
      }

      id = R.id.qrCode;
      ImageView qrCode = ViewBindings.findChildViewById(rootView, id);
      if (qrCode == null) {
        break missingId;
      }

      return new TvSigninStepLayoutBinding((ConstraintLayout) rootView, emailActionView,
          forgotPasswordButton, loginButton, passwordActionView, qrCode);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
