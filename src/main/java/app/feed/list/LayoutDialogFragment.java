/*
 * Dialog for choosing a feed list's layout. The caller sets the public fields module and listener
 * before showing it. onCreateDialog marks the module's current layout among
 * R.array.feed_layout_entries, whose positions must line up with R.array.feed_layout_values. A tap
 * passes the matching value on and closes the dialog.
 */
package app.feed.list;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.appyet.data.Module;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.psc.memory.codes.R;

import java.util.Arrays;

/**
 * Lists the layouts a module's feed list can take, the module's own checked, and hands the one
 * picked to the listener.
 */
public class LayoutDialogFragment extends DialogFragment {
    /** Told of the layout picked: one of the values of R.array.feed_layout_values. */
    public interface SpeedListener {
        void onLayoutSelected(String layout);
    }

    public Long moduleId;
    public Module module;
    public SpeedListener listener;
    /**
     * Told of every dismissal: a pick, Back, or a tap outside.
     */
    private DialogInterface.OnDismissListener dismissListener;

    public static LayoutDialogFragment newInstance() {
        return new LayoutDialogFragment();
    }

    public void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] values = getResources().getStringArray(R.array.feed_layout_values);
        // indexOf returns -1 for a null layout or one not in the values, and -1 leaves no entry
        // checked.
        int checked = module == null ? -1 : Arrays.asList(values).indexOf(module.getLayout());
        return new MaterialAlertDialogBuilder(requireActivity())
                .setTitle(R.string.layout)
                .setSingleChoiceItems(R.array.feed_layout_entries, checked, (dialog, which) -> {
                    // A list with no module (the Downloads list, a search from All) has no layout
                    // of its own to change.
                    if (listener != null && module != null)
                        listener.onLayoutSelected(values[which]);
                    // Closes on any tap, even when nothing is reported.
                    dialog.dismiss();
                }).create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The superclass runs first so the fragment's own dismissal handling happens before the
        // caller's listener.
        super.onDismiss(dialog);
        if (dismissListener != null)
            dismissListener.onDismiss(dialog);
    }
}
