/*
 * Defines one checked base exception and nested subtypes for database, parse, invalid-file,
 * setting, provider and permission failures, plus one unchecked wrapper. Callers can catch
 * EpubException to handle every checked subtype at once, or catch a nested type to handle one kind
 * of failure.
 */
package com.mitabex.epub;

public class EpubException extends Exception {
    public EpubException() {
    }

    public EpubException(String msg) {
        super(msg);
    }

    public EpubException(String msg, Throwable e) {
        super(msg, e);
    }


    /**
     * Extends RuntimeException rather than EpubException, so a catch of EpubException does not
     * catch it. Its cause constructor lets any Throwable be wrapped and thrown unchecked.
     */
    public static class EpubRuntimeException extends RuntimeException {
        public EpubRuntimeException() {
        }

        public EpubRuntimeException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Has only the implicit no-argument constructor, so it carries no message or cause. The same
     * holds for EpubInvalidFileException and EpubNoPermissionException.
     */
    public static class EpubDBException extends EpubException {
    }

    public static class EpubParseException extends EpubException {
        public EpubParseException() {
        }

        public EpubParseException(String msg) {
            super(msg);
        }

        public EpubParseException(String msg, Throwable e) {
            super(msg, e);
        }
    }

    /**
     * 올바르지 않은 EPUB 파일인 경우
     */
    public static class EpubInvalidFileException extends EpubException {
    }

    public static class EpubSettingException extends EpubException {
        public EpubSettingException() {
        }

        public EpubSettingException(String msg) {
            super(msg);
        }
    }

    public static class EpubProviderException extends EpubException {
        public EpubProviderException() {
        }

        public EpubProviderException(String msg) {
            super(msg);
        }
    }

    public static class EpubNoPermissionException extends EpubException {
    }
}
