/*
 * Carries the Mesh service's call and microphone flags through bean getters and setters. A flag
 * that is never set reads as false.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.mesh;

/**
 * An endpoint's state as the Mesh service reports it.
 */
public class MeshEndpointState {

  private boolean callActive;
  private boolean microphoneMuted;

  public boolean isCallActive() {
    return callActive;
  }

  public void setCallActive(boolean callActive) {
    this.callActive = callActive;
  }

  public boolean isMicrophoneMuted() {
    return microphoneMuted;
  }

  public void setMicrophoneMuted(boolean microphoneMuted) {
    this.microphoneMuted = microphoneMuted;
  }
}
