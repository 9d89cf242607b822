/*
 * Android service that, each time it is started, reads a type, ids and a name from the starting
 * intent and asks the OurtimeApp application object for the message text. It posts an ongoing
 * notification that opens FirstviewActivity with those ids, then stops itself. The application
 * object is fetched once in onCreate and reused for the message text and the sound setting.
 */
package swing.ourtime;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AlarmService extends Service {
	
	private static final String TAG = "Alamservice";
	NotificationManager mNotiManager;
	
	/**
	 * Fixed notification id, so each new alarm replaces the notification already shown instead of
	 * adding another.
	 */
	static final int NAPNOTI = 1;
	OurtimeApp mYapp;
	
	@Override
	public void onCreate() {
		super.onCreate();
		mYapp = (OurtimeApp)getApplication();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		int rcvtype = intent.getIntExtra("type", 0);
		long rcvuid = intent.getLongExtra("uid", 0);
        long datauid = intent.getLongExtra("datauid",0);
		intent.getStringExtra("msg");
        String name = intent.getStringExtra("name");
		intent.getStringExtra("date");

        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        am.getRunningTasks(3);

		mNotiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		String newmsg = mYapp.GetNotiMsg(rcvtype,name);
		
		Intent notiintent = new Intent(this,FirstviewActivity.class);
		notiintent.putExtra("uid", rcvuid);
		notiintent.putExtra("type", rcvtype);
        notiintent.putExtra("datauid",datauid);
		notiintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
		// extras, so a tap delivers the latest alarm's uid, type and datauid.
		PendingIntent pintent = PendingIntent.getActivity(this, 0, notiintent, PendingIntent.FLAG_UPDATE_CURRENT); 
		
		Notification.Builder bit = new Notification.Builder(this);
		bit.setAutoCancel(false);
		bit.setContentTitle("Say Hi");
		bit.setContentText(newmsg);
		bit.setSmallIcon(R.drawable.sayhi);
		bit.setContentIntent(pintent);
		bit.setOngoing(true);
		bit.setNumber(100);
		bit.build();
		
		Notification noti = bit.getNotification();
		// Sound is added only when the app's sound flag is exactly 1.
		if(mYapp.getSoundflag() == 1) {
			noti.defaults |= Notification.DEFAULT_SOUND;
		}
		
		noti.defaults |= 0x10;
		// Alternating off/on durations in milliseconds, starting with a one-second wait before the
		// first vibration.
		long[] pattern = {1000,1000,500,500,200,200,200,200,200,200};
		noti.vibrate = pattern;
		mNotiManager.notify(NAPNOTI, noti);
		this.stopSelf();
		return START_STICKY;
	}
}
