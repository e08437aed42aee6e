/*
 * Tests PublishExistingTask on files laid out as a Maven repository in a temporary folder that is
 * also the project folder. Tasks are registered with fixed plugin metadata and their actions run
 * directly, without a Gradle build.
 */
package com.torronix.publish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.gradle.api.GradleException;
import org.gradle.api.Task;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import portal.PluginPortal;

class PublishExistingTaskTest {

    @TempDir
    Path dir;

    private PublishExistingTask task() {
        return ProjectBuilder.builder().withProjectDir(dir.toFile()).build().getTasks().register("publishExisting", PublishExistingTask.class, task -> {
            task.getFileRepositoryRoot().set(dir.toFile());
            task.getPluginCoordinates().set("com.example:greeting:1.0");
            task.getPluginId().set("com.example.greeting");
            task.getPluginVersion().set("1.0");
            task.getDisplayName().set("name");
            task.getPluginDescription().set("description");
            task.getWebsite().set("site");
            task.getVcsUrl().set("vcs");
            task.getTags().set(List.of("tag"));
        }).get();
    }

    private static void run(Task task) {
        task.getActions().forEach(action -> action.execute(task));
    }

    private Path file(String suffix) throws IOException {
        Path file = dir.resolve("com/example/greeting/1.0/greeting-1.0" + suffix);
        Files.createDirectories(file.getParent());
        // Each file holds its own suffix as content, so a stored upload shows which file it came
        // from; ".pom" gives greeting-1.0.pom containing ".pom".
        return Files.writeString(file, suffix);
    }

    private static String failure(Task task) {
        return assertThrows(IllegalStateException.class, () -> run(task)).getMessage();
    }

    @Test
    void refusesAVersionWithoutArtifactsMainJarOrPom() throws IOException {
        PublishExistingTask task = task();
        String folder = " to publish in '" + dir.resolve("com/example/greeting/1.0") + "'";
        // A checksum file alone counts as no artifact at all.
        file(".jar.md5");
        assertEquals("Could not find any artifacts" + folder, failure(task));
        Path pom = file(".pom");
        assertEquals("Could not find a main jar artifact" + folder, failure(task));
        // Removing the pom before adding the jar isolates the missing-pom case.
        Files.delete(pom);
        file(".jar");
        assertEquals("Could not find a maven pom" + folder, failure(task));
    }

    @Test
    void publishesTheArtifactsToThePortalOnce() throws Exception {
        PluginPortal portal = new PluginPortal(0, dir.resolve("portal"));
        // Port 0 lets the system pick a free port; the property points the task at this server.
        System.setProperty(Config.PORTAL_URL_PROPERTY, portal.url());
        PublishExistingTask task = task();
        for (String suffix : List.of(".jar", ".pom", "-sources.jar", ".jar.asc", ".jar.sha256", ".module")) {
            file(suffix);
        }
        run(task);

        // Of the six files only four reach the portal, each stored under its type: .jar.sha256 and
        // .module are skipped, and the signature's type keeps ".asc".
        Map<String, String> sent = Map.of("jar", ".jar", "pom", ".pom", "sources-jar", "-sources.jar", "jar.asc", ".jar.asc");
        Path stored = dir.resolve("portal/com.example.greeting/1.0");
        assertEquals(sent.keySet(), Set.of(stored.toFile().list()));
        for (Map.Entry<String, String> artifact : sent.entrySet()) {
            assertEquals(artifact.getValue(), Files.readString(stored.resolve(artifact.getKey())));
        }
        // A second run is refused with the portal's 400 message, which send wraps in a
        // GradleException.
        assertEquals("Failed to publish to the plugin portal (400): Plugin com.example.greeting version 1.0 has already been published",
                assertThrows(GradleException.class, () -> run(task)).getMessage());
    }
}
