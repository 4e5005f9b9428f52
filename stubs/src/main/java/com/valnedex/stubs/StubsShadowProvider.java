/*
 * Robolectric calls the @Resetter of a shadow only through a ShadowProvider, which its annotation
 * processor would generate; this is that provider, written out. It resets the native stand-in's
 * state before each test. The shadows themselves are registered by robolectric.properties.
 */
package com.valnedex.stubs;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

public class StubsShadowProvider implements ShadowProvider {

	@Override
	public void reset(ClassTracker classTracker) {
		ShadowNcl.reset();
	}

	@Override
	public String[] getProvidedPackageNames() {
		// Robolectric's generated providers list their shadowed packages here; this one lists
		// none.
		return new String[0];
	}

	@Override
	public Collection<Map.Entry<String, String>> getShadows() {
		return Collections.emptyList();
	}
}
