package com.mileno.B2BLib.ebook0010;

public final class BoolConstants {
	public static final Boolean trueValue = true;
	public static final Boolean falseValue = false;
	public static final Boolean defaultValue = falseValue;
}
