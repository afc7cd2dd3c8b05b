package ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Display;

/**
 * Listens to the filter text field, clearing the placeholder on typing and keeping the any and
 * clear checkboxes in step with the field's content.
 */
final class FilterTextKeyAdapter extends KeyAdapter {

    /** Reference to the parent dialog */
    private FilterDialog dialog;

    /**
     * Constructor for the FilterTextKeyAdapter class
     *
     * @param filterDialog the dialog whose filter text field this adapter listens to
     */
    FilterTextKeyAdapter(final FilterDialog filterDialog) {
        this.dialog = filterDialog;
    }


    // =================================================================================================================
    //                                          M E T H O D
    // =================================================================================================================

    @Override
    public final void keyPressed(final KeyEvent e) {
        // Runs before the key's character is inserted, so the placeholder is cleared only when it
        // is the whole text, and the typed character lands in an empty field.
        if (dialog.messages.getString("FilterDlgTxtFileTypeInit").equals(dialog.filterText.getText())) {
            dialog.filterText.setText("");
        }
        // set the text in black
        dialog.filterText.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
    }

    @Override
    public final void keyReleased(final KeyEvent e) {
        // keyReleased sees the text after the edit. Clear stays checked while any file type button
        // remains selected.
        if (dialog.filterText.getText().isEmpty()) {
            dialog.anyCheck.setSelection(false);
            // if no checkbox is selected, uncheck the clear filters checkbox
            if (!dialog.fileTypeButton12.getSelection() && !dialog.fileTypeButton11.getSelection() && !dialog.fileTypeButton10.getSelection()
                    && !dialog.fileTypeButton9.getSelection() && !dialog.fileTypeButton8.getSelection() && !dialog.fileTypeButton7.getSelection()
                    && !dialog.fileTypeButton6.getSelection() && !dialog.fileTypeButton5.getSelection() && !dialog.fileTypeButton4.getSelection()
                    && !dialog.fileTypeButton3.getSelection() && !dialog.fileTypeButton2.getSelection() && !dialog.fileTypeButton1.getSelection()
                    && !dialog.anyCheck.getSelection()) {
                dialog.clearCheck.setSelection(false);
            }
        } else {
            dialog.anyCheck.setSelection(true);
            dialog.clearCheck.setSelection(true);
        }
    }
}
