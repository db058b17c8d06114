package androidx.databinding;

/** The app declares no BindingAdapters with instance methods, so the component has no members. */
public interface DataBindingComponent {}
