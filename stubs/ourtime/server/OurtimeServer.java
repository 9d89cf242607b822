/*
 * Stand-in for the app's server (the real one is not part of this project). One small program that
 * keeps its data in memory and answers NetThread's requests and CheckService's poll on a loopback
 * port, in the framing of NetThread.Pack. Start: OurtimeServer [port] [version a.b.c].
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
		public int[] filter = new int[9];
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
		public Conn conn;
		public boolean reregister;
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
		server.run();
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
			synchronized (OurtimeServer.this) {
				if ( me != null && me.conn == this )
					me.conn = null;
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
			Pack r = new Pack(13).num(u.uid).num(u.regid.isEmpty() ? 0 : 1).num(u.reregister ? 1 : 0)
					.num(u.crid).num(u.gender).num(version[0]).num(version[1]).num(version[2]);
			r.num(u.notices.size());
			for ( Notice n : u.notices )
				r.num(n.type).num(n.from).str(n.name);
			u.notices.clear();
			u.reregister = false;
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

		// people, filter, top 10 and visitors

		// profiles and pictures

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

		// board
		default:
			break;
		}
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

	/** One list row's picture (53, 54): row, flag, picture uid and the user's first small picture. */
	void RowPic(Conn c, int code, int row, User u)
	{
		Pic pic = u.pics.isEmpty() ? null : u.pics.get(0);
		c.Send(new Pack(code).num(row).num(pic == null ? 0 : 1).num(pic == null ? 0 : pic.uid).bin(pic == null ? null : pic.small));
	}

	/** Page of 10 of a list. */
	static <T> List<T> Page(List<T> all, int page)
	{
		return all.subList(Math.min(page * 10, all.size()), Math.min(page * 10 + 10, all.size()));
	}

	/** Full years since the birthday (yyyyMMdd), by the server's date. */
	static int Age(User u)
	{
		try {
			String now = Now();
			int age = Integer.parseInt(now.substring(0, 4)) - Integer.parseInt(u.birthday.substring(0, 4));
			return now.substring(4, 8).compareTo(u.birthday.substring(4, 8)) < 0 ? age - 1 : age;
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/** The new marks of a list reply, in the login reply's form; then those of type seen count as seen. */
	void News(Pack r, User u, int seen)
	{
		r.num(u.news.size());
		for ( Notice n : u.news )
			r.num(n.type).num(n.from).str(n.name);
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
		List<User> rows = Page(all, page);
		int piccnt = 0;
		for ( User u : rows )
			piccnt += u.pics.isEmpty() ? 0 : 1;
		Pack r = new Pack(code).num(rows.size()).num(piccnt).num(all.size() > page * 10 + 10 ? 1 : 0).num(page);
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
		List<Talk> rows = Page(mine, page);
		Pack r = new Pack(11).num(rows.size()).num(mine.size() > page * 10 + 10 ? 1 : 0).num(page);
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
		List<Notice> rows = Page(all, page);
		Pack r = new Pack(67).num(rows.size()).num(all.size() > page * 10 + 10 ? 1 : 0).num(page);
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
