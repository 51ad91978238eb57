/*
 * Shows a modal dialog with a home button and twenty numbered preset buttons, then reports the
 * tapped button to the caller through a callback. All buttons share one click listener, which
 * parses the button's label text into an int, passes it to the callback and then dismisses the
 * dialog. The caller decides whether the home button and the preset buttons are enabled. The
 * dialog window is placed at the bottom centre of the screen before it is shown.
 */
package com.obmetra.ipcamviewerBasic;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.obmetra.common.StringUtils;

public class PresetDialog {
    /**
     * The caller's hook for a selection; it receives the number parsed from the tapped button's
     * label.
     */
    public interface CallbackInterface {
        void notifyPreset(int iPreset);
    }
    /**
     * The preset_dialog layout must contain buttons with ids home and p1 through p20, because each
     * one is looked up and cast to Button. Nothing here checks the lookup result, so a missing id
     * fails at the setEnabled call. The method returns as soon as the dialog is shown, and the
     * selection arrives later through the callback.
     */
    public static void askPresetDialog(
            Activity parent,
            String strTitle,
            boolean bShowHome,
            boolean bShowPresets,
            final CallbackInterface callback)
    {
        // The view is inflated with no parent because the AlertDialog supplies the container
        // through setView.
        View viewDialog = LayoutInflater.from(parent).inflate(R.layout.preset_dialog, null);

        // The dialog is declared final so the anonymous listener below can capture it and dismiss
        // it after a click.
        final AlertDialog dlg = new AlertDialog.Builder(parent)
                .setTitle(strTitle)
                .setView(viewDialog)
                .create();

        // A single listener serves all twenty-one buttons. It tells them apart by their label
        // text, not by their view id, so renaming a label changes the number that is reported.
        View.OnClickListener presetClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                Button btn = (Button) v;
                String strPreset = btn.getText().toString();
                // For example, a button labelled "7" reports 7. The 0 is passed to
                // StringUtils.toint as the fallback value.
                int iPreset = StringUtils.toint(strPreset, 0);
                callback.notifyPreset(iPreset);
                // The dialog is dismissed only after the callback returns, so the callback runs
                // while the dialog is still on screen.
                dlg.dismiss();
            }};

        {
            // Only bShowHome controls the home button. A disabled button never fires the shared
            // listener.
            Button btnPreset = (Button) viewDialog.findViewById(R.id.home);
            btnPreset.setEnabled(bShowHome);
            btnPreset.setOnClickListener(presetClickListener);
        }
        {
            // The buttons p1 through p20 all follow bShowPresets, so the presets are enabled or
            // disabled as a group.
            Button btnPreset = (Button) viewDialog.findViewById(R.id.p1);
            btnPreset.setEnabled(bShowPresets);
            btnPreset.setOnClickListener(presetClickListener);
        }
        {
            Button btnPreset = (Button) viewDialog.findViewById(R.id.p2);
            btnPreset.setEnabled(bShowPresets);
            btnPreset.setOnClickListener(presetClickListener);
        }
        {
            Button btnPreset = (Button) viewDialog.findViewById(R.id.p3);
            btnPreset.setEnabled(bShowPresets);
            btnPreset.setOnClickListener(presetClickListener);
        }
        {
            Button btnPreset = (Button) viewDialog.findViewById(R.id.p4);
            btnPreset.setEnabled(bShowPresets);
            btnPreset.setOnClickListener(presetClickListener);
        }
        {
            Button btnPreset = (Button) viewDialog.findViewById(R.id.p5);
            btnPreset.setEnabled(bShowPresets);
            btnPreset.setOnClickListener(presetClickListener);
        }
        {
            Button btnPreset = (Button) viewDialog.findViewById(R.id.p6);
            btnPreset.setEnabled(bShowPresets);
            btnPreset.setOnClickListener(presetClickListener);
        }
        {
            Button btnPreset = (Button) viewDialog.findViewById(R.id.p7);
            btnPreset.setEnabled(bShowPresets);
            btnPreset.setOnClickListener(presetClickListener);
        }
        {
            Button btnPreset = (Button) viewDialog.findViewById(R.id.p8);
            btnPreset.setEnabled(bShowPresets);
            btnPreset.setOnClickListener(presetClickListener);
        }
        {
            Button btnPreset = (Button) viewDialog.findViewById(R.id.p9);
            btnPreset.setEnabled(bShowPresets);
            btnPreset.setOnClickListener(presetClickListener);
        }
        {
            Button btnPreset = (Button) viewDialog.findViewById(R.id.p10);
            btnPreset.setEnabled(bShowPresets);
            btnPreset.setOnClickListener(presetClickListener);
        }
        {
            Button btnPreset = (Button) viewDialog.findViewById(R.id.p11);
            btnPreset.setEnabled(bShowPresets);
            btnPreset.setOnClickListener(presetClickListener);
        }
        {
            Button btnPreset = (Button) viewDialog.findViewById(R.id.p12);
            btnPreset.setEnabled(bShowPresets);
            btnPreset.setOnClickListener(presetClickListener);
        }
        {
            Button btnPreset = (Button) viewDialog.findViewById(R.id.p13);
            btnPreset.setEnabled(bShowPresets);
            btnPreset.setOnClickListener(presetClickListener);
        }
        {
            Button btnPreset = (Button) viewDialog.findViewById(R.id.p14);
            btnPreset.setEnabled(bShowPresets);
            btnPreset.setOnClickListener(presetClickListener);
        }
        {
            Button btnPreset = (Button) viewDialog.findViewById(R.id.p15);
            btnPreset.setEnabled(bShowPresets);
            btnPreset.setOnClickListener(presetClickListener);
        }
        {
            Button btnPreset = (Button) viewDialog.findViewById(R.id.p16);
            btnPreset.setEnabled(bShowPresets);
            btnPreset.setOnClickListener(presetClickListener);
        }
        {
            Button btnPreset = (Button) viewDialog.findViewById(R.id.p17);
            btnPreset.setEnabled(bShowPresets);
            btnPreset.setOnClickListener(presetClickListener);
        }
        {
            Button btnPreset = (Button) viewDialog.findViewById(R.id.p18);
            btnPreset.setEnabled(bShowPresets);
            btnPreset.setOnClickListener(presetClickListener);
        }
        {
            Button btnPreset = (Button) viewDialog.findViewById(R.id.p19);
            btnPreset.setEnabled(bShowPresets);
            btnPreset.setOnClickListener(presetClickListener);
        }
        {
            Button btnPreset = (Button) viewDialog.findViewById(R.id.p20);
            btnPreset.setEnabled(bShowPresets);
            btnPreset.setOnClickListener(presetClickListener);
        }

        // The window attributes are changed after create() and before show(), so the dialog opens
        // at the bottom of the screen rather than in the centre.
        WindowManager.LayoutParams WMLP = dlg.getWindow().getAttributes();
        WMLP.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        dlg.getWindow().setAttributes(WMLP);

        dlg.show();
    }
}
