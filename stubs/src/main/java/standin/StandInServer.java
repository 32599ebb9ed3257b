// Stand-in for a Minecraft server: loads one plug-in jar through its plugin.yml, runs 20 ticks a
// second on one main thread that also runs the console lines, and disables the plug-in on stop.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StandInServer extends Server {

    private static final String FOLIA_CLASS = "io.papermc.paper.threadedregions.RegionizedServer";

    private final File root;
    private JavaPlugin plugin;
    private volatile boolean running = true;

    /**
     * A server whose plugins/ folder lies in root; with folia it presents itself as Folia.
     */
    public StandInServer(File root, boolean folia, PrintStream out) {
        super(folia, out);
        this.root = root;
        for (String name : List.of("world", "world_nether", "world_the_end")) {
            worlds.put(name, new World(this, name));
        }
        // PlaceholderAPI is listed as a plug-in, so plug-ins hook into its stand-in.
        pluginManager.addPlugin(() -> "PlaceholderAPI");
        Bukkit.setServer(this);
    }

    /**
     * Loads the plug-in in a jar or a classes folder, declares its commands and permissions, and
     * enables it.
     */
    @SuppressWarnings("unchecked")
    public JavaPlugin load(File jar) throws Exception {
        URLClassLoader loader = new PluginClassLoader(jar.toURI().toURL(), folia);
        Map<String, Object> yml;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            yml = new Yaml().load(in);
        }
        String name = (String) yml.get("name");
        Map<String, Object> declared = (Map<String, Object>) yml.getOrDefault("commands", Map.of());
        declared.forEach((command, settings) -> commands.put(command.toLowerCase(), new Command(
                settings instanceof Map<?, ?> map && map.get("usage") != null ? map.get("usage").toString() : "/" + command)));
        Map<String, Object> permissions = (Map<String, Object>) yml.getOrDefault("permissions", Map.of());
        permissions.forEach((permission, settings) -> permissionDefaults.put(permission,
                settings instanceof Map<?, ?> map && map.get("default") != null ? map.get("default").toString() : "op"));

        plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, new PluginDescriptionFile(name, String.valueOf(yml.get("version"))),
                new File(root, "plugins/" + name), loader);
        pluginManager.addPlugin(plugin);
        print("[INFO] Enabling " + name + " v" + plugin.getDescription().getVersion()
                + (folia ? " on Folia" : ""));
        plugin.onEnable();
        return plugin;
    }

    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            scheduler.tick();
        }
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Runs one console line: join, as, tps, papi parse, stop, or a command as the console.
     */
    public void console(String line) {
        String[] words = line.trim().split("\\s+", 3);
        switch (words[0]) {
            case "" -> { }
            case "join" -> {
                Player player = new Player(this, words[1], words.length > 2 && words[2].equals("op"));
                players.put(player.getName(), player);
                print("[INFO] " + player.getName() + " joined the game");
                pluginManager.callEvent(new PlayerJoinEvent(player));
            }
            case "as" -> {
                Player player = players.get(words[1]);
                if (player == null) {
                    print("[INFO] No player named " + words[1] + " is online.");
                } else {
                    dispatchCommand(player, words[2]);
                }
            }
            case "tps" -> tps = Double.parseDouble(words[1]);
            case "papi" -> {
                String[] parse = line.trim().split("\\s+", 4);
                console.sendMessage(PlaceholderAPI.setPlaceholders(players.get(parse[2]), parse[3]));
            }
            case "stop" -> {
                print("[INFO] Disabling " + plugin.getName());
                plugin.onDisable();
                running = false;
                print("[INFO] Server stopped.");
            }
            default -> dispatchCommand(console, line);
        }
    }

    /**
     * Usage: java -jar stubs.jar [--folia] PLUGIN_JAR. Run it in the folder that holds plugins/.
     */
    public static void main(String[] args) throws Exception {
        boolean folia = args.length > 0 && args[0].equals("--folia");
        if (args.length != (folia ? 2 : 1)) {
            System.err.println("Usage: java -jar stubs.jar [--folia] PLUGIN_JAR");
            System.exit(2);
        }
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        StandInServer server = new StandInServer(new File("."), folia, out);
        server.load(new File(args[args.length - 1]));

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(System.in)).lines().forEach(lines::add));
        reader.setDaemon(true);
        reader.start();

        long nextTick = System.nanoTime();
        while (server.isRunning()) {
            String line = lines.poll();
            if (line != null) {
                server.runSafely(line, () -> server.console(line));
                continue;
            }
            server.runSafely("tick", () -> server.tick(1));
            nextTick += 50_000_000L;
            long sleepNanos = nextTick - System.nanoTime();
            if (sleepNanos > 0) Thread.sleep(sleepNanos / 1_000_000L, (int) (sleepNanos % 1_000_000L));
        }
        System.exit(0);
    }

    /**
     * Prints what a console line or a tick throws instead of stopping the server.
     */
    private void runSafely(String what, Runnable work) {
        try {
            work.run();
        } catch (RuntimeException e) {
            print("[SEVERE] " + what + " failed: " + e);
        }
    }

    /**
     * Loads the plug-in's own classes before the server's, as a server loads each plug-in, and
     * hides Folia's marker class unless the server presents itself as Folia.
     */
    private static final class PluginClassLoader extends URLClassLoader {
        private final boolean folia;

        PluginClassLoader(URL url, boolean folia) {
            super(new URL[] {url}, StandInServer.class.getClassLoader());
            this.folia = folia;
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (!folia && name.equals(FOLIA_CLASS)) throw new ClassNotFoundException(name);
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                if (loaded != null) return loaded;
                try {
                    return findClass(name);
                } catch (ClassNotFoundException e) {
                    return super.loadClass(name, resolve);
                }
            }
        }
    }
}
