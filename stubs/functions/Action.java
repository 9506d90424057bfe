package functions;

/** Stand-in for the no-argument function type of the Filesystem plugin's version (not served). */
public interface Action {
    Object invoke();
}
