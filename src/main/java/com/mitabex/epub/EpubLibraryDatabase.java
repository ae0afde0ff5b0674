package com.mitabex.epub;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.mitabex.epub.Paginator.LayoutKey;
import com.mitabex.epub.model.Annotation;
import com.mitabex.epub.model.Annotation.Type;
import com.mitabex.epub.model.Book;
import com.mitabex.epub.model.Book.EpubSection;
import com.mitabex.epub.model.Book.EpubSection.EpubPage;
import com.mitabex.epub.model.Book.Manifest;
import com.mitabex.epub.model.Book.Manifest.ManifestItem;
import com.mitabex.epub.model.Book.Bindings;
import com.mitabex.epub.model.Book.Bindings.MediaHandler;
import com.mitabex.epub.model.Book.Metadata;
import com.mitabex.epub.model.Book.Metadata.MetaItem;
import com.mitabex.epub.model.Book.Metadata.MetadataElement;
import com.mitabex.epub.model.Book.Metadata.MetadataElement.ElementType;
import com.mitabex.epub.model.BookPart;
import com.mitabex.epub.model.BookPart.NavMap;
import com.mitabex.epub.model.BookPart.NavMap.NavPoint;
import com.mitabex.epub.model.Container;
import com.mitabex.epub.model.Container.Encryption;
import com.mitabex.epub.model.Container.Encryption.EncryptedResource;
import com.mitabex.epub.model.Container.ContainerDocument.RootFile;
import com.mitabex.epub.model.EpubBook;
import com.mitabex.epub.model.EpubCFI;
import com.mitabex.epub.model.ListMap;
import com.mitabex.epub.model.PageSpan;
import com.mitabex.epub.model.property.Flow;
import com.mitabex.epub.model.TextChangeRecord;

import common.core.util.Logger;
import common.core.util.TextEncoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

class EpubLibraryDatabase extends SQLiteOpenHelper implements TaskListener
{
//	***** class fields *****
	private static final String DATABASE_NAME = "namo_epub_library.db";
	/**
	 * SQLiteOpenHelper compares this with the stored version to choose between onCreate and
	 * onUpgrade. insertEpub also writes it into each new epub row's db_version, so a stored book
	 * records the layout it was imported under.
	 */
	private static final int SCHEMA_VERSION = 7;

	/**
	 * Table names in the current layout. Most child tables carry epub_db_id next to their own
	 * parent key, so a book's rows can be selected without joining through the parents.
	 */
	private static final String TABLE_EPUB = "epub";
	private static final String TABLE_ROOTFILE = "rootfile";
	private static final String TABLE_PACKAGE_DOCUMENT = "package_document";
	private static final String TABLE_METADATA = "metadata";
	private static final String TABLE_DCMES_ELEMENT = "dcmes_element";
	private static final String TABLE_META = "meta";
	private static final String TABLE_MANIFEST = "manifest";
	private static final String TABLE_MANIFEST_ITEM = "manifest_item";
	private static final String TABLE_SPINE = "spine";
	private static final String TABLE_ITEMREF = "itemref";
	private static final String TABLE_MEDIA_TYPE = "media_type";
	private static final String TABLE_NAVIGATION_DOCUMENT = "navigation_document";
	private static final String TABLE_NAV = "nav";
	private static final String TABLE_NAV_ITEM = "nav_item";
	private static final String TABLE_PAGES = "pages";
	private static final String TABLE_MEDIA_OVERLAY_FRAGMENTS = "media_overlay_fragments";
	private static final String TABLE_THUMBNAIL = "thumbnail";
	private static final String TABLE_TEXT_INPUT = "text_input";
	private static final String TABLE_ANNOTATION = "annotation";
	private static final String TABLE_FONT_OBFUSCATION = "font_obfuscation";
	private static final String TABLE_STATE = "state";
	/**
	 * The toc, page-list and landmarks tables and their item tables belong to the older layout.
	 * Only migrateLegacyNavigation and its three item loaders read them, and
	 * migrateLegacyNavigation drops all six afterwards.
	 */
	private static final String TABLE_TOC = "toc";
	private static final String TABLE_TOC_ITEM = "toc_item";
	private static final String TABLE_PAGE_LIST = "page_list";
	private static final String TABLE_PAGE_LIST_ITEM = "page_list_item";
	private static final String TABLE_LANDMARKS = "landmarks";
	private static final String TABLE_LANDMARKS_ITEM = "landmarks_item";

	/**
	 * db_id is the autoincrement primary key in most tables, and every column ending in _db_id
	 * holds the db_id of a parent row.
	 */
	private static final String COLUMN_DB_ID = "db_id";
	private static final String COLUMN_DB_VERSION = "db_version";
	private static final String COLUMN_EPUB_KEY = "epub_key";
	/**
	 * key is the text primary key of annotation rows, while _key is the text primary key of the
	 * pages cache, filled from LayoutKey.toString().
	 */
	private static final String COLUMN_KEY = "key";
	private static final String COLUMN__KEY = "_key";
	private static final String COLUMN_FILE_PATH = "file_path";
	private static final String COLUMN_ENCODED_FILE_PATH = "encoded_file_path";
	private static final String COLUMN_UNZIP_PATH = "unzip_path";
	private static final String COLUMN_EPUB_DB_ID = "epub_db_id";
	private static final String COLUMN_FULL_PATH = "full_path";
	/**
	 * _index holds the model's index for a row; the loaders sort by it so lists come back in that
	 * order even when a map's iteration order differed at insert time.
	 */
	private static final String COLUMN__INDEX = "_index";
	private static final String COLUMN_VERSION = "version";
	private static final String COLUMN_UNIQUE_IDENTIFIER = "unique_identifier";
	private static final String COLUMN_PREFIX = "prefix";
	private static final String COLUMN_XML_LANG = "xml_lang";
	private static final String COLUMN_DIR = "dir";
	private static final String COLUMN_ID = "id";
	private static final String COLUMN_PACKAGE_DOCUMENT_DB_ID = "package_document_db_id";
	private static final String COLUMN_METADATA_DB_ID = "metadata_db_id";
	private static final String COLUMN_NAME = "name";
	private static final String COLUMN_VALUE = "value";
	private static final String COLUMN_PROPERTY = "property";
	private static final String COLUMN_REFINES = "refines";
	private static final String COLUMN_SCHEME = "scheme";
	private static final String COLUMN_MANIFEST_DB_ID = "manifest_db_id";
	private static final String COLUMN_HREF = "href";
	private static final String COLUMN_MEDIA_TYPE = "media_type";
	private static final String COLUMN_FALLBACK = "fallback";
	private static final String COLUMN_PROPERTIES = "properties";
	private static final String COLUMN_MEDIA_OVERLAY = "media_overlay";
	private static final String COLUMN_ENCODED_HREF = "encoded_href";
	private static final String COLUMN_CFI = "cfi";
	private static final String COLUMN_TOC = "toc";
	private static final String COLUMN_PAGE_PROGRESSION_DIRECTION = "page_progression_direction";
	private static final String COLUMN_SPINE_DB_ID = "spine_db_id";
	private static final String COLUMN_IDREF = "idref";
	private static final String COLUMN_LINEAR = "linear";
	private static final String COLUMN_RENDITION_LAYOUT = "rendition_layout";
	private static final String COLUMN_RENDITION_ORIENTATION = "rendition_orientation";
	private static final String COLUMN_RENDITION_SPREAD = "rendition_spread";
	private static final String COLUMN_PAGE_SPREAD = "page_spread";
	private static final String COLUMN_RENDITION_FLOW = "rendition_flow";
	private static final String COLUMN_RENDITION_VIEWPORT_X = "rendition_viewport_x";
	private static final String COLUMN_RENDITION_VIEWPORT_Y = "rendition_viewport_y";
	private static final String COLUMN_HANDLER = "handler";
	private static final String COLUMN_FILE_TYPE = "file_type";
	private static final String COLUMN_NAVIGATION_DOCUMENT_DB_ID = "navigation_document_db_id";
	private static final String COLUMN_HEADING = "heading";
	private static final String COLUMN_NAV_EPUB_TYPE = "nav_epub_type";
	private static final String COLUMN_NAV_DB_ID = "nav_db_id";
	private static final String COLUMN_EPUB_TYPE = "epub_type";
	private static final String COLUMN_LEVEL = "level";
	private static final String COLUMN_ITEMREF_INDEX = "itemref_index";
	/**
	 * itemref_page_counts holds comma-joined ints and nav_item_pages holds the text of a JSON
	 * object, both in the pages row for one LayoutKey.
	 */
	private static final String COLUMN_ITEMREF_PAGE_COUNTS = "itemref_page_counts";
	private static final String COLUMN_NAV_ITEM_PAGES = "nav_item_pages";
	private static final String COLUMN_MANIFEST_ITEM_DB_ID = "manifest_item_db_id";
	private static final String COLUMN_FRAGMENTS = "fragments";
	/**
	 * Thumbnail flags, stored as comma-joined ints through TextEncoder.joinInts and read back with
	 * parseInts.
	 */
	private static final String COLUMN_FLAGS = "flags";
	private static final String COLUMN_ITEMREF_DB_ID = "itemref_db_id";
	private static final String COLUMN_SELECTED_TEXT = "selected_text";
	private static final String COLUMN_TYPE = "type";
	private static final String COLUMN_NOTE = "note";
	private static final String COLUMN_COLOR = "color";
	private static final String COLUMN_CREATED_TIME = "created_time";
	private static final String COLUMN_UPDATED_TIME = "updated_time";
	private static final String COLUMN_CIPHER_REFERENCE = "cipher_reference";
	private static final String COLUMN_FRAGMENT = "fragment";
	private static final String COLUMN_KEYWORD = "keyword";
	/**
	 * Kept in an integer column; getState reads it back through getBoolean, so any non-zero value
	 * means true.
	 */
	private static final String COLUMN_HIGHLIGHT_CFI = "highlight_cfi";
	private static final String COLUMN_PERCENTAGE = "percentage";
	private static final String COLUMN_MEDIA_OVERLAY_PLAYING = "media_overlay_playing";
	private static final String COLUMN_LANDMARKS_DB_ID = "landmarks_db_id";
	private static final String COLUMN_TOC_DB_ID = "toc_db_id";
	private static final String COLUMN_PAGE_LIST_DB_ID = "page_list_db_id";

	/**
	 * Keys in the default shared preferences, read by getMediaOverlaySkippability and
	 * isTouchToPlay.
	 */
	private static final String PREF_MO_SKIPPABILITY = "namo_mo_skippability";
	private static final String PREF_MO_TOUCH_TO_PLAY = "namo_mo_touch_to_play";
//	***** class fields *****
	
//	***** instance fields *****
	private Context context;
	/**
	 * Receives onTaskStarted, onTaskUpdated and onTaskFinished for the upgrade. release sets it to
	 * null, and the task checks for null before each call, so a task that finishes after release
	 * reports to no one.
	 */
	private Callback listener;
	/**
	 * Set by onUpgrade, which SQLiteOpenHelper runs inside getWritableDatabase, and returned by
	 * open. Nothing in this class clears it.
	 */
	private boolean upgraded;
//	***** instance fields *****
	
//	***** class fields *****
	private static SharedPreferences preferences;
	/**
	 * Both this and preferences are static, so all instances share one handle and one preferences
	 * object. open assigns both, every query and update method reads them, and release on any
	 * instance closes the handle for all of them.
	 */
	private static SQLiteDatabase database;
//	***** class fields *****
	
	public EpubLibraryDatabase(Context context, Callback listener)
	{
		// SQLiteOpenHelper opens lazily, so no database file is created or migrated until open
		// calls getWritableDatabase.
		super(context, DATABASE_NAME, null, SCHEMA_VERSION);
		this.context = context;
		this.listener = listener;
	}

	public void release()
	{
		// The context and listener are dropped first, then the shared handle and the helper's own
		// connection are closed. open must be called again before any further query or update.
		context = null;
		listener = null;
		if (database != null)
			database.close();
		database = null;
		this.close();
	}

	public boolean open()
	{
		// getWritableDatabase runs onCreate or onUpgrade before it returns when the file is new or
		// older than SCHEMA_VERSION, which is how upgraded can already be true on the next line.
		database = getWritableDatabase();
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// True when onUpgrade has run on this instance, so the caller knows an UpgradeTask was
		// started.
		return upgraded;
	}
	
	@Override
	public void onCreate(SQLiteDatabase database)
	{
		// Fresh installs get the current layout in one pass, and no UpgradeTask runs for them.
		createTables(database);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int fromVersion, int toVersion)
	{
		// Recorded before the task starts so open can report it.
		upgraded = true;
		if (listener != null)
			listener.onTaskStarted(this);
		// The listener hears onTaskStarted here, and onTaskFinished from the task once its
		// steps have run.
		new UpgradeTask(database, fromVersion, toVersion).executeWith(false);
	}
	
//	***** query methods *****
	public synchronized boolean hasEpub(String epubKey)
	{
		Cursor cursor = null;
		try {
			// epub_key is declared unique in the epub table, so the count is either 0 or 1.
			cursor = database.query(TABLE_EPUB, null, COLUMN_EPUB_KEY + " = ?", new String[] {epubKey}, null, null, null);
			return cursor.getCount() > 0;
		} catch (Exception e) {
			logError(e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		// Reached only when the query throws: the error is logged and the method answers true.
		return true;
	}
	
	public synchronized EpubBook findEpub(String epubKey)
	{
		try {
			// queryEpubs rebuilds the whole object graph for the matching row. A limit of one is
			// enough because epub_key is unique. A missing key and a failure both give null.
			List<EpubBook> list = queryEpubs(database, COLUMN_EPUB_KEY + " = ?", new String[] {epubKey}, null, "1");
			if (list.size() > 0)
				return list.get(0);
		} catch (Exception e) {
			logError(e);
		}
		return null;
	}
	
	synchronized List<TextChangeRecord> getTextInputs(long itemrefDbId)
	{
		List<TextChangeRecord> list = new ArrayList<TextChangeRecord>();
		Cursor cursor = null;
		try {
			// Every stored input for one spine item. No order is requested, so rows come back in
			// whatever order SQLite returns. The result is an empty list when there are none or
			// when the query fails.
			cursor = database.query(TABLE_TEXT_INPUT, null, COLUMN_ITEMREF_DB_ID + " = ?", new String[] {String.valueOf(itemrefDbId)}, null, null, null);
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				TextChangeRecord tcr = new TextChangeRecord();
				tcr.setEpubDbId(getLong(cursor, COLUMN_EPUB_DB_ID));
				tcr.setItemrefDbId(getLong(cursor, COLUMN_ITEMREF_DB_ID));
				tcr.setId(getString(cursor, COLUMN_ID));
				tcr.setValue(getString(cursor, COLUMN_VALUE));
				list.add(tcr);
			}
		} catch (Exception e) {
			logError(e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return list;
	}
	
	synchronized int[] getThumbnail(long epubDbId)
	{
		Cursor cursor = null;
		try {
			// Only the flags column of the first matching row is read. The result is null when the
			// book has no thumbnail row or the query fails.
			cursor = database.query(TABLE_THUMBNAIL, new String[] {COLUMN_FLAGS}, COLUMN_EPUB_DB_ID + " = ?", new String[] {String.valueOf(epubDbId)}, null, null, null, "1");
			if (cursor.moveToFirst())
				return TextEncoder.parseInts(getString(cursor, COLUMN_FLAGS), ",");
		} catch (Exception e) {
			logError(e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}
	
	synchronized List<Annotation> getAnnotations(long itemrefDbId)
	{
		try {
			// Newest first by created_time. queryAnnotations already catches its own errors, so
			// this outer catch and the empty list cover only failures around that call.
			return queryAnnotations(database, COLUMN_ITEMREF_DB_ID + " = ?", new String[] {String.valueOf(itemrefDbId)}, COLUMN_CREATED_TIME + " desc", null);
		} catch (Exception e) {
			logError(e);
		}
		return new ArrayList<Annotation>();
	}
	
	/**
	 * Shared reader for annotation rows: the selection, arguments, order and limit go straight to
	 * SQLiteDatabase.query, and each row becomes one Annotation. On an error the rows read so far
	 * are still returned.
	 */
	private List<Annotation> queryAnnotations(SQLiteDatabase database, String selection, String[] selectionArgs, String orderBy, String limit)
	{
		List<Annotation> list = new ArrayList<Annotation>();
		Cursor cursor = null;
		try {
			cursor = database.query(TABLE_ANNOTATION, null, selection, selectionArgs, null, null, orderBy, limit);
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				Annotation annotation = new Annotation();
				annotation.setKey(getString(cursor, COLUMN_KEY));
				annotation.setEpubDbId(getLong(cursor, COLUMN_EPUB_DB_ID));
				annotation.setCfi(getString(cursor, COLUMN_CFI));
				annotation.setSelectedText(getString(cursor, COLUMN_SELECTED_TEXT));
				annotation.setType(getString(cursor, COLUMN_TYPE));
				annotation.setNote(getString(cursor, COLUMN_NOTE));
				annotation.setColor(getInt(cursor, COLUMN_COLOR));
				annotation.setCreatedTime(getLong(cursor, COLUMN_CREATED_TIME));
				annotation.setUpdatedTime(getLong(cursor, COLUMN_UPDATED_TIME));
				list.add(annotation);
			}
		} catch (Exception e) {
			logError(e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return list;
	}
	
	/**
	 * For each epub row, the child loaders run one after another, each issuing its own queries
	 * keyed by the row's db_id. Every loader catches and logs its own errors, so a failing child
	 * table leaves that part of the book empty while the book is still added to the list.
	 */
	private List<EpubBook> queryEpubs(SQLiteDatabase database, String selection, String[] selectionArgs, String orderBy, String limit)
	{
		List<EpubBook> list = new ArrayList<EpubBook>();
		Cursor cursor = null;
		try {
			cursor = database.query(TABLE_EPUB, null, selection, selectionArgs, null, null, orderBy, limit);
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				EpubBook book = new EpubBook(getString(cursor, COLUMN_EPUB_KEY));
				book.setDbVersion(getInt(cursor, COLUMN_DB_VERSION));
				book.setDbId(getLong(cursor, COLUMN_DB_ID));
				book.setPath(getString(cursor, COLUMN_FILE_PATH));
				book.setEncodedPath(getString(cursor, COLUMN_ENCODED_FILE_PATH));
				book.setStoragePath(getString(cursor, COLUMN_UNZIP_PATH));
				loadRootfiles(database, book.getDbId(), book.getContainer().getContainerDocument().getRootFiles());
				loadPackageDocuments(database, book.getDbId(), book.getBooks());
				loadFontObfuscation(database, book);
				list.add(book);
			}
		} catch (Exception e) {
			logError(e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return list;
	}
	
	private void loadRootfiles(SQLiteDatabase database, long epubDbId, List<RootFile> list)
	{
		Cursor cursor = null;
		try {
			// Root files come back in _index order, the order in which insertEpub wrote them with
			// their model index.
			cursor = database.query(TABLE_ROOTFILE, null, COLUMN_EPUB_DB_ID + " = ?", new String[] {String.valueOf(epubDbId)}, null, null, COLUMN__INDEX);
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				RootFile rootfile = new RootFile(getString(cursor, COLUMN_FULL_PATH));
				rootfile.setIndex(getInt(cursor, COLUMN__INDEX));
				list.add(rootfile);
			}
		} catch (Exception e) {
			logError(e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}
	
	private void loadFontObfuscation(SQLiteDatabase database, EpubBook book)
	{
		Cursor cursor = null;
		try {
			cursor = database.query(TABLE_FONT_OBFUSCATION, null, COLUMN_EPUB_DB_ID + " = ?", new String[] {String.valueOf(book.getDbId())}, null, null, null);
			// The cursor is moved to its first row before the count check, so the loop below can
			// start there. With no rows, the container's encryption is not touched.
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				Container.Encryption encryption = new Container.Encryption();
				List<EncryptedResource> list = encryption.getEncryptedResources();
				for (; !cursor.isAfterLast(); cursor.moveToNext())
					list.add(new EncryptedResource(getString(cursor, COLUMN_CIPHER_REFERENCE)));
				book.getContainer().setEncryption(encryption);
			}
		} catch (Exception e) {
			logError(e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}
	
	private void loadPackageDocuments(SQLiteDatabase database, long epubDbId, List<Book> list)
	{
		Cursor cursor = null;
		try {
			// One Book per package-document row, in _index order. The row's db_id becomes the
			// parent key for every loader called inside the loop.
			cursor = database.query(TABLE_PACKAGE_DOCUMENT, null, COLUMN_EPUB_DB_ID + " = ?", new String[] {String.valueOf(epubDbId)}, null, null, COLUMN__INDEX);
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				Book book = new Book(getString(cursor, COLUMN_FULL_PATH));
				book.setDbId(getLong(cursor, COLUMN_DB_ID));
				book.setEpubDbId(getLong(cursor, COLUMN_EPUB_DB_ID));
				book.setVersion(getString(cursor, COLUMN_VERSION));
				book.setUniqueIdentifier(getString(cursor, COLUMN_UNIQUE_IDENTIFIER));
				book.setPrefix(getString(cursor, COLUMN_PREFIX));
				book.setLang(getString(cursor, COLUMN_XML_LANG));
				book.setDir(getString(cursor, COLUMN_DIR));
				book.setId(getString(cursor, COLUMN_ID));
				book.setIndex(getInt(cursor, COLUMN__INDEX));
				// The order matters: loadManifest fills the manifest's item map before loadSpines
				// runs, because loadItemrefs resolves each page's idref against that map.
				loadMetadata(database, book.getDbId(), book.getMetadata());
				loadManifest(database, book.getDbId(), book.getManifest());
				loadSpines(database, book.getDbId(), book.getSpine(), book.getManifest().getItems());
				// Bindings are attached only when media_type rows exist, mirroring
				// insertPackageDocuments, which writes them only when the book had bindings.
				loadMediaTypes(database, book);
				loadNavigationDocument(database, book.getDbId(), book.getNavigationDocument());
				list.add(book);
			}
		} catch (Exception e) {
			logError(e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}
	
	private void loadSpines(SQLiteDatabase database, long packageDbId, EpubSection epubSection, Map<String, ManifestItem> map)
	{
		Cursor cursor = null;
		try {
			// Only the first spine row of the package is read; insertSpine writes one spine row
			// per package.
			cursor = database.query(TABLE_SPINE, null, COLUMN_PACKAGE_DOCUMENT_DB_ID + " = ?", new String[] {String.valueOf(packageDbId)}, null, null, null, "1");
			if (cursor.moveToFirst()) {
				epubSection.setId(getString(cursor, COLUMN_ID));
				epubSection.setToc(getString(cursor, COLUMN_TOC));
				epubSection.setPageProgression(getString(cursor, COLUMN_PAGE_PROGRESSION_DIRECTION));
				// The spine's own db_id, not the package id, is the parent key of the itemref
				// rows.
				loadItemrefs(database, getLong(cursor, COLUMN_DB_ID), epubSection.getPages(), map);
			}
		} catch (Exception e) {
			logError(e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}
	
	private void loadItemrefs(SQLiteDatabase database, long spineDbId, List<EpubPage> list, Map<String, ManifestItem> map)
	{
		Cursor cursor = null;
		try {
			cursor = database.query(TABLE_ITEMREF, null, COLUMN_SPINE_DB_ID + " = ?", new String[] {String.valueOf(spineDbId)}, null, null, COLUMN__INDEX);
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				EpubPage epubPage = new EpubPage(getString(cursor, COLUMN_IDREF));
				epubPage.setDbId(getLong(cursor, COLUMN_DB_ID));
				epubPage.setEpubDbId(getLong(cursor, COLUMN_EPUB_DB_ID));
				epubPage.setLinear(getBoolean(cursor, COLUMN_LINEAR));
				epubPage.setId(getString(cursor, COLUMN_ID));
				epubPage.setLayoutValue(getString(cursor, COLUMN_RENDITION_LAYOUT));
				epubPage.setOrientationValue(getString(cursor, COLUMN_RENDITION_ORIENTATION));
				epubPage.setSpreadValue(getString(cursor, COLUMN_RENDITION_SPREAD));
				epubPage.setPageSpread(getString(cursor, COLUMN_PAGE_SPREAD));
				epubPage.setFlowValue(getString(cursor, COLUMN_RENDITION_FLOW));
				// The stored x and y become the page's viewport; updateItemrefViewport and
				// insertItemrefs write them from getWidth and getHeight.
				epubPage.setRenditionViewport(getInt(cursor, COLUMN_RENDITION_VIEWPORT_X), getInt(cursor, COLUMN_RENDITION_VIEWPORT_Y));
				epubPage.setIndex(getInt(cursor, COLUMN__INDEX));
				epubPage.setCfi(getString(cursor, COLUMN_CFI));
				// An idref that matches no manifest id gives the page a null manifest item.
				epubPage.setManifestItem(map.get(epubPage.getIdref()));
				list.add(epubPage);
			}
		} catch (Exception e) {
			logError(e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}
	
	private void loadManifest(SQLiteDatabase database, long packageDbId, Manifest manifest)
	{
		Cursor cursor = null;
		try {
			// Only the first manifest row of the package is read; insertManifest writes one per
			// package.
			cursor = database.query(TABLE_MANIFEST, null, COLUMN_PACKAGE_DOCUMENT_DB_ID + " = ?", new String[] {String.valueOf(packageDbId)}, null, null, null, "1");
			if (cursor.moveToFirst()) {
				manifest.setId(getString(cursor, COLUMN_ID));
				loadManifestItems(database, getLong(cursor, COLUMN_DB_ID), manifest.getItems());
			}
		} catch (Exception e) {
			logError(e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}
	
	private void loadManifestItems(SQLiteDatabase database, long manifestDbId, Map<String, ManifestItem> map)
	{
		Cursor cursor = null;
		try {
			cursor = database.query(TABLE_MANIFEST_ITEM, null, COLUMN_MANIFEST_DB_ID + " = ?", new String[] {String.valueOf(manifestDbId)}, null, null, COLUMN__INDEX);
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				// The map is keyed by item id, so if two rows shared an id, the one later in
				// _index order would replace the earlier one.
				ManifestItem manifestItem = new ManifestItem(getString(cursor, COLUMN_ID), getString(cursor, COLUMN_HREF), getString(cursor, COLUMN_MEDIA_TYPE));
				manifestItem.setFallback(getString(cursor, COLUMN_FALLBACK));
				manifestItem.setProperties(getInt(cursor, COLUMN_PROPERTIES));
				manifestItem.setMediaOverlay(getString(cursor, COLUMN_MEDIA_OVERLAY));
				manifestItem.setEscapedHref(getString(cursor, COLUMN_ENCODED_HREF));
				manifestItem.setCfi(getString(cursor, COLUMN_CFI));
				manifestItem.setIndex(getInt(cursor, COLUMN__INDEX));
				// One more query per item for its media-overlay fragments. An item with no
				// fragments row gets null.
				manifestItem.setFragmentIds(queryMediaOverlayFragments(database, getLong(cursor, COLUMN_DB_ID)));
				map.put(manifestItem.getId(), manifestItem);
			}
		} catch (Exception e) {
			logError(e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}
	
	private String queryMediaOverlayFragments(SQLiteDatabase database, long manifestItemDbId)
	{
		// The comma-joined text written by insertMediaOverlayFragments is returned unsplit.
		String fragments = null;
		Cursor cursor = null;
		try {
			cursor = database.query(TABLE_MEDIA_OVERLAY_FRAGMENTS, null, COLUMN_MANIFEST_ITEM_DB_ID + " = ?", new String[] {String.valueOf(manifestItemDbId)}, null, null, null, "1");
			if (cursor.moveToFirst())
				fragments = getString(cursor, COLUMN_FRAGMENTS);
		} catch (Exception e) {
			logError(e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return fragments;
	}
	
	private void loadMetadata(SQLiteDatabase database, long packageDbId, Metadata metadata)
	{
		Cursor cursor = null;
		try {
			// The metadata row carries only parent keys; its db_id parents both the dcmes elements
			// and the meta items.
			cursor = database.query(TABLE_METADATA, null, COLUMN_PACKAGE_DOCUMENT_DB_ID + " = ?", new String[] {String.valueOf(packageDbId)}, null, null, null, "1");
			if (cursor.moveToFirst()) {
				long metadataDbId = getLong(cursor, COLUMN_DB_ID);
				loadDcmesElements(database, metadataDbId, metadata.getElements());
				loadMetaElements(database, metadataDbId, metadata.getMetaItems());
			}
		} catch (Exception e) {
			logError(e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}
	
	private void loadDcmesElements(SQLiteDatabase database, long metadataDbId, ListMap<ElementType, MetadataElement> map)
	{
		Cursor cursor = null;
		try {
			// The name column holds the enum constant name written by insertDcmesElements, and it
			// becomes the ListMap key through element.getName().
			cursor = database.query(TABLE_DCMES_ELEMENT, null, COLUMN_METADATA_DB_ID + " = ?", new String[] {String.valueOf(metadataDbId)}, null, null, COLUMN__INDEX);
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				MetadataElement element = new MetadataElement(getString(cursor, COLUMN_NAME));
				element.setId(getString(cursor, COLUMN_ID));
				element.setLang(getString(cursor, COLUMN_XML_LANG));
				element.setDir(getString(cursor, COLUMN_DIR));
				element.setValue(getString(cursor, COLUMN_VALUE));
				element.setIndex(getInt(cursor, COLUMN__INDEX));
				map.put(element.getName(), element);
			}
		} catch (Exception e) {
			logError(e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}
	
	private void loadMetaElements(SQLiteDatabase database, long metadataDbId, ListMap<String, MetaItem> map)
	{
		Cursor cursor = null;
		try {
			// Meta rows have no _index column, so they come back in no set order, grouped by
			// property in the ListMap.
			cursor = database.query(TABLE_META, null, COLUMN_METADATA_DB_ID + " = ?", new String[] {String.valueOf(metadataDbId)}, null, null, null);
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				MetaItem meta = new MetaItem(getString(cursor, COLUMN_PROPERTY));
				meta.setRefines(getString(cursor, COLUMN_REFINES));
				meta.setId(getString(cursor, COLUMN_ID));
				meta.setScheme(getString(cursor, COLUMN_SCHEME));
				meta.setValue(getString(cursor, COLUMN_VALUE));
				map.put(meta.getProperty(), meta);
			}
		} catch (Exception e) {
			logError(e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}
	
	private void loadMediaTypes(SQLiteDatabase database, Book book)
	{
		Cursor cursor = null;
		try {
			cursor = database.query(TABLE_MEDIA_TYPE, null, COLUMN_PACKAGE_DOCUMENT_DB_ID + " = ?", new String[] {String.valueOf(book.getDbId())}, null, null, null);
			// Bindings is attached only when at least one row exists.
			if (cursor.moveToFirst()) {
				Bindings mediaTypes = new Bindings();
				Map<String, MediaHandler> map = mediaTypes.getMediaTypes();
				for (; !cursor.isAfterLast(); cursor.moveToNext()) {
					MediaHandler mediaType = new MediaHandler(getString(cursor, COLUMN_MEDIA_TYPE), getString(cursor, COLUMN_HANDLER));
					map.put(mediaType.getMediaType(), mediaType);
				}
				book.setBindings(mediaTypes);
			}
		} catch (Exception e) {
			logError(e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}
	
	private void loadNavigationDocument(SQLiteDatabase database, long packageDbId, BookPart navigationDocument)
	{
		Cursor cursor = null;
		try {
			cursor = database.query(TABLE_NAVIGATION_DOCUMENT, null, COLUMN_PACKAGE_DOCUMENT_DB_ID + " = ?", new String[] {String.valueOf(packageDbId)}, null, null, null, "1");
			if (cursor.moveToFirst()) {
				// file_type was written from NavFormat.name(), so valueOf reverses it.
				// Enum.valueOf throws on a text that matches no constant; that is caught below and
				// logged, and the href and nav maps are then not loaded.
				navigationDocument.setFormat(BookPart.NavFormat.valueOf(getString(cursor, COLUMN_FILE_TYPE)));
				navigationDocument.setHref(getString(cursor, COLUMN_FULL_PATH));
				// Each nav is stored under its nav_epub_type, which after migration is toc,
				// page-list or landmarks for the legacy rows.
				for (NavMap nav : loadNavs(database, getLong(cursor, COLUMN_DB_ID)))
					navigationDocument.putNavMap(nav.getType(), nav);
			}
		} catch (Exception e) {
			logError(e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}
	
	private List<NavMap> loadNavs(SQLiteDatabase database, long navigationDocumentDbId)
	{
		List<NavMap> list = new ArrayList<NavMap>();
		Cursor cursor = null;
		try {
			// Navs have no _index, so their order is not fixed; they are told apart by type when
			// they are put into the navigation document.
			cursor = database.query(TABLE_NAV, null, COLUMN_NAVIGATION_DOCUMENT_DB_ID + " = ?", new String[] {String.valueOf(navigationDocumentDbId)}, null, null, null);
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				NavMap nav = new NavMap();
				nav.setType(getString(cursor, COLUMN_NAV_EPUB_TYPE));
				nav.setHeading(getString(cursor, COLUMN_HEADING));
				loadNavItems(database, getLong(cursor, COLUMN_DB_ID), nav.getNavPoints());
				list.add(nav);
			}
		} catch (Exception e) {
			logError(e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return list;
	}
	
	private void loadNavItems(SQLiteDatabase database, long navDbId, List<NavPoint> list)
	{
		Cursor cursor = null;
		try {
			// Items in _index order: level becomes the depth, itemref_index the page order, and
			// the value column the title.
			cursor = database.query(TABLE_NAV_ITEM, null, COLUMN_NAV_DB_ID + " = ?", new String[] {String.valueOf(navDbId)}, null, null, COLUMN__INDEX);
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				NavPoint navPoint = new NavPoint();
				navPoint.setEpubType(getString(cursor, COLUMN_EPUB_TYPE));
				navPoint.setHref(getString(cursor, COLUMN_HREF));
				navPoint.setTitle(getString(cursor, COLUMN_VALUE));
				navPoint.setDepth(getInt(cursor, COLUMN_LEVEL));
				navPoint.setIndex(getInt(cursor, COLUMN__INDEX));
				navPoint.setPageOrder(getInt(cursor, COLUMN_ITEMREF_INDEX));
				navPoint.setEncodedHref(getString(cursor, COLUMN_ENCODED_HREF));
				list.add(navPoint);
			}
		} catch (Exception e) {
			logError(e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Used only by migrateLegacyNavigation on the legacy landmarks_item table. Unlike the loaders
	 * above it has no catch, so an error reaches the upgrade step. Depth and page order are not
	 * read, so the NavPoint keeps whatever values it starts with.
	 */
	private void loadLandmarkItems(SQLiteDatabase database, long landmarksDbId, List<NavPoint> list)
	{
		Cursor cursor = database.query(TABLE_LANDMARKS_ITEM, null, COLUMN_LANDMARKS_DB_ID + " = ?", new String[] {String.valueOf(landmarksDbId)}, null, null, COLUMN__INDEX);
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			NavPoint navPoint = new NavPoint();
			navPoint.setEpubType(getString(cursor, COLUMN_EPUB_TYPE));
			navPoint.setHref(getString(cursor, COLUMN_HREF));
			navPoint.setTitle(getString(cursor, COLUMN_VALUE));
			navPoint.setIndex(getInt(cursor, COLUMN__INDEX));
			navPoint.setEncodedHref(getString(cursor, COLUMN_ENCODED_HREF));
			list.add(navPoint);
		}
		cursor.close();
	}
	
	/**
	 * Legacy toc items, read only during migration. They carry a level and an itemref index, both
	 * copied to the NavPoint.
	 */
	private void loadTocItems(SQLiteDatabase database, long tocDbId, List<NavPoint> list)
	{
		Cursor cursor = database.query(TABLE_TOC_ITEM, null, COLUMN_TOC_DB_ID + " = ?", new String[] {String.valueOf(tocDbId)}, null, null, COLUMN__INDEX);
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			NavPoint navPoint = new NavPoint();
			navPoint.setHref(getString(cursor, COLUMN_HREF));
			navPoint.setTitle(getString(cursor, COLUMN_VALUE));
			navPoint.setDepth(getInt(cursor, COLUMN_LEVEL));
			navPoint.setIndex(getInt(cursor, COLUMN__INDEX));
			navPoint.setPageOrder(getInt(cursor, COLUMN_ITEMREF_INDEX));
			navPoint.setEncodedHref(getString(cursor, COLUMN_ENCODED_HREF));
			list.add(navPoint);
		}
		cursor.close();
	}
	
	/**
	 * Legacy page-list items, read only during migration. Like landmarks, they have no level or
	 * itemref index here.
	 */
	private void loadPageListItems(SQLiteDatabase database, long pageListDbId, List<NavPoint> list)
	{
		Cursor cursor = database.query(TABLE_PAGE_LIST_ITEM, null, COLUMN_PAGE_LIST_DB_ID + " = ?", new String[] {String.valueOf(pageListDbId)}, null, null, COLUMN__INDEX);
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			NavPoint navPoint = new NavPoint();
			navPoint.setHref(getString(cursor, COLUMN_HREF));
			navPoint.setTitle(getString(cursor, COLUMN_VALUE));
			navPoint.setIndex(getInt(cursor, COLUMN__INDEX));
			navPoint.setEncodedHref(getString(cursor, COLUMN_ENCODED_HREF));
			list.add(navPoint);
		}
		cursor.close();
	}
//	***** query methods *****
	
//	***** update methods *****
	synchronized void saveTextInput(TextChangeRecord textChangeRecord)
	{
		Cursor cursor = null;
		try {
			// This is an upsert keyed by itemref and id, the pair the table keeps unique.
			cursor = database.query(TABLE_TEXT_INPUT, new String[]{COLUMN_DB_ID}, COLUMN_ITEMREF_DB_ID + " = ? and " + COLUMN_ID + " = ?", new String[]{String.valueOf(textChangeRecord.getItemrefDbId()), textChangeRecord.getId()}, null, null, null, "1");
			boolean exists = cursor.moveToFirst();
			// An update changes only the value. The epub, itemref and input ids are added only for
			// an insert, because they form the row's identity.
			ContentValues values = new ContentValues();
			values.put(COLUMN_VALUE, textChangeRecord.getValue());
			if (exists)
				database.update(TABLE_TEXT_INPUT, values, COLUMN_ITEMREF_DB_ID + " = ? and " + COLUMN_ID + " = ?", new String[]{String.valueOf(textChangeRecord.getItemrefDbId()), textChangeRecord.getId()});
			else {
				values.put(COLUMN_EPUB_DB_ID, textChangeRecord.getEpubDbId());
				values.put(COLUMN_ITEMREF_DB_ID, textChangeRecord.getItemrefDbId());
				values.put(COLUMN_ID, textChangeRecord.getId());
				database.insert(TABLE_TEXT_INPUT, null, values);
			}
		} catch (Exception e) {
			logError(e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}
	
	/**
	 * Keeps one state row per package document through a probe-then-write upsert. The state table
	 * has no key of its own, so this probe is what stops duplicates.
	 */
	synchronized void saveState(long epubDbId, long packageDbId, PageSpan pageSpan)
	{
		Cursor cursor = null;
		try {
			// Only epub_db_id is fetched, because the probe needs to know that a row exists, not
			// what it holds.
			cursor = database.query(TABLE_STATE, new String[]{COLUMN_EPUB_DB_ID}, COLUMN_PACKAGE_DOCUMENT_DB_ID + " = ?", new String[]{String.valueOf(packageDbId)}, null, null, null, "1");
			boolean exists = cursor.moveToFirst();
			ContentValues values = new ContentValues();
			values.put(COLUMN_ITEMREF_INDEX, pageSpan.itemrefIndex);
			values.put(COLUMN_FRAGMENT, pageSpan.fragmentId);
			values.put(COLUMN_KEYWORD, pageSpan.keyword);
			// A null range is stored as null; otherwise the range's string form is stored, and
			// getState parses it back into an EpubCFI.
			values.put(COLUMN_CFI, pageSpan.cfiRange == null ? null : pageSpan.cfiRange.toString());
			values.put(COLUMN_HIGHLIGHT_CFI, pageSpan.highlightCfi);
			values.put(COLUMN_PERCENTAGE, pageSpan.progress);
			values.put(COLUMN_MEDIA_OVERLAY_PLAYING, pageSpan.mediaOverlayPlaying);
			if (exists)
				database.update(TABLE_STATE, values, COLUMN_PACKAGE_DOCUMENT_DB_ID + " = ?", new String[]{String.valueOf(packageDbId)});
			else {
				// The owning ids are written only when a new row is created; an update leaves them
				// as they are.
				values.put(COLUMN_EPUB_DB_ID, epubDbId);
				values.put(COLUMN_PACKAGE_DOCUMENT_DB_ID, packageDbId);
				database.insert(TABLE_STATE, null, values);
			}
		} catch (Exception e) {
			logError(e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}
	
	/**
	 * Creates the pages row for a layout key with empty page counts and nav pages. _key is the
	 * primary key, and SQLiteDatabase.insert reports a rejected duplicate as -1 without throwing,
	 * so hasPage is the check to use first. updatePageCounts and updateNavItemPages only change a
	 * row that exists.
	 */
	synchronized void insertPage(LayoutKey key)
	{
		try {
			ContentValues values = new ContentValues();
			values.put(COLUMN__KEY, key.toString());
			// The key's file id is what goes into epub_db_id for this cache row.
			values.put(COLUMN_EPUB_DB_ID, key.getFileId());
			database.insert(TABLE_PAGES, null, values);
		} catch (Exception e) {
			logError(e);
		}
	}

	synchronized boolean insertEpub(EpubBook epubBook)
	{
		long epubDbId = -1L;
		try {
			// All inserts below run in one transaction. The child insert helpers have no catch
			// blocks of their own, so any exception they throw reaches this catch and rolls back
			// the whole book.
			database.beginTransaction();
			ContentValues values = new ContentValues();
			values.put(COLUMN_EPUB_KEY, epubBook.getId());
			// New rows record the current schema version, the same value the model gets below.
			values.put(COLUMN_DB_VERSION, SCHEMA_VERSION);
			values.put(COLUMN_FILE_PATH, epubBook.getPath());
			values.put(COLUMN_ENCODED_FILE_PATH, epubBook.getEncodedPath());
			values.put(COLUMN_UNZIP_PATH, epubBook.getStoragePath());
			epubDbId = database.insert(TABLE_EPUB, null, values);
			// The new id is set on the model before the child inserts. insertPackageDocuments
			// likewise sets each package's ids, so the object graph carries db ids once this
			// method returns true.
			epubBook.setDbId(epubDbId);
			epubBook.setDbVersion(SCHEMA_VERSION);
			for (RootFile rootfile : epubBook.getContainer().getContainerDocument().getRootFiles())
				insertRootfile(database, epubDbId, rootfile);
			insertPackageDocuments(database, epubDbId, epubBook.getBooks());
			Encryption encryption = epubBook.getContainer().getEncryption();
			if (encryption != null) {
				for (Container.Encryption.EncryptedResource resource : encryption.getEncryptedResources())
					insertFontObfuscation(database, epubDbId, resource);
			}
			database.setTransactionSuccessful();
		} catch (Exception e) {
			logError(e);
			// Rolled back: nothing was stored, so the model keeps no db id either.
			epubDbId = -1L;
			epubBook.setDbId(epubDbId);
		} finally {
			// Commits when setTransactionSuccessful was reached, otherwise rolls back.
			database.endTransaction();
		}
		// SQLiteDatabase.insert returns -1 on failure, so false covers both a rejected epub row
		// and the exception path.
		return epubDbId >= 0L;
	}
	
	synchronized void updateEpubVersion(EpubBook epub)
	{
		try {
			ContentValues values = new ContentValues();
			values.put(COLUMN_DB_VERSION, epub.getDbVersion());
			// Writes the model's db_version onto the row matched by db_id; the model must already
			// carry its stored id.
			database.update(TABLE_EPUB, values, COLUMN_DB_ID + " = ?", new String[] {String.valueOf(epub.getDbId())});
		} catch (Exception e) {
			logError(e);
		}
	}
	
	synchronized void updatePageCounts(LayoutKey key, int[] pageCounts)
	{
		try {
			ContentValues values = new ContentValues();
			// Counts are joined with commas, for example {12, 30} with joinInts. getPageCounts
			// reads them back with parseInts on the same separator. With no row for the key, the
			// update changes nothing.
			values.put(COLUMN_ITEMREF_PAGE_COUNTS, TextEncoder.joinInts(pageCounts, ","));
			database.update(TABLE_PAGES, values, COLUMN__KEY + " = ?", new String[] {key.toString()});
		} catch (Exception e) {
			logError(e);
		}
	}
	
	synchronized int[] getPageCounts(LayoutKey key)
	{
		Cursor cursor = null;
		try {
			// Returns null when no pages row exists for the key or the query fails.
			cursor = database.query(TABLE_PAGES, new String[] {COLUMN_ITEMREF_PAGE_COUNTS}, COLUMN__KEY + " = ?", new String[] {key.toString()}, null, null, null, "1");
			if (cursor.moveToFirst())
				return TextEncoder.parseInts(getString(cursor, COLUMN_ITEMREF_PAGE_COUNTS), ",");
		} catch (Exception e) {
			logError(e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}
	
	synchronized void updateItemrefViewport(EpubPage epubPage)
	{
		try {
			ContentValues values = new ContentValues();
			values.put(COLUMN_RENDITION_VIEWPORT_X, epubPage.getWidth());
			values.put(COLUMN_RENDITION_VIEWPORT_Y, epubPage.getHeight());
			// Matched by the page's stored db_id, which loadItemrefs set from the row.
			database.update(TABLE_ITEMREF, values, COLUMN_DB_ID + " = ?", new String[] {String.valueOf(epubPage.getDbId())});
		} catch (Exception e) {
			logError(e);
		}
	}
	
	/**
	 * epub_db_id is not unique in the thumbnail table, so hasThumbnail is the check that chooses
	 * between this method and updateThumbnail; getThumbnail reads a single row.
	 */
	synchronized void insertThumbnail(long epubDbId, int[] flags)
	{
		try {
			ContentValues values = new ContentValues();
			values.put(COLUMN_EPUB_DB_ID, epubDbId);
			values.put(COLUMN_FLAGS, TextEncoder.joinInts(flags, ","));
			database.insert(TABLE_THUMBNAIL, null, values);
		} catch (Exception e) {
			logError(e);
		}
	}
	
	synchronized void updateThumbnail(long epubDbId, int[] flags)
	{
		try {
			ContentValues values = new ContentValues();
			values.put(COLUMN_FLAGS, TextEncoder.joinInts(flags, ","));
			// Rewrites the flags of every thumbnail row for the book; no row is created when none
			// exists.
			database.update(TABLE_THUMBNAIL, values, COLUMN_EPUB_DB_ID + " = ?", new String[] {String.valueOf(epubDbId)});
		} catch (Exception e) {
			logError(e);
		}
	}
	
	synchronized boolean hasPage(LayoutKey key)
	{
		boolean exists = false;
		Cursor cursor = null;
		try {
			// Returns false both when no row exists and when the query fails.
			cursor = database.query(TABLE_PAGES, new String[]{COLUMN__KEY}, COLUMN__KEY + " = ?", new String[] {key.toString()}, null, null, null, "1");
			exists = cursor.moveToFirst();
		} catch (Exception e) {
			logError(e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return exists;
	}
	
	synchronized boolean hasThumbnail(long epubDbId)
	{
		boolean exists = false;
		Cursor cursor = null;
		try {
			// Returns false both when no row exists and when the query fails.
			cursor = database.query(TABLE_THUMBNAIL, new String[]{COLUMN_EPUB_DB_ID}, COLUMN_EPUB_DB_ID + " = ?", new String[] {String.valueOf(epubDbId)}, null, null, null, "1");
			exists = cursor.moveToFirst();
		} catch (Exception e) {
			logError(e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return exists;
	}
	
	/**
	 * One row per manifest item that has a media overlay; its fragment ids are joined with commas
	 * into a single text.
	 */
	private void insertMediaOverlayFragments(SQLiteDatabase database, long manifestItemDbId, String[] fragments)
	{
		ContentValues values = new ContentValues();
		values.put(COLUMN_MANIFEST_ITEM_DB_ID, manifestItemDbId);
		values.put(COLUMN_FRAGMENTS, TextEncoder.joinStrings(fragments, ","));
		database.insert(TABLE_MEDIA_OVERLAY_FRAGMENTS, null, values);
	}
	
	synchronized void updateNavItemPages(LayoutKey key, JSONObject pages)
	{
		try {
			ContentValues values = new ContentValues();
			// Stored as the JSON object's text in the existing pages row; without a row for the
			// key nothing is written.
			values.put(COLUMN_NAV_ITEM_PAGES, pages.toString());
			database.update(TABLE_PAGES, values, COLUMN__KEY + " = ?", new String[] {key.toString()});
		} catch (Exception e) {
			logError(e);
		}
	}
	
	synchronized JSONObject getNavItemPages(LayoutKey key)
	{
		Cursor cursor = null;
		try {
			cursor = database.query(TABLE_PAGES, new String[] {COLUMN_NAV_ITEM_PAGES}, COLUMN__KEY + " = ?", new String[] {key.toString()}, null, null, null, "1");
			// Returns null when the row is missing, when the column is still null as insertPage
			// leaves it, or when the text is not valid JSON, since the JSONException is caught
			// below.
			if (cursor.moveToFirst() && getString(cursor, COLUMN_NAV_ITEM_PAGES) != null)
				return new JSONObject(getString(cursor, COLUMN_NAV_ITEM_PAGES));
		} catch (Exception e) {
			logError(e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}
	
	synchronized PageSpan getState(long packageDbId)
	{
		Cursor cursor = null;
		try {
			// A package with no state row gets an empty PageSpan, not null. null comes back only
			// when something other than a cfi parse error throws.
			PageSpan pageSpan = new PageSpan();
			cursor = database.query(TABLE_STATE, null, COLUMN_PACKAGE_DOCUMENT_DB_ID + " = ?", new String[]{String.valueOf(packageDbId)}, null, null, null);
			if (cursor.moveToFirst()) {
				pageSpan.itemrefIndex = getInt(cursor, COLUMN_ITEMREF_INDEX);
				pageSpan.fragmentId = getString(cursor, COLUMN_FRAGMENT);
				pageSpan.keyword = getString(cursor, COLUMN_KEYWORD);
				// An unparseable cfi leaves pageSpan.cfiRange unset while the remaining fields still
				// load.
				try {
					pageSpan.cfiRange = new EpubCFI(getString(cursor, COLUMN_CFI));
				} catch (EpubCFI.EpubCFIException e) {}
				pageSpan.highlightCfi = getBoolean(cursor, COLUMN_HIGHLIGHT_CFI);
				pageSpan.progress = getFloat(cursor, COLUMN_PERCENTAGE);
				pageSpan.mediaOverlayPlaying = getBoolean(cursor, COLUMN_MEDIA_OVERLAY_PLAYING);
			}
			return pageSpan;
		} catch (Exception e) {
			logError(e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}
//	***** update methods *****
	
	private void insertRootfile(SQLiteDatabase database, long epubDbId, RootFile rootfile)
	{
		// One row per root file, keeping its model index for the _index-ordered load.
		ContentValues values = new ContentValues();
		values.put(COLUMN_EPUB_DB_ID, epubDbId);
		values.put(COLUMN_FULL_PATH, rootfile.getFullPath());
		values.put(COLUMN__INDEX, rootfile.getIndex());
		database.insert(TABLE_ROOTFILE, null, values);
	}
	
	private void insertFontObfuscation(SQLiteDatabase database, long epubDbId, Container.Encryption.EncryptedResource resource)
	{
		ContentValues values = new ContentValues();
		values.put(COLUMN_EPUB_DB_ID, epubDbId);
		values.put(COLUMN_CIPHER_REFERENCE, resource.getPath());
		database.insert(TABLE_FONT_OBFUSCATION, null, values);
	}
	
	private void insertPackageDocuments(SQLiteDatabase database, long epubDbId, List<Book> packageDocuments)
	{
		// Each package gets the epub's db_id, and its own row id is set right after its insert.
		// That id is then the parent key for the metadata, manifest, spine, media types and
		// navigation written below.
		for (Book book : packageDocuments) {
			book.setEpubDbId(epubDbId);
			ContentValues values = new ContentValues();
			values.put(COLUMN_EPUB_DB_ID, epubDbId);
			values.put(COLUMN_FULL_PATH, book.getFullPath());
			// The version is stored through getValue(), and loadPackageDocuments passes that text
			// back to setVersion.
			values.put(COLUMN_VERSION, book.getVersion().getValue());
			values.put(COLUMN_UNIQUE_IDENTIFIER, book.getUniqueIdentifier());
			values.put(COLUMN_PREFIX, book.getPrefix());
			values.put(COLUMN_XML_LANG, book.getLang());
			values.put(COLUMN_DIR, book.getDir());
			values.put(COLUMN_ID, book.getId());
			values.put(COLUMN__INDEX, book.getIndex());
			long packageDbId = database.insert(TABLE_PACKAGE_DOCUMENT, null, values);
			book.setDbId(packageDbId);
			insertMetadata(database, epubDbId, packageDbId, book.getMetadata());
			insertManifest(database, epubDbId, packageDbId, book.getManifest());
			insertSpine(database, epubDbId, packageDbId, book.getSpine());
			// Bindings and a navigation document are written only when present, while metadata,
			// manifest and spine are written for every package.
			if (book.getBindings() != null)
				insertMediaTypes(database, epubDbId, packageDbId, book.getBindings());
			if (book.getNavigationDocument() != null)
				insertNavigationDocument(database, epubDbId, packageDbId, book.getNavigationDocument());
		}
	}

	private void insertMetadata(SQLiteDatabase database, long epubDbId, long packageDbId, Metadata metadata)
	{
		ContentValues values = new ContentValues();
		values.put(COLUMN_EPUB_DB_ID, epubDbId);
		values.put(COLUMN_PACKAGE_DOCUMENT_DB_ID, packageDbId);
		// This row exists only to give the dcmes and meta rows a parent id.
		long metadataDbId = database.insert(TABLE_METADATA, null, values);
		insertDcmesElements(database, epubDbId, metadataDbId, metadata.getElements());
		insertMetaElements(database, epubDbId, metadataDbId, metadata.getMetaItems());
	}
	
	private void insertDcmesElements(SQLiteDatabase database, long epubDbId, long metadataDbId, ListMap<ElementType, MetadataElement> map)
	{
		// Each element type maps to a list; every element in every list becomes one row, with the
		// type's enum constant name in the name column.
		for (ElementType key : map.keySet()) {
			for (MetadataElement dcmesElement : map.get(key)) {
				ContentValues values = new ContentValues();
				values.put(COLUMN_EPUB_DB_ID, epubDbId);
				values.put(COLUMN_METADATA_DB_ID, metadataDbId);
				values.put(COLUMN_NAME, dcmesElement.getName().name());
				values.put(COLUMN_ID, dcmesElement.getId());
				values.put(COLUMN_XML_LANG, dcmesElement.getLang());
				values.put(COLUMN_DIR, dcmesElement.getDir());
				values.put(COLUMN_VALUE, dcmesElement.getValue());
				values.put(COLUMN__INDEX, dcmesElement.getIndex());
				database.insert(TABLE_DCMES_ELEMENT, null, values);
			}
		}
	}
	
	private void insertMetaElements(SQLiteDatabase database, long epubDbId, long metadataDbId, ListMap<String, MetaItem> metaMap)
	{
		// Each property maps to a list; every meta item becomes one row, stored under the same
		// metadata id.
		for (String key : metaMap.keySet()) {
			for (MetaItem meta : metaMap.get(key)) {
				ContentValues values = new ContentValues();
				values.put(COLUMN_EPUB_DB_ID, epubDbId);
				values.put(COLUMN_METADATA_DB_ID, metadataDbId);
				values.put(COLUMN_PROPERTY, meta.getProperty());
				values.put(COLUMN_REFINES, meta.getRefines());
				values.put(COLUMN_ID, meta.getId());
				values.put(COLUMN_SCHEME, meta.getScheme());
				values.put(COLUMN_VALUE, meta.getValue());
				database.insert(TABLE_META, null, values);
			}
		}
	}
	
	private void insertManifest(SQLiteDatabase database, long epubDbId, long packageDbId, Manifest manifest)
	{
		ContentValues values = new ContentValues();
		values.put(COLUMN_EPUB_DB_ID, epubDbId);
		values.put(COLUMN_PACKAGE_DOCUMENT_DB_ID, packageDbId);
		values.put(COLUMN_ID, manifest.getId());
		long manifestDbId = database.insert(TABLE_MANIFEST, null, values);
		insertManifestItems(database, epubDbId, manifestDbId, manifest.getItems());
	}
	
	private void insertManifestItems(SQLiteDatabase database, long epubDbId, long manifestDbId, Map<String, ManifestItem> map)
	{
		// The map's iteration order need not match the book's order, which is why _index is stored
		// and used for sorting on load.
		for (String key : map.keySet()) {
			ManifestItem manifestItem = map.get(key);
			ContentValues values = new ContentValues();
			values.put(COLUMN_EPUB_DB_ID, epubDbId);
			values.put(COLUMN_MANIFEST_DB_ID, manifestDbId);
			values.put(COLUMN_ID, manifestItem.getId());
			values.put(COLUMN_HREF, manifestItem.getHref());
			values.put(COLUMN_MEDIA_TYPE, manifestItem.getMediaType());
			values.put(COLUMN_FALLBACK, manifestItem.getFallback());
			values.put(COLUMN_PROPERTIES, manifestItem.getProperties());
			values.put(COLUMN_MEDIA_OVERLAY, manifestItem.getMediaOverlay());
			values.put(COLUMN_ENCODED_HREF, manifestItem.getEscapedHref());
			// The cfi is stored whole; a null cfi is stored as null.
			values.put(COLUMN_CFI, manifestItem.getCfi());
			values.put(COLUMN__INDEX, manifestItem.getIndex());
			long manifestItemDbId = database.insert(TABLE_MANIFEST_ITEM, null, values);
			// A fragments row is written only for items with a media overlay, so
			// queryMediaOverlayFragments returns null for the others.
			if (manifestItem.getMediaOverlay() != null)
				insertMediaOverlayFragments(database, manifestItemDbId, manifestItem.getFragments());
		}
	}
	
	private void insertSpine(SQLiteDatabase database, long epubDbId, long packageDbId, EpubSection epubSection)
	{
		ContentValues values = new ContentValues();
		values.put(COLUMN_EPUB_DB_ID, epubDbId);
		values.put(COLUMN_PACKAGE_DOCUMENT_DB_ID, packageDbId);
		values.put(COLUMN_ID, epubSection.getId());
		values.put(COLUMN_TOC, epubSection.getToc());
		values.put(COLUMN_PAGE_PROGRESSION_DIRECTION, epubSection.getPageProgression());
		// One spine row per package; its id, not the package id, becomes the parent key of the
		// itemrefs.
		long spineDbId = database.insert(TABLE_SPINE, null, values);
		insertItemrefs(database, epubDbId, spineDbId, epubSection.getPages());
	}

	private void insertItemrefs(SQLiteDatabase database, long epubDbId, long spineDbId, List<EpubPage> itemrefs)
	{
		for (EpubPage epubPage : itemrefs) {
			ContentValues values = new ContentValues();
			values.put(COLUMN_EPUB_DB_ID, epubDbId);
			values.put(COLUMN_SPINE_DB_ID, spineDbId);
			values.put(COLUMN_IDREF, epubPage.getIdref());
			// The boolean is stored as an integer, and getBoolean reads it back with any non-zero
			// value meaning true.
			values.put(COLUMN_LINEAR, epubPage.isLinear());
			values.put(COLUMN_ID, epubPage.getId());
			// Layout, orientation, spread and flow are stored as their text values and restored
			// through the matching set*Value methods in loadItemrefs.
			values.put(COLUMN_RENDITION_LAYOUT, epubPage.getLayout().getValue());
			values.put(COLUMN_RENDITION_ORIENTATION, epubPage.getOrientation().getValue());
			values.put(COLUMN_RENDITION_SPREAD, epubPage.getSpread().getValue());
			values.put(COLUMN_PAGE_SPREAD, epubPage.getPageSpread());
			values.put(COLUMN_RENDITION_FLOW, epubPage.getFlow().getValue());
			values.put(COLUMN_RENDITION_VIEWPORT_X, epubPage.getWidth());
			values.put(COLUMN_RENDITION_VIEWPORT_Y, epubPage.getHeight());
			values.put(COLUMN__INDEX, epubPage.getIndex());
			values.put(COLUMN_CFI, epubPage.getCfi());
			database.insert(TABLE_ITEMREF, null, values);
		}
	}
	
	private void insertMediaTypes(SQLiteDatabase database, long epubDbId, long packageDbId, Bindings mediaTypes)
	{
		Map<String, MediaHandler> map = mediaTypes.getMediaTypes();
		for (String key : map.keySet()) {
			MediaHandler mediaType = map.get(key);
			ContentValues values = new ContentValues();
			values.put(COLUMN_EPUB_DB_ID, epubDbId);
			values.put(COLUMN_PACKAGE_DOCUMENT_DB_ID, packageDbId);
			values.put(COLUMN_MEDIA_TYPE, mediaType.getMediaType());
			values.put(COLUMN_HANDLER, mediaType.getHandler());
			database.insert(TABLE_MEDIA_TYPE, null, values);
		}
	}
	
	private void insertNavigationDocument(SQLiteDatabase database, long epubDbId, long packageDbId, BookPart navigationDocument)
	{
		ContentValues values = new ContentValues();
		values.put(COLUMN_EPUB_DB_ID, epubDbId);
		values.put(COLUMN_PACKAGE_DOCUMENT_DB_ID, packageDbId);
		// The format is stored by enum constant name so loadNavigationDocument can use
		// NavFormat.valueOf on it.
		values.put(COLUMN_FILE_TYPE, navigationDocument.getFormat().name());
		values.put(COLUMN_FULL_PATH, navigationDocument.getHref());
		long navigationDocumentDbId = database.insert(TABLE_NAVIGATION_DOCUMENT, null, values);		
		Map<String, NavMap> map = navigationDocument.getNavMaps();
		// Every nav map of the document becomes one nav row with its own items.
		for (String key : map.keySet())
			insertNav(database, epubDbId, navigationDocumentDbId, map.get(key));
	}
	
	private void insertNav(SQLiteDatabase database, long epubDbId, long navigationDocumentDbId, NavMap nav)
	{
		ContentValues values = new ContentValues();
		values.put(COLUMN_EPUB_DB_ID, epubDbId);
		values.put(COLUMN_NAVIGATION_DOCUMENT_DB_ID, navigationDocumentDbId);
		values.put(COLUMN_HEADING, nav.getHeading());
		values.put(COLUMN_NAV_EPUB_TYPE, nav.getType());
		// The nav row's id becomes the parent key of its nav_item rows.
		long navDbId = database.insert(TABLE_NAV, null, values);
		insertNavItems(database, epubDbId, navDbId, nav.getNavPoints());
	}
	
	private void insertNavItems(SQLiteDatabase database, long epubDbId, long navDbId, List<NavPoint> navPoints)
	{
		for (NavPoint navPoint : navPoints) {
			ContentValues values = new ContentValues();
			values.put(COLUMN_EPUB_DB_ID, epubDbId);
			values.put(COLUMN_NAV_DB_ID, navDbId);
			values.put(COLUMN_EPUB_TYPE, navPoint.getEpubType());
			values.put(COLUMN_HREF, navPoint.getHref());
			values.put(COLUMN_VALUE, navPoint.getTitle());
			values.put(COLUMN_LEVEL, navPoint.getDepth());
			values.put(COLUMN__INDEX, navPoint.getIndex());
			// The page order goes into itemref_index, which is declared not null, so every
			// NavPoint stored here needs one.
			values.put(COLUMN_ITEMREF_INDEX, navPoint.getPageOrder());
			values.put(COLUMN_ENCODED_HREF, navPoint.getEncodedHref());
			database.insert(TABLE_NAV_ITEM, null, values);
		}
	}
	
	private void createTables(SQLiteDatabase database)
	{
		// Builds the current layout directly; the legacy toc, page-list and landmarks tables are
		// not created. No foreign keys are declared, so the creation order has no dependencies.
		createEpubTable(database);
		createRootfileTable(database);
		createPackageDocumentTable(database);
		createMetadataTable(database);
		createDcmesElementTable(database);
		createMetaTable(database);
		createManifestTable(database);
		createManifestItemTable(database);
		createSpineTable(database);
		createItemrefTable(database);
		createMediaTypeTable(database);
		createNavigationDocumentTable(database);
		createNavTable(database);
		createNavItemTable(database);
		createPagesTable(database);
		createMediaOverlayFragmentsTable(database);
		createThumbnailTable(database);
		createTextInputTable(database);
		createAnnotationTable(database);
		createFontObfuscationTable(database);
		createStateTable(database);
	}
	
	private void createStateTable(SQLiteDatabase database)
	{
		// No primary key: saveState's probe on package_document_db_id is what keeps it to one row
		// per package.
		database.execSQL("create table " + TABLE_STATE + " ("
				+ COLUMN_EPUB_DB_ID + " integer not null, "
				+ COLUMN_PACKAGE_DOCUMENT_DB_ID + " integer not null, "
				+ COLUMN_ITEMREF_INDEX + " integer not null, "
				+ COLUMN_FRAGMENT + " text, "
				+ COLUMN_KEYWORD + " text, "
				+ COLUMN_CFI + " text, "
				+ COLUMN_HIGHLIGHT_CFI + " integer not null, "
				+ COLUMN_PERCENTAGE + " float not null, "
				+ COLUMN_MEDIA_OVERLAY_PLAYING + " integer not null"
				+ ")");
	}
	
	private void createFontObfuscationTable(SQLiteDatabase database)
	{
		database.execSQL("create table " + TABLE_FONT_OBFUSCATION + " ("
				+ COLUMN_DB_ID + " integer primary key autoincrement, "
				+ COLUMN_EPUB_DB_ID + " integer not null, "
				+ COLUMN_CIPHER_REFERENCE + " text not null"
				+ ")");
	}
	
	private void createAnnotationTable(SQLiteDatabase database)
	{
		// Annotations are identified by their text key rather than an autoincrement id.
		database.execSQL("create table " + TABLE_ANNOTATION + " ("
				+ COLUMN_KEY + " text primary key, "
				+ COLUMN_EPUB_DB_ID + " integer not null, "
				+ COLUMN_ITEMREF_DB_ID + " integer not null, "
				+ COLUMN_CFI + " text not null, "
				+ COLUMN_SELECTED_TEXT + " text, "
				+ COLUMN_TYPE + " text not null, "
				+ COLUMN_NOTE + " text, "
				+ COLUMN_COLOR + " integer, "
				+ COLUMN_CREATED_TIME + " text not null, "
				+ COLUMN_UPDATED_TIME + " text"
				+ ")");
	}
	
	private void createTextInputTable(SQLiteDatabase database)
	{
		// The unique pair backs saveTextInput's upsert and lets the same input id appear under
		// different itemrefs.
		database.execSQL("create table " + TABLE_TEXT_INPUT + " ("
				+ COLUMN_DB_ID + " integer primary key autoincrement, "
				+ COLUMN_EPUB_DB_ID + " integer not null, "
				+ COLUMN_ITEMREF_DB_ID + " integer not null, "
				+ COLUMN_ID + " text not null, "
				+ COLUMN_VALUE + " text, "
				+ "unique (" + COLUMN_ITEMREF_DB_ID + ", " + COLUMN_ID + ")"
				+ ")");
	}
	
	private void createThumbnailTable(SQLiteDatabase database)
	{
		database.execSQL("create table " + TABLE_THUMBNAIL + " ("
				+ COLUMN_DB_ID + " integer primary key autoincrement, "
				+ COLUMN_EPUB_DB_ID + " integer not null, "
				+ COLUMN_FLAGS + " text"
				+ ")");
	}
	
	private void createMediaOverlayFragmentsTable(SQLiteDatabase database)
	{
		// No id column: rows are found by manifest_item_db_id alone.
		database.execSQL("create table " + TABLE_MEDIA_OVERLAY_FRAGMENTS + " ("
				+ COLUMN_MANIFEST_ITEM_DB_ID + " integer not null, "
				+ COLUMN_FRAGMENTS + " text"
				+ ")");
	}
	
	private void createPagesTable(SQLiteDatabase database)
	{
		// A cache keyed by the layout key's text; each row holds the page counts and nav page map
		// for one layout.
		database.execSQL("create table " + TABLE_PAGES + " ("
				+ COLUMN__KEY + " text primary key, "
				+ COLUMN_EPUB_DB_ID + " integer not null, "
				+ COLUMN_ITEMREF_PAGE_COUNTS + " text, "
				+ COLUMN_NAV_ITEM_PAGES + " text"
				+ ")");
	}
	
	private void dropPagesTable(SQLiteDatabase database)
	{
		database.execSQL("drop table if exists " + TABLE_PAGES);
	}
	
	private void recreatePages(SQLiteDatabase database)
	{
		// Dropping and creating again leaves the cache empty, whatever layout it had.
		dropPagesTable(database);
		createPagesTable(database);
	}
	
	private void createNavItemTable(SQLiteDatabase database)
	{
		database.execSQL("create table " + TABLE_NAV_ITEM + " ("
				+ COLUMN_DB_ID + " integer primary key autoincrement, "
				+ COLUMN_EPUB_DB_ID + " integer not null, "
				+ COLUMN_NAV_DB_ID + " integer not null, "
				+ COLUMN_EPUB_TYPE + " text, "
				+ COLUMN_HREF + " text, "
				+ COLUMN_VALUE + " text, "
				+ COLUMN_LEVEL + " integer not null, "
				+ COLUMN__INDEX + " integer not null, "
				+ COLUMN_ITEMREF_INDEX + " integer not null, "
				+ COLUMN_ENCODED_HREF + " text"
				+ ")");
	}
	
	private void createNavTable(SQLiteDatabase database)
	{
		database.execSQL("create table " + TABLE_NAV + " ("
				+ COLUMN_DB_ID + " integer primary key autoincrement, "
				+ COLUMN_EPUB_DB_ID + " integer not null, "
				+ COLUMN_NAVIGATION_DOCUMENT_DB_ID + " integer not null, "
				+ COLUMN_HEADING + " text, "
				+ COLUMN_NAV_EPUB_TYPE + " text not null"
				+ ")");
	}
	
	private void createNavigationDocumentTable(SQLiteDatabase database)
	{
		database.execSQL("create table " + TABLE_NAVIGATION_DOCUMENT + " ("
				+ COLUMN_DB_ID + " integer primary key autoincrement, "
				+ COLUMN_EPUB_DB_ID + " integer not null, "
				+ COLUMN_PACKAGE_DOCUMENT_DB_ID + " integer not null, "
				+ COLUMN_FILE_TYPE + " text not null, "
				+ COLUMN_FULL_PATH + " text"
				+ ")");
	}
	
	private void createMediaTypeTable(SQLiteDatabase database)
	{
		database.execSQL("create table " + TABLE_MEDIA_TYPE + " ("
				+ COLUMN_DB_ID + " integer primary key autoincrement, "
				+ COLUMN_EPUB_DB_ID + " integer not null, "
				+ COLUMN_PACKAGE_DOCUMENT_DB_ID + " integer not null, "
				+ COLUMN_MEDIA_TYPE + " text not null, "
				+ COLUMN_HANDLER + " text not null"
				+ ")");
	}
	
	private void createItemrefTable(SQLiteDatabase database)
	{
		// The viewport columns have no default here, so every insert must supply them, as
		// insertItemrefs does.
		database.execSQL("create table " + TABLE_ITEMREF + " ("
				+ COLUMN_DB_ID + " integer primary key autoincrement, "
				+ COLUMN_EPUB_DB_ID + " integer not null, "
				+ COLUMN_SPINE_DB_ID + " integer not null, "
				+ COLUMN_IDREF + " text not null, "
				+ COLUMN_LINEAR + " integer not null, "
				+ COLUMN_ID + " text, "
				+ COLUMN_RENDITION_LAYOUT + " text not null, "
				+ COLUMN_RENDITION_ORIENTATION + " text not null, "
				+ COLUMN_RENDITION_SPREAD + " text not null, "
				+ COLUMN_PAGE_SPREAD + " text not null, "
				+ COLUMN_RENDITION_FLOW + " text not null, "
				+ COLUMN_RENDITION_VIEWPORT_X + " integer not null, "
				+ COLUMN_RENDITION_VIEWPORT_Y + " integer not null, "
				+ COLUMN__INDEX + " integer not null, "
				+ COLUMN_CFI + " text"
				+ ")");
	}
	
	private void createSpineTable(SQLiteDatabase database)
	{
		database.execSQL("create table " + TABLE_SPINE + " ("
				+ COLUMN_DB_ID + " integer primary key autoincrement, "
				+ COLUMN_EPUB_DB_ID + " integer not null, "
				+ COLUMN_PACKAGE_DOCUMENT_DB_ID + " integer not null, "
				+ COLUMN_ID + " text, "
				+ COLUMN_TOC + " text, "
				+ COLUMN_PAGE_PROGRESSION_DIRECTION + " text not null"
				+ ")");
	}
	
	private void createManifestItemTable(SQLiteDatabase database)
	{
		// The default of 0 on _index matches the column that addManifestItemIndex adds to older
		// databases.
		database.execSQL("create table " + TABLE_MANIFEST_ITEM + " ("
				+ COLUMN_DB_ID + " integer primary key autoincrement, "
				+ COLUMN_EPUB_DB_ID + " integer not null, "
				+ COLUMN_MANIFEST_DB_ID + " integer not null, "
				+ COLUMN_ID + " text not null, "
				+ COLUMN_HREF + " text not null, "
				+ COLUMN_MEDIA_TYPE + " text not null, "
				+ COLUMN_FALLBACK + " text, "
				+ COLUMN_PROPERTIES + " integer not null, "
				+ COLUMN_MEDIA_OVERLAY + " text, "
				+ COLUMN_ENCODED_HREF + " text, "
				+ COLUMN_CFI + " text, "
				+ COLUMN__INDEX + " integer not null default 0"
				+ ")");
	}
	
	private void createManifestTable(SQLiteDatabase database)
	{
		database.execSQL("create table " + TABLE_MANIFEST + " ("
				+ COLUMN_DB_ID + " integer primary key autoincrement, "
				+ COLUMN_EPUB_DB_ID + " integer not null, "
				+ COLUMN_PACKAGE_DOCUMENT_DB_ID + " integer not null, "
				+ COLUMN_ID + " text"
				+ ")");
	}
	
	private void createMetaTable(SQLiteDatabase database)
	{
		database.execSQL("create table " + TABLE_META + " ("
				+ COLUMN_DB_ID + " integer primary key autoincrement, "
				+ COLUMN_EPUB_DB_ID + " integer not null, "
				+ COLUMN_METADATA_DB_ID + " integer not null, "
				+ COLUMN_PROPERTY + " text not null, "
				+ COLUMN_REFINES + " text, "
				+ COLUMN_ID + " text, "
				+ COLUMN_SCHEME + " text, "
				+ COLUMN_VALUE + " text" 
				+ ")");
	}
	
	private void createDcmesElementTable(SQLiteDatabase database)
	{
		database.execSQL("create table " + TABLE_DCMES_ELEMENT + " ("
				+ COLUMN_DB_ID + " integer primary key autoincrement, "
				+ COLUMN_EPUB_DB_ID + " integer not null, "
				+ COLUMN_METADATA_DB_ID + " integer not null, "
				+ COLUMN_NAME + " text not null, "
				+ COLUMN_ID + " text, "
				+ COLUMN_XML_LANG + " text, "
				+ COLUMN_DIR + " text not null, "
				+ COLUMN_VALUE + " text, "
				+ COLUMN__INDEX + " integer not null"
				+ ")");
	}
	
	private void createMetadataTable(SQLiteDatabase database)
	{
		database.execSQL("create table " + TABLE_METADATA + " ("
				+ COLUMN_DB_ID + " integer primary key autoincrement, "
				+ COLUMN_EPUB_DB_ID + " integer not null, "
				+ COLUMN_PACKAGE_DOCUMENT_DB_ID + " integer not null"
				+ ")");
	}

	private void createPackageDocumentTable(SQLiteDatabase database)
	{
		database.execSQL("create table " + TABLE_PACKAGE_DOCUMENT + " ("
				+ COLUMN_DB_ID + " integer primary key autoincrement, "
				+ COLUMN_EPUB_DB_ID + " integer not null, "
				+ COLUMN_FULL_PATH + " text not null, "
				+ COLUMN_VERSION + " text not null, "
				+ COLUMN_UNIQUE_IDENTIFIER + " text, "
				+ COLUMN_PREFIX + " text, "
				+ COLUMN_XML_LANG + " text, "
				+ COLUMN_DIR + " text not null, "
				+ COLUMN_ID + " text, "
				+ COLUMN__INDEX + " integer not null"
				+ ")");
	}

	private void createRootfileTable(SQLiteDatabase database)
	{
		database.execSQL("create table " + TABLE_ROOTFILE + " ("
				+ COLUMN_DB_ID + " integer primary key autoincrement, "
				+ COLUMN_EPUB_DB_ID + " integer not null, "
				+ COLUMN_FULL_PATH + " text not null, "
				+ COLUMN__INDEX + " integer not null"
				+ ")");
	}

	private void createEpubTable(SQLiteDatabase database)
	{
		database.execSQL("create table " + TABLE_EPUB + " ("
				+ COLUMN_DB_ID + " integer primary key autoincrement, "
				+ COLUMN_DB_VERSION + " integer not null, "
				+ COLUMN_EPUB_KEY + " text not null unique, "
				+ COLUMN_FILE_PATH + " text not null, "
				+ COLUMN_ENCODED_FILE_PATH + " text, "
				+ COLUMN_UNZIP_PATH + " text"
				+ ")");
	}
	
	private float getFloat(Cursor cursor, String columnName)
	{
		// getColumnIndex returns -1 for a column the cursor lacks, and the typed getter then
		// throws; the calling method's catch logs that.
		return cursor.getFloat(cursor.getColumnIndex(columnName));
	}
	
	private String getString(Cursor cursor, String columnName)
	{
		return cursor.getString(cursor.getColumnIndex(columnName));
	}

	private Boolean getBoolean(Cursor cursor, String columnName)
	{
		// A SQL null reads as 0 through getInt, so it comes back as false.
		return cursor.getInt(cursor.getColumnIndex(columnName)) != 0;
	}
	
	private int getInt(Cursor cursor, String columnName)
	{
		return cursor.getInt(cursor.getColumnIndex(columnName));
	}

	private Long getLong(Cursor cursor, String columnName)
	{
		return cursor.getLong(cursor.getColumnIndex(columnName));
	}
	
	private void logError(Throwable t)
	{
		Logger.error(t);
	}

	String[] getMediaOverlaySkippability()
	{
		// An empty preference gives an empty array through TextUtils.split; "a,b" gives {"a",
		// "b"}. preferences is set only by open, so open must run first.
		return TextUtils.split(preferences.getString(PREF_MO_SKIPPABILITY, ""), ",");
	}

	boolean isTouchToPlay()
	{
		// Defaults to true when the preference was never written.
		return preferences.getBoolean(PREF_MO_TOUCH_TO_PLAY, true);
	}

//	***** upgrade related methods *****
	private void updateCfis(SQLiteDatabase database)
	{
		// Rebuilds each cfi from its _index: a manifest item at index 2 gets '/4/' || 6 || '!',
		// that is "/4/6!". An itemref at index 1 gets "/6/4!". Every row is rewritten, whatever
		// cfi it had.
		database.execSQL("update " + TABLE_MANIFEST_ITEM + " set " + COLUMN_CFI + " = '/4/' || ((" + COLUMN__INDEX + " + 1) * 2) || '!'");
		database.execSQL("update " + TABLE_ITEMREF + " set " + COLUMN_CFI + " = '/6/' || ((" + COLUMN__INDEX + " + 1) * 2) || '!'");
	}
	
	// Moves the old toc, page-list and landmarks tables into nav / nav_item.
	private void migrateLegacyNavigation(SQLiteDatabase database)
	{
		// Databases older than version 3 have no nav tables, so they are created before the legacy
		// rows are copied into them.
		createNavTable(database);
		createNavItemTable(database);
		Cursor cursor = database.query(TABLE_TOC, null, null, null, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			NavMap nav = new NavMap();
			nav.setType("toc");
			nav.setHeading(getString(cursor, COLUMN_HEADING));
			loadTocItems(database, getLong(cursor, COLUMN_DB_ID), nav.getNavPoints());
			// The legacy row's own epub and navigation-document ids are carried over, so the new
			// nav rows stay under the same parents.
			insertNav(database, getLong(cursor, COLUMN_EPUB_DB_ID), getLong(cursor, COLUMN_NAVIGATION_DOCUMENT_DB_ID), nav);
			cursor.moveToNext();
		}
		cursor.close();
		cursor = database.query(TABLE_PAGE_LIST, null, null, null, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			NavMap nav = new NavMap();
			// These type strings become nav_epub_type, the key under which loadNavigationDocument
			// stores each nav.
			nav.setType("page-list");
			nav.setHeading(getString(cursor, COLUMN_HEADING));
			loadPageListItems(database, getLong(cursor, COLUMN_DB_ID), nav.getNavPoints());
			insertNav(database, getLong(cursor, COLUMN_EPUB_DB_ID), getLong(cursor, COLUMN_NAVIGATION_DOCUMENT_DB_ID), nav);
			cursor.moveToNext();
		}
		cursor.close();
		cursor = database.query(TABLE_LANDMARKS, null, null, null, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			NavMap nav = new NavMap();
			nav.setType("landmarks");
			nav.setHeading(getString(cursor, COLUMN_HEADING));
			loadLandmarkItems(database, getLong(cursor, COLUMN_DB_ID), nav.getNavPoints());
			insertNav(database, getLong(cursor, COLUMN_EPUB_DB_ID), getLong(cursor, COLUMN_NAVIGATION_DOCUMENT_DB_ID), nav);
			cursor.moveToNext();
		}
		cursor.close();
		// The legacy tables are dropped only after all three copy loops have finished reading
		// them.
		dropTocTable(database);
		dropTocItemTable(database);
		dropPageListTable(database);
		dropPageListItemTable(database);
		dropLandmarksTable(database);
		dropLandmarksItemTable(database);
	}
	
	// Rebuilds the annotation table, turning the old start/end cfis into a single range cfi.
	private void migrateAnnotations(SQLiteDatabase database)
	{
		// Rows are collected in memory first because the table is dropped and created again before
		// anything is written back.
		List<ContentValues> values = new ArrayList<ContentValues>();
		Cursor cursor = database.query(TABLE_ANNOTATION, null, null, null, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Cursor itemrefCursor = database.query(
					TABLE_ITEMREF,
					new String[]{COLUMN_CFI},
					COLUMN_DB_ID + "= ?",
					new String[]{String.valueOf(getLong(cursor, COLUMN_ITEMREF_DB_ID))},
					null,
					null,
					null);
			String itemrefCfi = null;
			if (itemrefCursor.moveToFirst())
				itemrefCfi = getString(itemrefCursor, COLUMN_CFI);
			itemrefCursor.close();
			// An annotation whose itemref has no row or no cfi is not kept in memory, so it is not
			// written into the new table.
			if (itemrefCfi == null) {
				cursor.moveToNext();
				continue;
			}
			ContentValues v = new ContentValues();
			v.put(COLUMN_KEY, getString(cursor, COLUMN_KEY));
			v.put(COLUMN_EPUB_DB_ID, getLong(cursor, COLUMN_EPUB_DB_ID));
			v.put(COLUMN_ITEMREF_DB_ID, getLong(cursor, COLUMN_ITEMREF_DB_ID));
			v.put(COLUMN_SELECTED_TEXT, getString(cursor, COLUMN_SELECTED_TEXT));
			v.put(COLUMN_NOTE, getString(cursor, COLUMN_NOTE));
			v.put(COLUMN_COLOR, getInt(cursor, COLUMN_COLOR));
			v.put(COLUMN_CREATED_TIME, getLong(cursor, COLUMN_CREATED_TIME));
			v.put(COLUMN_UPDATED_TIME, getLong(cursor, COLUMN_UPDATED_TIME));
			// Joins the itemref path with the old start and end into one range: itemref cfi
			// "/6/4!", start "/4/2:0" and end "/4/2:5" give "epubcfi(/6/4!,/4/2:0,/4/2:5)".
			v.put(COLUMN_CFI, "epubcfi(" + itemrefCfi + "," + getString(cursor, "start_cfi") + "," + getString(cursor, "end_cfi") + ")");
			// Every carried-over annotation becomes a highlight, since the old rows have no type
			// to read.
			v.put(COLUMN_TYPE, Type.HIGHLIGHT.getValue());
			values.add(v);
			cursor.moveToNext();
		}
		if (cursor != null)
			cursor.close();
		database.execSQL("drop table if exists " + TABLE_ANNOTATION);
		createAnnotationTable(database);
		for (ContentValues v : values)
			database.insert(TABLE_ANNOTATION, null, v);
	}
	
	private void dropTocTable(SQLiteDatabase database)
	{
		database.execSQL("drop table if exists " + TABLE_TOC);
	}

	private void dropTocItemTable(SQLiteDatabase database)
	{
		database.execSQL("drop table if exists " + TABLE_TOC_ITEM);
	}
	
	private void dropPageListTable(SQLiteDatabase database)
	{
		database.execSQL("drop table if exists " + TABLE_PAGE_LIST);
	}
	
	private void dropPageListItemTable(SQLiteDatabase database)
	{
		database.execSQL("drop table if exists " + TABLE_PAGE_LIST_ITEM);
	}
	
	private void dropLandmarksTable(SQLiteDatabase database)
	{
		database.execSQL("drop table if exists " + TABLE_LANDMARKS);
	}
	
	private void dropLandmarksItemTable(SQLiteDatabase database)
	{
		database.execSQL("drop table if exists " + TABLE_LANDMARKS_ITEM);
	}
	
	// Adds the _index column and derives each item's index from its old cfi.
	private void addManifestItemIndex(SQLiteDatabase database)
	{
		// Must run before updateCfis, which overwrites the cfi this method reads.
		database.execSQL("alter table " + TABLE_MANIFEST_ITEM + " add column " + COLUMN__INDEX + " integer not null default 0");
		Cursor cursor = database.query(TABLE_MANIFEST_ITEM, new String[]{COLUMN_DB_ID, COLUMN_CFI}, null, null, null, null, null);
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			try {
				String cfi = getString(cursor, COLUMN_CFI);
				// Takes the second step of the old cfi and maps it to an index: "/6/14!" gives (14
				// - 2) / 3 = 4, and "/6/8" gives 2. A null or unmatched cfi throws, the empty
				// catch skips the row, and its index stays at the default 0.
				int index = (Integer.parseInt(cfi.replaceAll("^/\\d+/(\\d+).*$", "$1")) - 2) / 3;
				ContentValues values = new ContentValues();
				values.put(COLUMN__INDEX, index);
				database.update(TABLE_MANIFEST_ITEM, values, COLUMN_DB_ID + " = ?", new String[]{String.valueOf(getLong(cursor, COLUMN_DB_ID))});
			} catch (Exception e) {}
		}
		if (cursor != null)
			cursor.close();
	}

	/**
	 * Runs the schema migration on the handle that SQLiteOpenHelper passed to onUpgrade, then
	 * tells the listener it has finished. Progress values, when published, are forwarded to the
	 * listener as they are.
	 */
	class UpgradeTask extends ConfigurableAsyncTask<Void, Object, Void>
	{
		//***** instance fields *****
		SQLiteDatabase database;
		/**
		 * Chooses which steps run and also serves as the db_version default for existing epub rows
		 * in addRenditionColumns.
		 */
		int fromVersion;
		//***** instance fields *****

		UpgradeTask(SQLiteDatabase database, int fromVersion, int toVersion)
		{
			super();
			this.database = database;
			this.fromVersion = fromVersion;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			// The steps are cumulative: a database at version 1 runs all six in order, and one at
			// version 6 runs only the last. Raising SCHEMA_VERSION needs a new step here and the
			// matching change in createTables, which builds the final layout directly on fresh
			// installs.
			if (fromVersion < 2)
				createThumbnails(database);
			if (fromVersion < 3)
				upgradeToVersion3(database);
			if (fromVersion < 4)
				addUnzipPathColumn(database);
			if (fromVersion < 5)
				addRenditionColumns(database);
			if (fromVersion < 6)
				createPagesTables(database);
			if (fromVersion < 7)
				rebuildTextInputTable(database);
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// Checked for null because release may have cleared the listener while the task was
			// running.
			if (listener != null)
				listener.onTaskFinished(EpubLibraryDatabase.this);
		}

		@Override
		protected void onProgressUpdate(Object... values)
		{
			if (listener != null)
				listener.onTaskUpdated(EpubLibraryDatabase.this, values);
		}

		private void upgradeToVersion3(SQLiteDatabase database)
		{
			// Within version 3 the order is fixed: the index is derived before updateCfis
			// overwrites the cfis, and migrateAnnotations then reads the rewritten itemref cfis.
			addManifestItemIndex(database);
			updateCfis(database);
			// The page cache is emptied here, and again by the version 6 step.
			recreatePages(database);
			migrateAnnotations(database);
			migrateLegacyNavigation(database);
			createMediaOverlayFragmentsTable(database);
			createFontObfuscationTable(database);
			// Tables new in version 3 start empty; they are filled as books are used or imported.
			createStateTable(database);
		}

		private void createPagesTables(SQLiteDatabase database)
		{
			// Empties the page cache so it matches the pages table layout of this class.
			recreatePages(database);
		}

		private void addUnzipPathColumn(SQLiteDatabase database)
		{
			database.execSQL("alter table " + TABLE_EPUB + " add column " + COLUMN_UNZIP_PATH + " text");
		}

		private void addRenditionColumns(SQLiteDatabase database)
		{
			// Existing epub rows get the version the database is being upgraded from; for example,
			// an upgrade from version 4 marks every stored book as 4.
			database.execSQL("alter table " + TABLE_EPUB + " add column " + COLUMN_DB_VERSION + " integer not null default " + fromVersion);
			// Existing itemrefs get the default flow value, and their viewport size defaults to 0
			// by 0 until updateItemrefViewport writes a real size.
			database.execSQL("alter table " + TABLE_ITEMREF + " add column " + COLUMN_RENDITION_FLOW + " text not null default '" + Flow.defaultValue().getValue() + "'");
			database.execSQL("alter table " + TABLE_ITEMREF + " add column " + COLUMN_RENDITION_VIEWPORT_X + " integer not null default 0");
			database.execSQL("alter table " + TABLE_ITEMREF + " add column " + COLUMN_RENDITION_VIEWPORT_Y + " integer not null default 0");
		}

		private void createThumbnails(SQLiteDatabase database)
		{
			createThumbnailTable(database);
		}

		/** An input id was unique across the whole table; it is now unique per itemref, with the stored values kept. */
		private void rebuildTextInputTable(SQLiteDatabase database)
		{
			// The old rows are kept under a temporary name while the table is created again with
			// the unique pair.
			database.execSQL("alter table " + TABLE_TEXT_INPUT + " rename to old_" + TABLE_TEXT_INPUT);
			createTextInputTable(database);
			// select * copies columns by position, so the old and new tables must list the same
			// columns in the same order.
			database.execSQL("insert into " + TABLE_TEXT_INPUT + " select * from old_" + TABLE_TEXT_INPUT);
			// The old table is dropped only after its rows have been copied across.
			database.execSQL("drop table old_" + TABLE_TEXT_INPUT);
		}
	}
}
