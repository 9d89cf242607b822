/*
 * Tests of the people list, the filter screen and location reporting against the in-process
 * server. OpenPeople logs amy in, sets the unit flag so distances read in km, opens PeopleActivity
 * and waits for the first page. The list test checks ordering by distance, blocking in both
 * directions, paging and the online-only tab. The filter test saves a filter through dialogs
 * driven by Choose, then checks who PeopleActivity lists and that leaving it stops its timer
 * thread.
 */
package swing.ourtime;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ourtime.server.OurtimeServer;

@RunWith(RobolectricTestRunner.class)
public class PeopleTest {

	/** Opens the people screen logged in as amy, and waits for the first page. */
	static PeopleActivity OpenPeople() throws Exception {
		MenuActivity menu = Harness.Login("amy");
		((OurtimeApp)menu.getApplication()).SetUnitflag((char)1);
		PeopleActivity people = Robolectric.buildActivity(PeopleActivity.class).setup().get();
		// mbrecive turns 1 once a page of users has arrived.
		Harness.Until(() -> people.mbrecive == 1);
		return people;
	}

	static String Text(View row, int id) {
		return ((TextView)row.findViewById(id)).getText().toString();
	}

	@Test
	public void listsOtherUsersNearestFirstWithDistanceAndPages() throws Exception {
		Harness.StartServer("1.0.0");
		OurtimeServer.User amy = Harness.AddUser("amy", "Amy", 1);
		for ( int i = 22; i >= 1; i-- )
			Harness.AddUser(String.format("u%02d", i), String.format("U%02d", i), 0).lat = i * 0.01;
		OurtimeServer.User bob = Harness.AddUser("bob", "Bob", 0), cat = Harness.AddUser("cat", "Cat", 1);
		// Amy blocks bob and cat blocks amy; the listing has only the 22 u-users, so blocks in
		// either direction hide a user.
		amy.blocks.add(bob.uid);
		cat.blocks.add(amy.uid);
		PeopleActivity people = OpenPeople();

		GridView grid = (GridView)people.findViewById(R.id.grid1);
		// The first page holds 20 of the 22 users.
		assertEquals(20, grid.getAdapter().getCount());
		View row = grid.getAdapter().getView(0, null, grid);
		assertEquals("U01", Text(row, R.id.username));
		assertEquals("   1.11 km", Text(row, R.id.textdist));
		people.findViewById(R.id.galleryview).performClick();
		ListView list = (ListView)people.findViewById(R.id.list);
		// Row 1 is U02 at 0.02°, about 2.22 km. List view adds " away" to the text the grid shows.
		assertEquals("   2.22 km away", Text(list.getAdapter().getView(1, null, list), R.id.textdist));
		// Tapping a row stores that user in the net thread's mdtuserinfo and opens their profile.
		list.performItemClick(null, 1, 1);
		assertEquals(ProfileActivity.class.getName(), shadowOf(people).getNextStartedActivity().getComponent().getClassName());
		assertEquals("U02", people.mmThread.mdtuserinfo.uname);

		// the last row shown asks for the next page: the last two users, and no further pages
		list.setSelection(19);
		Harness.Until(() -> list.getAdapter().getCount() == 22);
		assertEquals("U22", Text(list.getAdapter().getView(21, null, list), R.id.textname));
		assertEquals(0, people.mmThread.mNextflag);

		// the second type lists those online only
		new Harness.Client("u05");
		people.findViewById(R.id.rbtn2).performClick();
		Harness.Until(() -> people.mbrecive == 1 && list.getAdapter().getCount() == 1);
		assertEquals("U05", Text(list.getAdapter().getView(0, null, list), R.id.textname));
	}

	/** Picks an item of the single-choice dialog that the click opened, then the button. */
	static void Choose(Runnable click, int item, int button) {
		click.run();
		AlertDialog d = (AlertDialog)ShadowAlertDialog.getLatestAlertDialog();
		d.getListView().performItemClick(null, item, item);
		d.getButton(button).performClick();
		// Runs what the dialog buttons posted to the main thread before the caller checks the
		// screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void savedFilterChangesWhoIsListed() throws Exception {
		Harness.StartServer("1.0.0");
		OurtimeServer.User amy = Harness.AddUser("amy", "Amy", 1);
		// A 1950 birthday puts this user above the age limit of 60 set below.
		Harness.AddUser("old", "Old man", 0).birthday = "19500101";
		Harness.AddUser("don", "Don", 0);
		// Eve is added with the same third argument as amy, whom MyprofileTest shows as Female, so
		// the "Men" filter drops her.
		Harness.AddUser("eve", "Eve", 1);
		Harness.Login("amy");
		FilterActivity filter = Robolectric.buildActivity(FilterActivity.class).setup().get();
		Harness.Until(() -> "14~99".equals(((TextView)filter.findViewById(R.id.textprefage)).getText().toString()));
		assertEquals("Both", ((TextView)filter.findViewById(R.id.profgender)).getText().toString());

		Choose(() -> filter.findViewById(R.id.btngender).performClick(), 1, AlertDialog.BUTTON_POSITIVE);
		// The negative button discards choice 2, so the gender stays "Men".
		Choose(() -> filter.findViewById(R.id.btngender).performClick(), 2, AlertDialog.BUTTON_NEGATIVE);
		assertEquals("Men", ((TextView)filter.findViewById(R.id.profgender)).getText().toString());
		filter.findViewById(R.id.btnprefage).performClick();
		AlertDialog age = (AlertDialog)ShadowAlertDialog.getLatestAlertDialog();
		((EditText)age.findViewById(R.id.highage)).setText("60");
		age.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("14~60", ((TextView)filter.findViewById(R.id.textprefage)).getText().toString());
		((CheckBox)filter.findViewById(R.id.filteronfilter)).setChecked(true);
		filter.findViewById(R.id.btnedit).performClick();
		Harness.Until(() -> "Saved.".equals(ShadowToast.getTextOfLatestToast()));
		// The saved filter carries the age bounds 14 and 60 set above among its values.
		assertArrayEquals(new int[] { 1, 0, 0, 14, 60, 0, 0, 1, 0 }, amy.filter);

		// Remembers the threads alive now, so the check below sees only threads the people screen
		// started.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ActivityController<PeopleActivity> pc = Robolectric.buildActivity(PeopleActivity.class).setup();
		PeopleActivity people = pc.get();
		Harness.Until(() -> people.mbrecive == 1);
		assertEquals(1, people.arItem.size());
		assertEquals("Don", people.arItem.get(0).Name);

		// leaving the screen ends its refresh timer's thread
		pc.pause().stop().destroy();
		// java.util.Timer names its threads "Timer-N". None started by the screen may remain after
		// destroy.
		Harness.Until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("Timer-") && !before.contains(t)));
	}

	@Test
	public void myLocationReportsThePositionOfTheLocationManager() throws Exception {
		Harness.StartServer("1.0.0");
		OurtimeServer.User amy = Harness.AddUser("amy", "Amy", 1);
		LocationManager lm = (LocationManager)RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(37.5);
		here.setLongitude(127.0);
		here.setTime(System.currentTimeMillis());
		// The GPS fix is set before the screen opens, so its first location read picks it up and
		// sends it to the server.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		PeopleActivity people = OpenPeople();
		Harness.Until(() -> amy.lat == 37.5 && amy.lon == 127.0);
		assertEquals(37.5, people.mmThread.mMylat, 0);

		// with no provider on, the screen opens the location settings
		shadowOf(lm).setLocationEnabled(false);
		PeopleActivity again = Robolectric.buildActivity(PeopleActivity.class).setup().get();
		Harness.Until(() -> shadowOf(again).peekNextStartedActivity() != null);
		assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(again).getNextStartedActivity().getAction());
	}
}
