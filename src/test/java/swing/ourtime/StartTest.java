package swing.ourtime;

import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void savedAccountLogsStraightIntoTheMenu() throws Exception {
		Harness.StartServer("1.0.0");
		Harness.AddUser("amy", "Amy", 1);
		Intent next = Harness.Start("amy", "pw");
		assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
		MenuActivity menu = Harness.Login("amy");
		assertEquals(1, ((OurtimeApp)menu.getApplication()).GetMyUid());
	}
}
