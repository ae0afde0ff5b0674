/*
 * A package-private hook called on each book open; reset changes nothing.
 */
package com.mileno.B2BLib.ebook0010.common;

/**
 * 도서를 열 때마다 이전 도서의 뷰어 상태를 비운다 (AppNavigator.openBookWithFlag).
 * 뷰어들은 상태를 각자의 화면에 두므로 여기서 비울 공유 상태는 없다.
 */
final class ViewerSession {

	static void reset() {
	}
}
