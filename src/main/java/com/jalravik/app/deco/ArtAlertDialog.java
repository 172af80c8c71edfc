/*
 * An AlertDialog in the CustomDialog style with an empty title and the given message. The user
 * cannot cancel it, and it swallows the Menu, Search and volume keys.
 */
package com.jalravik.app.deco;

import android.app.AlertDialog;
import android.content.Context;
import android.view.KeyEvent;

/******************************************************************************
 * ArtAlertDialog
 ******************************************************************************/
public class ArtAlertDialog extends AlertDialog {
    protected ArtAlertDialog(Context context, CharSequence message) {
        super(context, R.style.CustomDialog);
        this.setTitle("");
        this.setMessage(message);
        this.setCancelable(false);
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
        // Returning true marks those keys as handled, so they never reach the normal dispatch; all
        // other keys do.
        return isOverslaugh ? true : super.dispatchKeyEvent(ev);
    }
}
