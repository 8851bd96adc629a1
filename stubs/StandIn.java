/*
 * StandIn: one small local server standing in for the three servers SuperPages talks to
 * (wap.listings.example, wap.pagefinder.example, wap.directory.example), which cannot be had.
 * The app reaches it through its JVM's proxy setting (-Dhttp.proxyHost=localhost -Dhttp.proxyPort=<port>),
 * so requests arrive with absolute URLs. It does the real work on its own small data files
 * (listings.txt, people.txt, places.txt, movies.txt, weather.txt, users.txt in the folder named by the
 * system property "standin.dir", default "stubs"): search by name, category, place and phone, paging,
 * log-in checks and an address book per user kept in memory (a user starts with the ids listed in users.txt).
 * The map image server and the route planner are plain stand-ins: a renderer and a routing engine are not
 * rebuilt; PngMapToPng.cgi answers a blank PNG of the asked size, wap_direction a short turn list made up
 * from the two places asked.
 *
 * The app matches XML field tags by the sum of the tag name's characters; tag names made up here for sums
 * that have no natural name: site3 488 (weather place), gicon 528 (grid icon id), dayst 549 (date "Dec 14"),
 * wxart 566 (day-screen icon id), wxtextcon 1012 (forecast text), revtexts 901 (review text),
 * turntxtx 929 (a directions row).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class StandIn implements HttpHandler {

	/** Every request URL as received, in order. */
	public static Vector requests = new Vector();

	public static HttpServer server;
	public static String dir;
	public static Vector listings, people, places, theaters, movies, shows, weather, users;
	/** user name -> Vector of listing/person ids */
	public static Hashtable books;

	public static void main(String[] args) throws Exception {
		int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8079);
		System.out.println("StandIn listening on 127.0.0.1:" + port);
	}

	public static synchronized int start(int port) throws IOException {
		if (server != null) {
			return server.getAddress().getPort();
		}
		dir = System.getProperty("standin.dir", "stubs");
		listings = load("listings.txt", 17);
		people = load("people.txt", 10);
		places = load("places.txt", 6);
		weather = load("weather.txt", 16);
		users = load("users.txt", 3);
		Vector all = load("movies.txt", 10);
		theaters = new Vector();
		movies = new Vector();
		shows = new Vector();
		for (int i = 0; i < all.size(); i++) {
			String[] r = (String[]) all.elementAt(i);
			(r[0].equals("T") ? theaters : r[0].equals("M") ? movies : shows).addElement(r);
		}
		books = new Hashtable();
		for (int i = 0; i < users.size(); i++) {
			String[] u = (String[]) users.elementAt(i);
			Vector book = new Vector();
			String[] ids = u[2].split(",");
			for (int j = 0; j < ids.length; j++) {
				if (ids[j].trim().length() > 0) {
					book.addElement(ids[j].trim());
				}
			}
			books.put(u[0], book);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new StandIn());
		server.start();
		return server.getAddress().getPort();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** Reads a '|' separated file, skipping blank and '#' lines; rows are padded to n fields. */
	static Vector load(String name, int n) throws IOException {
		Vector rows = new Vector();
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(new File(dir, name)), "ISO-8859-1"));
		String line;
		while ((line = in.readLine()) != null) {
			if (line.trim().length() == 0 || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\\|", -1);
			String[] r = new String[Math.max(n, f.length)];
			for (int i = 0; i < r.length; i++) {
				r[i] = i < f.length ? f[i].trim() : "";
			}
			rows.addElement(r);
		}
		in.close();
		return rows;
	}

	// ---------------------------------------------------------------- dispatch

	public void handle(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		requests.addElement(uri.toString());
		String path = uri.getPath() == null ? "" : uri.getPath();
		Hashtable q = params(uri.getRawQuery());
		try {
			if (path.startsWith("/giemap/j2me/")) {
				File f = new File(dir, path.substring(path.lastIndexOf('/') + 1));
				if (f.isFile()) {
					send(ex, 200, readFile(f), null);
				} else {
					send(ex, 404, bytes("Not found"), null);
				}
			} else if (path.endsWith("/PngMapToPng.cgi")) {
				send(ex, 200, png(num(get(q, "width"), 176), num(get(q, "height"), 208)), null);
			} else if (path.endsWith("/ppc.cgi")) {
				send(ex, 200, bytes("OK"), null);
			} else if (path.endsWith("/cs_client.cgi")) {
				String proc = get(q, "PROC");
				if (proc.equals("brew_map")) {
					map(ex, q);
				} else if (proc.equals("all_review")) {
					// a review comes streamed, without a Content-Length
					ex.sendResponseHeaders(200, 0);
					OutputStream out = ex.getResponseBody();
					out.write(bytes(page(proc, q)));
					out.close();
				} else {
					send(ex, 200, bytes(page(proc, q)), null);
				}
			} else {
				send(ex, 200, bytes(error("Unknown request.")), null);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 200, bytes(error("Server error: " + e)), null);
		}
	}

	static String page(String proc, Hashtable q) {
		if (proc.equals("wap_submit_yp")) {
			return businessSearch(q);
		} else if (proc.equals("wap_submit_wp")) {
			return peopleSearch(q);
		} else if (proc.equals("find_categories")) {
			return categories(get(q, "CAT"));
		} else if (proc.equals("brew_reverse_phone")) {
			return reversePhone(q);
		} else if (proc.equals("wap_abook_login") || proc.equals("wap_address_book")) {
			return addressBook(proc, q);
		} else if (proc.equals("wap_abook_logout") || proc.equals("j2me_activation")) {
			return "OK";
		} else if (proc.startsWith("find_") && (proc.indexOf("Movie") > 0 || proc.indexOf("Theater") > 0
				|| proc.equals("find_NewArrivals") || proc.equals("find_WhatPlaying"))) {
			return movies(proc, q);
		} else if (proc.equals("brew_weather")) {
			return weather(q);
		} else if (proc.equals("wap_direction")) {
			return directions(q);
		} else if (proc.equals("find_citiesinstate")) {
			return cities(get(q, "CITY"), get(q, "STATE"));
		} else if (proc.equals("find_streets")) {
			return streets(get(q, "CITY"), get(q, "STATE"), get(q, "STREET"));
		} else if (proc.equals("all_review")) {
			return review(get(q, "LID"));
		} else if (proc.equals("business_profile")) {
			return profile(get(q, "LID"));
		}
		return error("Unknown request.");
	}

	// ---------------------------------------------------------------- places

	/** The place asked: {city, state, zip, street} from zip (RZ/ZIP/Z/zip), or street+city+state, or city+state. */
	static String[] place(String zip, String street, String city, String state) {
		if (zip.length() > 0) {
			for (int i = 0; i < places.size(); i++) {
				String[] p = (String[]) places.elementAt(i);
				if (p[2].equals(zip)) {
					return new String[] {p[0], p[1], zip, streetName(street)};
				}
			}
			return new String[] {"", "", zip, streetName(street)};
		}
		return new String[] {city, state, "", streetName(street)};
	}

	/** "820 Main St" -> "Main St" */
	static String streetName(String s) {
		int sp = s.indexOf(' ');
		if (sp > 0 && Character.isDigit(s.charAt(0))) {
			s = s.substring(sp + 1).trim();
		}
		return s;
	}

	/** True when a row's city/state/zip (at c, c+1, c+2) lies in the place. */
	static boolean inPlace(String[] row, int c, String[] pl) {
		if (pl[0].length() > 0) {
			return row[c].equalsIgnoreCase(pl[0]) && (pl[1].length() == 0 || row[c + 1].equalsIgnoreCase(pl[1]));
		}
		if (pl[1].length() > 0) {
			return row[c + 1].equalsIgnoreCase(pl[1]);
		}
		return pl[2].length() > 0 && row[c + 2].equals(pl[2]);
	}

	/** The map point {lat, lon} of a place: the zip's center, the street's point, or the city's first zip. */
	static long[] point(String[] pl) {
		String[] found = null;
		for (int i = 0; i < places.size() && found == null; i++) {
			String[] p = (String[]) places.elementAt(i);
			if (pl[2].length() > 0 && p[2].equals(pl[2]) && p[3].length() == 0) {
				found = p;
			} else if (pl[2].length() == 0 && pl[3].length() > 0 && p[0].equalsIgnoreCase(pl[0])
					&& p[1].equalsIgnoreCase(pl[1]) && p[3].equalsIgnoreCase(pl[3])) {
				found = p;
			}
		}
		for (int i = 0; i < places.size() && found == null && pl[0].length() > 0; i++) {
			String[] p = (String[]) places.elementAt(i);
			if (p[0].equalsIgnoreCase(pl[0]) && p[1].equalsIgnoreCase(pl[1]) && p[3].length() == 0) {
				found = p;
			}
		}
		return found == null ? null : new long[] {Long.parseLong(found[4]), Long.parseLong(found[5])};
	}

	static String[] searchPlace(Hashtable q) {
		String street = get(q, "RE");
		return place(get(q, "RZ"), street, street.length() > 0 ? get(q, "RT") : get(q, "T"),
				street.length() > 0 ? get(q, "RS") : get(q, "S"));
	}

	static String miles(long[] from, String lat, String lon) {
		if (from == null || !lat.matches("-?[0-9]+") || !lon.matches("-?[0-9]+")) {
			return "";
		}
		double dLat = (Long.parseLong(lat) - from[0]) / 1e6 * 69.0;
		double dLon = (Long.parseLong(lon) - from[1]) / 1e6 * 69.0 * Math.cos(Math.toRadians(from[0] / 1e6));
		long tenths = Math.round(Math.sqrt(dLat * dLat + dLon * dLon) * 10);
		return (tenths / 10) + "." + (tenths % 10);
	}

	// ---------------------------------------------------------------- listings and people

	static String businessSearch(Hashtable q) {
		String name = get(q, "N"), cat = get(q, "C"), from = get(q, "PB");
		String[] pl = searchPlace(q);
		Vector hits = new Vector();
		for (int i = 0; i < listings.size(); i++) {
			String[] b = (String[]) listings.elementAt(i);
			boolean match = cat.length() > 0 ? b[2].equalsIgnoreCase(cat)
					: b[1].toLowerCase().indexOf(name.toLowerCase()) >= 0;
			if (match && inPlace(b, 5, pl) && (from.length() == 0 || b[1].compareToIgnoreCase(from) >= 0)) {
				hits.addElement(b);
			}
		}
		sort(hits, 1);
		if (hits.size() == 0) {
			return error("No listings found for " + (cat.length() > 0 ? cat : name) + ". Press BACK to continue.");
		}
		return listingPage("listingPage", hits, num(get(q, "PI"), 0), point(pl));
	}

	static String peopleSearch(Hashtable q) {
		String name = get(q, "N");
		String[] pl = searchPlace(q);
		Vector hits = new Vector();
		for (int i = 0; i < people.size(); i++) {
			String[] p = (String[]) people.elementAt(i);
			if (p[1].equalsIgnoreCase(name) && inPlace(p, 5, pl)) {
				hits.addElement(p);
			}
		}
		sort(hits, -1);
		if (hits.size() == 0) {
			return error("No listings found for " + name + ". Press BACK to continue.");
		}
		return listingPage("wpListingPage", hits, num(get(q, "PI"), 0), point(pl));
	}

	static String reversePhone(Hashtable q) {
		String phone = get(q, "A") + get(q, "X") + get(q, "P");
		Vector hits = new Vector();
		for (int i = 0; i < listings.size(); i++) {
			if (((String[]) listings.elementAt(i))[3].equals(phone)) {
				hits.addElement(listings.elementAt(i));
			}
		}
		for (int i = 0; i < people.size(); i++) {
			if (((String[]) people.elementAt(i))[3].equals(phone)) {
				hits.addElement(people.elementAt(i));
			}
		}
		if (hits.size() == 0) {
			return error("No listings found for " + phone + ". Press BACK to continue.");
		}
		return listingPage("listingPage", hits, num(get(q, "PI"), 0), null);
	}

	/** Ten rows from index start (0-based) of businesses (17 fields) and people (10 fields). */
	static String listingPage(String tag, Vector rows, int start, long[] origin) {
		StringBuffer sb = new StringBuffer("<brewPage><").append(tag).append('>');
		int end = Math.min(rows.size(), start + 10);
		if (start < rows.size()) {
			field(sb, "message", "Listing " + (start + 1) + "-" + end + " of " + rows.size());
		}
		if (end < rows.size()) {
			field(sb, "pi", String.valueOf(end));
		}
		String row = tag.equals("wpListingPage") ? "wpListing" : "listing";
		for (int i = start; i < end; i++) {
			String[] r = (String[]) rows.elementAt(i);
			boolean biz = r.length > 10;
			sb.append('<').append(row).append('>');
			field(sb, "name", biz ? r[1] : r[1] + ", " + r[2]);
			field(sb, "phone", r[3]);
			field(sb, "street", r[4]);
			field(sb, "city", r[5]);
			field(sb, "state", r[6]);
			field(sb, "zip", r[7]);
			field(sb, "lat", r[8]);
			field(sb, "lon", r[9]);
			field(sb, "dist", miles(origin, r[8], r[9]));
			if (biz) {
				field(sb, "lid", r[0]);
				field(sb, "ppc", r[10].equals("Y") ? "http://wap.listings.example/cgi/ppc.cgi?LID=" + r[0] : "");
				field(sb, "rv", r[13].length() > 0 ? "1" : "");
				field(sb, "bizp", r[16].length() > 0 ? "1" : "");
			} else {
				field(sb, "rid", r[0]);
			}
			sb.append("</").append(row).append('>');
		}
		return sb.append("</").append(tag).append("></brewPage>").toString();
	}

	static String categories(String text) {
		Vector found = new Vector();
		for (int i = 0; i < listings.size(); i++) {
			String c = ((String[]) listings.elementAt(i))[2];
			boolean seen = false;
			for (int j = 0; j < found.size(); j++) {
				seen |= ((String[]) found.elementAt(j))[0].equals(c);
			}
			if (!seen && c.toLowerCase().indexOf(text.toLowerCase()) >= 0) {
				found.addElement(new String[] {c});
			}
		}
		if (found.size() == 0) {
			return error("No categories found for " + text + ". Press BACK to continue.");
		}
		sort(found, 0);
		StringBuffer sb = new StringBuffer("<brewPage><matchingCat>");
		for (int i = 0; i < found.size(); i++) {
			field(sb, "category", ((String[]) found.elementAt(i))[0]);
		}
		return sb.append("</matchingCat></brewPage>").toString();
	}

	static String[] listing(String lid) {
		return find(listings, lid);
	}

	static String review(String lid) {
		String[] b = listing(lid);
		if (b == null || b[13].length() == 0) {
			return error("No review is available for this listing.");
		}
		StringBuffer sb = new StringBuffer("<brewPage><Review>");
		field(sb, "name", b[1]);
		field(sb, "star", b[11]);
		field(sb, "pic", b[12]);
		field(sb, "revtexts", b[13]);
		field(sb, "payment", b[14]);
		field(sb, "cuisine", b[15]);
		return sb.append("</Review></brewPage>").toString();
	}

	static String profile(String lid) {
		String[] b = listing(lid);
		if (b == null || b[16].length() == 0) {
			return error("No business profile is available for this listing.");
		}
		StringBuffer sb = new StringBuffer("<brewPage><bizProfile>");
		String[] recs = b[16].split(";");
		for (int i = 0; i < recs.length; i++) {
			int eq = recs[i].indexOf('=');
			sb.append("<record>");
			field(sb, "label", recs[i].substring(0, eq));
			field(sb, "value", recs[i].substring(eq + 1));
			sb.append("</record>");
		}
		return sb.append("</bizProfile></brewPage>").toString();
	}

	// ---------------------------------------------------------------- My Directory

	static String addressBook(String proc, Hashtable q) {
		String dev = get(q, "DEV");
		String user = get(q, "USERNAME"), pass = get(q, "PASSWORD");
		if (user.length() == 0 && dev.lastIndexOf('_') >= 0) {
			user = dev.substring(0, dev.lastIndexOf('_'));
			pass = dev.substring(dev.lastIndexOf('_') + 1);
		}
		String[] u = find(users, user.toLowerCase());
		if (u == null || !u[1].equals(pass.toLowerCase())) {
			return error("Invalid user name or password.");
		}
		Vector book = (Vector) books.get(u[0]);
		String op = get(q, "OP");
		String id = get(q, "BLID").length() > 0 ? get(q, "BLID") : get(q, "RID");
		if (op.equals("Add Business") || op.equals("Add Residential")) {
			if (find(op.equals("Add Business") ? listings : people, id) == null) {
				return error("Listing not found.");
			}
			if (!book.contains(id)) {
				book.addElement(id);
			}
		} else if (op.equals("remove")) {
			book.removeElement(id);
		}
		Vector rows = new Vector();
		for (int i = 0; i < book.size(); i++) {
			String[] r = listing((String) book.elementAt(i));
			rows.addElement(r != null ? r : find(people, (String) book.elementAt(i)));
		}
		return listingPage("listingPage", rows, num(get(q, "PI"), 0), null);
	}

	// ---------------------------------------------------------------- movies

	static String movies(String proc, Hashtable q) {
		String key = get(q, "key");
		int start = Math.max(1, num(get(q, "PI"), 1));
		Vector rows = new Vector();
		if (proc.equals("find_MovieDetailPage")) {
			String[] m = find(movies, key, 1);
			if (m == null) {
				return error("No details found for this movie.");
			}
			StringBuffer times = new StringBuffer();
			for (int i = 0; i < shows.size(); i++) {
				String[] s = (String[]) shows.elementAt(i);
				if (s[2].equals(key)) {
					times.append(times.length() > 0 ? "; " : "").append(find(theaters, s[1], 1)[2]).append(": ").append(s[3]);
				}
			}
			StringBuffer sb = new StringBuffer("<brewPage><movie>");
			field(sb, "name", m[2]);
			field(sb, "rate", m[3]);
			field(sb, "genre", m[5]);
			field(sb, "runtime", m[4]);
			field(sb, "key", m[1]);
			field(sb, "cast", m[6]);
			field(sb, "synopsis", m[7]);
			field(sb, "time", times.toString());
			return sb.append("</movie></brewPage>").toString();
		}
		if (proc.equals("find_MovieGenresDetails")) {
			for (int i = 0; i < movies.size(); i++) {
				String[] m = (String[]) movies.elementAt(i);
				if (genreKey(m[5]).equals(key)) {
					rows.addElement(new String[] {m[2], m[1], m[2]});
				}
			}
			return moviePage("genreDetailList", "genreDetail", "Movies", rows, start, error("No movies found for this genre."));
		}
		if (proc.equals("find_MovieTheaters")) {
			for (int i = 0; i < shows.size(); i++) {
				String[] s = (String[]) shows.elementAt(i);
				String[] t = find(theaters, s[1], 1);
				if (s[2].equals(key)) {
					rows.addElement(new String[] {t[2], t[1], t[2], t[3], t[4], t[5], t[6], t[7], t[9], s[3], t[8]});
				}
			}
			return moviePage("movieTheaterList", "theater", "Theaters", rows, start, error("No theaters found for this movie."));
		}
		if (proc.equals("find_TheatersDetailsMovies")) {
			for (int i = 0; i < shows.size(); i++) {
				String[] s = (String[]) shows.elementAt(i);
				String[] m = find(movies, s[2], 1);
				if (s[1].equals(key)) {
					rows.addElement(new String[] {m[2], m[1], m[2], s[3], m[3]});
				}
			}
			return moviePage("theaterMovies", "movie", "Movies", rows, start, error("No movies found for this theater."));
		}
		// the lists of a place
		String[] pl = place(get(q, "zip"), "", get(q, "city"), get(q, "state"));
		long[] origin = point(pl);
		Vector here = new Vector();
		for (int i = 0; i < theaters.size(); i++) {
			if (inPlace((String[]) theaters.elementAt(i), 5, pl)) {
				here.addElement(((String[]) theaters.elementAt(i))[1]);
			}
		}
		if (here.size() == 0) {
			return error("No theaters found in " + placeText(pl) + ". Press BACK to continue.");
		}
		if (proc.equals("find_Theaters")) {
			for (int i = 0; i < here.size(); i++) {
				String[] t = find(theaters, (String) here.elementAt(i), 1);
				rows.addElement(new String[] {t[2], t[1], t[2], t[3], t[4], t[5], t[6], t[7], t[8], t[9], miles(origin, t[8], t[9])});
			}
			return moviePage("matchingTheater", "theater", "Theaters", rows, start, null);
		}
		for (int i = 0; i < movies.size(); i++) {
			String[] m = (String[]) movies.elementAt(i);
			boolean playing = false;
			for (int j = 0; j < shows.size(); j++) {
				String[] s = (String[]) shows.elementAt(j);
				playing |= s[2].equals(m[1]) && here.contains(s[1]);
			}
			if (!playing || (proc.equals("find_NewArrivals") && !m[8].equals("Y"))) {
				continue;
			}
			if (proc.equals("find_MovieGenres")) {
				String[] g = new String[] {m[5], genreKey(m[5]), m[5]};
				if (find(rows, g[1], 1) == null) {
					rows.addElement(g);
				}
			} else {
				rows.addElement(new String[] {m[2], m[1], m[2]});
			}
		}
		if (proc.equals("find_MovieGenres")) {
			return moviePage("movieGenreList", "movieGenre", "Genres", rows, start, null);
		}
		return moviePage(proc.equals("find_NewArrivals") ? "newArrivalList" : "whatPlayingList",
				proc.equals("find_NewArrivals") ? "newArrival" : "whatPlaying", "Movies", rows, start,
				error("No movies found. Press BACK to continue."));
	}

	static String genreKey(String genre) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < genre.length(); i++) {
			if (Character.isLetter(genre.charAt(i))) {
				sb.append(Character.toLowerCase(genre.charAt(i)));
			}
		}
		return sb.toString();
	}

	/** Rows are {sort name, field values in the order of the page's row tags}; start is 1-based. */
	static String moviePage(String tag, String row, String what, Vector rows, int start, String none) {
		if (rows.size() == 0) {
			return none;
		}
		sort(rows, 0);
		String[] tags = tag.equals("matchingTheater")
				? new String[] {"key", "name", "phone", "street", "city", "state", "zip", "lat", "lon", "dist"}
				: tag.equals("movieTheaterList")
				? new String[] {"key", "name", "phone", "street", "city", "state", "zip", "lon", "time", "lat"}
				: tag.equals("theaterMovies") ? new String[] {"key", "name", "time", "rating"} : new String[] {"key", "name"};
		StringBuffer sb = new StringBuffer("<brewPage><").append(tag).append('>');
		int end = Math.min(rows.size(), start + 9);
		if (start <= rows.size()) {
			field(sb, "message", what + " " + start + "-" + end + " of " + rows.size());
		}
		if (end < rows.size()) {
			field(sb, "pi", String.valueOf(end + 1));
		}
		for (int i = start - 1; i < end; i++) {
			String[] r = (String[]) rows.elementAt(i);
			sb.append('<').append(row).append('>');
			for (int j = 0; j < tags.length; j++) {
				field(sb, tags[j], r[j + 1]);
			}
			sb.append("</").append(row).append('>');
		}
		return sb.append("</").append(tag).append("></brewPage>").toString();
	}

	// ---------------------------------------------------------------- weather

	static String weather(Hashtable q) {
		String[] pl = place(get(q, "Z"), "", get(q, "T"), get(q, "S"));
		StringBuffer sb = new StringBuffer("<brewPage><weather>");
		int days = 0;
		for (int i = 0; i < weather.size(); i++) {
			String[] w = (String[]) weather.elementAt(i);
			if (!inPlace(w, 0, pl)) {
				continue;
			}
			sb.append("<day>");
			if (days++ == 0) {
				field(sb, "site3", w[0] + ", " + w[1]);
			}
			field(sb, "name", w[3]);
			field(sb, "gicon", w[6]);
			field(sb, "high", w[7]);
			field(sb, "low", w[8]);
			field(sb, "date", w[4]);
			field(sb, "dayst", w[5]);
			field(sb, "wxart", String.valueOf(Integer.parseInt(w[6]) + 100));
			field(sb, "wxtextcon", w[9]);
			field(sb, "uvindex", w[10]);
			field(sb, "sunrise", w[11]);
			field(sb, "sunset", w[12]);
			field(sb, "moonrise", w[13]);
			field(sb, "moonset", w[14]);
			field(sb, "moonphase", w[15]);
			sb.append("</day>");
		}
		if (days == 0) {
			return error("No weather found for " + placeText(pl) + ". Press BACK to continue.");
		}
		return sb.append("</weather></brewPage>").toString();
	}

	static String placeText(String[] pl) {
		String s = pl[0].length() > 0 ? pl[0] + (pl[1].length() > 0 ? ", " + pl[1] : "") : pl[1];
		return (s + " " + pl[2]).trim();
	}

	// ---------------------------------------------------------------- maps

	static void map(HttpExchange ex, Hashtable q) throws IOException {
		String street = (get(q, "NUM") + " " + get(q, "STR")).trim();
		long[] p = point(place(get(q, "ZIP"), street, get(q, "T"), get(q, "S")));
		if (p == null) {
			send(ex, 404, bytes("Place not found"), null);
		} else {
			send(ex, 200, bytes("OK"), p[1] + "," + p[0]);
		}
	}

	/** A blank light grey 8-bit greyscale PNG of w x h. */
	static byte[] png(int w, int h) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		DeflaterOutputStream z = new DeflaterOutputStream(raw);
		byte[] line = new byte[w + 1];
		for (int i = 1; i <= w; i++) {
			line[i] = (byte) 0xDD;
		}
		for (int y = 0; y < h; y++) {
			z.write(line);
		}
		z.close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
		chunk(out, "IHDR", new byte[] {(byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w,
				(byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h, 8, 0, 0, 0, 0});
		chunk(out, "IDAT", raw.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		int n = data.length;
		out.write(new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
		CRC32 crc = new CRC32();
		crc.update(type.getBytes("ISO-8859-1"));
		crc.update(data);
		out.write(type.getBytes("ISO-8859-1"));
		out.write(data);
		long c = crc.getValue();
		out.write(new byte[] {(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
	}

	// ---------------------------------------------------------------- directions

	static String directions(Hashtable q) {
		String[] from = place(get(q, "z1"), get(q, "st1"), get(q, "c1"), get(q, "s1"));
		String s2 = get(q, "s2"); // a listing's state comes with its zip run on: s2=IL62701
		String[] to = place(get(q, "z2"), get(q, "st2"), get(q, "c2"), s2.length() > 2 ? s2.substring(0, 2) : s2);
		long[] a = point(from), b = point(to);
		if (b == null && get(q, "x2").length() > 0 && get(q, "y2").length() > 0) {
			b = new long[] {num(get(q, "y2"), 0), num(get(q, "x2"), 0)};
		}
		String dist = a != null && b != null ? miles(a, String.valueOf(b[0]), String.valueOf(b[1])) : "5.0";
		Vector os = cityStreets(from), ds = cityStreets(to);
		String o0 = from[3].length() > 0 ? from[3] : (String) os.elementAt(0);
		String d0 = to[3].length() > 0 ? to[3] : (String) ds.elementAt(ds.size() - 1);
		if (os.size() > 1) {
			os.removeElement(o0);
		}
		if (ds.size() > 1) {
			ds.removeElement(d0);
		}
		String oc = from[0].length() > 0 ? from[0] : "town", dc = to[0].length() > 0 ? to[0] : "town";
		String road = oc.equalsIgnoreCase(dc) ? oc + " Beltway" : oc + "-" + dc + " Expressway";
		String[] turns = new String[] {
			"Head north on " + o0,
			"Turn right onto " + os.elementAt(1 % os.size()),
			"Turn left onto " + os.elementAt(2 % os.size()),
			"Continue onto " + os.elementAt(3 % os.size()),
			"Turn right to merge onto " + road,
			"Continue on " + road + " for " + dist + " mi",
			"Keep left at the fork toward " + dc,
			"Take the exit toward " + ds.elementAt(0),
			"Turn right onto " + ds.elementAt(0),
			"Turn left onto " + ds.elementAt(1 % ds.size()),
			"Continue onto " + ds.elementAt(2 % ds.size()),
			"Turn right onto " + d0,
			"Continue on " + d0 + " for 0.3 mi",
			"Arrive at " + text(get(q, "st2"), to)
		};
		int start = Math.max(1, num(get(q, "INDX"), 1));
		int end = Math.min(turns.length, start + 9);
		StringBuffer sb = new StringBuffer("<brewPage><DriveDirPage>");
		if (end < turns.length) {
			field(sb, "pi", String.valueOf(end + 1));
		}
		if (start == 1) {
			turn(sb, "From:");
			turn(sb, text(get(q, "st1"), from));
			turn(sb, "To:");
			turn(sb, text(get(q, "st2"), to));
		}
		for (int i = start; i <= end; i++) {
			turn(sb, i + ". " + turns[i - 1]);
		}
		return sb.append("</DriveDirPage></brewPage>").toString();
	}

	static void turn(StringBuffer sb, String text) {
		sb.append("<Turn>");
		field(sb, "turntxtx", text);
		sb.append("</Turn>");
	}

	static String text(String street, String[] pl) {
		String s = street.length() > 0 ? street + ", " + placeText(pl) : placeText(pl);
		return s.length() > 0 ? s : "Unknown place";
	}

	/** The streets of the place's city in the places data (never empty). */
	static Vector cityStreets(String[] pl) {
		Vector v = new Vector();
		for (int i = 0; i < places.size(); i++) {
			String[] p = (String[]) places.elementAt(i);
			if (p[3].length() > 0 && p[0].equalsIgnoreCase(pl[0]) && p[1].equalsIgnoreCase(pl[1])) {
				v.addElement(p[3]);
			}
		}
		if (v.size() == 0) {
			v.addElement("Main St");
			v.addElement("Oak Ave");
			v.addElement("1st St");
		}
		return v;
	}

	// ---------------------------------------------------------------- cities and streets

	static String cities(String typed, String state) {
		Vector found = new Vector();
		for (int i = 0; i < places.size(); i++) {
			String[] p = (String[]) places.elementAt(i);
			if (p[1].equalsIgnoreCase(state) && p[0].toLowerCase().startsWith(typed.toLowerCase()) && find(found, p[0], 0) == null) {
				found.addElement(p);
			}
		}
		if (found.size() == 0) {
			return error("No cities found matching " + typed + " in " + state + ".");
		}
		sort(found, 0);
		StringBuffer sb = new StringBuffer("<brewPage><matchingCity>");
		field(sb, "city_message", "Cities matching \"" + typed + "\"");
		for (int i = 0; i < found.size(); i++) {
			String[] p = (String[]) found.elementAt(i);
			sb.append("<match>");
			field(sb, "city", p[0]);
			field(sb, "state", p[1]);
			sb.append("</match>");
		}
		return sb.append("</matchingCity></brewPage>").toString();
	}

	static String streets(String city, String state, String typed) {
		Vector found = new Vector();
		for (int i = 0; i < places.size(); i++) {
			String[] p = (String[]) places.elementAt(i);
			if (p[3].length() > 0 && p[0].equalsIgnoreCase(city) && p[1].equalsIgnoreCase(state)
					&& p[3].toLowerCase().indexOf(typed.toLowerCase()) >= 0 && find(found, p[3], 3) == null) {
				found.addElement(p);
			}
		}
		if (found.size() == 0) {
			return error("No streets found matching " + typed + " in " + city + ", " + state + ".");
		}
		sort(found, 3);
		StringBuffer sb = new StringBuffer("<brewPage><matchingStreet>");
		field(sb, "st_message", "Streets matching \"" + typed + "\"");
		for (int i = 0; i < found.size(); i++) {
			field(sb, "street", ((String[]) found.elementAt(i))[3]);
		}
		return sb.append("</matchingStreet></brewPage>").toString();
	}

	// ---------------------------------------------------------------- helpers

	static String error(String text) {
		StringBuffer sb = new StringBuffer("<brewPage>");
		field(sb, "errormsg", text);
		return sb.append("</brewPage>").toString();
	}

	/** Appends <tag>value</tag> unless the value is empty; '<' and '>' never go into text. */
	static void field(StringBuffer sb, String tag, String value) {
		if (value != null && value.length() > 0) {
			sb.append('<').append(tag).append('>').append(value.replace('<', '(').replace('>', ')'))
					.append("</").append(tag).append('>');
		}
	}

	/** The row whose first field (or field col) equals id, or null. */
	static String[] find(Vector rows, String id) {
		return find(rows, id, 0);
	}

	static String[] find(Vector rows, String id, int col) {
		for (int i = 0; i < rows.size(); i++) {
			String[] r = (String[]) rows.elementAt(i);
			if (r[col].equalsIgnoreCase(id)) {
				return r;
			}
		}
		return null;
	}

	/** Sorts rows of String[] by field col, case-insensitive; col -1: people by "last, first". */
	static void sort(Vector rows, int col) {
		for (int i = 1; i < rows.size(); i++) {
			Object r = rows.elementAt(i);
			int j = i;
			while (j > 0 && sortKey(rows.elementAt(j - 1), col).compareToIgnoreCase(sortKey(r, col)) > 0) {
				rows.setElementAt(rows.elementAt(j - 1), j);
				j--;
			}
			rows.setElementAt(r, j);
		}
	}

	static String sortKey(Object row, int col) {
		String[] r = (String[]) row;
		return col < 0 ? r[1] + ", " + r[2] : r[col];
	}

	static Hashtable params(String raw) {
		Hashtable h = new Hashtable();
		String[] pairs = raw == null ? new String[0] : raw.split("&");
		for (int i = 0; i < pairs.length; i++) {
			int eq = pairs[i].indexOf('=');
			String k = eq < 0 ? pairs[i] : pairs[i].substring(0, eq);
			String v = eq < 0 ? "" : decode(pairs[i].substring(eq + 1));
			if (k.length() > 0 && (v.length() > 0 || !h.containsKey(k))) {
				h.put(k, v);
			}
		}
		return h;
	}

	/** '+' is a space, %XX a byte (ISO-8859-1). */
	static String decode(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '+') {
				sb.append(' ');
			} else if (c == '%' && i + 2 < s.length()) {
				sb.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				sb.append(c);
			}
		}
		return sb.toString().trim();
	}

	static String get(Hashtable q, String key) {
		String v = (String) q.get(key);
		return v == null ? "" : v;
	}

	static int num(String s, int dflt) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	static byte[] bytes(String s) throws IOException {
		return s.getBytes("ISO-8859-1");
	}

	static byte[] readFile(File f) throws IOException {
		FileInputStream in = new FileInputStream(f);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	/** Status, Content-Length and body; mapPoint (brew_map only) goes into the one extra header. */
	static void send(HttpExchange ex, int status, byte[] body, String mapPoint) throws IOException {
		if (mapPoint != null) {
			ex.getResponseHeaders().set("X-Map-Point", mapPoint);
		}
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
