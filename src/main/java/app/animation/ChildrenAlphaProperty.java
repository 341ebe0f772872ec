package app.animation;

import android.util.Property;
import android.view.ViewGroup;

import app.resources2.f_2;

/**
 * A property for animating the alpha of all children of a ViewGroup at the same time. The current
 * value is kept as a tag on the ViewGroup.
 */
public class ChildrenAlphaProperty extends Property<ViewGroup, Float> {

    public static final Property<ViewGroup, Float> CHILDREN_ALPHA = new ChildrenAlphaProperty("childrenAlpha");

    private ChildrenAlphaProperty(String name) {
        super(Float.class, name);
    }

    @Override
    public Float get(ViewGroup group) {
        Float value = (Float) group.getTag(f_2.C);
        return value != null ? value : 1.0f;
    }

    @Override
    public void set(ViewGroup group, Float value) {
        float alpha = value;
        group.setTag(f_2.C, alpha);
        int numChildren = group.getChildCount();
        for (int i = 0; i < numChildren; i++) {
            group.getChildAt(i).setAlpha(alpha);
        }
    }
}
