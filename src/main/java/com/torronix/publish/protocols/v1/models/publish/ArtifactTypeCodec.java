package com.torronix.publish.protocols.v1.models.publish;

import java.util.Set;

/** Names the portal's type of an artifact from its extension and classifier; signatures keep ".asc". */
public class ArtifactTypeCodec {

    private static final Set<String> TYPES = Set.of("jar", "pom", "sources-jar", "javadoc-jar", "groovydoc-jar");

    /**
     * For example, classifier "sources" with extension "jar.asc" gives "sources-jar.asc", which is
     * accepted because "sources-jar" is known.
     */
    public static String encode(String extension, String classifier) {
        String type = classifier == null ? extension : classifier + "-" + extension;
        if (!TYPES.contains(type.replaceFirst("\\.asc$", ""))) {
            throw new IllegalArgumentException("Unknown artifact type: " + type);
        }
        return type;
    }
}
