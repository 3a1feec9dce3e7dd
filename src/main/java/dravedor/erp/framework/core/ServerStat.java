package dravedor.erp.framework.core;

/**
 * 服务器状态
 */
public class ServerStat {

    private static final ServerStat STAT = new ServerStat();

    private volatile boolean started;

    public static ServerStat getStat() {
        return STAT;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Set by the application once its context has started.
     */
    public void setStarted(boolean started) {
        this.started = started;
    }
}
