/*
 * Stand-in for the maker's native library sima24api (not available): calls the store's @Resetter
 * after each test, as Robolectric does for its own shadows (found through
 * META-INF/services/org.robolectric.internal.ShadowProvider). It names no shadows and no
 * packages: robolectric.properties does.
 */
package no.syromex;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

public class Sima24StoreResetter implements ShadowProvider {

	@Override
	public void reset(ClassTracker classTracker) {
		Sima24Store.reset();
	}

	@Override
	public String[] getProvidedPackageNames() {
		return new String[0];
	}

	@Override
	public Collection<Map.Entry<String, String>> getShadows() {
		return Collections.emptyList();
	}
}
