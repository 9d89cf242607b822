/*
 * Stand-in for the app's server (the real one is not part of this project). One small program that
 * keeps its data in memory and answers NetThread's requests and CheckService's poll on a loopback
 * port, in the framing of NetThread.Pack. Start: OurtimeServer [port] [version a.b.c]; each line on
 * its standard input is then posted as a notice to every user (Hello).
 */
package ourtime.server;

import swing.ourtime.NetThread;
import swing.ourtime.NetThread.Pack;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class OurtimeServer extends Thread {

	public static final int POLL = 0x45;

	final ServerSocket ss;
	final int[] version = new int[3];
	long nextUid = 1, nextPicUid = 1;
	public final Map<Long, User> users = new LinkedHashMap<>();
	/** Every picture (profiles, posts) by its uid. */
	public final Map<Long, Pic> pics = new LinkedHashMap<>();
	/** Board posts, oldest first. */
	public final List<Post> posts = new ArrayList<>();
	long nextPostUid = 1;
	/** Chat rooms that users made, oldest first; the live-chat rooms by country code. */
	public final List<Room> rooms = new ArrayList<>();
	public final Map<Integer, List<Room>> liveRooms = new LinkedHashMap<>();
	int nextRoomId = 1, nextTermid = 1;
	static final int LIVEROOMS = 5, LIVECAP = 20;
	/** Conversations, the one with the newest message last. */
	public final List<Talk> talks = new ArrayList<>();
	long nextTalkUid = 1;
	/** The notices to every user that the mailbox's notice page lists ("Say Hi"), oldest first; datauid is each one's list uid. */
	public final List<Notice> hellos = new ArrayList<>();

	/** One account with its profile, its relations to others and its notices. */
	public static class User {
		public long uid;
		public String id, pass, name = "", birthday = "", location = "", message = "", profile = "";
		public int gender, height, weight, ethnic, intrest, seeking, preferage1, preferage2, preferbody, crid;
		public int[] hobby = new int[14];
		public double lat, lon;
		public String regid = "", lastlogin = "";
		public int[] filter = { 0, 0, 0, 14, 99, 0, 0, 0, 0 };
		public final List<Pic> pics = new ArrayList<>();
		/** friends: both ways; requests: uids that asked me; hots: uids I sent a hot; blocks: uids I blocked. */
		public final Set<Long> friends = new HashSet<>(), requests = new HashSet<>(), hots = new HashSet<>(), blocks = new HashSet<>();
		public final List<Notice> notices = new ArrayList<>();
		/** My notices not yet seen in a list: the new marks of the list replies. */
		public final List<Notice> news = new ArrayList<>();
		/** When each user in requests asked me. */
		public final Map<Long, String> askdates = new HashMap<>();
		/** Who opened my profile, newest last. */
		public final List<Check> visitors = new ArrayList<>();
		/** Abuse reports about me: the reporter's uid and the reason chosen. */
		public final Map<Long, String> reports = new LinkedHashMap<>();
		public Conn conn;
		/** 1 = may not edit the profile, add pictures or write posts. */
		public int limit;
		/** The live-chat room I am in, or null. */
		public Room live;
	}

	/** A chat room (a name and capacity that its maker chose) or a live-chat room (a country's room number); its users in order of entry. */
	public static class Room {
		public int id, cap, crid;
		public String name = "";
		public final List<User> users = new ArrayList<>();
	}

	public static class Pic {
		public long uid;
		public byte[] small, big;
	}

	public static class Check {
		public long uid;
		public String date;
	}

	/** A board post, with its pictures, likes and comments. */
	public static class Post {
		public long uid, writer;
		public String text, date;
		public long[] pics = new long[2];
		public final Set<Long> likes = new HashSet<>();
		public final List<Comment> comments = new ArrayList<>();
	}

	public static class Comment {
		public long writer;
		public String text, date;
	}

	/**
	 * A conversation of two users, its messages oldest first. Each user sees them from his start
	 * on: deleting it from my mailbox moves my start past its end.
	 */
	public static class Talk {
		public long uid;
		public User a, b;
		public final List<Line> lines = new ArrayList<>();
		public final Map<Long, Integer> start = new HashMap<>();

		public boolean Has(User u) { return u == a || u == b; }
		public User Other(User u) { return u == a ? b : a; }
		public List<Line> Seen(User u) { return lines.subList(Math.min(start.getOrDefault(u.uid, 0), lines.size()), lines.size()); }
	}

	/** One message of a conversation. */
	public static class Line {
		public long writer;
		public String text, date;
	}

	/** A notice that another user's action made: GetNotiMsg's types. */
	public static class Notice {
		public int type;
		public long from, datauid;
		public String name, date, msg;
	}

	public OurtimeServer(int port, String version) throws IOException
	{
		ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		String[] v = version.split("\\.");
		for ( int i = 0; i < 3; i++ )
			this.version[i] = Integer.parseInt(v[i]);
		setDaemon(true);
	}

	public int getPort() { return ss.getLocalPort(); }

	public static void main(String[] args) throws Exception
	{
		OurtimeServer server = new OurtimeServer(args.length > 0 ? Integer.parseInt(args[0]) : 10002,
				args.length > 1 ? args[1] : "1.0.0");
		System.out.println("ourtime server stand-in on 127.0.0.1:" + server.getPort());
		server.start();
		java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(System.in, java.nio.charset.StandardCharsets.UTF_8));
		for ( String line; (line = in.readLine()) != null; )
			server.Hello(line);
		server.join();
	}

	public void run()
	{
		try {
			while ( true )
				new Conn(ss.accept()).start();
		} catch (IOException e) {
			// closed
		}
	}

	public void close() throws IOException { ss.close(); }

	/** The server's time, as the dates it sends: yyyyMMddHHmm in UTC. */
	static String Now()
	{
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmm");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date());
	}

	/** One client connection; its requests are handled one at a time under the server's lock. */
	public class Conn extends Thread {
		final Socket s;
		User me;
		/** A picture upload: the chunks so far, and the picture whose full size comes next. */
		java.io.ByteArrayOutputStream upload = new java.io.ByteArrayOutputStream();
		Pic pending;
		/** This connection's number: live-chat lines are addressed to it. */
		final int termid = nextTermid++;

		Conn(Socket s) { this.s = s; setDaemon(true); }

		public void run()
		{
			try {
				InputStream in = s.getInputStream();
				while ( true ) {
					Pack p = Pack.Read(in);
					synchronized (OurtimeServer.this) {
						Handle(this, p);
					}
				}
			} catch (Exception e) {
				// the client went away
			}
			// A connection that ends takes its user out of their rooms, as leaving does.
			synchronized (OurtimeServer.this) {
				if ( me != null && me.conn == this ) {
					me.conn = null;
					OutRoom(me);
					for ( Room room : new ArrayList<>(rooms) )
						OutChroom(me, room);
				}
			}
		}

		public void Send(Pack p)
		{
			try {
				OutputStream os = s.getOutputStream();
				synchronized (this) {
					p.Write(os);
				}
			} catch (IOException e) {
				// the client went away
			}
		}
	}

	User FindId(String id)
	{
		for ( User u : users.values() )
			if ( u.id.equals(id) )
				return u;
		return null;
	}

	/** Makes an account; null when the id or password is empty or the id is taken. */
	public synchronized User AddUser(String id, String pass, String name, int gender, String birthday, int crid)
	{
		if ( id.isEmpty() || pass.isEmpty() || FindId(id) != null )
			return null;
		User u = new User();
		u.uid = nextUid++;
		u.id = id;
		u.pass = pass;
		u.name = name;
		u.gender = gender;
		u.birthday = birthday;
		u.crid = crid;
		u.lastlogin = Now();
		users.put(u.uid, u);
		return u;
	}

	/** Records a notice for a user, for the login reply and the poll. */
	public void Notify(User to, int type, User from, String msg, long datauid)
	{
		Notice n = new Notice();
		n.type = type;
		n.from = from.uid;
		n.name = from.name;
		n.date = Now();
		n.msg = msg;
		n.datauid = datauid;
		to.notices.add(n);
		to.news.add(n);
	}

	/** The operator's notice to every user: listed on the notice page, and notice 7 with its list uid (in the sender's place) for each user's poll. */
	public synchronized void Hello(String msg)
	{
		Notice n = new Notice();
		n.type = 7;
		n.from = n.datauid = hellos.size() + 1;
		n.name = "Say Hi";
		n.date = Now();
		n.msg = msg;
		hellos.add(n);
		for ( User u : users.values() )
			u.notices.add(n);
	}

	void Handle(Conn c, Pack p) throws IOException
	{
		User me = c.me;
		switch (p.type) {
		case NetThread.MSG_REGISTER: {
			User u = AddUser(p.str(), p.str(), p.str(), (int)p.num(), p.str(), (int)p.num());
			c.Send(new Pack(1).num(u == null ? 0 : 1));
			return;
		}
		case NetThread.MSG_LOGIN: {
			User u = FindId(p.str());
			if ( u == null || !u.pass.equals(p.str()) ) {
				c.Send(new Pack(2));
				return;
			}
			c.me = u;
			u.conn = c;
			u.lastlogin = Now();
			// Re-register flag 0: this stand-in sends no pushes, so it asks for the push id again only with 60.
			Pack r = new Pack(13).num(u.uid).num(u.regid.isEmpty() ? 0 : 1).num(0)
					.num(u.crid).num(u.gender).str(u.name).num(u.gender).num(version[0]).num(version[1]).num(version[2]);
			r.num(u.notices.size());
			for ( Notice n : u.notices )
				r.num(n.type).num(n.from).str(n.name);
			u.notices.clear();
			c.Send(r);
			return;
		}
		case POLL:
			Poll(c, p);
			return;
		}
		if ( me == null )
			return;
		switch (p.type) {
		case NetThread.MSG_REQUESTBIGPIC:
		case NetThread.MSG_REQUESTPIC:
		case NetThread.MSG_REQUESTSMALLPIC: {
			if ( p.type == NetThread.MSG_REQUESTSMALLPIC )
				p.num();
			long picuid = p.num();
			Pic pic = pics.get(picuid);
			boolean small = p.type == NetThread.MSG_REQUESTSMALLPIC;
			c.Send(new Pack(small ? 77 : 23).num(picuid).bin(pic == null ? null : small ? pic.small : pic.big));
			return;
		}
		case NetThread.MSG_PICDATA2:
			Upload(c, (int)p.num(), (int)p.num(), p.bin());
			return;

		// start, settings and notices
		case NetThread.MSG_REQUESTMYLIMITINFO:
			c.Send(new Pack(70).num(me.limit));
			return;
		case NetThread.MSG_REQREVISECRCODE: {
			int crid = (int)p.num();
			if ( crid >= 0 )
				me.crid = crid;
			c.Send(new Pack(48).num(crid >= 0 ? 1 : 0).num(crid));
			return;
		}
		case NetThread.MSG_C2DMDATA:
			me.regid = p.str();
			return;
		case NetThread.MSG_REQUESTTESTREGID:
			if ( me.regid.isEmpty() )
				c.Send(new Pack(60));
			return;
		case NetThread.MSG_REMOVEACCOUNT:
			if ( p.num() == me.uid )
				RemoveAccount(c);
			return;

		// people, filter, top 10 and visitors
		case NetThread.MSG_LOCATION:
			me.lat = Double.parseDouble(p.str());
			me.lon = Double.parseDouble(p.str());
			return;
		case NetThread.MSG_REQUESTALLUSERINFO2:
			People(c, (int)p.num(), (int)p.num());
			return;
		case NetThread.MSG_REQUESTFILTERINFO: {
			Pack r = new Pack(57);
			for ( int v : me.filter )
				r.num(v);
			c.Send(r);
			return;
		}
		case NetThread.MSG_REQUESTEDITFILTERINFO:
			for ( int i = 0; i < me.filter.length; i++ )
				me.filter[i] = (int)p.num();
			c.Send(new Pack(58).num(1));
			return;
		case NetThread.MSG_REQUESTTOP10INFO:
			Top10(c, (int)p.num());
			return;
		case NetThread.MSG_REQUESTCHECKLIST:
			CheckList(c, (int)p.num());
			return;

		// profiles and pictures
		case NetThread.MSG_REQUESTDTUSERINFO:
		case NetThread.MSG_REQUESTDTUSERIMSIINFO: {
			User u = users.get(p.num());
			if ( u == null )
				return;
			UserInfo(c, u);
			if ( p.type == NetThread.MSG_REQUESTDTUSERINFO ) {
				CheckProfile(me, u);
				SendPics(c, u);
			}
			return;
		}
		case NetThread.MSG_BLOCKDATA:
			me.blocks.add(p.num());
			return;
		case NetThread.MSG_ABUSERDATA: {
			User u = users.get(p.num());
			String reason = p.str();
			if ( u != null )
				u.reports.put(me.uid, reason);
			c.Send(new Pack(47).num(u == null ? 0 : 1));
			return;
		}
		case NetThread.MSG_REQUESTDTMYINFO:
			c.Send(PicUids(new Pack(20).str(me.name).str(me.message).str(me.location).num(me.preferage1).num(me.preferage2)
					.num(me.gender).str(me.birthday).num(me.height).num(me.weight).num(me.preferbody).num(me.intrest)
					.num(me.ethnic).num(me.seeking).str(Hobby(me)).str(me.profile), me));
			return;
		case NetThread.MSG_REQUESTMYPIC:
			SendPics(c, me);
			c.Send(new Pack(56));
			return;
		case NetThread.MSG_REQREVISEBASIC:
			me.gender = (int)p.num();
			me.birthday = p.str();
			me.height = (int)p.num();
			me.weight = (int)p.num();
			me.intrest = (int)p.num();
			me.ethnic = (int)p.num();
			me.name = p.str();
			me.location = p.str().replace("''", "'");
			me.message = p.str().replace("''", "'");
			c.Send(new Pack(21).num(1));
			return;
		case NetThread.MSG_REQREVISEDETAIL:
			ReviseDetail(me, p);
			c.Send(new Pack(22).num(1));
			return;
		case NetThread.MSG_REQUESTDELPIC: {
			Pic pic = pics.get(p.num());
			boolean mine = pic != null && me.pics.remove(pic);
			if ( mine )
				pics.remove(pic.uid);
			c.Send(new Pack(24).num(mine ? 1 : 0));
			return;
		}

		// my people and messages
		case NetThread.MSG_REQUESTFRIEND:
			Friend(c, users.get(p.num()), (int)p.num());
			return;
		case NetThread.MSG_HOT: {
			User u = users.get(p.num());
			boolean sent = u != null && u != me && me.hots.add(u.uid);
			if ( sent )
				Notify(u, 4, me, "", 0);
			c.Send(new Pack(6).num(sent ? 1 : 0));
			return;
		}
		case NetThread.MSG_REQUESTFRIENDLIST: {
			int type = (int)p.num();
			UserList(c, type == 1 ? 17 : 18, (int)p.num(), type == 1 ? me.friends : me.requests, type == 1 ? 3 : 2);
			return;
		}
		case NetThread.MSG_REQUESTHOTLIST: {
			Set<Long> by = new HashSet<>();
			for ( User u : users.values() )
				if ( u.hots.contains(me.uid) )
					by.add(u.uid);
			int type = (int)p.num();
			UserList(c, 19, (int)p.num(), type == 1 ? me.hots : by, type == 1 ? 0 : 4);
			return;
		}
		case NetThread.MSG_REQUESTDELFRIEND: {
			User u = users.get(p.num());
			if ( u != null && me.friends.remove(u.uid) )
				u.friends.remove(me.uid);
			return;
		}
		case NetThread.MSG_REQUESTDELHOT:
			me.hots.remove(p.num());
			return;
		case NetThread.MSG_REQUESTCHATS: {
			int page = (int)p.num();
			User u = users.get(p.num());
			if ( u != null )
				Chats(c, page, u);
			return;
		}
		case NetThread.MSG_CHATDATA: {
			User u = users.get(p.num());
			if ( u != null )
				ChatData(c, u, p.str());
			return;
		}
		case NetThread.MSG_REQUESTSPCINFO: {
			User u = users.get(p.num());
			if ( u != null )
				c.Send(new Pack(50).num(u.gender).num(u.pics.isEmpty() ? 0 : 1).bin(u.pics.isEmpty() ? null : u.pics.get(0).small));
			return;
		}
		case NetThread.MSG_REQUESTMAILINFO:
			MailInfo(c, (int)p.num());
			return;
		case NetThread.MSG_REQUESTDELMAILLIST: {
			Talk t = FindTalk(me, users.get(p.num()), false);
			if ( t != null )
				t.start.put(me.uid, t.lines.size());
			c.Send(new Pack(51));
			return;
		}
		case NetThread.MSG_REQUESTNOTICEINFO:
			NoticeInfo(c, (int)p.num(), (int)p.num(), p.num());
			return;

		// chat rooms and live chat
		case NetThread.MSG_REQUESTCHANNELINFO:
			ChannelInfo(c);
			return;
		case NetThread.MSG_REQUESTCHANNELROOMINFO:
			RoomUsers(c, new Pack(97), FindRoom((int)p.num()));
			return;
		case NetThread.MSG_REQUESTMAKEROOM:
			MakeRoom(c, p.str(), (int)p.num());
			return;
		case NetThread.MSG_REQUESTENTERCHROOM:
			EnterChroom(c, FindRoom((int)p.num()));
			return;
		case NetThread.MSG_ROOMCHAT: {
			Room room = FindRoom((int)p.num());
			String text = p.str();
			if ( room != null && room.users.contains(me) )
				for ( User u : room.users )
					if ( u.conn != null )
						u.conn.Send(new Pack(98).num(1).str(text).num(me.uid));
			return;
		}
		case NetThread.MSG_REQUESTOUTCHROOM:
			OutChroom(me, FindRoom((int)p.num()));
			return;
		case NetThread.MSG_REQUESTCHATROOMINFO: {
			int crid = (int)p.num();
			Pack r = new Pack(55).num(crid > 0 ? 1 : 0).num(crid > 0 ? LIVEROOMS : 0);
			if ( crid > 0 )
				for ( Room room : LiveRooms(crid) )
					r.num(room.users.size()).num(room.cap).num(room.id);
			c.Send(r);
			return;
		}
		case NetThread.MSG_ENTERROOM:
			EnterRoom(c, (int)p.num(), (int)p.num());
			return;
		case NetThread.MSG_REQUESTLIVECHATROOMINFO:
			c.Send(LiveUsers(new Pack(31), me.live));
			return;
		case NetThread.MSG_REQUESTLIVECHATUSERINFO: {
			User u = users.get(p.num());
			if ( u == null )
				return;
			Pic pic = u.pics.isEmpty() ? null : u.pics.get(0);
			c.Send(new Pack(33).num(u.uid).num(u.conn == null ? 0 : u.conn.termid).num(pic == null ? 0 : pic.uid).num(u.gender)
					.str(u.name).num(Age(u)).num(u.height).num(u.weight).str(u.message).num(u.ethnic).bin(pic == null ? null : pic.small));
			return;
		}
		case NetThread.MSG_LIVECHAT:
			LiveChat(c, (int)p.num(), p.num(), p.str());
			return;
		case NetThread.MSG_OUTROOM:
			OutRoom(me);
			return;

		// board
		case NetThread.MSG_REQUESTBBS:
			BbsList(c, (int)p.num());
			return;
		case NetThread.MSG_REQUESTDTBBSINFO:
			BbsInfo(c, FindPost(p.num()));
			return;
		case NetThread.MSG_REQUESTCOMMENT:
			Comments(c, (int)p.num(), FindPost(p.num()));
			return;
		case NetThread.MSG_UPLOADCOMMENTDATA2: {
			Post post = FindPost(p.num());
			p.num();
			AddComment(c, post, p.str());
			return;
		}
		case NetThread.MSG_LIKEDATA: {
			Post post = FindPost(p.num());
			c.Send(new Pack(46).num(post == null ? 0 : post.likes.add(me.uid) ? 1 : 'c'));
			return;
		}
		case NetThread.MSG_UPLOADBBSDATA: {
			Post post = new Post();
			post.uid = nextPostUid++;
			post.writer = me.uid;
			post.pics[0] = p.num();
			post.pics[1] = p.num();
			post.text = p.str().replace("''", "'");
			post.date = Now();
			posts.add(post);
			c.Send(new Pack(15));
			return;
		}
		case NetThread.MSG_REQUESTUSERBBS:
			UserBbs(c, (int)p.num(), p.num());
			return;
		case NetThread.MSG_REQUESTDELBBS: {
			Post post = FindPost(p.num());
			boolean mine = post != null && post.writer == me.uid;
			if ( mine )
				posts.remove(post);
			c.Send(new Pack(42).num(mine ? 1 : 0));
			return;
		}
		default:
			break;
		}
	}

	static int Age(User u)
	{
		return Age(u.birthday);
	}

	Room FindRoom(int id)
	{
		for ( Room room : rooms )
			if ( room.id == id )
				return room;
		return null;
	}

	/** 91: every chat room: id, name, users, capacity, and its first user's gender and age. */
	void ChannelInfo(Conn c)
	{
		Pack r = new Pack(91).num(rooms.size());
		for ( Room room : rooms ) {
			User first = room.users.get(0);
			r.num(room.id).str(room.name).num(room.users.size()).num(room.cap).num(first.gender).num(Age(first));
		}
		c.Send(r);
	}

	/**
	 * 92: 0 for a capacity outside 1..8, 'c' for an empty name or one an open room has; else 1 and
	 * the new room, with its maker as its first user.
	 */
	void MakeRoom(Conn c, String name, int cap)
	{
		boolean taken = name.isEmpty();
		for ( Room room : rooms )
			taken |= room.name.equals(name);
		if ( cap < 1 || cap > 8 || taken ) {
			c.Send(new Pack(92).num(cap < 1 || cap > 8 ? 0 : 'c'));
			return;
		}
		Room room = new Room();
		room.id = nextRoomId++;
		room.name = name;
		room.cap = cap;
		room.users.add(c.me);
		rooms.add(room);
		c.Send(new Pack(92).num(1).str(name).num(room.id).num(1).num(cap));
	}

	/** 93: refused (0) when the room is gone or full; else I join, the others get 95, and I get the room's users. */
	void EnterChroom(Conn c, Room room)
	{
		if ( room == null || room.users.size() >= room.cap && !room.users.contains(c.me) ) {
			c.Send(new Pack(93).num(0));
			return;
		}
		if ( !room.users.contains(c.me) ) {
			User me = c.me;
			Pic pic = me.pics.isEmpty() ? null : me.pics.get(0);
			for ( User u : room.users )
				if ( u.conn != null )
					u.conn.Send(new Pack(95).num(me.gender).num(pic == null ? 0 : pic.uid).str(me.name).num(me.uid));
			room.users.add(me);
		}
		RoomUsers(c, new Pack(93), room);
	}

	/**
	 * 97 or 93: 0 when the room is gone; else 1, the number of pictures, the room and each user's
	 * gender, picture uid, name and uid; then each picture as 53 at its user's row, and 99.
	 */
	void RoomUsers(Conn c, Pack r, Room room)
	{
		if ( room == null ) {
			c.Send(r.num(0));
			return;
		}
		int piccnt = 0;
		for ( User u : room.users )
			piccnt += u.pics.isEmpty() ? 0 : 1;
		r.num(1).num(piccnt).str(room.name).num(room.id).num(room.users.size()).num(room.cap);
		for ( User u : room.users )
			r.num(u.gender).num(u.pics.isEmpty() ? 0 : u.pics.get(0).uid).str(u.name).num(u.uid);
		c.Send(r);
		if ( piccnt > 0 )
			RowPics(c, room.users);
	}

	/** Leaving a chat room: the others get 96; a room left empty is removed. */
	void OutChroom(User me, Room room)
	{
		if ( room == null || !room.users.remove(me) )
			return;
		for ( User u : room.users )
			if ( u.conn != null )
				u.conn.Send(new Pack(96).num(me.uid));
		if ( room.users.isEmpty() )
			rooms.remove(room);
	}

	/** A country's live-chat rooms, numbered 0 on, made on first use. */
	public List<Room> LiveRooms(int crid)
	{
		List<Room> list = liveRooms.get(crid);
		if ( list == null ) {
			list = new ArrayList<>();
			for ( int i = 0; i < LIVEROOMS; i++ ) {
				Room room = new Room();
				room.id = i;
				room.crid = crid;
				room.cap = LIVECAP;
				list.add(room);
			}
			liveRooms.put(crid, list);
		}
		return list;
	}

	/** 29: refused (0) when there is no such room or it is full; else I move into it, the others get 34, and I get the room and its users. */
	void EnterRoom(Conn c, int crid, int index)
	{
		List<Room> list = crid > 0 ? LiveRooms(crid) : new ArrayList<>();
		Room room = index >= 0 && index < list.size() ? list.get(index) : null;
		User me = c.me;
		if ( room == null || room.users.size() >= room.cap && me.live != room ) {
			c.Send(new Pack(29).num(0));
			return;
		}
		if ( me.live != room ) {
			OutRoom(me);
			for ( User u : room.users )
				if ( u.conn != null )
					u.conn.Send(LiveUser(new Pack(34), me));
			room.users.add(me);
			me.live = room;
		}
		c.Send(LiveUsers(new Pack(29).num(1).num(room.id).num(room.crid), room));
	}

	/** Leaving my live-chat room: the others get 35. */
	void OutRoom(User me)
	{
		Room room = me.live;
		if ( room == null )
			return;
		room.users.remove(me);
		me.live = null;
		for ( User u : room.users )
			if ( u.conn != null )
				u.conn.Send(new Pack(35).num(me.uid));
	}

	/** A live-chat room's users (29, 31): the count, then each as LiveUser. */
	Pack LiveUsers(Pack r, Room room)
	{
		List<User> list = room == null ? new ArrayList<>() : room.users;
		r.num(list.size());
		for ( User u : list )
			LiveUser(r, u);
		return r;
	}

	/** One live-chat user (29, 31, 34): longitude, latitude, gender, age, name, uid and message. */
	Pack LiveUser(Pack r, User u)
	{
		return r.str("" + u.lon).str("" + u.lat).num(u.gender).num(Age(u)).str(u.name).num(u.uid).str(u.message);
	}

	/**
	 * 32: a live-chat line (an empty one invites) to the user of that uid and connection when they
	 * are in my room, with me as the partner; echoed to me with them as the partner (and their name)
	 * and feedback 1, or 0 when it could not be given.
	 */
	void LiveChat(Conn c, int termid, long uid, String text)
	{
		User me = c.me, u = users.get(uid);
		boolean ok = u != null && me.live != null && u.live == me.live && u.conn != null && u.conn.termid == termid;
		if ( ok )
			u.conn.Send(new Pack(32).num(1).num(me.uid).num(c.termid).num(me.uid).str(me.name).str(text));
		c.Send(new Pack(32).num(ok ? 1 : 0).num(uid).num(termid).num(me.uid).str(u == null ? "" : u.name).str(text));
	}

	/** Deletes my account, with my posts and every other user's relations to me. */
	void RemoveAccount(Conn c)
	{
		long uid = c.me.uid;
		users.remove(uid);
		posts.removeIf(b -> b.writer == uid);
		for ( User u : users.values() ) {
			u.friends.remove(uid);
			u.requests.remove(uid);
			u.hots.remove(uid);
			u.blocks.remove(uid);
			u.visitors.removeIf(v -> v.uid == uid);
			u.notices.removeIf(n -> n.from == uid && n.type != 7);
		}
		c.me.conn = null;
		c.me = null;
		c.Send(new Pack(36));
	}

	/**
	 * SendPicData2's chunks; index 999 ends a picture. The first picture of a pair is the
	 * thumbnail: it gets a new uid, answered with 9 (a profile picture, type 49, joins my pictures);
	 * the next one is its full size and gets no answer.
	 */
	void Upload(Conn c, int index, int type, byte[] data)
	{
		if ( index != 999 ) {
			c.upload.writeBytes(data);
			return;
		}
		byte[] all = c.upload.toByteArray();
		c.upload.reset();
		if ( c.pending != null ) {
			c.pending.big = all;
			c.pending = null;
			return;
		}
		Pic pic = new Pic();
		pic.uid = nextPicUid++;
		pic.small = all;
		pic.big = all;
		pics.put(pic.uid, pic);
		if ( type == 49 )
			c.me.pics.add(pic);
		c.pending = pic;
		c.Send(new Pack(9).num(pic.uid));
	}

	/** Another user's detail (5), in the order NetThread.ReadUserInfo reads it: the last login as yyMMddHHmm, the age from the birthday yyyyMMdd. */
	void UserInfo(Conn c, User u)
	{
		int age = Age(u);
		c.Send(PicUids(new Pack(5).num(u.uid).str(u.name).str(u.lastlogin.substring(2)).str(u.message).str("" + u.lon).str("" + u.lat).str(u.location)
				.num(u.gender).num(age).num(u.height).num(u.weight).num(u.intrest).num(u.ethnic).num(u.seeking)
				.num(u.preferage1).num(u.preferage2).num(u.preferbody).str(Hobby(u)).str(u.profile), u));
	}

	/** Opening a profile: a visit in the viewed user's list, and 61 with my name if they are connected. */
	void CheckProfile(User me, User u)
	{
		if ( u == me )
			return;
		Check ck = new Check();
		ck.uid = me.uid;
		ck.date = Now();
		u.visitors.add(ck);
		if ( u.conn != null )
			u.conn.Send(new Pack(61).str(me.name));
	}

	/** The uids of a user's five picture slots, 0 for an empty one. */
	Pack PicUids(Pack r, User u)
	{
		for ( int i = 0; i < 5; i++ )
			r.num(i < u.pics.size() ? u.pics.get(i).uid : 0);
		return r;
	}

	/** One 49 per profile picture: slot and thumbnail. */
	void SendPics(Conn c, User u)
	{
		for ( int i = 0; i < 5 && i < u.pics.size(); i++ )
			c.Send(new Pack(49).num(i).bin(u.pics.get(i).small));
	}

	/** The hobby flags as the screens write them: the indexes, each followed by a comma ("1,3,"). */
	static String Hobby(User u)
	{
		String s = "";
		for ( int i = 0; i < u.hobby.length; i++ )
			if ( u.hobby[i] != 0 )
				s += i + ",";
		return s;
	}

	void ReviseDetail(User me, Pack p) throws IOException
	{
		java.util.Arrays.fill(me.hobby, 0);
		for ( String h : p.str().split(",") )
			if ( h.matches("\\d{1,2}") && Integer.parseInt(h) < me.hobby.length )
				me.hobby[Integer.parseInt(h)] = 1;
		me.seeking = (int)p.num();
		me.preferage1 = (int)p.num();
		me.preferage2 = (int)p.num();
		me.preferbody = (int)p.num();
		me.profile = p.str().replace("''", "'");
	}

	Post FindPost(long uid)
	{
		for ( Post post : posts )
			if ( post.uid == uid )
				return post;
		return null;
	}

	/** The posts of one writer (0: all), newest first. */
	List<Post> Newest(long writer)
	{
		List<Post> list = new ArrayList<>();
		for ( Post post : posts )
			if ( writer == 0 || post.writer == writer )
				list.add(0, post);
		return list;
	}

	/** A post's small picture (its first one), or null. */
	Pic PostPic(Post post)
	{
		return pics.get(post.pics[0]);
	}

	/** Board dates as the screens read them: yyMMddHHmm. */
	static String BbsDate(String date)
	{
		return date.substring(2);
	}

	static String Short(String text)
	{
		return text.length() > 50 ? text.substring(0, 50) : text;
	}

	/** A board page (14) of 10 posts, then 52 per post picture and 53 per writer picture, then 99. */
	void BbsList(Conn c, int page)
	{
		List<Post> all = Newest(0);
		List<Post> rows = Page(all, page, 10);
		int bbspics = 0, userpics = 0;
		for ( Post post : rows ) {
			bbspics += PostPic(post) != null ? 1 : 0;
			userpics += users.get(post.writer).pics.isEmpty() ? 0 : 1;
		}
		Pack r = new Pack(14).num(page).num(More(all, page, 10)).num(rows.size()).num(userpics).num(bbspics);
		for ( Post post : rows ) {
			User w = users.get(post.writer);
			r.str(BbsDate(post.date)).num(PostPic(post) != null ? 1 : 0).num(w.pics.isEmpty() ? 0 : 1).str(w.name)
					.num(w.gender).num(post.uid).num(w.uid).str(Short(post.text));
		}
		c.Send(r);
		for ( int i = 0; i < rows.size(); i++ ) {
			Pic pic = PostPic(rows.get(i));
			if ( pic != null )
				c.Send(new Pack(52).num(i).num(1).bin(pic.small));
			if ( !users.get(rows.get(i).writer).pics.isEmpty() )
				RowPic(c, 53, i, users.get(rows.get(i).writer));
		}
		if ( bbspics + userpics > 0 )
			End(c);
	}

	/** A post (40): text, counts and its full pictures; then its first page of comments. */
	void BbsInfo(Conn c, Post post)
	{
		if ( post == null )
			return;
		List<byte[]> big = new ArrayList<>();
		for ( long uid : post.pics )
			if ( pics.get(uid) != null )
				big.add(pics.get(uid).big);
		Pack r = new Pack(40).str(post.text).num(post.comments.size()).num(post.likes.size()).num(big.size());
		for ( byte[] b : big )
			r.bin(b);
		c.Send(r);
		Comments(c, 0, post);
	}

	/** A page (39) of 10 comments, newest first; then 53 per writer picture, then 99. */
	void Comments(Conn c, int page, Post post)
	{
		if ( post == null )
			return;
		int n = post.comments.size();
		int from = Math.min(page*10, n), to = Math.min(from + 10, n), userpics = 0;
		for ( int i = from; i < to; i++ )
			userpics += users.get(post.comments.get(n - 1 - i).writer).pics.isEmpty() ? 0 : 1;
		Pack r = new Pack(39).num(page).num(to < n ? 1 : 0).num(to - from).num(userpics);
		for ( int i = from; i < to; i++ ) {
			Comment cm = post.comments.get(n - 1 - i);
			User w = users.get(cm.writer);
			r.str(BbsDate(cm.date)).num(w.pics.isEmpty() ? 0 : 1).str(w.name).num(w.gender).num(n - i).num(w.uid).str(cm.text);
		}
		c.Send(r);
		for ( int i = from; i < to; i++ ) {
			User w = users.get(post.comments.get(n - 1 - i).writer);
			if ( !w.pics.isEmpty() )
				RowPic(c, 53, i - from, w);
		}
		if ( userpics > 0 )
			End(c);
	}

	/** A comment (38 with the post's new counts); the post's writer gets a notice (8). */
	void AddComment(Conn c, Post post, String text)
	{
		if ( post == null ) {
			c.Send(new Pack(38).num(0).num(0).num(0));
			return;
		}
		Comment cm = new Comment();
		cm.writer = c.me.uid;
		cm.text = text.replace("''", "'");
		cm.date = Now();
		post.comments.add(cm);
		if ( post.writer != c.me.uid )
			Notify(users.get(post.writer), 8, c.me, cm.text, post.uid);
		c.Send(new Pack(38).num(1).num(post.comments.size()).num(post.likes.size()));
	}

	/**
	 * A page (41) of 20 of one user's posts, with my new marks (a post's notice gives its
	 * post uid); then 52 per picture, then 99.
	 */
	void UserBbs(Conn c, int page, long uid)
	{
		List<Post> all = Newest(uid);
		List<Post> rows = Page(all, page, 20);
		int bbspics = 0;
		for ( Post post : rows )
			bbspics += PostPic(post) != null ? 1 : 0;
		Pack r = new Pack(41).num(page).num(More(all, page, 20)).num(rows.size()).num(bbspics);
		News(r, c.me, uid == c.me.uid ? 8 : 0);
		for ( Post post : rows )
			r.str(BbsDate(post.date)).num(post.comments.size()).num(post.likes.size()).num(PostPic(post) != null ? 1 : 0)
					.num(post.uid).str(Short(post.text));
		c.Send(r);
		for ( int i = 0; i < rows.size(); i++ )
			if ( PostPic(rows.get(i)) != null )
				c.Send(new Pack(52).num(i).num(1).bin(PostPic(rows.get(i)).small));
		if ( bbspics > 0 )
			End(c);
	}

	/** One list row's picture (53, 54): row, flag, picture uid and the user's first small picture. */
	void RowPic(Conn c, int code, int row, User u)
	{
		Pic pic = u.pics.isEmpty() ? null : u.pics.get(0);
		c.Send(new Pack(code).num(row).num(pic == null ? 0 : 1).num(pic == null ? 0 : pic.uid).bin(pic == null ? null : pic.small));
	}

	/** Distance in km between two users' positions (haversine). */
	static double Dist(User a, User b)
	{
		double dlat = Math.toRadians(b.lat - a.lat), dlon = Math.toRadians(b.lon - a.lon);
		double h = Math.pow(Math.sin(dlat/2), 2) + Math.cos(Math.toRadians(a.lat))*Math.cos(Math.toRadians(b.lat))*Math.pow(Math.sin(dlon/2), 2);
		return 2 * 6371 * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	/** Age in whole years from a yyyyMMdd birthday; 0 when it is not one. */
	static int Age(String birthday)
	{
		try {
			java.time.LocalDate b = java.time.LocalDate.parse(birthday, java.time.format.DateTimeFormatter.BASIC_ISO_DATE);
			return java.time.Period.between(b, java.time.LocalDate.now(java.time.ZoneOffset.UTC)).getYears();
		} catch (Exception e) {
			return 0;
		}
	}

	/** One page of a list, size rows a page. */
	static <T> List<T> Page(List<T> all, int page, int size)
	{
		return all.subList(Math.min(page * size, all.size()), Math.min(page * size + size, all.size()));
	}

	/** 1 when a list has rows after this page. */
	static int More(List<?> all, int page, int size)
	{
		return all.size() > page * size + size ? 1 : 0;
	}

	static boolean Blocked(User a, User b)
	{
		return a.blocks.contains(b.uid) || b.blocks.contains(a.uid);
	}

	/** The filter's distance choices in km (0: any). */
	static final int[] FILTERDIST = { 0, 1, 5, 10, 20, 50, 100, 200, 500 };

	/**
	 * Whether another user passes the people list's type (1 all, 0 online only) and, when it is on,
	 * my saved filter: filteron, country, ethnic (0 any, else code+1), age range, online, with
	 * picture, gender (0 both, 1 men, 2 women), distance (FILTERDIST index).
	 */
	static boolean Passes(User me, User u, int type)
	{
		int[] f = me.filter;
		if ( type == 0 && u.conn == null )
			return false;
		if ( f[0] == 0 )
			return true;
		int age = Age(u.birthday);
		return (f[1] == 0 || u.crid == me.crid) && (f[2] == 0 || u.ethnic == f[2] - 1) && age >= f[3] && age <= f[4]
				&& (f[5] == 0 || u.conn != null) && (f[6] == 0 || !u.pics.isEmpty()) && (f[7] == 0 || u.gender == f[7] - 1)
				&& (f[8] <= 0 || f[8] >= FILTERDIST.length || Dist(me, u) <= FILTERDIST[f[8]]);
	}

	/** The people list (79): one page of 20 other users who pass Passes, nearest first; then their pictures. */
	void People(Conn c, int type, int page)
	{
		User me = c.me;
		List<User> all = new ArrayList<>();
		for ( User u : users.values() )
			if ( u != me && !Blocked(me, u) && Passes(me, u, type) )
				all.add(u);
		all.sort(java.util.Comparator.comparingDouble(u -> Dist(me, u)));
		List<User> rows = Page(all, page, 20);
		Pack r = new Pack(79).num(rows.size()).num(page).num(More(all, page, 20)).num(PicCount(rows));
		for ( User u : rows ) {
			r.num(u.gender).str(String.valueOf(Dist(me, u))).num(Age(u.birthday)).num(u.height).num(u.weight);
			for ( int k = 0; k < 3; k++ )
				r.num(k < u.pics.size() ? u.pics.get(k).uid : 0);
			r.num(u.pics.isEmpty() ? 0 : 1).str(u.name).num(u.uid).num(u.conn != null ? 1 : 0).str(u.message);
		}
		c.Send(r);
		RowPics(c, rows);
	}

	/**
	 * The top 10 (66) by the tab's kind: 0 best friends (most friends), 1 hot people (most hots
	 * received), 2 best of both (friends and hots together); users with none are not ranked.
	 */
	void Top10(Conn c, int kind)
	{
		User me = c.me;
		Map<User, Integer> score = new LinkedHashMap<>();
		for ( User u : users.values() ) {
			int hots = 0;
			for ( User o : users.values() )
				if ( o.hots.contains(u.uid) )
					hots++;
			int n = kind == 0 ? u.friends.size() : kind == 1 ? hots : u.friends.size() + hots;
			if ( n > 0 && !Blocked(me, u) )
				score.put(u, n);
		}
		List<User> rows = new ArrayList<>(score.keySet());
		rows.sort((a, b) -> score.get(b) - score.get(a));
		rows = rows.subList(0, Math.min(10, rows.size()));
		Pack r = new Pack(66).num(rows.size()).num(0).num(PicCount(rows));
		for ( User u : rows )
			r.num(u.gender).str(String.valueOf(Dist(me, u))).num(Age(u.birthday)).num(u.pics.isEmpty() ? 0 : 1)
					.str(u.name).num(u.uid).num(u.conn != null ? 1 : 0).str(u.message);
		c.Send(r);
		RowPics(c, rows);
	}

	/** My visitors (45): my position (for the distances), each visitor once at the last check, newest first, 20 a page; then their pictures. */
	void CheckList(Conn c, int page)
	{
		User me = c.me;
		List<Check> all = new ArrayList<>();
		Set<Long> seen = new HashSet<>();
		for ( int i = me.visitors.size() - 1; i >= 0; i-- ) {
			Check k = me.visitors.get(i);
			if ( users.containsKey(k.uid) && seen.add(k.uid) )
				all.add(k);
		}
		List<Check> checks = Page(all, page, 20);
		List<User> rows = new ArrayList<>();
		for ( Check k : checks )
			rows.add(users.get(k.uid));
		Pack r = new Pack(45).num(rows.size()).num(page).num(More(all, page, 20)).num(PicCount(rows))
				.str(String.valueOf(me.lon)).str(String.valueOf(me.lat));
		for ( int i = 0; i < rows.size(); i++ ) {
			User u = rows.get(i);
			r.num(u.gender).str(String.valueOf(u.lon)).str(String.valueOf(u.lat)).str(checks.get(i).date).num(Age(u.birthday))
					.num(u.pics.isEmpty() ? 0 : 1).str(u.name).num(u.uid).num(u.conn != null ? 1 : 0);
		}
		c.Send(r);
		RowPics(c, rows);
	}

	static int PicCount(List<User> rows)
	{
		int n = 0;
		for ( User u : rows )
			if ( !u.pics.isEmpty() )
				n++;
		return n;
	}

	/** A list's row pictures (53, row in page), then its end (99). */
	void RowPics(Conn c, List<User> rows)
	{
		for ( int i = 0; i < rows.size(); i++ )
			if ( !rows.get(i).pics.isEmpty() )
				RowPic(c, 53, i, rows.get(i));
		End(c);
	}

	/** The new marks of a list reply, in the login reply's form; then those of type seen count as seen. */
	void News(Pack r, User u, int seen)
	{
		r.num(u.news.size());
		for ( Notice n : u.news )
			r.num(n.type).num(n.type == 8 ? n.datauid : n.from).str(n.name);
		u.news.removeIf(n -> n.type == seen);
	}

	/**
	 * A friend request (1: the other user gets notice 2; answered with 16, 0 when already friends
	 * or asked), its acceptance (2: both become friends, the asker gets notice 3) or refusal (3).
	 */
	void Friend(Conn c, User u, int type)
	{
		User me = c.me;
		if ( u == null || u == me )
			return;
		if ( type == 1 ) {
			boolean sent = !me.friends.contains(u.uid) && u.requests.add(me.uid);
			if ( sent ) {
				u.askdates.put(me.uid, Now());
				Notify(u, 2, me, "", 0);
			}
			c.Send(new Pack(16).num(sent ? 1 : 0));
		} else if ( me.requests.remove(u.uid) && type == 2 ) {
			me.friends.add(u.uid);
			u.friends.add(me.uid);
			Notify(u, 3, me, "", 0);
		}
	}

	/**
	 * A page of my friends, requests or hots by uid (17, 18, 19): count, pictures to come, more
	 * flag, page, new marks, then uid, age, picture flag, name, message (18: the request's date
	 * yyMMddHHmm), online and gender each; then 53 (18: 54) per row with a picture, and 99.
	 */
	void UserList(Conn c, int code, int page, Set<Long> uids, int seen)
	{
		List<User> all = new ArrayList<>();
		for ( long uid : new java.util.TreeSet<>(uids) )
			all.add(users.get(uid));
		List<User> rows = Page(all, page, 10);
		int piccnt = 0;
		for ( User u : rows )
			piccnt += u.pics.isEmpty() ? 0 : 1;
		Pack r = new Pack(code).num(rows.size()).num(piccnt).num(More(all, page, 10)).num(page);
		News(r, c.me, seen);
		for ( User u : rows )
			r.num(u.uid).num(Age(u)).num(u.pics.isEmpty() ? 0 : 1).str(u.name)
					.str(code == 18 ? c.me.askdates.getOrDefault(u.uid, Now()).substring(2) : u.message).num(u.conn != null ? 1 : 0).num(u.gender);
		c.Send(r);
		for ( int i = 0; i < rows.size(); i++ )
			if ( !rows.get(i).pics.isEmpty() )
				RowPic(c, code == 18 ? 54 : 53, i, rows.get(i));
		End(c);
	}

	Talk FindTalk(User me, User other, boolean make)
	{
		for ( Talk t : talks )
			if ( t.Has(me) && t.Has(other) )
				return t;
		if ( !make || other == null )
			return null;
		Talk t = new Talk();
		t.uid = nextTalkUid++;
		t.a = me;
		t.b = other;
		talks.add(t);
		return t;
	}

	/**
	 * A page of 10 of my messages with the partner, newest first (12): page, more flag, total,
	 * count, conversation uid, my name, the partner's name, then mine (1/0), date yyMMddHHmm and
	 * text each. The partner's messages are then read.
	 */
	void Chats(Conn c, int page, User partner)
	{
		Talk t = FindTalk(c.me, partner, false);
		List<Line> seen = t == null ? new ArrayList<>() : t.Seen(c.me);
		int end = Math.max(0, seen.size() - page * 10);
		List<Line> rows = seen.subList(Math.max(0, end - 10), end);
		Pack r = new Pack(12).num(page).num(end > 10 ? 1 : 0).num(seen.size()).num(rows.size())
				.num(t == null ? 0 : t.uid).str(c.me.name).str(partner.name);
		for ( int k = rows.size() - 1; k >= 0; k-- )
			r.num(rows.get(k).writer == c.me.uid ? 1 : 0).str(rows.get(k).date.substring(2)).str(rows.get(k).text);
		c.Send(r);
		c.me.news.removeIf(n -> n.type == 1 && n.from == partner.uid);
	}

	/**
	 * A message to the partner (its quotes as CheckString doubled them), echoed with 3: text, date
	 * yyMMddHHmm, total, my name. The partner gets notice 1 with the text.
	 */
	void ChatData(Conn c, User partner, String text)
	{
		Talk t = FindTalk(c.me, partner, true);
		Line l = new Line();
		l.writer = c.me.uid;
		l.text = text.replace("''", "'");
		l.date = Now();
		t.lines.add(l);
		talks.remove(t);
		talks.add(t);
		c.Send(new Pack(3).str(l.text).str(l.date.substring(2)).num(t.Seen(c.me).size()).str(c.me.name));
		Notify(partner, 1, c.me, l.text, t.uid);
	}

	/**
	 * A page of my conversations, newest first (11): count, more flag, page, new marks, then the
	 * last message's date yyMMddHHmm, partner uid, picture flag, name, conversation uid, last
	 * message and gender each; then 53 per partner with a picture, and 99.
	 */
	void MailInfo(Conn c, int page)
	{
		List<Talk> mine = new ArrayList<>();
		for ( int i = talks.size() - 1; i >= 0; i-- )
			if ( talks.get(i).Has(c.me) && !talks.get(i).Seen(c.me).isEmpty() )
				mine.add(talks.get(i));
		List<Talk> rows = Page(mine, page, 10);
		Pack r = new Pack(11).num(rows.size()).num(More(mine, page, 10)).num(page);
		News(r, c.me, 0);
		for ( Talk t : rows ) {
			User u = t.Other(c.me);
			Line l = t.lines.get(t.lines.size() - 1);
			r.str(l.date.substring(2)).num(u.uid).num(u.pics.isEmpty() ? 0 : 1).str(u.name).num(t.uid).str(l.text).num(u.gender);
		}
		c.Send(r);
		for ( int i = 0; i < rows.size(); i++ )
			if ( !rows.get(i).Other(c.me).pics.isEmpty() )
				RowPic(c, 53, i, rows.get(i).Other(c.me));
		End(c);
	}

	/**
	 * A page of the notices to every user, newest first; kind 1: only the one of listuid (67):
	 * count, more flag, page, then list uid, text and date each; then 99.
	 */
	void NoticeInfo(Conn c, int kind, int page, long listuid)
	{
		List<Notice> all = new ArrayList<>();
		for ( int i = hellos.size() - 1; i >= 0; i-- )
			if ( kind == 0 || hellos.get(i).datauid == listuid )
				all.add(hellos.get(i));
		List<Notice> rows = Page(all, page, 10);
		Pack r = new Pack(67).num(rows.size()).num(More(all, page, 10)).num(page);
		for ( Notice n : rows )
			r.num(n.datauid).str(n.msg).str(n.date);
		c.Send(r);
		End(c);
	}

	/** The end of a list's replies. */
	void End(Conn c)
	{
		c.Send(new Pack(99));
	}

	/**
	 * CheckService's poll: body 'E', 1, %010d uid; the reply gives the oldest pending notice once,
	 * in the byte layout CheckService reads.
	 */
	void Poll(Conn c, Pack p) throws IOException
	{
		p.Take(1);
		User u = users.get(p.num());
		Pack r = new Pack(POLL);
		if ( u == null || u.notices.isEmpty() ) {
			c.Send(r.raw(new byte[] { 0 }));
			return;
		}
		Notice n = u.notices.remove(0);
		byte[] name = Cut(n.name, 24), msg = Cut(n.msg, 750);
		byte[] field = java.util.Arrays.copyOf(name, 24);
		r.raw(new byte[] { 1, (byte)name.length }).raw(field);
		r.raw(String.format("%c%010d%s%03d", (char)n.type, n.from, n.date, msg.length).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
		c.Send(r.raw(msg));
	}

	static byte[] Cut(String s, int max)
	{
		byte[] b = (s == null ? "" : s).getBytes(java.nio.charset.StandardCharsets.UTF_8);
		return b.length <= max ? b : java.util.Arrays.copyOf(b, max);
	}
}
