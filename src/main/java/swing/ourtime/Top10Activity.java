package swing.ourtime;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows one of three ranked user lists fetched through the shared network thread. Rows arrive as
 * text first, and profile pictures are filled in later by separate messages.
 */
public class Top10Activity extends Activity {

	private static final String TAG = "peopleview";
	
	int mCurSendListPage = 0;
	int mCurReceiveListPage = 0;
	int mCount;
	char mCurContentType = 0;
	int mCurListCnt;
	char mbrecive = 0;
	char mbRecievePic = 0;
	String mProvider;
	
	// 네트워크 스레드에 대한 레퍼런스를 가지고오는 변수이다.
	NetThread mmThread;
	// 어플리케이션에 대한 레퍼런스를 가지고오는 변수이다.
    OurtimeApp mYapp;
    
	ArrayList<MyItem> arItem;
	MyItem mi;
	MyListAdapter MyAdapter;
	ListView mMyList;
	ProgressBar mProgCircle;
	
    /**
     * Sets run state 21 before building the list, then requests list type 0. The request is sent
     * only if both the adapter and the list view exist.
     */
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// 어플리케이션에 할당된것을 얻어온다.
    	mYapp = (OurtimeApp)getApplication();
    	// 이 어플리케이션 객체에서 네트워크 스레드의 레퍼런스를 얻어온다.
    	mmThread = mYapp.getNetThread();
    	// 현재상태를 설정한다.
    	mYapp.SetRunState(21);
    	
    	try
    	{
	    	// 화면디자인에 해당하는 리소스 파일을 읽어온다.
    		setContentView(R.layout.top10);
			
	    	//배열 객체를 생성한다.
			arItem = new ArrayList<MyItem>();
			
			// 어탭터를 생성한다.
			MyAdapter = new MyListAdapter(this, R.layout.listcontent1, arItem);
	    	// 아답터와 어뎁터뷰를 서로 연결한다.
			if (MyAdapter != null) {
				mMyList = (ListView) findViewById(R.id.list);
				if (mMyList != null) {
					mMyList.setAdapter(MyAdapter);
					//리스트 이벤트 처리를 설정한다.
					mMyList.setOnItemClickListener(mItemClickListener);
					// 유저 목록을 요청한다.
					mmThread.SetHandle(mHandler);
					// 요청 타입이 0~2까지 3가지 종류가 있다.
					// 0:상위10위 타입이고, 1: 핫피플, 2: 베스트 베스트 10위.	
					mmThread.SendRequestTop10Info(0);
				}
			}
	    	
    	} catch (Exception e) {
    		Log.v(TAG, "error message 2"+e.getMessage());
    	}
    	
    }
    
    /**
     * Each list button empties the rows and refreshes the view before asking for a new list, so
     * old rows never mix with the new reply.
     */
    public void mOnClick_bf(View v) {
		// 베스트 프랜드의 리스트를 구성한다.
    	arItem.clear();
		MyAdapter.notifyDataSetChanged();
		mCurListCnt = 0;
		// The handle is set before sending so that the reply reaches mHandler and not another
		// screen's handler.
		mmThread.SetHandle(mHandler);
    	mmThread.SendRequestTop10Info(0);
    }
    
    public void mOnClick_hot(View v) {
    	// 핫 피플 목록을 만들어준다.
    	arItem.clear();
		MyAdapter.notifyDataSetChanged();
		mCurListCnt = 0;
		mmThread.SetHandle(mHandler);
    	mmThread.SendRequestTop10Info(1);
    }
    
    public void mOnClick_bb(View v) {
    	// 베스트 베스트의 목록을 만들어준다.
    	arItem.clear();
		MyAdapter.notifyDataSetChanged();
		mCurListCnt = 0;
		mmThread.SetHandle(mHandler);
    	mmThread.SendRequestTop10Info(2);     
    }
    

    
    // 네트워크 스레드와 핸들러의 연결을 설정해야 하는데 이과정은
	// mmThread.SetHandle(mHandler); 와 같이 설정하면 된다.
	// 그렇게 하면 mHandler 에서 네트워크 스레드가 보내는 메세지나 이벤트를 받을수가 있다.
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			
			// 유저의 상위 10위 정보가 도착 이벤트이다.
			if (msg.what==66)
			{
				try
				{
					// Rows start without a bitmap. Message 53 supplies the picture later.
					Bitmap bm = null;
					
					Log.v(TAG, "onrecieve top10info topcnt= "+mmThread.mTop10Cnt);
					// 데이타 수신을 받았다라고 표시해준다.
					mbrecive = 1;
					// A picture count of zero means no picture messages will follow, so pictures
					// are marked as received now.
					if (mmThread.mpiccnt == 0)
						mbRecievePic = 1;
					
					// 만일 받은 레코드 갯수가 0보다 크다면 
					if ((mmThread.mTop10Cnt>0) && (mmThread.mTop10Cnt<11)) {
						// Only counts from 1 to 10 add rows. Any other count adds nothing, but the
						// page and the adapter are still updated.
						String strdist;
					    // those will do a process for receiving a information.
					    // the i is receive data count.	
						for ( int i=0; i<mmThread.mTop10Cnt; i++)
						{
							// 프로필 사진 데이타를 구해낸다.
							byte[] bs = mmThread.mbytepic[i];
							 								
					    	// 이미지 아이콘 id번호를 부여한다.
						    int iconid;
						    // get the gender from an net server and setting a gender icon
						    if (mmThread.mgender[i] == 0) // male
						    	iconid = R.drawable.icon1;
						    else 
						    	iconid = R.drawable.icon2;
						    
						    // A unit flag of 1 means kilometres. Any other value converts the
						    // distance to miles.
						    if (mYapp.getUnitflag()==1)
						    	//  get a distance message from an net server.
						        strdist = String.format("%7.2f km", mmThread.mDist[i]);
						    else {//miles
		    	        	    // This is the kilometre-to-mile factor. For example, 10.0 km
		    	        	    // becomes 6.21 miles.
		    	        	    float newdist = (float) (mmThread.mDist[i] * 0.621371);  
		    	        	    //  get a distance message from an net server.
		    	        	    strdist = String.format("%7.2f miles", newdist); 
						    }
							// 나이를 구해낸다.
							String strbody = String.format("%d years old", mmThread.mage[i]);
					        // 성별에 따른 남자,여자를 구분한다.
							String strstat;
							if (mmThread.mgender[i] == 0)
							{
								// 현재 상태 멘트를 만들어준다 String str = "Male,age"
								strstat = String.format("Male,%s", strbody);
							}
							else {
								// 현재 상태 멘트를 만들어준다.
							    // String str = "Female,age"
							    strstat = String.format("Female,%s", strbody);
							}
					        
					        // 한명에 대한 정보를 배열에 할당한다.
							mi = new MyItem(bm,(char) mmThread.mpicflag[i], iconid, R.drawable.light, mmThread.mRecvName[i], mmThread.museruid[i], strstat, mmThread.mloginflag[i], strdist,mmThread.mDesc[i]);
							// 배열에 넣어줌
					        arItem.add(mi);
					        mCurListCnt++;
						}
					}
					
					// The page must be stored before picture messages arrive, because message 53
					// uses it to find the row.
					mCurReceiveListPage = mmThread.mCurReceiveListPage;
		    		// 아탭터를 변경 사항을 알려준다.
		    		if (MyAdapter != null)
		    		MyAdapter.notifyDataSetChanged();
		    		
		    		if (mProgCircle!=null)
		    			mProgCircle.setVisibility(View.INVISIBLE);
		    			
				} catch(Exception e) {
					Log.v(TAG, "error message 3"+e.getMessage());
				}
							
			} 
			// 유저 프로필 사진 도착 이벤트이다.
			else if (msg.what==53) 
			{
				 // arg2 indexes the network thread's picture arrays, and only 0 to 19 is accepted.
				 // The row is page*10 + index, so index 3 on page 2 maps to row 23.
				 int picindex = msg.arg2;
				 // get an actual index of target image.
				 int totalindex = picindex + (mCurReceiveListPage*10);
				 // if the adapter is valid.
				 if (MyAdapter!=null)
				 {
					 // index of a picture was valid.
					 if ((picindex>-1) && (picindex<20)) {
						 // if the user has a picture.
						 if (mmThread.mpicflag[picindex] == 1) {
							 // if the item exists in the list.
							 if (arItem.size() > totalindex)
								{
								 	// 받은 이미지를 비트맵으로 만들어준다.
									if (mmThread.mbytepic[picindex] != null) {
										try
										{
											Bitmap bm = BitmapFactory.decodeByteArray(mmThread.mbytepic[picindex], 0, mmThread.mbytepic[picindex].length);
											// 비트맵을 아탭터에 설정해준다.
											arItem.get(totalindex).bm1 = bm;
												
											// 아탭터를 변경 사항을 알려준다.
											MyAdapter.notifyDataSetChanged();
										} catch(Exception e) {
											Log.v(TAG, "error message 3"+e.getMessage());
										}
									}
								}
						 }
					 }
				 }				 
			}	
			else if (msg.what==99)
			{
				// Message 99 marks picture loading as finished.
				mbRecievePic = 1;
			}
		}
	};
    
    
	//리스트 이벤트 처리 클래스
	AdapterView.OnItemClickListener mItemClickListener
					= new AdapterView.OnItemClickListener() {
		
		
		public void onItemClick(AdapterView parent, View view, int position, long id) {
    		
			try
			{
				// The position is checked because a list button may have emptied the rows.
				if ( arItem.size() > position )
		        {
					// 해당 유저의 정보를 복사해둠
					mmThread.mdtuserinfo.uid = arItem.get(position).muid;
					mmThread.mdtuserinfo.uname = arItem.get(position).Name;
					
					// 해당 유저의 프로필을 볼수 있는 액티비티를 호출한다.
		    		Intent intent=new Intent(Top10Activity.this, ProfileActivity.class);
		    		startActivity(intent);
		        }
			} catch (Exception e) {
        		Log.v(TAG, "error message"+e.getMessage());
        	}
    	}
	};
    
    //어댑터 클래스 ----------------------------------------------
	// 이 어뎁터 클래스는 레이아웃 리스트 파일형식을 인자로받아
	// 새로운 리스트화면을 만들어준다.
	// 리스트안에는 값이 있다. (데이타 형식 Name,iconId)
	class MyListAdapter extends BaseAdapter
	{ 
		/**
		 * This tag shadows the activity's tag for adapter log lines.
		 */
		private static final String TAG = "mylistadater";
		
		Context maincon;
		LayoutInflater Inflater;
		ArrayList<MyItem> arSrc = null;
		int layout;
		
		//어댑터 생성자
		public MyListAdapter(Context context, int alayout, ArrayList<MyItem> aarSrc)
		{
			maincon = context; 
			Inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			arSrc = aarSrc;
			layout = alayout;
		}
	
		//필요한것을 오버라이딩함
		public int getCount() 
		{
			// A missing list counts as empty.
			int iret;
			// 만일 리스트 배열 객체가 있다면 배열아이템 갯수를 가져온다.
			if (arSrc != null)
				iret = arSrc.size();
			else
				iret = 0;
				// 배열아이템 갯수를 리턴한다.
			return iret;
		}
	
		// 아이템의 이름을 리턴한다.
		public String getItem(int position) { return arSrc.get(position).Name; }
	
		// 아이템의 해당 위치의 목록열 ID값을 가져온다.
		// 보통 현재 위치값을 가진다.
		public long getItemId(int position) { return position; }
	
		// 해당 위치의 리스트 열 화면을 만들어준다.
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Recycled row views are reused, so every field below is set on each call to clear
			// stale values.
			if (convertView == null)
	        {
				convertView = Inflater.inflate(layout, parent,false);
	        }
			
			
			if (arSrc!= null) {
				ImageView img = (ImageView)convertView.findViewById(R.id.img);
				// A row flagged as having a picture shows a loading icon until its bitmap arrives.
				// Other rows show the gender icon.
				if (arSrc.get(position).mpicflag == 1) {
					// 이미지 비트맵이 제대로 되어있는지 다음 처리를 수행한다.
					if (arSrc.get(position).bm1!=null)
					{
							// 이미지 그림을 설정한다.
							// 만일 이미기 생성에 실패할경우 디폴트 이미지를 설정한다.
							try
							{
								//해당 열의 그림 이름을 설정한다.
								img.setImageBitmap(arSrc.get(position).bm1);
							} catch (Exception e) {
								img.setImageResource(arSrc.get(position).Icon);
							}
							
						
					}
					else
						img.setImageResource(R.drawable.icon3rt_loading);
				}
				else {
					//해당 열의 그림 이름을 설정한다.
					img.setImageResource(arSrc.get(position).Icon);
				}
				
				try
				{
					// if available user's login flag is 1. not 0
					ImageView img2 = (ImageView)convertView.findViewById(R.id.loginimg);
					// The light icon appears only when the login flag is exactly 1.
					if (arSrc.get(position).mloginflag == 1)
					{
						img2.setVisibility(View.VISIBLE);
						img2.setImageResource(arSrc.get(position).lightIcon);
					}
					else
						img2.setVisibility(View.INVISIBLE);
	
					// 해당 열의 이름을 설정한다.
					TextView txt = (TextView)convertView.findViewById(R.id.textname);
					txt.setText(arSrc.get(position).Name);
					
					// set the body description to text view.
					TextView txt1 = (TextView)convertView.findViewById(R.id.textbody);
					txt1.setText(arSrc.get(position).mbody);
					
					// set a user description.
					TextView txt2 = (TextView)convertView.findViewById(R.id.textdesc);
					txt2.setText(arSrc.get(position).mdesc);
					
					// set a distance.
					TextView txt3 = (TextView)convertView.findViewById(R.id.textdist);
					// mdist already carries its unit, for example "   6.21 miles away".
					String strnewdist = String.format("%s away", arSrc.get(position).mdist);
					txt3.setText(strnewdist);
					
				} catch(Exception e) {
					Log.v(TAG, "error message"+e.getMessage());
				}
	
			}
			return convertView;
		}
	}
	
	//아탭터에 관련된 클래스 ----------------------------------------------	
	//리스트 열 1개에 해당하는 클래스
	// 이 클래스는 아탭터 클래스에서 리스트모음배열안에 공용으로 선언하여
	// 사용된다. 멤버 변수로는 Name(열의 이름), Icon(열의 이미지 아이콘) 등이 있다.
	// 이 멤버변수를 사용하기 위하여 생성자를 만들어 주었다.
	class MyItem
	{
		/**
		 * The bitmap may be null at creation. picflag 1 means a picture is expected later.
		 */
		MyItem(Bitmap bm,char picflag,int aIcon, int licon, String aName, long uid,String body, int loginflag, String dist, String desc)
		{
			Icon = aIcon;
			lightIcon = licon;
			Name = aName;
			mloginflag = loginflag;
			mdist = dist;
			muid = uid;
			bm1 = bm;
			mbody = body;
			mdesc = desc;
			mpicflag = picflag;
		}
	
		int Icon;
		int lightIcon;
		char mpicflag;
		String Name;
		String mbody;
		String mdesc;
		long muid;
		String mdist;
		int mloginflag;
		byte[] pdata;
		Bitmap bm1;
	}
}
