/*
 * Lets the user write a board post with up to two attached pictures and sends it through the
 * shared network thread. Pictures come from the camera or the gallery in onActivityResult, which
 * downsamples the image, rotates it by EXIF orientation and stores, for each of two slots, a
 * thumbnail JPEG and a full JPEG, flagged by bpic1 and bpic2. Sending without pictures calls
 * SendUploadBbsData at once. With pictures, UploadPicTask and mfHandler alternate: slot 1's
 * thumbnail is uploaded, message 9 records the picture id and starts the full image, and message
 * 999 either moves on to slot 2 or sends the text with both ids. Message 15 closes the activity
 * with RESULT_OK.
 */
package swing.ourtime;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.StringTokenizer;

public class WritebbsActivity extends Activity {
	private static final String TAG = "writebbs";
	OurtimeApp		mYapp;
	NetThread		mmThread;
	AlertDialog 	mAddpicDialog;
	AlertDialog 	mUploadDialog;
	/**
	 * Per slot, the full-size JPEG bytes and the thumbnail JPEG bytes that UploadPicTask reads in
	 * chunks of at most 40000 bytes.
	 */
	byte[]			mByteBigPic1,mByteSmallPic1;
	byte[]			mByteBigPic2,mByteSmallPic2;
	/**
	 * Thumbnail bitmaps built in onActivityResult; mSmallphoto2 is also used to redraw slot 1 when
	 * slot 1 is deleted while slot 2 is filled.
	 */
	Bitmap 			mSmallphoto1,mSmallphoto2;
	/**
	 * Slot flags: 1 once a picture is stored in that slot, 0 when it is empty; a new picture
	 * always goes to slot 1 first and to slot 2 only when slot 1 is filled.
	 */
	char			bpic1=0,bpic2=0;
	final static	int	ACT_CAMERA=1;
	final static	int	ACT_GALLERY=2;
	final static	int	ACT_PICTURE=3;	
	/**
	 * Set to 1 when a send starts, so further taps on send are ignored; in this class only the
	 * back key sets it back to 0.
	 */
	char			mbsendbbs=0;
	int				mEmptyId;
	/**
	 * Slot (1 or 2) whose upload is running; mfHandler uses it to decide where the returned
	 * picture id goes and what to upload next.
	 */
	int				mCuruploadId=0;
	/**
	 * Picture ids copied from mmThread.mMypicuid when message 9 arrives, then passed with the post
	 * text to SendUploadBbsData.
	 */
	long			mPicUid1=0,mPicUid2=0;
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       	
        // 전역변수를 가져온다.
        mYapp = (OurtimeApp) getApplication();  
        
        // 메인 스레드를 가져온다.
	    mmThread = mYapp.getNetThread(); 
        mYapp.SetRunState(18);        
    	
        setContentView(R.layout.writebbs);
        // 에디트박스에 입력할 수 있는 남은 글자수를 보여준다.
        final TextView tv2 = (TextView) findViewById(R.id.txtmsgcnt);	      
        EditText meditmsg = (EditText) findViewById( R.id.editbbs );
        meditmsg.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
        	@Override
            public void afterTextChanged(Editable s) {
	           	// Shows how many of 255 characters remain, padded to three places; with 250
	           	// characters typed, the counter shows "  5".
	           	String strcnt = String.format("%3d", 255 - s.length());	           	
				tv2.setText(strcnt);
	        }

        	// 입력이 있을때 마다 호출된다.
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
        });
        
        // Both slot images share mClickListener, which branches on the view id.
        ImageView mImage1 = (ImageView)findViewById(R.id.picimg1);
        mImage1.setOnClickListener( mClickListener);
        ImageView mImage2 = (ImageView)findViewById(R.id.picimg2);
        mImage2.setOnClickListener( mClickListener);
        // 앨범 추가로 이미지를 선택하기 위한 다이얼로그를 정의한다.
        MakeAddPicDialog();        
        
     // 업로드시 나타나는 대화상자를 생성한다.      
        RelativeLayout linear2 = (RelativeLayout) View.inflate(this, R.layout.uploaddlg, null);
        // The upload dialog is built once here; it is shown only through ShowDialog on message 998
        // and dismissed after the post text is sent.
        AlertDialog.Builder builder2 = new AlertDialog.Builder(this);            
        builder2.setView(linear2);
        mUploadDialog = builder2.create();   
		ProgressBar Prog = (ProgressBar)linear2.findViewById(R.id.progcircledlg);
		Prog.setVisibility(View.VISIBLE);
    }

	// 백버튼이 눌렸을때 전송상태를 초기화한다.
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back clears the sending guard and then passes the key on for the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			mbsendbbs=0;
		}
		return super.onKeyDown(keyCode, event);		
	}
	// 입력문자열에 '가 있는 경우에 대해서 ''문자열로 변경해준다.
    String CheckString(String text)
    {
    	// Copies the text one character at a time and doubles each single quote, so "it's" becomes
    	// "it''s"; empty text returns the empty string, and any exception returns null.
    	String 				rtstr="";
    	StringTokenizer 	st = new StringTokenizer(text,"'");
    	java.util.ArrayList<String> list_temp = new java.util.ArrayList<String>();  
    	try {
    		for( int i=0;i<text.length();i++)
    		{
    			String d = String.copyValueOf(text.toCharArray(),i,1);
    			String rtnew;
    			if( d.contains("'") )
    			{
    				rtnew = "''";
    			}
    			else
    			{
    				rtnew = d;
    			}
    			if( i==0 )
    			{
    				rtstr = rtnew;
    			}
    			else
    			{
    				rtstr = rtstr.concat(rtnew);
    			}
    		}
		} catch (Exception e) {
			Log.v(TAG, "error message" + e.getMessage());
			rtstr = null;
		}    	   	
		return rtstr;
    }
    
    //게시판에 글을 보낸다.
    public void mOnClick_SendBbs( View v) 
    { 
    	EditText mEdit = (EditText)findViewById( R.id.editbbs );
    	String	 bbstext =  mEdit.getText().toString();
    	// Only one send can run at a time; empty text shows an error toast and leaves the guard
    	// unset, so the user can try again.
    	if( mbsendbbs != 1 )
    	{
    		if( bbstext.length()==0 )
    		{
    			Toast.makeText(this, getResources().getString(R.string.ercontent), Toast.LENGTH_SHORT).show(); 
    		}
    		else
    		{    		    		
    			mbsendbbs = 1;
    			// 글내용을 보내기전에 문자열을 검증한다.    			
    			String strbbstext = CheckString(bbstext);
    			try	{
    				// 메시지는 NetThread로부터 전송되어오기 때문에 핸들러를 설정한다.
    				mmThread.SetHandle(mfHandler);  
    				// Cleared before the first upload so the value read on message 9 comes from
    				// this upload.
    				mmThread.mMypicuid = 0;
    				// Only bpic1 is checked here: slot 2 is uploaded later, from message 999, when
    				// bpic2 is set, and the slot rules keep slot 1 filled whenever slot 2 is.
    				if( bpic1==1 )
    				{
    					// Message 998 shows the progress dialog through the handler, then mode 1
    					// with slot 1 uploads slot 1's thumbnail.
    					Message retmsg = new Message();
    					retmsg.what = 998;
    					mfHandler.sendMessage(retmsg);
    					mCuruploadId = 1;
    	    			// 스레드를 이용해서 그림을 업로드한다.
    	    			new UploadPicTask().execute(1,1);    					
    				}
    				else
    				{
    					// 그림이 없을때는 곧바로 글을 전송한다.
    					mmThread.SendUploadBbsData(0,0,strbbstext,1);    				
    				}
    			} catch( Exception e) {
    				Log.v(TAG, "error message 3" + e.getMessage());
    			}
    		}			
    	}
    }
    // 카메라로 부터 화상을 획득한다.
    public void mOnClick_SnapPic( View v)
    {
        // The camera writes the full picture to ourstorytemp.jpg on external storage, and the
        // ACT_CAMERA branch of onActivityResult decodes that same path.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        path+= "/ourstorytemp.jpg";
        File file = new File(path);
        Uri outputFileUri = Uri.fromFile(file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);           
        startActivityForResult(intent,ACT_CAMERA);
    	mAddpicDialog.dismiss();
    }
    // 갤러리로 부터 화상을 획득한다.
    public void mOnClick_ChoosePic( View v)
    {
    	try {
    		// Asks for any image content; the picked item comes back in the ACT_GALLERY branch.
    		Uri uri = Uri.parse("content://media/external/images/media");
    		Intent intent = new Intent(Intent.ACTION_VIEW,uri);
    		intent.setAction(Intent.ACTION_GET_CONTENT);
    		intent.setType("image/*");		
    		startActivityForResult(intent,ACT_GALLERY);
    		mAddpicDialog.dismiss();
		} catch (Exception e) {
			Log.v(TAG, "error message" + e.getMessage());
		}    	
    }
    // Dialog를 닫아준다.
    public void mOnClick_CancelPic( View v)
    { 
    	mAddpicDialog.dismiss();
    }
    
    // 그림추가시에 보여주는 다이얼로그를 만들어 준다.
    public void MakeAddPicDialog()
    {
        // Builds the dialog that mOnClick_SnapPic, mOnClick_ChoosePic and mOnClick_CancelPic
        // dismiss, and that mClickListener shows for an empty slot.
        LinearLayout linear = (LinearLayout) View.inflate(this, R.layout.selectpic, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);            
        builder.setView(linear);
        builder.setTitle(getResources().getString(R.string.addpic));
        mAddpicDialog = builder.create();
        // setLayout asks for 300 by 400, then the copied window attributes get width 280, so the
        // dialog ends up 280 wide and 400 high.
        mAddpicDialog.getWindow().setLayout(300, 400);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(mAddpicDialog.getWindow().getAttributes());
        lp.width = 280;
        mAddpicDialog.getWindow().setAttributes(lp);        
    }
    public void ShowDialog()
    {
    	mUploadDialog.show();    	
    }
    
	/**
	 * Returns a new w by h ARGB bitmap holding the top-left w by h part of input, with corners
	 * rounded by the given pixels; each true square flag fills that quarter of the mask so its
	 * corner stays square.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap input, int pixels , int w , int h , boolean squareTL, boolean squareTR, boolean squareBL, boolean squareBR  ) 
	{
        // 새로운 비트맵 생성        
        Bitmap output = Bitmap.createBitmap(w , h, Bitmap.Config.ARGB_8888);                          
        // 캔버스에 둥근 모서리 마스크를 그린다.
        Canvas canvas = new Canvas(output);                          
        final int color = 0xff424242;                  
        final Paint paint = new Paint();                      
        final Rect rect = new Rect(0, 0, w , h);                        
        final RectF rectF = new RectF(rect);      
		final float roundPx = pixels;               
        paint.setAntiAlias(true);                          
        // The mask starts fully transparent and gets an opaque rounded rectangle plus any square
        // quarters; the colour only has to be opaque.
        canvas.drawARGB(0, 0, 0, 0);                       
        paint.setColor(color);                         
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);                      
        if (squareTL) {                          
            canvas.drawRect(0, 0, w/2, h/2, paint);            
        }                          
        if (squareTR) {            
        	canvas.drawRect(w/2, 0, w, h/2, paint);        
        }                          
        if (squareBL) {            
        	canvas.drawRect(0, h/2, w/2, h, paint);        
        }                          
        if (squareBR) {            
        	canvas.drawRect(w/2, h/2, w, h, paint);        
        }                              
        // SRC_IN keeps input pixels only where the mask is opaque, so the rounded corners come out
        // transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));                      
        canvas.drawBitmap(input, rect, rect, paint);                         
        return output;
	}    
	/**
	 * Crops bm to a square and shows it with 5-pixel rounded corners. Wide images are centred:
	 * 150x100 gives a 100 square starting at x=25. Tall images keep the top square: 100x150 gives
	 * the square starting at y=0.
	 */
	void SetImage( ImageView img, Bitmap bm)
	{			
		int     sourceWidth = bm.getWidth();
		int     sourceHeight = bm.getHeight();
		int     sourceX=0,sourceY=0;
		int		destLength;
		if( sourceHeight > sourceWidth ) {
			destLength = sourceWidth;
			sourceY=0;
		}
		else if( sourceWidth > sourceHeight) {
			destLength = sourceHeight;
			sourceX = (sourceWidth-sourceHeight)/2;
		}
		else {
			destLength = sourceWidth;
		}
		Bitmap cropbm = Bitmap.createBitmap(bm, sourceX, sourceY, destLength, destLength);
		Bitmap rounder = getRoundedCornerBitmap( cropbm , 5, cropbm.getWidth(), cropbm.getHeight(), false,false,false,false);
		img.setImageBitmap( rounder );
	}	

	/**
	 * Clicking an empty slot opens the add-picture dialog; clicking a filled slot asks before
	 * deleting it.
	 */
	View.OnClickListener 	mClickListener = new View.OnClickListener() {
	   	public void onClick(View v) {
    		switch (v.getId()) {
    		case R.id.picimg1:
    			if( bpic1==0 ) {
    				mAddpicDialog.show();
    			} else {
    				try {//bpic the picture file is already selected
    					new AlertDialog.Builder(WritebbsActivity.this)
    							.setMessage(getResources().getString( R.string.deletemsg ))
    							.setPositiveButton(getResources().getString( R.string.yes), 
    							new DialogInterface.OnClickListener() {
    							public void onClick(DialogInterface dialog, int whichButton) 
    							{
    								// Deleting slot 1 while slot 2 is filled moves slot 2 into
    								// slot 1: it copies slot 2's byte arrays, redraws slot 1 from
    								// mSmallphoto2 and empties slot 2. This keeps slot 1 filled
    								// whenever slot 2 is.
    								if( bpic2 == 1 ) {
    									bpic1 = 1;
    									bpic2 = 0;
    									ImageView mImage1 = (ImageView)findViewById( R.id.picimg1 );
    									SetImage(mImage1,mSmallphoto2);
    									ImageView mImage2 = (ImageView)findViewById(R.id.picimg2);
    									mImage2.setImageResource(R.drawable.write_addpic);
    									mByteBigPic1 = new byte[mByteBigPic2.length];
    									System.arraycopy(mByteBigPic2, 0, mByteBigPic1, 0, mByteBigPic2.length);
    									mByteSmallPic1 = new byte[mByteSmallPic2.length];
    									System.arraycopy(mByteSmallPic2, 0, mByteSmallPic1, 0, mByteSmallPic2.length);    									
    								} else {    									
    									bpic1 = 0;
    									ImageView mImage = (ImageView)findViewById(R.id.picimg1);
    									mImage.setImageResource(R.drawable.write_addpic);
    								}
    							}
    					})
    					.setNegativeButton(getResources().getString( R.string.cancel), null)
    					.show();
    			}
    			catch( Exception e)
    			{
    				Log.v(TAG, "error message" + e.getMessage());
    			}
    			}
    			break;
    		case R.id.picimg2:
    			if( bpic2==0 ) {
    				mAddpicDialog.show();
    			} else {
    				try {//bpic the picture file is already selected
    					new AlertDialog.Builder(WritebbsActivity.this)
    							.setMessage(getResources().getString( R.string.deletemsg ))
    							.setPositiveButton(getResources().getString( R.string.yes), 
    							new DialogInterface.OnClickListener() {
    							public void onClick(DialogInterface dialog, int whichButton) 
    							{
    								// Only the flag and the view are reset; the old bytes stay
    								// until a new picture overwrites them, and bpic2 at 0 keeps
    								// them out of the upload chain.
    								bpic2 = 0;
    								ImageView mImage;
    	    						mImage = (ImageView)findViewById(R.id.picimg2);
    	    						mImage.setImageResource(R.drawable.write_addpic);
    							}
    					})
    					.setNegativeButton(getResources().getString( R.string.cancel), null)
    					.show();
    				}
    			catch( Exception e)
    			{
    				Log.v(TAG, "error message" + e.getMessage());
    			}
    			}
    			break;
    		}
    	}
	};
	// Handler정의
    Handler mfHandler = new Handler() {
		// A Handler made in a field initializer is bound to the activity's main thread, so views
		// and dialogs can be touched here even for messages sent from UploadPicTask's background
		// thread.
		public void handleMessage(Message msg) 
		{
			// NetThread로부터 전송된 메시지를 아래부분에서 처리한다.
			int realtype = msg.what;						
			// Message 9: the id in mmThread.mMypicuid belongs to the thumbnail just sent, so it is
			// stored for the current slot and that slot's full image is sent with mode 2.
			if (realtype == 9) {
				if( mCuruploadId==1 )
					mPicUid1 = mmThread.mMypicuid;
				else
					mPicUid2 = mmThread.mMypicuid;					
				new UploadPicTask().execute(2,mCuruploadId);								
			} else if( realtype == 15 ) {
				// Message 15 ends the activity with RESULT_OK for the caller.
				Intent intent = new Intent();
				setResult(RESULT_OK,intent); 
				finish();
		    } else if ( realtype == 998 ) {
		    	int	type = msg.arg1;
			    ShowDialog();
			    // 업로드 진행 대화상자를 나타나게 한다.
		    } else if ( realtype == 999 ) {
		    	int	type = msg.arg1;	
		    	// Message 999 is posted by UploadPicTask after a full image. After slot 1, a
		    	// filled slot 2 starts its thumbnail upload and the chain repeats. Otherwise the
		    	// text is read again from the edit box, escaped, and sent with both picture ids,
		    	// and the dialog closes.
		    	if( mCuruploadId==1 && bpic2 == 1 )
		    	{
		    		mCuruploadId = 2;
		    		// Cleared so that message 9 for slot 2 stores a fresh id.
		    		mmThread.mMypicuid = 0;
    				new UploadPicTask().execute(1,2);		    		
		    	}
		    	else
		    	{
					EditText mEdit = (EditText)findViewById( R.id.editbbs );
					String	 bbstext =  mEdit.getText().toString();
					String strbbstext = CheckString(bbstext);
					mmThread.SendUploadBbsData(mPicUid1,mPicUid2,strbbstext,1);									
					mUploadDialog.dismiss();							        	
		    	}
			}
        }
    };

	// 화상을 선택한후에 호출되는 함수
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Both branches use the same pipeline: decode with a sample size picked from the width,
		// rotate by EXIF orientation, compress to JPEG at quality 96, reject results over 600000
		// bytes, and otherwise fill the first empty slot. When both slots are already filled, the
		// picture is dropped without a message.
		switch( requestCode )
		{
		// 카메라에 의해서 캡쳐된 화상을 처리한다.
		case ACT_CAMERA:
			if (resultCode == RESULT_OK) {
				mmThread.mMypicuid = 0;
				try {					
					String path = Environment.getExternalStorageDirectory().getAbsolutePath();
				    path+= "/ourstorytemp.jpg";
					// 큰사진을 얻기 위하여
					BitmapFactory.Options bmpfOptions = new BitmapFactory.Options();
					// Decoding at half size first gives the width to test: under 200 decodes again
					// at full size, over 1000 decodes again at quarter size. A photo 4000 wide
					// reads 2000 at half size and ends at 1000; a photo 300 wide reads 150 and is
					// decoded again at 300.
					bmpfOptions.inSampleSize = 2;				
					// decodeFile returns null for a file it cannot decode; the
					// NullPointerException from getWidth is then caught and logged, and both slots
					// stay as they were.
					Bitmap	selPhoto = BitmapFactory.decodeFile(path,bmpfOptions);	
					if( selPhoto.getWidth() < 200 )
					{
						bmpfOptions.inSampleSize = 1;
						selPhoto = BitmapFactory.decodeFile(path,bmpfOptions);	
					}
					else
					if( selPhoto.getWidth() > 1000 )
					{
						bmpfOptions.inSampleSize = 4;
						selPhoto = BitmapFactory.decodeFile(path,bmpfOptions);	
					}						

					ExifInterface exif = new ExifInterface(path);
					// The orientation defaults to 1 when the tag is absent; only the 90, 180 and
					// 270 values rotate, and any other value keeps the bitmap as decoded.
					int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);				

					Bitmap rotatedBitmap = selPhoto;				
					if(orientation == ExifInterface.ORIENTATION_ROTATE_90) {
						Matrix matrix = new Matrix();
						matrix.postRotate(90);
						rotatedBitmap = Bitmap.createBitmap(selPhoto,0,0,selPhoto.getWidth(),selPhoto.getHeight(), matrix,true);
					} else if(orientation == ExifInterface.ORIENTATION_ROTATE_180) {
						Matrix matrix = new Matrix();
						matrix.postRotate(180);
						rotatedBitmap = Bitmap.createBitmap(selPhoto,0,0,selPhoto.getWidth(),selPhoto.getHeight(), matrix,true);

					}else if(orientation == ExifInterface.ORIENTATION_ROTATE_270) {
						Matrix matrix = new Matrix();
						matrix.postRotate(270);
						rotatedBitmap = Bitmap.createBitmap(selPhoto,0,0,selPhoto.getWidth(),selPhoto.getHeight(), matrix,true);
					}				
					
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
		            // The full image is encoded again at quality 96, and the size of these bytes
		            // is what the 600000-byte limit checks.
		            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 96, stream);
		            byte[] byteBigPic = stream.toByteArray();		            

					// 화상의 크기가 일정크기 이상인 경우에는 에러메시지를 출력하고 무시한다.
		            if( byteBigPic.length > 600000 )
		            {
		            	// Too large: only a toast is shown, and no slot or flag changes.
		            	String sizemsg = String.format(getResources().getString( R.string.imgsize ) );	        	
		            	Toast.makeText(this, sizemsg, Toast.LENGTH_SHORT).show();
		            } 
		            else
		            {
						float 	imageIconwidth =rotatedBitmap.getWidth();
						float	imageIconheight =rotatedBitmap.getHeight();  		    		

						if( bpic1==0 )
						{ 
							// The thumbnail's short side becomes 100 and the long side keeps the
							// ratio: 300x200 gives 150x100 and 200x300 gives 100x150. A square
							// image goes to the else branch and gives 100x100.
							if( rotatedBitmap.getWidth() > rotatedBitmap.getHeight() )
							{
								float 	rate = imageIconwidth / imageIconheight;
								mSmallphoto1 = Bitmap.createScaledBitmap(rotatedBitmap, (int)(rate*100f), 100, false);    						    		
							}
							else
							{
								float 	rate = imageIconheight / imageIconwidth;
								mSmallphoto1 = Bitmap.createScaledBitmap(rotatedBitmap, 100, (int)(rate*100f), false);
							}					    			        			 
							stream = new ByteArrayOutputStream();
							mSmallphoto1.compress(Bitmap.CompressFormat.JPEG, 96, stream);
							ImageView 	mImage = (ImageView)findViewById(R.id.picimg1);
							SetImage(mImage, mSmallphoto1);				        			
							bpic1 = 1;
							mByteSmallPic1 = stream.toByteArray();			        			

							mByteBigPic1 = new byte[byteBigPic.length];
							System.arraycopy(byteBigPic, 0, mByteBigPic1, 0, byteBigPic.length);
						}
						else
						if( bpic2==0 ) 
						{
							// Same steps as slot 1, reached only when slot 1 is already filled and
							// slot 2 is empty.
							if( rotatedBitmap.getWidth() > rotatedBitmap.getHeight() )
							{
								float 	rate = imageIconwidth / imageIconheight;
								mSmallphoto2 = Bitmap.createScaledBitmap(rotatedBitmap, (int)(rate*100f), 100, false);    						    		
							}
							else
							{
								float 	rate = imageIconheight / imageIconwidth;
								mSmallphoto2 = Bitmap.createScaledBitmap(rotatedBitmap, 100, (int)(rate*100f), false);
							}					    			        			 
							stream = new ByteArrayOutputStream();
							mSmallphoto2.compress(Bitmap.CompressFormat.JPEG, 96, stream);
							ImageView 	mImage = (ImageView)findViewById(R.id.picimg2);
							SetImage(mImage, mSmallphoto2);
							bpic2 = 1;
							mByteSmallPic2 = stream.toByteArray();			        			

							mByteBigPic2 = new byte[byteBigPic.length];
							System.arraycopy(byteBigPic, 0, mByteBigPic2, 0, byteBigPic.length);
						}
		            }
				} catch( Exception e) {
					Log.v(TAG, "error message 3" + e.getMessage());
				}
			}		
			break;
		case ACT_GALLERY:
			if( resultCode == RESULT_OK) {					
				mmThread.mMypicuid = 0;
				try { 
					// The picked item's file path is read from the DATA column of the first row,
					// and the cursor is closed even when reading fails.
					Uri 			currImageURI = intent.getData();
			        String[] 		filePathColumn = { MediaStore.Images.Media.DATA };	
			        Cursor 			cursor = getContentResolver().query(currImageURI, filePathColumn, null, null, null);
			        String 			filePath;
			        try {
			        	cursor.moveToFirst(); 	// 커서를 제일 첫번째 레코드로 이동시킨다.  
			        	int 			columnIndex = cursor.getColumnIndex(filePathColumn[0]);  
			        	filePath = cursor.getString(columnIndex);  // 값을 받아낸다.   
			        } finally {
			        	cursor.close();  // 커서를 닫는다.  				    
			        }
	        		BitmapFactory.Options bmpfOptions = new BitmapFactory.Options();
		        	bmpfOptions.inSampleSize = 2;				
		        	Bitmap	selPhoto = BitmapFactory.decodeFile(filePath,bmpfOptions);	
		        	if( selPhoto.getWidth() < 200 )
		        	{
		        		bmpfOptions.inSampleSize = 1;
		        		selPhoto = BitmapFactory.decodeFile(filePath,bmpfOptions);	
		        	}
		        	else
		        	if( selPhoto.getWidth() > 1000 )
		        	{
		        		bmpfOptions.inSampleSize = 4;
		        		selPhoto = BitmapFactory.decodeFile(filePath,bmpfOptions);	
		        	}		        	
					// The path for EXIF is looked up a second time, through getRealPathFromURI,
					// with the same DATA column.
					String path = getRealPathFromURI(currImageURI);
					ExifInterface exif = new ExifInterface(path);
					int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
			
					Bitmap rotatedBitmap = selPhoto;
					if(orientation == ExifInterface.ORIENTATION_ROTATE_90) {
						Matrix matrix = new Matrix();
						matrix.postRotate(90);
						rotatedBitmap = Bitmap.createBitmap(selPhoto,0,0,selPhoto.getWidth(),selPhoto.getHeight(), matrix,true);
					} else if(orientation == ExifInterface.ORIENTATION_ROTATE_180) {
						Matrix matrix = new Matrix();
						matrix.postRotate(180);
						rotatedBitmap = Bitmap.createBitmap(selPhoto,0,0,selPhoto.getWidth(),selPhoto.getHeight(), matrix,true);
					}else if(orientation == ExifInterface.ORIENTATION_ROTATE_270) {
						Matrix matrix = new Matrix();
						matrix.postRotate(270);
						rotatedBitmap = Bitmap.createBitmap(selPhoto,0,0,selPhoto.getWidth(),selPhoto.getHeight(), matrix,true);
					}
		            ByteArrayOutputStream stream = new ByteArrayOutputStream();
		            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 96, stream);
		            byte[] byteBigPic = stream.toByteArray();		            
		            
		            // From here on the gallery branch matches the camera branch: size check,
		            // thumbnail and slot fill.
		            if( byteBigPic.length > 600000 )
		            {
		            	String sizemsg = getResources().getString( R.string.imgsize );		            	
		            	Toast.makeText(this, sizemsg, Toast.LENGTH_SHORT).show();
		            } 
		            else
		            {
						float 	imageIconwidth =rotatedBitmap.getWidth();
						float	imageIconheight =rotatedBitmap.getHeight();  		    		
			
						if( bpic1==0 )
						{ 
							if( rotatedBitmap.getWidth() > rotatedBitmap.getHeight() )
							{
								float 	rate = imageIconwidth / imageIconheight;
								mSmallphoto1 = Bitmap.createScaledBitmap(rotatedBitmap, (int)(rate*100f), 100, false);    						    		
							}
							else
							{
								float 	rate = imageIconheight / imageIconwidth;
								mSmallphoto1 = Bitmap.createScaledBitmap(rotatedBitmap, 100, (int)(rate*100f), false);
							}					    			        			 
							stream = new ByteArrayOutputStream();
							mSmallphoto1.compress(Bitmap.CompressFormat.JPEG, 96, stream);
							ImageView 	mImage = (ImageView)findViewById(R.id.picimg1);
							SetImage(mImage, mSmallphoto1);				        			
							bpic1 = 1;
							mByteSmallPic1 = stream.toByteArray();			        			

							mByteBigPic1 = new byte[byteBigPic.length];			        										
							System.arraycopy(byteBigPic, 0, mByteBigPic1, 0, byteBigPic.length);
						}
						else
						if( bpic2==0 ) 
						{
							if( rotatedBitmap.getWidth() > rotatedBitmap.getHeight() )
							{
								float 	rate = imageIconwidth / imageIconheight;
								mSmallphoto2 = Bitmap.createScaledBitmap(rotatedBitmap, (int)(rate*100f), 100, false);    						    		
							}
							else
							{
								float 	rate = imageIconheight / imageIconwidth;
								mSmallphoto2 = Bitmap.createScaledBitmap(rotatedBitmap, 100, (int)(rate*100f), false);
							}					    			        			 
							stream = new ByteArrayOutputStream();
							mSmallphoto2.compress(Bitmap.CompressFormat.JPEG, 96, stream);
							ImageView 	mImage = (ImageView)findViewById(R.id.picimg2);
							SetImage(mImage, mSmallphoto2);
							bpic2 = 1;
							mByteSmallPic2 = stream.toByteArray();			        			

							mByteBigPic2 = new byte[byteBigPic.length];			        										
							System.arraycopy(byteBigPic, 0, mByteBigPic2, 0, byteBigPic.length);
						}
		            
		            }
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch( Exception e) {
					Log.v(TAG, "error message 3" + e.getMessage());
				}
			}			
			break;
		}
	}  
	
	/**
	 * Returns the DATA column of the first row for contentUri. managedQuery ties the cursor to
	 * this activity's lifecycle, and getColumnIndexOrThrow throws when the column is missing.
	 */
	public String getRealPathFromURI(Uri contentUri) {
	    String[] proj = { MediaStore.Images.Media.DATA };
	    Cursor cursor = managedQuery(contentUri, proj, null, null, null);
	    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	    cursor.moveToFirst();
	    return cursor.getString(column_index);
	}
	
	// 화상을 나누어 보내기 위해 스레드를 생성해서 실행시킨다.
	private class UploadPicTask extends AsyncTask< Integer, Integer, Long > {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override 
		protected Long doInBackground(Integer... params) {
			// Sends one picture's bytes in chunks of at most 40000 through SendPicData2 with a
			// running chunk index, sleeping 100 ms between chunks, then makes a closing call with
			// index 999.
			long    totalTimeSpent=0;			
			int		maxbuffersize = 40000;
			int		avabyte;
			
			// params[0] picks the size (1 = small thumbnail bytes, anything else = big bytes) and
			// params[1] picks the slot (1 = first picture, otherwise second).
			if( params[0]==1 )
			{
				if( params[1]==1 )
					avabyte = mByteSmallPic1.length;
				else
					avabyte = mByteSmallPic2.length;
			}
			else
			{
				if( params[1]==1 )
					avabyte = mByteBigPic1.length;
				else
					avabyte = mByteBigPic2.length;
			}
			int		totallength = avabyte;
			int		buffersize;
			// data is allocated once at the first chunk's size and reused; a shorter last chunk
			// overwrites only its first bytesRead bytes.
			buffersize = Math.min(avabyte, maxbuffersize);
			byte[] data = new byte[buffersize];			
			if( params[0]==1 )
			{
				if( params[1]==1 )
					System.arraycopy(mByteSmallPic1, 0, data, 0, buffersize);
				else
					System.arraycopy(mByteSmallPic2, 0, data, 0, buffersize);
			}
			else
			{
				if( params[1]==1 )
					System.arraycopy(mByteBigPic1, 0, data, 0, buffersize);
				else
					System.arraycopy(mByteBigPic2, 0, data, 0, buffersize);
			}
			int 	curindex=0, bytesRead=buffersize, curpos=0;
			int i = totallength / 40000;
			// Trace for 90000 bytes: chunks 0 and 1 send 40000 each, chunk 2 sends 10000, then
			// buffersize becomes 0 and the loop ends. An empty array skips the loop, and only the
			// closing call is made.
			while( bytesRead > 0)
			{
				mmThread.SendPicData2(data, curindex, totallength, bytesRead, 0, 15);			    		
				// Each round copies the next chunk from curpos before bytesRead takes its size;
				// the final copy of length 0 is allowed because curpos then equals the array
				// length.
				avabyte -= bytesRead;
				buffersize = Math.min(avabyte, maxbuffersize);
				curpos += bytesRead;
				if( params[0]==1 )
				{
					if( params[1]==1 )
						System.arraycopy(mByteSmallPic1, curpos, data, 0, buffersize);
					else
						System.arraycopy(mByteSmallPic2, curpos, data, 0, buffersize);
				}
				else
				{
					if( params[1]==1 )
						System.arraycopy(mByteBigPic1, curpos, data, 0, buffersize);
					else
						System.arraycopy(mByteBigPic2, curpos, data, 0, buffersize);
				}
				
				bytesRead = buffersize;		    		
				curindex++;
	            try  {
	                SystemClock.sleep(100);
	            } catch( Exception e) {
					Log.v(TAG, "error message 3" + e.getMessage());
	            }		    		
			}
			// The closing call carries index 999 with bytesRead 0, since the loop exits only when
			// no bytes remain.
			mmThread.SendPicData2(data, 999, totallength, bytesRead, 0, 15);
			// Only a full-image upload (mode 2) posts 999 to mfHandler; after a thumbnail, the
			// next step waits for message 9.
			if( params[0] != 1 )
			{
				Message retmsg = new Message();
				retmsg.what = 999;
				mfHandler.sendMessage(retmsg);	
			}			
			return totalTimeSpent;
		}
		@Override
		protected void onProgressUpdate(Integer... progress) {
		}		
		@Override
		protected void onPostExecute(Long result ) {			
		}		
	    @Override
	    protected void onCancelled() {
	        super.onCancelled();
	    }
	}	
}
