package no.syromex;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * Runs a Worker, or an overridden dowork, off the caller's thread. It reports MESSAGE_PROGRESS on
 * start, MESSAGE_COMPLETE on success, or MESSAGE_ERROR with the text under "Message".
 */
public class ThreadClass extends Thread
{
	// Constants
	
	public static final byte STATE_NOT_STARTED = 0;
	
	public static final byte STATE_RUNNING = 1;
	
	public static final byte STATE_DONE = 2;
	
	// Messages
	
	public static final int MESSAGE_COMPLETE = 0;
	
	public static final int MESSAGE_ERROR = 1;
	
	public static final int MESSAGE_PROGRESS = 2;
	
	// Variables
	
	public Handler HandlerOfCaller;
	
	private byte mbytStatus = STATE_NOT_STARTED;
	
	private Worker worker_ = null;
	
	// Constructor
	
	ThreadClass(Handler inHandlerOfCaller)
	{
		HandlerOfCaller = inHandlerOfCaller;
	}
	
	ThreadClass(Handler inHandlerOfCaller,Worker worker)
	{
		HandlerOfCaller = inHandlerOfCaller;
		worker_=worker;
	}
	
	// Thread's "Run" method.
	@Override
	public void run()
	{
		try
		{
			// Set the status
			mbytStatus = STATE_RUNNING;
			
			// Send the handler in the calling window a message
			// that we are starting. We use a message of 2
			// to indicate progress.
			
			Log.v("Sima","ThreadClass - Send message to parent");
			// With no handler, the thread runs and finishes without telling anyone.
			if (HandlerOfCaller != null)
			{
				Log.v("Sima","ThreadClass - send MESSAGE_PROGRESS");
				Message msg = HandlerOfCaller.obtainMessage();
				msg.what = MESSAGE_PROGRESS;
				HandlerOfCaller.sendMessage(msg);
			}
			else
			{
				Log.v("Sima","ThreadClass - HandlerOfCaller == null");
			}
			
			// do the work

			if (worker_ != null) {
				Log.v("Sima","ThreadClass - worker_.doWork()");
				// The value from doWork is discarded, and only success or failure reaches the
				// handler.
				worker_.doWork();
				Log.v("Sima","ThreadClass - worker_.doWork() - finish");
			}
			else
				dowork();
						
			// Set the status
			mbytStatus = STATE_DONE;
			
			// Send the handler a message to indicate we are done.
			// We use a message of 0 to show we finished without error.
			Log.v("Sima","ThreadClass - Send message to parent");
			if (HandlerOfCaller != null)
			{
				Log.v("Sima","ThreadClass - send MESSAGE_COMPLETE");
				Message msg = HandlerOfCaller.obtainMessage();
				msg.what = MESSAGE_COMPLETE;
				HandlerOfCaller.sendMessage(msg);
			}
			else
			{
				Log.v("Sima","ThreadClass - HandlerOfCaller == null");
			}
		}
		catch (Exception e)
		{
			// After an exception the status still reaches STATE_DONE.
			mbytStatus = STATE_DONE;
			Log.v("Sima","ThreadClass - Exception");
			
			// Send a message to the handler with the
			// error message from the exception
			if (HandlerOfCaller != null)
			{
				Message msg = HandlerOfCaller.obtainMessage();
				Bundle b = new Bundle();
				// The text may be null for exceptions without a message.
				b.putString("Message", e.getMessage());
				msg.setData(b);
				msg.what = MESSAGE_ERROR;
				HandlerOfCaller.sendMessage(msg);
			}
		}
	}
	
	// Return the status - has the thread started, running
	// or finished.
	
	public byte GetStatus()
	{
		return mbytStatus;
	}

	public void dowork() {
	}

}
