/*
 * Small static text helpers for lists and viewers. They cover empty checks, relative-time labels,
 * book status names, and a shortened search snippet with its match coloured.
 */
package com.mileno.B2BLib.ebook0010.common;

import android.content.res.Resources;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

/**
 * Text helpers of the lists and viewers.
 */
public class StringUtils {

	/**
	 * Index order must match the unit index that DateUtil.periodSince returns in its first slot,
	 * from seconds up to years.
	 */
	private static final String[] UNITS = { "초", "분", "시간", "일", "주", "개월", "년" };

	/** Null or "". */
	public static boolean isEmpty(String text) {
		return text == null || text.length() == 0;
	}

	/**
	 * A search keyword the PDF search refuses: under two letters (its message asks for a longer one).
	 */
	public static boolean isTooShort(String text) {
		// The text is trimmed first, so " a " counts as one letter and is too short.
		return text == null || text.trim().length() < 2;
	}

	/**
	 * The time between now and the "yyyy-MM-dd HH:mm:ss" time, in its largest unit, put into the
	 * label's %s: "%s 전에 읽음" gives "3일 전에 읽음".
	 */
	public static String formatRelative(Resources res, String time, String label) {
		int[] period = DateUtil.periodSince(time);
		// abs shows a negative amount as positive, so the label always reads as a plain count.
		return String.format(label, Math.abs(period[1]) + UNITS[period[0]]);
	}

	/** The name of a book's status: 1 gift, 2 and 3 rental, else bought. */
	public static String formatStatus(Resources res, int status) {
		switch (status) {
		case 1:
			return "선물";
		case 2:
		case 3:
			return "대여";
		default:
			return "구매";
		}
	}

	/**
	 * The part of text from start to end, coloured, with at most radius characters on each side;
	 * a cut side is marked with "...".
	 */
	public static CharSequence highlight(CharSequence text, int start, int end, int radius, int color) {
		// For 100 characters, a match at 40 to 45 and radius 10, the snippet keeps 30 to 55, with
		// dots on both sides.
		int from = Math.max(0, start - radius);
		int to = Math.min(text.length(), end + radius);
		SpannableStringBuilder sb = new SpannableStringBuilder();
		if (from > 0) sb.append("...");
		// offset maps positions in text to positions in sb. With from 30 after the three-dot
		// prefix it is -27, so the match 40 to 45 is coloured at 13 to 18.
		int offset = sb.length() - from;
		sb.append(text, from, to);
		if (to < text.length()) sb.append("...");
		sb.setSpan(new ForegroundColorSpan(color), start + offset, end + offset, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return sb;
	}
}
