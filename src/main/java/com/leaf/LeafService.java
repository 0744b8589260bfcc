/*
 * Runs the VPN as an Android VpnService and publishes its status, message, detail and health state
 * as observable state holders, alongside an event flow. onCreate builds the optional data monitor
 * and health checker from static switches, then starts watching VPN networks through a network
 * callback. onDestroy cancels the shared coroutine scope and unregisters that callback. stopVpn,
 * also used when the system revokes the VPN, stops the native core, cancels monitoring jobs and
 * ends the service.
 */
package com.leaf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.IBinder;

import com.leaf.health.HealthCheckState;

public final class LeafService extends VpnService {

  /**
   * Read only in onCreate, so it must be set before the service is created for a DataMonitor to
   * exist.
   */
  public static boolean dataMonitorEnabled;
  public final MutableState mutableStatus = SharedUtils.mutableStateOf(Leaf.Status.DISCONNECTED);
  /**
   * Same object as mutableStatus; events, message and detail alias their fields the same way, so
   * both names see every write.
   */
  public final MutableState status = mutableStatus;
  public final EventFlowActive eventFlow = LifecycleScopeKt.createEventFlow(7);
  public final EventFlowActive events = eventFlow;
  public final MutableState mutableMessage = SharedUtils.mutableStateOf("");
  public final MutableState message = mutableMessage;
  public final MutableState mutableDetail = SharedUtils.mutableStateOf("");
  public final MutableState detail = mutableDetail;

  public final MutableState mutableHealthState =
      SharedUtils.mutableStateOf(HealthCheckState.Pending.INSTANCE);
  public final HealthStateFlow healthState = new HealthStateFlow(mutableHealthState);

  public final AppScope scope = Scopes.createScope(CoroutineDispatchers.dispatcher);
  public final VpnNetworkCallback networkCallback = new VpnNetworkCallback(this);
  public final LocalBinder binder = new LocalBinder(this);

  public ServiceHelper serviceHelper;
  public HealthChecker healthChecker;
  public DataMonitor dataMonitor;

  /**
   * stopVpn cancels any job held here and then resets the field to null, so a second stop finds
   * nothing to cancel.
   */
  public MonitorJobs monitorJobs;

  @Override
  public final IBinder onBind(Intent intent) {
    // getClass() makes a null intent fail with NullPointerException; every bind returns the same
    // binder.
    intent.getClass();
    return binder;
  }

  @Override
  public final void onCreate() {
    if (dataMonitorEnabled) {
      // Wraps this service's onDataTransmission, which by its descriptor takes two Strings, as the
      // monitor's callback on the shared scope.
      var function =
          new FunctionRef(
              2,
              this,
              LeafService.class,
              "onDataTransmission",
              "onDataTransmission(Ljava/lang/String;Ljava/lang/String;)V",
              0,
              2);

      AppScope scope = this.scope;
      dataMonitor = new DataMonitor(scope, function);
    }
    if (HealthChecker.enabled) {
      var function =
          new FunctionRef(
              2,
              this,
              LeafService.class,
              "onHealthChecking",
              "onHealthChecking(ILkotlin/coroutines/Continuation;)Ljava/lang/Object;",
              0,
              3);
      healthChecker = new HealthChecker(2, function);
    }
    serviceHelper = new ServiceHelper(this);
    // VPN transport, without the NOT_VPN and INTERNET capabilities
    NetworkRequest request =
        new NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build();
    // onDestroy must unregister this same networkCallback instance.
    ConnectivityManager connectivityManager = getSystemService(ConnectivityManager.class);
    connectivityManager.registerNetworkCallback(request, networkCallback);
  }

  @Override
  public final void onDestroy() {
    AppScope scope = this.scope;
    ScopeJob job = (ScopeJob) scope.context.get(ContextKeys.jobKey);
    // The scope is cancelled and the callback unregistered only when the scope carries a job;
    // otherwise an error is reported and the callback stays registered.
    if (job != null) {
      job.cancel(null);
      ConnectivityManager connectivityManager = getSystemService(ConnectivityManager.class);
      connectivityManager.unregisterNetworkCallback(networkCallback);
      return;
    }
    SharedCallback.reportError(scope, "Scope cannot be cancelled because it does not have a job: ");
  }

  @Override
  public final void onRevoke() {
    stopVpn();
  }

  public final boolean protectSocket(int socket) {
    // VpnService.protect routes this socket outside the tunnel so the core's own traffic does not
    // loop back through the VPN; false means protection failed.
    return protect(socket);
  }

  public final void stopVpn() {
    // DISCONNECTING is published before the native stop. DISCONNECTED is set only after the jobs
    // are cancelled and the foreground notification is removed.
    mutableStatus.setValue(Leaf.Status.DISCONNECTING);
    LeafJni.instance.leafStop();
    CoroutineJob monitorJobs = this.monitorJobs;
    if (monitorJobs != null) {
      monitorJobs.cancel(null);
    }
    this.monitorJobs = null;
    DataMonitor dataMonitor = this.dataMonitor;
    if (dataMonitor != null) {
      CoroutineJob job = dataMonitor.job;
      if (job != null) {
        job.cancel(null);
      }
      dataMonitor.job = null;
    }
    stopForeground(STOP_FOREGROUND_REMOVE);
    mutableStatus.setValue(Leaf.Status.DISCONNECTED);
    stopSelf();
  }
}
