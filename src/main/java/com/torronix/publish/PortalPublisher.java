/*
 * Publishes each plugin version in two steps: a JSON POST announcing the version with shared Maven
 * coordinates and artifact list, then one PUT per artifact file to the URL the portal returned for
 * that artifact's hash. The portal URL comes from a Config built from the Gradle project. Every
 * reply passes through send, so a non-200 status throws and stops the loop, leaving earlier
 * requests already published.
 */
package com.torronix.publish;

import com.google.gson.Gson;
import com.torronix.publish.protocols.v1.models.publish.PublishArtifact;
import com.torronix.publish.protocols.v1.models.publish.PublishMavenCoordinates;
import com.torronix.publish.protocols.v1.models.publish.PublishNewVersionRequest;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.gradle.api.GradleException;
import org.gradle.api.Project;
import org.gradle.api.logging.Logger;
import org.gradle.api.logging.Logging;

/** Publishes new plugin versions to the plugin portal. */
class PortalPublisher {

    private static final Logger LOGGER = Logging.getLogger(PortalPublisher.class);

    private static final Gson GSON = new Gson();

    private final Config config;

    /**
     * Parsed reply: publishTo maps artifact hash to upload URL on success, errorMessage holds the
     * portal's text on failure; keys missing from the JSON stay null.
     */
    private record Answer(Map<String, String> publishTo, String errorMessage) {
    }

    PortalPublisher(Project project) {
        this.config = new Config(project);
    }

    void publishToPortal(List<PublishNewVersionRequest> requests, PublishMavenCoordinates coordinates, Map<PublishArtifact, File> artifacts) throws IOException, InterruptedException {
        HttpClient client = HttpClient.newHttpClient();
        for (PublishNewVersionRequest request : requests) {
            // Every request is mutated to carry the same coordinates and artifacts, so all
            // versions share one set of files.
            request.setMavenCoordinates(coordinates);
            request.setArtifacts(List.copyOf(artifacts.keySet()));
            URI newVersion = URI.create(config.getPortalUrl() + "/api/v1/publish/versions/new/" + request.getPluginId());
            Answer answer = send(client, HttpRequest.newBuilder(newVersion).header("Content-Type", "application/json").POST(BodyPublishers.ofString(GSON.toJson(request))));

            for (Map.Entry<PublishArtifact, File> artifact : artifacts.entrySet()) {
                // The upload URL is found by the artifact's hash; a hash the portal left out gives
                // null, and URI.create then throws.
                URI upload = URI.create(answer.publishTo().get(artifact.getKey().hash()));
                send(client, HttpRequest.newBuilder(upload).PUT(BodyPublishers.ofFile(artifact.getValue().toPath())));
            }
            LOGGER.lifecycle("Published {} version {} to {}", request.getPluginId(), request.getPluginVersion(), newVersion);
        }
    }

    private static Answer send(HttpClient client, HttpRequest.Builder request) throws IOException, InterruptedException {
        HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
        // The body is parsed before the status check so a failed reply's errorMessage can go into
        // the exception message.
        Answer answer = GSON.fromJson(response.body(), Answer.class);
        if (response.statusCode() != 200) {
            throw new GradleException("Failed to publish to the plugin portal (" + response.statusCode() + "): " + answer.errorMessage());
        }
        return answer;
    }
}
