/*
 * Maven group, artifact and version sent with each new-version request.
 */
package com.torronix.publish.protocols.v1.models.publish;

public record PublishMavenCoordinates(String groupId, String artifactId, String version) {
}
