/*
 * Polls a TCP server for new messages on a background NewsThread for as long as mQuit stays false.
 * Each poll, made only while HaveRegId() returns 0, opens a fresh socket. It sends a request
 * holding the user's uid and parses the reply into the service's mNew* fields. If a message
 * arrived, SendNotice posts a notification when GetRunState() is 0; otherwise SendNoticeToActivity
 * updates the application object and restarts the current screen. The wait between polls is stored
 * on the application object and is raised to at least 60 seconds before each sleep.
 */
package swing.ourtime;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

public class CheckService 		 	extends Service {
	
	private Timer 								timer;
	private TimerTask 						MyTimerCallBack;
	
	/**
	 * The mNew* fields are written by NewsThread.ReceiveNewList and read by SendNotice and
	 * SendNoticeToActivity on the same polling thread.
	 */
	int 										mNewtype;     
	long 										mNewSendUid;
	String 									mNewName;
	String 									mNewMsg = "";
	String 									mNewDate;
	
	NotificationManager			mNotiManager;
	/**
	 * Cleared by onStartCommand and set by onDestroy. The loop tests it only between polls, so a
	 * thread that is sleeping finishes its sleep before it stops.
	 */
	boolean									mQuit;
	OurtimeApp					mYapp;
	final static int				NAPNOTI = 1;
	private static final String 		TAG = "Alamservice";
	
	
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			if(msg.what == 0){
			}
		}
	};
	

	public void onCreate() {
		super.onCreate();
		mYapp = (OurtimeApp) getApplication(); //global class
		
		MyTimerCallBack = new TimerTask() {
			@Override
			public void run() {
			}
		};
	}

	private void StartTimer(long min) {
		timer = new Timer();
		// The period is 2000 ms times min; for example, min 3 gives a 6000 ms period.
		timer.scheduleAtFixedRate(MyTimerCallBack,0L, 2000L*min);  //시작하자마자 타이머 실행.
	}

	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onDestroy() {
		super.onDestroy();
		
		mQuit = true;
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		
		mQuit = false;
		
		// Every start command launches its own polling thread, each sharing this service's fields.
		NewsThread thr = new NewsThread(this);
		thr.start();
		
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	
	public void SendNotice()
	{
		char flag = 0;
		if ( mNewtype == 0 )
			flag = 0;
		else
			flag = 1;
		
		mYapp.SetNewmsgFlag(flag);
		mYapp.SetRcvName( mNewName );
		mYapp.SetRcvType( mNewtype );
		mYapp.SetRcvMsg( mNewMsg );
		mYapp.SetRcvUid( mNewSendUid );
		mYapp.SetRegret( 9 );
		
		mNotiManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);		
		
		String newmsg = "";
		// The notification text comes from GetNotiMsg, built from the message type and sender
		// name.
		newmsg = mYapp.GetNotiMsg(mNewtype,mNewName);
		
		Intent naintent = new Intent(CheckService.this, FirstviewActivity.class);
		naintent.putExtra( "uid", mNewSendUid );
		naintent.putExtra( "type", mNewtype );
		naintent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		// Tapping the notification opens FirstviewActivity with the sender uid and type.
		// FLAG_UPDATE_CURRENT with request code 0 replaces the extras of any pending intent
		// already issued, so the latest message wins.
		PendingIntent intent= PendingIntent.getActivity(CheckService.this, 0, naintent, PendingIntent.FLAG_UPDATE_CURRENT);		
		 
		 String from = "Say Hi";
	
		         Notification.Builder builder = new Notification.Builder(this);
		         builder.setAutoCancel(false);
		         builder.setContentTitle(from);
		         builder.setContentText( newmsg );
		         builder.setSmallIcon(R.drawable.sayhi);
		         builder.setContentIntent(intent);
		         // The notification is ongoing and not auto-cancelled. Posting under the fixed id
		         // NAPNOTI replaces the previous notice instead of adding another.
		         builder.setOngoing(true);
		         builder.setNumber(100);
		         Notification noti = builder.build();
		         // Sound is added only when the app's sound setting is 1.
		         if ( mYapp.getSoundflag() == 1 )  noti.defaults |= Notification.DEFAULT_SOUND;
		         noti.defaults |= 0x10;
		         noti.vibrate = new long[] { 1000, 1000, 500,500, 200, 200,200, 200, 200,200 }; //진동
			     mNotiManager.notify(NAPNOTI, noti);
	}
	
	public void SendNoticeToActivity()
	{
		char flag = 0;
		Intent callint;
		
		if ( mNewtype == 0 )
			flag = 0;
		else
			flag = 1;
		
		mYapp.SetNewmsgFlag(flag);
		mYapp.SetRcvName( mNewName );
		mYapp.SetRcvType( mNewtype );
		mYapp.SetRcvMsg( mNewMsg );
		mYapp.SetRcvUid( mNewSendUid );
		mYapp.SetRcvDate( mNewDate );
		mYapp.SetRegret( 9 );
		// Unlike the C2DM path, every type here is counted against the sender uid.
		mYapp.AddNewCnt(mNewtype , mNewSendUid);
		
		
		// pick the screen matching the current run state
		if ( mYapp.GetRunState() == 12   )
			callint = new Intent(CheckService.this, EditChat.class);
		else if ( mYapp.GetRunState() == 4   )
			callint = new Intent(CheckService.this, MenuActivity.class);
		else if ( mYapp.GetRunState() == 5   )
			callint = new Intent(CheckService.this, PeopleActivity.class);
		else if ( mYapp.GetRunState() == 6   )
			callint = new Intent(CheckService.this, MypeopleActivity.class);
		else if ( mYapp.GetRunState() == 7  	)
			callint = new Intent(CheckService.this, MyprofileActivity.class);
		else if ( mYapp.GetRunState() == 8	 ) 
			callint = new Intent(CheckService.this, ChatroomActivity.class);
		else if ( mYapp.GetRunState() == 9  ) 
			callint = new Intent(CheckService.this, RoomActivity.class);
		else if ( mYapp.GetRunState() == 10  ) 
			callint = new Intent(CheckService.this, BbsActivity.class);
		else if ( mYapp.GetRunState() == 11  ) 
			callint = new Intent(CheckService.this, SettingActivity.class);
		else
			return;
		
		// Unlike SendNotice, no datauid extra is sent, and the type goes out as an int.
		callint.putExtra("type", mNewtype );
		callint.putExtra("name", mNewName );
		callint.putExtra("uid",  mNewSendUid );
		callint.putExtra("msg",   mNewMsg );
		callint.putExtra("date",   mNewDate );
		callint.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity( callint );
	}
	
	/**
	 * Runs the poll loop. The socket in s is created anew for each CheckNewMsg call and closed
	 * before that call returns.
	 */
	class NewsThread extends Thread {
		
		public final String SERVERIP = NetThread.ServerIp();
		
		public final int SERVERPORT = NetThread.ServerPort();
		public static final int MSG_NEWMSG = 0x45;
		Socket  					s;
		Handler 					mHandler;
		CheckService				mParent;
		int 									mnewflag = 0;
		
		public NewsThread(CheckService parent) {
			mParent = parent;
		}
		
		/**
		 * Request body: the type byte, the flag char, then the uid zero-padded to 10 digits. For
		 * example, uid 42 gives two chars followed by "0000000042", 12 chars in all.
		 */
		class TUT_MSG_REQNEWMSG_DATA
		{
			char 			flag 		 					= 1;
			byte			type  							= MSG_NEWMSG;
			String		imsitxt 						= "";
			
			TUT_MSG_REQNEWMSG_DATA( long useruid )
			{
				imsitxt = String.format("%c%c%010d",type, flag,useruid);
			}
			
		};		
		
		/**
		 * Frames the body with a 3-byte header: size high byte, size low byte, then lastpacket 1.
		 * A 12-char body gives the header 0, 12, 1. writeBytes keeps only the low 8 bits of each
		 * char.
		 */
		public void SendData( int datasize , String bufferdata )
		{
			try{
				if ( s == null )
					return;
				
				int lastpacket = 1;
				
				  ByteArrayOutputStream fout = new ByteArrayOutputStream();
			      String packdata = String.format("%c%c%c", datasize/256,datasize%256, lastpacket);

					OutputStream os = s.getOutputStream();
					DataOutputStream dataout = new DataOutputStream(os);
					dataout.writeBytes(packdata);         	 
					dataout.writeBytes( bufferdata );      //body data         	 
					dataout.flush();
					
			}catch(Exception e){
				// The request is not sent: closing the socket ends the wait for its reply.
				try { s.close(); } catch(Exception e2) {}
			}
		}
		

		/**
		 * Reply layout: one flag byte, and if it is nonzero, one name-length byte and a 24-byte
		 * UTF-8 name field. These are followed by 26 chars: type (1), sender uid (10 digits), date
		 * (12) and message length (3 digits). The message body follows last.
		 */
		void ReceiveNewList( InputStream istream,int datasize )
		{
			int ch;
			int i;
			String RecvData;
			
			try{
				StringBuffer sb = new StringBuffer();
			
				for ( i = 0; i < 1; i++) {
					ch = istream.read();
					sb.append((char)ch);
				}
				RecvData = sb.toString();
				mnewflag   = (int)RecvData.charAt(0); 

				if ( mnewflag >  0 ) 
				{
					sb = new StringBuffer();
					
					for ( i = 0; i < 1; i++) {
						ch = istream.read();
						sb.append((char)ch);
					}
					RecvData = sb.toString();
					int idlength   = (int)RecvData.charAt(0);  
					
					DataInputStream datain = new DataInputStream(istream);
					byte[] indata = new byte[24];
					datain.readFully(indata, 0, 24);
					
					//name read
					byte[] bytename = new byte[idlength];
					// A name length above 24 throws here, and the catch then reports no message.
					System.arraycopy(indata,0,bytename,0,idlength);
					mNewName = new String(bytename,"UTF-8");
					
					// data id read
					sb = new StringBuffer();
					for ( i = 0; i < 26; i++)
						sb.append((char)istream.read());
					
					// type
					RecvData = sb.toString();
					mNewtype = (int)RecvData.charAt(0);

					// send uid 
					String sTemp =String.copyValueOf(RecvData.toCharArray(), 1, 10);
					mNewSendUid = Long.parseLong(sTemp);
					
					sTemp =String.copyValueOf(RecvData.toCharArray(), 11, 12);
					mNewDate = sTemp;
					
					// message data length
					int msglength = 0;
					sTemp = String.copyValueOf(RecvData.toCharArray(), 23, 3);
					msglength = Integer.parseInt(sTemp);
					
					// A length of "045" reads 45 bytes. A length of 0 or above 750 reads no body,
					// and mNewMsg keeps its previous value.
					if ( msglength > 0  && msglength <= 750  ) {
						byte[] indata2 = new byte[msglength];
						datain.readFully(indata2, 0, msglength);
						
						byte[] bytechat = new byte[msglength];
						System.arraycopy(indata2,0,bytechat,0,msglength);
						mNewMsg = new String(bytechat,"UTF-8");
					};
				}
				
			}catch(Exception e)				{ mnewflag = 0; }
		}



		 /**
		  * Combines two chars as a big-endian length; for example, chars 1 and 44 give 1*256+44 =
		  * 300.
		  */
		 public int GetDataLen( String Len )
		 {
			 return Len.charAt(0) * 256 + Len.charAt(1);
		 }
			
		/**
		 * Returns 1 only when a reply of type MSG_NEWMSG carries a nonzero flag. It returns 0 when
		 * there is no user uid, when the reply is of any other type, or on any exception, after
		 * closing the socket.
		 */
		public int CheckNewMsg()
		{
			try {
				int 							flag = 0;
				
				if ( mYapp.GetMyUid() == 0 )
					return 0;
				
				InetSocketAddress isa = new InetSocketAddress(SERVERIP, SERVERPORT);
				s = new Socket();
				if ( s == null )
					return 0;
				
				// Connecting waits up to 25 seconds before throwing.
				s.connect(isa, 25000);
				
				s.setReceiveBufferSize(1024*40);
				s.setSendBufferSize(1024*40);

				if( s.isConnected() ) 
				{
					InputStream istream;
					int type = 0;
					int ch;

					TUT_MSG_REQNEWMSG_DATA ndata = new TUT_MSG_REQNEWMSG_DATA( mYapp.GetMyUid() );
					SendData( ndata.imsitxt.length(), ndata.imsitxt );
					
					/////////data read///////////////////////////////
					istream   = s.getInputStream();
					StringBuffer sb = new StringBuffer();
					for ( int i = 0; i < 3; i++ ) {
						ch = istream.read();
						sb.append((char)ch);
					}
					String strLen = sb.toString();
					GetDataLen( strLen );
					
					type = istream.read();
					// Cleared before parsing so that a reply of any other type never reuses an
					// earlier flag.
					mnewflag = 0;
					
					if ( type == MSG_NEWMSG )
						ReceiveNewList(istream,99);

					s.close();
					s = null; 
					
					if  ( mnewflag == 0 )
						flag = 0;
					else
						flag = 1;
		            
		            return flag;
				}
			}catch(Exception e) {
				try { if ( s != null ) s.close(); } catch(Exception e2) {}
				s = null; 
			}
			
			return 0;
		}

		public void run() {
				// 소켓을 생성하여 받아오고 (데이타 소켓생성),
				while ( mQuit != true ) {
					// Polling happens only while HaveRegId() is 0; otherwise the loop just keeps
					// sleeping.
					if ( mYapp.HaveRegId() == 0 ) {
						if(CheckNewMsg()==1) {
							if ( mYapp.GetRunState() == 0  )
								mParent.SendNotice();
							else
								mParent.SendNoticeToActivity();
						}
						
						// While a screen is active, the delay is reset to 60 seconds after each
						// poll.
						if ( mYapp.GetRunState() > 0 )
								mYapp.SetCurDelay(60000);
					}
					
				try {
				    // Raises any stored delay below 60000 ms to 60000 before sleeping, and then
				    // calls AddDelay(300000) for the next round.
				    if ( mYapp.GetCurDelay() < 60000 )
				    	mYapp.SetCurDelay(60000);//60sec
			  	  	Thread.sleep(mYapp.GetCurDelay());
			  	  	mYapp.AddDelay(300000);
				}catch(Exception e) {		} 
				}
			}
	  }//end class
}
