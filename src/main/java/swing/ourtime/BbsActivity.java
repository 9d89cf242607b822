/*
 * Shows a paged bulletin-board list fed by the shared NetThread. mfHandler is registered with the
 * thread before each SendRequestBbs call. The handler turns each page's parallel arrays on the
 * thread into MyItem rows in arItem, and later messages fill in post pictures and writer
 * thumbnails; thumbnails go into a PictureManager cache keyed by picture uid. MyListAdapter draws
 * rows from arItem, asks for one missing thumbnail at a time, and asks for the next page when the
 * last row is drawn and the current page's pictures are done. Taps on rows, avatars, the mailbox
 * or the write button open other activities for result.
 */
package swing.ourtime;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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

public class BbsActivity extends Activity{
	
	private static final String TAG = "chatroom";
	ArrayList<MyItem> arItem;
	MyListAdapter MyAdapter;
	MyItem mi;
	MediaPlayer mPlayer;
	NetThread mmThread;
	OurtimeApp mYapp;
	ImageButton mNotiBtn;
	PictureManager mPicMan;
	/**
	 * 1 means no small-picture request is outstanding. getView clears it before sending one, and
	 * message 77 or onActivityResult sets it back, so getView never sends a second request while
	 * one is pending.
	 */
	char  mbrecivesmallpic=1;
	/**
	 * Becomes 1 once the current page's pictures are done (message 99) or the page had none. It
	 * gates the next-page request in getView, which clears it again.
	 */
	char  mbRecievePic=0;
	/**
	 * Highest page requested so far. getView asks for a new page only when the thread's received
	 * page equals this value, so a page is never requested twice.
	 */
	int    mCurSendListPage =0;
	int    mCurReceiveListPage =0;
	/**
	 * Rows appended since the last page-0 reset. Index mCurListCnt-1 is the row whose drawing
	 * triggers paging.
	 */
	int    mCurListCnt;
	/**
	 * Pixel sizes derived in onCreate from 50dp and 200dp. getView uses them for the post image
	 * and the content text width.
	 */
	int    mOriImageWidth=0;
	int    mOriTextWidth=0;
	
	TextView mText1;
	ProgressBar mProgCircle1;

	/**
	 * Request codes for startActivityForResult. The post-content screen also returns under
	 * ACT_WRITEBBS, so an OK result from it reloads page 0 too.
	 */
	final static int  ACT_WRITEBBS= 1;
	final static int  ACT_PROFILE = 2;
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mYapp = (OurtimeApp)this.getApplication();
        
        mmThread = mYapp.getNetThread();
        // The same run state is set again in onActivityResult when a child activity returns.
        mYapp.SetRunState(10);
        // Notification sound played by onNewIntent when the app's sound flag is 1.
        mPlayer = MediaPlayer.create(this, R.raw.alm1);
        mPicMan = new PictureManager();
        
        
        setContentView(R.layout.bbs);
        // All view setup shares one try. An exception anywhere is only logged and skips every
        // later step, including the first page request and the ad load.
        try{
        	mNotiBtn = (ImageButton)findViewById(R.id.mailbtn);
        	// Picks the mailbox icon from the new-message flag; onActivityResult repeats this
        	// check.
        	if( mYapp.IsNewMsg()==1 )
            	mNotiBtn.setImageResource(R.drawable.newmailboxsel);       	
            else
            	mNotiBtn.setImageResource(R.drawable.mailboxselector );
        	
        	mText1  = (TextView)findViewById(R.id.nodata); 
        	
        	
        
        // Image Item을 저장할 ArrayList
        
        arItem = new ArrayList<MyItem>();
     
        
        // The adapter keeps a reference to arItem, so rows the handler adds show once it calls
        // notifyDataSetChanged.
        MyAdapter = new MyListAdapter(this,R.layout.bbslistcontent, arItem);
        ListView MyList = (ListView)findViewById(R.id.bbslist);
        // These checks only log. A null list still reaches setAdapter, which throws into the catch
        // below.
        if( MyAdapter== null){
        	 Log.v(TAG, "my adapernull");
        }
        if( MyList == null){
       	 Log.v(TAG, "my list  null");
        }
        MyList.setAdapter(MyAdapter);
        MyList.setOnItemClickListener(mItemClickListener);
        MyList.setDivider(null);
        MyList.setDividerHeight(0);
        
       
        
        // At density 2.0 this gives 400px, and the 50dp image width becomes 100px.
        mOriTextWidth = PixelFromDP(200);
        
        mOriImageWidth = PixelFromDP(50);
        
        mProgCircle1 = (ProgressBar)findViewById(R.id.progcircle5);
        mProgCircle1.setVisibility(View.VISIBLE);
        // The handler is registered first, and this pairing is repeated before every
        // SendRequestBbs call in the activity.
        mmThread.SetHandle(mfHandler);
        mmThread.SendRequestBbs(0);
        
        
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        AdView adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        }catch(Exception e){
        	 Log.v(TAG, "error message 3"+e.getMessage());	
        }

    }
    
    /**
     * applyDimension multiplies by display density, and the cast truncates. For example, 200dp at
     * density 1.33 gives 266.67, returned as 266.
     */
    public int  PixelFromDP(int DP){
		Resources r = OurtimeApp.getContext().getResources();
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DP, r.getDisplayMetrics());
		return((int)px);
		
	}
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back reports RESULT_OK and finishes, but the key event still goes on to the superclass.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	setResult(RESULT_OK, null);
			finish();
	    }
        return super.onKeyDown(keyCode, event);
   }
   
    
    @Override
 	public void onDestroy() {
    	super.onDestroy();
    	try{
    	  // Releases the player and nulls it so it is not released twice.
    	  if( mPlayer != null){
    		mPlayer.release();
  		    mPlayer = null;
    	  }
    	}catch(Exception e ){
       	  Log.v(TAG, "error message 3"+e.getMessage());	
    	}
 	}
    
    /**
     * Resets the icon. If a new message is flagged, clears the flag and routes by GetRcvType: 1
     * opens EditChat with the sender, 6 or 7 opens ChatroomActivity, 8 opens post content for
     * GetRcvChatUid using the user's own name, uid and gender, and anything else opens
     * MypeopleActivity. With no new message it only shows a toast.
     */
    public void mOnClick_mailbox(View v) {
   	 
	    mNotiBtn.setImageResource(R.drawable.mailboxselector);
		   if( mYapp.IsNewMsg()==1 ){
			  mYapp.SetNewmsgFlag((char)0);
			  if( mYapp.GetRcvType() == 1 ){
				  Intent intent = new Intent( BbsActivity.this , EditChat.class );
				  long useruid = mYapp.GetRcvUid();
				  String uname = mYapp.GetRcvName();
				  intent.putExtra( "name", uname);
				  intent.putExtra( "useruid",  useruid);
				  intent.putExtra( "fromid", 1);
				  intent.putExtra( "chatlistuid", 0);
				  startActivityForResult( intent, 12 );
			  }else if( mYapp.GetRcvType() == 6 || mYapp.GetRcvType() == 7 ){
				  Intent intent = new Intent( BbsActivity.this , ChatroomActivity.class );
				  intent.putExtra( "fromid", 1);
			 	  startActivityForResult( intent,  8 );
			 	  
			  } else if(mYapp.GetRcvType() == 8 ){
				  Intent intent = new Intent( BbsActivity.this , BbsContentActivity.class );
				  Bitmap  rounder=null;
				  
				 // Center-crops the user's own picture to a square. A 120x80 image gives side 80
				 // and sourceX 20; an 80x120 image keeps sourceY 0, so the top square is kept.
				 if( mmThread.mMyBmp!=null ){
					 Bitmap bm = mmThread.mMyBmp;
					 int sourceWidth = bm.getWidth();
				     int sourceHeight = bm.getHeight();
				     int sourceX = 0;
				     int sourceY = 0;
				     int destLength=sourceWidth;
				     
				     
				     if (sourceHeight > sourceWidth) {				    	 
				    	 destLength = sourceWidth;
				    	 sourceY =0;
				     }
				     else if (sourceWidth > sourceHeight) {
				    	 
				    	 destLength = sourceHeight;
				    	 sourceX = (sourceWidth - sourceHeight) / 2;
				     } 
				     
				     Bitmap cropbm =  Bitmap.createBitmap(bm, sourceX, sourceY, destLength, destLength);
				     // Rounds the corners with a 5px radius at the cropped size, with all four
				     // corners rounded.
				     rounder = getRoundedCornerBitmap(cropbm, 5,  cropbm.getWidth(), cropbm.getHeight(), false, false, false, false);
				  }
				    intent.putExtra("uname", mmThread.mMyName);
	        		intent.putExtra("bbsuid", mYapp.GetRcvChatUid());
	        		intent.putExtra("useruid",  mmThread.mMyUid);
	        		intent.putExtra("ugender", mmThread.mMyGender);
				    
				    // The bitmap goes through the app object rather than the intent; picflag tells
				    // the next screen whether one was set.
				    if(rounder!=null ){
	        			intent.putExtra("picflag", 1);
	        			mYapp.SetChatbmp(rounder);
	        		}else{
	        			intent.putExtra("picflag",  0 );
	        		}
				    startActivityForResult( intent,  ACT_WRITEBBS );
			  }			  
			  else{
				  Intent intent = new Intent( BbsActivity.this , MypeopleActivity.class );
				  intent.putExtra( "fromid", 1);
			 	  startActivityForResult( intent,  6 );
			  }
		  }else{			  
			  Toast.makeText(BbsActivity.this,getResources().getString(R.string.noevent), Toast.LENGTH_SHORT ).show();		 
		  }
   }
    
    
    @Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The sound plays only when the app's sound flag is 1. The icon and toast always update
		// for the notification now held by the app.
		if( mYapp.getSoundflag()==1 )
			mPlayer.start();
		
		mNotiBtn.setImageResource(R.drawable.newmailboxsel);
	  	   
		 String showmsg= mYapp.GetNotiMsg( mYapp.GetRcvType(),  mYapp.GetRcvName() );
		 Toast.makeText(BbsActivity.this, showmsg , Toast.LENGTH_SHORT ).show();
	}
    
    
    
    
    
   
   /**
    * Reloads from page 0. The handler clears arItem when the thread reports page 0 as the received
    * page.
    */
   public void mOnClick_Refresh(View v) {

         try{  		    
  		     mmThread.SetHandle(mfHandler);
   		     mmThread.SendRequestBbs(0);
   		     
   		     // Shows the spinner; the list handler hides it after a page arrives.
   		     if(mProgCircle1!=null )
   		    	 mProgCircle1.setVisibility(View.VISIBLE);
   		    
         }catch(Exception e ){
        	 Log.v(TAG, "error message 3"+e.getMessage());	
         }
   }
   
    
    
    public void mOnClick_WriteBbs(View v) {
    	String mMsgtxt;
    	
    	// Writing is allowed only when the limit flag is 0; otherwise a dialog with just a cancel
    	// button is shown.
    	if( mmThread.mMyLimitFlag ==0 ){
    		 Intent intent = new Intent( BbsActivity.this , WritebbsActivity.class );
 		     startActivityForResult( intent, ACT_WRITEBBS );
    	}else{
    		mMsgtxt = String.format(getResources().getString(R.string.limitinfo));    		 
			new AlertDialog.Builder(BbsActivity.this).setMessage(mMsgtxt).setNegativeButton(getResources().getString(R.string.cancel), null).show();
			return;
    	}
    }
    
    /**
     * Draws an opaque rounded-rectangle mask of w by h, then draws input through SRC_IN so only
     * pixels under the mask keep their colour. Input is copied 1:1 over the same rect, so it is
     * cropped, not scaled, to w by h. Each true square flag fills that quadrant of the mask:
     * squareTL fills (0,0)-(w/2,h/2), leaving the top-left corner square.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap input, int pixels , int w, int h, boolean squareTL, boolean squareTR, boolean squareBL, boolean squareBR  )
    {
    
        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // Only this colour's full alpha matters. SRC_IN keeps the input's colour and takes alpha
        // from the mask.
        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0,0,w, h);
        final RectF rectF = new RectF(rect);
        final float roundPx = pixels;

        paint.setAntiAlias(true);
        // Starts fully transparent, so the area outside the rounded corners stays transparent
        // after SRC_IN.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        if(squareTL ){
            canvas.drawRect(0, 0, w/2, h/2, paint);
        }
        if(squareTR ){
            canvas.drawRect(w/2, 0, w, h/2, paint);
        }
        if(squareBL ){
            canvas.drawRect(0, h/2, w/2, h, paint);
        }
        if(squareBR ){
            canvas.drawRect(w/2, h/2, w,h, paint);
        }


        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(input,rect, rect,  paint);

        return output;
       
    }
    
    /**
     * One list row. The writer thumbnail is looked up in mPicMan by mpicuid, which stays 0 until
     * message 53 sets it. mbbspic is filled by message 52, and a picture flag of 1 means that
     * picture exists.
     */
    class MyItem {
		Bitmap muserpic;
		Bitmap mbbspic;
		int mgender;
		String Name;
		String mContent;
		String mDate;
		long mbbsuid;
		long museruid;
		long mpicuid;
		char muserpicflag;
		char mbbspicflag;
		
		MyItem( Bitmap userpic,  Bitmap bbspic, char bbspicflag, char userpicflag, String aName, int gender,
				 long bbsuid, long useruid, String content , String date   ) {
			muserpic = userpic;
			mbbspic = bbspic;
			Name = aName;
			mContent = content;
			mDate = date;
			mbbsuid = bbsuid;
			museruid = useruid;
			mgender = gender;
			mbbspicflag = bbspicflag;
			muserpicflag = userpicflag;
		}
	}
    


	/******************************************************************
	*      My Adapter 
	* <p>이미지 리스트와 이미지파일을 실질적으로 처리하는 클래스</p>
	******************************************************************/
	class MyListAdapter extends BaseAdapter {
			
		Context maincon;
		LayoutInflater Inflater;
		ArrayList<MyItem> arSrc;
		int layout;
		
		private static final String TAG = "mylistadater";
		
		
		
		/**
		 * Keeps the shared row list by reference, together with the inflater and row layout used
		 * by getView.
		 */
		public MyListAdapter(Context context, int alayout, ArrayList<MyItem> aarSrc) {
			
			maincon = context;
			Inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			arSrc = aarSrc;
			layout = alayout;
		}
		
		public int getCount() {
			return arSrc.size();
		}
		
		/**
		 * Returns the writer name rather than the row. Item ids are just positions.
		 */
		public String getItem(int position) {
			return arSrc.get(position).Name;
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		
		
		
		/*******************************
		*  중요 함수 
		* 화면에 보여지는 이미지 리스트에 파일 업데이트.
		*******************************/
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			// A click listener is created only when a view is inflated. Because views are
			// recycled, it reads the row from the image tag set on each bind and falls back to the
			// inflation-time position only when no tag is set yet.
			ViewHolder holder;
			if (convertView == null) {
				convertView = Inflater.inflate(layout, parent, false);
				holder = new ViewHolder();
				holder.userimg= (ImageView) convertView.findViewById(R.id.img);
				
				convertView.setTag(holder);
				holder.userimg.setOnClickListener(new View.OnClickListener()
		        {
		            @Override
		            public void onClick(View v)
		            {
		            	 Integer mp = (Integer) v.getTag();
		                 int row;
		            	 if( mp==null )
		            	      row = position;
		                 else
		                      row = mp.intValue();
		                 
		                 // Stores the tapped writer's uid and name in the thread's shared user
		                 // info before opening the profile.
		                 mmThread.mdtuserinfo.uid = arItem.get(row).museruid;
		                 mmThread.mdtuserinfo.uname = arItem.get(row).Name;
		            	 Intent intent = new Intent(BbsActivity.this, ProfileActivity.class);
		                 startActivityForResult(intent, ACT_PROFILE );
		            }
		        });
			}
			else {
				holder = (ViewHolder) convertView.getTag();
				
			}
			
			ImageView img = (ImageView)convertView.findViewById(R.id.img);
			ImageView bbsimg = (ImageView)convertView.findViewById(R.id.bbsimg);
			try{
				// Thumbnail choice: if the writer has a picture and mpicuid > 0, a cache hit with
				// data shows the bitmap and a hit without data shows the loading icon. A cache
				// miss shows the gender icon and may request the picture. If mpicuid is still 0,
				// the loading icon is shown. With no picture, gender 0 shows icon1 and any other
				// value shows icon2.
				if (arSrc.get(position).muserpicflag == 1) {
            		if( arSrc.get(position).mpicuid >0 ){  
            		 try{  
						 PictureManager.PicItem pit = mPicMan.GetBitmap( arSrc.get(position).mpicuid );					
						 if( pit!=null){
							 if( pit.pdata == null )
	            	     	   img.setImageResource(R.drawable.icon3rt_loading);
	            	  	     else
	            	  	       img.setImageBitmap( pit.pdata);
						 }else{
							 
							
							 // Only one small-picture request is sent at a time. Other rows
							 // missing thumbnails keep their gender icon until a later redraw
							 // finds the flag set again.
							 if( mbrecivesmallpic == 1 ){
							    mbrecivesmallpic = 0;
							    mmThread.SendRequestSmallpic(0, arSrc.get(position).mpicuid );
							 }
							 
							 if (arSrc.get(position).mgender ==0)
        		    	        img.setImageResource(R.drawable.icon1);
                             else
		    	                img.setImageResource(R.drawable.icon2);
							  
						 }
            		 }catch(Exception e){
             		    if (arSrc.get(position).mgender ==0)
    		    	       img.setImageResource(R.drawable.icon1);
    	  	            else
    		               img.setImageResource(R.drawable.icon2);
            			 
            		 }
             		    
            			
            		}else{
            			img.setImageResource(R.drawable.icon3rt_loading);
            		}
            
			     }else{
		    		if (arSrc.get(position).mgender ==0)
			    	    img.setImageResource(R.drawable.icon1);
			        else
				        img.setImageResource(R.drawable.icon2);
		    	}
			}catch(Exception e ){
				Log.v(TAG, "error message 3"+e.getMessage());	
			}
			try{
				if (arSrc.get(position).mbbspicflag == 1) {
					// A post with a picture gets a square slot of mOriImageWidth. Otherwise the
					// slot collapses to 0x0 and is hidden, so a recycled view never shows a stale
					// image.
					bbsimg.getLayoutParams().height = mOriImageWidth;
					bbsimg.getLayoutParams().width = mOriImageWidth;
					
					 bbsimg.setVisibility(View.VISIBLE);
	            	 if( arSrc.get(position).mbbspic == null )
	            		bbsimg.setImageResource(R.drawable.icon3rt_loading);
	            	 else
	            		bbsimg.setImageBitmap(arSrc.get(position).mbbspic);
            
				}else{
					bbsimg.getLayoutParams().height = 0;
					bbsimg.getLayoutParams().width = 0;
				 bbsimg.setVisibility(View.INVISIBLE);
				}
			}catch(Exception e ){
				Log.v(TAG, "error message 3"+e.getMessage());	
			}
			
			try{
				TextView txt = (TextView) convertView.findViewById(R.id.textname);
				txt.setText(arSrc.get(position).Name);			
				
				TextView txt1 = (TextView) convertView.findViewById(R.id.textcontent);
				
				// Without a picture, the text takes the image's space too: at density 2.0, 400px
				// plus 100px gives 500px.
				if (arSrc.get(position).mbbspicflag == 1) {
				    txt1.getLayoutParams().width = mOriTextWidth;
				}else{
					txt1.getLayoutParams().width =mOriTextWidth+mOriImageWidth;
				}
				
				txt1.setText(arSrc.get(position).mContent);
				
				TextView txt2 = (TextView) convertView.findViewById(R.id.texttime);
				txt2.setText(arSrc.get(position).mDate);
				
				//read next list data
				holder.userimg.setTag(Integer.valueOf(position));
				
				// For example, with a 10-row first page, drawing row 9 sends page 1 only if
				// pictures are done, the thread reports more data, and page 0 is both sent and
				// received. Clearing mbRecievePic stops further redraws from sending the same page
				// again.
				if( mbRecievePic==1 && position == (mCurListCnt-1) && mmThread.mNextflag == 1 && mmThread.mCurReceiveListPage ==mCurSendListPage ){
					
					  mCurSendListPage++;
					  mProgCircle1.setVisibility(View.VISIBLE);
		    		  mbRecievePic = 0;
		    		  mmThread.SetHandle(mfHandler);
		   		      mmThread.SendRequestBbs(mCurSendListPage);
				}
				
				
			}catch(Exception e ){
				Log.v(TAG, "error message"+e.getMessage());	
			}
			
			
			return convertView;
			
		}
		
		
		/****************************
		* 뷰홀더 
		* 목록 항목의 사용자 이미지를 담는 역할
		****************************/
		class ViewHolder {
			ImageView userimg;
		  
		}
	}
	
	
	
	Handler mfHandler = new Handler() {
	 	   public void handleMessage(Message msg) {
	 		  // board list page received
	 		  if( msg.what == 14 || msg.what == 37 ){
	 			  Bitmap bbsbm=null;
	 			  Bitmap rounder=null;
	 			  
	 			 
	 			  // A page 0 reply replaces the list, resets both counters, and shows the no-data
	 			  // text when the page has no posts.
	 			  if( mmThread.mCurReceiveListPage ==0 ){
			          arItem.clear();
					  mCurListCnt =0;
					  mCurSendListPage =0;
					
					  if( mmThread.mBbsCnt ==0 ){
					     mText1.setVisibility(View.VISIBLE);				    
					  }else{
						 mText1.setVisibility(View.INVISIBLE); 
					  }		
				  }   
				 
			   
			      // A page with no pictures of either kind allows paging immediately.
			      if( mmThread.mpiccnt ==0 && mmThread.mbbspiccnt ==0 ){
			    	 mbRecievePic = 1; 
			      }
	 			  
	 			  
			   for(int i=0; i< mmThread.mBbsCnt;i++ ){
				   // The first ten characters are read as two-digit year-since-2000, month, day,
				   // hour and minute. Calendar.add then applies the app's hour offset and rolls
				   // over day, month and year; hour 20 with offset +5 becomes hour 1 of the next
				   // day.
				   int year  = Integer.parseInt(mmThread.mBbsDate[i].substring(0,2));
				   int month = Integer.parseInt(mmThread.mBbsDate[i].substring(2, 4));
		           int day   = Integer.parseInt(mmThread.mBbsDate[i].substring(4, 6));			   	      
			       int hour  = Integer.parseInt(mmThread.mBbsDate[i].substring(6, 8));
			       int min   = Integer.parseInt(mmThread.mBbsDate[i].substring(8, 10));
				   year +=2000;
				   Calendar calendar = new GregorianCalendar(year,month-1,day,hour,min);		
				  
			        	
			        calendar.add(Calendar.HOUR_OF_DAY, mYapp.getOffsetHrs() );
			        year = calendar.get(Calendar.YEAR);
			        month = calendar.get(Calendar.MONTH)+1;
			        day = calendar.get(Calendar.DAY_OF_MONTH);
			        hour = calendar.get(Calendar.HOUR_OF_DAY);
			        min = calendar.get(Calendar.MINUTE);
			        // Formats as month-day hour:minute with a zero-padded minute, so minute 7
			        // prints as "07".
			        String sssdate =   String.format("%d-%d %d:%02d", month, day, hour, min);
			        
			        
			        
				   // Both bitmaps are still null here; pictures arrive later through messages 52
				   // and 53.
				   mi = new MyItem(rounder,bbsbm,(char)mmThread.mBbsPicflag[i],(char)mmThread.mpicflag[i], mmThread.mWriterName[i], mmThread.mgender[i],mmThread.mBbsUid[i], mmThread.museruid[i],mmThread.mBbsShortContent[i],sssdate);
				   arItem.add(mi);
				   mCurListCnt++;
			   }  
			
			   MyAdapter.notifyDataSetChanged();
			   mProgCircle1.setVisibility(View.INVISIBLE);
	 			  
	 			
	 			  
	 		  }else if( msg.what == 52 ){
	 			  // board picture received
	 			  int bbsindex = msg.arg2;
	 			  // Assumes 10 rows per page: index 3 on received page 2 maps to row 23.
	 			  int totalindex = bbsindex + mmThread.mCurReceiveListPage*10;
	 			  
	 			  // Ignores out-of-range indexes, posts without a picture, and rows not yet in the
	 			  // list.
	 			  if( bbsindex <0 || bbsindex >19  )
	 				  return;
	 			  if( mmThread.mBbsPicflag[bbsindex]!=1 ){
	 				   return;
	 			  }
	 			  
	 			  if( arItem.size() <= totalindex )
	 				  return;
	 			  
	 		 
	 			  try{	 				
	 				
	 				Bitmap bbsbm=null;;
	 			    // Null bytes leave mbbspic null, so the row keeps showing the loading icon.
	 			    if(mmThread.mbyteBbspic[bbsindex]!=null )
	 		    	 bbsbm =BitmapFactory.decodeByteArray(mmThread.mbyteBbspic[bbsindex], 0, mmThread.mbyteBbspic[bbsindex].length);
	 			    
	 			    arItem.get(totalindex).mbbspic = bbsbm;
	 			    MyAdapter.notifyDataSetChanged();
	 			  }catch(Exception e ){
	 		        	Log.v(TAG, "error message 3"+e.getMessage());	
	 			  }
	 			  
	 			 
	 			  
	 		  }
	 		  else if( msg.what == 53 ){
	 			  // writer picture received
	 			  Bitmap  rounder;
	 			  int picindex = msg.arg2;
	 			  int totalindex = picindex + mmThread.mCurReceiveListPage*10;
	 			  
	 			  if( picindex <0 || picindex >9  )
	 				  return;
	 			  // Ignores indexes outside 0 to 9, writers without a picture, rows not yet
	 			  // listed, and missing bytes.
	 			  if( mmThread.mpicflag[picindex]!=1   ){
	 				  return;
	 			  }
	 			  
	 			  if( arItem.size() <= totalindex )
	 				  return;
	 			  
	 			  if(mmThread.mbytepic[picindex]==null ){
	 				return; 
	 			  }
	 		 
	 			  try{	 				
	 				  Bitmap bm = mYapp.decodeByte(mmThread.mbytepic[picindex]);
	 				 
	 				 // Same centre-square crop and 5px rounding as the mailbox path.
	 				 int sourceWidth = bm.getWidth();
	 			     int sourceHeight = bm.getHeight();
	 			     int sourceX = 0;
	 			     int sourceY = 0;
	 			     int destLength=sourceWidth;
	 			     
	 			     
	 			     if (sourceHeight > sourceWidth) {				    	
	 			    	 destLength = sourceWidth;
	 			    	 sourceY =0;
	 			     }
	 			     else if (sourceWidth > sourceHeight) {
	 			    	
	 			    	 destLength = sourceHeight;
	 			    	 sourceX = (sourceWidth - sourceHeight) / 2;
	 			     } 
	 			    
	 			    Bitmap  cropbm=null;
	 			    
	 			     cropbm = Bitmap.createBitmap(bm, sourceX, sourceY, destLength, destLength);
	 			     rounder = getRoundedCornerBitmap(cropbm, 5, cropbm.getWidth(), cropbm.getHeight(), false, false, false, false);
	 			    
	 			     // Caches the thumbnail under its picture uid, then points the row at that uid
	 			     // so getView's cache lookup hits.
	 			     mPicMan.Put( mmThread.mpicuid[picindex], rounder ); 
	 			     arItem.get(totalindex).mpicuid = mmThread.mpicuid[picindex]; 
	 				
	 			     MyAdapter.notifyDataSetChanged();
	 			  }catch(Exception e ){
	 		        	Log.v(TAG, "error message 3"+e.getMessage());	
	 			  }
	 			  
	 		  }else if( msg.what == 99 ){
	 			   // picture list finished
	 			   mbRecievePic = 1; 				
	 		  }
	 		  else if( msg.what == 77 ){ 			  
	 			    // small profile picture received
	 				if( mmThread.mbyteBigpic!=null ){					  		  
	 					// Caches the reply under the first picture uid slot. Clearing the pending
	 					// flag afterwards lets getView request the next missing thumbnail.
	 					Bitmap bm = mYapp.decodeByte(mmThread.mbyteBigpic);
	 					mPicMan.Put( mmThread.mpicuid[0] , bm);
	 				}
	 				mbrecivesmallpic =1;	 		  
	 		  }else if( msg.what == 61 ){
		        	// Shows the checking user's name followed by the checked string.
		        	String mMsgtxt = String.format("%s %s", mmThread.mCheckName,getResources().getString(R.string.checked));    		   
		 			Toast.makeText(BbsActivity.this, mMsgtxt , Toast.LENGTH_LONG ).show();		 
		 		      
		        }
	 	   }
	 	};
	  
	/**
	 * Opens the post content with the row's details. When the writer has a picture, picflag is 1
	 * even if no cached bitmap is found to pass through SetChatbmp.
	 */
	AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
 		public void onItemClick(AdapterView parent, View view, int position, long id) {
	        
	        Intent intent = new Intent( BbsActivity.this , BbsContentActivity.class );
		
			intent.putExtra("bdate",  arItem.get(position).mDate);
			intent.putExtra("uname",  arItem.get(position).Name);
			intent.putExtra("ugender",  arItem.get(position).mgender);
			intent.putExtra("bbsuid", arItem.get(position).mbbsuid);
			intent.putExtra("useruid", arItem.get(position).museruid);
			if( arItem.get(position).muserpicflag ==1  ){
				intent.putExtra("picflag",  1);
					
				
				 if( arItem.get(position).mpicuid >0 ){  
            		 try{  
						 PictureManager.PicItem pit = mPicMan.GetBitmap( arItem.get(position).mpicuid );					
						 if( pit!=null)
						      if( pit.pdata != null  )
		    				      mYapp.SetChatbmp(pit.pdata);
						
                     }catch(Exception e ){
                		Log.v(TAG, "error message 3"+e.getMessage());	
                	 }
						
            	  }
			 }else{
				 intent.putExtra("picflag",  0);			
							 
            }
			
			startActivityForResult( intent,  ACT_WRITEBBS );
		
 		}
 	};  
 	
 	@Override
 	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// On any return, re-registers the handler, lets thumbnail requests resume even if a reply
		// was missed while away, and refreshes the mailbox icon.
		mYapp.SetRunState(10);
		mmThread.SetHandle(mfHandler);
		mbrecivesmallpic =1;
		
		if( mYapp.IsNewMsg()==1 )
			mNotiBtn.setImageResource(R.drawable.newmailboxsel);
		else
			mNotiBtn.setImageResource(R.drawable.mailboxselector );
		
  	    // Only ACT_WRITEBBS with RESULT_OK reloads page 0; a profile result changes nothing else.
  	    switch (requestCode) {
			case ACT_WRITEBBS :
		        if (resultCode == RESULT_OK ){		           	
		        	
		        	mProgCircle1.setVisibility(View.VISIBLE);
			  		mmThread.SetHandle(mfHandler);
			  		mmThread.SendRequestBbs(0);		  			           
	            }
				break;
				
			case ACT_PROFILE:
    		
    			break;
    			
    		
  	    }
	}
 	
}
