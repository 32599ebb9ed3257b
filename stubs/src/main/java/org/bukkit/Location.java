// Stand-in for Bukkit's Location: the plug-in only hands a player's location on to playSound.
package org.bukkit;

public class Location {
}
