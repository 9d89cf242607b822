package swing.ourtime;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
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
	public void SendRequestChatroomInfo(int crid) { Send(new Pack(MSG_REQUESTCHATROOMINFO).num(crid)); }

	public static final int MSG_ENTERROOM = 105;
	// -> 29: mEnterRoomFeedback; LiveChatActivity then reads mChatroomId, mChatCrId, mChatUserCnt, mUserLon/mUserLat/mgender/mage/mRecvName/museruid/mChatComment[i]
	public void SendEnterRoom(int crid, int roomid, String pass) { Send(new Pack(MSG_ENTERROOM).num(crid).num(roomid).str(pass)); }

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
	public void SendRequestAllUserInfo2(int type, int page)
	{
		Send(new Pack(MSG_REQUESTALLUSERINFO2).num(type).num(page));
	}

	public static final int MSG_REQUESTSMALLPIC = 109;
	// -> 77: mbyteBigpic, mpicuid[0] (= the requested picuid)
	public void SendRequestSmallpic(int type, long picuid) { Send(new Pack(MSG_REQUESTSMALLPIC).num(type).num(picuid)); }

	public static final int MSG_LOCATION = 110;
	// -> no reply handled
	public void SendLocation(double lat, double lon)
	{
		Send(new Pack(MSG_LOCATION).str(String.valueOf(lat)).str(String.valueOf(lon)));
	}

	public static final int MSG_REQUESTFILTERINFO = 111;
	// -> 57: mfilterinfo.* ; 899 on connection failure
	public void SendRequestFilterInfo(int type)
	{
		Send(new Pack(MSG_REQUESTFILTERINFO).num(type));
	}

	public static final int MSG_REQUESTEDITFILTERINFO = 112;
	// -> 58: mEditFeedback
	public void SendRequestEditFilterInfo(int filteron, int country, int ethnic, int lowage, int highage, int online, int withpic, int gender, int dist)
	{
		Send(new Pack(MSG_REQUESTEDITFILTERINFO).num(filteron).num(country).num(ethnic).num(lowage).num(highage).num(online).num(withpic).num(gender).num(dist));
	}

	public static final int MSG_REQUESTTOP10INFO = 113;
	// -> 66: mTop10Cnt, mpiccnt, mCurReceiveListPage (0), mbytepic/mgender/mDist/mage/mpicflag/mRecvName/museruid/mloginflag/mDesc[i]; then 53 per picture (arg2: mpicflag, mbytepic), then 99
	public void SendRequestTop10Info(int type)
	{
		Send(new Pack(MSG_REQUESTTOP10INFO).num(type));
	}

	public static final int MSG_REQUESTCHECKLIST = 114;
	// -> 45: mCheckCnt, mCurReceiveListPage, mbMorePage, mpiccnt, my own mMylon/mMylat, mgender/mUserLon/mUserLat/mCheckDate/mage/mpicflag/mRecvName/museruid/mloginflag[i]; then 53 per picture (arg2: mpicflag, mbytepic), then 99
	public void SendRequestCheckList(int page, int type)
	{
		Send(new Pack(MSG_REQUESTCHECKLIST).num(page).num(type));
	}

	// -- profile --

	public static final int MSG_REQUESTDTUSERINFO = 115;
	// -> 5: mdtuserinfo.* (upicuid[0..4] too), then 49 per picture (arg2 = slot 0..4: mbytepic[slot]); the server records a check (61 to that user)
	public void SendRequestDtUserInfo(long uid) { Send(new Pack(MSG_REQUESTDTUSERINFO).num(uid)); }

	public static final int MSG_REQUESTFRIEND = 116;
	// -> 16: mReqFriendFeedback (code 1 = ask; codes 2 accept and 3 refuse: no reply handled)
	public void SendRequestFriend(long uid, int type) { Send(new Pack(MSG_REQUESTFRIEND).num(uid).num(type)); }

	public static final int MSG_HOT = 117;
	// -> 6 or 68: mHotFeedback
	public void SendHot(long uid) { Send(new Pack(MSG_HOT).num(uid)); }

	public static final int MSG_BLOCKDATA = 118;
	// -> no reply handled
	public void SendBlockData(long uid) { Send(new Pack(MSG_BLOCKDATA).num(uid)); }

	public static final int MSG_ABUSERDATA = 119;
	// -> 47: mAbuserFeedback
	public void SendAbuserData(long uid, String reason) { Send(new Pack(MSG_ABUSERDATA).num(uid).str(reason)); }

	public static final int MSG_REQUESTUSERBBS = 120;
	// -> 41: mCurReceiveUserBbsPage, mUserBbsNextflag, mBbsCnt, mbbspiccnt, mNewCnt/mNewtype/mNewSendUid, mBbsDate/mBbsCommentCnt/mBbsLikeCnt/mBbsPicflag/mBbsUid/mBbsShortContent[i]; then 52 per picture (arg2 = row in page: mBbsPicflag, mbyteBbspic), then 99
	public void SendRequestUserBbs(int page, long uid, int type)
	{
		Send(new Pack(MSG_REQUESTUSERBBS).num(page).num(uid).num(type));
	}

	// -- my profile --

	public static final int MSG_REQUESTDTMYINFO = 121;
	// -> 20: mdtmyinfo.* (upicuid[0..4] too)
	public void SendRequestDtMyInfo() { Send(new Pack(MSG_REQUESTDTMYINFO)); }

	public static final int MSG_REQUESTMYPIC = 122;
	// -> 49 per picture (arg2 = slot 0..4: mbytepic[slot]; the uids came with 20), then 56
	public void SendRequestMypic() { Send(new Pack(MSG_REQUESTMYPIC)); }

	public static final int MSG_REQREVISEBASIC = 123;
	// -> 21: mEditFeedback
	public void SendReqReviseBasic(int gender, String birthday, int height, int weight, int intrest, int ethnic, String name, String location, String message)
	{
		Send(new Pack(MSG_REQREVISEBASIC).num(gender).str(birthday).num(height).num(weight).num(intrest).num(ethnic).str(name).str(location).str(message));
	}

	public static final int MSG_REQREVISEDETAIL = 124;
	// -> 22: mEditFeedback
	public void SendReqReviseDetail(String hobby, int seeking, int preferage1, int preferage2, int preferbody, String profile)
	{
		Send(new Pack(MSG_REQREVISEDETAIL).str(hobby).num(seeking).num(preferage1).num(preferage2).num(preferbody).str(profile));
	}

	public static final int MSG_PICDATA2 = 125;
	// -> after the end chunk (index 999) of a thumbnail: 9: mMypicuid; nothing for the full-size upload
	public void SendPicData2(byte[] data, int index, int totallength, int length, int flag, int type)
	{
		Send(new Pack(MSG_PICDATA2).num(index).num(type).bin(java.util.Arrays.copyOf(data, length)));
	}

	public static final int MSG_REQUESTDELPIC = 156;
	// -> 24: mEditFeedback (1 = deleted; PictureActivity, my own picture)
	public void SendRequestDelPic(long picuid) { Send(new Pack(MSG_REQUESTDELPIC).num(picuid)); }

	// -- my people, chat --

	public static final int MSG_REQUESTFRIENDLIST = 126;
	// -> type 1: 17, type 2: 18: mFriendCnt, mpiccnt, mbMorePage, mCurReceiveListPage, mNewCnt/mNewtype/mNewSendUid, museruid/mage/mpicflag/mRecvName/mBbsShortContent (17)/mBbsDate (18)/mloginflag/mgender[i]; then 53 (17) or 54 (18) per picture (arg2: mpicflag, mbytepic), then 99
	public void SendRequestFriendList(int type, int page, int flag) { Send(new Pack(MSG_REQUESTFRIENDLIST).num(type).num(page)); }

	public static final int MSG_REQUESTHOTLIST = 127;
	// -> 19: mHotCnt, mpiccnt, mbMorePage, mCurReceiveListPage, mNewCnt/mNewtype/mNewSendUid, museruid/mage/mpicflag/mRecvName/mBbsShortContent/mloginflag/mgender[i]; then 53 per picture (arg2: mpicflag, mbytepic), then 99
	public void SendRequestHotList(int type, int page, int flag) { Send(new Pack(MSG_REQUESTHOTLIST).num(type).num(page)); }

	public static final int MSG_REQUESTDELBBS = 128;
	// -> 42: mDelBbsFeedback
	public void SendRequestDelBbs(long bbsuid)
	{
		Send(new Pack(MSG_REQUESTDELBBS).num(bbsuid));
	}

	public static final int MSG_REQUESTDELFRIEND = 129;
	// -> no reply handled
	public void SendRequestDelFriend(long uid) { Send(new Pack(MSG_REQUESTDELFRIEND).num(uid)); }

	public static final int MSG_REQUESTDELHOT = 130;
	// -> no reply handled
	public void SendRequestDelHot(long uid) { Send(new Pack(MSG_REQUESTDELHOT).num(uid)); }

	public static final int MSG_REQUESTCHATS = 131;
	// -> 12: mCurReceiveListPage2, mNextSubflag, mTotalChatCnt, mChatContentCnt, mChatListuid, mMyName, mdtuserinfo.uname, mChatHostFlag/mChatDate/mChatContent[k] (newest first)
	public void SendRequestChats(int page, int remaincnt, long partneruid, long chatlistuid) { Send(new Pack(MSG_REQUESTCHATS).num(page).num(partneruid)); }

	public static final int MSG_REQUESTSPCINFO = 132;
	// -> 50: mSpcInfogender, mSpcInfopicflag, mbyteSpcpic
	public void SendRequestSpcInfo(long uid) { Send(new Pack(MSG_REQUESTSPCINFO).num(uid)); }

	public static final int MSG_CHATDATA = 133;
	// -> 3: mOneChat, mOneChatDate, mTotalChatCnt, mMyName
	public void SendChatData(long chatlistuid, long partneruid, String text, int type) { Send(new Pack(MSG_CHATDATA).num(partneruid).str(text)); }

	public static final int MSG_REQUESTDTUSERIMSIINFO = 134;
	// -> 5: mdtuserinfo.* (no 49s are needed here)
	public void SendRequestDtUserImsiInfo(long uid) { Send(new Pack(MSG_REQUESTDTUSERIMSIINFO).num(uid)); }

	// -- mail list, notices, chat rooms --

	public static final int MSG_REQUESTMAILINFO = 135;
	// -> 11: mChatlistCnt, mbMorePage, mCurReceiveListPage, mNewCnt/mNewtype/mNewSendUid, mLastChatDate/museruid/mpicflag/mRecvName/mChatUid/mLastChat/mgender[i]; then 53 per picture (arg2: mpicflag, mbytepic), then 99
	public void SendRequestMailInfo(int page) { Send(new Pack(MSG_REQUESTMAILINFO).num(page)); }

	public static final int MSG_REQUESTNOTICEINFO = 136;
	// -> 67: mNoticeCnt, mbMorePage, mCurReceiveListPage, mBbsUid/mBbsShortContent/mCheckDate[i]; then 99
	public void SendRequestNoticeInfo(int type, int page, long listuid) { Send(new Pack(MSG_REQUESTNOTICEINFO).num(type).num(page).num(listuid)); }

	public static final int MSG_REQUESTDELMAILLIST = 137;
	// -> 51: no fields
	public void SendRequestDelMailList(long uid) { Send(new Pack(MSG_REQUESTDELMAILLIST).num(uid)); }

	public static final int MSG_REQUESTCHANNELINFO = 138;
	// -> 91: mRoomCnt, mroomid/mRoomName/mroomusercnt/mmaxroomusercnt/mgender/mage[i]
	public void SendRequestChannelInfo(int type) { Send(new Pack(MSG_REQUESTCHANNELINFO).num(type)); }

	public static final int MSG_REQUESTCHANNELROOMINFO = 139;
	// -> 97: mChannelRoomFeedback, mpiccnt, mCurUsercnt, mgender/mpicuid/mRecvName/museruid[i]; then 53 per picture (arg2: mbytepic, mpicuid), then 99
	public void SendRequestChannelRoomInfo(int roomid) { Send(new Pack(MSG_REQUESTCHANNELROOMINFO).num(roomid)); }

	public static final int MSG_REQUESTMAKEROOM = 140;
	// -> 92: mMakeRoomFeedback; Room2Activity then reads mCurroomname, mCurroomId, mCurUsercnt, mCurMaxcnt, mChatContentCnt
	public void SendRequestMakeRoom(String name, int maxcnt) { Send(new Pack(MSG_REQUESTMAKEROOM).str(name).num(maxcnt)); }

	public static final int MSG_REQUESTENTERCHROOM = 141;
	// -> 93: mChannelRoomFeedback, mpiccnt; then 53 per picture, then 99; Room2Activity then reads mCurroomname, mCurroomId, mCurUsercnt, mCurMaxcnt, mpicuid/mbytepic/mgender/mRecvName/museruid[i]
	public void SendRequestEnterChroom(int roomid) { Send(new Pack(MSG_REQUESTENTERCHROOM).num(roomid)); }

	public static final int MSG_ROOMCHAT = 142;
	// -> 98: mLiveChatFeedback, mCurChat, mCurTalkUid
	public void SendRoomChat(int roomid, String text, long uid) { Send(new Pack(MSG_ROOMCHAT).num(roomid).str(text).num(uid)); }

	public static final int MSG_REQUESTPIC = 143;
	// -> 23: mbyteBigpic, mpicuid[0] (= the requested picuid)
	public void SendRequestpic(long picuid) { Send(new Pack(MSG_REQUESTPIC).num(picuid)); }

	public static final int MSG_REQUESTOUTCHROOM = 144;
	// -> no reply handled
	public void SendRequestOutChroom(int roomid) { Send(new Pack(MSG_REQUESTOUTCHROOM).num(roomid)); }

	// -- live chat --

	public static final int MSG_LIVECHAT = 145;
	// -> 32: mLiveChatFeedback, mCurPartnerUid, mCurPartnerTermid, mCurTalkUid, mCurTalkName, mCurChat
	public void SendLiveChat(int termid, long uid, String text) { Send(new Pack(MSG_LIVECHAT).num(termid).num(uid).str(text)); }

	public static final int MSG_OUTROOM = 146;
	// -> no reply handled
	public void SendOutRoom() { Send(new Pack(MSG_OUTROOM)); }

	public static final int MSG_REQUESTLIVECHATROOMINFO = 147;
	// -> 31: mChatUserCnt, mUserLon/mUserLat/mgender/mage/mRecvName/museruid/mChatComment[i]
	public void SendRequestLiveChatRoomInfo() { Send(new Pack(MSG_REQUESTLIVECHATROOMINFO)); }

	public static final int MSG_REQUESTLIVECHATUSERINFO = 148;
	// -> 33: mLiveChatUserInfo.*, mbytepic[0] (null when picuid <= 0)
	public void SendRequestLiveChatUserInfo(long uid) { Send(new Pack(MSG_REQUESTLIVECHATUSERINFO).num(uid)); }

	public static final int MSG_REQUESTBIGPIC = 149;
	// -> 23: mbyteBigpic
	public void SendRequestBigpic(long picuid) { Send(new Pack(MSG_REQUESTBIGPIC).num(picuid)); }

	// -- board --

	public static final int MSG_REQUESTBBS = 150;
	// -> 14 or 37: mCurReceiveListPage, mNextflag, mBbsCnt, mpiccnt, mbbspiccnt, mBbsDate/mBbsPicflag/mpicflag/mWriterName/mgender/mBbsUid/museruid/mBbsShortContent[i]; then 52 per post picture (arg2: mBbsPicflag, mbyteBbspic) and 53 per writer picture (arg2: mpicflag, mbytepic, mpicuid), then 99
	public void SendRequestBbs(int page)
	{
		Send(new Pack(MSG_REQUESTBBS).num(page));
	}

	public static final int MSG_REQUESTDTBBSINFO = 151;
	// -> 40: mBbsDtContent, mDtBbsCommentCnt, mDtBbsLikeCnt, mbbsbigpiccnt, mbyteBbsBigpic[i]; then comment page 0 as 39 (53s, 99)
	public void SendRequestDtBbsInfo(long bbsuid)
	{
		Send(new Pack(MSG_REQUESTDTBBSINFO).num(bbsuid));
	}

	public static final int MSG_REQUESTCOMMENT = 152;
	// -> 39: mCurReceiveListPage2, mNextSubflag, mCommentCnt, mpiccnt, mCommentDate/mpicflag/mCommentName/mgender/mCommentUid/museruid/mCommentContent[i]; then 53 per picture (arg2: mpicflag, mbytepic), then 99
	public void SendRequestComment(int page, long bbsuid)
	{
		Send(new Pack(MSG_REQUESTCOMMENT).num(page).num(bbsuid));
	}

	public static final int MSG_UPLOADCOMMENTDATA2 = 153;
	// -> 38: mCommentFeedback, mDtBbsCommentCnt, mDtBbsLikeCnt
	public void SendUploadCommentData2(long bbsuid, long uid, String comment, int type)
	{
		Send(new Pack(MSG_UPLOADCOMMENTDATA2).num(bbsuid).num(uid).str(comment).num(type));
	}

	public static final int MSG_LIKEDATA = 154;
	// -> 46: mHotFeedback
	public void SendLikeData(long bbsuid)
	{
		Send(new Pack(MSG_LIKEDATA).num(bbsuid));
	}

	public static final int MSG_UPLOADBBSDATA = 155;
	// -> 15: no fields
	public void SendUploadBbsData(long picuid1, long picuid2, String text, int type)
	{
		Send(new Pack(MSG_UPLOADBBSDATA).num(picuid1).num(picuid2).str(text).num(type));
	}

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

	/** FirstviewActivity hands the app over; nothing here needs it. */
	public void SetAppliction(OurtimeApp app)
	{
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
			mMyName = p.str();
			mMyGender = (int)p.num();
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
		case 79:
			musercnt = (int)p.num();
			mCurReceiveListPage = (int)p.num();
			mNextflag = (int)p.num();
			mpiccnt = (int)p.num();
			for ( int i = 0; i < musercnt; i++ ) {
				mgender[i] = (int)p.num();
				mDist[i] = Double.parseDouble(p.str());
				mage[i] = (int)p.num();
				mheight[i] = (int)p.num();
				mweight[i] = (int)p.num();
				muserpicuid1[i] = p.num();
				muserpicuid2[i] = p.num();
				muserpicuid3[i] = p.num();
				mpicflag[i] = (int)p.num();
				mRecvName[i] = p.str();
				museruid[i] = p.num();
				mloginflag[i] = (int)p.num();
				mDesc[i] = p.str();
			}
			break;
		case 57:
			mfilterinfo.mfilteron = (int)p.num();
			mfilterinfo.mcountry = (int)p.num();
			mfilterinfo.methnic = (int)p.num();
			mfilterinfo.mlowage = (int)p.num();
			mfilterinfo.mhighage = (int)p.num();
			mfilterinfo.monline = (int)p.num();
			mfilterinfo.mwithpic = (int)p.num();
			mfilterinfo.mgender = (int)p.num();
			mfilterinfo.mdist = (int)p.num();
			break;
		case 58:
			mEditFeedback = (int)p.num();
			break;
		case 66:
			mTop10Cnt = (int)p.num();
			mCurReceiveListPage = (int)p.num();
			mpiccnt = (int)p.num();
			for ( int i = 0; i < mTop10Cnt; i++ ) {
				mgender[i] = (int)p.num();
				mDist[i] = Double.parseDouble(p.str());
				mage[i] = (int)p.num();
				mpicflag[i] = (int)p.num();
				mRecvName[i] = p.str();
				museruid[i] = p.num();
				mloginflag[i] = (int)p.num();
				mDesc[i] = p.str();
			}
			break;
		case 45:
			mCheckCnt = (int)p.num();
			mCurReceiveListPage = (int)p.num();
			mbMorePage = (int)p.num();
			mpiccnt = (int)p.num();
			mMylon = Double.parseDouble(p.str());
			mMylat = Double.parseDouble(p.str());
			for ( int i = 0; i < mCheckCnt; i++ ) {
				mgender[i] = (int)p.num();
				mUserLon[i] = Double.parseDouble(p.str());
				mUserLat[i] = Double.parseDouble(p.str());
				mCheckDate[i] = p.str();
				mage[i] = (int)p.num();
				mpicflag[i] = (int)p.num();
				mRecvName[i] = p.str();
				museruid[i] = p.num();
				mloginflag[i] = (int)p.num();
			}
			break;

		// profiles and pictures
		case 5:
			ReadUserInfo(p);
			break;
		case 49:
			arg2 = (int)p.num();
			mbytepic[arg2] = p.bin();
			break;
		case 20:
			mdtmyinfo.name = p.str();
			mdtmyinfo.message = p.str();
			mdtmyinfo.location = p.str();
			mdtmyinfo.preferage1 = (int)p.num();
			mdtmyinfo.preferage2 = (int)p.num();
			mdtmyinfo.gender = (int)p.num();
			mdtmyinfo.birthday = p.str();
			mdtmyinfo.height = (int)p.num();
			mdtmyinfo.weight = (int)p.num();
			mdtmyinfo.preferbody = (int)p.num();
			mdtmyinfo.intrest = (int)p.num();
			mdtmyinfo.ethnic = (int)p.num();
			mdtmyinfo.seeking = (int)p.num();
			mdtmyinfo.hobby = p.str();
			mdtmyinfo.profile = p.str();
			for ( int i = 0; i < 5; i++ )
				mdtmyinfo.upicuid[i] = p.num();
			break;
		case 21:
		case 22:
		case 24:
			mEditFeedback = (int)p.num();
			break;
		case 47:
			mAbuserFeedback = (int)p.num();
			break;
		case 61:
			mCheckName = p.str();
			break;

		// my people and messages
		case 16:
			mReqFriendFeedback = (int)p.num();
			break;
		case 6:
		case 68:
			mHotFeedback = (char)p.num();
			break;
		case 17:
		case 18:
		case 19: {
			int cnt = (int)p.num();
			if ( type == 19 )
				mHotCnt = cnt;
			else
				mFriendCnt = cnt;
			mpiccnt = (int)p.num();
			mbMorePage = (int)p.num();
			mCurReceiveListPage = (int)p.num();
			mNewCnt = ReadNews(p);
			for ( int i = 0; i < cnt; i++ ) {
				museruid[i] = p.num();
				mage[i] = (int)p.num();
				mpicflag[i] = (int)p.num();
				mRecvName[i] = p.str();
				if ( type == 18 )
					mBbsDate[i] = p.str();
				else
					mBbsShortContent[i] = p.str();
				mloginflag[i] = (int)p.num();
				mgender[i] = (int)p.num();
			}
			break;
		}
		case 12:
			mCurReceiveListPage2 = (int)p.num();
			mNextSubflag = (int)p.num();
			mTotalChatCnt = (int)p.num();
			mChatContentCnt = (int)p.num();
			mChatListuid = p.num();
			mMyName = p.str();
			mdtuserinfo.uname = p.str();
			for ( int k = 0; k < mChatContentCnt; k++ ) {
				mChatHostFlag[k] = (char)p.num();
				mChatDate[k] = p.str();
				mChatContent[k] = p.str();
			}
			break;
		case 3:
			mOneChat = p.str();
			mOneChatDate = p.str();
			mTotalChatCnt = (int)p.num();
			mMyName = p.str();
			break;
		case 50:
			mSpcInfogender = (int)p.num();
			mSpcInfopicflag = (int)p.num();
			mbyteSpcpic = p.bin();
			break;
		case 11:
			mChatlistCnt = (int)p.num();
			mbMorePage = (int)p.num();
			mCurReceiveListPage = (int)p.num();
			mNewCnt = ReadNews(p);
			for ( int i = 0; i < mChatlistCnt; i++ ) {
				mLastChatDate[i] = p.str();
				museruid[i] = p.num();
				mpicflag[i] = (int)p.num();
				mRecvName[i] = p.str();
				mChatUid[i] = p.num();
				mLastChat[i] = p.str();
				mgender[i] = (int)p.num();
			}
			break;
		case 67:
			mNoticeCnt = (int)p.num();
			mbMorePage = (int)p.num();
			mCurReceiveListPage = (int)p.num();
			for ( int i = 0; i < mNoticeCnt; i++ ) {
				mBbsUid[i] = p.num();
				mBbsShortContent[i] = p.str();
				mCheckDate[i] = p.str();
			}
			break;

		// chat rooms and live chat
		case 91:
			mRoomCnt = (int)p.num();
			for ( int i = 0; i < mRoomCnt; i++ ) {
				mroomid[i] = (int)p.num();
				mRoomName[i] = p.str();
				mroomusercnt[i] = (int)p.num();
				mmaxroomusercnt[i] = (int)p.num();
				mgender[i] = (int)p.num();
				mage[i] = (int)p.num();
			}
			break;
		case 92:
			mMakeRoomFeedback = (char)p.num();
			if ( mMakeRoomFeedback == 1 )
				ReadRoom(p);
			break;
		case 93:
		case 97:
			mChannelRoomFeedback = (int)p.num();
			mpiccnt = 0;
			mCurUsercnt = 0;
			if ( mChannelRoomFeedback == 1 ) {
				mpiccnt = (int)p.num();
				ReadRoom(p);
				for ( int i = 0; i < mCurUsercnt; i++ ) {
					mgender[i] = (int)p.num();
					mpicuid[i] = p.num();
					mRecvName[i] = p.str();
					museruid[i] = p.num();
					mbytepic[i] = null;
				}
			}
			break;
		case 95:
			mAddLveChatUserInfo.gender = (char)p.num();
			mAddLveChatUserInfo.picuid = p.num();
			mAddLveChatUserInfo.name = p.str();
			mAddLveChatUserInfo.uid = p.num();
			break;
		case 35:
		case 96:
			mDelUserUid = p.num();
			break;
		case 98:
			mLiveChatFeedback = (char)p.num();
			mCurChat = p.str();
			mCurTalkUid = p.num();
			break;
		case 55:
			mChatRoomInfoFeedback = (int)p.num();
			mChatroomCnt = (int)p.num();
			for ( int i = 0; i < mChatroomCnt; i++ ) {
				mcurperson[i] = (int)p.num();
				mtotalperson[i] = (int)p.num();
				mroomindex[i] = (int)p.num();
			}
			break;
		case 29:
			mEnterRoomFeedback = (int)p.num();
			if ( mEnterRoomFeedback == 1 ) {
				mChatroomId = (int)p.num();
				mChatCrId = (int)p.num();
				ReadLiveUsers(p);
			}
			break;
		case 31:
			ReadLiveUsers(p);
			break;
		case 34:
			mAddLveChatUserInfo.lon = Double.parseDouble(p.str());
			mAddLveChatUserInfo.lat = Double.parseDouble(p.str());
			mAddLveChatUserInfo.gender = (char)p.num();
			mAddLveChatUserInfo.age = (int)p.num();
			mAddLveChatUserInfo.name = p.str();
			mAddLveChatUserInfo.uid = p.num();
			mAddLveChatUserInfo.comment = p.str();
			break;
		case 33:
			mLiveChatUserInfo.uid = p.num();
			mLiveChatUserInfo.termid = (int)p.num();
			mLiveChatUserInfo.picuid = p.num();
			mLiveChatUserInfo.gender = (char)p.num();
			mLiveChatUserInfo.name = p.str();
			mLiveChatUserInfo.age = (int)p.num();
			mLiveChatUserInfo.height = (int)p.num();
			mLiveChatUserInfo.weight = (int)p.num();
			mLiveChatUserInfo.comment = p.str();
			mLiveChatUserInfo.ethnic = (int)p.num();
			mbytepic[0] = p.bin();
			break;
		case 32:
			mLiveChatFeedback = (char)p.num();
			mCurPartnerUid = p.num();
			mCurPartnerTermid = (int)p.num();
			mCurTalkUid = p.num();
			mCurTalkName = p.str();
			mCurChat = p.str();
			break;

		// board
		case 14:
		case 37:
			mCurReceiveListPage = (int)p.num();
			mNextflag = (int)p.num();
			mBbsCnt = (int)p.num();
			mpiccnt = (int)p.num();
			mbbspiccnt = (int)p.num();
			for ( int i = 0; i < mBbsCnt; i++ ) {
				mBbsDate[i] = p.str();
				mBbsPicflag[i] = (int)p.num();
				mpicflag[i] = (int)p.num();
				mWriterName[i] = p.str();
				mgender[i] = (int)p.num();
				mBbsUid[i] = p.num();
				museruid[i] = p.num();
				mBbsShortContent[i] = p.str();
			}
			break;
		case 40:
			mBbsDtContent = p.str();
			mDtBbsCommentCnt = (int)p.num();
			mDtBbsLikeCnt = (int)p.num();
			mbbsbigpiccnt = (int)p.num();
			for ( int i = 0; i < mbbsbigpiccnt; i++ )
				mbyteBbsBigpic[i] = p.bin();
			break;
		case 39:
			mCurReceiveListPage2 = (int)p.num();
			mNextSubflag = (int)p.num();
			mCommentCnt = (int)p.num();
			mpiccnt = (int)p.num();
			for ( int i = 0; i < mCommentCnt; i++ ) {
				mCommentDate[i] = p.str();
				mpicflag[i] = (int)p.num();
				mCommentName[i] = p.str();
				mgender[i] = (int)p.num();
				mCommentUid[i] = p.num();
				museruid[i] = p.num();
				mCommentContent[i] = p.str();
			}
			break;
		case 38:
			mCommentFeedback = (char)p.num();
			mDtBbsCommentCnt = (int)p.num();
			mDtBbsLikeCnt = (int)p.num();
			break;
		case 46:
			mHotFeedback = (char)p.num();
			break;
		case 41:
			mCurReceiveUserBbsPage = (int)p.num();
			mUserBbsNextflag = (int)p.num();
			mBbsCnt = (int)p.num();
			mbbspiccnt = (int)p.num();
			mNewCnt = ReadNews(p);
			for ( int i = 0; i < mBbsCnt; i++ ) {
				mBbsDate[i] = p.str();
				mBbsCommentCnt[i] = (int)p.num();
				mBbsLikeCnt[i] = (int)p.num();
				mBbsPicflag[i] = (int)p.num();
				mBbsUid[i] = p.num();
				mBbsShortContent[i] = p.str();
			}
			break;
		case 42:
			mDelBbsFeedback = (int)p.num();
			break;
		}
		return arg2;
	}

	/** A chat room (92, 93, 97): its name, id, number of users and capacity. */
	void ReadRoom(Pack p) throws IOException
	{
		mCurroomname = p.str();
		mCurroomId = (int)p.num();
		mCurUsercnt = (int)p.num();
		mCurMaxcnt = (int)p.num();
	}

	/** A live-chat room's users (29, 31): count, then longitude, latitude, gender, age, name, uid and comment each. */
	void ReadLiveUsers(Pack p) throws IOException
	{
		mChatUserCnt = (int)p.num();
		for ( int i = 0; i < mChatUserCnt; i++ ) {
			mUserLon[i] = Double.parseDouble(p.str());
			mUserLat[i] = Double.parseDouble(p.str());
			mgender[i] = (int)p.num();
			mage[i] = (int)p.num();
			mRecvName[i] = p.str();
			museruid[i] = p.num();
			mChatComment[i] = p.str();
		}
	}

	/** Another user's detail (5): the profile, the distance's position and five picture uids (0 = none). */
	void ReadUserInfo(Pack p) throws IOException
	{
		mdtuserinfo.uid = p.num();
		mdtuserinfo.uname = p.str();
		mdtuserinfo.lastlogin = p.str();
		mdtuserinfo.umessage = p.str();
		mdtuserinfo.ulon = Double.parseDouble(p.str());
		mdtuserinfo.ulat = Double.parseDouble(p.str());
		mdtuserinfo.ulocation = p.str();
		mdtuserinfo.ugender = (int)p.num();
		mdtuserinfo.uage = (int)p.num();
		mdtuserinfo.uheight = (int)p.num();
		mdtuserinfo.uweight = (int)p.num();
		mdtuserinfo.uintrest = (int)p.num();
		mdtuserinfo.uethnic = (int)p.num();
		mdtuserinfo.useeking = (int)p.num();
		mdtuserinfo.preferage1 = (int)p.num();
		mdtuserinfo.preferage2 = (int)p.num();
		mdtuserinfo.upreferbody = (int)p.num();
		mdtuserinfo.uhobby = p.str();
		mdtuserinfo.uprofile = p.str();
		for ( int i = 0; i < 5; i++ )
			mdtuserinfo.upicuid[i] = p.num();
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
			raw(String.format("%010d", v).getBytes());
			return this;
		}

		public Pack str(String v)
		{
			byte[] b = (v == null ? "" : v).getBytes(java.nio.charset.Charset.forName("UTF-8"));
			raw(String.format("%05d", b.length).getBytes());
			raw(b);
			return this;
		}

		public Pack bin(byte[] v)
		{
			num(v == null ? -1 : v.length);
			if ( v != null )
				raw(v);
			return this;
		}

		public Pack raw(byte[] v)
		{
			out.write(v, 0, v.length);
			return this;
		}

		public long num() throws IOException
		{
			return Long.parseLong(new String(Take(10)).trim());
		}

		public String str() throws IOException
		{
			int len = Integer.parseInt(new String(Take(5)));
			return new String(Take(len), java.nio.charset.Charset.forName("UTF-8"));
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
			DataInputStream in = new DataInputStream(is);
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			int last;
			do {
				byte[] head = new byte[3];
				in.readFully(head);
				int len = (head[0] & 0xff) * 256 + (head[1] & 0xff);
				last = head[2];
				byte[] b = new byte[len];
				in.readFully(b);
				all.write(b, 0, len);
			} while ( last == 0 );
			return new Pack(all.toByteArray());
		}
	}
}
