/*
 * An artifact's portal type and hash; the hash keys its upload URL.
 */
package com.torronix.publish.protocols.v1.models.publish;

public record PublishArtifact(String type, String hash) {

    public String getType() {
        return type;
    }
}
