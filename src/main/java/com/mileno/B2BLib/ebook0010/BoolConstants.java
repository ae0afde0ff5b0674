/*
 * Boolean switches that choose build behaviour: defaultValue follows falseValue, multi-client
 * handling is on and the custom logo is off.
 */
package com.mileno.B2BLib.ebook0010;

public final class BoolConstants {
	public static final Boolean trueValue = true;
	public static final Boolean falseValue = false;
	public static final Boolean defaultValue = falseValue;
	/** 여러 회원사(client_code)를 받는 빌드: main2, mylibrary_test 페이지 (다른 화면들의 trueValue 분기와 같다) */
	public static final Boolean IS_MULTI_CLIENT = trueValue;
	/** 회원사 로고 파일을 보여줄지 (MainWebViewActivity 의 falseValue 분기와 같다) */
	public static final Boolean USE_CUSTOM_LOGO = falseValue;
}
