// Stand-in for Bukkit's World: a named world whose save is reported on the console.
package org.bukkit;

public class World {

    private final Server server;
    private final String name;

    public World(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public void save() {
        server.print("[INFO] Saved world '" + name + "'");
    }
}
