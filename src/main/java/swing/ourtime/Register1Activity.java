package swing.ourtime;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Sign-up, step 1: the id and password of the new account. Step 2 (Register2Activity) asks the
 * profile's first fields and sends the sign-up; this screen closes when it has succeeded.
 */
public class Register1Activity extends Activity {

	private static final String TAG = "register1";
	OurtimeApp mYapp;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			mYapp = (OurtimeApp)getApplication();
			// A push registration result now reopens this screen, not the menu.
			mYapp.setCallActivity((char)1);
			setContentView(R.layout.register1);
		} catch (Exception e) {
			Log.v(TAG, "error message "+e.getMessage());
		}
	}

	public void mOnClick_Next(View v) {
		String id = ((EditText)findViewById(R.id.reguserid)).getText().toString().trim();
		String pass = ((EditText)findViewById(R.id.regpass)).getText().toString().trim();
		if (id.length() == 0 || pass.length() == 0 || id.contains("|") || pass.contains("|")) {
			Toast.makeText(this, getResources().getString(R.string.regempty), Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(this, Register2Activity.class);
		intent.putExtra("id", id);
		intent.putExtra("pass", pass);
		startActivityForResult(intent, 1);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		mYapp.setCallActivity((char)1);
		// Step 2 has signed up and started the login.
		if (resultCode == RESULT_OK)
			finish();
	}
}
