/*
 * Checked exception with no fields, message or constructors of its own, so it carries meaning only
 * through its type.
 */
package com.draledex.commonlib.database.ydb.yrsutil;

public class NotSupportedMemberTypeException extends Exception {
}
