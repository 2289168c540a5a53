/*
 * Gives callers typed, non-null fields for the views of the item_delivery layout, whose root is a
 * LinearLayout: three buttons and four text views. Either inflate overload inflates the layout and
 * calls bind. bind looks up each child by id, then either returns a binding or throws naming the
 * first missing view. Fields are set once in the private constructor and never change.
 */
package net.melnotro.staff.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import net.melnotro.staff.R;

public final class ItemDeliveryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnAction;

  @NonNull
  public final Button btnDetail;

  @NonNull
  public final Button btnUpload;

  @NonNull
  public final TextView tvAddress;

  @NonNull
  public final TextView tvReceiver;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvTrack;

  /**
   * Reached only from bind, so every argument has already passed its null check.
   */
  private ItemDeliveryBinding(@NonNull LinearLayout rootView, @NonNull Button btnAction,
      @NonNull Button btnDetail, @NonNull Button btnUpload, @NonNull TextView tvAddress,
      @NonNull TextView tvReceiver, @NonNull TextView tvStatus, @NonNull TextView tvTrack) {
    this.rootView = rootView;
    this.btnAction = btnAction;
    this.btnDetail = btnDetail;
    this.btnUpload = btnUpload;
    this.tvAddress = tvAddress;
    this.tvReceiver = tvReceiver;
    this.tvStatus = tvStatus;
    this.tvTrack = tvTrack;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDeliveryBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience overload that uses no parent and does not attach.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDeliveryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching even when attachToParent is true, because inflate would otherwise
    // return parent instead of this layout's root. The addView below then attaches it, which
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.item_delivery, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDeliveryBinding bind(@NonNull View rootView) {
    // Each lookup stores its id so that the first missing view can be reported below.
    int id;
    // Works like a chain of nested null checks: a null from any lookup skips the constructor call,
    // and id still holds that view's id for the message. If btnAction, btnDetail and btnUpload are
    // found but tvAddress is not, the exception names tvAddress.
    missingId: {
      id = R.id.btnAction;
      Button btnAction = ViewBindings.findChildViewById(rootView, id);
      if (btnAction == null) {
        break missingId;
      }

      id = R.id.btnDetail;
      Button btnDetail = ViewBindings.findChildViewById(rootView, id);
      if (btnDetail == null) {
        break missingId;
      }

      id = R.id.btnUpload;
      Button btnUpload = ViewBindings.findChildViewById(rootView, id);
      if (btnUpload == null) {
        break missingId;
      }

      id = R.id.tvAddress;
      TextView tvAddress = ViewBindings.findChildViewById(rootView, id);
      if (tvAddress == null) {
        break missingId;
      }

      id = R.id.tvReceiver;
      TextView tvReceiver = ViewBindings.findChildViewById(rootView, id);
      if (tvReceiver == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tvTrack;
      TextView tvTrack = ViewBindings.findChildViewById(rootView, id);
      if (tvTrack == null) {
        break missingId;
      }

      // The cast throws ClassCastException when bind is given a root that is not a LinearLayout.
      return new ItemDeliveryBinding((LinearLayout) rootView, btnAction, btnDetail, btnUpload,
          tvAddress, tvReceiver, tvStatus, tvTrack);
    }
    // Converts the stored id of the first missing view into its resource name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
