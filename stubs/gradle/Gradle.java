// Stand-in for the `gradle` command, which no registry serves here: `Gradle DIR TASK...` applies
// DIR/build.gradle to a ProjectBuilder project and runs the named tasks' actions in order.
package gradle;

import java.io.File;
import java.util.Map;

import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.testfixtures.ProjectBuilder;

public class Gradle {

    public static void main(String[] args) {
        try {
            Project project = ProjectBuilder.builder().withProjectDir(new File(args[0])).build();
            project.apply(Map.of("from", "build.gradle"));
            for (int i = 1; i < args.length; i++) {
                Task task = project.getTasks().getByName(args[i]);
                // Unlike the gradle command, this skips the tasks' dependencies.
                task.getActions().forEach(action -> action.execute(task));
            }
            // Gradle leaves threads behind that would keep the JVM alive
            System.exit(0);
        } catch (Exception failure) {
            System.out.println("FAILURE: " + failure.getMessage());
            System.exit(1);
        }
    }
}
