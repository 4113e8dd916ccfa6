/*
 * Holds one tile's description: the tile set it belongs to, its format, source, width, height and
 * whether it is encrypted, all fixed at construction.
 */
package com.evdarix.lib.pdfreader.material;

/**
 * A pre-rendered image tile of a page, as listed in material.xml.
 */
public final class Tile
{
	private final TileSet	tileSet;
	private final String	format;
	private final String	source;
	private final int		width;
	private final int		height;
	private final boolean	encrypted;

	public Tile(final TileSet tileSet, final String format, final String source, final int width, final int height, final boolean encrypted)
	{
		this.tileSet = tileSet;
		this.format = format;
		this.source = source;
		this.width = width;
		this.height = height;
		this.encrypted = encrypted;
	}
}
