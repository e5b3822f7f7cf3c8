// Stand-in for androidx.databinding.DataBindingUtil (databinding-runtime is not on Maven Central),
// including the part of the generated DataBinderMapperImpl that maps a layout to its binding class.
package androidx.databinding;

import android.view.View;

import java.util.Locale;

public class DataBindingUtil {
    /** Package of the hand-kept *BindingImpl classes. */
    private static final String BINDING_PACKAGE = "com.sollerix.fanli.android.databinding.";

    /** Binds a view inflated from a layout whose root carries the tag "layout/<name>_0". */
    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T bind(View root) {
        return (T) bind(null, root);
    }

    /**
     * Finds the binding class by naming convention: "layout/fragment_save_v2_0" gives
     * FragmentSaveV2BindingImpl. A view already bound returns its binding.
     */
    static ViewDataBinding bind(DataBindingComponent component, View root) {
        Object tag = root.getTag();
        if (tag instanceof ViewDataBinding) {
            return (ViewDataBinding) tag;
        }
        if (!(tag instanceof String) || !((String) tag).startsWith("layout/")) {
            throw new IllegalArgumentException("View is not a binding layout. Tag: " + tag);
        }
        String name = ((String) tag).substring(7, ((String) tag).lastIndexOf('_'));
        StringBuilder className = new StringBuilder(BINDING_PACKAGE);
        for (String part : name.split("_")) {
            className.append(part.substring(0, 1).toUpperCase(Locale.ROOT)).append(part.substring(1));
        }
        try {
            return (ViewDataBinding) Class.forName(className.append("BindingImpl").toString())
                    .getConstructor(DataBindingComponent.class, View.class)
                    .newInstance(component, root);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No binding for layout " + name, e);
        }
    }
}
