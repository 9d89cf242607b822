package swing.ourtime;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class BbsContentActivity extends Activity implements ScrollViewListener {
	private static final String TAG = "bbscontent";
	static final int ACT_WRITEBBS = 1;
	static final int ACT_PROFILE = 2;
    Bitmap mUserpic;
    String mUsername;
    int mUsergender;
    String mBbsDate;
    long mUseruid;
    long mBbsuid;
    OurtimeApp mYapp;
    AlertDialog mCommentDialog;
    private ObservableScrollView mscView;
    ProgressBar mProgCircle1;  
    ListView mCommentLiveView;
    MyListAdapter MyAdapter;
    ArrayList<MyItem> arItem;
    int mCurListCnt;
    MyItem mi;
    NetThread mmThread;
    int mCurSendListPage=0;
    int mCurReceiveListPage=0;
    char mbRecievePic;
    
    public BbsContentActivity(){
    	mCurSendListPage = 0;
    	mCurReceiveListPage = 0;
    	mBbsuid = 0;
    	mUseruid = 0;
    	mUserpic = null;
    	mbRecievePic = 0;
    }
    
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	mYapp = (OurtimeApp)getApplication();
        mmThread = mYapp.getNetThread();    
        try{        	
        	mYapp.SetRunState(17);  
            setContentView(R.layout.bbscontent);
            Intent secondIntent = getIntent(); 
            mUsername = secondIntent.getStringExtra("uname");
            mUsergender = secondIntent.getIntExtra("ugender", 0);
            mBbsDate = secondIntent.getStringExtra("bdate");
            long bbsuid = secondIntent.getLongExtra("bbsuid", 0);
            mUseruid = secondIntent.getLongExtra("useruid", mUseruid);            
            int picflag = secondIntent.getIntExtra("picflag", 0);                                    
            if(picflag == 1)
            	mUserpic = mYapp.GetChatbmp(); 
                        
            mProgCircle1 = (ProgressBar)findViewById(R.id.progcircle9);
            mscView = (ObservableScrollView)findViewById(R.id.chatscr);
            mscView.setScrollViewListener(this);
            
            final LinearLayout linear = (LinearLayout) View.inflate(this, R.layout.commentdlg, null); 
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setPositiveButton(getResources().getString(R.string.send),new DialogInterface.OnClickListener() { 
            	public void onClick(DialogInterface dialog, int whichButton) { 
            		try{            			
            			EditText ed = (EditText)linear.findViewById(R.id.commenttxt);
            			if(ed == null)
            				return;
            			if(ed.getText().toString().length() == 0){
            				Toast.makeText(BbsContentActivity.this, getResources().getString(R.string.ercontent), Toast.LENGTH_SHORT).show();
            				return;
            			}                    			            			                        		
    					String strcomment = mYapp.CheckString(ed.getText().toString());    
    					mProgCircle1.setVisibility(View.VISIBLE);
    					mmThread.SetHandle(mfHandler);
    					mmThread.SendUploadCommentData2(mBbsuid, mUseruid, strcomment, 1);
            			ed.setText("");
                	}
            		catch(Exception ex){
            			 Log.v(TAG, "error message" + ex.getMessage());
            		}
            	}
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel),null);
            builder.setView(linear);
            builder.setTitle(getResources().getString(R.string.addcomment));
            mCommentDialog =  builder.create();
            mBbsuid = bbsuid;
            
            arItem = new ArrayList<MyItem>();
            MyAdapter = new MyListAdapter(this, R.layout.commentlistcontent, arItem);  
            mCommentLiveView = (ListView)findViewById(R.id.commentlist);
            if(MyAdapter != null && mCommentLiveView != null){
            	mCommentLiveView.setAdapter(MyAdapter);            	
            	mCommentLiveView.setDivider(null);
            	mCommentLiveView.setDividerHeight(0);
    		}

    		mProgCircle1.setVisibility(View.VISIBLE);
    		mmThread.SetHandle(mfHandler);
        	mmThread.SendRequestDtBbsInfo(mBbsuid);
        }
        catch(Exception ex){
       	 Log.v(TAG, "error message 3" + ex.getMessage());
		}        
    }   
    
    
    
    @Override
	public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx,
			int oldy) {
    	try{ 
			DisplayMetrics displaymetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			int ht = displaymetrics.heightPixels;  
			ht -= 70;
			if(mbRecievePic == 1 && y > ht && mmThread.mNextSubflag == 1 && mmThread.mCurReceiveListPage2 == mCurSendListPage){		
				mbRecievePic = 0;
				mCurSendListPage++;
				// Request the next page of comments.
				mProgCircle1.setVisibility(View.VISIBLE);  	
				mmThread.SetHandle(mfHandler);
				mmThread.SendRequestComment(mCurSendListPage, mBbsuid);
			}	    	
    	}
        catch(Exception ex){
       	 	Log.v(TAG, "error message" + ex.getMessage());
		}
	}


    public void mOnClick_Comment(View v){
    	mCommentDialog.show();
    }
    
    public void mOnClick_Like(View v){
    	mmThread.SetHandle(mfHandler);
    	mmThread.SendLikeData(mBbsuid);
    }
    
    public void SetData(){
    	try{             
            ImageView img = (ImageView)findViewById(R.id.img1);
            if(mUserpic != null)
            	img.setImageBitmap(mUserpic);
            else{
            	if(mUsergender == 0)
            		img.setImageResource( R.drawable.icon1); 
                else
                	img.setImageResource( R.drawable.icon2); 
            }
            img.setOnClickListener(new View.OnClickListener(){                	
				public void onClick(View v) {                        		
					mmThread.mdtuserinfo.uid = mUseruid;
            		mmThread.mdtuserinfo.uname = mUsername;
            		Intent secondIntent = new Intent(BbsContentActivity.this, ProfileActivity.class);
					startActivityForResult(secondIntent, ACT_PROFILE); 
				}                    	
            });    		
            TextView text = (TextView)findViewById(R.id.textname);  
            text.setText(mUsername);  
               
            text = (TextView)findViewById(R.id.textcontent);  
            text.setText(mmThread.mBbsDtContent);
            
            text = (TextView)findViewById(R.id.textdesc);  
            String imsistr = String.format("%s:%d %s:%d", getResources().getString(R.string.comment),mmThread.mDtBbsCommentCnt,getResources().getString(R.string.like),mmThread.mDtBbsLikeCnt);
            text.setText(imsistr);      		
                    		
            text = (TextView)findViewById(R.id.texttime);            
        	
        	Display display = getWindowManager().getDefaultDisplay();    		  
        	int width = display.getWidth();
    		int height = display.getHeight(); 
    		
    		ImageView bbsimg;
        	for(int i = 0;i < 2;i++){
        		if(i == 0)
        			bbsimg = (ImageView)findViewById(R.id.bbsimg1);
        		else
        			bbsimg = (ImageView)findViewById(R.id.bbsimg2);
        		
        		bbsimg.setVisibility(View.INVISIBLE);
        	}
        	
        	for(int i = 0;i < mmThread.mbbsbigpiccnt;i++){
        		if(i == 0)
        			bbsimg = (ImageView)findViewById(R.id.bbsimg1);
        		else
        			bbsimg = (ImageView)findViewById(R.id.bbsimg2);
        		
        		bbsimg.setVisibility(View.VISIBLE);
        		Bitmap bbsbm = BitmapFactory.decodeByteArray(mmThread.mbyteBbsBigpic[i], 0, mmThread.mbyteBbsBigpic[i].length);
            	int newheight = bbsbm.getHeight();
            	newheight = newheight * width/bbsbm.getWidth() ;
            	bbsimg.getLayoutParams().height = newheight;
            	bbsimg.setImageBitmap(bbsbm);    
        	}
        	
        	text.setText(mBbsDate);
        	
        	text = (TextView)findViewById(R.id.textcomment);  
            String imsistr1 = String.format("%s(%d)", getResources().getString(R.string.comment),mmThread.mDtBbsCommentCnt);
            text.setText(imsistr1);
    	}
        catch(Exception ex){
          	 Log.v(TAG, "error message" + ex.getMessage());
		}         
    }
    
    public static Bitmap getRoundedCornerBitmap(Bitmap input, int pixels , int w , int h , boolean squareTL, boolean squareTR, boolean squareBL, boolean squareBR  ) {
        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, w, h);
        final RectF rectF = new RectF(rect);
        final float roundPx = pixels;

         
    	paint.setAntiAlias(true);
    	canvas.drawARGB(0, 0, 0, 0);
    	paint.setColor(color);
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
    
    public void SetCommentData(){
    	Bitmap rounder = null;    
    	if(mmThread.mCurReceiveListPage2 == 0){
    		arItem.clear();             	
        	mCurListCnt = 0;            	
    	}
    	
    	int cnt = mmThread.mCommentCnt;
    	for(int i = 0;i < cnt;i++){
    		int year = Integer.parseInt(mmThread.mCommentDate[i].substring(0, 2));
    		int month = Integer.parseInt(mmThread.mCommentDate[i].substring(2, 4));
    		int day = Integer.parseInt(mmThread.mCommentDate[i].substring(4, 6));
    		int hour = Integer.parseInt(mmThread.mCommentDate[i].substring(6, 8));
    		int min = Integer.parseInt(mmThread.mCommentDate[i].substring(8, 10));
    		
    		year += 2000;
    		Calendar calendar = new GregorianCalendar(year, month-1,
    				day,hour,min);    	     		
    		calendar.add(Calendar.HOUR_OF_DAY, mYapp.getOffsetHrs());
    		
    		year = calendar.get(Calendar.YEAR);
    		month = calendar.get(Calendar.MONTH)+1;
    		day = calendar.get(Calendar.DAY_OF_MONTH);
    		hour = calendar.get(Calendar.HOUR_OF_DAY);
    		min = calendar.get(Calendar.MINUTE);						
    		String sssdate = String.format("%d-%d %d:%02d", month,day,hour,min);
    		            				            	
    		mi = new MyItem(rounder, (char)mmThread.mpicflag[i], mmThread.mCommentName[i],mmThread.mgender[i],mmThread.mCommentUid[i],mmThread.museruid[i],mmThread.mCommentContent[i], sssdate);
    		arItem.add(mi);
    		mCurListCnt++;					            		
    	}
    	MyAdapter.notifyDataSetChanged();
    	int totalHeight = 0;
        for (int i = 0; i < MyAdapter.getCount(); i++) {
            View listItem = MyAdapter.getView(i, null, mCommentLiveView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        android.view.ViewGroup.LayoutParams params = mCommentLiveView.getLayoutParams();
        params.height = totalHeight
                + (mCommentLiveView.getDividerHeight() * (MyAdapter.getCount() - 1));
        mCommentLiveView.setLayoutParams(params);    	
    }
    
    
    Handler mfHandler = new Handler(){
    	public void handleMessage(Message msg) {    	            		
            if(msg.what == 40)
            {                           
                SetData();
                mProgCircle1.setVisibility(View.INVISIBLE);
            }        
            else if(msg.what == 38){
            	if(mmThread.mCommentFeedback == '\0'){
    				Toast.makeText(BbsContentActivity.this, getResources().getString(R.string.failsendreq), Toast.LENGTH_SHORT).show();
    			}
    			else if(mmThread.mCommentFeedback == '\u0001'){
    				Toast.makeText(BbsContentActivity.this, getResources().getString(R.string.sendreq), Toast.LENGTH_SHORT).show();    				    		
    		    	TextView text = (TextView)findViewById(R.id.textdesc);  
    		        String imsistr = String.format("%s:%d %s:%d", getResources().getString(R.string.comment),mmThread.mDtBbsCommentCnt,getResources().getString(R.string.like),mmThread.mDtBbsLikeCnt);
    		        text.setText(imsistr);      		        		        
    			}
            	mProgCircle1.setVisibility(View.INVISIBLE);
            } 
            else if(msg.what == 53){                             	              	                        	                	               
            	int picindex = msg.arg2 + mmThread.mCurReceiveListPage2*10;
            	Bitmap rounder;
            	if(msg.arg2 > -1 && msg.arg2 < 10 && mmThread.mpicflag[msg.arg2] == 1 && mmThread.mbytepic[msg.arg2] != null  && arItem.size() > picindex){
                	try{                		
                		Bitmap bm = BitmapFactory.decodeByteArray(mmThread.mbytepic[msg.arg2], 0, mmThread.mbytepic[msg.arg2].length);
                		int sourceWidth = bm.getWidth();
                		int sourceHeight = bm.getHeight();
                		int destLength = sourceWidth;
                		int sourceX = 0;
                		int sourceY = 0;

                		//use the width along with top of the image and crop a square.
                		if(sourceHeight > sourceWidth){
                			destLength = sourceWidth;
                			sourceX = 0;
                			sourceY = 0;
                		}
                		//Square using the height of the image, centered horizontally
                		else if(sourceWidth > sourceHeight){
                			destLength = sourceHeight;
                			sourceX = (sourceWidth-sourceHeight)/2;
                			sourceY = 0;
                		}

                		//Crop the square out of the bitmap
                		Bitmap cropbm = Bitmap.createBitmap(bm, sourceX, sourceY, destLength, destLength);
                		rounder = getRoundedCornerBitmap(cropbm,5,cropbm.getWidth(),cropbm.getHeight(),false,false,false,false);                	
                		arItem.get(picindex).muserpic = rounder;
                		MyAdapter.notifyDataSetChanged();  
                	}
                	catch(Exception ex){                		
                		Log.v(TAG, "error message 3" + ex.getMessage());
                	}                
            	}                	                    
            }
            else if(msg.what == 99){
            	mbRecievePic = 1;
            }
            else if(msg.what == 39)
            {         
            	if(mmThread.mpiccnt == 0)
            		mbRecievePic = 1;
            	
                SetCommentData();              
                mProgCircle1.setVisibility(View.INVISIBLE);
            }
            else if(msg.what == 46){                        
                if(mmThread.mHotFeedback == '\0'){
    				Toast.makeText(BbsContentActivity.this, getResources().getString(R.string.failsendreq), Toast.LENGTH_SHORT).show();
    			}
    			else if(mmThread.mHotFeedback == '\u0001'){
    				Toast.makeText(BbsContentActivity.this, getResources().getString(R.string.sendreq), Toast.LENGTH_SHORT).show();
    			}
    			else if(mmThread.mHotFeedback == 'c'){
    				Toast.makeText(BbsContentActivity.this, getResources().getString(R.string.alreadyreq), Toast.LENGTH_SHORT).show();
    			}
            }           
            
        }
    };
    
    class MyItem{
    	Bitmap muserpic;
	    String Name;
	    String mContent;
	    String mDate;
	    long mbbsuid;
	    long museruid;
	    char mpicflag;
	    int mgender;
	    MyItem(Bitmap userpic,char picflag,String aName,int gender,long bbsuid,long useruid,String content, String date) { Name = aName; muserpic= userpic;mContent = content;mDate = date;mbbsuid = bbsuid;museruid = useruid;mpicflag = picflag;mgender = gender;}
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
    	 
    	public int getCount() { return arSrc.size(); }
    	 
    	public String getItem(int position) { return arSrc.get(position).Name; }
    	 
    	public long getItemId(int position) { return position; }
    	 
    	public View getView(final int position, View convertView, ViewGroup parent) {          
    		if (convertView == null) {  
    			convertView = Inflater.inflate(layout, parent, false);
    			ViewHolder holder = new ViewHolder();
    			holder.userimg = (ImageView)convertView.findViewById(R.id.img);
    			convertView.setTag(holder);
    			holder.userimg.setOnClickListener(new View.OnClickListener(){                	
    				public void onClick(View v) {    
    					// The tag holds the row this recycled view shows now, not the first one.
    					Integer mp = (Integer)v.getTag();
                		mmThread.mdtuserinfo.uid = arSrc.get(mp).museruid;
                		mmThread.mdtuserinfo.uname = arSrc.get(mp).Name;
                		Intent secondIntent = new Intent(BbsContentActivity.this, ProfileActivity.class);
    					startActivityForResult(secondIntent, ACT_PROFILE); 
    				}  
              	
    			});
    		}
    		else{
    			ViewHolder holder = (ViewHolder) convertView.getTag();
    		}
    		ImageView img = (ImageView)convertView.findViewById(R.id.img);;
    		img.setTag(Integer.valueOf(position));
    		try{
	    		if(arSrc.get(position).mpicflag == 1){
	        		if(arSrc.get(position).muserpic == null)
	        			img.setImageResource(R.drawable.loading_round);
	        		else
	        			img.setImageBitmap(arSrc.get(position).muserpic);
	        	}
	        	else{
	        		if(arSrc.get(position).mgender == 0)
	            		img.setImageResource( R.drawable.icon1); 
	                else
	                	img.setImageResource( R.drawable.icon2); 
	        	}    
    		}
            catch(Exception ex){
            	 Log.v(TAG, "error message 3" + ex.getMessage());
    		}
    		
    		try{
	    		TextView txt = (TextView)convertView.findViewById(R.id.textname);	    			    		
				txt.setText(arSrc.get(position).Name);
				  
				txt = (TextView)convertView.findViewById(R.id.textcontent);				
				txt.setText(arSrc.get(position).mContent);
				
				txt = (TextView)convertView.findViewById(R.id.texttime);
				txt.setText(arSrc.get(position).mDate);
    		}
    		catch(Exception ex){
    			Log.v(TAG, "error message" + ex.getMessage());
    		}    		  
    		
    		return convertView;
    	}    	
    	class ViewHolder {            
    		ImageView userimg;            
    	}    	
   }
    	
}
