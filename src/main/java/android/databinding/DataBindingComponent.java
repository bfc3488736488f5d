package android.databinding;

/**
 * The component the data binding runtime hands to every binding. This app binds through static
 * adapters only, so it declares no adapter getters.
 */
public interface DataBindingComponent {
}
