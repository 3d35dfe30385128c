import java.io.File;

import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.testfixtures.ProjectBuilder;

/**
 * Does Gradle's part for the example: builds a Project on a project folder, applies the KWire
 * plugin by its id and runs the actions of its three tasks in order.
 */
public class RunTasks {
    public static void main(String[] args) {
        File projectDir = new File(args[0]).getAbsoluteFile();
        Project project = ProjectBuilder.builder()
                .withProjectDir(projectDir)
                .withGradleUserHomeDir(new File(projectDir, "build/gradle-user-home"))
                .build();
        project.getPluginManager().apply("net.cydarix.kwire");
        for (String name : new String[] {"generateRpcMetadata", "generateRpcClient", "generateRpcServer"}) {
            Task task = project.getTasks().getByName(name);
            System.out.println("> Task :" + name);
            for (Action<? super Task> action : task.getActions()) {
                action.execute(task);
            }
        }
    }
}
