/*
 * Resolves publishing settings from the Gradle project, the environment and JVM system properties.
 * The Gradle version is captured at construction and the project version on first read; the portal
 * URL and login settings are read again on every call.
 */
package com.torronix.publish;

import org.gradle.api.Project;

class Config {
    public static final String PORTAL_URL_PROPERTY_ENV = "GRADLE_PORTAL_URL";
    public static final String PORTAL_URL_PROPERTY = "gradle.portal.url";
    private final Project project;
    private final String gradleVersion;
    private String version;

    public Config(Project project) {
        this.project = project;
        this.gradleVersion = project.getGradle().getGradleVersion();
    }

    /**
     * The environment variable wins whenever it is set, even to an empty string; only when it is
     * absent is the system property read, falling back to the built-in default.
     */
    public String getPortalUrl() {
        String inEnv = System.getenv(PORTAL_URL_PROPERTY_ENV);
        if (inEnv == null) {
            return System.getProperty(PORTAL_URL_PROPERTY, "https://plugins.gradle.org");
        } else {
            return inEnv;
        }
    }

    public String getGradleVersion() {
        return gradleVersion;
    }

    /**
     * Reads the project version lazily and keeps it, so changes to the project version after the
     * first call are not seen.
     */
    public String getVersion() {
        if (version == null) {
            version = project.getVersion().toString();
        }
        return version;
    }

    /**
     * Parsed on every call; a non-numeric property value throws NumberFormatException, as it does
     * in loginMaxWait.
     */
    public Long loginSleepInterval() {
        return Long.parseLong(System.getProperty("gradle.portal.login.sleep", "500"));
    }

    public Long loginMaxWait() {
        return Long.parseLong(System.getProperty("gradle.portal.login.wait", "300000"));
    }
}
