/*
 * Shows a chat list and a notice list as two pages of one screen, filled from the network thread
 * that the application object hands out. Each request first passes mHandler to mmThread through
 * SetHandle and then sends. mHandler reads the reply arrays kept on mmThread, appends rows, and
 * notifies the adapter of the visible page. Paging depends on three things kept in fields:
 * mCurListCnt, mCurSendListPage and mbRecievePic. A message with what 99 arms paging, and the
 * adapter then requests the next page when it draws the last row. Flags held by the application
 * (IsNewMsg, GetRcvType, GetRcvUid) decide where the mailbox button, new intents and returning
 * child screens lead.
 */
package swing.ourtime;

import android.app.Activity;
import android.content.Context;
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * All list state lives in fields shared by the adapters, mHandler and the listeners. These all run
 * on the main thread, because mHandler is created while the activity is constructed there.
 */
public class ChatroomActivity extends Activity {
	private final static String TAG = "chatroom";
	
	/**
	 * Request codes for startActivityForResult. ACT_CHAT is used for EditChat from a row click and
	 * ACT_PROFILE for ProfileActivity. onActivityResult does not read the request code.
	 */
	final static int ACT_CHAT = 1;
	final static int ACT_PROFILE = 2;
	
	int mCount;
	OurtimeApp mYapp;
    MediaPlayer mPlayer;
    NetThread mmThread;
	/**
	 * Also decremented when a chat row is deleted, so it stays equal to arItem.size() while the
	 * chat page is shown.
	 */
	int mCurListCnt=0;
	MyItem mi;
	View mPage1,mPage2;
	Button mPage1btn,mPage2btn;
	ListView mNotiList;
	ListView mChatList;
	ArrayList<NoticeItem> NotiItem;
	NotiListAdapter NotiAdapter;
	NoticeItem ni;
	ArrayList<MyItem> arItem;
	MyListAdapter MyAdapter;
	ImageButton mNotiBtn;
	/**
	 * Number of the last page requested. It is compared with mmThread.mCurReceiveListPage so that
	 * a new page is asked for only after the previous one has been answered.
	 */
	int mCurSendListPage=0;
	int mCurReceiveListPage=0;
	Button mEditBtn; 
	/**
	 * A value of 1 means edit mode is off and the button reads "edit", so the next press turns it
	 * on. A value of 0 means the delete buttons are shown.
	 */
	char mbedit = 1;
	/**
	 * Set to 1 by message 99 and cleared as soon as an adapter sends the next page request, so
	 * each 99 message allows at most one request.
	 */
	char mbRecievePic = 0;
	ProgressBar mProgCircle1;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
	  // The result is set before finish() so the calling screen receives RESULT_OK with no data.
	  if ( keyCode == KeyEvent.KEYCODE_BACK ){
	    setResult(RESULT_OK, null);
	    finish();
	  }
	  return super.onKeyDown(keyCode, event);
	}
	
	@Override
	  public void onDestroy(){
	    // Releases the player created in onCreate. A failure here is only logged.
	    super.onDestroy();
	    // release the MediaPlayer
	    try{
	    if(mPlayer != null){
	      mPlayer.release();
	      mPlayer = null;
	    }
	    }catch(Exception e){
	    	Log.v(TAG, "error message 3" + e.getMessage());   	
	    }
	  }
     
	/**
	 * Toggles delete mode by writing mbedit on every current chat row. MyListAdapter shows the
	 * delete button only where mbedit is 1. Rows appended later by paging keep the default 0 until
	 * the button is pressed again.
	 */
	public void mOnClick_EditPage1(View v) {
		int i;
    	{
    		if(mbedit==1) {
    			for(i=arItem.size()-1;i>=0;i--) {
    				arItem.get(i).mbedit=1;
    			}
    			MyAdapter.notifyDataSetChanged();
    			mEditBtn.setText(getResources().getString(R.string.done));      	 	
    			mbedit=0;
    		}
    		else {
    			for(i=arItem.size()-1;i>=0;i--) {
    				arItem.get(i).mbedit=0;
    			}
    			MyAdapter.notifyDataSetChanged();
    			mEditBtn.setText(getResources().getString(R.string.edit));      	 	
    			mbedit=1;    			
    		}
    	}
	}

	/**
	 * Clears the new-message flag and routes by the received type. Type 1 opens EditChat for the
	 * sender. Types 6 and 7 switch to the notice page and reload it. Any other type opens
	 * MypeopleActivity. With no new message, only a toast is shown.
	 */
	public void mOnClick_mailbox(View v)
	{
		mNotiBtn.setImageResource(R.drawable.mailboxselector);
		if(mYapp.IsNewMsg() == 1)
		{
			mYapp.SetNewmsgFlag((char)0);
	    	if(mYapp.GetRcvType()==1) {
	    		Intent intent = new Intent(this, EditChat.class);
	    		long useruid = mYapp.GetRcvUid();	
	    		String uname = mYapp.GetRcvName();
	    		intent.putExtra("name", uname);
	    		intent.putExtra("useruid", useruid);
	    		intent.putExtra("fromid", 1);	   
	    		intent.putExtra("chatlistuid", 0);
	    		startActivityForResult(intent,12);      
	    	}
	    	else if ((mYapp.GetRcvType()==6) || (mYapp.GetRcvType()==7)) 
	    	{
				mPage1.setVisibility(View.INVISIBLE);
				mPage2.setVisibility(View.VISIBLE);
				mPage1btn.setEnabled(true);
				mPage2btn.setEnabled(false);
				NotiItem.clear();
				NotiAdapter.notifyDataSetChanged();
				// Both counters restart before the new first page, so the adapter's last-row check
				// counts from zero.
				mCurListCnt = 0;
				mCurSendListPage = 0;
	    		mmThread.SetHandle(mHandler);  
	    		if(mYapp.GetRcvType()==6)
	    			mmThread.SendRequestNoticeInfo(0,0,0);
	    		else {
	    			// The cast to int drops the upper bits of any uid outside the int range.
	    			int listuid = (int)mYapp.GetRcvUid();
	    			mmThread.SendRequestNoticeInfo(1,0,listuid);	    			
	    		}
	    	}
	    	else {
	    		Intent intent = new Intent(this, MypeopleActivity.class);
	    		intent.putExtra("fromid",1);    		
	    		startActivityForResult(intent,6);      
	       	}
		}
		else {
			Toast.makeText(ChatroomActivity.this, getResources().getString(R.string.noevent), Toast.LENGTH_SHORT).show();	
		}
	}

	/**
	 * One chat row. mbm stays null until message 53 supplies the picture. mpicflag 1 makes the
	 * adapter show a loading image until then; otherwise it shows an icon chosen by mgender.
	 * mnewflag 1 shows the "new" badge.
	 */
	class MyItem {
		char mbedit = 0;
		char mnewflag = 0;		
		String Name;
		Bitmap mbm;
		long muid;
		long mlistuid;
		String mLastChat;
		String mDate;
		int mgender;
		char mpicflag;
		MyItem(Bitmap bm,char picflag,String aName,long useruid,long listuid,String lastchat,String date,int gender,char newflag) {
			Name = aName;
			mbm = bm;
			muid = useruid;
			mlistuid = listuid;
			mLastChat = lastchat;
			mDate = date;
			mgender = gender;		
			mpicflag = picflag;
			mnewflag = newflag;
		}
	}
	/**
	 * One notice row. The category argument is stored as mContent and shown as the row text.
	 */
	class NoticeItem {
		char mbedit = 0;
		char mnewflag = 0;		
		String Name;
		Bitmap mbm;
		long mlistuid;
		String mContent;
		String mDate;
		NoticeItem(String aName,long listuid,String category,String date,char newflag) {
			Name = aName;
			mlistuid = listuid;
			mContent = category;
			mDate = date;
			mnewflag = newflag;
		}
	}
	/**
	 * Draws notice rows and, like MyListAdapter, requests the next page when the last row is
	 * drawn.
	 */
	class NotiListAdapter extends BaseAdapter {
	    private static final String TAG = "mylistadater";
	    Context maincon;
	    LayoutInflater Inflater;
	    ArrayList<NoticeItem> arSrc;
	    int layout;
	    public NotiListAdapter(Context context, int alayout, ArrayList<NoticeItem> aarSrc) {
	        maincon = context;
	        Inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        arSrc = aarSrc;
	        layout = alayout;
	    }
	    public int getCount() {
	        return arSrc.size();
	    }
	    public String getItem(int position) {
	        return arSrc.get(position).Name;
	    }
	    public long getItemId(int position) {
	        return position;
	    }
	    /**
	     * A recycled convertView is reused as-is. Each field, including the badge visibility in
	     * both branches, is set again, so the old row's content does not leak into the new one.
	     */
	    public View getView(final int position, View convertView, ViewGroup parent) {
	    	if(convertView == null) {
	            convertView = Inflater.inflate(layout, parent,false);
	        }	
	    	ImageView img = (ImageView)convertView.findViewById(R.id.img);
	    	img.setImageResource(R.drawable.sayhi_72);
	    	try {
		    	TextView txt = (TextView)convertView.findViewById(R.id.textdate);
		    	txt.setText(arSrc.get(position).mDate);	
		    	TextView txt1 = (TextView)convertView.findViewById(R.id.textchat);
		    	txt1.setText(arSrc.get(position).mContent);	
		    	ImageView img2 = (ImageView)convertView.findViewById(R.id.flagimg);
		    	if(arSrc.get(position).mnewflag==1) {
		    		img2.setImageResource(R.drawable.newtxt2);	
		    		img2.setVisibility(ImageView.VISIBLE);	            		    		
		    	}
		    	else
		    		img2.setVisibility(ImageView.INVISIBLE);	            		    		
			    // The next page is requested only when four things hold: message 99 armed paging,
			    // this is the last row, the thread reports more pages, and the last requested page
			    // has arrived. For example, after a first page of 10 rows, drawing position 9
			    // sends page 1. The follow-up request always passes 0 as its first and third
			    // arguments.
			    if((mbRecievePic==1)&&(position==mCurListCnt-1)&&(mmThread.mbMorePage == 1)&&(mmThread.mCurReceiveListPage == mCurSendListPage)) {
			    	mbRecievePic = 0;
			    	mCurSendListPage++;	    	
			    	mProgCircle1.setVisibility(ProgressBar.VISIBLE);  
			    	mmThread.SetHandle(mHandler);
			    	mmThread.SendRequestNoticeInfo(0,mCurSendListPage,0);
			    }
	    	}
	    	catch(Exception e){
	    		Log.v(TAG, "error message"+e.getMessage());    		
	    	}
	        return convertView;
	    }
	}
	/**
	 * Draws chat rows with picture, name, last message, date, badge and delete button. It also
	 * drives chat paging and row deletion.
	 */
	class MyListAdapter extends BaseAdapter {
	    private static final String TAG = "mylistadater";
	    Context maincon;
	    LayoutInflater Inflater;
	    ArrayList<MyItem> arSrc;
	    int layout;
	    public MyListAdapter(Context context, int alayout, ArrayList<MyItem> aarSrc) {
	        maincon = context;
	        Inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        arSrc = aarSrc;
	        layout = alayout;
	    }
	    public int getCount() {
	        return arSrc.size();
	    }
	    public String getItem(int position) {
	        return arSrc.get(position).Name;
	    }
	    public long getItemId(int position) {
	        return position;
	    }
	    public View getView(final int position, View convertView, ViewGroup parent) {
	        // Listeners are attached only when a view is inflated. Because `position` is fixed at
	        // that moment, they read the current row from the view's tag, which is refreshed on
	        // every bind. They fall back to `position` only when no tag is set.
	        final ViewHolder holder;	       
	        if(convertView == null) {
	            convertView = Inflater.inflate(layout, parent,false);
	            holder = new ViewHolder();
	            
	        	try {	        	
		    	    holder.img1 = (ImageView)convertView.findViewById(R.id.img);      
		    	    holder.bt = (Button)convertView.findViewById(R.id.deletebtn);   
		    	    convertView.setTag(holder);
		    	    
		    	    holder.img1.setOnClickListener(new View.OnClickListener() {
		    	    	public void onClick(View v) {
		    	    		Integer mpos = (Integer)v.getTag();
		    	    		int row=0;
		    	    		if(mpos==null)
		    	    			row = position;
		    	    		else
		    	    			row = mpos.intValue();		    	    				    	    		
		    	    		// The Intent carries no extras. The chosen user is left in the shared
		    	    		// mmThread.mdtuserinfo.
		    	    		mmThread.mdtuserinfo.uid = arSrc.get(row).muid;
		    	    		mmThread.mdtuserinfo.uname = arSrc.get(row).Name;
		    	    		
		    				// ProfileActivity를 띄운다.
		    				Intent intent = new Intent(ChatroomActivity.this, ProfileActivity.class);
		    				startActivityForResult(intent,ACT_PROFILE);	 
		    	    	}
		    	    });    	    		    	    
		    	    holder.bt.setOnClickListener(new View.OnClickListener() {
		    	    	public void onClick(View v) {
		    	    		Integer mpos = (Integer)v.getTag();
		    	    		int row=0;
		    	    		if(mpos==null)
		    	    			row = position;
		    	    		else
		    	    			row = mpos.intValue();
		    	    		// The delete request is sent with the row's user uid, not mlistuid.
		    	    		// The row is removed locally right away; the reply, message 51, only
		    	    		// shows a toast. Decrementing mCurListCnt keeps the picture index math
		    	    		// in message 53 aligned with arItem.
		    	    		mmThread.SetHandle(mHandler);  
		    	    		mmThread.SendRequestDelMailList(arSrc.get(row).muid);		    	    		
		    	    		arSrc.remove(row);    	
		    	    		mCurListCnt--;
		    	    		MyAdapter.notifyDataSetChanged();
		    	    	}
		    	    });
	        	}
	        	catch(Exception e){
	        		Log.v(TAG, "error message"+e.getMessage());        		
	        	}
	        }
	        else {
	        	holder = (ViewHolder) convertView.getTag();
	        }
	        // 지정한 위치의 데이터를 리스트뷰로 보낸다.
	        ImageView img = (ImageView)convertView.findViewById(R.id.img);	        
	        // Picture rows show the decoded bitmap, or a loading image while mbm is null. Rows
	        // without a picture show one of two icons chosen by mgender being 0 or not.
	        if(arSrc.get(position).mpicflag==1) {
	        	if(arSrc.get(position).mbm!=null) { 
		        	try {
		        		img.setImageBitmap(arSrc.get(position).mbm);
		        	}
		        	catch(Exception e){
		        		Log.v(TAG, "error message 3"+e.getMessage());   
		        	}
        		}
	        	else {	        		
	        		img.setImageResource(R.drawable.loading_round);	        		
	        	}
	        }
	        else {
	        	if(arSrc.get(position).mgender==0) {	        		
	        		img.setImageResource(R.drawable.icon1_round);	        		
	        	}
	        	else {
	        		img.setImageResource(R.drawable.icon2_round);	        		
	        	}
	        }
	        try {	        	
		    	TextView txt = (TextView)convertView.findViewById(R.id.textdate);
		    	txt.setText(arSrc.get(position).mDate);	
		    	TextView txt1 = (TextView)convertView.findViewById(R.id.textname);
		    	txt1.setText(arSrc.get(position).Name);	
		    	TextView txt2 = (TextView)convertView.findViewById(R.id.textchat);
		    	txt2.setText(arSrc.get(position).mLastChat);	
		    	ImageView img2 = (ImageView)convertView.findViewById(R.id.flagimg);
		    	if(arSrc.get(position).mnewflag==1) {
		    		img2.setImageResource(R.drawable.newtxt2);	
		    		img2.setVisibility(ImageView.VISIBLE);	            		    		
		    	}
		    	else
		    		img2.setVisibility(ImageView.INVISIBLE);	            		    		
		    	
		    	Button bt = (Button)convertView.findViewById(R.id.deletebtn);	    	    
		    	if(arSrc.get(position).mbedit == 1) {
		    		bt.setVisibility(Button.VISIBLE);	                		    		
		    	}
		    	else
		    		bt.setVisibility(Button.INVISIBLE);	            		    		
		    	// Refreshed on every bind so the click listeners resolve the row this view shows
		    	// now, not the one it was inflated for.
		    	holder.bt.setTag(position);
		    	holder.img1.setTag(position);
			    // Same paging gate as the notice list, but it asks for the next chat page.
			    if((mbRecievePic==1)&&(position==mCurListCnt-1)&&(mmThread.mbMorePage == 1)&&(mmThread.mCurReceiveListPage == mCurSendListPage)) {
			    	mbRecievePic = 0;
			    	mCurSendListPage++;	    	
			    	mProgCircle1.setVisibility(ProgressBar.VISIBLE);  
			    	mmThread.SetHandle(mHandler);
			    	mmThread.SendRequestMailInfo(mCurSendListPage);
			    }
	    	}
	    	catch(Exception e){
	    		Log.v(TAG, "error message"+e.getMessage());    		
	    	}
	        return convertView;
	    }    
	    class ViewHolder {
	    	ImageView img1;
	    	Button bt;
	    }
	}
    /**
     * Builds a w×h mask shaped as a rounded rectangle with corner radius `pixels`. Each true flag
     * paints that quadrant solid, which makes its corner square. The input is then drawn through
     * the mask. Source and destination use the same rect, so the input is not scaled; only its
     * top-left w×h region is used. Callers pass the input's own size.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap input, int pixels , int w , int h , boolean squareTL, boolean squareTR, boolean squareBL, boolean squareBR  ) 
    {
        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        // Only the opaque alpha of this color matters, because the mask is used through its alpha.
        final int color = 0xFF424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, w, h);
        final RectF rectF = new RectF(rect);
        final float roundPx = pixels;
        paint.setAntiAlias(true);
        // Starts from fully transparent pixels, so everything outside the mask stays transparent.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        //draw rectangles over the corners we want to be square
        if (squareTL ){
            canvas.drawRect(0, 0, w/2, h/2, paint);
        }
        if (squareTR ){
            canvas.drawRect( w/2, 0, w, h/2, paint);
        }
        if (squareBL ){
            canvas.drawRect(0, h/2, w/2, h, paint);
        }
        if (squareBR ){
            canvas.drawRect( w/2, h/2, w, h, paint);
        }
        // SRC_IN keeps input pixels only where the mask is opaque, which cuts the corners away.
        paint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(input, rect, rect, paint);
        return output;
    }
 		
	/**
	 * Dispatches on msg.what and reads the result arrays mmThread holds for the latest response.
	 * Codes not handled here are ignored.
	 */
	Handler mHandler = new Handler() {
	    public void handleMessage(Message msg) {
	    	// chat list received
	    	if(msg.what == 11) {		
	    		mProgCircle1.setVisibility(ProgressBar.INVISIBLE);  
		    	Bitmap resizedBitmap = null; 
    	
		        // Appends one row per entry of the received page after the rows already present,
		        // so pages accumulate in arItem.
		        for(int i = 0; i < mmThread.mChatlistCnt; i++)
		        {
			    	// 날짜   			    		    		    		
		    		int year = Integer.parseInt(mmThread.mLastChatDate[i].substring(0,2));
		    		int month = Integer.parseInt(mmThread.mLastChatDate[i].substring(2,4));
		    		int day = Integer.parseInt(mmThread.mLastChatDate[i].substring(4,6));
		    		int hour = Integer.parseInt(mmThread.mLastChatDate[i].substring(6,8));
		    		int min = Integer.parseInt(mmThread.mLastChatDate[i].substring(8,10));		    		
		    		year+=2000;
		    		Calendar cal = new GregorianCalendar(year, month-1, day, hour, min);     		
		    		// Shifts the server time by the app's hour offset. Calendar carries the shift
		    		// into the day and month. For example, hour 23, minute 5 with an offset of 2
		    		// becomes hour 1 of the next day and prints as "M-D 1:05".
		    		cal.add(Calendar.HOUR_OF_DAY, mYapp.getOffsetHrs());
		    		year = cal.get(Calendar.YEAR);
		    		month = cal.get(Calendar.MONTH) +1;
		    		day = cal.get(Calendar.DAY_OF_MONTH);
		    		hour = cal.get(Calendar.HOUR_OF_DAY);
		    		min = cal.get(Calendar.MINUTE);
		    		String sssdate = String.format("%d-%d %d:%02d",month,day,hour,min);

		    		// A row is marked new if the thread's new-item list has a type-1 entry from
		    		// this user. Failing that, it is checked against the app's running list of
		    		// received items.
		    		char newflag = 0;
		    		for(int j=0;j<mmThread.mNewCnt;j++) {
		    			if((mmThread.mNewtype[j]==1)&&(mmThread.mNewSendUid[j]==mmThread.museruid[i])) {
		    				newflag = 1;
		    				break;
		    			}
		    		}
		    		if(newflag==0)	 {	  
		    			for(int x=0;x<mYapp.GetRunningNewCnt();x++) {
		    				if((mYapp.mnewrcvtype[x]==1)&&(mYapp.mnewrcvuid[x] == mmThread.museruid[i])) {
		    					newflag=1;
		    					break;		    						
		    				}
		    			}
		    		}
		        	// resizedBitmap is always null here; the picture is set later by message 53.
		        	mi = new MyItem(resizedBitmap,(char)mmThread.mpicflag[i],mmThread.mRecvName[i],
		        			mmThread.museruid[i],mmThread.mChatUid[i],mmThread.mLastChat[i],sssdate,
		        			mmThread.mgender[i],newflag);
		    		arItem.add(mi);   	
	    			mCurListCnt++;
		        }
		    	MyAdapter.notifyDataSetChanged();               
	    	} else if(msg.what == 67) {	 	
	    		// Builds notice rows. A row is marked new only when the app's received type is 7
	    		// and its uid equals this notice's uid.
	    		mProgCircle1.setVisibility(ProgressBar.INVISIBLE); 
		        for(int i = 0; i < mmThread.mNoticeCnt; i++)
		        {
		    		char newflag = 0;		    		
	    			if( (mYapp.GetRcvType()==7)&&(mYapp.GetRcvUid() == mmThread.mBbsUid[i]) )
	    				newflag = 1;		    	
	    			
		    		// Every notice row gets the fixed name "Say Hi". The date string is shown as
		    		// received, without the formatting used for chat rows.
		    		ni = new NoticeItem("Say Hi",mmThread.mBbsUid[i],mmThread.mBbsShortContent[i],
		    				mmThread.mCheckDate[i],newflag);
		    		NotiItem.add(ni);   	
	    			// mCurListCnt counts the rows in whichever list is shown. The adapters
	    			// compare it with the row position to detect the last row, so every reload
	    			// must reset it together with mCurSendListPage.
	    			mCurListCnt++;
		        }
		    	NotiAdapter.notifyDataSetChanged();               
	    	} else if(msg.what == 51) {
	    		// The deleted row was already removed by the delete listener, so only a
	    		// confirmation toast is shown.
	    		Toast.makeText(ChatroomActivity.this, getResources().getString(R.string.sucdel), Toast.LENGTH_SHORT).show();  	     		
	    	} else if(msg.what == 99) {    	
	    		// Arms paging. The request is sent only the next time getView runs for the last
	    		// row.
	    		mbRecievePic=1;
	    	}
	    	// 알람을 확인한 사람이 있습니다.
	    	else if(msg.what == 61) {
	    		// Shows the name stored in mmThread.mCheckName followed by the localized "checked"
	    		// text.
	    		String toastmsg = String.format("%s %s",mmThread.mCheckName, getResources().getString(R.string.checked));	 
	    		Toast toast = Toast.makeText(ChatroomActivity.this, toastmsg, Toast.LENGTH_LONG);
	    		toast.show();
	    	}
	    	// a chat list picture arrived
	    	else if(msg.what == 53) {
	    		// arg2 indexes the picture arrays of the current page, not arItem.
	    		int picindex = msg.arg2;
	    		try {
		    		// Pictures arrive per page, indexed within the page, and the page's rows are the
		    		// last mChatlistCnt rows added, so rows deleted before them do not shift the
		    		// pictures. The size check drops pictures for rows that were cleared by a reload
		    		// in the meantime.
		    		int totalindex = picindex + mCurListCnt - mmThread.mChatlistCnt;
		    		// For example, with 25 rows, a page of 5 and picindex 2, totalindex is 22. The
		    		// picture is applied only when its flag is 1 and that row still exists.
		    		if((mmThread.mpicflag[picindex]==1)&&(arItem.size()>totalindex)) {
		    			if(mmThread.mbytepic[picindex]!=null) {
		    				try {	    					
					    		Bitmap bm = BitmapFactory.decodeByteArray(mmThread.mbytepic[picindex], 0, mmThread.mbytepic[picindex].length);
					    		int sourceWidth = bm.getWidth();
					    		int sourceHeight = bm.getHeight();
					    		int wh=0,sourceX=0,sourceY=0;		    	    			
					    		// Crops to a square of the shorter side. A wider image is centered
					    		// horizontally, for example 200×100 gives wh 100 and sourceX 50. A
					    		// taller image keeps its top square, since sourceY stays 0.
					    		if(sourceHeight>sourceWidth) {		    	    				
					    			wh = sourceWidth;
					    		}
					    		else if(sourceWidth>sourceHeight) {		    	    				
						    		wh = sourceHeight;
						    		sourceX = (sourceWidth - wh)/2; 
					    		}
					    		else {		    	    			
					    			wh = sourceWidth;
					    		}	
					    	    Bitmap cropbm = Bitmap.createBitmap(bm,sourceX,sourceY,wh,wh);								
					    		// Radius 5 with all four flags false, so every corner is rounded.
					    		Bitmap rounder2 = getRoundedCornerBitmap(cropbm,5,cropbm.getWidth(),cropbm.getHeight(),false, false, false, false);		    			
					    		arItem.get(totalindex).mbm = rounder2;
			    				MyAdapter.notifyDataSetChanged();	
		    				}
		    				catch(Exception e){
		    		    		Log.v(TAG, "error message"+e.getMessage()); 			    				   				
		    				}
		    			}
		    		}
	    		}
	    		catch(Exception e){
		    		Log.v(TAG, "error message"+e.getMessage()); 
	    		}
	    	}
	    }
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Takes the shared application object and its network thread before any request is sent.
		// SetRunState(8) is set again in onActivityResult.
		super.onCreate(savedInstanceState);

        mYapp = (OurtimeApp) getApplication();
		mmThread = mYapp.getNetThread();
		mYapp.SetRunState(8);
		
		// Preparing MediaPlayer from resource in res/raw
        mPlayer = MediaPlayer.create(this, R.raw.alm1);
                
	    setContentView(R.layout.chatroom);
	    try {    	 	
	        mNotiBtn = (ImageButton)this.findViewById(R.id.mailbtn);
	        mProgCircle1 = (ProgressBar)this.findViewById(R.id.progcircle6);
			// The spinner stays visible until a list reply or a tab switch hides it.
			mProgCircle1.setVisibility(ProgressBar.VISIBLE);  
		    
	        mEditBtn = (Button)this.findViewById(R.id.btnedit1);
	 				
			mNotiBtn = (ImageButton)this.findViewById(R.id.mailbtn);
			if(mYapp.IsNewMsg() == 1)
				mNotiBtn.setImageResource(R.drawable.newmailboxsel);
			else
				mNotiBtn.setImageResource(R.drawable.mailboxselector);

			mPage1 = (View)this.findViewById(R.id.page1);
			mPage2 = (View)this.findViewById(R.id.page2);
			
	        mPage1btn = (Button)findViewById(R.id.btnmailpage1);
	        mPage1btn.setOnClickListener(mClickListener);
	        mPage2btn = (Button)findViewById(R.id.btnmailpage2);
	        mPage2btn.setOnClickListener(mClickListener);
	    
			// The page buttons act as tabs: the disabled button marks the page being shown.
			mPage1btn.setEnabled(false);
			mCurListCnt = 0;
	        arItem = new ArrayList<MyItem>();
	        MyAdapter = new MyListAdapter(this,R.layout.chatroomlistcontent, arItem);
	        
	        mChatList = (ListView) this.findViewById(R.id.chatlist);
	        mChatList.setAdapter(MyAdapter); 
	        mChatList.setOnItemClickListener(mItemClickListener);
	   	        			
			NotiItem = new ArrayList<NoticeItem>();
			NotiAdapter = new NotiListAdapter(this, R.layout.noticelistcontent, NotiItem);  
	
			mNotiList = (ListView) this.findViewById(R.id.notilist);
			mNotiList.setAdapter(NotiAdapter); 
					
	    	// A fromid of 0, the default, opens the chat page and requests its first page. Any
	    	// other value opens the notice page. There, type 6 requests (0,0,0) and every other
	    	// type requests (1,0,uid), whereas the mailbox button checks for 7 explicitly. The
	    	// banner ad is loaded only on this notice path.
	    	int fromid = getIntent().getIntExtra("fromid", 0);   
	    	if(fromid == 0) {      		
				mPage1.setVisibility(View.VISIBLE);
				mPage2.setVisibility(View.INVISIBLE);      		    	
				mProgCircle1.setVisibility(ProgressBar.VISIBLE);  
		    	mmThread.SetHandle(mHandler);
		        mmThread.SendRequestMailInfo(0);					    					    		
	    	}
	    	else {//Notice
				mPage1.setVisibility(View.INVISIBLE);
				mPage2.setVisibility(View.VISIBLE);				
				mPage1btn.setEnabled(true);
				mPage2btn.setEnabled(false);
				NotiItem.clear();
				NotiAdapter.notifyDataSetChanged();
		    	mmThread.SetHandle(mHandler);  
		    	if(mYapp.GetRcvType()==6)  { //p2p 인사봊보내기	    		
		    		mmThread.SendRequestNoticeInfo(0,0,0);
		    	}
		    	else{// 내 채팅내용 보기	    		
		    		int listuid = (int)mYapp.GetRcvUid();
		    		mmThread.SendRequestNoticeInfo(1,0,listuid);	    			
		    	}

				// Initialize AdMob
				MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
				AdView adView = (AdView) this.findViewById(R.id.adView);
				AdRequest adRequest = new AdRequest.Builder().build();
				adView.loadAd(adRequest);
	    	}

	    }
	    catch(Exception e){
    		Log.v(TAG, "error message"+e.getMessage());    		
	    }
	}

	/**
	 * Runs when an intent reaches this already running activity. It plays the alarm if the app's
	 * sound flag is 1 and marks the mailbox as new. For type 1 it reloads the chat list from page
	 * 0 without switching pages. It then shows the notice text built by the app.
	 */
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		if(mYapp.getSoundflag() == 1)
		{
        	mPlayer.start();
		}

    	this.mNotiBtn.setImageResource(R.drawable.newmailboxsel);    	       	
    	String showmsg = mYapp.GetNotiMsg(mYapp.GetRcvType(), mYapp.GetRcvName());

    	if(mYapp.GetRcvType()==1) {
	    	arItem.clear();
	    	MyAdapter.notifyDataSetChanged();
	    	mCurListCnt = 0;
	    	mCurSendListPage = 0;
	    	mmThread.SetHandle(mHandler); 
	    	mmThread.SendRequestMailInfo(0);	    		    			    		
    	}

		Toast.makeText(ChatroomActivity.this, showmsg, Toast.LENGTH_SHORT).show();	        	      			 	
	}
	/**
	 * Ignores the request and result codes and re-checks the app's new-message state. For type 1
	 * it clears mbRecievePic, so a 99 message received before the reload cannot page the new list.
	 * It then reloads the chat page from page 0 and selects its tab. Otherwise, only the mailbox
	 * icon is updated.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {	
		mYapp.SetRunState(8);		
		if(mYapp.IsNewMsg() == 1)
		{
	    	this.mNotiBtn.setImageResource(R.drawable.newmailboxsel);
	    	if(mYapp.GetRcvType()==1) { 
	    		mbRecievePic = 0;
	    		mProgCircle1.setVisibility(ProgressBar.VISIBLE);  
	    		arItem.clear();
	    		MyAdapter.notifyDataSetChanged();
	    		mCurListCnt = 0;
	    		mCurSendListPage=0;
	    		mPage1.setVisibility(View.VISIBLE);
	    		mPage2.setVisibility(View.INVISIBLE);

	    		Button btn1 = (Button)this.findViewById(R.id.btnmailpage1);
	    		Button btn2 = (Button)this.findViewById(R.id.btnmailpage2);
	    		btn1.setEnabled(false);
	    		btn2.setEnabled(true);
	    	    	
	    		mmThread.SetHandle(mHandler);
	    		mmThread.SendRequestMailInfo(0);
	    	}    	    	
	    }
	    else 
	    	this.mNotiBtn.setImageResource(R.drawable.mailboxselector);
	}

	/**
	 * Switches tabs. Both pages are hidden first and the chosen one is shown after its reload
	 * request. mCurListCnt and mCurSendListPage are shared, so they are reset for either tab. Each
	 * tab clears only its own list. The notice tab always requests (0,0,0).
	 */
	View.OnClickListener mClickListener = new View.OnClickListener() {
		public void onClick(View v)	{	
			mPage1.setVisibility(View.INVISIBLE);
			mPage2.setVisibility(View.INVISIBLE);			
			Button btn1 = (Button)findViewById(R.id.btnmailpage1);
			Button btn2 = (Button)findViewById(R.id.btnmailpage2);
			
			switch(v.getId()){
	  		case R.id.btnmailpage1:
				btn1.setEnabled(false);
				btn2.setEnabled(true);
    			arItem.clear();
    			MyAdapter.notifyDataSetChanged();
				mCurListCnt = 0;
				mCurSendListPage = 0;
    			mProgCircle1.setVisibility(ProgressBar.VISIBLE);  
		    	mmThread.SetHandle(mHandler);
		    	mmThread.SendRequestMailInfo(0);
		    	mPage1.setVisibility(View.VISIBLE);
				break;

			case R.id.btnmailpage2:
				btn1.setEnabled(true);
				btn2.setEnabled(false);
				mCurListCnt = 0;
				mCurSendListPage = 0;
    			mProgCircle1.setVisibility(ProgressBar.VISIBLE);
    			NotiItem.clear();
    			NotiAdapter.notifyDataSetChanged();

		    	mmThread.SetHandle(mHandler);
		    	mmThread.SendRequestNoticeInfo(0,0,0);

    			mPage2.setVisibility(View.VISIBLE);
	    		break;
			}

		}
	};
	
	// Opens the chat with the user of the clicked list entry.
	AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
	    // The position indexes arItem directly. The picture goes through the app's SetChatbmp
	    // rather than as an extra, and picflag tells EditChat whether one was set. The row's
	    // mlistuid is passed as chatlistuid, whereas the mailbox path passes 0.
	    public void onItemClick(AdapterView parent, View view, int position, long id) {
    	    try {
	    		mmThread.mdtuserinfo.uid = arItem.get(position).muid;
	    		Intent intent = new Intent(ChatroomActivity.this, EditChat.class);
	    		intent.putExtra("fromid", 0);
				intent.putExtra("name", arItem.get(position).Name);
				intent.putExtra("useruid", arItem.get(position).muid);
				intent.putExtra("gender", arItem.get(position).mgender);
				intent.putExtra("chatlistuid", arItem.get(position).mlistuid);   	
				if(arItem.get(position).mbm==null)
					intent.putExtra("picflag", 0);
				else {
					intent.putExtra("picflag", 1);
					mYapp.SetChatbmp(arItem.get(position).mbm);
				}
				ChatroomActivity.this.startActivityForResult(intent,ACT_CHAT);      
    	    }
    	    catch(Exception e){
        		Log.v(TAG, "error message"+e.getMessage());    		
    	    }	        
	    }
	};
}
