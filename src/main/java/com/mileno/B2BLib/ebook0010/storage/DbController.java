/*
 * Maps rows of the book, bookmark, epub_paging_info, company_info and diary SQLite tables to and
 * from the model objects. open() must be called first: it fills the shared database field that the
 * table methods use, and closeDatabase() closes it. The query methods walk a cursor and copy
 * columns by name into a new model per row; queryDiaries then runs one findBookById per entry to
 * attach the book. Deleting a book also removes its bookmarks and paging rows through two further
 * deletes by book_id.
 */
package com.mileno.B2BLib.ebook0010.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.mileno.B2BLib.ebook0010.model.Bookmark;
import com.mileno.B2BLib.ebook0010.model.CompanyInfo;
import com.mileno.B2BLib.ebook0010.model.DiaryEntry;
import com.mileno.B2BLib.ebook0010.model.Book;

import java.util.ArrayList;

public class DbController {
	
	// SQLite DB Manage Module
	private DatabaseHelper helper;
	/**
	 * Null until open() runs, so any table method called before that throws NullPointerException.
	 * closeDatabase() does not reset it, so open() must run again before reuse.
	 */
	private SQLiteDatabase database;
	
	/**
	 * Only builds the helper; no database is opened here.
	 */
	public DbController(Context context) {
		helper = new DatabaseHelper(context);
	}
	
	// 데이터베이스 종료
	public void closeDatabase() {
		if (database != null) {
			database.close();
		}
	}
	
	// 모든 도서 데이터 삭제
	public int deleteAllBooks() {
		// Child tables are emptied before book. The result counts book rows only; on an
		// SQLException a message is printed and 0 is returned, and tables already emptied stay
		// empty because no transaction wraps the three deletes.
		int ret = 0;
		try {
			// 연관된 테이블의 데이터를 삭제하고, 메인 테이블을 삭제한다.
			database.delete("bookmark", null, null);
			database.delete("epub_paging_info", null, null);
			ret = database.delete("book", null, null);
		} catch (SQLException e) { 
			System.out.println("SQLException occured");
		}
		return ret;
	}
	
	// book_id로 북마크 삭제
	public int deleteBookmarksByBook(long bookId) {
		// The id is passed as text for the ? placeholder; returns how many bookmark rows were
		// removed, 0 when the book had none.
		return database.delete("bookmark", "book_id = ?", new String[] { String.valueOf(bookId) });
	}
	
	// book_id로 페이징 정보 삭제
	public int deletePagingInfo(long bookId) {
		return database.delete("epub_paging_info", "book_id = ?", new String[] { String.valueOf(bookId) });
	}
	
	// book_id로 도서 삭제
	public int deleteBook(long bookId) {
		// The returned count covers book rows only; the bookmark and paging deletes run even when
		// no book row matched, and their counts are discarded.
		int ret = database.delete("book", "book_id = ?", new String[] { String.valueOf(bookId) });
		// 관련된 북마크를 삭제한다.
		deleteBookmarksByBook(bookId);
		// 관련된 페이징 정보를 삭제한다.
		deletePagingInfo(bookId);
		return ret;
	}

	/**
	 * Matches the string bookmark_id column, not the numeric _id row id.
	 */
	public int deleteBookmark(String bookmarkId) {
		return database.delete("bookmark", "bookmark_id = ?", new String[] { bookmarkId });
	}
	
	public int deleteCompanyInfo() {
		// A null where clause removes every company row and returns how many there were.
		return database.delete("company_info", null, null );		
	}
	
	public void deleteDatabase() {
		// Delegates to the helper; the database field is left as it is.
		helper.deleteDatabase();
	}
	
	public int deleteDiary(String diaryId) {
		return database.delete("diary", "diary_id = ?", new String[] { diaryId });
	}
	
	// book_id로 도서 조회
	public Book findBookById(long bookId) {
		// Returns the first matching row in cursor order, or null when none; if several rows share
		// a book_id the rest are ignored.
		ArrayList<Book> list = queryBooks(null, "book_id = ?", new String[] { String.valueOf(bookId) }, null, null, null);
		if (list.size() == 0) {
			return null;
		} else {
			return list.get(0);
		}
	}
	
	// 일기 조회
	public DiaryEntry findDiaryById(String diaryId) {
		// Goes through queryDiaries, so the returned entry also has its Book attached; null when
		// no diary has this id.
		ArrayList<DiaryEntry> list = queryDiaries(null, "diary_id = ?", new String[] { diaryId }, null, null, null);
		if (list.size() == 0) {
			return null;
		} else {
			return list.get(0);
		}
	}
	
	// 도서 전체 조회
	public ArrayList<Book> getAllBooks() {
		// All-null arguments mean every column and every row, in no declared order.
		return queryBooks(null, null, null, null, null, null);
	}
	
	public ArrayList<Bookmark> getBookmarksByBook(long bookId) {
		// 도서ID로 북마크 리스트를 조회한다.
		ArrayList<Bookmark> list = new ArrayList<Bookmark>();

		// Sorted by total_percentage ascending, so a bookmark at 12.5 comes before one at 40.0
		// whatever order they were inserted in.
		Cursor cursor = database.query(
				"bookmark",
				null,
				"book_id = ?",
				new String[] { String.valueOf(bookId) }, null, null,
					"total_percentage asc");
		// On an empty result moveToFirst leaves the cursor after the last row, so the loop runs
		// zero times and an empty list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Bookmark bookmark = new Bookmark();
			bookmark.setBookmarkId(cursor.getString( cursor.getColumnIndex("bookmark_id")));
			bookmark.setBookId(cursor.getLong( cursor.getColumnIndex("book_id")));
			bookmark.setBookDetailId(cursor.getString( cursor.getColumnIndex("book_detail_id")));
			bookmark.setChapter(cursor.getString( cursor.getColumnIndex("chapter")));
			bookmark.setPercentage(cursor.getFloat( cursor.getColumnIndex("percentage")));
			bookmark.setTotalPercentage(cursor.getFloat( cursor.getColumnIndex("total_percentage")));
			bookmark.setCreatedTime(cursor.getString( cursor.getColumnIndex("created_time")));
			bookmark.setPage(cursor.getInt( cursor.getColumnIndex("page")));
			bookmark.setCurrentItemRef(cursor.getInt( cursor.getColumnIndex("currentitemref")));
			list.add(bookmark);
			cursor.moveToNext();
		}
		cursor.close();
		
		return list;
	}

	// 회사코드 전체 조회
	public ArrayList<CompanyInfo> getAllCompanies() {
		return queryCompanies(null, null, null, null, null, null);
	}	
	
	// 그룹키로 일기 조회
	public ArrayList<DiaryEntry> getDiariesByGroup(String groupKey) {
		// Rows whose diary_delete_flag equals 1 are excluded; in SQL a NULL flag also fails the !=
		// test, so those rows are left out too.
		return queryDiaries(null, "diary_delete_flag!= 1 and diary_group_key = ?", new String[] { groupKey }, null, null, null);
	}

	// 데이터베이스 객체 오픈
	public void open() {
		// Assigns the field every table method uses; call it before any of them.
		database = helper.getWritableDatabase();
	}
	// 도서 정보 조회
	public ArrayList<Book> queryBooks(String[] columns, String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy) {
		// 도서 정보 리스트를 조회한다.
		ArrayList<Book> list = new ArrayList<Book>();

		// The six arguments go straight to SQLiteDatabase.query. A projection in columns must
		// still include every column read below, since a missing name gives index -1 to the
		// getter; the callers in this class pass null for all columns.
		Cursor cursor = database.query("book", columns, selection, selectionArgs, groupBy, having,
				orderBy);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {

			Book book = new Book();
			// _id is the table's own row id, kept apart from the book_id used by the lookups and
			// updates here.
			book.setId( cursor.getLong(cursor.getColumnIndex("_id")));
			book.setBookId( cursor.getLong(cursor.getColumnIndex("book_id")));
			book.setBookDetailId(cursor.getString( cursor.getColumnIndex("book_detail_id")));
			book.setProduct( cursor.getInt(cursor.getColumnIndex("product")));
			book.setType(cursor.getInt( cursor.getColumnIndex("type")));
			book.setComcode(cursor.getString( cursor.getColumnIndex("comcode")));
			book.setContentsPv(cursor.getString( cursor.getColumnIndex("contents_pv")));
			book.setFilePath(cursor.getString( cursor.getColumnIndex("file_path")));
			book.setFileExt(cursor.getString( cursor.getColumnIndex("file_ext")));
			book.setFileSize(cursor.getLong( cursor.getColumnIndex("file_size")));
			book.setThumbnailPath(cursor.getString( cursor.getColumnIndex("thumbnail_path")));
			book.setThumbnailExt(cursor.getString( cursor.getColumnIndex("thumbnail_ext")));
			book.setThumbnailSize( cursor.getLong(cursor.getColumnIndex("thumbnail_size")));
			book.setDetailImagePath(cursor.getString( cursor.getColumnIndex("detail_image_path")));
			book.setDetailImageExt(cursor.getString( cursor.getColumnIndex("detail_image_ext")));
			book.setDetailImageSize( cursor.getLong(cursor.getColumnIndex("detail_image_size")));
			book.setLinkUrl(cursor.getString( cursor.getColumnIndex("link_url")));
			book.setTitle(cursor.getString( cursor.getColumnIndex("title")));
			book.setAuthor(cursor.getString( cursor.getColumnIndex("author")));
			book.setPublisher(cursor.getString( cursor.getColumnIndex("publisher")));
			book.setIntroductionBook(cursor.getString( cursor.getColumnIndex("introduction_book")));
			book.setIntroductionAuthor(cursor.getString( cursor.getColumnIndex("introduction_author")));
			book.setIntroductionContents(cursor.getString( cursor.getColumnIndex("introduction_contents")));
			book.setReviewMedia(cursor.getString( cursor.getColumnIndex("review_media")));
			book.setReviewPublisher(cursor.getString( cursor.getColumnIndex("review_publisher")));
			book.setCreatedTime(cursor.getString( cursor.getColumnIndex("created_time")));
			book.setUpdatedTime(cursor.getString( cursor.getColumnIndex("updated_time")));
			book.setLastSyncTime(cursor.getString( cursor.getColumnIndex("last_sync_time")));
			book.setOwnedTime(cursor.getString( cursor.getColumnIndex("owned_time")));
			book.setDueTime(cursor.getString( cursor.getColumnIndex("due_time")));
			book.setRecentReadTime(cursor.getString( cursor.getColumnIndex("recent_read_time")));
			book.setReadingTime(cursor.getLong( cursor.getColumnIndex("reading_time")));
			// Stored integers become booleans by equality with 1: 1 gives true, 0 or any other
			// value gives false.
			book.setFavorite( cursor.getInt(cursor.getColumnIndex("favorite"))==1);
			book.setOpened( cursor.getInt(cursor.getColumnIndex("opened"))==1);
			book.setHidden( cursor.getInt(cursor.getColumnIndex("hidden"))==1);
			book.setSecretTitle(cursor.getString( cursor.getColumnIndex("secret_title")));
			book.setTotalPages( cursor.getInt(cursor.getColumnIndex("total_pages")));
			book.setTotalPercentage( cursor.getFloat(cursor.getColumnIndex("total_percentage")));
			book.setCurrentChapter(cursor.getString( cursor.getColumnIndex("current_chapter")));
			book.setCurrentPercentage( cursor.getFloat(cursor.getColumnIndex("current_percentage")));
			book.setHistoryChapter(cursor.getString( cursor.getColumnIndex("history_chapter")));
			book.setHistoryPercentage( cursor.getFloat(cursor.getColumnIndex("history_percentage")));
			book.setBookStyleFontFamily( cursor.getInt(cursor.getColumnIndex("book_style_font_family")));
			book.setBookStyleFontSize( cursor.getFloat(cursor.getColumnIndex("book_style_font_size")));
			book.setBookStyleLineHeight( cursor.getFloat(cursor.getColumnIndex("book_style_line_height")));

			list.add(book);
			cursor.moveToNext();
		}
		cursor.close();

		return list;
	}

	// 회사정보 조회
	public  ArrayList<CompanyInfo>  queryCompanies(String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy) {
		// 회사코드 정보 리스트를 조회한다.
		ArrayList<CompanyInfo> list = new ArrayList<CompanyInfo>();

		// Same cursor walk as queryBooks: an empty result yields an empty list, logged with size
		// 0.
		Cursor cursor = database.query("company_info", columns, selection, selectionArgs, groupBy, having,
				orderBy);
		cursor.moveToFirst();
		Log.d("Tessel","[DbController][266]getCompanyList");
		while (!cursor.isAfterLast()) {
			CompanyInfo company = new CompanyInfo();
			company.setId(cursor.getLong(cursor.getColumnIndex("_id")));
			company.setCompanyCode(cursor.getString( cursor.getColumnIndex("company_code")));
			company.setCompanyName(cursor.getString( cursor.getColumnIndex("company_name")));
			company.setCompanyLogo(cursor.getString( cursor.getColumnIndex("company_logo")));
			company.setCompanyLoption(cursor.getString( cursor.getColumnIndex("company_loption")));
			
			list.add(company);
			cursor.moveToNext();
		}
		cursor.close();
		Log.d("Tessel","[DbController][271]getCompanyList["+list.size()+"]");
		return list;
	}		
	
	public ArrayList<DiaryEntry> queryDiaries(String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy) {
		ArrayList<DiaryEntry> list = new ArrayList<DiaryEntry>();

		Cursor cursor = database.query("diary", columns, selection, selectionArgs, groupBy, having,
				orderBy);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			DiaryEntry diary = new DiaryEntry();
			diary.setId( cursor.getLong(cursor.getColumnIndex("_id")));
			diary.setDiaryId(cursor.getString( cursor.getColumnIndex("diary_id")));
			diary.setBookId( cursor.getLong(cursor.getColumnIndex("book_id")));
			diary.setBookDetailId( cursor.getLong(cursor.getColumnIndex("book_detail_id")));
			diary.setType( cursor.getInt(cursor.getColumnIndex("type")));
			diary.setTitle(cursor.getString( cursor.getColumnIndex("title")));
			diary.setContents(cursor.getString( cursor.getColumnIndex("contents")));
			diary.setCreatedTime(cursor.getString( cursor.getColumnIndex("created_time")));
			diary.setUpdatedTime(cursor.getString( cursor.getColumnIndex("updated_time")));
			diary.setLastSyncTime(cursor.getString( cursor.getColumnIndex("last_sync_time")));
			diary.setPercentage( cursor.getFloat(cursor.getColumnIndex("percentage")));
			diary.setDiaryGroupKey(cursor.getString(  cursor.getColumnIndex("diary_group_key")));
			diary.setDiaryInsertFlag( cursor.getInt(cursor.getColumnIndex("diary_insert_flag")));
			diary.setDiaryDeleteFlag( cursor.getInt(cursor.getColumnIndex("diary_delete_flag")));
			list.add(diary);
			cursor.moveToNext();
		}
		cursor.close();

		// Runs after the cursor is closed, with one extra book query per diary; a diary whose
		// book_id has no book row gets a null book. Ten diaries mean ten lookups.
		for (DiaryEntry diary : list) {
			diary.setBook(findBookById(diary.getBookId()));
		}

		return list;
	}

	/**
	 * Inserts every descriptive and time column plus the favorite, opened and hidden flags;
	 * reading, page, progress and style columns are not written here and keep whatever the table
	 * gives a new row.
	 */
	public long insertBook(Book book) {

		// insert reports most failures by returning -1 rather than throwing SQLException, and its
		// row id is not kept: the value returned at the end is whatever getId() already held,
		// since nothing here calls setId.
		try {
			// 값을 설정한다.
			ContentValues values = new ContentValues();
			values.put("book_id", book.getBookId());
			values.put("book_detail_id", book.getBookDetailId());
			values.put("product", book.getProduct());
			values.put("type", book.getType());
			values.put("comcode", book.getComcode());
			values.put("contents_pv", book.getContentsPv());
			values.put("file_path", book.getFilePath());
			values.put("file_ext", book.getFileExt());
			values.put("file_size", book.getFileSize());
			values.put("thumbnail_path", book.getThumbnailPath());
			values.put("thumbnail_ext", book.getThumbnailExt());
			values.put("thumbnail_size", book.getThumbnailSize());
			values.put("detail_image_path", book.getDetailImagePath());
			values.put("detail_image_ext", book.getDetailImageExt());
			values.put("detail_image_size", book.getDetailImageSize());
			values.put("link_url", book.getLinkUrl());
			values.put("title", book.getTitle());
			values.put("author", book.getAuthor());
			values.put("publisher", book.getPublisher());
			values.put("introduction_book", book.getIntroductionBook());
			values.put("introduction_author", book.getIntroductionAuthor());
			values.put("introduction_contents", book.getIntroductionContents());
			values.put("review_media", book.getReviewMedia());
			values.put("review_publisher", book.getReviewPublisher());
			values.put("created_time", book.getCreatedTime());
			values.put("updated_time", book.getUpdatedTime());
			values.put("last_sync_time", book.getLastSyncTime());
			values.put("owned_time", book.getOwnedTime());
			values.put("due_time", book.getDueTime());
			values.put("recent_read_time", book.getRecentReadTime());
			// Boolean values are stored as 1 or 0, matching the ==1 test in queryBooks.
			values.put("favorite", book.isFavorite());
			values.put("opened", book.isOpened());
			values.put("hidden", book.isHidden());
			values.put("secret_title", book.getSecretTitle());

			// 추가한다. 도서의 ID는 서버의 book_id 그대로 둔다 (BOOK_ID로 전달되는 값).
			database.insert("book", null, values);
		} catch (SQLException e) {
			Log.d("Marlow", "SQLException " + e.getMessage());
		}
		// Returns the book's id (its book_id).
		return book.getId();
	}

	/**
	 * Returns the new row id from insert, or -1 on failure, without storing it on the bookmark;
	 * bookmarks are found again by bookmark_id.
	 */
	public long insertBookmark(Bookmark bookmark) {

		// 값을 설정한다.
		ContentValues values = new ContentValues();
		values.put("bookmark_id", bookmark.getBookmarkId());
		values.put("book_id", bookmark.getBookId());
		values.put("book_detail_id", bookmark.getBookDetailId());
		values.put("chapter", bookmark.getChapter());
		values.put("percentage", bookmark.getPercentage());
		values.put("total_percentage", bookmark.getTotalPercentage());
		values.put("created_time", bookmark.getCreatedTime());
		values.put("page", bookmark.getPage());
		values.put("currentitemref", bookmark.getCurrentItemRef());

		// 추가하고 자동 생성된 행 ID를 돌려준다. 책갈피의 ID는 bookmark_id이다.
		return database.insert("bookmark", null, values);
	}

	/**
	 * The row id from insert becomes the company's id, so updateCompany and deleteCompany can
	 * match it on _id; a failed insert stores -1 there.
	 */
	public long insertCompany(CompanyInfo company) {
		// 값을 설정한다.
		Log.d("Tessel","CompanyInfo Insert["+company.getCompanyCode()+"]");
		ContentValues values = new ContentValues();
		values.put("company_code", company.getCompanyCode());
		values.put("company_name", company.getCompanyName());
		values.put("company_logo", company.getCompanyLogo());
		values.put("company_loption", company.getCompanyLoption());
		
		// 추가하고 자동 생성된 ID를 설정한다.
		company.setId(database.insert("company_info", null, values));

		return company.getId();
	}

	/**
	 * As with companies, the new row id, or -1 on failure, is written into the entry's id before
	 * being returned; updateDiary and deleteDiary match on diary_id instead.
	 */
	public long insertDiary(DiaryEntry diary) {
		// 값을 설정한다.
		ContentValues values = new ContentValues();
		values.put("diary_id", diary.getDiaryId());
		values.put("book_id", diary.getBookId());
		values.put("book_detail_id", diary.getBookDetailId());
		values.put("type", diary.getType());
		values.put("title", diary.getTitle());
		values.put("contents", diary.getContents());
		values.put("created_time", diary.getCreatedTime());
		values.put("updated_time", diary.getUpdatedTime());
		values.put("last_sync_time", diary.getLastSyncTime());
		values.put("percentage", diary.getPercentage());
		values.put("diary_group_key", diary.getDiaryGroupKey());
		values.put("diary_insert_flag", diary.getDiaryInsertFlag());
		values.put("diary_delete_flag",  diary.getDiaryDeleteFlag());
		// 추가하고 자동 생성된 ID를 설정한다.
		diary.setId(database.insert("diary", null, values));

		return diary.getId();
	}

	/**
	 * Writes only time, reading, flag and progress columns, leaving hidden, secret_title and style
	 * columns untouched. The where value comes from getId(), the field queryBooks fills from _id,
	 * whereas updateBookSecret and updateBook match with getBookId().
	 */
	public int updateBookProgress(Book book) {
		// 진도율을 갱신한다.
		// 값을 설정한다.
		ContentValues values = new ContentValues();
		values.put("updated_time", book.getUpdatedTime());
		values.put("last_sync_time", book.getLastSyncTime());
		values.put("owned_time", book.getOwnedTime());
		values.put("due_time", book.getDueTime());
		values.put("recent_read_time", book.getRecentReadTime());
		values.put("reading_time", book.getReadingTime());
		values.put("favorite", book.isFavorite());
		values.put("opened", book.isOpened());
		values.put("total_pages", book.getTotalPages());
		values.put("total_percentage", book.getTotalPercentage());
		values.put("current_chapter", book.getCurrentChapter());
		values.put("current_percentage", book.getCurrentPercentage());
		values.put("history_chapter", book.getHistoryChapter());
		values.put("history_percentage", book.getHistoryPercentage());

		// This matches on book_id, the book's id. Returns 0 when no row has that id.
		return database.update("book", values, "book_id = ?",
				new String[] { String.valueOf(book.getId()) });
	}

	// 도서의 숨김 정보를 갱신한다.
	public int updateBookSecret(Book book) {
		// 값을 설정한다.
		ContentValues values = new ContentValues();
		// Touches only the two hiding columns; the row is matched on getBookId() and the count of
		// updated rows is returned, 0 when none match.
		values.put("hidden", book.isHidden());
		values.put("secret_title", book.getSecretTitle());

		return database.update("book", values, "book_id = ?",
				new String[] { String.valueOf(book.getBookId()) });
	}
	
	// 도서를 갱신한다.
	public boolean updateBook(Book book) {
		try {
			// 값을 설정한다.
			ContentValues values = new ContentValues();
			// Which columns these three calls add is decided by Book; they all write into one
			// ContentValues so a single update covers them.
			book.putBookValues( values);
			book.putProgressValues(values);
			book.putSecretValues(values);
			database.update("book", values, "book_id = ?",
					new String[] { String.valueOf(book.getBookId()) });
			// True means only that no exception was raised; the number of updated rows is not
			// checked, so a book_id with no row still returns true.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public int deleteCompany(long id) {
		// Removes one company by its row id, unlike deleteCompanyInfo which empties the table.
		return database.delete("company_info", "_id = ?", new String[] { String.valueOf(id) });
	}

	public int updateCompany(CompanyInfo company) {
		ContentValues values = new ContentValues();
		values.put("company_code", company.getCompanyCode());
		values.put("company_name", company.getCompanyName());
		values.put("company_logo", company.getCompanyLogo());
		values.put("company_loption", company.getCompanyLoption());
		// Matches on the _id that insertCompany stored in the object; a company never inserted
		// carries whatever id it was built with.
		return database.update("company_info", values, "_id = ?", new String[] { String.valueOf(company.getId()) });
	}

	// 일기 정보를 수정한다.
	public int updateDiary(DiaryEntry diary) {

		// 값을 설정한다.
		ContentValues values = new ContentValues();
		values.put("title", diary.getTitle());
		values.put("contents", diary.getContents());
		values.put("updated_time", diary.getUpdatedTime());
		values.put("diary_delete_flag", diary.getDiaryDeleteFlag());
		values.put("diary_insert_flag", diary.getDiaryInsertFlag());

		// Only title, contents, updated_time and both flags change; type, book link, percentage
		// and group key keep their stored values. Matching is by diary_id.
		return database.update("diary", values, "diary_id = ?", new String[] { diary.getDiaryId() });
	}
}
