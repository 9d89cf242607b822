/*
 * Shows the user's own posts, two friend-related lists and two variants of a hot list on three tab
 * pages of one activity, all fed by the network thread held by the application object. Each tab
 * click or radio change clears the list it is about to show, calls SetHandle(mHandler) on the
 * thread and sends a request for page 0. mHandler then copies the thread's parallel result arrays
 * into item objects, and later picture messages decode bitmaps into rows already added. The three
 * inner adapters draw rows and, when the last row is drawn and the thread reports more pages,
 * request the next page. Counters such as mCurListCnt, mCurSendListPage and mbRecievePic are
 * shared between the handler and the adapters and keep that paging in step.
 */
package swing.ourtime;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The three pages mPage1, mPage2 and mPage3 sit in one layout and are switched by visibility; the
 * current page's tab button is disabled to mark it, and the other two stay enabled.
 */
public class MypeopleActivity extends Activity {
	private static final String TAG = "mylist";
	/**
	 * Rows added to the page 2 or page 3 list since it was last cleared; the adapters compare a
	 * row's position with mCurListCnt-1 to detect that the last row is being drawn.
	 */
	int mCurListCnt;
	/**
	 * Current page, 1 to 3, set by the tab handler, the routing in onCreate and the mail button
	 * handler.
	 */
	char  mCurpage = 1;
	/**
	 * 1 or 2, following which radio of mRadioGroup2 is chosen; message 19 only looks for new-item
	 * markers when it is 2.
	 */
	char mHotRadiotype = 1;
	View mPage1,mPage2,mPage3;
    TextView mText1;
    Button mEditBtnPage1,mEditBtnPage2,mEditBtnPage3,mAcceptBtn,mDeleteBtn;
    Button mPage1btn,mPage2btn,mPage3btn;
    ListView	mWriteList,mFriendList,mFriendReqList,mHotList;
    ProgressBar mProgCircle1;

    /**
     * Paging gate: mHandler sets it to 1 when a reply reports no pending pictures (mpiccnt or
     * mbbspiccnt is 0) or on message 99, and an adapter clears it when it requests the next page,
     * so redrawing the last row can't send the same request twice.
     */
    char mbRecievePic =0;
	  /**
	   * Last page index requested for the page 2 or page 3 list; it starts at 0 and must equal
	   * mmThread.mCurReceiveListPage before the next page is requested.
	   */
	  int mCurSendListPage =0;
	  /**
	   * Same role as mCurSendListPage for the post list on page 1, compared with
	   * mmThread.mCurReceiveUserBbsPage.
	   */
	  int mCurSendBbsPage =0;
	  /**
	   * Rows added to mBbsListItem; BbsListAdapter uses it for its last-row check.
	   */
	  int mCurBbsListCnt =0;
	  
    MyItem mi;
    FrReqItem fri;
    BbsItem bi;

    /**
     * Becomes 1 on the first post-list reply (message 41); from then on the page 1 tab keeps the
     * existing rows instead of clearing and reloading them.
     */
    char mbreceivebbs = 0;
    /**
     * Edit toggle shared by all three edit buttons: 1 means the next press shows delete buttons, 0
     * means it hides them; every tab switch resets it to 1.
     */
    char mbedit = 1;


    /**
     * Backing list for MyAdapter, which both mFriendList and mHotList use, so switching between
     * the page 2 friend list and page 3 has to clear it first; each item's mtype (1 or 2) tells
     * which list added it.
     */
    ArrayList<MyItem> arItem;
    MyListAdapter MyAdapter;
    
    ArrayList<FrReqItem> mFrReqListItem;
    FrReqListAdapter mFrReqAdapter;
    
    ArrayList<BbsItem> mBbsListItem;
    BbsListAdapter BbsAdapter;
    
    MediaPlayer mPlayer;
    ImageButton mNotiBtn;
    protected RadioGroup mRadioGroup1,mRadioGroup2;

	OurtimeApp mYapp;
	NetThread mmThread;

	/**
	 * Request codes for startActivityForResult; onActivityResult does not look at the code and
	 * only refreshes shared state.
	 */
	final static int ACT_PROFILE=1;
	final static int ACT_UPLOADPIC=2;
	final static int ACT_WRITEBBS=3;


  	/**
  	 * Tab handler for the three page buttons: hides every page, then for the clicked tab disables
  	 * its button, enables the others, resets the edit toggle, reloads that page's list from page 0
  	 * and shows the page.
  	 */
  	View.OnClickListener mClickListener = new View.OnClickListener(){
    	public void onClick(View v)
    	{
    			mPage1.setVisibility(View.INVISIBLE);
    			mPage2.setVisibility(View.INVISIBLE);
    			mPage3.setVisibility(View.INVISIBLE);
    			Button btn1 = (Button ) findViewById(R.id.btnpage1);
                Button btn2 = (Button ) findViewById(R.id.btnpage2);
                Button btn3 = (Button ) findViewById(R.id.btnpage3);
    		switch(v.getId()){
    		case R.id.btnpage1:
    			
    			 mEditBtnPage1.setText(getResources().getString(R.string.edit));
         		mbedit = 1;
          		mCurpage = 1;
    			btn1.setEnabled(false);
            	btn2.setEnabled(true);
            	btn3.setEnabled(true);
              // Posts are loaded here only until the first reply has arrived (mbreceivebbs); after
              // that page 1 reappears with its earlier rows.
              if (mbreceivebbs == 0)
              {
            	  mBbsListItem.clear();
            	  mCurListCnt = 0;
            	  mProgCircle1.setVisibility(View.VISIBLE);
                mmThread.SetHandle( mHandler );
                mmThread.SendRequestUserBbs(0, mmThread.mMyUid, 0);
             }

          		mPage1.setVisibility(View.VISIBLE);
    			break;
    		case R.id.btnpage2:
    			mEditBtnPage2.setText(getResources().getString(R.string.edit));
         		mbedit = 1;
    			btn1.setEnabled(true);
            	btn2.setEnabled(false);
            	btn3.setEnabled(true);
            	mCurListCnt = 0;
            	mCurpage = 2;
            	 mCurSendListPage =0;
            	 mProgCircle1.setVisibility(View.VISIBLE);
                // Page 2 stacks two lists in one place; the checked radio of mRadioGroup1 decides
                // which list is filled and shown, together with either the edit button or the
                // accept and delete buttons.
                RadioButton rb1 = (RadioButton) findViewById(R.id.friends);
                if (rb1.isChecked())
                {
                	 // Notifying right after clearing makes the list view drop stale rows at once,
                	 // before the reply arrives.
                	 arItem.clear();
              	   MyAdapter.notifyDataSetChanged();

                 	mEditBtnPage2.setVisibility(View.VISIBLE);
                 	mAcceptBtn.setVisibility(View.INVISIBLE);
 		    		mDeleteBtn.setVisibility(View.INVISIBLE);
 		    		mFriendReqList.setVisibility(View.INVISIBLE);
 		    		mFriendList.setVisibility(View.VISIBLE);

                     mmThread.SetHandle( mHandler );
                     // Type 1 is always paired with mFriendList, here and in the radio listener,
                     // and type 2 with mFriendReqList; the two zeros start at page 0.
                     mmThread.SendRequestFriendList(1, 0, 0);

                }
                else
                {
                	mFrReqListItem.clear();
              	   mFrReqAdapter.notifyDataSetChanged();
                	mEditBtnPage2.setVisibility(View.INVISIBLE);
		    		mAcceptBtn.setVisibility(View.VISIBLE);
		    		mDeleteBtn.setVisibility(View.VISIBLE);
		    		mFriendReqList.setVisibility(View.VISIBLE);
		    		mFriendList.setVisibility(View.INVISIBLE);

		    		 mmThread.SetHandle( mHandler );
                     mmThread.SendRequestFriendList(2, 0, 0);
                }

          		mPage2.setVisibility(View.VISIBLE);
    			break;
    		case R.id.btnpage3:
    			btn1.setEnabled(true);
            	btn2.setEnabled(true);
            	btn3.setEnabled(false);
            	mEditBtnPage3.setText(getResources().getString(R.string.edit));
          		mCurpage = 3;
         		mbedit = 1;
            	mProgCircle1.setVisibility(View.VISIBLE);
           	// mHotList shares arItem with mFriendList, so rows left from page 2 are dropped before
           	// the hot list is requested.
           	arItem.clear();
        	   MyAdapter.notifyDataSetChanged();
        	   	mCurListCnt=0;
        	   	mCurSendListPage=0;

                RadioButton rb2 = (RadioButton) findViewById(R.id.hots);

              // The edit button is offered only for hot type 1; with type 2 the delete buttons
              // can't be switched on from this page.
              if (rb2.isChecked())
                {
            	  mEditBtnPage3.setVisibility(View.VISIBLE);
                  mmThread.SetHandle( mHandler );
                  mmThread.SendRequestHotList(1, 0, 0);
            	  mHotRadiotype = 1;
        	   }
                else
                {
                	mHotRadiotype = 2;
                	 mEditBtnPage3.setVisibility(View.INVISIBLE);
                	 mmThread.SetHandle( mHandler );
                     mmThread.SendRequestHotList(2, 0, 0);
                }

                mPage3.setVisibility(View.VISIBLE);
    			break;
    		}
    	}
    };
	
	
	/**
	 * Dispatches network results by message code. Codes 17, 18 and 19 append rows built from the
	 * thread's parallel arrays, 41 appends post rows, 52 to 54 put a decoded picture into a row
	 * already added, and 42, 61 and 99 report a result or reopen paging. Any exception in a branch
	 * is only logged, which leaves the rows added so far in place.
	 */
	Handler mHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
      	
      	    // Rows are created without a picture; messages 52, 53 and 54 fill it in later, and the
      	    // adapters show a loading icon until then.
      	    Bitmap bm=null;
      	
      		if (msg.what == 17)
        {
      		try
            {
            	char bnew = 0;
          // The empty-list text is decided only for page 0; later pages just append to rows
          // already shown.
          if (mCurSendListPage == 0)
          {
        	  if (mmThread.mFriendCnt == 0)  mText1.setVisibility(View.VISIBLE);
        	  else mText1.setVisibility(View.INVISIBLE);
          }
          if (mmThread.mpiccnt ==0) mbRecievePic = 1;
        	// Index i reads the same slot of several parallel arrays on mmThread (names, uids,
        	// ages, flags); rows are appended, so page n lands after the rows of earlier pages.
        	for (int i=0;i<mmThread.mFriendCnt;i++)
            {
            	byte[] bs = mmThread.mbytepic[i];
          		bnew = 0;
          		// A row is marked new when the thread's list (mNewtype/mNewSendUid) or the
          		// application's running list (mnewrcvtype/mnewrcvuid) holds an entry of type 3 for
          		// this uid; the second search runs only if the first found nothing.
          		for (int j=0;j<mmThread.mNewCnt;j++)
          		{
          			if (mmThread.mNewtype[j] == 3 && mmThread.mNewSendUid[j] == mmThread.museruid[i])
          			{
          				bnew = 1;
          				break;
          			}
          		}
          		if (bnew == 0)
          		{
          		for (int j=0;j<mYapp.GetRunningNewCnt();j++)
         		{
         			if (mYapp.mnewrcvtype[j] == 3 && mYapp.mnewrcvuid[j] == mmThread.museruid[i])
         			{
         				bnew = 1;
         				break;
         			}
         		}
          		}
          		
        		// Age text is the number followed by the R.string.yo text, with no space between
        		// them.
        		String strage = String.format("%d%s", mmThread.mage[i],getResources().getString(R.string.yo));
                // Type 1 marks a row from this list; MyListAdapter uses it to choose the delete
                // request and the next-page request.
                mi = new MyItem((char) 1,bm,(char)mmThread.mpicflag[i],mmThread.mRecvName[i],strage,mmThread.museruid[i],mmThread.mBbsShortContent[i],mmThread.mloginflag[i],mmThread.mgender[i],bnew );

        	arItem.add(mi);
        	mCurListCnt++;
        	}
        	MyAdapter.notifyDataSetChanged();
        	mProgCircle1.setVisibility(View.INVISIBLE);
            }
            catch (Exception e) {
            	Log.v(TAG, "error message 3" + e.getMessage());
                 }
         }
         else if (msg.what == 18 )
         {
            try
            {
             	if (mCurSendListPage == 0)
                    {
                  	  if (mmThread.mFriendCnt == 0)  mText1.setVisibility(View.VISIBLE);
                  	  else mText1.setVisibility(View.INVISIBLE);
                    }
                    if (mmThread.mpiccnt ==0) mbRecievePic = 1;
                  	// Same flow as message 17, but it builds FrReqItem rows for mFriendReqList,
                  	// looks for new entries of type 2 and adds a converted date.
                  	for (int i=0;i<mmThread.mFriendCnt;i++)
                      {
                  		byte[] bs = mmThread.mbytepic[i];
                  		char bnew = 0;
              	    for (int j=0;j<mmThread.mNewCnt;j++)
              		{
              			if (mmThread.mNewtype[j] == 2 && mmThread.mNewSendUid[j] == mmThread.museruid[i])
              			{
              				bnew =  1;
              				break;
              			}
              		}
              	    if (bnew ==  0)
      		    {
              	    for (int j=0;j<mYapp.GetRunningNewCnt();j++)
          		{
          			if (mYapp.mnewrcvtype[j] == 2 && mYapp.mnewrcvuid[j] == mmThread.museruid[i])
          			{
          				bnew =  1;
          				break;
          			}
          		}
      		    }
              	    // mBbsDate is yyMMddHHmm; shift it by the user's hour offset
              	    String sssdate="";
             		// Fields are cut at fixed positions, so each mBbsDate entry needs at least ten
             		// digits; a shorter or non-numeric entry throws, and the catch below ends the
             		// message before the adapter is notified.
             		int year =  Integer.parseInt(mmThread.mBbsDate[i].substring(0,2));
             		int month =  Integer.parseInt(mmThread.mBbsDate[i].substring(2,4));
             		int day =  Integer.parseInt(mmThread.mBbsDate[i].substring(4,6));
             		int hour =  Integer.parseInt(mmThread.mBbsDate[i].substring(6,8));
             		int min =  Integer.parseInt(mmThread.mBbsDate[i].substring(8,10));
               // The first two digits are added to 2000 to get a four-digit year.
               year=year+2000;
               Calendar calendar = new GregorianCalendar(year, month-1, day,
                          hour, min);
                          // Adding hours lets Calendar roll over day, month and year: 23:30 on the
                          // last day of a month plus one hour becomes 0:30 on the first day of the
                          // next month. A negative offset rolls back the same way.
                          calendar.add(Calendar.HOUR_OF_DAY,mYapp.getOffsetHrs());
                          year = calendar.get(Calendar.YEAR);
                          month = calendar.get(Calendar.MONTH);
                          // Calendar months are 0-based, hence month-1 when building the calendar
                          // and +1 when reading it back.
                          month= month+1;
                          day = calendar.get(Calendar.DAY_OF_MONTH);
                          hour= calendar.get(Calendar.HOUR_OF_DAY);
                          min= calendar.get(Calendar.MINUTE);
                          // Only the minutes are padded to two digits: 9 hours and 5 minutes print
                          // as 9:05, while month, day and hour are not padded.
                          sssdate=String.format("%d-%d %d:%02d", month,day,hour,min);
                          
                    	String strage = String.format("%d%s", mmThread.mage[i],getResources().getString(R.string.yo));
                  	   fri = new FrReqItem(bm,(char)mmThread.mpicflag[i],mmThread.mRecvName[i],mmThread.museruid[i],sssdate,mmThread.mloginflag[i],strage,mmThread.mgender[i],bnew);

                    mFrReqListItem.add(fri);
                    	mCurListCnt++;
                    	}
                        mFrReqAdapter.notifyDataSetChanged();
                  mProgCircle1.setVisibility(View.INVISIBLE);

            	}
                catch (Exception e) {
                	Log.v(TAG, "error message 3" + e.getMessage());
                     }
        }
         else if (msg.what == 19)
         {
            try
            {
             		
          
             	if (mCurSendListPage == 0)
                    {
                  	  if (mmThread.mHotCnt == 0)  mText1.setVisibility(View.VISIBLE);
                  	  else mText1.setVisibility(View.INVISIBLE);
                    }
                    if (mmThread.mpiccnt ==0) mbRecievePic = 1;
                  	// Builds type 2 rows for the shared arItem from mHotCnt entries; mbytepic and
                  	// mpicflag use the same indices as in the friend lists.
                  	for (int i=0;i<mmThread.mHotCnt;i++)
                      {
                  		byte[] bs = mmThread.mbytepic[i];
                  	  char bnew = 0;


                  	  // Markers of type 4 are looked for only while the second hot radio is
                  	  // chosen; with type 1 every row keeps bnew at 0.
                  	  if (mHotRadiotype == 2)
                  	  {
		                  		for (int j=0;j<mmThread.mNewCnt;j++)
		                  		{
		                  			if (mmThread.mNewtype[j] == 4 && mmThread.mNewSendUid[j] == mmThread.museruid[i])
		                  			{
		                  				bnew = 1;
		                  				break;
		                  			}
		                  		}
		                  		if (bnew == 0)
		          		    {
		                  		for (int j=0;j<mYapp.GetRunningNewCnt();j++)
		                  		{
		                  			if (mYapp.mnewrcvtype[j] == 4 && mYapp.mnewrcvuid[j] == mmThread.museruid[i])
		                  			{
		                  				bnew = 1;
		                  				break;
		                  			}
		                  		}
		          		    }

                  	  }
                  	  	int age = mmThread.mage[i];
                    	String strage = String.format("%d%s", age,getResources().getString(R.string.yo));
                  	   mi = new MyItem((char) 2,bm,(char)mmThread.mpicflag[i],mmThread.mRecvName[i],strage,mmThread.museruid[i],mmThread.mBbsShortContent[i],mmThread.mloginflag[i],mmThread.mgender[i],bnew );
                  	mCurListCnt++;
                    	arItem.add(mi);
                    	}
                    MyAdapter.notifyDataSetChanged();
                    mProgCircle1.setVisibility(View.INVISIBLE);
            	}

               catch (Exception e) {
            	Log.v(TAG, "error message 3" + e.getMessage());
                 }
        }
         else if (msg.what == 41)
         {
            try
            {
            	Bitmap bbsbm=null;
            	// Set before parsing, so the page 1 tab stops reloading even if this reply fails
            	// part way.
            	mbreceivebbs = 1;
            	if (mCurSendBbsPage == 0)
            	{
            if (mmThread.mBbsCnt == 0)  mText1.setVisibility(View.VISIBLE);
            else mText1.setVisibility(View.INVISIBLE);
            	}
           	if (mmThread.mbbspiccnt ==0) mbRecievePic = 1;
           	// Builds post rows from mBbsCnt entries. The date is converted as in message 18, and
           	// the new marker looks for type 8 matched against the post's own id (mBbsUid) rather
           	// than a user uid.
           	for (int i=0;i<mmThread.mBbsCnt;i++)
           	{
           		String sssdate="";
         		int year =  Integer.parseInt(mmThread.mBbsDate[i].substring(0,2));
         		int month =  Integer.parseInt(mmThread.mBbsDate[i].substring(2,4));
         		int day =  Integer.parseInt(mmThread.mBbsDate[i].substring(4,6));
         		int hour =  Integer.parseInt(mmThread.mBbsDate[i].substring(6,8));
         		int min =  Integer.parseInt(mmThread.mBbsDate[i].substring(8,10));
           year=year+2000;
           Calendar calendar = new GregorianCalendar(year, month-1, day,
                      hour, min);
                      calendar.add(Calendar.HOUR_OF_DAY,mYapp.getOffsetHrs());
                      year = calendar.get(Calendar.YEAR);
                      month = calendar.get(Calendar.MONTH);
                      month= month+1;
                      day = calendar.get(Calendar.DAY_OF_MONTH);
                      hour= calendar.get(Calendar.HOUR_OF_DAY);
                      min= calendar.get(Calendar.MINUTE);
                      sssdate=String.format("%d-%d %d:%02d", month,day,hour,min);
                      char bnew = 0;
             		for (int j=0;j<mmThread.mNewCnt;j++)
             		{
             			if (mmThread.mNewtype[j] == 8 && mmThread.mNewSendUid[j] == mmThread.mBbsUid[i])
             			{
             				bnew = 1;
             				break;
             			}
             		}
             		if (bnew == 0)
      		    {
             		for (int j=0;j<mYapp.GetRunningNewCnt();j++)
             		{
             			if (mYapp.mnewrcvtype[j] == 8 && mYapp.mnewrcvuid[j] == mmThread.mBbsUid[i])
             			{
             				bnew = 1;
             				break;
             			}
             		}
      		    }
             		// Description is comment label, count, like label, count; with 3 comments and
             		// 5 likes it reads label:3 label:5.
             		String strdesc = String.format("%s:%d %s:%d",getResources().getString(R.string.comment),mmThread.mBbsCommentCnt[i],getResources().getString(R.string.like),mmThread.mBbsLikeCnt[i]);
             		bi = new BbsItem(bbsbm,(char)mmThread.mBbsPicflag[i],mmThread.mBbsUid[i],mmThread.mBbsShortContent[i],sssdate,strdesc,bnew);
                		
                		
                		 mBbsListItem.add(bi);
           		  mCurBbsListCnt++;
           	}
           	 BbsAdapter.notifyDataSetChanged();
             mProgCircle1.setVisibility(View.INVISIBLE);
            	}

               catch (Exception e) {
            	Log.v(TAG, "error message 3" + e.getMessage());
                 }
        }
         else if (msg.what == 42)
           {
        	 // An mDelBbsFeedback of 0 shows the error text and anything else the success text;
        	 // the row itself was already removed when its delete button was pressed.
        	 if (mmThread.mDelBbsFeedback == 0)	
               	 Toast.makeText(MypeopleActivity.this, getResources().getString(R.string.erdel), Toast.LENGTH_SHORT).show();
               else
               Toast.makeText(MypeopleActivity.this, getResources().getString(R.string.sucdel), Toast.LENGTH_SHORT).show();
           }
         else if (msg.what == 52 )
           {
        	// Picture for post arg2 of the page just received; the row index adds 20 per page, so
        	// arg2 3 on page 2 goes to row 43. The size check skips pictures whose row was removed
        	// or not added yet.
        	if (mmThread.mBbsPicflag[msg.arg2] == 1
        			&& mBbsListItem.size()>msg.arg2+mmThread.mCurReceiveUserBbsPage*20
        			&& mmThread.mbyteBbspic[msg.arg2] != null)
        	{
           	try
               {
       		      Bitmap hotbm = BitmapFactory.decodeByteArray(mmThread.mbyteBbspic[msg.arg2],0,mmThread.mbyteBbspic[msg.arg2].length);
       		      BbsItem item = mBbsListItem.get(msg.arg2+mmThread.mCurReceiveUserBbsPage*20);
       		   item.mbbspic=hotbm;
        	    BbsAdapter.notifyDataSetChanged();
               }
          catch (Exception e) {
             	Log.v(TAG, "error message 3" + e.getMessage());
                  }
        	}
         }
         else if (msg.what == 54 )
           {
        	// Same as message 52 for mFrReqListItem, but with 10 rows per page, so arg2 4 on page
        	// 1 goes to row 14.
        	if (mmThread.mpicflag[msg.arg2] == 1
        			&& mFrReqListItem.size()>msg.arg2+mmThread.mCurReceiveListPage*10
        			&& mmThread.mbytepic[msg.arg2] != null)
        	{
           	try
               {
       		      Bitmap hotbm = BitmapFactory.decodeByteArray(mmThread.mbytepic[msg.arg2],0,mmThread.mbytepic[msg.arg2].length);
       		      FrReqItem item = mFrReqListItem.get(msg.arg2+mmThread.mCurReceiveListPage*10);
       		   item.mbm=hotbm;
        	    mFrReqAdapter.notifyDataSetChanged();
               }
          catch (Exception e) {
             	Log.v(TAG, "error message 3" + e.getMessage());
                  }
        	}
         }
         else if (msg.what == 53 )
           {
        	// Same as message 54 but for arItem, which serves both the page 2 friend list and the
        	// page 3 hot list.
        	if (mmThread.mpicflag[msg.arg2] == 1
        			&& arItem.size()>msg.arg2+mmThread.mCurReceiveListPage*10
        			&& mmThread.mbytepic[msg.arg2] != null)
        	{
           	try
               {
       		      Bitmap hotbm = BitmapFactory.decodeByteArray(mmThread.mbytepic[msg.arg2],0,mmThread.mbytepic[msg.arg2].length);
       		      MyItem item = arItem.get(msg.arg2+mmThread.mCurReceiveListPage*10);
       		   item.mbm=hotbm;
        	    MyAdapter.notifyDataSetChanged();
               }
          catch (Exception e) {
             	Log.v(TAG, "error message 3" + e.getMessage());
                  }
        	}
         }
         else if (msg.what == 61 )
         {
        	 String toastmsg = String.format("'%s' %s",mmThread.mCheckName,getResources().getString(R.string.checked));
        	 Toast.makeText(MypeopleActivity.this, toastmsg, Toast.LENGTH_LONG).show();
         }
         else if (msg.what == 99 )  
         {
        	// Reopens paging, so the next drawing of the last row may request another page.
        	mbRecievePic = 1;
         }

          
      }
  };
	
	  
	  /**
	   * Tapping a request row stores its uid and name in mmThread.mdtuserinfo and then starts
	   * ProfileActivity; the intent carries no extras, so mdtuserinfo is set before the start.
	   */
	  AdapterView.OnItemClickListener mFrReqItemClickListener = new AdapterView.OnItemClickListener() {

	  	public void onItemClick(AdapterView parent, View view, int position, long id) {
	  		try {
	  			mmThread.mdtuserinfo.uid = mFrReqListItem.get(position).muid;
	  			mmThread.mdtuserinfo.uname = mFrReqListItem.get(position).Name;
	  			Intent intent;
	    		 intent=new Intent(MypeopleActivity.this, ProfileActivity.class);
	    			startActivityForResult(intent,ACT_PROFILE);

	        	  }
	            catch (Exception e) {
	              	Log.v(TAG, "error message" + e.getMessage());
	                   }
	       		

	  }
	  	};
		

		
	  /**
	   * Same as the request-row listener for rows of arItem, used by both mFriendList and
	   * mHotList.
	   */
	  AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

	  	public void onItemClick(AdapterView parent, View view, int position, long id) {
	  		try {
	  			mmThread.mdtuserinfo.uid = arItem.get(position).muid;
	  			mmThread.mdtuserinfo.uname = arItem.get(position).Name;
	  			Intent intent;
	    		 intent=new Intent(MypeopleActivity.this, ProfileActivity.class);
	    			startActivityForResult(intent,ACT_PROFILE);

	        	  }
	            catch (Exception e) {
	              	Log.v(TAG, "error message" + e.getMessage());
	                   }
	       		

	  }
	  	};
	  
	  /**
	   * Opens the tapped post in BbsContentActivity. When mmThread.mMyBmp exists it is cropped to
	   * a square, given rounded corners and stored through mYapp.SetChatbmp with picflag 1;
	   * otherwise picflag is 0 and no picture is stored.
	   */
	  AdapterView.OnItemClickListener mBbsItemClickListener = new AdapterView.OnItemClickListener() {

		  	public void onItemClick(AdapterView parent, View view, int position, long id) {
		  		try {
		  			  Intent intent;
		  	    		 intent=new Intent(MypeopleActivity.this, BbsContentActivity.class);
		  	    		 Bitmap rounder =null;
		  	    		if (mmThread.mMyBmp != null)
		  		           {
		  		           	Bitmap bm = mmThread.mMyBmp;
		  		           	int sourceWidth = bm.getWidth();
		  		        int sourceHeight = bm.getHeight();

		  		        // Top-left offsets of the square crop
		  		        int sourceX = 0  ;
		  		        int sourceY = 0  ;

		  		        // The square side is the shorter edge. A 200x100 picture gives 100 with
		  		        // sourceX 50, cutting 50 pixels off each side; a 100x200 picture gives 100
		  		        // with sourceY 0, keeping the top.
		  		        int destLength;
		  		        // Compute the largest square
		  		        if (sourceHeight > sourceWidth) {
		  		            destLength = sourceWidth;
		  		            sourceY = 0;
		  		        } else if (sourceWidth > sourceHeight) {
		  		            destLength = sourceHeight;
		  		            sourceX = (sourceWidth - sourceHeight) / 2;
		  		        } else {
		  		            destLength = sourceWidth;
		  		        }

		  		      Bitmap cropbm = Bitmap.createBitmap(bm, sourceX, sourceY,destLength, destLength);

		  		   // Radius 5 with every square flag false rounds all four corners; the crop's own
		  		   // size is passed, so the output matches it.
		  		   rounder = getRoundedCornerBitmap(cropbm,5, cropbm.getWidth(),
		              		cropbm.getHeight(), false, false, false, false);
		  		           	intent.putExtra("picflag", 1);
		  		           mYapp.SetChatbmp(rounder);
		  		           }
		  		           else intent.putExtra("picflag", 0);
		  	         // The date passed on is the display string built by message 41, not the raw
		  	         // yyMMddHHmm value.
		  	         intent.putExtra("bdate", mBbsListItem.get(position).mDate);
		  	         intent.putExtra("uname", mmThread.mMyName);
		  	         intent.putExtra("bbsuid", mBbsListItem.get(position).mbbsuid);
		  	         intent.putExtra("useruid", mmThread.mMyUid);
		  	         intent.putExtra("ugender", mmThread.mMyGender);
		  	         startActivityForResult(intent,ACT_WRITEBBS);
		  	         

		        	  }
		            catch (Exception e) {
		              	Log.v(TAG, "error message" + e.getMessage());
		                   }
		       		

		  }
		  	};

	/**
	 * Builds the UI, wires tab buttons, radio groups and lists, then chooses the first page from
	 * the fromid extra and mYapp.GetRcvType(). Any exception while looking up views or routing is
	 * only logged.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get a reference to the application
	      mYapp = (OurtimeApp)getApplication();
	        // mmThread is shared with the rest of the app; every request in this class is preceded
	        // by SetHandle(mHandler).
	        mmThread=mYapp.getNetThread();
	     
	        mPlayer = MediaPlayer.create(this, R.raw.alm1);
	        // The same run state 6 is set again in onActivityResult when a child activity returns.
	        mYapp.SetRunState(6);
	        setContentView(R.layout.mylist);

	        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
	        AdView adView = (AdView) findViewById(R.id.adView1);
	        AdRequest adRequest = new AdRequest.Builder().build();
	        adView.loadAd(adRequest);
	        AdView adView2 = (AdView) findViewById(R.id.adView2);
	        AdRequest adRequest2 = new AdRequest.Builder().build();
	        adView2.loadAd(adRequest2);
	        AdView adView3 = (AdView) findViewById(R.id.adView3);
	        AdRequest adRequest3 = new AdRequest.Builder().build();
	        adView3.loadAd(adRequest3);
	        
	        Intent intent  = getIntent();
	         // A fromid of 0 starts on the post list; any other value routes by the application's
	         // last received type further below.
	         int fromid = intent.getIntExtra("fromid",0);
	         
	        
	        try{
	            
	        mNotiBtn = (ImageButton) findViewById(R.id.mailbtn);
	        // The mail button shows the new-mail icon while IsNewMsg() reports 1.
	        if (mYapp.IsNewMsg() == 1)	
	     		mNotiBtn.setImageResource(R.drawable.newmailboxsel);
	     	else mNotiBtn.setImageResource(R.drawable.mailboxselector);
	           
	          mProgCircle1=(ProgressBar)findViewById(R.id.progcircle8);
	           mProgCircle1.setVisibility(View.VISIBLE);
	              
	            mPage1=findViewById(R.id.page1);
		        mPage2=findViewById(R.id.page2);
		        mPage3=findViewById(R.id.page3);
		        mEditBtnPage1 =(Button) findViewById(R.id.btnedit1);
		        mEditBtnPage2 =(Button) findViewById(R.id.btnedit2);
		        mAcceptBtn = (Button) findViewById(R.id.btnaccept);
		        mDeleteBtn = (Button) findViewById(R.id.btndelete);
		        mEditBtnPage3 =(Button) findViewById(R.id.btnedit3);

			
		                mText1  = (TextView)findViewById(R.id.page1text);
			              
		                
		                 mPage1btn =(Button) findViewById(R.id.btnpage1);
		                 mPage1btn.setOnClickListener(mClickListener);
		                 mPage2btn =(Button) findViewById(R.id.btnpage2);
		                 mPage2btn.setOnClickListener(mClickListener);
		                 mPage3btn =(Button) findViewById(R.id.btnpage3);
		                 mPage3btn.setOnClickListener(mClickListener);
		    		 }
		  catch (Exception e) {
            	Log.v(TAG, "error message 3" + e.getMessage());
                 }

		    	  // The radio listeners use lists and adapters that are created further down. They
		    	  // fire only on a change, which first happens in the routing at the end of
		    	  // onCreate, after those objects exist.
		    	  mRadioGroup1 = (RadioGroup) findViewById(R.id.frrd);       
			       
			        mRadioGroup1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			          public void onCheckedChanged(RadioGroup group, int checkedId) {

			            // Switching between the two page 2 lists shows the chosen list and its
			            // buttons, clears that list, resets paging to page 0 and requests type 1
			            // or 2; the buttons are looked up again each time.
			            switch (checkedId) {
			              case R.id.friends:
			            	  mEditBtnPage2=(Button) findViewById(R.id.btnedit2);
			            	   mAcceptBtn = (Button) findViewById(R.id.btnaccept);
                           mDeleteBtn = (Button) findViewById(R.id.btndelete);
                                     mEditBtnPage2.setVisibility(View.VISIBLE);
			            	    mAcceptBtn.setVisibility(View.INVISIBLE);
					    		mDeleteBtn.setVisibility(View.INVISIBLE);
					    		mFriendReqList.setVisibility(View.INVISIBLE);
					    		mFriendList.setVisibility(View.VISIBLE);
			                       arItem.clear();
			                	   MyAdapter.notifyDataSetChanged();
			                	   	mCurListCnt=0;
			                	   	mCurSendListPage=0;

	                                  mmThread.SetHandle( mHandler );
	                              mmThread.SendRequestFriendList(1, 0, 0);

			                 break;
 
			              case R.id.reqfriend:
			            	  mEditBtnPage2=(Button) findViewById(R.id.btnedit2);
			            	   mAcceptBtn = (Button) findViewById(R.id.btnaccept);
                          mDeleteBtn = (Button) findViewById(R.id.btndelete);
                                    mEditBtnPage2.setVisibility(View.INVISIBLE);
			            	    mAcceptBtn.setVisibility(View.VISIBLE);
					    		mDeleteBtn.setVisibility(View.VISIBLE);
					    		mFriendReqList.setVisibility(View.VISIBLE);
					    		mFriendList.setVisibility(View.INVISIBLE);
			                     mCurListCnt=0;
			                   	   	mCurSendListPage=0;
			                	    mFrReqListItem.clear();
			             	   mFrReqAdapter.notifyDataSetChanged();
			             	   	mmThread.SetHandle( mHandler );
	                           mmThread.SendRequestFriendList(2, 0, 0);
			                 break;

			              default:
			                break;
			            }
			          }
			        });
			        
			        
			        mRadioGroup2 = (RadioGroup) findViewById(R.id.hotrd);    
			        mRadioGroup2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				          public void onCheckedChanged(RadioGroup group, int checkedId) {

				            // Switching the hot type clears arItem, records the type in
				            // mHotRadiotype for message 19, resets paging and requests page 0 of
				            // that type.
				            switch (checkedId) {
				              case R.id.hots:
				            	   mEditBtnPage3=(Button) findViewById(R.id.btnedit3);
				            	 arItem.clear();
				            	   MyAdapter.notifyDataSetChanged();
				            	   	mCurListCnt=0;
				            	   	mHotRadiotype = 1;
				            	   	 mCurSendListPage=0;
               mmThread.SetHandle( mHandler );
               mmThread.SendRequestHotList(1, 0, 0);
				            	   	 mEditBtnPage3.setVisibility(View.VISIBLE);
 					                 break;
	 
				              case R.id.hotby:
				            	    arItem.clear();
				            	   MyAdapter.notifyDataSetChanged();
				            	   	mCurListCnt=0;
				            	   	mHotRadiotype = 2;
				            	   	 mCurSendListPage=0;
				            	   	mEditBtnPage3.setVisibility(View.INVISIBLE);
		               mmThread.SetHandle( mHandler );
		               mmThread.SendRequestHotList(2, 0, 0);
 					                 break;

				              default:
				                break;
				            }
				          }
				        });
		    
			   		 //------------------------- list -----------------------------
		          mPage1btn.setEnabled(false);
		          // Each list view gets its adapter. mFriendList and mHotList share MyAdapter and
		          // arItem, and every adapter reads and updates this activity's paging counters.
		          mBbsListItem = new ArrayList<BbsItem>();
		          BbsAdapter = new BbsListAdapter(this,R.layout.mybbslistcontent, mBbsListItem);
			 	 	mFrReqListItem = new ArrayList<FrReqItem>();
			 	 	mFrReqAdapter = new FrReqListAdapter(this,R.layout.listcontent3, mFrReqListItem);
			   	    arItem = new ArrayList<MyItem>();
			   	    MyAdapter = new MyListAdapter(this,R.layout.listcontent2, arItem);
			   	 	mWriteList=(ListView)findViewById(R.id.writelist);
			   	 	mFriendList=(ListView)findViewById(R.id.friendlist);
			   	    mFriendReqList=(ListView)findViewById(R.id.friendreqlist);
			   	    mHotList=(ListView)findViewById(R.id.hotlist);
		   	 	mWriteList.setDivider(null);
		            mWriteList.setDividerHeight(0);
		            mWriteList.setAdapter(BbsAdapter);
		             mWriteList.setOnItemClickListener(mBbsItemClickListener);
		             
		   		 	mFriendReqList.setAdapter(mFrReqAdapter);
		   		 	mFriendReqList.setOnItemClickListener(mFrReqItemClickListener);


		        	mFriendList.setAdapter(MyAdapter);
		        	mFriendList.setOnItemClickListener(mItemClickListener); 
		        	
		        	mHotList.setAdapter(MyAdapter);
		        	mHotList.setOnItemClickListener(mItemClickListener); 
		        	
		            
         try
            {
        	mCurListCnt = 0;
            	// fromid 0 or received type 8 loads the posts while page 1 stays as set up. Type 2
            	// shows page 2 and checks the request radio, whose listener fetches; type 3 reuses
            	// the page 2 tab click. Any other type shows page 3 and checks the second hot
            	// radio, whose listener fetches.
            	if (fromid == 0)	
        		{
            		mmThread.SetHandle( mHandler );
            		mBbsListItem.clear();
               mmThread.SendRequestUserBbs(0,mmThread.mMyUid,0);
        		}
            	else if (mYapp.GetRcvType() == 2)
            		{
            		mPage1.setVisibility(View.INVISIBLE);
            		mPage2.setVisibility(View.VISIBLE);
            		mPage3.setVisibility(View.INVISIBLE);
            		mPage1btn.setEnabled(true);
            		mPage2btn.setEnabled(false);
            		mPage3btn.setEnabled(true);
            		RadioButton rb1 = (RadioButton) findViewById(R.id.friends);
            		RadioButton rb2 = (RadioButton) findViewById(R.id.reqfriend);
            		// Checking the request radio fires mRadioGroup1's listener, which clears the
            		// list and requests type 2.
            		rb2.setChecked(true);
            		 mCurpage = 2;
            		}
            	else if (mYapp.GetRcvType() == 3)   
            		{
            		mPage2btn.performClick();
            		 mCurpage = 2;
            		}
            	else if (mYapp.GetRcvType() == 8)   
            		{
            		mmThread.SetHandle( mHandler );
            		mBbsListItem.clear();
               mmThread.SendRequestUserBbs(0,mmThread.mMyUid,0);
        		}
            	else   
            		{
            		  mCurpage =3;
            		mPage1.setVisibility(View.INVISIBLE);
            		mPage2.setVisibility(View.INVISIBLE);
            		mPage3.setVisibility(View.VISIBLE);
            		mPage1btn.setEnabled(true);
            		mPage2btn.setEnabled(true);
            		mPage3btn.setEnabled(false);
                    RadioButton rb1 = (RadioButton) findViewById(R.id.friends);
                    RadioButton rb2 = (RadioButton) findViewById(R.id.hotby);
                    rb2.setChecked(true);
            		}
            }
    catch (Exception e) {
   	Log.v(TAG, "error message 3" + e.getMessage());
       }

	}
	 /**
	  * Draws input into a new w by h ARGB bitmap through a mask shaped as a rounded rectangle of
	  * radius pixels. Each square flag fills that quarter of the mask so that corner stays square.
	  * SRC_IN keeps input pixels only where the mask was drawn, so the mask colour never shows and
	  * the cut corners stay transparent.
	  */
	 public static Bitmap getRoundedCornerBitmap(Bitmap input, int pixels, int w, int h, boolean squareTL, boolean squareTR, boolean squareBL, boolean squareBR)  {

	        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	        Canvas canvas = new Canvas(output);

	        final int color = 0xff424242;
	        final Paint paint = new Paint();
	        final Rect rect = new Rect(0, 0, w, h);
	        final RectF rectF = new RectF(rect);
	        final float roundPx = pixels;
	        paint.setAntiAlias(true);
	        // Starts fully transparent so the areas outside the rounded corners remain
	        // see-through.
	        canvas.drawARGB(0, 0, 0, 0);
	        paint.setColor(color);
	        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

	        if (squareTL ){
	            canvas.drawRect(0, 0, w/2, h/2, paint);
	        }
	        if (squareTR ){
	            canvas.drawRect(w/2, 0, w, h/2, paint);
	        }
	        if (squareBL ){
	            canvas.drawRect(0, h/2, w/2, h, paint);
	        }
	        if (squareBR ){
	            canvas.drawRect(w/2, h/2, w, h, paint);
	        }

	       paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	       // Using the same rect for source and destination draws the top-left w by h area of
	       // input at full size.
	       canvas.drawBitmap(input, rect, rect, paint);
	        return output;
	    }
	/**
	 * Back sets RESULT_OK with no data and finishes; the key is still passed on to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	  
		
		 if (keyCode == KeyEvent.KEYCODE_BACK){
			 setResult(RESULT_OK,null);
    			finish();
               }
		  return(super.onKeyDown(keyCode, event));
	  }
	// Release the sound player when the activity is destroyed.
			public void onDestroy() {
				// mPlayer is created once in onCreate; it is released here and the field set to
				// null so nothing plays it afterwards.
				super.onDestroy();
				try
		         {
		          
		       if (mPlayer !=null) {
		    	   mPlayer.release();
		       mPlayer = null;
		       }
		       }
		  catch (Exception e) {
			  Log.v(TAG, "error message 3" + e.getMessage());
		      }
				
			}
			/**
			 * Mail button handler: clears the unread flag and goes to the place that
			 * mYapp.GetRcvType() points to. Type 1 opens EditChat for the stored sender, 6 and 7
			 * open ChatroomActivity, and 2, 3, 8 and any other type switch pages in this activity.
			 * With no unread event it only shows a toast.
			 */
			public void mOnClick_mailbox(View v) {
				 // The icon is reset before the check, so it leaves the new-mail state even when
				 // there is nothing to open.
				 mNotiBtn.setImageResource(R.drawable.mailboxselector);
				
				if (mYapp.IsNewMsg() == 1)
				{
					mYapp.SetNewmsgFlag((char) 0);
					
					if (mYapp.GetRcvType() == 1)
					{
		    			Intent intent=new Intent(MypeopleActivity.this,EditChat.class);
		    			long useruid = mYapp.GetRcvUid();
		    			String uname = mYapp.GetRcvName();
                 intent.putExtra("name", uname);
                 intent.putExtra("useruid", useruid);
           	intent.putExtra("fromid", 1);
           	intent.putExtra("chatlistuid", 0);
		    			startActivityForResult(intent,12);	
					}
					else if (mYapp.GetRcvType() == 6 || mYapp.GetRcvType() == 7)
					{
		    			Intent intent=new Intent(MypeopleActivity.this,ChatroomActivity.class);
		    			intent.putExtra("fromid", 1);
		    			startActivityForResult(intent,8);	
					}
					else if (mYapp.GetRcvType() == 2)
					{
						 RadioButton rb1 = (RadioButton) findViewById(R.id.friends);
				            RadioButton rb2 = (RadioButton) findViewById(R.id.reqfriend);
						// When page 2 is already current and the friends radio is on, switching to
						// the request radio makes its listener fetch. When the request radio is
						// already on, the list is cleared and page 0 is requested here directly.
						if (mPage2btn.isEnabled() == false)
			    		      { 
							if (rb1.isChecked())
			    		   		 rb2.setChecked(true);
			           		else
			           		{
			           			
			            	   mFrReqListItem.clear();
			            	   mFrReqAdapter.notifyDataSetChanged();
			            	   mCurListCnt=0;
			        		     mCurSendListPage=0;
			        		   		 mmThread.SetHandle(mHandler);
			   			 mmThread.SendRequestFriendList(2, 0, 0);
			           		}
			    	  }
			    			else
			    	   {
			    		mPage1.setVisibility(View.INVISIBLE);
			    		mPage2.setVisibility(View.VISIBLE);
			    		mPage3.setVisibility(View.INVISIBLE);
			    		mPage1btn.setEnabled(true);
			    		mPage2btn.setEnabled(false);
			    		mPage3btn.setEnabled(true);
			    		// An already checked radio fires no listener; the tab button then fetches.
			    		if (rb2.isChecked()) mPage2btn.performClick();
			    		 rb2.setChecked(true);
			    	   }
					}
					else if (mYapp.GetRcvType() == 3)
            		{
            		mPage2btn.performClick();
            		}
					else if (mYapp.GetRcvType() == 8)
					{
               // Shows page 1 and reloads the posts from page 0, resetting both the row count and
               // the page counter so paging starts over.
               mPage1.setVisibility(View.VISIBLE);
   	    		mPage2.setVisibility(View.INVISIBLE);
   	    		mPage3.setVisibility(View.INVISIBLE);
   	    		mPage1btn.setEnabled(false);
   	    		mPage2btn.setEnabled(true);
   	    		mPage3btn.setEnabled(true);
     		           	mmThread.SetHandle( mHandler );
     		           	mBbsListItem.clear();
     		           	mCurBbsListCnt = 0;
     		           	mCurSendBbsPage = 0;
     	               mmThread.SendRequestUserBbs(0,mmThread.mMyUid,0);	
	       		     }
                      else
                      {
          			mPage1.setVisibility(View.INVISIBLE);
          			mPage2.setVisibility(View.INVISIBLE);
          			mPage3.setVisibility(View.VISIBLE);
          			mPage1btn.setEnabled(true);
          			mPage2btn.setEnabled(true);
          			mPage3btn.setEnabled(false);
                    RadioButton rb1 = (RadioButton) findViewById(R.id.friends);
                    RadioButton rb2 = (RadioButton) findViewById(R.id.hotby);
                    // As on page 2, an already checked hotby radio would fire no listener, so the
                    // page 3 tab click does the fetch.
                    if (rb2.isChecked()) mPage3btn.performClick();
                    rb2.setChecked(true);
                      }

           	      	      		}
				else
				{
		Toast.makeText(MypeopleActivity.this, getResources().getString(R.string.noevent), Toast.LENGTH_SHORT).show();
	}		

			}	
	/**
	 * Runs when the activity is brought back with a new intent. It plays the alert if sound is on,
	 * marks the mail button and shows the text GetNotiMsg builds from the last received type and
	 * name; the intent itself is not read.
	 */
	protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (mYapp.getSoundflag() == 1 && mPlayer != null) mPlayer.start();
     mNotiBtn.setImageResource(R.drawable.newmailboxsel);
        String showmsg = mYapp.GetNotiMsg(mYapp.GetRcvType(), mYapp.GetRcvName());
        Toast.makeText(MypeopleActivity.this, showmsg, Toast.LENGTH_SHORT).show();
   
    }
	                                           
	  /**
	   * Accepts every checked request row: each one is removed from the list and its uid sent with
	   * SendRequestFriend(uid, 2). Going from the end keeps unvisited indices valid: with A, B, C
	   * and A and C checked, i=2 removes C, i=1 skips B and i=0 removes A.
	   */
	  public void mOnClick_Accept(View v) {
		  char bexist = 0;
          mmThread.SetHandle( mHandler );
       	 for (int i=mFrReqListItem.size()-1;i>=0;i--)
       	 {
       		 FrReqItem fi = mFrReqListItem.get(i);
       		 if (fi.bchecked == 1)
       		 {
       			 long uid = fi.muid;
       		 mFrReqListItem.remove(i);
       		bexist=1;
       	     mmThread.SendRequestFriend(uid,2);
       		mFrReqAdapter.notifyDataSetChanged();

       		 }
       	 }
       	 // The toast appears only when no row was checked.
       	 if (bexist == 0)	
         	 Toast.makeText(this, getResources().getString(R.string.noselectitem), Toast.LENGTH_SHORT).show();
	  }
	  /**
	   * Same as mOnClick_Accept, but each checked uid is sent with code 3.
	   */
	  public void mOnClick_Delete(View v) {
		  char bexist = 0;
         mmThread.SetHandle( mHandler );
      	 for (int i=mFrReqListItem.size()-1;i>=0;i--)
      	 {
      		 FrReqItem fi = mFrReqListItem.get(i);
      		 if (fi.bchecked == 1)
      		 {
      			 long uid = fi.muid;
      		 mFrReqListItem.remove(i);
      		bexist=1;
      	     mmThread.SendRequestFriend(uid,3);
      		mFrReqAdapter.notifyDataSetChanged();

      		 }
      	 }
      	 if (bexist == 0)	
        	 Toast.makeText(this, getResources().getString(R.string.noselectitem), Toast.LENGTH_SHORT).show();
	  }
	  /**
	   * Sets or clears BbsItem.mbedit on every post row, which shows or hides their delete
	   * buttons, then swaps the button text and flips the shared mbedit.
	   */
	  public void mOnClick_EditPage1(View v) {
		    if (mbedit == 1)
		    {
              for (int i=mBbsListItem.size()-1;i>=0;i--)
                {
              	BbsItem item = mBbsListItem.get(i);
                       item.mbedit = 1;
                }
        	   BbsAdapter.notifyDataSetChanged();
	          mEditBtnPage1.setText("done");
	          mbedit = 0;
		    }
		    else
		    {
     	   for (int i=mBbsListItem.size()-1;i>=0;i--)
           {
         	BbsItem item = mBbsListItem.get(i);
                  item.mbedit = 0;
           }
        	   BbsAdapter.notifyDataSetChanged();
	          mEditBtnPage1.setText("edit");
	          mbedit = 1;
		    }
	  }
	  /**
	   * Same toggle for arItem rows from page 2; page 3 toggles the same list through
	   * mOnClick_EditPage3.
	   */
	  public void mOnClick_EditPage2(View v) {
	    if (mbedit == 1)
	    {
             for (int i=arItem.size()-1;i>=0;i--)
               {
             	MyItem item = arItem.get(i);
                      item.mbedit = 1;
               }
             MyAdapter.notifyDataSetChanged();
	          mEditBtnPage2.setText("done");
	          mbedit = 0;
	    }
	    else
	    {
     	   for (int i=arItem.size()-1;i>=0;i--)
           {
         	MyItem item = arItem.get(i);
                  item.mbedit = 0;
           }
           MyAdapter.notifyDataSetChanged();
	          mEditBtnPage2.setText("edit");
	          mbedit = 1;
	    }
  }
	  /**
	   * Same as the page 2 toggle, with the labels taken from string resources.
	   */
	  public void mOnClick_EditPage3(View v) {
	    if (mbedit == 1)
	    {
         for (int i=arItem.size()-1;i>=0;i--)
            {
          	MyItem item = arItem.get(i);
                   item.mbedit = 1;
            }
         MyAdapter.notifyDataSetChanged();
	          mEditBtnPage3.setText(getResources().getString(R.string.done));
	          mbedit = 0;
	    }
	    else
	    { 
         for (int i=arItem.size()-1;i>=0;i--)
            {
          	MyItem item = arItem.get(i);
                   item.mbedit = 0;
            }
         MyAdapter.notifyDataSetChanged();
	          mEditBtnPage3.setText(getResources().getString(R.string.edit));
	          mbedit = 1;
	    }
	  }
			
			  /**
			   * A child activity has returned: run state 6 is restored and the mail icon is
			   * redrawn to match the application's unread flag.
			   */
			  protected void onActivityResult(int requestCode, int resultCode,
		                Intent intent) {
				  mYapp.SetRunState(6);
		    	   if (mYapp.IsNewMsg() == 1) 		    	
		    		     mNotiBtn.setImageResource(R.drawable.newmailboxsel);
		    		     else mNotiBtn.setImageResource(R.drawable.mailboxselector);
		             }
	  /**
	   * Adapter for mFrReqListItem. Each row's checkbox writes FrReqItem.bchecked, which the
	   * accept and delete buttons read, and drawing the last row can request the next page of type
	   * 2.
	   */
	  class FrReqListAdapter extends BaseAdapter {
			private static final String TAG = "mylistadater";
	        ArrayList<FrReqItem> arSrc;
	        LayoutInflater Inflater;
	        Context maincon;
	        int layout;
	        
	        public FrReqListAdapter(Context context, int alayout, ArrayList<FrReqItem> aarSrc) {
	            maincon = context;
	            Inflater = (LayoutInflater)context.getSystemService(
	                    Context.LAYOUT_INFLATER_SERVICE);
	            arSrc = aarSrc;
	            layout = alayout;
	        }

	        public int getCount() {
	            return arSrc.size();
	        }

	        public String getItem(int position) {
	            return arSrc.get(position).Name;
	        }

	        public long getItemId(int position) {
	            return position;
	        }

	        class ViewHolder
	        {
	        	   CheckBox cb;
	        }

	    @Override
	    public View getView(final int position, View convertView, ViewGroup parent) {
	          final ViewHolder holder;

	            // Views are recycled, so the checkbox listener is created once per view and finds
	            // its row through the tag that every getView call sets.
	            if (convertView == null) {
	             convertView = Inflater.inflate(R.layout.listcontent3, null);
	             holder = new ViewHolder();
	             holder.cb = (CheckBox) convertView.findViewById(R.id.selection);
	                convertView.setTag(holder);
	               
	                 holder.cb.setOnClickListener(new View.OnClickListener() {
	                		ViewHolder holder1 = holder;
	                     public void onClick(View v) {
	                    		// mp is the row this view last showed; it is null only before the
	                    		// first setTag, when the position captured at creation is used.
	                    		Integer mp = (Integer) v.getTag();
	                    		if (mp == null)
	                    		{
	                    			 if (holder1.cb.isChecked())
	                    			arSrc.get(position).bchecked=1;
	     	    				 else 	arSrc.get(position).bchecked=0;
	                    		}
	                    			
	                    		else
	                    		{
	                    			int row =mp.intValue();
	        	    				 if (holder1.cb.isChecked())
	                    			arSrc.get(row).bchecked=1;
	           	    				 else 	arSrc.get(row).bchecked=0 ;
	           	    				 
	                    		}
	                    }
	                });
	                
	                
	            } else {
	            	holder = (ViewHolder) convertView.getTag();
	            }
	        ImageView img = (ImageView) convertView.findViewById(R.id.img);
	    try
	    {
	        // Rows with a picture show the decoded bitmap, or a loading icon until message 54 sets
	        // mbm; rows without one show one icon for mgender 0 and another for any other value.
	        if (arSrc.get(position).mpicflag ==1)
	     {
	        if (arSrc.get(position).mbm != null)
	        {
	        	img.setImageBitmap(arSrc.get(position).mbm);
	        }
	        else
	        	img.setImageResource(R.drawable.icon3rt_loading);
	     }
	        else if (arSrc.get(position).mgender == 0)
	        	img.setImageResource(R.drawable.icon1);
	        else
	        	img.setImageResource(R.drawable.icon2);
	        
	     }
	catch (Exception e) {
		Log.v(TAG, "error message 3" + e.getMessage());
	    }
	    
	    		  
	    img=(ImageView)convertView.findViewById(R.id.loginimg);
	    if (arSrc.get(position).mloginflag == 1)
	    {
	    	img.setVisibility(View.VISIBLE);
            img.setImageResource(R.drawable.light);
	    }
	    else  img.setVisibility(View.INVISIBLE);
	            
	    try{
	        TextView txt =(TextView)convertView.findViewById(R.id.textname);
	              txt.setText(arSrc.get(position).Name);
	            
	              txt =(TextView)convertView.findViewById(R.id.textdate);
	              txt.setText(arSrc.get(position).mDate);
	             
	              txt =(TextView)convertView.findViewById(R.id.textage);
	              txt.setText(arSrc.get(position).mage);

	              img = (ImageView) convertView.findViewById(R.id.flagimg);
	   
	       if (arSrc.get(position).mnewflag == 1)
	      {
	    	   img.setImageResource(R.drawable.newtxt2);
	    	   img.setVisibility(View.VISIBLE);
	       }
	       else img.setVisibility(View.INVISIBLE);
	              CheckBox cb = (CheckBox) convertView.findViewById(R.id.selection);
	              // The checkbox is set from bchecked on every call because a recycled view may
	              // still show another row's state.
	              if (arSrc.get(position).bchecked == 1)
	              {
                     cb.setChecked(true);
	              }
	              else  
                  	{  cb.setChecked(false);
	              }
	              
	         	  holder.cb.setTag(position);
	              	
	      // Next-page trigger: the last row is being drawn, mbRecievePic is 1, the thread reports
	      // more pages and no request is outstanding (received page equals sent page). After page
	      // 0 with 10 rows, drawing position 9 requests page 1 and clears mbRecievePic so redraws
	      // don't send it again.
	      if (mbRecievePic == 1 && position == mCurListCnt-1
	      		&& mmThread.mbMorePage == 1 && mmThread.mCurReceiveListPage == mCurSendListPage)
	      		  {
	      		 
	      		  mCurSendListPage += 1;
	      		mbRecievePic = 0;
	      		  
	      		   mProgCircle1.setVisibility(View.VISIBLE);
	          			 mmThread.SetHandle( mHandler );
	           	       mmThread.SendRequestFriendList(2,mCurSendListPage,0); 
	      		}
	    }
	    catch (Exception e) {
	    	Log.v(TAG, "error message" + e.getMessage());
	        }

	            return convertView;
	          }  
	    }
	  
	  /**
	   * One friend-request row: bchecked follows its checkbox, and mbm starts null until message
	   * 54 fills it.
	   */
	  class FrReqItem {
			char bchecked=0;
			char mnewflag=0;
	        String Name;
	        String mDate; 
	        long muid;
	        String mage;
	        Bitmap mbm;
	        int mgender;
	        char mpicflag;
	        int mloginflag;
	        

			FrReqItem( Bitmap bm,char picflag, String aName, long uid, String date,int loginflag,String sage, int gender,char newflag){
				Name = aName;
				mDate = date;
				mloginflag = loginflag;
				muid = uid;
				mage = sage;
				mbm = bm;
				mgender = gender;
				mpicflag = picflag;
				mnewflag = newflag;
			}
		}

	  /**
	   * Adapter for the post list. A row's delete button sends SendRequestDelBbs for that post and
	   * removes the row at once, before message 42 reports the result.
	   */
	  class BbsListAdapter extends BaseAdapter {
			private static final String TAG = "bbslistadater";
	        ArrayList<BbsItem> arSrc;
	        LayoutInflater Inflater;
	        Context maincon;
	        int layout;
	        
	        public BbsListAdapter(Context context, int alayout, ArrayList<BbsItem> aarSrc) {
	            maincon = context;
	            Inflater = (LayoutInflater)context.getSystemService(
	                    Context.LAYOUT_INFLATER_SERVICE);
	            arSrc = aarSrc;
	            layout = alayout;
	        }

	        public int getCount() {
	            return arSrc.size();
	        }

	        public String getItem(int position) {
	            return arSrc.get(position).mContent;
	        }

	        public long getItemId(int position) {
	            return position;
	        }

	        class ViewHolder
	        {
	        	    Button bt;
	        }
	        
	    @Override
	    public View getView(final int position, View convertView, ViewGroup parent) {
	          final ViewHolder holder;

	            if (convertView == null) {
	             convertView = Inflater.inflate(layout, parent,false);
	             holder = new ViewHolder();
     holder.bt = (Button) convertView.findViewById(R.id.delbtn2);
     convertView.setTag(holder);
     
     holder.bt.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
        	 // The tag holds the row last bound to this recycled view; null falls back to the
        	 // position captured when the view was created.
        	 Integer mp = (Integer) v.getTag();
     	    	if (mp == null)
     	    	{
     	    		mmThread.SetHandle( mHandler );
     	    		mmThread.SendRequestDelBbs(arSrc.get(position).mbbsuid);
         			 arSrc.remove(position);
     	    	}
     	    	else
     	    	{
     	    		int row=mp.intValue();
     	    		mmThread.SetHandle( mHandler );
     	    		mmThread.SendRequestDelBbs(arSrc.get(row).mbbsuid);
      			 arSrc.remove(row);
     	    	}
     	    	mWriteList.invalidateViews();
         }
     });
	                
	            } else {
	            	holder = (ViewHolder) convertView.getTag();
	            }
	        ImageView img = (ImageView) convertView.findViewById(R.id.img);
	    try
	    {
	        // Rows without a picture hide the image view instead of showing a placeholder.
	        if (arSrc.get(position).mpicflag ==1)
	     {
	     	img.setVisibility(View.VISIBLE);

	        if (arSrc.get(position).mbbspic != null)
	        	img.setImageBitmap(arSrc.get(position).mbbspic);
	        else
	        	img.setImageResource(R.drawable.icon3rt_loading);
	     }
	        else
	        {
	        	img.setVisibility(View.INVISIBLE);
	        }
	     }
	catch (Exception e) {
		Log.v(TAG, "error message 3" + e.getMessage());
	    }
	    try{
	    	TextView txt =(TextView)convertView.findViewById(R.id.textcontent);
           txt.setText(arSrc.get(position).mContent);
	            
	              txt =(TextView)convertView.findViewById(R.id.texttime);
	              txt.setText(arSrc.get(position).mDate);  // date
	              txt =(TextView)convertView.findViewById(R.id.textdesc);
	              txt.setText(arSrc.get(position).mDesc);
	              
	              img = (ImageView) convertView.findViewById(R.id.flagimg);
		   if (arSrc.get(position).mnewflag == 1)
		      {
		    	   img.setImageResource(R.drawable.newtxt2);
		    	   img.setVisibility(View.VISIBLE);
		       }
		       else img.setVisibility(View.INVISIBLE);
		          
	              Button bt = (Button) convertView.findViewById(R.id.delbtn2);
	              // The delete button follows BbsItem.mbedit, which mOnClick_EditPage1 sets.
	              if (arSrc.get(position).mbedit==1)
	              {
	            	  bt.setVisibility(View.VISIBLE);
	              } else bt.setVisibility(View.INVISIBLE);
	              
	              holder.bt.setTag(position);
	              holder.bt.setTag(position);
     // Same paging trigger as the request adapter, using mCurBbsListCnt, mUserBbsNextflag and the
     // post page counters, and asking for the user's own posts.
     if (mbRecievePic == 1 && position == mCurBbsListCnt-1
     		&& mmThread.mUserBbsNextflag == 1 && mmThread.mCurReceiveUserBbsPage == mCurSendBbsPage)
     		  {
     		  mbRecievePic = 0;
     		  mCurSendBbsPage += 1;
     		   mProgCircle1.setVisibility(View.VISIBLE);
      			  
         			 mmThread.SetHandle( mHandler );
         			mmThread.SendRequestUserBbs(mCurSendBbsPage,mmThread.mMyUid,0);
     		}
     		
	    }
	    catch (Exception e) {
	    	Log.v(TAG, "error message" + e.getMessage());
	        }

	            return convertView;
	          }  
	    }

	  /**
	   * One post row: mbbspic starts null until message 52 sets it, mbedit shows the delete
	   * button, and mDate holds the display string made by message 41.
	   */
	  class BbsItem {
	        String mContent;
	        char mbedit = 0;
	        String mDate;  // date
	        String mDesc;
	        char mpicflag;
	        char mnewflag=0;
	        long mbbsuid;
	        Bitmap mbbspic;

	        BbsItem(Bitmap bbspic, char picflag, long bbsuid,String content, String date, String desc,char newflag) {
	    		mbbspic = bbspic;
	    		mContent = content;             	
	    		mDate = date;             	
	    		mDesc = desc;
	    		mbbsuid = bbsuid;
	    		mpicflag = picflag;
	    		mnewflag=newflag;
	        }
	    }

	  /**
	   * Adapter for arItem, bound to both mFriendList and mHotList; each row's mtype decides which
	   * delete request and which next-page request it sends.
	   */
	  class MyListAdapter extends BaseAdapter {
		  private static final String TAG = "mylistadater";
          ArrayList<MyItem> arSrc;
          LayoutInflater Inflater;
          Context maincon;
          int layout;
          
          public MyListAdapter(Context context, int alayout, ArrayList<MyItem> aarSrc) {
              maincon = context;
              Inflater = (LayoutInflater)context.getSystemService(
                      Context.LAYOUT_INFLATER_SERVICE);
              arSrc = aarSrc;
              layout = alayout;
          }

          public int getCount() {
              return arSrc.size();
          }

          public String getItem(int position) {
              return arSrc.get(position).Name;
          }

          public long getItemId(int position) {
              return position;
          }

          class ViewHolder
          {
          	    Button bt;
          }

      @Override
      public View getView(final int position, View convertView, ViewGroup parent) {
              final ViewHolder holder;

              if (convertView == null) {
               convertView = Inflater.inflate(R.layout.listcontent2, null);
               holder = new ViewHolder();
       holder.bt = (Button) convertView.findViewById(R.id.delbtn);
       convertView.setTag(holder);
       
       holder.bt.setOnClickListener(new View.OnClickListener() {
           public void onClick(View v) {
          	 
          	 // The row to delete is the tagged position, or the captured one before any tag was
          	 // set.
          	 Integer mp = (Integer) v.getTag();
    	    	int curid=0;
       	    	if (mp == null)
       	    	curid = position;
       			else  curid=mp.intValue();
       	    	int curtype =  arSrc.get(curid).mtype;
       	    		mmThread.SetHandle( mHandler );
       	    		// Rows with mtype 1 go to SendRequestDelFriend and any other to
       	    		// SendRequestDelHot; after removal the list view matching that type is
       	    		// redrawn.
       	    		if (curtype == 1)	mmThread.SendRequestDelFriend(arSrc.get(curid).muid);
       				 else 	mmThread.SendRequestDelHot( arSrc.get(curid).muid);
           			 arSrc.remove(curid);
           		 if (curtype == 1)	 mFriendList.invalidateViews();
           	    	else  mHotList.invalidateViews();
           }
       });
                  
              } else {
              	holder = (ViewHolder) convertView.getTag();
              }
          ImageView img = (ImageView) convertView.findViewById(R.id.img);
      try
      {
          if (arSrc.get(position).mpicflag ==1)
       {
          if (arSrc.get(position).mbm != null)
          		img.setImageBitmap(arSrc.get(position).mbm);
          else
          	img.setImageResource(R.drawable.icon3rt_loading);
       }
          else if (arSrc.get(position).mgender == 0)
          	img.setImageResource(R.drawable.icon1);
          else
          	img.setImageResource(R.drawable.icon2);
          
       }
  catch (Exception e) {
  	Log.v(TAG, "error message 3" + e.getMessage());
      }
              
      try{
          TextView txt =(TextView)convertView.findViewById(R.id.textname);
                txt.setText(arSrc.get(position).Name);
              
                txt =(TextView)convertView.findViewById(R.id.textage);
                txt.setText(arSrc.get(position).mstrage);
           
                txt =(TextView)convertView.findViewById(R.id.textcomment);
                txt.setText(arSrc.get(position).mComment);
                txt =(TextView)convertView.findViewById(R.id.textdesc);
                                        // A login flag of 1 shows "online" in red; any other value
                                        // shows "offline" in blue.
                                        if (arSrc.get(position).mloginflag == 1)
                {
                 txt.setTextColor(Color.RED);
                 txt.setText("online");
                }
       else
        {txt.setTextColor(Color.BLUE);
       	txt.setText("offline");
       }
         img = (ImageView) convertView.findViewById(R.id.flagimg);

           if (arSrc.get(position).mnewflag == 1)
           {
        	   img.setImageResource(R.drawable.newtxt2);
        	   img.setVisibility(View.VISIBLE);
           }
           else img.setVisibility(View.INVISIBLE);
                  Button bt = (Button) convertView.findViewById(R.id.delbtn);
                  if (arSrc.get(position).mbedit==1)
                  {
                	  bt.setVisibility(View.VISIBLE);
                  } else bt.setVisibility(View.INVISIBLE);
                  
                  
                    holder.bt.setTag(position);
 
                // Same next-page trigger. Type 1 rows request the next friend-list page; other
                // rows request the next hot page, with type 1 or 2 read from the hots radio at
                // that moment.
                if (mbRecievePic == 1 && position == mCurListCnt-1
                		&& mmThread.mbMorePage == 1 && mmThread.mCurReceiveListPage == mCurSendListPage)
                		  {
                		  mCurSendListPage += 1;
                		mbRecievePic = 0;
                		  
                		   mProgCircle1.setVisibility(View.VISIBLE);
                    			 mmThread.SetHandle( mHandler );
                    			if (arSrc.get(position).mtype == 1)
                    	 	       mmThread.SendRequestFriendList( 1,mCurSendListPage,0);
                                   else
                                   {
                           			RadioButton rb2 = (RadioButton) findViewById(R.id.hots);

                                     if (rb2.isChecked())	   mmThread.SendRequestHotList( 1,mCurSendListPage,0);
                                     else mmThread.SendRequestHotList( 2,mCurSendListPage,0);
                                   }
                		   }
      }
      catch (Exception e) {
      	Log.v(TAG, "error message" + e.getMessage());
          }

              return convertView;
            }  
      }

	  /**
	   * One row of the shared friend and hot list: mtype is 1 for rows from message 17 and 2 for
	   * message 19, mbm is filled by message 53, and mbedit shows the delete button.
	   */
	  class MyItem {
          String Name;
          long muid;
          char mnewflag = 0;
          String mstrage;
          String mComment;  
          Bitmap mbm;
          char bchecked=0;
          int mgender;
          char mbedit=0;
          char mtype=0;
          char mpicflag;
          int  mloginflag;
          

          MyItem(   char type, Bitmap bm,char picflag, String aName, String strage, long uid, String comment, int loginflag,int gender,char newflag) {
              Name = aName;
              mloginflag = loginflag;
              muid = uid;
              mbm = bm;
              mstrage = strage;
              mgender = gender;
              mComment = comment;
              mtype = type;
              mpicflag = picflag;
              mnewflag=newflag;
          }
      }

}
