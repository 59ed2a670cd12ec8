/*
 * Holds what a command body says about one endpoint, filled field by field from JSON by the shared
 * ObjectMapper. Only the username and password have setters, so they are the only values code can
 * replace once the endpoint has been read.
 */
package vc.bjn.catalyst.data.entity;

import java.net.InetAddress;
import java.util.Map;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.enums.SignalingProtocol;

/**
 * A video endpoint as a command names it. The password is encrypted; see PasswordDecryptionService.
 */
public class Endpoint {

    private String name;
    private InetAddress ipAddress;
    /**
     * Boxed so that an absent port stays null rather than reading as 0.
     */
    private Integer port;
    private ControlProtocol controlProtocol;
    /**
     * May be null, in which case SignalingProtocol.getForEndpoint returns its auto value.
     */
    private SignalingProtocol signalingProtocol;
    private AddressStyle addressStyle;
    private String username;
    /**
     * Base64 text in the form PasswordDecryptionService reads. A null or empty value means no
     * password and decrypts to the empty string.
     */
    private String password;
    private String meshBaseUri;
    private Map<String, String> customData;

    public String getName() {
        return name;
    }

    public InetAddress getIpAddress() {
        return ipAddress;
    }

    public Integer getPort() {
        return port;
    }

    public ControlProtocol getControlProtocol() {
        return controlProtocol;
    }

    public SignalingProtocol getSignalingProtocol() {
        return signalingProtocol;
    }

    public AddressStyle getAddressStyle() {
        return addressStyle;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getMeshBaseUri() {
        return meshBaseUri;
    }

    public Map<String, String> getCustomData() {
        return customData;
    }
}
