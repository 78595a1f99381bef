package android.databinding;

/**
 * The component that the data bindings take. The app's binding adapters are all static, so it
 * needs no members.
 */
public interface DataBindingComponent {
}
