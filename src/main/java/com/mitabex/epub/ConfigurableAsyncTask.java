/*
 * Runs an AsyncTask on either the shared thread pool or the serial executor, chosen per call, and
 * uses plain execute() on platforms older than Honeycomb.
 */
package com.mitabex.epub;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

public abstract class ConfigurableAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{
	protected abstract static class LongRunnable implements Runnable
	{
		protected long sequence;
		LongRunnable(long sequence){
			this.sequence = sequence;
		}
	}

	@SuppressLint("NewApi")
	public void executeWith(boolean parallel, Params... params)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			execute(params);
		}
		else
		{
			// With parallel set, the task may run alongside other tasks; otherwise it waits behind
			// earlier serial tasks in submission order.
			executeOnExecutor(parallel ? THREAD_POOL_EXECUTOR : SERIAL_EXECUTOR, params);
		}
	}
}
