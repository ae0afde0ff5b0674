/*
 * Stand-in for the B2B library server that B2bApiClient, the store and library WebViews, the downloads and the
 * EPUB page-count service talk to. Own code on the JDK's HTTP server, listening on 127.0.0.1, for local runs and
 * tests: the app reaches it through the system property ebook.server (its base address); every request is served
 * by its path, whatever its host. The API answers form posts with XML that always holds result_code and
 * result_message; the pages are in Pages; the data is in Library.
 *
 *   LibraryServer server = LibraryServer.start(new File("stubs/libraryserver/data"));  // a free port
 *   System.setProperty("ebook.server", server.baseUrl());  ...  server.stop();
 *   java -cp target/classes libraryserver.LibraryServer [dataDir] [port]
 */
package libraryserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LibraryServer {
	/** The data folder of the project, for a start from the project's root. */
	public static final File DATA_DIR = new File("stubs/libraryserver/data");

	private final HttpServer http;
	/**
	 * Requests run on four pooled threads, so handlers may overlap; the Library calls that change
	 * its maps are synchronized.
	 */
	private final ExecutorService executor = Executors.newFixedThreadPool(4);
	private final Library library;
	private final Pages pages;

	private LibraryServer(File dataDir, int port) throws IOException {
		library = new Library(dataDir);
		// Port 0 lets the system pick a free port, which baseUrl reads back from the bound
		// address; backlog 0 takes the system default.
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		pages = new Pages(library, this);
		// One context on "/" receives every path, and handle dispatches by path prefix itself.
		http.createContext("/", this::handle);
		http.setExecutor(executor);
		// start comes last because setExecutor is refused once the server has started.
		http.start();
	}

	/** Starts a server on a free port of 127.0.0.1 with the data of dataDir. */
	public static LibraryServer start(File dataDir) throws IOException {
		return start(dataDir, 0);
	}

	public static LibraryServer start(File dataDir, int port) throws IOException {
		return new LibraryServer(dataDir, port);
	}

	/** "http://127.0.0.1:PORT" */
	public String baseUrl() {
		// The port is the one actually bound, so this is right even when port 0 was asked for.
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		// stop(0) closes at once, without waiting for exchanges in progress; the pool is then shut
		// down and its threads interrupted.
		http.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		// Optional arguments: the data folder (default DATA_DIR, relative to the working
		// directory) and the port (default 0, a free one); a non-numeric port throws
		// NumberFormatException.
		LibraryServer server = start(args.length > 0 ? new File(args[0]) : DATA_DIR, args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("Library server at " + server.baseUrl() + " (users: " + server.library.users.keySet() + ")");
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			// Dispatch uses only the decoded path; host and query play no part in it.
			String path = ex.getRequestURI().getPath();
			// The body is read in full before dispatch, even when it goes unused.
			byte[] body = readAll(ex.getRequestBody());
			Map<String, String> params = new HashMap<>();
			// Query parameters go in first; for /apps/ the form body is parsed afterwards into the
			// same map, so a body field overrides a query field of the same name.
			parseForm(ex.getRequestURI().getRawQuery(), params);
			if (path.startsWith("/mobile/library/bookdata_")) {
				pageData(ex, path, new String(body, StandardCharsets.UTF_8));
			} else if (path.startsWith("/uploadFiles/")) {
				// The rest of the path names a file under the data folder's uploadFiles, e.g.
				// "/uploadFiles/books/a.epub" gives "books/a.epub".
				file(ex, path.substring("/uploadFiles/".length()), params);
			} else if (path.startsWith("/apps/")) {
				parseForm(new String(body, StandardCharsets.UTF_8), params);
				String name = path.substring("/apps/".length());
				// "/apps/get_company_info.html" calls api("get_company_info"); the ".html" is
				// stripped only for the API, and Pages gets the full name.
				String xml = api(name.endsWith(".html") ? name.substring(0, name.length() - 5) : name, params);
				String html = xml == null ? pages.page(name, params) : null;
				if (xml != null) send(ex, 200, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
				else if (html != null) send(ex, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
				else send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			// A RuntimeException becomes a 500 carrying its text; an IOException passes on to the
			// HTTP server.
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			// Closing in finally ends the exchange on every path, including after a send.
			ex.close();
		}
	}

	/** The XML API; null when the name is a page. */
	private String api(String name, Map<String, String> p) {
		switch (name) {
		case "get_company_info": {
			StringBuilder sb = new StringBuilder();
			for (Library.Company c : library.companies.values()) {
				sb.append("<company_list>").append(el("cp_code", c.code)).append(el("cp_name", c.name))
						.append(el("cp_logo", c.logo)).append(el("cp_loption", c.loginOption)).append("</company_list>");
			}
			return reply(200, "OK", sb.toString());
		}
		case "register_device":
		case "register_device2": {
			if (empty(p.get("user_id")) || empty(p.get("user_pw"))) return reply(400, "아이디와 비밀번호를 입력하세요.", "");
			if (empty(p.get("device_id"))) return reply(402, "기기 정보가 없습니다.", "");
			// An empty client_code skips this check; a given one must name a company from
			// companies.txt.
			if (!empty(p.get("client_code")) && !library.companies.containsKey(p.get("client_code")))
				return reply(400, "등록되지 않은 회원사입니다.", "");
			// For a company whose login option is 1, user_pw is compared with the member's name in
			// place of the password.
			Library.User user = library.checkUser(p.get("user_id"), p.get("user_pw"));
			if (user == null) return reply(401, "아이디 또는 비밀번호가 올바르지 않습니다.", "");
			// Each registration issues a fresh key and drops the earlier key of the same member
			// and device.
			Library.Session s = library.register(user, p.get("device_id"));
			return reply(200, "기기가 등록되었습니다.", el("auth_key", s.authKey) + el("client_code", user.company));
		}
		case "set_book_diary":
		case "remove_book_diary":
		case "get_book_diary":
		case "revoke_device":
		case "get_book_info_all_list":
		case "get_reading_book_info_list":
		case "set_reading_book_info":
		case "set_bookmark":
			// All these names share one session lookup; a missing or unknown auth_key gives 401
			// before authorized runs.
			Library.Session s = library.session(p.get("auth_key"));
			if (s == null) return reply(401, "인증키가 유효하지 않습니다. 다시 로그인하세요.", "");
			return authorized(name, s, p);
		default:
			return null;
		}
	}

	private String authorized(String name, Library.Session s, Map<String, String> p) {
		String userId = s.user.id;
		switch (name) {
		case "revoke_device":
			// Only this key is revoked; the member's other devices keep theirs.
			library.revoke(s.authKey);
			return reply(200, "기기 등록이 해지되었습니다.", "");
		case "get_book_info_all_list": {
			StringBuilder sb = new StringBuilder();
			// loans drops loans past their due date first, so these are neither listed nor counted
			// in paging.
			for (Library.Loan l : page(library.loans(userId), p)) {
				// A book lent on day D shows expire_date D plus 14 days at "23:59:59.0".
				sb.append("<book_info_all>").append(el("book_id", l.book.id)).append(el("expire_date", l.due().format(Library.DATE))).append("</book_info_all>");
			}
			return reply(200, "OK", sb.toString());
		}
		case "get_reading_book_info_list": {
			StringBuilder sb = new StringBuilder();
			for (Library.Loan l : page(library.loans(userId), p)) {
				// A loan with no reading record yields empty elements, since reading returns an
				// empty map.
				Map<String, String> r = library.reading(userId, l.book.id);
				sb.append("<reading_book_info>").append(el("book_id", l.book.id)).append(el("book_detail_id", l.book.code))
						.append(el("book_type", l.book.bookType())).append(el("filename", r.getOrDefault("filename", "")))
						.append(el("reading_time", r.getOrDefault("reading_time", ""))).append(el("last_reading_date", r.getOrDefault("last_reading_date", "")))
						.append(el("local_position", r.getOrDefault("local_position", ""))).append(el("global_position", r.getOrDefault("global_position", "")))
						.append("</reading_book_info>");
			}
			return reply(200, "OK", sb.toString());
		}
		case "set_reading_book_info": {
			// A non-numeric book_id becomes -1, which matches no loan, so the answer is 404.
			Library.Loan loan = library.loan(userId, number(p.get("book_id")));
			if (loan == null) return reply(404, "대출 중인 도서가 아닙니다.", "");
			// The whole parameter map is stored; the reading list later reads filename,
			// reading_time and the positions from it.
			library.setReading(userId, loan.book.id, p);
			return reply(200, "OK", "");
		}
		case "set_bookmark":
			// A bookmark needs a catalogue book and a bookmark_id, not a loan; a later bookmark
			// with the same bookmark_id replaces the earlier one.
			if (!library.books.containsKey(number(p.get("book_id"))) || empty(p.get("bookmark_id"))) return reply(400, "책갈피 정보가 올바르지 않습니다.", "");
			library.setBookmark(userId, p);
			return reply(200, "OK", "");
		case "set_book_diary":
			if (!library.books.containsKey(number(p.get("book_id"))) || empty(p.get("diary_id")) || empty(p.get("diary_type")))
				return reply(400, "독서 노트 정보가 올바르지 않습니다.", "");
			// A note sent again with the same diary_id keeps its first create_date.
			library.setDiary(userId, p);
			return reply(200, "OK", "");
		case "remove_book_diary":
			// a note the server never had counts as removed, so that a note deleted before its first sync leaves the queue
			return reply(200, library.removeDiary(userId, p.get("diary_id")) ? "OK" : "없는 독서 노트입니다.", "");
		// Only get_book_diary reaches here, since api passes only the names it lists.
		default: { // get_book_diary
			StringBuilder sb = new StringBuilder();
			// Without diary_type every type of the book is listed; book_id is compared as a
			// string, so a missing book_id matches no note.
			for (Map<String, String> n : library.diaries(userId, p.get("book_id"), p.getOrDefault("diary_type", "all"))) {
				sb.append("<note>");
				// Tags come in a fixed order; a field that a note lacks is sent empty.
				for (String tag : new String[] {"diary_id", "book_id", "book_detail_id", "diary_type", "quotation", "draft", "create_date", "update_date"}) {
					sb.append(el(tag, n.getOrDefault(tag, "")));
				}
				sb.append("</note>");
			}
			return reply(200, "OK", sb.toString());
		}
		}
	}

	/** page_number (from 1) and page_amount of a list. */
	private static <T> List<T> page(List<T> list, Map<String, String> p) {
		// A non-numeric page_amount becomes -1 and, like 0, falls back to 1000.
		long amount = number(p.getOrDefault("page_amount", "1000"));
		if (amount <= 0) amount = 1000;
		// page_number below 1 counts as 1; page_number 3 with page_amount 10 starts at index 20.
		long from = (Math.max(1, number(p.getOrDefault("page_number", "1"))) - 1) * amount;
		// Both bounds are clamped to the size, so a page past the end is an empty view rather than
		// an exception.
		return list.subList((int) Math.min(from, list.size()), (int) Math.min(from + amount, list.size()));
	}

	/** Book files only for the member who has the book on loan; covers, logos and previews (preview/ + a book file) for anyone. */
	private void file(HttpExchange ex, String name, Map<String, String> p) throws IOException {
		File root = new File(library.dir, "uploadFiles");
		// "preview/x.epub" reads books/x.epub, but its name keeps the "preview/" prefix, so the
		// loan check below does not apply to it.
		File file = new File(root, name.startsWith("preview/") ? "books/" + name.substring(8) : name);
		// The canonical path must lie strictly inside uploadFiles, so names leading out through
		// ".." or links, the folder itself, and missing files all give 404.
		if (!file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator) || !file.isFile()) {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (name.startsWith("books/")) {
			Library.Session s = library.session(p.get("auth_key"));
			boolean lent = false;
			if (s != null) {
				// A book file is sent only when its name equals "books/" plus the file of one of
				// the member's current loans; auth_key comes from the query.
				for (Library.Loan l : library.loans(s.user.id)) lent |= name.equals("books/" + l.book.file);
			}
			if (!lent) {
				send(ex, 403, "text/plain", "not on loan".getBytes(StandardCharsets.UTF_8));
				return;
			}
		}
		String n = name.toLowerCase();
		// The type comes from the extension alone; any other extension is sent as octet-stream.
		String type = n.endsWith(".png") ? "image/png" : n.endsWith(".pdf") ? "application/pdf" : n.endsWith(".epub") ? "application/epub+zip" : "application/octet-stream";
		send(ex, 200, type, Files.readAllBytes(file.toPath()));
	}

	/**
	 * The EPUB viewer's page counts: bookdata_ins stores them for a book and layout, bookdata_sel gives them back; both
	 * requests name the book, resolution and font (book_detail), so these make the key.
	 */
	private void pageData(HttpExchange ex, String path, String xml) throws IOException {
		// Tags 7, a and b give the key "7|a|b"; a missing tag adds an empty part.
		String key = tag(xml, "book_id") + "|" + tag(xml, "resolution") + "|" + tag(xml, "book_detail");
		String reply;
		// Any other bookdata_ path counts as a read.
		if (path.endsWith("bookdata_ins.asp")) {
			// Whitespace is stripped before storing, so line breaks in the posted data are not
			// given back.
			library.setPageData(key, tag(xml, "book_binary").replaceAll("\\s", ""));
			reply = "OK";
		} else {
			reply = library.pageData(key);
			// A key never stored answers "No Data." with status 200.
			if (reply == null) reply = "No Data.";
		}
		send(ex, 200, "text/plain; charset=UTF-8", reply.getBytes(StandardCharsets.UTF_8));
	}

	private static String tag(String xml, String tag) {
		// The match is non-greedy and spans lines; only the first occurrence counts, and its
		// content is not unescaped.
		Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL).matcher(xml);
		return m.find() ? m.group(1) : "";
	}

	static String reply(int code, String message, String body) {
		// The message is escaped here, but body is inserted as is, so callers pass it already
		// built from el.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response>" + el("result_code", code) + el("result_message", message) + body + "</response>\n";
	}

	static String el(String tag, Object value) {
		return "<" + tag + ">" + escape(String.valueOf(value)) + "</" + tag + ">";
	}

	static String escape(String s) {
		// "&" is replaced first so the entities added afterwards are not escaped twice.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static boolean empty(String s) {
		return s == null || s.trim().isEmpty();
	}

	static long number(String s) {
		try {
			// A null string throws NullPointerException, which is caught like a parse failure, so
			// both give -1.
			return Long.parseLong(s.trim());
		} catch (RuntimeException e) {
			return -1;
		}
	}

	private static void parseForm(String form, Map<String, String> params) {
		if (form == null || form.isEmpty()) return;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			// Pairs with no "=" or an empty name are skipped; a later pair with the same name
			// overwrites an earlier one.
			if (eq <= 0) continue;
			params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		// A length of -1 means no body, while 0 would mean chunked, so an empty body is sent as
		// -1.
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
