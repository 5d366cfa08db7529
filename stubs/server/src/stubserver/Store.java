/*
 * Replacement server (doing the real work in place of the app's backend): the in-memory model
 * (users, sessions, trips with per-user records, members, comments, contacts) and the read-only
 * lookup data (flights, trains, hotels, cities, areas, SNS providers, release) read from the data
 * folder at start.
 */
package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Store {

	static final String[] REMIND_KEYS = { "flight_remind", "train_remind", "hotel_remind", "meeting_remind",
			"party_remind", "other_remind" };

	// ---- model ----

	static final class User {
		String id, country, mobile;
		String name = "", title = "", company = "", avatar = "", hasAuth = "0", token = "";
		boolean hasProfile;
		/** Reminder masks in REMIND_KEYS order (type 1..6); "8" is one hour before. */
		String[] reminds = { "8", "8", "8", "8", "8", "8" };
		List<String> tags = new ArrayList<String>();
		/** Other user id -> this user's view of that person. */
		Map<String, Contact> contacts = new LinkedHashMap<String, Contact>();
		/** Bound mailbox -> password ("" when none). */
		Map<String, String> emails = new LinkedHashMap<String, String>();
		List<String[]> bindings = new ArrayList<String[]>(); // {id, providerId, account}
	}

	static final class Contact {
		User other;
		boolean friend, favourite, block;
		String note = "";
		List<String> tags = new ArrayList<String>();
	}

	static final class FriendRequest {
		User from, to;
		String note;
	}

	static final class Addr {
		String name = "", city = "", lat = "", lng = "";
	}

	/** The shared part of a trip; every participant sees it through its own Record. */
	static final class Trip {
		Record root;
		String type, name = "", timeStart = "", timeEnd = "";
		Addr from = new Addr(), to = new Addr();
		String[] flight; // a flights.txt row
		String[] trainFrom, trainTo; // trains.txt rows
		String trainNumber = "";
		String calendarKey = "";
		List<Member> members = new ArrayList<Member>();
		List<Comment> comments = new ArrayList<Comment>();
	}

	/** One user's copy of a trip: the owner's (parent "") or an invitee's. */
	static final class Record {
		String id;
		User user;
		Trip trip;
		String memo = "", hasAccepted = "0", hasRead = "0", isDelete = "0", hasCancel = "0";
		long updateTime;

		boolean isOwn() {
			return trip.root == this;
		}
	}

	static final class Member {
		User user;
		String name = "";
		String status = "1";
	}

	static final class Comment {
		String id;
		User user; // null for a system message
		String content;
		int type;
		long postTime;
	}

	final Map<String, User> usersById = new LinkedHashMap<String, User>();
	final Map<String, User> usersByPhone = new LinkedHashMap<String, User>();
	final Map<String, User> sessions = new LinkedHashMap<String, User>();
	final Map<String, String[]> codes = new LinkedHashMap<String, String[]>(); // {code, expiry s}
	final Map<String, Record> records = new LinkedHashMap<String, Record>();
	final List<FriendRequest> requests = new ArrayList<FriendRequest>();
	final Map<String, byte[]> uploads = new LinkedHashMap<String, byte[]>();
	final List<String[]> feedback = new ArrayList<String[]>();
	private long clock = System.currentTimeMillis() / 1000;
	long contactsVersion = clock;
	private int nextUser = 10000, nextRecord = 1000, nextComment = 0, nextBinding = 0;

	/** Server clock in epoch seconds; every call returns a value above all earlier ones. */
	long tick() {
		clock = Math.max(clock + 1, System.currentTimeMillis() / 1000);
		return clock;
	}

	long clock() {
		return clock;
	}

	void touchContacts() {
		contactsVersion = tick();
	}

	User user(String country, String mobile) {
		User u = usersByPhone.get(country + " " + mobile);
		if (u == null) {
			u = new User();
			u.id = String.valueOf(++nextUser);
			u.country = country;
			u.mobile = mobile;
			usersById.put(u.id, u);
			usersByPhone.put(country + " " + mobile, u);
		}
		return u;
	}

	Record newRecord(User u, Trip t) {
		Record r = new Record();
		r.id = String.valueOf(++nextRecord);
		r.user = u;
		r.trip = t;
		r.updateTime = tick();
		records.put(r.id, r);
		return r;
	}

	Comment comment(Trip t, User u, String content, int type) {
		Comment c = new Comment();
		c.id = String.valueOf(++nextComment);
		c.user = u;
		c.content = content;
		c.type = type;
		c.postTime = tick();
		t.comments.add(c);
		return c;
	}

	String newBindingId() {
		return String.valueOf(++nextBinding);
	}

	/** This user's view of other, created on first use. */
	Contact contact(User owner, User other) {
		Contact c = owner.contacts.get(other.id);
		if (c == null) {
			c = new Contact();
			c.other = other;
			owner.contacts.put(other.id, c);
			touchContacts();
		}
		return c;
	}

	// ---- lookup data ----

	final List<String[]> flights, trainStops, hotels, cities, areas, sns;
	final Map<String, String> release = new LinkedHashMap<String, String>();
	final String cityVer, areaVer;

	Store(File dir) throws IOException {
		flights = rows(dir, "flights.txt");
		trainStops = rows(dir, "trains.txt");
		hotels = rows(dir, "hotels.txt");
		cities = rows(dir, "cities.txt");
		areas = rows(dir, "areas.txt");
		sns = rows(dir, "sns.txt");
		for (String line : Files.readAllLines(new File(dir, "release.txt").toPath(), StandardCharsets.UTF_8)) {
			int eq = line.indexOf('=');
			if (!line.startsWith("#") && eq > 0)
				release.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
		}
		cityVer = version(cities);
		areaVer = version(areas);
	}

	private static List<String[]> rows(File dir, String name) throws IOException {
		List<String[]> out = new ArrayList<String[]>();
		for (String line : Files.readAllLines(new File(dir, name).toPath(), StandardCharsets.UTF_8)) {
			if (!line.trim().isEmpty() && !line.startsWith("#"))
				out.add(line.split("\\|", -1));
		}
		return out;
	}

	private static String version(List<String[]> rows) {
		StringBuilder sb = new StringBuilder();
		for (String[] r : rows)
			sb.append(String.join("|", r)).append('\n');
		return String.valueOf(sb.toString().hashCode() & 0x7fffffff);
	}

	String[] flight(String id) {
		for (String[] f : flights)
			if (f[0].equals(id))
				return f;
		return null;
	}

	/** The stops of a train in running order; empty when unknown. */
	List<String[]> stops(String checi) {
		List<String[]> out = new ArrayList<String[]>();
		for (String[] s : trainStops)
			if (s[0].equalsIgnoreCase(checi.trim()))
				out.add(s);
		return out;
	}

	static String viasId(List<String[]> stops, String[] stop) {
		return stop[0] + "_" + (stops.indexOf(stop) + 1);
	}

	/** Arrival time at a stop (departure for the first stop), epoch s, on the day holding daySec. */
	static long stopArrive(String[] stop, long daySec) {
		return at(daySec, stop[5].isEmpty() ? stop[6] : stop[5], stop[7]);
	}

	/** Departure time at a stop (arrival for the last stop). */
	static long stopDepart(String[] stop, long daySec) {
		return at(daySec, stop[6].isEmpty() ? stop[5] : stop[6], stop[7]);
	}

	/** "HH:mm" on the local day holding daySec plus dayOffset days, as epoch s. */
	static long at(long daySec, String hhmm, String dayOffset) {
		LocalDate d = Instant.ofEpochSecond(daySec).atZone(ZoneId.systemDefault()).toLocalDate();
		d = d.plusDays(dayOffset == null || dayOffset.isEmpty() ? 0 : Long.parseLong(dayOffset));
		return d.atTime(LocalTime.parse(hhmm.length() == 4 ? "0" + hhmm : hhmm)).atZone(ZoneId.systemDefault())
				.toEpochSecond();
	}

	static long dayStart(long sec) {
		return Instant.ofEpochSecond(sec).atZone(ZoneId.systemDefault()).toLocalDate()
				.atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
	}

	/** The known city named in text, else the one nearest to lat/lng (within about 100 km). */
	String city(String text, String lat, String lng) {
		for (String[] c : cities)
			if (text != null && text.contains(c[1]))
				return c[1];
		if (lat.isEmpty() || lng.isEmpty())
			return "";
		double best = 1.0;
		String name = "";
		for (String[] c : cities) {
			double dy = Double.parseDouble(c[4]) - Double.parseDouble(lat);
			double dx = Double.parseDouble(c[5]) - Double.parseDouble(lng);
			if (dx * dx + dy * dy < best) {
				best = dx * dx + dy * dy;
				name = c[1];
			}
		}
		return name;
	}

	// ---- index letters ----

	private static final int[] GB_BOUNDS = { 1601, 1637, 1833, 2078, 2274, 2302, 2433, 2594, 2787, 3106, 3212, 3472,
			3635, 3722, 3730, 3858, 4027, 4086, 4390, 4558, 4684, 4925, 5249, 5590 };
	private static final String GB_LETTERS = "ABCDEFGHJKLMNOPQRSTWXYZ";

	/**
	 * The index letter of a name: a Latin initial upper-cased, the pinyin initial of a common
	 * Chinese character (by its GB2312 position), otherwise "#".
	 */
	static String zimu(String name) {
		if (name == null || name.trim().isEmpty())
			return "#";
		char c = name.trim().charAt(0);
		if (c < 128)
			return Character.isLetter(c) ? String.valueOf(Character.toUpperCase(c)) : "#";
		try {
			byte[] b = String.valueOf(c).getBytes(Charset.forName("GB2312"));
			if (b.length == 2) {
				int code = ((b[0] & 0xff) - 160) * 100 + ((b[1] & 0xff) - 160);
				for (int i = 0; i < GB_LETTERS.length(); i++)
					if (code >= GB_BOUNDS[i] && code < GB_BOUNDS[i + 1])
						return String.valueOf(GB_LETTERS.charAt(i));
			}
		} catch (RuntimeException e) {
			// no GB2312 charset here: fall through to "#"
		}
		return "#";
	}
}
