// Stand-in for androidx.viewbinding's ViewBinding: Balloon's generated bindings need it and no
// served artifact has it.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
