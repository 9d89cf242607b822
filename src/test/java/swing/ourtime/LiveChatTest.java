/*
 * Tests the live-chat room flow. amy picks a room from the menu's room dialog, enters
 * LiveChatActivity and sees bob, who entered earlier from his own Harness.Client connection. She
 * then opens a one-to-one LiveChatDialog and later leaves. BobInRoom has to run first, because it
 * starts the server and sets the bob and menu fields that the other helpers read. Results on bob's
 * side are read from the codes he waits for and the fields his NetThread fills. amy's screens are
 * polled with Harness.Until, while HandleAlone and Drag control when the main looper handles a
 * message relative to user input.
 */
package swing.ourtime;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The Robolectric runner provides the shadows used to read started activities, dialogs and toasts.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveChatTest {

	/**
	 * Both fields are set by BobInRoom and are null until it has run.
	 */
	Harness.Client bob;
	MenuActivity menu;

	/** bob (one degree north of amy) is in country 1's first live-chat room; amy is at the menu. */
	void BobInRoom() throws Exception {
		Harness.StartServer("1.0.0");
		Harness.AddUser("amy", "Amy", 1);
		// bob's latitude of 1 is what amy's room list later shows as "69.17 miles away".
		Harness.AddUser("bob", "Bob", 0).lat = 1;
		bob = new Harness.Client("bob");
		bob.net.SendEnterRoom(1, 0, "");
		// Wait(29) holds until bob's entry is acknowledged, so he is already in the room when amy
		// lists the rooms.
		bob.Wait(29);
		menu = Harness.Login("amy");
	}

	/**
	 * Clicks the first view whose text contains the string, ignoring case as findViewsWithText
	 * does. If nothing matches, found.get(0) throws IndexOutOfBoundsException.
	 */
	static void Click(Activity a, String text) {
		ArrayList<View> found = new ArrayList<>();
		a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	/** amy chooses live chat in the menu and enters the first room of the list. */
	void EnterFromMenu(int cap) {
		// The previous latest dialog is kept so that Until waits for a new one: the room list the
		// menu shows once the server answers.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		Click(menu, "Live chat");
		Harness.Until(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		AlertDialog rooms = ShadowAlertDialog.getLatestAlertDialog();
		// The first entry shows one occupant out of the room's capacity; with cap 20 it reads
		// "Room 1  (1/20)".
		assertEquals("Room 1  (1/" + cap + ")", rooms.getListView().getAdapter().getItem(0));
		rooms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	LiveChatActivity Enter() throws Exception {
		BobInRoom();
		EnterFromMenu(20);
		// The menu starts LiveChatActivity only after entry is accepted, so the test waits for the
		// started intent and checks its class.
		Harness.Until(() -> shadowOf(menu).peekNextStartedActivity() != null);
		Intent next = shadowOf(menu).getNextStartedActivity();
		assertEquals(LiveChatActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(LiveChatActivity.class, next).setup().get();
	}

	/** Drags the list, as a user may just after its rows change and before the screen lays it out again. */
	static void Drag(ListView list) {
		// All three events share one timestamp, with a 90-pixel downward move between down and up.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 100, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 100, 0));
	}

	/** Waits for a reply of that code to the screen's handler and handles it, and what came before it, alone. */
	static void HandleAlone(Handler h, int code) throws InterruptedException {
		// Polls for up to 500 times 20 ms for a message with that code to be queued. It then runs
		// main-looper tasks one at a time while the message is still pending, at most 100. This
		// handles the message and anything queued before it, and nothing queued after it.
		for ( int i = 0; i < 500 && !h.hasMessages(code); i++ )
			Thread.sleep(20);
		for ( int i = 0; i < 100 && h.hasMessages(code); i++ )
			shadowOf(Looper.getMainLooper()).runOneTask();
	}

	static String Row(ListView list, int i, int id) {
		View row = list.getAdapter().getView(i, null, list);
		return ((TextView)row.findViewById(id)).getText().toString();
	}

	@Test
	public void twoUsersInARoomSeeEachOther() throws Exception {
		LiveChatActivity live = Enter();
		assertEquals("Room 1(Argentina)", ((TextView)live.findViewById(R.id.roomtitle)).getText().toString());
		ListView list = live.findViewById(R.id.chatlist);
		// bob is listed first and amy, the user herself, last.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Bob", Row(list, 0, R.id.textname));
		assertEquals("69.17 miles away", Row(list, 0, R.id.textdist).trim());
		assertEquals("Amy", Row(list, 1, R.id.textname));
		// Code 34 reaches bob with amy's details once she has entered.
		bob.Wait(34);
		assertEquals("Amy", bob.net.mAddLveChatUserInfo.name);
	}

	@Test
	public void aLineAppearsInThePartnersDialog() throws Exception {
		LiveChatActivity live = Enter();
		ListView list = live.findViewById(R.id.chatlist);
		// Tapping bob's row loads his profile into profname, and the chat button then starts the
		// dialog.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Harness.Until(() -> "Bob".equals(((TextView)live.findViewById(R.id.profname)).getText().toString()));
		live.findViewById(R.id.chatbtn).performClick();
		Harness.Until(() -> shadowOf(live).peekNextStartedActivity() != null);
		LiveChatDialog dialog = Robolectric.buildActivity(LiveChatDialog.class, shadowOf(live).getNextStartedActivity()).setup().get();
		assertEquals("Bob", ((TextView)dialog.findViewById(R.id.profname)).getText().toString());
		assertEquals("Bob", Row(dialog.findViewById(R.id.chatuserlist), 0, R.id.textname));
		// Each Wait(32) removes one arrival of code 32 from bob's list. The first supplies amy's
		// uid and terminal id for his replies. The second follows his own line. The third brings
		// amy's line, whose text and sender are checked.
		bob.Wait(32);
		long amy = bob.net.mCurPartnerUid;
		bob.net.SendLiveChat(bob.net.mCurPartnerTermid, amy, "hello amy");
		bob.Wait(32);
		// The dialog's lines must match exactly, in arrival order.
		Harness.Until(() -> RoomTest.Lines(dialog).equals("hello amy|"));
		((EditText)dialog.findViewById(R.id.editchat_live)).setText("hi bob");
		Click(dialog, "Send");
		bob.Wait(32);
		assertEquals("hi bob", bob.net.mCurChat);
		assertEquals(amy, bob.net.mCurTalkUid);
		Harness.Until(() -> RoomTest.Lines(dialog).equals("hello amy|hi bob|"));
		// two lines that come in before the screen has drawn the first: each bubble is drawn
		bob.net.SendLiveChat(bob.net.mCurPartnerTermid, amy, "one");
		bob.net.SendLiveChat(bob.net.mCurPartnerTermid, amy, "two");
		RoomTest.Bubbles(dialog, "two", 4);
	}

	@Test
	public void aPartnersRowCanGoAndThePictureWaitsForTheProfile() throws Exception {
		LiveChatActivity live = Enter();
		NetThread net = ((OurtimeApp)live.getApplication()).getNetThread();
		// The dialog is opened straight from an intent, with bob as partner and empty chat text.
		Intent intent = new Intent().putExtra("partneruid", bob.net.mMyUid).putExtra("talkname", "Bob").putExtra("chat", "");
		ActivityController<LiveChatDialog> ctl = Robolectric.buildActivity(LiveChatDialog.class, intent);
		// the picture is tapped while the stand-in has not yet answered for bob's profile
		synchronized (Harness.server) {
			ctl.setup().get().findViewById(R.id.picimg1).performClick();
		}
		LiveChatDialog dialog = ctl.get();
		Harness.Until(() -> "Bob".equals(((TextView)dialog.findViewById(R.id.profname)).getText().toString()));
		// carl enters the same room, asks for amy's details (code 33) and sends her a line. That
		// line adds him as a second partner in her dialog list.
		Harness.AddUser("carl", "Carl", 0);
		Harness.Client carl = new Harness.Client("carl");
		carl.net.SendEnterRoom(1, 0, "");
		carl.Wait(29);
		carl.net.SendRequestLiveChatUserInfo(net.mMyUid);
		carl.Wait(33);
		carl.net.SendLiveChat(carl.net.mLiveChatUserInfo.termid, net.mMyUid, "hey");
		ListView list = dialog.findViewById(R.id.chatuserlist);
		Harness.Until(() -> list.getAdapter().getCount() == 2);
		// bob, who is shown, goes: the list stays whole, and a line for him does not go to carl
		list.getAdapter().getView(0, null, list).findViewById(R.id.exitbtn).performClick();
		Drag(list);
		// Once bob's row is gone and the list has been dragged, carl is row 0.
		assertEquals("Carl", Row(list, 0, R.id.textname));
		((EditText)dialog.findViewById(R.id.editchat_live)).setText("for bob");
		Click(dialog, "Send");
		// A line typed for the departed partner gets the livechatmsg2 toast instead of being
		// delivered.
		assertEquals(dialog.getString(R.string.livechatmsg2), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void leavingRemovesTheUserFromTheOthersList() throws Exception {
		LiveChatActivity live = Enter();
		ListView list = live.findViewById(R.id.chatlist);
		bob.net.SendOutRoom();
		// bob's exit reaches amy's handler as code 35, which is handled on its own before the
		// drag.
		HandleAlone(live.mHandler, 35);
		Drag(list);
		Harness.Until(() -> list.getAdapter().getCount() == 1);
		assertEquals("Amy", Row(list, 0, R.id.textname));
		// When bob enters again, he is appended after amy.
		bob.net.SendEnterRoom(1, 0, "");
		Harness.Until(() -> list.getAdapter().getCount() == 2);
		assertEquals("Bob", Row(list, 1, R.id.textname));
		// Exit finishes the screen, and bob receives code 35 with amy's uid as mDelUserUid.
		Click(live, "Exit");
		assertTrue(live.isFinishing());
		bob.Wait(35);
		assertEquals(((OurtimeApp)live.getApplication()).getNetThread().mMyUid, bob.net.mDelUserUid);
	}

	@Test
	public void aConnectionThatEndsLeavesTheRoom() throws Exception {
		ListView list = Enter().findViewById(R.id.chatlist);
		// bob's socket is closed without leaving the room, and he must still disappear from amy's
		// list.
		bob.net.CloseSocket();
		Harness.Until(() -> list.getAdapter().getCount() == 1);
		assertEquals("Amy", Row(list, 0, R.id.textname));
	}

	@Test
	public void aFullRoomRefuses() throws Exception {
		BobInRoom();
		// With capacity 1 and bob inside, the room shows 1/1. Entering is refused with the
		// livechater toast, and no screen is started.
		Harness.server.LiveRooms(1).get(0).cap = 1;
		EnterFromMenu(1);
		Harness.Until(() -> menu.getString(R.string.livechater).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(menu).peekNextStartedActivity());
	}
}
