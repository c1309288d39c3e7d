/*
 * Follows and controls the soft keyboard through window insets. register listens on the decor view
 * and pushes OPEN or CLOSED into KeyboardObserver on every insets change. isKeyboardVisible reads
 * the current root insets, and hideKeyboard asks the input method service to close the keyboard
 * for a view's window.
 */
package keyboard

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

object KeyboardUtils {
    /** Posts OPEN to KeyboardObserver when the activity's window gets IME insets, CLOSED when they go. */
    fun register(activity: Activity) {
        ViewCompat.setOnApplyWindowInsetsListener(activity.window.decorView) { view, insets ->
            KeyboardObserver.update(if (isImeVisible(insets)) PanelState.OPEN else PanelState.CLOSED)
            // Passes the insets on to the default handling, so the views still apply them.
            ViewCompat.onApplyWindowInsets(view, insets)
        }
    }

    fun isKeyboardVisible(activity: Activity): Boolean =
        ViewCompat.getRootWindowInsets(activity.window.decorView)?.let { isImeVisible(it) } ?: false

    fun hideKeyboard(context: Context, view: View) {
        val inputMethodManager =
            context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    private fun isImeVisible(insets: WindowInsetsCompat) =
        insets.isVisible(WindowInsetsCompat.Type.ime())
}
