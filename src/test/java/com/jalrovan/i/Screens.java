package com.jalrovan.i;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrovan.i.pet.PetItem;
import com.jalrovan.i.pet.R;
import com.jalrovan.i.stubs.Collar;
import com.jalrovan.i.stubs.Host;
import com.jalrovan.i.traindog.list.List_Activity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helper: the app launched on the Host, showing List; collars for a run; the user's steps on
 * the app's screens.
 */
public abstract class Screens {
	private static int collars;
	protected Host host;
	protected List_Activity list;

	@Before
	public void launch() {
		host = new Host();
		host.launch();
		list = host.open("List");
	}

	@After
	public void stop() {
		host.stop();
	}

	/** Connects the collars on List, then opens the tab. */
	protected <T extends Activity> T openWith(String tag, Collar... collars) {
		for (Collar collar : collars) {
			connect(collar);
		}
		return host.open(tag);
	}

	/**
	 * A collar in range. Each has its own address, so that threads an earlier test left running
	 * (a Timer, a fence) find none of the collars of this one.
	 */
	public static Collar collar(String name) {
		Collar collar = new Collar(String.format("00:11:22:33:%02X:%02X", ++collars / 256, collars % 256), name, "DT-100", "1.0.2", "B");
		collar.comeInRange();
		return collar;
	}

	/** The row that shows this name in a screen's list, once laid out; null when there is none. */
	public static View row(Activity screen, int listId, String name) {
		ListView list = (ListView) screen.findViewById(listId);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = (TextView) list.getChildAt(i).findViewById(R.id.textValue);
			if (text != null && name.contentEquals(text.getText())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	protected View listRow(Collar collar) {
		assertTrue(host.await(() -> row(list, R.id.list_listview, collar.name()) != null, 5000));
		return row(list, R.id.list_listview, collar.name());
	}

	/** Presses (true) or releases (false) a button, as a finger does. */
	public static void touch(View view, boolean down) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, down ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 1, 1, 0));
	}

	public static void tap(View view) {
		touch(view, true);
		touch(view, false);
	}

	/** Slides the row's switch, as the user does. */
	public static void slide(View row) {
		row.findViewById(R.id.item_sb).performClick();
	}

	public static PetItem pet(Collar collar) {
		return List_Activity.petItemList.getPetItemByAddress(collar.device.getAddress());
	}

	/** Whether the pet's alarm sound is playing, looped. */
	public static boolean alarmPlaying(PetItem pet) {
		MediaPlayer player = ReflectionHelpers.getField(pet, "alarmPlayer");
		return player != null && player.isPlaying() && player.isLooping();
	}

	/** A collar that the service connects while List is not listening, and that then drops. */
	protected void dropUnlisted() {
		Collar gus = collar("Gus-0004");
		host.service.connect(gus.device, true);
		assertTrue(host.await(gus::isLinked, 2000));
		gus.goOutOfRange();
		host.run(500);
	}

	/** Connects from List a collar whose password the phone already stored, so no dialog opens. */
	protected PetItem connect(Collar collar) {
		collar.password = "1234";
		host.app.getSharedPreferences(collar.device.getAddress(), 0).edit().putString("Password", "1234").commit();
		slide(listRow(collar));
		assertTrue(host.await(() -> collar.isLinked() && pet(collar).getConnectState() == PetItem.ConnectState.CONNECTED, 5000));
		host.run(200);
		return pet(collar);
	}
}
