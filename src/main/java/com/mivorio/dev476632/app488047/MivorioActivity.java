/*
 * Builds each screen's shared frame in onCreate. It inflates one of two bound layouts, makes it
 * the activity's content, adds a toolbar from a stub when one is enabled, and then gives the
 * screen either an Up button or a drawer toggle with a list of screens. The subclass's
 * setContentView() runs last and goes through the overridden setContentView(int), which inflates
 * into the frame's content_frame. onPostCreate syncs the toggle, reports the toolbar colors and
 * posts onDelayedAdLoad. Up on a detail screen starts its parent again only when isParentReachable
 * says so.
 */
package com.mivorio.dev476632.app488047;

import android.content.Intent;
import android.databinding.ViewStubProxy;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.mivorio.dev476632.app488047.databinding.MusicPlayerBinding;
import com.mivorio.dev476632.app488047.databinding.MusicPlayerDrawerBinding;

/**
 * The frame every screen sits in: a toolbar, the screen's own layout, the controls stub and the
 * ad banner. A top-level screen gets a drawer listing the screens of activity_000_classes; a
 * detail screen gets an Up button instead.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * A screen's parent, the activity its manifest entry names, is reachable when the screen lists
     * it among getParentClassNamesArray(). Every caller passes the style "material"; the answer
     * does not depend on it.
     */
    public static class ParentChecker {

        public boolean isReachable(MivorioActivity activity, String style) {
            // The parent is read from the screen's manifest entry. A screen without one is never
            // reachable.
            String parent = NavUtils.getParentActivityName(activity);
            if (parent == null)
                return false;
            String prefix = activity.getPackageName() + ".";
            // Example: with the parent "<package>.PodcastScreen" and an array that holds
            // "PodcastScreen", the full names match and true is returned.
            for (String className : activity.getParentClassNamesArray()) {
                if (parent.equals(prefix + className))
                    return true;
            }
            return false;
        }
    }

    /**
     * The root of whichever layout onCreate inflated. content_frame, and on top-level screens
     * drawer_list, are looked up inside it.
     */
    private DrawerLayout drawerLayout;
    /**
     * Null on detail screens and whenever the toolbar is off; onPostCreate checks for that.
     */
    private ActionBarDrawerToggle drawerToggle;
    /**
     * The ad banner's container. Here it serves only as the view that onDelayedAdLoad is posted
     * to.
     */
    private LinearLayout contentAdLayout;

    /** The title and type the analytics service would record; that service is not part of this app. */
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** Class names relative to the package, as in activity_000_classes. */
    public abstract String[] getParentClassNamesArray();

    /** True for a screen reached from another one: it gets Up instead of the drawer. */
    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Puts the screen's own layout into the frame, by setContentView(int). */
    protected abstract void setContentView();

    /**
     * Called once the toolbar colors are known. A color of -1 means no swatch; a title color of
     * Color.WHITE means the toolbar theme's own text color.
     */
    protected void onToolbarSwatchReady(int color, int titleTextColor) {
    }

    /** Called once after the screen is first laid out, when its ads may load. */
    public void onDelayedAdLoad() {
    }

    /**
     * Builds the frame before it returns, so a subclass finds the frame's views and its own right
     * after super.onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewStubProxy appBarStub;
        if (isDetailActivity()) {
            // Inflated with no parent, because the view becomes the activity's whole content
            // below.
            MusicPlayerBinding binding = new MusicPlayerBinding(null, getLayoutInflater().inflate(R.layout.music_player, null));
            drawerLayout = binding.drawerLayout;
            appBarStub = binding.appBarStub;
            contentAdLayout = binding.contentAdLayout;
        } else {
            MusicPlayerDrawerBinding binding = new MusicPlayerDrawerBinding(null, getLayoutInflater().inflate(R.layout.music_player_drawer, null));
            drawerLayout = binding.drawerLayout;
            appBarStub = binding.appBarStub;
            contentAdLayout = binding.contentAdLayout;
        }
        // Makes the inflated root the activity's content. drawerLayout must already be set, since
        // the overridden setContentView(int) inflates into it.
        super.setContentView(drawerLayout);

        if (isToolbarEnabled()) {
            // Inflating the stub puts the toolbar in its place. setSupportActionBar must come
            // before getSupportActionBar is used, which is why Up is enabled only after it.
            Toolbar toolbar = (Toolbar) appBarStub.getViewStub().inflate();
            setSupportActionBar(toolbar);
            if (isDetailActivity())
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            else {
                // The toggle ties the toolbar's navigation icon to opening and closing the drawer.
                // The two strings are its accessibility descriptions.
                drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
                drawerLayout.addDrawerListener(drawerToggle);
            }
        }
        // The drawer list is filled even when the toolbar is off, so the drawer still holds the
        // list of screens.
        if (!isDetailActivity())
            setUpDrawerList();

        // Runs last, so the subclass's layout lands in the finished frame and its views can be
        // found right after super.onCreate.
        setContentView();
    }

    private void setUpDrawerList() {
        // Labels are fetched by position, so label i from ActivityLabels is shown for entry i of
        // activity_000_classes.
        final String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        String[] labels = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++)
            labels[i] = ActivityLabels.getLabel(this, i);
        ListView drawerList = drawerLayout.findViewById(R.id.drawer_list);
        drawerList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawers();
                String className = getPackageName() + "." + classNames[position];
                // Picking the screen already shown only closes the drawer, without starting a
                // second copy of it.
                if (!className.equals(MivorioActivity.this.getClass().getName()))
                    startActivity(new Intent().setClassName(MivorioActivity.this, className));
            }
        });
    }

    /** Inflates the screen's layout into the frame's content area. */
    @Override
    public void setContentView(int layoutResID) {
        // The views are added under content_frame, so each call adds to whatever is already there.
        getLayoutInflater().inflate(layoutResID, drawerLayout.findViewById(R.id.content_frame), true);
    }

    /** Sets the toolbar's title, which is also the activity's title. */
    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // syncState draws the toggle's icon to match whether the drawer is open, which is known
        // only once the saved state has been restored.
        if (drawerToggle != null)
            drawerToggle.syncState();
        // No background image is loaded, so there is no swatch to take colors from.
        onToolbarSwatchReady(-1, Color.WHITE);
        // Posting to a view of the frame delays the call until the message queue reaches it, after
        // the first layout pass.
        contentAdLayout.post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /**
     * The screens that add their own menu call this last; display is what onCreateOptionsMenu
     * returns, true to show the menu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean display) {
        // The framework method's result is ignored; only display decides the return value.
        super.onCreateOptionsMenu(menu);
        return display;
    }

    /**
     * Up on a detail screen returns to its parent when the parent is reachable, reusing the
     * parent's open instance; otherwise it only closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isDetailActivity()) {
            // Without a reachable parent the screen is only finished, returning to whatever lies
            // below it in the task.
            if (isParentReachable()) {
                Intent upIntent = new Intent().setClassName(this, NavUtils.getParentActivityName(this));
                // CLEAR_TOP removes the screens above an existing parent instance, and SINGLE_TOP
                // keeps that instance instead of creating a new one.
                upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(upIntent);
            }
            // The screen finishes in both branches, so it does not stay behind the parent.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityCleanup.onActivityStopped(this);
    }
}
