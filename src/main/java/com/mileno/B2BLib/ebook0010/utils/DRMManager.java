/*
 * Wraps one process-wide DRM server object that opens encrypted book files, plain or zip, and
 * fetches licenses for them. getInstance builds the instance lazily. The constructor reads the
 * client code from preferences and creates the server over the app files directory and a
 * MAStorage.db database in it. It then sets the time server, syncs time and sets receive/send
 * timeouts of 7000/3000. Callers start the server (the ForReading and ForOplib variants also set
 * the domain), open a file, then call an install method; each checks the file's license and, if
 * unusable, may reheader and request one, retrying once on some failures. release stops and frees
 * the server and clears the singleton.
 */
package com.mileno.B2BLib.ebook0010.utils;

import android.content.Context;
import android.util.Log;

import com.markany.drm.xsync.DRMFile;
import com.markany.drm.xsync.DRMServer;
import com.markany.drm.xsync.DRMZipFile;
import com.markany.drm.xsync.ErrorCode;
import com.markany.drm.xsync.LicenseData;
import com.markany.drm.xsync.LicenseResult;
import com.markany.drm.xsync.enXSyncVersions;
import com.mileno.B2BLib.ebook0010.common.AppNavigator;
import com.mileno.B2BLib.ebook0010.model.Book;
import com.mileno.B2BLib.ebook0010.storage.PreferenceStore;

public class DRMManager {

        /**
         * Source of the logged-in user name passed to every ReHeader call, and the place where
         * install methods store the last result message or code.
         */
        private PreferenceStore settings;

        /**
         * Private so instances come only from getInstance. Order matters: g_DRMServer must exist
         * before setTimeServer, updateServerTime and setTimeOut run, since each calls straight
         * through it.
         */
        private DRMManager(Context mContext) {

          settings = new PreferenceStore(mContext);
          // Read only here, so a changed client code is not seen until release clears the
          // singleton and the constructor runs again.
          g_XSyncDomain = settings.getClientCode();

            storagePath = AppNavigator.getFilesPath(mContext);

            dbPath = AppNavigator.getFilesPath(mContext)
                    + "MAStorage.db";

            g_DRMServer = new DRMServer(storagePath, AppNavigator.getFilesPath(mContext)
                    + "MAStorage.db");
            setTimeServer("http://www.csafer.net/XSync/RTCTimer/RTCTimer.asp");
            // The returned success flag is ignored, so construction finishes even when time sync
            // fails.
            updateServerTime();
            // Defaults; the install paths raise the receive value to 12000 before a second
            // install.
            setTimeOut(7000, 3000);

        }

/**
 * Kept with dbPath so the start methods can rebuild the server at the same locations after
 * stopServer has nulled it.
 */
String storagePath;


        String dbPath;


        /** MarkAny DRM 관련 역할을 한다. */
        private DRMServer g_DRMServer = null;


        /**
         * Used only inside the reheader domain string of the two WithRetry attempt methods.
         */
        private String g_XSyncDomain = null;


		/**
		 * Reset to null by release, which lets the next getInstance build a fresh instance.
		 */
		private static DRMManager _instance = null;


        /**
         * Synchronized so concurrent first calls build a single instance; the Context is used only
         * on that first build and ignored afterwards.
         */
        public static synchronized DRMManager getInstance(Context mContext) {
            if (_instance == null) {
                _instance = new DRMManager(mContext);
            }
            return _instance;
        }



        public static class DRMException extends Exception {
        }


       /**
        * Needs a live server: after stopServer or release, a start method must run first or this
        * throws NullPointerException.
        */
       public boolean updateServerTime() {

       return g_DRMServer.UpdateTime();

       }

        /**
         * 설치된 라이센스가 암호화된 리소스를 접근 할 수 있는 지 확인한다.
         * @param licenseData 설치된 라이센스
         * @return 라이센스를 통해서 리소스를 접근 할 수 있으면 true, 아니면 false 리턴
         */
        public boolean isUsableLicense(LicenseData licenseData) {
            boolean _isUsable = true;

            // Usability depends only on the type, e.g. LICENSE_EXPIRED falls to default and gives
            // false.
            switch (licenseData.getLicenseType()) {
            case LICENSE_TERM:
            case LICENSE_UNLIMITED:
            case LICENSE_IS_NOT_DRM_FILE:
                _isUsable = true;
                break;
            default:
                _isUsable = false;
                break;
            }

            return _isUsable;
        }


        /**
         * Same type test as isUsableLicense; the result does not depend on the book argument.
         */
        public boolean isUsableLicenseFor(LicenseData licenseData, Book _book) {
            boolean _isUsable = true;


            switch (licenseData.getLicenseType()) {
            case LICENSE_TERM:
            case LICENSE_UNLIMITED:
            case LICENSE_IS_NOT_DRM_FILE:
                _isUsable = true;
                break;
            default:
                _isUsable = false;
                break;
            }

            return _isUsable;
        }

        /**
         * Stops and frees the server, then clears the field; returns false when no server existed.
         * Only the start methods rebuild it, so methods that call g_DRMServer directly need one of
         * those first.
         */
        public boolean stopServer() {
            boolean result = false;
            if (g_DRMServer != null) {
                result = g_DRMServer.Stop();
                g_DRMServer.delete();
            }

            g_DRMServer = null;
            return result;
        }

        /**
         * 리소스 해제
         */
        public void release() {

            stopServer();
            // Clearing the singleton makes the next getInstance rerun the constructor, rereading
            // the client code and resetting timeouts.
            _instance = null;
        }




        /**
         * 라이선스를 다운로드 받는다.
         * @param xsyncfile 다운로드 받기 위한 암호화 된 파일
         * @return 정상적으로 다운로드 받으면 true, 아니면 false
         */
        public boolean installLicense(DRMFile xsyncfile,   Book _book) {
            // The first pass may reheader and install, and its result is dropped. The second pass
            // skips installing and only rereads the license, so the return value says whether the
            // license is usable after the install.
            installLicenseAttempt(xsyncfile,  _book,false);
            return  installLicenseAttempt(xsyncfile,  _book,true);
        }

        @Override
        protected void finalize() {
            release();
        }



        /**
         * Frees the LicenseData native object before its single return, so every path releases it.
         */
        public boolean installLicenseAttempt(DRMFile xsyncfile,   Book _book,boolean _isSecond) {
            boolean resultValue = false;


            LicenseData licenseData = new LicenseData();
            // Fills licenseData from the file's current header and stored license.
            xsyncfile.GetLicense(licenseData);

            resultValue = isUsableLicenseFor(licenseData,  _book);

            // Already-usable licenses and second passes skip straight to cleanup.
            if (!resultValue && false == _isSecond) {
                // Reheadering applies only to XSync 2.5 files that report needing it. Y2PK gets
                // MILENO_OPLIB and every other product code gets MILENO_READING01.
                if (enXSyncVersions.E_XSYNCV25_0 == xsyncfile.getDrmType()
                        && xsyncfile.NeedReHeader()) {
                    if (_book.getProductCode().equalsIgnoreCase("Y2PK")) {
                        xsyncfile
                                .ReHeader("MILENO_OPLIB",
                                		settings.getLoginedUserName());
                    } else {
                        xsyncfile.ReHeader("MILENO_READING01",
                        		settings.getLoginedUserName());
                    }
                }

                // is_spout is false only for Y2BK and Y2PK. For example, a Y2BK book with pid 123
                // sends "sid=123", and any other product sends "sp_pid=123".
                int installResult = installLicenseCode(xsyncfile,
                		_book.getPid(), !_book.getProductCode()
                                .equalsIgnoreCase("Y2BK")
                                && !_book.getProductCode().equalsIgnoreCase("Y2PK"));

                // Any non-OK code means failure; only the download-timeout code earns a second
                // install.
                if (ErrorCode.E_DRM_OK.swigValue() != installResult) {
                    resultValue = false;
                    if (ErrorCode.E_DRM_SESSION_DLMANAGER_DOWNLOAD_TIMEOUT == ErrorCode
                            .swigToEnum(installResult)) {
                        // A longer receive timeout gives the retried download more time.
                        g_DRMServer.SetTimeOut(12000, 3000);


                        installResult = installLicenseCode(
                        		xsyncfile,
                        		_book.getPid(),
                                !_book.getProductCode().equalsIgnoreCase("Y2BK")
                                        && !_book.getProductCode().equalsIgnoreCase("Y2PK"));

                        if (ErrorCode.E_DRM_OK.swigValue() == installResult) {
                            resultValue = true;

                        } else {
                            resultValue = false;
                        }
                        // Puts back the default timeouts whether or not the retry succeeded.
                        setTimeOut(7000, 3000);
                    } else {
                        resultValue = false;
                    }
                }
            }

            licenseData.delete();

            return resultValue;
        }



        /**
         * Same two-pass scheme as installLicense: the first pass installs, and the second returns
         * whether the zip's license is now usable.
         */
        public boolean installZipLicense(DRMZipFile xsyncfile,   Book _book) {
            installZipLicenseAttempt(xsyncfile,  _book,false);
            return  installZipLicenseAttempt(xsyncfile,  _book,true);
        }

        /**
         * Zip form of installLicenseAttempt. It logs why an unreadable license was rejected and
         * judges usability through isUsableLicense. On a first pass it reheaders, installs, stores
         * the result code in preferences and retries once on code 21.
         */
        public boolean installZipLicenseAttempt(DRMZipFile xsyncfile,   Book _book,boolean _isSecond) {
            boolean resultValue = false;


            LicenseData licenseData = new LicenseData();
            xsyncfile.GetLicense(licenseData);


            Log.d("SRman","Status : "+_isSecond+" | "+"LicenseData["+licenseData.getLicenseType()+"]"

                    + " License Value["+licenseData.getReadable());

            if (true == licenseData.getReadable()) {
                switch (licenseData.getLicenseType()) {

                }
            } else {

            	 // Diagnostics only: each unreadable type logs its name and the fields that bear
            	 // on it; resultValue is still decided below by type alone.
            	 switch (licenseData.getLicenseType()) {

                     case LICENSE_NO:
                     {
                         Log.d(logTag, "LICENSE_NO");
                     }
                         break;
                     case LICENSE_EXPIRED: {
                         Log.d(logTag, "LICENSE_EXPIRED");
                         Log.d(logTag, "Start Date : " + licenseData.getStartDate());
                         Log.d(logTag, "End Date : " + licenseData.getEndDate());
                     }
                         break;
                     case LICENSE_INVALID_VERSION:
                         Log.d(logTag, "LICENSE_INVALID_VERSION");
                         Log.d(logTag, "version: " + licenseData.getVersion());
                         break;
                     case LICENSE_INVALID_DOMAIN:
                         Log.d(logTag, "LICENSE_INVALID_DOMAIN");
                         Log.d(logTag, "domain: " + licenseData.getDomain());
                         break;
                     case LICENSE_INVALID_UID:
                         Log.d(logTag, "LICENSE_INVALID_UID");
                         Log.d(logTag, "userID: " + licenseData.getUID());
                         break;
                     case LICENSE_INVALID_DEVICE_KEY:
                         Log.d(logTag, "LICENSE_INVALID_DEVICE_KEY");
                         Log.d(logTag, "deviceKey: " + licenseData.getDeviceKey());
                         break;
                     case LICENSE_INVALID_TERM:
                         Log.d(logTag, "LICENSE_INVALID_TERM");
                         Log.d(logTag, "Start Date : " + licenseData.getStartDate());
                         Log.d(logTag, "End Date : " + licenseData.getEndDate());
                         break;
                     case LICENSE_ROLLBACK:
                         Log.d(logTag, "LICENSE_ROLLBACK");
                         Log.d(logTag, "Start Date : " + licenseData.getStartDate());
                         Log.d(logTag, "End Date : " + licenseData.getEndDate());
                         break;
                     case LICENSE_TERM_NOT_YET_STARTED:
                         Log.d(logTag, "LICENSE_TERM_NOT_YET_STARTED");
                         Log.d(logTag, "Start Date : " + licenseData.getStartDate());
                         Log.d(logTag, "End Date : " + licenseData.getEndDate());
                         break;
                     case LICENSE_INVALID:
                         Log.d(logTag, "LICENSE_INVALID");
                         Log.d(logTag, "version: " + licenseData.getVersion());
                         Log.d(logTag, "userID: " + licenseData.getUID());
                         Log.d(logTag, "deviceKey: " + licenseData.getDeviceKey());
                         Log.d(logTag, "Start Date : " + licenseData.getStartDate());
                         Log.d(logTag, "End Date : " + licenseData.getEndDate());
                         Log.d(logTag, "Description: " + licenseData.getDescription());
                         break;
                     default:
                         break;
                 }

            }

            // A readable license is judged here too, by type only.
            resultValue = isUsableLicense(licenseData);

            if (!resultValue && false == _isSecond) {
                if (enXSyncVersions.E_XSYNCV25_0 == xsyncfile.getDrmType()
                        && xsyncfile.NeedReHeader()) {
                    // The reheader result is only logged; the install below runs whatever it
                    // returns.
                    int reheaderRet = 0;

                    if (_book.getProductCode().equalsIgnoreCase("Y2PK")) {
                        reheaderRet = xsyncfile
                                .ReHeader("MILENO_OPLIB", settings.getLoginedUserName());
                    } else {

                        reheaderRet = xsyncfile.ReHeader("MILENO_READING01",
                                settings.getLoginedUserName());
                    }

                    Log.d("sangsang",
                            "reheaderRet: "
                                    + ErrorCode.swigToEnum(reheaderRet) + ", "
                                    + reheaderRet);
                }

                // The query is chosen by product code as in installLicenseAttempt.
                int installResult = installZipLicenseCode(
                        xsyncfile,
                        _book.getPid(),
                        !_book.getProductCode().equalsIgnoreCase("Y2BK")
                                && !_book.getProductCode().equalsIgnoreCase("Y2PK"));
                Log.e("test", ErrorCode.swigToEnum(installResult).toString());

                Log.d("sangsang", "installResult: " + installResult
                        + "SERVER : " + this.g_DRMServer.GetDomain()
                        + "enXSyn : " + enXSyncVersions.values());

                // Any nonzero code is saved as text, overwriting the description
                // installZipLicenseCode just stored in preferences.
                if (0 != installResult) {
                    settings.setDrmResultMessage(String.valueOf(installResult));

                    // Only code 21 gets a second install with receive timeout 12000; every other
                    // nonzero code fails at once.
                    if(installResult==21){

                    	   g_DRMServer.SetTimeOut(12000, 3000);

                    	   installResult = installZipLicenseCode(
                                   xsyncfile,
                                   _book.getPid(),
                                   !_book.getProductCode().equalsIgnoreCase("Y2BK")
                                           && !_book.getProductCode().equalsIgnoreCase("Y2PK"));


                    	if (0 == installResult) {
                            resultValue = true;

                        } else {
                            resultValue = false;
                        }
                    	   g_DRMServer.SetTimeOut(12000, 3000);
                    }else{
                    	resultValue=false;
                    }


                }
            }

            // Freed on every path, since this method has a single return.
            licenseData.delete();

            return resultValue;
        }


        /**
         * Same two-pass scheme: the first pass installs, and the second reports whether the
         * license is usable afterwards.
         */
        public boolean installLicenseWithRetry(DRMFile xsyncfile,   Book _book) {
            installLicenseWithRetryAttempt(xsyncfile,  _book,false);
            return  installLicenseWithRetryAttempt(xsyncfile,  _book,true);
        }

        /**
         * Unlike installLicenseAttempt, the first install always sends sp_pid whatever the
         * product, and any nonzero result triggers the retry, not only a timeout.
         */
        public boolean installLicenseWithRetryAttempt(DRMFile xsyncfile,   Book _book,boolean _Second) {
            boolean resultValue = false;
            int drmResult;

            LicenseData licenseData = new LicenseData();
            xsyncfile.GetLicense(licenseData);

            resultValue = isUsableLicenseFor(licenseData,  _book);

            if (!resultValue && false == _Second)
            {

                // The first install runs with no reheader.
                drmResult = installLicenseOnce(xsyncfile, _book.getPid());
                Log.d(logTag, "installLicense2! - retry once[" + drmResult + "]");

                if (0 != drmResult) {

                    Log.d(logTag, "Receiving License timed-out! - retry once");

                    g_DRMServer.SetTimeOut(12000, 3000);

                    // Here the reheader happens only after the first install fails, whereas
                    // installLicenseAttempt reheaders before installing. With client code ABC the
                    // domain becomes "MILENO_ABC@MILENO".
                    int reheaderRet = xsyncfile.ReHeader("MILENO_"
                            + g_XSyncDomain + "@MILENO", settings.getLoginedUserName());
                    Log.d("test", "reheaderRet: "+ ErrorCode.swigToEnum(reheaderRet)+", "+reheaderRet);

                    drmResult = installLicenseOnce(xsyncfile, _book.getPid());

                    if (0 == drmResult) {
                        resultValue = true;

                    } else {
                        resultValue = false;
                    }
                    // Puts back the default receive timeout after the retry.
                    g_DRMServer.SetTimeOut(7000, 3000);
                }
            }


            licenseData.delete();

            return resultValue;
        }



        /**
         * Two-pass scheme again; the return value comes from the second, check-only pass.
         */
        public boolean installZipLicenseWithRetry(DRMZipFile xsyncfile,   Book _book) {
            installZipLicenseWithRetryAttempt(xsyncfile,  _book,false);
            return  installZipLicenseWithRetryAttempt(xsyncfile,  _book,true);
        }

        /**
         * Zip form of installLicenseWithRetryAttempt, with per-type logging that decides usability
         * when the license is readable.
         */
        public boolean installZipLicenseWithRetryAttempt(DRMZipFile xsyncfile,   Book _book,boolean _isSecond) {
            boolean resultValue = false;
            int drmResult;

            LicenseData licenseData = new LicenseData();
            xsyncfile.GetLicense(licenseData);

            // For readable licenses the cases set resultValue exactly as isUsableLicense would:
            // true only for term, unlimited and not-DRM.
            if (true == licenseData.getReadable()) {

                Log.d("SRman","LAURL : "+ licenseData.getLAURL());

                switch (licenseData.getLicenseType()) {

                    case LICENSE_TERM:
                        Log.d(logTag, "LICENSE_TERM");
                        Log.d(logTag,"Start Date : " + licenseData.getStartDate());
                        Log.d(logTag,"End Date : " + licenseData.getEndDate());
                        resultValue = true;
                        break;
                    case LICENSE_UNLIMITED:
                        Log.d(logTag, "LICENSE_UNLIMITED");
                        resultValue = true;
                        break;
                    case LICENSE_IS_NOT_DRM_FILE:
                        Log.d(logTag, "LICENSE_IS_NOT_DRM_FILE");
                        resultValue = true;
                        break;
                    case LICENSE_NO:
                        Log.d(logTag, "LICENSE_NO");
                        resultValue = false;
                        break;
                    case LICENSE_EXPIRED:
                        Log.d(logTag, "LICENSE_EXPIRED");
                        resultValue = false;
                        break;
                    case LICENSE_INVALID_VERSION:
                        Log.d(logTag, "LICENSE_INVALID_VERSION");
                        resultValue = false;
                        break;
                    case LICENSE_INVALID_DOMAIN:
                        Log.d(logTag, "LICENSE_INVALID_DOMAIN");
                        resultValue = false;
                        break;
                    case LICENSE_INVALID_UID:
                        Log.d(logTag, "LICENSE_INVALID_UID");
                        resultValue = false;
                        break;
                    case LICENSE_INVALID_DEVICE_KEY:
                        Log.d(logTag, "LICENSE_INVALID_DEVICE_KEY");
                        resultValue = false;
                        break;
                    case LICENSE_INVALID_TERM:
                        Log.d(logTag, "LICENSE_INVALID_TERM");
                        resultValue = false;
                        break;
                    case LICENSE_ROLLBACK:
                        Log.d(logTag, "LICENSE_ROLLBACK");
                        Log.d(logTag,"Start Date : " + licenseData.getStartDate());
                        Log.d(logTag,"End Date : " + licenseData.getEndDate());
                        resultValue = false;
                        break;
                    default:
                        Log.d(logTag, "LICENSE_NONE_MATCHED");
                        resultValue = false;
                }

            } else {
                Log.d(logTag, "-- License is not readable -- type: " + licenseData.getLicenseType());
                Log.d(logTag, "-- License is not readable -- domain: " + licenseData.getDomain());
                // An unreadable license on the second pass means installation failed; licenseData
                // must be freed here because this early return skips the delete below. On a first
                // pass resultValue stays false, so the install below runs.
                if (true == _isSecond) {
                    Log.d(logTag, "License acquisition failed");
                    licenseData.delete();
                    return false;
                }
            }

            if (!resultValue && false == _isSecond)
            {

                drmResult = installZipLicenseOnce(xsyncfile, _book.getPid());
                Log.d(logTag, "installLicense2! - retry once[" + drmResult + "]");

                // Any nonzero code leads to the longer timeout, a reheader to the client-code
                // domain and one more install.
                if (0 != drmResult) {

                    Log.d(logTag, "Receiving License timed-out! - retry once");

                    g_DRMServer.SetTimeOut(12000, 3000);

                    int reheaderRet = xsyncfile.ReHeader("MILENO_"
                            + g_XSyncDomain + "@MILENO", settings.getLoginedUserName());
                    Log.d("test", "reheaderRet: "+ ErrorCode.swigToEnum(reheaderRet)+", "+reheaderRet);

                    drmResult = installZipLicenseOnce(xsyncfile, _book.getPid());

                    if (0 == drmResult) {
                        resultValue = true;

                    } else {
                        resultValue = false;
                    }
                    // Puts back the default receive timeout after the retry.
                    g_DRMServer.SetTimeOut(7000, 3000);
                }
            }


            // Frees licenseData on every path that reaches the end of the method.
            licenseData.delete();

            return resultValue;
        }



        /**
         * Builds the extra query for the license request, e.g. pid 123 with is_spout true gives
         * "sp_pid=123" and with false gives "sid=123". Returns the library's raw code; the
         * LicenseResult details are dropped, and it is freed before returning.
         */
        public int installLicenseCode(DRMFile xsyncfile, final String vpid,
                final boolean is_spout) {
            LicenseResult xsyncResult = new LicenseResult();

            String additionalQuery = (is_spout ? "sp_pid=" : "sid=") + vpid;


            int installResult = xsyncfile.InstallLicense(xsyncResult,
                    additionalQuery);

            xsyncResult.delete();

            return installResult;
        }




        /**
         * Zip form of installLicenseCode that also prints the server's reply and stores its
         * description in preferences.
         */
        public int installZipLicenseCode(DRMZipFile xsyncfile, final String vpid,
                final boolean is_spout) {
            LicenseResult xsyncResult = new LicenseResult();

            String additionalQuery = (is_spout ? "sp_pid=" : "sid=") + vpid;

            Log.d("drmtrace", additionalQuery);

            int installResult = xsyncfile.InstallLicense(xsyncResult,
                    additionalQuery);

            if(installResult!=0) {
                System.out.println("Server Error code : "+xsyncResult.getErrCode());
                System.out.println("Server Error Result : "+xsyncResult.getResult());
                System.out.println("Server Error Description : "+xsyncResult.getDescription());
            } else {
                System.out.println("Server Result : "+xsyncResult.getResult());
                System.out.println("Serever Description : "+xsyncResult.getDescription());
            }

            // Stored on success and failure alike, replacing any earlier message.
            settings.setDrmResultMessage(xsyncResult.getDescription());

            xsyncResult.delete();

            return installResult;
        }


        /**
         * Always sends sp_pid, whatever the product; prints server details on a nonzero code and
         * stores the description in preferences.
         */
        public int installLicenseOnce(DRMFile xsyncfile, final String vpid) {
            LicenseResult xsyncResult = new LicenseResult();

            String additionalQuery = "sp_pid=" + vpid;

            Log.d(logTag, "-- Install License -- ["
                    + additionalQuery + "]");

            int ret = xsyncfile.InstallLicense(xsyncResult, additionalQuery);

            if(ret!=0) {
                System.out.println("Server Error code : "+xsyncResult.getErrCode());
                System.out.println("Server Error Result : "+xsyncResult.getResult());
                System.out.println("Server Error Description : "+xsyncResult.getDescription());
            }

            settings.setDrmResultMessage(xsyncResult.getDescription());


            xsyncResult.delete();

            return ret;
        }

        /**
         * Zip form of installLicenseOnce, with the same query, printing and stored description.
         */
        public int installZipLicenseOnce(DRMZipFile xsyncfile, final String vpid) {
            LicenseResult xsyncResult = new LicenseResult();

            String additionalQuery = "sp_pid=" + vpid;

            Log.d(logTag, "-- Install License -- ["
                    + additionalQuery + "]");

            int ret = xsyncfile.InstallLicense(xsyncResult, additionalQuery);

            if(ret!=0) {
                System.out.println("Server Error code : "+xsyncResult.getErrCode());
                System.out.println("Server Error Result : "+xsyncResult.getResult());
                System.out.println("Server Error Description : "+xsyncResult.getDescription());
            }

            settings.setDrmResultMessage(xsyncResult.getDescription());


            xsyncResult.delete();

            return ret;
        }



		  /**
		   * Tag for most of this class's debug logs.
		   */
		  String logTag = "XSyncDRMManager";


		  /**
		   * Logs the server domain first, so the server must exist; calling this after stopServer,
		   * before a start method, throws NullPointerException.
		   */
		  public DRMFile openFile(final String filePath) {

			  Log.d("drmtrace",g_DRMServer.GetDomain());
				Log.d("drmtrace",filePath);
		  return g_DRMServer.OpenFile(filePath); }

		  /**
		   * Same precondition as openFile; only the domain is logged.
		   */
		  public DRMZipFile openZipFile(final String filePath) {

			  Log.d("drmtrace",g_DRMServer.GetDomain());
		  return g_DRMServer.OpenZipFile(filePath); }

		  /**
		   * Starts the server, rebuilding it first if stopServer cleared it, then sets the reading
		   * domain. The domain is set even when Start returns false.
		   */
		  public boolean startServerForReading() { boolean result=false;

			  if(g_DRMServer!=null){

				  result=g_DRMServer.Start(30000, 31000);
			  }else{
				  g_DRMServer = new DRMServer(storagePath, dbPath);
			   result= g_DRMServer.Start(30000, 31000); }

		              g_DRMServer.SetDomain("MILENO_READING01");
		  return result; }

		  /**
		   * Like startServerForReading but leaves the domain as it was.
		   */
		  public boolean startServer() {


			  boolean result=false;

			  if(g_DRMServer!=null){

				  result=g_DRMServer.Start(30000, 31000); }else{
				  g_DRMServer = new DRMServer(storagePath, dbPath);

				  result=g_DRMServer.Start(30000, 31000); }

			  return result;


		  }


		  /**
		   * Like startServerForReading but sets the MILENO_OPLIB domain, which the reheaders use
		   * for Y2PK books.
		   */
		  public boolean startServerForOplib() {


			  boolean result=false;

			  if(g_DRMServer!=null){

				  result=g_DRMServer.Start(30000, 31000); }else{
					  g_DRMServer = new DRMServer(storagePath, dbPath);

					  result= g_DRMServer.Start(30000, 31000); }

				  g_DRMServer.SetDomain("MILENO_OPLIB");



			  Log.d("drmtrace",g_DRMServer.GetDomain());
		  return result; }

		    /**
		     * This and the setters below pass straight to g_DRMServer, so each needs a live
		     * server.
		     */
		    public void setDeviceKey(String key) {
		        g_DRMServer.SetDeviceKey(key);
		    }

		    public void setTimeOut(int _RecvTimeOut, int _SendTimeOut) {
		        g_DRMServer.SetTimeOut(_RecvTimeOut, _SendTimeOut);
		    }

		    public void setTimeServer(String url) {
		        g_DRMServer.SetTimeServer(url);
		    }

		    public void setUserId(String userID) {
		        g_DRMServer.SetUserID(userID);
		    }

    }
