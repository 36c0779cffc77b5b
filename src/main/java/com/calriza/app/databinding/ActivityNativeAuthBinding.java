/*
 * Binds the views of the activity_native_auth layout to typed, final fields, so callers can reach
 * 47 child views without their own lookups. Both inflate overloads build the view tree and hand
 * its root to bind. bind finds each child by its R.id in a fixed order and returns a binding only
 * when every lookup succeeds. The first id that finds nothing stops the search and is reported in
 * a NullPointerException. An instance holds no state beyond the view references fixed at
 * construction.
 */
package com.calriza.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.calriza.app.R;

/**
 * The class is final with a private constructor, so bind is the only way to get an instance. That
 * guarantees every field below has passed bind's null check.
 */
public final class ActivityNativeAuthBinding implements ViewBinding {
  /**
   * This is the layout's top view, typed as RelativeLayout because bind casts the root to that
   * class before construction.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Each public field is assigned once in the constructor and never reassigned. A field is never
   * null on a constructed binding, because bind throws before construction if its lookup fails.
   */
  @NonNull
  public final EditText adminEmailInput;

  @NonNull
  public final Button adminEmailLoginBtn;

  @NonNull
  public final Button adminEmailRegisterBtn;

  @NonNull
  public final EditText adminPasswordInput;

  @NonNull
  public final EditText authAgeInput;

  @NonNull
  public final ImageView authBottomLogo;

  @NonNull
  public final FrameLayout authConnectingBanner;

  /**
   * This group and the two radio buttons after it are separate fields, each found by its own id
   * from rootView. Nothing here checks that the buttons sit inside the group.
   */
  @NonNull
  public final RadioGroup authEmailModeGroup;

  @NonNull
  public final RadioButton authEmailModeLogin;

  @NonNull
  public final RadioButton authEmailModeRegister;

  @NonNull
  public final LinearLayout authFooterSection;

  @NonNull
  public final TextView authHeaderTitle;

  @NonNull
  public final TextView authHeaderWelcome;

  @NonNull
  public final Spinner authLocationSpinner;

  /**
   * As with the email mode group, this group and its two buttons are looked up independently by
   * id.
   */
  @NonNull
  public final RadioGroup authModeGroup;

  @NonNull
  public final RadioButton authModeLogin;

  @NonNull
  public final RadioButton authModeRegister;

  @NonNull
  public final EditText authNameInput;

  @NonNull
  public final EditText authOtpInput;

  @NonNull
  public final EditText authPhoneInput;

  @NonNull
  public final TextView authQuoteText;

  @NonNull
  public final TextView authStatusText;

  @NonNull
  public final EditText authWhatsappInput;

  @NonNull
  public final Button backToPhoneBtn;

  @NonNull
  public final Button disclaimerBtn;

  /**
   * The email* fields have names that parallel auth* fields such as authAgeInput, but they are
   * distinct views that need distinct ids in the layout.
   */
  @NonNull
  public final EditText emailAgeInput;

  @NonNull
  public final Spinner emailLocationSpinner;

  @NonNull
  public final LinearLayout emailLoginContainer;

  @NonNull
  public final EditText emailNameInput;

  @NonNull
  public final LinearLayout emailRegisterFields;

  @NonNull
  public final EditText emailWhatsappInput;

  @NonNull
  public final Button forgotPasswordBtn;

  @NonNull
  public final Button mainLoginEmailLink;

  @NonNull
  public final Button mainLoginPhoneBtn;

  @NonNull
  public final LinearLayout mainSelectionContainer;

  @NonNull
  public final ImageView mainSelectionLogo;

  @NonNull
  public final Button otpBackBtn;

  @NonNull
  public final LinearLayout otpSection;

  @NonNull
  public final Button phoneBackBtn;

  @NonNull
  public final LinearLayout phoneLoginContainer;

  @NonNull
  public final Button privacyPolicyBtn;

  @NonNull
  public final LinearLayout registerFields;

  @NonNull
  public final Button sendOtpBtn;

  @NonNull
  public final ImageView starLeft;

  @NonNull
  public final ImageView starRight;

  @NonNull
  public final TextView tmLoaderStatusText;

  @NonNull
  public final Button verifyOtpBtn;

  /**
   * The parameter order must match the argument order in bind. Many parameters share a type
   * (EditText, Button), so swapping two of them still compiles and silently binds the wrong views.
   */
  private ActivityNativeAuthBinding(@NonNull RelativeLayout rootView,
      @NonNull EditText adminEmailInput, @NonNull Button adminEmailLoginBtn,
      @NonNull Button adminEmailRegisterBtn, @NonNull EditText adminPasswordInput,
      @NonNull EditText authAgeInput, @NonNull ImageView authBottomLogo,
      @NonNull FrameLayout authConnectingBanner, @NonNull RadioGroup authEmailModeGroup,
      @NonNull RadioButton authEmailModeLogin, @NonNull RadioButton authEmailModeRegister,
      @NonNull LinearLayout authFooterSection, @NonNull TextView authHeaderTitle,
      @NonNull TextView authHeaderWelcome, @NonNull Spinner authLocationSpinner,
      @NonNull RadioGroup authModeGroup, @NonNull RadioButton authModeLogin,
      @NonNull RadioButton authModeRegister, @NonNull EditText authNameInput,
      @NonNull EditText authOtpInput, @NonNull EditText authPhoneInput,
      @NonNull TextView authQuoteText, @NonNull TextView authStatusText,
      @NonNull EditText authWhatsappInput, @NonNull Button backToPhoneBtn,
      @NonNull Button disclaimerBtn, @NonNull EditText emailAgeInput,
      @NonNull Spinner emailLocationSpinner, @NonNull LinearLayout emailLoginContainer,
      @NonNull EditText emailNameInput, @NonNull LinearLayout emailRegisterFields,
      @NonNull EditText emailWhatsappInput, @NonNull Button forgotPasswordBtn,
      @NonNull Button mainLoginEmailLink, @NonNull Button mainLoginPhoneBtn,
      @NonNull LinearLayout mainSelectionContainer, @NonNull ImageView mainSelectionLogo,
      @NonNull Button otpBackBtn, @NonNull LinearLayout otpSection, @NonNull Button phoneBackBtn,
      @NonNull LinearLayout phoneLoginContainer, @NonNull Button privacyPolicyBtn,
      @NonNull LinearLayout registerFields, @NonNull Button sendOtpBtn, @NonNull ImageView starLeft,
      @NonNull ImageView starRight, @NonNull TextView tmLoaderStatusText,
      @NonNull Button verifyOtpBtn) {
    // These are plain reference copies with no checks, because bind has already rejected null
    // views.
    this.rootView = rootView;
    this.adminEmailInput = adminEmailInput;
    this.adminEmailLoginBtn = adminEmailLoginBtn;
    this.adminEmailRegisterBtn = adminEmailRegisterBtn;
    this.adminPasswordInput = adminPasswordInput;
    this.authAgeInput = authAgeInput;
    this.authBottomLogo = authBottomLogo;
    this.authConnectingBanner = authConnectingBanner;
    this.authEmailModeGroup = authEmailModeGroup;
    this.authEmailModeLogin = authEmailModeLogin;
    this.authEmailModeRegister = authEmailModeRegister;
    this.authFooterSection = authFooterSection;
    this.authHeaderTitle = authHeaderTitle;
    this.authHeaderWelcome = authHeaderWelcome;
    this.authLocationSpinner = authLocationSpinner;
    this.authModeGroup = authModeGroup;
    this.authModeLogin = authModeLogin;
    this.authModeRegister = authModeRegister;
    this.authNameInput = authNameInput;
    this.authOtpInput = authOtpInput;
    this.authPhoneInput = authPhoneInput;
    this.authQuoteText = authQuoteText;
    this.authStatusText = authStatusText;
    this.authWhatsappInput = authWhatsappInput;
    this.backToPhoneBtn = backToPhoneBtn;
    this.disclaimerBtn = disclaimerBtn;
    this.emailAgeInput = emailAgeInput;
    this.emailLocationSpinner = emailLocationSpinner;
    this.emailLoginContainer = emailLoginContainer;
    this.emailNameInput = emailNameInput;
    this.emailRegisterFields = emailRegisterFields;
    this.emailWhatsappInput = emailWhatsappInput;
    this.forgotPasswordBtn = forgotPasswordBtn;
    this.mainLoginEmailLink = mainLoginEmailLink;
    this.mainLoginPhoneBtn = mainLoginPhoneBtn;
    this.mainSelectionContainer = mainSelectionContainer;
    this.mainSelectionLogo = mainSelectionLogo;
    this.otpBackBtn = otpBackBtn;
    this.otpSection = otpSection;
    this.phoneBackBtn = phoneBackBtn;
    this.phoneLoginContainer = phoneLoginContainer;
    this.privacyPolicyBtn = privacyPolicyBtn;
    this.registerFields = registerFields;
    this.sendOtpBtn = sendOtpBtn;
    this.starLeft = starLeft;
    this.starRight = starRight;
    this.tmLoaderStatusText = tmLoaderStatusText;
    this.verifyOtpBtn = verifyOtpBtn;
  }

  /**
   * getRoot satisfies ViewBinding and returns the same view that was passed to bind.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * A null parent with no attach means the root's layout_* attributes get no parent LayoutParams.
   * The caller attaches the returned root itself, for example with setContentView.
   */
  @NonNull
  public static ActivityNativeAuthBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent is used only to build LayoutParams for the root, and attaching is optional.
   */
  @NonNull
  public static ActivityNativeAuthBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false flag is passed here regardless of attachToParent, because inflating with true
    // would return the parent instead of the layout root. Attaching is done by hand below so that
    // bind always receives the layout root.
    View root = inflater.inflate(R.layout.activity_native_auth, parent, false);
    // If attachToParent is true, parent must be non-null, otherwise addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // The view is already attached, if requested, before bind runs, so a bind failure still leaves
    // the inflated root inside parent.
    return bind(root);
  }

  /**
   * bind works on any view tree that contains these ids, whether it came from inflate or from an
   * existing view. The lookups run in declaration order and stop at the first failure, so only one
   * missing id is ever reported per call.
   */
  @NonNull
  public static ActivityNativeAuthBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id, which is reported below.
    int id;
    // Each break jumps past the return at the end of this block straight to the throw below it.
    // For example, if authOtpInput is absent, its 18 earlier lookups succeed, the 19th breaks, and
    // id still equals R.id.authOtpInput.
    missingId: {
      id = R.id.adminEmailInput;
      // findChildViewById searches the descendants of rootView, and the target type is inferred
      // from the local variable. A view with this id but a different class fails with a
      // ClassCastException, not a break.
      EditText adminEmailInput = ViewBindings.findChildViewById(rootView, id);
      if (adminEmailInput == null) {
        break missingId;
      }

      id = R.id.adminEmailLoginBtn;
      Button adminEmailLoginBtn = ViewBindings.findChildViewById(rootView, id);
      if (adminEmailLoginBtn == null) {
        break missingId;
      }

      id = R.id.adminEmailRegisterBtn;
      Button adminEmailRegisterBtn = ViewBindings.findChildViewById(rootView, id);
      if (adminEmailRegisterBtn == null) {
        break missingId;
      }

      id = R.id.adminPasswordInput;
      EditText adminPasswordInput = ViewBindings.findChildViewById(rootView, id);
      if (adminPasswordInput == null) {
        break missingId;
      }

      id = R.id.authAgeInput;
      EditText authAgeInput = ViewBindings.findChildViewById(rootView, id);
      if (authAgeInput == null) {
        break missingId;
      }

      id = R.id.authBottomLogo;
      ImageView authBottomLogo = ViewBindings.findChildViewById(rootView, id);
      if (authBottomLogo == null) {
        break missingId;
      }

      // The connecting banner is a FrameLayout, unlike the LinearLayout sections, and the local
      // type must match the class used in the layout.
      id = R.id.authConnectingBanner;
      FrameLayout authConnectingBanner = ViewBindings.findChildViewById(rootView, id);
      if (authConnectingBanner == null) {
        break missingId;
      }

      // The group is found here and its buttons at the next two steps, each by separate id. A
      // missing button is reported by its own id, not the group's.
      id = R.id.authEmailModeGroup;
      RadioGroup authEmailModeGroup = ViewBindings.findChildViewById(rootView, id);
      if (authEmailModeGroup == null) {
        break missingId;
      }

      id = R.id.authEmailModeLogin;
      RadioButton authEmailModeLogin = ViewBindings.findChildViewById(rootView, id);
      if (authEmailModeLogin == null) {
        break missingId;
      }

      id = R.id.authEmailModeRegister;
      RadioButton authEmailModeRegister = ViewBindings.findChildViewById(rootView, id);
      if (authEmailModeRegister == null) {
        break missingId;
      }

      id = R.id.authFooterSection;
      LinearLayout authFooterSection = ViewBindings.findChildViewById(rootView, id);
      if (authFooterSection == null) {
        break missingId;
      }

      id = R.id.authHeaderTitle;
      TextView authHeaderTitle = ViewBindings.findChildViewById(rootView, id);
      if (authHeaderTitle == null) {
        break missingId;
      }

      id = R.id.authHeaderWelcome;
      TextView authHeaderWelcome = ViewBindings.findChildViewById(rootView, id);
      if (authHeaderWelcome == null) {
        break missingId;
      }

      id = R.id.authLocationSpinner;
      Spinner authLocationSpinner = ViewBindings.findChildViewById(rootView, id);
      if (authLocationSpinner == null) {
        break missingId;
      }

      // The second mode group follows the same pattern: group first, then authModeLogin and
      // authModeRegister.
      id = R.id.authModeGroup;
      RadioGroup authModeGroup = ViewBindings.findChildViewById(rootView, id);
      if (authModeGroup == null) {
        break missingId;
      }

      id = R.id.authModeLogin;
      RadioButton authModeLogin = ViewBindings.findChildViewById(rootView, id);
      if (authModeLogin == null) {
        break missingId;
      }

      id = R.id.authModeRegister;
      RadioButton authModeRegister = ViewBindings.findChildViewById(rootView, id);
      if (authModeRegister == null) {
        break missingId;
      }

      id = R.id.authNameInput;
      EditText authNameInput = ViewBindings.findChildViewById(rootView, id);
      if (authNameInput == null) {
        break missingId;
      }

      id = R.id.authOtpInput;
      EditText authOtpInput = ViewBindings.findChildViewById(rootView, id);
      if (authOtpInput == null) {
        break missingId;
      }

      id = R.id.authPhoneInput;
      EditText authPhoneInput = ViewBindings.findChildViewById(rootView, id);
      if (authPhoneInput == null) {
        break missingId;
      }

      id = R.id.authQuoteText;
      TextView authQuoteText = ViewBindings.findChildViewById(rootView, id);
      if (authQuoteText == null) {
        break missingId;
      }

      id = R.id.authStatusText;
      TextView authStatusText = ViewBindings.findChildViewById(rootView, id);
      if (authStatusText == null) {
        break missingId;
      }

      // A failure here means the first 21 lookups succeeded, and id names this input in the
      // exception message.
      id = R.id.authWhatsappInput;
      EditText authWhatsappInput = ViewBindings.findChildViewById(rootView, id);
      if (authWhatsappInput == null) {
        break missingId;
      }

      id = R.id.backToPhoneBtn;
      Button backToPhoneBtn = ViewBindings.findChildViewById(rootView, id);
      if (backToPhoneBtn == null) {
        break missingId;
      }

      id = R.id.disclaimerBtn;
      Button disclaimerBtn = ViewBindings.findChildViewById(rootView, id);
      if (disclaimerBtn == null) {
        break missingId;
      }

      id = R.id.emailAgeInput;
      EditText emailAgeInput = ViewBindings.findChildViewById(rootView, id);
      if (emailAgeInput == null) {
        break missingId;
      }

      id = R.id.emailLocationSpinner;
      Spinner emailLocationSpinner = ViewBindings.findChildViewById(rootView, id);
      if (emailLocationSpinner == null) {
        break missingId;
      }

      id = R.id.emailLoginContainer;
      LinearLayout emailLoginContainer = ViewBindings.findChildViewById(rootView, id);
      if (emailLoginContainer == null) {
        break missingId;
      }

      id = R.id.emailNameInput;
      EditText emailNameInput = ViewBindings.findChildViewById(rootView, id);
      if (emailNameInput == null) {
        break missingId;
      }

      // emailRegisterFields and registerFields, looked up later, are two separate containers, so
      // each must exist in the layout.
      id = R.id.emailRegisterFields;
      LinearLayout emailRegisterFields = ViewBindings.findChildViewById(rootView, id);
      if (emailRegisterFields == null) {
        break missingId;
      }

      id = R.id.emailWhatsappInput;
      EditText emailWhatsappInput = ViewBindings.findChildViewById(rootView, id);
      if (emailWhatsappInput == null) {
        break missingId;
      }

      id = R.id.forgotPasswordBtn;
      Button forgotPasswordBtn = ViewBindings.findChildViewById(rootView, id);
      if (forgotPasswordBtn == null) {
        break missingId;
      }

      id = R.id.mainLoginEmailLink;
      Button mainLoginEmailLink = ViewBindings.findChildViewById(rootView, id);
      if (mainLoginEmailLink == null) {
        break missingId;
      }

      id = R.id.mainLoginPhoneBtn;
      Button mainLoginPhoneBtn = ViewBindings.findChildViewById(rootView, id);
      if (mainLoginPhoneBtn == null) {
        break missingId;
      }

      id = R.id.mainSelectionContainer;
      LinearLayout mainSelectionContainer = ViewBindings.findChildViewById(rootView, id);
      if (mainSelectionContainer == null) {
        break missingId;
      }

      id = R.id.mainSelectionLogo;
      ImageView mainSelectionLogo = ViewBindings.findChildViewById(rootView, id);
      if (mainSelectionLogo == null) {
        break missingId;
      }

      id = R.id.otpBackBtn;
      Button otpBackBtn = ViewBindings.findChildViewById(rootView, id);
      if (otpBackBtn == null) {
        break missingId;
      }

      // The OTP section container is checked before its back buttons and its send and verify
      // buttons that come later in the sequence.
      id = R.id.otpSection;
      LinearLayout otpSection = ViewBindings.findChildViewById(rootView, id);
      if (otpSection == null) {
        break missingId;
      }

      id = R.id.phoneBackBtn;
      Button phoneBackBtn = ViewBindings.findChildViewById(rootView, id);
      if (phoneBackBtn == null) {
        break missingId;
      }

      id = R.id.phoneLoginContainer;
      LinearLayout phoneLoginContainer = ViewBindings.findChildViewById(rootView, id);
      if (phoneLoginContainer == null) {
        break missingId;
      }

      id = R.id.privacyPolicyBtn;
      Button privacyPolicyBtn = ViewBindings.findChildViewById(rootView, id);
      if (privacyPolicyBtn == null) {
        break missingId;
      }

      id = R.id.registerFields;
      LinearLayout registerFields = ViewBindings.findChildViewById(rootView, id);
      if (registerFields == null) {
        break missingId;
      }

      // Lookups continue strictly in field order. Adding a new view means adding a field, a
      // constructor parameter, a step in this sequence, and an argument to the constructor call,
      // all in matching positions.
      id = R.id.sendOtpBtn;
      Button sendOtpBtn = ViewBindings.findChildViewById(rootView, id);
      if (sendOtpBtn == null) {
        break missingId;
      }

      id = R.id.starLeft;
      ImageView starLeft = ViewBindings.findChildViewById(rootView, id);
      if (starLeft == null) {
        break missingId;
      }

      id = R.id.starRight;
      ImageView starRight = ViewBindings.findChildViewById(rootView, id);
      if (starRight == null) {
        break missingId;
      }

      id = R.id.tmLoaderStatusText;
      TextView tmLoaderStatusText = ViewBindings.findChildViewById(rootView, id);
      if (tmLoaderStatusText == null) {
        break missingId;
      }

      // This is the 47th and last lookup; passing it means every required view was found.
      id = R.id.verifyOtpBtn;
      Button verifyOtpBtn = ViewBindings.findChildViewById(rootView, id);
      if (verifyOtpBtn == null) {
        break missingId;
      }

      // rootView is cast only now, after all lookups. A root that is not a RelativeLayout
      // therefore throws a ClassCastException instead of the missing-view message.
      return new ActivityNativeAuthBinding((RelativeLayout) rootView, adminEmailInput,
          adminEmailLoginBtn, adminEmailRegisterBtn, adminPasswordInput, authAgeInput,
          authBottomLogo, authConnectingBanner, authEmailModeGroup, authEmailModeLogin,
          authEmailModeRegister, authFooterSection, authHeaderTitle, authHeaderWelcome,
          authLocationSpinner, authModeGroup, authModeLogin, authModeRegister, authNameInput,
          authOtpInput, authPhoneInput, authQuoteText, authStatusText, authWhatsappInput,
          backToPhoneBtn, disclaimerBtn, emailAgeInput, emailLocationSpinner, emailLoginContainer,
          emailNameInput, emailRegisterFields, emailWhatsappInput, forgotPasswordBtn,
          mainLoginEmailLink, mainLoginPhoneBtn, mainSelectionContainer, mainSelectionLogo,
          otpBackBtn, otpSection, phoneBackBtn, phoneLoginContainer, privacyPolicyBtn,
          registerFields, sendOtpBtn, starLeft, starRight, tmLoaderStatusText, verifyOtpBtn);
    }
    // id still holds the lookup that failed. getResourceName turns it into a readable name of the
    // form package:id/entry, e.g. com.calriza.app:id/otpSection.
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException is unchecked, so neither inflate overload declares or catches it, and
    // it reaches their caller unchanged.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
