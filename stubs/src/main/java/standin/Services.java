// Starts the stand-ins for the local market bridge (127.0.0.1:8787) and the cloud (127.0.0.1:8788); not the real programs.
package standin;

import java.io.IOException;

public final class Services {
    private final MarketBridgeStandIn bridge;
    private final CloudStandIn cloud;

    private Services(MarketBridgeStandIn bridge, CloudStandIn cloud) {
        this.bridge = bridge;
        this.cloud = cloud;
    }

    /** Starts both on 127.0.0.1 (0 picks a free port); stop() ends both. */
    public static Services start(int bridgePort, int cloudPort) throws IOException {
        MarketBridgeStandIn b = MarketBridgeStandIn.start(bridgePort);
        try {
            return new Services(b, CloudStandIn.start(cloudPort));
        } catch (IOException | RuntimeException e) {
            b.stop();
            throw e;
        }
    }

    public MarketBridgeStandIn bridge() {
        return bridge;
    }

    public CloudStandIn cloud() {
        return cloud;
    }

    public String pairCode() {
        return cloud.pairCode();
    }

    public void stop() {
        bridge.stop();
        cloud.stop();
    }

    public static void main(String[] args) throws Exception {
        int bridgePort = MarketBridgeStandIn.DEFAULT_PORT;
        int cloudPort = CloudStandIn.DEFAULT_PORT;
        try {
            for (int i = 0; i < args.length; i++) {
                switch (args[i]) {
                    case "--bridgePort" -> bridgePort = Integer.parseInt(args[++i]);
                    case "--cloudPort" -> cloudPort = Integer.parseInt(args[++i]);
                    default -> throw new IllegalArgumentException(args[i]);
                }
            }
        } catch (RuntimeException e) {
            System.err.println("usage: standin.Services [--bridgePort N] [--cloudPort N]  (bad argument: " + e.getMessage() + ")");
            System.exit(2);
        }
        Services s;
        try {
            s = start(bridgePort, cloudPort);
        } catch (IOException e) {
            System.err.println("[services] cannot start: " + e);
            System.exit(1);
            return;
        }
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("[services] bridge " + s.bridge().url() + " · cloud " + s.cloud().url()
            + " (set cloudUrl in config/alsazo/cloud.json) · pair code " + s.pairCode());
        Thread.currentThread().join();
    }
}
