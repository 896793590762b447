/*
 * Loads /env.properties from the classpath into one shared instance when the class initializes,
 * then serves each setting through a getter that reads a single key. An IOException while loading
 * is logged rather than thrown. The properties then stay empty or partly filled, so getters can
 * return null for keys that were never read.
 */
package billing;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import logging.Logger;

public final class EnvironmentConfig {

	/**
	 * Built eagerly during class initialization, so the file is read once per class loader, before
	 * any caller can use it.
	 */
	private static final EnvironmentConfig instance = new EnvironmentConfig();

	private Properties properties;

	private EnvironmentConfig() {
		this.properties = new Properties();
		try (InputStream in = getClass().getResourceAsStream("/env.properties")) {
			this.properties.load(in);
		} catch (final IOException e) {
			Logger.error("Configuration", "Failed to initialize properties file");
			Logger.warn("Configuration", e.toString());
		}
	}

	public static EnvironmentConfig getInstance() {
		return instance;
	}

	public final boolean isDevelopment() {
		// Matches deployment.type against the development code ignoring case, so "DEV" or "Dev"
		// also count. The key must be present, because its value is dereferenced directly.
		return this.properties.getProperty("deployment.type").equalsIgnoreCase(DeploymentType.DEVELOPMENT.toString());
	}

	public final String getWebcontentUrl() {
		return this.properties.getProperty("url.webcontent");
	}

	public final String getWebcontentAssetUrl() {
		return this.properties.getProperty("url.webcontent.asset");
	}

	public final String getWebcontentUsername() {
		return this.properties.getProperty("webcontent.username");
	}

	public final String getWebcontentPassword() {
		return this.properties.getProperty("webcontent.password");
	}

	public final String getPrepareBaseUrl() {
		return this.properties.getProperty("url.prepare");
	}

	public final String getBuyBaseUrl() {
		return this.properties.getProperty("url.buy");
	}

	public final String getVerifyBaseUrl() {
		return this.properties.getProperty("url.verify");
	}

	public final String getDummyMoUrl() {
		return this.properties.getProperty("url.dummy.mo");
	}

	public final String getSdkVersion() {
		return this.properties.getProperty("sdk.version");
	}

}
