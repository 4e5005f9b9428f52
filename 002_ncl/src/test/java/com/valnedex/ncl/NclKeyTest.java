/*
 * Checks the band's key operations over an agreed connection: signature key pairs on each scheme,
 * signing and verifying, global keys bound to a partner that signed the band's advertisement,
 * session keys and random bytes. Each request returns at once, and its event comes with the next
 * update. Keys travel as raw 64-byte x‖y and signatures as raw 64-byte r‖s; the helpers at the end
 * build these from JCA keys.
 */
package com.valnedex.ncl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valnedex.stubs.Band;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NclKeyTest {

	private final NclHost host = new NclHost(true).inited();
	private final Band band = new Band(host.adapter, "F0:00:00:00:00:0A", -61, "fw");
	/**
	 * Field initializers run in order, so the host is inited before the band is agreed, and each
	 * test gets a newly connected band.
	 */
	private final int handle = host.agreed(band);

	@Test
	public void signaturesOfTheBandsKeysVerifyOnBothSchemes() {
		for (NclSignatureScheme scheme : NclSignatureScheme.values()) {
			assertTrue(Ncl.createSigKeyPair(handle, scheme));
			NclEventVk vk = host.single(NclEventVk.class);
			assertEquals(handle, vk.nymiHandle);
			NclMessage message = message(7);
			assertTrue(Ncl.sign(handle, vk.id, message));
			NclEventSig sig = host.single(NclEventSig.class);
			assertEquals(handle, sig.nymiHandle);
			assertTrue(Ncl.verify(vk.vk, message, sig.sig, scheme));

			// Flipping one bit of the message must make verification fail; the bit is then
			// restored so that the next check tests the signature alone.
			message.v[3] ^= 1;
			assertFalse(Ncl.verify(vk.vk, message, sig.sig, scheme));
			message.v[3] ^= 1;
			// Byte 40 lies in the s half of r‖s.
			sig.sig.v[40] ^= 1;
			assertFalse(Ncl.verify(vk.vk, message, sig.sig, scheme));
		}
	}

	@Test
	public void signingWithAnUnknownKeyIsABadValue() {
		// No key has been created on this band in this test, so any id is unknown and sign is
		// refused before anything is written to the band.
		NclVkId unknown = new NclVkId();
		unknown.v = new byte[16];
		assertFalse(Ncl.sign(handle, unknown, message(1)));
		assertEquals(NclErrorCode.NCL_ERROR_BAD_VALUE, Ncl.getErrorCode());
	}

	@Test
	public void globalSignatureNeedsTheAdvertisementSignedByThatPartner() throws Exception {
		NclAdv adv = new NclAdv();
		assertTrue(Ncl.getAdv(handle, adv));
		byte[] record = band.scanRecord();
		// The advertisement is the last 16 bytes of the scan record, its manufacturer data.
		assertArrayEquals(Arrays.copyOfRange(record, record.length - 16, record.length), adv.v);

		KeyPair partner = partnerKeys();
		NclSig signedAdv = new NclSig();
		// The partner signs the advertisement with its own private key; before any global signing,
		// the band checks that signature against the partner key.
		assertTrue(Ncl.signAdv(adv, message(2), privateKey(partner), signedAdv));
		NclPartnerPublicKey partnerKey = publicKey(partner);
		assertTrue(Ncl.createGlobalSigKeyPair(handle, partnerKey, signedAdv));
		NclEventGlobalVk globalVk = host.single(NclEventGlobalVk.class);
		assertEquals(handle, globalVk.nymiHandle);

		NclMessage message = message(9);
		assertTrue(Ncl.globalSign(handle, signedAdv, partnerKey, message));
		NclEventGlobalSig globalSig = host.single(NclEventGlobalSig.class);
		assertEquals(handle, globalSig.nymiHandle);
		// The global signature names the id of the global key created for this partner.
		assertArrayEquals(globalVk.id.v, globalSig.vkId.v);
		// Global keys are on the NIST P-256 curve, so they verify with that scheme.
		assertTrue(Ncl.verify(globalVk.vk, message, globalSig.sig, NclSignatureScheme.NCL_NIST256P));

		// A fresh partner did not sign the advertisement, so the signature check fails with
		// BAD_PARTNER_KEY.
		assertFalse(Ncl.globalSign(handle, signedAdv, publicKey(partnerKeys()), message));
		assertEquals(NclErrorCode.NCL_ERROR_BAD_PARTNER_KEY, Ncl.getErrorCode());
	}

	@Test
	public void sessionKeysComeBackByIdAndPrgGivesRandomBytes() {
		assertTrue(Ncl.createSk(handle));
		NclEventCreatedSk created = host.single(NclEventCreatedSk.class);
		assertEquals(handle, created.nymiHandle);
		assertTrue(Ncl.getSk(handle, created.id));
		NclEventGotSk got = host.single(NclEventGotSk.class);
		assertEquals(handle, got.nymiHandle);
		assertArrayEquals(created.sk.v, got.sk.v);

		// Flipping one bit of the id makes it name no stored session key.
		created.id.v[0] ^= 1;
		assertFalse(Ncl.getSk(handle, created.id));
		assertEquals(NclErrorCode.NCL_ERROR_BAD_VALUE, Ncl.getErrorCode());

		assertTrue(Ncl.prg(handle));
		NclEventPrg prg = host.single(NclEventPrg.class);
		assertEquals(handle, prg.nymiHandle);
		assertEquals(16, prg.value.v.length);
	}

	private static NclMessage message(int seed) {
		NclMessage message = new NclMessage();
		message.v = new byte[16];
		Arrays.fill(message.v, (byte) seed);
		return message;
	}

	private static KeyPair partnerKeys() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(new ECGenParameterSpec("secp256r1"));
		return generator.generateKeyPair();
	}

	private static NclPartnerPrivateKey privateKey(KeyPair pair) {
		NclPartnerPrivateKey key = new NclPartnerPrivateKey();
		// S is the private scalar, stored as 32 big-endian bytes.
		key.v = bytes32(((ECPrivateKey) pair.getPrivate()).getS());
		return key;
	}

	private static NclPartnerPublicKey publicKey(KeyPair pair) {
		NclPartnerPublicKey key = new NclPartnerPublicKey();
		java.security.spec.ECPoint w = ((ECPublicKey) pair.getPublic()).getW();
		key.v = new byte[64];
		// x then y, each as 32 bytes, the same raw layout the band uses for its own public keys.
		System.arraycopy(bytes32(w.getAffineX()), 0, key.v, 0, 32);
		System.arraycopy(bytes32(w.getAffineY()), 0, key.v, 32, 32);
		return key;
	}

	/**
	 * BigInteger.toByteArray adds a sign byte when the top bit is set, giving 33 bytes, and gives
	 * fewer than 32 for small values. The last bytes, up to 32 of them, are right-aligned into 32.
	 * So a 33-byte array keeps bytes 1 to 32, and a 31-byte array lands in out[1..31] with out[0]
	 * zero.
	 */
	private static byte[] bytes32(BigInteger n) {
		byte[] b = n.toByteArray();
		byte[] out = new byte[32];
		int length = Math.min(b.length, 32);
		System.arraycopy(b, b.length - length, out, 32 - length, length);
		return out;
	}
}
