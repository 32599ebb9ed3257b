// Stand-in for Bukkit's Server: the worlds, players, commands, TPS and schedulers that plug-ins
// reach. standin.StandInServer fills it and drives it.
package org.bukkit;

import java.io.PrintStream;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {

    protected final Map<String, World> worlds = new LinkedHashMap<>();
    protected final Map<String, Player> players = new LinkedHashMap<>();
    protected final Map<String, Command> commands = new HashMap<>();
    protected final Map<String, String> permissionDefaults = new HashMap<>();
    protected final PluginManager pluginManager = new PluginManager();
    protected final BukkitScheduler scheduler = new BukkitScheduler();
    protected final CommandSender console = new CommandSender(this, "console", true);
    protected final boolean folia;
    protected volatile double tps = 20.0;
    private final PrintStream out;

    public Server(boolean folia, PrintStream out) {
        this.folia = folia;
        this.out = out;
    }

    /**
     * Everything that reaches the console or a player goes through here, one line at a time.
     */
    public synchronized void print(String line) {
        out.printf("[%tT] %s%n", LocalTime.now(), line);
    }

    public double[] getTPS() {
        // All three values are the same current tps, unlike Paper, where they are the one, five
        // and fifteen minute averages.
        return new double[] {tps, tps, tps};
    }

    public Collection<Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public Command getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    /**
     * The default of a permission declared in plugin.yml; an undeclared one belongs to ops.
     */
    public String getPermissionDefault(String permission) {
        return permissionDefaults.getOrDefault(permission, "op");
    }

    public BukkitScheduler getScheduler() {
        if (folia) {
            throw new UnsupportedOperationException("Folia has no BukkitScheduler; use the region schedulers.");
        }
        return scheduler;
    }

    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return new GlobalRegionScheduler(scheduler);
    }

    public int broadcastMessage(String message) {
        Collection<Player> online = getOnlinePlayers();
        online.forEach(player -> player.sendMessage(message));
        console.sendMessage(message);
        return online.size();
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        if (words[0].equalsIgnoreCase("save-all")) {
            worlds.values().forEach(World::save);
            boolean flush = words.length > 1 && words[1].equalsIgnoreCase("flush");
            sender.sendMessage(flush ? "Saved the game (flushed to disk)" : "Saved the game");
            return true;
        }
        Command command = getPluginCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }
}
