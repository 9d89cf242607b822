package swing.ourtime;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ourtime.server.OurtimeServer;

/** Test helper: the server stand-in in-process on a free port, logins, and the main looper idled while NetThread waits. */
public class Harness {

	public static OurtimeServer server;

	/** Starts a new server stand-in and points the app's server setting at it. */
	public static OurtimeServer StartServer(String version) throws Exception {
		if ( server != null )
			server.close();
		server = new OurtimeServer(0, version);
		server.start();
		System.setProperty("ourtime.server.ip", "127.0.0.1");
		System.setProperty("ourtime.server.port", "" + server.getPort());
		return server;
	}

	/** Idles the main looper until the condition holds, for at most 10 s. */
	public static void Until(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 10000;
		while ( !cond.getAsBoolean() ) {
			if ( System.currentTimeMillis() > end )
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(20); } catch (InterruptedException e) { }
		}
	}

	public static OurtimeServer.User AddUser(String id, String name, int gender) {
		return server.AddUser(id, "pw", name, gender, "19900101", 1);
	}

	public static void WriteAccount(String id, String pass) throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		try (FileOutputStream out = ctx.openFileOutput("account.dat", Context.MODE_PRIVATE)) {
			out.write((id + "|" + pass).getBytes());
		}
	}

	/** Starts the app as the launcher does with a saved account; returns the next screen's intent. */
	public static Intent Start(String id, String pass) throws Exception {
		if ( id != null )
			WriteAccount(id, pass);
		FirstviewActivity fv = Robolectric.buildActivity(FirstviewActivity.class).setup().get();
		Until(() -> shadowOf(fv).peekNextStartedActivity() != null);
		return shadowOf(fv).getNextStartedActivity();
	}

	/** Logs in with the password "pw" and opens the menu. */
	public static MenuActivity Login(String id) throws Exception {
		Intent next = Start(id, "pw");
		return Robolectric.buildActivity(MenuActivity.class, next).setup().get();
	}

	/** A JPEG picture of the given size. */
	public static byte[] Jpeg(int w, int h) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** Uploads a profile picture as MyprofileActivity does: the thumbnail (answered with 9), then the full size. */
	public static OurtimeServer.Pic Upload(Client c, OurtimeServer.User u, byte[] small, byte[] big) {
		c.net.SendPicData2(small, 0, small.length, small.length, 0, 49);
		c.net.SendPicData2(small, 999, small.length, 0, 0, 49);
		c.Wait(9);
		c.net.SendPicData2(big, 0, big.length, big.length, 0, 49);
		c.net.SendPicData2(big, 999, big.length, 0, 0, 49);
		OurtimeServer.Pic pic = server.pics.get(c.net.mMypicuid);
		Until(() -> pic.big.length == big.length);
		return pic;
	}

	/** Another user's own connection, logged in; the codes it receives are collected in got. */
	public static class Client {
		public final NetThread net = new NetThread();
		public final List<Integer> got = new ArrayList<>();

		public Client(String id) {
			if ( net.Connect() == 0 )
				throw new AssertionError("no server");
			net.SetHandle(new Handler(Looper.getMainLooper()) {
				public void handleMessage(Message msg) { got.add(msg.what); }
			});
			net.start();
			net.SendLoginData(id, "pw");
			Wait(13);
		}

		/** Waits until the code has arrived, and takes it off the list. */
		public void Wait(int code) {
			Until(() -> got.contains(code));
			got.remove(Integer.valueOf(code));
		}
	}
}
