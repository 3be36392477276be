/*
 * Binds the views of the reset_new_password_dialog layout to typed fields so callers can reach
 * them without repeated lookups. Both inflate overloads build the view tree and hand it to bind.
 * bind finds each required child by id, casts the root to ConstraintLayout and builds the
 * immutable binding. A missing child stops it with an exception that names that id. The root is
 * exposed twice, through getRoot and through dialogFragment2.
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

public final class ResetNewPasswordDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatButton btnCancel;

  @NonNull
  public final AppCompatButton btnSave;

  @NonNull
  public final ConstraintLayout dialogFragment2;

  @NonNull
  public final AppCompatTextView etTitulo;

  @NonNull
  public final AppCompatEditText itEmail;

  @NonNull
  public final ProgressBar pbSending;

  private ResetNewPasswordDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatButton btnCancel, @NonNull AppCompatButton btnSave,
      @NonNull ConstraintLayout dialogFragment2, @NonNull AppCompatTextView etTitulo,
      @NonNull AppCompatEditText itEmail, @NonNull ProgressBar pbSending) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnSave = btnSave;
    this.dialogFragment2 = dialogFragment2;
    this.etTitulo = etTitulo;
    this.itEmail = itEmail;
    this.pbSending = pbSending;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ResetNewPasswordDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the inflated view gets no layout params from a container and is not
    // attached to one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ResetNewPasswordDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is still passed so the inflater can build layout params from it, but the inflater
    // never attaches the view; the step below does that.
    View root = inflater.inflate(R.layout.reset_new_password_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ResetNewPasswordDialogBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the exception below can name the missing view.
    int id;
    // Any break out of this labeled block skips the constructor and falls through to the throw,
    // with id still holding the lookup that failed.
    missingId: {
      id = R.id.btnCancel;
      AppCompatButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnSave;
      AppCompatButton btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      // The cast is not checked, so a root that is not a ConstraintLayout ends in
      // ClassCastException before the remaining lookups run.
      ConstraintLayout dialogFragment2 = (ConstraintLayout) rootView;

      id = R.id.etTitulo;
      AppCompatTextView etTitulo = ViewBindings.findChildViewById(rootView, id);
      if (etTitulo == null) {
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

      return new ResetNewPasswordDialogBinding((ConstraintLayout) rootView, btnCancel, btnSave,
          dialogFragment2, etTitulo, itEmail, pbSending);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
