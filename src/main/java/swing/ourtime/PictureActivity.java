package swing.ourtime;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

/**
 * Shows one profile picture full size. Its uid comes in mmThread.mCurSelPicUid; the extra "id" is
 * 1 for another user's picture (view only) and 2 for one's own, which can be deleted. RESULT_OK is
 * set only after the server has deleted the picture. While it is in front the run state is 15,
 * which no notice opens a screen for; on close the opening screen gets its run state and handler
 * back.
 */
public class PictureActivity extends Activity {
	private static final String TAG = "PictureActivity";
	OurtimeApp mYapp;
	NetThread mmThread;
	Handler mPrevHandler;
	int mPrevRunState;
	ImageView mImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mYapp = (OurtimeApp)getApplication();
		mmThread = mYapp.getNetThread();
		mPrevRunState = mYapp.GetRunState();
		mYapp.SetRunState(15);
		setContentView(R.layout.picture);
		try{
			mImage = (ImageView)findViewById(R.id.bigpicimg);
			if(getIntent().getIntExtra("id", 1) == 2)
				findViewById(R.id.btndelpic).setVisibility(View.VISIBLE);
			mPrevHandler = mmThread.mHandler;
			mmThread.SetHandle(mHandler);
			// Replies with message 23: mbyteBigpic, decoded into mBigbm.
			mmThread.SendRequestBigpic(mmThread.mCurSelPicUid);
		}catch (Exception e) {
			Log.v(TAG, "error message" + e.getMessage());
		}
	}

	public void mOnClick_DelPic(View v)
	{
		mmThread.SetHandle(mHandler);
		mmThread.SendRequestDelPic(mmThread.mCurSelPicUid);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mYapp.SetRunState(mPrevRunState);
		if(mmThread != null && mmThread.mHandler == mHandler)
			mmThread.SetHandle(mPrevHandler);
	}

	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if(msg.what == 23){
				findViewById(R.id.progcirclepic).setVisibility(View.INVISIBLE);
				if(mmThread.mBigbm != null)
					mImage.setImageBitmap(mmThread.mBigbm);
			}else if(msg.what == 24){
				if(mmThread.mEditFeedback == 1){
					setResult(RESULT_OK);
					finish();
				}else
					Toast.makeText(PictureActivity.this, getResources().getString(R.string.failsave), Toast.LENGTH_LONG).show();
			}else if(msg.what == 61){
				String toastmsg = String.format("'%s' %s", mmThread.mCheckName, getResources().getString(R.string.checked));
				Toast.makeText(PictureActivity.this, toastmsg, Toast.LENGTH_LONG).show();
			}
		}
	};
}
