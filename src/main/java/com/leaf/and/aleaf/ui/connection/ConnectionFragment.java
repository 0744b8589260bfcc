/*
 * Drives the connection screen. The constructor registers a scan-result launcher while the
 * fragment is still being set up. onCreateViewBinding inflates the layout and checks that every
 * required text view is present. onViewBound takes the Root from MainActivity, wires the toggle,
 * fills the version label and starts two state collectors scoped to the view's lifecycle. The
 * options menu is registered against the view owner and dispatches to a QR scan, navigation to
 * custom configs, or external pages. updateSubscriptionLabel swaps the premium indicator's text
 * and click behaviour and needs the binding to already exist.
 */
package com.leaf.and.aleaf.ui.connection;

import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.leaf.ActivityResultHost;
import com.leaf.ActivityResultRegistration;
import com.leaf.BindingFragment;
import com.leaf.ClickListener;
import com.leaf.ConnectionFragmentBinding;
import com.leaf.ConnectionStateCollector;
import com.leaf.ConnectionStatusCollector;
import com.leaf.ContractLauncherCallback;
import com.leaf.CopyClickListener;
import com.leaf.CoroutineBuilders;
import com.leaf.FragmentExceptions;
import com.leaf.FragmentHolder;
import com.leaf.IntentFactory;
import com.leaf.IntentHelper;
import com.leaf.LayoutBinding;
import com.leaf.LazyFactory;
import com.leaf.LazyMode;
import com.leaf.LazyValue;
import com.leaf.LifecycleScopes;
import com.leaf.NavigationController;
import com.leaf.NullChecks;
import com.leaf.QrScanRequest;
import com.leaf.ResultCallback;
import com.leaf.ScanResultLauncher;
import com.leaf.StoreOwnerProvider;
import com.leaf.ViewCompatBindings;
import com.leaf.and.aleaf.R;
import com.leaf.and.aleaf.ui.MainActivity;
import com.evvario.Root;

import java.util.concurrent.atomic.AtomicReference;

public final class ConnectionFragment extends BindingFragment<ConnectionFragmentBinding> implements ActivityResultHost {
    /**
     * Launches through the AtomicReference that the constructor's registration fills, so it only
     * works once that registration has run.
     */
    public final ScanResultLauncher scanLauncher;
    /**
     * Built on first access from a store owner derived from this fragment, not at construction.
     */
    public final LazyValue viewModel;
    /**
     * Stays null until onViewBound copies it from the host activity.
     */
    public Root root;

    public ConnectionFragment() {
        LazyValue lazyViewModel = LazyFactory.lazy(LazyMode.NONE, new StoreOwnerProvider(this, new FragmentHolder(this, 0), 0));
        this.viewModel = lazyViewModel;
        IntentFactory contract = new IntentFactory(5);
        ResultCallback callback = new ResultCallback(1, this);
        ContractLauncherCallback registryProvider = new ContractLauncherCallback(15, this);
        // Any state above 1 is rejected with a state error, so this registration can only happen
        // while the fragment is still being initialized.
        if (this.state > 1) {
            FragmentExceptions.throwStateError(this,
                    " is attempting to registerForActivityResult after being created. Fragments must call registerForActivityResult() before they are created (i.e. initialization, onAttach(), or onCreate()).",
                    "Fragment ");
            throw null;
        }
        // Shared by the registration and scanLauncher, so whatever the registration stores here is
        // what launch calls go through.
        AtomicReference reference = new AtomicReference<>();
        ActivityResultRegistration registration = new ActivityResultRegistration(this, registryProvider, reference, contract, callback);
        // Register right away once the fragment exists, otherwise defer until it is attached
        if (this.state >= 0) {
            registration.register();
        } else {
            preAttachedListeners.add(registration);
        }
        scanLauncher = new ScanResultLauncher(reference);
    }

    /**
     * The subscribed case sets a copy listener that carries text, and the other case sets
     * ClickListener variant 1, where the toggle uses variant 0. The binding must be non-null when
     * this is called.
     */
    public static final void updateSubscriptionLabel(ConnectionFragment fragment, boolean isSubscribed, String text) {
        if (isSubscribed) {
            ((ConnectionFragmentBinding) fragment.binding).premiumIndicator.setText(fragment.resolveString(R.string.label_subscribed));
            ((ConnectionFragmentBinding) fragment.binding).premiumIndicator.setOnClickListener(new CopyClickListener(2, text, fragment));
        } else {
            ((ConnectionFragmentBinding) fragment.binding).premiumIndicator.setText(fragment.resolveString(R.string.label_no_subscribe));
            ((ConnectionFragmentBinding) fragment.binding).premiumIndicator.setOnClickListener(new ClickListener(fragment, 1));
        }
    }

    @Override
    public final void onViewBound(View view) {
        // Fails with an uninitialized-property error when the activity has not set its root yet.
        Root root = ((MainActivity) requireHostActivity()).root;
        if (root == null) {
            NullChecks.throwUninitializedProperty("root");
            throw null;
        }
        this.root = root;
        // Ties the menu to the view owner, so onCreateMenu and onMenuItemSelected only apply while
        // this view exists.
        requireHostActivity().registerMenu(this, getViewOwner());
        ((ConnectionFragmentBinding) binding).toggle.setOnClickListener(new ClickListener(this, 0));
        TextView textView = ((ConnectionFragmentBinding) binding).version;
        // Formats the app_version string resource with a fixed argument.
        textView.setText(requireHostContext().getResources().getString(R.string.app_version, "1.39"));
        // Both collectors stop with the view, so a recreated view starts one of each again.
        CoroutineBuilders.launch(LifecycleScopes.scopeOf(getViewOwner()), null, new ConnectionStateCollector(this, null), 3);
        CoroutineBuilders.launch(LifecycleScopes.scopeOf(getViewOwner()), null, new ConnectionStatusCollector(this, null, 3), 3);
    }

    @Override
    public final LayoutBinding onCreateViewBinding(LayoutInflater inflater, ViewGroup container) {
        // Calling getClass on a null inflater throws NullPointerException, so a null argument
        // fails here.
        inflater.getClass();
        // Passing false for attachToRoot leaves attaching to the caller and returns the inflated
        // root itself.
        View v = inflater.inflate(R.layout.fragment_connection, container, false);
        // id always holds the view being looked up, so the error names the first missing one. For
        // example, if status is absent, id is R.id.status when the nested checks exit.
        int id = R.id.custom_indicator;
        TextView customIndicator = (TextView) ViewCompatBindings.findChild(v, R.id.custom_indicator);
        if (customIndicator != null) {
            id = R.id.premium_indicator;
            TextView premiumIndicator = (TextView) ViewCompatBindings.findChild(v, R.id.premium_indicator);
            if (premiumIndicator != null) {
                id = R.id.status;
                TextView status = (TextView) ViewCompatBindings.findChild(v, R.id.status);
                if (status != null) {
                    id = R.id.toggle;
                    TextView toggle = (TextView) ViewCompatBindings.findChild(v, R.id.toggle);
                    if (toggle != null) {
                        id = R.id.version;
                        TextView version = (TextView) ViewCompatBindings.findChild(v, id);
                        if (version != null) {
                            return new ConnectionFragmentBinding((ConstraintLayout) v, customIndicator, premiumIndicator, status, toggle, version);
                        }
                    }
                }
            }
        }
        // Turns the tracked id into its resource name for the message, and the null return follows
        // that call.
        FragmentExceptions.throwMissing("Missing required view with ID: ".concat(v.getResources().getResourceName(id)));
        return null;
    }

    @Override
    public final boolean onMenuItemSelected(MenuItem item) {
        item.getClass();
        // Each handled item returns true to consume the selection. Unknown ids return false so
        // other menu handlers can act.
        switch (item.getItemId()) {
            case R.id.scan_qrcode -> {
                QrScanRequest options = new QrScanRequest();
                // Uses default scan options, and the result is delivered through the callback
                // registered in the constructor.
                this.scanLauncher.launch(options);
                return true;
            }
            case R.id.show_custom_configs -> {
                NavigationController.find(this).navigate(R.id.customConfigsFragment);
                return true;
            }
            // Each external link is opened through IntentHelper with a fixed address.
            case R.id.to_apple_store -> {
                IntentHelper.openUrl(this, "https://apps.apple.com/us/app/leaf-vpn/id0000000000");
                return true;
            }
            case R.id.to_desktop_website -> {
                IntentHelper.openUrl(this, "https://www.appvendor.example/downloads.html");
                return true;
            }
            case R.id.to_play_store -> {
                IntentHelper.openUrl(this, "https://play.google.com/store/apps/details?id=com.leaf.and.aleaf");
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    @Override
    public final void onCreateMenu(Menu menu, MenuInflater inflater) {
        menu.getClass();
        inflater.getClass();
        // Inflates the connection menu resource into the menu supplied by the host's menu
        // registration.
        inflater.inflate(R.menu.connection, menu);
    }
}
