package image.pro;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import imagesearch.ImageSearchStandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Runs the screens the way the app joins them, against the image search stand-in, and destroys
 * every screen it started (Results' polling thread ends only in onDestroy).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestCase {
	/**
	 * Static so that one server serves every test in the JVM.
	 */
	static ImageSearchStandIn standIn;
	private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

	@Before
	public void pointAtStandIn() throws Exception {
		if (standIn == null) standIn = new ImageSearchStandIn().start();
		standIn.pointJvmAtIt();
		// The app's static state outlives each test's fresh files.
		MainActivity.lastRatingType = 0;
		Globals.favorites.clear();
		Globals.filteringOptions = "";
	}

	@After
	public void destroyScreens() {
		// Every recorded controller was at least created; each is paused, stopped and destroyed in
		// that order.
		for (ActivityController<?> controller : started) controller.pause().stop().destroy();
	}

	/** Runs only onCreate, before the main looper runs anything that it posted. */
	<T extends Activity> ActivityController<T> create(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).create();
		started.add(controller);
		return controller;
	}

	<T extends Activity> T open(Class<T> screen, Intent intent) {
		return create(screen, intent).start().postCreate(null).resume().visible().get();
	}

	/** The screen that the given one started last. */
	static Intent started(Activity from, Class<? extends Activity> screen) {
		// getNextStartedActivity removes the intent it returns, so a second call gives the next
		// one or null.
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(screen.getName())) fail("did not start " + screen.getSimpleName() + ": " + intent);
		return intent;
	}

	<T extends Activity> T follow(Activity from, Class<T> screen) {
		return open(screen, started(from, screen));
	}

	MainActivity launch() {
		return open(MainActivity.class, new Intent(Intent.ACTION_MAIN));
	}

	Results search(String keyword) throws Exception {
		MainActivity main = launch();
		((EditText) main.findViewById(R.id.searchField)).setText(keyword);
		main.findViewById(R.id.searchButton).performClick();
		return follow(main, Results.class);
	}

	/** What Results hands the viewer for a result, without a temporary thumbnail. */
	static Intent viewerIntent(String original, int w, int h) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Zoomable.class);
		intent.putExtra("thumbnailUrl", original);
		intent.putExtra("originalImageURL", original);
		// The page URL swaps the file extension: cat-2.jpg becomes cat-2.html, as FavoritesTest
		// expects.
		intent.putExtra("originalPageURL", original.replaceAll("\\.\\w+$", ".html"));
		intent.putExtra("origW", w);
		intent.putExtra("origH", h);
		return intent;
	}

	/** Runs the main looper while background work goes on, until the condition holds. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Gives up after 20 s of real time; each round advances the looper's clock 50 ms and then
		// sleeps 20 ms so background threads can progress.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.call()) return;
			Thread.sleep(20);
		}
		fail("timed out");
	}

	static void settle() throws Exception {
		// Ten rounds, about 500 ms of looper time and 200 ms of real time, with no condition to
		// stop early.
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
	}

	/** All the text a view tree shows, such as a dialog's or a toast's. */
	static String textOf(View view) {
		StringBuilder text = new StringBuilder();
		// Only a TextView's own visibility is checked; children of a hidden ViewGroup are still
		// visited.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) text.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) text.append(textOf(((ViewGroup) view).getChildAt(i)));
		}
		return text.toString();
	}
}
