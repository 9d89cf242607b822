/*
 * Receives GCM push callbacks. onMessage reads the message extras, stores them on the shared
 * OurtimeApp, and either starts AlarmService when the app's run state is 0, or counts the item and
 * reopens the screen matching the current run state. onRegistered stores the registration id and
 * reopens whichever activity asked for registration. Any exception in onMessage is swallowed, so a
 * malformed push is dropped.
 */
package swing.ourtime;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService
{
	/**
	 * Passed to the base class constructor as the sender id.
	 */
	private static final String senderID = "11111111111";
	static final int NAPNOTI = 1;
	OurtimeApp mYapp;
	private int mprocessrunflag=0;
	NotificationManager mNotiManager;
	public static String TAG = "GCMIntentService";
	public GCMIntentService() 
	{
		super(senderID);
	}
	protected void onError(Context context, String errorId)
	{
	}
	/**
	 * Returning false asks the GCM library not to retry after the error.
	 */
	protected boolean onRecoverableError(Context context, String errorId)
	{
		return false;
	}
	
	@Override
	protected void onMessage(Context context, Intent intent)
	{ 
		Log.d("onMessage", String.valueOf(intent));
		try
		{
			String type = intent.getStringExtra("type");
			String date = intent.getStringExtra("date");
			String name = intent.getExtras().getString("name");
			String stdatauid = intent.getExtras().getString("datauid");
			String msg = intent.getStringExtra("msg");
			String uid = intent.getStringExtra("uid");
			
			mYapp = (OurtimeApp)context.getApplicationContext();
			
			// A missing or non-numeric datauid or uid throws here, and the message is dropped by
			// the empty catch.
			long chatuid = Long.parseLong(stdatauid);
			long longuid = Long.parseLong(uid);
			
			int rcvtype = Integer.parseInt(type);
			char flag=1;
			// Type 0 clears the new-message flag; every other type sets it.
			if (rcvtype==0) flag=0;
			mYapp.SetNewmsgFlag(flag);
			mYapp.SetRcvDate(date);
			mYapp.SetRcvName(name);
			mYapp.SetRcvType(rcvtype);
			mYapp.SetRcvMsg(msg);
			mYapp.SetRcvUid(longuid);
			mYapp.SetRcvChatUid(chatuid);
			mYapp.SetRegret(9);
			
			int runstate = mYapp.GetRunState();
			if (runstate==0)  // stop state
			{
				Intent intent2 = new Intent(context, AlarmService.class);
				
				if (intent2!=null)
				{
					intent2.putExtra("type", rcvtype);
					intent2.putExtra("date", date);
					intent2.putExtra("name", name);
					intent2.putExtra("uid", longuid);
					intent2.putExtra("msg", msg);
					intent2.putExtra("datauid", chatuid);
					intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startService(intent2);
				}
			}
			else
			{
				Intent intent2;
				// Counted for every running state, even one that opens no screen. A comment (8) counts by
				// its post uid, which the list of my posts matches.
				mYapp.AddNewCnt(rcvtype, rcvtype==8 ? chatuid : longuid);
				// Run states 4 to 12 map to the screen the user is on; any other running state
				// only counts the item and returns.
				if (mYapp.GetRunState()==12)
				{
					intent2 = new Intent(context, EditChat.class);
				}
				else if (mYapp.GetRunState()==4)
				{
					intent2 = new Intent(context, MenuActivity.class);
				}
				else if (mYapp.GetRunState()==5)
				{
					intent2 = new Intent(context, PeopleActivity.class);
				}
				else if (mYapp.GetRunState()==6)
				{
					intent2 = new Intent(context, MypeopleActivity.class);
				}
				else if (mYapp.GetRunState()==7)
				{
					intent2 = new Intent(context, MyprofileActivity.class);
				}
				else if (mYapp.GetRunState()==8)
				{
					intent2 = new Intent(context, ChatroomActivity.class);
				}
				else if (mYapp.GetRunState()==9)
				{
					intent2 = new Intent(context, LiveChatActivity.class);
				}
				else if (mYapp.GetRunState()==10)
				{
					intent2 = new Intent(context, BbsActivity.class);
				}
				else if (mYapp.GetRunState()==11)
				{
					intent2 = new Intent(context, SettingActivity.class);
				}
				else 
				{
					return;
				}
				
				// On this path type and uid go as the raw strings, while the AlarmService path
				// sends them as int and long, so receivers must read the matching type.
				intent2.putExtra("type", type);
				intent2.putExtra("date", date);
				intent2.putExtra("name", name);
				intent2.putExtra("uid", uid);
				intent2.putExtra("msg", msg);
				intent2.putExtra("datauid", chatuid);
				intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent2);
			}
			
		}
		catch(Exception e)
		{
		}
	}
	@Override
	protected void onRegistered(Context context, String registrationId)
	{ 
		// Set to 1 before both checks below, so they run for every registration.
		mprocessrunflag=1;
		try
		{
			mYapp = (OurtimeApp)context.getApplicationContext();
			mYapp.setGlobalString(registrationId);
		}
		catch(Exception e2)
		{
			Log.v(TAG, "error message "+e2.getMessage());
		}
		
		if (mprocessrunflag==1)
		{
			mYapp.SetRegret(1);
		}
		if ( mprocessrunflag == 1 )
		{
			Intent intent2 = null;
			// getCallActivity values 1 to 3 pick the activity to reopen; any other value starts
			// nothing.
			if (mYapp.getCallActivity()==1)  // from Activity Register1
			{
				intent2 = new Intent(context, Register1Activity.class);
			}
			else if (mYapp.getCallActivity()==2)  // from Activity Register2
			{
				intent2 = new Intent(context, Register2Activity.class);
			}
			else if (mYapp.getCallActivity()==3)  // from MenuActivity
			{
				intent2 = new Intent(context, MenuActivity.class);
				// The menu path also resets the received type to 0 before reopening.
				mYapp.SetRcvType(0);
			}
			
	        if (intent2 != null)
	        {
	        	intent2.putExtra("regid", registrationId);
				intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent2);
	        }
		}
    }
	@Override
	protected void onUnregistered(Context context, String registrationId)
	{
	}
}
