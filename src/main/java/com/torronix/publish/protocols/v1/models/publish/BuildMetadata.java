/*
 * Build detail for a new-version request: only the Gradle version.
 */
package com.torronix.publish.protocols.v1.models.publish;

public record BuildMetadata(String gradleVersion) {
}
