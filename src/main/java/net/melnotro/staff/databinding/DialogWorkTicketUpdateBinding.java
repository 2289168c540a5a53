/*
 * Gives callers typed, non-null fields for the views of the dialog_work_ticket_update layout, so
 * they need no repeated id lookups. Both inflate overloads end in bind. bind finds each required
 * child by id and fails on the first one absent; otherwise it builds the binding around the root,
 * which must be a ScrollView. An instance holds only references fixed at construction, and getRoot
 * returns the inflated root.
 */
package net.melnotro.staff.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import net.melnotro.staff.R;

public final class DialogWorkTicketUpdateBinding implements ViewBinding {
  /**
   * Typed as ScrollView because bind casts the root to that class; getRoot returns it unchanged.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnAddFile;

  @NonNull
  public final Button btnDialogCancel;

  @NonNull
  public final Button btnDialogSave;

  @NonNull
  public final EditText etAdminNote;

  @NonNull
  public final EditText etBody;

  @NonNull
  public final EditText etTitle;

  @NonNull
  public final TextView tvFiles;

  @NonNull
  public final TextView tvHint;

  /**
   * Private so that instances come only from bind, after every view has been checked for null.
   */
  private DialogWorkTicketUpdateBinding(@NonNull ScrollView rootView, @NonNull Button btnAddFile,
      @NonNull Button btnDialogCancel, @NonNull Button btnDialogSave,
      @NonNull EditText etAdminNote, @NonNull EditText etBody, @NonNull EditText etTitle,
      @NonNull TextView tvFiles, @NonNull TextView tvHint) {
    this.rootView = rootView;
    this.btnAddFile = btnAddFile;
    this.btnDialogCancel = btnDialogCancel;
    this.btnDialogSave = btnDialogSave;
    this.etAdminNote = etAdminNote;
    this.etBody = etBody;
    this.etTitle = etTitle;
    this.tvFiles = tvFiles;
    this.tvHint = tvHint;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogWorkTicketUpdateBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and stays
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogWorkTicketUpdateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here: with true, LayoutInflater would return the parent rather
    // than the inflated view, and bind needs the layout's own root. The parent is still passed so
    // its layout params apply. Attaching is done by hand below, which needs a non-null parent
    // whenever attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_work_ticket_update, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogWorkTicketUpdateBinding bind(@NonNull View rootView) {
    // Each lookup stores its id so that the first missing view can be reported below.
    int id;
    // Labeled block: any failed lookup breaks out past the return and leaves id set to the view
    // that was not found. Lookups run in field order, so if btnAddFile is found but
    // btnDialogCancel is not, the error names btnDialogCancel and the later views are never
    // searched.
    missingId: {
      id = R.id.btnAddFile;
      Button btnAddFile = ViewBindings.findChildViewById(rootView, id);
      if (btnAddFile == null) {
        break missingId;
      }

      id = R.id.btnDialogCancel;
      Button btnDialogCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnDialogCancel == null) {
        break missingId;
      }

      id = R.id.btnDialogSave;
      Button btnDialogSave = ViewBindings.findChildViewById(rootView, id);
      if (btnDialogSave == null) {
        break missingId;
      }

      id = R.id.etAdminNote;
      EditText etAdminNote = ViewBindings.findChildViewById(rootView, id);
      if (etAdminNote == null) {
        break missingId;
      }

      id = R.id.etBody;
      EditText etBody = ViewBindings.findChildViewById(rootView, id);
      if (etBody == null) {
        break missingId;
      }

      id = R.id.etTitle;
      EditText etTitle = ViewBindings.findChildViewById(rootView, id);
      if (etTitle == null) {
        break missingId;
      }

      id = R.id.tvFiles;
      TextView tvFiles = ViewBindings.findChildViewById(rootView, id);
      if (tvFiles == null) {
        break missingId;
      }

      id = R.id.tvHint;
      TextView tvHint = ViewBindings.findChildViewById(rootView, id);
      if (tvHint == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the bound view's root is not a ScrollView.
      return new DialogWorkTicketUpdateBinding((ScrollView) rootView, btnAddFile, btnDialogCancel,
          btnDialogSave, etAdminNote, etBody, etTitle, tvFiles, tvHint);
    }
    // Turns the numeric id into its full package:type/entry resource name so the exception message
    // is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
