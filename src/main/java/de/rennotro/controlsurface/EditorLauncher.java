package de.rennotro.controlsurface;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * Opens the profile editor, optionally with an error message to be displayed.
 */

class EditorLauncher implements DialogInterface.OnClickListener {
    private Context parent;
    private String errorMessage;

    /**
     * Creates a new EditorLauncher.
     *
     * @param pComponent   -	The parent component, providing context.
     * @param eMessage    -	String with error message to be displayed on editor,
     *                    null if none is supposed to be shown.
     */
    EditorLauncher(Context pComponent, String eMessage) {
        parent = pComponent;
        errorMessage = eMessage;
    }

    @Override
    public void onClick(DialogInterface dAlert, int which) {
        try {
            Intent configure_app = new Intent(parent, XMLEditor.class);
            // The "error" extra is added only when a message was given, so the editor opens
            // without it otherwise.
            if (errorMessage != null) {configure_app.putExtra("error", errorMessage);}
            parent.startActivity(configure_app);
        } catch (Exception fnf) {
            fnf.printStackTrace();
        }
    }
}
