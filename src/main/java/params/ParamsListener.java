package params;

/**
 * Marks a listener of the params config.
 */
public interface ParamsListener {
}
