package com.torronix.publish;

import org.gradle.api.Project;
import org.gradle.internal.classpath.Instrumented;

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

    public String getPortalUrl() {
        String inEnv = Instrumented.getenv(PORTAL_URL_PROPERTY_ENV, "com.torronix.publish.Config");
        if (inEnv == null) {
            return Instrumented.systemProperty(PORTAL_URL_PROPERTY, "https://plugins.gradle.org", "com.torronix.publish.Config");
        } else {
            return inEnv;
        }
    }

    public String getGradleVersion() {
        return gradleVersion;
    }

    public String getVersion() {
        if (version == null) {
            version = project.getVersion().toString();
        }
        return version;
    }

    public Long loginSleepInterval() {
        return Long.parseLong(Instrumented.systemProperty("gradle.portal.login.sleep", "500", "com.torronix.publish.Config"));
    }

    public Long loginMaxWait() {
        return Long.parseLong(Instrumented.systemProperty("gradle.portal.login.wait", "300000", "com.torronix.publish.Config"));
    }
}
