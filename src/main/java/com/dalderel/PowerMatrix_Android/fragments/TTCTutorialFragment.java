/*
 * Shows a single tutorial page whose Lottie animation and caption are chosen by the DataStorage
 * embedded flag. The animation plays once each time the fragment starts and is cancelled when it
 * stops.
 */
package com.dalderel.PowerMatrix_Android.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.dalderel.PowerMatrix_Android.R;
import com.dalderel.PowerMatrix_Android.utils.DataStorage;

public class TTCTutorialFragment extends Fragment {

   public static final String TAG = "TTCTutorialFragment";
   private LottieAnimationView lottieAnimationView;

   @Nullable
   @Override
   public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

      View rootview = inflater.inflate(R.layout.ttc_tutorial, container, false);

      lottieAnimationView = (LottieAnimationView) rootview.findViewById(R.id.ttc_tutorial_img);

      // A clickable root consumes touches, so taps do not pass through to views underneath this
      // page.
      rootview.setClickable(true);

      TextView textView = (TextView) rootview.findViewById(R.id.ttc_tutorial_txt);

      if(DataStorage.getInstance().isEmbedded(getContext())){
         lottieAnimationView.setAnimation("tutorial_place_embedded.json");
         textView.setText(R.string.ttc_tutorial_embedded);
      } else {
         lottieAnimationView.setAnimation("tutorial_place_with_ring.json");
         textView.setText(R.string.ttc_tutorial_ring);
      }

      return rootview;
   }

   @Override
   public void onStart() {
      super.onStart();
      // With looping off, each start plays the animation a single time, and onStop cancels it so
      // it is not left running while hidden.
      lottieAnimationView.loop(false);
      lottieAnimationView.playAnimation();
   }

   @Override
   public void onStop() {
      super.onStop();
      lottieAnimationView.cancelAnimation();
   }

}
