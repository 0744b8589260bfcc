/*
 * Shows configs in a RecyclerView with touch-driven item gestures, and offers a menu action that
 * downloads configs from URLs. onViewReady registers the menu and sets up the list with a layout
 * manager and dividers. It also routes item clicks to onItemClickListener, attaches a touch helper
 * driven by the drag callback, and launches a ConfigsCollector coroutine tied to the view's
 * lifecycle owner. The view model is created lazily through the fragment's store owner. The
 * download item opens a dialog with a text field, and its download button is handled by
 * DownloadClickListener.
 */
package com.leaf.and.aleaf.ui.configs;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.leaf.BaseActionBar;
import com.leaf.BindingFragment;
import com.leaf.ConfigsAdapter;
import com.leaf.ConfigsCollector;
import com.leaf.CoroutineBuilders;
import com.leaf.CustomConfigsBinding;
import com.leaf.DialogBuilder;
import com.leaf.DialogParams;
import com.leaf.DividerDecoration;
import com.leaf.DownloadClickListener;
import com.leaf.DragCallback;
import com.leaf.FragmentExceptions;
import com.leaf.FragmentHolder;
import com.leaf.FunctionRef;
import com.leaf.GestureDetectorWrapper;
import com.leaf.GestureListener;
import com.leaf.ItemHolder;
import com.leaf.LazyMode;
import com.leaf.LazyValue;
import com.leaf.LifecycleScopeKt;
import com.leaf.MenuCallbacks;
import com.leaf.RecoverAnim;
import com.leaf.StoreOwnerProvider;
import com.leaf.TouchHelper;
import com.leaf.TouchListener;
import com.leaf.ViewBindingBase;
import com.leaf.ViewPairBinding;
import com.leaf.and.aleaf.R;

import java.util.ArrayList;

public final class CustomConfigsFragment extends BindingFragment<CustomConfigsBinding>
    implements MenuCallbacks {

  /**
   * Drives the touch helper attached in onViewReady; its static clearView also resets item views
   * when the helper detaches from a list.
   */
  public final DragCallback dragCallback;
  /**
   * Built on first access through ownerProvider rather than in the constructor.
   */
  public final LazyValue viewModel;

  public CustomConfigsFragment() {
    FragmentHolder fragmentHolder = new FragmentHolder(this, 1);
    StoreOwnerProvider ownerProvider = new StoreOwnerProvider(this, fragmentHolder, 1);
    viewModel = BaseActionBar.lazyOf(LazyMode.NONE, ownerProvider);
    // A single adapter is kept for the fragment's lifetime and set on the list each time
    // onViewReady runs.
    adapter = new ConfigsAdapter();
    dragCallback = new DragCallback(this);
  }

  public final ConfigsAdapter adapter;

  @Override
  public final void onViewReady(View view) {
    view.getClass();
    // The menu callbacks are registered against the view's lifecycle owner rather than the
    // fragment itself.
    requireActivity().addMenuCallbacks(this, getViewOwner());
    // Each step reloads viewBinding and null-checks it with getClass() before casting to
    // CustomConfigsBinding.
    ViewBindingBase binding = this.viewBinding;
    binding.getClass();
    ((CustomConfigsBinding) binding).recyclerView.setHasFixedSize(true);
    requireContext();
    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(1);
    ViewBindingBase managerBinding = this.viewBinding;
    managerBinding.getClass();
    ((CustomConfigsBinding) managerBinding).recyclerView.setLayoutManager(linearLayoutManager);
    // The divider takes its orientation from the layout manager, so lines run between items along
    // the list's direction.
    DividerDecoration dividerItemDecoration =
        new DividerDecoration(requireContext(), linearLayoutManager.mOrientation);
    ViewBindingBase decorationBinding = this.viewBinding;
    decorationBinding.getClass();
    ((CustomConfigsBinding) decorationBinding).recyclerView.addItemDecoration(dividerItemDecoration);
    ConfigsAdapter configsAdapter = this.adapter;
    // Item clicks go to onItemClickListener, which by its descriptor takes a String and a boolean.
    FunctionRef itemClick =
        new FunctionRef(
            2,
            this,
            CustomConfigsFragment.class,
            "onItemClickListener",
            "onItemClickListener(Ljava/lang/String;Z)V",
            0,
            0);
    configsAdapter.onItemClick = itemClick;
    ViewBindingBase adapterBinding = this.viewBinding;
    adapterBinding.getClass();
    ((CustomConfigsBinding) adapterBinding).recyclerView.setAdapter(configsAdapter);
    TouchHelper touchHelper = new TouchHelper(dragCallback);
    ViewBindingBase helperBinding = this.viewBinding;
    helperBinding.getClass();
    RecyclerView rvConfigs = ((CustomConfigsBinding) helperBinding).recyclerView;
    // Attach the touch helper, detaching it from any previous list first
    RecyclerView recyclerView = touchHelper.recyclerView;
    // If the helper already points at this same list, the whole attach is skipped.
    if (recyclerView != rvConfigs) {
      TouchListener touchListener = touchHelper.touchListener;
      if (recyclerView != null) {
        // Detaching reverses each attach step: the item decoration, the touch listener (including
        // the intercepting slot if it holds that listener), and the child-attach listener.
        recyclerView.removeItemDecoration(touchHelper);
        RecyclerView oldRecyclerView = touchHelper.recyclerView;
        oldRecyclerView.mOnItemTouchListeners.remove(touchListener);
        if (oldRecyclerView.mInterceptingOnItemTouchListener == touchListener) {
          oldRecyclerView.mInterceptingOnItemTouchListener = null;
        }
        ArrayList attachListeners = touchHelper.recyclerView.mOnChildAttachStateListeners;
        if (attachListeners != null) {
          attachListeners.remove(touchHelper);
        }
        // Pending recover animations are cancelled and their item views cleared through the
        // callback before the list is emptied.
        ArrayList recoverAnimations = touchHelper.recoverAnimations;
        for (int i = recoverAnimations.size() - 1; i >= 0; i--) {
          RecoverAnim recoverAnimationWrapper = (RecoverAnim) recoverAnimations.get(0);
          recoverAnimationWrapper.animator.cancel();
          ItemHolder viewHolder = recoverAnimationWrapper.viewHolder;
          touchHelper.callback.getClass();
          DragCallback.clearView(viewHolder);
        }
        recoverAnimations.clear();
        touchHelper.selectedChild = null;
        // The velocity tracker is recycled and the gesture listener disabled, so no gesture state
        // carries over to the next list.
        VelocityTracker velocityTracker = touchHelper.velocityTracker;
        if (velocityTracker != null) {
          velocityTracker.recycle();
          touchHelper.velocityTracker = null;
        }
        GestureListener itemTouchHelperGestureListener = touchHelper.gestureListener;
        if (itemTouchHelperGestureListener != null) {
          itemTouchHelperGestureListener.enabled = false;
          touchHelper.gestureListener = null;
        }
        if (touchHelper.gestureDetector != null) {
          touchHelper.gestureDetector = null;
        }
      }
      // Swipe thresholds come from the new list's resources and the slop from its context, so they
      // are in that display's pixel units.
      touchHelper.recyclerView = rvConfigs;
      Resources resources = rvConfigs.getResources();
      touchHelper.swipeEscapeVelocity =
          resources.getDimension(R.dimen.item_touch_helper_swipe_escape_velocity);
      touchHelper.maxSwipeVelocity =
          resources.getDimension(R.dimen.item_touch_helper_swipe_escape_max_velocity);
      touchHelper.slop =
          ViewConfiguration.get(touchHelper.recyclerView.getContext()).getScaledTouchSlop();
      touchHelper.recyclerView.addItemDecoration(touchHelper);
      touchHelper.recyclerView.mOnItemTouchListeners.add(touchListener);
      RecyclerView recyclerView2 = touchHelper.recyclerView;
      // This listener list is created lazily on the RecyclerView, so it can still be null here.
      if (recyclerView2.mOnChildAttachStateListeners == null) {
        recyclerView2.mOnChildAttachStateListeners = new ArrayList<>();
      }
      recyclerView2.mOnChildAttachStateListeners.add(touchHelper);
      // A fresh gesture listener and detector are built on every attach, bound to the new list's
      // context.
      GestureListener gestureListener = new GestureListener(touchHelper);
      touchHelper.gestureListener = gestureListener;
      GestureDetectorWrapper gestureDetector =
          new GestureDetectorWrapper(touchHelper.recyclerView.getContext(), gestureListener);
      touchHelper.gestureDetector = gestureDetector;
    }
    // The collector runs in the view owner's lifecycle scope, not the fragment's.
    CoroutineBuilders.launch(
        LifecycleScopeKt.lifecycleScope(getViewOwner()), null, new ConfigsCollector(this, null, 1), 3);
  }

  @Override
  public final ViewBindingBase createBinding(LayoutInflater inflater, ViewGroup container) {
    // getClass() serves as a null check on the inflater.
    inflater.getClass();
    View inflate =
        inflater.inflate(R.layout.fragment_custom_configs, container, false);
    // The layout's root is the RecyclerView itself, so it fills both binding slots. A null result
    // ends in throwMissing for rootView.
    if (inflate != null) {
      RecyclerView recyclerView = (RecyclerView) inflate;
      return new CustomConfigsBinding(recyclerView, recyclerView);
    }
    FragmentExceptions.throwMissing("rootView");
    return null;
  }

  @Override
  public final boolean onItemSelected(MenuItem menuItem) {
    menuItem.getClass();
    // Only download_configs is handled; any other ID returns false so the selection is left to
    // other handlers.
    if (menuItem.getItemId() == R.id.download_configs) {
      // The layout inflater is created on first use and stored for later menu selections.
      LayoutInflater inflater = layoutInflater;
      if (inflater == null) {
        inflater = createLayoutInflater(null);
        layoutInflater = inflater;
      }
      View inflate =
          inflater.inflate(R.layout.dialog_download_urls, null, false);
      if (inflate != null) {
        EditText editText = (EditText) inflate;
        // The dialog layout's root is a single EditText, used both as the binding root and as the
        // field passed to the download listener.
        ViewPairBinding dialogBinding = new ViewPairBinding(editText, editText, 21, false);
        DialogBuilder materialAlertDialogBuilder =
            new DialogBuilder(requireContext());
        DialogParams params = (DialogParams) materialAlertDialogBuilder.params;
        params.title = getString(R.string.download_urls);
        params.view = editText;
        DownloadClickListener downloadListener = new DownloadClickListener(dialogBinding, this);
        // Only the positive button gets a listener; the cancel button is given none.
        params.positiveText = params.context.getText(R.string.download);
        params.positiveListener = downloadListener;
        params.negativeText = params.context.getText(android.R.string.cancel);
        materialAlertDialogBuilder.create().show();
        return true;
      }
      FragmentExceptions.throwMissing("rootView");
    }
    return false;
  }

  @Override
  public final void onCreateMenu(Menu menu, MenuInflater inflater) {
    menu.getClass();
    inflater.getClass();
    // Adds the menu that holds download_configs, the item handled in onItemSelected.
    inflater.inflate(R.menu.custom_configs, menu);
  }
}
