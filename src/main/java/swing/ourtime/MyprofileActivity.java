/*
 * Shows and edits a profile across three tab pages and manages up to five profile pictures. On a
 * fresh start it asks the shared network thread mmThread for profile data. Replies reach
 * mfHandler, which calls SetData to copy mmThread.mdtmyinfo into the mNew* working fields and the
 * views. Editor dialogs change only those fields and labels until a Revise confirmation sends them
 * back. A camera or gallery picture is rotated by its EXIF tag, shrunk to a thumbnail and placed
 * in the first empty slot. UploadPicTask then uploads the thumbnail first and the full size once
 * the handler gets message 9.
 */
package swing.ourtime;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

public class MyprofileActivity extends Activity {
	
	private final static String TAG = "profileview";
	
	MyView vw;

	/**
	 * Application object. It supplies the network thread, the new-message flag and receive
	 * details, the sound and unit settings, and the run state.
	 */
	OurtimeApp mYapp;
	/**
	 * Network thread shared through the application. Every request sent from this screen is
	 * preceded by SetHandle(mfHandler). Its mdtmyinfo, mbytepic, mMypicuid, mCurSelPicUid and
	 * mMyBmp fields are read and written here directly.
	 */
	NetThread mmThread;
	/**
	 * Notification sound. It is created in onCreate, played by onNewIntent when the sound flag is
	 * 1, and released in onDestroy.
	 */
	MediaPlayer mPlayer;
	
	/**
	 * Picture slots 0 to 4 in order. Several methods map a slot index to one of these through an
	 * if-chain, so the order must match mdtmyinfo.upicuid and mpicbmp.
	 */
	ImageView mImage1;
	ImageView mImage2;
	ImageView mImage3;
	ImageView mImage4;
	ImageView mImage5;
	
	private Timer timer;
	private TimerTask MyTimerCallBack;
	
	/**
	 * Edit fields of the age, height and weight dialogs. Each is looked up after its dialog is
	 * shown and read by that dialog's Done handler, so it always refers to the most recently
	 * opened dialog of its kind.
	 */
	EditText mageed1;
	EditText mageed2;
	EditText mhed1;
	EditText mhed2;
	EditText mwed;
	
	/**
	 * Working copy of the profile: filled by SetData, changed by the editor dialogs, and sent by
	 * mClick1 and mClick2. Height is held in centimetres and weight in kilograms whatever the
	 * display unit. mNewbirthday is an eight-digit year-month-day string such as 19910105, and
	 * mNewhobby is a list of hobby indexes with a comma after each.
	 */
	int mNewgender;
	int mNewethnic;
	String mNewbirthday;
	int mNewheight;
	int mNewweight;
	int mNewpreferage1;
	int mNewpreferage2;
	int mNewpreferbody;
	String mNewname;
	String mNewlocation;
	String mNewmessage;
	String mNewprofile;
	String mNewhobby;
	int mNewseeking;
	int mNewintrest;

	
	/**
	 * Request codes for startActivityForResult. onActivityResult switches on these three; the
	 * other codes used by this screen only reach its common RESULT_OK part.
	 */
	static final int ACT_CAMERA = 1;
	static final int ACT_GALLERY = 2;
	static final int ACT_PICTURE = 3;
	
	ProgressBar mProgCircle1;
	AlertDialog mAddpicDialog;
	AlertDialog mUploadDialog;
	
	/**
	 * JPEG bytes of the full-size and thumbnail versions of the picture being added. UploadPicTask
	 * reads the thumbnail for parameter 1 and the full size for any other value.
	 */
	byte mByteBigPic[];
	byte mByteSmallPic[];
	
	ImageButton mNotiBtn;
	
	int mThisYear;
	/**
	 * Tab pages; mClickListener hides all three and then shows the one chosen.
	 */
	View mPage1;
	View mPage2;
	View mPage3;
	
	/**
	 * Slot index of the picture being added. It is set in onActivityResult and read when message 9
	 * arrives, to store the new uid and show the thumbnail in the right view.
	 */
	int mEmptyId;
	/**
	 * Thumbnail of the picture being added, 100 px on its shorter side. Message 9 crops its centre
	 * square into the slot view.
	 */
	Bitmap mSmallphoto;
	
	/**
	 * Becomes 1 on the first picture reply, message 49 or 56. While it is 0, opening page 3
	 * requests the pictures. onDestroy passes a bitmap back to mmThread only once it is 1.
	 */
	int mbrecivepic = 0;
	int maddnum = 0;
	/**
	 * Decoded bitmap per slot, null for an empty slot. It is filled by SetPicData and the
	 * add-picture flow, cleared by the ACT_PICTURE result, and scanned in onDestroy.
	 */
	Bitmap mpicbmp[] = new Bitmap[5];
	/**
	 * Date shown by the birthday picker. mMonth is 1 to 12 while DatePicker uses 0 to 11, hence
	 * the +1 and -1 around it.
	 */
	int mYear;
	int mMonth;
	int mDay;
	int mSelect = 0;	
	int addnum = 0;
	/**
	 * One checked flag per hobby index. SetData sets flags from mNewhobby, the hobby dialog
	 * toggles them, and its Done handler scans exactly 14 of them to rebuild mNewhobby.
	 */
	boolean mMultiSelect[] = {false,false,false,false,false,false,false,false,false,false,false,false,false,false};

	View.OnClickListener mClickListener = new View.OnClickListener() {
		
        public void onClick(View v) {
        	// All pages are hidden first so that only the chosen one ends up visible. The chosen
        	// page's button is disabled to mark it as current.
        	mPage1.setVisibility(View.INVISIBLE);
			mPage2.setVisibility(View.INVISIBLE);
			mPage3.setVisibility(View.INVISIBLE);
			
        	Button btn1 = (Button)findViewById(R.id.btnmypage1);
        	Button btn2 = (Button)findViewById(R.id.btnmypage2);
        	Button btn3 = (Button)findViewById(R.id.btnmypage3);
        	
			switch (v.getId())
			{
			case R.id.btnmypage1:
				btn1.setEnabled(false);
				btn2.setEnabled(true);
				btn3.setEnabled(true);
				mPage1.setVisibility(View.VISIBLE);
				break;
			case R.id.btnmypage2:
				btn1.setEnabled(true);
				btn2.setEnabled(false);
				btn3.setEnabled(true);
				mPage2.setVisibility(View.VISIBLE);
				break;
			case R.id.btnmypage3:
				btn1.setEnabled(true);
				btn2.setEnabled(true);
				btn3.setEnabled(false);
				
				// Pictures are requested only until the first picture reply sets mbrecivepic.
				// Later visits to page 3 reuse the slots already filled.
				if ( mbrecivepic == 0 )
				{
					mProgCircle1.setVisibility(View.VISIBLE);
					mmThread.SetHandle(mfHandler);
					mmThread.SendRequestMypic();
				}
				
				mPage3.setVisibility(View.VISIBLE);
				break;
			}
			
		}		
	};
	
	DatePickerDialog.OnDateSetListener mDateSetListener =
		new DatePickerDialog.OnDateSetListener() {
			
			// DatePicker months start at 0, so January arrives as 0 and becomes 1 here. Picking 5
			// January 1991 shows "1991.  1. 5." and stores "19910105", the form that SetData and
			// mOnClick_Age parse back with substring.
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				String strdate;
				try {
					mYear = year;
					mMonth = monthOfYear+1;
					mDay = dayOfMonth;
					strdate = String.format("%04d. %2d.%2d.", mYear,mMonth,mDay);
					TextView tv = (TextView)findViewById(R.id.textage);
					tv.setText(strdate);
					
					strdate = String.format("%04d%02d%02d", mYear,mMonth,mDay);
					mNewbirthday = strdate;
				}
				catch(Exception e)
				{
					Log.v(TAG, "error message"+e.getMessage());
				}
			}
		};
		
    /**
     * Bound to both buttons of the save dialog, but only the positive one sends. The location goes
     * through this class's CheckString and the message through the application's CheckString. Both
     * are then sent with mNewbirthday and the other basic working fields.
     */
    DialogInterface.OnClickListener mClick1 = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton)
		{
			if ( whichButton == AlertDialog.BUTTON_POSITIVE )
			{
				mProgCircle1.setVisibility(View.VISIBLE);

				EditText ed = (EditText)findViewById(R.id.proflocation);
				mNewlocation = ed.getText().toString();
				String strlocation = CheckString(mNewlocation);
				
				EditText ed1 = (EditText)findViewById(R.id.profmessage);
				mNewmessage = ed1.getText().toString();
				
				String strmessage = mYapp.CheckString(mNewmessage);
				mmThread.SetHandle(mfHandler);
				mmThread.SendReqReviseBasic(mNewgender, mNewbirthday, mNewheight, mNewweight,mNewintrest, mNewethnic, mNewname,strlocation, strmessage );
			}
		}
	};    
	
    /**
     * Sends the detail fields. Only the about-me text is read from its view at this point; hobby,
     * seeking, age range and body type come from the working fields that the dialogs set.
     */
    DialogInterface.OnClickListener mClick2 = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton)
		{
			if ( whichButton == AlertDialog.BUTTON_POSITIVE )
			{
				mProgCircle1.setVisibility(View.VISIBLE);
				
				EditText ed = (EditText)findViewById(R.id.profaaboutme);
				mNewprofile = ed.getText().toString();				
				String strprofile = CheckString(mNewprofile);
				mmThread.SetHandle(mfHandler);
				mmThread.SendReqReviseDetail(mNewhobby,mNewseeking,mNewpreferage1,mNewpreferage2,mNewpreferbody, strprofile);
			
			}
		}
	};

	
	/**
	 * A slot opens PictureActivity only if it holds a picture uid greater than 0. mCurSelPicUid
	 * records that uid so the ACT_PICTURE result can find which slot to clear. pinindex is the
	 * slot number from 1 to 5.
	 */
	View.OnClickListener mImgClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
		
			switch (v.getId())
			{
			case R.id.picimg1:
				if ( mmThread.mdtmyinfo.upicuid[0] > 0 )
				{
					mmThread.mCurSelPicUid = mmThread.mdtmyinfo.upicuid[0];
					
					Intent intent = new Intent(MyprofileActivity.this, PictureActivity.class);
					intent.putExtra("id", 2);   // from myprofile
					intent.putExtra("pinindex", 1);
					startActivityForResult(intent, ACT_PICTURE);
				}
				
				
				break;
			case R.id.picimg2:
				if ( mmThread.mdtmyinfo.upicuid[1] > 0 )
				{
					try {	
						mmThread.mCurSelPicUid = mmThread.mdtmyinfo.upicuid[1];
						
						Intent intent = new Intent(MyprofileActivity.this, PictureActivity.class);
						intent.putExtra("id", 2);   // from myprofile
						intent.putExtra("pinindex", 2);
						startActivityForResult(intent, ACT_PICTURE);
						}
					catch (Exception e)
					{
						Log.v(TAG, "error message 3"+e.getMessage());
					}
				}
				break;
			case R.id.picimg3:
				if ( mmThread.mdtmyinfo.upicuid[2] > 0 )
				{
					mmThread.mCurSelPicUid = mmThread.mdtmyinfo.upicuid[2];
					
					Intent intent = new Intent(MyprofileActivity.this, PictureActivity.class);
					intent.putExtra("id", 2);   // from myprofile
					intent.putExtra("pinindex", 3);
					startActivityForResult(intent, ACT_PICTURE);
				}
								
				break;
			case R.id.picimg4:
				if ( mmThread.mdtmyinfo.upicuid[3] > 0 )
				{
					mmThread.mCurSelPicUid = mmThread.mdtmyinfo.upicuid[3];
					
					Intent intent = new Intent(MyprofileActivity.this, PictureActivity.class);
					intent.putExtra("id", 2);   // from myprofile
					intent.putExtra("pinindex", 4);
					startActivityForResult(intent, ACT_PICTURE);
				}
				
				break;
			case R.id.picimg5:
				if ( mmThread.mdtmyinfo.upicuid[4] > 0 )
				{
					mmThread.mCurSelPicUid = mmThread.mdtmyinfo.upicuid[4];
					
					Intent intent = new Intent(MyprofileActivity.this, PictureActivity.class);
					intent.putExtra("id", 2);   // from myprofile
					intent.putExtra("pinindex", 5);
					startActivityForResult(intent, ACT_PICTURE);
				}
				
				
				break;
			}
			
		}		
		
	};
	
	/**
	 * Sends one picture to mmThread in chunks on a worker thread. Parameter 1 selects the
	 * thumbnail bytes; any other value selects the full-size bytes.
	 */
	private class UploadPicTask extends AsyncTask<Integer, Integer, Long> {
		
		@Override
		protected void onPreExecute() {
		
			super.onPreExecute();
		}

		@Override
		protected Long doInBackground(Integer... params) {

			
			long totalTimeSpent = 0;
			
			int length = params.length;
			
			int avabyte;

			if ( params[0] == 1 )
			{
				avabyte = mByteSmallPic.length;
			}
			else
			{
				avabyte = mByteBigPic.length;
			}

			// Chunk size. The buffer is sized to the first chunk, and later chunks are never
			// larger because each is min(remaining, 40000).
			int maxbuffersize = 40000;    
			
			int totallength=avabyte;
			int buffersize = Math.min(avabyte, maxbuffersize); 
			byte[] data = new byte[buffersize];	
					
			
			if ( params[0] == 1 )
			{
				System.arraycopy(mByteSmallPic, 0, data, 0, buffersize);
			}
			else
			{
				System.arraycopy(mByteBigPic, 0, data, 0, buffersize);
			}
			
			
			// Worked example for 95000 bytes: calls go out with index 0 and 40000 bytes, then
			// index 1 and 40000, then index 2 and 15000. The remaining count then reaches 0, the
			// zero-length copy at offset 95000 is allowed, and the loop stops.
			int curindex = 0;
			int bytesRead =buffersize;

			int srcposition = 0;
			
			int max1 = totallength/maxbuffersize;

			// send the picture in chunks of at most maxbuffersize bytes
			while (bytesRead > 0) {
				
				mmThread.SendPicData2(data, curindex, totallength, bytesRead, 0,49);
				
				// The next chunk starts where this one ended. With nothing left, the copy length
				// is 0 and bytesRead becomes 0, which ends the loop.
				avabyte = avabyte - bytesRead;
				buffersize = Math.min(avabyte, maxbuffersize);  

				srcposition+=bytesRead;
				
				if ( params[0] == 1 )
				{
					System.arraycopy(mByteSmallPic, srcposition, data, 0, buffersize);
				}
				else
				{
					System.arraycopy(mByteBigPic, srcposition, data, 0, buffersize);
				}

				bytesRead = buffersize;
				curindex++;

				try {
					// Pauses 100 ms after each chunk, so a three-chunk picture adds about 300 ms
					// to the upload.
					SystemClock.sleep(100);
				}
				catch (Exception e)
				{
					Log.v(TAG, "error message 3"+e.getMessage());
				}
				
			}

				// Closing call with index 999 and a length of 0; data still holds the last chunk's
				// bytes at this point.
				mmThread.SendPicData2(data, 999, totallength, bytesRead, 0,49);
				
				// The thumbnail run posts nothing here. The full-size upload is started from
				// mfHandler when message 9 arrives.
				if ( params[0] != 1 )
				{
					Message retmsg=new Message();
					retmsg.what = 999;
					mfHandler.sendMessage(retmsg);
				}
			
			// The result is always 0, and onPostExecute does nothing with it.
			return totalTimeSpent;
		}

		protected void onProgressUpdate(Integer... progress) {
		}

		protected void onPostExecute(Long result) {
		
			
		}

		@Override
		protected void onCancelled() {
			
			super.onCancelled();
		}
	}
		
	/**
	 * Builds the screen, wires the listeners and dialogs, and on a fresh start asks mmThread for
	 * the profile. SetData fills the views when message 20 arrives.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mYapp = (OurtimeApp)getApplication();
        mmThread = mYapp.getNetThread();
        
        // The run state set here is restored in onActivityResult after the camera and gallery
        // launches set it to 16.
        mYapp.SetRunState(7);
		
		mPlayer = MediaPlayer.create(this, R.raw.alm1);
		
		
		try {
			
			setContentView(R.layout.myprofile);
			mProgCircle1 = (ProgressBar)findViewById(R.id.progcircle3);
				
			for ( int i = 0; i < 5; i++ )
			{
				mpicbmp[i] = null;
			}
			
			mNotiBtn = ( ImageButton)findViewById(R.id.mailbtn) ;
			// The icon starts from the application's new-message flag. mOnClick_mailbox,
			// onNewIntent and onActivityResult change it later.
			if ( mNotiBtn != null )
			{
				if ( mYapp.IsNewMsg() == 1 )
				{
					mNotiBtn.setImageResource(R.drawable.newmailboxsel);
				}
				else
				{
					mNotiBtn.setImageResource(R.drawable.mailboxselector);
				}
				
			}
			
			final TextView tv2 = (TextView)findViewById(R.id.txtmsgcnt);
			
			EditText meditmsg = (EditText)findViewById(R.id.profaaboutme);
			meditmsg.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					
				}

				@Override
				public void afterTextChanged(Editable s) {

					String strcnt;
					int tt;
					// Shows how many of 82 characters are left for the about-me text: 70 typed
					// shows " 12" and 85 typed shows " -3".
					tt = 82 - s.length();
					strcnt = String.format("%3d",tt);
					tv2.setText(strcnt);				
				}
			});
			
			Time now = new Time(); 
			now.setToNow(); 
			mThisYear = now.year;
			
			mPage1 = findViewById(R.id.mypage1);
			mPage2 = findViewById(R.id.mypage2);
			mPage3 = findViewById(R.id.mypage3);
			
			findViewById(R.id.btnmypage1).setOnClickListener(mClickListener);
			findViewById(R.id.btnmypage2).setOnClickListener(mClickListener);
			findViewById(R.id.btnmypage3).setOnClickListener(mClickListener);
			
			// Page 1 starts as current, so its button starts disabled, matching what
			// mClickListener would do.
			Button btn = (Button)findViewById(R.id.btnmypage1);
			if ( btn != null )
			{
				btn.setEnabled(false);
			}
			
			mImage1 = (ImageView)this.findViewById(R.id.picimg1);
			mImage2 = (ImageView)this.findViewById(R.id.picimg2);
			mImage3 = (ImageView)this.findViewById(R.id.picimg3);
			mImage4 = (ImageView)this.findViewById(R.id.picimg4);
			mImage5 = (ImageView)this.findViewById(R.id.picimg5);
					
			mImage1.setOnClickListener(mImgClickListener);
			mImage2.setOnClickListener(mImgClickListener);
			mImage3.setOnClickListener(mImgClickListener);
			mImage4.setOnClickListener(mImgClickListener);
			mImage5.setOnClickListener(mImgClickListener);

			// The add-picture dialog is built once and reused. mOnClick_Addpic shows it, and the
			// camera, gallery and cancel handlers dismiss it.
			LinearLayout linear = (LinearLayout)View.inflate(this, R.layout.selectpic, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(linear);
			builder.setTitle("Add Picture");
			
			mAddpicDialog = builder.create();
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.copyFrom(mAddpicDialog.getWindow().getAttributes());
			mAddpicDialog.getWindow().setAttributes(lp);

			// Upload dialog with a spinner. It is shown on message 998 when a picture is queued
			// and dismissed on message 999.
			RelativeLayout uploadLayout = (RelativeLayout)View.inflate(this, R.layout.uploaddlg, null);
			AlertDialog.Builder uploadBuilder = new AlertDialog.Builder(this);
			uploadBuilder.setView(uploadLayout);
			
			mUploadDialog = uploadBuilder.create();
			
			ProgressBar ProgCircle = (ProgressBar)uploadLayout.findViewById(R.id.progcircledlg);
			if ( ProgCircle != null )
			{
				ProgCircle.setVisibility(View.VISIBLE);
			}
			
			// On recreation from saved state no request is sent, and SetData is not reached from
			// here.
			if (savedInstanceState == null) {

				if ( mProgCircle1 != null )
				{
					mProgCircle1.setVisibility(View.VISIBLE);
				}
				
				mmThread.SetHandle(mfHandler);
				mmThread.SendRequestDtMyInfo();
	        }
			
		}
		catch(Exception e)		
		{
			// Any failure in setup is only logged, so the fields assigned after the failing step
			// stay null.
			Log.v(TAG, "error message 3"+e.getMessage());
		}
		
		}
	
	/**
	 * Opens whatever the application flagged as new, choosing by receive type after clearing the
	 * flag. Type 1 opens EditChat with the sender's name and uid, 6 or 7 opens the chat room, and
	 * any other type opens the people list. With no new message it only shows a toast.
	 */
	public void mOnClick_mailbox ( View v )
	{
		mNotiBtn.setImageResource(R.drawable.mailboxselector);
		
		if ( mYapp.IsNewMsg() == 1 )
		{
			mYapp.SetNewmsgFlag((char) 0);
			
			if ( mYapp.GetRcvType() == 1 )
			{
				Intent intent = new Intent(this, EditChat.class);
				long useruid = mYapp.GetRcvUid();
				String uname = mYapp.GetRcvName();
				intent.putExtra("name", uname);
				intent.putExtra("useruid", useruid);
				intent.putExtra("fromid", 1);
				intent.putExtra("chatlistuid", 0); 
				
				startActivityForResult(intent,12);
			}
			else if ( mYapp.GetRcvType() == 6 || mYapp.GetRcvType() == 7 )
			{
				Intent intent = new Intent(this, ChatroomActivity.class);
				
				intent.putExtra("fromid", 1);
				startActivityForResult(intent, 8);
			}
			else
			{
				Intent intent = new Intent(this, MypeopleActivity.class);
				intent.putExtra("fromid", 1);
				startActivityForResult(intent, 6);
			}
		}
		else
		{
			
			String showmsg = getResources().getString(R.string.noevent);
			Toast.makeText(this, showmsg, Toast.LENGTH_SHORT).show();
			
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{		
		// Back sets RESULT_OK and finishes; the key event still goes on to the superclass.
		if ( keyCode == KeyEvent.KEYCODE_BACK )
		{
			setResult(RESULT_OK, null);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Runs when a new intent is delivered to this existing screen. It plays the sound if enabled,
	 * switches to the new-mail icon, and toasts the text built from the receive type and name.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{		
		super.onNewIntent(intent);
		
		if ( mYapp.getSoundflag() == 1 )
		{
			if ( mPlayer != null )mPlayer.start();
		}
	
		mNotiBtn.setImageResource(R.drawable.newmailboxsel);
		String showmsg = mYapp.GetNotiMsg(mYapp.GetRcvType(), mYapp.GetRcvName());
		
		Toast.makeText(this, showmsg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Converts dp to pixels and cuts off the fraction: at density 1.5, 10 dp gives 15 and 7 dp
	 * gives 10.
	 */
	public int getPixel(int dip ) {
	    Resources r = getResources();
	    float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r.getDisplayMetrics());
	    return (int) px;
	  }	
	
	/**
	 * Releases the player. Only if pictures were received, it hands the first non-null slot bitmap
	 * to mmThread.mMyBmp, or null when all five are empty. If no picture reply came, mMyBmp is
	 * left as it was.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		char bexist= 0;
		int i;
		
		if ( mPlayer != null )
		{
			mPlayer.release();
			mPlayer = null;
		}
	    
	    if ( mbrecivepic == 1 )
	    {

			for ( i = 0; i < 5; i++ )
			{
				if ( mpicbmp[i] != null )
				{
					 mmThread.mMyBmp = mpicbmp[i];
					 bexist = 1;
					 break;
				}
			}
			
			if ( bexist == 0 )
			{
				mmThread.mMyBmp = null;	 
			}
	     
	    }
			
		
	}
	
	
	
	/**
	 * Copies mmThread.mdtmyinfo into the working fields first, then fills the views. Everything
	 * sits in one try, so an exception stops the view updates at that point while the copied
	 * fields stay set. For example, a birthday shorter than eight characters leaves height, weight
	 * and everything after them unshown.
	 */
	public void SetData()  
	{
		int i;
		
		try {	
			mNewname = mmThread.mdtmyinfo.name;
			mNewmessage = mmThread.mdtmyinfo.message;
			mNewlocation = mmThread.mdtmyinfo.location;
			mNewpreferage1 = mmThread.mdtmyinfo.preferage1;
			mNewpreferage2 = mmThread.mdtmyinfo.preferage2;
			mNewgender = mmThread.mdtmyinfo.gender;
			mNewbirthday = mmThread.mdtmyinfo.birthday;
			mNewheight = mmThread.mdtmyinfo.height;
			mNewweight = mmThread.mdtmyinfo.weight;
			mNewpreferbody = mmThread.mdtmyinfo.preferbody;
			mNewintrest = mmThread.mdtmyinfo.intrest;
			mNewethnic = mmThread.mdtmyinfo.ethnic;
			mNewseeking = mmThread.mdtmyinfo.seeking;
			mNewhobby = mmThread.mdtmyinfo.hobby;
			mNewprofile = mmThread.mdtmyinfo.profile;
			
			TextView text = (TextView)findViewById(R.id.profname);
			text.setText(mmThread.mdtmyinfo.name);
			
			TextView text1 = (TextView)findViewById(R.id.profmessage);
			text1.setText(mmThread.mdtmyinfo.message);
	
			TextView text2 = (TextView)findViewById(R.id.textgender);
			// Gender 0 is shown as man; any other value is shown as woman.
			if ( mmThread.mdtmyinfo.gender == 0 )
			{
				text2.setText(getResources().getString(R.string.man));
			}
			else
			{
				text2.setText(getResources().getString(R.string.woman));
			}
								
			int year;
			int month;
			int day;
			
			String imsistr;
		
			// The birthday is parsed as yyyyMMdd: "19910105" gives 1991, 1 and 5, shown as "1991.
			// 1. 5.".
			imsistr = mmThread.mdtmyinfo.birthday.substring(0, 4);
			year = Integer.parseInt(imsistr);
	
			imsistr = mmThread.mdtmyinfo.birthday.substring(4, 6);
			month = Integer.parseInt(imsistr);
			
			imsistr = mmThread.mdtmyinfo.birthday.substring(6, 8);
			day = Integer.parseInt(imsistr);
			
			TextView text3 = (TextView)findViewById(R.id.textage);
			
			imsistr = String.format("%04d. %2d.%2d.", year, month,day);
			text3.setText(imsistr);
			
			TextView text4 = (TextView)findViewById(R.id.textheight);
			// Height and weight are shown through the converters. They read the mNewheight and
			// mNewweight just copied and apply the unit setting, with units appended.
			ConvertHeight(text4,null,1);
			
			TextView text5 = (TextView)findViewById(R.id.textweight);
			ConvertWeight(text5,1);
			
			EditText ed = (EditText)findViewById(R.id.proflocation);
			ed.setText(mmThread.mdtmyinfo.location);
			
			text2 = (TextView)findViewById(R.id.textinterest);
			
			String[] intr = getResources().getStringArray(R.array.interest);
	
			// Interest values other than 0, 1 and 2 leave the label unchanged.
			if ( mmThread.mdtmyinfo.intrest == 0 )
			{
				text2.setText(intr[0]);
			}
			else if ( mmThread.mdtmyinfo.intrest == 1 )
			{
				text2.setText(intr[1]);
			}
			else if ( mmThread.mdtmyinfo.intrest == 2 )
			{
				text2.setText(intr[2]);
			}
			
			TextView text6 = (TextView)findViewById(R.id.textethnic);
			String[] ettr = getResources().getStringArray(R.array.ethinicity);
			
			int index;
			// Ethnicity is used directly as an array index. A value outside the array throws and
			// ends SetData here.
			index = mmThread.mdtmyinfo.ethnic;
			
			text6.setText(ettr[index]);
			
			index = mmThread.mdtmyinfo.seeking;
			
			// Seeking is shown only for 0 to 4; other values leave its label unchanged.
			if ( index > -1 && index < 5 )
			{
				text6 = (TextView)findViewById(R.id.textseek);
				ettr = getResources().getStringArray(R.array.seek);
				
				text6.setText(ettr[index]);
			}
			
			TextView text7 = (TextView)findViewById(R.id.textprefage);
			String imsitxt = String.format("%d~%d", mmThread.mdtmyinfo.preferage1,mmThread.mdtmyinfo.preferage2);
			text7.setText(imsitxt);
						
			TextView text8 = (TextView)findViewById(R.id.textprefbody);
			String[] bdtr = getResources().getStringArray(R.array.bodytype);
			
			text8.setText(bdtr[mmThread.mdtmyinfo.preferbody]);
						
			EditText ed1 = (EditText)findViewById(R.id.profaaboutme);
			ed1.setText(mmThread.mdtmyinfo.profile);

			text2 = (TextView)findViewById(R.id.texthobby);
			String[] hbtr = getResources().getStringArray(R.array.hobby);
						
			String splitdata = mNewhobby;
			int hobbyindex[] = new int[hbtr.length];
			
			// mNewhobby is a comma list of indexes. "0,3,7," splits into three values because
			// split drops the trailing empty string; the names at 0, 3 and 7 are joined by commas,
			// and those three flags are set in mMultiSelect. An empty string leaves the label and
			// flags unchanged. The list may hold at most as many entries as the hobby array.
			if ( splitdata.length() > 0 )
			{
				String[] values = splitdata.split(",");
				int hobbynum = 0;
				String strhobby="";
				
				for ( int j = 0; j < values.length; j++)
				{
					hobbyindex[hobbynum] = Integer.parseInt(values[j]);
					hobbynum++;
				}
				
				for ( int j = 0; j < hobbynum; j++ )
				{
					if ( j == 0 )
					{
						strhobby = hbtr[hobbyindex[j]];
					}
					else
					{
						strhobby = strhobby.concat(",");
						strhobby = strhobby.concat(hbtr[hobbyindex[j]]);
					}
					
					mMultiSelect[hobbyindex[j]] = true;
				}
			
				text2.setText(strhobby);
			}
			
			
			ImageView img;
			
			
			
			// Slots with a uid get a loading image, which is replaced when message 49 calls
			// SetPicData for that slot. Slots with uid 0 keep their current image.
			for ( i = 0; i < 5; i++ )
			{
				
				if ( i == 0 )
				{
					img = mImage1;
				}
				else if ( i == 1 )
				{
					img = mImage2;
				}
				else if ( i == 2 )
				{
					img = mImage3;
				}
				else if ( i == 3 )
				{
					img = mImage4;
				}
				else
				{
					img = mImage5;
				}
					
				if ( mmThread.mdtmyinfo.upicuid[i] > 0 )
				{
					
					img.setImageResource(R.drawable.icon3rt_loading);
				}
				
			}
			
			
		}

		catch (Exception e)
		{
			Log.v(TAG, "error message 3"+e.getMessage());
		}
		
	}

	/**
	 * Shows slot i (0 to 4) from mmThread.mbytepic[i]; other indexes are ignored. The slot is
	 * reset to the empty image first. It is then replaced with the decoded bitmap if the slot has
	 * a uid and its bytes decode. With no bytes or a failed decode, the empty image stays and
	 * mpicbmp[i] keeps its previous value.
	 */
	public void SetPicData( int i )
	{
		byte pdata[];
		Bitmap bm=null;
		ImageView img;
		
		if ( i < 0 || i > 4 )return;
		
		try {
			
			if ( i == 0 )
			{
				img = mImage1;
			}
			else if ( i == 1 )
			{
				img = mImage2;
			}
			else if ( i == 2 )
			{
				img = mImage3;
			}
			else if ( i == 3 )
			{
				img = mImage4;
			}
			else
			{
				img = mImage5;
			}
			
			img.setImageResource(R.drawable.icon3_rect);
			
			if ( mmThread.mdtmyinfo.upicuid[i] > 0 )
			{
				if ( mmThread.mbytepic[i] != null )
				{
					pdata = mmThread.mbytepic[i];

					
					try {
					 		bm = BitmapFactory.decodeByteArray(pdata, 0, pdata.length);  
					 		if ( bm != null )
					 		{
					 			img.setImageBitmap(bm);
					 			mpicbmp[i] = bm;
					 			
					 		}
						} 
						catch (Exception e)
						{
							Log.v(TAG, "error message 3"+e.getMessage());
						}
							
					
				}
			}
			
		} 
		catch (Exception e)
		{
			Log.v(TAG, "error message 3"+e.getMessage());
		}
		
	}
	
	/**
	 * Returns a new w by h bitmap holding input clipped to a rounded rectangle with corner radius
	 * pixels. The opaque mask is drawn first, and each true square flag fills that quarter so its
	 * corner stays square. SRC_IN then keeps input only where the mask is. Input's top-left w by h
	 * region is copied unscaled; with squareBL and squareBR true, only the top two corners are
	 * rounded.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap input, int pixels,int w,int h,boolean squareTL, boolean squareTR, boolean squareBL, boolean squareBR ) {

			Bitmap output = Bitmap.createBitmap(w, h,
			Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);

			final int color =  0xff424242;
			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, w, h);
			final RectF rectF = new RectF(rect);

			final float roundPx = pixels;

			paint.setAntiAlias(true);
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(color);
			canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

			if (squareTL ){
			canvas.drawRect(0, 0, w/2    , h/2, paint);
			}
			if (squareTR ){
			canvas.drawRect(w/2, 0, w , h/2, paint);
			}
			if (squareBL ){
			canvas.drawRect(0, h/2, w/2    , h, paint);
			}
			if (squareBR ){
			canvas.drawRect(w/2, h/2, w , h, paint);
			}

			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(input, rect, rect, paint);

			return output;
	}	

	/**
	 * Opens the visitor list with id 2. Request code 14 reaches only the common part of
	 * onActivityResult.
	 */
	public void mOnClick_Visitor(View v )
	{
		
		Intent intent = new Intent(this, VisitorActivity.class);
		intent.putExtra("id",2);
		startActivityForResult(intent,14);
	}
	
	public void mOnClick_Revise1(View v )
	{
		String mMsgtxt;

		// With mMyLimitFlag 0, a confirmation is shown whose yes and no both go to mClick1, which
		// acts only on yes. Otherwise only a notice is shown and nothing is sent.
		if ( mmThread.mMyLimitFlag == 0 )
		{
			mMsgtxt = String.format(getResources().getString(R.string.saveinfo));
			
			new AlertDialog.Builder(this)
			.setMessage(mMsgtxt)
		    .setPositiveButton(getResources().getString(R.string.yes),mClick1)
		    .setNegativeButton(getResources().getString(R.string.no),mClick1)
		    .show();			
		}
		else
		{
			mMsgtxt = String.format(getResources().getString(R.string.limitinfo));
			
			new AlertDialog.Builder(this)
			.setMessage(mMsgtxt)
			.setNegativeButton(getResources().getString(R.string.cancel), null)
		    .show();			
		}
	}
	
	public void mOnClick_Revise2(View v )
	{
		String mMsgtxt;

		// Same check as mOnClick_Revise1, here with mClick2 sending the detail fields.
		if ( mmThread.mMyLimitFlag == 0 )
		{
			mMsgtxt = String.format(getResources().getString(R.string.saveinfo));
			
			new AlertDialog.Builder(this)
			.setMessage(mMsgtxt)
		    .setPositiveButton(getResources().getString(R.string.yes),mClick2)
		    .setNegativeButton(getResources().getString(R.string.no),mClick2)
		    .show();
		}
		else
		{
			mMsgtxt = String.format(getResources().getString(R.string.limitinfo));
			
			new AlertDialog.Builder(this)
			.setMessage(mMsgtxt)
			.setNegativeButton(getResources().getString(R.string.cancel), null)
		    .show();			
		}
		
	}
	
	/**
	 * Returns text with each single quote doubled, so O'Neil becomes O''Neil. An empty string
	 * gives an empty string, and an exception inside the loop gives null.
	 */
	String CheckString( String text )
	{
		
		String d;
		String rtstr = "";
		String rtnew;
		
		StringTokenizer st = new StringTokenizer(text,"'");		
		@SuppressWarnings("unused")
		ArrayList list = new ArrayList();
		
		try {

			// double every single quote
			for ( int i = 0; i < text.length(); i++ )
			{
				d = String.copyValueOf(text.toCharArray(), i, 1);					
				rtnew = d;
				if ( d.contains("'") == true )
				{
					rtnew = "''";
				}					
					if ( i == 0 )
					{
						rtstr = rtnew;
					}
					else
					{
						rtstr = rtstr.concat(rtnew);
					}
			}

		}
		catch(Exception e )
		{
			Log.v(TAG, "error message"+e.getMessage());
			rtstr = null;
		}
		
		return rtstr;
	}
		
	/**
	 * Opens the date picker at mNewbirthday. The string must hold at least eight digits, or
	 * parsing throws and only a log line results. Zero parts fall back to 1991, 1 and 1, so
	 * "00000000" opens at 1 January 1991.
	 */
	public void mOnClick_Age (	View v )
	{
		
        try {
        	
    		int year;
    		int month;
    		int day;
    		
    		String imsistr;
    	
    		imsistr = mNewbirthday.substring(0, 4);
    		year = Integer.parseInt(imsistr);

    		imsistr = mNewbirthday.substring(4, 6);
    		month = Integer.parseInt(imsistr);
    		
    		imsistr = mNewbirthday.substring(6, 8);
    		day = Integer.parseInt(imsistr);
			
			mYear = year;
			mMonth = month;
			mDay = day;
			
			if ( mYear == 0 ) mYear = 1991;
			if ( mMonth == 0 ) mMonth = 1;
			if ( mDay == 0 ) mDay = 1;
 		
        	// mMonth is 1-based while the dialog wants 0-based months, hence mMonth - 1. The pick
        	// is stored by mDateSetListener.
        	new DatePickerDialog(MyprofileActivity.this, mDateSetListener, mYear, mMonth - 1, mDay).show();
        	
		}
        catch (Exception e)
		{
			Log.v(TAG, "error message"+e.getMessage());
		}
		

	}

	/**
	 * Shows the add-picture dialog only when mMyLimitFlag is 0 and at least one slot uid is 0.
	 * With all five slots filled it shows a toast; with the limit flag set it shows a notice
	 * instead.
	 */
	public void mOnClick_Addpic ( View v )
	{
		char bexist = 0;
		String mMsgtxt;
		
		try {

			if ( mmThread.mMyLimitFlag == 0 )
			{
				for ( int i = 0; i < 5; i++ )
				{
					if ( mmThread.mdtmyinfo.upicuid[i] == 0)
					{
						bexist = 1;
						break;
					}
				}
				
				if ( bexist == 0 )
				{
					String showmsg = getResources().getString(R.string.nomorepic);
					Toast.makeText(this, showmsg, Toast.LENGTH_SHORT).show();
					return;
				}
				
				mAddpicDialog.show();
			}
			else
			{
				mMsgtxt = String.format(getResources().getString(R.string.limitinfo));
				new AlertDialog.Builder(this)
				.setMessage(mMsgtxt)
				.setNegativeButton(getResources().getString(R.string.cancel), null)
				.show();			
			}
		}
		catch(Exception e ) 
		{
			Log.v(TAG, "error message"+e.getMessage());
		}
		
	}
	
	/**
	 * The single-choice list preselects mNewgender and applies a tap at once: it updates the field
	 * and label, then closes. The change is sent only by the basic save through mClick1.
	 */
	public void mOnClick_Gender ( View v )
	{	
    	try {
    		
    		new AlertDialog.Builder(this)
    		.setSingleChoiceItems(
    			R.array.gender, mNewgender, new DialogInterface.OnClickListener() {
    			
					public void onClick(DialogInterface dialog, int which) {
						mSelect = which;
						String[] gender = getResources().getStringArray(R.array.gender);
						
						mNewgender = which;
						
						TextView tv = (TextView)findViewById(R.id.textgender);
						tv.setText(gender[mNewgender]);	
						
						dialog.dismiss();					
					}								
			})
    		
    		.show();
    	}
    	catch(Exception e) 
    	{
    		Log.v(TAG, "error message"+e.getMessage());
    	}
	}

	/**
	 * Same pattern as the gender picker, for mNewethnic and its label.
	 */
	public void mOnClick_Ethnic(View v) 
	{
	  try {
    		
    		new AlertDialog.Builder(this)
    		.setSingleChoiceItems(
    			R.array.ethinicity, mNewethnic, new DialogInterface.OnClickListener() {
    			
					public void onClick(DialogInterface dialog, int which) {
						String[] ethnic = getResources().getStringArray(R.array.ethinicity);
						
						mNewethnic = which;
						
						TextView tv = (TextView)findViewById(R.id.textethnic);
						tv.setText(ethnic[mNewethnic]);	
						
						dialog.dismiss();					
					}								
			})
    		.show();
    	}
    	catch(Exception e) 
    	{
    		Log.v(TAG, "error message"+e.getMessage());
    	}
	}

	
	/**
	 * Same pattern for mNewintrest. A successful basic save later derives mMySextype from it
	 * through GetInttype.
	 */
	public void mOnClick_Interest ( View v )
	{	
    	try {
    		
    		new AlertDialog.Builder(this)
    		.setTitle(getResources().getString(R.string.actfilter))
    		.setSingleChoiceItems(
    			R.array.interest, mNewintrest, new DialogInterface.OnClickListener() {
    			
					public void onClick(DialogInterface dialog, int which) {
						mNewintrest = which;	
				
						String[] intr = getResources().getStringArray(R.array.interest);
						
						TextView tv = (TextView)findViewById(R.id.textinterest);
						tv.setText(intr[mNewintrest]);	

						dialog.dismiss();					
					}								
			})
    		.show();
    	}
    	catch(Exception e) 
    	{
    		Log.v(TAG, "error message"+e.getMessage());
    	}
	}

	/**
	 * Same pattern for mNewseeking, which is sent with the detail fields.
	 */
	public void mOnClick_Seek ( View v )
	{	
    	try {
    		
    		new AlertDialog.Builder(this)
    		.setSingleChoiceItems(
    			R.array.seek, mNewseeking, new DialogInterface.OnClickListener() {
    			
					public void onClick(DialogInterface dialog, int which) {
						mNewseeking = which;
												
						String[] seek = getResources().getStringArray(R.array.seek);
						
						TextView tv = (TextView)findViewById(R.id.textseek);
						tv.setText(seek[mNewseeking]);	

						dialog.dismiss();					
					}								
			})
    		.show();
    	}
    	catch(Exception e) 
    	{
    		Log.v(TAG, "error message"+e.getMessage());
    	}
	}
	

	/**
	 * Checkbox taps write straight into mMultiSelect, so they stay set even when Cancel closes the
	 * dialog. Only Done rebuilds mNewhobby and the label.
	 */
	public void mOnClick_Hobby ( View v )
	{	
    	try {
    		
    		new AlertDialog.Builder(this)
    		
    		.setMultiChoiceItems(R.array.hobby, mMultiSelect, 
    				new DialogInterface.OnMultiChoiceClickListener() {
				
    				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
    					
					
    					mMultiSelect[which] = isChecked;
					
					}
			})
			
    		.setPositiveButton(getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
            
				public void onClick(DialogInterface dialog, int whichButton) {

					int i,num = 0;
					String numtext;
					String[] hbtr = getResources().getStringArray(R.array.hobby);
					String strhobby="";
					mNewhobby = "";
					
                    // Selecting hobbies 1 and 4 gives mNewhobby "1,4," with a comma after each
                    // index, and the label gets the two names joined by a comma. With none
                    // selected, both become empty.
                    for ( i = 0; i < 14; i++ )
                    {
                    	if ( mMultiSelect[i] == true )
                    	{
                    		numtext = String.format("%d,", i);
                    		if ( num == 0 )
                    		{
                    			strhobby = hbtr[i];
                    			mNewhobby = numtext;
                    		}
                    		else
                    		{
                    			strhobby = strhobby.concat(",");
                    			strhobby = strhobby.concat(hbtr[i]);
                    			mNewhobby = mNewhobby.concat(numtext);
                    		}
                             
                            num++;
                    	}
                    	
                    }
                          
                    TextView tv = (TextView)findViewById(R.id.texthobby);
					tv.setText(strhobby);    					
				}
            })
    		
    		.setNegativeButton(getResources().getString(R.string.cancel), null)		    
			.show();
			
    	}
    	catch(Exception e) 
    	{
    		Log.v(TAG, "error message"+e.getMessage());
    	}

	}

	/**
	 * Edits the preferred age range. Empty fields default to 14 and 99. Text that is not a number
	 * throws, is logged, and nothing changes. Values are stored as typed, so 30 and 25 give
	 * "30~25".
	 */
	public void mOnClick_Prefage (View v )
	{
		

		try {
			
			LinearLayout linear = (LinearLayout)View.inflate(this, R.layout.preferredage, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(linear);
			
			

			builder.setPositiveButton(getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {

					int lowage,highage;
					
					lowage = 14;
					highage = 99;
					
					try {	
						
						if ( mageed1.getText().toString().length() > 0 )
						{
							lowage =  Integer.parseInt(mageed1.getText().toString());	
						}
							
						if ( mageed2.getText().toString().length() > 0 )
						{
							highage = Integer.parseInt(mageed2.getText().toString());	
						}
							
					
						mNewpreferage1 = lowage;
						mNewpreferage2 = highage;
						
						String txt = String.format("%d~%d", lowage, highage);
						
						TextView tv = (TextView)findViewById(R.id.textprefage);
						tv.setText(txt);
					}
					catch (Exception e)
					{
						Log.v(TAG, "error message"+e.getMessage());
					}
				}
			});

			builder.setNegativeButton(getResources().getString(R.string.cancel), null);
			
			AlertDialog Dialog1 = builder.create();
			Dialog1.show();
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.copyFrom(Dialog1.getWindow().getAttributes());
			Dialog1.getWindow().setAttributes(lp);
			
	
			// The fields are found and pre-filled after show(). The Done handler reads them
			// through mageed1 and mageed2, which are replaced each time this dialog opens.
			mageed1 = (EditText)linear.findViewById(R.id.lowage);
			mageed2 = (EditText)linear.findViewById(R.id.highage);
			
			if ( mageed1 == null )
			{
				Log.v(TAG, "ed1 == null");
			}
			if ( mageed2 == null )
			{
				Log.v(TAG, "ed2 == null");
			}
				
			String imsistr;
			imsistr = String.format("%d",mNewpreferage1);
			mageed1.setText(imsistr);
			
			imsistr = String.format("%d",mNewpreferage2);
			mageed2.setText(imsistr);

		}
		catch(Exception e)
		{
			Log.v(TAG, "error message"+e.getMessage());
		}
	}	
	
	/**
	 * mNewheight is in cm. Unit flag 1 writes centimetres; otherwise it writes feet and inches,
	 * the inches rounded. Example: 175 cm is 5.741 ft, giving 5 ft, and 0.741*12 = 8.9 in gives 9, so
	 * the text is 5'9". With tailflag 1 only tv1 is used and it gets the unit. With 0 the two
	 * numbers go to tv1 and tv2 without units (175 gives "1" and "75"), and tv2 must not be null.
	 */
	public void ConvertHeight(TextView tv1, TextView tv2, int tailflag )
	{
		String imsistr;
		
		if ( mYapp.getUnitflag() == 1 )
		{
			int convertHeight=mNewheight;
			
			if ( tailflag == 1 )
			{
				imsistr = String.format("%d cm",convertHeight);
				tv1.setText(imsistr);
			}
			else
			{
				imsistr = String.format("%d",convertHeight/100);
				tv1.setText(imsistr);
				imsistr = String.format("%d",convertHeight%100);
				tv2.setText(imsistr);				
			}
		}
		else
		{
			float fheight = mNewheight;
			
	        // 0.032808 is the number of feet per centimetre.
	        float fconvertHeight = (float) (fheight * 0.032808);
	        int feet = (int)fconvertHeight;
	        
	        float ffeet = feet;
	        
	        float finch = (float) ((fconvertHeight - ffeet) * 12.0);

	        // Rounded, so the feet and inches entered come back: 5'11" is stored as 180 cm, which is
	        // 5 ft 10.86 in and shows as 5'11".
	        int inch = Math.round(finch);
	        // A rounded 12 carries into feet. 182 cm is 5.971 ft, and the remaining 11.65 in
	        // rounds to 12, so it shows 6'0".
	        if ( inch == 12 ) { feet++; inch = 0; }
	        
	        if ( tailflag == 1 )
			{
				imsistr = String.format("%d'%d\"",feet,inch);
				tv1.setText(imsistr);
			}
	        else
	        {
	        	imsistr = String.format("%d",feet);
				tv1.setText(imsistr);
				imsistr = String.format("%d",inch);
				tv2.setText(imsistr);
	        	
	        }
		}
		
		
	}
	
	/**
	 * Edits height in the current unit. With unit flag 1 the fields are metres and centimetres, so
	 * 1 and 75 give 175 cm. Otherwise they are feet and inches, so 6 and 0 give 182.88, rounded to
	 * 183 cm. Empty fields default to 1 and 0, which is 100 cm or 30 cm.
	 */
	public void mOnClick_Height (View v )
	{
		
		try {
			
			LinearLayout linear = (LinearLayout)View.inflate(this, R.layout.height, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(linear);
			
			builder.setPositiveButton(getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					  
					try {
						int h1,h2;
						
						h1 = 1;
						h2 = 0;
						
						if ( mhed1.getText().toString().length() > 0 )
						{
							h1 =  Integer.parseInt(mhed1.getText().toString());	
						}
							
						if ( mhed2.getText().toString().length() > 0 )
						{
							h2 =  Integer.parseInt(mhed2.getText().toString());	
						}
							
						if ( mYapp.getUnitflag() == 1 )
						{
							mNewheight = h1 * 100 + h2;
						}
						else
						{
						
					        float fheight = (float) ((float)h1 * 30.48 + (float)h2 * 2.54);
					        
					        mNewheight = Math.round(fheight);	        
						}
						TextView tv = (TextView)findViewById(R.id.textheight);
						ConvertHeight(tv,null,1);	
					}
					catch (Exception e)
					{
						Log.v(TAG, "error message"+e.getMessage());
					}
				}
			});

			builder.setNegativeButton(getResources().getString(R.string.cancel), null);
			
			AlertDialog Dialog1 = builder.create();
			Dialog1.show();
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.copyFrom(Dialog1.getWindow().getAttributes());
			Dialog1.getWindow().setAttributes(lp);
			
	
			mhed1 = (EditText)linear.findViewById(R.id.h1);
			mhed2 = (EditText)linear.findViewById(R.id.h2);
			
			// These are the same views as mhed1 and mhed2, pre-filled with the current height
			// split into two bare numbers.
			TextView tv1 = (TextView)linear.findViewById(R.id.h1);
			TextView tv2 = (TextView)linear.findViewById(R.id.h2);
			
			ConvertHeight(tv1,tv2,0);
			
			TextView t1 = (TextView)linear.findViewById(R.id.h1text);
			TextView t2 = (TextView)linear.findViewById(R.id.h2text);
			
			if ( mYapp.getUnitflag() == 1 )
			{
				t1.setText("m");
				t2.setText("cm");
			}
			else
			{
				t1.setText("feet");
				t2.setText("inch");
			}
		}
		catch(Exception e)
		{
			Log.v(TAG, "error message"+e.getMessage());
		}
	
	}
	
	/**
	 * Writes mNewweight, held in kilograms, either as kg or as pounds at 2.2 per kg, rounded; 70
	 * kg shows 154 lbs. tailflag 1 appends the unit, and 0 writes the bare number for an edit
	 * field.
	 */
	public void ConvertWeight(TextView tv, int tailflag )
	{
		String imsistr;
		int convertweight ;
		
		if ( mYapp.getUnitflag() == 1 )
		{
			convertweight = mNewweight;
			
			if ( tailflag == 1 )
			{
				imsistr = String.format("%d kg",convertweight);
			}
			else
			{
				imsistr = String.format("%d",convertweight);
			}
		
			tv.setText(imsistr);
		}
		else
		{			
			float fweight = mNewweight;
			
	       
	        convertweight =(int) ((float)Math.round(fweight * 2.2));
	        
	        
			if ( tailflag == 1 )
			{
				imsistr = String.format("%d lbs",convertweight);
			}
			else
			{
				imsistr = String.format("%d",convertweight);
			}
		
			tv.setText(imsistr);

			
		}
		
		
	}
	
	/**
	 * Edits weight in the current unit; an empty field counts as 10. Pounds are converted at
	 * 0.4536 and rounded, so 154 lbs stores 70 kg, which ConvertWeight shows back as 154.
	 */
	public void mOnClick_Weight (View v )
	{
		
		try {
			
			RelativeLayout linear = (RelativeLayout)View.inflate(this, R.layout.weight, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(linear);
			
			builder.setPositiveButton(getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {

					try {
						int sweight;

						sweight =  10;
						
						if ( mwed.getText().toString().length() > 0 )
						{
							sweight =  Integer.parseInt(mwed.getText().toString());
						}
							
						if ( mYapp.getUnitflag() == 1 )
						{
							mNewweight = sweight;
						}
						else
						{
							float convertweight =  sweight;
							
							mNewweight = (int) Math.round(convertweight * 0.4536);
						}
						
						TextView tv = (TextView)findViewById(R.id.textweight);
						ConvertWeight(tv,1);	
						
					}
					catch (Exception e)
					{
						Log.v(TAG, "error message"+e.getMessage());
					}
											
				}
			});

			builder.setNegativeButton(getResources().getString(R.string.cancel), null);
			
			AlertDialog Dialog1 = builder.create();
			Dialog1.show();
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.copyFrom(Dialog1.getWindow().getAttributes());
			Dialog1.getWindow().setAttributes(lp);
			
	
			mwed = (EditText)linear.findViewById(R.id.weighted);
			
			TextView t1 = (TextView)linear.findViewById(R.id.weighttext);
			
			if ( mYapp.getUnitflag() == 1 )
			{
				t1.setText("kg");
			}
			else
			{
				t1.setText("lbs");
				
			}
			
			// Pre-fills the edit field with the current weight as a number only.
			TextView tv = (TextView)linear.findViewById(R.id.weighted);
			ConvertWeight(tv,0);
			
			
		}
		catch(Exception e)
		{
			Log.v(TAG, "error message"+e.getMessage());
		}
	
	}

	/**
	 * Same single-choice pattern for mNewpreferbody, which is sent with the detail fields.
	 */
	public void mOnClick_Prefbody ( View v )
	{	
    	try {
    		
    		new AlertDialog.Builder(this)
    		.setSingleChoiceItems(
    			R.array.bodytype, mNewpreferbody, new DialogInterface.OnClickListener() {
    			
					public void onClick(DialogInterface dialog, int which) {
						mNewpreferbody = which;	
				
						String[] bodytype = getResources().getStringArray(R.array.bodytype);
						
						TextView tv = (TextView)findViewById(R.id.textprefbody);
						tv.setText(bodytype[mNewpreferbody]);	

						dialog.dismiss();					
					}								
			})
    		.show();
    	}
    	catch(Exception e) 
    	{
    		Log.v(TAG, "error message"+e.getMessage());
    	}
	}

	/**
	 * Returns true when the device's brand, product and device names, joined with slashes, exactly
	 * match one of the listed triples.
	 */
	public boolean hasImageCaptureBug() {
		// list of known devices that have the bug
		ArrayList<String> devices = new ArrayList<String>();
		devices.add("android-devphone1/dream_devphone/dream");
		devices.add("generic/sdk/generic");
		devices.add("vodafone/vfpioneer/sapphire");
		devices.add("tmobile/kila/dream");
		devices.add("verizon/voles/sholes");
		devices.add("google_ion/google_ion/sapphire");

		return devices.contains(Build.BRAND + "/" + Build.PRODUCT + "/"+ Build.DEVICE);
		}
		
	/**
	 * Asks a camera app to write a full-size picture to a fixed file on external storage. The
	 * ACT_CAMERA branch of onActivityResult decodes the same path, so the two file names must stay
	 * identical.
	 */
	public void mOnClick_SnapPic( View v )
	{
		
		mYapp.SetRunState(16);
		
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		String path = Environment.getExternalStorageDirectory().getAbsolutePath();

		path += "/ourstorytemp.jpg";

		File file = new File(path);

		Uri outputFileUri = Uri.fromFile(file);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
		startActivityForResult(intent, ACT_CAMERA);
		mAddpicDialog.dismiss();
	}
	
	/**
	 * Re-checks for an empty slot, then opens any app offering image content. The chosen image
	 * returns under ACT_GALLERY.
	 */
	public void mOnClick_ChoosePic ( View v )
	{
		int i;
		char bexist = 0;
		
		for ( i = 0; i < 5; i++ )
		{
			if ( mmThread.mdtmyinfo.upicuid[i] == 0)
			{
				bexist = 1;
				break;
			}
		}
		
		if ( bexist == 1 )
		{
			mYapp.SetRunState(16);
			try {
						
				Intent intent = new Intent();
				
		    	intent.setType("image/*");
		    	intent.setAction(Intent.ACTION_GET_CONTENT);
		    	
		    	startActivityForResult(intent, ACT_GALLERY);
		    	mAddpicDialog.dismiss();
			}
			catch (Exception e)
			{
				Log.v(TAG, "error message"+e.getMessage());
			}
		}
		else
		{
			String showmsg = getResources().getString(R.string.nomorepic);
			Toast.makeText(this, showmsg, Toast.LENGTH_SHORT).show();
		}
		
	}
	
	public void ShowDialog ()
	{
	
		mUploadDialog.show();
	
	}
	
	public void mOnClick_CancelPic( View v )
	{
		mAddpicDialog.dismiss();
	}
	
	/**
	 * Derives the value stored in mMySextype after a successful basic save. Gender 0 with interest
	 * 1 gives 1, a non-zero gender with interest 2 gives 2, and every other combination gives 0.
	 */
	public int GetInttype( int gender, int interest )
	{
		int inttype = 0;
		
		if ( gender == 0 )
		{
			if ( interest == 1 )
			{
				inttype = 1;
			}
			else 
			{
				inttype = 0;
			}
		}
		else
		{
			if ( interest == 2 )
			{
				inttype = 2;
			}
			else 
			{
				inttype = 0;
			}			
		}
		
		return inttype;
	}

	
	
	/**
	 * Reads the file path in the DATA column of the first row for a content Uri, using an
	 * activity-managed cursor. An empty result makes getString throw, which the gallery branch
	 * catches.
	 */
	public String getRealPathFromURI(Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		
		// For any request code, a RESULT_OK return restores the run state and refreshes the
		// mailbox icon before the per-request handling.
		if ( resultCode == RESULT_OK)
		{
			if ( mYapp != null )
			{
				mYapp.SetRunState(7);

				if ( mNotiBtn != null )
				{
					if ( mYapp.IsNewMsg() == 1 )
					{
						mNotiBtn.setImageResource(R.drawable.newmailboxsel);
					}
					else
					{
						mNotiBtn.setImageResource(R.drawable.mailboxselector);
					}
					
				}
			}
		}
		
		switch (requestCode)
		{

		case ACT_CAMERA: {
			
				if (resultCode == RESULT_OK) {
					
					// mMypicuid is zeroed before the upload; message 9 later copies it into the
					// slot's uid.
					mmThread.mMypicuid = 0;
					
					int i;
					int emptyindex;
					
					emptyindex = -1;
					
					// The first slot with uid 0 receives the picture. With no empty slot, the
					// result is ignored.
					for ( i  = 0; i < 5; i++ )
					{
						if ( mmThread.mdtmyinfo.upicuid[i] == 0 )
						{
							emptyindex = i;
							break;
						}
					}
					
					if ( emptyindex > -1 )
					{
					
					try {	
						
					String path = Environment.getExternalStorageDirectory().getAbsolutePath();
	
					if ( path != null )
			        {
							
						path += "/ourstorytemp.jpg";
								           
						Bitmap photo = null;
					    Bitmap rotatedPhoto = null;
					
					    // The picture is first decoded at half size, then decoded again depending
					    // on its width. A 3000 px wide photo decodes to 1500, which is over 1000,
					    // so it is read again at a quarter, 750 px. A 300 px one decodes to 150,
					    // which is under 200, so it is read again at full size.
					    BitmapFactory.Options options=new BitmapFactory.Options();
					    options.inSampleSize = 2;
					    
					    photo = BitmapFactory.decodeFile(path, options);
					         	
			            if ( photo != null )
				           	{
			            	
					       		if ( photo.getWidth() < 200 )
								{
									options.inSampleSize = 1;
									photo = BitmapFactory.decodeFile(path, options);  
								}
								else if ( photo.getWidth() > 1000 )
								{
									options.inSampleSize = 4;
									photo = BitmapFactory.decodeFile(path, options);
								}
					       		
					            ExifInterface exif = new ExifInterface(path);
					                
					            if ( exif != null )
					            {
					            	// The stored orientation tag rotates the bitmap by 90, 180 or
					            	// 270 degrees; any other value keeps the decoded bitmap as it
					            	// is.
					            	int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
						            if ( orientation == ExifInterface.ORIENTATION_ROTATE_90 )
						            {
						            	 
						            	 Matrix matrix = new Matrix();
						            	 matrix.postRotate(90); 

						            	 rotatedPhoto = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);
						            	 
						            }
						            else if ( orientation == ExifInterface.ORIENTATION_ROTATE_180 )
						            {
						            	 
						            	Matrix matrix = new Matrix();
						            	 matrix.postRotate(180); 

						            	rotatedPhoto = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);
						            	 
						            }
						            else if ( orientation == ExifInterface.ORIENTATION_ROTATE_270 )
						            {
						            	 
						            	Matrix matrix = new Matrix();
						            	 matrix.postRotate(270); 
						            	 rotatedPhoto = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);
						            	 
						            }
						            else
						            {
						            	rotatedPhoto = photo;
						            }

						            
						            ByteArrayOutputStream stream = new ByteArrayOutputStream();
					                
					                rotatedPhoto.compress(Bitmap.CompressFormat.JPEG, 96, stream); 
					                byte[] byteArray = stream.toByteArray();
					                
					                mByteBigPic = new byte[byteArray.length];
					                
					                if ( mByteBigPic != null )
					                {
						                System.arraycopy(byteArray, 0, mByteBigPic, 0, byteArray.length );
						                
						                // Over 700000 bytes of JPEG, a toast is shown and break
						                // leaves the switch, so nothing is queued; mByteBigPic
						                // still holds the rejected bytes.
						                if ( byteArray.length > 700000 )
						                {
											String showmsg = getResources().getString(R.string.imgsize);
											Toast.makeText(this, showmsg, Toast.LENGTH_SHORT).show();
											break;
						                }

						                
						                float width = rotatedPhoto.getWidth();
						                float height = rotatedPhoto.getHeight();
						                
						                // The thumbnail keeps the aspect ratio with 100 px on the
						                // shorter side: 750x1000 becomes 100x133, and 1000x750
						                // becomes 133x100.
						                if ( rotatedPhoto.getWidth() > rotatedPhoto.getHeight() )
						                {
							                float ratio = width / height;
							                mSmallphoto = Bitmap.createScaledBitmap(rotatedPhoto, (int)(100 * ratio), 100, false);
						                	
						                }
						                else
						                {
							                float ratio = height / width;
						                	mSmallphoto = Bitmap.createScaledBitmap(rotatedPhoto, 100 , (int)(100 * ratio), false);			                	
						                }
						                
							            mpicbmp[emptyindex] = mSmallphoto;
						                
						                ByteArrayOutputStream stream2 = new ByteArrayOutputStream();
						                mSmallphoto.compress(Bitmap.CompressFormat.JPEG, 96, stream2);
						                mByteSmallPic = stream2.toByteArray();
						                // A copy of the thumbnail JPEG goes into mmThread.mbytepic
						                // for this slot, the same buffer that SetPicData decodes.
						                mmThread.mbytepic[emptyindex] = new byte[mByteSmallPic.length];
						                System.arraycopy(mByteSmallPic, 0, mmThread.mbytepic[emptyindex], 0, mByteSmallPic.length);
					                	mEmptyId = emptyindex;

					                	// Message 998 goes through mfHandler to show the upload
					                	// dialog, and then the thumbnail upload starts. The
					                	// full-size upload follows on message 9.
					                	Message retmsg=new Message();
										retmsg.what = 998;
										mfHandler.sendMessage(retmsg);
										
					                	mmThread.mMypicuid = 0;
					                	mmThread.SetHandle(mfHandler);
										new UploadPicTask().execute(1);
					                }
					                
					            
					            }
				           	} 
										
			        	}
							
					} catch (Exception e) {
							
						Log.v(TAG, "error message 3" + e.getMessage());
						}

					
					}
				}
			
			} // end case ACT_CAMERA
			
			break;		
			
			case ACT_GALLERY:
			{   
				
				if (resultCode == RESULT_OK) {

					Uri currImageURI;
					
					mmThread.mMypicuid = 0;

					int i;
					int emptyindex;
					
					emptyindex = -1;
					
					for ( i  = 0; i < 5; i++ )
					{
						if ( mmThread.mdtmyinfo.upicuid[i] == 0 )
						{
							emptyindex = i;
							break;
						}
					}

					// A gallery result needs a data Uri and an empty slot. Its file path comes
					// from the media DATA column of the returned Uri.
					if ( intent != null )
					{
						if ( intent.getData() != null )
						{
							if ( emptyindex > -1 ) 
							{
							
								try{
		
									if (!intent.getData().equals(null)) {
								    	
										currImageURI = intent.getData();
		
										String[] filePathColumn = { MediaStore.Images.Media.DATA };
										Cursor cursor = getContentResolver().query(currImageURI, filePathColumn, null, null, null);
										String filePath;
										try {
											cursor.moveToFirst();
											int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
											filePath = cursor.getString(columnIndex);
										} finally {
											cursor.close();
										}
										
										
										Bitmap photo = null;
										Bitmap rotatedPhoto = null;
										    
									    BitmapFactory.Options options=new BitmapFactory.Options();
									    options.inSampleSize = 2;
									    
										photo = BitmapFactory.decodeFile(filePath, options);  
										   		        					        
				   		        					       		        					         
										// Same resampling rule as the camera branch. A null decode
										// throws here and is caught below, so nothing is added.
										if ( photo.getWidth() < 200 )
										{
											options.inSampleSize = 1;
											photo = BitmapFactory.decodeFile(filePath, options);
										}
										else if ( photo.getWidth() > 1000 )
										{
											options.inSampleSize = 4;
											photo = BitmapFactory.decodeFile(filePath, options);
										}
														
										
											String path;
											
											// A second lookup of the same Uri gives the path from
											// which the orientation tag is read.
											path = getRealPathFromURI(currImageURI);
											
												ExifInterface exif = new ExifInterface(path);
			  					        	
											int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
						       		        					        
											if ( orientation == ExifInterface.ORIENTATION_ROTATE_90 )
											{
			   		        					           	 
												Matrix matrix = new Matrix();
												matrix.postRotate(90); 
												rotatedPhoto = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);
			   		        					        		         	 
											}
											else if ( orientation == ExifInterface.ORIENTATION_ROTATE_180 )
											{
			   		        					           	 
			   		        					        	Matrix matrix = new Matrix();
			   		        					           	 matrix.postRotate(180); 
			   		        					        	rotatedPhoto = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);
			   		        					           	 
											}
											else if ( orientation == ExifInterface.ORIENTATION_ROTATE_270 )
											{
			   		        					           	 
			   		        					        	Matrix matrix = new Matrix();
			   		        					           	 matrix.postRotate(270); 
			   		        					        	rotatedPhoto = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);
			   		        					           	 
											}
											else
											{
			   		        					        	rotatedPhoto = photo;
			   		        					        	
			   		        					        	
											}
										
											ByteArrayOutputStream stream = new ByteArrayOutputStream();
										
											rotatedPhoto.compress(Bitmap.CompressFormat.JPEG, 96, stream); 
											mByteBigPic = stream.toByteArray();
										
											// The gallery limit is 600000 bytes, lower than the
											// camera's 700000. Over it, a toast is shown and break
											// leaves the switch.
											if ( mByteBigPic.length > 600000 )
											{
												String showmsg = getResources().getString(R.string.imgsize);
												Toast.makeText(this, showmsg, Toast.LENGTH_SHORT).show();
												break;
											}
											
											float width = rotatedPhoto.getWidth();
											float height = rotatedPhoto.getHeight();
											
											if ( rotatedPhoto.getWidth() > rotatedPhoto.getHeight() )
											{
												float ratio = width / height;
												mSmallphoto = Bitmap.createScaledBitmap(rotatedPhoto, (int)(100 * ratio), 100, false);
											}
											else
											{
												float ratio = height / width;
												mSmallphoto = Bitmap.createScaledBitmap(rotatedPhoto, 100 , (int)(100 * ratio), false);
											}
														
											mpicbmp[emptyindex] = mSmallphoto;
					
						                ByteArrayOutputStream stream2 = new ByteArrayOutputStream();
						                mSmallphoto.compress(Bitmap.CompressFormat.JPEG, 96, stream2);
						                mByteSmallPic = stream2.toByteArray();
						                mmThread.mbytepic[emptyindex] = new byte[mByteSmallPic.length];
						                System.arraycopy(mByteSmallPic, 0, mmThread.mbytepic[emptyindex], 0, mByteSmallPic.length);
					                	mEmptyId = emptyindex;
					                	
					                	Message retmsg=new Message();
										retmsg.what = 998;
										mfHandler.sendMessage(retmsg);
										
										mmThread.mMypicuid = 0;
		 				                	mmThread.SetHandle(mfHandler);
										new UploadPicTask().execute(1);
									}
								} catch (FileNotFoundException e) {
										
									e.printStackTrace();
								} catch (IOException e) {
										
									e.printStackTrace();
								} catch (Exception e) {
									// No path or no decodable picture (e.g. a cloud document): nothing is added.
									Log.v(TAG, "error message 3" + e.getMessage());
								}
									
							}
						}
					}
				}
			}
			
			break;	
			
			case ACT_PICTURE:
			{
				// PictureActivity returning RESULT_OK clears the slot whose uid equals
				// mCurSelPicUid: it gets the empty image, uid 0 and no bitmap. mmThread.mbytepic
				// for that slot is left as it is.
				if (resultCode == RESULT_OK) 
				{

					int i;
					try {
										
					for ( i  = 0; i < 5; i++ )
					{
						if (mmThread.mCurSelPicUid == mmThread.mdtmyinfo.upicuid[i] )
						{
							if ( i == 0 )
							{
								mImage1.setImageResource(R.drawable.icon3_rect);
							}
							else if ( i == 1 )
							{
								mImage2.setImageResource(R.drawable.icon3_rect);
							}
							else if ( i == 2 )
							{
								mImage3.setImageResource(R.drawable.icon3_rect);
							}
							else if ( i == 3 )
							{
								mImage4.setImageResource(R.drawable.icon3_rect);
							}
							else if ( i == 4 )
							{
								mImage5.setImageResource(R.drawable.icon3_rect);
							}
							
							mmThread.mdtmyinfo.upicuid[i] = 0;
							mpicbmp[i] = null;
							break;
						}
					}
								
										
					} 
					catch (Exception e) {
								
						Log.v(TAG, "error message 3" + e.getMessage());
					}				
				}
			}
			break;
		}				
	}
	
	
protected class MyView extends View
{
	public MyView( Context context )
	{
		super(context);
	}

	@Override
	public void onDraw( Canvas canvas )
	{	
		setContentView(R.layout.myprofile);
		mProgCircle1 = ( ProgressBar)findViewById(R.id.progcircle3);
	}
}

	/**
	 * Created as an Activity field, so it is bound to the main thread's looper. handleMessage
	 * therefore runs on the UI thread even when UploadPicTask posts from its worker thread.
	 */
	Handler mfHandler = new Handler()
    {
		// Dispatches on msg.what. 20 fills the profile, 49 shows the picture for slot arg2, 56
		// only marks pictures as received, and 21 and 22 report a save. 9 starts the full-size
		// upload and shows the new slot, 61 toasts a checked name, and 998 and 999 show and close
		// the upload dialog. Other values are ignored.
		public void handleMessage(Message msg)
		{
			int i;
			String  toastmsg;

			
			int realtype;
			int arg1;
			
			realtype = msg.what;
			
			arg1 = 0;
			
			if ( realtype == 20 )
			{
				SetData();
				mProgCircle1.setVisibility(View.INVISIBLE);
				return;
			}
			else if ( realtype == 49 )
			{

				// Any picture reply marks pictures as received, so page 3 will not request them
				// again.
				mbrecivepic = 1;
				i = msg.arg2;
				
				SetPicData(i);

				mProgCircle1.setVisibility(View.INVISIBLE);
				return;
			}
			else if (realtype == 56 )
			{
				mbrecivepic = 1;
				mProgCircle1.setVisibility(View.INVISIBLE);
				
				return;
			}
			else if (realtype == 21 || realtype == 22 )
			{
				
				mProgCircle1.setVisibility(View.INVISIBLE);
				
				// mEditFeedback 1 means the save succeeded. Only on message 21 is mMySextype
				// recomputed from the working gender and interest.
				if ( mmThread.mEditFeedback == 1 )
		    	{
		    		String ms = getResources().getString(R.string.sucsave);
		    		Toast.makeText(MyprofileActivity.this, ms, Toast.LENGTH_LONG).show();
		    		
		    		if ( realtype == 21 )
					{
		    			mmThread.mMySextype = GetInttype(mNewgender, mNewintrest);
					}
		    	}
				else
				{
					String ms = getResources().getString(R.string.failsave);
		    		Toast.makeText(MyprofileActivity.this, ms, Toast.LENGTH_LONG).show();						
					
				}

			}
			else if ( realtype == 9 )
			{

				// Starts the full-size upload, then gives the slot chosen in onActivityResult the
				// uid held in mMypicuid.
				new UploadPicTask().execute(2);
				mmThread.mdtmyinfo.upicuid[mEmptyId] = mmThread.mMypicuid;
	        	
	        	mProgCircle1.setVisibility(View.INVISIBLE);
	        	
	        	ImageView image;
	        	
	        	if ( mEmptyId == 0 )
	        	{
	        		image =  (ImageView)findViewById(R.id.picimg1);		
	        	}
	        	else if ( mEmptyId == 1 )
	        	{
	        		image =  (ImageView)findViewById(R.id.picimg2);		
	        	}
	        	else if ( mEmptyId == 2 )
	        	{
	        		image =  (ImageView)findViewById(R.id.picimg3);		
	        	}
	        	else if ( mEmptyId == 3 )
	        	{
	        		image =  (ImageView)findViewById(R.id.picimg4);		
	        	}
	        	else 
	        	{
	        		image =  (ImageView)findViewById(R.id.picimg5);		
	        	}
	        	
				int sourceWidth = mSmallphoto.getWidth();
				int sourceHeight = mSmallphoto.getHeight();
	
				int sourceX = 0;
				int sourceY = 0;
				int destLength = 0;
	
				// For a 100x133 thumbnail, sourceY is (133 - 100) / 2 = 16, and the result is a
				// 100x100 crop.
				if (sourceHeight > sourceWidth) {
					destLength = sourceWidth;
					sourceX = 0;
					sourceY = (sourceHeight - sourceWidth) / 2;
				// 중앙 부분으로 남기고 이미지의 위아래 부분을 자르도록 y부분을 구해낸다.
				} else if (sourceWidth > sourceHeight) {
					destLength = sourceHeight;
					sourceX = (sourceWidth - sourceHeight) / 2;
					sourceY = 0;
				// 중앙 부분으로 남기고 이미지의 양쪽 옆 부분을 자르도록 x부분을 구해낸다.
				} else {
					destLength = sourceWidth;
				// 이미지 그대로 사용하므로 0, 0으로 초기화
					sourceX = 0;
					sourceY = 0;
				}
				
				Bitmap cropbm = Bitmap.createBitmap(mSmallphoto, sourceX, sourceY, destLength, destLength);
				
				image.setImageBitmap(cropbm);
				
				
				
			}
			else if (realtype == 61 )
			{
				// Toasts mmThread.mCheckName in quotes, followed by the checked text.
				toastmsg = String.format("'%s' %s", mmThread.mCheckName,getResources().getString(R.string.checked));
				
				Toast.makeText(MyprofileActivity.this, toastmsg, Toast.LENGTH_LONG).show();
			}
			else if ( realtype == 998 )
			{
				// A picture was queued, so the upload dialog is shown until message 999 closes it.
				arg1 = msg.arg1;
				ShowDialog();
			}
			else if ( realtype == 999 )
			{
				arg1 = msg.arg1;
				
				// UploadPicTask posts 999 only after the full-size picture's last call.
				mUploadDialog.dismiss();
				
				String ms = getResources().getString(R.string.sucupload);
	    		Toast.makeText(MyprofileActivity.this, ms, Toast.LENGTH_SHORT).show();
			}

			
		}
    };
}
