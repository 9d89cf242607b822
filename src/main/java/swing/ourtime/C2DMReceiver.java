/*
 * Receives C2DM broadcasts and routes them to the shared OurtimeApp object and the app's screens.
 * onReceive first sets mprocessrunflag by checking whether the swing.ourtime process is running
 * with foreground importance, and both handlers depend on that flag being set first. It then
 * dispatches on the action. Registration results are stored on the application object and reopen a
 * registration or menu screen, but only when the process is in the foreground. Incoming messages
 * are parsed from the intent extras and stored on the application object. They are then passed to
 * AlarmService when GetRunState() is 0, or otherwise to the activity that matches the run state.
 */
package swing.ourtime;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

public class C2DMReceiver extends BroadcastReceiver {
 
static final int NAPNOTI = 1;
private static final String TAG = "Logreciever";
NotificationManager	mNotiManager;
OurtimeApp mYapp;
/**
 * Set to 1 only when a process named swing.ourtime is found with foreground importance during the
 * current broadcast, otherwise 0.
 */
private int 					mprocessrunflag = 0;

@Override
public void onReceive(Context context, Intent intent) {
		Log.e("###############","onReceive"); 
		String processName = "swing.ourtime";

	    ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
	    List<ActivityManager.RunningAppProcessInfo> listInfo;
	    listInfo = manager.getRunningAppProcesses();
	    
		// Reset on every broadcast so a foreground result from an earlier broadcast never carries
		// over to this one.
		mprocessrunflag = 0;
	    for(ActivityManager.RunningAppProcessInfo info : listInfo){
	        // 찾으려는 프로세스 이름이 PackageName과 같다면
	        if (processName.equals(info.processName)){
	        	if ( info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ) { //foreground Process
	        		mprocessrunflag = 1;
	        	}
	        }
	    }
     
		// Actions other than the two C2DM ones fall through and do nothing beyond the process
		// scan.
		if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
			handleRegistration(context, intent);
		} else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
			handleMessage(context, intent);
		} 
}
 
private void handleRegistration(Context context, Intent intent) {
	Log.e("###############","handleRegistration");
	// Null when the broadcast reports an error or an unregistration instead of a new id.
	String registration = intent.getStringExtra("registration_id"); 
	Intent callint = null;
	
	// mYapp is assigned here only in the foreground case, and every later use of it in this method
	// is guarded by the same flag.
	if ( mprocessrunflag == 1 ) {
		try {
			mYapp = (OurtimeApp)context.getApplicationContext(); //global class
			mYapp.setGlobalString( registration );
		} catch ( Exception e ) {
			Log.v(TAG,"error message "+ e.getMessage());
		}
	}
	
	// Checks run in order: error, then unregistered, then a new id. SetRegret gets 0 for the first
	// two outcomes and 1 for a received id.
	if (intent.getStringExtra("error") != null) {
		if ( mprocessrunflag == 1 )
			mYapp.SetRegret(0);
		Log.v(TAG,"@@@@@@@@registration error" );
	} else if (intent.getStringExtra("unregistered") != null) {
		if ( mprocessrunflag == 1 )
			mYapp.SetRegret(0);
		
		Log.e("@@@@@@@@unregistered","unregistered");
	} else if (registration != null) {
		Log.e("@@@@@@@@registration_id","received");
		Log.v(TAG,"@@@@@@@@registration id length ="+ registration.length() );
		if ( mprocessrunflag == 1 )
			mYapp.SetRegret(1);
	}

	// getCallActivity selects the screen to reopen: 1 opens Register1Activity, 2 opens
	// Register2Activity, and 3 opens MenuActivity after resetting the received type to 0. Any
	// other value starts nothing.
	if ( mprocessrunflag == 1 ) {
		if ( mYapp.getCallActivity() == 1 )
			callint = new Intent(context, Register1Activity.class);
		else if ( mYapp.getCallActivity() == 2 )
			callint = new Intent(context, Register2Activity.class);
		else if ( mYapp.getCallActivity() == 3 ) {
			callint = new Intent(context, MenuActivity.class);
			mYapp.SetRcvType(0);
		}
			
		if ( callint != null ) {
			callint.putExtra("regid", registration);
			// The flag is needed because the activity is started from a receiver context, not from
			// an activity.
			callint.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(callint);
		}
	}
}
 
private void handleMessage(Context context, Intent intent) {
	Log.e("###############","handleMessage");
	
	try {
		// uid, datauid and type are parsed before any setter runs. A missing or non-numeric extra
		// therefore throws into the empty catch, and nothing is stored or started.
		String 	strtype = intent.getStringExtra("type");
		String strdate =intent.getStringExtra("date");
		String strname = intent.getExtras().getString("name");
		String strmsg = intent.getStringExtra("msg");
		String struid = intent.getStringExtra("uid");
		String strdatauid = intent.getStringExtra("datauid");
		
		mYapp = (OurtimeApp)context.getApplicationContext();
		
		long select_uid = 0;
		long datauid = 0;
		char flag = 0;
		int type = 0;
		
		select_uid = Long.parseLong(struid);
		datauid = Long.parseLong(strdatauid);
		type = Integer.parseInt(strtype);
		
		// Only type 0 clears the new-message flag; every other type sets it to 1.
		if ( type == 0 )		flag = 0;
		else						flag = 1;
			
		mYapp.SetNewmsgFlag( flag );
		mYapp.SetRcvDate( strdate );
		mYapp.SetRcvName( strname );
		mYapp.SetRcvType( type );
		mYapp.SetRcvMsg( strmsg );
		mYapp.SetRcvUid( select_uid );
		mYapp.SetRcvChatUid( datauid );
		mYapp.SetRegret( 9 );
		
		// Run state 0 means no tracked screen is active, so the data goes to AlarmService. The
		// type is sent to the service as an int, but to activities as the original string.
		if ( mYapp.GetRunState() == 0  ) {
			Intent notiget = new Intent(context, AlarmService.class); 
			if ( notiget != null ) {
				notiget.putExtra("type", type );
				notiget.putExtra("date", strdate );
				notiget.putExtra("name", strname );
				notiget.putExtra("uid",  select_uid );
				notiget.putExtra("datauid",  datauid );
				notiget.putExtra("msg", strmsg );
				notiget.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startService( notiget );   
			}
		}
		else {
				// Chat messages are counted against the chat id in datauid, and all other types
				// against the sender uid.
				if ( type == 8 )  	//chat
					mYapp.AddNewCnt(type , datauid);
				else
					mYapp.AddNewCnt(type , select_uid);
				
				// Run states other than 4 to 12 return here after the counters are updated, so no
				// screen is started.
				Intent callint;
	
				// pick the screen matching the current run state
				if ( mYapp.GetRunState() == 12   )
					callint = new Intent(context, EditChat.class);
				else if ( mYapp.GetRunState() == 4   )
					callint = new Intent(context, MenuActivity.class);
				else if ( mYapp.GetRunState() == 5   )
					callint = new Intent(context, PeopleActivity.class);
				else if ( mYapp.GetRunState() == 6   )
					callint = new Intent(context, MypeopleActivity.class);
				else if ( mYapp.GetRunState() == 7  	)
					callint = new Intent(context, MyprofileActivity.class);
				else if ( mYapp.GetRunState() == 8	 ) 
					callint = new Intent(context, ChatroomActivity.class);
				else if ( mYapp.GetRunState() == 9  ) 
					callint = new Intent(context, RoomActivity.class);
				else if ( mYapp.GetRunState() == 10  ) 
					callint = new Intent(context, BbsActivity.class);
				else if ( mYapp.GetRunState() == 11  ) 
					callint = new Intent(context, SettingActivity.class);
				else
					return;
				
				callint.putExtra("type", strtype );
				callint.putExtra("date", strdate );
				callint.putExtra("name", strname );
				callint.putExtra("uid",  select_uid );
				callint.putExtra("datauid",  datauid );
				callint.putExtra("msg", strmsg );
				callint.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity( callint );
		}
	}catch (Exception e) { }
}
  
}
