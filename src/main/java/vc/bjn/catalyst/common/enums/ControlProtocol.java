package vc.bjn.catalyst.common.enums;

/**
 * How an endpoint is controlled. Each protocol with a dispatcher is handled by exactly one.
 */
public enum ControlProtocol {
    TANDBERG_HTTP,
    POLYCOM_HTTP_REALPRESENCE,
    LIFESIZE_HTTP_ICON,
    MESH,
    TELY_HTTP;

    /**
     * The port used when the endpoint names none. Every protocol here is spoken over plain HTTP.
     */
    public int getDefaultControlPort() {
        return 80;
    }
}
