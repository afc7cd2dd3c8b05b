package ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Selection listener that resets the whole filter dialog.
 */
final class ResetSelectionAdapter extends SelectionAdapter {

    /** Reference to the parent dialog */
    private FilterDialog dialog;

    /**
     * Constructor for the ResetSelectionAdapter class
     *
     * @param filterDialog the dialog to reset on selection
     */
    ResetSelectionAdapter(final FilterDialog filterDialog) {
        this.dialog = filterDialog;
    }


    // =================================================================================================================
    //                                          M E T H O D
    // =================================================================================================================

    /**
     * Overrides the widget's selection method. Resets the filter dialog.
     */
    @Override
    public final void widgetSelected(final SelectionEvent e) {
        // Every selection resets, whatever the event carries, so a repeated selection just resets
        // again.
        this.dialog.reset();
    }
}
