package com.dalderel.PowerMatrix_Android.fragments.rewards;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalderel.PowerMatrix_Android.R;

/**
 * Not available reward part of the rewards flow
 */
public class NotAvailableStateFragment extends Fragment {

    private Callback callback;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.reward_not_available_layout, container, false);

        //Init Close text view
        TextView close = (TextView) view.findViewById(R.id.reward_not_available_layout_TV);
        // Header, description, button text and image all come from arguments. Without arguments
        // the layout's own content stays.
        initFragment(view);

        //Handle clicks on close
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Called without a null check, so setCallback must run before the view is shown.
                callback.onCloseClicked();
            }
        });
        return view;
    }

    private void initFragment(View view) {
        Bundle args = getArguments();
        if (args != null) {
            // Each value is a resource ID. When arguments are given, all four keys are needed,
            // since the 0 default is not a valid resource.
            int headerText = args.getInt("headerText", 0);
            int descriptionText = args.getInt("descriptionText", 0);
            int buttonText = args.getInt("buttonText", 0);
            int image = args.getInt("image", 0);

            TextView header = (TextView) view.findViewById(R.id.reward_not_available_header);
            header.setText(headerText);

            TextView description = (TextView) view.findViewById(R.id.reward_not_available_description);
            description.setText(descriptionText);

            // Same view as close above; this only sets its label.
            TextView buttton = (TextView) view.findViewById(R.id.reward_not_available_layout_TV);
            buttton.setText(buttonText);

            ImageView img = (ImageView) view.findViewById(R.id.reward_not_available_layout_IV);
            img.setImageResource(image);
        }
    }

    /**
     * Set callback for the relevant event from this fragment
     *
     * @param callback Callback for the event from the fragment
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Callback that manages the events from the not available fragment
     */
    public interface Callback {
        /**
         * This callback fired after the close button is clicked
         */
        void onCloseClicked();
    }
}
