/*
 * Tests for the ranking and visitor lists. They fill the server's records directly, log in as amy,
 * and read names and texts back from freshly built list rows. A last test checks that a profile
 * visit still shows a toast on the menu after the top 10 screen closes.
 */
package swing.ourtime;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static swing.ourtime.PeopleTest.Text;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ourtime.server.OurtimeServer;

@RunWith(RobolectricTestRunner.class)
public class Top10Test {

	/** The names the list shows, top row first. */
	static String Names(ListView list) {
		StringBuilder b = new StringBuilder();
		for ( int i = 0; i < list.getAdapter().getCount(); i++ )
			b.append(i > 0 ? "," : "").append(Text(list.getAdapter().getView(i, null, list), R.id.textname));
		return b.toString();
	}

	/**
	 * Appends a visit by from to to's list with a yyyyMMddHHmm date, as opening a profile would.
	 */
	static void Check(OurtimeServer.User to, OurtimeServer.User from, String date) {
		OurtimeServer.Check k = new OurtimeServer.Check();
		k.uid = from.uid;
		k.date = date;
		to.visitors.add(k);
	}

	@Test
	public void eachTabRanksByWhatItNames() throws Exception {
		Harness.StartServer("1.0.0");
		OurtimeServer.User amy = Harness.AddUser("amy", "Amy", 1), bob = Harness.AddUser("bob", "Bob", 0);
		OurtimeServer.User cat = Harness.AddUser("cat", "Cat", 1), dan = Harness.AddUser("dan", "Dan", 0);
		// A birthday exactly 30 years back shows as 30 years old.
		cat.birthday = java.time.LocalDate.now().minusYears(30).format(java.time.format.DateTimeFormatter.BASIC_ISO_DATE);
		amy.hots.add(cat.uid);
		bob.hots.add(cat.uid);
		dan.hots.add(cat.uid);
		amy.hots.add(dan.uid);
		bob.friends.add(dan.uid);
		dan.friends.add(bob.uid);
		bob.friends.add(amy.uid);
		amy.friends.add(bob.uid);
		Harness.Login("amy");
		Top10Activity top = Robolectric.buildActivity(Top10Activity.class).setup().get();
		ListView list = (ListView)top.findViewById(R.id.list);
		Harness.Until(() -> list.getAdapter().getCount() == 3);
		// Friend counts are Amy 1, Bob 2, Cat 0 and Dan 1. Cat is not ranked, and the stable sort
		// keeps Amy ahead of Dan in order of adding.
		assertEquals("Bob,Amy,Dan", Names(list));

		top.findViewById(R.id.btnhot).performClick();
		Harness.Until(() -> list.getAdapter().getCount() == 2);
		// Hots received are Cat 3 and Dan 1. The others have none and are left out.
		assertEquals("Cat,Dan", Names(list));
		assertEquals("Female,30 years old", Text(list.getAdapter().getView(0, null, list), R.id.textbody));

		top.findViewById(R.id.btnbb).performClick();
		Harness.Until(() -> list.getAdapter().getCount() == 4);
		// Friends plus hots: Cat 3, Bob 2, Dan 2, Amy 1. Bob and Dan tie, so they keep their order
		// of adding.
		assertEquals("Cat,Bob,Dan,Amy", Names(list));
	}

	@Test
	public void visitorsNewestFirstWithTheDateAndPaged() throws Exception {
		Harness.StartServer("1.0.0");
		OurtimeServer.User amy = Harness.AddUser("amy", "Amy", 1);
		for ( int i = 1; i <= 25; i++ )
			Check(amy, Harness.AddUser(String.format("v%02d", i), String.format("V%02d", i), 0), String.format("2024010215%02d", i));
		// V01 came again last: listed once, first
		OurtimeServer.User v01 = Harness.server.users.get(amy.visitors.get(0).uid);
		amy.lat = 10.0;
		v01.lat = 11.0;
		// This becomes the newest check, so the newest-first walk lists V01 first and skips its
		// older visit. The list then ends with V02 as row 25.
		Check(amy, v01, "202401021630");
		Harness.Login("amy");
		VisitorActivity visitor = Robolectric.buildActivity(VisitorActivity.class).setup().get();
		ListView list = (ListView)visitor.findViewById(R.id.visitorlist);
		Harness.Until(() -> list.getAdapter().getCount() == 20);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("V01", Text(row, R.id.textname));
		assertEquals("  69.17 miles away", Text(row, R.id.textdist));
		Calendar shown = new GregorianCalendar(2024, 0, 2, 16, 30);
		// The server's date is UTC. The row shifts it by the app's hour offset, so offset 0 gives
		// 1-2 16:30.
		shown.add(Calendar.HOUR_OF_DAY, ((OurtimeApp)visitor.getApplication()).getOffsetHrs());
		assertEquals(String.format("%d-%d %d:%02d", shown.get(Calendar.MONTH) + 1, shown.get(Calendar.DAY_OF_MONTH),
				shown.get(Calendar.HOUR_OF_DAY), shown.get(Calendar.MINUTE)), Text(row, R.id.textdate));
		assertEquals("V25", Text(list.getAdapter().getView(1, null, list), R.id.textname));

		// Selecting row index 19 asks for page 1, which brings the last 5 rows. Since 25 rows
		// leave no third page, the more-page flag drops to 0.
		list.setSelection(19);
		Harness.Until(() -> list.getAdapter().getCount() == 25);
		assertEquals("V02", Text(list.getAdapter().getView(24, null, list), R.id.textname));
		assertEquals(0, visitor.mmThread.mbMorePage);
	}

	@Test
	public void aCheckOfMyProfileShowsTheToastInTheMenuAlsoAfterTop10() throws Exception {
		Harness.StartServer("1.0.0");
		OurtimeServer.User amy = Harness.AddUser("amy", "Amy", 1);
		Harness.AddUser("bob", "Bob", 0);
		MenuActivity menu = Harness.Login("amy");
		menu.findViewById(R.id.btntop10).performClick();
		Intent top = shadowOf(menu).getNextStartedActivity();
		Robolectric.buildActivity(Top10Activity.class, top).setup().get().finish();
		shadowOf(menu).receiveResult(top, Activity.RESULT_OK, null);
		// A second connection as bob opens amy's profile. The server then sends amy's connection a
		// 61 reply with Bob's name.
		new Harness.Client("bob").net.SendRequestDtUserInfo(amy.uid);
		Harness.Until(() -> ("'Bob' " + menu.getString(R.string.checked)).equals(ShadowToast.getTextOfLatestToast()));
	}
}
