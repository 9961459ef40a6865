package com.dalderel.PowerMatrix_Android.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalderel.PowerMatrix_Android.R;
import com.dalderel.PowerMatrix_Android.utils.DebugLog;
import com.dalderel.PowerMatrix_Android.utils.Utils;

/**
 * Displays a general message content according to a given arguments bundle.
 * In order to call correct callback , of type {@link CallbackListener},
 * please register on before showing the pop-up, by using {@link #setCallbackListener(CallbackListener)}
 */
public class GeneralPopupFragment extends Fragment {
    public static final String TAG = GeneralPopupFragment.class.getSimpleName();
    private CallbackListener listener;
    /**
     * Displaying image in the middle of the popup
     * Value type should be res int (e.g. R.drawable.xxx)
     */
    public static final String ARG_IMG_RES_KEY = "arg_img_res_key";
    /**
     * The main text to display , Accessing by the corresponding key when putting String in the Bundle
     * and requesting for {@link Bundle#getString(String)}
     */
    public static final String ARG_MAIN_TEXT_KEY = "arg_main_text_key";
    /**
     * The sub text to display, Accessing by the corresponding key when putting String in the Bundle
     * and * requesting for {@link Bundle#getString(String)}
     */
    public static final String ARG_SUB_TEXT_KEY = "arg_sub_text_key";
    /**
     * The action button text to display, Accessing by the corresponding key when putting String in the Bundle
     * and * requesting for {@link Bundle#getString(String)}
     * If not supplied, the action button gets no text and no click listener
     */
    public static final String ARG_BTN_ACTION_KEY = "arg_btn_action_key";

    /**
     * Whether the close X button in the corner of the screen is shown, defaults to true
     */
    public static final String ARG_IS_CANCELABLE = "arg_is_cancelable";

    /**
     * This is set only in init: from ARG_IS_CANCELABLE (default true) when arguments exist, and
     * true when they don't. It stays false until onCreateView runs.
     */
    private boolean isCancelable;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.general_msg_screen,container,false);
        // A clickable root consumes taps, so they don't reach views lying under the popup.
        root.setClickable(true);

        init(root);

        return root;
    }

    /**
     * Initializing the fragment UI elements contents
     * @param root The root view found at {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}
     */
    private void init(View root) {
        FrameLayout xBtn = (FrameLayout) root.findViewById(R.id.general_msg_popup_x_btn);
        Bundle args = getArguments();
        if (args != null) {
            // A missing key reads as true, so the X button shows unless the caller explicitly puts
            // false.
            isCancelable  = args.getBoolean(ARG_IS_CANCELABLE, true);
            if (isCancelable) {
                xBtn.setVisibility(View.VISIBLE);
                xBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DebugLog.d(TAG, "X btn clicked");
                        if (listener != null) {
                            listener.onGeneralPopupXClicked();
                        }
                    }
                });
            } else {
                xBtn.setVisibility(View.GONE);
            }

            // 0 is the default when no image was given. Only values above 0 are used as a drawable
            // resource.
            int mainImgRes = args.getInt(ARG_IMG_RES_KEY, 0);
            ImageView mainImg = (ImageView) root.findViewById(R.id.general_msg_popup_main_img);
            if (mainImgRes > 0) {
                // Means we got image res, otherwise it will have the default 0 value
                mainImg.setImageResource(mainImgRes);
            } else {
                // hidding Image View , and emphasising the big text
                mainImg.setVisibility(View.GONE);
                DebugLog.d(TAG, "Shrinking height so text fills all popup");
                // shrinking the height of the popup

                RelativeLayout rootLayout = (RelativeLayout) root.findViewById(R.id.general_msg_popup_root);
                ViewGroup.LayoutParams rootParams = rootLayout.getLayoutParams();
                // With no image, the popup root gets a fixed height of 200dp, converted to pixels
                // by Utils.dpToPx.
                rootParams.height = Utils.dpToPx(200);
                rootLayout.setLayoutParams(rootParams);

            }
            // A null main or sub text leaves whatever text the layout defines.
            String mainText = args.getString(ARG_MAIN_TEXT_KEY);
            if (mainText != null) {
                ((TextView)root.findViewById(R.id.general_msg_popup_main_txt)).setText(mainText);
            }
            String subText = args.getString(ARG_SUB_TEXT_KEY);
            if (subText != null) {
                ((TextView)root.findViewById(R.id.general_msg_popup_sub_txt)).setText(subText);
            }
            // With no button text, the action button keeps its layout text and gets no click
            // listener.
            String btnText = args.getString(ARG_BTN_ACTION_KEY);
            if (btnText != null)  {
                TextView actionText = (TextView) root.findViewById(R.id.general_msg_popup_action_btn);
                actionText.setText(btnText);

                actionText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The text is read from the view at click time, so listeners get exactly
                        // the string passed in ARG_BTN_ACTION_KEY and can tell actions apart by
                        // it.
                        String text = ((TextView)view).getText().toString();
                        DebugLog.d(TAG, "Button clicked with action: " + text);
                        if (listener != null) {
                            listener.onGeneralPopupActionClicked(text);
                        }
                    }
                });
            }

        } else {

            // Without arguments, the X button keeps its layout visibility and gets no listener,
            // while isCancelable still reports true.
            DebugLog.e(TAG,"Got no args");
            isCancelable = true;

        }

    }

    /**
     * Call back interface
     */
    public interface CallbackListener {
        /**
         * Notifies that the X (dismiss) button got clicked
         */
        void onGeneralPopupXClicked();

        /**
         *
         * Notifies that the action button got clicked , returning the text of the button as was presented
         * on the screen
         * @param text the presented text of the button on the UI
         */
        void onGeneralPopupActionClicked(String text);
    }
    /**
     * Register listener on this component , in order to have callback on needed actions
     * @param listener the listener to notify
     */
    public void setCallbackListener(GeneralPopupFragment.CallbackListener listener) {
        // The listener is read at click time, so it can be set before or after the view is
        // created. Clicks while it is null are dropped.
        this.listener = listener;
    }

    /**
     *
     * @return true if X btn i.e. close button is visible , false otherwise.
     */
    public boolean isCancelable() {
        // This reflects the arguments as read in init; it returns false before onCreateView has
        // run.
        return isCancelable;
    }
}
