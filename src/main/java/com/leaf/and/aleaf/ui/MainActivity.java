/*
 * Sets up the app's main window. It draws the content edge to edge using an API-specific helper,
 * inflates a container layout holding a navigation host and a toolbar, and installs that toolbar
 * as the support action bar. It then links the toolbar to the navigation controller, so the title
 * and up button follow the current destination. The graph's start destination is treated as top
 * level. Finally it builds the Leaf VPN client and the Root object on top of it. If a required
 * view is missing from the layout, creation ends with an exception that names its ID.
 */
package com.leaf.and.aleaf.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentContainerView;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.appbar.MaterialToolbar;
import com.leaf.AppBarConfig;
import com.leaf.AppCompatContextListener;
import com.leaf.AppCompatStateProvider;
import com.leaf.BackEntry;
import com.leaf.BarStyle;
import com.leaf.BaseActionBar;
import com.leaf.BaseCompatActivity;
import com.leaf.Checks;
import com.leaf.CompatDelegate;
import com.leaf.ContainerBinding;
import com.leaf.DecorActionBar;
import com.leaf.EdgeToEdgeApi28;
import com.leaf.EdgeToEdgeApi29;
import com.leaf.EdgeToEdgeApi30;
import com.leaf.EdgeToEdgeApi35;
import com.leaf.EdgeToEdgeBase;
import com.leaf.EdgeToEdgeDefaults;
import com.leaf.FallbackListener;
import com.leaf.FragmentBase;
import com.leaf.FragmentExceptions;
import com.leaf.FragmentHost;
import com.leaf.GraphNode;
import com.leaf.InsetsCompat;
import com.leaf.Leaf;
import com.leaf.ListDeque;
import com.leaf.NavControllerHost;
import com.leaf.NavState;
import com.leaf.NavigateUpListener;
import com.leaf.ResourceLambda;
import com.leaf.ServiceHelper;
import com.leaf.SharedCallback;
import com.leaf.SharedUtils;
import com.leaf.ToolbarDecor;
import com.leaf.ToolbarNavListener;
import com.leaf.ViewCompatState;
import com.leaf.ViewLookup;
import com.leaf.and.aleaf.R;
import com.evvario.Root;

import java.util.HashSet;
import java.util.WeakHashMap;

public final class MainActivity extends BaseCompatActivity {

  public static final int STABLE = 0;
  public ContainerBinding binding;
  public Root root;

  /**
   * Both registrations run in the constructor, so they are in place before onCreate.
   */
  public MainActivity() {
    ((ServiceHelper) savedStateController.registry)
        .registerProvider("androidx:appcompat", new AppCompatStateProvider(this));
    addContextListener(new AppCompatContextListener(this));
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Edge-to-edge: transparent status bar, scrimmed navigation bar
    ResourceLambda statusDarkMode = new ResourceLambda(26);
    BarStyle statusBarStyle = new BarStyle(0, 0, statusDarkMode);
    int lightScrim = EdgeToEdgeDefaults.lightScrim;
    int darkScrim = EdgeToEdgeDefaults.darkScrim;
    ResourceLambda navigationDarkMode = new ResourceLambda(26);
    BarStyle navigationBarStyle = new BarStyle(lightScrim, darkScrim, navigationDarkMode);
    View decorView = getWindow().getDecorView();
    Resources resources = decorView.getResources();
    boolean statusBarIsDark = (Boolean) statusDarkMode.invoke(resources);
    Resources navigationResources = decorView.getResources();
    boolean navigationBarIsDark = (Boolean) navigationDarkMode.invoke(navigationResources);
    // The helper is chosen once per process and cached in EdgeToEdgeDefaults.impl. It is the
    // newest implementation the running API level allows. For example, API 31 fails the
    // VANILLA_ICE_CREAM (35) check but passes R (30), so it gets EdgeToEdgeApi30.
    EdgeToEdgeBase edgeToEdge = EdgeToEdgeDefaults.impl;
    if (edgeToEdge == null) {
      int sdkInt = Build.VERSION.SDK_INT;
      if (sdkInt >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
        edgeToEdge = new EdgeToEdgeApi35();
      } else if (sdkInt >= Build.VERSION_CODES.R) {
        edgeToEdge = new EdgeToEdgeApi30();
      } else if (sdkInt >= Build.VERSION_CODES.Q) {
        edgeToEdge = new EdgeToEdgeApi29();
      } else if (sdkInt >= Build.VERSION_CODES.P) {
        edgeToEdge = new EdgeToEdgeApi28();
      } else {
        edgeToEdge = new EdgeToEdgeBase();
      }
      EdgeToEdgeDefaults.impl = edgeToEdge;
    }
    edgeToEdge.setUp(
        statusBarStyle,
        navigationBarStyle,
        getWindow(),
        decorView,
        statusBarIsDark,
        navigationBarIsDark);

    edgeToEdge.adjustWindow(getWindow());
    View inflate = getLayoutInflater().inflate(R.layout.activity_container, null, false);
    // i tracks which view is being looked up, so the final exception names the missing one:
    // nav_host_fragment by default, or toolbar once the host was found.
    int i = R.id.nav_host_fragment;
    FragmentContainerView navHostFragment =
        (FragmentContainerView) ViewLookup.findChild(inflate, R.id.nav_host_fragment);
    if (navHostFragment != null) {
      MaterialToolbar toolbar = (MaterialToolbar) ViewLookup.findChild(inflate, R.id.toolbar);
      if (toolbar != null) {
        // The layout's root must be a LinearLayout, or this cast throws ClassCastException.
        LinearLayout layout = (LinearLayout) inflate;
        this.binding =
            new ContainerBinding(
                layout,
                navHostFragment,
                toolbar,
                1);
        setContentView(layout);
        ContainerBinding binding = this.binding;
        // Every read of the binding field is null-checked again; throwUninitialized reports the
        // property by name.
        if (binding == null) {
          Checks.throwUninitialized("binding");
          throw null;
        }
        FragmentContainerView container = (FragmentContainerView) binding.primaryView;
        // Sets an insets listener on the nav host container, since the window now draws behind the
        // system bars.
        SharedCallback insetsListener = new SharedCallback(23);
        WeakHashMap weakHashMap = ViewCompatState.animatorMap;
        InsetsCompat.setListener(container, insetsListener);
        ContainerBinding toolbarBinding = this.binding;
        if (toolbarBinding == null) {
          Checks.throwUninitialized("binding");
          throw null;
        }
        Toolbar toolbarView = (MaterialToolbar) toolbarBinding.secondaryView;
        CompatDelegate delegate = (CompatDelegate) getCompatDelegate();
        // The toolbar is installed only when the delegate's host is an Activity. If the window
        // decor already supplies an action bar, throwIllegalState is called and setup stops here.
        if (delegate.host instanceof Activity) {
          delegate.initDecorActionBar();
          BaseActionBar actionBar = delegate.actionBar;
          if (actionBar instanceof DecorActionBar) {
            FragmentExceptions.throwIllegalState(
                "This Activity already has an action bar supplied by the window decor. Do not"
                    + " request Window.FEATURE_SUPPORT_ACTION_BAR and set windowActionBar to"
                    + " false in your theme to use a Toolbar instead.");
            return;
          }
          // The cached menu inflater is cleared and any existing action bar destroyed before the
          // replacement, so nothing stays tied to the old bar.
          delegate.menuInflater = null;
          if (actionBar != null) {
            actionBar.destroy();
          }
          delegate.actionBar = null;
          Object host = delegate.host;
          // The host is an Activity in this branch, so the Activity's title is the one passed to
          // the toolbar decor.
          ToolbarDecor toolbarDecor =
              new ToolbarDecor(
                  toolbarView,
                  host instanceof Activity ? ((Activity) host).getTitle() : delegate.title,
                  delegate.windowCallback);
          delegate.actionBar = toolbarDecor;
          // Pointing the window callback's menu callback at the toolbar decor sends menu events to
          // it; invalidateMenu then rebuilds the menu.
          delegate.windowCallback.menuCallback = toolbarDecor.menuCallback;
          toolbarView.setBackInvokedCallbackEnabled(true);
          delegate.invalidateMenu();
        }
        FragmentBase fragment =
            ((FragmentHost) fragmentController.host).fragmentManager.findById(R.id.nav_host_fragment);
        // getClass() acts as a null check, so a missing fragment fails here with
        // NullPointerException rather than at the cast.
        fragment.getClass();
        NavControllerHost navController = ((NavHostFragment) fragment).getNavController();
        GraphNode graph = navController.state.getGraph();
        // The set passed to AppBarConfig holds one ID, taken from the destination found from the
        // graph's start.
        HashSet hashSet = new HashSet<>();
        int defaultId = GraphNode.defaultId;
        hashSet.add(SharedUtils.findStartDestination(graph).destination.id);
        FallbackListener fallback = new FallbackListener();
        AppBarConfig appBarConfig = new AppBarConfig(hashSet, fallback);
        ContainerBinding navBinding = this.binding;
        if (navBinding == null) {
          Checks.throwUninitialized("binding");
          throw null;
        }
        Toolbar navToolbar = (MaterialToolbar) navBinding.secondaryView;
        ToolbarNavListener listener = new ToolbarNavListener(navToolbar, appBarConfig);
        NavState state = navController.state;
        state.getClass();
        // The listener is added first and then, if the back stack already has entries, called once
        // with the top entry. This way the toolbar reflects the current destination without
        // waiting for the next navigation.
        state.listeners.add(listener);
        ListDeque backStack = state.backStack;
        if (!backStack.isEmpty()) {
          BackEntry next = (BackEntry) backStack.last();
          listener.onDestinationChanged(state.controller, next.arguments, next.destinationRef.get());
        }
        // Uses the same AppBarConfig as the destination listener, so the up action and the toolbar
        // agree on which destinations are top level.
        navToolbar.setNavigationOnClickListener(new NavigateUpListener(navController, appBarConfig));
        // Data monitoring is turned off and the launcher icon is used for the notification; the
        // built client is then handed to Root.
        Leaf leaf =
            new Leaf.Builder()
                .setDataMonitorEnabled(false)
                .setNotificationIcon(R.mipmap.ic_launcher)
                .build(this);
        root = new Root.Builder().setAppVersion("1.39").build(this, leaf);
        return;
      }
      i = R.id.toolbar;
    }
    // Reached only when a required view was not found; the message names the resource held in i.
    FragmentExceptions.throwMissing(
        "Missing required view with ID: ".concat(inflate.getResources().getResourceName(i)));
  }
}
