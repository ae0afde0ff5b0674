/*
 * Stand-in for the B2B library server's web pages that the store (MainWebViewActivity) and the library
 * (MyLibraryActivity) WebViews load: plain HTML made from the server's state. Links to other pages are plain
 * links; the links for the app carry its commands (b2bapp://downloadEBook{json}, goPreivew{json}, updateLibrary,
 * updateMyLibrary(id), gotoMylibrary, goDiary, gotoSetting, shareBook(json), openURL(vendor), iaudienb2b,
 * alertMessage(json), login), percent-encoded, as the activities' shouldOverrideUrlLoading read them.
 */
package libraryserver;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Pages {
	private static final String APP = "b2bapp://";
	private static final List<String> NAMES = List.of("main", "main2", "notice", "search", "setting_infor", "setting_devicetype",
			"bookdetailview", "lend", "mylibrary", "mylibrary_test", "return_book");

	private final Library library;
	private final LibraryServer server;

	Pages(Library library, LibraryServer server) {
		this.library = library;
		this.server = server;
	}

	/** The page of that name (with ".html"); null when there is none. */
	String page(String name, Map<String, String> p) {
		Library.Session s = library.session(p.get("auth_key"));
		String page = name.endsWith(".html") ? name.substring(0, name.length() - 5) : name;
		if (!NAMES.contains(page)) return null;
		if (s == null) {
			return html("로그인", "<p>로그인이 필요합니다. 인증이 만료되었거나 기기 등록이 해지되었습니다.</p>" + link(APP + "login", "다시 로그인"));
		}
		String q = "?auth_key=" + s.authKey + "&client_code=" + s.user.company;
		String userId = s.user.id;
		switch (page) {
		case "main":
		case "main2": {
			StringBuilder sb = new StringBuilder(menu(q));
			sb.append("<h2>전체 도서</h2><ul>");
			for (Library.Book b : library.books.values()) sb.append(bookItem(b, q));
			return html(page.equals("main2") ? "전자책 스토어" : "전자도서관", sb.append("</ul>").toString());
		}
		case "notice": {
			StringBuilder sb = new StringBuilder(menu(q)).append("<ul>");
			for (String[] n : library.notices) sb.append("<li>").append(esc(n[0])).append(" ").append(esc(n[1])).append("</li>");
			return html("공지사항", sb.append("</ul>").toString());
		}
		case "search": {
			String query = p.getOrDefault("query", "").trim();
			StringBuilder sb = new StringBuilder(menu(q));
			sb.append("<form action=\"search.html\"><input type=\"hidden\" name=\"auth_key\" value=\"").append(s.authKey)
					.append("\"><input type=\"hidden\" name=\"client_code\" value=\"").append(esc(s.user.company))
					.append("\"><input name=\"query\" value=\"").append(esc(query)).append("\"><button>검색</button></form><ul>");
			int found = 0;
			for (Library.Book b : library.books.values()) {
				String text = (b.title + " " + b.author + " " + b.publisher).toLowerCase();
				if (!query.isEmpty() && text.contains(query.toLowerCase())) {
					sb.append(bookItem(b, q));
					found++;
				}
			}
			sb.append("</ul>");
			if (!query.isEmpty()) sb.append("<p>검색 결과 ").append(found).append("건</p>");
			return html("도서 검색", sb.toString());
		}
		case "setting_infor": {
			Library.Company c = library.companies.get(s.user.company);
			return html("내 정보", menu(q) + "<dl><dt>아이디</dt><dd>" + esc(userId) + "</dd><dt>이름</dt><dd>" + esc(s.user.name)
					+ "</dd><dt>회원사</dt><dd>" + esc(c == null ? s.user.company : c.name) + "</dd><dt>대출 중인 도서</dt><dd>"
					+ library.loans(userId).size() + "권</dd><dt>대출 기간</dt><dd>" + Library.LOAN_DAYS + "일</dd></dl>");
		}
		case "setting_devicetype": {
			StringBuilder sb = new StringBuilder(menu(q)).append("<ul>");
			for (Library.Session d : library.devices(s.user)) {
				sb.append("<li>").append(esc(d.deviceId)).append(" - 등록 ").append(d.registered.format(Library.DATE))
						.append(d == s ? " (이 기기)" : "").append("</li>");
			}
			return html("등록 기기", sb.append("</ul>").toString());
		}
		case "bookdetailview":
			return detail(library.findBook(p.get("bookcode")), s, q, "");
		case "lend": {
			Library.Book b = library.findBook(p.get("bookcode"));
			if (b == null || library.loan(userId, b.id) != null) return detail(b, s, q, "");
			Library.Loan l = library.lend(userId, b, LocalDateTime.now());
			return detail(b, s, q, "<p>대출되었습니다. 반납 예정일: " + l.due().format(Library.DATE) + "</p>");
		}
		case "mylibrary":
		case "mylibrary_test":
			return myLibrary(s, q);
		case "return_book": {
			long id = LibraryServer.number(p.get("book_id"));
			if (!library.giveBack(userId, id)) return html("반납", "<p>대출 중인 도서가 아닙니다.</p>" + link("mylibrary.html" + q, "내 서재"));
			return html("반납", "<p>반납되었습니다.</p>" + link(APP + "updateMyLibrary(" + id + ")", "내 서재에서 지우기")
					+ link("mylibrary.html" + q, "내 서재"));
		}
		default:
			return null;
		}
	}

	private String menu(String q) {
		return "<nav>" + link("main2.html" + q, "홈") + link("notice.html" + q, "공지사항") + link("search.html" + q, "검색")
				+ link(APP + "gotoMylibrary", "내 서재") + link(APP + "goDiary", "독서 노트") + link(APP + "iaudienb2b", "오디오북")
				+ link("setting_infor.html" + q, "내 정보") + link("setting_devicetype.html" + q, "기기 정보")
				+ link(APP + "gotoSetting", "설정") + "</nav>";
	}

	private String bookItem(Library.Book b, String q) {
		return "<li><img src=\"" + cover(b) + "\" width=\"60\" height=\"80\">" + link("bookdetailview.html" + q + "&bookcode=" + b.code, b.title)
				+ " " + esc(b.author) + " / " + esc(b.publisher) + "</li>";
	}

	private String detail(Library.Book b, Library.Session s, String q, String message) {
		if (b == null) return html("도서 정보", "<p>없는 도서입니다.</p>" + link("main2.html" + q, "홈"));
		Library.Loan loan = library.loan(s.user.id, b.id);
		StringBuilder sb = new StringBuilder(menu(q)).append(message);
		sb.append("<img src=\"").append(cover(b)).append("\" width=\"120\" height=\"160\"><h2>").append(esc(b.title)).append("</h2><p>")
				.append(esc(b.author)).append(" / ").append(esc(b.publisher)).append(" / ").append(b.format().toUpperCase());
		if (b.path != null) sb.append(" / ").append(b.path.length()).append(" bytes");
		sb.append("</p>");
		if (loan == null) {
			sb.append(link("lend.html" + q + "&bookcode=" + b.code, "대출하기"));
		} else {
			sb.append("<p>대출 중, 반납 예정일 ").append(loan.due().format(Library.DATE)).append("</p>")
					.append(link(APP + "alertMessage(" + json("message", "이미 대출한 도서입니다.") + ")", "대출하기"))
					.append(link(APP + "gotoMylibrary", "내 서재에서 읽기"));
		}
		if (b.path != null) {
			LocalDateTime now = LocalDateTime.now();
			String preview = server.baseUrl() + "/uploadFiles/preview/" + b.file;
			sb.append(link(APP + "goPreivew" + bookJson(b, preview, preview, now, now.toLocalDate().plusDays(Library.LOAN_DAYS).atTime(23, 59, 59)), "미리보기"));
		} else {
			sb.append(link(APP + "openURL(" + b.comcode + ")", "전용 앱에서 보기"));
		}
		sb.append(link(APP + "shareBook(" + json("bookcode", b.code, "bookname", b.title) + ")", "공유하기"));
		sb.append(link(APP + "goDiary", "독서 노트"));
		return html(b.title, sb.toString());
	}

	private String myLibrary(Library.Session s, String q) {
		StringBuilder sb = new StringBuilder();
		sb.append("<nav>").append(link(APP + "updateLibrary", "서재 동기화")).append(link("search.html" + q, "도서 검색")).append("</nav><ul>");
		List<Library.Loan> loans = library.loans(s.user.id);
		for (Library.Loan l : loans) {
			Library.Book b = l.book;
			String file = b.path == null ? "" : server.baseUrl() + "/uploadFiles/books/" + b.file + "?auth_key=" + s.authKey;
			sb.append("<li><img src=\"").append(cover(b)).append("\" width=\"60\" height=\"80\"><b>").append(esc(b.title)).append("</b> ")
					.append(esc(b.author)).append("<br>대출일 ").append(l.lent.format(Library.DATE)).append(", 반납 예정일 ").append(l.due().format(Library.DATE)).append("<br>")
					.append(link(APP + "downloadEBook" + bookJson(b, file, b.path == null ? "" : server.baseUrl() + "/uploadFiles/preview/" + b.file, l.lent, l.due()), "내려받기"));
			if (b.path == null) sb.append(link(APP + "openURL(" + b.comcode + ")", "전용 앱에서 보기"));
			sb.append(link(APP + "goDiary(" + b.id + ")", "독서 노트"))
					.append(link(APP + "shareBook(" + json("bookcode", b.code, "bookname", b.title) + ")", "공유하기"))
					.append(link("return_book.html" + q + "&book_id=" + b.id, "반납하기")).append("</li>");
		}
		sb.append("</ul>");
		if (loans.isEmpty()) sb.append("<p>대출 중인 도서가 없습니다.</p>");
		return html("내 서재", sb.toString());
	}

	/** The book JSON that goPreivew and downloadEBook carry; filename is the download address. */
	private String bookJson(Library.Book b, String file, String preview, LocalDateTime lent, LocalDateTime due) {
		return json("bookidx", b.id, "bookcode", b.code, "bookimage", cover(b), "comcode", b.comcode, "contents_pv", preview,
				"bookname", b.title, "bookauthor", b.author, "filename", file, "format", b.format(),
				"filesize", b.path == null ? 0 : b.path.length(), "type", b.type, "bookpubname", b.publisher,
				"lenddt", lent.format(Library.DATE), "returnduedt", due.format(Library.DATE), "sppid", b.sppid);
	}

	private String cover(Library.Book b) {
		return server.baseUrl() + "/uploadFiles/covers/" + b.cover;
	}

	/** A flat JSON object of string values; brackets that the app cuts the link at become square ones. */
	private static String json(Object... pairs) {
		List<String> fields = new ArrayList<>();
		for (int i = 0; i < pairs.length; i += 2) {
			String v = String.valueOf(pairs[i + 1]).replace('(', '[').replace(')', ']').replace('{', '[').replace('}', ']');
			fields.add("\"" + pairs[i] + "\":\"" + v.replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
		}
		return "{" + String.join(",", fields) + "}";
	}

	private static String link(String href, String text) {
		if (href.startsWith(APP)) href = APP + URLEncoder.encode(href.substring(APP.length()), StandardCharsets.UTF_8).replace("+", "%20");
		return " <a href=\"" + href + "\">" + esc(text) + "</a>";
	}

	private static String html(String title, String body) {
		return "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>" + esc(title)
				+ "</title></head>\n<body><h1>" + esc(title) + "</h1>\n" + body + "\n</body></html>\n";
	}

	private static String esc(String s) {
		return LibraryServer.escape(s);
	}
}
