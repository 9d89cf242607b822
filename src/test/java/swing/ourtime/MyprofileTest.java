/*
 * Robolectric tests of the own-profile screen, run against the in-process server that Harness
 * starts. Each test starts the server, adds amy, logs her in and opens MyprofileActivity through
 * Open, which waits until the details have loaded. It then drives buttons and dialogs and checks
 * both amy's server record and the screen. Picture tests go through OpenPictures, which also waits
 * for the picture page. Album writes a real JPEG and routes the picker result through the Media
 * provider, so the screen's upload path reads an actual file.
 */
package swing.ourtime;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ourtime.server.OurtimeServer;

@RunWith(RobolectricTestRunner.class)
public class MyprofileTest {

	/**
	 * amy's server-side record. Each test sets it afresh, and checks read it after edits because
	 * the server updates this object in place.
	 */
	OurtimeServer.User amy;

	/** The media store as the Album picker leaves it: a content Uri whose DATA column names the picture's file. */
	public static class Media extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(p);
			c.addRow(new Object[] { u.getPath() });
			return c;
		}
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** The Album picker's result: a JPEG of the given size, picked as a content Uri of the media store. */
	static Intent Album(int w, int h) throws Exception {
		// The fixed name "album.jpg" means a second call overwrites the first picture.
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "album.jpg");
		Files.write(f.toPath(), Harness.Jpeg(w, h));
		Robolectric.setupContentProvider(Media.class, "media");
		// f.getPath() is absolute and starts with "/", so the Uri's path is exactly the file path
		// that Media.query hands back.
		return new Intent().setData(Uri.parse("content://media" + f.getPath()));
	}

	/** Opens my profile and waits for its details (20). */
	MyprofileActivity Open() {
		MyprofileActivity mp = Robolectric.buildActivity(MyprofileActivity.class).setup().get();
		// The screen hides progcircle3 once the details have arrived, so that is the signal that
		// loading is done.
		Harness.Until(() -> mp.findViewById(R.id.progcircle3).getVisibility() == View.INVISIBLE);
		return mp;
	}

	/** Opens my profile's picture page and waits for the pictures (56). */
	MyprofileActivity OpenPictures() {
		MyprofileActivity mp = Open();
		mp.findViewById(R.id.btnmypage3).performClick();
		// mbrecivepic becomes 1 when the pictures have arrived, after the page button asked for
		// them.
		Harness.Until(() -> mp.mbrecivepic == 1);
		return mp;
	}

	String Text(Activity a, int id) {
		return ((TextView)a.findViewById(id)).getText().toString();
	}

	void Yes() {
		// Confirms whichever dialog opened last, which is the confirmation that each save button
		// raises.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void editsAreSavedAndShownAgainAfterReopening() throws Exception {
		Harness.StartServer("1.0.0");
		amy = Harness.AddUser("amy", "Amy", 0);
		Harness.Login("amy");
		MyprofileActivity mp = Open();
		assertEquals("Amy", Text(mp, R.id.profname));

		mp.findViewById(R.id.btngender).performClick();
		// Item 1 is the gender that later reads back as "Female" and is stored as 1 on the server.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		((TextView)mp.findViewById(R.id.proflocation)).setText("O'Hare");
		// btnrevise1 saves gender and location only after the Yes confirmation, and the "Saved."
		// toast shows the server accepted it.
		mp.findViewById(R.id.btnrevise1).performClick();
		Yes();
		Harness.Until(() -> "Saved.".equals(ShadowToast.getTextOfLatestToast()));

		mp.findViewById(R.id.btnhobby).performClick();
		// Ticking items 1 and 3 of the hobby list comes back on reopening as "Movies,Sports",
		// comma-joined in list order.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		Yes();
		((TextView)mp.findViewById(R.id.profaaboutme)).setText("About Amy");
		mp.findViewById(R.id.btnrevise2).performClick();
		Yes();
		// The about-me text is saved last, so waiting for it also covers the earlier save being
		// stored.
		Harness.Until(() -> "About Amy".equals(amy.profile));
		assertEquals(1, amy.gender);
		assertEquals("O'Hare", amy.location);

		// A fresh activity reads everything back from the server, which proves the edits persisted
		// rather than only staying on screen.
		MyprofileActivity again = Open();
		assertEquals("Female", Text(again, R.id.textgender));
		assertEquals("O'Hare", Text(again, R.id.proflocation));
		assertEquals("Movies,Sports", Text(again, R.id.texthobby));
		assertEquals("About Amy", Text(again, R.id.profaaboutme));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void anAlbumPictureIsUploadedAndShown() throws Exception {
		Harness.StartServer("1.0.0");
		amy = Harness.AddUser("amy", "Amy", 0);
		Harness.Login("amy");
		MyprofileActivity mp = OpenPictures();
		Intent album = Album(800, 600);

		// a picked document with no picture file behind its path adds nothing
		mp.findViewById(R.id.btnaddpic).performClick();
		mp.mAddpicDialog.findViewById(R.id.btnchoosepic).performClick();
		// The next started activity is the picker intent, and receiveResult hands it the chosen
		// Uri as the picker would.
		shadowOf(mp).receiveResult(shadowOf(mp).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/nowhere.jpg")));
		assertTrue(amy.pics.isEmpty());

		mp.findViewById(R.id.btnaddpic).performClick();
		mp.mAddpicDialog.findViewById(R.id.btnchoosepic).performClick();
		shadowOf(mp).receiveResult(shadowOf(mp).getNextStartedActivity(), Activity.RESULT_OK, album);
		Harness.Until(() -> "Picture uploaded.".equals(ShadowToast.getTextOfLatestToast()));

		assertEquals(1, amy.pics.size());
		OurtimeServer.Pic pic = amy.pics.get(0);
		// For an 800x600 picture the big copy should outgrow the small one; waiting on this lets
		// both parts finish uploading.
		Harness.Until(() -> pic.big.length > pic.small.length);
		// Slot 0 of the profile's picture ids now holds the server's uid for the new picture.
		assertEquals(pic.uid, mp.mmThread.mdtmyinfo.upicuid[0]);
		assertTrue(((ImageView)mp.findViewById(R.id.picimg1)).getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void aDeletedPictureIsGoneAndItsSlotBlankButBackKeepsIt() throws Exception {
		Harness.StartServer("1.0.0");
		amy = Harness.AddUser("amy", "Amy", 0);
		// The picture is already on the server before login, so it fills slot 1 when the pictures
		// load.
		OurtimeServer.Pic pic = Harness.Upload(new Harness.Client("amy"), amy, Harness.Jpeg(100, 75), Harness.Jpeg(400, 300));
		Harness.Login("amy");
		MyprofileActivity mp = OpenPictures();
		ImageView img1 = mp.findViewById(R.id.picimg1);
		assertTrue(img1.getDrawable() instanceof BitmapDrawable);

		img1.performClick();
		Intent open = shadowOf(mp).getNextStartedActivity();
		// Opening one's own picture passes id 2, whereas ProfileTest's view of another user passes
		// 1.
		assertEquals(2, open.getIntExtra("id", 0));
		PictureActivity back = Robolectric.buildActivity(PictureActivity.class, open).setup().get();
		back.onBackPressed();
		// Going back leaves no OK result, so the profile keeps the picture.
		assertNotEquals(Activity.RESULT_OK, shadowOf(back).getResultCode());

		PictureActivity del = Robolectric.buildActivity(PictureActivity.class, open).setup().get();
		del.findViewById(R.id.btndelpic).performClick();
		Harness.Until(() -> del.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(del).getResultCode());
		assertTrue(amy.pics.isEmpty());
		assertFalse(Harness.server.pics.containsKey(pic.uid));

		// The deletion's OK result is delivered with the same intent. In response, the screen
		// zeroes slot 0 and puts back the placeholder drawable.
		shadowOf(mp).receiveResult(open, Activity.RESULT_OK, null);
		assertEquals(0, mp.mmThread.mdtmyinfo.upicuid[0]);
		assertEquals(R.drawable.icon3_rect, shadowOf(img1.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void addingAPictureIsRefusedWhenLimitedOrAllFiveSlotsAreTaken() throws Exception {
		Harness.StartServer("1.0.0");
		amy = Harness.AddUser("amy", "Amy", 0);
		Harness.Client c = new Harness.Client("amy");
		// Five uploads fill every picture slot.
		for ( int i = 0; i < 5; i++ )
			Harness.Upload(c, amy, Harness.Jpeg(100, 75), Harness.Jpeg(200, 150));
		Harness.Login("amy");
		MyprofileActivity mp = Open();

		// With the limit flag set directly, the save button shows the limited message instead of
		// saving.
		mp.mmThread.mMyLimitFlag = 1;
		mp.findViewById(R.id.btnrevise1).performClick();
		AlertDialog limit = (AlertDialog)ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Your account is limited, so you cannot do this now.", shadowOf(limit).getMessage().toString());

		mp.mmThread.mMyLimitFlag = 0;
		// With all five slots taken, the add button shows the nomorepic toast and leaves the
		// add-picture dialog closed.
		mp.findViewById(R.id.btnaddpic).performClick();
		assertFalse(mp.mAddpicDialog.isShowing());
		assertEquals(mp.getString(R.string.nomorepic), ShadowToast.getTextOfLatestToast());
	}
}
