/*
 * Holds one library book as a mutable bean whose fields are read and written through accessors.
 * The put*Values methods copy chosen groups of fields into a ContentValues under their table
 * column names, one group per kind of write. Identity is the id alone: equals, hashCode and the
 * Parcel form all use only id, so a book rebuilt from a Parcel equals the one sent while every
 * other field comes back at its declared default. clone gives an independent copy, since every
 * field is a primitive or an immutable String.
 */
package com.mileno.B2BLib.ebook0010.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.mileno.B2BLib.ebook0010.common.DateUtil;

import java.io.File;

/**
 * A book of the library: the columns of the book table (storage/DatabaseHelper) plus the state
 * the viewers and downloads keep in memory. Where the code calls one value by several names, the
 * names read one field: id = bookId = bookIdx (the server's book_id, the id that travels as
 * BOOK_ID); bookDetailId = detailId = bookCode = folderName = dirName; comcode = companyCode = cpCode
 * = productCode = drmType = drmKey = providerCode = vendorCode; fileExt = fileExtension = extension
 * = format; thumbnailPath = thumbnail = bookImage = imageName = imageKey; title = bookName;
 * dueTime = dueDate = returnDueDate = expireDate; ownedTime = ownedDate = lendDate; createdTime =
 * createdDate = downloadDate = lastUpdate; recentReadTime = lastReadTime = lastOpenedTime =
 * lastReadAt = lastReadingDate; currentChapter = lastPosition = filename (reading info); currentPercentage = progress =
 * lastProgress = downloadProgress = localPosition; totalPercentage = readPercent = savedPercent = totalProgress =
 * readProgress = globalPosition; totalPages = pageCount; historyChapter = lastAnchor; linkUrl = downloadUrl =
 * contentUrl = drmInfo; contentsPv = contentsPreview; introduction*, review* = *Introduction, *Review;
 * sppId = productId = pid; downloadState = state.
 */
public class Book implements Cloneable, Parcelable {

	/**
	 * Identity of the book: equals, hashCode and the Parcel form use this field and nothing else;
	 * it is 0 until set.
	 */
	private long id;
	/**
	 * Some String fields start as "" and others, such as fileExt, the introductions, reviews and
	 * updatedTime, start as null, so readers must expect both empty and null.
	 */
	private String bookDetailId = "";
	private int product;
	private int type;
	private String comcode = "";
	private String contentsPv = "";
	/**
	 * Starting as "" keeps getFile and getFileName from handing null to the File constructor,
	 * which throws NullPointerException on a null path; setFilePath(null) would bring that case
	 * back.
	 */
	private String filePath = "";
	private String fileExt;
	private long fileSize;
	private String thumbnailPath = "";
	private String thumbnailExt;
	private long thumbnailSize;
	private String detailImagePath = "";
	private String detailImageExt;
	private long detailImageSize;
	private String linkUrl = "";
	private String title = "";
	private String author = "";
	private String publisher = "";
	private String introductionBook;
	private String introductionAuthor;
	private String introductionContents;
	private String reviewMedia;
	private String reviewPublisher;
	private String createdTime = "";
	private String updatedTime;
	private String lastSyncTime;
	private String ownedTime = "";
	/**
	 * Kept as text; isExpired parses it through DateUtil on every call rather than caching a date.
	 */
	private String dueTime = "";
	private String recentReadTime;
	private long readingTime;
	private boolean favorite;
	private boolean opened;
	private boolean hidden;
	private String secretTitle;
	private int totalPages;
	/**
	 * Whole-book position, kept apart from currentPercentage; getSavedPercent, getStudyDegree and
	 * getGlobalPosition all read this one float.
	 */
	private float totalPercentage;
	private String currentChapter;
	/**
	 * getProgress reads this as a truncated int, and both the reading-position setters and
	 * setDownloadProgress write it, so the last write of either kind wins.
	 */
	private float currentPercentage;
	private String historyChapter;
	private float historyPercentage;
	private int bookStyleFontFamily;
	/**
	 * Size and line height default to 1, not 0, so a Book never given a style, including one
	 * rebuilt from a Parcel, still carries 1 here and putProgressValues writes 1.
	 */
	private float bookStyleFontSize = 1;
	private float bookStyleLineHeight = 1;

	// 메모리에만 두는 값
	private int status;
	private int downloadState;
	private String sppId;
	private boolean dirty;
	private int lendState;
	private int lendCount;
	private int remainDays;
	private int renewCount;
	private int useLimit;
	private boolean synced;
	private int lastPage;
	private int previousPage;
	private String lastPageText;
	private boolean reading;

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }
	public long getBookId() { return id; }
	public void setBookId(long bookId) { this.id = bookId; }
	public void setBookIdx(long bookIdx) { this.id = bookIdx; }

	public String getBookDetailId() { return bookDetailId; }
	public void setBookDetailId(String bookDetailId) { this.bookDetailId = bookDetailId; }
	public String getDetailId() { return bookDetailId; }
	public void setDetailId(String detailId) { this.bookDetailId = detailId; }
	public String getBookCode() { return bookDetailId; }
	public void setBookCode(String bookCode) { this.bookDetailId = bookCode; }
	/**
	 * Returns the book code itself, not a filesystem path; getFolderPath further down derives a
	 * folder from filePath instead.
	 */
	public String getFolderName() { return bookDetailId; }
	/** What a share carries: the book code, which the share link is built from (AppNavigator.shareBook). */
	public String getShareInfo() { return bookDetailId; }
	public String getDirName() { return bookDetailId; }

	public int getProduct() { return product; }
	public void setProduct(int product) { this.product = product; }
	public int getType() { return type; }
	public void setType(int type) { this.type = type; }
	public int getBookType() { return type; }

	public String getComcode() { return comcode; }
	public void setComcode(String comcode) { this.comcode = comcode; }
	public String getComCode() { return comcode; }
	public void setComCode(String comCode) { this.comcode = comCode; }
	public void setCompanyCode(String companyCode) { this.comcode = companyCode; }
	public String getCpCode() { return comcode; }
	public String getProductCode() { return comcode; }
	/**
	 * The DRM-named getters split: getDrmType and getDrmKey return comcode, while getDrmInfo
	 * further down returns linkUrl.
	 */
	public String getDrmType() { return comcode; }
	public String getDrmKey() { return comcode; }
	public String getProviderCode() { return comcode; }
	public String getVendorCode() { return comcode; }
	public String getProductCategory() { return comcode; }

	public String getContentsPv() { return contentsPv; }
	public void setContentsPv(String contentsPv) { this.contentsPv = contentsPv; }
	public void setContentsPreview(String contentsPreview) { this.contentsPv = contentsPreview; }

	public String getFilePath() { return filePath; }
	public void setFilePath(String filePath) { this.filePath = filePath; }
	/**
	 * Builds a new File on every call; File only wraps the path, so no file needs to exist.
	 */
	public File getFile() { return new File(filePath); }
	/**
	 * Last path segment only: "/books/A1/book.epub" gives "book.epub" and a path with no separator
	 * comes back whole; getFolderPath below takes the part before that segment and gives null when
	 * there is none, as for "book.epub".
	 */
	public String getFileName() { return new File(filePath).getName(); }
	/** The folder that holds the book's file. */
	public String getFolderPath() { return new File(filePath).getParent(); }

	public String getFileExt() { return fileExt; }
	public void setFileExt(String fileExt) { this.fileExt = fileExt; }
	public String getFileExtension() { return fileExt; }
	public void setFileExtension(String fileExtension) { this.fileExt = fileExtension; }
	public String getExtension() { return fileExt; }
	public String getFormat() { return fileExt; }
	public void setFormat(String format) { this.fileExt = format; }

	public long getFileSize() { return fileSize; }
	public void setFileSize(long fileSize) { this.fileSize = fileSize; }

	public String getThumbnailPath() { return thumbnailPath; }
	public void setThumbnailPath(String thumbnailPath) { this.thumbnailPath = thumbnailPath; }
	public void setThumbnail(String thumbnail) { this.thumbnailPath = thumbnail; }
	public String getBookImage() { return thumbnailPath; }
	public void setBookImage(String bookImage) { this.thumbnailPath = bookImage; }
	public void setImageName(String imageName) { this.thumbnailPath = imageName; }
	public String getImageKey() { return thumbnailPath; }
	public String getThumbnailExt() { return thumbnailExt; }
	public void setThumbnailExt(String thumbnailExt) { this.thumbnailExt = thumbnailExt; }
	public void setImageExtension(String imageExtension) { this.thumbnailExt = imageExtension; }
	public long getThumbnailSize() { return thumbnailSize; }
	public void setThumbnailSize(long thumbnailSize) { this.thumbnailSize = thumbnailSize; }

	public String getDetailImagePath() { return detailImagePath; }
	public void setDetailImagePath(String detailImagePath) { this.detailImagePath = detailImagePath; }
	public String getDetailImageExt() { return detailImageExt; }
	public void setDetailImageExt(String detailImageExt) { this.detailImageExt = detailImageExt; }
	/** The cover image on this device (detail_image_path). */
	public String getLocalImagePath() { return detailImagePath; }
	/**
	 * Unlike getFile, swaps a null detailImagePath for "" so the File constructor never receives
	 * null.
	 */
	public File getCoverFile() { return new File(detailImagePath == null ? "" : detailImagePath); }
	public long getDetailImageSize() { return detailImageSize; }
	public void setDetailImageSize(long detailImageSize) { this.detailImageSize = detailImageSize; }

	public String getLinkUrl() { return linkUrl; }
	public void setLinkUrl(String linkUrl) { this.linkUrl = linkUrl; }
	public String getDownloadUrl() { return linkUrl; }
	public void setDownloadUrl(String downloadUrl) { this.linkUrl = downloadUrl; }
	public String getContentUrl() { return linkUrl; }
	/**
	 * Same string as getLinkUrl and getDownloadUrl, not the comcode that getDrmType and getDrmKey
	 * return.
	 */
	public String getDrmInfo() { return linkUrl; }

	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public void setBookName(String bookName) { this.title = bookName; }
	public String getAuthor() { return author; }
	public void setAuthor(String author) { this.author = author; }
	public String getPublisher() { return publisher; }
	public void setPublisher(String publisher) { this.publisher = publisher; }

	public String getIntroductionBook() { return introductionBook; }
	public void setIntroductionBook(String introductionBook) { this.introductionBook = introductionBook; }
	public String getBookIntroduction() { return introductionBook; }
	public String getIntroductionAuthor() { return introductionAuthor; }
	public void setIntroductionAuthor(String introductionAuthor) { this.introductionAuthor = introductionAuthor; }
	public String getAuthorIntroduction() { return introductionAuthor; }
	public String getIntroductionContents() { return introductionContents; }
	public void setIntroductionContents(String introductionContents) { this.introductionContents = introductionContents; }
	public String getContentsIntroduction() { return introductionContents; }
	public String getReviewMedia() { return reviewMedia; }
	public void setReviewMedia(String reviewMedia) { this.reviewMedia = reviewMedia; }
	public String getMediaReview() { return reviewMedia; }
	public String getReviewPublisher() { return reviewPublisher; }
	public void setReviewPublisher(String reviewPublisher) { this.reviewPublisher = reviewPublisher; }
	public String getPublisherReview() { return reviewPublisher; }

	public String getCreatedTime() { return createdTime; }
	public void setCreatedTime(String createdTime) { this.createdTime = createdTime; }
	public String getCreatedDate() { return createdTime; }
	public void setDownloadDate(String downloadDate) { this.createdTime = downloadDate; }
	/**
	 * setLastUpdate writes createdTime, not updatedTime; updatedTime changes only through
	 * setUpdatedTime.
	 */
	public void setLastUpdate(String lastUpdate) { this.createdTime = lastUpdate; }
	public String getUpdatedTime() { return updatedTime; }
	public void setUpdatedTime(String updatedTime) { this.updatedTime = updatedTime; }
	public String getLastSyncTime() { return lastSyncTime; }
	public void setLastSyncTime(String lastSyncTime) { this.lastSyncTime = lastSyncTime; }
	public String getOwnedTime() { return ownedTime; }
	public void setOwnedTime(String ownedTime) { this.ownedTime = ownedTime; }
	public String getOwnedDate() { return ownedTime; }
	public void setLendDate(String lendDate) { this.ownedTime = lendDate; }

	public String getDueTime() { return dueTime; }
	public void setDueTime(String dueTime) { this.dueTime = dueTime; }
	public String getDueDate() { return dueTime; }
	public String getReturnDueDate() { return dueTime; }
	public void setReturnDueDate(String returnDueDate) { this.dueTime = returnDueDate; }
	public void setExpireDate(String expireDate) { this.dueTime = expireDate; }
	/** A due time that has passed; an empty or unreadable one never expires. */
	public boolean isExpired() {
		// Two DateUtil calls on the same text: expired exactly when parseDate gives non-null and
		// isFuture reports false.
		return DateUtil.parseDate(dueTime) != null && !DateUtil.isFuture(dueTime);
	}
	/**
	 * Same answer as isExpired; markInvalidEndDate below sets dueTime to DateUtil.now(), after
	 * which isExpired depends on whether DateUtil.isFuture treats that value as still ahead.
	 */
	public boolean isDueOver() { return isExpired(); }
	/** Marks the due time as already passed. */
	public void markInvalidEndDate() { this.dueTime = DateUtil.now(); }

	public String getRecentReadTime() { return recentReadTime; }
	public void setRecentReadTime(String recentReadTime) { this.recentReadTime = recentReadTime; }
	public void setLastReadTime(String lastReadTime) { this.recentReadTime = lastReadTime; }
	public void setLastOpenedTime(String lastOpenedTime) { this.recentReadTime = lastOpenedTime; }
	public void setLastReadAt(String lastReadAt) { this.recentReadTime = lastReadAt; }
	public String getLastReadingDate() { return recentReadTime; }
	public void setLastReadingDate(String lastReadingDate) { this.recentReadTime = lastReadingDate; }

	public long getReadingTime() { return readingTime; }
	public void setReadingTime(long readingTime) { this.readingTime = readingTime; }
	public boolean isFavorite() { return favorite; }
	public void setFavorite(boolean favorite) { this.favorite = favorite; }
	public boolean isOpened() { return opened; }
	/** An opened book is no longer new. */
	public boolean isNewBadgeHidden() { return opened; }
	public void setOpened(boolean opened) { this.opened = opened; }
	public boolean isHidden() { return hidden; }
	public void setHidden(boolean hidden) { this.hidden = hidden; }
	/**
	 * Reads hidden, the same flag putSecretValues writes together with secretTitle.
	 */
	public boolean isLocked() { return hidden; }
	public String getSecretTitle() { return secretTitle; }
	public void setSecretTitle(String secretTitle) { this.secretTitle = secretTitle; }

	public int getTotalPages() { return totalPages; }
	public void setTotalPages(int totalPages) { this.totalPages = totalPages; }
	public void setPageCount(int pageCount) { this.totalPages = pageCount; }
	public float getTotalPercentage() { return totalPercentage; }
	public void setTotalPercentage(float totalPercentage) { this.totalPercentage = totalPercentage; }
	public void setReadPercent(float readPercent) { this.totalPercentage = readPercent; }
	public float getSavedPercent() { return totalPercentage; }
	public void setTotalProgress(float totalProgress) { this.totalPercentage = totalProgress; }
	public void setReadProgress(float readProgress) { this.totalPercentage = readProgress; }
	public float getStudyDegree() { return totalPercentage; }

	public String getCurrentChapter() { return currentChapter; }
	public void setCurrentChapter(String currentChapter) { this.currentChapter = currentChapter; }
	public String getLastPosition() { return currentChapter; }
	public void setLastPosition(String lastPosition) { this.currentChapter = lastPosition; }
	public float getCurrentPercentage() { return currentPercentage; }
	public void setCurrentPercentage(float currentPercentage) { this.currentPercentage = currentPercentage; }
	public float getLastProgress() { return currentPercentage; }
	/**
	 * Casts toward zero and drops the fraction: 42.9f gives 42 and -0.5f gives 0; getLastProgress
	 * keeps the float.
	 */
	public int getProgress() { return (int) currentPercentage; }
	public void setProgress(float progress) { this.currentPercentage = progress; }
	/**
	 * Writes into the same float that holds the reading position, so setDownloadProgress(100)
	 * makes getLocalPosition and getSavedTrackProgress read 100.0.
	 */
	public void setDownloadProgress(int downloadProgress) { this.currentPercentage = downloadProgress; }
	public String getHistoryChapter() { return historyChapter; }
	public void setHistoryChapter(String historyChapter) { this.historyChapter = historyChapter; }
	public void setLastAnchor(String lastAnchor) { this.historyChapter = lastAnchor; }
	public float getHistoryPercentage() { return historyPercentage; }
	public void setHistoryPercentage(float historyPercentage) { this.historyPercentage = historyPercentage; }

	public int getBookStyleFontFamily() { return bookStyleFontFamily; }
	public void setBookStyleFontFamily(int bookStyleFontFamily) { this.bookStyleFontFamily = bookStyleFontFamily; }
	public float getBookStyleFontSize() { return bookStyleFontSize; }
	public void setBookStyleFontSize(float bookStyleFontSize) { this.bookStyleFontSize = bookStyleFontSize; }
	/**
	 * The short names reach the same three style fields as the bookStyle names, so a change
	 * through either set alters what putProgressValues writes.
	 */
	public int getFontType() { return bookStyleFontFamily; }
	public void setFontType(int fontType) { this.bookStyleFontFamily = fontType; }
	public float getFontSize() { return bookStyleFontSize; }
	public void setFontSize(float fontSize) { this.bookStyleFontSize = fontSize; }
	public float getLineSpacing() { return bookStyleLineHeight; }
	public void setLineSpacing(float lineSpacing) { this.bookStyleLineHeight = lineSpacing; }
	public float getBookStyleLineHeight() { return bookStyleLineHeight; }
	public void setBookStyleLineHeight(float bookStyleLineHeight) { this.bookStyleLineHeight = bookStyleLineHeight; }

	public int getStatus() { return status; }
	public void setStatus(int status) { this.status = status; }
	public int getDownloadState() { return downloadState; }
	public void setDownloadState(int downloadState) { this.downloadState = downloadState; }
	public void setState(int state) { this.downloadState = state; }
	/**
	 * Both read sppId, a separate field from the comcode that getProductCode returns.
	 */
	public String getProductId() { return sppId; }
	public String getPid() { return sppId; }
	public void setSppId(String sppId) { this.sppId = sppId; }
	public String getFilename() { return currentChapter; }
	public void setFilename(String filename) { this.currentChapter = filename; }
	public float getLocalPosition() { return currentPercentage; }
	public void setLocalPosition(float localPosition) { this.currentPercentage = localPosition; }
	public float getGlobalPosition() { return totalPercentage; }
	public void setGlobalPosition(float globalPosition) { this.totalPercentage = globalPosition; }
	public void setDirty(boolean dirty) { this.dirty = dirty; }

	public int getLendState() { return lendState; }
	public void setLendState(int lendState) { this.lendState = lendState; }
	public int getLendCount() { return lendCount; }
	public void setLendCount(int lendCount) { this.lendCount = lendCount; }
	public int getRemainDays() { return remainDays; }
	public void setRemainDays(int remainDays) { this.remainDays = remainDays; }
	public int getRenewCount() { return renewCount; }
	public void setRenewCount(int renewCount) { this.renewCount = renewCount; }
	public int getUseLimit() { return useLimit; }
	public void setUseLimit(int useLimit) { this.useLimit = useLimit; }
	public void setSynced(boolean synced) { this.synced = synced; }

	/**
	 * Returns whatever setLastPage or setPage wrote last, since both setters write lastPage.
	 */
	public int getLastPageIndex() { return lastPage; }
	public void setLastPage(int lastPage) { this.lastPage = lastPage; }
	public void setPage(int page) { this.lastPage = page; }
	public void setPreviousPage(int previousPage) { this.previousPage = previousPage; }
	public String getLastPageText() { return lastPageText; }
	public void setLastPageText(String lastPageText) { this.lastPageText = lastPageText; }

	// 오디오: 현재 트랙의 파일 이름과 위치는 current_chapter/current_percentage, 되돌아갈 위치는 history_percentage
	public void setLastFileName(String lastFileName) { this.currentChapter = lastFileName; }
	public float getSavedTrackProgress() { return currentPercentage; }
	public void setTrackProgress(float trackProgress) { this.currentPercentage = trackProgress; }
	public float getSavedTimeProgress() { return historyPercentage; }
	public void setHistoryProgress(float historyProgress) { this.historyPercentage = historyProgress; }
	public void setReading(boolean reading) { this.reading = reading; }

	// 새 도서를 비울 때만 부르는 값: 읽는 곳이 없어 담지 않는다
	public void setDownloadedBytes(long downloadedBytes) { }
	public void setSubtitle(String subtitle) { }
	public void setDescription(String description) { }
	public void setCategory(String category) { }
	public void setGenre(String genre) { }
	public void setLanguage(String language) { }
	public void setSeries(String series) { }
	public void setExtra0(String extra) { }
	public void setExtra1(String extra) { }
	public void setExtra2(int extra) { }
	public void setExtra3(String extra) { }
	public void setExtra4(String extra) { }
	public void setExtra5(String extra) { }
	public void setExtra6(String extra) { }
	public void setExtra7(String extra) { }
	public void setExtra8(String extra) { }
	public void setExtra9(String extra) { }

	/** The catalogue columns, as insertBook writes them. */
	public void putBookValues(ContentValues values) {
		// Copies fifteen columns; thumbnail, detail image, link, introduction, review, secret and
		// reading fields are left out, so their keys are simply absent from values. A null fileExt
		// goes in as null, and put replaces any value already under the same key.
		values.put("book_id", id);
		values.put("book_detail_id", bookDetailId);
		values.put("product", product);
		values.put("type", type);
		values.put("comcode", comcode);
		values.put("contents_pv", contentsPv);
		values.put("file_path", filePath);
		values.put("file_ext", fileExt);
		values.put("file_size", fileSize);
		values.put("title", title);
		values.put("author", author);
		values.put("publisher", publisher);
		values.put("created_time", createdTime);
		values.put("owned_time", ownedTime);
		values.put("due_time", dueTime);
	}

	/** The reading columns, as updateBookProgress writes them, and the book's style, as queryBooks reads it. */
	public void putProgressValues(ContentValues values) {
		// Shares no key with putBookValues, so both can fill one ContentValues without overwriting
		// each other; the floats keep their fraction, e.g. a 37.5 reading position goes in as
		// 37.5.
		values.put("book_style_font_family", bookStyleFontFamily);
		values.put("book_style_font_size", bookStyleFontSize);
		values.put("book_style_line_height", bookStyleLineHeight);
		values.put("recent_read_time", recentReadTime);
		values.put("reading_time", readingTime);
		values.put("total_pages", totalPages);
		values.put("total_percentage", totalPercentage);
		values.put("current_chapter", currentChapter);
		values.put("current_percentage", currentPercentage);
		values.put("history_chapter", historyChapter);
		values.put("history_percentage", historyPercentage);
	}

	/** The columns updateBookSecret writes. */
	public void putSecretValues(ContentValues values) {
		// hidden goes in as a Boolean; secretTitle starts null, so a book never given one puts
		// null under secret_title.
		values.put("hidden", hidden);
		values.put("secret_title", secretTitle);
	}

	@Override
	public boolean equals(Object o) {
		// Only id counts: two Books with id 7 are equal whatever their titles, and any two fresh
		// Books (id 0) are equal; instanceof also makes a null argument unequal.
		return o instanceof Book && ((Book) o).id == id;
	}

	@Override
	public int hashCode() {
		// Folds the high 32 bits into the low ones, as Long.hashCode does: id 5 hashes to 5 and id
		// 1L<<32 hashes to 1. It agrees with equals since both read id alone.
		return (int) (id ^ (id >>> 32));
	}

	@Override
	public Book clone() {
		try {
			// super.clone copies every field value; that is a full copy here because all fields
			// are primitives or Strings, which cannot change.
			return (Book) super.clone();
		} catch (CloneNotSupportedException e) {
			// Unreachable while Book implements Cloneable, so the checked exception becomes an
			// AssertionError instead of a throws clause on clone.
			throw new AssertionError(e);
		}
	}

	// AppNavigator.openSearchWithBooks hands a book list on as a Parcelable list: a book travels by its id.
	public int describeContents() { return 0; }

	/**
	 * Only id is written; createFromParcel reads exactly one long back, and the two must change
	 * together because a Parcel holds values in order with no field names.
	 */
	public void writeToParcel(Parcel out, int flags) { out.writeLong(id); }

	/**
	 * The receiving side builds new Book() and sets only id, so every other field holds its
	 * declared default: "" or null strings, 0, false, and 1 for font size and line height.
	 */
	public static final Parcelable.Creator<Book> CREATOR = new Parcelable.Creator<Book>() {
		public Book createFromParcel(Parcel in) { Book book = new Book(); book.setId(in.readLong()); return book; }
		public Book[] newArray(int size) { return new Book[size]; }
	};
}
