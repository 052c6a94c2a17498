/*
 * Stand-in for the loading-dialog library, which no registry here serves: an AlertDialog showing a
 * plain progress spinner, in the style SpotsDialogDefault of stubs/res.
 */
package dmax.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ProgressBar;

public class SpotsDialog extends AlertDialog {

    public SpotsDialog(Context context, int theme) {
        super(context, theme);
        setView(new ProgressBar(context));
    }
}
