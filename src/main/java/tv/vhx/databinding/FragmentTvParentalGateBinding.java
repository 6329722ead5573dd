/*
 * Binds the TV parental gate screen: it inflates fragment_tv_parental_gate and resolves a logo,
 * four option controls, a try-again button and several text views by id, exposing them as final
 * fields. inflate always ends in bind, which looks views up in a fixed order and either returns an
 * instance with every field set or throws NullPointerException naming the first id it could not
 * find. Unlike FragmentParentalGateBinding, the options and try-again control are TvIasActionView
 * instances, and newAccountLayout is not looked up at all.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.vhx.R;
import tv.vhx.ui.subscription.TvIasActionView;

@MainThread
@SuppressWarnings("all")
public final class FragmentTvParentalGateBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView logo;

  /**
   * Same object as rootView and getRoot(), so any change made through one shows through the other.
   */
  @NonNull
  public final ConstraintLayout newAccountLayout;

  @NonNull
  public final TvIasActionView option01Button;

  @NonNull
  public final TvIasActionView option02Button;

  @NonNull
  public final TvIasActionView option03Button;

  @NonNull
  public final TvIasActionView option04Button;

  @NonNull
  public final TextView titleTextView;

  @NonNull
  public final TvIasActionView tryAgainButton;

  @NonNull
  public final TextView tryAgainTextView;

  @NonNull
  public final TextView tvAskYourParents;

  @NonNull
  public final TextView tvQuestion;

  @NonNull
  public final ConstraintLayout wrongAnswerContainer;

  @NonNull
  public final TextView wrongAnswerTextView;

  /**
   * bind passes the same instance for rootView and newAccountLayout.
   */
  private FragmentTvParentalGateBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView logo, @NonNull ConstraintLayout newAccountLayout,
      @NonNull TvIasActionView option01Button, @NonNull TvIasActionView option02Button,
      @NonNull TvIasActionView option03Button, @NonNull TvIasActionView option04Button,
      @NonNull TextView titleTextView, @NonNull TvIasActionView tryAgainButton,
      @NonNull TextView tryAgainTextView, @NonNull TextView tvAskYourParents,
      @NonNull TextView tvQuestion, @NonNull ConstraintLayout wrongAnswerContainer,
      @NonNull TextView wrongAnswerTextView) {
    this.rootView = rootView;
    this.logo = logo;
    this.newAccountLayout = newAccountLayout;
    this.option01Button = option01Button;
    this.option02Button = option02Button;
    this.option03Button = option03Button;
    this.option04Button = option04Button;
    this.titleTextView = titleTextView;
    this.tryAgainButton = tryAgainButton;
    this.tryAgainTextView = tryAgainTextView;
    this.tvAskYourParents = tvAskYourParents;
    this.tvQuestion = tvQuestion;
    this.wrongAnswerContainer = wrongAnswerContainer;
    this.wrongAnswerTextView = wrongAnswerTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTvParentalGateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTvParentalGateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so parent only supplies layout parameters; attachToParent with a null
    // parent throws at addView.
    View root = inflater.inflate(R.layout.fragment_tv_parental_gate, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTvParentalGateBinding bind(@NonNull View rootView) {
    int id;
    // Each id is stored before its lookup, so after a break the variable names the first missing
    // view, and lookups stop at that failure.
    missingId: {
      id = R.id.logo;
      AppCompatImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      // The root view itself is the new account layout
      ConstraintLayout newAccountLayout = (ConstraintLayout) rootView;

      id = R.id.option_01_button;
      // A view with this id but another class fails with ClassCastException at this assignment
      // rather than with the missing-id message.
      TvIasActionView option01Button = ViewBindings.findChildViewById(rootView, id);
      if (option01Button == null) {
        break missingId;
      }

      id = R.id.option_02_button;
      TvIasActionView option02Button = ViewBindings.findChildViewById(rootView, id);
      if (option02Button == null) {
        break missingId;
      }

      id = R.id.option_03_button;
      TvIasActionView option03Button = ViewBindings.findChildViewById(rootView, id);
      if (option03Button == null) {
        break missingId;
      }

      id = R.id.option_04_button;
      TvIasActionView option04Button = ViewBindings.findChildViewById(rootView, id);
      if (option04Button == null) {
        break missingId;
      }

      id = R.id.title_text_view;
      TextView titleTextView = ViewBindings.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      // The order of lookups only decides which id is reported when several are missing; here
      // try_again_button is checked before try_again_text_view.
      id = R.id.try_again_button;
      TvIasActionView tryAgainButton = ViewBindings.findChildViewById(rootView, id);
      if (tryAgainButton == null) {
        break missingId;
      }

      id = R.id.try_again_text_view;
      TextView tryAgainTextView = ViewBindings.findChildViewById(rootView, id);
      if (tryAgainTextView == null) {
        break missingId;
      }

      id = R.id.tv_ask_your_parents;
      TextView tvAskYourParents = ViewBindings.findChildViewById(rootView, id);
      if (tvAskYourParents == null) {
        break missingId;
      }

      id = R.id.tv_question;
      TextView tvQuestion = ViewBindings.findChildViewById(rootView, id);
      if (tvQuestion == null) {
        break missingId;
      }

      id = R.id.wrong_answer_container;
      ConstraintLayout wrongAnswerContainer = ViewBindings.findChildViewById(rootView, id);
      if (wrongAnswerContainer == null) {
        break missingId;
      }

      id = R.id.wrong_answer_text_view;
      TextView wrongAnswerTextView = ViewBindings.findChildViewById(rootView, id);
      if (wrongAnswerTextView == null) {
        break missingId;
      }

      // Reached only when all twelve lookups succeed.
      return new FragmentTvParentalGateBinding((ConstraintLayout) rootView, logo, newAccountLayout,
          option01Button, option02Button, option03Button, option04Button, titleTextView,
          tryAgainButton, tryAgainTextView, tvAskYourParents, tvQuestion, wrongAnswerContainer,
          wrongAnswerTextView);
    }
    // For example, a layout lacking tv_ask_your_parents with every earlier view present yields a
    // message ending in that id's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
