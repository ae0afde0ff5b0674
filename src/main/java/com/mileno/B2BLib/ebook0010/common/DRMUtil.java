/*
 * Wraps one DRM server object: a start method configures it with a device key, a user ID and a
 * time server and starts it, after which openZipFile and openSession open protected content and
 * check, and if needed install, its license before handing it back. The server and the
 * serverStarted flag are the state all methods share, so a start method must run before any open
 * call. closeZipFile, closeSession and stopServer release what was opened. Each open checks the
 * license twice: the first pass may install one, and only the second pass is final. Failures reach
 * callers as DRMException codes.
 */
package com.mileno.B2BLib.ebook0010.common;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.markany.drm.xsync.DRMFile;
import com.markany.drm.xsync.DRMServer;
import com.markany.drm.xsync.DRMSession;
import com.markany.drm.xsync.DRMSessionCallBack;
import com.markany.drm.xsync.DRMZipFile;
import com.markany.drm.xsync.LicenseData;
import com.markany.drm.xsync.LicenseResult;
import com.markany.drm.xsync.enXSyncVersions;
import com.mileno.B2BLib.ebook0009.R;
import com.mileno.B2BLib.ebook0010.model.Book;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;

public class DRMUtil {

    /**
     * Log tag used by the license helpers; the other methods log under the literal "SRman".
     */
    String tag = "NewSRman";

    private DRMServer server = null;
    /**
     * Holds the result of the last Start call; openZipFile and openSession throw
     * DRM_ERROR_SERVER_START_FAILED while it is false.
     */
    private boolean serverStarted = false;

    /**
     * Stops and deletes the server, then drops the reference so that deleteLicense does nothing
     * afterwards; any exception is swallowed and only printed.
     */
    public void stopServer() {

        try {
            if (server != null) {
                server.Stop();
                server.delete();
                server = null;
            }
        } catch (Exception ignored) {
            System.out.println("error occured");
        }
    }

    /**
     * 면허정책 인증서버 구동
     *
     * @param phoneUUID DeviceKey 값
     * @param authKey   사용자 ID
     * @throws DRMException DRMServer 예외생성
     */
    public void startAuthServer(String phoneUUID, String authKey, Context context) throws DRMException {
        // Builds the server on the app files path, with "MAStorage.db" appended as its store, and
        // sets identity, clock and timeouts before Start, whose result decides success. Unlike the
        // other two start methods, this one sets no domain.
        try {
            this.server = new DRMServer(AppNavigator.getFilesPath(context),
                    AppNavigator.getFilesPath(context) + "MAStorage.db");

            server.SetDeviceKey(phoneUUID);

            server.SetUserID(authKey);
            server.SetTimeServer("http://www.csafer.net/XSync/RTCTimer/RTCTimer.asp");

            server.UpdateTime();
            server.SetTimeOut(7 * 1000, 3 * 1000);

            // A false result from Start becomes DRM_ERROR_SERVER_START_FAILED; the catch below
            // rethrows any DRMException with that same code.
            this.serverStarted = this.server.Start(30 * 1000, 31 * 1000);
            if (!serverStarted) {
                throw new DRMException(DRMException.DRM_ERROR_SERVER_START_FAILED);
            }

            Log.d("SRman", "userId : " + authKey + " LastError: " + server.GetLastErrorString());

        } catch (DRMException e) {
            throw new DRMException(DRMException.DRM_ERROR_SERVER_START_FAILED);
        }

        Log.d("SRman", "DRM Server2 Starting~~");

    }

    /**
     * MileNo 독서전용 인증서버 구동
     *
     * @param phoneUUID AuthKey 값
     * @param userEmail 사용자 ID
     * @throws DRMException DRMServer 예외생성
     */
    public void startReadingServer(String phoneUUID, String userEmail, Context context) throws DRMException {
        // Same setup as startAuthServer. Once Start has succeeded, the domain is set to
        // "MILENO_READING01", the same domain acquireLicense picks for books of DRM type "Y2BK".
        try {
            this.server = new DRMServer(AppNavigator.getFilesPath(context),
                    AppNavigator.getFilesPath(context) + "MAStorage.db");

            server.SetDeviceKey(phoneUUID);
            server.SetUserID(userEmail);
            server.SetTimeServer("http://www.csafer.net/XSync/RTCTimer/RTCTimer.asp");

            server.UpdateTime();
            server.SetTimeOut(7 * 1000, 3 * 1000);

            this.serverStarted = this.server.Start(30 * 1000, 31 * 1000);
            if (!serverStarted)
                throw new DRMException(DRMException.DRM_ERROR_SERVER_START_FAILED);

            // Reached only after a successful Start; a failed start throws before the domain is
            // set.
            server.SetDomain("MILENO_READING01");

            Log.i("domainLog", "MILENO_READING01");
            Log.i("domainLog", server.GetDomain());

        } catch (DRMException e) {
            throw new DRMException(DRMException.DRM_ERROR_SERVER_START_FAILED);
        }
        Log.d("SRman", "DRM Server1 Starting~~");

    }

    /**
     * MileNo 전용 인증서버 구동
     *
     * @param serial    DeviceKey값
     * @param userEmail 사용자ID
     * @throws DRMException 서버 구동 실패 시
     */
    public void startOplibServer(String serial, String userEmail, Context context) throws DRMException {
        // Same setup again, with the device key taken from serial. After Start the domain is set
        // to "MILENO_OPLIB", matching acquireLicense's choice for DRM type "Y2PK".
        try {
            this.server = new DRMServer(AppNavigator.getFilesPath(context),
                    AppNavigator.getFilesPath(context) + "MAStorage.db");

            server.SetDeviceKey(serial);
            server.SetUserID(userEmail);
            server.SetTimeServer("http://www.csafer.net/XSync/RTCTimer/RTCTimer.asp");

            server.UpdateTime();
            server.SetTimeOut(7 * 1000, 3 * 1000);

            this.serverStarted = this.server.Start(30 * 1000, 31 * 1000);
            if (!serverStarted)
                throw new DRMException(DRMException.DRM_ERROR_SERVER_START_FAILED);

            server.SetDomain("MILENO_OPLIB");

            Log.i("domainLog", "MILENO_READING01");
            Log.i("domainLog", server.GetDomain());

        } catch (DRMException e) {
            throw new DRMException(DRMException.DRM_ERROR_SERVER_START_FAILED);
        }
        Log.d("SRman", "DRM Server1 Starting~~");

    }

    /**
     * Returns an opened DRM zip or epub whose license passed the final check. Checks run in order:
     * extension ("zip" or "epub", case ignored), server started, file opened and recognised as
     * DRM; each failed check throws its own code. A DRMException passes through unchanged, and any
     * other exception becomes DRM_ERROR_NOT_DRM_FILE.
     */
    public DRMZipFile openZipFile(Book book, String userId) throws DRMException {
        DRMZipFile respFile = null;

        try {
            Log.d("SRman", "SERVER : " + server.GetDomain());
            if (!"zip".equalsIgnoreCase(book.getFileExtension()) && !"epub".equalsIgnoreCase(book.getFileExtension())) {
                throw new DRMException(DRMException.DRM_ERROR_NOT_DRM_FILE);
            }
            if (!serverStarted) {
                throw new DRMException(DRMException.DRM_ERROR_SERVER_START_FAILED);
            }
            respFile = server.OpenZipFile(book.getFilePath());
            if (!(respFile == null || !respFile.IsDRMFile())) {
                boolean licenseAcquired;
                Log.i("domainLog", book.getDrmType());

                // "eKPC" and "KPC" books go through acquireLicenseRetry, all others through
                // acquireLicense with type 2. In both branches the first call's result is
                // discarded: that call may install a license, and the second call, with isLastTry
                // true, re-reads the license and gives the answer.
                if (book.getDrmType().equalsIgnoreCase("eKPC") || book.getDrmType().equalsIgnoreCase("KPC")) {

                    Log.d("SRman", "start getLicense2");
                    acquireLicenseRetry(respFile, false, book, userId);
                    Log.d("SRman", "start getLicense2 - retry~~");
                    licenseAcquired = acquireLicenseRetry(respFile, true, book, userId);

                } else {
                    acquireLicense(2, respFile, false, book, userId);
                    licenseAcquired = acquireLicense(2, respFile, true, book, userId);

                }
                // For example, a license still unusable on the final read, such as an expired one,
                // ends here as DRM_ERROR_LICENSE_CHECK_FAILED.
                if (!licenseAcquired) {
                    throw new DRMException(DRMException.DRM_ERROR_LICENSE_CHECK_FAILED);
                }
            } else {
                throw new DRMException(DRMException.DRM_ERROR_NOT_DRM_FILE);
            }
        } catch (DRMException e) {
            throw e;
        } catch (Exception e) {
            throw new DRMException(DRMException.DRM_ERROR_NOT_DRM_FILE);
        }

        return respFile;
    }

    public void closeZipFile(DRMZipFile zFile) {
        // Any exception is caught and printed, so this method never throws.
        try {
            if (zFile != null) {
                zFile.Close();
            }
            zFile.delete();
        } catch (Exception ignored) {
            System.out.println("error occured");
        }

    }

    public DRMSession openSession(Book book, File file, String userId) throws DRMException {
        final DRMSession respSession;
        try {
            if (serverStarted) {
                respSession = server.OpenSession(
                        "Default",
                        "file" + ":///" + book.getFolderPath() + "/" + file.getName());
                if (respSession != null && respSession.IsDRMFile()) {
                    acquireLicense(3, respSession, false, book, userId);
                    acquireLicense(3, respSession, true, book, userId);

                } else {
                    throw new DRMException(DRMException.DRM_ERROR_NOT_DRM_FILE);
                }

            } else {
                throw new DRMException(DRMException.DRM_ERROR_SERVER_START_FAILED);
            }
            // The callback accepts each new connection by returning true and hands errors to the
            // base class.
            DRMSessionCallBack callback = new DRMSessionCallBack() {
                @Override
                public boolean OnError(int errno, String errstring) {
                    return super.OnError(errno, errstring);
                }

                @Override
                public boolean OnNewConnection(DRMSession session) {
                    return true;
                }
            };
            respSession.SetCallBack(callback);


        } catch (DRMException e) {
            throw e;
        } catch (Exception e) {
            throw new DRMException(DRMException.DRM_ERROR_NOT_DRM_FILE);
        }

        return respSession;
    }

    /**
     * Removes the stored license for the book's file path; does nothing when there is no server
     * and swallows any exception.
     */
    public void deleteLicense(Book book) {
        try {
            if (server != null)
                server.DeleteLicenseByPath(book.getFilePath());

        } catch (Exception e) {
            System.out.println("예외 발생");
        }

    }

    /**
     * Needs a started server, because the session is closed through it before the session object
     * is deleted; a null session is ignored.
     */
    public void closeSession(DRMSession drmSession) {
        if (drmSession != null) {
            server.CloseSession(drmSession);

            drmSession.delete();
        }


    }

    /**
     * 라이센스 획득(리트라이 포함)
     *
     * @param file      라이센스를 확인할 DRM 파일
     * @param isLastTry 마지막 시도 여부
     * @param book      대상 도서
     * @param userId    사용자 ID
     * @return 유효한 라이센스 여부
     */
    private boolean acquireLicenseRetry(Object file, boolean isLastTry, Book book, String userId) {
        // Reads the current license into license. A readable license counts as valid only for
        // LICENSE_UNLIMITED, LICENSE_TERM or LICENSE_IS_NOT_DRM_FILE; every other type leaves
        // isValid false.
        boolean isValid = false;
        LicenseData license = new LicenseData();
        DRMFile drmFile = (DRMFile) file;
        drmFile.GetLicense(license);
        if (license.getReadable()) {
            Log.d("SRman", "LAURL : " + license.getLAURL());
            switch (license.getLicenseType()) {
                case LICENSE_UNLIMITED:
                    Log.d(tag, "LICENSE_UNLIMITED");
                    isValid = true;
                    break;
                case LICENSE_TERM:
                    Log.d(tag, "LICENSE_TERM");
                    Log.d(tag, "Start Date : " + license.getStartDate());
                    Log.d(tag, "End Date : " + license.getEndDate());
                    isValid = true;
                    break;
                case LICENSE_NO:
                    Log.d(tag, "LICENSE_NO");
                    break;
                case LICENSE_INVALID_DOMAIN:
                    Log.d(tag, "LICENSE_INVALID_DOMAIN");
                    break;
                case LICENSE_EXPIRED:
                    Log.d(tag, "LICENSE_EXPIRED");
                    break;
                case LICENSE_INVALID_UID:
                    Log.d(tag, "LICENSE_INVALID_UID");
                    break;
                case LICENSE_INVALID_DEVICE_KEY:
                    Log.d(tag, "LICENSE_INVALID_DEVICE_KEY");
                    break;
                case LICENSE_INVALID_TERM:
                    Log.d(tag, "LICENSE_INVALID_TERM");
                    break;
                case LICENSE_ROLLBACK:
                    Log.d(tag, "LICENSE_ROLLBACK");
                    Log.d(tag, "Start Date : " + license.getStartDate());
                    Log.d(tag, "End Date : " + license.getEndDate());
                    break;
                case LICENSE_INVALID_VERSION:
                    Log.d(tag, "LICENSE_INVALID_VERSION");
                    break;
                case LICENSE_IS_NOT_DRM_FILE:
                    Log.d(tag, "LICENSE_IS_NOT_DRM_FILE");
                    isValid = true;
                    break;
                default:
                    Log.d(tag, "LICENSE_NONE_MATCHED");
                    break;
            }
        } else {
            Log.d(tag, "-- License is not readable -- type: " + license.getLicenseType());
            Log.d(tag, "-- License is not readable -- domain: " + license.getDomain());
            // On the last try an unreadable license fails at once; on an earlier try the method
            // falls through to installation.
            if (true == isLastTry) {
                Log.d(tag, "License acquisition failed");
                license.delete();

                return false;
            }
        }

        /*
         * 유효한 라이센스가 없으면 라이센스를 설치하고,
         * 실패하면 타임아웃을 늘리고 리헤더 후 한 번 더 설치한다.
         */
        if (!isValid && !isLastTry) {
            // Even when this first install returns 0, isValid stays false here; the caller's
            // last-try call re-reads the license and decides.
            int ret = installDefaultLicense(drmFile, book);
            Log.d(tag, "installLicense2! - retry once[" + ret + "]");
            if (ret != 0) {
                Log.d(tag, "Receiving License timed-out! - retry once");
                server.SetTimeOut(12 * 1000, 3 * 1000);
                // The per-user domain is "MILENO_" + userId + "@MILENO". For example, userId
                // "u42" gives "MILENO_u42@MILENO".
                int reheaderRet = drmFile.ReHeader("MILENO_" + userId + "@MILENO", book.getFolderPath());
                Log.d("test", "reheaderRet: " + enXSyncVersions.swigToEnum(reheaderRet) + ", " + reheaderRet);
                isValid = installDefaultLicense(drmFile, book) == 0;
                // Restores 7000 and 3000, the values each start method sets.
                server.SetTimeOut(7 * 1000, 3 * 1000);
            }
        }
        // The LicenseData is deleted before every return, here and in the last-try branch above.
        license.delete();

        return isValid;
    }

    /**
     * type picks how file is cast: 1 as DRMFile, 2 as DRMZipFile, 3 as DRMSession; any other type
     * returns false. The flow mirrors acquireLicenseRetry, but only LICENSE_UNLIMITED and
     * LICENSE_TERM count as valid, and installation goes through installLicense.
     */
    private boolean acquireLicense(int type, Object file, boolean isLastTry, Book book, String userId) {
        boolean isValid = false;
        LicenseData license = new LicenseData();
        int installResult = -1;
        if (type == 1) {
            installResult = ((DRMFile) file).GetLicense(license);
        } else if (type == 2) {
            installResult = ((DRMZipFile) file).GetLicense(license);
        } else if (type == 3) {
            installResult = ((DRMSession) file).GetLicense(license);
        } else {
            return false;
        }
        Log.d("SRman", "installResult [" + installResult + "]");
        Log.d("SRman", "LAURL : " + license.getLAURL());
        // 종료일 형식 확인
        if (book.getBookType() == 2 || book.getBookType() == 3) {
            // If AppNavigator.formatDateTime cannot handle the end date, the book is marked with
            // markInvalidEndDate and the license check carries on.
            try {
                AppNavigator.formatDateTime(license.getEndDate());
            } catch (Exception e) {
                book.markInvalidEndDate();
            }
        }
        Log.d("SRman", "Status : " + isLastTry + " | LicenseData[" + license.getLicenseType() + "] License Value[" + license.getReadable());

        if (license.getReadable()) {

            switch (license.getLicenseType()) {
                case LICENSE_UNLIMITED:
                case LICENSE_TERM:
                    isValid = true;
                    break;
                default:
                    break;
            }
        } else {
            // Here an unreadable license only logs the reason for its type. On the last try the
            // method then fails; on an earlier try it goes on to installation.
            switch (license.getLicenseType()) {
                case LICENSE_NO:
                    Log.d(tag, "LICENSE_NO");

                    break;
                case LICENSE_INVALID_DOMAIN:
                    Log.d(tag, "LICENSE_INVALID_DOMAIN");
                    Log.d(tag, "domain: " + license.getDomain());
                    break;
                case LICENSE_EXPIRED:
                    Log.d(tag, "LICENSE_EXPIRED");
                    Log.d(tag, "Start Date : " + license.getStartDate());
                    Log.d(tag, "End Date : " + license.getEndDate());
                    break;
                case LICENSE_INVALID_UID:
                    Log.d(tag, "LICENSE_INVALID_UID");
                    Log.d(tag, "userID: " + license.getUID());
                    break;
                case LICENSE_INVALID_DEVICE_KEY:
                    Log.d(tag, "LICENSE_INVALID_DEVICE_KEY");
                    Log.d(tag, "deviceKey: " + license.getDeviceKey());
                    break;
                case LICENSE_INVALID_TERM:
                    Log.d(tag, "LICENSE_INVALID_TERM");
                    Log.d(tag, "Start Date : " + license.getStartDate());
                    Log.d(tag, "End Date : " + license.getEndDate());
                    break;
                case LICENSE_ROLLBACK:
                    Log.d(tag, "LICENSE_ROLLBACK");
                    Log.d(tag, "Start Date : " + license.getStartDate());
                    Log.d(tag, "End Date : " + license.getEndDate());
                    break;
                case LICENSE_INVALID_VERSION:
                    Log.d(tag, "LICENSE_INVALID_VERSION");
                    Log.d(tag, "version: " + license.getVersion());
                    break;
                case LICENSE_TERM_NOT_YET_STARTED:
                    Log.d(tag, "LICENSE_TERM_NOT_YET_STARTED");
                    Log.d(tag, "Start Date : " + license.getStartDate());
                    Log.d(tag, "End Date : " + license.getEndDate());
                    break;
                case LICENSE_INVALID:
                    Log.d(tag, "LICENSE_INVALID");
                    Log.d(tag, "version: " + license.getVersion());
                    Log.d(tag, "userID: " + license.getUID());
                    Log.d(tag, "deviceKey: " + license.getDeviceKey());
                    Log.d(tag, "Start Date : " + license.getStartDate());
                    Log.d(tag, "End Date : " + license.getEndDate());
                    Log.d(tag, "Description: " + license.getDescription());
                    break;
                default:
                    break;
            }
            if (true == isLastTry) {
                Log.d(tag, "License acquisition failed");
                license.delete();

                return false;
            }
        }

        /*
         * 유효한 라이센스가 없으면 라이센스를 설치하고,
         * 요청이 실패하면 타임아웃을 늘려 한 번 더 설치한다.
         */
        String domain = "";

        // Picks the domain to re-header into: "Y2BK" gives "MILENO_READING01", "Y2PK" gives
        // "MILENO_OPLIB", and any other type the per-user form built from userId.
        if (!isValid && !isLastTry) {
            int ret = -1;
            if (book.getDrmType().equalsIgnoreCase("Y2BK")) {
                domain = "MILENO_READING01";
            } else if (book.getDrmType().equalsIgnoreCase("Y2PK")) {
                domain = "MILENO_OPLIB";
            } else {
                domain = "MILENO_" + userId + "@MILENO";
            }

            //xsync 2.5용 rehead
            if (file != null && enXSyncVersions.E_XSYNCV25_0 == ((DRMFile) file).getDrmType()) {
                // Re-headering happens only when the file reports the 2.5 DRM type and says it
                // needs it; its result is only logged.
                if (((DRMFile) file).NeedReHeader()) {
                    int reheaderRet = ((DRMFile) file).ReHeader(domain, book.getFolderPath());
                    Log.d("sangsang", "reheaderRet: " + enXSyncVersions.swigToEnum(reheaderRet) + ", " + reheaderRet);
                }
            }
            ret = installLicense(type, file, book);
            Log.d("sangsang", "installResult: " + ret + "SERVER : " + this.server.GetDomain() + "enXSyn : " + enXSyncVersions.values());

            // A result of 0 leaves isValid false, so the caller's last-try read confirms the
            // install. A result of 21 gets one more attempt with longer timeouts. Any other code
            // keeps isValid false.
            if (ret == 0) {
                isValid = false;
            } else if (ret == 21) {
                //server timeout 값을 늘려서 install 다시 시도
                server.SetTimeOut(12 * 1000, 7 * 1000);
                ret = installLicense(type, file, book);
                if (ret != 0) {
                    isValid = false;
                } else {
                    isValid = true;
                }

                server.SetTimeOut(7 * 1000, 7 * 1000);
            }

        }
        license.delete();
        return isValid;
    }

    /**
     * Returns the library's install result, which callers treat as success when it is 0, or -1 for
     * an unknown type. The parameter is "sp_pid=<productId>" for "eKPC" and "KPC" books and
     * otherwise "sid={0}" filled in by MessageFormat, so a product id "A100" gives "sid=A100".
     * Types 1 and 3 always send the sid form.
     */
    private int installLicense(int type, Object file, Book book) {
        Log.d("SRman", "installLicense | " + book.getFolderPath() + "|" + book.getDrmType());
        int ret = -1;
        LicenseResult lr = new LicenseResult();
        String add = "sid={0}";
        if (book.getDrmType().equalsIgnoreCase("eKPC") || book.getDrmType().equalsIgnoreCase("KPC")) {
            add = "sp_pid=" + book.getProductId();
        }
        Log.d("SRman", "add : " + add + " | " + MessageFormat.format("sid={0}", book.getProductId()));

        if (type == 1) {
            ret = ((DRMFile) file).InstallLicense(lr, MessageFormat.format("sid={0}", book.getProductId()));
        } else if (type == 2) {
            // In type 2, "eKPC" and "KPC" books install through the DRMFile view of the file with
            // the sp_pid parameter; other books install through DRMZipFile with the formatted sid
            // parameter.
            if (book.getDrmType().equalsIgnoreCase("eKPC") || book.getDrmType().equalsIgnoreCase("KPC")) {
                ret = ((DRMFile) file).InstallLicense(lr, add);
            } else {
                ret = ((DRMZipFile) file).InstallLicense(lr, MessageFormat.format(add, book.getProductId()));

            }

        } else if (type == 3) {
            ret = ((DRMSession) file).InstallLicense(lr, MessageFormat.format("sid={0}", book.getProductId()));
        } else {
            return -1;
        }
        lr.delete();
        return ret;
    }

    /**
     * Always requests "sp_pid=<productId>". On a nonzero result it prints the server's error code,
     * result and description from the LicenseResult, then deletes it and returns the raw result.
     */
    private int installDefaultLicense(DRMFile file, Book book) {
        int ret;
        LicenseResult lr = new LicenseResult();
        String add = "sp_pid=" + book.getProductId();
        Log.d(tag, "-- Install License -- [" + add + "]");
        ret = file.InstallLicense(lr, add);
        if (ret != 0) {
            String serverErrorCode = lr.getErrCode();
            String serverErrorResult = lr.getResult();
            String serverErrorDescription = lr.getDescription();

            System.out.println("Server Error code : " + serverErrorCode);
            System.out.println("Server Error Result : " + serverErrorResult);
            System.out.println("Server Error Description : " + serverErrorDescription);
        }
        lr.delete();

        return ret;
    }

    /**
     * Presents a DRMFile as an InputStream; the stream owns the file and closes and deletes it on
     * close.
     */
    public static class DRMFileInputStream extends InputStream {
        private DRMFile mFile;

        public DRMFileInputStream(DRMFile file) {
            mFile = file;
        }

        @Override
        public void close() throws IOException {
            super.close();

            // Nulling mFile makes a second close do nothing and makes every later read return -1.
            if (mFile != null) {
                mFile.Close();
                mFile.delete();
                mFile = null;
            }
        }

        @Override
        public int read() {
            byte[] buffer = new byte[1];

            // Masking with 0xFF keeps byte values apart from end of stream: a byte 0xFF comes back
            // as 255, not -1.
            return read(buffer) > 0 ? buffer[0] & 0xFF : -1;
        }

        @Override
        public int read(byte[] buffer, int offset, int count) {
            // Reads through a temporary array of count bytes and copies what arrived into buffer
            // at offset; a count of 0 returns 0 without touching the file.
            byte[] b = new byte[count];
            int readSize = count == 0 ? 0 : read(b);
            if (readSize > 0) System.arraycopy(b, 0, buffer, offset, readSize);
            return readSize;
        }

        @Override
        public int read(byte[] buffer) {

            if (mFile == null) {

                return -1;
            }
            // End of stream is detected before reading, when the position equals the length; a
            // Read that yields zero or fewer bytes also reports -1.
            if (mFile.Tell() == mFile.GetLength()) {
                return -1;
            }
            int readSize = (int) mFile.Read(buffer);
            if (readSize > 0) {
                return readSize;
            }

            return -1;
        }
    }

    /**
     * Carries an int code; the three constants are the codes this class throws. getErrorMessage
     * maps each of them to a string resource and returns "" for any other code.
     */
    public static class DRMException extends Exception {

        public static final int DRM_ERROR_SERVER_START_FAILED = 0;
        public static final int DRM_ERROR_LICENSE_CHECK_FAILED = 1;
        public static final int DRM_ERROR_NOT_DRM_FILE = 2;

        private int errorCode;

        public DRMException(int errorCode) {
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public static String getErrorMessage(Context context, int errorCode) {
            Resources res = context.getResources();
            String message = "";
            switch (errorCode) {
                case DRM_ERROR_LICENSE_CHECK_FAILED:
                    message = res.getString(R.string.message_drm_error_license_check_failed);
                    break;
                case DRM_ERROR_NOT_DRM_FILE:
                    message = res.getString(R.string.message_drm_error_not_drm_file);
                    break;
                case DRM_ERROR_SERVER_START_FAILED:
                    message = res.getString(R.string.message_drm_error_server_start_failed);
                    break;
            }

            return message;
        }

    }
}
