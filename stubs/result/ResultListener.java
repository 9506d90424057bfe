package result;

/** Stand-in for the activity-result callback type of the Browser plugin's version (not served). */
public interface ResultListener {
    void onResult(Object result);
}
