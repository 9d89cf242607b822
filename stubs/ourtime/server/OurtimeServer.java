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
		public int[] filter = new int[9];
		public final List<Pic> pics = new ArrayList<>();
		/** friends: both ways; requests: uids that asked me; hots: uids I sent a hot; blocks: uids I blocked. */
		public final Set<Long> friends = new HashSet<>(), requests = new HashSet<>(), hots = new HashSet<>(), blocks = new HashSet<>();
		public final List<Notice> notices = new ArrayList<>();
		/** Who opened my profile, newest last. */
		public final List<Check> visitors = new ArrayList<>();
		public Conn conn;
		public boolean reregister;
		/** 1 = may not edit the profile, add pictures or write posts. */
		public int limit;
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

		// profiles and pictures

		// my people and messages

		// chat rooms and live chat

		// board
		default:
			break;
		}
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
			u.notices.removeIf(n -> n.from == uid);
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

	/** One list row's picture (53, 54): row, flag, picture uid and the user's first small picture. */
	void RowPic(Conn c, int code, int row, User u)
	{
		Pic pic = u.pics.isEmpty() ? null : u.pics.get(0);
		c.Send(new Pack(code).num(row).num(pic == null ? 0 : 1).num(pic == null ? 0 : pic.uid).bin(pic == null ? null : pic.small));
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
