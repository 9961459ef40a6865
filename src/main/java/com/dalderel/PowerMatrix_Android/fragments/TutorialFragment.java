package com.dalderel.PowerMatrix_Android.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalderel.PowerMatrix_Android.R;
import com.dalderel.PowerMatrix_Android.model.TutorialItem;
import com.dalderel.PowerMatrix_Android.utils.DataStorage;
import com.dalderel.PowerMatrix_Android.utils.LocalyticsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The main usage of this fragment is as an introduction to the application, in order to explain the
 * charging procedure. The shown steps depend on whether the phone already has wireless charging embedded.
 */
public class TutorialFragment extends Fragment {

    /**
     * The list is filled in onCreateView and read by the adapter, so it must be built before
     * setAdapter.
     */
    private List<TutorialItem> tutorialItems;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.tutorial_fragment, container, false);

        //The viewPager that displays the tutorial items
        ViewPager tutorialItemsViewPager = (ViewPager) root.findViewById(R.id.tutorial_fragment_viewpager);

        // The list order is the page order. Only the fourth page varies, so there are always seven
        // pages and seven tab dots.
        tutorialItems = new ArrayList<>();
        tutorialItems.add(new TutorialItem(getString(R.string.welcome_exclamation_point), getString(R.string.this_tutorial_walks_you), ContextCompat.getDrawable(getActivity(), R.drawable.tutorial_img_1)));
        tutorialItems.add(new TutorialItem(getString(R.string.ready_to_charge_interrogation_point), getString(R.string.start_by_clicking), ContextCompat.getDrawable(getActivity(), R.drawable.tutorial_img_2)));
        tutorialItems.add(new TutorialItem(getString(R.string.you_are_in_the_store_interrogation_point), getString(R.string.tap_on_the_button), ContextCompat.getDrawable(getActivity(), R.drawable.tutorial_img_3)));

        //In order to provide the user with specified info, the tutorial will be changed, depending if the phone has
        //already a charging device (wireless) embedded, or not.
        if (DataStorage.getInstance().isEmbedded(getActivity())) {
            tutorialItems.add(new TutorialItem(getString(R.string.place), getString(R.string.if_phone_has_wireless), ContextCompat.getDrawable(getActivity(), R.drawable.tutorial_img_4_embedded)));
        } else {
            tutorialItems.add(new TutorialItem(getString(R.string.no_wireless_charging_interrogation_point), getString(R.string.plug_a_ring_into_your_phone), ContextCompat.getDrawable(getActivity(), R.drawable.tutorial_img_4_not_embedded)));
        }

        tutorialItems.add(new TutorialItem(getString(R.string.offers_and_updates), getString(R.string.you_can_check), ContextCompat.getDrawable(getActivity(), R.drawable.tutorial_img_5)));
        tutorialItems.add(new TutorialItem(getString(R.string.nearest_venues), getString(R.string.you_can_find_your_nearest_venues), ContextCompat.getDrawable(getActivity(), R.drawable.tutorial_img_6)));
        // This is the only item built with a title icon drawable.
        tutorialItems.add(new TutorialItem(getString(R.string.locate_spots), getString(R.string.you_can_view_venue_locations), ContextCompat.getDrawable(getActivity(), R.drawable.tutorial_img_7), ContextCompat.getDrawable(getActivity(), R.drawable.map_icon_tutorial)));

        //Set the adapter for the viewPager
        tutorialItemsViewPager.setAdapter(new TutorialPagerAdapter());

        //This tab layout will show the user at which point of the tutorial he is at the moment (sign each tutorial item)
        TabLayout tabLayout = (TabLayout) root.findViewById(R.id.tutorial_fragment_tab_layout);
        // With autoRefresh true, the tabs rebuild from the adapter whenever its content changes,
        // one tab per page.
        tabLayout.setupWithViewPager(tutorialItemsViewPager, true);

        //Tag this screen on localytics
        LocalyticsManager.tagScreen(getContext().getApplicationContext(), LocalyticsManager.TUTORIAL);

        return root;
    }

    /**
     * Each page is a plain view inflated on demand and removed when ViewPager drops it, rather
     * than a fragment.
     */
    private final class TutorialPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return tutorialItems.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // attachToRoot is false because the page is added to the container explicitly below.
            // Inflating with true would return the container instead of the page.
            View pagerView = LayoutInflater.from(container.getContext()).inflate(R.layout.tutorial_inner_page, container, false);

            ImageView imageView = (ImageView) pagerView.findViewById(R.id.tutorial_inner_page_imageView);
            ImageView innerTitleIcon = (ImageView) pagerView.findViewById(R.id.tutorial_inner_page_title_imageView);
            TextView innerTitle = (TextView) pagerView.findViewById(R.id.tutorial_inner_page_title_textView);
            TextView innerSubtitle = (TextView) pagerView.findViewById(R.id.tutorial_inner_page_subtitle_textView);

            TutorialItem item = tutorialItems.get(position);

            imageView.setImageDrawable(item.getImageDrawable());
            innerTitle.setText(item.getTitle());
            innerSubtitle.setText(item.getSubtitle());

            //In some cases the tutorial item represents an icon near the title of the tutorial item.
            if (item.getTitleImage() != null) {
                innerTitleIcon.setVisibility(View.VISIBLE);
                innerTitleIcon.setImageDrawable(item.getTitleImage());
            }

            container.addView(pagerView);
            return pagerView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // object is the view that instantiateItem returned for this position.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison works because instantiateItem returns the page view itself as
            // the key.
            return view == object;
        }
    }
}
