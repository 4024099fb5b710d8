/*
 * Dialog button handler whose kind byte picks the action: kind 0 opens a new tab on the bundled
 * new-tab page, and any other kind requests a new identity. The pressed button index is ignored.
 */
package unnamed;

import android.content.DialogInterface;

import io.github.evvorix.hyperbrowser.MainActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final byte kind;
    public final MainActivity activity;
    public DialogClickListener(MainActivity activity, byte kind) { this.kind = kind; this.activity = activity; }
    @Override public final void onClick(DialogInterface d, int which) {
        switch (kind) {
            case 0: { activity.openTab("file:///android_asset/newtab.html"); return; }
            default: { activity.newIdentity(); return; }
        }
    }
}
