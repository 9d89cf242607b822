/*
 * Robolectric tests of the settings screen. Each test opens SettingActivity for a freshly added,
 * logged-in user, clicks its controls, and checks the outcome in the app object, the app's files
 * and the server's records.
 */
package swing.ourtime;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {

	/**
	 * Starts the server reporting version 1.0.0, adds the given id as Amy, logs it in, and returns
	 * the settings screen after its full setup.
	 */
	SettingActivity Open(String id) throws Exception {
		Harness.StartServer("1.0.0");
		Harness.AddUser(id, "Amy", 1);
		Harness.Login(id);
		return Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	@Test
	public void optionsAreSavedAndReadBackAtTheNextStart() throws Exception {
		SettingActivity s = Open("amy");
		OurtimeApp app = (OurtimeApp)s.getApplication();
		assertEquals("Current version: 1.0.0", ((TextView)s.findViewById(R.id.thisversion)).getText().toString());
		assertEquals(Color.BLUE, ((TextView)s.findViewById(R.id.newversion)).getCurrentTextColor());
		s.findViewById(R.id.soundonoff).performClick();
		s.findViewById(R.id.kmbtn).performClick();
		assertEquals(0, app.getSoundflag());
		assertEquals(1, app.getUnitflag());
		try (FileInputStream in = s.openFileInput("option.dat")) {
			// The file holds the sound flag and the unit flag joined by a bar, so sound 0 and unit
			// 1 are saved as 0|1.
			assertEquals("0|1", new String(in.readAllBytes()));
		}
		// These set the in-memory flags to the opposite values. The checks below then pass only if
		// the next start reads the flags back from option.dat.
		app.SetSoundflag((char)1);
		app.SetUnitflag((char)0);
		Harness.Start("amy", "pw");
		assertEquals(0, app.getSoundflag());
		assertEquals(1, app.getUnitflag());
	}

	@Test
	public void countryIsSavedOnTheServer() throws Exception {
		SettingActivity s = Open("amy");
		s.findViewById(R.id.btncountry).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(d).clickOnItem(5);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The save reply comes back on another thread, so the test waits for the success toast
		// before reading either side.
		Harness.Until(() -> s.getString(R.string.sucsave).equals(ShadowToast.getTextOfLatestToast()));
		// Amy is the server's first user, so her uid is 1. List item 5 is stored as country code 5
		// and shown as isocode entry 5.
		assertEquals(5, Harness.server.users.get(1L).crid);
		assertEquals(5, s.mmThread.mMyCrId);
		assertEquals(s.getResources().getStringArray(R.array.isocode)[5], ((TextView)s.findViewById(R.id.profcountry)).getText().toString());
	}

	@Test
	public void removedAccountCannotLogInAndRegister1Opens() throws Exception {
		SettingActivity s = Open("amy");
		s.findViewById(R.id.btnremoveaccount).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Harness.Until(() -> shadowOf(s).peekNextStartedActivity() != null);
		assertEquals(Register1Activity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		assertTrue(s.isFinishing());
		assertTrue(Harness.server.users.isEmpty());
		assertFalse(new File(s.getFilesDir(), "account.dat").exists());
		assertFalse(new File(s.getFilesDir(), "option.dat").exists());
		assertEquals(0, s.mYapp.GetMyUid());
		// The server no longer has amy, so logging in with the old password is refused and the
		// start lands on sign-up again.
		Intent next = Harness.Start("amy", "pw");
		assertEquals(Register1Activity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void mailboxOpensTheChatAndANoticeAfterItComesBackToSettings() throws Exception {
		SettingActivity s = Open("amy");
		OurtimeApp app = (OurtimeApp)s.getApplication();
		app.SetNewmsgFlag((char)1);
		app.SetRcvType(1);
		app.SetRcvName("Bob");
		s.findViewById(R.id.mailbtn).performClick();
		Intent chat = shadowOf(s).getNextStartedActivity();
		assertEquals(EditChat.class.getName(), chat.getComponent().getClassName());
		assertEquals("Bob", chat.getStringExtra("name"));
		// The chat screen is built and closed, and its result is handed back, so the settings
		// screen is in front before the push arrives.
		Robolectric.buildActivity(EditChat.class, chat).setup().get().finish();
		shadowOf(s).receiveResult(chat, Activity.RESULT_OK, null);
		// The base class passes RECEIVE intents to onMessage. The check then expects the
		// application, not the settings screen, to start SettingActivity.
		Robolectric.buildService(GCMIntentService.class, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("type", "2")
				.putExtra("date", "202401020304").putExtra("name", "Cat").putExtra("datauid", "0").putExtra("msg", "").putExtra("uid", "7")).create().startCommand(0, 1);
		Harness.Until(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(SettingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
