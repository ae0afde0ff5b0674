/*
 * Holds one saved reading position, keyed by its string bookmarkId and tied to its book through
 * bookId and bookDetailId. The position is kept at three grains: chapter with its percentage,
 * whole-book totalPercentage, and page with currentItemRef. compareTo orders bookmarks by page
 * alone, and several accessors share one field each, so the last write through any of them is what
 * every reader sees.
 */
package com.mileno.B2BLib.ebook0010.model;

/**
 * A bookmark (the bookmark table). One value under several names: id = bookmarkId = uuid (the
 * bookmark_id the deletes use); bookDetailId = bookCode = bookDir; chapter = chapterTitle;
 * percentage = percent = spinePercent = localPosition (position in the chapter); totalPercentage =
 * bookPercent = globalPosition; currentItemRef = spineIndex; page = targetPage =
 * startPage = endPage; createdTime = date = bookmarkDate.
 */
public class Bookmark extends CheckableItem implements Comparable<Bookmark> {

	private String bookmarkId;
	/**
	 * The owning Book's long id, unlike bookmarkId, which is a String.
	 */
	private long bookId;
	private String bookDetailId;
	private String chapter;
	/**
	 * Position inside the chapter only; totalPercentage holds the whole-book figure, and nothing
	 * here derives one from the other.
	 */
	private float percentage;
	private float totalPercentage;
	private int page;
	private int currentItemRef;
	private String createdTime;
	private String filename;

	/**
	 * Returns the String bookmarkId, not a long as Book.getId does.
	 */
	public String getId() { return bookmarkId; }
	public void setId(String id) { this.bookmarkId = id; }
	public String getBookmarkId() { return bookmarkId; }
	public void setBookmarkId(String bookmarkId) { this.bookmarkId = bookmarkId; }
	public void setUuid(String uuid) { this.bookmarkId = uuid; }

	public long getBookId() { return bookId; }
	public void setBookId(long bookId) { this.bookId = bookId; }
	public String getBookDetailId() { return bookDetailId; }
	public void setBookDetailId(String bookDetailId) { this.bookDetailId = bookDetailId; }
	public void setBookCode(String bookCode) { this.bookDetailId = bookCode; }
	public void setBookDir(String bookDir) { this.bookDetailId = bookDir; }

	public String getChapter() { return chapter; }
	public void setChapter(String chapter) { this.chapter = chapter; }
	public void setChapterTitle(String chapterTitle) { this.chapter = chapterTitle; }

	public float getPercentage() { return percentage; }
	public void setPercentage(float percentage) { this.percentage = percentage; }
	public float getPercent() { return percentage; }
	public void setPercent(float percent) { this.percentage = percent; }
	public float getSpinePercent() { return percentage; }
	public float getLocalPosition() { return percentage; }
	public float getTotalPercentage() { return totalPercentage; }
	public void setTotalPercentage(float totalPercentage) { this.totalPercentage = totalPercentage; }
	public void setBookPercent(float bookPercent) { this.totalPercentage = bookPercent; }
	public float getGlobalPosition() { return totalPercentage; }

	public int getPage() { return page; }
	public void setPage(int page) { this.page = page; }
	public int getTargetPage() { return page; }
	/**
	 * setStartPage and setEndPage both write page, so setStartPage(4) then setEndPage(9) leaves
	 * page 9 for getTargetPage.
	 */
	public void setStartPage(int startPage) { this.page = startPage; }
	public void setEndPage(int endPage) { this.page = endPage; }
	public int getCurrentItemRef() { return currentItemRef; }
	public void setCurrentItemRef(int currentItemRef) { this.currentItemRef = currentItemRef; }
	public int getSpineIndex() { return currentItemRef; }

	public String getCreatedTime() { return createdTime; }
	public void setCreatedTime(String createdTime) { this.createdTime = createdTime; }
	public String getDate() { return createdTime; }
	public String getBookmarkDate() { return createdTime; }
	public String getFilename() { return filename; }

	/** Reading order: by page. */
	@Override
	public int compareTo(Bookmark other) {
		// Integer.compare avoids the overflow a subtraction of pages could give; pages 3 and 10
		// yield a negative result, so 3 sorts first, and equal pages compare as 0 whatever their
		// chapters.
		return Integer.compare(page, other.page);
	}
}
