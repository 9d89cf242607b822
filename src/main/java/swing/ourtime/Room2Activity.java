/*
 * Runs a live chat room screen: a grid of the room's users above a scrolling column of chat
 * bubbles, all fed by the app's shared NetThread. onCreate reads the current room and its user
 * list from that thread, fills the grid, and registers mHandler so that network events arrive as
 * messages. Message 98 adds a chat bubble through AddOneText, 95 and 96 add and remove users, 23
 * attaches a fetched picture, and 5 opens a profile dialog through MakeUserInfoDlg. Tapping a grid
 * picture sends the profile request that produces message 5. A wake lock keeps the screen on
 * between onResume and onPause, and onDestroy tells the thread to leave the room.
 */
package swing.ourtime;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class Room2Activity extends Activity {
	private static final String TAG="livechatdialog";
	/**
	 * Set by MainSearchLayout's constructor, so every lookup on it depends on that constructor
	 * having run first in onCreate.
	 */
	RelativeLayout linear;
	/**
	 * Created in onCreate, acquired in onResume and released in onPause.
	 */
	PowerManager.WakeLock wakeLock;
	OurtimeApp mYapp;
	
	TextView mRoomDesctv;
	
	int mCurRoomId=0;
	String mCurRoomName;
	/**
	 * Copied from the thread in onCreate, then raised by message 95 and lowered by message 96, and
	 * shown as "(current/max)".
	 */
	int mCurUserCnt=0;
	int mMaxUserCnt=0;
	int mCurSelected=0;
	String mCurChat;
	int mCurListCnt;
	
	NetThread mmThread;
	int maddnum=0;
	char mbQue=0;
	
	
	/**
	 * Next view ids for a message's text, name, bubble image and icon. The bases are 10000 apart,
	 * so the four series stay distinct while fewer than 10000 messages are added.
	 */
	int mTextid=38888;
	int mNameid=68888;
	int mImgid=48888;
	int mIconImgid=58888;
	int mImsiCnt=0;
	/**
	 * Ids used by the message being added. mHandler copies the next-id counters into these before
	 * each AddOneText call.
	 */
	int mCurtextid;
	int mCurnameid;
	int mCurimgid;
	int mCuriconid;
	
	char mCurHostFlag=0;
	char mbFirst=0;
	int mNewTextCnt=0;
	Bitmap mhostbmp=null;
	Bitmap mpartnerbmp=null;
	/**
	 * Pixel sizes filled in onCreate by PixelFromDP. The number in a name is not always the dp
	 * passed: dp5 holds 6 dp, dp50 holds 40 dp and dp200 holds 195 dp.
	 */
	int dp1;
	int dp2;
	int dp5;
	int dp10;
	int dp18;
	int dp50;
	int dp200;
	ProgressBar mProgCircle1;
	
    static final int ACT_PROFILE=1;
	ScrollView myView;
	ArrayList<UserItem> arItem;
	
	/**
	 * Most recently built UserItem, reused as a temporary whenever a user is added.
	 */
	UserItem mi;
	
	PeopleActivity.MyListAdapter MyAdapter;
	
	View.OnClickListener mImgClickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			v.getId();
		}
	};
	AdapterView.OnItemClickListener mItemClickListener=new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
		}
	};

	/**
	 * Used by MainSearchLayout.onMeasure to post its delayed scroll.
	 */
	Handler mddhandler=new Handler();

	/**
	 * Order matters: the content view must be set first because its constructor assigns linear,
	 * which every later lookup uses. Any exception inside the try is logged and leaves the screen
	 * only partly set up.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
	    mYapp=(OurtimeApp)this.getApplication();
	    mYapp.SetRunState(19);
		mmThread=mYapp.getNetThread();

		mCurRoomName=mmThread.mCurroomname;

		try{
			MainSearchLayout searchLayout=new MainSearchLayout(this,null);
			setContentView(searchLayout);

			mImsiCnt=mmThread.mChatContentCnt-1;
			// Start the current ids at the series bases, matching the initial values of the
			// next-id fields.
			mCurtextid=38888;
			mCurnameid=68888;
			mCurimgid=48888;
			mCuriconid=58888;

			myView = (ScrollView)linear.findViewById(R.id.scroll1);
			TextView tv=(TextView)linear.findViewById(R.id.chattitle);
			tv.setText(mCurRoomName);
			
			mRoomDesctv=(TextView)linear.findViewById(R.id.roomdesc2);
			
			mCurRoomId=mmThread.mCurroomId;
			mCurUserCnt=mmThread.mCurUsercnt;
			mMaxUserCnt=mmThread.mCurMaxcnt;

			String strdesc=String.format("(%d/%d)", mCurUserCnt,mMaxUserCnt);
			mRoomDesctv.setText(strdesc);

			
			// From here on, this thread's events reach mHandler. mHandler was created with the
			// activity, so they run on its thread.
			mmThread.SetHandle(mHandler);
			
			Intent intent=getIntent();
			// A value of 1 means this user opened the room. Any other value, or a missing extra
			// (default 0), means joining an existing room.
			int hostflag=intent.getIntExtra("hostflag",0);
			

			dp10=PixelFromDP(10);
			dp5=PixelFromDP(6);
			dp2=PixelFromDP(2);
			dp50=PixelFromDP(40);
			dp18=PixelFromDP(15);
			dp1=PixelFromDP(1);
			dp200=PixelFromDP(195);
			if(mmThread.mMyBmp!=null)
			{
				mhostbmp=ConvertRoundBitmap(mmThread.mMyBmp);
			}
			else
			{
				mhostbmp=null;
			}

			
			mProgCircle1=(ProgressBar)linear.findViewById(R.id.progcircle21);
		
			
			PowerManager pm=(PowerManager)getSystemService(Context.POWER_SERVICE);
			// A full wake lock keeps the screen and keyboard lit while the activity is in the
			// foreground.
			wakeLock=pm.newWakeLock(PowerManager.FULL_WAKE_LOCK,"Room2");
			
			arItem=new ArrayList<UserItem>();
			if(arItem!=null){
				// The adapter holds the same arItem list, so later adds and removes followed by
				// notifyDataSetChanged update the grid.
				mGridView=(GridView)findViewById(R.id.grid2);
				if(mGridView!=null){
					mImageAdapter=new ImageAdapter(this,R.layout.roomusergrid,arItem);
					mGridView.setAdapter(mImageAdapter);
				}
			}


			// the host starts as the only user in the room
			if(hostflag==1)
			{
				Bitmap cropbm=null;
				if(mmThread.mMyBmp!=null)
					cropbm=ConvertRoundBitmap(mmThread.mMyBmp);
				int iconid;
				if(mmThread.mMyGender==0)
				{
					iconid=R.drawable.icon1;
				}
				else
				{
					iconid=R.drawable.icon2;
				}
				mi=new UserItem(cropbm,0,iconid,mmThread.mMyName,mmThread.mMyUid,"","","");
				arItem.add(mi);	
			}
			else
			{
				// The thread's parallel arrays, indexed from 0 to mCurUsercnt-1, give each user's
				// picture id, picture bytes, gender, name and uid. A picture is decoded only when
				// its id is positive and its bytes are present. A failed decode is logged, and
				// that user falls back to the gender icon.
				for(int i=0;i<mmThread.mCurUsercnt;i++)
				{
					Bitmap cropbm=null;
					if(mmThread.mpicuid[i]>0)
					{
						if(mmThread.mbytepic[i]!=null)
						{
							try{
								cropbm=ConvertRoundBitmap(BitmapFactory.decodeByteArray(mmThread.mbytepic[i],0,
										mmThread.mbytepic[i].length));
							}
							catch(Exception e)
							{
								Log.v(TAG,"error message 3"+e.getMessage());
							}
						}
					}
					int iconid;
					// Gender 0 selects icon1; any other value selects icon2.
					if(mmThread.mgender[i]==0)
					{
						iconid=R.drawable.icon1;
					}
					else
					{
						iconid=R.drawable.icon2;
					}
					mi=new UserItem(cropbm,mmThread.mpicuid[i],iconid,mmThread.mRecvName[i],mmThread.museruid[i],"","","");
					arItem.add(mi);	
				}
			}
			
			if(mImageAdapter!=null)
				mImageAdapter.notifyDataSetChanged();
		}
		catch(Exception e)
		{
			Log.v(TAG,"error message"+e.getMessage());
		}	
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event)
	{
		if(keyCode==KeyEvent.KEYCODE_BACK)
		{
			// The result is set before finishing. The key event is still passed on to super.
			setResult(RESULT_OK,null);
			finish();
		}
		return super.onKeyDown(keyCode,event);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		wakeLock.acquire();
	}
	
	@Override
	public void onPause()
	{
		wakeLock.release();
		super.onPause();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Tells the thread to leave the room that was entered in onCreate.
		mmThread.SendRequestOutChroom(mCurRoomId);
	}
	
	/**
	 * Crops to the largest square and then rounds its corners by 5 px. A tall 100x150 image keeps
	 * its top 100x100 square. A wide 150x100 image is cut from x=25, so the square is centred. A
	 * square image is only rounded.
	 */
	public static Bitmap ConvertRoundBitmap(Bitmap bm)
	{
		Bitmap cropbm;
		int sourceWidth=bm.getWidth();
		int sourceHeight=bm.getHeight();
		
		int destLength=sourceWidth;
		int sourceX=0;
		int sourceY=0;
		if(sourceHeight>sourceWidth)
		{
			destLength=sourceWidth;
			sourceX=0;
			sourceY=0;
		}
		else if(sourceWidth>sourceHeight)
		{
			destLength=sourceHeight;
			sourceX=(sourceWidth-sourceHeight)/2;
			sourceY=0;
		}
		cropbm=Bitmap.createBitmap(bm,sourceX,sourceY,destLength,destLength);
		return getRoundedCornerBitmap(cropbm,5,cropbm.getWidth(),cropbm.getHeight(),false,false,false,false);		
	}
	
	/**
	 * Same square crop and rounding as ConvertRoundBitmap, but it first decodes the raw image
	 * bytes.
	 */
	public static Bitmap ConvertBitmap(byte[] bytepic)
	{
		Bitmap cropbm;
		Bitmap bm=BitmapFactory.decodeByteArray(bytepic,0,bytepic.length);
		
		int sourceWidth=bm.getWidth();
		int sourceHeight=bm.getHeight();
		
		int destLength=sourceWidth;
		int sourceX=0;
		int sourceY=0;
		if(sourceHeight>sourceWidth)
		{
			destLength=sourceWidth;
			sourceX=0;
			sourceY=0;
		}
		else if(sourceWidth>sourceHeight)
		{
			destLength=sourceHeight;
			sourceX=(sourceWidth-sourceHeight)/2;
			sourceY=0;
		}
		cropbm=Bitmap.createBitmap(bm,sourceX,sourceY,destLength,destLength);
		return getRoundedCornerBitmap(cropbm,5,cropbm.getWidth(),cropbm.getHeight(),false,false,false,false);		
	}
	
	/**
	 * Builds a w by h transparent ARGB_8888 mask holding an opaque rounded rectangle. Each true
	 * flag fills one quarter so that corner stays square. The input is then drawn with SRC_IN, so
	 * its pixels survive only where the mask is opaque. The source and destination rects are both
	 * (0,0,w,h), so callers pass the input's own size.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap input,int pixels,int w, int h,boolean squareTL,boolean squareTR,boolean squareBL,boolean squareBR)
	{
		Bitmap output=Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);
		Canvas canvas=new Canvas(output);
		
		final Paint paint=new Paint();
		final Rect rect=new Rect(0,0,w,h);
		final RectF rectF=new RectF(rect);
		final float roundPx=pixels;
		paint.setAntiAlias(true);
		// Clear to fully transparent so the pixels outside the rounded corners stay empty after
		// SRC_IN.
		canvas.drawARGB(0,0,0,0);
		// Only the alpha of this colour matters, because SRC_IN keeps the colours of the drawn
		// bitmap.
		paint.setColor(0xff424242);
		canvas.drawRoundRect(rectF,roundPx,roundPx,paint);
		
		if(squareTL)
		{
			canvas.drawRect(0,0,w/2,h/2,paint);
		}
		if(squareTR)
		{
			canvas.drawRect(w/2,0,w,h/2,paint);
		}
		if(squareBL)
		{
			canvas.drawRect(0,h/2,w/2,h,paint);
		}
		if(squareBR)
		{
			canvas.drawRect(w/2,h/2,w,h,paint);
		}
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(input,rect,rect,paint);
		return output;
	}
	
	public void InitViewId()
	{
		// With the count at zero, the next AddOneText treats its message as the first one and adds
		// no BELOW rule.
		mNewTextCnt=0;
		mTextid=38888;
		mNameid=38888;
		mImgid=48888;
		mIconImgid=58888;
		mCurtextid=38888;
		mCurnameid=38888;
		mCurimgid=48888;
		mCuriconid=58888;
	}
	
	
/**
 * Builds and shows a profile dialog from the thread's mdtuserinfo. The dialog is shown first and
 * its fields are filled afterwards. A parse failure or an out-of-range array index is logged, and
 * the dialog stays partly filled.
 */
public void MakeUserInfoDlg(){
		
		try{
				
		// This local shadows the field, so every lookup below searches the dialog layout, not the
		// room screen.
		LinearLayout linear=(LinearLayout)View.inflate(this, R.layout.imsiprofile,null);
		
			AlertDialog.Builder builder=new AlertDialog.Builder(this);
			builder.setView(linear);
			
			String imsistr=String.format("%s's Profile", mmThread.mdtuserinfo.uname);
			builder.setTitle(imsistr);

			builder.setPositiveButton(getResources().getString(R.string.close),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});

		AlertDialog Dialog1=builder.create();
		Dialog1.show();
		WindowManager.LayoutParams lp=new WindowManager.LayoutParams();
		lp.copyFrom(Dialog1.getWindow().getAttributes());
		Dialog1.getWindow().setAttributes(lp);
		
		TextView txt=(TextView)linear.findViewById(R.id.profilename);
		txt.setText(mmThread.mdtuserinfo.uname);

		TextView txt1=(TextView)linear.findViewById(R.id.profiledesc);

		
		// The first ten characters of lastlogin are read as two-digit year, month, day, hour and
		// minute, and the year is taken as 2000 plus its two digits.
		int year=Integer.parseInt(mmThread.mdtuserinfo.lastlogin.substring(0,2));
		int month=Integer.parseInt(mmThread.mdtuserinfo.lastlogin.substring(2,4));
		int day=Integer.parseInt(mmThread.mdtuserinfo.lastlogin.substring(4,6));
		int hour=Integer.parseInt(mmThread.mdtuserinfo.lastlogin.substring(6,8));
		int min=Integer.parseInt(mmThread.mdtuserinfo.lastlogin.substring(8,10));
		
		year+=2000;		
		Calendar calendar=new GregorianCalendar(year,month-1,day,hour,min);
		// Calendar carries overflow into later fields, so hour 23 plus an offset of 2 becomes hour
		// 1 of the next day.
		calendar.add(Calendar.HOUR_OF_DAY,mYapp.getOffsetHrs());
		year=calendar.get(Calendar.YEAR);
		month=calendar.get(Calendar.MONTH)+1;
		day=calendar.get(Calendar.DAY_OF_MONTH);
		hour=calendar.get(Calendar.HOUR_OF_DAY);
		min=calendar.get(Calendar.MINUTE);
		String sssdate=String.format("%d-%d %d:%02d",month,day,hour,min);
		String strdesc="";
		if(mmThread.mdtuserinfo.umessage.length()>0){
			strdesc=String.format("%s\n",mmThread.mdtuserinfo.umessage);
		}
		strdesc=strdesc+String.format("%s%s",getResources().getString(R.string.lastlogin),sssdate);
		
		txt1.setText(strdesc);
		
		TextView txt2=(TextView)linear.findViewById(R.id.rloc);
		double curdist;
		String strdist;
		// A unit flag of 1 gives kilometres; anything else gives miles.
		if(mYapp.getUnitflag()==(char)1){
			curdist=GetDist(mmThread.mMylon,mmThread.mMylat,mmThread.mdtuserinfo.ulon,mmThread.mdtuserinfo.ulat,1);
			strdist=String.format("%7.2f km %s",curdist,getResources().getString(R.string.away));
		}
		else{
			curdist=GetDist(mmThread.mMylon,mmThread.mMylat,mmThread.mdtuserinfo.ulon,mmThread.mdtuserinfo.ulat,0);
			strdist=String.format("%7.2f miles %s",curdist,getResources().getString(R.string.away));
		}
		if(mmThread.mdtuserinfo.ulocation.length()>0){
			strdist=strdist+"\n";
			strdist=strdist+mmThread.mdtuserinfo.ulocation;
		}
		txt2.setText(strdist);
		
		imsistr="";
		
		if(mmThread.mdtuserinfo.ugender==(char)0)
		{
			imsistr=getResources().getString(R.string.man);
		}
		else
		{
			imsistr=getResources().getString(R.string.woman);
		}		
		imsistr=String.format("%d%s, %s",mmThread.mdtuserinfo.uage,getResources().getString(R.string.yo),imsistr);
		TextView txt3=(TextView)linear.findViewById(R.id.rage);
		txt3.setText(imsistr);

		TextView txt4=(TextView)linear.findViewById(R.id.rstat);
		ConvertUnit(txt4,mmThread.mdtuserinfo.uheight,mmThread.mdtuserinfo.uweight);		
		
		TextView txt5=(TextView)linear.findViewById(R.id.rethnic);
		String[] ettr = getResources().getStringArray(R.array.ethinicity);
		int index=mmThread.mdtuserinfo.uethnic;
		txt5.setText(ettr[index]);
		
		
		index=mmThread.mdtuserinfo.useeking;
		// An index of 0 counts as unset and leaves the view's layout text. The preferred-age and
		// body fields below follow the same rule.
		if(index!=0){
			String[] sktr = getResources().getStringArray(R.array.seek);
			TextView txt6=(TextView)linear.findViewById(R.id.rseek);
			txt6.setText(sktr[index]);
		}

		index=mmThread.mdtuserinfo.preferage1;
		if(index>0){
			imsistr=String.format("%d ~ %d",mmThread.mdtuserinfo.preferage1,mmThread.mdtuserinfo.preferage2);
			TextView txt6=(TextView)linear.findViewById(R.id.rpreferage);
			txt6.setText(imsistr);
		}
		
		index=mmThread.mdtuserinfo.upreferbody;
		if(index!=0){
			String[] bdtr = getResources().getStringArray(R.array.bodytype);
			TextView txt6=(TextView)linear.findViewById(R.id.rpreferbody);
			txt6.setText(bdtr[index]);
		}

		
		
		// uhobby is a comma-separated list of indexes into the hobby array. For example, "2,5"
		// shows hbtr[2] and hbtr[5] joined by a comma.
		if(mmThread.mdtuserinfo.uhobby.length()>0){
			String[] hbtr = getResources().getStringArray(R.array.hobby);
			String splitdata=mmThread.mdtuserinfo.uhobby;
	
			String[] values = splitdata.split(",");
			String strhobby="";
			int hobbynum=0;
			int[] hobbyindex=new int[hbtr.length];
			for(int i=0;i<values.length;i++){
				hobbyindex[hobbynum]=Integer.parseInt(values[i]);
				hobbynum++;
			}

			for(int i=0;i<hobbynum;i++){
				if(i==0)strhobby=hbtr[hobbyindex[i]];
				else{
					strhobby=strhobby.concat(",");
					strhobby=strhobby.concat(hbtr[hobbyindex[i]]);
				}
			}
			TextView txt6=(TextView)linear.findViewById(R.id.rhobby);
			txt6.setText(strhobby);
		}
		
		if(mmThread.mdtuserinfo.uprofile.length()>0){
			TextView txt6=(TextView)linear.findViewById(R.id.raboutme);
			txt6.setText(mmThread.mdtuserinfo.uprofile);
		}
	}
	catch(Exception e)
	{
		Log.v(TAG,"error message"+e.getMessage());
	}	

	}

/**
 * A unit flag of 1 prints centimetres and kilograms unchanged. Otherwise weight is multiplied by
 * 2.2 and rounded, and height is converted to feet, with the fraction becoming truncated inches.
 * For example, 180 cm and 70 kg give 5.905 ft, which becomes 5 feet and 10 inches (10.86
 * truncated), plus 154 lbs.
 */
public void ConvertUnit(TextView tv,int height,int weight){
	int convertweight;
	int feet,inch;
	float finch,fweight,fheight,fheight2;
	String imsistr;
	if(mYapp.getUnitflag()==(char)1){
		imsistr=String.format("%dcm %dkg",height,weight);
		tv.setText(imsistr);
	}
	else{
		fweight=weight;
		convertweight=(int)Math.round(fweight*2.2);
		fheight=height;
		
		// centimetres to feet, remainder to inches
		fheight2=(float)(fheight*0.032808);
		feet=(int)fheight2;
		fheight=feet;
		finch=(float)((fheight2-fheight)*12.0);
		inch=(int)finch;

		imsistr=String.format("%d\'%d\" %dlbs",feet,inch,convertweight);
		tv.setText(imsistr);
	}
}
    
	/**
	 * Adds one message to relLayout3 as four views: icon, name, a bubble image and the text. The
	 * icon sits at the left, the name to its right aligned with its top, and the bubble and text
	 * under the name. Callers must set the mCur* ids first, as mHandler does.
	 */
	public void AddOneText(String chattext,String name,int firstflag,int iconnum,Bitmap curbmp)
	{
		RelativeLayout rl = (RelativeLayout)linear.findViewById(R.id.relLayout3);

		mNewTextCnt++;
		try{
			TextView ctext=new TextView(this);
			TextView mtext=new TextView(this);
			ImageView img=new ImageView(this);
			ImageView iconimg=new ImageView(this);
			
			ctext.setText(chattext);
			ctext.setTextColor(0xff000000);
			ctext.setPadding(dp5,dp5,dp5,dp5);
			ctext.setTextSize(16);
			ctext.setHorizontallyScrolling(false);
						
			mtext.setText(name);
			mtext.setTextColor(0xff000000);
			mtext.setTextSize(18);				
			mtext.setHorizontallyScrolling(false);
						
			img.setImageResource(R.drawable.roundcornertalk2);
			if(curbmp==null)
			{
				iconimg.setImageResource(iconnum);
			}
			else
			{
				iconimg.setImageBitmap(curbmp);
			}
			img.setPadding(dp2,dp2,dp2,dp2);
			iconimg.setPadding(dp1,dp1,dp1,dp1);
			img.setVisibility(View.INVISIBLE);

			ctext.setId(mCurtextid);
			mtext.setId(mCurnameid);
			img.setId(mCurimgid);
			iconimg.setId(mCuriconid);
			img.setScaleType(ImageView.ScaleType.FIT_XY);
			iconimg.setScaleType(ImageView.ScaleType.FIT_XY);
					
			RelativeLayout.LayoutParams lparam=null;
			// Texts longer than 13 characters get the fixed dp200 width so they wrap. Shorter ones
			// wrap their content.
			if(chattext.length()>13){
				lparam=new RelativeLayout.LayoutParams(dp200,RelativeLayout.LayoutParams.WRAP_CONTENT);
			}
			else{
				lparam=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			}
			
			RelativeLayout.LayoutParams lparamname=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			RelativeLayout.LayoutParams lparamimg=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			RelativeLayout.LayoutParams lparamicon=new RelativeLayout.LayoutParams(dp50,dp50);
			
			// When an anchor view is missing or GONE, the parent is used as the anchor instead.
			lparam.alignWithParent=true;
			lparamname.alignWithParent=true;
			lparamimg.alignWithParent=true;
			lparamicon.alignWithParent=true;
			
			
			// every message after the first goes below the previous one
			if(mNewTextCnt!=1){
				// The text ids rise by one per message, so mCurtextid-1 is the previous message's
				// text. For example, the second message anchors to 38888. For the text and the
				// bubble, the later BELOW rule on the name replaces this one, since each rule
				// keeps one anchor.
				lparamname.addRule(RelativeLayout.BELOW, mCurtextid-1);
				lparam.addRule(RelativeLayout.BELOW, mCurtextid-1);
				lparamimg.addRule(RelativeLayout.BELOW, mCurtextid-1);
				lparamicon.addRule(RelativeLayout.BELOW, mCurtextid-1);
			}

			lparamicon.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lparamname.addRule(RelativeLayout.RIGHT_OF,mCuriconid);
			lparamimg.addRule(RelativeLayout.RIGHT_OF,mCuriconid);
			lparam.addRule(RelativeLayout.RIGHT_OF,mCuriconid);
			lparamimg.addRule(RelativeLayout.BELOW,mCurnameid);
			lparam.addRule(RelativeLayout.BELOW,mCurnameid);
			lparamname.addRule(RelativeLayout.ALIGN_TOP,mCuriconid);

			img.setLayoutParams(lparamimg);
			ctext.setLayoutParams(lparam);
			mtext.setLayoutParams(lparamname);
			iconimg.setLayoutParams(lparamicon);

			// Children added later draw on top, so the text is added after the bubble and appears
			// over it.
			rl.addView(iconimg);
			rl.addView(mtext);
			rl.addView(img);
			rl.addView(ctext);
			
			// Advance the next-id counters. The mCur* ids keep this message's values until
			// mHandler copies the counters again.
			mTextid++;
			mNameid++;
			mImgid++;
			mIconImgid++;

			setContentView(linear);
			final int thisnameid=mCurnameid;
			final int thistextid=mCurtextid;
			final int thisimgid=mCurimgid;
			final int thisiconimg=mCuriconid;
			// scroll to the bottom, then size the bubble image to the text
			myView.post(new Runnable() {

		        // This runs after layout, so the text view has a measured size, and the bubble
		        // image, hidden until now, is stretched to exactly that size. It takes the ids of
		        // this message as they were when it was posted, since later messages change mCur*.
		        public void run() {

		            myView.fullScroll(ScrollView.FOCUS_DOWN);

					char mCurHostFlag2=mCurHostFlag;

			   		TextView view=(TextView)linear.findViewById(thistextid);
			   		ImageView img=(ImageView)linear.findViewById(thisimgid);
			   		img.setVisibility(View.VISIBLE);	   		
			   		
			   		RelativeLayout.LayoutParams lparam2=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			   		// These sizes are only valid here, after layout, which is why this code runs
			   		// in a posted Runnable.
			   		lparam2.height=view.getHeight();
			   		lparam2.width=view.getWidth();
			   		lparam2.alignWithParent=true;
					lparam2.addRule(RelativeLayout.RIGHT_OF,thisiconimg);
					lparam2.addRule(RelativeLayout.BELOW,thisnameid);
			   		img.setLayoutParams(lparam2);	
		        }
		    });
		}
		catch(Exception e)
		{
			Log.v(TAG,"error message"+e.getMessage());
		}	
	}

	
	/**
	 * applyDimension multiplies by the screen density and the cast truncates. For example, at
	 * density 1.5, 15 dp gives 22.5, which becomes 22 px.
	 */
	public int PixelFromDP(int DP)
	{
		Resources r = mYapp.getContext().getResources();
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,DP,r.getDisplayMetrics());
		return px;
	}
	
	/**
	 * The inverse of PixelFromDP, also truncated. At density 2.0, 45 px gives 22 dp.
	 */
	public int DpFromPixel(int pixel)
	{
		Resources r = mYapp.getContext().getResources();
		float scale = r.getDisplayMetrics().density;
		return (int)(pixel/scale);
	}
		
	/**
	 * Root view of the screen. It is subclassed so that it can react to its own height shrinking.
	 */
	public class MainSearchLayout extends RelativeLayout{

		public MainSearchLayout(Context context, AttributeSet attrs) {
			super(context, attrs);
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        // inflate with a non-null root attaches the layout to that root and returns the root,
	        // so linear is this view itself.
	        linear=(RelativeLayout)inflater.inflate(R.layout.room2, this); 
		}
		
		// when the layout shrinks (e.g. keyboard shown) keep the chat scrolled to the bottom
		@Override
		protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec){
			// A proposed height below the current one means the view is shrinking. The scroll is
			// posted to run 100 ms later rather than from inside this measure pass.
			int proposedheight=MeasureSpec.getSize(heightMeasureSpec);
			int actualHeight=getHeight();
			
			if(actualHeight>proposedheight){
				mddhandler.postDelayed(new Runnable(){
					public void run(){
						myView.fullScroll(ScrollView.FOCUS_DOWN);
					}
				},100);
			}
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * Sends the non-empty text of editchat_live to the current room and clears the field. Empty
	 * input does nothing. No bubble is added here; bubbles are added only when message 98 reaches
	 * mHandler.
	 */
	public void mOnClick_SendChat(View v)
	{
		try{
			EditText mEdit=(EditText)linear.findViewById(R.id.editchat_live);
			String chattext=mEdit.getText().toString();
			if(chattext.length()!=0)
			{
				mmThread.SetHandle(mHandler);
				mmThread.SendRoomChat(mCurRoomId,chattext,mmThread.mMyUid);
				mEdit.setText("");
			}
		}
		catch(Exception e)
		{
			Log.v(TAG,"error message"+e.getMessage());
		}	
	}

/**
 * Each branch reads its data from fields of mmThread rather than from the Message itself.
 */
Handler mHandler=new Handler(){
	public void handleMessage(Message msg){
		UserItem user=null;
		String mCurChat;
		char bexist=0;
		String strdesc;
		// chat message received
		if(msg.what==98)
			{
		   	// Chat is shown only when the thread's feedback flag is 1; otherwise the message is
		   	// ignored.
		   	if(mmThread.mLiveChatFeedback==(char)1)
		   		{
		   		mCurChat=mmThread.mCurChat;
		   		
		   		// Copy the next ids into the current ones before AddOneText builds its views.
		   		mCurtextid=mTextid;
		   		mCurimgid=mImgid;
		   		mCuriconid=mIconImgid;
		   		mCurnameid=mNameid;
		   		
		   		// Finds the speaker by uid. If nobody matches, user still points at the last item,
		   		// which is why bexist is checked below. Chat from a uid that is not in the grid is
		   		// dropped.
		   		for(int i=0;i<arItem.size();i++){
		   			user=arItem.get(i);
		   			if(user.muid==mmThread.mCurTalkUid){
		   				bexist=(char)1;
		   				break;
		   			}
		   		}
		   		
		   		if(bexist==(char)1&&user!=null){
	   				int icon=user.Icon;
					mbQue=(char)0;
					
					AddOneText(mmThread.mCurChat, user.Name, 1, icon,user.bm1);
		   		}
		   	
		   	}
		}
		// a user joined the room
		else if(msg.what==95)		{
				int iconid;
				if(mmThread.mAddLveChatUserInfo.gender==(char)0)iconid=R.drawable.icon1;
				else iconid=R.drawable.icon2;
				
				// The new user starts with no bitmap. If the user has a picture id, the picture is
				// requested; it arrives as message 23 and is matched by that id.
				mi=new UserItem(null,mmThread.mAddLveChatUserInfo.picuid,iconid,mmThread.mAddLveChatUserInfo.name,mmThread.mAddLveChatUserInfo.uid,"","","");
				
			  	if(mmThread.mAddLveChatUserInfo.picuid>0){
			  		mmThread.SendRequestpic(mmThread.mAddLveChatUserInfo.picuid);
			  	}
			  	
				arItem.add(mi);
				
				mCurUserCnt++;
				strdesc=String.format("(%d/%d)", mCurUserCnt,mMaxUserCnt);
				mRoomDesctv.setText(strdesc);
				mCurListCnt++;
				
				mImageAdapter.notifyDataSetChanged();
		}
		// a user left the room
		else if(msg.what==96){
			// remove(i--) steps the index back so the element that slides into slot i is not
			// skipped. Every item with that uid is removed, and each removal lowers the count.
			for(int i=0;i<arItem.size();i++){
	   			user=arItem.get(i);
	   			if(user.muid==mmThread.mDelUserUid){
	   				arItem.remove(i--);
	   				mCurUserCnt--;
	   				strdesc=String.format("(%d/%d)", mCurUserCnt,mMaxUserCnt);
					mRoomDesctv.setText(strdesc);
	   			}
	   		}
			mImageAdapter.notifyDataSetChanged();
		}		

	// requested picture arrived
	if(msg.what==23)	{
		bexist=0;
		byte[] pdata=mmThread.mbyteBigpic;
		if(mmThread.mbyteBigpic!=null)
		{

			Bitmap bm=BitmapFactory.decodeByteArray(pdata,0,pdata.length);
		
			// Bytes that do not decode leave the user without a picture, as in onCreate.
			Bitmap cropbm=bm==null?null:ConvertRoundBitmap(bm);
		
			for(int i=0;i<arItem.size();i++){
	   			user=arItem.get(i);
	   			// Compared with the first entry of the thread's mpicuid array. Every item with an
	   			// equal picture id gets the same bitmap.
	   			if(user.mpicuid==mmThread.mpicuid[0]){
	   				arItem.get(i).bm1=cropbm;
	   				
	   				bexist=1;
	   			}
	   		}
			// The grid is refreshed only when some item received the picture.
			if(bexist==1)
				mImageAdapter.notifyDataSetChanged();
		}
	}
	// user profile info arrived
	else if(msg.what==5)
	{
		try{
			MakeUserInfoDlg();	
		}
		catch(Exception e){}
	
	}
	}
};


GridView mGridView;
ImageAdapter mImageAdapter;
/**
 * One grid entry. muid matches chat and leave events, and mpicuid matches arriving pictures. A
 * null bm1 means the Icon drawable is shown instead.
 */
class UserItem{
	 int Icon;
	 String Name;
	 String mdist;
	 String mbody;
	 String mdesc;
	 long muid;
	 long mpicuid;
	 Bitmap bm1=null;
	 byte pdata[];
	 UserItem(Bitmap bm,long picuid,int aIcon,String aName,long uid,String body,String dist,String desc){
		 Icon=aIcon;
		 Name=aName;
		 mdist=dist;
		 muid=uid;
		 bm1=bm;
		 mbody=body;
		 mdesc=desc;
		 mpicuid=picuid;
	 }
}
/**
 * Shows arSrc, which is the activity's arItem list itself, as grid cells of a picture and a name.
 */
class ImageAdapter extends BaseAdapter{
	private static final String TAG="myimageadater";
	int[] picture={111,2,3};
	Context maincon;
	LayoutInflater Inflater;
	ArrayList<UserItem> arSrc;
	int layout;
	
	public ImageAdapter(Context context,int alayout,ArrayList<UserItem> aarSrc){
		maincon=context;
		Inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		arSrc=aarSrc;
		layout=alayout;
	}
	
	public int getCount(){
		if(arSrc!=null)
			return arSrc.size();
		else
			return 0;
	}
	
	/**
	 * Returns the user's name, not the UserItem.
	 */
	public Object getItem(int position){
		return arSrc.get(position).Name;
	}
	public long getItemId(int position){
		return position;
	}
	
	/**
	 * Uses the view-holder pattern. The click listener is attached only when a cell is first
	 * inflated, so its captured position can be stale once the cell is reused. Each bind therefore
	 * stores the current row in the image's tag, and the listener prefers that tag.
	 */
	public View getView(final int position,View convertView,ViewGroup parent){
		ViewHolder holder;
		if(convertView==null){
			convertView=Inflater.inflate(layout,parent,false);
			holder=new ViewHolder();
			holder.image=(ImageView)convertView.findViewById(R.id.imguser);
			convertView.setTag(holder);
			// tapping a user's picture requests that user's profile
			holder.image.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Integer mp=(Integer)v.getTag();
					int row;
					if(mp==null)row=position;
					else row=mp;
					try{
						// The uid and name are stored in the shared mdtuserinfo before the
						// request. The reply comes back as message 5, whose dialog uses this name
						// in its title.
						mmThread.mdtuserinfo.uid=arSrc.get(row).muid;
						mmThread.mdtuserinfo.uname=arSrc.get(row).Name;
						
						mmThread.SetHandle(mHandler);
						mmThread.SendRequestDtUserImsiInfo(mmThread.mdtuserinfo.uid);
					}
					catch(Exception e){}
				}
			});
		}
		else{
			holder=(ViewHolder)convertView.getTag();
		}
		
		if(arSrc!=null)
		{
			ImageView img=(ImageView)convertView.findViewById(R.id.imguser);
			if(arSrc.get(position).bm1!=null)
				img.setImageBitmap(arSrc.get(position).bm1);
			else
				img.setImageResource(arSrc.get(position).Icon);
	
			try{
				TextView txt=(TextView)convertView.findViewById(R.id.username);
				txt.setText(arSrc.get(position).Name);
				holder.image.setTag(position);
			}
			catch(Exception e){Log.v(TAG,"error "+e.getMessage());}
		}
		return convertView;
	}
	
	class ViewHolder{
		ImageView image;
		
	}
}

/**
 * Great-circle distance by the spherical law of cosines. Degrees are divided by 57.2958 to get
 * radians. A flag of 1 uses a radius of 6378.7 (km), and any other flag uses 3963 (miles).
 * Math.min clamps rounding just above 1, which would make acos return NaN; identical points give
 * 0. For example, two equator points 1 degree apart give 0.017453 rad times 6378.7, about 111.3
 * km.
 */
public double GetDist(double mylon,double mylat,double otherlon,double otherlat,int flag){
	double myconvlon=mylon/57.2958;
	double myconvlat=mylat/57.2958;
	double otherconvlon=otherlon/57.2958;
	double otherconvlat=otherlat/57.2958;
	double dist;
	if(flag==1)
	dist=(6378.7*Math.acos(Math.min(1.0,Math.sin(myconvlat)*Math.sin(otherconvlat)+Math.cos(myconvlat)*Math.cos(otherconvlat)*Math.cos(otherconvlon-myconvlon))));
	else dist=(3963*Math.acos(Math.min(1.0,Math.sin(myconvlat)*Math.sin(otherconvlat)+Math.cos(myconvlat)*Math.cos(otherconvlat)*Math.cos(otherconvlon-myconvlon))));
	
	return dist;
}
	
}
