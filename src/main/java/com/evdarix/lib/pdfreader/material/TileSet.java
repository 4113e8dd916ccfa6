package com.evdarix.lib.pdfreader.material;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public final class TileSet
{
	// /////////////////////////////////////////////////////////////
	// Membres
	// /////////////////////////////////////////////////////////////

	@NonNull
	private final Page			page;

	// /////////////////////////////////////////////////////////////
	// Process
	// /////////////////////////////////////////////////////////////

	public TileSet(@NonNull final Page page, @IntRange(from = 1) final int xCount, @IntRange(from = 1) final int yCount)
	{
		super();
		this.page = page;
		this.xCount = xCount;
		this.yCount = yCount;
	}

	@SuppressWarnings("FieldCanBeLocal")
	@IntRange(from = 1)
	private final int						xCount;

	@SuppressWarnings("FieldCanBeLocal")
	@IntRange(from = 1)
	private final int						yCount;

	@NonNull
	private final List<Tile>	tiles			= new ArrayList<>();

	// /////////////////////////////////////////////////////////////
	// Ajouts
	// /////////////////////////////////////////////////////////////

	public void addTile(final Tile tile)
	{
		this.tiles.add(tile);
	}
}
