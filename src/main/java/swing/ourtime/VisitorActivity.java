/*
 * Shows a paged list of users received through the application's shared network thread, with each
 * row giving a picture or gender icon, name, age, distance and a locally shifted time. onCreate
 * installs this activity's handler on that thread and requests page 0. The handler turns each
 * reply into MyItem rows by reading parallel arrays left on the thread, and later attaches
 * pictures that arrive one at a time. The adapter draws the rows and requests the next page when
 * the last row is drawn. Tapping a row leaves that user's uid and name on the thread and opens
 * ProfileActivity.
 */
package swing.ourtime;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class VisitorActivity extends Activity {
    private static final String TAG = "Visitor";
	ArrayList<MyItem> arItem;
	MyListAdapter MyAdapter;
	OurtimeApp mYapp;
	MyItem mi;
	static final int ACT_PROFILE = 1;
	NetThread mmThread;
	/**
	 * Set to 1 once the current page's pictures are done, or at once when the page has none; the
	 * next page is only requested while it is 1.
	 */
	char mbRecievePic = 0;
	/**
	 * Number of rows built so far across all pages; getView compares against it to spot the last
	 * row.
	 */
	int mCurListCnt = 0;
	/**
	 * Page number most recently requested; paging waits until the thread's received page number
	 * catches up to it.
	 */
	int mCurSendListPage = 0;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		mYapp  = (OurtimeApp) this.getApplication();
		mmThread = mYapp.getNetThread();
		mYapp.SetRunState(14);
        setContentView(R.layout.visitor);
        CreateList();
		// The handler must be set before the request so the reply messages reach this activity.
		mmThread.SetHandle(mHandler);
		mmThread.SendRequestCheckList(0,0);

    }
	public void CreateList() {
		String sstate = Environment.getExternalStorageState();
		if (sstate.equals(Environment.MEDIA_MOUNTED)) { 
			Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		try {
		// 리스트 생성
			arItem = new ArrayList<MyItem>();
			// 리스트 작성. 우리가 만든 아답터 객체를 아답터로 설정함
			mCurListCnt = 0;
			// The adapter keeps the same list reference, so adding to or clearing arItem shows
			// after notifyDataSetChanged.
			MyAdapter = new MyListAdapter(this,  R.layout.listcontent4, arItem);

			ListView MyList = (ListView)findViewById(R.id.visitorlist);
			MyList.setAdapter(MyAdapter);
		
			MyList.setOnItemClickListener(mItemClickListener); 
		}
		catch(Exception e) {
			Log.v(TAG,"error message 3" + e.getMessage());
		}

	}

	//아이템 터치
    AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView parent, View view, int position, long id) {
			try {
			// The chosen user is passed by writing into the shared thread's mdtuserinfo rather
			// than into intent extras.
			mmThread.mdtuserinfo.uid = arItem.get(position).muid;
			mmThread.mdtuserinfo.uname = arItem.get(position).mName;
			Intent intent = new Intent(VisitorActivity.this, ProfileActivity.class);
			startActivityForResult(intent,ACT_PROFILE);
			}
			catch(Exception e) {
				Log.v(TAG,"error message" + e.getMessage());
			}
        }
    };

	Handler mHandler = new Handler() {
		public void handleMessage(Message msg)
		{
			if(msg.what == 45) { // visitor list received
				Bitmap bm = null;
				// A reply to page 0 replaces the list; replies to later pages append to it.
				if(mCurSendListPage == 0) {
					arItem.clear();
					mCurListCnt = 0;
				}
				if(mmThread.mpiccnt == 0)  mbRecievePic = 1;
				try {
				// Row i is built from index i of each parallel array on the thread, up to
				// mCheckCnt entries.
				for(int i = 0; i < mmThread.mCheckCnt; i++) {
					int iconid;
					if(mmThread.mgender[i] == 0) iconid = R.drawable.icon1;
					else iconid = R.drawable.icon2;
					String strdist;
					double curdist;
					if(mYapp.getUnitflag() == 1) { // km
						curdist = GetDist(mmThread.mMylon,mmThread.mMylat,mmThread.mUserLon[i],mmThread.mUserLat[i],1);
						strdist = String.format("%7.2f km %s",curdist,getResources().getString(R.string.away));
					}
					else {
						curdist = GetDist(mmThread.mMylon,mmThread.mMylat,mmThread.mUserLon[i],mmThread.mUserLat[i],0);
						strdist = String.format("%7.2f miles %s",curdist,getResources().getString(R.string.away));
					}

					int year;
					int month;
					int day;
					int hour;
					int min;
					String sssdate;
					// The date string is read as fixed-width digits YYYYMMDDhhmm; a string shorter
					// than 12 characters throws, and the catch below drops the rest of the page.
					year = Integer.parseInt(mmThread.mCheckDate[i].substring(0,4));
					month = Integer.parseInt(mmThread.mCheckDate[i].substring(4,6));
					day = Integer.parseInt(mmThread.mCheckDate[i].substring(6,8));
					hour = Integer.parseInt(mmThread.mCheckDate[i].substring(8,10));
					min = Integer.parseInt(mmThread.mCheckDate[i].substring(10,12));

					// GregorianCalendar months are 0-based, hence month - 1 here and + 1 after
					// reading back.
					Calendar calendar = new GregorianCalendar(year, month - 1, day,hour,min);
					// Adding hours lets the calendar roll the day and month, so 23:30 with an
					// offset of 2 becomes 1:30 on the next day.
					calendar.add(Calendar.HOUR_OF_DAY,mYapp.getOffsetHrs());			

					year = calendar.get(Calendar.YEAR);
					month = calendar.get(Calendar.MONTH);
					month = month + 1;

					day = calendar.get(Calendar.DAY_OF_MONTH);
					hour = calendar.get(Calendar.HOUR_OF_DAY);
					min = calendar.get(Calendar.MINUTE);

					// The shown text drops the year and pads minutes, e.g. month 3, day 6, 1:30
					// gives "3-6 1:30".
					sssdate = String.format("%d-%d %d:%02d",month,day,hour,min);

					String strage = String.format("%d%s",mmThread.mage[i],getResources().getString(R.string.yo));
					// The bitmap starts null; a picture message fills it in later.
					mi = new MyItem(bm,(char)mmThread.mpicflag[i],iconid,R.drawable.light, mmThread.mRecvName[i],mmThread.museruid[i],strage,mmThread.mloginflag[i],strdist,sssdate);
					arItem.add(mi);
					mCurListCnt++;
				}
				MyAdapter.notifyDataSetChanged();
				}
				catch(Exception e) {
				Log.v(TAG,"error message 3" + e.getMessage());
				}

			}
			else if(msg.what == 53) { // list picture received
				int index = msg.arg2;
				// arg2 is the index within the received page, and pages hold 20 rows, so arg2 3 on
				// page 2 maps to row 43.
				index = index + mmThread.mCurReceiveListPage * 20;
				// Decode only when the user has a picture, the row already exists and the bytes
				// arrived.
				if(mmThread.mpicflag[msg.arg2] == 1 && arItem.size() > index && mmThread.mbytepic[msg.arg2] != null) {
					try {
						Bitmap bm = BitmapFactory.decodeByteArray(mmThread.mbytepic[msg.arg2],0, mmThread.mbytepic[msg.arg2].length);
						arItem.get(index).bm1 = bm;
						MyAdapter.notifyDataSetChanged();
					}
					catch(Exception e) {
						Log.v(TAG,"error message" + e.getMessage());
					}
				}
			}
			else if(msg.what == 99) {
				// Marks picture loading finished, which re-enables the next-page request in
				// getView.
				mbRecievePic = 1;
			}
			else if(msg.what == 61) {
				String toastmsg = String.format("'%s' %s",mmThread.mCheckName,getResources().getString(R.string.checked));
				Toast.makeText(VisitorActivity.this, toastmsg, Toast.LENGTH_LONG).show();
			}
		}
	};


	// Distance calculatioin routine
	public double GetDist(double mylon,double mylat,double otherlon,double otherlat,int flag)
	{
		   double myconvlon;
		   double myconvlat;
		   double otherconvlon;
		   double otherconvlat;
		   double dist=0;

			// Degrees become radians by dividing by 57.2958, about 180/π.
			myconvlon = mylon/ 57.2958;
			myconvlat = mylat/ 57.2958;

			otherconvlon = otherlon/ 57.2958;
			otherconvlat = otherlat/ 57.2958;

			if(flag == 1) { //km
				// Spherical law of cosines; Math.min clamps rounding above 1.0 so acos of
				// identical points gives 0, not NaN. One degree of latitude apart gives
				// 6378.7/57.2958 ≈ 111.3 km.
				dist = (6378.7 * (Math.acos(Math.min(1.0, Math.sin(myconvlat)*Math.sin(otherconvlat)+Math.cos(myconvlat)*Math.cos(otherconvlat)*Math.cos(otherconvlon-myconvlon)))));
			}
			else {
				// Same formula with an earth radius of 3963.0 miles.
				dist = (3963.0 *
					(Math.acos(Math.min(1.0, (Math.sin(myconvlat)
					*Math.sin(otherconvlat))
					+(Math.cos(myconvlat)
					*Math.cos(otherconvlat)
					*Math.cos(otherconvlon-myconvlon))))));
			}
			return dist;
		

	}
	class MyListAdapter extends BaseAdapter {
		Context maincon;
		LayoutInflater Inflater;
		ArrayList<MyItem> arSrc;
		int layout;
		private static final String TAG = "mylistadater";

		public MyListAdapter(Context context, int alayout, ArrayList<MyItem> aarSrc) {
			maincon = context;
			Inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			arSrc = aarSrc;
			layout = alayout;
		}

		public int getCount() {
			return arSrc.size();
		}

		/**
		 * Returns the row's name rather than the MyItem itself.
		 */
		public String getItem(int position) {
			return arSrc.get(position).mName;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			// A recycled row view is reused; only a null one is inflated.
			if(convertView==null) {
				convertView = Inflater.inflate(layout, parent, false);
			}

			ImageView img = (ImageView)convertView.findViewById(R.id.img);
			// Users with a picture show it once decoded and a loading icon until then; users
			// without one show the gender icon.
			if(arSrc.get(position).mpicflag == 1) {
				if(arSrc.get(position).bm1 != null) {
					try {
					img.setImageBitmap(arSrc.get(position).bm1);
					}
					catch(Exception e) {
						img.setImageResource(arSrc.get(position).Icon);
					}
				}
				else {
					img.setImageResource(R.drawable.icon3rt_loading);
				}
			}
			else {
				img.setImageResource(arSrc.get(position).Icon);
			}
			ImageView img2 = (ImageView)convertView.findViewById(R.id.loginimg);
			// INVISIBLE rather than GONE keeps the row layout the same width whether or not the
			// login light shows.
			if(arSrc.get(position).mloginflag == 1) {
				img2.setVisibility(View.VISIBLE);
				img2.setImageResource(arSrc.get(position).lightIcon);
			}
			else img2.setVisibility(View.INVISIBLE);
			try {
			TextView txt = (TextView)convertView.findViewById(R.id.textname);
			txt.setText(arSrc.get(position).mName);
			TextView txt1 = (TextView)convertView.findViewById(R.id.textage);
			txt1.setText(arSrc.get(position).mstrage);
			TextView txt2 = (TextView)convertView.findViewById(R.id.textdist);
			txt2.setText(arSrc.get(position).mdist);
			TextView txt3 = (TextView)convertView.findViewById(R.id.textdate);
			txt3.setText(arSrc.get(position).mdate);
			// last row shown: request the next page
			if(mbRecievePic == 1 && position == (mCurListCnt-1)&& mmThread.mbMorePage == 1 && mmThread.mCurReceiveListPage == mCurSendListPage) {
				// The counter is bumped and the flag cleared before sending, so redrawing the last
				// row cannot send the same request twice.
				mCurSendListPage++;
				mbRecievePic = 0;
				mmThread.SetHandle(mHandler);
				mmThread.SendRequestCheckList(mCurSendListPage,0);
			}
			}
			catch(Exception e) {
			Log.v(TAG,"error message" + e.getMessage());
			}
			return convertView;

		}
	}
            
	/**
	 * One list row: display strings are formatted in advance, and bm1 is filled in later by a
	 * picture message.
	 */
	class MyItem {
		int Icon;
		int lightIcon;
		String mName;
		int mloginflag;
		String mstrage;
		String mdist;
		String mdate;
		long muid;
		Bitmap bm1;
		byte[] pdata;
		char mpicflag;

		MyItem(Bitmap bm,char picflag,int aIcon, int licon, String aName,long uid,String age,int loginflag,String dist,String date) {
			Icon = aIcon;
			lightIcon = licon;
			mName = aName;
			mloginflag = loginflag;
			mdist = dist;
			muid = uid;
			bm1 = bm;
			mstrage = age;
			mdate = date;
			mpicflag = picflag;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back reports RESULT_OK to the caller and finishes, then still passes the key to the
		// default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_OK,null);
			finish();
		}
		return super.onKeyDown(keyCode,event);
	}
}
