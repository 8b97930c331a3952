package org.microemu.android;

import java.lang.reflect.Field;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric leaves every javax.* class to the JVM's own class loader. The MIDP runtime of this
 * app lives in javax.microedition.*, so it is loaded in the sandbox with the rest of the app;
 * otherwise it would see another copy of the app's classes and of Android.
 */
public class AppTestRunner extends RobolectricTestRunner {

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new MidpConfiguration(super.createClassLoaderConfig(method));
	}

	private static final class MidpConfiguration extends InstrumentationConfiguration {

		@SuppressWarnings("unchecked")
		MidpConfiguration(InstrumentationConfiguration base) {
			super(field(base, "classNameTranslations"), field(base, "interceptedMethods"),
					field(base, "instrumentedPackages"), field(base, "instrumentedClasses"),
					field(base, "classesToNotAcquire"), field(base, "packagesToNotAcquire"),
					field(base, "classesToNotInstrument"), field(base, "packagesToNotInstrument"),
					field(base, "classesToNotInstrumentRegex"));
		}

		@SuppressWarnings("unchecked")
		private static <T> T field(InstrumentationConfiguration base, String name) {
			try {
				Field field = InstrumentationConfiguration.class.getDeclaredField(name);
				field.setAccessible(true);
				return (T) field.get(base);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public boolean shouldAcquire(String name) {
			return name.startsWith("javax.microedition.") && !name.startsWith("javax.microedition.khronos.")
					|| super.shouldAcquire(name);
		}
	}
}
