package ui;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Modal dialog to choose the file types that search results are filtered by.
 */
final class FilterDialog {

    /** The messages, read by the adapters */
    ResourceBundle messages = ResourceBundle.getBundle("messages");

    /** Other file types, typed by the user */
    Text filterText;

    /** Ticked to filter by the typed file types */
    Button anyCheck;

    /** Ticking it clears every filter */
    Button clearCheck;

    Button fileTypeButton1;
    Button fileTypeButton2;
    Button fileTypeButton3;
    Button fileTypeButton4;
    Button fileTypeButton5;
    Button fileTypeButton6;
    Button fileTypeButton7;
    Button fileTypeButton8;
    Button fileTypeButton9;
    Button fileTypeButton10;
    Button fileTypeButton11;
    Button fileTypeButton12;

    /** The dialog window */
    private final Shell shell;

    /** The types chosen when the dialog was closed with OK */
    private String[] types = new String[0];

    /**
     * Constructor for the FilterDialog class
     *
     * @param parent the window the dialog belongs to
     */
    FilterDialog(final Shell parent) {
        shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
        shell.setText(messages.getString("FilterDlgTitle"));
        shell.setLayout(new GridLayout(4, true));
        fileTypeButton1 = addCheck("FilterDlgFileType1");
        fileTypeButton2 = addCheck("FilterDlgFileType2");
        fileTypeButton3 = addCheck("FilterDlgFileType3");
        fileTypeButton4 = addCheck("FilterDlgFileType4");
        fileTypeButton5 = addCheck("FilterDlgFileType5");
        fileTypeButton6 = addCheck("FilterDlgFileType6");
        fileTypeButton7 = addCheck("FilterDlgFileType7");
        fileTypeButton8 = addCheck("FilterDlgFileType8");
        fileTypeButton9 = addCheck("FilterDlgFileType9");
        fileTypeButton10 = addCheck("FilterDlgFileType10");
        fileTypeButton11 = addCheck("FilterDlgFileType11");
        fileTypeButton12 = addCheck("FilterDlgFileType12");
        anyCheck = addCheck("FilterDlgAny");
        filterText = new Text(shell, SWT.BORDER);
        filterText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
        filterText.addKeyListener(new FilterTextKeyAdapter(this));
        clearCheck = addCheck("FilterDlgClear");
        clearCheck.addSelectionListener(new ResetSelectionAdapter(this));
        final Button ok = new Button(shell, SWT.PUSH);
        ok.setText(messages.getString("FilterDlgOk"));
        ok.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false, 3, 1));
        ok.addListener(SWT.Selection, e -> {
            types = chosenTypes();
            shell.dispose();
        });
        shell.setDefaultButton(ok);
        reset();
    }

    private Button addCheck(final String key) {
        final Button button = new Button(shell, SWT.CHECK);
        button.setText(messages.getString(key));
        return button;
    }

    private Button[] fileTypeButtons() {
        return new Button[] {fileTypeButton1, fileTypeButton2, fileTypeButton3, fileTypeButton4,
                fileTypeButton5, fileTypeButton6, fileTypeButton7, fileTypeButton8, fileTypeButton9,
                fileTypeButton10, fileTypeButton11, fileTypeButton12};
    }

    /**
     * Unticks every check and shows the placeholder in gray.
     */
    void reset() {
        for (final Button button : fileTypeButtons()) {
            button.setSelection(false);
        }
        anyCheck.setSelection(false);
        clearCheck.setSelection(false);
        filterText.setText(messages.getString("FilterDlgTxtFileTypeInit"));
        filterText.setForeground(shell.getDisplay().getSystemColor(SWT.COLOR_GRAY));
    }

    /**
     * The ticked buttons' types, and the typed ones when any is ticked.
     */
    private String[] chosenTypes() {
        final List<String> chosen = new ArrayList<String>();
        for (final Button button : fileTypeButtons()) {
            if (button.getSelection()) {
                chosen.add(button.getText());
            }
        }
        final String typed = filterText.getText();
        if (anyCheck.getSelection() && !typed.equals(messages.getString("FilterDlgTxtFileTypeInit"))) {
            for (final String type : typed.split("[\\s,;]+")) {
                if (!type.isEmpty()) {
                    chosen.add(type);
                }
            }
        }
        return chosen.toArray(new String[0]);
    }

    /**
     * Blocks until the dialog is closed.
     *
     * @return the chosen file types when closed with OK, else none
     */
    String[] open() {
        shell.pack();
        shell.open();
        final Display display = shell.getDisplay();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        return types;
    }
}
