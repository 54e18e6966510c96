/*
 * Stand-in for the data binding runtime's DataBindingUtil (androidx.databinding, not served here):
 * inflates a layout and returns the binding class made for it, <package>.databinding.<LayoutName>Binding,
 * built with the layout's root view.
 */
package androidx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class DataBindingUtil {

    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent,
                                                        boolean attachToParent) {
        View root = inflater.inflate(layoutId, parent, false);
        // A null parent with attachToParent true throws NullPointerException here. The library
        // instead inflates the layout without attaching it.
        if (attachToParent) parent.addView(root);
        StringBuilder name = new StringBuilder();
        for (String part : inflater.getContext().getResources().getResourceEntryName(layoutId).split("_")) {
            name.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        try {
            return (T) Class.forName(inflater.getContext().getPackageName() + ".databinding." + name + "Binding")
                    .getConstructor(View.class).newInstance(root);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No binding for layout " + name, e);
        }
    }
}
