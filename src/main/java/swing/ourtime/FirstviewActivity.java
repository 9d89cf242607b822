/*
 * Runs the start-up screen: onCreate marks the app as running (state 1), clears notifications,
 * builds the login and update dialogs, keeps the type, uid and datauid extras, and starts a
 * one-second timer. On its second tick the timer thread reads the saved account and option files,
 * asks the handler to show the login dialog, starts the socket, stores the installed version in
 * the net thread, and sends the login. mfHandler then acts on replies on the UI thread. Message 13
 * compares versions and either opens MenuActivity or shows the update dialog, 2 opens
 * registration, and 999 shows a server-error dialog.
 */
package swing.ourtime;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

public class FirstviewActivity extends Activity {

	private static final String TAG = "firstview";
	OurtimeApp mYapp;
	/**
	 * Set only after StartSocket succeeds; the handler's message-13 branch and the update dialog
	 * buttons read its version fields.
	 */
	NetThread	mmThread = null;
	AlertDialog mLoginDialog;
	AlertDialog mUpdateDialog;
	CheckBox    mcb;
	LinearLayout linear1;
	String		mthisversion;
	/**
	 * Counts timer ticks; the start-up work runs only on tick 2.
	 */
	int			addnum=0;
	/**
	 * mcheckv1..3 hold the version parts last read from versioncheck.dat by ReadVersionCheck.
	 */
	int			mcheckv1;
	int			mcheckv2;
	int			mcheckv3;
	/**
	 * mRcvuid, mRcvdatauid and mRcvtype come from the launching intent (0 when absent) and are
	 * forwarded to MenuActivity on every path that opens it.
	 */
	long		mRcvuid=0;
	long		mRcvdatauid=0;
	int			mRcvtype=0;
	private Timer timer;
	private TimerTask MyTimerCallBack;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    try {
	    	mYapp = (OurtimeApp) getApplication();
		    mYapp.SetRunState(1);
	        setContentView(R.layout.front);
	        NotificationManager	mNotiManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	        mNotiManager.cancelAll();
			
			LayoutInflater inflater = LayoutInflater.from(this);
			RelativeLayout  linear =(RelativeLayout)inflater.inflate(R.layout.logindlg,  null);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(linear);
			mLoginDialog = builder.create();
			MakeUpdateDlg();
			
			Intent intent = getIntent();
			if (intent!=null)
			{
				mRcvtype  = intent.getIntExtra("type", 0);
				mRcvuid = intent.getLongExtra("uid", 0);
				mRcvdatauid = intent.getLongExtra("datauid", 0);
			}
			
			MyTimerCallBack = new TimerTask()
			{
				public void run()
				{
					addnum++;
					// The timer fires at once (addnum 1) and again after one second (addnum 2), so
					// the work below starts about one second after onCreate, and the timer is then
					// cancelled.
					if (addnum==2)
					{
						timer.cancel();
						try
						{
							// If account.dat is absent, openFileInput throws and the catch below
							// opens the registration screen.
							FileInputStream fis = openFileInput("account.dat");
		
				            byte[] data = new byte[fis.available()];
				            while (fis.read(data) > 0) {
				            }
				            fis.close();
				            String strdata  = new String(data);
				            
				            StringTokenizer stringtokenizer;
				        	// account.dat holds "id|password"; a missing token leaves an empty
				        	// string, e.g. "abc" gives id "abc" and pass "".
				        	stringtokenizer = new StringTokenizer(strdata, "|");
				        	String id="";
				        	String pass="";
				        	
				        	if (stringtokenizer.hasMoreElements())
				        	{
				        		id = stringtokenizer.nextToken();
				        	}
				            if (stringtokenizer.hasMoreElements())
				        	{
				            	pass = stringtokenizer.nextToken();
				        	}
				            
				            String path = getApplicationContext().getFilesDir()+"/";
							File f = new File(path, "option.dat");
							if (f.exists())  // 존재할때 읽는다.!
							{
								fis = openFileInput("option.dat");
			
					            byte[] data2 = new byte[fis.available()];
					            while (fis.read(data2) > 0){}
					            fis.close();
					            String strdata2 = new String(data2);
					            
					            // option.dat holds "sound|unit"; only the value 1 turns a flag on,
					            // e.g. "1|0" gives sound on, unit off, and a missing or
					            // non-numeric part makes parseInt throw into the catch.
					            stringtokenizer = new StringTokenizer(strdata2, "|");
					        	String tempdata = "";
					        	String tempdata2 = "";
					        	
				        		if (stringtokenizer.hasMoreElements())
					        	{
				        			tempdata = stringtokenizer.nextToken();
					        	}
					            if (stringtokenizer.hasMoreElements())
					        	{
				        			tempdata2 = stringtokenizer.nextToken();
					        	}
					            
					            int itempdata = Integer.parseInt(tempdata);
					            int itempdata2 = Integer.parseInt(tempdata2);
					            
					            char mtemp=0;
					            
					            if (itempdata==1)  mtemp=1;
					            mYapp.SetSoundflag(mtemp);
					            mtemp=0;
					            if (itempdata2==1)  mtemp=1;
					            mYapp.SetUnitflag(mtemp);
							}
				            else  // 존재하지 않으면 기본적으로 사운드 킨다.
				            {
				            	String savedata = "1|0";
				            	FileOutputStream fos;
				    			fos = openFileOutput("option.dat", Context.MODE_PRIVATE);      
				    			fos.write(savedata.getBytes());	
				    			fos.close();	
					            
					            char mtemp=0;
					            
					            mtemp=1;
					            mYapp.SetSoundflag(mtemp);
					            
					            mtemp=0;
					            mYapp.SetUnitflag(mtemp);
				            }
				            
				            // 로긴다이얼로그 보여준다.
				            Message retmsg;
							retmsg = new Message();
							// run executes on the timer thread, so the dialog is shown by posting
							// 998 to mfHandler on the UI thread.
							retmsg.what = 998;
					        mfHandler.sendMessage(retmsg);
							
							// 소켓 시작시킨다. 에러 날수 있다. 로긴접속 실패 다이얼로그
							int result = mYapp.StartSocket();
							// A result of 0 posts 999, which dismisses the login dialog and shows
							// a server-error dialog whose button closes this screen.
							if (result==0)
							{
								retmsg = new Message();
								retmsg.what = 999;
						        mfHandler.sendMessage(retmsg);
							}
							else
							{
					            mmThread = mYapp.getNetThread();
					            
					            mthisversion = FirstviewActivity.this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
					            StringTokenizer stringtokenizer2;
					        	// versionName "1.2.3" gives mv1=1, mv2=2, mv3=3; fewer than three
					        	// parts leaves an empty string and parseInt throws into the catch.
					        	stringtokenizer2 = new StringTokenizer(mthisversion, ".");
					        	String  vs1 ="";
					        	String  vs2 ="";
					        	String  vs3 ="";
					        	if (stringtokenizer2.hasMoreElements())
					        	{
					        		vs1 = stringtokenizer2.nextToken();
					        	}
					        	if (stringtokenizer2.hasMoreElements())
					        	{
					        		vs2 = stringtokenizer2.nextToken();
					        	}
					        	if (stringtokenizer2.hasMoreElements())
					        	{
					        		vs3 = stringtokenizer2.nextToken();
					        	}
					        	
					        	mmThread.mv1 = Integer.parseInt(vs1);
								mmThread.mv2 = Integer.parseInt(vs2);
								mmThread.mv3 = Integer.parseInt(vs3);
								
								int readresult=0;
								// 0 means versioncheck.dat is missing or unreadable, so it is
								// seeded with the installed version as a baseline for later
								// comparisons.
								readresult = ReadVersionCheck();
								if (readresult==0)
								{
									WriteVersionCheck(mthisversion);
								}
								
					            // Messages 13 and 2, which nothing in this class sends, are
					            // handled by mfHandler; the handler is given to the net thread
					            // before the login goes out.
					            mmThread.SetHandle(mfHandler);
					            mmThread.SetAppliction(mYapp);
					            mmThread.SendLoginData(id, pass);
					            
							}
						}
						catch(Exception e)
						{
							Log.v(TAG, "error message"+e.getMessage());
							// Any failure above, such as a missing account file or non-numeric
							// option or version text, sends the user to Register1Activity and
							// closes this screen.
							try
							{
								Intent intent = new Intent(FirstviewActivity.this, Register1Activity.class);
								startActivity(intent);
								finish();
							}
							catch(Exception e2)
							{
								Log.v(TAG, "error message"+e2.getMessage());
							}
						}
					}
				}
			};
			
			// Period of one second, first run immediate.
			StartTimer(1);
	    }
		catch(Exception e)
		{
			Log.v(TAG, "error message"+e.getMessage());
		}
	}
	
	/**
	 * Used by the server-error dialog: the positive button closes this screen.
	 */
	DialogInterface.OnClickListener mClick1 = new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialog, int whichButton) 
		{
			if (whichButton == DialogInterface.BUTTON_POSITIVE)
			{
				finish();
			}
		}
	};
	/**
	 * Called only through message 998, so it runs on the UI thread.
	 */
	public void ShowDialog()
	{
		mLoginDialog.show();
	}
	/**
	 * Overwrites versioncheck.dat with the given text, e.g. "1.2.3"; a write error is only logged.
	 */
	public void WriteVersionCheck(String aversion)
	{
		try
		{
			FileOutputStream fos;
			fos = openFileOutput("versioncheck.dat", Context.MODE_PRIVATE);      
			fos.write(aversion.getBytes());	
			fos.close();	
		}
		catch(Exception e2)
		{
			Log.v(TAG, "error message"+e2.getMessage());
		}
	}
	/**
	 * Returns 1 only when the file exists and all three dot-separated parts parse, filling
	 * mcheckv1..3. Otherwise it returns 0, and a field set before the failing part keeps its new
	 * value.
	 */
	public int ReadVersionCheck()
	{
		int result=0;
		try 
		{
			String path = getApplicationContext().getFilesDir()+"/";
			File f = new File(path, "versioncheck.dat");
			
			if (f.exists())  // 존재할때 읽는다.!
			{
				FileInputStream fis = openFileInput("versioncheck.dat");
	
	            byte[] data = new byte[fis.available()];
	            while (fis.read(data) > 0) {
	            }
	            fis.close();
	            String strdata  = new String(data);
	            
	            StringTokenizer stringtokenizer;
	        	stringtokenizer = new StringTokenizer(strdata, ".");
	        	String  vs1 ="";
	        	String  vs2 ="";
	        	String  vs3 ="";
	        	if (stringtokenizer.hasMoreElements())
	        	{
	        		vs1 = stringtokenizer.nextToken();
	        	}
	        	if (stringtokenizer.hasMoreElements())
	        	{
	        		vs2 = stringtokenizer.nextToken();
	        	}
	        	if (stringtokenizer.hasMoreElements())
	        	{
	        		vs3 = stringtokenizer.nextToken();
	        	}
	        	
	        	mcheckv1 = Integer.parseInt(vs1);
	        	mcheckv2 = Integer.parseInt(vs2);
	        	mcheckv3 = Integer.parseInt(vs3);
	        	
	        	result=1;
	        }
		}
		catch(Exception e2)
		{
			Log.v(TAG, "error message"+e2.getMessage());
		}
		return result;
	}
	/**
	 * The info text is replaced by R.string.nomore when the stored major or minor part is below
	 * the server's. For example, stored 1.2.9 against server 1.3.0 replaces it because 2<3;
	 * otherwise the layout's own text stays.
	 */
	public void ShowUpdateDialog()
	{
		TextView  tx1 = (TextView)linear1.findViewById(R.id.txtinfo);
		if (mcheckv1<mmThread.mnewv1||mcheckv2<mmThread.mnewv2)
		{
			tx1.setText(getResources().getString(R.string.nomore));
		}
		
		mUpdateDialog.show();
	}
	/**
	 * mUpdateDialog is created only if the layout and its dontshow checkbox are both found;
	 * otherwise it stays null.
	 */
	public void MakeUpdateDlg()
	{
		try
		{
			LayoutInflater inflater = LayoutInflater.from(this);
			linear1 = (LinearLayout)inflater.inflate(R.layout.updatedlg,  null);
			if (linear1 != null)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				mcb = (CheckBox)linear1.findViewById(R.id.dontshow);
				if (mcb != null)
				{
					builder.setPositiveButton("Update",
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								try
								{
									// "don't show again" remembers the offered version
									if (mcb.isChecked())
									{
										// For a server version 2.0.1 this writes "2.0.1", so the
										// message-13 comparison skips the dialog until a newer
										// version is offered.
										String strversion = String.format("%d.%d.%d", mmThread.mnewv1,mmThread.mnewv2,mmThread.mnewv3);
										WriteVersionCheck(strversion);
									}
									Intent it = new Intent("android.intent.action.VIEW");
									it.setData(Uri.parse("market://details?id=swing.ourtime"));
									startActivity(it);
								}
								catch(Exception e2)
								{
									Log.v(TAG, "error message"+e2.getMessage());
								}
								// Runs even when opening the store page fails: the app's run state
								// goes to 0, its thread stops and this screen closes.
								mYapp.SetRunState(0);
								mYapp.stopThread();
						   		finish();
							}
						}
					);
					// Declining keeps the same "don't show again" rule, then continues to
					// MenuActivity with the launch extras.
					builder.setNegativeButton("No",
						new DialogInterface.OnClickListener()
						{
						    public void onClick(DialogInterface dialog, int whichButton) 
						    {
						    	try
								{
									if (mcb.isChecked())
									{
										String strversion = String.format("%d.%d.%d", mmThread.mnewv1,mmThread.mnewv2,mmThread.mnewv3);
										WriteVersionCheck(strversion);
									}
							    	Intent intent = new Intent(FirstviewActivity.this, MenuActivity.class);
									intent.putExtra("type", mRcvtype);
									intent.putExtra("uid", mRcvuid);
									intent.putExtra("datauid", mRcvdatauid);
									startActivity(intent);
								}
								catch(Exception e2)
								{
									Log.v(TAG, "error message"+e2.getMessage());
								}
						   		finish();
						    }
						}
					);
					
					builder.setView(linear1);
					builder.setTitle(getResources().getString(R.string.updatetitle));
					mUpdateDialog = builder.create();
				}
			}
		}
		catch(Exception e2)
		{
			Log.v(TAG, "error message"+e2.getMessage());
		}
	}
	protected class MyView extends View
	{
	    public MyView(Context context)
	    {
	        super(context);
	    }
	    /**
	     * Each draw calls the activity's setContentView with the front layout.
	     */
	    public void onDraw(Canvas canvas)
	    {            
	        setContentView(R.layout.front);
	    }
	}
	
	/**
	 * Created during activity construction, so it is bound to the UI thread's looper and all
	 * dialog and activity changes below run there.
	 */
	Handler mfHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// After Back (mLoginDialog gone) a late start-up reply has nothing left to do.
			if (mLoginDialog == null)
				return;
			if (msg.what==13)
			{
				mLoginDialog.dismiss();
				
				try
				{
					// When the net thread reports new items, the first one's type and sender are
					// copied into the app and its new-message flag is set.
					if (mmThread.mNewCnt>0)
					{
						mYapp.SetNewmsgFlag((char)1);
						mYapp.SetRcvName(mmThread.mNewName);
						mYapp.SetRcvType(mmThread.mNewtype[0]);
						mYapp.SetRcvUid(mmThread.mNewSendUid[0]);
						mYapp.SetRegret(9);
					}
					
					mYapp.InitNewCnt();
					
					// An exact match of all three parts with the installed version goes straight
					// to the menu.
					if (mmThread.mnewv1==mmThread.mv1&&mmThread.mnewv2==mmThread.mv2&&mmThread.mnewv3==mmThread.mv3)
					{
						Intent intent = new Intent(FirstviewActivity.this, MenuActivity.class);
						intent.putExtra("type", mRcvtype);
						intent.putExtra("uid", mRcvuid);
						intent.putExtra("datauid", mRcvdatauid);
						startActivity(intent);
						finish();
					}
					else
					{
						int readresult=0;
						readresult = ReadVersionCheck();
						
						if (readresult>0)
						{
							// The stored version, compared part by part from the first, must be at
							// least the server's for the dialog to be skipped.
							if (mcheckv1>mmThread.mnewv1||mcheckv1==mmThread.mnewv1&&(mcheckv2>mmThread.mnewv2||mcheckv2==mmThread.mnewv2&&mcheckv3>=mmThread.mnewv3))  
							{
								Intent intent = new Intent(FirstviewActivity.this, MenuActivity.class);
								intent.putExtra("type", mRcvtype);
								intent.putExtra("uid", mRcvuid);
								intent.putExtra("datauid", mRcvdatauid);
								startActivity(intent);
								finish();
							}
							else
							{
								ShowUpdateDialog();
							}
						}
						else
						{
							// With no readable record, the installed version is recorded before
							// the dialog is shown.
							WriteVersionCheck(mthisversion);
							ShowUpdateDialog();
						}
					}
				}
				catch(Exception e3)
				{
					Log.v(TAG, "error message"+e3.getMessage());
				}
			}
			else if (msg.what==2)
			{
				Intent intent = new Intent(FirstviewActivity.this, Register1Activity.class);
				startActivity(intent);
				finish();
			}
			else if (msg.what==998)
			{
				ShowDialog();
			}
			else if (msg.what==999)
			{
				// Server error: the login dialog is closed and a dialog using mClick1 lets the
				// user leave.
				mLoginDialog.dismiss();
				new AlertDialog.Builder(FirstviewActivity.this)
				.setMessage(getResources().getString(R.string.ersvr))
				.setPositiveButton(getResources().getString(R.string.yes), mClick1)
				.show();
			}
		}
	};
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back stops the app's thread, nulls the login dialog so late handler messages are
		// ignored, and stops the timer. The key still goes to super for default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if (mYapp != null)
			{
				mYapp.SetRunState(0);
				mYapp.stopThread();
			}
			if (mLoginDialog != null)
				mLoginDialog.dismiss();
			mLoginDialog = null;
			if (timer!=null)
			{
				timer.cancel();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * A TimerTask can be scheduled only once, so calling this again with the same MyTimerCallBack
	 * would throw IllegalStateException.
	 */
	private void StartTimer(long seconds) {
		timer = new Timer();
		// Period is that many seconds, with the first run at once.
		timer.scheduleAtFixedRate(MyTimerCallBack, 0, seconds*1000);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
	}
	
}
