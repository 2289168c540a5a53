// Stand-in for androidx.viewbinding (no registry here serves it): written from the binding
// classes that implement it.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

/** A generated binding: holds a layout's views and hands out its root. */
public interface ViewBinding {
  @NonNull
  View getRoot();
}
