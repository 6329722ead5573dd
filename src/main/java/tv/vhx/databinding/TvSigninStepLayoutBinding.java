/*
 * Gives typed access to the views of the TV sign-in step layout. inflate creates the layout,
 * optionally adds it to a parent, and the private constructor looks up each child by id once, so
 * the public fields point at views inside the returned root.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import tv.vhx.R;
import tv.vhx.ui.subscription.TvIasActionView;

/** View binding of tv_signin_step_layout. */
public final class TvSigninStepLayoutBinding implements ViewBinding {
  private final ConstraintLayout rootView;
  public final TvIasActionView emailActionView;
  public final Button forgotPasswordButton;
  public final Button loginButton;
  public final TvIasActionView passwordActionView;
  public final ImageView qrCode;

  private TvSigninStepLayoutBinding(ConstraintLayout root) {
    rootView = root;
    emailActionView = root.findViewById(R.id.email_action_view);
    forgotPasswordButton = root.findViewById(R.id.forgot_password_button);
    loginButton = root.findViewById(R.id.login_button);
    passwordActionView = root.findViewById(R.id.password_action_view);
    qrCode = root.findViewById(R.id.qrCode);
  }

  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static TvSigninStepLayoutBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so the root is the layout itself; the cast fails with
    // ClassCastException if that root is not a ConstraintLayout.
    View root = inflater.inflate(R.layout.tv_signin_step_layout, parent, false);
    if (attachToParent) parent.addView(root);
    return new TvSigninStepLayoutBinding((ConstraintLayout) root);
  }
}
