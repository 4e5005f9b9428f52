/*
 * Stand-in for the native SDK library's side of the radio bridge: a Robolectric shadow of the
 * package-private com.valnedex.ncl.NclAndroid, whose native methods are how the library tells the
 * native side of the adapter, advertisements, connections and data. The native side's state lives
 * in ShadowNcl.
 */
package com.valnedex.stubs;

import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.valnedex.ncl.NclAndroid", isInAndroidSdk = false)
public class ShadowNclAndroid {

	@Implementation
	protected static void nclXInited() {
		ShadowNcl.state = ShadowNcl.GOOD;
	}

	/** Is the library waiting for the adapter to turn on? */
	@Implementation
	protected static boolean nclXCheckIniting() {
		return ShadowNcl.state == ShadowNcl.INITING;
	}

	@Implementation
	protected static boolean nclXCheckGood() {
		return ShadowNcl.state == ShadowNcl.GOOD;
	}

	/** The adapter turned off under a working library. */
	@Implementation
	protected static void nclXFailed() {
		ShadowNcl.state = ShadowNcl.FAILED;
		ShadowNcl.send(ShadowNcl.ERROR, "NclEventError", "code",
				ShadowNcl.constant("NclErrorCode", "NCL_ERROR_NCL_FAILED"));
	}

	/** An event that NclAndroid made itself. */
	@Implementation
	protected static void nclCallback(byte[] buf) {
		ShadowNcl.queue(buf.clone());
	}

	@Implementation
	protected static int advertisement(byte[] address, int rssi, byte[] scanData) {
		return ShadowNcl.advertisement(new String(address, StandardCharsets.US_ASCII), rssi,
				scanData);
	}
}
