// Stand-in for Bukkit's CommandSender, also used as the console: what it is sent is printed with
// its name.
package org.bukkit.command;

import org.bukkit.Server;

public class CommandSender {

    protected final Server server;
    private final String name;
    private final boolean op;

    public CommandSender(Server server, String name, boolean op) {
        this.server = server;
        this.name = name;
        this.op = op;
    }

    public String getName() {
        return name;
    }

    public boolean isOp() {
        return op;
    }

    public void sendMessage(String message) {
        server.print(name + " <- " + message);
    }

    /**
     * Decides by the permission's default in plugin.yml: true, false, op or not op.
     */
    public boolean hasPermission(String permission) {
        return switch (server.getPermissionDefault(permission)) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }
}
