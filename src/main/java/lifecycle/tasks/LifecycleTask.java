package lifecycle.tasks;

/**
 * Type codes in use: 0 inflate, 1 create, 2 create view, 4 start, 5 resume.
 */
public interface LifecycleTask {
    // Identifies which lifecycle step the task performs.
    int getType();

    // Actually executes the action for the task.
    void execute();
}
