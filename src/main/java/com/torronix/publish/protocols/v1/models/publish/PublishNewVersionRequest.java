/*
 * Mutable JSON body announcing one plugin version, filled through setters and serialized by Gson
 * field by field, so the field names become the JSON keys. Only pluginId and pluginVersion can be
 * read back, which the publisher uses for the endpoint URL and its log line. Gson leaves out null
 * fields by default, so anything never set is absent from the body.
 */
package com.torronix.publish.protocols.v1.models.publish;

import java.util.List;

public class PublishNewVersionRequest {

    private BuildMetadata buildMetadata;
    private String pluginId;
    private String pluginVersion;
    private String displayName;
    private String description;
    private List<String> tags;
    private String webSite;
    private String vcsUrl;
    private PublishMavenCoordinates mavenCoordinates;
    private List<PublishArtifact> artifacts;

    public String getPluginId() {
        return pluginId;
    }

    public String getPluginVersion() {
        return pluginVersion;
    }

    public void setBuildMetadata(BuildMetadata buildMetadata) {
        this.buildMetadata = buildMetadata;
    }

    public void setPluginId(String pluginId) {
        this.pluginId = pluginId;
    }

    public void setPluginVersion(String pluginVersion) {
        this.pluginVersion = pluginVersion;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public void setWebSite(String webSite) {
        this.webSite = webSite;
    }

    public void setVcsUrl(String vcsUrl) {
        this.vcsUrl = vcsUrl;
    }

    public void setMavenCoordinates(PublishMavenCoordinates mavenCoordinates) {
        this.mavenCoordinates = mavenCoordinates;
    }

    /**
     * The publisher sets this to a copy of its artifact map's keys on every request.
     */
    public void setArtifacts(List<PublishArtifact> artifacts) {
        this.artifacts = artifacts;
    }
}
