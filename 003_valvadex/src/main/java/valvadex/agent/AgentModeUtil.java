/*
 * Finds the agent's run mode once per process. The first getMode call does the lookup and caches
 * the result in a static field, and later calls return the cached string.
 */
package valvadex.agent;

import java.io.InputStream;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class AgentModeUtil {
    private static String agent_mode = null;

    // Reads the Agent-Mode attribute from the agent jar's manifest ("" if absent)
    public static String getMode() {
        if (agent_mode != null) {
            return agent_mode;
        }

        try {
            String className = AgentModeUtil.class.getSimpleName() + ".class";
            String classPath = AgentModeUtil.class.getResource(className).toString();

            // A URL that does not start with "jar" means the class came from a directory, where
            // there is no jar manifest to read.
            if (!classPath.startsWith("jar")) {
                // Class not from JAR
                agent_mode = "";
                return agent_mode;
            }

            // Class from JAR
            String manifestPath = classPath.substring(0, classPath.lastIndexOf("!") + 1) + "/META-INF/MANIFEST.MF";
            InputStream in = new URL(manifestPath).openStream();
            Manifest manifest = new Manifest(in);
            in.close();
            Attributes attributes = manifest.getMainAttributes();
            String mode = attributes.getValue("Agent-Mode");
            agent_mode = mode == null ? "" : mode;
        } catch (Throwable ex) {
            // Any failure, such as a missing resource or an unreadable manifest, caches "" so the
            // lookup is not tried again.
            agent_mode = "";
        }
        return agent_mode;
    }
}
