/*
 * Answers every lookup with nothing: both getDataBinder forms return null, getLayoutId returns 0
 * for any tag and convertBrIdToString returns null for any id, so no layout gets a binding.
 */
package android.databinding;

import android.view.View;

/**
 * Maps layouts to their binding classes for DataBindingUtil. None of the layouts that
 * DataBindingUtil binds here (the frame's stubs) has a binding class of its own.
 */
class DataBinderMapper {

    static int TARGET_MIN_SDK = 14;

    public DataBinderMapper() {
    }

    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        return null;
    }

    ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        return null;
    }

    int getLayoutId(String tag) {
        return 0;
    }

    String convertBrIdToString(int id) {
        return null;
    }
}
