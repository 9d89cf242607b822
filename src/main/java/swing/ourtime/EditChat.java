/*
 * An Android activity that shows a one-to-one chat as speech bubbles built at runtime inside a
 * scrolling relative layout. It reads the partner from the launching intent and asks the shared
 * network thread for the chat history. When "fromid" is nonzero, it first asks for the partner's
 * info, and that reply then requests the history. Replies reach mHandler by message code: history
 * pages fill slots reserved by PreAddText, and sent messages are appended. Incoming messages
 * arrive through onNewIntent, and scrolling up to the oldest loaded bubble requests the next older
 * page.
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
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Implements ScrollViewListener so the chat's ObservableScrollView reports every scroll to
 * onScrollChanged, which drives paging of older messages.
 */
public class EditChat extends Activity 
implements ScrollViewListener
{
	
	private static final String TAG = "editchat";
	ArrayList<MyItem> arItem;
	MyListAdapter MyAdapter;
	
	/**
	 * Counts bubbles appended live (pastflag 0). Together with the network thread's total, it
	 * decides whether a live message is the very first bubble and so gets no BELOW rule.
	 */
	int mNewTextCnt = 0;
	/**
	 * Number of past messages already filled in from history pages. Paging stops once it reaches
	 * the network thread's total count.
	 */
	int mPastCnt = 0;
	
	int mCurChatCnt = 0;
	
	/**
	 * Top of an already filled history text view, measured in root coordinates by getRelativeTop.
	 * Scrolling to or above it asks for the next page.
	 */
	int mCurToppos;
	/**
	 * Incremented each time an older page is requested. A new request goes out only while it
	 * equals mCurReceiveListPage, so at most one page is in flight.
	 */
	int mCurSendListPage = 0;
	/**
	 * Set from the network thread when a history page has been filled, which re-enables paging.
	 */
	int mCurReceiveListPage = 0;
    /**
     * Smallest text-view id filled with past content. The starting value 9999 means nothing has
     * been filled yet, and while it holds, onScrollChanged never pages.
     */
    int mCurMinTextid = 9999;
    long mChatlistuid = 0;
    /**
     * Plays the alert sound for notifications that are not shown as bubbles. It is released in
     * onDestroy.
     */
    MediaPlayer mPlayer;
    
    /**
     * Rounded avatar bitmaps. A null value makes AddOneText fall back to a gender icon: gender 0
     * gives icon1, any other value gives icon2.
     */
    Bitmap mhostbmp = null;
    Bitmap mpartnerbmp = null;
    int mhostgender = 0;
    int mpartnergender = 0;
    
    ProgressBar mProgCircle1;
    RelativeLayout linear;
    RelativeLayout mrl;
    
    String mCurchat;
    String mpartnername;
    long mpartneruid = 0;
    
    /**
     * 1 while a history page is being filled, so the runnable that AddOneText posts walks the
     * mImsi ids. 0 for a single live bubble, which uses the mCur ids.
     */
    char mbQue = 0;
    /**
     * Ids of the text, bubble image and avatar that AddOneText is building or filling. Callers set
     * all three before each call.
     */
    int mCurtextid;
    int mCurimgid;
    int mCuriconid;
    
    /**
     * Next free ids for bubbles added by PreAddText or live by AddOneText. The three advance
     * together, so bubble n uses 8888+n, 18888+n and 28888+n. Live messages therefore follow the
     * slots reserved for history.
     */
    int mTextid = 8888;
    int mImgid = 18888;
    int mIconImgid = 28888;
    
    /**
     * Ids and host-flag index that the posted runnables consume one per run while a history page
     * is queued. mHandler resets them for each page.
     */
    int mImsiTextid = 8889;
    int mImsiImgid = 18889;
    int mImsiIconid = 28888;
    int mImsiCnt = 0;
    /**
     * Pixel sizes converted once in onCreate. Per that code, dp5 holds 6 dp and dp50 holds 40 dp.
     */
    int dp10,dp5,dp2,dp50,dp18,dp250,dp1;
    
    /**
     * Total history size taken from the network thread when page 0 arrives. It is also the number
     * of reserved slots.
     */
    int mTotalChatCnt = 0;
    /**
     * Host flag of the last live bubble, read by its posted runnable when mbQue is 0.
     */
    char mCurHostFlag = 0;
    private float LastY = 0;
    char mbFirst = 0;
    
    
    MyItem mi;
    private ObservableScrollView mscView;
    OurtimeApp mYapp;
    /**
     * Shared network thread. Every request goes through it, and mHandler reads its fields directly
     * once a reply message arrives.
     */
    NetThread mmThread;
    
    /**
     * Used only by MainSearchLayout.onMeasure to post the delayed scroll to the bottom.
     */
    Handler mddhandler = new Handler();
    
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	     
	      
	      // Marks the application's run state and takes its network thread, which all requests in
	      // this class use.
	      mYapp = (OurtimeApp)getApplication();
	      mYapp.SetRunState(12);
	      mmThread = mYapp.getNetThread();
	      mPlayer = MediaPlayer.create(this, R.raw.alm1);
	      
	      // get intent data
	      Intent intent = getIntent();
	       
	      /*
	        Get the extra intent values.
	       */
	       
	       mpartneruid = intent.getLongExtra("useruid", 0);
	       // Both ids default to 0 when the extra is absent.
	       mChatlistuid = intent.getLongExtra("chatlistuid", 0);
	       mpartnername = intent.getStringExtra("name");
	       
	       // 0 means the caller already supplied gender and picture. Any other value makes the
	       // activity fetch them from the server, which arrives as message 50.
	       int fromid = intent.getIntExtra("fromid", 0);
	       
	       if (fromid == 0)
	       {
	    	   int picflag = intent.getIntExtra("picflag", 0);
	    	   mpartnergender = intent.getIntExtra("gender", 0);
	    	   
	    	   // With picflag 1 the partner picture comes from the application's stored chat
	    	   // bitmap. Otherwise it stays null and a gender icon is shown.
	    	   if (picflag == 1)
	    	   {
	    		   mpartnerbmp = mYapp.GetChatbmp();
	    	   }
	 
	       }
	      
	      try
	      {
	    	  // Constructing the layout inflates R.layout.chat and assigns linear. Every later
	    	  // findViewById in this class goes through linear, so this must come before any
	    	  // lookup.
	    	  MainSearchLayout searchLayout = new MainSearchLayout(this, null);
	    	    setContentView(searchLayout);
	    	    
	    	    // The host avatar is cropped to a square with rounded corners. Without a bitmap,
	    	    // the default gender icon is used.
	    	    if (mmThread.mMyBmp != null)
			      {
			    	  mhostbmp = ConvertRoundBitmap(mmThread.mMyBmp);
			      }
	    	    else
	    	    	mhostbmp = null;
	    	
	    	
		    	TextView mCaption = (TextView) linear.findViewById(R.id.nametitle);
		    	
		    	if (mCaption == null)
		    		Log.v(TAG,"caption null");
		    	String title = String.format("%s", mpartnername);
		    	mCaption.setText(title);
		    	
		    	
		    	// Pixel sizes must exist before the first bubble is built, because AddOneText
		    	// reads them for padding and widths.
		    	dp10 = PixelFromDP(10);
		    	dp5 = PixelFromDP(6);
		    	dp2 = PixelFromDP(2);
		    	dp50 = PixelFromDP(40);	    	
		    	dp18 = PixelFromDP(18);
		    	dp1 = PixelFromDP(1);
		    	dp250 = PixelFromDP(250);
		    			    	
		    	mscView = (ObservableScrollView) linear.findViewById(R.id.chatscr);
		    	// Registers this activity for scroll callbacks, which trigger loading of older
		    	// pages.
		    	mscView.setScrollViewListener(this);
		    	
		    	mrl =(RelativeLayout) linear.findViewById(R.id.relativescr2);
		    	mProgCircle1 = (ProgressBar) linear.findViewById(R.id.progcircle7);	    	
		    	
		    
				// The spinner stays up until mHandler hides it after a reply.
				mProgCircle1.setVisibility(View.VISIBLE);
				
		    	if (fromid == 0)
			    {
		    		 // SetHandle comes before each send so the reply is posted to this activity's
		    		 // mHandler. Page 0 with a remaining count of 0 asks for the newest page.
		    		 mmThread.SetHandle(mHandler);
		    		 mmThread.SendRequestChats(mCurSendListPage,0,mpartneruid,mChatlistuid);
			   
			    }
		    	else
		    	{
		    		// The partner-info reply (message 50) stores gender and picture, then requests
		    		// page 0 itself.
		    		mmThread.SetHandle(mHandler);
		    		mmThread.SendRequestSpcInfo(mpartneruid);
		    	}
	      }
	      catch (Exception e)
	      {
	    	  Log.v(TAG,"error message" + e.getMessage());
	      }
	}
	@Override
	  public void onScrollChanged(ObservableScrollView scrollView,int x, int y, int oldx, int oldy) {
			  
		 try
	      {
		    
			// Paging starts only after at least one history page has been filled, and only while
			// fewer past messages are loaded than the total.
			if (mCurMinTextid != 9999)
			{
				if (mPastCnt < mmThread.mTotalChatCnt)
				{
					// The top is re-measured on every scroll because adding bubbles moves views.
					TextView text = (TextView)linear.findViewById(mCurMinTextid);
					mCurToppos = getRelativeTop(text);
					// Asks for a page only when the scroll offset reaches that top, the thread
					// reports a further page (mNextSubflag 1), and the last request was answered.
					// For example, with page 1 sent and page 0 received, nothing is sent until
					// mHandler sets the received page to 1.
					if (y <= mCurToppos && mmThread.mNextSubflag == 1
							&& mCurReceiveListPage == mCurSendListPage)
					{
						// Worked example: with a total of 35 and 10 loaded, 25 is passed as the
						// remaining count.
						int remaincnt = mmThread.mTotalChatCnt - mPastCnt;
						mCurSendListPage++;
												
						mProgCircle1.setVisibility(View.VISIBLE);
						
					    mmThread.SetHandle(mHandler);
					    mmThread.SendRequestChats(mCurSendListPage,remaincnt,mpartneruid,mChatlistuid);
					
					}
				}
			}
	      }
	      catch (Exception e)
	      {
	    	  Log.v(TAG,"error message" + e.getMessage());
	      }
	  }
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        
        // Back returns RESULT_OK with no data and finishes. The event is still passed on to the
        // superclass.
        if(keyCode == KeyEvent.KEYCODE_BACK)                        //back key
        {
            setResult(RESULT_OK, null);
            finish();
        }
        
        return super.onKeyDown(keyCode, event);
    }
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	
		try	{
			// Frees the media player created in onCreate. The null check makes a repeated release
			// harmless.
			if (mPlayer != null)
			{
				mPlayer.release();
				mPlayer = null;
			}
		}
		catch (Exception e)	{
		    Log.v(TAG,"error message 3" + e.getMessage());
		}
	}
	
	@Override
    protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		 try
	      {
			 if (mYapp.GetRcvType() == 1)
		     {
				  long useruid = mYapp.GetRcvUid();
				  String msg = mYapp.GetRcvMsg();
				  String name = mYapp.GetRcvName();
				  String date = mYapp.GetRcvDate();
				  // A message from the current partner becomes a partner bubble (hostflag 0). A
				  // message from anyone else only sounds the alert and shows a toast.
				  if (useruid == mpartneruid)
				  {
					  // The message is shown here, so the application's new-message flag is
					  // cleared.
					  mYapp.SetNewmsgFlag((char)0);
				      char hostflag = 0;
					  int firstflag;
					  int pastflag = 0;
					  String chattext;
					 
					  // Text is passed through CheckStringOmit only when HaveRegId returns
					  // nonzero. Otherwise it is shown as received.
					  if (mYapp.HaveRegId() != 0)
					  {
						chattext = mYapp.CheckStringOmit(msg);
					  }
					  else
					  {
					    chattext = msg;
					  }
					  
				      // Live path: no queued page, and the ids come from the next-free counters.
				      mbQue = 0;
				      
				      mCurtextid = mTextid;
				      mCurimgid = mImgid;
				      mCuriconid = mIconImgid;
					 
					  // A live bubble is first only when there is no history and no earlier live
					  // bubble. Only then does it get no BELOW rule.
					  if (mmThread.mTotalChatCnt == 0 && mNewTextCnt == 0)
					  {
						firstflag = 1;
					  }
					  else
					     firstflag = 0;
					  
					  // This date has a four-digit year followed by two digits each for month,
					  // day, hour and minute. Shorter strings throw in substring, and the catch
					  // below handles it.
					  int year = Integer.parseInt(date.substring(0,4));
		              int month = Integer.parseInt(date.substring(4,6));
		              int day = Integer.parseInt(date.substring(6,8));
		              int hour = Integer.parseInt(date.substring(8,10));
		              int min = Integer.parseInt(date.substring(10,12));
		                  
		              // Calendar months are zero-based, hence the -1 here and the +1 when reading
		              // back. Adding the app's hour offset lets the calendar roll over, so 23:30
		              // with an offset of 2 becomes 1:30 on the next day.
		              Calendar calendar = new GregorianCalendar(year,month-1,day,hour,min);
		              calendar.add(Calendar.HOUR_OF_DAY,mYapp.getOffsetHrs());                  
		              year = calendar.get(Calendar.YEAR);
		              month = calendar.get(Calendar.MONTH)+1;
		              day = calendar.get(Calendar.DAY_OF_MONTH);
		              hour =  calendar.get(Calendar.HOUR_OF_DAY);
		              min = calendar.get(Calendar.MINUTE);
		              
		              // Month and day are unpadded and minutes are padded to two digits, so hour 9
		              // with minute 5 prints as 9:05.
		              String sssdate = String.format("%d-%d %d:%02d", month,day,hour,min);
		              
					  AddOneText(chattext,sssdate,name,hostflag,pastflag,firstflag);
				 }
				 else
				 {
					// sound alarm
					 if (mYapp.getSoundflag() == 1)
					 {
						 mPlayer.start();
					 }
						// Sender name followed by a fixed resource string.
						String showmsg = String.format("%s %s",mYapp.GetRcvName(),getResources().getString(R.string.sndmsg));
						Toast.makeText(this, showmsg, Toast.LENGTH_SHORT).show();
				
				  }
			  }
			  else if (mYapp.GetRcvType() == 2)
			  {
				  // Types 2 and 3 only sound the alert (if enabled) and show a toast with a
				  // type-specific resource string.
				  if (mYapp.getSoundflag() == 1)
					 {
						 mPlayer.start();
					}
				
					String showmsg = String.format("%s %s",mYapp.GetRcvName(),getResources().getString(R.string.reqfriend));
					Toast.makeText(this, showmsg, Toast.LENGTH_SHORT).show();
			  }
			  else if (mYapp.GetRcvType() == 3)
			  {
				  if (mYapp.getSoundflag() == 1)
					 {
						 mPlayer.start();
					 }
					String showmsg = String.format("%s %s",mYapp.GetRcvName(),getResources().getString(R.string.sendhot));
					Toast.makeText(this, showmsg, Toast.LENGTH_SHORT).show();	
				  
			  }
		 }
		 catch (Exception e) {
		       Log.v(TAG,"error message" + e.getMessage());
		  }
	}
	
	
	  @Override
	  public void onPause() {
	      super.onPause();  // Always call the superclass method first
	  }
	

	  
	  public void ConvertUnit(TextView tv, int height, int weight)
	  {
		  // Flag 1 shows centimetres and kilograms. Any other value shows feet, inches and pounds.
		  if (mYapp.getUnitflag() == 1)	//cm + kg
		  {
			   String imsistr = String.format("%dcm %dkg", height,weight);
			   tv.setText(imsistr);					  			  
		  }
		  else	//lbs + feet inch
		  {
			  
			  // Kilograms times 2.2, rounded, give pounds. Centimetres times 0.032808 give feet,
			  // and the fractional foot times 12 is truncated to inches. For example, 180 cm and
			  // 70 kg give 5'10" 154lbs.
			  int convertweight = (int) (Math.round((float)weight * 2.2));
			  float fh = (float) ((float)height * 0.032808);
			  int feet = (int) fh;
			  int inch = (int) (float) ((fh - (int)fh)*12.0);
			  String imsistr = String.format("%d'%d\" %dlbs", feet,inch,convertweight);						  
			  tv.setText(imsistr);
		 }
	  }
	  
	  public double GetDist(double mylon, double mylat, double otherlon, double otherlat, int flag)
	  {
		  
		  // Dividing degrees by 57.2958 (about 180/π) converts them to radians.
		  double myconvlon = mylon / 57.2958;
          double myconvlat = mylat / 57.2958;
          double otherconvlon = otherlon / 57.2958;
          double otherconvlat = otherlat / 57.2958;
          
          double dist;
          if (flag == 1)	//kilo
          {
        	  	// Spherical law of cosines with an Earth radius of 6378.7 km, or 3963.0 miles for
        	  	// any other flag. Math.min clamps rounding above 1.0 so acos never returns NaN.
        	  	// Two points on the equator one degree apart give about 111.3 km.
        	  	dist = 6378.7 * Math.acos(Math.min(1.0, Math.sin(myconvlat)*Math.sin(otherconvlat) +
                       Math.cos(myconvlat) * Math.cos(otherconvlat) * Math.cos(otherconvlon-myconvlon)));
          }
          else
          {
        	  	dist = 3963.0 * Math.acos(Math.min(1.0, Math.sin(myconvlat)*Math.sin(otherconvlat) +
        		                       Math.cos(myconvlat) * Math.cos(otherconvlat) * Math.cos(otherconvlon-myconvlon)));
          }
          
          return dist;
          
	  }
	   	  
	  /**
	   * Builds the profile dialog from mmThread.mdtuserinfo, which the network thread fills before
	   * sending message 5. Any failure is logged, leaving the remaining fields at their layout
	   * defaults.
	   */
	  public void MakeUserInfoDlg()
	  {
		  try
		  {
			  
			  LinearLayout linear = (LinearLayout) View.inflate(this, R.layout.imsiprofile, null);  
			  
			  AlertDialog.Builder builder = new AlertDialog.Builder(this);
			  builder.setView(linear);
			 
			  String imsistr = String.format("%s's Profile",mmThread.mdtuserinfo.uname);
			  builder.setTitle(imsistr);
			 
			  // The listener does nothing extra, because AlertDialog buttons dismiss the dialog
			  // themselves.
			  builder.setPositiveButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog,int whichButton){
				}
			  });
	  
			  AlertDialog dialog = builder.create();
				dialog.show();
				WindowManager.LayoutParams lp = new  WindowManager.LayoutParams();
				lp.copyFrom(dialog.getWindow().getAttributes());

				dialog.getWindow().setAttributes(lp);
	  				
				TextView txt = (TextView) linear.findViewById(R.id.profilename);
				txt.setText(mmThread.mdtuserinfo.uname);
							
				TextView txt1 = (TextView) linear.findViewById(R.id.profiledesc);
				
				// Last login uses a two-digit year, so 2000 is added below before building the
				// calendar.
				int year = Integer.parseInt(mmThread.mdtuserinfo.lastlogin.substring(0,2));
	              int month = Integer.parseInt(mmThread.mdtuserinfo.lastlogin.substring(2,4));
	              int day = Integer.parseInt(mmThread.mdtuserinfo.lastlogin.substring(4,6));
	              int hour = Integer.parseInt(mmThread.mdtuserinfo.lastlogin.substring(6,8));
	              int min = Integer.parseInt(mmThread.mdtuserinfo.lastlogin.substring(8,10));
	                  
	              year += 2000;
	              Calendar calendar = new GregorianCalendar(year,month-1,day,hour,min);
	              calendar.add(Calendar.HOUR_OF_DAY,mYapp.getOffsetHrs());                  
	              year = calendar.get(Calendar.YEAR);
	              month = calendar.get(Calendar.MONTH)+1;
	              day = calendar.get(Calendar.DAY_OF_MONTH);
	              hour =  calendar.get(Calendar.HOUR_OF_DAY);
	              min = calendar.get(Calendar.MINUTE);
	              
	              String sssdate = String.format("%d-%d %d:%02d", month,day,hour,min);
	              String strdesc = "";
	              // The status message, when present, goes on its own line above the last-login
	              // line.
	              if (mmThread.mdtuserinfo.umessage.length() > 0)
	              {
	            	  
	            	  strdesc = String.format("%s\n", mmThread.mdtuserinfo.umessage);
	            	 
	              }
	              
	              strdesc += String.format("%s%s",getResources().getString(R.string.lastlogin),sssdate);
	              txt1.setText(strdesc);
				
				TextView txt2 = (TextView) linear.findViewById(R.id.rloc);
				
				String strdist; 
				// Distance unit follows the same flag as ConvertUnit. %7.2f pads to seven
				// characters with two decimals.
				if (mYapp.getUnitflag() == 1)
				{
					double curdist = GetDist(mmThread.mMylon, mmThread.mMylat,
												mmThread.mdtuserinfo.ulon,mmThread.mdtuserinfo.ulat, 
												1);            
					strdist = String.format("%7.2f km %s",curdist,getResources().getString(R.string.away));
				}
				else
				{
					double curdist = GetDist(mmThread.mMylon, mmThread.mMylat,
												mmThread.mdtuserinfo.ulon,mmThread.mdtuserinfo.ulat, 
												0);            
					strdist = String.format("%7.2f miles %s",curdist,getResources().getString(R.string.away));
				}
				
				if (mmThread.mdtuserinfo.ulocation.length() > 0)
				{
					strdist += "\n";
					strdist += mmThread.mdtuserinfo.ulocation;
				}
				
				txt2.setText(strdist);
				
				String imsistr2;
				// Gender 0 shows the man string, and any other value shows the woman string.
				if (mmThread.mdtuserinfo.ugender == 0)
					imsistr2 = getResources().getString(R.string.man);
				else
					imsistr2 = getResources().getString(R.string.woman);
				
				imsistr = String.format("%d%s, %s",mmThread.mdtuserinfo.uage,getResources().getString(R.string.yo),imsistr2);
				TextView txt3 = (TextView) linear.findViewById(R.id.rage);
				txt3.setText(imsistr);
				
				TextView txt4 = (TextView) linear.findViewById(R.id.rstat);
				ConvertUnit(txt4, mmThread.mdtuserinfo.uheight, mmThread.mdtuserinfo.uweight);
				
				int index;
				TextView txt5 = (TextView) linear.findViewById(R.id.rethnic);
				String []ettr = getResources().getStringArray(R.array.ethinicity);
				index = mmThread.mdtuserinfo.uethnic;
				// Ethnicity is used directly as an array index. An out-of-range value throws, and
				// the catch leaves later fields unset.
				txt5.setText(ettr[index]);
				
				index = mmThread.mdtuserinfo.useeking;
				// Index 0 for seeking, a preferred age of 0 or less, or body type 0 leaves that
				// field as laid out.
				if (index != 0)
				{
					String []sktr = getResources().getStringArray(R.array.seek);
					TextView txt6 = (TextView) linear.findViewById(R.id.rseek);
					txt6.setText(sktr[index]);
				}
				
				index = mmThread.mdtuserinfo.preferage1;

				if (index > 0)
				{
					imsistr = String.format("%d ~ %d",mmThread.mdtuserinfo.preferage1,mmThread.mdtuserinfo.preferage2);
					TextView txt6 = (TextView) linear.findViewById(R.id.rpreferage);
					txt6.setText(imsistr);
				}
				
				index = mmThread.mdtuserinfo.upreferbody;
				if (index != 0)
				{
					String []bdtr = getResources().getStringArray(R.array.bodytype);
					TextView txt6 = (TextView) linear.findViewById(R.id.rpreferbody);
					txt6.setText(bdtr[index]);
				}
						
				if (mmThread.mdtuserinfo.uhobby.length() > 0)
				{
					String[] hbtr = getResources().getStringArray(R.array.hobby);
					String splitdata = mmThread.mdtuserinfo.uhobby;
					
					// Hobbies arrive as comma-separated indices into the hobby array, so "2,5"
					// shows entries 2 and 5 joined by a comma. A non-numeric entry, or more
					// entries than the array has, throws and is caught.
					String[] values = splitdata.split(","); 	
					String strhobby = "";
					int hobbynum = 0;
					int [] hobbyindex = new int[hbtr.length];
					for (int j = 0; j < values.length;j++)
			        {
			        	index = Integer.parseInt(values[j]);
			        	hobbyindex[hobbynum] = index;
						hobbynum++;			        	
			        }
					
					for (int j = 0; j < hobbynum;j++)
			        {
						if (j == 0)
						{
							strhobby = hbtr[hobbyindex[j]];
						}
						else
						{
							strhobby = strhobby.concat(",");
							strhobby = strhobby.concat(hbtr[hobbyindex[j]]);
						}
				    }
									
					TextView txt6 = (TextView) linear.findViewById(R.id.rhobby);
					txt6.setText(strhobby);
				}
				
				if (mmThread.mdtuserinfo.uprofile.length() > 0)
				{
					TextView txt6 = (TextView) linear.findViewById(R.id.raboutme);
					txt6.setText(mmThread.mdtuserinfo.uprofile);
				}
				
		  }
		  catch (Exception e)
	      {
	    	  Log.v(TAG,"error message" + e.getMessage());
	      }
	  }
	  
	  
	  /**
	   * Crops to a square before rounding. Wide images keep the centred part, so 300x200 gives
	   * sourceX 50 and a 200x200 square. Tall images keep the top width-by-width square, because
	   * sourceY stays 0.
	   */
	  public static Bitmap ConvertRoundBitmap(Bitmap bm)
	  {
		  Bitmap cropbm;
		  int sourceWidth = bm.getWidth();
		  int sourceHeight = bm.getHeight();
		  int sourceX = 0;
		  int sourceY = 0;
		  int destLength;
		  
		  if (sourceHeight > sourceWidth) {
		       // if image height > width, crop height
		       destLength =  sourceWidth;
		  }
		  else if (sourceWidth > sourceHeight) {
		       // if image width > heigh, crop width equal to heigh
		       sourceX = (sourceWidth-sourceHeight)/2;
		       destLength =  sourceHeight;
		  }
		  else
		  {
		       destLength =  sourceWidth;
		  }
		       cropbm = Bitmap.createBitmap(bm, sourceX,  sourceY, destLength, destLength);
		       
		       // The corner radius is 5 pixels, and no corner is forced square.
		       return getRoundedCornerBitmap(cropbm,5,cropbm.getWidth(),cropbm.getHeight(),false, false, false, false); 
	  }
	  
	  /**
	   * Paints an opaque rounded-rectangle mask on a transparent ARGB canvas. SRC_IN then keeps
	   * the input's pixels only where the mask was painted. Each square flag fills that corner's
	   * quadrant so the corner stays square.
	   */
	  public static  Bitmap getRoundedCornerBitmap(Bitmap input, int pixels , int w , int h , boolean squareTL, boolean squareTR, boolean squareBL, boolean squareBR  ) {
		   Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		   Canvas canvas = new Canvas(output);
		
		   final Paint paint1 = new Paint();
		   final Rect rect = new Rect(0, 0, w, h);
		   final RectF rectF = new RectF(rect);
		   final float roundPx = pixels;
		   paint1.setAntiAlias(true);
		   canvas.drawARGB(0, 0, 0, 0);
		   // Only the mask's alpha matters under SRC_IN. Its colour never reaches the output.
		   paint1.setColor(0xff424242);
		   canvas.drawRoundRect(rectF, roundPx, roundPx, paint1);
		
		   if (squareTL ){
		      canvas.drawRect(0, 0, w/2, h/2, paint1);
		   }
		   if (squareTR ){
		         canvas.drawRect(w/2, 0, w , h/2, paint1);
		   }
		   if (squareBL ){
		         canvas.drawRect(0, h/2, w/2 , h, paint1);
		   }
		   if (squareBR ){
		         canvas.drawRect(w/2, h/2, w , h, paint1);
		   }
		
		
		   paint1.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		   canvas.drawBitmap(input, rect, rect, paint1);
		
		   return output;
		  }
	  
	  /**
	   * Adds up getTop along the parent chain until the parent is the root view. The result is the
	   * view's top in root coordinates.
	   */
	  private int getRelativeTop(View myView) 
	  {    
		  if (myView.getParent() == myView.getRootView())
		        return myView.getTop();
		    else
		        return myView.getTop() + getRelativeTop((View) myView.getParent());
	  }
	  
	  /**
	   * Reserves one empty bubble slot (avatar, image and text) under the next ids, placed below
	   * the previous text unless it is first. History pages later find these views by id and fill
	   * them in, in any order.
	   */
	  public void PreAddText(int firstflag)
	  {
		  RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		  RelativeLayout.LayoutParams lparamimg = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		  RelativeLayout.LayoutParams lparamicon = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);

		  if (firstflag != 1)
          {
            lparam.addRule(RelativeLayout.BELOW,mTextid-1);
            lparamimg.addRule(RelativeLayout.BELOW,mTextid-1);
            lparamicon.addRule(RelativeLayout.BELOW,mTextid-1);
          }
          
          ImageView img = new ImageView(this);
          img.setId(mImgid);
          
          ImageView iconimg = new ImageView(this);
          iconimg.setId(mIconImgid);
          
          TextView text = new TextView(this);
          text.setId(mTextid);
          text.setTextSize(16);
          text.setHorizontallyScrolling(false);
          // Aligns the text's baseline with the bubble image of the same slot.
          lparam.addRule(RelativeLayout.ALIGN_BASELINE,mImgid);
          
          img.setLayoutParams(lparamimg);       
          text.setLayoutParams(lparam);
          iconimg.setLayoutParams(lparamicon);
          
          mrl.addView(iconimg);
          mrl.addView(img);
          mrl.addView(text);
          
          // Advancing all three counters keeps the text, image and avatar of one slot at the same
          // offset.
          mTextid++;
          mImgid++;
          mIconImgid++;
	  }
	  
	  /**
	   * With pastflag 1, fills a slot reserved by PreAddText at the mCur ids and tracks the
	   * smallest filled id for paging. Otherwise it creates new views with those ids. Either way,
	   * it adds a date label and a hidden measuring copy, then posts a runnable that sizes the
	   * bubble after layout.
	   */
	  public void AddOneText(String chattext,String chatdate,String name,char hostflag,int pastflag,int firstflag)
	  {
		  
		  try
	      {
			 
			  TextView text; 
			  ImageView img;
			  ImageView iconimg;
	
			  
			  // Reserved views already sit in the layout, so they are only looked up and restyled.
			  if (pastflag == 1)
			  {
				  if (mCurtextid < mCurMinTextid)
				   mCurMinTextid = mCurtextid;
				  
				  text = (TextView)linear.findViewById(mCurtextid);
				  img = (ImageView)linear.findViewById(mCurimgid);
				  iconimg = (ImageView)linear.findViewById(mCuriconid);
			  }
			  else
			  {
				  text = new TextView(this);
				  img = new ImageView(this);
				  iconimg = new ImageView(this);
			  }
			  
			  text.setText(chattext);
			  text.setTextColor(Color.BLACK);
			  text.setPadding(dp5,dp5,dp5,dp5);
	          text.setTextSize(16);
	          text.setHorizontallyScrolling(false);
	          
	          // invisible copy of the text, used to measure its natural width
	          TextView text3 = new TextView(this);
	          text3.setText(chattext);
	          text3.setPadding(dp5,dp5,dp5,dp5);
	          text3.setTextSize(16);
	          text3.setHorizontallyScrolling(false);
	          
	          // Date label, placed beside the bubble image and aligned to its top.
	          TextView text2 = new TextView(this);
			  text2.setText(chatdate);
			  text2.setTextColor(Color.BLUE);	          	          
	          text2.setPadding(dp2,dp10,dp2,dp2);
	          text2.setTextSize(12);
	          
	          // Flag 1 is the user's own message, with bubble style 1 and the user's avatar. A
	          // partner bubble uses style 2, and its avatar opens the profile dialog when tapped.
	          if (hostflag == 1)
			  {
				  
				  img.setImageResource(R.drawable.roundcornertalk1);
				  if (mhostbmp == null)	//default
				  {				  
					  if (mmThread.mMyGender == 0)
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
				  if (mpartnerbmp == null)
				  {				  				 					  
					  if (mpartnergender == 0)				  
						  iconimg.setImageResource(R.drawable.icon1);
					  else						  
						  iconimg.setImageResource(R.drawable.icon2);
				  }
				  else
					  iconimg.setImageBitmap(mpartnerbmp);
				  
				  iconimg.setOnClickListener(mImgClickListener);
				  
			  }
			
			  img.setPadding(dp2,dp2,dp2,dp2);
			  iconimg.setPadding(dp1,dp1,dp1,dp1);
			  // The bubble stays hidden until the posted runnable has resized it to the measured
			  // text.
			  img.setVisibility(View.INVISIBLE);
			  
			  if (pastflag != 1)
			  {
				  text.setId(mCurtextid);
				  img.setId(mCurimgid);
				  iconimg.setId(mCuriconid);
			  }
	          
	          img.setScaleType(ImageView.ScaleType.FIT_XY);
	          iconimg.setScaleType(ImageView.ScaleType.FIT_XY);
	                    
	          RelativeLayout.LayoutParams lparam3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
	          RelativeLayout.LayoutParams lparam;
	          // Texts over 17 characters get a fixed width of 250 dp so they wrap. Shorter ones
	          // wrap their content.
	          if (chattext.length() > 17)
	          {
	        	  lparam = new RelativeLayout.LayoutParams(dp250,RelativeLayout.LayoutParams.WRAP_CONTENT);  
	          }
	          else
	          {
	        	  lparam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
	          }
	          
	          RelativeLayout.LayoutParams lparam2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
	          RelativeLayout.LayoutParams lparamimg = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
	          RelativeLayout.LayoutParams lparamicon = new RelativeLayout.LayoutParams(dp50,dp50);
	          
	        		          	          	         
	          lparam.alignWithParent = true;
	          lparam2.alignWithParent = true;
	          lparamimg.alignWithParent = true;
	          lparamicon.alignWithParent = true;
	          lparam3.alignWithParent = true;
	          
	          // The bubble sits 18 dp lower, and the text, date and avatar are aligned to its top.
	          lparamimg.topMargin = dp18;
	          
	          if (firstflag != 1)
	          {
	            // Relies on consecutive ids: the previous bubble's text always has the current
	            // text id minus 1.
	            lparam.addRule(RelativeLayout.BELOW,mCurtextid-1);
	            lparamimg.addRule(RelativeLayout.BELOW,mCurtextid-1);
	            
	            lparam2.addRule(RelativeLayout.BELOW,mCurtextid-1);
	            lparamicon.addRule(RelativeLayout.BELOW,mCurtextid-1);
	          }
	          	          
	          if (hostflag == 1)
	          {
				  // The user's bubbles stack against the right edge beside the avatar, and the
				  // date sits left of the bubble. Partner bubbles start at the left, and the date
				  // sits to the right of the bubble.
				  lparamicon.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	        	  lparam.addRule(RelativeLayout.LEFT_OF,mCuriconid);
	        	  lparamimg.addRule(RelativeLayout.LEFT_OF,mCuriconid);
	        	  lparam2.addRule(RelativeLayout.LEFT_OF,mCurimgid);
	          }
	          else
	          {
	        	  lparamimg.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	        	  lparamicon.addRule(RelativeLayout.RIGHT_OF,mCuriconid);
	        	  lparam.addRule(RelativeLayout.RIGHT_OF,mCuriconid);
	        	  lparam2.addRule(RelativeLayout.RIGHT_OF,mCurimgid);
	          }
	          
	          lparam2.addRule(RelativeLayout.ALIGN_TOP,mCurimgid);
            lparam.addRule(RelativeLayout.ALIGN_TOP,mCurimgid);
            lparamicon.addRule(RelativeLayout.ALIGN_TOP,mCurimgid);

	          img.setLayoutParams(lparamimg);       
	          text.setLayoutParams(lparam);
	          text3.setLayoutParams(lparam3);
	          iconimg.setLayoutParams(lparamicon);

	          // Only newly created views are added and the counters advanced. Reserved slots
	          // already own their ids.
	          if (pastflag != 1)
			  {
				  mrl.addView(iconimg);
		          mrl.addView(img);
		          mrl.addView(text);
		          
		          mTextid++;
		          mImgid++;
		          mIconImgid++;
			  }
	          
	          Time tt = new Time();
	          tt.normalize(true);
	          
	          lparam2.addRule(RelativeLayout.ALIGN_TOP,mCurimgid);
	          text2.setLayoutParams(lparam2);
	          mrl.addView(text2);
	          
	          // The measuring copy is found again in the runnable at the text id plus 5000.
	          text3.setId(mCurtextid+5000);
	          text3.setLayoutParams(lparam3);
	          text3.setVisibility(View.INVISIBLE);
	          
	          mrl.addView(text3);
	          
	          setContentView(linear);
	          
	          // Only live bubbles count here. History is counted through mPastCnt.
	          if (pastflag != 1)
	              mNewTextCnt++;
				  	          
	          mCurHostFlag = hostflag;

	          // Runs after the next layout pass, when the hidden copy's width is known. When a
	          // page is queued, every AddOneText call finishes before any runnable runs, so the
	          // runnables take ids from the mImsi counters instead of the mCur fields. The mCur
	          // fields by then hold only the last message's ids.
	          mscView.post(new Runnable() { 
	                public void run() { 
	                	
	                	int thistextid;
	                	int thisimgid;
	                	int thisiconimg;
	                	char hostflag;
	                	
	                	if (mbQue == 1)
	                	{
	                		// Jumps to the bottom only for the first page, so loading older pages
	                		// does not move the view away from what the user is reading.
	                		if (mCurSendListPage == 0)
	                		{
	                			
		                   	   	mscView.fullScroll(View.FOCUS_DOWN); 	                   	   	
	                		}
	                							
		                	    thistextid = mImsiTextid;
		                	    thisimgid = mImsiImgid;
		                	    thisiconimg = mImsiIconid;
		                	    
		                	    mImsiTextid++;
				            	mImsiImgid++;
				            	mImsiIconid++;
				            	
		                	    // mImsiCnt counts down from the page's last index, matching the
		                	    // reversed order in which mHandler filled the slots.
		                	    hostflag = mmThread.mChatHostFlag[mImsiCnt];
		                	    mImsiCnt--; 
	                	}
	                	else
	                	{
		                    mscView.fullScroll(View.FOCUS_DOWN); 
		                        
		                    thistextid = mCurtextid;
		                	thisimgid = mCurimgid;
		                	thisiconimg = mCuriconid;
		                	hostflag = mCurHostFlag;
	                	}
	                 	
	                 	
	                    TextView text = (TextView)linear.findViewById(thistextid);
	               		TextView text3 = (TextView)linear.findViewById(thistextid+5000);
	               		
	               	    ImageView img = (ImageView)linear.findViewById(thisimgid); 	         
	               	    img.setVisibility(View.VISIBLE);
	                  
	               	 RelativeLayout.LayoutParams lparam2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
	               	 
	              	 // Measured width in dp. Below 195 dp, the bubble is the measured width plus 1
	              	 // dp; otherwise it matches the fixed-width text. For example, 300 px at
	              	 // density 2 gives 150 dp, so the bubble is 151 dp, or 302 px.
	              	 int dipwidth3 = DpFromPixel(text3.getWidth());
	              	 int convwidth = PixelFromDP(dipwidth3 + 1);
	              	
	              	 if (dipwidth3 < 195)
	          		 	lparam2.width = convwidth;
	          		 else
	          		 	lparam2.width = text.getWidth();	 
	              	 
	               	 lparam2.height = text.getHeight();
	               	 lparam2.alignWithParent = true;

	               	 
	               	 lparam2.topMargin = dp18;
	               	 
	              	 if (hostflag == 1)
	                 {	                	  
	             		 lparam2.addRule(RelativeLayout.LEFT_OF,thisiconimg);
	             		  // A short own message gets new text parameters aligned to the bubble's
	             		  // top and left of the avatar, so it sits inside the narrowed bubble.
	             		  if (dipwidth3 < 195)
	             		 {
		             		 RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		             		 lparam.alignWithParent = true;
		     	             
		     	             lparam.addRule(RelativeLayout.ALIGN_TOP,thisimgid);
		     	             lparam.addRule(RelativeLayout.LEFT_OF,thisiconimg);
		     	           
		     	             text.setLayoutParams(lparam);
	             		 }
	                 }
	                 else
	                 {
	                	 lparam2.addRule(RelativeLayout.RIGHT_OF,thisiconimg);
	                 }
	                 
	                if (mbQue == 1)
	                {
	                	// When mbFirst is set, one queued bubble skips the BELOW rule. Every other
	                	// bubble is placed under the previous text id.
	                	if (mbFirst == 1)
	                	{
	                		mbFirst = 0;
	                	}
	                	else
	                	{
	                		lparam2.addRule(RelativeLayout.BELOW,thistextid-1);
		                	TextView text4 = (TextView)linear.findViewById(thistextid-1);
	                	}	               
				  	          	 
	                }
	                else
	                {
	                	lparam2.addRule(RelativeLayout.BELOW,thistextid-1);
	                }
	                 
	                img.setLayoutParams(lparam2);
	               } 
	            }); 
	          
          }
		  catch (Exception e)
	      {
	    	  Log.v(TAG,"error message" + e.getMessage());
	      }
	  }
	  
		/**
		 * applyDimension multiplies by the display density, and the result is truncated. For
		 * example, 10 dp at density 1.5 gives 15 px.
		 */
		public int PixelFromDP(int DP)	
		{
			Resources r = mYapp.getContext().getResources();
			float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DP, r.getDisplayMetrics());
			return (int)px;    
		}
		  
		/**
		 * Divides by density and truncates, so 301 px at density 2 gives 150 dp.
		 */
		public int DpFromPixel(int pixel)
		{
			Resources r = mYapp.getContext().getResources();
			float scale = r.getDisplayMetrics().density;
			float dpval = (pixel / scale);
			
			return (int)dpval;
		}
		       

	  /**
	   * Root content view of the activity. Its constructor inflates the chat layout into itself
	   * and stores the result in the activity's linear field.
	   */
	  public class MainSearchLayout extends RelativeLayout {

		    public MainSearchLayout(Context context, AttributeSet attributeSet) {
		        super(context, attributeSet);        
		        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        linear = (RelativeLayout) li.inflate(R.layout.chat, this);
		              
		    }
		    
		    @Override
		    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {        
		        // When the proposed height is smaller than the current one, scroll the chat to the bottom.
		        final int proposedheight = MeasureSpec.getSize (heightMeasureSpec);

		        final int actualHeight = getHeight ();
		       
		        if (actualHeight > proposedheight) 
		        {
		          // The 100 ms delay lets the scroll run after the smaller layout has been
		          // applied, not against the old height.
		          mddhandler.postDelayed(new Runnable() {
		        	     @Override
		        	     public void run() {
		        	    	 mscView.fullScroll(View.FOCUS_DOWN); 
		        	     }
		         }, 100);   
		        }    
		       
		        super.onMeasure (widthMeasureSpec, heightMeasureSpec);
		    }
		  }
	  
	  /**
	   * Ignores empty input. The text goes through CheckString and is sent under the thread's
	   * current chat-list uid. The field is cleared at once, and the bubble only appears when the
	   * reply arrives as message 3.
	   */
	  public void mOnClick_SendChat(View v) throws Exception
	  {
		  EditText mEdit = (EditText)linear.findViewById(R.id.editchat);
		  
		 
		  try
	      {
			  String chattext = mEdit.getText().toString();
			  if (chattext.length() != 0)
			  {
				  String strchattext = mYapp.CheckString(chattext);
				  
				  mProgCircle1.setVisibility(View.VISIBLE);
				  mmThread.SetHandle(mHandler);				  
				  mmThread.SendChatData(mmThread.mChatListuid,mpartneruid,strchattext,1);
				  
				  mEdit.setText("");
			  }
	      }
		  catch (Exception e)
	      {
	    	  Log.v(TAG,"error message" + e.getMessage());
	      }
	  }
	  
	  /**
	   * Stores the partner's uid and name in the thread's user-info record, which supplies the
	   * dialog title, then requests the details. Message 5 later opens the dialog.
	   */
	  View.OnClickListener mImgClickListener = new View.OnClickListener() {
	        public void onClick(View v) {	             

	             	mmThread.mdtuserinfo.uid = mpartneruid;
	             	mmThread.mdtuserinfo.uname = mpartnername;
	             	
	             	mmThread.SetHandle(mHandler);
	             	mmThread.SendRequestDtUserImsiInfo(mmThread.mdtuserinfo.uid);
	         
	        }
	   };
	   
	  /**
	   * List adapter over MyItem rows that shows name, date and content. It inflates a row only
	   * when no recycled view is given.
	   */
	  class MyListAdapter extends BaseAdapter
	  {
		private static final String TAG = "mylistadater";
		Context maincon;	  
	    LayoutInflater Inflater;
	    ArrayList<MyItem> arSrc;
	    int layout;
	     
	    public MyListAdapter(Context context,int alayout, ArrayList<MyItem> aarSrc)
	    {
	      maincon = context;
	      Inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	      arSrc = aarSrc;
	      layout = alayout;
	    }
	   
	    public int getCount() {                
	      return arSrc.size();
	    }
	    
	   
	    /**
	     * Returns the row's name, not the MyItem itself. getItemId returns the position.
	     */
	    public String getItem(int position) {
	      return arSrc.get(position).Name;
	    }
	   
	  
	    public long getItemId(int position) {
	      return position;
	    }
	    
	    public View getView(int position, View convertView, ViewGroup parent) {
	   
	      if (convertView == null) {
	         convertView = Inflater.inflate(layout,parent,false);
	      }
	      
	      try
	      {
	    	        	  
	    	  TextView txt = (TextView)convertView.findViewById(R.id.chtextname);
	          txt.setText(arSrc.get(position).Name);
	          
	          TextView txt1 = (TextView)convertView.findViewById(R.id.chtextdate);
	          txt1.setText(arSrc.get(position).Date);
	          
	          TextView txt2 = (TextView)convertView.findViewById(R.id.chtextchat);
	          txt2.setText(arSrc.get(position).Content);
	          
	          
	          int index = mCurChatCnt;
	      }
	      catch (Exception e)
	      {
	    	  Log.v(TAG,"error message" + e.getMessage());
	      }
	     
	      
		  return convertView;
	    }
	  }

	  /**
	   * Plain holder for one row's icons, uid, name, date and content.
	   */
	  class MyItem
	  {
	    int Icon,lightIcon;
	    String Name,Date,Content;
	    long muid;
	    
	    MyItem(int aIcon,int licon,long aUid,String aName,String aDate,String aContent)
	    {
	      Icon = aIcon;
	      lightIcon = licon;
	      Name = aName;
	      muid = aUid;
	      Date = aDate;
	      Content = aContent;
	    }
	    
	  }

	/**
	 * Receives replies from the network thread, dispatched by msg.what. Every branch reads its
	 * data straight from the thread's fields.
	 */
	Handler mHandler = new Handler()
	  {
		 
	    public void handleMessage(Message msg)
	    {
    		// Code 12: one page of history has arrived.
    		if (msg.what == 12)
    		{
    			int firstflag;
    			int pastflag = 1;
    			try
    			{
     			// On page 0, one slot is reserved for every message in the total, so all history
     			// ids exist before any content arrives.
     			if (mmThread.mCurReceiveListPage2 == 0)
     			{
     				mTotalChatCnt = mmThread.mTotalChatCnt;
     				
     				for (int i = 0; i < mTotalChatCnt;i++)
	                  {
     					if (i ==0)
	                      firstflag = 1;
	                    else
	                      firstflag = 0;
	                    
	                    PreAddText(firstflag);
	                  }
     				mPastCnt = 0;
     			}
     			
     			// Slot offset of the oldest message in this page. For example, with a total of 35
     			// and pages of 10, page 0 gives 25 and page 1 gives 15. A last page of 5 at page 3
     			// gives 35-5-30 = 0.
     			int totalid = (mTotalChatCnt - mmThread.mChatContentCnt - (mmThread.mCurReceiveListPage2 * 10));
     			mChatlistuid = mmThread.mChatListuid;
     			
     			// A negative offset means the page does not fit the reserved slots. The spinner is
     			// hidden and nothing is drawn.
     			if (totalid < 0)
     			{
     				mProgCircle1.setVisibility(View.INVISIBLE);
     				return;
     			}
     			
     			mbQue = 1;

     			// Seeds the queued-runnable counters at this page's first slot and its last array
     			// index.
     			mImsiCnt = mmThread.mChatContentCnt-1;
     			mImsiTextid = 8888 + totalid;
     			mImsiImgid = 18888 + totalid;

     			mImsiIconid = 28888 + totalid;

     			mPastCnt += mmThread.mChatContentCnt;
                
                for(int i = 0; i < mmThread.mChatContentCnt;i++)
                {
					String name;
					String date;
					if (mmThread.mChatHostFlag[i] == 1)
						name = mmThread.mMyName;
					else
					    name = mmThread.mdtuserinfo.uname;
					
					// Slot totalid+i receives element count-1-i, so the thread's arrays run
					// newest-first while slots run oldest-first.
					int curindex =  totalid + i;
					int arrayindex = mmThread.mChatContentCnt - i -1;
			
					mCurtextid = 8888 + curindex;
					mCurimgid = 18888 + curindex;

					mCuriconid = 28888 + curindex;

					// Only slot 8888, the very first message, is laid out without a BELOW rule.
					if ((mCurtextid) == 8888)
					{
						firstflag = 1;
					}
					else
					{
						firstflag = 0;
					}
					
                    date = mmThread.mChatDate[arrayindex];
                    // History dates use a two-digit year, hence the 2000 added below.
                    int year = Integer.parseInt(date.substring(0,2));
                    int month = Integer.parseInt(date.substring(2,4));
                    int day = Integer.parseInt(date.substring(4,6));
                    int hour = Integer.parseInt(date.substring(6,8));
                    int min = Integer.parseInt(date.substring(8,10));
                   
                    year += 2000;
                    
                    Calendar calendar = new GregorianCalendar(year,month-1,day,hour,min);
                    calendar.add(Calendar.HOUR_OF_DAY,mYapp.getOffsetHrs());                    
                    	                           
                    year = calendar.get(Calendar.YEAR);
                    month = calendar.get(Calendar.MONTH)+1;
                    day = calendar.get(Calendar.DAY_OF_MONTH);
                    hour =  calendar.get(Calendar.HOUR_OF_DAY);
                    min = calendar.get(Calendar.MINUTE);
                    
                    String sssdate = String.format("%d-%d %d:%02d", month,day,hour,min);
                    	                    
					AddOneText(mmThread.mChatContent[arrayindex],sssdate,name,mmThread.mChatHostFlag[arrayindex],pastflag,firstflag);
                }
                
                
                // Records the position of the last slot filled and marks this page as received,
                // which lets onScrollChanged request the next one.
                final TextView text = (TextView)linear.findViewById(mCurtextid); 
                mCurToppos = getRelativeTop(text);
                mCurReceiveListPage = mmThread.mCurReceiveListPage2;
    			}
    			catch (Exception e)
    			{
    				Log.v(TAG,"error message" + e.getMessage());
    			}
    			mProgCircle1.setVisibility(View.INVISIBLE);
    		}
    		else if (msg.what == 3)
    		{
				// Code 3: the message the user just sent, appended live as their own bubble
				// (hostflag 1).
				String chattext = mYapp.CheckStringOmit(mmThread.mOneChat);

				char hostflag = 1;
				int pastflag = 0;
				int firstflag;		 
			    mbQue = 0;
			    
			    mCurtextid = mTextid;
			    mCurimgid = mImgid;
				mCuriconid = mIconImgid;
									 
			    if (mmThread.mTotalChatCnt == 0 && mNewTextCnt == 0)
				{
					firstflag = 1;
				}
				else
				     firstflag = 0;
			   							 
				int year = Integer.parseInt(mmThread.mOneChatDate.substring(0,2));
				int month = Integer.parseInt(mmThread.mOneChatDate.substring(2,4));
				int day = Integer.parseInt(mmThread.mOneChatDate.substring(4,6));
				int hour = Integer.parseInt(mmThread.mOneChatDate.substring(6,8));
				int min = Integer.parseInt(mmThread.mOneChatDate.substring(8,10));
		              
				year += 2000;
		                  
				Calendar calendar = new GregorianCalendar(year,month-1,day,hour,min);
				calendar.add(Calendar.HOUR_OF_DAY,mYapp.getOffsetHrs());                  
				year = calendar.get(Calendar.YEAR);
				month = calendar.get(Calendar.MONTH) + 1;
				day = calendar.get(Calendar.DAY_OF_MONTH);
				hour = calendar.get(Calendar.HOUR_OF_DAY);
				min = calendar.get(Calendar.MINUTE);
				          
				String sssdate = String.format("%d-%d %d:%02d", month,day,hour,min);
				  
				AddOneText(chattext,sssdate,mmThread.mMyName,hostflag,pastflag,firstflag);
    			
    			mProgCircle1.setVisibility(View.INVISIBLE);
    		}
    		else if (msg.what == 50)
    		{
    			mYapp.GetRcvUid();
	    		
	    		// Code 50: partner info. Gender and picture are stored, then page 0 of the chat is
	    		// requested.
	    		mpartnergender = mmThread.mSpcInfogender;
	    		
	    		if (mmThread.mSpcInfopicflag == 1)
	    		{
	    			if (mmThread.mbyteSpcpic != null)
					{			    			
					try
					{
				    	// Applies the same square crop and 5-pixel rounding as ConvertRoundBitmap.
				    	Bitmap curbm = BitmapFactory.decodeByteArray(mmThread.mbyteSpcpic, 0, mmThread.mbyteSpcpic.length);
				    	
				    	int sourceWidth = curbm.getWidth();
	          			int sourceHeight = curbm.getHeight();
	          			int sourceX = 0;
	          			int sourceY = 0;
	          			int destLength;
	          			if (sourceHeight > sourceWidth) 
	          			{
	          			       // if image height > width, crop height
	          			        destLength =  sourceWidth;
	          			}
	          			else if (sourceWidth > sourceHeight) {
	          			       // if image width > heigh, crop width equal to heigh
	          			       sourceX = (sourceWidth-sourceHeight)/2;
	          			       destLength =  sourceHeight;
	          			}
	          			else
	          			{
	          			       destLength =  sourceWidth;
	          			}
	          			Bitmap  cropbm = Bitmap.createBitmap(curbm, sourceX,  sourceY, destLength, destLength);
	          			mpartnerbmp = getRoundedCornerBitmap(cropbm,5,cropbm.getWidth(),cropbm.getHeight(),false, false, false, false); 
					}
					catch (Exception e)
					{
						// Bytes that do not decode leave the partner's gender icon.
						Log.v(TAG,"error message" + e.getMessage());
					}
				    }
				    else
						mpartnerbmp = null;
	    		}
	    		else
	    		{
	    			mpartnerbmp = null;
				}
				
	    		mmThread.SetHandle(mHandler);
      		  	// Requests the newest page with a remaining count of 0, as onCreate does when
      		  	// fromid is 0.
      		  	mmThread.SendRequestChats(0,0,mpartneruid,mChatlistuid);	    			
    		}
    		else if (msg.what == 61)
    		{
    			// Code 61: toast with the quoted name from the thread and a fixed resource string.
    			String toastmsg = String.format("'%s' %s", mmThread.mCheckName,getResources().getString(R.string.checked));
				Toast.makeText(EditChat.this, toastmsg, Toast.LENGTH_LONG).show();
    		}
    		else if (msg.what == 5)
    		{
    			try
    			{
    				// Code 5: the profile details are in mdtuserinfo, so the dialog is built.
    				// Errors are dropped here, and MakeUserInfoDlg logs its own.
    				MakeUserInfoDlg();
    			}
    			catch (Exception e)
    		    {
    		    	  
    		    }
    		}
	    }    	    
	  };
}
