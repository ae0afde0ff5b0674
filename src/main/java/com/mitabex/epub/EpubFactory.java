/*
 * Static entry point that builds the loader, reader and provider implementations straight from its
 * arguments. It also keeps one shared EpubLibraryDatabase in a static field. release only acts
 * after getInstance has created that database, and after release the next getInstance builds and
 * opens a fresh one.
 */
package com.mitabex.epub;

import android.content.Context;

public class EpubFactory {
    private static EpubLibraryDatabase instance = null;
    public static EpubLoader createLoader(Context context, String id, String filePath, EpubProvider provider, EpubLoader.ParseMode parseMode) throws EpubException.EpubProviderException {
        return new EpubParseTask(context, id, filePath, provider, parseMode);
    }

    public static EpubReader createReader(Context context, String hash, EpubProvider provider, EpubOptions options) throws  EpubException.EpubParseException, EpubException.EpubProviderException, EpubException.EpubSettingException{

        return new EpubViewManager(context, hash, provider, options);
    }

    public static EpubProvider createProvider(Context context, ResourceProvider resourceProvider, TaskListener listener, EpubOptions options) throws EpubException.EpubProviderException{
        return new EpubLocalServer(context, resourceProvider, listener, options);
    }

    public static void release() {
        if(instance != null) instance.release();
        instance = null;
    }

    /**
     * Only the first call, or the first after release, uses context and callback; later calls
     * return the already opened instance and ignore both arguments.
     */
    public static TaskListener getInstance(Context context, TaskListener.Callback callback) {
        if(instance == null) {
            instance = new EpubLibraryDatabase(context, callback);
            instance.open();
        }
        return instance;
    }
}
