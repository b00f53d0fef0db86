package unnamed;

/**
 * Callback for a screen or dialog that hands a result back to its parent.
 */
public interface SelectionListener extends LoadCallback {
    void dismiss();
    /**
     * ok is false when cancelled. resultId echoes the dialog's id.
     */
    void onResult(String text, int option, int resultId, boolean ok);
}
