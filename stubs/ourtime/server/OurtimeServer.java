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

		// my people and messages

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
		int from = Math.min(page * 20, all.size()), to = Math.min(from + 20, all.size());
		List<User> rows = all.subList(from, to);
		Pack r = new Pack(79).num(rows.size()).num(page).num(to < all.size() ? 1 : 0).num(PicCount(rows));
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

	/** My visitors (45): each visitor once at the last check, newest first, 20 a page; then their pictures. */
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
		int from = Math.min(page * 20, all.size()), to = Math.min(from + 20, all.size());
		List<User> rows = new ArrayList<>();
		for ( Check k : all.subList(from, to) )
			rows.add(users.get(k.uid));
		Pack r = new Pack(45).num(rows.size()).num(page).num(to < all.size() ? 1 : 0).num(PicCount(rows));
		for ( int i = 0; i < rows.size(); i++ ) {
			User u = rows.get(i);
			r.num(u.gender).str(String.valueOf(u.lon)).str(String.valueOf(u.lat)).str(all.get(from + i).date).num(Age(u.birthday))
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
