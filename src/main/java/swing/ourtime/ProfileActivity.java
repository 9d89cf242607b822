/*
 * Shows a user's profile, which may be the viewer's own, from data held on the shared network
 * thread, and lets the viewer message, befriend, send a hot to, block or report that user.
 * onCreate registers mHandler with the thread and requests the user's details. The reply code 5
 * runs SetData, which fills the text fields, appends label and value rows, and shows placeholders
 * for each picture slot with a nonzero id. Later codes deliver each picture (SetPicData), pages of
 * the user's posts (appended to mBbsListItem and shown through BbsListAdapter), per-post
 * thumbnails, and feedback toasts. Each request first calls SetHandle(mHandler) so its reply
 * reaches this handler; the handler, the adapter and the click listeners share the paging flags
 * and counters held in fields.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Lays out profile1, sends requests through the shared NetThread, and updates its views from
 * mHandler, which is bound to the thread that created the activity.
 */
public class ProfileActivity  extends Activity {
	/**
	 * Shared network thread taken from the application; it holds the viewed user's info in
	 * mdtuserinfo, the viewer's own uid and location, and the buffers the handler reads after each
	 * reply code.
	 */
	NetThread mmThread;
	OurtimeApp mYapp;
	/**
	 * Full decoded pictures for slots 0 to 4, stored by SetPicData; mbm1 is passed to the chat and
	 * post screens through SetChatbmp.
	 */
	Bitmap mbm1=null;
	Bitmap mbm2=null;
	Bitmap mbm3=null;
	Bitmap mbm4=null;
	Bitmap mbm5=null;
	
	
	String mMsgtxt;
	AlertDialog mAbuserDialog;
	
	/**
	 * Thumbnails for picture slots 0 to 4; SetData and SetPicData map the slot index to these in
	 * this order.
	 */
	ImageView mImage1,mImage2,mImage3,mImage4,mImage5;
	TextView mCaption;
	
	View mPage1,mPage2;
	ProgressBar mProgCircle1;
	BbsListAdapter BbsAdapter;
	ListView mWriteList;
	ArrayList<BbsItem> mBbsListItem;
	BbsItem bi;
	TextView mTextNoData;
	/**
	 * Set to 0x01 once the first decoded picture has been copied into the background image, so
	 * later pictures leave the background alone.
	 */
	char mbSendReqPic=0x00;
	/**
	 * Page number of the last post-list request; getView compares it with the thread's received
	 * page so a new page is requested only after the previous one has arrived.
	 */
	int mCurSendListPage=0;
	int mCurReceiveListPage=0;
	/**
	 * Total posts appended so far across all pages; getView treats position mCurListCnt-1 as the
	 * last loaded row.
	 */
	int mCurListCnt=0;
	/**
	 * Index of the last chosen report reason; it preselects that choice the next time the report
	 * dialog opens and picks the reason string when sending.
	 */
	int mAbuserReportFlag=0;
	
	/**
	 * Next id for rows created by AddNewText and AddEmptyText; 1000 means no row has been added
	 * yet, and each new row is placed below the view with id mtextviewid-1.
	 */
	int mtextviewid=1000;
	String mRcvUid="";
	Button mBtnShowMenu;
	/**
	 * 0x00 while the menu buttons are shown, 0x01 while they are hidden; mOnClick_ControlMenu
	 * flips it.
	 */
	char	mbhide=0x00;
    /**
     * Set to 0x01 when a page of posts arrives, so later switches to the posts tab do not clear
     * and reload the list.
     */
    char mbreceivebbs=0x00;
    /**
     * 0x01 when no thumbnail downloads are pending for the current page, either because the page
     * had none or because code 99 arrived; getView requires it before requesting the next page and
     * clears it when it does.
     */
    char mbRecievePic=0x00;

    /**
     * Built on the first mOnClick_More call and reused afterwards; the block and report handlers
     * dismiss it, so they expect it to exist already.
     */
    AlertDialog mMoreDialog=null;

    
    static final private String TAG = "profileview";
    /**
     * Request code passed to startActivityForResult when a post is opened.
     */
    static final int ACT_WRITEBBS  = 1;
    
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		mYapp = (OurtimeApp)getApplication();
		mmThread=mYapp.getNetThread();
		mYapp.SetRunState(13);
		setContentView(R.layout.profile1);	
		try{
			mBtnShowMenu=(Button)findViewById(R.id.btnmenu);
			// On one's own profile the four action buttons and the menu toggle are hidden; the
			// action handlers also do nothing when the two uids match.
			if(mmThread.mdtuserinfo.uid==mmThread.mMyUid)
			{
				Button bt1=(Button)findViewById(R.id.menu1btn);
				Button bt2=(Button)findViewById(R.id.menu2btn);
				Button bt3=(Button)findViewById(R.id.menu3btn);
				Button bt4=(Button)findViewById(R.id.menu4btn);
				bt1.setVisibility(View.INVISIBLE);
				bt2.setVisibility(View.INVISIBLE);
				bt3.setVisibility(View.INVISIBLE);
				bt4.setVisibility(View.INVISIBLE);
				mBtnShowMenu.setVisibility(View.INVISIBLE);
			}
			
			
			
			mCaption = (TextView)findViewById(R.id.bartitle);
			if(mCaption==null) Log.v(TAG,"caption null");
			// Title and name come from the user info already on the thread, before the fresh
			// request below is answered.
			String title=String.format("%s\'s PAGE",mmThread.mdtuserinfo.uname);
			mCaption.setText(title);
			mImage1 = (ImageView) findViewById(R.id.picimg1);
			mImage2 = (ImageView) findViewById(R.id.picimg2);
			mImage3 = (ImageView) findViewById(R.id.picimg3);
			mImage4 = (ImageView) findViewById(R.id.picimg4);
			mImage5 = (ImageView) findViewById(R.id.picimg5);
			
			mImage1.setOnClickListener(mImgClickListener);
			mImage2.setOnClickListener(mImgClickListener);
			mImage3.setOnClickListener(mImgClickListener);
			mImage4.setOnClickListener(mImgClickListener);
			mImage5.setOnClickListener(mImgClickListener);
			TextView txt=(TextView)findViewById(R.id.profilename);
			txt.setText(mmThread.mdtuserinfo.uname);
			
			mPage1=(View)findViewById(R.id.userpage1);
			mPage2=(View)findViewById(R.id.userpage2);

			mTextNoData=(TextView)findViewById(R.id.nodatatext);
			
			findViewById(R.id.btnuserpage1).setOnClickListener(mClickListener);
			findViewById(R.id.btnuserpage2).setOnClickListener(mClickListener);

			// Page one is the starting tab, so its button is disabled to mark it as selected;
			// mClickListener swaps the enabled states on each tab change.
			Button btn=(Button)findViewById(R.id.btnuserpage1);
			btn.setEnabled(false);
			
			// Free-text report dialog, built once. On Send it rejects empty text with a toast;
			// otherwise it passes the text through CheckString and sends it as a report on the
			// viewed uid, and the reply comes back as code 47.
			final LinearLayout linear = (LinearLayout) View.inflate(this, R.layout.commentdlg, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				    try{
				    	EditText ed=(EditText)linear.findViewById(R.id.commenttxt);
				    	if(ed==null) Log.v(TAG,"ed null");
				    
				    	if(ed.getText().toString().length()==0){
				    		Toast.makeText(ProfileActivity.this, "you should fill text", Toast.LENGTH_SHORT).show();
				    	}else{
				    	
				    		String newtext = mYapp.CheckString(ed.getText().toString());
				    		mmThread.SetHandle(mHandler);
				    		mmThread.SendAbuserData(mmThread.mdtuserinfo.uid,newtext);
				    	}
				    }catch(Exception e){
				    	Log.v(TAG,"error message" + e.getMessage());
				    }
				}});
			builder.setNegativeButton("Cancel",null);
			builder.setView(linear);
			builder.setTitle("Abuser Report");
			mAbuserDialog=builder.create();
			
				
				
				
			// The adapter keeps a reference to this same list, so appending to mBbsListItem and
			// then calling notifyDataSetChanged is how new rows appear.
			mBbsListItem = new ArrayList<BbsItem>();
			BbsAdapter = new BbsListAdapter(this, R.layout.userbbslistcontent, mBbsListItem);

			mWriteList = (ListView) findViewById(R.id.writelist2);
			mWriteList.setAdapter(BbsAdapter);
			mWriteList.setOnItemClickListener(mBbsItemClickListener);
			
			mProgCircle1 = (ProgressBar) findViewById(R.id.progcircle9);
            // The spinner stays visible until code 5 (profile data) or code 41 (a page of posts)
            // hides it.
            mProgCircle1.setVisibility(View.VISIBLE);
            
			// Register the handler before sending, so the reply to the info request reaches this
			// activity.
			mmThread.SetHandle(mHandler);
			
			Intent intent = getIntent();
			
			if(intent!=null){
				mRcvUid=intent.getStringExtra("uid");
				
			}
			
			// Requests details for the uid already held in mdtuserinfo; the handler's code 5
			// branch then calls SetData, which reads the refreshed fields.
			mmThread.SendRequestDtUserInfo(mmThread.mdtuserinfo.uid);
			
			MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
			   
			  AdView adView = (AdView) findViewById(R.id.adView);
			  AdRequest adRequest = new AdRequest.Builder().build();
			  adView.loadAd(adRequest);
		}
		catch(Exception e){
			// Any failure during setup, such as a missing view, is only logged, and every setup
			// step after the failing one is skipped.
			Log.v(TAG,"error message 3" + e.getMessage());
		}
	}

	/**
	 * Toggles the four action buttons and relabels the toggle; it does nothing on one's own
	 * profile. Because mbhide starts at 0x00, the first call hides the buttons and shows "Show
	 * Menu".
	 */
	public void mOnClick_ControlMenu(View v)
	{
		
		if(mmThread.mdtuserinfo.uid!=mmThread.mMyUid){

			Button bt1=(Button)findViewById(R.id.menu1btn);
			Button bt2=(Button)findViewById(R.id.menu2btn);
			Button bt3=(Button)findViewById(R.id.menu3btn);
			Button bt4=(Button)findViewById(R.id.menu4btn);
			if(mbhide==0x01)
			{
				mBtnShowMenu.setText("Hide Menu");
				bt1.setVisibility(View.VISIBLE);
				bt2.setVisibility(View.VISIBLE);
				bt3.setVisibility(View.VISIBLE);
				bt4.setVisibility(View.VISIBLE);
				mbhide=0x00;
			}else{
				mBtnShowMenu.setText("Show Menu");
				bt1.setVisibility(View.INVISIBLE);
				bt2.setVisibility(View.INVISIBLE);
				bt3.setVisibility(View.INVISIBLE);
				bt4.setVisibility(View.INVISIBLE);
				mbhide=0x01;
			}
		}
			
	}
	public void mOnClick_mailbox(View v)
	{
	}
	
	/**
	 * Writes height and weight as cm and kg when the unit flag is 0x01, otherwise as feet, inches
	 * and pounds. Weight is multiplied by 2.2 and rounded. Height is multiplied by 0.032808 to get
	 * feet; the whole part gives the feet and the fraction times 12, truncated, gives the inches.
	 * For example, 180 cm and 70 kg give 5.905 ft, shown as 5'10" 154lbs.
	 */
	public void ConvertUnit(TextView txt,int height,int weight)
	{
		if(mYapp.getUnitflag()==0x01){
			String imsistr=String.format("%dcm %dkg",height,weight);
			txt.setText(imsistr);	
					
		}else{
			float fweight=weight;
			int convertweight=(int)Math.round(fweight*2.2);
			int feet;
			int inch;
			float fheight=height;
			float fheight2=(float)(fheight*0.032808);
			feet=(int)fheight2;
			float fheight3=feet;
			float finch=(fheight2-fheight3)*12;
			inch=(int)finch;
			String imsistr=String.format("%d\'%d\" %dlbs",feet,inch,convertweight);
			txt.setText(imsistr);	
					
		}
	}
	/**
	 * Converts dp to pixels by multiplying by the screen density and adding 0.5 before truncating,
	 * which rounds to the nearest pixel; for example, 7 dp at density 1.5 gives 10.5 + 0.5, which
	 * is 11.
	 */
	public int GetPixel(int dip){
		float padding_in_dp = dip;
		final float scale = this.getResources().getDisplayMetrics().density;
		int padding_in_px = (int) (padding_in_dp * scale + 0.5f);
		return padding_in_px;
	}
	
	/**
	 * Appends a blank four-line text row to rl1, below the last added row, or below rethnic when
	 * no row has been added yet; it uses up one id.
	 */
	public void AddEmptyText()
	{
		RelativeLayout rl=(RelativeLayout)findViewById(R.id.rl1);
		RelativeLayout.LayoutParams lparam1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		if(mtextviewid==1000)
			lparam1.addRule(RelativeLayout.BELOW,R.id.rethnic);
		else	
			lparam1.addRule(RelativeLayout.BELOW,mtextviewid-1);
		TextView tv1=new TextView(this);
		tv1.setTextColor(Color.BLACK);
		tv1.setId(mtextviewid);
		tv1.setTextAppearance(this, R.style.ProfileStyle1);
		tv1.setHorizontallyScrolling(false);
		tv1.setText("                \n                     \n                  \n                   ");
		tv1.setLayoutParams(lparam1);
		rl.addView(tv1);
		mtextviewid++;
		
	}
	
	/**
	 * Appends a label row and a value row to rl1, each placed below the previous one. The label
	 * takes id mtextviewid and the value the next id, so two calls starting from 1000 use ids 1000
	 * to 1003, and the next row goes below 1003.
	 */
	public void AddNewText(String txt1,String txt2)
	{
		RelativeLayout rl=(RelativeLayout)findViewById(R.id.rl1);
		RelativeLayout.LayoutParams lparam1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams lparam2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		if(mtextviewid==1000)
			lparam1.addRule(RelativeLayout.BELOW,R.id.rethnic);
		else	
			lparam1.addRule(RelativeLayout.BELOW,mtextviewid-1);
		
		TextView tv1=new TextView(this);
		TextView tv2=new TextView(this);
		tv1.setTextColor(Color.BLACK);
		tv1.setId(mtextviewid);
		tv1.setTextAppearance(this, R.style.ProfileStyle1);
		tv1.setHorizontallyScrolling(false);
		tv1.setText(txt1);
		tv1.setLayoutParams(lparam1);
		rl.addView(tv1);
		mtextviewid++;
		// The value row goes below the label just added, whose id is now mtextviewid-1; it is also
		// indented by 10 dp.
		lparam2.addRule(RelativeLayout.BELOW,mtextviewid-1);
		tv2.setTextAppearance(this, R.style.ProfileStyle2);
		tv2.setShadowLayer(1, 1, 1, Color.BLACK);
		tv2.setId(mtextviewid);
		int ipixel=GetPixel(10);
		lparam2.leftMargin=ipixel;
		tv2.setHorizontallyScrolling(false);
		tv2.setText(txt2);
		tv2.setLayoutParams(lparam2);
		rl.addView(tv2);
		mtextviewid++;

		
	}
	/**
	 * Returns a w by h copy of input with corners rounded to the given radius. A grey rounded
	 * rectangle is drawn as a mask, each true flag fills that corner's quadrant to square the
	 * corner again, and SRC_IN then draws the input only where the mask is opaque, so the result
	 * takes the mask's shape and the input's colours.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap input, int pixels , int w , int h , boolean squareTL, boolean squareTR, boolean squareBL, boolean squareBR  ) {
	    Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(output);

	    final Paint paint = new Paint();
	    final Rect rect = new Rect(0, 0, w, h);
	    final RectF rectF = new RectF(rect);
	    final float roundPx = pixels;

	    paint.setAntiAlias(true);
	    // Starts fully transparent so the area outside the rounded shape stays transparent after
	    // SRC_IN.
	    canvas.drawARGB(0, 0, 0, 0);
	    paint.setColor(0xff424242);
	    canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

	    if (squareTL ){
	        canvas.drawRect(0, 0, w/2, h/2, paint);
	    }
	    if (squareTR ){
	        canvas.drawRect(w/2, 0, w , h/2, paint);
	    }
	    if (squareBL ){
	        canvas.drawRect(0, h/2, w/2, h, paint);
	    }
	    if (squareBR ){
	        canvas.drawRect(w/2, h/2, w , h, paint);
	    }

	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	    // The same rectangle is used as source and destination, so the top-left w by h part of
	    // input is copied without scaling.
	    canvas.drawBitmap(input, rect, rect, paint);

	    return output;
	}
	
	/**
	 * Same conversion through TypedValue.applyDimension, but the cast truncates instead of
	 * rounding, so 7 dp at density 1.5 gives 10 here and 11 from GetPixel.
	 */
	public int getPixel(int dip)
	{
		Resources r = getResources();
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
			    r.getDisplayMetrics());
		return (int)px;		
	}
	
	/**
	 * Great-circle distance by the spherical law of cosines. Degrees are divided by 57.2958 to get
	 * radians, and the central angle is scaled by 6378.7 (Earth's radius in km) when flag is 0x01,
	 * otherwise by 3963.0 (in miles). Math.min caps the cosine at 1.0 so that rounding for two
	 * identical points cannot make acos return NaN; such points give 0.
	 */
	public double GetDist(double mylon,double mylat,double otherlon,double otherlat,int flag)
	{
		double dist;
		double myconvlon=mylon/57.2958;
		double myconvlat=mylat/57.2958;
		double otherconvlon=otherlon/57.2958;
		double otherconvlat=otherlat/57.2958;
		if(flag==0x01)
			dist=6378.7*Math.acos(Math.min(1.0,Math.sin(myconvlat)*Math.sin(otherconvlat)+Math.cos(myconvlat)*Math.cos(otherconvlat)*Math.cos(otherconvlon-myconvlon)));
		else
			dist=3963.0*Math.acos(Math.min(1.0,Math.sin(myconvlat)*Math.sin(otherconvlat)+Math.cos(myconvlat)*Math.cos(otherconvlat)*Math.cos(otherconvlon-myconvlon)));
		return dist;
	}
	
	
	/**
	 * Fills the profile views from mdtuserinfo after code 5. Any exception, such as a malformed
	 * date or an index outside a string array, is logged and ends the method, so the fields and
	 * picture slots after that point stay unset.
	 */
	public void SetData()
	{
		try{		
		TextView txt=(TextView)findViewById(R.id.profiledesc);
		
		int year,month,day,hour,min;
		// lastlogin is read as ten digits, YYMMDDhhmm, with the two-digit year taken as 2000 plus
		// YY.
		year=Integer.parseInt(mmThread.mdtuserinfo.lastlogin.substring(0, 2));
		month=Integer.parseInt(mmThread.mdtuserinfo.lastlogin.substring(2, 4));
		day=Integer.parseInt(mmThread.mdtuserinfo.lastlogin.substring(4, 6));
		hour=Integer.parseInt(mmThread.mdtuserinfo.lastlogin.substring(6, 8));
		min=Integer.parseInt(mmThread.mdtuserinfo.lastlogin.substring(8, 10));

		Calendar calendar = new GregorianCalendar(2000+year,month-1,day,hour,min);
	    // Adding the offset hours lets Calendar carry into the day, month and year; for example,
	    // hour 23 plus an offset of 2 becomes hour 1 of the next day.
	    calendar.add(Calendar.HOUR_OF_DAY, mYapp.getOffsetHrs());
	    
		year=calendar.get(Calendar.YEAR);
		// Calendar months are 0-based, so 1 is added back before the date is printed as month-day
		// hour:minute with two-digit minutes.
		month=calendar.get(Calendar.MONTH);
		month++;
		day=calendar.get(Calendar.DAY_OF_MONTH);
		hour=calendar.get(Calendar.HOUR_OF_DAY);
		min=calendar.get(Calendar.MINUTE);
		String sssdate;
		sssdate=String.format("%d-%d %d:%02d", month,day,hour,min);

		
		String strdesc="";
		if(mmThread.mdtuserinfo.umessage.length()>0){
			strdesc=String.format("%s\n",mmThread.mdtuserinfo.umessage);
		
		}
		strdesc=strdesc+String.format("%s %s",getResources().getString(R.string.lastlogin),sssdate);
		
		txt.setText(strdesc);
		
		txt=(TextView)findViewById(R.id.rloc);
		String strdist;
		// Unit flag 0x01 selects kilometres and any other value miles; the same flag chooses
		// metric or imperial in ConvertUnit.
		if(mYapp.getUnitflag()==0x01){
			double curdist;
			curdist=GetDist(mmThread.mMylon,mmThread.mMylat,mmThread.mdtuserinfo.ulon,mmThread.mdtuserinfo.ulat,1);		
			strdist=String.format("%7.2f km %s",curdist,getResources().getString(R.string.away));
		}else
		{
			double curdist;  
			curdist=GetDist(mmThread.mMylon,mmThread.mMylat,mmThread.mdtuserinfo.ulon,mmThread.mdtuserinfo.ulat,0);		
			strdist=String.format("%7.2f miles %s",curdist,getResources().getString(R.string.away));
		}
		if(mmThread.mdtuserinfo.ulocation.length()>0)
		{
			strdist=strdist+"\n";
			strdist=strdist+mmThread.mdtuserinfo.ulocation;
		}
		txt.setText(strdist);
		String imsistr2;
		// A ugender of 0x00 is shown as man and any other value as woman.
		if(mmThread.mdtuserinfo.ugender==0x00)
			imsistr2=getResources().getString(R.string.man);
		else
			imsistr2=getResources().getString(R.string.woman);

		String imsistr=String.format("%d%s, %s",mmThread.mdtuserinfo.uage,getResources().getString(R.string.yo),imsistr2);
		txt=(TextView)findViewById(R.id.rage);
		txt.setText(imsistr);
		
		txt=(TextView)findViewById(R.id.rstat);
		ConvertUnit(txt,mmThread.mdtuserinfo.uheight,mmThread.mdtuserinfo.uweight);	
 
		txt=(TextView)findViewById(R.id.rinterest);
		
		// Only the values 0x00, 0x01 and 0x02 set the text; any other value leaves the text from
		// the layout.
		if(mmThread.mdtuserinfo.uintrest==0x00)
			txt.setText(getResources().getString(R.string.both));
		else if(mmThread.mdtuserinfo.uintrest==0x01)
			txt.setText(getResources().getString(R.string.man));
		else if(mmThread.mdtuserinfo.uintrest==0x02)
			txt.setText(getResources().getString(R.string.woman));
		
		txt=(TextView)findViewById(R.id.rethnic);
		String ettr[] = getResources().getStringArray(R.array.ethinicity);
		
		int index;
		index=mmThread.mdtuserinfo.uethnic;
		// uethnic indexes the ethinicity array directly; the rethnic view is also the anchor for
		// the first added row.
		txt.setText(ettr[index]);
		index=mmThread.mdtuserinfo.useeking;
		// For seeking and preferred body type, index zero means not set and no row is added;
		// preferred age needs a positive lower bound and is shown as "lower ~ upper".
		if(index!=0){
			String sktr[] = getResources().getStringArray(R.array.seek);

			AddNewText(getResources().getString(R.string.seek),sktr[index]);
		}	
		index=mmThread.mdtuserinfo.preferage1;
		
		if(index>0){
			imsistr=String.format("%d ~ %d", mmThread.mdtuserinfo.preferage1,mmThread.mdtuserinfo.preferage2);
			AddNewText(getResources().getString(R.string.prefage),imsistr);
		}
		index=mmThread.mdtuserinfo.upreferbody;
		if(index!=0){
			String bdtr[] = getResources().getStringArray(R.array.bodytype);
	
			AddNewText(getResources().getString(R.string.prefbody),bdtr[index]);
		}	
		if(mmThread.mdtuserinfo.uhobby.length()>0){
			String hbtr[] = getResources().getStringArray(R.array.hobby);
			
			String strhobby="";
			String splitdata = mmThread.mdtuserinfo.uhobby;
    
	    	// uhobby is a comma-separated list of indexes into the hobby array; for example, "1,3"
	    	// gives the names at positions 1 and 3 joined by a comma. hobbyindex is sized to the
	    	// number of hobby names.
	    	String[] values  = splitdata.split(",");
    
	    	int hobbynum=0;
	    	int hobbyindex[]=new int[hbtr.length];
	    	for(int i = 0; i < values.length; i++) {
	    		hobbyindex[hobbynum]=Integer.parseInt(values[i]);
	    		hobbynum++;
	    	}
	    	for(int i=0;i<hobbynum;i++){
	    		if(i==0) strhobby=hbtr[hobbyindex[i]];
	    		else{
	    			strhobby=strhobby.concat(","); 
	    			strhobby=strhobby.concat(hbtr[hobbyindex[i]]);
	    		}
	    	}		
			AddNewText(getResources().getString(R.string.hobby),strhobby);
		}	
	    	
		if(mmThread.mdtuserinfo.uprofile.length()>0){
			AddNewText(getResources().getString(R.string.aboutme),mmThread.mdtuserinfo.uprofile);
		}
		// Added after all optional rows, so the blank row always ends the chain.
		AddEmptyText();

		
		ImageView img;
		// Each of the five slots with a nonzero picture id shows a loading image until SetPicData
		// replaces it; the other slots are hidden.
		for(int i=0;i<5;i++){
	    	if(i==0){    		
	    		img=mImage1;    		
	    	}else if(i==1){    		
	    		img=mImage2;    		
	    	}else if(i==2){    		
	    		img=mImage3;    		
	    	}else if(i==3){    		
	    		img=mImage4;    		
	    	}else {    		
	    		img=mImage5;    		
	    	}
	    		
			if(mmThread.mdtuserinfo.upicuid[i]>0){
				img.setVisibility(View.VISIBLE);
				img.setImageResource(R.drawable.loading_round);	
			}else{
				img.setVisibility(View.INVISIBLE);
			}
		}	
		}catch(Exception e){
			Log.v(TAG,"error message 3" + e.getMessage());
		}
		
	}
	/**
	 * Called with the slot index from code 49; indexes outside 0 to 4 are ignored. The slot's
	 * bytes from the thread are decoded only when the slot has a picture id and data; the result
	 * is square-cropped and rounded for the thumbnail, and the full bitmap is kept in mbm1 to
	 * mbm5.
	 */
	public void SetPicData(int i)
	{
		ImageView img;
		if(i>=0&&i<=4){
			if(i==0){    		
				img=mImage1;    		
			}else if(i==1){    		
				img=mImage2;    		
			}else if(i==2){    		
				img=mImage3;    		
			}else if(i==3){    		
				img=mImage4;    		
			}else {    		
				img=mImage5;    		
			}		
		
			if(mmThread.mdtuserinfo.upicuid[i]>0&&mmThread.mbytepic[i]!=null){
				byte[] pdata = mmThread.mbytepic[i];
				Bitmap bm=BitmapFactory.decodeByteArray(pdata, 0, pdata.length);
			    if(bm!=null){
		        	int sourceWidth = bm.getWidth();
		            int sourceHeight = bm.getHeight();
		            int sourceX=0;
		            int sourceY=0;
		            int destLength;
		                   
		            // Portrait images keep the top square and landscape images the centred square;
		            // for example, 400x300 gives a 300 square starting at x 50, and 300x400 gives
		            // a 300 square at the top.
		            if(sourceHeight>sourceWidth) {
		            	destLength = sourceWidth;
		            	sourceY = 0;
		            } 
		            else 
		            { 
		            	if(sourceWidth>sourceHeight)
		            	{
		            		destLength = sourceHeight;
		            		sourceX = (sourceWidth - sourceHeight) / 2;
		            	}
		            	else
		            	{
		            		destLength = sourceWidth;
		            	}
		            }
		               
		            Bitmap cropbm=Bitmap.createBitmap(bm, sourceX, sourceY, destLength, destLength);

		            Bitmap rounder = getRoundedCornerBitmap(cropbm, 5 , cropbm.getWidth() , cropbm.getHeight() , false , false , false , false);
		            img.setImageBitmap(rounder);
					// Only the first decoded picture becomes the background at alpha 150; code 23
					// can still replace the background later.
					if(mbSendReqPic==0x00){
					    ImageView bgimg=(ImageView)findViewById(R.id.bgimg);
					    bgimg.setImageBitmap(bm);
					    bgimg.setAlpha(150);	
					    mbSendReqPic=0x01;
					}
			    }
			    // This runs even when decoding returned null, so the slot then holds null, and a
			    // null mbm1 sends picflag 0 to the chat and post screens.
			    if(i==0)
			    	mbm1=bm;
			    else if(i==1)	
			    	mbm2=bm;
			    else if(i==2)	
			    	mbm3=bm;
			    else if(i==3)	
			    	mbm4=bm;
			    else
			    	mbm5=bm;
			}	
		}
    }		
			
	/**
	 * Opens the chat screen for the viewed user as a new chat (chatlistuid 0); picflag tells it
	 * whether mbm1 was passed through SetChatbmp. finish() removes this profile from the back
	 * stack.
	 */
	public void mOnClick_Sendmessage(View v)
	{
	    try{
	    	if(mmThread.mdtuserinfo.uid!=mmThread.mMyUid) {
		    	Intent intent = new Intent(this,EditChat.class);
		    	intent.putExtra("name", mmThread.mdtuserinfo.uname);
				intent.putExtra("useruid", mmThread.mdtuserinfo.uid);
	        	intent.putExtra("gender",	mmThread.mdtuserinfo.ugender);
				intent.putExtra("chatlistuid", 0);
	    		if(mbm1==null)
	    			intent.putExtra("picflag", 0);
	    		else{
	    			intent.putExtra("picflag", 1);
	    			mYapp.SetChatbmp(mbm1);
	    		}
	        	startActivity(intent);
	        	finish();
	    	}     
	    }catch(Exception e){
	    	Log.v(TAG,"error message" + e.getMessage());
	    }  		
	}
	
	/**
	 * Used for both buttons of the friend-request dialog; only the positive button sends, and the
	 * reply arrives as code 16.
	 */
	DialogInterface.OnClickListener mClick1 = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton){
        	if (whichButton == DialogInterface.BUTTON_POSITIVE) {
    			mmThread.SetHandle(mHandler);
    			mmThread.SendRequestFriend(mmThread.mdtuserinfo.uid,1);  
    		}
        } 
	};

	/**
	 * Asks for confirmation before sending a friend request; does nothing on one's own profile.
	 */
	public void mOnClick_Reqfriend(View v)
	{
		try{
			if(mmThread.mdtuserinfo.uid!=mmThread.mMyUid) {
				mMsgtxt = getResources().getString(R.string.reqfriend2);
			      
			      new AlertDialog.Builder(this)
			      .setMessage(mMsgtxt)
			      .setPositiveButton(getResources().getString(R.string.yes), mClick1)
			      .setNegativeButton(getResources().getString(R.string.cancel), mClick1).show();
			      
				 
			}
		}catch(Exception e){
	    	Log.v(TAG,"error message" + e.getMessage());
	    } 
	}
	
	/**
	 * Same confirmation step for a hot; mClick2 sends it.
	 */
	public void mOnClick_Sendhot(View v)
	{
		if(mmThread.mdtuserinfo.uid!=mmThread.mMyUid) {
			try{
			
	    		mMsgtxt = getResources().getString(R.string.reqhot);
			      
			      new AlertDialog.Builder(this)
			      .setMessage(mMsgtxt)
			      .setPositiveButton(getResources().getString(R.string.yes), mClick2)
			      .setNegativeButton(getResources().getString(R.string.cancel), mClick2).show();
			      
			}catch(Exception e){
		    	Log.v(TAG,"error message 3" + e.getMessage());
		    } 
		}
	}
	/**
	 * The More dialog's layout is inflated once, and the same dialog is shown on later calls.
	 */
	public void mOnClick_More(View v)
	{
 		if(mMoreDialog==null){
    		final LinearLayout linear = (LinearLayout) View.inflate(this, R.layout.moredlg, null);
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setView(linear);
    		builder.setNegativeButton("Cancel",null);
    		builder.setTitle("");
    		mMoreDialog =builder.create();	    			
	   	}
		mMoreDialog.show();
	}
	
	/**
	 * Closes the More dialog, then asks for confirmation of the block; mClick3 sends it.
	 */
	public void mOnClick_SendBlock(View v)
	{
		if(mmThread.mdtuserinfo.uid!=mmThread.mMyUid) {
			mMoreDialog.dismiss();
			try{
				mMsgtxt = getResources().getString(R.string.reqblock);
				
			     new AlertDialog.Builder(this)
			     .setMessage(mMsgtxt)
			     .setPositiveButton(getResources().getString(R.string.yes), mClick3)
			     .setNegativeButton(getResources().getString(R.string.cancel), mClick3).show();
			
			}catch(Exception e){
				Log.v(TAG,"error message 3" + e.getMessage());
			} 
		}
	}
	
	/**
	 * Shows a single-choice list of report reasons with the last choice preselected; picking an
	 * item only records its index, and Send (mClick4) looks up the reason again by that index.
	 */
	public void mOnClick_Sendabuser(View v)
	{
		if(mmThread.mdtuserinfo.uid!=mmThread.mMyUid) {
			mMoreDialog.dismiss();
			try{
				new AlertDialog.Builder(this)
				.setSingleChoiceItems(R.array.abuserreport, mAbuserReportFlag, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						getResources().getStringArray(R.array.abuserreport);
						mAbuserReportFlag=which;
				} }).setPositiveButton(getResources().getString(R.string.send),mClick4)
				.setNegativeButton(getResources().getString(R.string.cancel),mClick4).show();
			  
			}catch(Exception e){
				    	Log.v(TAG,"error message" + e.getMessage());
			} 
		}
	}
	
	
	/**
	 * The positive button sends a hot for the viewed uid; the handler shows mHotFeedback under
	 * code 6 or 68.
	 */
	DialogInterface.OnClickListener mClick2 = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton){
        	if (whichButton == DialogInterface.BUTTON_POSITIVE) {
    			mmThread.SetHandle(mHandler);
				mmThread.SendHot(mmThread.mdtuserinfo.uid);	
			}
		} 
	};
	
	/**
	 * The positive button sends a block for the viewed uid.
	 */
	DialogInterface.OnClickListener mClick3 = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton){
        	if (whichButton == DialogInterface.BUTTON_POSITIVE) {
    			mmThread.SetHandle(mHandler);
    			mmThread.SendBlockData(mmThread.mdtuserinfo.uid);   
			}
		} 
	};
	 
	/**
	 * Sends the reason string at mAbuserReportFlag; the result comes back as code 47 in
	 * mAbuserFeedback.
	 */
	DialogInterface.OnClickListener mClick4 = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton){
		    if (whichButton == DialogInterface.BUTTON_POSITIVE) {
		    	String[] reasons = getResources().getStringArray(R.array.abuserreport);
		    	mmThread.SetHandle(mHandler);
		    	mmThread.SendAbuserData(mmThread.mdtuserinfo.uid,reasons[mAbuserReportFlag]);   
			}
		} 
	};
    	
    /**
     * Tab switch: both pages are hidden first, then the chosen page is shown and its button
     * disabled.
     */
    View.OnClickListener mClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			
			mPage1.setVisibility(View.INVISIBLE);
			mPage2.setVisibility(View.INVISIBLE);
			Button btn1=(Button) findViewById(R.id.btnuserpage1);
			Button btn2=(Button) findViewById(R.id.btnuserpage2);
			
			switch(v.getId()){
			case R.id.btnuserpage1:
				btn1.setEnabled(false);
				btn2.setEnabled(true);
				mPage1.setVisibility(View.VISIBLE);
				
				// The menu toggle comes back only when viewing someone else, matching the hiding
				// in onCreate.
				if(mmThread.mdtuserinfo.uid!=mmThread.mMyUid)
				    mBtnShowMenu.setVisibility(View.VISIBLE);

				break;


			case R.id.btnuserpage2:
				btn1.setEnabled(true);
				btn2.setEnabled(false);
				
                // The first visit to the posts tab clears the list and requests page 0; once code
                // 41 sets mbreceivebbs, later visits show the list already loaded.
                if(mbreceivebbs==0x00){
				
					mBbsListItem.clear();
				    mProgCircle1.setVisibility(View.VISIBLE);
				    mmThread.SetHandle(mHandler);
				    mmThread.SendRequestUserBbs(0,mmThread.mdtuserinfo.uid,0);  
                }
                mPage2.setVisibility(View.VISIBLE);
				// The menu toggle is hidden while the posts tab is shown.
				mBtnShowMenu.setVisibility(View.INVISIBLE);
				break;

			}
		}
	};
   
    /**
     * A tap on a picture slot that has an id stores that id in mCurSelPicUid on the shared thread,
     * then opens PictureActivity with pinindex 1 to 5 for slots 0 to 4; taps on empty slots are
     * ignored.
     */
    View.OnClickListener mImgClickListener =new View.OnClickListener(){
    	public void onClick(View v){
    		switch(v.getId()){
    		
    			case R.id.picimg1:
    				if(mmThread.mdtuserinfo.upicuid[0]>0)
    				{
    					mmThread.mCurSelPicUid=mmThread.mdtuserinfo.upicuid[0];
    					Intent intent=new Intent(ProfileActivity.this,PictureActivity.class);
    					intent.putExtra("id",1);
    					intent.putExtra("pinindex",1);
    					startActivity(intent);
    				}
    				break;
    			
    			case R.id.picimg2:
    				if(mmThread.mdtuserinfo.upicuid[1]>0)
    				{
    					try{
    						mmThread.mCurSelPicUid=mmThread.mdtuserinfo.upicuid[1];	
    						Intent intent=new Intent(ProfileActivity.this,PictureActivity.class);
    						intent.putExtra("id",1);
    						intent.putExtra("pinindex",2);
    						
    						startActivity(intent);
    					}catch(Exception e){
    						Log.v(TAG,"error message 3" + e.getMessage());
    					}	
    				}
    				break;
    			
    			case R.id.picimg3:
    				if(mmThread.mdtuserinfo.upicuid[2]>0)
    				{
    					mmThread.mCurSelPicUid=mmThread.mdtuserinfo.upicuid[2];
    					Intent intent=new Intent(ProfileActivity.this,PictureActivity.class);
    					intent.putExtra("id",1);
    					intent.putExtra("pinindex",3);
    					startActivity(intent);
    				}
    				break;
    			
    			case R.id.picimg4:
    				if(mmThread.mdtuserinfo.upicuid[3]>0)
    				{
    					mmThread.mCurSelPicUid=mmThread.mdtuserinfo.upicuid[3];
       					Intent intent=new Intent(ProfileActivity.this,PictureActivity.class);
    					intent.putExtra("id",1);
    					intent.putExtra("pinindex",4);
    					startActivity(intent);
    				}
    				break;
    			
    			case R.id.picimg5:
    				if(mmThread.mdtuserinfo.upicuid[4]>0)
    				{
    					mmThread.mCurSelPicUid=mmThread.mdtuserinfo.upicuid[4];
       					Intent intent=new Intent(ProfileActivity.this,PictureActivity.class);
    					intent.putExtra("id",1);
    					intent.putExtra("pinindex",5);
    					startActivity(intent);
    				}
    				break;
    				
    			default:
    				break;
    		
    		}
        }
    };  
    

		/**
		 * Opens the tapped post with its date and uid and the author's details; when mbm1 is
		 * present it goes through SetChatbmp with picflag 1. The screen is started for a result
		 * with ACT_WRITEBBS.
		 */
		AdapterView.OnItemClickListener mBbsItemClickListener=new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				 try{
						Intent intent = new Intent(ProfileActivity.this,BbsContentActivity.class);
						intent.putExtra("bdate", mBbsListItem.get(position).mDate);
						intent.putExtra("uname", mmThread.mdtuserinfo.uname);
						intent.putExtra("ugender",mmThread.mdtuserinfo.ugender);	
						intent.putExtra("bbsuid", mBbsListItem.get(position).mbbsuid);
						intent.putExtra("useruid",mmThread.mdtuserinfo.uid);
						if(mbm1!=null){
							intent.putExtra("picflag", 1);
							mYapp.SetChatbmp(mbm1);
						
						}
						else
		    				intent.putExtra("picflag", 0);
						startActivityForResult(intent,ACT_WRITEBBS);	
				    }catch(Exception e){
				    	Log.v(TAG,"error message" + e.getMessage());
				    }
		}};

		/**
		 * Dispatches on msg.what and reads whatever fields of the network thread belong to that
		 * reply code.
		 */
		Handler mHandler = new Handler() {
			public void handleMessage(Message msg) {
				int realtype=msg.what;	
	    		// Profile details arrived: fill the views and stop the spinner.
	    		if(realtype==5){
	    			SetData();
	           		mProgCircle1.setVisibility(View.INVISIBLE);
		    	}else if(realtype==16){
		    		// 0x01 means the request was sent; any other value shows the already-requested
		    		// text.
		    		if(mmThread.mReqFriendFeedback==0x01)
		    			Toast.makeText(ProfileActivity.this, getResources().getString(R.string.sendreq), Toast.LENGTH_LONG).show();
		    		else
		    			Toast.makeText(ProfileActivity.this, getResources().getString(R.string.alreadyreq), Toast.LENGTH_LONG).show();
		    	}
	    		else if(realtype==23){
	    		    // A larger picture, when present, replaces the background at the same alpha of
	    		    // 150.
	    		    if(mmThread.mbyteBigpic!=null){
						Bitmap bm=BitmapFactory.decodeByteArray(mmThread.mbyteBigpic, 0, mmThread.mbyteBigpic.length);
					    ImageView img=(ImageView)findViewById(R.id.bgimg);
					    img.setImageBitmap(bm);
					    img.setAlpha(150);
		
				    }

	    		}else if(realtype==6){
				    if(mmThread.mHotFeedback==0x01)
				    	Toast.makeText(ProfileActivity.this, getResources().getString(R.string.sendreq), Toast.LENGTH_LONG).show();
				    else
				    	Toast.makeText(ProfileActivity.this, getResources().getString(R.string.alreadyreq), Toast.LENGTH_LONG).show();
	    		}
	    		else if(realtype==68){
				    if(mmThread.mHotFeedback==0x01)
				    	Toast.makeText(ProfileActivity.this, getResources().getString(R.string.sendreq), Toast.LENGTH_LONG).show();
				    else
				    	Toast.makeText(ProfileActivity.this, getResources().getString(R.string.alreadyreq), Toast.LENGTH_LONG).show();
	    		}
	    	    
	    		else if(realtype==41){

    	   	    	try{
    				
    				Bitmap mbbspic=null;
	    	    	mbreceivebbs=0x01;
	    	    	// A page with no post pictures will get no code 99, so paging may continue at
	    	    	// once.
	    	    	if(mmThread.mbbspiccnt==0) mbRecievePic=0x01;
	    	    	// The no-data text is shown only when the first page, page 0, has no posts.
	    	    	if(mCurSendListPage==0&&mmThread.mBbsCnt==0)
	    	    		mTextNoData.setVisibility(View.VISIBLE);
	    	    	else
	    	    		mTextNoData.setVisibility(View.INVISIBLE);
    	   	    	// Each post date uses the same YYMMDDhhmm format and hour offset as SetData;
    	   	    	// items start with a null picture that code 52 fills in later.
    	   	    	for(int i=0;i<mmThread.mBbsCnt;i++){
    	   	    		int year,month,day,hour,min;
    	   	    		year=Integer.parseInt(mmThread.mBbsDate[i].substring(0, 2));
    	   	    		month=Integer.parseInt(mmThread.mBbsDate[i].substring(2, 4));
    	   	    		day=Integer.parseInt(mmThread.mBbsDate[i].substring(4, 6));
    	   	    		hour=Integer.parseInt(mmThread.mBbsDate[i].substring(6, 8));
    	   	    		min=Integer.parseInt(mmThread.mBbsDate[i].substring(8, 10));

    	   	    		year+=2000;
    	   	    		Calendar calendar = new GregorianCalendar(year,month-1,day,hour,min);
    	   	    		calendar.add(Calendar.HOUR_OF_DAY, mYapp.getOffsetHrs()); 

    	   	    		year=calendar.get(Calendar.YEAR);
    	   	    		month=calendar.get(Calendar.MONTH);
    	   	    		month++;
    	   	    		day=calendar.get(Calendar.DAY_OF_MONTH);
    	   	    		hour=calendar.get(Calendar.HOUR_OF_DAY);
    	   	    		min=calendar.get(Calendar.MINUTE);
    	   	    		String sssdate,strdesc;
    	   	    		sssdate=String.format("%d-%d %d:%02d", month,day,hour,min);

    	   	    		strdesc=String.format("%s:%d %s:%d", 
    	   	    				getResources().getString(R.string.comment),mmThread.mBbsCommentCnt[i],
    	   	    				getResources().getString(R.string.like),mmThread.mBbsLikeCnt[i]);
	    	    		bi=new BbsItem(mbbspic,(char)mmThread.mBbsPicflag[i],mmThread.mBbsUid[i],mmThread.mBbsShortContent[i],sssdate,strdesc);
	    	    		mBbsListItem.add(bi);
	    	    		mCurListCnt++;
    	   	    	}
    	   	 
    			    BbsAdapter.notifyDataSetChanged();
    			    mProgCircle1.setVisibility(View.INVISIBLE);
    	    	
    	   	    }catch(Exception e){
    	   	    	Log.v(TAG,"error message 3" + e.getMessage());
    	   	    }	
	    		}
	    		else if(realtype==52){
	    			// arg2 indexes the post within the latest page, and the list position adds 20
	    			// per received page; for example, index 3 on page 2 is position 43.
	    			int bbsindex=msg.arg2;
	    			int totalindex=bbsindex+mmThread.mCurReceiveUserBbsPage*20;
	    			if(mmThread.mBbsPicflag[bbsindex]==0x01&&mmThread.mbyteBbspic[bbsindex]!=null){
	    	    		Bitmap bm=BitmapFactory.decodeByteArray(mmThread.mbyteBbspic[bbsindex], 0, mmThread.mbyteBbspic[bbsindex].length);	
	    				mBbsListItem.get(totalindex).mbbspic=bm;
	    				BbsAdapter.notifyDataSetChanged();
	    			}
	    		}
				else if(realtype==99)
				{
					// All thumbnails for the page are in, so getView may request the next page.
					mbRecievePic=0x01;
				}else if(realtype==49){
					// arg2 is the picture slot, 0 to 4.
					int picindex=msg.arg2;
					SetPicData(picindex); 	
				}else if(realtype==47){
				    if(mmThread.mAbuserFeedback==0x01)
				    	Toast.makeText(ProfileActivity.this, getResources().getString(R.string.sendreq), Toast.LENGTH_LONG).show();
				    else
				    	Toast.makeText(ProfileActivity.this, getResources().getString(R.string.failsendreq), Toast.LENGTH_LONG).show();
				}else if(msg.what==61){
					String toastmsg=String.format("\'%s\' %s", mmThread.mCheckName,getResources().getString(R.string.checked));
					Toast.makeText(ProfileActivity.this, toastmsg, Toast.LENGTH_LONG).show();
		    	}
	    	}
		};										

		/**
		 * Adapter over the same list object the activity appends to; its getView also starts the
		 * request for the next page.
		 */
		class BbsListAdapter extends BaseAdapter {
			ArrayList<BbsItem> arSrc;
			LayoutInflater Inflater;
			Context maincon;
			int layout;
			private static final String TAG = "bbslistadater";
		    
			public BbsListAdapter(Context c, int alayout, ArrayList<BbsItem> aarSrc) {
				super();
				maincon = c;
				Inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				arSrc = aarSrc;
				layout = alayout;
		}
		public int getCount() {
			return arSrc.size();
		}
		/**
		 * Returns the post's text rather than the item itself.
		 */
		public String getItem(int position) {
			return arSrc.get(position).mContent;
		}
		public long getItemId(int position) {
			return position;
		}
			
			
    	/**
    	 * Reuses convertView when one is given. The thumbnail shows the post's bitmap, or a
    	 * loading icon while mpicflag is 0x01 and no bitmap has arrived, or nothing when mpicflag
    	 * is not 0x01.
    	 */
    	public View getView(int position, View convertView, ViewGroup parent) {
    	    if(convertView == null)
    	    {
    	    	convertView = Inflater.inflate(layout,parent,false);	 
    	    }
    
    	    ImageView img = (ImageView)convertView.findViewById(R.id.img); 
    	    
    	    try{
    			if(arSrc.get(position).mpicflag==0x01){
    				img.setVisibility(View.VISIBLE);
    			
    				if(arSrc.get(position).mbbspic!=null)
    					img.setImageBitmap(arSrc.get(position).mbbspic);
    				else 
    					img.setImageResource(R.drawable.icon3rt_loading);
    			}else
    				img.setVisibility(View.INVISIBLE);
    	    	
    			}catch(Exception e){
    	    		Log.v(TAG,"error message 3" + e.getMessage());
    	    	}
    
    	    try{
    			TextView txt = (TextView)convertView.findViewById(R.id.textcontent);
    			txt.setText(arSrc.get(position).mContent); 		
    			TextView txt1 = (TextView)convertView.findViewById(R.id.texttime);
    			txt1.setText(arSrc.get(position).mDate);
    			TextView txt2 = (TextView)convertView.findViewById(R.id.textdesc);
    			txt2.setText(arSrc.get(position).mDesc);
    			// request the next page once the last loaded item is shown
    			if(mbRecievePic==0x01&&position==mCurListCnt-1&&mmThread.mUserBbsNextflag==0x01&&
    	    	   mmThread.mCurReceiveUserBbsPage==mCurSendListPage)
    			{
    				// Clearing the flag and advancing mCurSendListPage before sending keeps it to
    				// one request per page, even when getView runs again for the same row.
    				mbRecievePic=0x00;
    				mCurSendListPage++;
    	     		mProgCircle1.setVisibility(View.VISIBLE);
                    mmThread.SetHandle(mHandler);
    	    		mmThread.SendRequestUserBbs(mCurSendListPage,mmThread.mdtuserinfo.uid,0);  	
    			}
    	    }catch(Exception e){
    	       	Log.v(TAG,"error message" + e.getMessage());
    	    }    
    			
    	    return convertView;
    	}	
	
		}

		/**
		 * One post row; mbbspic starts null and code 52 sets it when the thumbnail arrives.
		 */
		class BbsItem{
			Bitmap mbbspic;
			char mpicflag;
			String mContent;
			String mDate;
			String mDesc;
			long mbbsuid;
			BbsItem(Bitmap bbspic,char picflag,long bbsuid,String content, String date, String desc){
				mbbspic = bbspic;
				mContent = content;
				mDate = date;
				mDesc = desc;
				mbbsuid=bbsuid;
				mpicflag=picflag;
		}	
	}			
			
    @Override
    public void onStart() {
        super.onStart();
    }
				 
				 								
							
	
	protected class MyView extends View 
	{
		public MyView(Context context) {
			super(context);
		}
	    @Override
		public void onDraw(Canvas canvas) {
    	    setContentView(R.layout.profile1);
			TextView txt=(TextView)findViewById(R.id.profname);
       		if(txt==null) Log.v(TAG,"txt null");
       	    
       		
		}
	}						

}
