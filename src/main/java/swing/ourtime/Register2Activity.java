/*
 * Collects the second sign-up page and sends it from a background thread, which opens a fresh
 * connection through the application and points its replies at this screen's handler. The handler
 * runs on the main thread: reply 1 with a success flag saves the credentials carried over from
 * step 1 and finishes with RESULT_OK, so step 1 closes too. A failure or an unreachable server
 * only shows a toast and leaves the form open for another try.
 */
package swing.ourtime;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.FileOutputStream;

/**
 * Sign-up, step 2: name, gender, birthday and country, then the sign-up request on a new
 * connection. On success account.dat "id|pass" is written and FirstviewActivity is started again,
 * which logs in with it and opens the menu.
 */
public class Register2Activity extends Activity {

	private static final String TAG = "register2";
	OurtimeApp mYapp;
	NetThread mmThread;
	/**
	 * Id and password from step 1's extras; they are written to account.dat as id|pass, which is
	 * why step 1 refuses a | in either.
	 */
	String mid, mpass;

	Handler mfHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				if (mmThread.mRegFeedback == 1) {
					try {
						FileOutputStream fos = openFileOutput("account.dat", Context.MODE_PRIVATE);
						fos.write(String.format("%s|%s", mid, mpass).getBytes());
						fos.close();
						startActivity(new Intent(Register2Activity.this, FirstviewActivity.class));
						setResult(RESULT_OK, null);
						finish();
					} catch (Exception e) {
						Log.v(TAG, "error message "+e.getMessage());
					}
				} else {
					Toast.makeText(Register2Activity.this, getResources().getString(R.string.regfail), Toast.LENGTH_SHORT).show();
				}
			} else if (msg.what == 999 || msg.what == NetThread.MSG_CONNECTFAIL) {
				Toast.makeText(Register2Activity.this, getResources().getString(R.string.ersvr), Toast.LENGTH_SHORT).show();
			}
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			mYapp = (OurtimeApp)getApplication();
			mYapp.setCallActivity((char)2);
			mid = getIntent().getStringExtra("id");
			mpass = getIntent().getStringExtra("pass");
			setContentView(R.layout.register2);
		} catch (Exception e) {
			Log.v(TAG, "error message "+e.getMessage());
		}
	}

	public void mOnClick_Register(View v) {
		final String name = ((EditText)findViewById(R.id.regname)).getText().toString().trim();
		final String birthday = ((EditText)findViewById(R.id.regbirthday)).getText().toString();
		// Gender and country are sent as the spinners' item positions, not their labels.
		final int gender = ((Spinner)findViewById(R.id.reggender)).getSelectedItemPosition();
		final int crcode = ((Spinner)findViewById(R.id.regcountry)).getSelectedItemPosition();
		// The birthday must be exactly eight characters long; nothing else about its form is
		// checked here.
		if (name.length() == 0 || birthday.length() != 8) {
			Toast.makeText(this, getResources().getString(R.string.regempty), Toast.LENGTH_SHORT).show();
			return;
		}
		// The socket may be closed (no account yet, or one just removed): sign up on a new one.
		new Thread() {
			public void run() {
				// This screen posts 999 itself when the connection fails, and the handler treats
				// it like MSG_CONNECTFAIL.
				if (mYapp.StartSocket() == 0) {
					mfHandler.sendEmptyMessage(999);
					return;
				}
				mmThread = mYapp.getNetThread();
				// The handler is set before the request goes out, so the reply to it reaches this
				// screen.
				mmThread.SetHandle(mfHandler);
				mmThread.SendRegisterData(mid, mpass, name, gender, birthday, crcode);
			}
		}.start();
	}
}
