/*
 * Shows a full-window dialog listing a venue's opening hours for each day of the week, starting
 * with today. The venue arrives as JSON in the arguments and is parsed with Gson in onCreateView.
 * initUI then sets the open or closed label and calls initDays once per day, in order from today
 * onward. initDays appends one row per opening interval to hours_schedule_contenair, formats each
 * interval through formatTimeToLocal, and bolds today's rows.
 */
package com.dalderel.PowerMatrix_Android.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.dalderel.PowerMatrix_Android.R;
import com.dalderel.PowerMatrix_Android.model.PMTVenueDetails;
import com.dalderel.PowerMatrix_Android.model.PMTVenueSchedulePerDay;
import com.dalderel.PowerMatrix_Android.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class OpenHoursDialogFragment extends AppCompatDialogFragment {

	/**
	 * Argument key under which callers must put the venue details serialized as JSON.
	 */
	public static final String PMT_VENUE_DETAILS = "PmtVenueDetails";
	ImageView close_dialog;
	TextView open_close_tv;
	LinearLayout hours_schedule_contenair;
	PMTVenueDetails venueDetails;
	/**
	 * Row most recently inflated by initDays; it is overwritten for every row added.
	 */
	View view;
	View rootView;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.open_hours_layout, container, false);
		// getArguments() must not be null here, and venueDetails is dereferenced throughout
		// initUI, so callers must supply the JSON under PMT_VENUE_DETAILS.
		Bundle b = getArguments();
		String venueDetailsJson = b.getString(PMT_VENUE_DETAILS);
		Gson gson = new Gson();
		venueDetails = gson.fromJson(venueDetailsJson, PMTVenueDetails.class);
		initUI();
		return rootView;
	}

	@Override
	public void onResume() {
		// Make the dialog fill the whole window
		WindowManager.LayoutParams attributes = getDialog().getWindow().getAttributes();
		attributes.width = ViewGroup.LayoutParams.MATCH_PARENT;
		attributes.height = ViewGroup.LayoutParams.MATCH_PARENT;
		// The edited attributes take effect only once they are written back to the window, and
		// this runs again on every resume.
		getDialog().getWindow().setAttributes(attributes);
		super.onResume();
	}

	private void initUI() {
		close_dialog = (ImageView) rootView.findViewById(R.id.close_dialog);
		close_dialog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OpenHoursDialogFragment.this.dismiss();
			}
		});

		open_close_tv = (TextView) rootView.findViewById(R.id.open_close_tv);
		// The label comes from isOpenNow on the parsed details, not from the schedule rows built
		// below.
		open_close_tv.setText(venueDetails.isOpenNow() ? getString(R.string.open_now) : getString(R.string.closed_now));

		hours_schedule_contenair = (LinearLayout) rootView.findViewById(R.id.hours_schedule_contenair);
		// Removes whatever the inflated layout already holds in the container before the day rows
		// are added.
		hours_schedule_contenair.removeAllViews();
		// Each case lists the week starting from today and wrapping round, with only the first
		// call flagged as today. On a Thursday, for example, the order is Thursday, Friday,
		// Saturday, Sunday, Monday, Tuesday, Wednesday.
		int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		switch (dayOfWeek) {
			case Calendar.MONDAY:
				initDays(getString(R.string.monday), true, venueDetails.getMondaySchedule());
				initDays(getString(R.string.tuesday), false, venueDetails.getTuesdaySchedule());
				initDays(getString(R.string.wednesday), false, venueDetails.getWednesdaySchedule());
				initDays(getString(R.string.thursday), false, venueDetails.getThursdaySchedule());
				initDays(getString(R.string.friday), false, venueDetails.getFridaySchedule());
				initDays(getString(R.string.saturday), false, venueDetails.getSaturdaySchedule());
				initDays(getString(R.string.sunday), false, venueDetails.getSundaySchedule());
				break;
			case Calendar.TUESDAY:
				initDays(getString(R.string.tuesday), true, venueDetails.getTuesdaySchedule());
				initDays(getString(R.string.wednesday), false, venueDetails.getWednesdaySchedule());
				initDays(getString(R.string.thursday), false, venueDetails.getThursdaySchedule());
				initDays(getString(R.string.friday), false, venueDetails.getFridaySchedule());
				initDays(getString(R.string.saturday), false, venueDetails.getSaturdaySchedule());
				initDays(getString(R.string.sunday), false, venueDetails.getSundaySchedule());
				initDays(getString(R.string.monday), false, venueDetails.getMondaySchedule());
				break;
			case Calendar.WEDNESDAY:
				initDays(getString(R.string.wednesday), true, venueDetails.getWednesdaySchedule());
				initDays(getString(R.string.thursday), false, venueDetails.getThursdaySchedule());
				initDays(getString(R.string.friday), false, venueDetails.getFridaySchedule());
				initDays(getString(R.string.saturday), false, venueDetails.getSaturdaySchedule());
				initDays(getString(R.string.sunday), false, venueDetails.getSundaySchedule());
				initDays(getString(R.string.monday), false, venueDetails.getMondaySchedule());
				initDays(getString(R.string.tuesday), false, venueDetails.getTuesdaySchedule());
				break;
			case Calendar.THURSDAY:
				initDays(getString(R.string.thursday), true, venueDetails.getThursdaySchedule());
				initDays(getString(R.string.friday), false, venueDetails.getFridaySchedule());
				initDays(getString(R.string.saturday), false, venueDetails.getSaturdaySchedule());
				initDays(getString(R.string.sunday), false, venueDetails.getSundaySchedule());
				initDays(getString(R.string.monday), false, venueDetails.getMondaySchedule());
				initDays(getString(R.string.tuesday), false, venueDetails.getTuesdaySchedule());
				initDays(getString(R.string.wednesday), false, venueDetails.getWednesdaySchedule());
				break;
			case Calendar.FRIDAY:
				initDays(getString(R.string.friday), true, venueDetails.getFridaySchedule());
				initDays(getString(R.string.saturday), false, venueDetails.getSaturdaySchedule());
				initDays(getString(R.string.sunday), false, venueDetails.getSundaySchedule());
				initDays(getString(R.string.monday), false, venueDetails.getMondaySchedule());
				initDays(getString(R.string.tuesday), false, venueDetails.getTuesdaySchedule());
				initDays(getString(R.string.wednesday), false, venueDetails.getWednesdaySchedule());
				initDays(getString(R.string.thursday), false, venueDetails.getThursdaySchedule());
				break;
			case Calendar.SATURDAY:
				initDays(getString(R.string.saturday), true, venueDetails.getSaturdaySchedule());
				initDays(getString(R.string.sunday), false, venueDetails.getSundaySchedule());
				initDays(getString(R.string.monday), false, venueDetails.getMondaySchedule());
				initDays(getString(R.string.tuesday), false, venueDetails.getTuesdaySchedule());
				initDays(getString(R.string.wednesday), false, venueDetails.getWednesdaySchedule());
				initDays(getString(R.string.thursday), false, venueDetails.getThursdaySchedule());
				initDays(getString(R.string.friday), false, venueDetails.getFridaySchedule());
				break;
			case Calendar.SUNDAY:
				initDays(getString(R.string.sunday), true, venueDetails.getSundaySchedule());
				initDays(getString(R.string.monday), false, venueDetails.getMondaySchedule());
				initDays(getString(R.string.tuesday), false, venueDetails.getTuesdaySchedule());
				initDays(getString(R.string.wednesday), false, venueDetails.getWednesdaySchedule());
				initDays(getString(R.string.thursday), false, venueDetails.getThursdaySchedule());
				initDays(getString(R.string.friday), false, venueDetails.getFridaySchedule());
				initDays(getString(R.string.saturday), false, venueDetails.getSaturdaySchedule());
				break;
		}
	}

	/**
	 * Turns an HH:mm pair into the device's time style through DateUtils; for example, 09:00 and
	 * 17:30 become "9:00 AM   -   5:30 PM" under a 12-hour setting. Parsing and formatting both
	 * use the default time zone, so the clock time is kept. If either time fails to parse,
	 * closeHour stays empty and the whole result is empty.
	 */
	private String formatTimeToLocal(String open, String close) {
		String closeHour = "";
		String openHour = "";
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
		boolean dayOver = false;

		try {
			// A close time marked +1 runs past midnight, and the flag appends +1 to the returned
			// text.
			if (close.contains("+1")) {
				dayOver = true;
				close.replace("+1", "");
			}

			// parse(String) reads the HH:mm pattern from the start and ignores any trailing text,
			// so 02:00+1 reads as 02:00.
			Date openDate = formatter.parse(open);
			Date closeDate = formatter.parse(close);

			openHour = DateUtils.formatDateTime(getContext(), openDate.getTime(), DateUtils.FORMAT_SHOW_TIME);
			closeHour = DateUtils.formatDateTime(getContext(), closeDate.getTime(), DateUtils.FORMAT_SHOW_TIME);

		} catch (ParseException e) {
			e.printStackTrace();
		}
		// An empty closeHour means parsing failed, so a blank string is returned. Otherwise, for
		// example, 22:00 and 02:00+1 give "10:00 PM   -   2:00 AM+1".
		return closeHour.equals("") ? "" : openHour + "   -   " + closeHour + (dayOver ? "+1" : "");
	}

	/**
	 * Adds one row per opening interval, or a single Closed row when the list is null or empty.
	 * Rows are inflated without a parent, so margins are set in code. Only the first row of each
	 * day gets the 16 dp top gap, which visually separates one day from the next.
	 */
	private void initDays(String day, boolean todaysDay, ArrayList<PMTVenueSchedulePerDay> daySchedule) {
		if (daySchedule == null || daySchedule.isEmpty()) {
			view = LayoutInflater.from(getActivity()).inflate(R.layout.opened_hours_items, null);
			LinearLayout itemContenaier = (LinearLayout) view.findViewById(R.id.main_contenair_ll);
			TextView dayName = (TextView) view.findViewById(R.id.dayName);
			TextView openedHoursTV = (TextView) view.findViewById(R.id.first_tv);
			dayName.setText(day);
			if (todaysDay) {
				dayName.setTypeface(Typeface.DEFAULT_BOLD);
				openedHoursTV.setTypeface(Typeface.DEFAULT_BOLD);
			}
			openedHoursTV.setText(R.string.closed);
			LinearLayout.LayoutParams itemContenaierParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			itemContenaierParams.setMargins(0, Utils.dpToPx(16), 0, 0);
			itemContenaier.setLayoutParams(itemContenaierParams);
			hours_schedule_contenair.addView(view);
		} else {
			for (int i = 0; i < daySchedule.size(); i++) {
				PMTVenueSchedulePerDay scheduleDay = daySchedule.get(i);
				view = LayoutInflater.from(getActivity()).inflate(R.layout.opened_hours_items, null);
				LinearLayout itemContenaier = (LinearLayout) view.findViewById(R.id.main_contenair_ll);
				TextView dayName = (TextView) view.findViewById(R.id.dayName);
				TextView openedHoursTV = (TextView) view.findViewById(R.id.first_tv);
				if (i == 0) {
					dayName.setVisibility(View.VISIBLE);
					dayName.setText(day);
					LinearLayout.LayoutParams itemContenaierParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					itemContenaierParams.setMargins(0, Utils.dpToPx(16), 0, 0);
					itemContenaier.setLayoutParams(itemContenaierParams);
				} else {
					// INVISIBLE rather than GONE keeps the name's width, so later intervals line
					// up under the first interval's hours.
					dayName.setVisibility(View.INVISIBLE);
				}

				// Every row belonging to today is bolded, not only the first one.
				if (todaysDay) {
					dayName.setTypeface(Typeface.DEFAULT_BOLD);
					openedHoursTV.setTypeface(Typeface.DEFAULT_BOLD);
				}
				openedHoursTV.setText(formatTimeToLocal(scheduleDay.getOpen(), scheduleDay.getClose()));
				hours_schedule_contenair.addView(view);
			}
		}
	}
}
