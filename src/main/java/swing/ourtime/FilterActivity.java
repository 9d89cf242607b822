/*
 * Shows and edits a user's search filter, exchanging it with a server through the application's
 * shared NetThread. onCreate points the thread's handler at this activity and requests the stored
 * filter, and the reply makes SetData copy the values into fields and render them. The ethnicity,
 * age, gender and distance dialogs change only those fields and their labels. mOnClick_Edit reads
 * the four checkboxes and sends every field in one request, and the handler reports the save
 * result.
 */
package swing.ourtime;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class FilterActivity extends Activity{	

	private static final String TAG = "filter";
	/**
	 * Shared network thread; replies reach this activity only while mfHandler is its registered
	 * handler.
	 */
	NetThread mmThread;
	OurtimeApp mYapp;	
	EditText mageed1, mageed2;
	/**
	 * Editing state: loaded by SetData, changed by the dialogs and checkboxes, and sent only by
	 * mOnClick_Edit; checkbox flags are 0 or 1.
	 */
	int mnewuser,mfilteron,mcountry,methnic,mlowage,mhighage,monline,mwithpic,mgender,mdist;  //current selected 

   /**
    * Built with the no-argument constructor during activity construction, so it uses the main
    * thread's looper and may safely touch views and show toasts.
    */
   Handler mfHandler = new Handler(){
		public void handleMessage(Message msg) {		
			// 57: filter info received, 58: edit result, 899: connection failure
			if(msg.what == 57){
				SetData();
			}else if(msg.what == 58){		
				// Only a feedback value of 1 counts as saved; any other value shows the failure
				// toast.
				if(mmThread.mEditFeedback == 1){
					Toast.makeText(FilterActivity.this, getResources().getString(R.string.sucsave), Toast.LENGTH_SHORT).show();				
				}else{
					Toast.makeText(FilterActivity.this, getResources().getString(R.string.failsave), Toast.LENGTH_SHORT).show();
				}				
			}else if (msg.what == NetThread.MSG_CONNECTFAIL){
				Toast.makeText(FilterActivity.this, "Connection Failed", Toast.LENGTH_SHORT).show();	
			}			
       	}     	
	};
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{		
			setContentView(R.layout.filter);
			mYapp = (OurtimeApp) this.getApplication();
			mYapp.SetRunState(20);
			mmThread = mYapp.getNetThread();
			if(mmThread.mMySextype != 0){
				
			}	
			// The handler must be registered before the request is sent, or the reply could go to
			// another screen's handler.
			mmThread.SetHandle(mfHandler);
			// The reply arrives later in mfHandler, which calls SetData.
			mmThread.SendRequestFilterInfo(1);		
		}catch(Exception e){
			Log.v(TAG, "error message 3" + e.getMessage());
		}
	}

	public void onDestroy() 
	{
		super.onDestroy();
	}

	/**
	 * Copies the received filter, then stores clamped values back into the fields, so a later save
	 * sends the corrected index; for example, a distance of 12 becomes 0 and shows disttype[0].
	 */
	public void SetData(){		
		methnic = mmThread.mfilterinfo.methnic;
		mfilteron = mmThread.mfilterinfo.mfilteron;
		mcountry = mmThread.mfilterinfo.mcountry;
		mlowage = mmThread.mfilterinfo.mlowage;
		mhighage = mmThread.mfilterinfo.mhighage;
		monline = mmThread.mfilterinfo.monline;
		mwithpic = mmThread.mfilterinfo.mwithpic;
		mgender = mmThread.mfilterinfo.mgender;
		mdist = mmThread.mfilterinfo.mdist;
		try{			
			String[] ethcode = getResources().getStringArray(R.array.ethinicityfilter); 
			// Like gender and distance below, a value outside the array shows as entry 0.
			if(methnic < 0 || methnic >= ethcode.length){
				methnic = 0;
			}
			TextView tv = ((TextView) this.findViewById(R.id.profethnicity));
			tv.setText(ethcode[methnic]);			
			
			TextView tv1 = ((TextView) this.findViewById(R.id.textprefage));
			// Age appears as "low~high", for example 18~35.
			String strage = String.format("%d~%d", mlowage,mhighage);
			tv1.setText(strage);	
			
			// Unlike ethnicity, the valid gender range is fixed at 0 to 2 here rather than taken
			// from the array length.
			if(mgender < 0 || mgender > 2){
				mgender = 0;
			}			
			String[] txtinterest = getResources().getStringArray(R.array.interest);
			TextView tv2 = ((TextView) this.findViewById(R.id.profgender));
			tv2.setText(txtinterest[mgender]);
			
			if(mdist < 0 || mdist > 8){
				mdist = 0;
			}			
			String[] txtdist = getResources().getStringArray(R.array.disttype);
			TextView tv3 = ((TextView) this.findViewById(R.id.profdist));
			tv3.setText(txtdist[mdist]);
			
			// Any nonzero flag checks the box.
			CheckBox cb = (CheckBox)this.findViewById(R.id.filteronfilter);			
			if(mfilteron == 0)
				cb.setChecked(false);
			else
				cb.setChecked(true);		
			
			cb = (CheckBox)this.findViewById(R.id.countryfilter);			
			if(mcountry == 0)
				cb.setChecked(false);
			else
				cb.setChecked(true);
			
			cb = (CheckBox)this.findViewById(R.id.onlinefilter);			
			if(monline == 0)
				cb.setChecked(false);
			else
				cb.setChecked(true);		
			
			cb = (CheckBox)this.findViewById(R.id.withpicfilter);			
			if(mwithpic == 0)
				cb.setChecked(false);
			else
				cb.setChecked(true);	
			
		}catch(Exception e){
			// An exception here, such as a missing view, leaves the remaining widgets not updated.
			Log.v(TAG, "error message" + e.getMessage());
		}
	}
	
	
	public void mOnClick_Ethnicity (View view) 
	{ 
		try{
			// The list opens with the current index selected; the item listener does nothing
			// because the choice is read when Done is pressed.
			new AlertDialog.Builder(this).setSingleChoiceItems(R.array.ethinicityfilter, methnic, new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int which){ 					
								
					
				}
			})
			.setPositiveButton(getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The choice is taken on Done only, so Cancel keeps the old one.
					methnic = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
					String[] ethcode = getResources().getStringArray(R.array.ethinicityfilter);
					try{
						TextView tv = ((TextView) findViewById(R.id.profethnicity));
						tv.setText(ethcode[methnic]);
						// Points the network thread back at this activity's handler; nothing is
						// sent until Edit is pressed.
						mmThread.SetHandle(mfHandler);
						dialog.dismiss();
					}catch(Exception e){
						Log.v(TAG, "error message" + e.getMessage());
					}
				}
			})
			.setNegativeButton(getResources().getString(R.string.cancel), null)
			.show();					
		}catch(Exception e){
			Log.v(TAG, "error message" + e.getMessage());
		}
	}
	
	/**
	 * Opens an age dialog whose two edit boxes are filled with the current range once the dialog
	 * is shown.
	 */
	public void mOnClick_Prefage (View view) 
	{ 
		try{
			LinearLayout linear = (LinearLayout) View.inflate(this, R.layout.preferredage, null);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(linear);
			
			builder.setPositiveButton(getResources().getString(R.string.done), new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					int len = 0;
					// An empty box takes these defaults, so an empty low box with a high of 40
					// yields 14~40.
					int lowage = 14;
					int highage = 99;
					try{					
						len = mageed1.getText().toString().length();
						if(len > 0){
							// Non-numeric text throws here and is caught, and because the fields
							// are assigned only after both parses, the old range stays.
							lowage = Integer.parseInt(mageed1.getText().toString());
						}
						len = mageed2.getText().toString().length();
						if(len > 0){
							highage = Integer.parseInt(mageed2.getText().toString());
						}
						mlowage = lowage;
						mhighage = highage;
						
						// After the low age is raised to at least 1 and the high age capped at 99,
						// an inverted pair such as 50 and 30 shows a toast and resets the range to
						// 1~99.
						if(mlowage < 1) mlowage = 1;
						if(mhighage > 99) mhighage = 99;
						if(mlowage > mhighage){
							Toast.makeText(FilterActivity.this, getResources().getString(R.string.wrongvalue), Toast.LENGTH_SHORT).show();
							mlowage = 1;
							mhighage = 99;
						}
						String txt = String.format("%d~%d",mlowage,mhighage);
						TextView tv = ((TextView) findViewById(R.id.textprefage));
						tv.setText(txt);
					}catch(Exception e){
						Log.v(TAG, "error message" + e.getMessage());
					}
				}
			});
			builder.setNegativeButton(getResources().getString(R.string.cancel), null);
			AlertDialog Dialog1 = builder.create();
			Dialog1.show();
			
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			
			lp.copyFrom(Dialog1.getWindow().getAttributes());
			Dialog1.getWindow().setAttributes(lp);
			// The listener reads these fields when Done is pressed, which can only happen after
			// this point, so the fields are set in time; if a box is not found, setText throws and
			// is caught below.
			mageed1 = (EditText)linear.findViewById(R.id.lowage);
			mageed2 = (EditText)linear.findViewById(R.id.highage);
			if(mageed1 == null){
				Log.v(TAG, "ed1 == null");
			}
			if(mageed2 == null){
				Log.v(TAG, "ed2 == null");
			}
			String imsistr = String.format("%d",mlowage);		
			mageed1.setText(imsistr);	
			
			imsistr = String.format("%d",mhighage);
			mageed2.setText(imsistr);
		}	
		catch(Exception e){
			Log.v(TAG, "error message" + e.getMessage());
		}
	}

	/**
	 * Same pattern as ethnicity: only Done stores the chosen distance index and updates its label.
	 */
	public void mOnClick_Dist (View view) 
	{ 
		try{
			new AlertDialog.Builder(this).setSingleChoiceItems(R.array.disttype, mdist, new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int which){ 					
								
					
				}
			})
			.setPositiveButton(getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The choice is taken on Done only, so Cancel keeps the old one.
					mdist = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
					String[] disttxt = getResources().getStringArray(R.array.disttype);
					try{
						TextView tv = ((TextView) findViewById(R.id.profdist));
						tv.setText(disttxt[mdist]);
						mmThread.SetHandle(mfHandler);
						dialog.dismiss();
					}catch(Exception e){
						Log.v(TAG, "error message" + e.getMessage());
					}
				}
			})
			.setNegativeButton(getResources().getString(R.string.cancel), null)
			.show();					
		}catch(Exception e){
			Log.v(TAG, "error message" + e.getMessage());
		}
	}
	
	/**
	 * Same pattern for gender; the chosen index sets the profgender label.
	 */
	public void mOnClick_Gender (View view) 
	{ 
		try{
			new AlertDialog.Builder(this).setSingleChoiceItems(R.array.interest, mgender, new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int which){ 					
								
					
				}
			})
			.setPositiveButton(getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The choice is taken on Done only, so Cancel keeps the old one.
					mgender = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
					String[] txtinterest = getResources().getStringArray(R.array.interest);
					try{
						TextView tv = ((TextView) findViewById(R.id.profgender));
						tv.setText(txtinterest[mgender]);
						mmThread.SetHandle(mfHandler);
						dialog.dismiss();
					}catch(Exception e){
						Log.v(TAG, "error message" + e.getMessage());
					}
				}
			})
			.setNegativeButton("Cancel", null)
			.show();					
		}catch(Exception e){
			Log.v(TAG, "error message" + e.getMessage());
		}
	}
	/**
	 * Collects the checkbox states as 0 or 1 flags and sends them together with the ethnicity,
	 * age, gender and distance values last set by SetData or the dialogs.
	 */
	public void mOnClick_Edit(View view) 
	{	
		try{		
			CheckBox cb = (CheckBox)this.findViewById(R.id.countryfilter);
			if(cb.isChecked()){
				mcountry = 1;
			}else{
				mcountry = 0;
			}
			
			CheckBox cb1 = (CheckBox)this.findViewById(R.id.onlinefilter);
			if(cb1.isChecked()){
				monline = 1;
			}else{
				monline = 0;
			}
			
			CheckBox cb2 = (CheckBox)this.findViewById(R.id.withpicfilter);
			if(cb2.isChecked()){
				mwithpic = 1;
			}else{
				mwithpic = 0;
			}
			mnewuser = 0;
			
			CheckBox cb3 = (CheckBox)this.findViewById(R.id.filteronfilter);
			if(cb3.isChecked()){
				mfilteron = 1;
			}else{
				mfilteron = 0;
			}
			
			// Registers the handler before sending so the save result reaches this activity.
			mmThread.SetHandle(mfHandler);
			mmThread.SendRequestEditFilterInfo(mfilteron, mcountry, methnic, mlowage, mhighage, monline, mwithpic, mgender, mdist);
			
		}catch(Exception e){
			Log.v(TAG, "error message" + e.getMessage());
		}
	}
	

}
