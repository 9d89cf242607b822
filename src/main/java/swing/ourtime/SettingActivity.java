package swing.ourtime;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.FileOutputStream;

public class SettingActivity extends Activity {

	private static final String TAG = "setting";

	// 네트워크 스레드에 대한 레퍼런스를 가지고오는 변수이다.
	NetThread mmThread;

	// 어플리케이션에 대한 레퍼런스를 가지고오는 변수이다.
	OurtimeApp mYapp;

	int mcurcrcode;

	ImageButton mNotiBtn;
	MediaPlayer mPlayer;
	// 핸들러 객체를 선언한다.
	// 네트워크 스레드와 핸들러의 연결을 설정해야 하는데 이과정은
	// mmThread.SetHandle(mfHandler); 와 같이 설정하면 된다.
	// 그렇게 하면 mfHandler 에서 네트워크 스레드가 보내는 메세지나 이벤트를 받을수가 있다.
	Handler mfHandler = new Handler() {
		public void handleMessage(Message msg) {

			// 메세지를 인자로서 얻어와서 그에 처리를 명령하는 과정이다.
			if (msg.what == 36) {
				try
	            {
					// 계정파일을 제거한다.
					if (deleteFile("account.dat"))
						Toast.makeText(SettingActivity.this,getResources().getString(R.string.delaccount2), Toast.LENGTH_SHORT).show(); 
					// 옵션 파일을 제거한다.
				    if (deleteFile("option.dat"))
					;
				    // the removed account is polled no more.
				    mYapp.SetMyUid(0);
					
				    // unregister from C2DM.
					C2DMUnRegist();
					
					// close the socket
					mmThread.CloseSocket();
					
					// we move a register1.
					Intent intent=new Intent(SettingActivity.this, Register1Activity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					// we start a register1 activity	
					startActivity(intent); 
					// finish this activity
					finish();
	            } catch(Exception e) {
	            	Log.v(TAG, "error message "+e.getMessage());
	            }
			}
			else if (msg.what == 48) {
				// if write an option is sucessfular.
				if (mmThread.mEditFeedback == 1) {
					// we output a message.
					Toast.makeText(SettingActivity.this, getResources().getString(R.string.sucsave), Toast.LENGTH_SHORT).show();
				} 
				// if fail write a option.
				else {
					Toast.makeText(SettingActivity.this, getResources().getString(R.string.failsave), Toast.LENGTH_SHORT).show();
				}
			}
			else if (msg.what == 61) {
				// make message
				String toastmsg = String.format("'%s' %s", mmThread.mCheckName ,getResources().getString(R.string.checked));
				Toast.makeText(SettingActivity.this, toastmsg, Toast.LENGTH_LONG).show(); 
			}
		}			
	};
	
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 어플리케이션에 할당된것을 얻어온다.
    	mYapp = (OurtimeApp)getApplication();
        // 이 어플리케이션 객체에서 네트워크 스레드의 레퍼런스를 얻어온다.
		mmThread = mYapp.getNetThread();
		 
        try
        {
	        // 음파일을 플래이 할인스턴스를 미리 준비한다.
	        mPlayer = MediaPlayer.create(this, R.raw.alm1);
	      //현재 상태값을 설정해준다.
			mYapp.SetRunState(11);
	        
	        // 화면을 설정한다.
	        setContentView(R.layout.setting);
	        
	      //우편함 이미지 버튼을 구한다.
			mNotiBtn = (ImageButton)findViewById(R.id.mailbtn);
			// 새로운 메세지가 들어왔는지에 따라 우편함 이미지를 바꿔준다.
			if (mYapp.IsNewMsg() == 1)
			{
				mNotiBtn.setImageResource(R.drawable.newmailboxsel);
			} else {
				mNotiBtn.setImageResource(R.drawable.mailboxselector);
			}
			
			// 현재 나의 국가코드를 가지고온다.
			mcurcrcode = mmThread.mMyCrId;

			// create a checkbox control widget.
			CheckBox cb = (CheckBox) findViewById(R.id.soundonoff);
		    // create a mile button control widget.
		    RadioButton rb1 = (RadioButton) findViewById(R.id.milebtn);
		    // create a km button widget.
		    RadioButton rb2 = (RadioButton) findViewById(R.id.kmbtn);
		    // if the checkbox is valid.
		    if (cb != null) {
		    	// if the soundflag is true.
			    if (mYapp.getSoundflag()==1)
			    // enable the checkbox.
			    cb.setChecked(true); 
			    else
			    // disable the checkbox.
			    cb.setChecked(false);
			}
			
		    // if the mile button and km button are valid.
			if ((rb1!=null) && (rb2!=null))
			{
				// if the unitflag is true.
				if (mYapp.getUnitflag()==1) 
					// check the km button.
					rb2.setChecked(true);
				else
					// check the mile button.
					rb1.setChecked(true);
			}
			
			// get the TextView widget for display my country.
	        TextView tv = (TextView)findViewById(R.id.profcountry); 
	        // get an country string list.
	        String crcode[] = getResources().getStringArray(R.array.isocode);
	        // display my country.
	        tv.setText(crcode[mcurcrcode]);
			
			// make the textview widget for display application version.
			TextView tv1 = (TextView)findViewById(R.id.thisversion);
			// get the main version.
			int vs1 = mmThread.mv1;
			// get the first sub version.
			int vs2 = mmThread.mv2;
			// get the second sub version.
			int vs3 = mmThread.mv3;
			if (tv1 != null) {
				// make a string of current version.
				// Curent Version = main version. sub version line 1. sub version line 2.
				String strvers = String.format("%s: %d.%d.%d", getResources().getString(R.string.thisver), vs1,vs2,vs3);
				// display the version.
				tv1.setText(strvers);
			}
			
			// get the textview widget for display new version.
			TextView tv2 = (TextView)findViewById(R.id.newversion);
			if (tv2 != null) {
				// get the main version of downloadable version.
				int newvs1 = mmThread.mnewv1;
				// get the first sub version of downloadable version.
				int newvs2 = mmThread.mnewv2;
				// get the second sub version of downloadable version.
				int newvs3 = mmThread.mnewv3;
				// make a string of new version.
				// String of new version = main version. sub version line 1. sub version line 2.
				String strvers = String.format("%s: %d.%d.%d", getResources().getString(R.string.newver), newvs1,newvs2,newvs3);
				// display a version.
				tv2.setText(strvers);
				// if 2 version are same.
				if ((vs1==newvs1) && (vs2==newvs2) && (vs3==newvs3))
					// set version string color to blue.
					tv2.setTextColor(Color.BLUE);
				else
					// set version string color to red.
					tv2.setTextColor(Color.RED);
			}


			MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

			AdView mAdView = (AdView) findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);

        } catch (Exception e) {
        	Log.v(TAG, "error message "+e.getMessage());
        }
	}
	
	public boolean onKeyDown(int nKeyCode, KeyEvent event) {
    	// 만일 키를 눌렀는데, back버튼 이라면 
    	if (nKeyCode==KeyEvent.KEYCODE_BACK) {
    		// 키코드를 전달한다.
    		setResult(RESULT_OK, null);
    		// 이 액티비티를 종료한다.
			finish();
        }

    	return super.onKeyDown(nKeyCode, event);
    }
	
	public void onDestroy() {
		super.onDestroy();
		try
		{
			if (mPlayer!=null) {
				// 플레이어를 제거한다.
				mPlayer.release();
				mPlayer = null;
			}
		} catch(Exception e) {
			Log.v(TAG, "error message 3"+e.getMessage());
		}
    }
	
	// 우편함을 클릭했을때 
	public void mOnClick_mailbox(View v) {
		mNotiBtn.setImageResource(R.drawable.mailboxselector);
		// 새로운 메세지가 있는지 확인한다.
		if (mYapp.IsNewMsg() == 1)
		{
			// 새로운 메세지 확인 플래그를 0로 바꿔준다.
			mYapp.SetNewmsgFlag('\0');
			// 만일 대화 상대가 한명인 대화라면
			if (mYapp.GetRcvType()==1)
			{
				// 에딧채팅액티비리를 만들어준다.
				Intent intent=new Intent(this, EditChat.class);
				long useruid = mYapp.GetRcvUid();
				String uname = mYapp.GetRcvName();
				intent.putExtra("name", uname); 
				intent.putExtra("useruid", useruid);
				intent.putExtra("fromid", 1);
				intent.putExtra("chatlistuid", 0);
				// 에딧채팅액티비리를 부른다.
				startActivityForResult(intent, 12);
			}
			else if ((mYapp.GetRcvType()==6) || (mYapp.GetRcvType()==7)) {
				// 채팅 룸 액티비시를 만들어준다.
				Intent intent=new Intent(this, ChatroomActivity.class);
				intent.putExtra("fromid", 1);
				// 채팅룸 액티비티를 부른다.
				startActivityForResult(intent, 8);
			} else {
				// 마이 피플 액티비티를 만들어준다.
				Intent intent=new Intent(this, MypeopleActivity.class);
				intent.putExtra("fromid", 1);
				// 마이 피플액티비티를 부른다.
				startActivityForResult(intent, 6);
			}
		} else {
			Toast.makeText(this, getResources().getString(R.string.noevent), Toast.LENGTH_SHORT).show();
		}
			
	} 
	
	// 새로운 메세지 노티시 이벤트가 발생될시에 특정 액티비티는 이함수를 호출한다.
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// 음플래인 옵션이 ON되어있다면 
		if ((mYapp.getSoundflag()==1) && (mPlayer!=null))
			// 플레이를 사운드를플레이 한다.
			mPlayer.start();
		
		// 우편함 버튼 이미지를 바꿔준다.
		mNotiBtn.setImageResource(R.drawable.newmailboxsel);
		// 어떤 이벤트 타입한지 알아낸다.
		String showmsg = mYapp.GetNotiMsg(mYapp.GetRcvType(), mYapp.GetRcvName());
		// 토스트를 보여준다.
		Toast.makeText(this, showmsg, Toast.LENGTH_SHORT).show();
	}
	
	// Back from a screen the mailbox opened: notices are routed to this screen again.
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		mYapp.SetRunState(11);
	}
	
	public void C2DMUnRegist() {
		// send the unregister request.
	    Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");   
	    unregIntent.setPackage("com.google.android.gsf");
	    unregIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));  
	    startService(unregIntent); 
    }
	
	// 체크박스의 체크가 눌리어 졌을때 호출된다.
	// when it press checkbox.
	public void mOnClick_ReviseOption(View v) {
		// check the sound on/off box widget.
		CheckBox cb = (CheckBox) findViewById(R.id.soundonoff);
		// get the mile button.
		RadioButton rb1 = (RadioButton) findViewById(R.id.milebtn);
		// get the km button.
		RadioButton rb2 = (RadioButton) findViewById(R.id.kmbtn);
		int isound,iunit;
		// if checked thhe sound radio button.
		if (cb.isChecked()){
			isound = 1;
			mYapp.SetSoundflag('\u0001');
		}
		// if app is not sound flag mode.
		else {
			isound = 0;
			mYapp.SetSoundflag('\0');
		}
		
		// if checked the mile radio button.
		if (rb1.isChecked()) {
			iunit = 0;
			mYapp.SetUnitflag('\0');
		}
		// if not checked the mile radio button.
		else {
			iunit = 1;
			mYapp.SetUnitflag('\u0001');
		}
		
		try
        {
			// write an description.
			String str2 = String.format("%d|%d", isound,iunit);
			// config writer.
			FileOutputStream fos = openFileOutput("option.dat", Context.MODE_PRIVATE);
	    	fos.write(str2.getBytes());
		    fos.close();			    			    
	      	// output a message.
			Toast.makeText(this, getResources().getString(R.string.sucsave), Toast.LENGTH_SHORT).show();
		
        } catch(Exception e) {
        	Log.v(TAG, "error message "+e.getMessage());
        }
	}
	
	
	public void mOnClick_Country(View v) {
		try
		{
			// a choice left by Cancel is dropped: the dialog starts from the saved country.
			mcurcrcode = mmThread.mMyCrId;
			// 국가 변경 다이얼로그 대화상자를 출력한다.
	        new AlertDialog.Builder(this)
	        .setSingleChoiceItems(R.array.isocode, mcurcrcode,  
	                new DialogInterface.OnClickListener() {  
	            public void onClick(DialogInterface dialog, int which){
	            	// 선택된 번호를 저장한다.
	            	mcurcrcode = which;
	            }  
	        })  
	      // 저장 버튼을 누르면 선택한 국가로 변경한다.
	        .setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() {  
	            public void onClick(DialogInterface dialog, int whichButton) {  
	            	// 국가 코드를 얻어온다.
	            	String crcode[] = getResources().getStringArray(R.array.isocode);
		            // 만일 바뀐게 없다면 
	            	try
	                {
		            	if (mcurcrcode==mmThread.mMyCrId) {
		            		// 대화창을 닫는다.
			            	Toast.makeText(SettingActivity.this, getResources().getString(R.string.sucsave), Toast.LENGTH_SHORT).show();
			            	dialog.dismiss();
		            	}	
		            	else {
		            		// show the new country.
				            TextView tv = (TextView)findViewById(R.id.profcountry); 
				            tv.setText(crcode[mcurcrcode]);
				        
				            //서버에 국가 변경을 요청한다.
				            mmThread.SetHandle(mfHandler);
				            mmThread.SendReqReviseCrcode(mcurcrcode);
				            dialog.dismiss();
		            	}
	                } catch(Exception e) {
	                	Log.v(TAG, "error message"+e.getMessage());
	                }
	            }  
	        })  
	        // 취소 버튼은 다이얼로그를 닫는다.
	        .setNegativeButton(getResources().getString(R.string.cancel), null)
	        .show();
	    
		} catch(Exception e) {
			Log.v(TAG, "error message"+e.getMessage());
		}
    	
	}
	
	public void mOnClick_RemoveAccount(View v) {
		try
		{
		   // 다이얼로그를 화면에 보여준다.
		   new AlertDialog.Builder(this)
	       .setMessage(getResources().getString(R.string.delaccount1))
	       // 네트워크 스레드 요청한다.
	       .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {  
	           public void onClick(DialogInterface dialog, int whichButton) {  
	        	   // 네트워크로 요청한다.
	        	   mmThread.SetHandle(mfHandler);
		           mmThread.SendRemoveAccount(mmThread.mMyUid);
	           }  
	       })  
	       .setNegativeButton(getResources().getString(R.string.no), null)
	       .show();
		} catch(Exception e) {
			Log.v(TAG, "error message"+e.getMessage());
		}
	}
	
}
