package keyboard

/** Whether the soft keyboard panel is shown. */
enum class PanelState {
    /**
     * Before the first inset pass, KeyboardObserver holds no state at all, only null.
     */
    OPEN,
    CLOSED
}
