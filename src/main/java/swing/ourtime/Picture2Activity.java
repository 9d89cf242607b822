package swing.ourtime;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * Shows a full-size picture over the whole screen. The screen that opens it decodes the picture
 * into mmThread.mBigbm first; nothing comes in the intent and nothing is returned. It does not
 * call SetHandle, so the opening screen keeps getting its messages. Back closes it.
 */
public class Picture2Activity extends Activity {
	private static final String TAG = "Picture2Activity";
	OurtimeApp mYapp;
	NetThread mmThread;
	ImageView mImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mYapp = (OurtimeApp)getApplication();
		mmThread = mYapp.getNetThread();
		try{
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			mImage = new ImageView(this);
			mImage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			mImage.setBackgroundColor(Color.BLACK);
			mImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
			if(mmThread != null && mmThread.mBigbm != null)
				mImage.setImageBitmap(mmThread.mBigbm);
			setContentView(mImage);
		}catch (Exception e) {
			Log.v(TAG, "error message" + e.getMessage());
		}
	}
}
