/*
 * Runs the main menu screen of the app. On start it takes the network thread shared through the
 * application object, points the thread's replies at mfHandler, asks for limit info and syncs the
 * user id and registration flag into the app. A start from a notification is forwarded straight to
 * the matching chat or people screen; otherwise C2DM registration and the notice dialog are
 * checked. Buttons open child screens with startActivityForResult, and onActivityResult points the
 * thread back at mfHandler. Live chat runs as tap, chatroom info request, reply 55, room dialog,
 * SendEnterRoom, reply 29, then LiveChatActivity.
 */
package swing.ourtime;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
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
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

public class MenuActivity extends Activity{
	private static final String TAG = "menuview";
	
    OurtimeApp mYapp;
    /**
     * Filled from the launching intent; mRcvtype above 0 means the screen was opened from a
     * notification.
     */
    long mRcvuid=0;
    int mRcvtype=0;
    ImageButton mNotiBtn;
    /**
     * Not created here: it comes from mYapp, and onDestroy asks mYapp to stop it.
     */
    NetThread mmThread = null;
    MediaPlayer mPlayer;
    AlertDialog mConnectionDialog;
    
    /**
     * mRoomId takes the room id picked in the room dialog and mSelect the dialog position; mCrid
     * is copied from mMyCrId on each live chat tap; mRetryCnt caps the registration retries in
     * onNewIntent.
     */
    int mRoomId=0,mSelect=0,minttype=0,mCrid=0,mRetryCnt=0;
    
    /**
     * Shown while a chatroom info or enter-room request is pending and hidden again when reply 55,
     * 29 or 50 arrives.
     */
    ProgressBar mProgCircle1;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	// All setup shares one try, so an exception only logs and leaves later fields unset;
    	// onActivityResult guards against mYapp being null for this reason.
    	try{
	        setContentView(R.layout.menu);
	        
	        // Played in onNewIntent when the sound flag is 1 and released in onDestroy.
	        mPlayer = MediaPlayer.create(this, R.raw.alm1);
	        mProgCircle1 = (ProgressBar) findViewById(R.id.progcircle19);
	        
	        // Built once up front so the handler and onActivityResult only have to show it.
	        MakeConnectionDlg();
	        
	        mYapp = (OurtimeApp) getApplication();
	        mYapp.SetRunState(4);
	        mmThread = mYapp.getNetThread();
	        // The handler has to be set before the request is sent so the reply is delivered to
	        // this screen.
	        mmThread.SetHandle(mfHandler);
	        mmThread.SendRequestMyLimitInfo();
	        
	        mYapp.SetMyUid(mmThread.mMyUid);
	        mYapp.SetRegIdflag(mmThread.mbMyRegId);
	        
	        mNotiBtn = (ImageButton)findViewById(R.id.mailbtn);
	        if(mYapp.IsNewMsg() == 1)
				mNotiBtn.setImageResource(R.drawable.newmailboxsel);
			else
				mNotiBtn.setImageResource(R.drawable.mailboxselector);
	        
	        Intent intent = getIntent();
	        if (intent != null) {
	            mRcvtype = intent.getIntExtra("type", 0);
				mRcvuid = intent.getLongExtra("uid", 0);
	        }
	        
	        // A notification start clears the new-message flag and routes by type: 1 opens
	        // EditChat (code 12), 6 or 7 ChatroomActivity (code 8), and any other type
	        // MypeopleActivity (code 6), the same routing as mOnClick_mailbox.
	        if(mRcvtype > 0){
	        	mYapp.SetNewmsgFlag((char)0);
	        	
            	if(mRcvtype == 1){
            		Intent intent2 = new Intent(this, EditChat.class);
        			mYapp.GetRcvUid();
        			String uname=mYapp.GetRcvName();
        			
        			intent2.putExtra("name",uname);
        			intent2.putExtra("useruid",mRcvuid);
        			intent2.putExtra("fromid",1);
        			intent2.putExtra("chatlistuid",0);
        			
        			startActivityForResult(intent2,12);
            	}else if(mRcvtype == 6 || mRcvtype == 7){
            		Intent intent2 = new Intent(this, ChatroomActivity.class);
            		
            		intent2.putExtra("fromid",1);
        			startActivityForResult(intent2,8);
            	}else{
	            	Intent intent2 = new Intent(this, MypeopleActivity.class);
	    			intent2.putExtra("fromid",1);
	    			startActivityForResult(intent2,6);
            	}
	        }else{
	        	// Without a registration id, or when the server flagged re-registration, the call
	        	// activity is set to 3 and registration is requested; the re-register flag is then
	        	// cleared so the request is not repeated.
	        	if(mmThread.mbMyRegId == 0){
	        		mYapp.setCallActivity((char)3);
	        		
		        	C2DMRegist();
	        	}else if(mmThread.mbReceiveReRegisterId == 1){
	        		mYapp.setCallActivity((char)3);
	        		
	        		C2DMRegist();
	        		
		        	mmThread.mbReceiveReRegisterId = 0;
	        	}
	        	
	        	// An mMyCrId of 0 only gets a notice dialog with a single dismiss button.
	        	if(mmThread.mMyCrId == 0){
	        		new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.noti))
					.setMessage(getResources().getString(R.string.menumsg))
					.setNegativeButton(getResources().getString(R.string.yes),null)
					.show();
		        }	
	        }
	        
	        // CheckService ends up running only when the app has no registration id: a running one
	        // is stopped and then restarted only if HaveRegId() is 0.
	        if(isMyServiceRunning() == false){
	        	if(mYapp.HaveRegId() == 0){
    	        	Intent alarmintent = new Intent(this, CheckService.class);
    	        	this.startService(alarmintent);
    	    	} 
	        }else{
	        	Intent alarmintent = new Intent(this, CheckService.class);
	        	this.stopService(alarmintent);
	        	
	        	if(mYapp.HaveRegId() == 0){
		        	this.startService(alarmintent);
		    	}
	        }
	        
    	}catch (Exception e){
    		Log.v(TAG, "error message 3" + e.getMessage());
    	}
    }
    
    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // The match is on the literal class name, so renaming or moving CheckService would
            // make this return false without any error.
            if ("swing.ourtime.CheckService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    @Override
    public void onDestroy(){
    	super.onDestroy();
    	try{
    		if(mPlayer != null)
    		{
    			mPlayer.release();
    			mPlayer=null;
    		}
    	
	    	// Leaving the menu resets the run state to 0 and stops the shared network thread.
	    	mYapp.SetRunState(0);
	    	mYapp.stopThread();
    	}catch (Exception e){
    		Log.v(TAG, "error message 3" + e.getMessage());
    	}
    }
    
    public void mOnClick_mailbox(View v){
    	// The icon is reset before the check, so it returns to the plain mailbox even when there
    	// is no new event.
    	mNotiBtn.setImageResource(R.drawable.mailboxselector);
    	if(mYapp.IsNewMsg() == 1){
        	mYapp.SetNewmsgFlag((char)0);
        	
        	if(mYapp.GetRcvType() == 1){
        		Intent intent2 = new Intent(this, EditChat.class);
    			// Unlike the notification path in onCreate, the user id comes from mYapp rather
    			// than from the intent.
    			long useruid=mYapp.GetRcvUid();
    			String uname=mYapp.GetRcvName();
    			
    			intent2.putExtra("name",uname);
    			intent2.putExtra("useruid",useruid);
    			intent2.putExtra("fromid",1);
    			intent2.putExtra("chatlistuid",0);
    			
    			startActivityForResult(intent2,12);
        	}else if(mYapp.GetRcvType() == 6 || mYapp.GetRcvType() == 7){
        		Intent intent2 = new Intent(this, ChatroomActivity.class);
        		
        		intent2.putExtra("fromid",1);
    			startActivityForResult(intent2,8);
        	}else{
            	Intent intent2 = new Intent(this, MypeopleActivity.class);
    			intent2.putExtra("fromid",1);
    			startActivityForResult(intent2,6);
        	}
        }else
        	Toast.makeText(this,getResources().getString(R.string.noevent), Toast.LENGTH_SHORT).show();
    }
    
    
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	
    	// A receive type of 0 is handled as a registration outcome; any other value is handled as
    	// an incoming message.
    	if(mYapp.GetRcvType() == 0){
    		 if(mYapp.GetRegret() == 1){
    			 String regid=mYapp.getGlobalString();
    			 
    			 mmThread.SetHandle(mfHandler);
				 // On success the id is sent, the flag is set, and this thread pauses 100 ms
				 // before the test request is sent.
				 mmThread.SendC2DMData(regid);
				 
				 mYapp.SetRegIdflag((char)1);
		    	 
    			 try{
		     		 SystemClock.sleep(100);
		     	 }catch (Exception e){
		     		 Log.v(TAG, "error message 3" + e.getMessage());
		     	 }
				 
		    	 mmThread.SendRequestTestRegid();
    		 }else if(mYapp.GetRegret() == 0){
    			 // mRetryCnt is never reset, so each instance of this screen retries at most four
    			 // times: counts 0 to 3 retry and the fifth failure stops.
    			 if(mRetryCnt < 4){
    				 mRetryCnt++;
    				 C2DMRegist();
    			 }
    		 }
    	}else{
	    	 if(mYapp.getSoundflag() == 1){
	     		mPlayer.start();
	     	 }
		     
	     	 mNotiBtn.setImageResource(R.drawable.newmailboxsel);
	
	    	 // The toast text is built from the receive type and sender name kept in mYapp.
	    	 String showmsg = mYapp.GetNotiMsg(mYapp.GetRcvType(),mYapp.GetRcvName());
	         Toast.makeText(this, showmsg, Toast.LENGTH_SHORT).show();
    	}
    }
    
    public void C2DMRegist(){
    	// The request goes to the Google services package with a broadcast PendingIntent naming
    	// this app; startService returns at once and the result comes back asynchronously.
    	Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
    	registrationIntent.setPackage("com.google.android.gsf");
        registrationIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));
        registrationIntent.putExtra("sender", "YOUR_C2DM_SENDER_ID");
        startService(registrationIntent);
    }
    
    public void mOnClick_setting(View v){
    	Intent intent = new Intent(this, SettingActivity.class);
    	startActivityForResult(intent,11);
    }
    
    public void mOnClick_bbs(View v){
    	Intent intent = new Intent(this, BbsActivity.class);
    	startActivityForResult(intent,10);
    }
    
    public void mOnClick_livechat(View v){
    	try{
	    	// The chatroom id is saved in mCrid because the room dialog later sends it with the
	    	// chosen room.
	    	mCrid=mmThread.mMyCrId;
	    	minttype=mmThread.mMySextype;
    	
    		mProgCircle1.setVisibility(View.VISIBLE);
    	    mmThread.SetHandle(mfHandler);
        	mmThread.SendRequestChatroomInfo(mCrid);
    	}catch (Exception e){
    		Log.v(TAG, "error message 3" + e.getMessage());
    	}
    }
    
    public void mOnClick_mail(View v){
    	Intent intent = new Intent(this, ChatroomActivity.class);
    	startActivityForResult(intent,8);
    }
    
    public void mOnClick_myprofile(View v){
    	Intent intent = new Intent(this, MyprofileActivity.class);
    	startActivityForResult(intent,7);
    }
    
    public void mOnClick_mylist(View v){
    	Intent intent = new Intent(this, MypeopleActivity.class);
	    intent.putExtra("fromid",0);
	    startActivityForResult(intent,6);
    }
    
    public void mOnClick_people(View v){
    	Intent intent = new Intent(this, PeopleActivity.class);
    	startActivityForResult(intent,5);
    }
    
    public void mOnClick_top10(View v){
    	Intent intent = new Intent(this, Top10Activity.class);
    	startActivityForResult(intent,21);
    }
    
    public void mOnClick_livechat2(View v){
    	Intent intent = new Intent(this, RoomActivity.class);
    	// Shares request code 21 with mOnClick_top10; onActivityResult does not look at request
    	// codes.
    	startActivityForResult(intent,21);
    }
    
 	// Handles the replies of the network thread
 	Handler mfHandler = new Handler(){
 		@Override
 		public void handleMessage(Message msg) {
 			if(msg.what == NetThread.MSG_CONNECTFAIL){
 				mConnectionDialog.show();
 			}else if(msg.what == 29){
 		    	mProgCircle1.setVisibility(View.INVISIBLE);
 		    	if(mmThread.mEnterRoomFeedback == 1){
 		    		Intent intent = new Intent(MenuActivity.this, LiveChatActivity.class);
 		        	startActivityForResult(intent,9);
 		    	}else
 		    		Toast.makeText(MenuActivity.this,getResources().getString(R.string.livechater), Toast.LENGTH_SHORT).show();
 		    }else if(msg.what == 55){
 		    	mProgCircle1.setVisibility(View.INVISIBLE);
 		    	if(mmThread.mChatRoomInfoFeedback == 1){
 		    		String RoomName[] = new String[mmThread.mChatroomCnt];
	    			
	    			for(int xp=0;xp<mmThread.mChatroomCnt;xp++)
	    				RoomName[xp] = String.format("%s%d  (%d/%d)",getResources().getString(R.string.room),xp+1,mmThread.mcurperson[xp],mmThread.mtotalperson[xp]);
	    			
	    			 try{
	    		         // Reset so the preselected item matches the stored selection even if the
	    		         // dialog was opened before.
	    		         mSelect = 0;
	    				new AlertDialog.Builder(MenuActivity.this)
		    					.setSingleChoiceItems(RoomName, mSelect, new DialogInterface.OnClickListener()
		    					{
		    						@Override
		    						public void onClick(DialogInterface dialog, int which)
		    						{
		    							mSelect=which;
		    						}
		    					})
		    					.setPositiveButton(getResources().getString(R.string.enter), new DialogInterface.OnClickListener()
		    					{
		    						@Override
		    						public void onClick(DialogInterface dialog, int whichButton)
		    						{
		    							getResources().getStringArray(R.array.isocode);
		    					        
		    					        // The list position is mapped to the server's room id, so
		    					        // mroomindex must hold at least mChatroomCnt entries.
		    					        mRoomId=mmThread.mroomindex[mSelect];
		    					        
		    					        mProgCircle1.setVisibility(View.VISIBLE);
		    					        
		    					        mmThread.SetHandle(mfHandler);
		    				        	// The reply arrives as message 29.
		    				        	mmThread.SendEnterRoom(mCrid,mRoomId,"");
		    					        dialog.dismiss();
		    						}
		    					})
		    					.setNegativeButton(getResources().getString(R.string.cancel), null)
		    					.show();
	        		}catch (Exception e){
		        		Log.v(TAG, "error message" + e.getMessage());
		        	}
 		    	}else
 		    		Toast.makeText(MenuActivity.this,getResources().getString(R.string.livechater), Toast.LENGTH_SHORT).show();
 		    }else if(msg.what == 60){
 		    	// The server asked for re-registration, so the same steps as in onCreate run here.
 		    	char acttype = 3;
	    		
	    		mYapp.setCallActivity(acttype);
	    		
	    		C2DMRegist();
	    		
	        	mmThread.mbReceiveReRegisterId = 0;
 		    }else if(msg.what == 61){
 		    	String showmsg = String.format("'%s' %s",mmThread.mCheckName,getResources().getString(R.string.checked));
 				Toast.makeText(MenuActivity.this, showmsg, Toast.LENGTH_LONG).show();
 		    }else if(msg.what == 50){
 		    	// Opens a one-to-one chat with the stored receive uid, adding the gender and a
 		    	// picture when one can be decoded.
 		    	Intent intent = new Intent(MenuActivity.this, EditChat.class);
        		
        		long spcuid=mYapp.GetRcvUid();
        		int spcgender=mmThread.mSpcInfogender;
        		Bitmap frontimage=null;
        		
        		if(mmThread.mbyteSpcpic != null){
	        		Bitmap curbm = BitmapFactory.decodeByteArray(mmThread.mbyteSpcpic, 0, mmThread.mbyteSpcpic.length);
	        		
	        		// bytes that are no picture open the chat without one
	        		if(curbm != null){
	        		int width = curbm.getWidth();
					int height = curbm.getHeight();
					int cw=0;
					int ch=0;
					int sX=0;
					int sY=0;
					
					// crop to a square: top part of tall images, centre of wide ones
					if(height > width){
						ch=cw=width;
						sY=0;
					}else if(width > height){
						ch=cw=height;
						sX=(width-height)/2;
					}else
						ch=cw=width;
	
					// Both sides get the same value, so the result is square; a 200x300 image
					// gives 200x200 from the top, and a 300x200 one gives sX = 50 and 200x200 from
					// the centre.
					frontimage= Bitmap.createBitmap(curbm, sX, sY, ch, cw);
					// Rounds all four corners with a 5 pixel radius; no corner is kept square.
					frontimage= getRoundedCornerBitmap(frontimage, 5,frontimage.getWidth(), frontimage.getHeight(), false, false,false, false);
	        		}
        		}
				
        		mProgCircle1.setVisibility(View.INVISIBLE);
        		
    			String username=mYapp.GetRcvName();
    			
        	    intent.putExtra("name",username);
        	    intent.putExtra("useruid",spcuid);
        	    intent.putExtra("gender",spcgender);
        	    intent.putExtra("chatlistuid",0);
        		// picflag tells EditChat whether a bitmap extra was added.
        		if(frontimage==null)
        			intent.putExtra("picflag",0);
        		else{
        			intent.putExtra("picflag",1);
        			intent.putExtra("bitmap",frontimage);
        		}
        		
        	    startActivityForResult(intent,12);
 		    }
 		}
 	}; 
 		
     /**
      * Draws an opaque rounded rectangle as a mask on a new w by h ARGB bitmap, fills the quarter
      * for each square flag so that corner stays sharp, then draws the input with SRC_IN so only
      * pixels under the mask remain. Only alpha counts for the mask colour. Source and destination
      * share one rectangle, so the input is drawn unscaled from its top-left corner.
      */
     public static Bitmap getRoundedCornerBitmap(Bitmap input, int pixels , int w , int h , boolean squareTL, boolean squareTR, boolean squareBL, boolean squareBR  ) {
         Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
         
         Canvas canvas = new Canvas(output);
         Paint paint = new Paint();
         final Rect rect = new Rect(0, 0, w, h);
         final RectF rectF = new RectF(rect);
         final float roundPx = pixels;

         paint.setAntiAlias(true);
         // Starts fully transparent so the areas cut off at the corners keep alpha 0.
         canvas.drawARGB(0, 0, 0, 0);
         paint.setColor(0xff424242);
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
            canvas.drawRect(w/2, h/2, w, h, paint);
         }
         paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
         canvas.drawBitmap(input, rect, rect, paint);
         return output;
   }
    
    public void MakeConnectionDlg(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        // The empty listener only gives the Close button a target; clicking it dismisses the
        // dialog.
        builder.setPositiveButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        builder.setTitle(getResources().getString(R.string.erconnect1));
        builder.setMessage(getResources().getString(R.string.erconnect2));
        mConnectionDialog = builder.create();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
        // mYapp stays null if onCreate failed before reading the application object.
        if(mYapp != null){
	    	mYapp.SetRunState(4);
	    	
	    	try{
	    		// The child screen had the replies; unasked ones (61, 899) come here again.
	    		mmThread.SetHandle(mfHandler);
		    	if(mNotiBtn != null){
			    	if(mYapp.IsNewMsg() == 1)
			    		mNotiBtn.setImageResource(R.drawable.newmailboxsel);
			    	else
						mNotiBtn.setImageResource(R.drawable.mailboxselector);
		    	}
		    	
				// An mCurPackType of -1 on return is shown as the connection failure dialog.
				if(mmThread.mCurPackType == -1)
					mConnectionDialog.show();
			 	
				// Repeats the re-registration from onCreate for a request flagged while a child
				// screen was in front.
				if(mmThread.mbReceiveReRegisterId == 1){
	        		char acttype = 3;
	        		
	        		mYapp.setCallActivity(acttype);
	        		
	        		C2DMRegist();
	        		
		        	mmThread.mbReceiveReRegisterId = 0;
	        	}
			}catch (Exception e){
	    		Log.v(TAG, "error message 3" + e.getMessage());
	    	}
        }

    }
}
