/*
 * Most members forward a single call to an Android or Material Components object and hand back its
 * result unchanged, keeping no state between calls. Callers reach them as plain static methods
 * through @JvmStatic.
 */
package kotlin.io.path

import android.view.ViewStructure
import android.view.WindowInsets
import android.view.autofill.AutofillId
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.textfield.TextInputLayout
import java.nio.file.FileSystemException

object LinkFollowingApiModelOutline0 {
    @JvmStatic
    fun m(str: String): FileSystemException {
        // Only builds the exception with the given message; the caller decides whether to throw
        // it.
        return FileSystemException(str)
    }

    @JvmStatic
    fun `m$1`() {
    }

    @JvmStatic
    fun m(snackbarBaseLayout: BaseTransientBottomBar.SnackbarBaseLayout): WindowInsets? {
        // The result can be null, for example while the layout is not attached to a window.
        return snackbarBaseLayout.rootWindowInsets
    }

    @JvmStatic
    fun m(textInputLayout: TextInputLayout): AutofillId? {
        return textInputLayout.autofillId
    }

    @JvmStatic
    fun m(textInputLayout: TextInputLayout, viewStructure: ViewStructure, i: Int) {
        // The int is passed through unchanged as the flags argument.
        textInputLayout.onProvideAutofillStructure(viewStructure, i)
    }

    @JvmStatic
    fun `m$1`(textInputLayout: TextInputLayout, viewStructure: ViewStructure, i: Int) {
        textInputLayout.onProvideAutofillVirtualStructure(viewStructure, i)
    }
}
