/*
 * A ProgressDialog in the CustomDialog style with no title bar and the given message. The user
 * cannot cancel it, and it swallows the Menu, Search and volume keys.
 */
package com.jalravik.app.deco;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.Window;

/******************************************************************************
 * ArtProgressDialog
 ******************************************************************************/
public class ArtProgressDialog extends ProgressDialog {

    public ArtProgressDialog(Context context, CharSequence message) {
        super(context, R.style.CustomDialog);
        // The title feature has to be requested before the dialog's content is created, so it is
        // done in the constructor.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setCancelable(false);
        this.setMessage(message);
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent ev) {
        boolean isOverslaugh = false;
        switch (ev.getKeyCode()) {
        case KeyEvent.KEYCODE_MENU:
        case KeyEvent.KEYCODE_SEARCH:
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            isOverslaugh = true;
            break;
        }
        // Blocked keys are reported as handled; all others follow the normal dispatch.
        return isOverslaugh ? true : super.dispatchKeyEvent(ev);
    }
}
