/*
 * Provides a bare application for the framework's tests. start() launches it once through Starter,
 * and later calls get the same instance back. Its inner Context gives windows the application, UI
 * manager, platform and localization by handing on to the outer instance.
 */
package test.de.welribex.base;

import de.welribex.base.Starter;
import de.welribex.base.application.AbstractApplication;
import de.welribex.base.application.ApplicationContext;
import de.welribex.base.application.LocalizationProvider;
import de.welribex.base.ui.UIManager;
import de.welribex.system.Platform;

/**
 * A bare application for the framework's tests, started through {@link Starter} on the Windows platform.
 */
public class TestApplication extends AbstractApplication<TestApplication.Context> {

	private final Context context = new Context();

	/**
	 * Synchronized and idempotent: if Starter already holds a TestApplication, that instance is
	 * returned, so test classes share one started application along with its UI manager and
	 * preferences.
	 */
	public static synchronized TestApplication start() {
		if (Starter.getApplication() instanceof TestApplication) {
			return (TestApplication) Starter.getApplication();
		}
		TestApplication application = new TestApplication();
		// The platform is set before starting, so startup sees Windows whatever system runs the
		// tests.
		application.setPlatform(Platform.WINDOWS);
		Starter.startApplication(application, new String[0]);
		return application;
	}

	@Override
	public boolean isAgent() {
		return false;
	}

	@Override
	public String getApplicationName() {
		return "Framework Test";
	}

	@Override
	public double getApplicationVersion() {
		return 1.0;
	}

	@Override
	public VersionType getApplicationVersionType() {
		return VersionType.FINAL;
	}

	@Override
	public Context getApplicationContext() {
		return context;
	}

	@Override
	public void run(String[] args) {
	}

	@Override
	public void handleAbout() {
	}

	@Override
	protected void processShutdown() {
	}

	@Override
	public boolean handleQuit() {
		return true;
	}

	public class Context implements ApplicationContext<TestApplication> {
		@Override
		public TestApplication getApplication() {
			return TestApplication.this;
		}

		@Override
		public LocalizationProvider getLocalizationProvider() {
			// The application itself is the localization provider, which compiles only because
			// AbstractApplication is a LocalizationProvider.
			return TestApplication.this;
		}

		@Override
		public UIManager getUIManager() {
			return TestApplication.this.getUIManager();
		}

		@Override
		public Platform getPlatform() {
			return TestApplication.this.getPlatform();
		}
	}
}
