/*
 * Holds immutable tiles, each an i, j pair with a path; addTileIJ appends every new tile to one
 * static list shared by all callers, in insertion order.
 */
package com.obvotra.components.utils;

import java.util.LinkedList;
import java.util.List;

public class Tile {

    public final int i;
    public final int j;
    public final String path;

    public static List<Tile> tiles = new LinkedList<Tile>();

    public static void addTileIJ(int i, int j, String tile_path) {
        Utils.logDebug("Tile", "Tile added " +i + "," + j + " " + tile_path);
        tiles.add(new Tile(i, j, tile_path));
    }

    public Tile(int i, int j, String tile_path) {
        this.i = i;
        this.j = j;
        this.path = tile_path;
    }

}
