/*
 * Tests of another user's profile, seen by amy. Users resets the server with amy and bea, and
 * OpenBea logs amy in, sets the net thread's current user to bea as the list screens do, opens
 * ProfileActivity and waits for its details. The tests check the details, pictures and visitor
 * record, the full-size picture view, the zero-distance text in ImsiProfile, and blocking and
 * reporting through the more menu.
 */
package swing.ourtime;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ourtime.server.OurtimeServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	OurtimeServer.User amy, bea;

	/** Amy logged in, looking at Bea's profile as the list screens open it. */
	ProfileActivity OpenBea() throws Exception {
		NetThread net = ((OurtimeApp)Harness.Login("amy").getApplication()).getNetThread();
		// ProfileActivity reads the user to show from the shared net thread, so it must be set
		// before the activity is built.
		net.mdtuserinfo.uid = bea.uid;
		net.mdtuserinfo.uname = "Bea";
		ProfileActivity pa = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		// progcircle9 is hidden once bea's details have arrived.
		Harness.Until(() -> pa.findViewById(R.id.progcircle9).getVisibility() == View.INVISIBLE);
		return pa;
	}

	void Users() throws Exception {
		Harness.StartServer("1.0.0");
		amy = Harness.AddUser("amy", "Amy", 0);
		bea = Harness.AddUser("bea", "Bea", 1);
	}

	String Text(ProfileActivity pa, int id) {
		return ((TextView)pa.findViewById(id)).getText().toString();
	}

	@Test
	public void profileShowsDetailsAndPicturesRecordsTheCheckAndOpensAPictureFullSize() throws Exception {
		Users();
		// A birthday on January 1 of the year thirty years back has always passed already, so the
		// age is exactly 30.
		bea.birthday = (Calendar.getInstance().get(Calendar.YEAR) - 30) + "0101";
		bea.location = "Seoul";
		bea.ethnic = 2;
		bea.profile = "I like tea";
		Harness.Client beac = new Harness.Client("bea");
		Harness.Upload(beac, bea, Harness.Jpeg(100, 75), Harness.Jpeg(400, 300));

		ProfileActivity pa = OpenBea();
		assertEquals("30 years old, Female", Text(pa, R.id.rage));
		assertEquals("Hispanic", Text(pa, R.id.rethnic));
		assertTrue(Text(pa, R.id.rloc).endsWith("\nSeoul"));
		ViewGroup rows = pa.findViewById(R.id.rl1);
		// The about-me text sits second to last among rl1's children.
		assertEquals("I like tea", ((TextView)rows.getChildAt(rows.getChildCount() - 2)).getText().toString());
		ImageView img1 = pa.findViewById(R.id.picimg1);
		Harness.Until(() -> img1.getDrawable() instanceof BitmapDrawable);
		// Bea has one picture, so the second slot stays hidden.
		assertEquals(View.INVISIBLE, pa.findViewById(R.id.picimg2).getVisibility());

		// Opening the profile reaches bea's own client as a check by amy, and the server records
		// amy as her visitor.
		beac.Wait(61);
		assertEquals("Amy", beac.net.mCheckName);
		assertEquals(1, bea.visitors.size());
		assertEquals(amy.uid, bea.visitors.get(0).uid);

		img1.performClick();
		Intent next = shadowOf(pa).getNextStartedActivity();
		assertEquals(PictureActivity.class.getName(), next.getComponent().getClassName());
		// Another user's picture opens with id 1, and its delete button is gone.
		assertEquals(1, next.getIntExtra("id", 0));
		PictureActivity pic = Robolectric.buildActivity(PictureActivity.class, next).setup().get();
		ImageView big = pic.findViewById(R.id.bigpicimg);
		Harness.Until(() -> big.getDrawable() != null);
		// The full-size view shows the 400-pixel-wide big copy, not the 100-pixel small one.
		assertEquals(400, ((BitmapDrawable)big.getDrawable()).getBitmap().getWidth());
		assertEquals(View.GONE, pic.findViewById(R.id.btndelpic).getVisibility());
	}

	@Test
	public void aUserAtMyOwnSpotIsNoDistanceAway() throws Exception {
		Users();
		bea.lat = 40.71;
		ProfileActivity pa = OpenBea();
		// Bea is at latitude 40.71 and the viewer is set to the same latitude. Both longitudes are
		// left as they are, so the distance is zero.
		pa.mmThread.mMylat = 40.71;
		ImsiProfile ip = Robolectric.buildActivity(ImsiProfile.class).setup().get();
		assertTrue(((TextView)ip.findViewById(R.id.rloc)).getText().toString().startsWith("   0.00 "));
	}

	@Test
	public void moreMenuBlocksAndReportsTheUser() throws Exception {
		Users();
		ProfileActivity pa = OpenBea();

		pa.findViewById(R.id.menu4btn).performClick();
		ViewGroup more = (ViewGroup)shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		// Child 0 of the more menu blocks; after confirmation, bea's uid appears in amy's blocks.
		more.getChildAt(0).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Harness.Until(() -> amy.blocks.contains(bea.uid));

		pa.findViewById(R.id.menu4btn).performClick();
		more.getChildAt(1).performClick();
		AlertDialog report = (AlertDialog)ShadowAlertDialog.getLatestAlertDialog();
		// Report reason 2 is stored as "Offensive pictures" in bea's reports, keyed by amy's uid.
		shadowOf(report).clickOnItem(2);
		report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Harness.Until(() -> "Sent.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Offensive pictures", bea.reports.get(amy.uid));
	}
}
