package swing.ourtime;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The app's one socket client. Each request is one message of the framing CheckService.NewsThread
 * shows; the reader thread fills the fields from each reply and then sends the reply's type byte as
 * the Handler code to the handler last given by SetHandle.
 */
public class NetThread extends Thread {

	private static final String TAG = "netthread";
	public static final int MSG_CONNECTFAIL = 899;
	public static final int MSG_LOGIN = 100;
	public static final int MSG_REGISTER = 250;

	Socket						s;
	Handler						mHandler;
	OurtimeApp					mYapp;

	public int mRegFeedback;

	// ---- nested structures ----

	/** mdtuserinfo: another user's detail (ProfileActivity, ImsiProfile, EditChat, Room2Activity). */
	public static class DtUserInfo {
		public long uid;
		public String uname = "";
		public String lastlogin = "";
		public String umessage = "";
		public double ulon;
		public double ulat;
		public String ulocation = "";
		public int ugender;
		public int uage;
		public int uheight;
		public int uweight;
		public int uintrest;
		public int uethnic;
		public int useeking;
		public int preferage1;
		public int preferage2;
		public int upreferbody;
		public String uhobby = "";
		public String uprofile = "";
		public long[] upicuid = new long[5];
	}

	/** mdtmyinfo: own profile (MyprofileActivity). */
	public static class DtMyInfo {
		public String name = "";
		public String message = "";
		public String location = "";
		public int preferage1;
		public int preferage2;
		public int gender;
		public String birthday = "";
		public int height;
		public int weight;
		public int preferbody;
		public int intrest;
		public int ethnic;
		public int seeking;
		public String hobby = "";
		public String profile = "";
		public long[] upicuid = new long[5];
	}

	/** mfilterinfo: the people filter (FilterActivity). */
	public static class FilterInfo {
		public int mfilteron;
		public int mcountry;
		public int methnic;
		public int mlowage;
		public int mhighage;
		public int monline;
		public int mwithpic;
		public int mgender;
		public int mdist;
	}

	/** mLiveChatUserInfo: one live-chat user's detail (LiveChatActivity, LiveChatDialog). */
	public static class LiveChatUserInfo {
		public long uid;
		public String dist = "";
		public int termid;
		public long picuid;
		public char gender;
		public String name = "";
		public int age;
		public int height;
		public int weight;
		public String comment = "";
		public int ethnic;
	}

	/** mAddLveChatUserInfo: the user who just joined (pushes 34 and 95). */
	public static class AddLiveChatUserInfo {
		public double lon;
		public double lat;
		public char gender;
		public int age;
		public String name = "";
		public long uid;
		public String comment = "";
		public long picuid;
	}

	// ---- fields: own state, login and version ----
	public int mCurPackType = 0;
	public int mv1, mv2, mv3;
	public int mnewv1, mnewv2, mnewv3;
	public long mMyUid;
	public String mMyName = "";
	public int mMyGender;
	public int mMySextype;
	public int mMyCrId;
	public int mMyLimitFlag;
	public Bitmap mMyBmp;
	public double mMylat;
	public double mMylon;
	public char mbMyRegId;
	public char mbReceiveReRegisterId;
	public int mNewCnt;
	public String mNewName = "";
	public int[] mNewtype = new int[100];
	public long[] mNewSendUid = new long[100];
	public String mCheckName = "";

	// ---- fields: nested structures ----
	public DtUserInfo mdtuserinfo = new DtUserInfo();
	public DtMyInfo mdtmyinfo = new DtMyInfo();
	public FilterInfo mfilterinfo = new FilterInfo();
	public LiveChatUserInfo mLiveChatUserInfo = new LiveChatUserInfo();
	public AddLiveChatUserInfo mAddLveChatUserInfo = new AddLiveChatUserInfo();

	// ---- fields: feedback codes ----
	public int mEditFeedback;
	public int mEnterRoomFeedback;
	public int mChatRoomInfoFeedback;
	public int mReqFriendFeedback;
	public char mHotFeedback;
	public int mAbuserFeedback;
	public int mDelBbsFeedback;
	public char mCommentFeedback;
	public char mLiveChatFeedback;
	public char mMakeRoomFeedback;
	public int mChannelRoomFeedback;

	// ---- fields: paging ----
	public int mNextflag;
	public int mNextSubflag;
	public int mbMorePage;
	public int mUserBbsNextflag;
	public int mCurReceiveListPage;
	public int mCurReceiveListPage2;
	public int mCurReceiveUserBbsPage;

	// ---- fields: list counts ----
	public int musercnt;
	public int mTop10Cnt;
	public int mCheckCnt;
	public int mFriendCnt;
	public int mHotCnt;
	public int mBbsCnt;
	public int mCommentCnt;
	public int mChatlistCnt;
	public int mNoticeCnt;
	public int mRoomCnt;
	public int mChatroomCnt;
	public int mChatUserCnt;
	public int mpiccnt;
	public int mbbspiccnt;
	public int mbbsbigpiccnt;

	// ---- fields: user rows (people, top 10, visitors, friends, hots, rooms, live chat) ----
	public byte[][] mbytepic = new byte[100][];
	public long[] mpicuid = new long[100];
	public int[] mpicflag = new int[100];
	public long[] muserpicuid1 = new long[100];
	public long[] muserpicuid2 = new long[100];
	public long[] muserpicuid3 = new long[100];
	public int[] mgender = new int[100];
	public double[] mDist = new double[100];
	public int[] mage = new int[100];
	public int[] mheight = new int[100];
	public int[] mweight = new int[100];
	public String[] mRecvName = new String[100];
	public long[] museruid = new long[100];
	public int[] mloginflag = new int[100];
	public String[] mDesc = new String[100];
	public double[] mUserLon = new double[100];
	public double[] mUserLat = new double[100];
	public String[] mCheckDate = new String[100];
	public String[] mChatComment = new String[100];

	// ---- fields: pictures ----
	public byte[] mbyteBigpic;
	public Bitmap mBigbm;
	public long mCurSelPicUid;
	public long mMypicuid;
	public int mSpcInfogender;
	public int mSpcInfopicflag;
	public byte[] mbyteSpcpic;

	// ---- fields: board ----
	public String[] mBbsDate = new String[100];
	public int[] mBbsCommentCnt = new int[100];
	public int[] mBbsLikeCnt = new int[100];
	public int[] mBbsPicflag = new int[100];
	public long[] mBbsUid = new long[100];
	public String[] mBbsShortContent = new String[100];
	public String[] mWriterName = new String[100];
	public byte[][] mbyteBbspic = new byte[100][];
	public String mBbsDtContent = "";
	public int mDtBbsCommentCnt;
	public int mDtBbsLikeCnt;
	public byte[][] mbyteBbsBigpic = new byte[5][];
	public String[] mCommentDate = new String[100];
	public String[] mCommentName = new String[100];
	public long[] mCommentUid = new long[100];
	public String[] mCommentContent = new String[100];

	// ---- fields: messages (mail list, chat history) ----
	public String[] mLastChatDate = new String[100];
	public String[] mLastChat = new String[100];
	public long[] mChatUid = new long[100];
	public int mTotalChatCnt;
	public int mChatContentCnt;
	public long mChatListuid;
	public char[] mChatHostFlag = new char[100];
	public String[] mChatDate = new String[100];
	public String[] mChatContent = new String[100];
	public String mOneChat = "";
	public String mOneChatDate = "";

	// ---- fields: country rooms and live chat ----
	public int[] mcurperson = new int[100];
	public int[] mtotalperson = new int[100];
	public int[] mroomindex = new int[100];
	public int mChatroomId;
	public int mChatCrId;
	public long mCurPartnerUid;
	public int mCurPartnerTermid;
	public long mCurTalkUid;
	public String mCurTalkName = "";
	public String mCurChat = "";
	public long mDelUserUid;

	// ---- fields: chat rooms (channel) ----
	public int[] mroomid = new int[100];
	public String[] mRoomName = new String[100];
	public int[] mroomusercnt = new int[100];
	public int[] mmaxroomusercnt = new int[100];
	public int mCurUsercnt;
	public int mCurMaxcnt;
	public int mCurroomId;
	public String mCurroomname = "";

	// ---- request types and requests ----

	// -- start, menu, settings --

	public static final int MSG_REQUESTMYLIMITINFO = 101;
	// -> 70: mMyLimitFlag (no branch handled; read later by Bbs/Myprofile screens)
	public void SendRequestMyLimitInfo()
	{
		Send(new Pack(MSG_REQUESTMYLIMITINFO));
	}

	public static final int MSG_C2DMDATA = 102;
	// -> no reply handled (the screen sets its own regid flag)
	public void SendC2DMData(String regid)
	{
		Send(new Pack(MSG_C2DMDATA).str(regid));
	}

	public static final int MSG_REQUESTTESTREGID = 103;
	// -> no branch in Menu; the server may answer 60 (send the push id again), see the end
	public void SendRequestTestRegid()
	{
		Send(new Pack(MSG_REQUESTTESTREGID));
	}

	public static final int MSG_REQUESTCHATROOMINFO = 104;
	// -> 55: mChatRoomInfoFeedback, mChatroomCnt, mcurperson[i], mtotalperson[i], mroomindex[i] (i < mChatroomCnt)
	public void SendRequestChatroomInfo(int crid) { }

	public static final int MSG_ENTERROOM = 105;
	// -> 29: mEnterRoomFeedback; LiveChatActivity then reads mChatroomId, mChatCrId, mChatUserCnt, mUserLon/mUserLat/mgender/mage/mRecvName/museruid/mChatComment[i]
	public void SendEnterRoom(int crid, int roomid, String pass) { }

	public static final int MSG_REQREVISECRCODE = 106;
	// -> 48: mEditFeedback (on 1 also mMyCrId = the new code)
	public void SendReqReviseCrcode(int crcode)
	{
		Send(new Pack(MSG_REQREVISECRCODE).num(crcode));
	}

	public static final int MSG_REMOVEACCOUNT = 107;
	// -> 36: no fields
	public void SendRemoveAccount(long uid)
	{
		Send(new Pack(MSG_REMOVEACCOUNT).num(uid));
	}

	// -- people, filter, top 10, visitors --

	public static final int MSG_REQUESTALLUSERINFO2 = 108;
	// -> 79: musercnt, mCurReceiveListPage, mNextflag, mpiccnt, mbytepic/mgender/mDist/mage/mheight/mweight/muserpicuid1-3/mpicflag/mRecvName/museruid/mloginflag/mDesc[i]; then 53 per picture (arg2 = row in page: mpicflag, mbytepic, mpicuid), then 99
	public void SendRequestAllUserInfo2(int type, int page) { }

	public static final int MSG_REQUESTSMALLPIC = 109;
	// -> 77: mbyteBigpic, mpicuid[0] (= the requested picuid)
	public void SendRequestSmallpic(int type, long picuid) { }

	public static final int MSG_LOCATION = 110;
	// -> no reply handled
	public void SendLocation(double lat, double lon) { }

	public static final int MSG_REQUESTFILTERINFO = 111;
	// -> 57: mfilterinfo.* ; 899 on connection failure
	public void SendRequestFilterInfo(int type) { }

	public static final int MSG_REQUESTEDITFILTERINFO = 112;
	// -> 58: mEditFeedback
	public void SendRequestEditFilterInfo(int filteron, int country, int ethnic, int lowage, int highage, int online, int withpic, int gender, int dist) { }

	public static final int MSG_REQUESTTOP10INFO = 113;
	// -> 66: mTop10Cnt, mpiccnt, mCurReceiveListPage (0), mbytepic/mgender/mDist/mage/mpicflag/mRecvName/museruid/mloginflag/mDesc[i]; then 53 per picture (arg2: mpicflag, mbytepic), then 99
	public void SendRequestTop10Info(int type) { }

	public static final int MSG_REQUESTCHECKLIST = 114;
	// -> 45: mCheckCnt, mpiccnt, mbMorePage, mCurReceiveListPage, mgender/mUserLon/mUserLat/mCheckDate/mage/mpicflag/mRecvName/museruid/mloginflag[i]; then 53 per picture (arg2: mpicflag, mbytepic), then 99
	public void SendRequestCheckList(int page, int type) { }

	// -- profile --

	public static final int MSG_REQUESTDTUSERINFO = 115;
	// -> 5: mdtuserinfo.*, then 49 per picture (arg2 = slot 0..4: mdtuserinfo.upicuid[slot], mbytepic[slot])
	public void SendRequestDtUserInfo(long uid) { }

	public static final int MSG_REQUESTFRIEND = 116;
	// -> 16: mReqFriendFeedback (code 1 = ask; codes 2 accept and 3 refuse: no reply handled)
	public void SendRequestFriend(long uid, int type) { }

	public static final int MSG_HOT = 117;
	// -> 6 or 68: mHotFeedback
	public void SendHot(long uid) { }

	public static final int MSG_BLOCKDATA = 118;
	// -> no reply handled
	public void SendBlockData(long uid) { }

	public static final int MSG_ABUSERDATA = 119;
	// -> 47: mAbuserFeedback
	public void SendAbuserData(long uid, String reason) { }

	public static final int MSG_REQUESTUSERBBS = 120;
	// -> 41: mCurReceiveUserBbsPage, mUserBbsNextflag, mBbsCnt, mbbspiccnt, mNewCnt/mNewtype/mNewSendUid, mBbsDate/mBbsCommentCnt/mBbsLikeCnt/mBbsPicflag/mBbsUid/mBbsShortContent[i]; then 52 per picture (arg2 = row in page: mBbsPicflag, mbyteBbspic), then 99
	public void SendRequestUserBbs(int page, long uid, int type) { }

	// -- my profile --

	public static final int MSG_REQUESTDTMYINFO = 121;
	// -> 20: mdtmyinfo.*
	public void SendRequestDtMyInfo() { }

	public static final int MSG_REQUESTMYPIC = 122;
	// -> 49 per picture (arg2 = slot 0..4: mdtmyinfo.upicuid[slot], mbytepic[slot]), then 56
	public void SendRequestMypic() { }

	public static final int MSG_REQREVISEBASIC = 123;
	// -> 21: mEditFeedback
	public void SendReqReviseBasic(int gender, String birthday, int height, int weight, int intrest, int ethnic, String name, String location, String message) { }

	public static final int MSG_REQREVISEDETAIL = 124;
	// -> 22: mEditFeedback
	public void SendReqReviseDetail(String hobby, int seeking, int preferage1, int preferage2, int preferbody, String profile) { }

	public static final int MSG_PICDATA2 = 125;
	// -> after the end chunk (index 999) of a thumbnail: 9: mMypicuid; nothing for the full-size upload
	public void SendPicData2(byte[] data, int index, int totallength, int length, int flag, int type)
	{
		Send(new Pack(MSG_PICDATA2).num(index).num(type).bin(java.util.Arrays.copyOf(data, length)));
	}

	// -- my people, chat --

	public static final int MSG_REQUESTFRIENDLIST = 126;
	// -> type 1: 17, type 2: 18: mFriendCnt, mpiccnt, mbMorePage, mCurReceiveListPage, mNewCnt/mNewtype/mNewSendUid, museruid/mage/mpicflag/mRecvName/mBbsShortContent (17)/mBbsDate (18)/mloginflag/mgender/mbytepic[i]; then 53 (17) or 54 (18) per picture (arg2: mpicflag, mbytepic), then 99
	public void SendRequestFriendList(int type, int page, int flag) { }

	public static final int MSG_REQUESTHOTLIST = 127;
	// -> 19: mHotCnt, mpiccnt, mbMorePage, mCurReceiveListPage, mNewCnt/mNewtype/mNewSendUid, museruid/mage/mpicflag/mRecvName/mBbsShortContent/mloginflag/mgender/mbytepic[i]; then 53 per picture (arg2: mpicflag, mbytepic), then 99
	public void SendRequestHotList(int type, int page, int flag) { }

	public static final int MSG_REQUESTDELBBS = 128;
	// -> 42: mDelBbsFeedback
	public void SendRequestDelBbs(long bbsuid) { }

	public static final int MSG_REQUESTDELFRIEND = 129;
	// -> no reply handled
	public void SendRequestDelFriend(long uid) { }

	public static final int MSG_REQUESTDELHOT = 130;
	// -> no reply handled
	public void SendRequestDelHot(long uid) { }

	public static final int MSG_REQUESTCHATS = 131;
	// -> 12: mCurReceiveListPage2, mNextSubflag, mTotalChatCnt, mChatContentCnt, mChatListuid, mMyName, mdtuserinfo.uname, mChatHostFlag/mChatDate/mChatContent[k] (newest first)
	public void SendRequestChats(int page, int remaincnt, long partneruid, long chatlistuid) { }

	public static final int MSG_REQUESTSPCINFO = 132;
	// -> 50: mSpcInfogender, mSpcInfopicflag, mbyteSpcpic
	public void SendRequestSpcInfo(long uid) { }

	public static final int MSG_CHATDATA = 133;
	// -> 3: mOneChat, mOneChatDate, mTotalChatCnt, mMyName
	public void SendChatData(long chatlistuid, long partneruid, String text, int type) { }

	public static final int MSG_REQUESTDTUSERIMSIINFO = 134;
	// -> 5: mdtuserinfo.* (no 49s are needed here)
	public void SendRequestDtUserImsiInfo(long uid) { }

	// -- mail list, notices, chat rooms --

	public static final int MSG_REQUESTMAILINFO = 135;
	// -> 11: mChatlistCnt, mbMorePage, mCurReceiveListPage, mNewCnt/mNewtype/mNewSendUid, mLastChatDate/museruid/mpicflag/mRecvName/mChatUid/mLastChat/mgender[i]; then 53 per picture (arg2: mpicflag, mbytepic), then 99
	public void SendRequestMailInfo(int page) { }

	public static final int MSG_REQUESTNOTICEINFO = 136;
	// -> 67: mNoticeCnt, mbMorePage, mCurReceiveListPage, mBbsUid/mBbsShortContent/mCheckDate[i]; then 99
	public void SendRequestNoticeInfo(int type, int page, long listuid) { }

	public static final int MSG_REQUESTDELMAILLIST = 137;
	// -> 51: no fields
	public void SendRequestDelMailList(long uid) { }

	public static final int MSG_REQUESTCHANNELINFO = 138;
	// -> 91: mRoomCnt, mroomid/mRoomName/mroomusercnt/mmaxroomusercnt/mgender/mage[i]
	public void SendRequestChannelInfo(int type) { }

	public static final int MSG_REQUESTCHANNELROOMINFO = 139;
	// -> 97: mChannelRoomFeedback, mpiccnt, mCurUsercnt, mgender/mpicuid/mRecvName/museruid[i]; then 53 per picture (arg2: mbytepic, mpicuid), then 99
	public void SendRequestChannelRoomInfo(int roomid) { }

	public static final int MSG_REQUESTMAKEROOM = 140;
	// -> 92: mMakeRoomFeedback; Room2Activity then reads mCurroomname, mCurroomId, mCurUsercnt, mCurMaxcnt, mChatContentCnt
	public void SendRequestMakeRoom(String name, int maxcnt) { }

	public static final int MSG_REQUESTENTERCHROOM = 141;
	// -> 93: mChannelRoomFeedback, mpiccnt; then 53 per picture, then 99; Room2Activity then reads mCurroomname, mCurroomId, mCurUsercnt, mCurMaxcnt, mpicuid/mbytepic/mgender/mRecvName/museruid[i]
	public void SendRequestEnterChroom(int roomid) { }

	public static final int MSG_ROOMCHAT = 142;
	// -> 98: mLiveChatFeedback, mCurChat, mCurTalkUid
	public void SendRoomChat(int roomid, String text, long uid) { }

	public static final int MSG_REQUESTPIC = 143;
	// -> 23: mbyteBigpic, mpicuid[0] (= the requested picuid)
	public void SendRequestpic(long picuid) { }

	public static final int MSG_REQUESTOUTCHROOM = 144;
	// -> no reply handled
	public void SendRequestOutChroom(int roomid) { }

	// -- live chat --

	public static final int MSG_LIVECHAT = 145;
	// -> 32: mLiveChatFeedback, mCurPartnerUid, mCurPartnerTermid, mCurTalkUid, mCurTalkName, mCurChat
	public void SendLiveChat(int termid, long uid, String text) { }

	public static final int MSG_OUTROOM = 146;
	// -> no reply handled
	public void SendOutRoom() { }

	public static final int MSG_REQUESTLIVECHATROOMINFO = 147;
	// -> 31: mChatUserCnt, mUserLon/mUserLat/mgender/mage/mRecvName/museruid/mChatComment[i]
	public void SendRequestLiveChatRoomInfo() { }

	public static final int MSG_REQUESTLIVECHATUSERINFO = 148;
	// -> 33: mLiveChatUserInfo.*, mbytepic[0] (null when picuid <= 0)
	public void SendRequestLiveChatUserInfo(long uid) { }

	public static final int MSG_REQUESTBIGPIC = 149;
	// -> 23: mbyteBigpic
	public void SendRequestBigpic(long picuid) { }

	// -- board --

	public static final int MSG_REQUESTBBS = 150;
	// -> 14 or 37: mCurReceiveListPage, mNextflag, mBbsCnt, mpiccnt, mbbspiccnt, mBbsDate/mBbsPicflag/mpicflag/mWriterName/mgender/mBbsUid/museruid/mBbsShortContent[i]; then 52 per post picture (arg2: mBbsPicflag, mbyteBbspic) and 53 per writer picture (arg2: mpicflag, mbytepic, mpicuid), then 99
	public void SendRequestBbs(int page) { }

	public static final int MSG_REQUESTDTBBSINFO = 151;
	// -> 40: mBbsDtContent, mDtBbsCommentCnt, mDtBbsLikeCnt, mbbsbigpiccnt, mbyteBbsBigpic[i]; then comment page 0 as 39 (53s, 99)
	public void SendRequestDtBbsInfo(long bbsuid) { }

	public static final int MSG_REQUESTCOMMENT = 152;
	// -> 39: mCurReceiveListPage2, mNextSubflag, mCommentCnt, mpiccnt, mCommentDate/mpicflag/mCommentName/mgender/mCommentUid/museruid/mCommentContent[i]; then 53 per picture (arg2: mpicflag, mbytepic), then 99
	public void SendRequestComment(int page, long bbsuid) { }

	public static final int MSG_UPLOADCOMMENTDATA2 = 153;
	// -> 38: mCommentFeedback, mDtBbsCommentCnt, mDtBbsLikeCnt
	public void SendUploadCommentData2(long bbsuid, long uid, String comment, int type) { }

	public static final int MSG_LIKEDATA = 154;
	// -> 46: mHotFeedback
	public void SendLikeData(long bbsuid) { }

	public static final int MSG_UPLOADBBSDATA = 155;
	// -> 15: no fields
	public void SendUploadBbsData(long picuid1, long picuid2, String text, int type) { }

	// ---- messages that arrive unasked, and the fields their handlers read ----
	// 899: connection lost or failed (NetThread's own code; also mCurPackType = -1): no fields
	// 60:  server asks for the push id again: no fields read (MenuActivity re-registers and writes mbReceiveReRegisterId = 0; it also polls mbReceiveReRegisterId == 1 on return)
	// 61:  someone checked my profile: mCheckName
	// 50:  (MenuActivity, after a push) special-user info: mSpcInfogender, mbyteSpcpic
	// 32:  live-chat invite or line from another user: mLiveChatFeedback, mCurPartnerUid, mCurPartnerTermid, mCurTalkUid, mCurTalkName, mCurChat
	// 34:  live-chat user joined: mAddLveChatUserInfo.lon, .lat, .gender, .age, .name, .uid, .comment
	// 35:  live-chat user left: mDelUserUid
	// 95:  chat-room user joined: mAddLveChatUserInfo.gender, .picuid, .name, .uid
	// 96:  chat-room user left: mDelUserUid
	// 98:  chat-room line from another user: mLiveChatFeedback, mCurChat, mCurTalkUid

	/** The server address setting: system properties ourtime.server.ip and ourtime.server.port. */
	public static String ServerIp()
	{
		return System.getProperty("ourtime.server.ip", "203.0.113.10");
	}

	public static int ServerPort()
	{
		return Integer.getInteger("ourtime.server.port", 10002);
	}

	/** Connects to the server; 1 when connected, 0 when not. */
	public int Connect()
	{
		try {
			s = new Socket();
			s.connect(new InetSocketAddress(ServerIp(), ServerPort()), 25000);
			s.setReceiveBufferSize(1024*40);
			s.setSendBufferSize(1024*40);
			return 1;
		} catch (Exception e) {
			Log.v(TAG, "connect "+e.getMessage());
			s = null;
			return 0;
		}
	}

	public void SetHandle(Handler handler)
	{
		mHandler = handler;
	}

	public void SetAppliction(OurtimeApp app)
	{
		mYapp = app;
	}

	public void CloseSocket()
	{
		try {
			Socket old = s;
			s = null;
			if ( old != null )
				old.close();
		} catch (Exception e) {
			Log.v(TAG, "close "+e.getMessage());
		}
	}

	/** Sends one request; any thread may call it. */
	void Send(Pack p)
	{
		try {
			Socket cur = s;
			if ( cur == null )
				return;
			synchronized (this) {
				p.Write(cur.getOutputStream());
			}
		} catch (Exception e) {
			Log.v(TAG, "send "+e.getMessage());
		}
	}

	public void SendLoginData(String id, String pass)
	{
		Send(new Pack(MSG_LOGIN).str(id).str(pass));
	}

	/** Sign-up: id and password, then the profile's first fields -> 1 with mRegFeedback (1 = made, 0 = id taken). */
	public void SendRegisterData(String id, String pass, String name, int gender, String birthday, int crcode)
	{
		Send(new Pack(MSG_REGISTER).str(id).str(pass).str(name).num(gender).str(birthday).num(crcode));
	}

	public void run()
	{
		try {
			InputStream istream = s.getInputStream();
			while ( s != null ) {
				Pack p = Pack.Read(istream);
				int type = p.type;
				int arg2 = Receive(type, p);
				mCurPackType = type;
				Handler h = mHandler;
				if ( h != null )
					h.sendMessage(h.obtainMessage(type, 0, arg2));
			}
		} catch (Exception e) {
			Log.v(TAG, "read "+e.getMessage());
		}
		mCurPackType = -1;
		Handler h = mHandler;
		if ( s != null && h != null )
			h.sendEmptyMessage(MSG_CONNECTFAIL);
	}

	/** Fills the fields from a reply's body; returns the message's arg2. */
	int Receive(int type, Pack p) throws IOException
	{
		int arg2 = 0;
		switch (type) {
		case 1:
			mRegFeedback = (int)p.num();
			break;
		case 23:
		case 77:
			mpicuid[0] = p.num();
			mbyteBigpic = p.bin();
			mBigbm = mbyteBigpic == null ? null : BitmapFactory.decodeByteArray(mbyteBigpic, 0, mbyteBigpic.length);
			break;
		case 52:
			arg2 = (int)p.num();
			mBbsPicflag[arg2] = (int)p.num();
			mbyteBbspic[arg2] = p.bin();
			break;
		case 53:
		case 54:
			arg2 = (int)p.num();
			mpicflag[arg2] = (int)p.num();
			mpicuid[arg2] = p.num();
			mbytepic[arg2] = p.bin();
			break;
		case 9:
			mMypicuid = p.num();
			break;
		case 13:
			mMyUid = p.num();
			mbMyRegId = (char)p.num();
			mbReceiveReRegisterId = (char)p.num();
			mMyCrId = (int)p.num();
			mMySextype = (int)p.num();
			mnewv1 = (int)p.num();
			mnewv2 = (int)p.num();
			mnewv3 = (int)p.num();
			mNewCnt = ReadNews(p);
			break;

		// start, settings and notices
		case 70:
			mMyLimitFlag = (int)p.num();
			break;
		case 60:
			mbReceiveReRegisterId = 1;
			break;
		case 48: {
			mEditFeedback = (int)p.num();
			int crcode = (int)p.num();
			if ( mEditFeedback == 1 )
				mMyCrId = crcode;
			break;
		}

		// people, filter, top 10 and visitors

		// profiles and pictures

		// my people and messages

		// chat rooms and live chat

		// board
		}
		return arg2;
	}

	/** Reads a list of pending notices: count, then type, sender uid and name each. */
	int ReadNews(Pack p) throws IOException
	{
		int cnt = (int)p.num();
		for ( int i = 0; i < cnt; i++ ) {
			int type = (int)p.num();
			long uid = p.num();
			String name = p.str();
			if ( i < mNewtype.length ) {
				mNewtype[i] = type;
				mNewSendUid[i] = uid;
			}
			if ( i == 0 )
				mNewName = name;
		}
		return Math.min(cnt, mNewtype.length);
	}

	/**
	 * One message of the wire: packets of a 3-byte header (length/256, length%256, last-packet
	 * flag) and up to 65535 bytes each; the joined body starts with the type byte, then numbers as
	 * %010d ASCII, texts as a %05d byte length and UTF-8, byte arrays as a %010d length (-1 for
	 * none) and the bytes.
	 */
	public static class Pack {
		public int type;
		ByteArrayOutputStream out;
		byte[] body;
		int pos = 1;

		public Pack(int type)
		{
			this.type = type;
			out = new ByteArrayOutputStream();
			out.write(type);
		}

		public Pack(byte[] body)
		{
			this.body = body;
			type = body.length > 0 ? body[0] & 0xff : 0;
		}

		public Pack num(long v)
		{
			out.writeBytes(String.format("%010d", v).getBytes());
			return this;
		}

		public Pack str(String v)
		{
			byte[] b = (v == null ? "" : v).getBytes(java.nio.charset.StandardCharsets.UTF_8);
			out.writeBytes(String.format("%05d", b.length).getBytes());
			out.writeBytes(b);
			return this;
		}

		public Pack bin(byte[] v)
		{
			num(v == null ? -1 : v.length);
			if ( v != null )
				out.writeBytes(v);
			return this;
		}

		public Pack raw(byte[] v)
		{
			out.writeBytes(v);
			return this;
		}

		public boolean more()
		{
			return pos < body.length;
		}

		public long num() throws IOException
		{
			return Long.parseLong(new String(Take(10)).trim());
		}

		public String str() throws IOException
		{
			int len = Integer.parseInt(new String(Take(5)));
			return new String(Take(len), java.nio.charset.StandardCharsets.UTF_8);
		}

		public byte[] bin() throws IOException
		{
			int len = (int)num();
			return len < 0 ? null : Take(len);
		}

		public byte[] Take(int len) throws IOException
		{
			if ( pos + len > body.length )
				throw new EOFException("short packet");
			byte[] b = java.util.Arrays.copyOfRange(body, pos, pos + len);
			pos += len;
			return b;
		}

		public void Write(OutputStream os) throws IOException
		{
			byte[] b = out.toByteArray();
			int off = 0;
			do {
				int len = Math.min(65535, b.length - off);
				os.write(new byte[] { (byte)(len/256), (byte)(len%256), (byte)(off + len == b.length ? 1 : 0) });
				os.write(b, off, len);
				off += len;
			} while ( off < b.length );
			os.flush();
		}

		/** Reads one whole message; throws at the end of the stream. */
		public static Pack Read(InputStream is) throws IOException
		{
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			int last;
			do {
				byte[] head = is.readNBytes(3);
				if ( head.length < 3 )
					throw new EOFException("closed");
				int len = (head[0] & 0xff) * 256 + (head[1] & 0xff);
				last = head[2];
				byte[] b = is.readNBytes(len);
				if ( b.length < len )
					throw new EOFException("closed");
				all.writeBytes(b);
			} while ( last == 0 );
			return new Pack(all.toByteArray());
		}
	}
}
