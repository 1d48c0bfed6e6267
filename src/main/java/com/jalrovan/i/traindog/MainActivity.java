/*
 * Sets up the app's tab launcher: onCreate adds four tabs through addTab, each running one screen
 * activity as its content, and the first tab added is the one shown at start. The order of the
 * addTab calls is therefore both the tab order and the order in which screens first come up.
 */
package com.jalrovan.i.traindog;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.jalrovan.i.pet.R;
import com.jalrovan.i.traindog.antilost.AntilostActivity;
import com.jalrovan.i.traindog.list.List_Activity;
import com.jalrovan.i.traindog.setting.Setting_Activity;
import com.jalrovan.i.traindog.training.TrainingActivity;

/**
 * Launcher: one tab per screen. List comes first, so its petItemList exists before the other
 * screens read it.
 */
public class MainActivity extends TabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TabHost tabHost = getTabHost();
		addTab(tabHost, R.string.List, List_Activity.class);
		addTab(tabHost, R.string.Training, TrainingActivity.class);
		addTab(tabHost, R.string.AntiLost, AntilostActivity.class);
		addTab(tabHost, R.string.Setting, Setting_Activity.class);
	}

	private void addTab(TabHost tabHost, int label, Class<?> screen) {
		String name = getString(label);
		// The label string serves as both the tab's tag and its indicator text, so a tab can be
		// opened by its visible label.
		tabHost.addTab(tabHost.newTabSpec(name).setIndicator(name).setContent(new Intent(this, screen)));
	}
}
