/*
 * Drives the board screens (BbsActivity, WritebbsActivity, BbsContentActivity, MypeopleActivity's
 * post list and ProfileActivity's posts tab) under Robolectric against an in-process
 * OurtimeServer, which is created again before each test with the users amy and bob. Posts by
 * other users are seeded over a separate Harness.Client connection through Post, then amy logs in
 * with Harness.Login and the test builds and clicks the screens. Replies arrive on NetThread and
 * are handled on the main looper, so the tests wait with Harness.Until, directly or through List,
 * before they read rows. Assertions check both the rendered rows and the server's posts, pics and
 * notices.
 */
package swing.ourtime;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ourtime.server.OurtimeServer;

/**
 * The Robolectric runner provides the shadows (shadowOf, ShadowToast, ShadowAlertDialog) that the
 * tests read started intents, toasts and dialogs through.
 */
@RunWith(RobolectricTestRunner.class)
public class BbsTest {

	/**
	 * Held so that tests can compare what the screens did with the server's posts, pics and
	 * notices lists.
	 */
	OurtimeServer server;
	/**
	 * amy is the user who logs in in every test; bob's uid and notices are used to check what
	 * reached the other side.
	 */
	OurtimeServer.User amy, bob;

	/**
	 * Each test gets a new server, because Harness.StartServer closes the previous one, and the
	 * two accounts are added again with the password "pw" that Harness.Login uses.
	 */
	@Before
	public void setUp() throws Exception {
		server = Harness.StartServer("1.0.0");
		amy = Harness.AddUser("amy", "Amy", 1);
		bob = Harness.AddUser("bob", "Bob", 0);
	}

	/** A post written through another user's own connection, with a picture when pic is given. */
	static void Post(Harness.Client c, String text, byte[] pic) {
		// Stays 0 when no picture is given, and that 0 is passed to SendUploadBbsData as the
		// picture uid.
		long picuid = 0;
		if ( pic != null ) {
			// Same call pattern as Harness.Upload, but with 15 as the last argument. The first
			// pair is acknowledged with code 9, and only after that does mMypicuid hold the uid of
			// the new picture. The second pair sends the same bytes again without waiting for a
			// reply.
			c.net.SendPicData2(pic, 0, pic.length, pic.length, 0, 15);
			c.net.SendPicData2(pic, 999, pic.length, 0, 0, 15);
			c.Wait(9);
			picuid = c.net.mMypicuid;
			c.net.SendPicData2(pic, 0, pic.length, pic.length, 0, 15);
			c.net.SendPicData2(pic, 999, pic.length, 0, 0, 15);
		}
		// Wait(15) blocks until the upload is acknowledged, so each post is on the server before
		// the next one is sent, and server.posts keeps the order in which they were written.
		c.net.SendUploadBbsData(picuid, 0, text, 1);
		c.Wait(15);
	}

	/**
	 * Returns only when the adapter count equals rows exactly. If it never does, Harness.Until
	 * throws AssertionError after 10 s, which also covers a list that gets more rows than
	 * expected.
	 */
	static ListView List(Activity a, int id, int rows) {
		ListView list = (ListView)a.findViewById(id);
		Harness.Until(() -> list.getAdapter().getCount() == rows);
		return list;
	}

	/**
	 * Passing no convert view makes the adapter build a new row from its current item data,
	 * independent of what is on screen.
	 */
	static View Row(ListView list, int i) {
		return list.getAdapter().getView(i, null, list);
	}

	static String Text(View v, int id) {
		return ((TextView)v.findViewById(id)).getText().toString();
	}

	/** Lays the list out with its last row shown (which asks for the next page); gives the row count. */
	static int ShowLast(ListView list) {
		// Selecting the last row and then measuring and laying out at a fixed 480x800 makes the
		// ListView bind that row. Binding it is what fires the adapter's next-page request.
		list.setSelection(list.getAdapter().getCount() - 1);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		// Because the count is returned, Until can repeat the whole layout on each poll. A page
		// that arrives later then gets its own last row bound, which asks for the page after it.
		return list.getAdapter().getCount();
	}

	/**
	 * Clicks the row the way a user would and returns the intent that BbsActivity started for a
	 * result. If no activity was started, the .intent access throws NullPointerException.
	 */
	Intent OpenPost(BbsActivity bbs, int row) {
		ListView list = (ListView)bbs.findViewById(R.id.bbslist);
		list.performItemClick(Row(list, row), row, row);
		return shadowOf(bbs).getNextStartedActivityForResult().intent;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void postWithPictureTopsTheListAndOpens() throws Exception {
		// Seeded before the login, so the first page amy loads already holds one post.
		Post(new Harness.Client("bob"), "older", null);
		Harness.Login("amy");
		BbsActivity bbs = Robolectric.buildActivity(BbsActivity.class).setup().get();
		List(bbs, R.id.bbslist, 1);

		// btnwritebbs starts WritebbsActivity for a result. Robolectric does not launch started
		// activities, so the test builds the write screen from that intent.
		bbs.findViewById(R.id.btnwritebbs).performClick();
		Intent write = shadowOf(bbs).getNextStartedActivityForResult().intent;
		WritebbsActivity w = Robolectric.buildActivity(WritebbsActivity.class, write).setup().get();
		((EditText)w.findViewById(R.id.editbbs)).setText("it's me");
		// Tapping the first picture slot opens mAddpicDialog. Choosing from the album starts an
		// activity, whose result the test supplies with the intent from MyprofileTest.Album(400,
		// 300).
		w.findViewById(R.id.picimg1).performClick();
		w.mAddpicDialog.findViewById(R.id.btnchoosepic).performClick();
		shadowOf(w).receiveResult(shadowOf(w).getNextStartedActivity(), Activity.RESULT_OK, MyprofileTest.Album(400, 300));
		w.findViewById(R.id.btnsendbbs).performClick();
		// The screen finishes only after sending completes, so the test waits for isFinishing
		// before it reads the result code.
		Harness.Until(() -> w.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(w).getResultCode());

		// Passes the write screen's OK result back to BbsActivity, and the list is then expected
		// to hold two rows: the new post on top and "older" below it.
		shadowOf(bbs).receiveResult(write, Activity.RESULT_OK, new Intent());
		ListView list = List(bbs, R.id.bbslist, 2);
		// The test waits for both the row's visible image view and the decoded mbbspic on item 0,
		// because either may be ready before the other.
		Harness.Until(() -> ((ImageView)Row(list, 0).findViewById(R.id.bbsimg)).getVisibility() == View.VISIBLE
				&& bbs.arItem.get(0).mbbspic != null);
		assertEquals("it's me", Text(Row(list, 0), R.id.textcontent));
		assertEquals("Amy", Text(Row(list, 0), R.id.textname));
		assertEquals("older", Text(Row(list, 1), R.id.textcontent));

		// The post screen fills its text from a server reply, so the test waits for textcontent
		// before checking the pictures.
		BbsContentActivity post = Robolectric.buildActivity(BbsContentActivity.class, OpenPost(bbs, 0)).setup().get();
		Harness.Until(() -> Text(post.getWindow().getDecorView(), R.id.textcontent).equals("it's me"));
		ImageView pic = (ImageView)post.findViewById(R.id.bbsimg1);
		assertEquals(View.VISIBLE, pic.getVisibility());
		assertNotNull(pic.getDrawable());
		// Only one picture was attached, so the second slot is expected to be INVISIBLE.
		assertEquals(View.INVISIBLE, post.findViewById(R.id.bbsimg2).getVisibility());
		// Index 1 is amy's post: server.posts keeps creation order, and bob's "older" came first.
		OurtimeServer.Post p = server.posts.get(1);
		// The second upload pair in the write flow must have stored the full-size bytes for the
		// picture the post refers to.
		assertNotNull(server.pics.get(p.pics[0]).big);
	}

	/**
	 * amy comments on bob's post and likes it, bob answers, and a reopened post screen must show
	 * both comments, the counts and a working avatar link.
	 */
	@Test
	public void commentAndLikeShowOnThePost() throws Exception {
		Post(new Harness.Client("bob"), "hello", null);
		Harness.Login("amy");
		BbsActivity bbs = Robolectric.buildActivity(BbsActivity.class).setup().get();
		List(bbs, R.id.bbslist, 1);
		Intent open = OpenPost(bbs, 0);
		BbsContentActivity post = Robolectric.buildActivity(BbsContentActivity.class, open).setup().get();
		Harness.Until(() -> Text(post.getWindow().getDecorView(), R.id.textcontent).equals("hello"));

		// The comment dialog is read as the latest AlertDialog, and its positive button sends the
		// text typed into commenttxt.
		post.findViewById(R.id.btncomment).performClick();
		AlertDialog dlg = (AlertDialog)ShadowAlertDialog.getLatestAlertDialog();
		((EditText)dlg.findViewById(R.id.commenttxt)).setText("nice");
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The description line changes only after the reply, so Until waits for the exact
		// "Comments:N Likes:M" text.
		Harness.Until(() -> Text(post.getWindow().getDecorView(), R.id.textdesc).equals("Comments:1 Likes:0"));
		post.findViewById(R.id.btnlike).performClick();
		Harness.Until(() -> "Sent.".equals(ShadowToast.getTextOfLatestToast()));
		// A second like from the same user gets the "Already sent." toast, and the like count seen
		// later stays at 1.
		post.findViewById(R.id.btnlike).performClick();
		Harness.Until(() -> "Already sent.".equals(ShadowToast.getTextOfLatestToast()));
		// The first notice bob received must have type 8 and a datauid that points at his own
		// post.
		OurtimeServer.Notice n = bob.notices.get(0);
		assertEquals(8, n.type);
		assertEquals(server.posts.get(0).uid, n.datauid);

		Harness.Client bc = new Harness.Client("bob");
		// bob replies on his own connection to the post named by the notice, and Wait(38) holds
		// until that is acknowledged.
		bc.net.SendUploadCommentData2(n.datauid, bob.uid, "thanks", 1);
		bc.Wait(38);
		// A second screen built from the same intent loads the post again, so the comments and
		// counts checked below come from the server.
		BbsContentActivity again = Robolectric.buildActivity(BbsContentActivity.class, open).setup().get();
		// Row 1 is amy's earlier "nice", so the newer reply is listed first.
		ListView comments = List(again, R.id.commentlist, 2);
		assertEquals("nice", Text(Row(comments, 1), R.id.textcontent));
		assertEquals("Amy", Text(Row(comments, 1), R.id.textname));
		assertEquals("Comments:2 Likes:1", Text(again.getWindow().getDecorView(), R.id.textdesc));
		// a row view recycled for Amy's comment opens Amy's profile from its avatar
		View row = comments.getAdapter().getView(1, Row(comments, 0), comments);
		row.findViewById(R.id.img).performClick();
		// The avatar click puts the clicked user in the net thread's mdtuserinfo. It must be amy
		// even though the recycled view last showed row 0.
		assertEquals(amy.uid, again.mmThread.mdtuserinfo.uid);
	}

	/**
	 * Twelve posts are two more than the first page of 10 that the list loads.
	 */
	@Test
	public void pagingPastTenPostsAndAfterRefresh() throws Exception {
		Harness.Client c = new Harness.Client("bob");
		for ( int i = 1; i <= 12; i++ )
			Post(c, "post " + i, null);
		Harness.Login("amy");
		BbsActivity bbs = Robolectric.buildActivity(BbsActivity.class).setup().get();
		ListView list = List(bbs, R.id.bbslist, 10);
		assertEquals("post 12", Text(Row(list, 0), R.id.textcontent));
		// Showing the last row appends the second page, and rows 10 and 11 hold "post 2" and "post
		// 1".
		Harness.Until(() -> ShowLast(list) == 12);
		assertEquals("post 1", Text(Row(list, 11), R.id.textcontent));

		// Post 13 is sent after the list has loaded.
		Post(c, "post 13", null);
		bbs.findViewById(R.id.btnrefresh).performClick();
		// A refresh starts again from the newest page, so ShowLast has to page again to reach all
		// 13 rows, with the new post on top.
		Harness.Until(() -> ShowLast(list) == 13);
		assertEquals("post 13", Text(Row(list, 0), R.id.textcontent));
	}

	/**
	 * Neither an empty text nor a limited account may create a post.
	 */
	@Test
	public void emptyOrLimitedPostIsRefused() throws Exception {
		Harness.Login("amy");
		BbsActivity bbs = Robolectric.buildActivity(BbsActivity.class).setup().get();
		WritebbsActivity w = Robolectric.buildActivity(WritebbsActivity.class).setup().get();
		// Sending with an empty edit box only shows a toast, and the write screen stays open.
		w.findViewById(R.id.btnsendbbs).performClick();
		assertEquals("Please write some text.", ShadowToast.getTextOfLatestToast());
		assertFalse(w.isFinishing());

		((OurtimeApp)RuntimeEnvironment.getApplication()).getNetThread().mMyLimitFlag = 1;
		// With mMyLimitFlag set to 1, the write button starts nothing and shows an alert instead.
		bbs.findViewById(R.id.btnwritebbs).performClick();
		assertNull(shadowOf(bbs).getNextStartedActivity());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// Neither attempt reached the server.
		assertTrue(server.posts.isEmpty());
	}

	@Test
	public void myPostListShowsMyPostsAndDeletes() throws Exception {
		// amy's own posts are written over a separate connection for amy before she logs in. The
		// second post carries a 120x120 JPEG.
		Harness.Client c = new Harness.Client("amy");
		Post(c, "first", null);
		Post(c, "second", Harness.Jpeg(120, 120));
		Post(new Harness.Client("bob"), "not mine", null);
		Harness.Login("amy");
		MypeopleActivity my = Robolectric.buildActivity(MypeopleActivity.class).setup().get();
		// Only amy's two posts appear, newest first; bob's post is not listed.
		ListView list = List(my, R.id.writelist, 2);
		Harness.Until(() -> ((ImageView)Row(list, 0).findViewById(R.id.img)).getDrawable() != null
				&& my.mBbsListItem.get(0).mbbspic != null);
		assertEquals("second", Text(Row(list, 0), R.id.textcontent));
		assertEquals("first", Text(Row(list, 1), R.id.textcontent));

		// btnedit1 turns on the edit mode that shows delbtn2 on each row. Row 0, "second", is then
		// deleted.
		my.findViewById(R.id.btnedit1).performClick();
		Row(list, 0).findViewById(R.id.delbtn2).performClick();
		Harness.Until(() -> "Deleted.".equals(ShadowToast.getTextOfLatestToast()));
		// What is left on the server, in creation order, is amy's first post and bob's.
		assertEquals(2, server.posts.size());
		assertEquals("first", server.posts.get(0).text);
		assertEquals("not mine", server.posts.get(1).text);
	}

	@Test
	public void profilePostsTabShowsTheirPosts() throws Exception {
		Post(new Harness.Client("bob"), "bob's post", null);
		Post(new Harness.Client("amy"), "amy's post", null);
		// ProfileActivity shows the user held in the net thread's mdtuserinfo, so bob's uid and
		// name are written there before it is built.
		MenuActivity menu = Harness.Login("amy");
		NetThread net = ((OurtimeApp)menu.getApplication()).getNetThread();
		net.mdtuserinfo.uid = bob.uid;
		net.mdtuserinfo.uname = "Bob";
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		// btnuserpage2 opens the posts tab, whose list is writelist2.
		profile.findViewById(R.id.btnuserpage2).performClick();
		ListView list = List(profile, R.id.writelist2, 1);
		assertEquals("bob's post", Text(Row(list, 0), R.id.textcontent));
		// A post with no comments or likes shows zero counts.
		assertEquals("Comments:0 Likes:0", Text(Row(list, 0), R.id.textdesc));
	}
}
