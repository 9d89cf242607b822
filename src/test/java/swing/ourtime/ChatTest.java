/*
 * Exercises the chat mailbox (ChatroomActivity), the conversation screen EditChat and the notice
 * list under Robolectric, and each test starts its own server with Harness.StartServer. Messages
 * from other users are sent ahead of time over separate Harness.Client connections. Each one is
 * acknowledged (Wait(3)) before the next, so their order on the server is fixed. amy then logs in,
 * and the screens are built from the intents the mailbox would start. Results are read from list
 * rows, from chat bubbles looked up by id, from toasts, and from the server's talks and notices.
 */
package swing.ourtime;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ourtime.server.OurtimeServer;
import ourtime.server.OurtimeServer.User;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	/** The text of a chat bubble by its slot (EditChat's ids from 8888), or null. */
	static String Bubble(EditChat ec, int slot) {
		// Slot n maps to view id 8888 + n, so slot 11 looks up 8899. A slot that has no bubble yet
		// gives null instead of throwing.
		TextView t = ec.findViewById(8888 + slot);
		return t == null ? null : t.getText().toString();
	}

	static ListView Mailbox(ChatroomActivity cr, int cnt) {
		ListView lv = cr.findViewById(R.id.chatlist);
		// The wait also requires mProgCircle1 to be hidden, so a count that matches while a load
		// is still running is not accepted. This matters for the empty list before a reply
		// arrives.
		Harness.Until(() -> lv.getAdapter().getCount() == cnt && cr.mProgCircle1.getVisibility() != View.VISIBLE);
		return lv;
	}

	@Test
	public void messagesReachTheMailboxAndConversationInOrderPagedBy10() throws Exception {
		Harness.StartServer("1.0.0");
		User amy = Harness.AddUser("amy", "Amy", 1);
		Harness.AddUser("bob", "Bob", 0);
		Harness.Client b = new Harness.Client("bob");
		// Each of the twelve messages from bob is acknowledged before the next one is sent.
		for ( int i = 1; i <= 12; i++ ) {
			b.net.SendChatData(0, amy.uid, "m" + i, 1);
			b.Wait(3);
		}
		Harness.Login("amy");
		ChatroomActivity cr = Robolectric.buildActivity(ChatroomActivity.class).setup().get();
		// Twelve messages from one sender make a single mailbox row.
		ListView lv = Mailbox(cr, 1);
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("Bob", ((TextView)row.findViewById(R.id.textname)).getText().toString());
		// The row shows the newest message and the new flag, because amy has not opened the
		// conversation.
		assertEquals("m12", ((TextView)row.findViewById(R.id.textchat)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.flagimg).getVisibility());

		lv.performItemClick(row, 0, 0);
		Intent chat = shadowOf(cr).getNextStartedActivity();
		EditChat ec = Robolectric.buildActivity(EditChat.class, chat).setup().get();
		// The newest page of 10 fills slots 2 to 11 (m3 to m12). Slot 1 already exists but is
		// still empty.
		Harness.Until(() -> "m12".equals(Bubble(ec, 11)));
		assertEquals("m3", Bubble(ec, 2));
		assertEquals("", Bubble(ec, 1));
		// scrolling up to the oldest loaded message brings the page before it
		ec.onScrollChanged(ec.findViewById(R.id.chatscr), 0, 0, 0, 0);
		// The older page fills the two open slots, m1 in 0 and m2 in 1.
		Harness.Until(() -> "m1".equals(Bubble(ec, 0)));
		assertEquals("m2", Bubble(ec, 1));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void sentMessageIsEchoedAndReachesThePartnerButAnEmptyOneIsNotSent() throws Exception {
		// amy writes to bob in a conversation opened directly from an intent.
		OurtimeServer server = Harness.StartServer("1.0.0");
		Harness.AddUser("amy", "Amy", 1);
		User bob = Harness.AddUser("bob", "Bob", 0);
		Harness.Login("amy");
		// bob's picture does not decode: his icon stays
		OurtimeServer.Pic pic = new OurtimeServer.Pic();
		pic.small = new byte[] { 1, 2, 3 };
		bob.pics.add(pic);
		// as the mailbox button opens it: the partner's details (50) first, then the messages
		Intent intent = new Intent().putExtra("name", "Bob").putExtra("useruid", bob.uid).putExtra("fromid", 1);
		EditChat ec = Robolectric.buildActivity(EditChat.class, intent).setup().get();
		// Sending starts only after the screen's loading has ended.
		Harness.Until(() -> ec.mProgCircle1.getVisibility() != View.VISIBLE);
		EditText edit = ec.findViewById(R.id.editchat);
		// The send button is found by position: it is the second child of the edit box's parent.
		View send = ((ViewGroup)edit.getParent()).getChildAt(1);
		// The first click, with an empty box, must send nothing. That the talk later holds exactly
		// one line confirms it.
		send.performClick();
		edit.setText("it's me");
		send.performClick();
		// The message is echoed into slot 0 of amy's conversation.
		Harness.Until(() -> "it's me".equals(Bubble(ec, 0)));
		// The server holds one line, and bob has a notice of type 1 carrying the text.
		assertEquals(1, server.talks.get(0).lines.size());
		assertEquals(1, bob.notices.get(0).type);
		assertEquals("it's me", bob.notices.get(0).msg);
	}

	@Test
	public void newMessageReloadsTheMailboxAndADeletedConversationLeavesMineOnly() throws Exception {
		Harness.StartServer("1.0.0");
		User amy = Harness.AddUser("amy", "Amy", 1);
		User bob = Harness.AddUser("bob", "Bob", 0);
		Harness.Client b = new Harness.Client("bob");
		b.net.SendChatData(0, amy.uid, "hi", 1);
		b.Wait(3);
		MenuActivity menu = Harness.Login("amy");
		// The controller is kept so that a new intent can later be delivered to the same activity.
		ActivityController<ChatroomActivity> ctl = Robolectric.buildActivity(ChatroomActivity.class).setup();
		ChatroomActivity cr = ctl.get();
		ListView lv = Mailbox(cr, 1);
		// the notice of a new message, as CheckService hands it to the open mailbox
		b.net.SendChatData(0, amy.uid, "again", 1);
		b.Wait(3);
		OurtimeApp app = (OurtimeApp)menu.getApplication();
		// The app's receive fields describe the incoming message: sound flag 0, receive type 1 and
		// bob as sender. Delivering a new intent with these set makes the mailbox reload and show
		// "again".
		app.SetSoundflag((char)0);
		app.SetRcvType(1);
		app.SetRcvUid(bob.uid);
		ctl.newIntent(new Intent());
		Harness.Until(() -> lv.getAdapter().getCount() > 0 && "again".equals(((TextView)lv.getAdapter().getView(0, null, lv).findViewById(R.id.textchat)).getText().toString()));
		// Both messages belong to one conversation, so once loading ends there is still one row.
		Mailbox(cr, 1);
		// Edit mode exposes deletebtn, and a successful delete shows the sucdel string.
		cr.findViewById(R.id.btnedit1).performClick();
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.deletebtn).performClick();
		Harness.Until(() -> cr.getString(R.string.sucdel).equals(ShadowToast.getTextOfLatestToast()));
		// Opening the mail tab again reloads from the server, and no conversation is left for amy.
		cr.findViewById(R.id.btnmailpage1).performClick();
		Mailbox(cr, 0);
		// From bob's side the conversation is still listed: his mail info reply reports one.
		b.net.SendRequestMailInfo(0);
		b.Wait(11);
		assertEquals(1, b.net.mChatlistCnt);
	}

	/**
	 * Twelve senders fill one and a half mailbox pages. After a delete, the next page and its
	 * pictures must still arrive.
	 */
	@Test
	public void aDeletedConversationLeavesTheNextPageAndItsPictureComing() throws Exception {
		Harness.StartServer("1.0.0");
		User amy = Harness.AddUser("amy", "Amy", 1);
		OurtimeServer.Pic pic = new OurtimeServer.Pic();
		pic.small = Harness.Jpeg(8, 8);
		// Every sender has the same 8x8 JPEG as small picture and one message for amy.
		for ( int i = 0; i < 12; i++ ) {
			Harness.AddUser("u" + i, "U" + i, 0).pics.add(pic);
			Harness.Client c = new Harness.Client("u" + i);
			c.net.SendChatData(0, amy.uid, "m", 1);
			c.Wait(3);
		}
		Harness.Login("amy");
		ChatroomActivity cr = Robolectric.buildActivity(ChatroomActivity.class).setup().get();
		ListView lv = Mailbox(cr, 10);
		// The delete is done only after mbRecievePic has reached 1.
		Harness.Until(() -> cr.mbRecievePic == 1);
		cr.findViewById(R.id.btnedit1).performClick();
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.deletebtn).performClick();
		// The list is dragged right after the delete, before any layout pass.
		LiveChatTest.Drag(lv);
		// the last row shown asks for the next page, and its picture goes on its row
		lv.getAdapter().getView(8, null, lv);
		// One of the first 10 rows was deleted, so index 8 is now the last row. The next page has
		// to raise the count past 9, and row 9 has to get its bitmap mbm.
		Harness.Until(() -> lv.getAdapter().getCount() > 9 && cr.arItem.get(9).mbm != null);
	}

	@Test
	public void noticeFromAPushListsOnlyThatNoticeMarkedNew() throws Exception {
		OurtimeServer server = Harness.StartServer("1.0.0");
		Harness.AddUser("amy", "Amy", 1);
		// notice 1 exists before the login and notice 2 after it, so only notice 2 counts as new.
		server.Hello("notice 1");
		Harness.Login("amy");
		server.Hello("notice 2");
		// The service is built by hand and its NewsThread polled once. CheckNewMsg must find
		// exactly one new notice, which SendNoticeToActivity then passes on.
		CheckService cs = Robolectric.buildService(CheckService.class).create().get();
		assertEquals(1, cs.new NewsThread(cs).CheckNewMsg());
		cs.SendNoticeToActivity();
		// The extra fromid 1 makes the screen list only the pushed notice, marked with the new
		// flag.
		ChatroomActivity cr = Robolectric.buildActivity(ChatroomActivity.class, new Intent().putExtra("fromid", 1)).setup().get();
		ListView lv = cr.findViewById(R.id.notilist);
		Harness.Until(() -> lv.getAdapter().getCount() == 1);
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("notice 2", ((TextView)row.findViewById(R.id.textchat)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.flagimg).getVisibility());
		// The notice tab button loads the full list, newest first.
		cr.findViewById(R.id.btnmailpage2).performClick();
		Harness.Until(() -> lv.getAdapter().getCount() == 2);
		assertEquals("notice 2", ((TextView)lv.getAdapter().getView(0, null, lv).findViewById(R.id.textchat)).getText().toString());
	}
}
