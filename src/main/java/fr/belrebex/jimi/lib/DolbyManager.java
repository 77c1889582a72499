/*
 * Wraps a single, lazily created DolbyAudioProcessing client in static state shared by the whole
 * process. initialize builds the client once, and only for the store build and device manufacturer
 * it checks; the listener it registers keeps the connected flag in step with the service. restart,
 * setEnabled and suspend each do nothing until isAvailable sees both a client and a live
 * connection, and any throwable from the library is logged instead of propagated.
 */
package fr.belrebex.jimi.lib;

import android.content.Context;
import android.os.Build;

import com.dolby.dap.DolbyAudioProcessing;
import com.dolby.dap.OnDolbyAudioProcessingEventListener;

import fr.belrebex.lib.CrashReporter;
import fr.belrebex.lib.Platform;

/** Dolby Audio API wrapper for Amazon
*/
public abstract class DolbyManager {
	
// Private attributes
	
	/** Dolby audio manager instance */
	static private DolbyAudioProcessing processor = null;
	
	/** <code>true</code> if processor connected */
	static private boolean connected = false;
	
// Public methods
	
	/** Initializes audio manager */
	static public synchronized void initialize( Context context ) {
		
		// Both guards must pass, otherwise processor stays null and every later call is a no-op.
		if ( Platform.store != Platform.Store.Amazon )
			return;
		if ( !"Amazon".equals( Build.MANUFACTURER ) )
			return;
		
		// Because the method is synchronized, repeated calls never create a second client; if
		// creation threw, processor stays null and the next call tries again.
		if ( processor != null )
			return; // already
		
		try {
			processor = DolbyAudioProcessing.getDolbyAudioProcessing(
					context, DolbyAudioProcessing.PROFILE.MUSIC,
						new OnDolbyAudioProcessingEventListener() {
	
							@Override
							public void onDolbyAudioProcessingClientConnected() {
	
								// Set by the library through this listener; until it runs,
								// isAvailable reports false even though processor exists.
								connected = true;
							}
	
							@Override
							public void onDolbyAudioProcessingClientDisconnected() {
	
								connected = false;
							}
	
							@Override
							public void onDolbyAudioProcessingProfileSelected(
								DolbyAudioProcessing.PROFILE currentProfile ) {
							}
	
							@Override
							public void onDolbyAudioProcessingEnabled(
								boolean isEnabled ) {
							}
					});
		} catch( Throwable throwable ) {
			CrashReporter.logException( throwable );
		}
	}
	
	/** Tests service availability */
	static public boolean isAvailable() {
		
		return processor != null && connected;
	}
	
	/** Restarts session */
	static public void restart() {
		
		if ( !isAvailable() )
			return;
		
		try {
			processor.restartSession();
		} catch( Throwable throwable ) {
			CrashReporter.logException( throwable );
		}
	}
	
	/** Sets service state */
	static public void setEnabled( boolean enabled ) {
		
		if ( !isAvailable() )
			return;
		
		try {
			processor.setEnabled( enabled );
		} catch( Throwable throwable ) {
			CrashReporter.logException( throwable );
		}
	}
	
	/** Suspends processing */
	static public void suspend() {
		
		if ( !isAvailable() )
			return;
		
		try {
			processor.suspendSession();
		} catch( Throwable throwable ) {
			CrashReporter.logException( throwable );
		}
	}
}
