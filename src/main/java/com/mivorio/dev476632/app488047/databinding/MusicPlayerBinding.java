/*
 * Binds a layout rooted in a drawer that holds a coordinator, a background image, banner views and
 * two view stubs, exposing each as a public final field. The constructor fills a ten-slot array
 * from the view tree, casts each slot into its field, tags the root and schedules a first bind. No
 * variables or observed fields are kept, so a rebind clears one dirty flag and then binds
 * whichever stub layouts are inflated.
 */
package com.mivorio.dev476632.app488047.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.ViewStubProxy;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.Space;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mivorio.dev476632.app488047.R;

public final class MusicPlayerBinding extends ViewDataBinding {

    /**
     * Null, so mapBindings resolves no included layouts.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps each view id to its slot in the bindings array; slots 0 and 1 are absent because those
     * views are located by their binding tags instead of by id.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        sViewsWithIds.put(R.id.background_image, 2);
        sViewsWithIds.put(R.id.app_bar, 3);
        sViewsWithIds.put(R.id.music_controls, 4);
        sViewsWithIds.put(R.id.bannerScrimStart, 5);
        sViewsWithIds.put(R.id.bannerScrim, 6);
        sViewsWithIds.put(R.id.bannerDivider, 7);
        sViewsWithIds.put(R.id.bannerAdStaticContainer, 8);
        sViewsWithIds.put(R.id.contentAdLayout, 9);
    }
    // views
    public final ViewStubProxy appBarStub;
    public final ImageView backgroundImage;
    public final FrameLayout bannerAdStaticContainer;
    public final View bannerDivider;
    public final View bannerScrim;
    public final Space bannerScrimStart;
    public final LinearLayout contentAdLayout;
    public final DrawerLayout drawerLayout;
    public final CoordinatorLayout coordinatorLayout;
    public final ViewStubProxy musicControlsStub;
    /**
     * All bits start set, so hasPendingBindings() reports pending work until executeBindings() first clears it.
     */
    private long mDirtyFlags = -1;

    public MusicPlayerBinding(DataBindingComponent bindingComponent, View root) {
        // The 0 means no observable fields are tracked, which is why onFieldChange has nothing to
        // react to.
        super(bindingComponent, root, 0);
        // Walks the tree under root into 10 slots; for example R.id.app_bar lands in slot 3, which
        // becomes appBarStub below.
        final Object[] bindings = mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds);
        this.appBarStub = new ViewStubProxy((ViewStub) bindings[3]);
        // Links the stub to this binding so the layout it inflates is tied to this one.
        this.appBarStub.setContainingBinding(this);
        this.backgroundImage = (ImageView) bindings[2];
        this.bannerAdStaticContainer = (FrameLayout) bindings[8];
        this.bannerDivider = (View) bindings[7];
        this.bannerScrim = (View) bindings[6];
        this.bannerScrimStart = (Space) bindings[5];
        this.contentAdLayout = (LinearLayout) bindings[9];
        this.drawerLayout = (DrawerLayout) bindings[0];
        // Clears the tag mapBindings used to find this view; the coordinator in slot 1 is handled
        // the same way.
        this.drawerLayout.setTag(null);
        this.coordinatorLayout = (CoordinatorLayout) bindings[1];
        this.coordinatorLayout.setTag(null);
        this.musicControlsStub = new ViewStubProxy((ViewStub) bindings[4]);
        this.musicControlsStub.setContainingBinding(this);
        // Tags the root with this binding so it can be looked up from the view.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    protected final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public final boolean setVariable(int variableId, Object value) {
        // Accepts any id and value without storing either, reporting each as set.
        return true;
    }

    // Runs the bindings of the stubs that have been inflated
    @Override
    protected final void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
        // A stub that has not been inflated has no binding and is skipped.
        if (appBarStub.getBinding() != null) {
            executeBindingsOn(appBarStub.getBinding());
        }
        if (musicControlsStub.getBinding() != null) {
            executeBindingsOn(musicControlsStub.getBinding());
        }
    }

    @Override
    public final void invalidateAll() {
        synchronized(this) {
            // Set under the lock before requestRebind() is called, so hasPendingBindings() already reports pending work.
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized(this) {
            // Only this binding's flag counts; pending work inside the stub bindings is not
            // checked.
            return mDirtyFlags != 0;
        }
    }
}
