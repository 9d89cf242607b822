/*
 * Shows the members of a live chat room as a list and a profile panel, both built from per-user
 * arrays and records held on the shared network thread object. onCreate fills the list once, and
 * the network thread then drives later changes by posting numbered messages to mHandler: rebuild
 * (31), append (34), remove (35), fill the profile panel (33), show the big picture (23), open a
 * chat (32) and a notice (61). Every request this screen sends is preceded by SetHandle(mHandler),
 * so the replies come back to this activity and not to another screen. Tapping a row asks for that
 * user's profile, and tapping the profile picture starts a timer that sends the big-picture
 * request one period later. Exit and Back both send an out-of-room request and finish with
 * RESULT_OK.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class LiveChatActivity extends Activity {
    private static final String TAG = "livechat";
    /**
     * Request code for the chat dialog, checked in onActivityResult to show the refresh button
     * again after a chat.
     */
    final static int ACT_CHAT=1;

    /**
     * Counts timer ticks for the task built in StartTimer; the request is sent only on the tick
     * where it equals 1.
     */
    int maddnum=0;
    ListView MyList;//Listview object
    MyListAdapter MyAdapter;
    ArrayList<MyItem> arItem;
    MyItem mi;
    ProgressBar mProgCircle1;
    ImageButton mRefreshBtn,mNotiBtn;
    OurtimeApp mYapp;
    NetThread mmThread;
    Bitmap mBigbm;
    /**
     * Number of rows added; reset to 0 before a full rebuild and incremented for each row
     * appended.
     */
    int mCurListCnt;
    /**
     * Created in onCreate, played in onNewIntent when the sound flag is 1, and released and nulled
     * in onDestroy.
     */
    MediaPlayer mPlayer;

    /**
     * Created in onCreate, used by StartTimer for the picture delay, and cancelled in onDestroy so
     * no scheduled task outlives the screen.
     */
    private Timer timer;
    private TimerTask MyTimerCallBack;
    TimerTask scanTask;
    final Handler handler = new Handler();
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

       mYapp = (OurtimeApp) getApplication();
       // Run state 9 marks the live chat screen; onActivityResult sets it again when a child
       // screen returns.
       mYapp.SetRunState(9);//live chat
       // The network thread object holds the room data as parallel arrays indexed by user, plus
       // the current profile in mLiveChatUserInfo.
       mmThread=mYapp.getNetThread();
       setContentView(R.layout.livechat);

       mPlayer = MediaPlayer.create(this, R.raw.alm1);
       mNotiBtn=(ImageButton)findViewById(R.id.mailbtn);
       Button NewsBtn=(Button)findViewById(R.id.chatbtn);
       try {
           mProgCircle1 = (ProgressBar) findViewById(R.id.progcircle20);
           mRefreshBtn=(ImageButton)findViewById(R.id.rfrsbtn);

           ImageView Image1=(ImageView)findViewById(R.id.picimg1);
           Image1.setOnClickListener(mImgClickListener);
           String[] counryname = getResources().getStringArray(R.array.isocode);
           TextView tvtitle=(TextView)findViewById(R.id.roomtitle);
           String stitle;
           // Room ids below 5 show id+1 (id 2 gives room 3), ids 5 and 6 show id-4 (id 6 gives
           // room 2), and any higher id shows room 1; the country name is looked up in the isocode
           // array by mChatCrId.
           if(mmThread.mChatroomId < 5){
               stitle=String.format("%s%d(%s)",getResources().getString(R.string.room),mmThread.mChatroomId+1,counryname[mmThread.mChatCrId]);
           }else{
               if(mmThread.mChatroomId < 7){
                   stitle=String.format("%s%d(%s)",getResources().getString(R.string.room),mmThread.mChatroomId-5+1,counryname[mmThread.mChatCrId]);
               }else{
                   stitle=String.format("%s1(%s)",getResources().getString(R.string.room),counryname[mmThread.mChatCrId]);
               }
           }
           tvtitle.setText(stitle);

           // The refresh button stays hidden until the user returns from a chat dialog.
           mRefreshBtn.setVisibility(View.INVISIBLE);
           mmThread.SetHandle(mHandler);
           arItem = new ArrayList<MyItem>();
           mCurListCnt=0;
           timer = new Timer();
           // One row per user index below mChatUserCnt, so every per-user array must hold at least
           // that many entries or the index throws.
           for(int idx=0;idx<mmThread.mChatUserCnt;idx++) {
               String strdist;
               String strage;
               // Unit flag 1 selects kilometres and passes flag 1 to GetDist; any other value
               // selects miles and passes 0.
               if(mYapp.getUnitflag() == 1){
                   double curdist=GetDist(mmThread.mMylon,mmThread.mMylat,mmThread.mUserLon[idx],mmThread.mUserLat[idx],1);
                   strdist = String.format("%7.2f km %s",curdist,getResources().getString(R.string.away));
               }else{
                   double curdist=GetDist(mmThread.mMylon,mmThread.mMylat,mmThread.mUserLon[idx],mmThread.mUserLat[idx],0);
                   strdist = String.format("%7.2f miles %s",curdist,getResources().getString(R.string.away));
               }

               // Gender 0 is labelled as a man and any other value as a woman; the adapter uses
               // the same test for the name colour.
               if(mmThread.mgender[idx] == 0){
                   strage = String.format("%d%s %s",mmThread.mage[idx],getResources().getString(R.string.yo),getResources().getString(R.string.man));
               }else{
                   strage = String.format("%d%s %s",mmThread.mage[idx],getResources().getString(R.string.yo),getResources().getString(R.string.woman));
               }

               mi = new MyItem(mmThread.mgender[idx],mmThread.mRecvName[idx],mmThread.museruid[idx],strage,strdist,mmThread.mChatComment[idx]);
               arItem.add(mi);
               mCurListCnt += 1;
           }
           MyAdapter = new MyListAdapter(this, R.layout.chatuserlistcontent, arItem);//Creating adapter object
           MyList = (ListView)findViewById(R.id.chatlist);
           MyList.setAdapter(MyAdapter);
           MyList.setOnItemClickListener(mItemClickListener);

           //Google ads
           MobileAds.initialize(this,"ca-app-pub-0000000000000000~0000000000");
           AdView mAdView = (AdView) findViewById(R.id.adView);
           AdRequest adRequest = new AdRequest.Builder().build();
           mAdView.loadAd(adRequest);
       }catch (Exception e) {
           Log.v(TAG, "error message" + e.getMessage());
       }
   }
   /**
    * Resets the mailbox icon; if the new-message flag is 1 it clears the flag and shows the stored
    * notice, otherwise it shows the no-event text.
    */
   public void mOnClick_mailbox(View target){
       mNotiBtn.setImageResource(R.drawable.mailboxselector);
       if(mYapp.IsNewMsg()==1){
           mYapp.SetNewmsgFlag((char)0);
           String showmsg=mYapp.GetNotiMsg(mYapp.GetRcvType(),mYapp.GetRcvName());
           Toast.makeText(LiveChatActivity.this,showmsg,Toast.LENGTH_SHORT).show();
       }else{
           Toast.makeText(LiveChatActivity.this, getResources().getString(R.string.noevent), Toast.LENGTH_SHORT).show();
       }
   }
    @Override
    protected void onNewIntent(Intent intent) {
        // A notification delivered to this running screen plays the alarm sound when the sound
        // flag is 1, switches the mailbox to its new-mail icon and shows the notice; the icon is
        // reset only in mOnClick_mailbox.
        super.onNewIntent(intent);
        if(mYapp.getSoundflag()==1) {
            mPlayer.start();
        }
        String showmsg;
        mNotiBtn.setImageResource(R.drawable.newmailboxsel);
        showmsg=mYapp.GetNotiMsg(mYapp.GetRcvType(),mYapp.GetRcvName());
        Toast.makeText(LiveChatActivity.this, showmsg, Toast.LENGTH_SHORT).show();
    }
    @Override
    public void onDestroy(){
        // Cancelling the timer stops any pending picture request, and the player is released once
        // and nulled.
        super.onDestroy();
        timer.cancel();
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
     }
    /**
     * Runs on the main thread, and the message codes here are the ones the network thread posts
     * after SetHandle(mHandler).
     */
    Handler mHandler= new Handler(){
        public void handleMessage(Message msg){

            //get room info
            if(msg.what == 31){
                try {
                    // The list is cleared before refilling so rows are not duplicated; the adapter
                    // holds this same list object, so notifyDataSetChanged is enough to redraw it.
                    arItem.clear();
                    mCurListCnt=0;
                    for (int idx = 0; idx < mmThread.mChatUserCnt; idx++) {
                        String strdist;
                        String strage;
                        if (mYapp.getUnitflag() == 1) {
                            double curdist = GetDist(mmThread.mMylon, mmThread.mMylat, mmThread.mUserLon[idx],
                                    mmThread.mUserLat[idx], 1);
                            // Unlike onCreate and message 34, this branch writes the word away as
                            // a literal instead of reading the away string resource.
                            strdist = String.format("%7.2f km away", curdist);
                        } else {
                            double curdist = GetDist(mmThread.mMylon, mmThread.mMylat, mmThread.mUserLon[idx],
                                    mmThread.mUserLat[idx], 0);
                            strdist = String.format("%7.2f miles away", curdist);
                        }

                        if (mmThread.mgender[idx] == 0) {
                            strage = String.format("%d%s %s", mmThread.mage[idx], getResources().getString(R.string.yo),
                                    getResources().getString(R.string.man));
                        } else {
                            strage = String.format("%d%s %s", mmThread.mage[idx], getResources().getString(R.string.yo),
                                    getResources().getString(R.string.woman));
                        }

                        mi = new MyItem(mmThread.mgender[idx], mmThread.mRecvName[idx], mmThread.museruid[idx], strage, strdist,
                                mmThread.mChatComment[idx]);
                        arItem.add(mi);
                        mCurListCnt += 1;
                    }
                    MyAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    Log.v(TAG, "error message" + e.getMessage());
                }
            }
           // Reply to a chat request: feedback 1 opens LiveChatDialog with the partner's details,
           // and any other value shows a refusal toast.
           if(msg.what == 32) {
                if(mmThread.mLiveChatFeedback == 1){
                    //Accepted: open the chat dialog
                    Intent intent = new Intent(LiveChatActivity.this, LiveChatDialog.class);
                    intent.putExtra("partneruid", mmThread.mCurPartnerUid);
                    intent.putExtra("partnertermid", mmThread.mCurPartnerTermid);
                    intent.putExtra("talkuid", mmThread.mCurTalkUid);
                    // Concatenating with an empty string makes the extra a String.
                    intent.putExtra("talkname", ""+mmThread.mCurTalkName);
                    intent.putExtra("chat",mmThread.mCurChat);
                    // The result comes back to onActivityResult under ACT_CHAT.
                    startActivityForResult(intent, ACT_CHAT);
                }else{
                    Toast.makeText(LiveChatActivity.this, getResources().getString(R.string.livechatmsg1), Toast.LENGTH_SHORT).show();
                }
            }
            if(msg.what == 23){
                // Decodes the big picture bytes into the network thread's mBigbm, not this
                // activity's field of the same name, then opens Picture2Activity; the spinner is
                // hidden only if nothing before it throws.
                byte[]pdata=mmThread.mbyteBigpic;
                try {
                    mmThread.mBigbm = BitmapFactory.decodeByteArray(pdata, 0, pdata.length);
                    mProgCircle1.setVisibility(View.INVISIBLE);
                    Intent intent = new Intent(LiveChatActivity.this, Picture2Activity.class);
                    startActivity(intent);
                }catch (Exception e) {
                    Log.v(TAG, "error message" + e.getMessage());
                }
            }
            // Reply to a row tap: fills the profile panel and hides the spinner that onItemClick
            // showed.
            if(msg.what == 33){
                SetChatUserInfo();
                mProgCircle1.setVisibility(View.INVISIBLE);
            }
            if(msg.what == 35){
                // Removes only the first row whose uid matches mDelUserUid; breaking right after
                // the removal keeps the shifted indexes from being read.
                for(int idx=0;idx<arItem.size();idx++) {
                    MyItem user=arItem.get(idx);
                    if (user.muid == mmThread.mDelUserUid){
                        arItem.remove(idx);
                        MyAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
            // Appends one user from mAddLveChatUserInfo, formatted the same way as in onCreate.
            if(msg.what == 34){
                String strdist;
                String strage;
                if(mYapp.getUnitflag() == 1){
                    double curdist=GetDist(mmThread.mMylon,mmThread.mMylat,mmThread.mAddLveChatUserInfo.lon,mmThread.mAddLveChatUserInfo.lat,1);
                    strdist = String.format("%7.2f km %s",curdist,getResources().getString(R.string.away));
               }else{
                    double curdist=GetDist(mmThread.mMylon,mmThread.mMylat,mmThread.mAddLveChatUserInfo.lon,mmThread.mAddLveChatUserInfo.lat,0);
                    strdist = String.format("%7.2f miles %s",curdist,getResources().getString(R.string.away));
                }

                if(mmThread.mAddLveChatUserInfo.gender == 0){
                    strage = String.format("%d%s %s",mmThread.mAddLveChatUserInfo.age,getResources().getString(R.string.yo),getResources().getString(R.string.man));
                }else{
                    strage = String.format("%d%s %s",mmThread.mAddLveChatUserInfo.age,getResources().getString(R.string.yo),getResources().getString(R.string.woman));
                }

                mi = new MyItem(mmThread.mAddLveChatUserInfo.gender,mmThread.mAddLveChatUserInfo.name,
                        mmThread.mAddLveChatUserInfo.uid,strage,strdist,mmThread.mAddLveChatUserInfo.comment);
                arItem.add(mi);
                mCurListCnt += 1;
                MyAdapter.notifyDataSetChanged();
            }
            if(msg.what == 61){
                String checkedmsg=String.format("'%s' %s",mmThread.mCheckName,getResources().getString(R.string.checked));
                Toast.makeText(LiveChatActivity.this, checkedmsg, Toast.LENGTH_LONG).show();
            }
        }
    };
    /**
     * The task runs at a fixed rate of valsec seconds, starting at once. The first tick only
     * raises maddnum from 0 to 1, and the second tick (valsec seconds later) sees 1 and posts the
     * request to the UI thread. With StartTimer(1) the request goes out about one second after the
     * tap. A tick before the posted cancel runs sees 2 or more, so the request is sent once.
     */
    private  void StartTimer(long valsec) {
        maddnum = 0;
        MyTimerCallBack= new TimerTask() {
            @Override
            public void run() {
                if (maddnum == 1) {
                    //Wake up send request
                    LiveChatActivity.this.runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                            try {
                                mmThread.SetHandle(mHandler);
                                mmThread.SendRequestBigpic(mmThread.mLiveChatUserInfo.picuid);
                            }catch (Exception e) {
                                Log.v(TAG, "error message" + e.getMessage());
                            }
                            MyTimerCallBack.cancel();
                        }
                    });
                }
                maddnum++;
            }
        };
        // The period is given in milliseconds, so valsec seconds times 1000.
        timer.scheduleAtFixedRate(MyTimerCallBack, 0, valsec*1000);
    }
    AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView parent, View view, int position,
                                long id) {
            // Stores the tapped user's uid and distance in mLiveChatUserInfo before the request,
            // so the profile reply (33) and a later chat use that user; the spinner stays visible
            // until message 33.
            try {
                mmThread.SetHandle(mHandler);
                mmThread.mLiveChatUserInfo.uid=arItem.get(position).muid;
                mmThread.mLiveChatUserInfo.dist=arItem.get(position).mdist;
                mProgCircle1.setVisibility(View.VISIBLE);
                mmThread.SendRequestLiveChatUserInfo(arItem.get(position).muid);

            } catch (Exception e) {
                Log.v(TAG, "error message" + e.getMessage());
            }
        }
    };
    
    View.OnClickListener mImgClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            switch(v.getId()) {
                case R.id.picimg1:
                    // Only a profile with picuid above 0 starts the delayed big-picture request;
                    // message 23 hides the spinner.
                    if(mmThread.mLiveChatUserInfo.picuid > 0) {
                        StartTimer(1);
                        mProgCircle1.setVisibility(View.VISIBLE);
                    }else{
                        Toast.makeText(LiveChatActivity.this, "No picture", Toast.LENGTH_SHORT).show();
                    }
            }
        }
    };

    //send chat
    public void mOnClick_Chat(View View){
        // Skips a chat request when the selected profile is the user's own; termid and uid come
        // from the last profile loaded by a row tap.
        if(mmThread.mLiveChatUserInfo.uid != mmThread.mMyUid) {
            mmThread.SetHandle(mHandler);
            mmThread.SendLiveChat(mmThread.mLiveChatUserInfo.termid,mmThread.mLiveChatUserInfo.uid,"");
        }
    }
    public void mOnClick_room(View v){
    }
    public void mOnClick_Exit(View v){
        // Tells the server the user has left the room before closing, the same as the Back key.
        mmThread.SetHandle(mHandler);
        mmThread.SendOutRoom();
        setResult(RESULT_OK, null);
        finish();
    }
    public void mOnClick_Refresh(View v){
        mmThread.SetHandle(mHandler);
        mmThread.SendRequestLiveChatRoomInfo();
        mRefreshBtn.setVisibility(View.INVISIBLE);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // The Back key sends the out-of-room request and finishes like Exit, then still passes the
        // event to the default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            mmThread.SetHandle(mHandler);
            mmThread.SendOutRoom();
            setResult(RESULT_OK, null);
            finish();
        }
        return super.onKeyDown(keyCode, event);

    }
    /**
     * Builds a w×h mask from a rounded rectangle of radius pixels, fills each quadrant whose flag
     * is true so that corner becomes square, then draws input with SRC_IN so only pixels inside
     * the mask remain. The same rect is used as both source and destination, so input is not
     * scaled, and a larger input is cut to its top-left w×h. Only the mask's alpha matters, so its
     * colour is never seen.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap input, int pixels , int w , int h , boolean squareTL, boolean squareTR, boolean squareBL, boolean squareBR  ) {

        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, w, h);
        final RectF rectF = new RectF(rect);
        final float roundPx = pixels;

        paint.setAntiAlias(true);
        // Starting fully transparent keeps the cut-off corners transparent in the output.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // For example, squareTL fills (0,0) to (w/2,h/2), covering the rounded top-left corner so
        // it stays square.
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
        canvas.drawBitmap(input, rect, rect, paint);

        return output;
    }
    /**
     * Fills the profile panel from mLiveChatUserInfo, using the first entry of mbytepic as the
     * picture; an exception partway leaves the fields set before it in place.
     */
    public void SetChatUserInfo(){
        ImageView img=(ImageView)findViewById(R.id.picimg1);
        try {
            if(mmThread.mLiveChatUserInfo.picuid>0){
                Bitmap bm=BitmapFactory.decodeByteArray(mmThread.mbytepic[0],0,mmThread.mbytepic[0].length);
                int sourceWidth=bm.getWidth();
                int sourceHeight=bm.getHeight();
                int destSize;
                int xbuff=0;
                int ybuff=0;

                // Crop to a centered square
                if(sourceHeight>sourceWidth){
                    destSize=sourceWidth;
                    ybuff=(sourceHeight-sourceWidth)/2;
                }else if(sourceWidth>sourceHeight){
                    destSize=sourceHeight;
                    xbuff=(sourceWidth-sourceHeight)/2;
                }else destSize=sourceWidth;
                Bitmap cropbm=bm.createBitmap(bm,xbuff,ybuff,destSize,destSize);


                // Radius 5 with no squared corners, at the crop's own size, so nothing is scaled.
                Bitmap outbm=getRoundedCornerBitmap(cropbm,5,cropbm.getWidth(),cropbm.getHeight(),false,false,false,false);
                img.setImageBitmap(outbm);
            }else{
                //No picture
                if(mmThread.mLiveChatUserInfo.gender==0){
                    img.setImageResource(R.drawable.icon1);
                }else{
                    img.setImageResource(R.drawable.icon2);
                }
            }
            TextView text=(TextView)findViewById(R.id.profname);
            text.setText(mmThread.mLiveChatUserInfo.name);
            TextView text1=(TextView)findViewById(R.id.rstat);
            ConvertUnit(text1,mmThread.mLiveChatUserInfo.age,mmThread.mLiveChatUserInfo.height,mmThread.mLiveChatUserInfo.weight);

            TextView text2=(TextView)findViewById(R.id.rloc);
            text2.setText(mmThread.mLiveChatUserInfo.comment);
            TextView text3=(TextView)findViewById(R.id.rethnic);
            String[] ettr=getResources().getStringArray(R.array.ethinicity);
            // The ethnicity index must fall inside the ethinicity array; an index out of range
            // throws and is only logged.
            text3.setText(ettr[mmThread.mLiveChatUserInfo.ethnic]);
        }catch (Exception e) {
            Log.v(TAG, "error message" + e.getMessage());
        }
    }
    /**
     * Unit flag 1 shows centimetres and kilograms as given. Otherwise pounds are
     * round(weight×2.2), and height is cm×0.032808 feet, with whole feet truncated and the
     * remainder times 12 truncated to inches. For example, 175 cm gives 5.7414 ft, so 5 feet and
     * 0.7414×12=8.9, which is 8 inches, and 70 kg gives 154 lbs.
     */
    public void ConvertUnit(TextView tv,int age,int height,int weight){
        if(mYapp.getUnitflag()==1){
            String imsistr=String.format("%d%s %dcm %dkg",age,getResources().getString(R.string.yo),height,weight);
            tv.setText(imsistr);
        }else{
            int feet,inch,convertweight;
            convertweight=(int)Math.round(weight*2.2);
            float fheight=height,finch,fft;
            fft=(float)(fheight*0.032808);
            feet=(int)fft;
            finch=(float)((fft-feet)*12.0);
            inch=(int)finch;
            String imsistr=String.format("%d%s %d'%d\" %dlbs",age,getResources().getString(R.string.yo),feet,inch,convertweight);
            tv.setText(imsistr);
        }
    }
    /**
     * Uses the same height conversion without age or weight: 180 cm gives 5.905 ft, shown as
     * 5'10".
     */
    public void ConvertHeight(TextView tv1,int height){
        if(mYapp.getUnitflag()==1){
            String imsistr=String.format("%d cm",height);
            tv1.setText(imsistr);
        }else{
            int feet,inch;
            float fheight=height,finch,fft;
            fft=(float)(fheight*0.032808);
            feet=(int)fft;
            finch=(float)((fft-feet)*12.0);
            inch=(int)finch;
            String imsistr=String.format("%d'%d\"",feet,inch);
            tv1.setText(imsistr);
        }
    }
    /**
     * Great-circle distance by the spherical law of cosines, with degrees turned into radians by
     * dividing by 57.2958. Flag 1 uses an earth radius of 6378.7 km, and any other flag uses
     * 3963.0 miles. Points one degree of latitude apart on the same meridian give 0.017453 rad,
     * which is about 111.3 km.
     */
    public double GetDist(double mylon,double mylat,double otherlon,double otherlat,int flag){
        double myconvlon,myconvlat;
        double otherconvlon,otherconvlat;
        double dist=0.0;
        myconvlon=mylon/57.2958;
        myconvlat=mylat/57.2958;
        otherconvlon=otherlon/57.2958;
        otherconvlat=otherlat/57.2958;
        if(flag ==1){//Km

            // Clamping at 1.0 keeps rounding on identical points from pushing the value past
            // acos's domain and giving NaN; identical points give 0.
            dist=6378.7*Math.acos(Math.min(1.0,Math.sin(myconvlat)*Math.sin(otherconvlat)+Math.cos(myconvlat)*Math.cos(otherconvlat)*
                    Math.cos(otherconvlon-myconvlon)));
        }else{
            dist=3963.0*Math.acos(Math.min(1.0,Math.sin(myconvlat)*Math.sin(otherconvlat)+Math.cos(myconvlat)*Math.cos(otherconvlat)*
                    Math.cos(otherconvlon-myconvlon)));
        }

        return dist;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from any child screen, the run state and the mailbox icon are restored from
        // the application's flags.
        mYapp.SetRunState(9);//Live chat
        if (mYapp.IsNewMsg() == 1) {
            mNotiBtn.setImageResource(R.drawable.newmailboxsel);
        }else{
            mNotiBtn.setImageResource(R.drawable.mailboxselector);
        }
        switch(requestCode) {
            // After a chat dialog, refresh is offered and mHandler is registered again so later
            // network replies reach this screen.
            case ACT_CHAT:
                mRefreshBtn.setVisibility(View.VISIBLE);
                mmThread.SetHandle(mHandler);
        }
    }
    //Listview ListAdapter child class
    class MyListAdapter extends BaseAdapter {
        private static final String TAG = "mylistadater";

        Context maincon;
        LayoutInflater Inflater;
        ArrayList<MyItem> arSrc;//This is the array that will store the objects to display.
        int layout;//This is the xml file that will be used.

        public MyListAdapter(Context context, int alayout, ArrayList<MyItem> aarSrc) {
            maincon = context;
            Inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            arSrc=aarSrc;
            layout=alayout;
        }

        public int getCount() {
            return arSrc.size();//Counting the array size in order to provide the mylist size.
        }

        /**
         * Returns only the row's name, not the MyItem.
         */
        public String getItem(int position) {//Will be called to provide a single item from the source string array.
            return arSrc.get(position).Name;
        }

        public long getItemId(int position) {//Will be called to provide the item id number from the source.
            return position;
        }

        //The main function. Everything in here will be done for each list item.
        //convertView: return an object from the view function
        //position: the position of the current item inside the listview
        //parent: the parent group that holds the listview object

        public View getView(int position, View convertView, ViewGroup parent){

            // Reuses a recycled row view when one is offered and inflates the row layout only when
            // none exists.
            if(convertView==null) {//If the object is empty, fill it with a new line item XML.
                convertView=Inflater.inflate(layout, parent, false);
            }
            ImageView view = (ImageView)convertView.findViewById(R.id.img);
            try {
                TextView txt = (TextView) convertView.findViewById(R.id.textname);
                txt.setText(arSrc.get(position).Name);
                // Names are blue for gender 0 and red for any other value.
                if (arSrc.get(position).mgender == 0) {
                    txt.setTextColor(Color.BLUE);
                } else {
                    txt.setTextColor(Color.RED);
                }
                TextView txt1 = (TextView) convertView.findViewById(R.id.textage);
                txt1.setText(arSrc.get(position).mage);

                TextView txt2 = (TextView) convertView.findViewById(R.id.textcomment);
                txt2.setText(arSrc.get(position).mdesc);
                TextView txt3 = (TextView) convertView.findViewById(R.id.textdist);
                txt3.setText(arSrc.get(position).mdist);
            }catch (Exception e) {
                Log.v(TAG, "error message" + e.getMessage());
            }


            return convertView;//Return the object.
        }
    }
    /**
     * Holds one row's text already formatted for display, plus the uid used to select a user and
     * to match removals.
     */
    class MyItem {//This will be used by the Adapter as the object structure to store data.
        String Name, mdesc, mage, mdist;
        long muid;
        int mgender;
        MyItem(int gender, String aName, long uid, String age, String dist, String desc) {
            Name = aName;
            mdist=dist;
            muid = uid;
            mgender = gender;
            mdesc = desc;
            mage = age;
        }
    }
}
