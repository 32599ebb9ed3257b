// Stand-in for Bukkit's Player: a named sender who hears sounds by seeing them printed.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;

public class Player extends CommandSender {

    private final Location location = new Location();

    public Player(Server server, String name, boolean op) {
        super(server, name, op);
    }

    public Location getLocation() {
        return location;
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        server.print(getName() + " hears " + sound + " (volume " + volume + ", pitch " + pitch + ")");
    }
}
