/*
 * A ListView that builds its own adapter from the more_menu_items string array, pairing each row
 * with an icon and reporting taps by row position. Every constructor runs init, so the adapter is
 * always a MoreAdapter, which setListener relies on. The listener is stored in the adapter, and
 * each row click passes the row index straight to onItemClicked, so the Listener constants must
 * follow the array's row order.
 */
package com.dalderel.PowerMatrix_Android.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalderel.PowerMatrix_Android.R;
import com.dalderel.PowerMatrix_Android.utils.DebugLog;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Drawn on the more menu
 */

public class MoreMenuList extends ListView {

	private static final String TAG = MoreMenuList.class.getSimpleName();

	public interface Listener {
		/**
		 * These values equal row positions: a tap on row 2 reports 2, which is MORE_TUTORIAL.
		 */
		int MORE_REWARDS = 0;
		int MORE_SETTINGS = 1;
		int MORE_TUTORIAL = 2;
		int MORE_RINGS_STORE = 3;
		int MORE_HELP = 4;
		int MORE_POLICY = 5;
		int MORE_ABOUT = 6;

		/**
		 * This is a source-only marker for these ints and does not exist at runtime.
		 */
		@Retention(RetentionPolicy.SOURCE)
		@interface MoreOptions {
		}

		void onItemClicked(@MoreOptions int whatClicked);
	}

	public MoreMenuList(Context context) {
		super(context);
		init(context);
	}

	public MoreMenuList(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MoreMenuList(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public MoreMenuList(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context);
	}

	private void init(Context context) {
		setAdapter(new MoreAdapter(context));
	}

	/**
	 * The cast holds only while the adapter set in init is in place; setting another adapter would
	 * make this line throw ClassCastException.
	 */
	public void setListener(Listener listener) {
		((MoreAdapter) getAdapter()).setListener(listener);
	}

	private static final class MoreAdapter extends ArrayAdapter<String> {

		private Listener listener;

		private static final class MoreViewHolder {
			private ImageView icon;
			private TextView title;
		}

		public MoreAdapter(Context context) {
			super(context, R.layout.more_menu_item, context.getResources().getStringArray(R.array.more_menu_items));
		}

		public void setListener(Listener listener) {
			this.listener = listener;
		}

		/**
		 * Indexed by row position, so the string array must have at most seven entries, or getView
		 * throws ArrayIndexOutOfBoundsException.
		 */
		private static final int[] ICON_IDS = {
				R.drawable.ic_menu_rewards,
				R.drawable.ic_settings,
				R.drawable.ic_mobile_tutorial,
				R.drawable.ic_ring_store,
				R.drawable.ic_help,
				R.drawable.ic_about,
				R.drawable.ic_about, // TODO: create new icon
		};

		@Override
		@NonNull
		public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
			final View rowView;
			// Rows inflated here carry a holder in their tag, so a recycled convertView can be
			// cast back to MoreViewHolder below.
			if (convertView == null) {
				MoreViewHolder viewholder = new MoreViewHolder();
				rowView = LayoutInflater.from(getContext()).inflate(R.layout.more_menu_item, parent, false);
				viewholder.icon = (ImageView) rowView.findViewById(R.id.more_menu_item_icon);
				viewholder.title = (TextView) rowView.findViewById(R.id.more_menu_item_title);
				rowView.setTag(viewholder);
			} else {
				rowView = convertView;
			}

			MoreViewHolder holder = (MoreViewHolder) rowView.getTag();
			holder.icon.setImageResource(ICON_IDS[position]);
			holder.title.setText(getItem(position));

			// The listener is set on every bind, not only on inflate, because it captures
			// position; a recycled row needs a listener with its new position.
			rowView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DebugLog.d(TAG, "Got item clicked at position #" + position);
					if (listener != null) {
						listener.onItemClicked(position);
					}
				}
			});

			return rowView;
		}
	}

}
