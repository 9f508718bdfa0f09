/*
 * Declares a dialog fragment with no members of its own.
 */
package com.velnovio.dialog;

import android.support.v4.app.DialogFragment;

public class DialogNameFragment extends DialogFragment {

}
