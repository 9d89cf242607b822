/*
 * Starts CheckService for every broadcast this receiver gets, without checking the intent's
 * action, and silently drops any exception the start throws.
 */
package swing.ourtime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReciever extends BroadcastReceiver{
	private static final String TAG = "brdreceiver";
	@Override
	public void onReceive(Context context, Intent intent) {
		try{
			Intent msgintent = new Intent(context, CheckService.class);
		    context.startService(msgintent);        
		}
		catch(Exception ex){}
	}
	
}
