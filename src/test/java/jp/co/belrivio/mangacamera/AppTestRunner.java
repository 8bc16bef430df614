/*
 * Runs the app's tests under Robolectric with a class loader that does not instrument
 * org.apache.http classes.
 */
package jp.co.belrivio.mangacamera;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/** Keeps HttpClient 4.5 out of the sandbox, so android-all's older org.apache.http copies don't serve. */
public class AppTestRunner extends RobolectricTestRunner {

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Builds on the default configuration for each test method, so the package exclusion is
		// the only rule that differs.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.").build();
	}
}
