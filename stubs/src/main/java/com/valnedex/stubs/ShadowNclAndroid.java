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

	/** The band answered a step or a request. */
	@Implementation
	protected static void nclXNext(int nymiHandle) {
		ShadowNcl.next(nymiHandle);
	}

	@Implementation
	protected static boolean nclXReceive(int nymiHandle, int entity, byte[] data) {
		return ShadowNcl.receive(nymiHandle, entity, data);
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

	@Implementation
	protected static int foundEntity(int nymiHandle, byte[] service) {
		return ShadowNcl.foundEntity(nymiHandle, ShadowNcl.uuid(service, 0, false));
	}

	@Implementation
	protected static void connected(int nymiHandle) {
		ShadowNcl.connected(nymiHandle);
	}

	@Implementation
	protected static void disconnected(int nymiHandle) {
		ShadowNcl.disconnected(nymiHandle);
	}
}
