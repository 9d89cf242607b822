/*
 * Tests of chat rooms between amy's app and bob's Harness client. LobbyWithBobsRoom has bob make a
 * room of a given capacity; amy's lobby then lists it and loads its members on tap. Enter joins as
 * a guest, and MakeRoom creates one as host. The tests cover entering, lines sent both ways,
 * distance in the member dialog, a full room, room removal when the last member leaves, and a
 * newcomer whose picture does not decode. Lines and Bubbles read the room screen's lines and
 * bubble views.
 */
package swing.ourtime;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ourtime.server.OurtimeServer;

@RunWith(RobolectricTestRunner.class)
public class RoomTest {

	/**
	 * Bob's client, shared by the helpers and tests so that either side can act and be checked.
	 */
	Harness.Client bob;

	/** bob, who has a picture, makes a room; amy opens the lobby, sees it and taps it, which shows its users. */
	RoomActivity LobbyWithBobsRoom(int cap) throws Exception {
		Harness.StartServer("1.0.0");
		Harness.AddUser("amy", "Amy", 1);
		OurtimeServer.Pic pic = new OurtimeServer.Pic();
		pic.uid = 7;
		pic.small = pic.big = Harness.Jpeg(8, 8);
		Harness.AddUser("bob", "Bob", 0).pics.add(pic);
		bob = new Harness.Client("bob");
		// Bob becomes the room's only member, so the lobby shows "(1/cap)", and a cap of 1 makes
		// it full.
		bob.net.SendRequestMakeRoom("Fun", cap);
		bob.Wait(92);
		Harness.Login("amy");
		RoomActivity lobby = Robolectric.buildActivity(RoomActivity.class).setup().get();
		ListView list = lobby.findViewById(R.id.chatlist);
		Harness.Until(() -> list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Fun", ((TextView)row.findViewById(R.id.textname)).getText().toString());
		assertEquals("(1/" + cap + ")", ((TextView)row.findViewById(R.id.textdisc)).getText().toString());
		// Tapping the room fills grid1 with its members, and mrecievechroomfeedback becomes 1 once
		// they arrive, bob's picture included.
		list.performItemClick(row, 0, 0);
		GridView grid = lobby.findViewById(R.id.grid1);
		Harness.Until(() -> lobby.mrecievechroomfeedback == 1);
		assertEquals("Bob", grid.getAdapter().getItem(0));
		assertNotNull(lobby.userItem.get(0).bm1);
		return lobby;
	}

	static Room2Activity Enter(RoomActivity lobby) {
		lobby.findViewById(R.id.chatbtn).performClick();
		Harness.Until(() -> shadowOf(lobby).peekNextStartedActivity() != null);
		Intent next = shadowOf(lobby).getNextStartedActivity();
		// hostflag 0 marks a guest; MakeRoom expects 1 for the host.
		assertEquals(0, next.getIntExtra("hostflag", -1));
		return Robolectric.buildActivity(Room2Activity.class, next).setup().get();
	}

	/** The texts of a room's (or a live chat's) lines and their names. */
	static String Lines(Activity room) {
		ViewGroup lines = room.findViewById(R.id.relLayout3);
		StringBuilder all = new StringBuilder();
		for ( int i = 0; i < lines.getChildCount(); i++ )
			if ( lines.getChildAt(i) instanceof TextView )
				all.append(((TextView)lines.getChildAt(i)).getText()).append('|');
		return all.toString();
	}

	/**
	 * Waits, without running the screen, until its NetThread has read the line, so that the lines
	 * before it come in together; then checks that each of n bubbles (images from 48888) is shown.
	 */
	static void Bubbles(Activity a, String line, int n) throws InterruptedException {
		NetThread net = ((OurtimeApp)a.getApplication()).getNetThread();
		// Polls up to 500 × 20 ms = 10 s for the net thread to read the last line, without idling
		// the main looper.
		for ( int i = 0; i < 500 && !line.equals(net.mCurChat); i++ )
			Thread.sleep(20);
		// Bubble views use consecutive ids from 48888, so the nth one existing means all n have
		// been added.
		Harness.Until(() -> a.findViewById(48888 + n - 1) != null);
		for ( int i = 0; i < n; i++ )
			assertEquals(View.VISIBLE, a.findViewById(48888 + i).getVisibility());
	}

	@Test
	public void aRoomThatOneMadeIsListedAndTheOtherEnters() throws Exception {
		Room2Activity room = Enter(LobbyWithBobsRoom(4));
		GridView grid = room.findViewById(R.id.grid2);
		// The host stays first and the newcomer second: "Bob" then "Amy", giving "(2/4)".
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals("Amy", grid.getAdapter().getItem(1));
		assertNotNull(room.arItem.get(0).bm1);
		assertEquals("(2/4)", ((TextView)room.findViewById(R.id.roomdesc2)).getText().toString());
		bob.Wait(95);
		assertEquals("Amy", bob.net.mAddLveChatUserInfo.name);
	}

	@Test
	public void aLineReachesEveryMember() throws Exception {
		Room2Activity room = Enter(LobbyWithBobsRoom(4));
		((EditText)room.findViewById(R.id.editchat_live)).setText("hi bob");
		LiveChatTest.Click(room, "Send");
		bob.Wait(98);
		assertEquals("hi bob", bob.net.mCurChat);
		// Bob answers on his current room id; amy's line must stay first and his follow it.
		bob.net.SendRoomChat(bob.net.mCurroomId, "hi amy", bob.net.mMyUid);
		Harness.Until(() -> Lines(room).contains("Bob|hi amy|"));
		assertTrue(Lines(room).startsWith("Amy|hi bob|"));
	}

	@Test
	public void aUserAtMyOwnSpotIsNoDistanceAway() throws Exception {
		Room2Activity room = Enter(LobbyWithBobsRoom(4));
		OurtimeServer.User b = Harness.server.users.get(bob.net.mMyUid);
		// Both sides get the same coordinates, so the distance is zero. Amy's screen, left without
		// the km flag, shows miles.
		b.lat = room.mmThread.mMylat = 2.2;
		b.lon = room.mmThread.mMylon = 121.5;
		GridView grid = room.findViewById(R.id.grid2);
		// The dialog from before the tap is kept so the wait can tell when a new one has opened.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.imguser).performClick();
		Harness.Until(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		TextView rloc = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.rloc);
		assertEquals("   0.00 miles away", rloc.getText().toString());
	}

	@Test
	public void aFullRoomRefusesEntry() throws Exception {
		RoomActivity lobby = LobbyWithBobsRoom(1);
		lobby.findViewById(R.id.chatbtn).performClick();
		Harness.Until(() -> lobby.getString(R.string.enterroommsg1).equals(ShadowToast.getTextOfLatestToast()));
		// The full room opens no screen and leaves bob its only member.
		assertNull(shadowOf(lobby).peekNextStartedActivity());
		assertEquals(1, Harness.server.rooms.get(0).users.size());
	}

	@Test
	public void theRoomIsRemovedWhenItsLastMemberLeaves() throws Exception {
		Harness.StartServer("1.0.0");
		Harness.AddUser("amy", "Amy", 1);
		Harness.AddUser("bob", "Bob", 0);
		bob = new Harness.Client("bob");
		// Bob's picture is uploaded before login, so it reaches amy when he joins.
		Harness.Upload(bob, null, Harness.Jpeg(8, 8), Harness.Jpeg(8, 8));
		Harness.Login("amy");
		RoomActivity lobby = Robolectric.buildActivity(RoomActivity.class).setup().get();
		ActivityController<Room2Activity> host = MakeRoom(lobby, "Mine");
		GridView grid = host.get().findViewById(R.id.grid2);
		bob.net.SendRequestEnterChroom(Harness.server.rooms.get(0).id);
		bob.Wait(93);
		Harness.Until(() -> grid.getAdapter().getCount() == 2);
		// the newcomer's picture (uid 1) comes with 23, and the host's own tile keeps none
		Harness.Until(() -> host.get().arItem.get(1).bm1 != null);
		// The host's own tile carries no bitmap.
		assertNull(host.get().arItem.get(0).bm1);
		bob.net.SendRequestOutChroom(bob.net.mCurroomId);
		Harness.Until(() -> grid.getAdapter().getCount() == 1);
		bob.net.SendRequestChannelInfo(0);
		bob.Wait(91);
		// After bob leaves, amy's room is still listed: one room.
		assertEquals(1, bob.net.mRoomCnt);
		host.pause().stop().destroy();
		// Reads the room list under the server's lock, since the server's own thread changes it.
		Harness.Until(() -> { synchronized (Harness.server) { return Harness.server.rooms.isEmpty(); } });
		// back in the lobby, a new room can be made again
		MakeRoom(lobby, "Again");
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aNewcomerWithABadPictureAndTwoQuickLinesAreShown() throws Exception {
		Harness.StartServer("1.0.0");
		Harness.AddUser("amy", "Amy", 1);
		OurtimeServer.Pic pic = new OurtimeServer.Pic();
		pic.uid = 7;
		pic.small = pic.big = new byte[] { 1, 2, 3 };
		Harness.AddUser("bob", "Bob", 0).pics.add(pic);
		Harness.server.pics.put(pic.uid, pic);
		bob = new Harness.Client("bob");
		Harness.Login("amy");
		Room2Activity room = MakeRoom(Robolectric.buildActivity(RoomActivity.class).setup().get(), "Mine").get();
		bob.net.SendRequestEnterChroom(Harness.server.rooms.get(0).id);
		bob.Wait(93);
		Harness.Until(() -> room.arItem.size() == 2);
		// bob's picture, which does not decode, comes (23) before amy's own line
		((EditText)room.findViewById(R.id.editchat_live)).setText("hi");
		LiveChatTest.Click(room, "Send");
		// Bob's entry adds no line, so the room holds only amy's line.
		Harness.Until(() -> Lines(room).equals("Amy|hi|"));
		// The undecodable bytes leave bob's tile without a bitmap.
		assertNull(room.arItem.get(1).bm1);
		bob.net.SendRoomChat(bob.net.mCurroomId, "one", bob.net.mMyUid);
		bob.net.SendRoomChat(bob.net.mCurroomId, "two", bob.net.mMyUid);
		// Three bubbles: amy's "hi" and bob's "one" and "two", which arrive together.
		Bubbles(room, "two", 3);
	}

	/** Makes a room through the lobby's dialog; returns the room screen opened as its host. */
	static ActivityController<Room2Activity> MakeRoom(RoomActivity lobby, String name) {
		LiveChatTest.Click(lobby, "New room");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText)dialog.findViewById(R.id.h1)).setText(name);
		((EditText)dialog.findViewById(R.id.h2)).setText("3");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Harness.Until(() -> shadowOf(lobby).peekNextStartedActivity() != null);
		Intent next = shadowOf(lobby).getNextStartedActivity();
		// hostflag 1 marks the maker as host.
		assertEquals(1, next.getIntExtra("hostflag", -1));
		ActivityController<Room2Activity> room = Robolectric.buildActivity(Room2Activity.class, next).setup();
		assertEquals(name, ((TextView)room.get().findViewById(R.id.chattitle)).getText().toString());
		assertEquals("(1/3)", ((TextView)room.get().findViewById(R.id.roomdesc2)).getText().toString());
		return room;
	}
}
