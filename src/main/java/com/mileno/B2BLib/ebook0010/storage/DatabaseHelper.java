/*
 * Creates and maintains a local SQLite database of books, bookmarks, diary entries, EPUB paging
 * data, company info and notices. Android's SQLiteOpenHelper calls onCreate when the file does not
 * exist yet, and calls onUpgrade when the stored version is lower than CURRENT_DATABASE_VERSION.
 * On upgrade from any version below 10, createTables rebuilds the schema, so existing book and
 * bookmark rows are lost while diary rows survive. deleteDatabase removes the whole file through
 * the Context saved by the constructor.
 */
package com.mileno.B2BLib.ebook0010.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Shared by the super constructor and deleteDatabase, so both always refer to the same file.
	 */
	private static final String DATABASE_NAME = "eincEbook.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on installed copies; the literal 10 in
	 * onUpgrade's check has to be kept in step with it.
	 */
	private static final int CURRENT_DATABASE_VERSION = 10;
	/**
	 * Kept only so deleteDatabase can reach Context.deleteDatabase.
	 */
	private Context context =null;

	public DatabaseHelper(Context context) {
		// A null cursor factory makes SQLiteOpenHelper use its default cursors.
		super(context, DATABASE_NAME, null, CURRENT_DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// book_id and book_detail_id are both unique, so inserting a second row with either value
		// already present fails the constraint. Omitted counters and style columns take their
		// declared defaults, 0 or 1.
		db.execSQL("create table book (_id integer primary key autoincrement, "
					+ "book_id integer not null unique, "
					+ "book_detail_id text not null unique, "
					+ "product integer not null, " 
					+ "type integer not null, " 
					+ "comcode text not null, " 
					+ "contents_pv text not null, " 
					+ "file_path text not null, " 
					+ "file_ext text, " 
					+ "file_size integer, "
					+ "thumbnail_path text not null, " 
					+ "thumbnail_ext text, " 
					+ "thumbnail_size integer, "
					+ "detail_image_path text not null, " 
					+ "detail_image_ext text, " 
					+ "detail_image_size integer, "
					+ "link_url text not null, " 
					+ "title text not null, " 
					+ "author text not null, "
					+ "publisher text not null, " 
					+ "introduction_book text, "
					+ "introduction_author text, " 
					+ "introduction_contents text, "
					+ "review_media text, " 
					+ "review_publisher text, "
					+ "created_time date not null, " 
					+ "updated_time date, "
					+ "last_sync_time date, " 
					+ "owned_time date not null, " 
					+ "due_time date not null, "
					+ "recent_read_time date, " 
					+ "reading_time integer not null default 0, " 
					+ "favorite integer not null default 0, "
					+ "opened integer not null default 0, " 
					+ "hidden integer not null default 0, "
					+ "secret_title text, " 
					+ "total_pages integer, " 
					+ "total_percentage float, "
					+ "current_chapter text, " 
					+ "current_percentage float, " 
					+ "history_chapter text, "
					+ "history_percentage float, "
					+ "book_style_font_family integer not null default 0, "
					+ "book_style_font_size float not null default 1, " 
					+ "book_style_line_height float not null default 1, "
					+ "history_readingtime integer not null default 0 )");
		// bookmark_id is unique text, and percentage must be supplied on every insert. Nothing in
		// the schema ties book_id to a row in book.
		db.execSQL("create table bookmark (_id integer primary key autoincrement, "
					+ "bookmark_id text not null unique, "
					+ "book_id integer not null, " 
					+ "book_detail_id integer not null, " 
					+ "chapter integer, " 
					+ "percentage float not null, "
					+ "total_percentage float, "
					+ "page integer not null default 0, "
					+ "currentitemref integer not null default 0, "
					+ "created_time date not null )");
		 // diary is created only here and is never dropped by createTables. A diary table made
		 // under an older version therefore keeps its old columns after an upgrade.
		 db.execSQL("create table diary (_id integer primary key autoincrement, "
		 + "diary_id text not null unique, "
		 + "book_id integer, " 
		 + "book_detail_id integer not null, "
		 + "type integer not null, " 
		 + "title text, "
		 + "contents text not null, " 
		 + "created_time date not null, "
		 + "diary_group_key text not null, "
		 + "updated_time date, "
		 + "last_sync_time date, "
		 + "percentage float, "
		 + "diary_insert_flag integer, "
		 + "diary_delete_flag integer )");
		 // book_id is not unique, so a book can have several rows, one per font, line height,
		 // orientation, column count and padding combination. Sizes and pages are stored as text.
		 db.execSQL("create table epub_paging_info (_id integer primary key autoincrement, "
		 + "book_id integer not null, "
		 + "font_type text not null, "
		 + "font_size text not null, "
		 + "line_height text not null, "
		 + "orientation integer not null, "
		 + "columns_count integer not null, "
		 + "padding text not null, "
		 + "pages text not null )");
		 // All four company columns are required, so an insert that leaves any of them null fails.
		 db.execSQL("create table company_info (_id integer primary key autoincrement, "
		 + "company_code text not null, " 
		 + "company_name text not null, " 
		 + "company_logo text not null, " 
		 + "company_loption text not null )");
		 Log.d("SRman","Create Company Table!!");
		 // notice_id carries no unique constraint, unlike bookmark_id and diary_id, so the same
		 // notice can be stored twice.
		 db.execSQL("create table notice (_id integer primary key autoincrement, "
				 + "notice_id text not null, "
				 + "title text not null, "
				 + "edit_mode text not null, "
				 + "contents text not null, "
				 + "private_yn text not null, "
				 + "notice_yn text not null )");
		 Log.d("SRman","Create Notice Table OK");
				 
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Example: a device at version 9 gets onUpgrade(db, 9, 10); since 9 < 10, createTables
		// runs and empties book, bookmark, epub_paging_info, notice and company_info. A call with
		// oldVersion 10 or higher changes nothing.
		if(oldVersion < 10) {
			createTables(db);
			
		}
	}

	// Drops and recreates every table except diary
	private void createTables(SQLiteDatabase db) {

		// The create statements below have no "if not exists", so they would fail on an existing
		// table unless it is dropped first.
		db.execSQL("drop table if exists book");
		db.execSQL("drop table if exists bookmark");
		// Must stay column-for-column identical to the book definition in onCreate. Otherwise
		// fresh installs and upgraded installs end up with different schemas.
		db.execSQL("create table book (_id integer primary key autoincrement, "
				+ "book_id integer not null unique, "
				+ "book_detail_id text not null unique, "
				+ "product integer not null, " 
				+ "type integer not null, " 
				+ "comcode text not null, " 
				+ "contents_pv text not null, " 
				+ "file_path text not null, " 
				+ "file_ext text, " 
				+ "file_size integer, "
				+ "thumbnail_path text not null, " 
				+ "thumbnail_ext text, " 
				+ "thumbnail_size integer, "
				+ "detail_image_path text not null, " 
				+ "detail_image_ext text, " 
				+ "detail_image_size integer, "
				+ "link_url text not null, " 
				+ "title text not null, " 
				+ "author text not null, "
				+ "publisher text not null, " 
				+ "introduction_book text, "
				+ "introduction_author text, " 
				+ "introduction_contents text, "
				+ "review_media text, " 
				+ "review_publisher text, "
				+ "created_time date not null, " 
				+ "updated_time date, "
				+ "last_sync_time date, " 
				+ "owned_time date not null, " 
				+ "due_time date not null, "
				+ "recent_read_time date, " 
				+ "reading_time integer not null default 0, " 
				+ "favorite integer not null default 0, "
				+ "opened integer not null default 0, " 
				+ "hidden integer not null default 0, "
				+ "secret_title text, " 
				+ "total_pages integer, " 
				+ "total_percentage float, "
				+ "current_chapter text, " 
				+ "current_percentage float, " 
				+ "history_chapter text, "
				+ "history_percentage float, "
				+ "book_style_font_family integer not null default 0, "
				+ "book_style_font_size float not null default 1, " 
				+ "book_style_line_height float not null default 1, "
				+ "history_readingtime integer not null default 0 )");
		// Mirrors the bookmark definition in onCreate, and the same matching rule applies.
		db.execSQL("create table bookmark (_id integer primary key autoincrement, "
				+ "bookmark_id text not null unique, "
				+ "book_id integer not null, " 
				+ "book_detail_id integer not null, " 
				+ "chapter integer, " 
				+ "percentage float not null, "
				+ "total_percentage float, "
				+ "page integer not null default 0, "
				+ "currentitemref integer not null default 0, "
				+ "created_time date not null )");
		// Each remaining table is dropped right before it is recreated, in the same
		// drop-then-create pattern.
		db.execSQL("drop table if exists epub_paging_info");
		db.execSQL("create table epub_paging_info (_id integer primary key autoincrement, "
				+ "book_id integer not null, "
				+ "font_type text not null, "
				+ "font_size text not null, "
				+ "line_height text not null, "
				+ "orientation integer not null, "
				+ "columns_count integer not null, "
				+ "padding text not null, "
				+ "pages text not null )");
		db.execSQL("drop table if exists notice");
		db.execSQL("create table notice (_id integer primary key autoincrement, "
				 + "notice_id text not null, "
				 + "title text not null, "
				 + "edit_mode text not null, "
				 + "contents text not null, "
				 + "private_yn text not null, "
				 + "notice_yn text not null )");
		db.execSQL("drop table if exists company_info");
		db.execSQL("create table company_info (_id integer primary key autoincrement, "
				 + "company_code text not null, " 
				 + "company_name text not null, " 
				 + "company_logo text not null, " 
				 + "company_loption text not null )");
		
			
	}
	
	/**
	 * Removes the entire database file, diary included, unlike onUpgrade, which keeps diary.
	 */
	public void deleteDatabase( ) {
		
		context.deleteDatabase(DATABASE_NAME);
	}

}
