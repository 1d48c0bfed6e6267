/*
 * Passes rows, context and section headers unchanged to RoundListViewAdapter, reporting one row
 * per section and echoing the given section number back.
 */
package com.jalrovan.i.traindog.RoundAdpteListView;

import android.content.Context;

import java.util.List;
import java.util.Map;

/**
 * 内容区显示适配器
 */
public class RoundAdapte extends RoundListViewAdapter {


	public RoundAdapte(List<Map<String, Object>> list,Context context,List<String> headList,int headLayout) {
		super(list, context, headList, headLayout);
		
	}
	
	

	/**
	 * 返回该分区的行数
	 */
	@Override
	public int numberOfRowsInSection() {
		// Fixed value, independent of the list size.
		return 1;
	}

	/**
	 * @param section 分区号
	 */
	@Override
	public int numberOfSectionsInRow(int section) {
		// Input comes back unchanged, e.g. 3 gives 3.
		return section;
	}
	
}
