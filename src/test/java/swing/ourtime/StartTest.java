/*
 * Robolectric tests of the start and sign-up path against the in-memory server. They cover a saved
 * account's login, the two sign-up screens, refused input, a wrong password, empty saved files,
 * and pressing back while the login reply waits. They also cover a missing server and a newer
 * server version.
 */
package swing.ourtime;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.FileInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void savedAccountLogsStraightIntoTheMenu() throws Exception {
		Harness.StartServer("1.0.0");
		// The server answers the limit request with this value, which the menu's thread must pick
		// up as its limit flag.
		Harness.AddUser("amy", "Amy", 1).limit = 1;
		Intent next = Harness.Start("amy", "pw");
		assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
		MenuActivity menu = Harness.Login("amy");
		assertEquals(1, ((OurtimeApp)menu.getApplication()).GetMyUid());
		Harness.Until(() -> menu.mmThread.mMyLimitFlag == 1);
	}

	Register2Activity SignUpStep2(String id, String pass) {
		Register1Activity r1 = Robolectric.buildActivity(Register1Activity.class).setup().get();
		((EditText)r1.findViewById(R.id.reguserid)).setText(id);
		((EditText)r1.findViewById(R.id.regpass)).setText(pass);
		r1.findViewById(R.id.btnnext).performClick();
		// Register2 is built from the intent Register1 started, so the id and password typed here
		// reach it.
		return Robolectric.buildActivity(Register2Activity.class, shadowOf(r1).getNextStartedActivity()).setup().get();
	}

	@Test
	public void signUpWritesTheAccountAndOpensTheMenu() throws Exception {
		Harness.StartServer("1.0.0");
		Register2Activity r2 = SignUpStep2("bob", "secret");
		((EditText)r2.findViewById(R.id.regname)).setText("Bob");
		((Spinner)r2.findViewById(R.id.reggender)).setSelection(1);
		((EditText)r2.findViewById(R.id.regbirthday)).setText("19950304");
		((Spinner)r2.findViewById(R.id.regcountry)).setSelection(3);
		r2.findViewById(R.id.btnregister).performClick();
		Harness.Until(() -> shadowOf(r2).peekNextStartedActivity() != null);
		assertEquals(FirstviewActivity.class.getName(), shadowOf(r2).getNextStartedActivity().getComponent().getClassName());
		try (FileInputStream in = RuntimeEnvironment.getApplication().openFileInput("account.dat")) {
			assertEquals("bob|secret", new String(in.readAllBytes()));
		}
		// With no account passed, the start has only the account.dat written by the sign-up.
		Intent next = Harness.Start(null, null);
		assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
		long uid = Robolectric.buildActivity(MenuActivity.class, next).setup().get().mmThread.mMyUid;
		ourtime.server.OurtimeServer.User u = Harness.server.users.get(uid);
		assertEquals("Bob", u.name);
		assertEquals(1, u.gender);
		assertEquals("19950304", u.birthday);
		// Spinner positions arrive unchanged: gender item 1 is stored as 1, and country item 3 is
		// stored as crid 3.
		assertEquals(3, u.crid);
	}

	@Test
	public void signUpRefusesAnEmptyFieldAndATakenId() throws Exception {
		Harness.StartServer("1.0.0");
		Harness.AddUser("amy", "Amy", 1);
		Register2Activity r2 = SignUpStep2("amy", "other");
		r2.findViewById(R.id.btnregister).performClick();
		assertEquals(r2.getString(R.string.regempty), ShadowToast.getTextOfLatestToast());
		((EditText)r2.findViewById(R.id.regname)).setText("Amy2");
		((EditText)r2.findViewById(R.id.regbirthday)).setText("19950304");
		r2.findViewById(R.id.btnregister).performClick();
		// The id amy is taken, so AddUser returns null and the register reply carries 0. The
		// screen shows the failure toast and stays put.
		Harness.Until(() -> r2.getString(R.string.regfail).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(r2).getNextStartedActivity());
		assertEquals(1, Harness.server.users.size());
	}

	@Test
	public void wrongPasswordOpensRegister1() throws Exception {
		Harness.StartServer("1.0.0");
		Harness.AddUser("amy", "Amy", 1);
		Intent next = Harness.Start("amy", "wrong");
		assertEquals(Register1Activity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void emptySavedFilesDoNotHangTheStart() throws Exception {
		Harness.StartServer("1.0.0");
		Harness.AddUser("amy", "Amy", 1);
		// An empty version-check file must still reach the menu, and an empty account file must
		// lead to sign-up.
		RuntimeEnvironment.getApplication().openFileOutput("versioncheck.dat", Context.MODE_PRIVATE).close();
		assertEquals(MenuActivity.class.getName(), Harness.Start("amy", "pw").getComponent().getClassName());
		RuntimeEnvironment.getApplication().openFileOutput("account.dat", Context.MODE_PRIVATE).close();
		assertEquals(Register1Activity.class.getName(), Harness.Start(null, null).getComponent().getClassName());
	}

	@Test
	public void backTwiceWithTheLoginReplyPendingLeavesQuietly() throws Exception {
		Harness.StartServer("1.0.0");
		Harness.AddUser("amy", "Amy", 1);
		Harness.WriteAccount("amy", "pw");
		FirstviewActivity fv = Robolectric.buildActivity(FirstviewActivity.class).setup().get();
		OurtimeApp app = (OurtimeApp)fv.getApplication();
		// the reply (13) is queued, not yet handled
		for ( int i = 0; i < 500 && (app.getNetThread() == null || app.getNetThread().mMyUid == 0); i++ )
			Thread.sleep(20);
		// The loop above waits up to 500 × 20 ms for the uid. The extra pause lets the rest of the
		// login reply arrive while the main looper has not yet handled it.
		Thread.sleep(200);
		// Both presses go in before the looper runs the queued reply, so once the screen is left
		// no activity may start.
		fv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		fv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(fv).getNextStartedActivity());
	}

	@Test
	public void noServerShowsTheServerError() throws Exception {
		// The server socket closes at once, so connecting fails and the first screen must show the
		// server error.
		Harness.StartServer("1.0.0").close();
		Harness.WriteAccount("amy", "pw");
		FirstviewActivity fv = Robolectric.buildActivity(FirstviewActivity.class).setup().get();
		Harness.Until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& fv.getString(R.string.ersvr).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
	}

	@Test
	public void olderInstalledVersionOffersTheUpdate() throws Exception {
		// The login reply carries version 1.0.1, so the update dialog holds the start until its
		// negative button lets it go on to the menu.
		Harness.StartServer("1.0.1");
		Harness.AddUser("amy", "Amy", 1);
		Harness.WriteAccount("amy", "pw");
		FirstviewActivity fv = Robolectric.buildActivity(FirstviewActivity.class).setup().get();
		Harness.Until(() -> fv.mUpdateDialog.isShowing());
		assertNull(shadowOf(fv).getNextStartedActivity());
		fv.mUpdateDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Harness.Until(() -> shadowOf(fv).peekNextStartedActivity() != null);
		assertEquals(MenuActivity.class.getName(), shadowOf(fv).getNextStartedActivity().getComponent().getClassName());
	}
}
