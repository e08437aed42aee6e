/*
 * Publishes a plugin version that already sits in a Maven-style file repository to the plugin
 * portal. The task action builds one publish request from the task's input properties, parses the
 * plugin coordinates into group, module and version, and derives that version's directory under
 * the repository root. Each file found there is hashed and classified into a map keyed by
 * PublishArtifact. The map must hold at least a jar and a pom before PortalPublisher receives the
 * requests, the coordinates and the files in a single call.
 */
package com.torronix.publish;

import com.torronix.publish.protocols.v1.models.publish.ArtifactTypeCodec;
import com.torronix.publish.protocols.v1.models.publish.BuildMetadata;
import com.torronix.publish.protocols.v1.models.publish.PublishArtifact;
import com.torronix.publish.protocols.v1.models.publish.PublishMavenCoordinates;
import com.torronix.publish.protocols.v1.models.publish.PublishNewVersionRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.gradle.api.DefaultTask;
import org.gradle.api.artifacts.component.ComponentIdentifier;
import org.gradle.api.artifacts.component.ModuleComponentIdentifier;
import org.gradle.api.file.Directory;
import org.gradle.api.file.DirectoryProperty;
import org.gradle.api.internal.notations.ComponentIdentifierParserFactory;
import org.gradle.api.logging.Logger;
import org.gradle.api.logging.Logging;
import org.gradle.api.provider.ListProperty;
import org.gradle.api.provider.Property;
import org.gradle.api.provider.Provider;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.InputDirectory;
import org.gradle.api.tasks.TaskAction;
import org.gradle.internal.typeconversion.NotationParser;

public abstract class PublishExistingTask extends DefaultTask {

    private static final Logger LOGGER = Logging.getLogger(PublishExistingTask.class);

    /**
     * Created when the task is instantiated, from the task's own project.
     */
    private final PortalPublisher portalPublisher = new PortalPublisher(getProject());

    @InputDirectory
    public abstract DirectoryProperty getFileRepositoryRoot();

    @Input
    public abstract Property<String> getPluginId();

    @Input
    public abstract Property<String> getPluginDescription();

    @Input
    public abstract Property<String> getDisplayName();

    @Input
    public abstract Property<String> getPluginVersion();

    @Input
    public abstract Property<String> getWebsite();

    @Input
    public abstract Property<String> getVcsUrl();

    @Input
    public abstract ListProperty<String> getTags();

    @Input
    public abstract Property<String> getPluginCoordinates();

    @TaskAction
    void publish() throws Exception {

        // Built before any file is read, so a required input property that is unset fails the task
        // before the repository is touched.
        List<PublishNewVersionRequest> requests = buildPublishRequests();

        // Parse the plugin coordinates and use them to find the repo directory
        var componentIdentifierParserFactory = new ComponentIdentifierParserFactory();
        NotationParser<Object, ComponentIdentifier> notationParser = componentIdentifierParserFactory.create();
        // The cast assumes the notation parses to a module identifier; any other identifier kind
        // ends in ClassCastException.
        ModuleComponentIdentifier componentIdentifier = (ModuleComponentIdentifier) getPluginCoordinates().map(notationParser::parseNotation).get();
        // For coordinates com.example:my-plugin:1.2, the directory is com/example/my-plugin/1.2
        // under the repository root.
        Provider<Directory> repoEntry = getFileRepositoryRoot().dir(componentIdentifier.getGroup().replace('.', '/') + "/" + componentIdentifier.getModule() + "/" + componentIdentifier.getVersion());

        Map<PublishArtifact, File> artifacts = collectArtifacts(componentIdentifier, repoEntry.get());

        // Runs before the upload, so nothing is sent when the jar or the pom is missing.
        validateArtifacts(artifacts, repoEntry);

        // Upload all the metadata and artifacts to the portal
        portalPublisher.publishToPortal(requests, new PublishMavenCoordinates(componentIdentifier.getGroup(), componentIdentifier.getModule(), componentIdentifier.getVersion()), artifacts);

    }

    /**
     * The empty check comes first to give a distinct message. After that, only artifacts whose
     * encoded type equals exactly jar or pom count toward the two required kinds.
     */
    private void validateArtifacts(Map<PublishArtifact, File> artifacts, Provider<Directory> repoEntry) {

        if (artifacts.isEmpty()) {
            throw new IllegalStateException("Could not find any artifacts to publish in '" + repoEntry.get().getAsFile() + "'");
        }



        boolean hasJar = false;
        boolean hasMetadata = false;

        for (PublishArtifact publishArtifact : artifacts.keySet()) {
            if (publishArtifact.getType().equals("jar")) {
                hasJar = true;
            } else if (publishArtifact.getType().equals("pom")) {
                hasMetadata = true;
            }
        }

        if (!hasJar) {
            throw new IllegalStateException("Could not find a main jar artifact to publish in '" + repoEntry.get().getAsFile() + "'");
        }

        if (!hasMetadata) {
            throw new IllegalStateException("Could not find a maven pom to publish in '" + repoEntry.get().getAsFile() + "'");
        }

    }

    void addAndHashArtifact(Map<PublishArtifact, File> artifacts, File file, String filePrefix) throws IOException {
        String fileName = file.getName();
        // Every occurrence of the prefix is removed, not only a leading one. With prefix
        // my-plugin-1.2, the file my-plugin-1.2-sources.jar leaves -sources.jar.
        String classifierAndExtension = fileName.replace(filePrefix, "");

        int extensionSeparator = classifierAndExtension.indexOf('.');

        String classifier = null;
        // In -sources.jar the dot is at index 8, so the classifier is the text from index 1 to 8,
        // sources, with the dash skipped. A dot at index 0, as in .jar, means there is no
        // classifier.
        if (extensionSeparator > 0) {
            classifier = classifierAndExtension.substring(1, extensionSeparator);
        }

        // With no dot the index is -1, so the whole remainder becomes the extension. With .jar.asc
        // the extension is jar.asc.
        String extension = classifierAndExtension.substring(extensionSeparator + 1);

        // Checksum files are skipped before the file is opened. The test is a substring match, so
        // any extension containing md5 or sha, such as jar.sha1, is dropped.
        if (extension.contains("md5") || extension.contains("sha")) {
            return;
        }

        // The try-with-resources closes the stream. Hashing happens before the type is encoded, so
        // a file of an unknown type is still read in full.
        try (FileInputStream fis = new FileInputStream(file)) {
            String hash = Hasher.hash(fis);

            try {
                String artifactType = ArtifactTypeCodec.encode(extension, classifier);
                artifacts.put(new PublishArtifact(artifactType, hash), file);
            } catch (IllegalArgumentException unknownType) {
                LOGGER.warn("Ignoring unknown artifact with type \"{}\" and classifier \"{}\".\n" +
                        "You can only upload normal jars, sources jars, javadoc jars and groovydoc jars\n" +
                        "with or without signatures to the Plugin Portal at this time.", extension, classifier);
            }
        }
    }

    /** Collects and hashes the artifacts of the given module version found in the repository directory. */
    private Map<PublishArtifact, File> collectArtifacts(ModuleComponentIdentifier identifier, Directory repoEntry) throws IOException {
        String module = identifier.getModule();
        String version = identifier.getVersion();
        String filePrefix = module + "-" + version;

        // The LinkedHashMap keeps the order in which the file tree returns the files.
        Map<PublishArtifact, File> artifacts = new LinkedHashMap<>();

        // A Gradle file tree also walks subdirectories, so nested files are passed to
        // addAndHashArtifact with the same prefix.
        for (File file : repoEntry.getAsFileTree().getFiles()) {
            addAndHashArtifact(artifacts, file, filePrefix);
        }
        return artifacts;
    }



    private List<PublishNewVersionRequest> buildPublishRequests() {
        // The publisher takes a list, but this task always sends exactly one request.
        List<PublishNewVersionRequest> reqs = new ArrayList<>();
        reqs.add(buildPublishRequest());
        return reqs;
    }

    private PublishNewVersionRequest buildPublishRequest() {
        PublishNewVersionRequest request = new PublishNewVersionRequest();

        // Records the Gradle version of the running build, not a configured one.
        BuildMetadata buildMetadata = new BuildMetadata(getProject().getGradle().getGradleVersion());
        request.setBuildMetadata(buildMetadata);

        request.setPluginId(getPluginId().get());
        // Falls back to the project's version when no plugin version is set.
        String pluginVersion = getPluginVersion().getOrElse(getProject().getVersion().toString());
        request.setPluginVersion(pluginVersion);

        request.setDisplayName(getDisplayName().get());
        request.setDescription(getPluginDescription().get());
        // Like the other get calls here, this throws if the property has no value.
        request.setTags(getTags().get());
        request.setWebSite(getWebsite().get());
        request.setVcsUrl(getVcsUrl().get());

        return request;
    }

}
