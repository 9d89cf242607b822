/*
 * Shows one user's profile page, built from the user record held by the application's NetThread.
 * onCreate sets the title and name, then SetData formats the last login, distance, age and gender,
 * height and weight, and ethnicity into fixed views. Optional fields are added below the ethnicity
 * row as label and value TextView pairs by AddNewText, chained through the mtextviewid counter.
 * The application's unit flag selects metric when 1 and imperial otherwise.
 */
package swing.ourtime;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class ImsiProfile extends Activity {
	private static final String TAG = "profileview";
	static final int ACT_WRITEBBS = 1;
	
	View mPage1;
	View mPage2;
	TextView mCaption;
	OurtimeApp	mYapp;	/* Application 객체 저장 */
	String mMsgtxt;

	NetThread mmThread;
	AlertDialog	mAbuserDialog;
	Button mBtnShowMenu;
	char mbSendReqPic = 0;
	
	ProgressBar mProgCircle1;
	TextView mTextNoData;
	
	int mCurSendListPage = 0;
	int mCurReceiveListPage = 0;
	ListView mWriteList;
	int mCurListCnt = 0;
	/**
	 * Next id for views made by AddNewText; it starts at 1000 and grows by two per call, one label
	 * and one value.
	 */
	int mtextviewid = 1000;
	
	String mRcvUid = "";
	
	char mbhide = 0;
	char mbreceivebbs = 0;
	char mbRecievePic = 0;

	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		/* Application 객체 얻기 */
        	mYapp = (OurtimeApp)getApplication();
		mYapp.SetRunState(13);
		mmThread = mYapp.getNetThread();
		
        	setContentView(R.layout.imsiprofile);

		try {
			mCaption = (TextView)findViewById(R.id.bartitle);
			// A missing caption only logs here, then setText throws and the catch skips the rest
			// of setup, SetData included.
			if (mCaption == null) {
				Log.v(TAG, "caption null");
			}
			String title = String.format("%s's PAGE",mmThread.mdtuserinfo.uname);
			mCaption.setText(title);
			
			TextView txt = (TextView)findViewById(R.id.profilename);
			txt.setText(mmThread.mdtuserinfo.uname);

			mTextNoData = (TextView)findViewById(R.id.nodatatext);
						
			SetData();
	
		}catch (Exception e) {
			Log.v(TAG, "error message 3" + e.getMessage());
		}
	}
		
	public void mOnClick_mailbox(View v) {
	}
	
	/**
	 * Imperial output truncates both feet and inches, so 180 cm and 75 kg gives 180*0.032808=5.905
	 * ft, that is 5 ft and 0.905*12=10.86 in, shown as 5'10" 165lbs.
	 */
	public void ConvertUnit(TextView tv,int height,int weight) 
	{
		if (mYapp.getUnitflag() == 1){

    			String imsistr = String.format("%dcm %dkg",height,weight);
		    	   tv.setText(imsistr);
		}else{
			int convertweight = (int)Math.round(weight * 2.2);

			float fheight = height;
    			float fheight2 = (float)(fheight *0.032808);
    			int feet = (int)fheight2;
    			float finch = (fheight2 - feet) * 12;
    			int inch = (int)finch;
    			String imsistr = String.format("%d'%d\" %dlbs",feet,inch,convertweight);
			   tv.setText(imsistr);
		}
	}
	
		/**
		 * Adding 0.5 before the cast rounds to the nearest pixel, so 3 dp at density 1.5 gives 5
		 * rather than 4.
		 */
		public int GetPixel(int dip) {

				float scale = getResources().getDisplayMetrics().density;
				return (int) (dip * scale + 0.5f);  

			}
			
			/**
			 * Each call stacks one label and one value at the bottom of the chain under the
			 * ethnicity row, so rows appear in call order.
			 */
			public void AddNewText(String txt1,String txt2) {
				RelativeLayout rl;
				
		        rl = (RelativeLayout)findViewById(R.id.rl1);
	            RelativeLayout.LayoutParams lparam1 = new RelativeLayout.LayoutParams(
	                    RelativeLayout.LayoutParams.WRAP_CONTENT,
	                    RelativeLayout.LayoutParams.WRAP_CONTENT);
	            RelativeLayout.LayoutParams lparam2 = new RelativeLayout.LayoutParams(
	                    RelativeLayout.LayoutParams.WRAP_CONTENT,
	                    RelativeLayout.LayoutParams.WRAP_CONTENT);

	            
	            // The first pair hangs under the fixed ethnicity view; each later label hangs
	            // under the value view made just before it.
	            if (mtextviewid == 1000)
	            		lparam1.addRule(RelativeLayout.BELOW,R.id.rethnic);
	            else
	            		lparam1.addRule(RelativeLayout.BELOW,(mtextviewid-1));

	            TextView tv1 = new TextView(this);
	            TextView tv2 = new TextView(this);
	            tv1.setTextColor(Color.BLACK);
	            tv1.setId(mtextviewid);	            
	        
                tv1.setTextAppearance(this, R.style.ProfileStyle1);
                tv1.setHorizontallyScrolling(false);	            
	            tv1.setText(txt1);
	            tv1.setLayoutParams(lparam1);
	            rl.addView(tv1);
	            mtextviewid++;
	            
	            
	            
                tv2.setTextAppearance(this, R.style.ProfileStyle2);
                
                tv2.setShadowLayer(1,1,1,Color.BLACK);
                
	            tv2.setId(mtextviewid);	            
	            // The counter was already incremented, so mtextviewid-1 is this pair's label,
	            // putting the value right under its label with a 10 dp indent.
	            lparam2.addRule(RelativeLayout.BELOW,(mtextviewid-1));
	            int ipixel = GetPixel(10);
	            lparam2.leftMargin = ipixel;
                tv2.setHorizontallyScrolling(false);
	            tv2.setText(txt2);	            
	            tv2.setLayoutParams(lparam2);
	            rl.addView(tv2);
	            mtextviewid++;
	}
	
    /**
     * Paints an opaque w by h rounded rectangle as a mask, fills a quadrant for each true flag so
     * that corner stays square, then draws the input in SRC_IN mode so only pixels inside the mask
     * survive. The same rect is source and destination, so the input's top-left w by h region is
     * used unscaled.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap input, int pixels , int w , int h, boolean squareTL, boolean squareTR, boolean squareBL, boolean squareBR  ) {
        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
     
        final float roundPx = pixels;
     
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, w, h);
        RectF rectF = new RectF(rect);
        paint.setAntiAlias(true);
        // Clearing to transparent keeps areas outside the mask empty after the SRC_IN draw.
        canvas.drawARGB(0,0,0,0);
        paint.setColor(0xFF424242);	
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
     
        if(squareTL ){
            canvas.drawRect(0, 0, w/2, h/2, paint);
        }
     
        if(squareTR ){
            canvas.drawRect(w/2, 0, w, h/2, paint);
        }
     
        if(squareBL ){
            canvas.drawRect(0, h/2, w/2, h, paint);
        }
     
        if(squareBR ){
            canvas.drawRect(w/2, h/2, w, h, paint);
        }
     
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(input, rect, rect, paint);
        return output;
    }

	/**
	 * Unlike GetPixel this truncates, so 3 dp at density 1.5 gives 4.
	 */
	public int getPixel(int dip){
		Resources r = getResources();
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r.getDisplayMetrics());
		return (int)px;
	}
	
	
	/**
	 * Spherical law of cosines on degree inputs divided by 57.2958 to get radians; flag 1 gives
	 * kilometres using radius 6378.7, any other value miles using 3963.0. One degree of latitude
	 * apart gives 0.017453 rad, about 111.3 km. Math.min caps the cosine at 1.0 so rounding for
	 * identical points cannot make acos return NaN.
	 */
	public double GetDist(double mylon, double mylat, double otherlon, double otherlat, int flag) {
		double dist;
		double myconvlon, myconvlat, otherconvlon, otherconvlat;
		
		myconvlon = mylon / 57.2958;
		myconvlat = mylat / 57.2958;
		otherconvlon = otherlon / 57.2958;
		otherconvlat = otherlat / 57.2958;
		
		if (flag == 1)
		dist = 6378.7 * Math.acos(Math.min(1.0, Math.sin(myconvlat) * Math.sin(otherconvlat) + Math.cos(myconvlat) * Math.cos(otherconvlat) * Math.cos(otherconvlon-myconvlon)));
		else
		dist = 3963.0 * Math.acos(Math.min(1.0, Math.sin(myconvlat) * Math.sin(otherconvlat) + Math.cos(myconvlat) * Math.cos(otherconvlat) * Math.cos(otherconvlon-myconvlon)));
		return dist;
	}
	
	public void SetData() {
		try {
			TextView txt = (TextView) findViewById(R.id.profiledesc);
			// lastlogin is read as fixed two-digit fields, year, month, day, hour, minute; a
			// shorter or non-numeric string throws and the catch skips every field below.
			int year = Integer.parseInt(mmThread.mdtuserinfo.lastlogin.substring(0,2));
			int month = Integer.parseInt(mmThread.mdtuserinfo.lastlogin.substring(2,4));
			int day = Integer.parseInt(mmThread.mdtuserinfo.lastlogin.substring(4,6));
			int hour = Integer.parseInt(mmThread.mdtuserinfo.lastlogin.substring(6,8));
			int min = Integer.parseInt(mmThread.mdtuserinfo.lastlogin.substring(8,10));
			year+=2000;
			
			// Calendar months are zero-based, hence month-1.
			Calendar calendar = new GregorianCalendar(year,	month-1,day,hour,min);
			// Adding the offset through Calendar carries across day and month boundaries, so 23:30
			// with an offset of 2 becomes 1:30 on the next day.
			calendar.add(Calendar.HOUR_OF_DAY, mYapp.getOffsetHrs());
			year = calendar.get(Calendar.YEAR);  
			month = calendar.get(Calendar.MONTH)+1;	
			day = calendar.get(Calendar.DAY_OF_MONTH);	
			hour = calendar.get(Calendar.HOUR_OF_DAY);
			min = calendar.get(Calendar.MINUTE);

			String sssdate = String.format("%d-%d %d:%02d",month,day,hour,min);

			String strdesc = "";
			// The status message gets its own line above the login time only when non-empty.
			if (mmThread.mdtuserinfo.umessage.length() > 0) {
				 strdesc = String.format("%s\n",mmThread.mdtuserinfo.umessage);
			}
			strdesc += String.format("%s last login",sssdate);
			txt.setText(strdesc);

			txt = (TextView)findViewById(R.id.rloc);
			String strdist = "";
			double curdist;
			if (mYapp.getUnitflag() == 1) {
				curdist = GetDist(mmThread.mMylon,mmThread.mMylat,
					mmThread.mdtuserinfo.ulon,mmThread.mdtuserinfo.ulat,1);
				strdist = String.format("%7.2f km away",curdist);
			} else {
				curdist =GetDist(mmThread.mMylon,mmThread.mMylat,
					mmThread.mdtuserinfo.ulon,mmThread.mdtuserinfo.ulat,0);
				strdist = String.format("%7.2f miles away",curdist);
			}
			if (mmThread.mdtuserinfo.ulocation.length() > 0) {
				strdist +="\n";
				strdist += mmThread.mdtuserinfo.ulocation;
			}

			txt.setText(strdist);

			String imsistr2;
			String imsistr;
			// Gender 0 means male; every other value is shown as female.
			if (mmThread.mdtuserinfo.ugender == 0) {
				imsistr2 =String.format("Male");
			} else {
				imsistr2 = String.format("Female");
			}
			imsistr =String.format("%d years old, %s",mmThread.mdtuserinfo.uage,imsistr2);
			TextView tv1 = (TextView) findViewById(R.id.rage);
			tv1.setText(imsistr);

			tv1 = (TextView) findViewById(R.id.rstat);
			ConvertUnit(tv1,mmThread.mdtuserinfo.uheight,mmThread.mdtuserinfo.uweight);


			tv1 = (TextView) findViewById(R.id.rethnic);
			// uethnic is used directly as an array index; a value outside the array throws and the
			// optional rows below are not added.
			String[] ettr = getResources().getStringArray(R.array.ethinicity);
			int index = mmThread.mdtuserinfo.uethnic;
			tv1.setText(ettr[index]);
			
			index = mmThread.mdtuserinfo.useeking;
			// Index 0 of the seek array is treated as unset, so no row is added.
			if (index != 0) {
				ettr = getResources().getStringArray(R.array.seek);
				index = mmThread.mdtuserinfo.useeking;
				AddNewText("I am seeking",ettr[index]);
			}
			
			index = mmThread.mdtuserinfo.preferage1;
			// Only preferage1 decides whether the age range row appears.
			if (index > 0) {
				imsistr =String.format("%d ~ %d",mmThread.mdtuserinfo.preferage1,mmThread.mdtuserinfo.preferage2);
				AddNewText("Prefered age",imsistr);
			}
			
			index = mmThread.mdtuserinfo.upreferbody;
			// As with seeking, body type 0 adds no row.
			if (index != 0) {
				ettr = getResources().getStringArray(R.array.bodytype);
				index = mmThread.mdtuserinfo.upreferbody;
				AddNewText("Prefered body type",ettr[index]);
			}
			
			// uhobby is a comma-separated list of indices into the hobby array, so "2,5" shows
			// names 2 and 5 joined by a comma. The list can hold at most as many entries as there
			// are hobby names; longer lists throw and are caught below.
			if (mmThread.mdtuserinfo.uhobby.length() > 0) {
				String[] hbtr = getResources().getStringArray(R.array.hobby);
				String splitdata =  mmThread.mdtuserinfo.uhobby;				
				String strhobby = "";
				String[] values = splitdata.split(",");
				int hobbynum = 0;
				int[] hobbyindex = new int[hbtr.length];
				for (int j = 0;j<values.length;j++) {
					hobbyindex[hobbynum] = Integer.parseInt(values[j]);
					hobbynum++;
				}
				for (int j = 0;j<hobbynum;j++){
					if (j == 0) {
					strhobby = hbtr[hobbyindex[j]];
					} else {
						strhobby = strhobby.concat(",");
						strhobby = strhobby.concat(hbtr[hobbyindex[j]]);
					}
				}	
				AddNewText("Hobby & Interest",strhobby);
			}
			
			if (mmThread.mdtuserinfo.uprofile.length() > 0) {
				AddNewText("About me",mmThread.mdtuserinfo.uprofile);
			}
		}catch (Exception e) {
			Log.v(TAG, "error message 3" + e.getMessage());
		}
	}
}
