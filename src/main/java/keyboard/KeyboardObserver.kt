package keyboard

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/** Holds the soft keyboard's state, which KeyboardUtils updates for the registered activity. */
object KeyboardObserver {
    private val panelState = MutableLiveData<PanelState>()

    fun state(): LiveData<PanelState> = panelState

    internal fun update(state: PanelState) {
        // Equal states are skipped, so observers hear only changes, not every inset pass.
        if (panelState.value != state) {
            panelState.value = state
        }
    }
}
