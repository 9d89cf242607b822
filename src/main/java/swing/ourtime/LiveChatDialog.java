/*
 * Runs a live-chat screen with one or more partners: a row list of partners, the selected
 * partner's profile, and that partner's chat lines drawn as icon, bubble and text views. It starts
 * from one partner passed in the intent. The network thread object then reports through mHandler.
 * Its messages carry no data, so the handler reads that object's fields for new lines (32),
 * fetched profiles (33) and a large picture (23). Each partner's lines are kept in its own
 * ChatList, so selecting a row calls SetDtInfo, which clears the chat area and replays them
 * through AddOneText. AddOneText and the runnables it posts share the id counters and the mbQue,
 * mbFirst and mImsi fields, so lines must be added in order and the runnables consume ids in the
 * same order.
 */
package swing.ourtime;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class LiveChatDialog extends Activity{
	private static final String TAG = "livechatdialog";

	OurtimeApp mYapp;
	RelativeLayout  linear; 
	ArrayList<UserItem> arUserItem;

	ListView UserList;
	ScrollView myView;
	UserListAdapter UserAdapter;
	UserItem ui;

	ChatItem ci;

	/**
	 * mCurSelected indexes arUserItem for the partner whose profile and lines are shown;
	 * Integer.MAX_VALUE means none. maddnum counts timer ticks in StartTimer.
	 */
	int mCurSelected=0,maddnum=0;
	NetThread mmThread;
	int dp1,dp2,dp5,dp10,dp18,dp50,dp200,mCurListCnt;
	/**
	 * 1 while SetDtInfo replays a stored chat list, 0 for a single live line; the runnable posted
	 * by AddOneText reads it when it runs to pick whose ids to use.
	 */
	char mbQue=(char)0;
	/**
	 * Views of one chat line get ids from three bases: text from 38888, bubble image from 48888,
	 * icon from 58888, each plus the line's index. mTextid, mImgid and mIconImgid are the next ids
	 * for a live line; the mImsi ids are cursors the replay runnables advance one by one.
	 */
	int mTextid=38888,mImgid=48888,mCuriconid,mIconImgid=58888,mImsiTextid=38889,mImsiImgid=48889;
	/**
	 * mImsiCnt indexes mCuruserinfo.ChatList for the replay runnable that runs next.
	 */
	int mImsiCnt=0,mCurimgid,mCurtextid,mImsiIconid=58888;

	LIVECHATUSERINFO mCuruserinfo;
	String mCurChat;
	/**
	 * mbFirst is 1 when the next bubble to be sized is the first in the chat area, so it gets no
	 * BELOW rule.
	 */
	char mCurHostFlag=(char)0,mbFirst=(char)0;
	
	/**
	 * Lines drawn since the chat area was last cleared; at 0 the next live line is laid out as the
	 * first.
	 */
	int mNewTextCnt=0;

	/**
	 * Rounded own photo and current partner photo used as chat icons; null falls back to a gender
	 * icon.
	 */
	Bitmap mhostbmp=null,mpartnerbmp=null;
	ProgressBar mProgCircle1;    

	private Timer timer;
	private TimerTask MyTimerCallBack;
	
	/**
	 * Tapping the partner picture shows the spinner and starts a one-second timer; the large
	 * picture request goes out on the second tick, and message 23 hides the spinner.
	 */
	View.OnClickListener mImgClickListener = new ImageView.OnClickListener() {
		@Override
		public void onClick(View v) {					
			switch(v.getId())
			{
			case R.id.picimg1:
				// Nothing is shown until the partner's profile has arrived.
				if (mCuruserinfo==null)
					break;
				// picuid of 0 or less means the partner has no picture to fetch.
				if (mCuruserinfo.picuid>0) {
					StartTimer(1);
					mProgCircle1.setVisibility(View.VISIBLE);
				}
				else	
					Toast.makeText(LiveChatDialog.this, "No picture", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};


	/**
	 * Selecting a row makes it current and clears its new-line badge. ethnic still at its default
	 * of -1 means the profile was never received, so it is requested and message 33 draws it if
	 * the row is still selected; otherwise it is drawn at once.
	 */
	AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			try
			{
				mCurSelected=position;

				arUserItem.get(position).newflag=(char)0;

				if (arUserItem.get(position).uinfo.ethnic==-1)
					mmThread.SendRequestLiveChatUserInfo(arUserItem.get(position).uinfo.uid);
				else
					SetDtInfo(arUserItem.get(position).uinfo);
			}
			catch(Exception e)
			{
				Log.v(TAG, "error message" + e.getMessage()); 
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mYapp =(OurtimeApp)this.getApplication();
		mYapp.SetRunState(19);
		mmThread=mYapp.getNetThread();

		try
		{
			// The MainSearchLayout constructor assigns linear, so this must run before any
			// linear.findViewById below.
			MainSearchLayout mainsearchlayout=new MainSearchLayout(this,null);		            
			setContentView(mainsearchlayout);

			// Replay state starts at the id bases; SetDtInfo resets mImsiCnt to 0 whenever it has
			// lines to replay.
			mImsiCnt=mmThread.mChatContentCnt-1;
			mImsiTextid=38888;mImsiImgid=48888;mImsiIconid=58888;mCurtextid=38888;mCurimgid=48888;mCuriconid=58888;
			
			myView=(ScrollView)linear.findViewById(R.id.scroll1);

			// From here the network thread reports to mHandler; later sends set it again before
			// each request.
			mmThread.SetHandle(mHandler);

			Intent intent=getIntent();
			long partneruid=0,talkuid=0;
			int partnertermid=0;
			String talkname,rchat;

			// Missing extras leave these at 0.
			partneruid=intent.getLongExtra("partneruid",partneruid);
			talkuid=intent.getLongExtra("talkuid",talkuid);
			partnertermid=intent.getIntExtra("partnertermid",partnertermid);
			talkname=intent.getStringExtra("talkname");
			rchat=intent.getStringExtra("chat");

			// These hold pixels for the dp values passed, not the ones in their names: dp5 is 6
			// dp, dp18 15 dp, dp50 40 dp and dp200 195 dp.
			dp10=PixelFromDP(10);
			dp5=PixelFromDP(6);
			dp2=PixelFromDP(2);

			dp50=PixelFromDP(40);
			dp18=PixelFromDP(15);
			dp1=PixelFromDP(1);
			
			dp200=PixelFromDP(195);

			timer = new Timer();			

			if (mmThread.mMyBmp!=null)
				mhostbmp=ConvertRoundBitmap(mmThread.mMyBmp);
			else
				mhostbmp=null;

			ImageView Image1=(ImageView)linear.findViewById(R.id.picimg1);
			Image1.setOnClickListener(mImgClickListener);

			mProgCircle1=(ProgressBar)linear.findViewById(R.id.progcircle21);

			arUserItem=new ArrayList<UserItem>();

			LIVECHATUSERINFO userinfo=new LIVECHATUSERINFO();
			userinfo.uid=partneruid;
			userinfo.termid=partnertermid;

			userinfo.name=talkname;

			// The intent may carry the line that opened the chat; hostflag 1 marks a line written
			// by this user, drawn on the right.
			if (rchat!=null&&rchat.length()>0)
			{
				char hostflag=(char)0;
				if (talkuid==mmThread.mMyUid) hostflag=(char)1;
				ci=new ChatItem(talkname,rchat,hostflag);
				userinfo.ChatList.add(ci);
			}

			// The thread keeps only the last profile it fetched, so it is reused only when it
			// belongs to this partner; mbytepic[0] holds that profile's picture bytes.
			if (mmThread.mLiveChatUserInfo.uid==userinfo.uid)
			{
				userinfo.comment=mmThread.mLiveChatUserInfo.comment;
				userinfo.gender=mmThread.mLiveChatUserInfo.gender;
				String strbody=ConvertUnit(mmThread.mLiveChatUserInfo.age,mmThread.mLiveChatUserInfo.height,mmThread.mLiveChatUserInfo.weight);
				userinfo.strbody=strbody;
				userinfo.dist=mmThread.mLiveChatUserInfo.dist;
				userinfo.ethnic=mmThread.mLiveChatUserInfo.ethnic;
				userinfo.picuid=mmThread.mLiveChatUserInfo.picuid;
				if (mmThread.mbytepic[0]!=null)
					userinfo.userpic=ConvertBitmap(mmThread.mbytepic[0]);
				else
					userinfo.userpic=null;

				mpartnerbmp=userinfo.userpic;
				// Draws the profile and replays the single opening line before the row list
				// exists.
				SetDtInfo(userinfo);
			}

			ui=new UserItem(userinfo);

			arUserItem.add(ui);

			UserAdapter=new UserListAdapter(LiveChatDialog.this, R.layout.livechatdlguserlistcontent, arUserItem);
			UserList=(ListView)linear.findViewById(R.id.chatuserlist);                            		

			UserList.setAdapter(UserAdapter);                    		
			UserList.setOnItemClickListener(mItemClickListener);

			// Otherwise the profile is fetched and message 33 fills it in.
			if (mmThread.mLiveChatUserInfo.uid!=partneruid)
				mmThread.SendRequestLiveChatUserInfo(partneruid);
		}
		catch(Exception e)
		{
			Log.v(TAG, "error message" + e.getMessage()); 
		}
	}


	/**
	 * The task runs at once and then every time seconds. The first run only moves maddnum from 0
	 * to 1, so the request is sent on the second run, e.g. about one second after the tap for time
	 * 1, and the task then cancels itself on the UI thread.
	 */
	private void StartTimer(final long time) { 

		maddnum=0;

		MyTimerCallBack = new TimerTask() { 
			@Override 
			public void run() { 

				Log.v(TAG, "timer" + maddnum);
				if (maddnum==1)

				{
					runOnUiThread(new Runnable() {
						public void run() {
							try
							{
								mmThread.SetHandle(mHandler);
								mmThread.SendRequestBigpic(mCuruserinfo.picuid);
							}
							catch(Exception e)
							{
								Log.v(TAG, "error message" + e.getMessage()); 
							}
							MyTimerCallBack.cancel();
						}
					});
				}

				maddnum++;
			} 
		}; 
		timer.scheduleAtFixedRate(MyTimerCallBack, 0, time*1000); 

	} 

	/**
	 * Used by MainSearchLayout to scroll the chat to the bottom after a delay.
	 */
	Handler mddhandler=new Handler();  

	/**
	 * Back returns RESULT_OK to the caller and closes the screen, then still passes the key on.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{

		if (keyCode==KeyEvent.KEYCODE_BACK)
		{
			setResult(RESULT_OK,null);
			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onDestroy() {
		super.onDestroy();
		// Stops the picture timer so no task runs after the screen is gone.
		timer.cancel();
	}


	/**
	 * Handles the network thread's reports. what 32 is a line for mCurPartnerUid, or, when
	 * mLiveChatFeedback is not 1, that partner marked offline. 33 is a fetched profile, and 23 is
	 * large picture bytes.
	 */
	Handler mHandler=new Handler()
	{
		public void handleMessage(Message msg)
		{
			if (msg.what==32)
			{
				if (mmThread.mLiveChatFeedback==(char)1)
				{
					UserItem user;
					char bexist=(char)0;
					String chattext;
					char hostflag;

					// Looks for the partner's row; a match stores the line in its ChatList so a
					// later selection replays it.
					for (int i=0;i<arUserItem.size();i++)
					{
						user=arUserItem.get(i);
						if (user.uinfo.uid==mmThread.mCurPartnerUid)
						{
							bexist=(char)1;
							hostflag=(char)1;
							// hostflag stays 1 only when the talker is this user.
							if (mmThread.mCurTalkUid!=mmThread.mMyUid) hostflag=(char)0;
							ci=new ChatItem(mmThread.mCurTalkName,mmThread.mCurChat,hostflag);
							arUserItem.get(i).uinfo.ChatList.add(ci);

							// Any line from the partner clears the offline badge; the list is
							// refreshed only if the badge was showing.
							if (arUserItem.get(i).offline==(char)1)
								UserAdapter.notifyDataSetChanged();
							arUserItem.get(i).offline=(char)0;

							// A line for a row that is not shown only sets its badge.
							if (mCurSelected!=i)
							{
								arUserItem.get(i).newflag=(char)1;
								UserAdapter.notifyDataSetChanged();                	
							}
							else
							{
								chattext=mmThread.mCurChat;

								// A live line takes the next live ids, and mbQue 0 makes the
								// posted runnable use them; the icon uses this partner's picture.
								mCurtextid=mTextid;mCurimgid=mImgid;mCuriconid=mIconImgid;mbQue=(char)0;mpartnerbmp=user.uinfo.userpic;
								if (mNewTextCnt==0)
									AddOneText(chattext,"test1",hostflag,1,user.uinfo.gender);
								else
									AddOneText(chattext,"test1",hostflag,0,user.uinfo.gender);
							}
							break;
						}
					}

					// First line from an unknown partner: a new row is appended without a badge,
					// and its line is drawn only once the row is selected.
					if (bexist==(char)0)
					{
						LIVECHATUSERINFO userinfo=new LIVECHATUSERINFO();
						userinfo.uid=mmThread.mCurPartnerUid;
						userinfo.termid=mmThread.mCurPartnerTermid;

						userinfo.name=mmThread.mCurTalkName;
						chattext=mmThread.mCurChat;

						// An empty text adds the row without a line.
						if (chattext.length()>0)
						{
							hostflag=(char)0;
							if (mmThread.mCurTalkUid==mmThread.mMyUid) hostflag=(char)1;
							ci=new ChatItem(userinfo.name,chattext,hostflag);
							userinfo.ChatList.add(ci);                		
						}

						if (mmThread.mLiveChatUserInfo.uid==userinfo.uid)
						{
							userinfo.comment=mmThread.mLiveChatUserInfo.comment;
							userinfo.gender=mmThread.mLiveChatUserInfo.gender;
							String strbody=ConvertUnit(mmThread.mLiveChatUserInfo.age,mmThread.mLiveChatUserInfo.height,mmThread.mLiveChatUserInfo.weight);
							userinfo.strbody=strbody;
							userinfo.dist=mmThread.mLiveChatUserInfo.dist;
							userinfo.ethnic=mmThread.mLiveChatUserInfo.ethnic;
							userinfo.picuid=mmThread.mLiveChatUserInfo.picuid;				

							if (mmThread.mbytepic[0]!=null)
								userinfo.userpic=ConvertBitmap(mmThread.mbytepic[0]);
							else
								userinfo.userpic=null;
						}
						else
							mmThread.SendRequestLiveChatUserInfo(userinfo.uid);

						ui=new UserItem(userinfo);

						arUserItem.add(ui);

						UserAdapter.notifyDataSetChanged();                	
					}                	
				}
				else
				{
					for (int i=0;i<arUserItem.size();i++)
					{
						if (arUserItem.get(i).uinfo.uid==mmThread.mCurPartnerUid)
						{
							arUserItem.get(i).offline=(char)1;
							UserAdapter.notifyDataSetChanged();
							break;
						}	
					}

					Toast.makeText(LiveChatDialog.this, getResources().getString(R.string.livechatmsg1), Toast.LENGTH_SHORT).show();
				}                                                 	
			}
			else if (msg.what==33)
			{
				// Copies the fetched profile into the matching row; the picture is replaced only
				// when picuid is above 0, otherwise the row keeps what it had.
				for (int i=0;i<arUserItem.size();i++)
				{
					if (arUserItem.get(i).uinfo.uid==mmThread.mLiveChatUserInfo.uid)
					{
						arUserItem.get(i).uinfo.comment=mmThread.mLiveChatUserInfo.comment;
						arUserItem.get(i).uinfo.gender=mmThread.mLiveChatUserInfo.gender;
						String strbody=ConvertUnit(mmThread.mLiveChatUserInfo.age,mmThread.mLiveChatUserInfo.height,mmThread.mLiveChatUserInfo.weight);
						arUserItem.get(i).uinfo.strbody=strbody;
						arUserItem.get(i).uinfo.dist=mmThread.mLiveChatUserInfo.dist;
						arUserItem.get(i).uinfo.ethnic=mmThread.mLiveChatUserInfo.ethnic;
						arUserItem.get(i).uinfo.picuid=mmThread.mLiveChatUserInfo.picuid;				
						if (mmThread.mLiveChatUserInfo.picuid>0)
						{
							if (mmThread.mbytepic[0]!=null)
								arUserItem.get(i).uinfo.userpic=ConvertBitmap(mmThread.mbytepic[0]);
							else
								arUserItem.get(i).uinfo.userpic=null;
						}

						// Redraws profile and lines only when the updated row is the one shown.
						if (mCurSelected==i)
							SetDtInfo(arUserItem.get(i).uinfo);

						break;
					}
				}                	
			}

			if (msg.what==23)
			{
				// The decoded picture is left on the thread object before the picture screen
				// starts; an exception keeps the spinner visible and starts nothing.
				byte[] pdata=mmThread.mbyteBigpic;
				try 
				{
					mmThread.mBigbm= BitmapFactory.decodeByteArray(pdata, 0,  pdata.length);
					mProgCircle1.setVisibility(View.INVISIBLE);

					Intent intent=new Intent(LiveChatDialog.this,swing.ourtime.Picture2Activity.class);

					startActivity(intent);                        		
				} 
				catch(Exception e)
				{
					Log.v(TAG, "error message" + e.getMessage()); 
				}                     	
			}
		}
	};


	/**
	 * newflag 1 shows the new-line badge and offline 1 the offline badge; the adapter shows the
	 * new-line badge when both are set.
	 */
	class UserItem
	{
		LIVECHATUSERINFO uinfo;
		char newflag=(char)0,offline=(char)0;

		UserItem(LIVECHATUSERINFO user)
		{
			uinfo=user;
		}
	}

	/**
	 * mhostflag 1 means this user wrote the line.
	 */
	class ChatItem
	{
		String mName,mstrchat;
		char mhostflag=(char)0;

		ChatItem(String aName, String chat, char hostflag)
		{
			mName=aName;mstrchat=chat;
			mhostflag=hostflag;
		}
	}

	/**
	 * ethnic -1 marks a profile not yet received; values 0 to 6 index the ethnicity strings.
	 * ChatList holds every line kept for this partner.
	 */
	class LIVECHATUSERINFO
	{
		String name="",comment="",dist,strchat,strbody;
		char gender=(char)0;
		int ethnic=-1,termid;
		Bitmap userpic=null;
		long uid,picuid;
		ArrayList<ChatItem> ChatList;

		LIVECHATUSERINFO()
		{
			ChatList=new ArrayList<ChatItem>();
		}
	}

	class UserListAdapter extends BaseAdapter{
		Context maincon;
		LayoutInflater Inflater;
		ArrayList<UserItem> arSrc;
		int layout;		

		private static final String TAG = "mylistadater";

		public UserListAdapter(Context context,int alayout, ArrayList<UserItem> aarSrc)
		{
			maincon=context;
			Inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			arSrc=aarSrc;
			layout=alayout;
		}

		public int getCount(){
			return arSrc.size();
		}

		/**
		 * Returns the partner's name, not the row object.
		 */
		public String getItem(int position){
			return arSrc.get(position).uinfo.name;
		}

		public long getItemId(int position){
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent){

			try
			{
				ViewHolder holder;

				if (convertView == null) {	
					convertView=Inflater.inflate(layout, parent, false);
					holder = new ViewHolder();	
					holder.button=(Button)convertView.findViewById(R.id.exitbtn);
					convertView.setTag(holder);

					// The listener is made once per inflated row view and reused when the view is
					// recycled, so it reads the row from the button tag set on each bind; the
					// captured position is used only when no tag was set yet.
					holder.button.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {		

							Integer mp = (Integer)v.getTag();

							if (mp==null)
								arSrc.remove(position);
							else
							{
								// Unboxing to int selects remove by index, not remove by object.
								int row=mp;
								arSrc.remove(row);

							}

							// The selection keeps to its partner; if he was removed, none is selected,
							// so Send asks for a partner and no lines are drawn over his.
							int gone=(mp==null)?position:mp;
							// e.g. selected 2 and row 0 removed: the selection becomes 1, still
							// the same partner.
							if (gone<mCurSelected)
								mCurSelected--;
							else if (gone==mCurSelected)
								mCurSelected=Integer.MAX_VALUE;
							UserAdapter.notifyDataSetChanged();
						}
					});					
				}
				else
				{
					holder = (ViewHolder) convertView.getTag();
				}	

				ImageView img=(ImageView)convertView.findViewById(R.id.flagimg);

				// The new-line badge takes priority over the offline badge.
				if (arSrc.get(position).newflag==(char)1)
				{
					img.setImageResource(R.drawable.newtxt);
					img.setVisibility(View.VISIBLE);
				}
				else if(arSrc.get(position).offline==(char)1)
				{
					img.setImageResource(R.drawable.offlinetxt);
					img.setVisibility(View.VISIBLE);
				}
				else
					img.setVisibility(View.INVISIBLE);

				TextView txt=(TextView)convertView.findViewById(R.id.textname);						
				txt.setText(arSrc.get(position).uinfo.name);

				// Refreshed on every bind so the exit button always removes the row now shown.
				holder.button.setTag(position);

			}
			catch(Exception e)
			{
				Log.v(TAG, "error message" + e.getMessage()); 
			}

			return convertView;
		}

		class ViewHolder
		{
			Button button;
		}
	}

	/**
	 * Content view of the screen; inflating the layout into itself makes linear this same view.
	 */
	public class MainSearchLayout extends RelativeLayout
	{
		public MainSearchLayout(Context context, AttributeSet attributeSet) { 
			super(context, attributeSet); 

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// With a non-null root, inflate attaches the layout to this view and returns that
			// root.
			linear = (RelativeLayout) inflater.inflate(R.layout.livechatdialog,
					this);	
		}

		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

			int proposedheight = MeasureSpec.getSize(heightMeasureSpec); 
			int actualHeight = getHeight();

			// When measured shorter than its current height, the chat is scrolled to the bottom
			// 100 ms later so the newest line stays in view.
			if (actualHeight > proposedheight){
				mddhandler.postDelayed(new Runnable() {
					public void run() {
						myView.fullScroll(ScrollView.FOCUS_DOWN);
					}
				}, 100);
			}
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * Crops to a square and rounds its corners by 5 px. Wider images keep a centred square, e.g.
	 * 300x200 gives x 50 and side 200; taller images keep the top square, e.g. 200x300 gives rows
	 * 0 to 199.
	 */
	public static Bitmap ConvertRoundBitmap(Bitmap bm)
	{
		int sourceX=0,sourceY=0,sourceWidth=bm.getWidth(),sourceHeight=bm.getHeight(),destLength=0;
		Bitmap cropbm;

		if (sourceHeight>sourceWidth)
		{
			destLength=sourceWidth;
			sourceY=0;
		}
		else if(sourceWidth>sourceHeight)
		{
			destLength=sourceHeight;
			sourceX=(sourceWidth-sourceHeight)/2;
		}
		else
			destLength=sourceWidth;

		cropbm=Bitmap.createBitmap(bm,sourceX,sourceY,destLength,destLength);
		return getRoundedCornerBitmap(cropbm, 5,cropbm.getWidth(), cropbm.getHeight(), false, false, false, false);
	}		

	/**
	 * Same square crop and rounding as ConvertRoundBitmap, from encoded image bytes that must
	 * decode to a bitmap.
	 */
	public static Bitmap ConvertBitmap(byte[] bytepic)
	{
		Bitmap bm = BitmapFactory.decodeByteArray(bytepic, 0, bytepic.length);	

		int sourceX=0,sourceY=0,sourceWidth=bm.getWidth(),sourceHeight=bm.getHeight(),destLength=0;
		Bitmap cropbm;

		if (sourceHeight>sourceWidth)
		{
			destLength=sourceWidth;
			sourceY=0;
		}
		else if(sourceWidth>sourceHeight)
		{
			destLength=sourceHeight;
			sourceX=(sourceWidth-sourceHeight)/2;
		}
		else
			destLength=sourceWidth;

		cropbm=Bitmap.createBitmap(bm,sourceX,sourceY,destLength,destLength);
		return getRoundedCornerBitmap(cropbm, 5,cropbm.getWidth(), cropbm.getHeight(), false, false, false, false);
	}		

	/**
	 * Draws an opaque rounded rectangle as a mask, fills any quadrant whose flag is set to square
	 * that corner, then draws the input with SRC_IN so only pixels under the mask remain. The
	 * input is drawn from rectangle (0,0,w,h) to the same rectangle, so it should be at least w by
	 * h; every caller here passes its own size and all flags false.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap input, int pixels, int w, int h, boolean squareTL, boolean squareTR, boolean squareBL, boolean squareBR) {

		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, w, h);
		final RectF rectF = new RectF(rect);
		final float roundPx = pixels;

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);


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

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(input, rect, rect, paint);

		return output;
	}

	/**
	 * Puts every id counter back to its base after the chat area is cleared, so the next lines
	 * reuse ids 38888, 48888 and 58888 upward.
	 */
	public void InitViewId()
	{
		mNewTextCnt=0;
		mTextid=38888;mImgid=48888;mIconImgid=58888;mImsiTextid=38888;mImsiImgid=48888;mImsiIconid=58888;
		mCurtextid=38888;mCurimgid=48888;mCuriconid=58888;
	}
	
	/**
	 * Makes uinfo current, fills the profile fields, then clears the chat area and replays uinfo's
	 * lines.
	 */
	public void SetDtInfo(LIVECHATUSERINFO uinfo)
	{
		try
		{
			ImageView img=(ImageView)linear.findViewById(R.id.picimg1);		
			mCuruserinfo=uinfo;

			// The partner's own picture is used only when he has one and it was loaded; otherwise
			// gender 0 shows icon1 and any other value icon2.
			if (uinfo.picuid>0)
			{
				if (uinfo.userpic==null)	
				{
					if (uinfo.gender==0)
						img.setImageResource(R.drawable.icon1);	
					else
						img.setImageResource(R.drawable.icon2);	
				}
				else
					img.setImageBitmap(uinfo.userpic);	
			}
			else
			{
				if (uinfo.gender==0)
					img.setImageResource(R.drawable.icon1);	
				else
					img.setImageResource(R.drawable.icon2);		
			}

			TextView text=(TextView)linear.findViewById(R.id.profname);		
			text.setText(uinfo.name);

			TextView text1=(TextView)linear.findViewById(R.id.rstat);		
			text1.setText(uinfo.strbody);

			TextView text2=(TextView)linear.findViewById(R.id.rloc);		
			text2.setText(uinfo.comment);

			if (uinfo.ethnic>-1&&uinfo.ethnic<7)
			{
				TextView text3=(TextView)linear.findViewById(R.id.rethnic);	

				String []ettr=getResources().getStringArray(R.array.ethinicity);					
				text3.setText(ettr[uinfo.ethnic]);
			}

			RelativeLayout rl=(RelativeLayout)linear.findViewById(R.id.relLayout3);		
			
			// The area is cleared only if lines were drawn; InitViewId then restarts the ids.
			if (mNewTextCnt>0&&rl!=null)
			{
				rl.removeAllViews();
				InitViewId();
			}

			// Replay mode: the posted runnables size bubbles from the mImsi cursors, and the first
			// one skips the BELOW rule.
			mbQue=(char)1;
			mbFirst=(char)1;
			mpartnerbmp=uinfo.userpic;
			
			ChatItem cc;

			if (uinfo.ChatList.size()>0)
			{
				mImsiCnt=0;

				for (int i=0;i<uinfo.ChatList.size();i++)
				{			
					cc=uinfo.ChatList.get(i);

					mCurtextid=38888+i;mCurimgid=48888+i;mCuriconid=58888+i;
					int firstflag=0;
					if (mCurtextid==38888) firstflag=1;
					AddOneText(cc.mstrchat,cc.mName,cc.mhostflag,firstflag,uinfo.gender);
				}

			}
		}
		catch(Exception e)
		{
			Log.v(TAG, "error message" + e.getMessage()); 
		}	
	}
	
	/**
	 * Formats age, height in cm and weight in kg as metric text when the unit flag is 1, else as
	 * feet, inches and pounds. e.g. 180 cm gives 5.905 ft, so 5 feet and 0.905 × 12 = 10.86
	 * truncated to 10 inches; 70 kg gives round(154.0) = 154 lbs.
	 */
	public String ConvertUnit(int age, int height, int weight){

		String imsistr;

		if (mYapp.getUnitflag()==(char)1)
			imsistr=String.format("%d%s %dcm %dkg", age,getResources().getString(R.string.yo),height,weight);

		else
		{
			int convertweight=(int) Math.round(weight * 2.2);				
			float feet=(float)(height*0.032808);	

			int inch=(int)(float)((feet-(int)feet)*12.0);

			imsistr=String.format("%d%s %d'%d\" %dlbs",age,getResources().getString(R.string.yo),(int)feet,inch,convertweight);
		}

		return imsistr;

	}

	/**
	 * Adds one line as three views in the chat area: icon, bubble image and text, using the mCur
	 * ids set by the caller. The bubble stays hidden until the posted runnable sizes it to the
	 * laid-out text.
	 */
	public void AddOneText(String chattext,String name,char hostflag,int firstflag,int partnergender)
	{
		RelativeLayout rl=(RelativeLayout)linear.findViewById(R.id.relLayout3);		
		RelativeLayout.LayoutParams lparam;

		try
		{
			TextView text=new TextView(this);
			ImageView img=new ImageView(this);
			ImageView iconimg=new ImageView(this);

			text.setText(chattext);
			text.setTextColor(Color.BLACK);	

			text.setPadding(dp5,dp5,dp5,dp5);
			text.setTextSize(16);
			text.setHorizontallyScrolling(false);

			// Own lines get the talk1 bubble and own icon, partner lines the talk2 bubble and
			// partner icon.
			if(hostflag==(char)1)
			{
				img.setImageResource(R.drawable.roundcornertalk1);	
				if (mhostbmp==null)
				{
					if (mmThread.mMyGender==0)
						iconimg.setImageResource(R.drawable.icon1);	
					else
						iconimg.setImageResource(R.drawable.icon2);						
				}
				else
					iconimg.setImageBitmap(mhostbmp);	
			}
			else
			{
				img.setImageResource(R.drawable.roundcornertalk2);	
				if (mpartnerbmp==null)
				{
					if (partnergender==0)
						iconimg.setImageResource(R.drawable.icon1);	
					else
						iconimg.setImageResource(R.drawable.icon2);						
				}
				else
					iconimg.setImageBitmap(mpartnerbmp);	
			}

			img.setPadding(dp2,dp2,dp2,dp2);
			iconimg.setPadding(dp1,dp1,dp1,dp1);

			img.setVisibility(View.INVISIBLE);

			text.setId(mCurtextid);
			img.setId(mCurimgid);
			iconimg.setId(mCuriconid);

			img.setScaleType(ImageView.ScaleType.FIT_XY);
			iconimg.setScaleType(ImageView.ScaleType.FIT_XY);

			// Text over 13 characters gets a fixed 195 dp width so it wraps; shorter text wraps
			// its content.
			if (chattext.length()>13)
				lparam=new RelativeLayout.LayoutParams(dp200,RelativeLayout.LayoutParams.WRAP_CONTENT);
			else
				lparam=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

			RelativeLayout.LayoutParams lparamimg=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			RelativeLayout.LayoutParams lparamicon=new RelativeLayout.LayoutParams(dp50, dp50);

			lparam.alignWithParent=true;
			lparamimg.alignWithParent=true;
			lparamicon.alignWithParent=true;

			lparamimg.topMargin=dp18;
			
			// Every line but the first sits below the previous line's text, which needs ids
			// without gaps.
			if (firstflag!=1)
			{
				lparam.addRule(RelativeLayout.BELOW,mCurtextid-1);
				lparamimg.addRule(RelativeLayout.BELOW,mCurtextid-1);
				lparamicon.addRule(RelativeLayout.BELOW, mCurtextid-1);                		
			}

			// Own lines align to the right edge with text and bubble left of the icon; partner
			// lines mirror this.
			if (hostflag==(char)1)
			{
				lparamicon.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				lparam.addRule(RelativeLayout.LEFT_OF,mCuriconid);
				lparamimg.addRule(RelativeLayout.LEFT_OF,mCuriconid);                            
			}
			else 
			{
				lparamicon.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				lparamimg.addRule(RelativeLayout.RIGHT_OF,mCuriconid);
				lparam.addRule(RelativeLayout.RIGHT_OF,mCuriconid);                            
			}

			lparam.addRule(RelativeLayout.ALIGN_TOP,mCurimgid); 
			
			lparamicon.addRule(RelativeLayout.ALIGN_TOP,mCurimgid); 

			img.setLayoutParams(lparamimg);                    	
			text.setLayoutParams(lparam);
			iconimg.setLayoutParams(lparamicon);

			// Added in this order so the text is drawn over the bubble image.
			rl.addView(iconimg);
			rl.addView(img);
			rl.addView(text);	//TextView

			// Advances the live ids past this line.
			mTextid++;mImgid++;mIconImgid++;

			setContentView(linear);

			mNewTextCnt++;
			mCurHostFlag=hostflag;
			
			// For a live line mbFirst follows firstflag; during replay SetDtInfo already set it.
			if (mbQue==(char)0)
				if (firstflag==1)
					mbFirst=(char)1;
				else
					mbFirst=(char)0;
	  

			final int livetextid=mCurtextid,liveimgid=mCurimgid,liveiconid=mCuriconid;
			final char livehostflag=hostflag;
			// once the text is laid out, size the bubble image to it and show it
			myView.post(new Runnable() {                                
				public void run() {
					
					int thistextid,thisimgid,thisiconimg;					
					char hostflag;
					
	                myView.fullScroll(ScrollView.FOCUS_DOWN);

					// Replay runnables run in posting order, so each takes the next cursor ids and
					// the host flag of the matching ChatList entry.
					if (mbQue==(char)1)
					{
						thistextid=mImsiTextid;thisimgid=mImsiImgid;thisiconimg=mImsiIconid;
						mImsiTextid++;mImsiImgid++;mImsiIconid++;
						hostflag=mCuruserinfo.ChatList.get(mImsiCnt).mhostflag;
						mImsiCnt++;
					}
					else
					{
						// For a live message, the ids are the ones AddOneText used for it, even when
						// later messages have come in before this runs.
						thistextid=livetextid;thisimgid=liveimgid;thisiconimg=liveiconid;
						hostflag=livehostflag;
					}
					
					TextView view=(TextView)linear.findViewById(thistextid);
					ImageView img=(ImageView)linear.findViewById(thisimgid);
                    
					img.setVisibility(View.VISIBLE);
					                    
					RelativeLayout.LayoutParams lparam2=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    
					// The bubble takes the measured size of its text.
					lparam2.height=view.getHeight();lparam2.width=view.getWidth();
                    lparam2.alignWithParent=true;
                    lparam2.topMargin=dp18;

					if (hostflag==(char)1)
						lparam2.addRule(RelativeLayout.LEFT_OF,thisiconimg);
					else
						lparam2.addRule(RelativeLayout.RIGHT_OF,thisiconimg);
					
					// In replay, only the first runnable skips BELOW and then clears mbFirst for
					// the rest.
					if (mbQue==(char)1)
					{
						if (mbFirst==(char)1)
						{
							mbFirst=(char)0;
						} 
						else
                    		lparam2.addRule(RelativeLayout.BELOW,thistextid-1);
					}
					else
					{
						if (mbFirst!=(char)1)
                    		lparam2.addRule(RelativeLayout.BELOW,thistextid-1);
					}	

			        img.setLayoutParams(lparam2);                    	
	            }                        
	        });
			

		}
		catch(Exception e)
		{
			Log.v(TAG, "error message" + e.getMessage()); 
		}

	}

	/**
	 * Converts dp to pixels, truncating, e.g. 10 dp at density 1.5 gives 15 px.
	 */
	public int PixelFromDP(int DP)
	{		 
		Resources r = mYapp.getContext().getResources();
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DP, r.getDisplayMetrics());

		return (int)px;	
	}

	/**
	 * Converts pixels to dp, truncating, e.g. 15 px at density 1.5 gives 10 dp.
	 */
	public int DpFromPixel(int pixel)
	{
		Resources r = mYapp.getContext().getResources();
		float scale = r.getDisplayMetrics().density;

		return (int) (pixel / scale);	
	}

	/**
	 * Sends the edit box text to the selected partner; nothing is drawn here, as lines are drawn
	 * only from message 32.
	 */
	public void mOnClick_SendChat(View v)
	{
		try
		{
			String chattext;
			LIVECHATUSERINFO user;

			EditText mEdit=(EditText)linear.findViewById(R.id.editchat_live);

			chattext=mEdit.getText().toString();

			// Empty text is ignored and the box is left as it is.
			if (chattext.length()==0)
				return;

			// Fails when no row is selected, e.g. mCurSelected at Integer.MAX_VALUE after removal,
			// and shows livechatmsg2.
			if (arUserItem.size()>mCurSelected)
			{
				// Text to an offline partner is dropped with a notice and not sent.
				if (arUserItem.get(mCurSelected).offline==(char)1)
				{
					Toast.makeText(LiveChatDialog.this, getResources().getString(R.string.livechatmsg1), Toast.LENGTH_SHORT).show();	
					mEdit.setText("");
					return;
				}

				user=arUserItem.get(mCurSelected).uinfo;                                            

				mmThread.SetHandle(mHandler);
				mmThread.SendLiveChat(user.termid,user.uid,chattext);
				mEdit.setText("");
			}	
			else
				Toast.makeText(LiveChatDialog.this, getResources().getString(R.string.livechatmsg2), Toast.LENGTH_SHORT).show();		
		}
		catch(Exception e)
		{
			Log.v(TAG, "error message" + e.getMessage()); 
		}

	}

	/**
	 * Great-circle distance by the spherical law of cosines, with degrees divided by 57.2958 for
	 * radians; flag 1 uses a radius of 6378.7 for kilometres, any other flag 3963.0 for miles.
	 * Math.min keeps rounding above 1 out of acos, which would give NaN for equal points. e.g. one
	 * degree of longitude apart on the equator gives 0.017453 × 6378.7 ≈ 111.3 km.
	 */
	public double GetDist(double mylon, double mylat, double otherlon, double otherlat, int flag)
	{
		double result,convlon,convlat,otherconvlon,otherconvlat;

		convlon=mylon/57.2958;
		convlat=mylat/57.2958;
		otherconvlon=otherlon/57.2958;
		otherconvlat=otherlat/57.2958;

		if(flag==1)
			result=6378.7*Math.acos(Math.min(1.0,Math.sin(convlat)*Math.sin(otherconvlat)+Math.cos(convlat)*Math.cos(otherconvlat)*Math.cos(otherconvlon-convlon)));
		else
			result=3963.0*Math.acos(Math.min(1.0,Math.sin(convlat)*Math.sin(otherconvlat)+Math.cos(convlat)*Math.cos(otherconvlat)*Math.cos(otherconvlon-convlon)));         		

		return result;
	}
}
