// Stand-in for androidx.viewbinding, which no registry serves: only what BelrorexHomeBinding calls.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
