/*
 * Wraps the status_widget layout, whose whole tree is a single ImageView, in a binding. bind does
 * no lookups: it casts the root view and stores it both as the root and as imageEnabled, so both
 * fields point to one object.
 */
package track.coonnecta.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import track.coonnecta.client.R;

public final class StatusWidgetBinding implements ViewBinding {
  @NonNull
  private final ImageView rootView;

  @NonNull
  public final ImageView imageEnabled;

  private StatusWidgetBinding(@NonNull ImageView rootView, @NonNull ImageView imageEnabled) {
    this.rootView = rootView;
    this.imageEnabled = imageEnabled;
  }

  @Override
  @NonNull
  public ImageView getRoot() {
    return rootView;
  }

  @NonNull
  public static StatusWidgetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StatusWidgetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.status_widget, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StatusWidgetBinding bind(@NonNull View rootView) {
    // Without this check the casts below would accept null and give back a binding that holds null
    // views; the message names the argument.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A cast, not a search, because the root itself is the image, and a root of any other type
    // throws ClassCastException.
    ImageView imageEnabled = (ImageView) rootView;

    return new StatusWidgetBinding((ImageView) rootView, imageEnabled);
  }
}
