/*
 * Checks the text Ncl.info gives while the library is not loaded: it names the build commit and
 * the Android native flavor.
 */
package com.valnedex.ncl;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NclInfoTest {

	@Test
	public void infoBeforeInitNamesCommitAndFlavor() {
		new NclHost(true);
		String info = Ncl.info();
		assertTrue(info, info.startsWith("NCL built on commit 1904fab696fa626acab28017dc32ccae149a701b\n"));
		assertTrue(info, info.contains("NCL flavor is Android  native"));
	}
}
