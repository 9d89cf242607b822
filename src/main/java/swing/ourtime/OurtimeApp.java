package swing.ourtime;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.TimeZone;

/**
 * The application: holds the one NetThread, the run state (which screen is in front), the last
 * received notice, the option flags and the running list of new notices.
 */
public class OurtimeApp extends Application {

	/** The server keeps its dates in this time zone. */
	static final String SERVER_TZ = "UTC";
	static final int MAXNEWCNT = 100;
	private static final String TAG = "OurtimeApp";

	static Context mContext;
	NetThread mmThread;

	volatile int mRunState = 0;
	volatile char mSoundflag = 1;
	volatile char mUnitflag = 0;
	volatile char mNewmsgFlag = 0;
	volatile String mRcvName = "";
	volatile int mRcvType = 0;
	volatile long mRcvUid = 0;
	volatile String mRcvMsg = "";
	volatile String mRcvDate = "";
	volatile long mRcvChatUid = 0;
	volatile int mRegret = 0;
	volatile String mGlobalString = "";
	volatile char mCallActivity = 0;
	volatile char mRegIdflag = 0;
	volatile long mMyUid = 0;
	volatile long mCurDelay = 60000;
	Bitmap mChatbmp;

	public int[] mnewrcvtype = new int[MAXNEWCNT];
	public long[] mnewrcvuid = new long[MAXNEWCNT];
	int mnewcnt = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
		// After a restart CheckService polls for the user who last logged in, with the saved sound option.
		mMyUid = Long.parseLong(ReadFile("myuid.dat", "0"));
		if ( !ReadFile("option.dat", "1|").startsWith("1|") )
			mSoundflag = 0;
	}

	/** The text of one of the app's files, or def when it can't be read. */
	String ReadFile(String name, String def)
	{
		try {
			FileInputStream fis = openFileInput(name);
			byte[] data = new byte[fis.available()];
			fis.read(data);
			fis.close();
			return new String(data);
		} catch(Exception e) {
			return def;
		}
	}

	public static Context getContext() { return mContext; }

	/** Connects a new NetThread and starts its reader; 0 when the server can't be reached. */
	public synchronized int StartSocket()
	{
		stopThread();
		NetThread t = new NetThread();
		if ( t.Connect() == 0 )
			return 0;
		mmThread = t;
		t.start();
		return 1;
	}

	public NetThread getNetThread() { return mmThread; }

	public synchronized void stopThread()
	{
		if ( mmThread != null )
			mmThread.CloseSocket();
	}

	public void SetRunState(int state) { mRunState = state; }
	public int GetRunState() { return mRunState; }
	public void SetSoundflag(char flag) { mSoundflag = flag; }
	public char getSoundflag() { return mSoundflag; }
	public void SetUnitflag(char flag) { mUnitflag = flag; }
	public char getUnitflag() { return mUnitflag; }
	public void SetNewmsgFlag(char flag) { mNewmsgFlag = flag; }
	public char IsNewMsg() { return mNewmsgFlag; }
	public void SetRcvName(String name) { mRcvName = name; }
	public String GetRcvName() { return mRcvName; }
	public void SetRcvType(int type) { mRcvType = type; }
	public int GetRcvType() { return mRcvType; }
	public void SetRcvUid(long uid) { mRcvUid = uid; }
	public long GetRcvUid() { return mRcvUid; }
	public void SetRcvMsg(String msg) { mRcvMsg = msg; }
	public String GetRcvMsg() { return mRcvMsg; }
	public void SetRcvDate(String date) { mRcvDate = date; }
	public String GetRcvDate() { return mRcvDate; }
	public void SetRcvChatUid(long uid) { mRcvChatUid = uid; }
	public long GetRcvChatUid() { return mRcvChatUid; }
	public void SetRegret(int ret) { mRegret = ret; }
	public int GetRegret() { return mRegret; }
	public void setGlobalString(String str) { mGlobalString = str; }
	public String getGlobalString() { return mGlobalString; }
	public void setCallActivity(char who) { mCallActivity = who; }
	public char getCallActivity() { return mCallActivity; }
	public void SetRegIdflag(char flag) { mRegIdflag = flag; }
	public char HaveRegId() { return mRegIdflag; }
	public void SetMyUid(long uid)
	{
		mMyUid = uid;
		try {
			FileOutputStream fos = openFileOutput("myuid.dat", MODE_PRIVATE);
			fos.write(String.valueOf(uid).getBytes());
			fos.close();
		} catch(Exception e) {
			Log.v(TAG, "error message " + e.getMessage());
		}
	}
	public long GetMyUid() { return mMyUid; }
	public void SetCurDelay(long delay) { mCurDelay = delay; }
	public long GetCurDelay() { return mCurDelay; }
	public void AddDelay(long delay) { mCurDelay += delay; }
	public void SetChatbmp(Bitmap bm) { mChatbmp = bm; }
	public Bitmap GetChatbmp() { return mChatbmp; }

	/** Adds a notice to the running list that the list screens mark as new. */
	public synchronized void AddNewCnt(int type, long uid)
	{
		if ( mnewcnt >= MAXNEWCNT )
			return;
		mnewrcvtype[mnewcnt] = type;
		mnewrcvuid[mnewcnt] = uid;
		mnewcnt++;
	}

	public synchronized void InitNewCnt() { mnewcnt = 0; }
	public int GetRunningNewCnt() { return mnewcnt; }

	/** The toast and notification text of a notice: the sender's name and what was done. */
	public String GetNotiMsg(int type, String name)
	{
		String[] msgs = getResources().getStringArray(R.array.notimsg);
		String what = type >= 0 && type < msgs.length ? msgs[type] : msgs[0];
		return String.format("%s %s", name, what);
	}

	/** Escapes text for the server: every ' is doubled. */
	public String CheckString(String text)
	{
		return text.replace("'", "''");
	}

	/** Undoes CheckString on received text. */
	public String CheckStringOmit(String text)
	{
		return text == null ? "" : text.replace("''", "'");
	}

	public Bitmap decodeByte(byte[] data)
	{
		if ( data == null )
			return null;
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	/** Hours to add to the server's times to show them in the device's time zone. */
	public int getOffsetHrs()
	{
		long now = System.currentTimeMillis();
		return (TimeZone.getDefault().getOffset(now) - TimeZone.getTimeZone(SERVER_TZ).getOffset(now)) / 3600000;
	}
}
