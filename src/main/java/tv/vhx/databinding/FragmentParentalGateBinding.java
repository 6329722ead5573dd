/*
 * Wraps the parental gate screen's view tree: it inflates fragment_parental_gate, finds each named
 * child by id, and exposes them as final fields so callers reach views without repeated lookups.
 * Both inflate overloads end in bind, which is the only place views are looked up. bind either
 * returns an instance with every field set or throws NullPointerException naming the first id it
 * could not find.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.vhx.R;

/**
 * Holds a ConstraintLayout root plus ten child views, and each field refers to a view inside the
 * inflated tree.
 */
@MainThread
@SuppressWarnings("all")
public final class FragmentParentalGateBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatTextView option01Button;

  @NonNull
  public final AppCompatTextView option02Button;

  @NonNull
  public final AppCompatTextView option03Button;

  @NonNull
  public final AppCompatTextView option04Button;

  @NonNull
  public final TextView titleTextView;

  @NonNull
  public final TextView tryAgainTextView;

  @NonNull
  public final TextView tv01;

  @NonNull
  public final TextView tvQuestion;

  @NonNull
  public final ConstraintLayout wrongAnswerContainer;

  @NonNull
  public final TextView wrongAnswerTextView;

  /**
   * Private, so bind is the only way to create an instance, and every instance has passed all
   * lookups.
   */
  private FragmentParentalGateBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatTextView option01Button, @NonNull AppCompatTextView option02Button,
      @NonNull AppCompatTextView option03Button, @NonNull AppCompatTextView option04Button,
      @NonNull TextView titleTextView, @NonNull TextView tryAgainTextView, @NonNull TextView tv01,
      @NonNull TextView tvQuestion, @NonNull ConstraintLayout wrongAnswerContainer,
      @NonNull TextView wrongAnswerTextView) {
    this.rootView = rootView;
    this.option01Button = option01Button;
    this.option02Button = option02Button;
    this.option03Button = option03Button;
    this.option04Button = option04Button;
    this.titleTextView = titleTextView;
    this.tryAgainTextView = tryAgainTextView;
    this.tv01 = tv01;
    this.tvQuestion = tvQuestion;
    this.wrongAnswerContainer = wrongAnswerContainer;
    this.wrongAnswerTextView = wrongAnswerTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout_ attributes have no parent to resolve against
   * and the caller must attach the returned root itself.
   */
  @NonNull
  public static FragmentParentalGateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentParentalGateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false so the call returns the layout's own root rather than parent, and parent only
    // supplies layout parameters. When attachToParent is true, parent must be non-null or addView
    // throws NullPointerException.
    View root = inflater.inflate(R.layout.fragment_parental_gate, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentParentalGateBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its id before searching, so a break leaves id holding the first missing
    // view. For example, if option_01_button is found but option_02_button is not, the block exits
    // with id = R.id.option_02_button and no later ids are checked.
    missingId: {
      id = R.id.option_01_button;
      // findChildViewById searches below rootView and returns null when nothing has the id; a view
      // with the id but another class fails here with ClassCastException instead.
      AppCompatTextView option01Button = ViewBindings.findChildViewById(rootView, id);
      if (option01Button == null) {
        break missingId;
      }

      id = R.id.option_02_button;
      AppCompatTextView option02Button = ViewBindings.findChildViewById(rootView, id);
      if (option02Button == null) {
        break missingId;
      }

      id = R.id.option_03_button;
      AppCompatTextView option03Button = ViewBindings.findChildViewById(rootView, id);
      if (option03Button == null) {
        break missingId;
      }

      id = R.id.option_04_button;
      AppCompatTextView option04Button = ViewBindings.findChildViewById(rootView, id);
      if (option04Button == null) {
        break missingId;
      }

      id = R.id.title_text_view;
      TextView titleTextView = ViewBindings.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      id = R.id.try_again_text_view;
      TextView tryAgainTextView = ViewBindings.findChildViewById(rootView, id);
      if (tryAgainTextView == null) {
        break missingId;
      }

      id = R.id.tv01;
      TextView tv01 = ViewBindings.findChildViewById(rootView, id);
      if (tv01 == null) {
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

      // The root is cast to ConstraintLayout only after all ten lookups succeed, so a root of
      // another type throws ClassCastException here rather than the missing-id error.
      return new FragmentParentalGateBinding((ConstraintLayout) rootView, option01Button,
          option02Button, option03Button, option04Button, titleTextView, tryAgainTextView, tv01,
          tvQuestion, wrongAnswerContainer, wrongAnswerTextView);
    }
    // getResourceName turns the numeric id into its package:type/name form, so the message names
    // the view instead of a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
