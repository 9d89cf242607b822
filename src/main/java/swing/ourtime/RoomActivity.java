/*
 * Shows a list of chat rooms fetched through the shared network thread, lets the user pick a room
 * to preview its members in a photo grid, create a room or enter one, and opens the chat, profile
 * or picture screens from the replies. Each request first points the network thread at mHandler,
 * and mHandler then reads the results from fields on that thread (mRoomCnt, mroomid, mpicuid,
 * mbytepic and others) and fills arItem or userItem before notifying the matching adapter. Two
 * char flags record pending requests: 1 means idle and 0 means waiting for a room-info or enter
 * reply. Message 99 clears whichever is pending, and new requests are refused until both flags are
 * 1 again.
 */
package swing.ourtime;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

//=======================================
public class RoomActivity extends Activity {
	private static final String TAG = "room1";

	static final int ACT_CHAT = 1;
	static final int ACT_PROFILE = 2;

	OurtimeApp mYapp;
	NetThread mmThread;
	ListView MyList;
	MyListAdapter MyAdapter; //MyListAdapter extends BaseAdapter

	EditText mhed1;
	EditText mhed2;

	/**
	 * Index into no list: the room id taken from the last clicked row, and -1 until a row is
	 * clicked, which mOnClick_EnterRoom uses to refuse entering before a choice.
	 */
	int mSelRoomId = -1;
	/**
	 * 0 while an enter-room request waits for message 93 or 99, 1 otherwise.
	 */
	char mrecieveenterfeedback = 1;
	/**
	 * 0 while a room-info request waits for message 97 or 99, 1 otherwise.
	 */
	char mrecievechroomfeedback = 1;

	int maddnum = 0;

	ArrayList<MyItem> arItem;

	GridView mGridView;
	ArrayList<UserItem> userItem;
	ImageAdapter mImageAdapter; //ImageAdapter extends BaseAdapter

	ImageButton mNotiBtn;

	MyItem mi;
	UserItem ui;

	private TimerTask MyTimerCallBack;

	private Timer timer;

	ProgressBar mProgCircle1;
	ImageButton mRefreshBtn;

	/**
	 * Rebuilt in step with arItem on each room-list reply, so it equals arItem.size() after
	 * message 91.
	 */
	int mCurListCnt;



	//---------------------------------------
	AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v,int position, long id) {
			try  {
				// Clicks are ignored while either request is pending, so a second room-info
				// request cannot overlap the first or an enter in progress.
				if(mrecieveenterfeedback == 1 && mrecievechroomfeedback == 1) {
					mSelRoomId = arItem.get(position).mroomid;

					mmThread.SetHandle(mHandler);
					mmThread.SendRequestChannelRoomInfo(mSelRoomId);
					// Marks the room-info request pending; message 97 or 99 sets it back to 1 and
					// hides the spinner.
					mrecievechroomfeedback = 0;
					mProgCircle1.setVisibility(View.VISIBLE);
				}
			}   		
			catch(Exception e) {
				Log.v(TAG, "error message" + e.getMessage());
			}
		}
	};

	//=======================================
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mYapp = (OurtimeApp)getApplication();
		mYapp.SetRunState(9);

		mmThread = mYapp.getNetThread();

		setContentView(R.layout.room1);

		Button bt;
		mPlayer = MediaPlayer.create(this, R.raw.alm1);

		mNotiBtn = (ImageButton)findViewById(R.id.mailbtn);

		bt= (Button)findViewById(R.id.chatbtn);		

		try {

			mProgCircle1 = (ProgressBar)findViewById(R.id.progcircle20);
			mRefreshBtn = (ImageButton)findViewById(R.id.rfrsbtn);

			String[] isoCodes = getResources().getStringArray(R.array.isocode);
			TextView dtxt = (TextView)findViewById(R.id.roomtitle);

			// The handler must be set before the request so the room-list reply (message 91)
			// reaches this activity; mHandler was created on the main thread, so that reply is
			// only handled after onCreate returns and arItem and MyAdapter exist.
			mmThread.SetHandle(mHandler);
			mmThread.SendRequestChannelInfo(0);

			arItem = new ArrayList<MyItem>();
			mCurListCnt = 0;

			MyAdapter = new MyListAdapter(this, R.layout.roomlist, arItem);
			MyList = (ListView) findViewById(R.id.chatlist); //adding listView
			MyList.setAdapter(MyAdapter); //set MyAdapter for update Listview data
			MyList.setOnItemClickListener(mItemClickListener);

			// ユーザー用ArrayList
			userItem = new ArrayList<UserItem>();

			if(userItem != null) {
				mGridView = (GridView)findViewById(R.id.grid1);

				if(mGridView != null) { 
					mImageAdapter = new ImageAdapter(this, R.layout.roomusergrid, userItem);
					mGridView.setAdapter(mImageAdapter);
				}
			}
		}
		catch(Exception e) {
			Log.v(TAG, "error message" + e.getMessage());
		}	
	}


	/**
	 * Crops the bitmap to a square and rounds its corners by 5 pixels. A 200x100 image gives
	 * destLength 100 and sourceX 50, a centered crop; a 100x200 image gives destLength 100 with
	 * sourceY 0, so the top square is kept rather than the middle.
	 */
	public static Bitmap ConvertRoundBitmap(Bitmap bm) {

		//Get image size
		int sourceWidth = bm.getWidth();
		int sourceHeight = bm.getHeight();;

		int sourceX = 0;
		int sourceY = 0;

		//Square crop size
		int destLength = 0;
		if(sourceHeight > sourceWidth) {
			destLength = sourceWidth;
			sourceY = 0;
		}
		else if(sourceWidth > sourceHeight) {
			destLength = sourceHeight;
			sourceX = (sourceWidth - sourceHeight) / 2; //center
		}
		else {
			destLength = sourceWidth;
		}

		//Crop image
		Bitmap cropbm;

		cropbm = Bitmap.createBitmap(bm, sourceX, sourceY, destLength, destLength);
		return getRoundedCornerBitmap(cropbm,5, cropbm.getWidth(), cropbm.getHeight(),false, false, false, false);
	}

	//round edge bitmap    
	public static Bitmap getRoundedCornerBitmap(Bitmap input, int pixels, int w, int h, boolean squareTL, boolean squareTR,
			boolean squareBL, boolean squareBR  ) {



		Bitmap output = Bitmap.createBitmap(w,h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		Paint paint = new Paint();

		Rect rect = new Rect(0, 0, w, h);
		RectF rectF = new RectF(rect);

		float roundPx = pixels;

		paint.setAntiAlias(true);
		// Clears the new bitmap to fully transparent so areas outside the mask end up with zero
		// alpha.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xFF424242);

		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		if (squareTL ){
			canvas.drawRect(0, 0, w/2, h/2, paint);
		}
		if (squareTR ){
			canvas.drawRect(w/2, 0, w, h/2, paint);
		}
		if (squareBL ){
			canvas.drawRect(0, h/2, w/2, h, paint);
		}
		if (squareBR ){
			canvas.drawRect(w/2, h/2, w, h, paint);
		}

		// SRC_IN keeps the input's colour but takes the alpha of what is already drawn, which is
		// the rounded mask.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(input, rect, rect, paint);

		return output;
	}

	//---------------------------------------
	public void mOnClick_MakeRoom(View view) {
		try {         
			LinearLayout linear = (LinearLayout) View.inflate(this, R.layout.makeroom, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(linear);

			builder.setPositiveButton(getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					try  {
						// Empty name shows makeroommsg1; empty count shows makeroommsg3; a count
						// outside 1 to 8, such as 0 or 9, shows makeroommsg2 and nothing is sent.
						if(mhed1.getText().toString().length() == 0) {
							Toast.makeText(RoomActivity.this, getResources().getString(R.string.makeroommsg1), Toast.LENGTH_SHORT).show();
							return;
						}
						else if(mhed2.getText().toString().length() > 0) {	
							// Non-numeric input throws here. The catch below tells the size rule, and
							// no request is sent.
							int h2 = Integer.parseInt(mhed2.getText().toString());

							if(h2 < 1 || h2 > 8) {
								Toast.makeText(RoomActivity.this, getResources().getString(R.string.makeroommsg2), Toast.LENGTH_SHORT).show();
								return;
							}

							mmThread.SetHandle(mHandler);
							mmThread.SendRequestMakeRoom(mhed1.getText().toString(), h2);
						}
						else {
							Toast.makeText(RoomActivity.this, getResources().getString(R.string.makeroommsg3), Toast.LENGTH_SHORT).show();
							return;
						}
					}   		
					catch(Exception e) {
						Log.v(TAG, "error message" + e.getMessage());
						Toast.makeText(RoomActivity.this, getResources().getString(R.string.makeroommsg2), Toast.LENGTH_SHORT).show();
					}
				}
			});

			builder.setNegativeButton(getResources().getString(R.string.cancel), null);
			AlertDialog Dialog1 = builder.create();
			Dialog1.show();

			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.copyFrom(Dialog1.getWindow().getAttributes());
			Dialog1.getWindow().setAttributes(lp);

			// The fields are looked up after show(), but the button listener only reads them when
			// clicked, by which point they are set.
			mhed1 = (EditText) linear.findViewById(R.id.h1);
			mhed2 = (EditText) linear.findViewById(R.id.h2);
		}   		
		catch(Exception e) {
			Log.v(TAG, "error message" + e.getMessage());
		}
	}

	//---------------------------------------
	public void mOnClick_EnterRoom(View view) {
		try  {
			mmThread.SetHandle(mHandler);

			if(mrecieveenterfeedback == 1 && mrecievechroomfeedback == 1) {
				if( mSelRoomId > -1) {
					mrecieveenterfeedback = 0;

					mmThread.SendRequestEnterChroom(mSelRoomId);
					mProgCircle1.setVisibility(View.VISIBLE);
				}
				else {
					Toast.makeText(RoomActivity.this, getResources().getString(R.string.enterroommsg2), Toast.LENGTH_SHORT).show();
				}
			}
		}   		
		catch(Exception e) {
			Log.v(TAG, "error message" + e.getMessage());
		}
	}

	//---------------------------------------
	public void mOnClick_Exit(View view) {
		try  {
			finish();
		}   		
		catch(Exception e) {
			Log.v(TAG, "error message" + e.getMessage());
		}
	}

	//---------------------------------------
	public void mOnClick_Refresh(View view) {
		try  {
			mmThread.SetHandle(mHandler);

			// A refresh is skipped while an enter or room-info request is pending.
			if(mrecieveenterfeedback == 1 && mrecievechroomfeedback == 1) {
				mmThread.SendRequestChannelInfo(0);
			}
		}   		
		catch(Exception e) {
			Log.v(TAG, "error message" + e.getMessage());
		}
	}


	//---------------------------------------
	public double GetDist(double mylon,double mylat,double otherlon,double otherlat,int flag) {

		double dist = 0;

		double myconvlon = mylon/57.2958;
		double myconvlat = mylat/57.2958;

		double otherconvlon = otherlon/57.2958;
		double otherconvlat = otherlat/57.2958;

		if(flag == 1) {
			dist = 6378.7 * Math.acos(Math.min(1.0, Math.sin(myconvlat) * Math.sin(otherconvlat)+Math.cos(myconvlat)*Math.cos(otherconvlat)*Math.cos(otherconvlon - myconvlon) ));
		}
		else {
			dist = 3963.0 * Math.acos(Math.min(1.0, Math.sin(myconvlat) * Math.sin(otherconvlat)+Math.cos(myconvlat)*Math.cos(otherconvlat)*Math.cos(otherconvlon - myconvlon) ));
		}

		//  3963 = earth radius mile

		return dist;
	}

	MediaPlayer mPlayer;

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}

	Bitmap mBigbm;

	final Handler handler = new Handler();

	//*****************************************
	protected void onActivityResult(int requestCode,int resultCode,Intent intent ) {
		mYapp.SetRunState(9);
		mmThread.SetHandle(mHandler);

		if(mYapp.IsNewMsg() == 1) {	
			mNotiBtn.setImageResource(R.drawable.newmailboxsel);
		}
		else {
			mNotiBtn.setImageResource(R.drawable.mailboxselector);
		}
	}	

	//*****************************************
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// room list received
			if(msg.what == 91) {
				try  {
					arItem.clear();
					mCurListCnt = 0;
					for(int i=0;i<mmThread.mRoomCnt;i++) {						
						String strage;
						if(mmThread.mgender[i] == 0)
							strage = String.format("%d%s %s", mmThread.mage[i],getResources().getString(R.string.yo), getResources().getString(R.string.man));
						else
							strage = String.format("%d%s %s", mmThread.mage[i],getResources().getString(R.string.yo), getResources().getString(R.string.woman));							

						// For 3 users in a room of 8 this gives "(3/8)", shown as the row's second
						// line.
						String strusercnt = String.format("(%d/%d)", mmThread.mroomusercnt[i],mmThread.mmaxroomusercnt[i]);

						mi = new MyItem(mmThread.mroomid[i],mmThread.mRoomName[i],strusercnt);
						arItem.add(mi);
						mCurListCnt++;
					}

					MyAdapter.notifyDataSetChanged();

				}   		
				catch(Exception e) {
					Log.v(TAG, "error message" + e.getMessage());
				}
			}
			// user picture received
			else if(msg.what == 53) {
				int mpicsel = msg.arg2;
				// Pictures are dropped while an enter request is pending, since the chat screen
				// opens on message 99 instead.
				if(mrecieveenterfeedback == 0)
					return;

				// Only slots 0 to 19 of the picture arrays are read; each decoded picture goes to
				// every user whose mpicuid matches, and the grid is only redrawn when message 99
				// arrives.
				if((mpicsel > -1) && (mpicsel < 20)) {

					if(mmThread.mbytepic[mpicsel] == null)
						return;

					for(int i=0;i<userItem.size();i++) {
						if(userItem.get(i).mpicuid == mmThread.mpicuid[mpicsel]) {

							try {
								Bitmap cropbm = BitmapFactory.decodeByteArray(mmThread.mbytepic[mpicsel],0,mmThread.mbytepic[mpicsel].length);
								userItem.get(i).bm1 = ConvertRoundBitmap(cropbm);
							}
							catch(Exception e) {
								Log.v(TAG, "error message 3" + e.getMessage());
							}
						}
					}
				}
			}
			// all pictures received
			else if(msg.what == 99) {
				mProgCircle1.setVisibility(View.INVISIBLE);

				// The enter request is checked first: when it is pending, all pictures have
				// arrived and the chat opens as a guest (hostflag 0); otherwise a pending
				// room-info request ends by redrawing the grid.
				if(mrecieveenterfeedback == 0) {
					mrecieveenterfeedback = 1;
					Intent b = new Intent(RoomActivity.this,Room2Activity.class);
					b.putExtra("hostflag", 0);
					startActivityForResult(b,ACT_CHAT);
				}
				else if(mrecievechroomfeedback == 0) {
					mrecievechroomfeedback = 1;
					if(mImageAdapter != null) {
						mImageAdapter.notifyDataSetChanged();
					}
				}
			}
			// make room result
			else if(msg.what == 92) {
				// A feedback of 0 and a feedback of 'c' show different failure toasts; any other
				// value opens the chat as host (hostflag 1).
				if(mmThread.mMakeRoomFeedback == 0) {				
					Toast.makeText(RoomActivity.this, getResources().getString(R.string.makeroommsg2), Toast.LENGTH_SHORT).show();
				}
				else if(mmThread.mMakeRoomFeedback == 'c') {				
					Toast.makeText(RoomActivity.this, getResources().getString(R.string.makeroommsg4), Toast.LENGTH_SHORT).show();					
				}
				else {
					Intent b = new Intent(RoomActivity.this,Room2Activity.class);
					b.putExtra("hostflag", 1);
					startActivityForResult(b,ACT_CHAT);
				}
			}
			// users of the selected room received
			else if(msg.what == 97) {
				// With no pictures to wait for, the room-info request ends here; otherwise the
				// flag stays 0 until message 99.
				if(mmThread.mpiccnt == 0) {
					mProgCircle1.setVisibility(View.INVISIBLE);
					mrecievechroomfeedback = 1;
				}

				userItem.clear();

				Bitmap tbm = null;
				// Each user starts with a null bitmap, so the grid shows icon1 or icon2 by gender
				// until message 53 supplies the photo.
				for(int i=0;i<mmThread.mCurUsercnt;i++) {		
					int iconid;

					if(mmThread.mgender[i] == 0)
						iconid = R.drawable.icon1;
					else
						iconid = R.drawable.icon2;

					ui = new UserItem(tbm,mmThread.mpicuid[i],iconid,mmThread.mRecvName[i],mmThread.museruid[i],"","","");									
					userItem.add(ui);
				}

				mImageAdapter.notifyDataSetChanged();

				// A room-info feedback of 0 shows roominfomsg1 and asks for the room list again.
				if(mmThread.mChannelRoomFeedback == 0) {
					Toast.makeText(RoomActivity.this, getResources().getString(R.string.roominfomsg1), Toast.LENGTH_SHORT).show();	

					mmThread.SetHandle(mHandler);
					mmThread.SendRequestChannelInfo(0);
				}
			}
			// enter room result
			else if(msg.what == 93) {
				if(mmThread.mpiccnt == 0) {
					mProgCircle1.setVisibility(View.INVISIBLE);
					mrecieveenterfeedback = 1;
				}

				if(mmThread.mChannelRoomFeedback == 1) {
					// With pictures still to come, the chat is opened by message 99 instead of
					// here.
					if(mmThread.mpiccnt == 0) {
						Intent b = new Intent(RoomActivity.this,Room2Activity.class);
						b.putExtra("hostflag", 0);
						startActivityForResult(b,ACT_CHAT);
					}
				}
				else {					
					Toast.makeText(RoomActivity.this, getResources().getString(R.string.enterroommsg1), Toast.LENGTH_SHORT).show();					
				}
			}
			// big photo received
			else if(msg.what == 23) {
				byte[] pdata = mmThread.mbyteBigpic;

				try {
					// The decoded bitmap is stored on the network thread, which is where
					// Picture2Activity is started to show it.
					mmThread.mBigbm = BitmapFactory.decodeByteArray(pdata,0,pdata.length);
					mProgCircle1.setVisibility(View.INVISIBLE);

					Intent b = new Intent(RoomActivity.this,Picture2Activity.class);
					startActivity(b);
				}   		
				catch(Exception e) {
					Log.v(TAG, "error message" + e.getMessage());
				}
			}
			else if(msg.what == 33) {
				mProgCircle1.setVisibility(View.INVISIBLE);	
			}
			else if(msg.what == 61) {
				String toastmsg = String.format("'%s' %s", mmThread.mCheckName,getResources().getString(R.string.checked));
				Toast.makeText(RoomActivity.this, toastmsg, Toast.LENGTH_LONG).show();	
			}
		}
	};

	
	  /**
	   * Binds userItem to the member grid: each cell shows the user's rounded photo, or the gender
	   * icon while bm1 is null, plus the name; tapping the photo opens that user's profile.
	   */
	  class ImageAdapter extends BaseAdapter {

		private static final String TAG = "myimageadater";
		int layout;
		ArrayList<UserItem> arSrc;
		LayoutInflater Inflater;
		Context maincon;

		int[] picture = {111,2,3};

		//---------------------------------------	
		public ImageAdapter(Context context,int alayout, ArrayList<UserItem> aarSrc) {
			maincon = context;
			Inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			arSrc = aarSrc;
			layout = alayout;
		}

		//---------------------------------------
		public int getCount() {
			if(arSrc != null)
				return arSrc.size();

			return 0;
		}

		//---------------------------------------
		public Object getItem(int position) {
			return arSrc.get(position).Name;
		}

		//---------------------------------------
		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			ImageView image;
		}

		//===========================================
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder holder;

			if (view == null) {
				view = Inflater.inflate(layout, parent, false);
				holder = new ViewHolder();
				holder.image = (ImageView)view.findViewById(R.id.imguser);
				view.setTag(holder);

				// The listener is attached only when the view is first inflated, so the position
				// it captured can be stale after recycling; the tag set on each bind below holds
				// the current row, and the captured position is used only when no tag is set.
				holder.image.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Integer mp = (Integer) v.getTag();
						int row;
						if(mp == null)
							row = position;
						else
							row = mp;

						try  {
							// ProfileActivity is handed the chosen user through mdtuserinfo on the
							// network thread, so these fields must be set before it starts.
							mmThread.mdtuserinfo.uid = arSrc.get(row).muid;
							mmThread.mdtuserinfo.uname = arSrc.get(row).Name;

							Intent b = new Intent(RoomActivity.this,ProfileActivity.class);
							startActivityForResult(b,ACT_PROFILE);
						}   		
						catch(Exception e) {
						}
					}
				});
			}
			else {
				holder = (ViewHolder) view.getTag();
			}

			if(arSrc == null)
				return view;

			ImageView img = (ImageView) view.findViewById(R.id.imguser);

			if(arSrc.get(position).bm1 != null) { 
				img.setImageBitmap(arSrc.get(position).bm1);
			}
			else {
				img.setImageResource(arSrc.get(position).Icon);
			}

			TextView txt;

			try {
				txt = (TextView)view.findViewById(R.id.username);
				txt.setText(arSrc.get(position).Name);

				// Refreshes the tag on every bind so a recycled cell's listener opens the user now
				// shown in it.
				holder.image.setTag(position);
			}
			catch(Exception e) {
				Log.v(TAG, "error " + e.getMessage());
			}

			return view;
		}
	}

	 /**
	  * One member of the selected room: the picture uid links it to pictures from message 53, the
	  * user uid is passed to the profile screen, and Icon is the fallback when bm1 is null.
	  */
	 class UserItem {
		UserItem(Bitmap bm,long picuid,int aIcon,String aName,long uid,String body,String dist,String desc) {
			mpicuid = picuid;
			Icon = aIcon;
			Name = aName;
			mdist = dist;
			muid = uid;

			bm1 = bm;

			mbody = body;
			mdesc = desc;
		}

		Bitmap bm1 = null;
		String mdist;
		long muid;
		int Icon;
		String Name;
		String mbody;
		String mdesc;
		long mpicuid;

		byte[]pdata;

		char mpicflag;
	}

	//=============================================
	 class MyItem {

		MyItem(int roomid,String roomName,String usercnt) {
			mroomName = roomName;
			mroomid = roomid;
			mstrdisc = usercnt;
		}
		String mroomName;
		int mroomid;
		String mstrdisc;
	}

	//=======================================	
	 class MyListAdapter extends BaseAdapter {
		private static final String TAG = "mylistadater";
		int layout;
		ArrayList<MyItem> arSrc;
		LayoutInflater Inflater;
		Context maincon;

		//---------------------------------------	
		public MyListAdapter(Context context,int alayout, ArrayList<MyItem> aarSrc) {
			maincon = context;
			Inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			arSrc = aarSrc;
			layout = alayout;
		}

		//---------------------------------------
		public int getCount() {
			return arSrc.size();
		}

		//---------------------------------------
		public String getItem(int position) {
			return arSrc.get(position).mroomName;
		}

		//---------------------------------------
		public long getItemId(int position) {
			return position;
		}

		//---------------------------------------
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			if (view == null) {
				view = Inflater.inflate(layout, parent, false);
			}
			try  {
				TextView txt = (TextView)view.findViewById(R.id.textname);
				txt.setText(arSrc.get(position).mroomName);

				txt = (TextView)view.findViewById(R.id.textdisc);
				txt.setText(arSrc.get(position).mstrdisc);
			}   		
			catch(Exception e) {
				Log.v(TAG, "error message" + e.getMessage());
			}

			return view;			
		}
	}
}
