package io.dispel.android.utils;

import android.content.DialogInterface;

/**
 * For dialog buttons that need a listener but no action. Pressing the button runs nothing here.
 */
public class DoNothingOnClickListener implements DialogInterface.OnClickListener
{
    /**
     * This is what happens when you press a button in the dialog window for an alert.
     *
     * @param dialogInterface - the dialog to respond to
     * @param button          - which button was pressed
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int button)
    {
    }
}
