package com.dalderel.PowerMatrix_Android.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;

import com.dalderel.PowerMatrix_Android.R;
import com.dalderel.PowerMatrix_Android.utils.DebugLog;

/**
 * This is used across the app when showing a dialog wit hStandard look and feel
 * To be configured in order to display propper content
 * In order to set callback to get notified on event ( different call-back then the custom dialogs) ,
 * please set your callback delegate by using {@link #setCallback(Callback)}
 * In order to configure the propper content of the dialog one should call {@link #setArguments(Bundle)}
 * with a bundle containing the propper argumetns, noramlly one can use:
 * {@link GenericDialogFragment#MSG_KEY} , {@link GenericDialogFragment#NEG_BTN_KEY} ,
 * {@link GenericDialogFragment#POS_BTN_KEY} , {@link GenericDialogFragment#TITLE_KEY}
 */
public class GenericDialogFragment extends AppCompatDialogFragment {
    public static final String TAG = GenericDialogFragment.class.getSimpleName();
    /**
     * To be used to configure a bundle with string values that are presented and updated
     * on the {@link #onCreateDialog(Bundle)}.
     * Defaults to an empty string if not set
     * Use {@link android.os.Bundle#putString(String, String)}
     */
    public static final  String TITLE_KEY = "com.dalderel.PowerMatrix_Android.fragments.TITLE_KEY";
    /**
     * To be used to configure a bundle with string values that are presented and updated
     * on the {@link #onCreateDialog(Bundle)}.
     * Defaults to an empty string if not set
     * Use {@link android.os.Bundle#putString(String, String)}
     */
    public static final  String MSG_KEY = "com.dalderel.PowerMatrix_Android.fragments.MSG_KEY";
    /**
     * To be used to configure a bundle with string values that are presented and updated
     * on the {@link #onCreateDialog(Bundle)}.
     * If this button text or the Neg btn key ({@link #NEG_BTN_KEY}) is not set , only a neutral button will be displayed
     * Use {@link android.os.Bundle#putString(String, String)}
     */
    public static final  String POS_BTN_KEY = "com.dalderel.PowerMatrix_Android.fragments.POS_BTN_KEY";
    /**
     * To be used to configure a bundle with string values that are presented and updated
     * on the {@link #onCreateDialog(Bundle)}.
     * If this button text or the Pos btn key ({@link #POS_BTN_KEY}) is not set , only a neutral button will be displayed
     * Use {@link android.os.Bundle#putString(String, String)}
     */
    public static final  String NEG_BTN_KEY = "com.dalderel.PowerMatrix_Android.fragments.NEG_BTN_KEY";

    /**
     * Only the positive button reaches this callback; the negative and neutral buttons only
     * dismiss.
     */
    private Callback callback;

    /**
     * Generic callback interface,
     * Will be called when user clicks the positive button, whose text is set via the corresponding
     * key of the bundle, see {@link #POS_BTN_KEY}; the positive button needs {@link #NEG_BTN_KEY} set as well
     */
    public interface Callback {
        void onGoOnClicked();
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.support.v7.app.AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // The arguments are used without a null check, so setArguments must be called before the
        // dialog is shown.
        Bundle args = getArguments();
        // Defaulting missing title and message to an empty string
        String title = args.getString(TITLE_KEY,"");
        String msg = args.getString(MSG_KEY,"");

        // If any of the following is null, a neutral OK button is displayed instead
        String positiveBtnText =  args.getString(POS_BTN_KEY);
        String negBtnText = args.getString(NEG_BTN_KEY);

        // Both button texts are required. If only one is set, both are ignored: a single OK button
        // appears and the callback can never fire.
        if (positiveBtnText != null && negBtnText != null) {

            // We have both buttons and we need to create action for them
            builder.setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton(positiveBtnText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            DebugLog.d(TAG,"Go on button clicked");
                            if (callback != null) {
                                // There is no explicit dismiss here; AlertDialog dismisses itself
                                // after a button's onClick returns.
                                callback.onGoOnClicked();
                            }
                        }
                    })
                    .setNegativeButton(negBtnText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            DebugLog.d(TAG,"Cancel button clicked");
                            // dismiss() goes through the DialogFragment, so the fragment is
                            // removed together with the dialog.
                            dismiss();
                        }
                    });
        } else {
            builder.setTitle(title)
                    .setMessage(msg)
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            DebugLog.d(TAG,"Neutral button clicked");
                            dismiss();
                        }
                    });
        }

        // The title and message are always set, possibly to empty strings.
        return builder.create();
    }
    /**
     * The callback is a plain field and not part of the arguments. An instance recreated by the
     * framework has none until this is called again.
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
    }
}
