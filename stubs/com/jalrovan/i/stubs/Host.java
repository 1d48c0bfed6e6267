package com.jalrovan.i.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.TabHost;

import com.jalrovan.i.pet.BtItem;
import com.jalrovan.i.pet.PetService;
import com.jalrovan.i.traindog.MainActivity;
import com.jalrovan.i.traindog.surface.GameSurfaceView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the Android host that runs the app under Robolectric, doing only what Android does
 * for it: a fresh process, the launcher, a tab's screen started from its intent (Robolectric's
 * TabHost launches none), the screens bound to one PetService, the activities that a screen
 * starts, the main looper run against real time, as the app's own threads use it, and the app's
 * end when one of its threads throws.
 */
public class Host {
	public final Application app = RuntimeEnvironment.getApplication();
	public final PetService service;
	private ActivityController<MainActivity> launcher;
	private final Map<String, ActivityController<? extends Activity>> tabs = new LinkedHashMap<String, ActivityController<? extends Activity>>();
	private final List<ActivityController<? extends Activity>> started = new ArrayList<ActivityController<? extends Activity>>();
	private ActivityController<? extends Activity> current;
	/** An exception that no thread of the app caught; on Android it ends the app. */
	private static volatile Throwable crash;

	public Host() {
		// A new process starts with the app's static state empty (the device list as initialize
		// makes it, so that threads left from an earlier run find nothing).
		PetService.mBtItemList = new ArrayList<BtItem>();
		GameSurfaceView.startflag = false;
		Collar.linked.clear();
		crash = null;
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash = e);
		// Media players refuse a call that their state does not allow, as Android's do.
		System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "EMULATE");
		service = Robolectric.buildService(PetService.class).create().get();
		// As on Android, unbinding does not call onServiceDisconnected.
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PetService.class), service.onBind(null));
		addSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
	}

	/** Makes a sound at this URI playable, as the phone's own sounds are. */
	public static void addSound(Uri uri) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri),
				new ShadowMediaPlayer.MediaInfo(3000, 0));
	}

	/** Starts the launcher, which shows its first tab. */
	public MainActivity launch() {
		launcher = Robolectric.buildActivity(MainActivity.class).setup();
		open(launcher.get().getTabHost().getCurrentTabTag());
		return launcher.get();
	}

	/** Switches to a tab: the shown screen pauses, the tab's screen is started or resumed. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T open(String tag) {
		TabHost tabHost = launcher.get().getTabHost();
		tabHost.setCurrentTabByTag(tag);
		pauseCurrent();
		current = tabs.get(tag);
		if (current == null) {
			current = start(shadowOf(shadowOf(tabHost).getSpecByTag(tag)).getContentAsIntent());
			tabs.put(tag, current);
		} else {
			current.resume();
		}
		idle();
		return (T) current.get();
	}

	/** Starts the activity that the shown screen asked for, over that screen. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T startNext() {
		Intent intent = shadowOf(current.get()).getNextStartedActivity();
		pauseCurrent();
		current = start(intent);
		started.add(current);
		idle();
		return (T) current.get();
	}

	private ActivityController<? extends Activity> start(Intent intent) {
		try {
			Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(screen, intent).setup();
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private void pauseCurrent() {
		if (current != null && !current.get().isFinishing()) {
			current.pause();
		}
	}

	public void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		crashed();
	}

	private static void crashed() {
		if (crash != null) {
			throw new AssertionError("the app crashed", crash);
		}
	}

	/** Runs the main looper for this much real time. */
	public void run(long millis) {
		await(() -> false, millis);
	}

	/** Runs the main looper until the condition holds or the time is up; says whether it holds. */
	public boolean await(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() >= end) {
				return false;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			crashed();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		return true;
	}

	/** Ends the app: every screen is paused and destroyed, which stops its threads. */
	public void stop() {
		pauseCurrent();
		List<ActivityController<? extends Activity>> all = new ArrayList<ActivityController<? extends Activity>>(started);
		all.addAll(tabs.values());
		for (ActivityController<? extends Activity> screen : all) {
			screen.stop().destroy();
		}
		if (launcher != null) {
			launcher.pause().stop().destroy();
		}
		idle();
	}
}
