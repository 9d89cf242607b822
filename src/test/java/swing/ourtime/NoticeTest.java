/*
 * Tests of the paths that raise a "Say Hi" notice or toast: CheckService polling after the menu
 * closes, a restart followed by the boot receiver, pushes handled by GCMIntentService and
 * AlarmService, and push registration through C2DMReceiver. Started drains Robolectric's queue of
 * started services until it finds the one wanted. Posted checks the single notification's title
 * and text and returns the intent its tap opens, which must target FirstviewActivity. Push builds
 * a receive intent with fixed date, message and data uid, leaving the type and sender per test.
 */
package swing.ourtime;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import ourtime.server.OurtimeServer;

@RunWith(RobolectricTestRunner.class)
public class NoticeTest {

	/**
	 * The one application object. Started, Posted and the OurtimeApp casts all read its state.
	 */
	Application app = RuntimeEnvironment.getApplication();

	/** The next service started with this class (or action), skipping others. */
	Intent Started(String name) {
		Intent i;
		// Draining consumes every non-matching service started before the match, so a later call
		// only sees services started after it.
		while ( (i = shadowOf(app).getNextStartedService()) != null )
			if ( name.equals(i.getComponent() != null ? i.getComponent().getClassName() : i.getAction()) )
				return i;
		throw new AssertionError(name + " not started");
	}

	/** The one posted notification: its text, and the screen its tap opens. */
	Intent Posted(String text) {
		NotificationManager nm = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Only the first notification is checked, because each scenario expects a single notice,
		// and a second push replaces the first.
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Say Hi", shadowOf(n).getContentTitle().toString());
		assertEquals(text, shadowOf(n).getContentText().toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(FirstviewActivity.class.getName(), open.getComponent().getClassName());
		return open;
	}

	Intent Push(String type, String uid, String name) {
		// uid travels as a string extra, yet the tap intent later carries it as a long (for
		// example "7" becomes 7).
		return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("type", type).putExtra("date", "202401020304")
				.putExtra("name", name).putExtra("datauid", "0").putExtra("msg", "hello").putExtra("uid", uid);
	}

	@Test
	public void pollingPicksUpAMessageOnceAndPostsTheNotification() throws Exception {
		Harness.StartServer("1.0.0");
		OurtimeServer.User amy = Harness.AddUser("amy", "Amy", 1), bob = Harness.AddUser("bob", "Bob", 0);
		ActivityController<MenuActivity> menu = Robolectric.buildActivity(MenuActivity.class, Harness.Start("amy", "pw")).setup();
		// Menu setup starts CheckService; its intent is kept so the same service can be built
		// after the menu is gone.
		Intent check = Started(CheckService.class.getName());
		// The menu is destroyed before bob sends, which leaves only the rebuilt CheckService to
		// pick the message up.
		menu.destroy();
		Harness.Client bobs = new Harness.Client("bob");
		bobs.net.SendChatData(0, amy.uid, "hello", 1);
		bobs.Wait(3);
		ServiceController<CheckService> cs = Robolectric.buildService(CheckService.class, check).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
		Harness.Until(() -> shadowOf(nm).size() == 1);
		// The expected text comes from GetNotiMsg with type 1 and the sender's name, the same way
		// the app formats it.
		Intent open = Posted(((OurtimeApp)app).GetNotiMsg(1, "Bob"));
		assertEquals(bob.uid, open.getLongExtra("uid", 0));
		assertEquals(1, open.getIntExtra("type", 0));
		assertEquals("hello", ((OurtimeApp)app).GetRcvMsg());
		// A fresh NewsThread finds nothing new (0), so the message was taken only once.
		assertEquals(0, cs.get().new NewsThread(cs.get()).CheckNewMsg());
		cs.destroy();
	}

	@Test
	public void afterARestartTheBootStartPollsTheLastUserWithTheSoundOption() throws Exception {
		Harness.StartServer("1.0.0");
		OurtimeServer.User tina = Harness.AddUser("tina", "Tina", 1);
		Robolectric.buildActivity(MenuActivity.class, Harness.Start("tina", "pw")).setup().destroy();
		// Writes the option file before onCreate, so the restarted app reads these options rather
		// than the earlier ones.
		app.openFileOutput("option.dat", Context.MODE_PRIVATE).write("0|0".getBytes());
		OurtimeApp y = (OurtimeApp)app;
		// Clearing the uid, run state and sound flag in memory makes onCreate rebuild them from
		// the files, like a restart.
		y.mMyUid = 0;
		y.mRunState = 0;
		y.mSoundflag = 1;
		y.onCreate();
		Harness.Client bobs = new Harness.Client(Harness.AddUser("bob", "Bob", 0).id);
		bobs.net.SendChatData(0, tina.uid, "hello", 1);
		bobs.Wait(3);
		// Earlier services are cleared so that Started finds the one the boot receiver starts.
		shadowOf(app).clearStartedServices();
		new BootReciever().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		Robolectric.buildService(CheckService.class, Started(CheckService.class.getName())).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
		Harness.Until(() -> shadowOf(nm).size() == 1);
		Posted(y.GetNotiMsg(1, "Bob"));
		// The DEFAULT_SOUND bit is clear, so the option read back at restart turned the sound off.
		assertEquals(0, shadowOf(nm).getAllNotifications().get(0).defaults & Notification.DEFAULT_SOUND);
	}

	@Test
	public void pushWithTheAppStoppedPostsTheNotification() throws Exception {
		// No server is started and nobody logs in here, so the push alone has to produce the
		// notice through AlarmService.
		Robolectric.buildService(GCMIntentService.class, Push("2", "7", "Bob")).create().startCommand(0, 1);
		Harness.Until(() -> shadowOf(app).peekNextStartedService() != null);
		Robolectric.buildService(AlarmService.class, Started(AlarmService.class.getName())).create().startCommand(0, 1);
		Intent open = Posted(((OurtimeApp)app).GetNotiMsg(2, "Bob"));
		assertEquals(7, open.getLongExtra("uid", 0));
		assertEquals(2, open.getIntExtra("type", 0));
		// a second push replaces the notice, and its tap carries the new ids
		Robolectric.buildService(GCMIntentService.class, Push("4", "8", "Cat")).create().startCommand(0, 1);
		Harness.Until(() -> shadowOf(app).peekNextStartedService() != null);
		Robolectric.buildService(AlarmService.class, Started(AlarmService.class.getName())).create().startCommand(0, 1);
		open = Posted(((OurtimeApp)app).GetNotiMsg(4, "Cat"));
		assertEquals(8, open.getLongExtra("uid", 0));
		assertEquals(4, open.getIntExtra("type", 0));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void partnerWhosePictureIsNoImageOpensTheChatWithoutIt() throws Exception {
		Harness.StartServer("1.0.0");
		Harness.AddUser("amy", "Amy", 1);
		OurtimeServer.User bob = Harness.AddUser("bob", "Bob", 0);
		OurtimeServer.Pic pic = new OurtimeServer.Pic();
		// Bytes that are not an image stand in for bob's picture, so the chat must open without
		// one.
		pic.small = pic.big = "no picture".getBytes();
		bob.pics.add(pic);
		MenuActivity menu = Harness.Login("amy");
		menu.mmThread.SendRequestSpcInfo(bob.uid);
		Harness.Until(() -> shadowOf(menu).peekNextStartedActivity() != null);
		Intent chat = shadowOf(menu).getNextStartedActivity();
		assertEquals(EditChat.class.getName(), chat.getComponent().getClassName());
		// The default of 1 means a 0 here was set explicitly by the screen.
		assertEquals(0, chat.getIntExtra("picflag", 1));
	}

	@Test
	public void pushWithTheAppInTheMenuShowsTheToast() throws Exception {
		// Gives every media source empty info, so sounds the app plays under ShadowMediaPlayer do
		// not fail for an unknown source.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
		Harness.StartServer("1.0.0");
		Harness.AddUser("amy", "Amy", 1);
		ActivityController<MenuActivity> menu = Robolectric.buildActivity(MenuActivity.class, Harness.Start("amy", "pw")).setup();
		Robolectric.buildService(GCMIntentService.class, Push("1", "7", "Bob")).create().startCommand(0, 1);
		Harness.Until(() -> shadowOf(app).peekNextStartedActivity() != null);
		// With the menu running, the push restarts MenuActivity, and handing it that intent shows
		// the toast and marks a new message.
		Intent again = shadowOf(app).getNextStartedActivity();
		assertEquals(MenuActivity.class.getName(), again.getComponent().getClassName());
		menu.newIntent(again);
		assertEquals(((OurtimeApp)app).GetNotiMsg(1, "Bob"), ShadowToast.getTextOfLatestToast());
		assertEquals(1, ((OurtimeApp)app).IsNewMsg());
	}

	@Test
	public void registrationIdIsStoredOnTheServer() throws Exception {
		Harness.StartServer("1.0.0");
		OurtimeServer.User amy = Harness.AddUser("amy", "Amy", 1);
		ActivityController<MenuActivity> menu = Robolectric.buildActivity(MenuActivity.class, Harness.Start("amy", "pw")).setup();
		// The REGISTER request is aimed at the com.google.android.gsf package.
		assertEquals("com.google.android.gsf", Started("com.google.android.c2dm.intent.REGISTER").getPackage());
		new C2DMReceiver().onReceive(app, new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "REG1"));
		Intent again = shadowOf(app).getNextStartedActivity();
		assertEquals("REG1", again.getStringExtra("regid"));
		// Handing the menu the intent that carries regid is what sends the id to the server.
		menu.newIntent(again);
		Harness.Until(() -> amy.regid.equals("REG1"));
		assertEquals(1, ((OurtimeApp)app).HaveRegId());
		// A new login as amy sees the id as already stored.
		assertEquals(1, new Harness.Client("amy").net.mbMyRegId);
	}

	@Test
	public void commentPushInFrontMarksMyPostNew() throws Exception {
		Harness.StartServer("1.0.0");
		OurtimeServer.User amy = Harness.AddUser("amy", "Amy", 1);
		OurtimeServer.Post post = new OurtimeServer.Post();
		post.uid = 5;
		post.writer = amy.uid;
		post.text = "hi";
		post.date = "202401020304";
		Harness.server.posts.add(post);
		Harness.Login("amy");
		// A type 8 push whose datauid 5 names amy's own post should mark that post as new.
		Robolectric.buildService(GCMIntentService.class, Push("8", "7", "Bob").putExtra("datauid", "5")).create().startCommand(0, 1);
		Harness.Until(() -> ((OurtimeApp)app).GetRunningNewCnt() == 1);
		// fromid 0 opens the list whose first item is amy's post; its mnewflag of 1 shows the push
		// reached it.
		MypeopleActivity mp = Robolectric.buildActivity(MypeopleActivity.class, new Intent().putExtra("fromid", 0)).setup().get();
		Harness.Until(() -> mp.mBbsListItem.size() == 1);
		assertEquals(1, mp.mBbsListItem.get(0).mnewflag);
	}
}
