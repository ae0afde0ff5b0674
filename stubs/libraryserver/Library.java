/*
 * Stand-in for the B2B library server's data: its members, member companies, registered devices and auth keys,
 * the book catalogue, loans with their due dates, reading positions, bookmarks, reading diaries and the page
 * counts the EPUB viewer shares. Own code, for local runs and tests: it reads the data files of its folder
 * (users.txt, companies.txt, books.txt, loans.txt, notice.txt, uploadFiles/) and keeps what the app sends in memory.
 */
package libraryserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class Library {
	/** A loan runs this many days; its due date is the end of the last day. */
	static final int LOAN_DAYS = 14;
	static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.0");

	static final class User {
		String id, password, name, company;
	}

	static final class Company {
		String code, name, logo, loginOption;
	}

	static final class Book {
		long id;
		String code, title, author, publisher, comcode, file, cover, sppid;
		int type;
		File path; // null for another vendor's book, which the app opens in that vendor's app

		String format() {
			return path == null ? "epub" : file.substring(file.lastIndexOf('.') + 1).toLowerCase();
		}

		/** book_type of the reading list: epub, pdf or audio. */
		String bookType() {
			String format = format();
			return format.equals("zip") ? "audio" : format;
		}
	}

	static final class Session {
		String authKey, deviceId;
		User user;
		LocalDateTime registered;
	}

	static final class Loan {
		Book book;
		LocalDateTime lent;

		LocalDateTime due() {
			return lent.toLocalDate().plusDays(LOAN_DAYS).atTime(23, 59, 59);
		}
	}

	final File dir;
	final Map<String, User> users = new LinkedHashMap<>();
	final Map<String, Company> companies = new LinkedHashMap<>();
	final Map<Long, Book> books = new LinkedHashMap<>();
	final List<String[]> notices = new ArrayList<>();
	private final Map<String, Session> sessions = new HashMap<>();
	private final Map<String, Map<Long, Loan>> loans = new HashMap<>();
	private final Map<String, Map<Long, Map<String, String>>> readings = new HashMap<>();
	private final Map<String, Map<String, Map<String, String>>> bookmarks = new HashMap<>();
	private final Map<String, Map<String, Map<String, String>>> diaries = new HashMap<>();
	private final Map<String, String> pageData = new HashMap<>();

	Library(File dir) throws IOException {
		this.dir = dir;
		for (String[] f : read("companies.txt", 4)) {
			Company c = new Company();
			c.code = f[0]; c.name = f[1]; c.logo = f[2]; c.loginOption = f[3];
			companies.put(c.code, c);
		}
		for (String[] f : read("users.txt", 4)) {
			User u = new User();
			u.id = f[0]; u.password = f[1]; u.name = f[2]; u.company = f[3];
			users.put(u.id, u);
		}
		for (String[] f : read("books.txt", 10)) {
			Book b = new Book();
			b.id = Long.parseLong(f[0]); b.code = f[1]; b.title = f[2]; b.author = f[3]; b.publisher = f[4];
			b.comcode = f[5]; b.type = Integer.parseInt(f[6]); b.file = f[7]; b.cover = f[8]; b.sppid = f[9];
			if (!b.file.equals("-")) {
				b.path = new File(dir, "uploadFiles/books/" + b.file);
				if (!b.path.isFile()) continue; // the catalogue lists only the files that are there
			}
			books.put(b.id, b);
		}
		LocalDateTime now = LocalDateTime.now();
		for (String[] f : read("loans.txt", 3)) {
			Book b = books.get(Long.parseLong(f[1]));
			if (users.containsKey(f[0]) && b != null) lend(f[0], b, now.minusDays(Integer.parseInt(f[2])));
		}
		notices.addAll(read("notice.txt", 2));
	}

	private List<String[]> read(String name, int fields) throws IOException {
		List<String[]> rows = new ArrayList<>();
		File file = new File(dir, name);
		if (!file.isFile()) return rows;
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.trim().split("\\|", -1);
			if (line.startsWith("#") || f.length < fields) continue;
			for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
			rows.add(f);
		}
		return rows;
	}

	Book findBook(String code) {
		for (Book b : books.values()) {
			if (b.code.equals(code)) return b;
		}
		return null;
	}

	/** Checks the sign-in: a company with login option 1 takes the member's name in place of the password. */
	synchronized User checkUser(String userId, String password) {
		User u = users.get(userId);
		if (u == null || password == null) return null;
		Company c = companies.get(u.company);
		boolean byName = c != null && "1".equals(c.loginOption);
		return password.equals(byName ? u.name : u.password) ? u : null;
	}

	/** Registers the device and gives it a new auth key; the key the same device had before stops working. */
	synchronized Session register(User user, String deviceId) {
		sessions.values().removeIf(s -> s.user == user && s.deviceId.equals(deviceId));
		Session s = new Session();
		s.authKey = UUID.randomUUID().toString().replace("-", "");
		s.deviceId = deviceId;
		s.user = user;
		s.registered = LocalDateTime.now();
		sessions.put(s.authKey, s);
		return s;
	}

	synchronized Session session(String authKey) {
		return authKey == null ? null : sessions.get(authKey);
	}

	synchronized boolean revoke(String authKey) {
		return sessions.remove(authKey) != null;
	}

	synchronized List<Session> devices(User user) {
		List<Session> list = new ArrayList<>();
		for (Session s : sessions.values()) {
			if (s.user == user) list.add(s);
		}
		return list;
	}

	synchronized Loan lend(String userId, Book book, LocalDateTime when) {
		Loan loan = new Loan();
		loan.book = book;
		loan.lent = when;
		loans.computeIfAbsent(userId, k -> new LinkedHashMap<>()).put(book.id, loan);
		return loan;
	}

	/** The member's loans; a loan past its due date is returned on the way. */
	synchronized List<Loan> loans(String userId) {
		Map<Long, Loan> map = loans.computeIfAbsent(userId, k -> new LinkedHashMap<>());
		LocalDateTime now = LocalDateTime.now();
		map.values().removeIf(l -> l.due().isBefore(now));
		return new ArrayList<>(map.values());
	}

	synchronized Loan loan(String userId, long bookId) {
		for (Loan l : loans(userId)) {
			if (l.book.id == bookId) return l;
		}
		return null;
	}

	synchronized boolean giveBack(String userId, long bookId) {
		loans(userId);
		return loans.get(userId).remove(bookId) != null;
	}

	synchronized void setReading(String userId, long bookId, Map<String, String> info) {
		readings.computeIfAbsent(userId, k -> new HashMap<>()).put(bookId, info);
	}

	synchronized Map<String, String> reading(String userId, long bookId) {
		Map<String, String> info = readings.computeIfAbsent(userId, k -> new HashMap<>()).get(bookId);
		return info == null ? new HashMap<>() : info;
	}

	synchronized void setBookmark(String userId, Map<String, String> bookmark) {
		bookmarks.computeIfAbsent(userId, k -> new LinkedHashMap<>()).put(bookmark.get("bookmark_id"), bookmark);
	}

	/** Creates or updates the diary note with the same diary_id; the first create_date stays. */
	synchronized void setDiary(String userId, Map<String, String> note) {
		Map<String, Map<String, String>> notes = diaries.computeIfAbsent(userId, k -> new LinkedHashMap<>());
		Map<String, String> old = notes.get(note.get("diary_id"));
		if (old != null && old.get("create_date") != null) note.put("create_date", old.get("create_date"));
		notes.put(note.get("diary_id"), note);
	}

	synchronized boolean removeDiary(String userId, String diaryId) {
		return diaries.computeIfAbsent(userId, k -> new LinkedHashMap<>()).remove(diaryId) != null;
	}

	/** The member's diary notes of one book, of one type ("all" for every type). */
	synchronized List<Map<String, String>> diaries(String userId, String bookId, String type) {
		List<Map<String, String>> list = new ArrayList<>();
		for (Map<String, String> note : diaries.computeIfAbsent(userId, k -> new LinkedHashMap<>()).values()) {
			if (note.get("book_id").equals(bookId) && ("all".equals(type) || note.get("diary_type").equals(type))) list.add(note);
		}
		return list;
	}

	synchronized void setPageData(String key, String data) {
		pageData.put(key, data);
	}

	synchronized String pageData(String key) {
		return pageData.get(key);
	}
}
