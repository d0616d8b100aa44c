/*
 * Finds the launcher from the manifest's launch intent instead of naming MainActivity, runs it
 * through setup, idles the main looper so posted work finishes, then draws the decor view into an
 * ARGB bitmap and saves it as PNG.
 */
package image.pro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import imagesearch.ImageSearchStandIn;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: starts the app in its host, Robolectric, the way the launcher does, with the image
 * search stand-in answering, and writes the main screen to target/main-screen.png. README's start
 * command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		ImageSearchStandIn standIn = new ImageSearchStandIn().start().pointJvmAtIt();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The component name is loaded as a class and narrowed to Activity so Robolectric can
		// build it.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity main = Robolectric.buildActivity(launcher, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		View decor = main.getWindow().getDecorView();
		// The decor view was laid out during setup, which gives the bitmap its size.
		Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(screen));
		// The target folder must already exist.
		FileOutputStream out = new FileOutputStream("target/main-screen.png");
		screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Started " + launcher.getName() + "; main screen written to target/main-screen.png");
		standIn.stop();
	}
}
