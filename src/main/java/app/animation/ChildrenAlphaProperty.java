package app.animation;

import android.util.Property;
import android.view.ViewGroup;

import com.google.android.material.R;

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
        Float value = (Float) group.getTag(R.id.mtrl_internal_children_alpha_tag);
        return value != null ? value : 1.0f;
    }

    @Override
    public void set(ViewGroup group, Float value) {
        float alpha = value;
        group.setTag(R.id.mtrl_internal_children_alpha_tag, alpha);
        int numChildren = group.getChildCount();
        for (int i = 0; i < numChildren; i++) {
            group.getChildAt(i).setAlpha(alpha);
        }
    }
}
