/*
 * Carries one diary row as plain mutable fields between storage, sync and list code. Several
 * accessor names map onto one field, so a value set under any alias is read back under all of
 * them. The Book reference sits beside the numeric bookId and bookDetailId and is set on its own.
 * The times are kept as strings, and GROUP_FORMAT is the one shared formatter that callers can use
 * to build a group key.
 */
package com.mileno.B2BLib.ebook0010.model;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * A reading-diary entry (the diary table). One value under several names: diaryId = uuid =
 * diaryKey; type = diaryType = phraseFlag; contents = text; createdTime = createDate =
 * date; updatedTime = updateDate; diaryGroupKey = groupKey; diaryInsertFlag = insertFlag =
 * syncState; diaryDeleteFlag = deleteFlag = syncType (1: a delete to send); title = bookTitle.
 */
public class DiaryEntry {

	/** The group key: entries are grouped by the month they were written in. */
	public static final DateTimeFormatter GROUP_FORMAT = DateTimeFormat.forPattern("yyyy-MM");

	/**
	 * Numeric row id; diaryId is a separate string key and the two are never derived from each
	 * other here.
	 */
	private long id;
	private String diaryId;
	private long bookId;
	private long bookDetailId;
	private int type;
	private String title;
	private String contents;
	/**
	 * All times are stored exactly as the caller passes them, with no parsing or formatting in
	 * this class.
	 */
	private String createdTime;
	private String updatedTime;
	private String lastSyncTime;
	/**
	 * Kept as given; nothing here limits it to any range.
	 */
	private float percentage;
	/**
	 * Any string is accepted; a month key in GROUP_FORMAT's yyyy-MM pattern is what groups entries
	 * together, and nothing here checks it against createdTime.
	 */
	private String diaryGroupKey;
	private int diaryInsertFlag;
	private int diaryDeleteFlag;
	/**
	 * Optional attached object; nothing here keeps it in step with bookId, so a caller that
	 * changes one should also set the other.
	 */
	private Book book;

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }
	public String getDiaryId() { return diaryId; }
	public void setDiaryId(String diaryId) { this.diaryId = diaryId; }
	public void setUuid(String uuid) { this.diaryId = uuid; }
	public String getDiaryKey() { return diaryId; }

	public long getBookId() { return bookId; }
	public void setBookId(long bookId) { this.bookId = bookId; }
	public long getBookDetailId() { return bookDetailId; }
	public void setBookDetailId(long bookDetailId) { this.bookDetailId = bookDetailId; }
	public Book getBook() { return book; }
	public void setBook(Book book) { this.book = book; }

	/**
	 * getDiaryType and getPhraseFlag return this same value, and setType is the only setter that
	 * writes it.
	 */
	public int getType() { return type; }
	public void setType(int type) { this.type = type; }
	public int getDiaryType() { return type; }
	public int getPhraseFlag() { return type; }

	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public void setBookTitle(String bookTitle) { this.title = bookTitle; }
	public String getContents() { return contents; }
	public void setContents(String contents) { this.contents = contents; }
	public String getText() { return contents; }

	public String getCreatedTime() { return createdTime; }
	public void setCreatedTime(String createdTime) { this.createdTime = createdTime; }
	public String getCreateDate() { return createdTime; }
	public String getDate() { return createdTime; }
	public String getUpdatedTime() { return updatedTime; }
	public void setUpdatedTime(String updatedTime) { this.updatedTime = updatedTime; }
	public String getUpdateDate() { return updatedTime; }
	public String getLastSyncTime() { return lastSyncTime; }
	public void setLastSyncTime(String lastSyncTime) { this.lastSyncTime = lastSyncTime; }
	public float getPercentage() { return percentage; }
	public void setPercentage(float percentage) { this.percentage = percentage; }

	public String getDiaryGroupKey() { return diaryGroupKey; }
	public void setDiaryGroupKey(String diaryGroupKey) { this.diaryGroupKey = diaryGroupKey; }
	public void setGroupKey(String groupKey) { this.diaryGroupKey = groupKey; }
	public int getDiaryInsertFlag() { return diaryInsertFlag; }
	public void setDiaryInsertFlag(int diaryInsertFlag) { this.diaryInsertFlag = diaryInsertFlag; }
	public void setInsertFlag(int insertFlag) { this.diaryInsertFlag = insertFlag; }
	/**
	 * There is no setSyncType; to change what this returns, call setDiaryDeleteFlag or
	 * setDeleteFlag. setSyncState, just below, writes the insert flag instead.
	 */
	public int getSyncType() { return diaryDeleteFlag; }
	public void setSyncState(int syncState) { this.diaryInsertFlag = syncState; }
	public int getDiaryDeleteFlag() { return diaryDeleteFlag; }
	public void setDiaryDeleteFlag(int diaryDeleteFlag) { this.diaryDeleteFlag = diaryDeleteFlag; }
	public void setDeleteFlag(int deleteFlag) { this.diaryDeleteFlag = deleteFlag; }
}
