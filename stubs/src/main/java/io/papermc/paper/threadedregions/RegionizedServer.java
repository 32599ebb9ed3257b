// Stand-in for Folia's RegionizedServer: only its presence matters, as the sign of Folia. The
// stand-in server hides it from plug-ins unless it is started with --folia.
package io.papermc.paper.threadedregions;

public final class RegionizedServer {

    private RegionizedServer() {
    }
}
