/*
 * Gives typed access to the views of the reset_password_dialog layout: two text inputs, a title,
 * save and cancel buttons and a progress bar. The inflate overloads create the tree from that
 * layout and pass it to bind. bind looks up each child by id in a fixed order and stops at the
 * first one that is absent. Only when all six are found does it wrap them, with the root, in an
 * immutable binding. Unlike the new-password binding, this one does not expose the root as a
 * separate field.
 */
package track.coonnecta.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import track.coonnecta.client.R;

public final class ResetPasswordDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatButton btnCancel;

  @NonNull
  public final AppCompatButton btnSave;

  @NonNull
  public final AppCompatTextView etTitulo;

  @NonNull
  public final AppCompatEditText itConfPassword;

  @NonNull
  public final AppCompatEditText itEmail;

  @NonNull
  public final ProgressBar pbSending;

  private ResetPasswordDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatButton btnCancel, @NonNull AppCompatButton btnSave,
      @NonNull AppCompatTextView etTitulo, @NonNull AppCompatEditText itConfPassword,
      @NonNull AppCompatEditText itEmail, @NonNull ProgressBar pbSending) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnSave = btnSave;
    this.etTitulo = etTitulo;
    this.itConfPassword = itConfPassword;
    this.itEmail = itEmail;
    this.pbSending = pbSending;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ResetPasswordDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ResetPasswordDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to the code below, so the same bind path runs whether or not the view
    // joins the parent.
    View root = inflater.inflate(R.layout.reset_password_dialog, parent, false);
    if (attachToParent) {
      // Reached only when attachToParent is true, and the view is appended as the parent's last
      // child.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ResetPasswordDialogBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the exception below can name the missing view.
    int id;
    missingId: {
      id = R.id.btnCancel;
      // findChildViewById searches the root's descendants, not the root itself, so each id must
      // sit below the root in the layout.
      AppCompatButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnSave;
      AppCompatButton btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.etTitulo;
      AppCompatTextView etTitulo = ViewBindings.findChildViewById(rootView, id);
      if (etTitulo == null) {
        break missingId;
      }

      id = R.id.itConfPassword;
      AppCompatEditText itConfPassword = ViewBindings.findChildViewById(rootView, id);
      if (itConfPassword == null) {
        break missingId;
      }

      id = R.id.itEmail;
      AppCompatEditText itEmail = ViewBindings.findChildViewById(rootView, id);
      if (itEmail == null) {
        break missingId;
      }

      id = R.id.pb_sending;
      ProgressBar pbSending = ViewBindings.findChildViewById(rootView, id);
      if (pbSending == null) {
        break missingId;
      }

      // The root is cast here without a check, so a root that is not a ConstraintLayout throws
      // ClassCastException after all the lookups have succeeded.
      return new ResetPasswordDialogBinding((ConstraintLayout) rootView, btnCancel, btnSave,
          etTitulo, itConfPassword, itEmail, pbSending);
    }
    // getResourceName turns the numeric id into its package:type/name form, so a missing itEmail,
    // for example, is reported by name and not as a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
