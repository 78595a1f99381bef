// Stand-in for the data binding runtime helper that the generated bindings call (no served
// library holds it at version 1.3.1).
package android.databinding;

public class DynamicUtil {

    public static boolean safeUnbox(Boolean boxed) {
        return boxed == null ? false : boxed;
    }
}
