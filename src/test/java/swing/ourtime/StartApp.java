/*
 * Runs the app once as the launcher would and reports where it ends. It can first sign up and save
 * an account, then launches the first screen and follows at most one started activity. Finally it
 * draws that screen, plus any showing dialog, into a PNG.
 */
package swing.ourtime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start (not part of the test run): starts the app as the launcher does, against the
 * server stand-in at -Dourtime.server.ip / -Dourtime.server.port (127.0.0.1:10002 if not given),
 * saves a PNG of the screen it reaches in target/start.png and prints that screen's name.
 * -Dourtime.account=id|pass starts as that user, signed up first if the stand-in has no such id.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		if ( System.getProperty("ourtime.server.ip") == null )
			System.setProperty("ourtime.server.ip", "127.0.0.1");
		String account = System.getProperty("ourtime.account");
		if ( account != null ) {
			// The property is split on the bar and both parts are read, so it must hold an id and
			// a password.
			String[] a = account.split("\\|");
			NetThread net = new NetThread();
			if ( net.Connect() == 1 ) {
				net.SendRegisterData(a[0], a[1], a[0], 0, "19900101", 0);
				// The reply is read so the server has handled the sign-up before the socket
				// closes. Its result is not checked, so a taken id goes on to log in with the
				// given password.
				NetThread.Pack.Read(net.s.getInputStream());
				net.CloseSocket();
			}
			Harness.WriteAccount(a[0], a[1]);
		}
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity screen = Robolectric.buildActivity(FirstviewActivity.class, launch).setup().get();
		long end = System.currentTimeMillis() + 30000;
		while ( shadowOf(screen).peekNextStartedActivity() == null && System.currentTimeMillis() < end ) {
			Dialog d = ShadowDialog.getLatestDialog();
			// Any showing dialog other than the login one ends the wait, since that dialog is then
			// what the screen shows.
			if ( d != null && d.isShowing() && d != ((FirstviewActivity)screen).mLoginDialog )
				break;
			// Idling runs the posted main-thread work, and the sleep gives network threads time.
			// The loop gives up after 30 seconds.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		Intent next = shadowOf(screen).getNextStartedActivity();
		if ( next != null ) {
			Class<?> c = Class.forName(next.getComponent().getClassName());
			screen = Robolectric.buildActivity(c.asSubclass(Activity.class), next).setup().get();
		}
		for ( int i = 0; i < 20; i++ ) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		View v = screen.getWindow().getDecorView();
		Bitmap bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		v.draw(canvas);
		Dialog d = ShadowDialog.getLatestDialog();
		boolean dialog = d != null && d.isShowing();
		if ( dialog ) {
			View dv = d.getWindow().getDecorView();
			// Centres the dialog on the screen image: a 480-pixel-wide screen and a 400-pixel-wide
			// dialog give a 40-pixel horizontal offset.
			canvas.translate((v.getWidth() - dv.getWidth()) / 2f, (v.getHeight() - dv.getHeight()) / 2f);
			dv.draw(canvas);
		}
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Reached " + screen.getClass().getSimpleName() + (dialog ? " (with a dialog)" : "") + "; screen saved to " + png.getAbsolutePath());
	}
}
