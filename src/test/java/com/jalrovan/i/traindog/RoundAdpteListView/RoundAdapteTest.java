/*
 * Renders rows from a RoundAdapte built over single-entry name maps with one header, and checks
 * each row's text, which rounded background drawable it got and which header it shows. Three names
 * form one group with a top, a middle and a bottom row; a single name gets both caps.
 */
package com.jalrovan.i.traindog.RoundAdpteListView;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrovan.i.pet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RoundAdapteTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private RoundAdapte adapter(String... names) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (String name : names) {
			rows.add(Collections.<String, Object>singletonMap("name", name));
		}
		// Only one header is given, so every group these rows form must take headList entry 0.
		return new RoundAdapte(rows, context, Arrays.asList("Collars"), R.layout.list_item);
	}

	private void assertRow(RoundAdapte adapter, int position, String name, int background, String header) {
		// A null convertView makes each call inflate a new row, so the assertions never see a
		// recycled row's old state.
		View row = adapter.getView(position, null, new ListView(context));
		TextView text = row.findViewById(R.id.textValue);
		TextView head = row.findViewById(R.id.sectionHeader);
		assertEquals(name, text.getText().toString());
		// Robolectric records which resource the background drawable was made from, which
		// identifies the cap shape.
		assertEquals(background, shadowOf(text.getBackground()).getCreatedFromResId());
		// A hidden header is reported as null, so rows that do not open a group must have it
		// hidden, not just blank.
		assertEquals(header, head.getVisibility() == View.VISIBLE ? head.getText().toString() : null);
	}

	@Test
	public void showsEachNameInRoundedRowsUnderTheHeader() {
		RoundAdapte three = adapter("Rex", "Max", "Bea");
		assertEquals(3, three.getCount());
		assertRow(three, 0, "Rex", R.drawable.top_round, "Collars");
		assertRow(three, 1, "Max", R.drawable.no_round, null);
		assertRow(three, 2, "Bea", R.drawable.bottom_round, null);
		assertRow(adapter("Rex"), 0, "Rex", R.drawable.bottom_and_top_round, "Collars");
	}
}
