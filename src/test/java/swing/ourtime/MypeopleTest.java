/*
 * Covers friend requests, friends and hots. ProfileActivity's menu sends them, and
 * MypeopleActivity lists, accepts, refuses and removes them. Each action is checked against the
 * server User's requests, friends and hots lists. Every test starts its own server and sets up
 * relations either directly on the User objects or from bob's connection. amy then logs in and the
 * test drives the tabs, with Rows waiting for a reply to fill a list before any row is read.
 */
package swing.ourtime;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ourtime.server.OurtimeServer.User;

@RunWith(RobolectricTestRunner.class)
public class MypeopleTest {

	/** Opens my people (from the menu) and shows a tab: 2 friends, 3 hots; the radio picks the list. */
	static MypeopleActivity Open(int tab, int radio) {
		MypeopleActivity mp = Robolectric.buildActivity(MypeopleActivity.class).setup().get();
		// Any tab number other than 2 clicks btnpage3.
		mp.findViewById(tab == 2 ? R.id.btnpage2 : R.id.btnpage3).performClick();
		mp.findViewById(radio).performClick();
		return mp;
	}

	/** The list's rows once the reply has been shown. */
	static ListView Rows(MypeopleActivity mp, int list, int cnt) {
		ListView lv = mp.findViewById(list);
		// Times out through Harness.Until if the count never equals cnt exactly.
		Harness.Until(() -> lv.getAdapter().getCount() == cnt);
		return lv;
	}

	static String Name(ListView lv, int row) {
		return ((TextView)lv.getAdapter().getView(row, null, lv).findViewById(R.id.textname)).getText().toString();
	}

	/**
	 * Confirms the latest dialog and waits until the toast shows the given text.
	 */
	static void Yes(String toast) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Harness.Until(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void profileMenuSendsAFriendRequestAndAHot() throws Exception {
		Harness.StartServer("1.0.0");
		User amy = Harness.AddUser("amy", "Amy", 1);
		User bob = Harness.AddUser("bob", "Bob", 0);
		MenuActivity menu = Harness.Login("amy");
		NetThread net = ((OurtimeApp)menu.getApplication()).getNetThread();
		// ProfileActivity shows the user in mdtuserinfo, so bob is written there before it is
		// built.
		net.mdtuserinfo.uid = bob.uid;
		net.mdtuserinfo.uname = "Bob";
		ProfileActivity pa = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		pa.findViewById(R.id.menu1btn).performClick();
		Yes(pa.getString(R.string.sendreq));
		// A second request to the same user gets the alreadyreq toast. A hot from menu3btn
		// confirms with the same sendreq text.
		pa.findViewById(R.id.menu1btn).performClick();
		Yes(pa.getString(R.string.alreadyreq));
		pa.findViewById(R.id.menu3btn).performClick();
		Yes(pa.getString(R.string.sendreq));
		// The request is stored on bob, the receiver, as amy's uid.
		assertTrue(bob.requests.contains(amy.uid));

		// my hots list shows him; edit mode removes him
		MypeopleActivity mp = Open(3, R.id.hots);
		ListView lv = Rows(mp, R.id.hotlist, 1);
		assertEquals("Bob", Name(lv, 0));
		// After the delete in edit mode, clicking the tab reloads it. page1text becoming visible
		// is taken as the end of that load, and the list is then empty.
		mp.findViewById(R.id.btnedit3).performClick();
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.delbtn).performClick();
		mp.findViewById(R.id.btnpage3).performClick();
		Harness.Until(() -> mp.findViewById(R.id.page1text).getVisibility() == View.VISIBLE);
		assertEquals(0, lv.getAdapter().getCount());
		assertTrue(amy.hots.isEmpty());
	}

	@Test
	public void acceptedRequestShowsInBothFriendLists() throws Exception {
		Harness.StartServer("1.0.0");
		User amy = Harness.AddUser("amy", "Amy", 1);
		User bob = Harness.AddUser("bob", "Bob", 0);
		Harness.Client b = new Harness.Client("bob");
		// bob's request, acknowledged with code 16, is on the server before amy logs in.
		b.net.SendRequestFriend(amy.uid, 1);
		b.Wait(16);
		Harness.Login("amy");
		MypeopleActivity mp = Open(2, R.id.reqfriend);
		ListView lv = Rows(mp, R.id.friendreqlist, 1);
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("Bob", ((TextView)row.findViewById(R.id.textname)).getText().toString());
		// An unseen request carries the new flag.
		assertEquals(View.VISIBLE, row.findViewById(R.id.flagimg).getVisibility());
		// Select and accept: the row leaves the list right away, with no wait.
		row.findViewById(R.id.selection).performClick();
		mp.findViewById(R.id.btnaccept).performClick();
		assertEquals(0, lv.getAdapter().getCount());

		mp.findViewById(R.id.friends).performClick();
		// Both sides are now friends, and the request has been used up.
		assertEquals("Bob", Name(Rows(mp, R.id.friendlist, 1), 0));
		assertTrue(bob.friends.contains(amy.uid) && amy.requests.isEmpty());
	}

	@Test
	public void refusedRequestAndRemovedFriendAreGone() throws Exception {
		Harness.StartServer("1.0.0");
		User amy = Harness.AddUser("amy", "Amy", 1);
		User bob = Harness.AddUser("bob", "Bob", 0);
		User cal = Harness.AddUser("cal", "Cal", 0);
		// Relations are set directly on the server: a pending request from bob and a mutual
		// friendship with cal.
		amy.requests.add(bob.uid);
		amy.friends.add(cal.uid);
		cal.friends.add(amy.uid);
		Harness.Login("amy");
		MypeopleActivity mp = Open(2, R.id.reqfriend);
		ListView lv = Rows(mp, R.id.friendreqlist, 1);
		// Delete with nothing selected only shows the noselectitem toast.
		mp.findViewById(R.id.btndelete).performClick();
		assertEquals(mp.getString(R.string.noselectitem), ShadowToast.getTextOfLatestToast());
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.selection).performClick();
		mp.findViewById(R.id.btndelete).performClick();

		mp.findViewById(R.id.friends).performClick();
		ListView fl = Rows(mp, R.id.friendlist, 1);
		assertEquals("Cal", Name(fl, 0));
		mp.findViewById(R.id.btnedit2).performClick();
		fl.getAdapter().getView(0, null, fl).findViewById(R.id.delbtn).performClick();
		// Refusing bob makes no friendship, and removing cal clears both sides.
		mp.findViewById(R.id.reqfriend).performClick();
		Harness.Until(() -> mp.findViewById(R.id.page1text).getVisibility() == View.VISIBLE);
		assertEquals(0, fl.getAdapter().getCount());
		assertTrue(amy.requests.isEmpty() && amy.friends.isEmpty() && cal.friends.isEmpty() && !bob.friends.contains(amy.uid));
	}

	@Test
	public void mailboxHotNoticeListsWhoSentMeAHot() throws Exception {
		Harness.StartServer("1.0.0");
		User amy = Harness.AddUser("amy", "Amy", 1);
		User bob = Harness.AddUser("bob", "Bob", 0);
		User cal = Harness.AddUser("cal", "Cal", 0);
		// bob has sent amy a hot, and cal is her friend.
		bob.hots.add(amy.uid);
		amy.friends.add(cal.uid);
		OurtimeApp app = (OurtimeApp)Harness.Login("amy").getApplication();
		MypeopleActivity mp = Robolectric.buildActivity(MypeopleActivity.class).setup().get();
		// hotby lists who sent amy a hot.
		mp.findViewById(R.id.hotby).performClick();
		assertEquals("Bob", Name(Rows(mp, R.id.hotlist, 1), 0));
		// the friends tab, shown since, fills the list that the hot tab shares
		mp.findViewById(R.id.btnpage2).performClick();
		assertEquals("Cal", Name(Rows(mp, R.id.friendlist, 1), 0));
		// With the new-message flag 1 and receive type 4, the mail button reloads the hot list, so
		// it shows Bob again instead of the friends rows.
		app.SetNewmsgFlag((char)1);
		app.SetRcvType(4);
		mp.findViewById(R.id.mailbtn).performClick();
		assertEquals("Bob", Name(Rows(mp, R.id.hotlist, 1), 0));
	}
}
