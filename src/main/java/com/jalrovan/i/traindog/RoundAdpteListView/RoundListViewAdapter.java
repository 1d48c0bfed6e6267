/*
 * Adapts a list of string-keyed maps to rounded, sectioned rows. The constructor works out a cap
 * state for each position once, using the two abstract section methods, and getView reads that
 * state to pick the row's background and decide whether the row shows a section header. Subclasses
 * define the grouping only through those two methods. Nothing recomputes the states afterwards, so
 * they match the list size as it was at construction.
 */
package com.jalrovan.i.traindog.RoundAdpteListView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalrovan.i.pet.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rounded list over maps: each row shows its map's "name" on a background that rounds its group's
 * top, bottom, both or neither, and the row that opens a group shows that group's header from
 * headList. As in the DeviceAdapters, numberOfRowsInSection() of 0 leaves no rows, the first
 * numberOfSectionsInRow(list size) rows form the first group and the rest a second one.
 */
public abstract class RoundListViewAdapter extends BaseAdapter {
	public static final String ROUND_TEXT_1 = "name";
	/**
	 * Cap states kept per position in itemState; each one selects one background drawable in
	 * getView.
	 */
	final Integer TOP_CAP = 1;
	final Integer BOTTOM_CAP = 2;
	final Integer NO_CAP = 3;
	final Integer TOP_AND_BOTTOM = 4;

	private final List<Map<String, Object>> list;
	private final LayoutInflater inflater;
	private final List<String> headList;
	private final int headLayout;
	/**
	 * Position to cap state, filled only by setItemState; getView unboxes the entry for every
	 * position it draws.
	 */
	private final Map<Integer, Integer> itemState = new HashMap<Integer, Integer>();
	/**
	 * Rows before this index form the first group and take headList entry 0; rows from it on take
	 * entry 1.
	 */
	private int firstGroupRows;

	public RoundListViewAdapter(List<Map<String, Object>> list, Context context, List<String> headList, int headLayout) {
		this.list = list;
		this.inflater = LayoutInflater.from(context);
		this.headList = headList;
		this.headLayout = headLayout;
		// This calls the subclass's abstract methods from the superclass constructor, so their
		// results cannot depend on fields the subclass sets in its own constructor.
		setItemState(list.size());
	}

	public abstract int numberOfRowsInSection();

	public abstract int numberOfSectionsInRow(int section);

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row still holds the previous row's header and background, so both are set
		// again below on every call.
		View view = convertView != null ? convertView : inflater.inflate(headLayout, null);
		TextView textHeader = view.findViewById(R.id.sectionHeader);
		TextView textView = view.findViewById(R.id.textValue);
		textView.setText(String.valueOf(list.get(position).get(ROUND_TEXT_1)));
		int state = itemState.get(position);
		if (state == TOP_CAP) {
			textView.setBackgroundResource(R.drawable.top_round);
		} else if (state == BOTTOM_CAP) {
			textView.setBackgroundResource(R.drawable.bottom_round);
		} else if (state == NO_CAP) {
			textView.setBackgroundResource(R.drawable.no_round);
		} else {
			textView.setBackgroundResource(R.drawable.bottom_and_top_round);
		}
		// Only the first row of a group, whether alone or top-capped, shows the header; every
		// other row hides it and clears its text.
		boolean opensGroup = state == TOP_CAP || state == TOP_AND_BOTTOM;
		textHeader.setVisibility(opensGroup ? View.VISIBLE : View.GONE);
		textHeader.setText(opensGroup ? headList.get(position < firstGroupRows ? 0 : 1) : "");
		return view;
	}

	private void setItemState(int rowInSection) {
		if (numberOfRowsInSection() == 0) {
			return;
		}
		int size = list.size();
		// Clamped to the list size. Example: with 5 rows and 2 returned, rows 0-1 form group one
		// and rows 2-4 form group two.
		firstGroupRows = Math.min(numberOfSectionsInRow(rowInSection), size);
		for (int i = 0; i < size; i++) {
			int start = i < firstGroupRows ? 0 : firstGroupRows;
			int end = i < firstGroupRows ? firstGroupRows : size;
			// A one-row group gets both caps; otherwise the group's first row gets the top cap,
			// its last row the bottom cap, and the rest none. For 5 rows split 2/3 this gives TOP,
			// BOTTOM, TOP, NO, BOTTOM.
			itemState.put(i, end - start == 1 ? TOP_AND_BOTTOM : i == start ? TOP_CAP : i == end - 1 ? BOTTOM_CAP : NO_CAP);
		}
	}
}
