/*
 * Shows a paged set of other users, either as a text list or as a picture grid, filled from
 * replies that the shared network thread posts to the Handler mHandler. onCreate points that
 * thread at mHandler and asks for page 0. Each reply with what 79 appends up to 20 entries to
 * arItem, which both adapters share. Binding the last row or cell asks for the next page, but only
 * when no request is pending (mCurReceiveListPage equals mCurSendListPage) and the previous page's
 * pictures are done (mbRecievePic). Pictures are kept in a PictureManager keyed by picture uid and
 * requested one at a time through the mbrecivesmallpic flag, while a two-second timer rebinds the
 * visible view so users with several pictures cycle through them.
 */
package swing.ourtime;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class PeopleActivity extends Activity {
    /**
     * Request code for both the filter screen and the profile screen; onActivityResult does not
     * tell the two apart.
     */
    static final int ACT_PROFILE = 1;
    static final int ACT_SETLOC = 2;
    private static final String TAG = "peopleview";
    /**
     * Set to 1 between onPause and onResume; while set, the timer task posts no refresh messages.
     */
    char bPause = 0;
    /**
     * 1 shows mPage2 with the grid and ImageAdapter, 0 shows mPage1 with the list and
     * MyListAdapter. Each adapter rotates pictures only while its own mode is active. The value
     * starts at 1, so the first toggle switches to the list.
     */
    char bGridView = 1;
    /**
     * Index of the last page requested. The next request is allowed only once the thread reports
     * this same page back in mCurReceiveListPage, so at most one page request is outstanding.
     */
    int mCurSendListPage = 0;
    int mCurReceiveListPage = 0;
    MyListAdapter MyAdapter;
    ListView mMyList;
    /**
     * Number of rows appended since the last reset; the grid treats position mCurListCnt-1 as its
     * last cell when deciding to page.
     */
    int mCurListCnt = 0;
    GridView mGridView;
    ImageAdapter mImageAdapter;
    /**
     * 0 for rbtn1, whose requests pass 1 as the first argument, and 1 for rbtn2, which passes 0.
     * Paging repeats the argument of the current type.
     */
    char mCurContentType = 0;
    protected RadioGroup mRadioGroup1;
    OurtimeApp mYapp;
    NetThread mmThread;
    PictureManager mPicMan;
    /**
     * Becomes 1 after the first people reply; the timer posts refreshes only from then on.
     */
    char mbrecivepeople = 0;
    /**
     * 1 once a people reply has arrived. The radio listener ignores a switch while it is 0, so a
     * new query cannot start before the previous one is answered.
     */
    char mbrecive = 0;
    /**
     * Gate that allows one SendRequestSmallpic at a time. getView clears it when it sends a
     * request, and it reopens on message 77 or when a child screen returns.
     */
    char mbrecivesmallpic = 1;
    /**
     * 1 allows the next page to be requested. It is set on reply 79 when the reply carries no
     * pictures, on message 99, or on return from a child screen, and it is cleared whenever a page
     * is requested or the list is cleared.
     */
    char mbRecievePic = 0;
    MediaPlayer mPlayer;
    ImageButton mNotiBtn;
    /**
     * Single list instance shared by both adapters; it is only changed from the main thread, in
     * the handler and in the radio listener.
     */
    ArrayList<MyItem> arItem;
    ProgressBar mProgCircle;
    MyItem mi;
    ImageView  mmImage;
    String mRcvUid = "";
    View mPage1, mPage2;
    String mProvider;
    int mCount;
    private Timer timer;
    private TimerTask MyTimerCallBack;

    /**
     * One user entry. Picture uids of 0 mean no picture, and mshowcnt counts how many times the
     * entry has been bound to a view, which drives picture rotation.
     */
    class MyItem {
        byte[] pdata;
        long mpicuid1 = 0, mpicuid2 = 0, mpicuid3 = 0;
        int mpiccnt = 0;
        int mshowcnt = 0;
        int Icon;
        int lightIcon;
        String Name;
        int mloginflag;
        String mdist;
        long muid;
        Bitmap bm1;
        String mbody;
        String mdesc;
        char mpicflag;
        MyItem(long picuid1, long picuid2, long picuid3, Bitmap bm, char picflag, int aIcon, int licon, String aName, long uid, String body, int loginflag,
               String dist, String desc) {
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
            mpicuid1 = picuid1;
            mpicuid2 = picuid2;
            mpicuid3 = picuid3;
            // mpiccnt counts the nonzero uids among mpicuid1 and mpicuid2, so it ends at 0, 1 or 2
            // and serves as the modulus for rotation in getView.
            if(mpicuid1 > 0)
                mpiccnt++;
            if(mpicuid2 > 0)
                mpiccnt++;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object owns the shared network thread and the flags for messages, sound
        // and units.
        mYapp = (OurtimeApp)getApplication();
        mmThread = mYapp.getNetThread();
        // Played in onNewIntent when the sound flag is 1. MediaPlayer.create returns null on
        // failure, which is why that call site checks for null.
        mPlayer = MediaPlayer.create(this, R.raw.alm1);
        // The same state 5 is set again in onActivityResult, so it holds after returning from any
        // child screen.
        mYapp.SetRunState(5);
        try{
            setContentView(R.layout.people);
            Intent i = getIntent();
            mRcvUid = i.getStringExtra("uid");
            // The location result arrives in locationResult, which forwards the coordinates to the
            // network thread.
            myLocation = new MyLocation(this,mHandler);
            myLocation.getLocation(this, locationResult);
            mPicMan = new PictureManager();
            if(mPicMan != null)
                mPicMan.SetLimit(6000000);
            mNotiBtn = (ImageButton)findViewById(R.id.mailbtn);
            // A value of 1 from IsNewMsg selects the highlighted mailbox icon; any other value
            // selects the plain one.
            if(mYapp.IsNewMsg() == 1)
                mNotiBtn.setImageResource(R.drawable.newmailboxsel);
            else
                mNotiBtn.setImageResource(R.drawable.mailboxselector);
            mPage1 = findViewById(R.id.ppage1);
            mPage2 = findViewById(R.id.ppage2);
            // arItem must exist before either adapter is built, because both adapters keep this
            // same list and never copy it.
            arItem = new ArrayList<MyItem>();
            if(arItem != null){
                mGridView = (GridView)findViewById(R.id.grid1);
                if(mGridView != null){
                    mImageAdapter = new ImageAdapter(this, R.layout.imagegrid, arItem);
                    mGridView.setAdapter(mImageAdapter);
                }
            }
            // CreateList also looks up mProgCircle, which the radio listener and the handler use
            // later.
            CreateList();

            MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");

            AdView adView = (AdView) this.findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);


            mRadioGroup1 = (RadioGroup)findViewById(R.id.radiogrp );
            if(mRadioGroup1 != null)
            {
                // Each choice clears the rows, resets the counters, shows the spinner and requests
                // page 0 of the other type. Clearing and notifying first keeps rows from the old
                // query off the screen, and resetting both page counters to 0 keeps the paging
                // check in step.
                mRadioGroup1.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener(){
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        switch( checkedId )
                        {
                            case R.id.rbtn1:
                                if(mbrecive != 1)
                                    break;
                                arItem.clear();
                                mbRecievePic = 0;
                                MyAdapter.notifyDataSetChanged();
                                mImageAdapter.notifyDataSetChanged();
                                mCurListCnt = 0;
                                mCurSendListPage = 0;
                                mCurReceiveListPage = 0;
                                mbrecive  = 0;
                                mProgCircle.setVisibility(View.VISIBLE);
                                // The thread is shared through the application object, so its
                                // reply handler is set again before every request.
                                mmThread.SetHandle(mHandler);
                                mmThread.SendRequestAllUserInfo2(1,0);
                                mCurContentType = 0;
                                break;
                            case R.id.rbtn2:
                                if(mbrecive != 1)
                                    break;
                                arItem.clear();
                                mbRecievePic = 0;
                                MyAdapter.notifyDataSetChanged();
                                mImageAdapter.notifyDataSetChanged();
                                mCurListCnt = 0;
                                mCurSendListPage = 0;
                                mCurReceiveListPage = 0;
                                mbrecive = 0;
                                mProgCircle.setVisibility(View.VISIBLE);
                                mmThread.SetHandle(mHandler);
                                mmThread.SendRequestAllUserInfo2(0,0);
                                mCurContentType = 1;
                                break;
                        }
                    }
                });
            }
        }catch (Exception e) {
            Log.v(TAG, "error message 1" + e.getMessage());
        }
        // This runs in its own try, so the first request is still sent if the layout setup above
        // threw.
        try{
            mmThread.SetHandle(mHandler);
            // Page 0 with argument 1 matches the initial mCurContentType of 0.
            mmThread.SendRequestAllUserInfo2(1,0);
        }catch (Exception e) {
            Log.v(TAG, "error message 2" + e.getMessage());
        }
        // The task runs on the timer's own thread, so it only posts message 990. The adapter
        // refresh then runs on the main thread in mHandler.
        MyTimerCallBack = new TimerTask() {
            public void run() {
                // periodically refresh the visible list once people data has arrived
                if (bPause == 0) {
                    if(mbrecivepeople == 1){
                        Message retmsg = new Message();
                        retmsg.what = 990;
                        mHandler.sendMessage(retmsg);
                    }
                }
            }
        };
        // The interval is in seconds: 2 gives a period of 2000 ms, with the first run at once.
        StartTimer(2);

    }
    public void mOnClick_Filter(View v){
        Intent intent = new Intent(this, FilterActivity.class);
        startActivityForResult( intent, ACT_PROFILE );
    }
    /**
     * Back sets RESULT_OK before finishing, and the key is still passed on to the superclass.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_OK, null);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Converts the interval from seconds to milliseconds for scheduleAtFixedRate.
     */
    private void StartTimer(long interval){
        timer = new Timer();

        if(timer != null){
            timer.scheduleAtFixedRate(MyTimerCallBack, 0, 1000*interval);
        }
    }

    /**
     * Resets the icon and, if a message is pending, clears the flag and opens a screen chosen by
     * GetRcvType. Type 1 opens a one-to-one chat using the stored uid and name, types 6 and 7 open
     * the chat room, and any other type opens the people list. If no message is pending, it shows
     * a toast instead.
     */
    public void mOnClick_mailbox(View v){
        mNotiBtn.setImageResource(R.drawable.mailboxselector);
        if(mYapp.IsNewMsg() == 1){
            mYapp.SetNewmsgFlag((char)0);
            if(mYapp.GetRcvType() == 1){
                Intent intent = new Intent(this, EditChat.class);
                long useruid = mYapp.GetRcvUid();
                String uname = mYapp.GetRcvName();
                intent.putExtra("name", uname);
                intent.putExtra("useruid",useruid);
                intent.putExtra("fromid",1);
                intent.putExtra("chatlistuid",0);
                startActivityForResult(intent,12);
            }
            else if(mYapp.GetRcvType() == 6 || mYapp.GetRcvType() == 7){
                Intent intent = new Intent(this, ChatroomActivity.class);
                intent.putExtra("fromid",1);
                startActivityForResult(intent, 8);
            }
            else{
                Intent intent = new Intent(this, MypeopleActivity.class);
                intent.putExtra("fromid",1);
                startActivityForResult( intent, 6 );
            }
        }
        else{
            Toast.makeText(this, getResources().getString(R.string.noevent), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Each new intent delivered to this running screen is treated as a message notice: it plays
     * the sound if enabled, highlights the mailbox and toasts the text the app builds from the
     * stored type and name.
     */
    protected void onNewIntent (Intent intent){
        super.onNewIntent(intent);
        if(mYapp.getSoundflag() == 1){
            if(mPlayer != null)
                mPlayer.start();
        }

        mNotiBtn.setImageResource(R.drawable.newmailboxsel);
        String showmsg = mYapp.GetNotiMsg(mYapp.GetRcvType(), mYapp.GetRcvName());
        Toast.makeText(this, showmsg, Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onResume(){
        super.onResume();
        bPause = 0;
    }
    @Override
    public void onPause(){
        super.onPause();
        bPause = 1;
    }

    /**
     * Shows the spinner until reply 79 hides it, binds the list adapter and adds the scroll
     * listener that loads further pages in list mode.
     */
    public void CreateList(){
        try{
            mProgCircle = (ProgressBar)findViewById(R.id.progcircle);
            mProgCircle.setVisibility(View.VISIBLE);
            mCurListCnt = 0;
            MyAdapter = new MyListAdapter(this, R.layout.listcontent1, arItem);
            if(MyAdapter != null){
                mMyList = (ListView) findViewById(R.id.list);
                if(mMyList != null){
                    mMyList.setAdapter(MyAdapter);
                    mMyList.setOnItemClickListener(mItemClickListener);
                    mMyList.setOnScrollListener(
                            new AbsListView.OnScrollListener() {
                                @Override
                                public void onScrollStateChanged(AbsListView view, int scrollState) {
                                }

                                @Override
                                public void onScroll(AbsListView view, int
                                        firstVisibleItem, int visibleItemCount,
                                                     int totalItemCount) {
                                    //마지막으로 보여진 값을 인식하여 총 갯수보다 크면 실행하게끔 한다.
                                    int lastvisibleitem = mMyList.getLastVisiblePosition();
                                    // Pages when the last visible row is at or past the last item
                                    // and the previous page's pictures are done. Fewer than 100
                                    // pages must have been requested, the thread's mNextflag must
                                    // be 1, and no request may be pending. For example, with 20
                                    // rows loaded and row 19 visible, page 1 is requested.
                                    if(lastvisibleitem > 0 && lastvisibleitem >= totalItemCount-1 && mbRecievePic == 1 &&
                                    		mCurSendListPage < 100 && mmThread.mNextflag == 1 && mCurReceiveListPage == mCurSendListPage){
                                        // The counter moves ahead before sending.
                                        // mCurReceiveListPage lags until the reply, so the
                                        // condition stays false and repeated scroll events send
                                        // nothing more.
                                        mCurSendListPage++;
                                        mProgCircle.setVisibility(View.VISIBLE);
                                        mmThread.SetHandle(mHandler);
                                        mbRecievePic = 0;
                                        if(mCurContentType == 0)
                                            mmThread.SendRequestAllUserInfo2(1,mCurSendListPage);
                                        else
                                            mmThread.SendRequestAllUserInfo2(0,mCurSendListPage);
                                    }
                                }
                            });

                }
            }
        }catch (Exception e) {
            Log.v(TAG, "error message createlist" + e.getMessage());
        }
    }
    /**
     * The intent carries no extras; the selected user's uid and name are left in
     * mmThread.mdtuserinfo before the profile screen starts.
     */
    AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                // Guards against a position that is no longer in the list, for example after a
                // radio switch has cleared it.
                if(arItem.size() > position){
                    mmThread.mdtuserinfo.uid = arItem.get(position).muid;
                    mmThread.mdtuserinfo.uname= arItem.get(position).Name;
                    Intent intent = new Intent(PeopleActivity.this, ProfileActivity.class);
                    startActivityForResult( intent, ACT_PROFILE );
                }
            } catch (Exception e) {
                Log.v(TAG, "error message" + e.getMessage());
            }
        };
    };
    MyLocation myLocation;

    /**
     * A null location is ignored; otherwise the fix is sent to the server and kept on the thread
     * as mMylat and mMylon.
     */
    MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
        @Override
        public void gotLocation(Location location) {
            if(location != null){
                double latit = location.getLatitude();
                double longi = location.getLongitude();
                mmThread.SendLocation(location.getLatitude(),location.getLongitude());
                mmThread.mMylat = location.getLatitude();
                mmThread.mMylon = location.getLongitude();

            }
        }
    };
    LocationListener mListener = new LocationListener(){
        // Counts each fix in mCount and forwards it the same way locationResult does.
        public void onLocationChanged(Location location){
            mCount++;
            if(location != null){
                try{
                    String msg = String.format("수신회수:%d\n위도:%f\n경도:%f\n고도:%f", mCount, location.getLatitude(), location.getLongitude(), location.getAltitude());
                    if(mmThread != null){
                        mmThread.SendLocation(location.getLatitude(),location.getLongitude());
                        mmThread.mMylat = location.getLatitude();
                        mmThread.mMylon = location.getLongitude();
                    }

                }catch (Exception e) {
                    Log.v(TAG, "error message" + e.getMessage());
                }
            }
        }
        public void onProviderDisabled(String provider){
        }
        public void onProviderEnabled(String provider){
        }
        public void onStatusChanged(String provider, int status, Bundle extras){
            switch (status) {
                default:
                    break;
            }
        }
    };

    /**
     * Created in a field initializer while the activity is built on the main thread, so every
     * message handled here runs on the main thread and may touch views and arItem.
     */
    Handler mHandler = new Handler(){
        public void handleMessage(Message msg){
            Log.v(TAG, "msg what=" + msg.what);
            // Reply 79 carries one page of users in the thread's parallel arrays, indexed 0 to
            // musercnt-1.
            if(msg.what == 79){
                Bitmap bm = null;
                try{
                    Log.v(TAG,"onrecieve message handermer usercnt= " + mmThread.musercnt + "recievepage" + mmThread.mCurReceiveListPage);
                    mbrecivepeople = 1;
                    mbrecive = 1;
                    // When the reply carries no pictures, paging is unlocked at once; otherwise it
                    // waits for message 99.
                    if(mmThread.mpiccnt == 0)
                        mbRecievePic = 1;
                    // Only counts from 1 to 20 are taken. This matches the 20 rows per page
                    // assumed by message 53. For any other count no rows are added, but the page
                    // number below is still updated.
                    if(mmThread.musercnt > 0 && mmThread.musercnt < 21){

                        for(int i = 0; i < mmThread.musercnt; i++){
                            byte[] bs = mmThread.mbytepic[i];
                            int iconid;
                            if(mmThread.mgender[i] == 0)
                                iconid = R.drawable.icon1;
                            else
                                iconid = R.drawable.icon2;
                            String strdist;
                            // Unit flag 1 shows kilometres. Otherwise the distance is converted at
                            // 0.621371 miles per km, so 10 km becomes "   6.21 miles", padded to
                            // width 7.
                            if(mYapp.getUnitflag() == 1){
                                strdist = String.format("%7.2f km",mmThread.mDist[i]);
                            }
                            else{
                                float newdist = (float)(mmThread.mDist[i]*0.621371);
                                strdist = String.format("%7.2f miles",newdist);
                            }
                            String strbody;
                            strbody = ConvertUnit(mmThread.mage[i],mmThread.mheight[i],mmThread.mweight[i]);
                            String strstat;
                            if(mmThread.mgender[i] == 0){
                                String strtxt = getResources().getString(R.string.man);
                                strstat = String.format("%s,%s", strtxt,strbody);
                            }
                            else{
                                String strtxt = getResources().getString(R.string.woman);
                                strstat = String.format("%s,%s", strtxt,strbody);
                            }
                            // bm is still null at this point; pictures are shown later through the
                            // PictureManager, by uid.
                            mi = new MyItem(mmThread.muserpicuid1[i], mmThread.muserpicuid2[i], mmThread.muserpicuid3[i],bm,(char)mmThread.mpicflag[i],
                                    iconid, R.drawable.light, mmThread.mRecvName[i],
                                    mmThread.museruid[i], strstat, mmThread.mloginflag[i], strdist, mmThread.mDesc[i]);
                            arItem.add(mi);
                            mCurListCnt++;
                        }
                    }
                    // Copying the thread's page number makes it equal mCurSendListPage again,
                    // which re-enables paging.
                    mCurReceiveListPage = mmThread.mCurReceiveListPage;
                    if(MyAdapter != null)
                        MyAdapter.notifyDataSetChanged();
                    if(mImageAdapter != null)
                        mImageAdapter.notifyDataSetChanged();
                    if(mProgCircle != null)
                        mProgCircle.setVisibility(View.INVISIBLE);
                }catch (Exception e) {
                    Log.v(TAG, "error message 3" + e.getMessage());
                }

            }else if(msg.what == 53){
                // arg2 is the index within the current page, and the row is found by adding 20
                // rows per page. For example, index 3 on page 2 is row 43.
                int curindex = msg.arg2;
                int totalindex = curindex + mCurReceiveListPage*20;
                if(mImageAdapter != null && MyAdapter != null && curindex > -1 && curindex < 20 && mmThread.mpicflag[curindex] == 1 && arItem.size() > totalindex && mmThread.mbytepic[curindex] != null){
                    try{
                        Bitmap bm = BitmapFactory.decodeByteArray(mmThread.mbytepic[curindex], 0, mmThread.mbytepic[curindex].length);
                        // The decoded bitmap is cached under the picture uid, and the row's
                        // mpicuid1 is replaced so the next bind finds it.
                        mPicMan.Put(mmThread.mpicuid[curindex],bm);
                        arItem.get(totalindex).mpicuid1 = mmThread.mpicuid[curindex];
                    }catch (Exception e) {
                        Log.v(TAG, "error message 3" + e.getMessage());
                    }
                }
            }else if(msg.what == 3){
                int curindex = 3;
                if(curindex == 3 ){
                    try{
                        byte[] data = mmThread.mbytepic[0];
                        Bitmap bm = BitmapFactory.decodeByteArray( data, 0, data.length );
                        mmImage.setImageBitmap(bm);
                    }catch (Exception e) {
                        Log.v(TAG, "error message 3" + e.getMessage());
                    }
                }
            }
            else if(msg.what == 200){
                // Opens the system location settings. Its return comes back as ACT_SETLOC, which
                // retries the location in onActivityResult.
                Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                startActivityForResult(intent, ACT_SETLOC);
            }
            else if(msg.what == 77){
                // The application decodes the large picture and it is cached under mpicuid[0]. The
                // small-picture gate reopens even when no data arrived.
                if(mmThread.mbyteBigpic != null){
                    Bitmap bm = mYapp.decodeByte(mmThread.mbyteBigpic);
                    mPicMan.Put(mmThread.mpicuid[0],bm);
                }
                mbrecivesmallpic = 1;
            }
            else if(msg.what == 99){
                // Marks the page's pictures as complete, which unlocks paging, then redraws only
                // the view for the current mode.
                mbRecievePic = 1;
                if(bGridView == 0){
                    if(MyAdapter != null)
                        MyAdapter.notifyDataSetChanged();
                }
                else{
                    if(mImageAdapter != null)
                        mImageAdapter.notifyDataSetChanged();
                }
            }
            else if(msg.what == 61){
                // Toasts the name from mCheckName, quoted, followed by the checked text.
                String toastmsg = String.format("\'%s\' %s", mmThread.mCheckName,getResources().getString(R.string.checked));
                Toast.makeText(PeopleActivity.this, toastmsg, Toast.LENGTH_LONG).show();
            }else if(msg.what == 990){
                // Timer refresh: redrawing the current view rebinds its rows, which advances
                // mshowcnt and rotates pictures.
                if(bGridView == 0){
                    if(MyAdapter != null)
                        MyAdapter.notifyDataSetChanged();
                }
                else{
                    if(mImageAdapter != null)
                        mImageAdapter.notifyDataSetChanged();
                }

            }
        }
    };
    /**
     * With unit flag 1 the result is metric. Otherwise weight is rounded from kg × 2.2, and height
     * in cm × 0.032808 is split into whole feet and truncated inches. For example, 30, 180, 70
     * gives 5.905 ft, which is 5 feet and 0.905 × 12 = 10.86, so 10 inches, and 154 lbs: "30yo
     * 5'10\" 154lbs".
     */
    public String ConvertUnit(int age, int height, int weight){
        int convertweight;
        String imsistr;
        if(mYapp.getUnitflag() == 1){
            imsistr = String.format("%dyo %dcm %dkg",age, height, weight);
        }
        else{
            convertweight = (int)Math.round(weight*2.2);
            float fheight = (float)(height * 0.032808);
            int feet = (int)fheight;
            int inch;
            float finch = (fheight - feet)*12;
            inch = (int)finch;
            imsistr = String.format("%dyo %d\'%d\" %dlbs",age, feet,inch, convertweight);
        }
        return imsistr;
    }
    /**
     * Binds rows of the list mode to the entries in arItem.
     */
    class MyListAdapter extends BaseAdapter {
        private static final String TAG = "mylistadater";

        ArrayList<MyItem> arSrc = null;
        Context maincon;
        LayoutInflater Inflater;
        int layout;
        public MyListAdapter(Context context, int alayout, ArrayList<MyItem> aarSrc) {
            maincon = context;
            Inflater = (LayoutInflater)context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
            arSrc = aarSrc;
            layout = alayout;
        }

        public int getCount() {
            // A null source list yields no rows.
            return arSrc!=null ? arSrc.size() : 0;
        }

        public String getItem(int position) {
            return arSrc.get(position).Name;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when given one. Each call increments the entry's mshowcnt, so timer
         * refreshes move pictures along.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v=convertView;
            if(v == null){
                v = Inflater.inflate(layout, parent, false);
            }
            if(arSrc != null){
                arSrc.get(position).mshowcnt++;
                ImageView img = (ImageView) v.findViewById(R.id.img);
                // The first bind of an entry always shows the gender icon. Pictures appear from
                // the second bind on, and only in list mode.
                if(arSrc.get(position).mpiccnt > 0 && arSrc.get(position).mshowcnt > 1){
                    if(bGridView == 0){
                        long curpicuid;
                        int curindex = 0;
                        curpicuid = arSrc.get(position).mpicuid1;
                        // Binds 2 and 3 show mpicuid1; after that the index is mshowcnt % mpiccnt.
                        // With mpiccnt 2, bind 4 gives 0 (mpicuid1) and bind 5 gives 1 (mpicuid2).
                        if(arSrc.get(position).mshowcnt > 3){
                            curindex = arSrc.get(position).mshowcnt%arSrc.get(position).mpiccnt;
                            if(curindex == 0){
                                curpicuid = arSrc.get(position).mpicuid1;
                            }
                            else if(curindex == 1)
                                curpicuid = arSrc.get(position).mpicuid2;
                            else
                                curpicuid = arSrc.get(position).mpicuid3;
                        }
                        if( curpicuid > 0){
                            try{
                                // A cache entry with null pdata shows the loading image. No entry
                                // at all falls back to another picture of the same user and
                                // requests the missing one.
                                PictureManager.PicItem pit = mPicMan.GetBitmap(curpicuid);
                                if(pit != null){
                                    if(pit.pdata == null){
                                        img.setImageResource(R.drawable.icon3rt_loading);
                                    }
                                    else{
                                        img.setImageBitmap(pit.pdata);
                                    }
                                }
                                else{
                                    // When the rotation has moved past the first picture, the
                                    // first picture is shown instead; when it is on the first, the
                                    // second picture is tried.
                                    if(curindex > 0){
                                        pit = mPicMan.GetBitmap(arSrc.get(position).mpicuid1);
                                        if(pit != null){
                                            if(pit.pdata != null)
                                                img.setImageBitmap(pit.pdata);
                                            else
                                                img.setImageResource(R.drawable.icon3rt_loading);
                                        }
                                        else
                                            img.setImageResource(R.drawable.icon3rt_loading);
                                    }
                                    else{
                                        pit = mPicMan.GetBitmap(arSrc.get(position).mpicuid2);
                                        if(pit != null){
                                            if(pit.pdata != null)
                                                img.setImageBitmap(pit.pdata);
                                            else
                                                img.setImageResource(R.drawable.icon3rt_loading);
                                        }
                                        else
                                            img.setImageResource(R.drawable.icon3rt_loading);
                                    }
                                    // Only one small picture is requested at a time; the others
                                    // are requested on later binds after the gate reopens.
                                    if(mbrecivesmallpic == 1){
                                        mbrecivesmallpic = 0;
                                        mmThread.SendRequestSmallpic(0,curpicuid);
                                    }
                                }
                            }catch (Exception e) {
                                // Any exception while looking up pictures falls back to the gender
                                // icon.
                                img.setImageResource(arSrc.get(position).Icon);
                            }
                        }
                        else
                            img.setImageResource(arSrc.get(position).Icon);
                    }
                    else
                        img.setImageResource(arSrc.get(position).Icon);
                }
                else
                    img.setImageResource(arSrc.get(position).Icon);

                try{
                    ImageView img2 = (ImageView) v.findViewById(R.id.loginimg);
                    // The login light is shown only when mloginflag is 1; otherwise it is hidden
                    // but keeps its space.
                    if(arSrc.get(position).mloginflag == 1){
                        img2.setVisibility(View.VISIBLE);
                        img2.setImageResource(arSrc.get(position).lightIcon);
                    }
                    else
                        img2.setVisibility(View.INVISIBLE);

                    TextView txt = (TextView) v.findViewById(R.id.textname);
                    txt.setText(arSrc.get(position).Name);

                    TextView txt1 = ( TextView) v.findViewById(R.id.textbody);
                    txt1.setText(arSrc.get(position).mbody);

                    TextView txt2 = (TextView) v.findViewById(R.id.textdesc);
                    txt2.setText(arSrc.get(position).mdesc);

                    TextView txt3 = (TextView) v.findViewById(R.id.textdist);
                    // mdist already carries its unit, so this yields text such as "   6.21 miles
                    // away".
                    String strnewdist = String.format("%s away",arSrc.get(position).mdist);
                    txt3.setText(strnewdist);
                }catch (Exception e) {
                    Log.v(TAG, "error message" + e.getMessage());
                }
            }
            return v;
        }
    }
    /**
     * Binds the cells of the grid mode. It uses the same picture rotation as the list and also
     * triggers paging when the last cell is bound.
     */
    class ImageAdapter extends BaseAdapter {
        private static final String TAG = "myimageadater";
        int[] picture = {111,2,3};
        Context maincon;
        LayoutInflater Inflater;
        ArrayList<MyItem> arSrc;
        int layout;
        public ImageAdapter(Context context, int alayout, ArrayList<MyItem> aarSrc) {
            maincon = context;
            Inflater = (LayoutInflater)context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
            arSrc=aarSrc;
            layout = alayout;
        }

        public int getCount() {
            return arSrc!=null ? arSrc.size() : 0;
        }

        public Object getItem(int position) {
            return arSrc.get(position).Name;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            View v=convertView;
            // The holder caches the cell's image view so its tag can be updated on every bind.
            ViewHolder holder=null;
            if(v == null){
                v = Inflater.inflate(layout,parent,false);
                holder = new ViewHolder();
                holder.image=(ImageView)v.findViewById(R.id.imguser);
                v.setTag(holder);
                // The listener is added only when a cell is first inflated, so the position it
                // captured goes stale once the cell is recycled.
                holder.image.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The tag set on each bind holds the current position; the captured
                        // position is used only if no tag has been set.
                        Integer mp = (Integer)v.getTag();
                        int row = position;
                        if(mp == null){
                            row = position;
                        }
                        else{
                            row = mp;
                        }
                        // A row that no longer exists in arSrc makes the lookup throw, and the
                        // click is then ignored.
                        try{
                            mmThread.mdtuserinfo.uid = arSrc.get(row).muid;
                            mmThread.mdtuserinfo.uname= arSrc.get(row).Name;
                            Intent intent = new Intent(PeopleActivity.this, ProfileActivity.class);
                            startActivityForResult( intent, ACT_PROFILE );
                        }catch (Exception e){

                        }
                    }
                });
            }
            else{
                holder = (ViewHolder)v.getTag();
            }
            if(arSrc != null){
                ImageView img = (ImageView) v.findViewById(R.id.imguser);
                arSrc.get(position).mshowcnt++;
                if(arSrc.get(position).mpiccnt > 0 && arSrc.get(position).mshowcnt > 1){
                    if(bGridView == 1){
                        long curpicuid;
                        int curindex = 0;
                        curpicuid = arSrc.get(position).mpicuid1;
                        if(arSrc.get(position).mshowcnt > 3){
                            curindex = arSrc.get(position).mshowcnt%arSrc.get(position).mpiccnt;
                            if(curindex == 0){
                                curpicuid = arSrc.get(position).mpicuid1;
                            }
                            else if(curindex == 1)
                                curpicuid = arSrc.get(position).mpicuid2;
                            else
                                curpicuid = arSrc.get(position).mpicuid3;
                        }
                        if( curpicuid > 0){
                            try{
                                PictureManager.PicItem pit = mPicMan.GetBitmap(curpicuid);
                                if(pit != null){
                                    if(pit.pdata == null){
                                        img.setImageResource(R.drawable.icon3rt_loading);
                                    }
                                    else{
                                        img.setImageBitmap(pit.pdata);
                                    }
                                }
                                else{
                                    if(curindex > 0){
                                        pit = mPicMan.GetBitmap(arSrc.get(position).mpicuid1);
                                        if(pit != null){
                                            if(pit.pdata != null)
                                                img.setImageBitmap(pit.pdata);
                                            else
                                                img.setImageResource(R.drawable.icon3rt_loading);
                                        }
                                        else
                                            img.setImageResource(R.drawable.icon3rt_loading);
                                    }
                                    else{
                                        pit = mPicMan.GetBitmap(arSrc.get(position).mpicuid2);
                                        if(pit != null){
                                            if(pit.pdata != null)
                                                img.setImageBitmap(pit.pdata);
                                            else
                                                img.setImageResource(R.drawable.icon3rt_loading);
                                        }
                                        else
                                            img.setImageResource(R.drawable.icon3rt_loading);
                                    }
                                    if(mbrecivesmallpic == 1){
                                        mbrecivesmallpic = 0;
                                        mmThread.SendRequestSmallpic(0,curpicuid);
                                    }
                                }
                            }catch (Exception e) {
                                img.setImageResource(arSrc.get(position).Icon);
                            }
                        }
                        else
                            img.setImageResource(arSrc.get(position).Icon);
                    }
                    else
                        img.setImageResource(arSrc.get(position).Icon);
                }
                else
                    img.setImageResource(arSrc.get(position).Icon);

                try{
                    ImageView img2 = (ImageView) v.findViewById(R.id.loginimg);
                    if(arSrc.get(position).mloginflag == 1){
                        img2.setVisibility(View.VISIBLE);
                        img2.setImageResource(arSrc.get(position).lightIcon);
                    }
                    else
                        img2.setVisibility(View.INVISIBLE);

                    TextView txt = (TextView) v.findViewById(R.id.username);

                    txt.setText(arSrc.get(position).Name);
                    TextView txt1 = (TextView) v.findViewById(R.id.textdist);
                    txt1.setText(arSrc.get(position).mdist);

                    holder.image.setTag(position);
                    // Grid paging starts when the last appended cell is bound, under the same
                    // gates as the list's scroll listener. For example, with mCurListCnt of 20,
                    // binding position 19 requests the next page.
                    if(bGridView == 1 && mCurSendListPage < 100 && mbRecievePic == 1 && position == mCurListCnt-1 && mmThread.mNextflag == 1 && mCurReceiveListPage == mCurSendListPage){
                        mCurSendListPage++;
                        mProgCircle.setVisibility(View.VISIBLE);
                        mmThread.SetHandle(mHandler);
                        mbRecievePic = 0;
                        if(mCurContentType == 0)
                            mmThread.SendRequestAllUserInfo2(1,mCurSendListPage);
                        else
                            mmThread.SendRequestAllUserInfo2(0,mCurSendListPage);
                    }
                }catch (Exception e) {

                }

            }
            return v;
        }
        /**
         * Holds only the clickable image view of a grid cell.
         */
        class ViewHolder {
            ImageView image;
        }
    }

    /**
     * Releasing and nulling the player makes the null check in onNewIntent skip playback. The
     * refresh timer ends with the screen, so its thread no longer holds it.
     */
    @Override
    public void onDestroy() {
        try {
            if (timer != null)
                timer.cancel();
            if (mPlayer!= null ) {
                mPlayer.release();
                mPlayer = null;
            }

        }catch (Exception e) {
            Log.v(TAG, "error message" + e.getMessage());
        }
        super.onDestroy();
    }
    /**
     * Walks the view tree depth first, clearing each background's callback and emptying each group
     * after its children have been visited.
     */
    private void unbindDrawables(View view)
    {
        if (view.getBackground() != null)
        {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }
    /**
     * Opens the visitor screen with id 2 under request code 14.
     */
    public void mOnClick_Visitor(View v){
        Intent intent = new Intent(this, VisitorActivity.class);
        intent.putExtra("id",2);
        startActivityForResult(intent,14);
    }
    /**
     * Hides both pages, then shows the one for the new mode. Its adapter is notified so its
     * rebinding and picture rotation resume, and the button background reflects the mode.
     */
    public void mOnClick_galleryview(View v){
        try{
            mPage1.setVisibility(View.INVISIBLE);
            mPage2.setVisibility(View.INVISIBLE);
            Button btn1;
            btn1 = (Button)findViewById(R.id.galleryview);
            if(bGridView == 0){
                btn1.setBackgroundResource(R.drawable.bbb_04sel);
                bGridView = 1;
                mPage2.setVisibility(View.VISIBLE);
                mImageAdapter.notifyDataSetChanged();
            }
            else{
                btn1.setBackgroundResource(R.drawable.bbb_03sel);
                bGridView = 0;
                mPage1.setVisibility(View.VISIBLE);
                MyAdapter.notifyDataSetChanged();
            }
        }catch (Exception e) {
            Log.v(TAG, "error message 3" + e.getMessage());
        }
    }
    /**
     * Any return points the replies back at this screen, allows paging and small pictures again
     * (mbRecievePic, mbrecivesmallpic 1) and refreshes the mailbox icon. requestCode
     * 2 is ACT_SETLOC, so returning from the location settings retries the location.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent){
        // State 5 is set here as in onCreate, since a child screen may have changed it.
        mYapp.SetRunState(5);
        mbRecievePic = 1;
        mbrecivesmallpic = 1;
        mmThread.SetHandle(mHandler);
        if(mYapp.IsNewMsg() == 1)
            mNotiBtn.setImageResource(R.drawable.newmailboxsel);
        else
            mNotiBtn.setImageResource(R.drawable.mailboxselector);
        if(requestCode == ACT_SETLOC ){
            myLocation.getLocation(this, locationResult);
        }
    }
}
