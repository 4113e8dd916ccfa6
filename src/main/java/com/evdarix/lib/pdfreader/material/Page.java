package com.evdarix.lib.pdfreader.material;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.foundation.ManifestProduct;
import com.evdarix.lib.pdfreader.box.BoxManifest;

public class Page
{
	// /////////////////////////////////////////////////////////////
	// Members
	// /////////////////////////////////////////////////////////////

	@NonNull
	private final Material					material;

	@NonNull
	private final BoxManifest				renderer;

	@NonNull
	private final PageResource				resources			= new PageResource();

	private TileSet                 		tileSet;

	@Nullable
	private final String                  	pageId;
	@Nullable
	private String                 			title;
	@Nullable
	private String                  		boxes;
	@Nullable
	private final String           			label;

    @IntRange(from = 0)
    private int             				index;

	// /////////////////////////////////////////////////////////////
	// Process
	// /////////////////////////////////////////////////////////////

	public Page(@NonNull final Material material, @IntRange(from = 0) final int index, @Nullable final String id, @Nullable final String label, @Nullable final String  title, final float width, final float height, @Nullable final String boxes)
	{
		this.material = material;
		this.pageId = id;
		this.label = label;
		this.title = title;
		this.resources.width = width;
		this.resources.height = height;
		this.resources.landscape = width > height;
		this.index = index;
		this.boxes = boxes;
		this.renderer = new BoxManifest(material.getFoundation(), this);
	}

	@NonNull
	public static Page empty(@NonNull final Material material)
	{
		return new Page(material, 0,"", "", "", 0f, 0f, "");
	}

	// /////////////////////////////////////////////////////////////
	// Accesseurs
	// /////////////////////////////////////////////////////////////

	@NonNull
	public BoxManifest getBoxes()
	{
		return this.renderer;
	}

    @Nullable
    public String getBoxesPath()
    {
        return this.boxes;
    }

	@IntRange(from = 0)
	public int getIndex() { return this.index; }

	@Nullable
	public String getPageId()
	{
		return this.pageId;
	}

	@Nullable
	public String getLabel()
	{
		return this.label;
	}

	public float getWidth()
	{
		return this.resources.width;
	}

	public float getHeight()
	{
		return this.resources.height;
	}

	@NonNull
	public Uri getThumbnailUri()
	{
		return Uri.parse(this.getFoundation().getUri() + "/" + this.resources.thumbnailSrc);
	}

	@NonNull
	public Uri getLdPageUri()
	{
		       return Uri.parse(this.getFoundation().getUri() + "/" + this.resources.ldSrc);
	}

	@Nullable
	public String getHdPageSource()
	{
		       return this.resources.hdSrc;
	}

    public int getHdPageIndex() {
		return this.resources.hdPageIndex;
	}

	public Boolean getHdPageEncrypted() {
		return this.resources.hdEncrypted;
	}

	public void setThumbnail(@Nullable final String format, @NonNull final String source, @Nullable final Boolean encrypted)
	{
		this.resources.thumbnailFormat = format;
		this.resources.thumbnailSrc = source;
		this.resources.thumbnailEncrypted = Boolean.TRUE.equals(encrypted);
	}

	public void setLdPage(@Nullable final String format, @NonNull final String source, @Nullable final Boolean encrypted)
	{
		this.resources.ldFormat = format;
		this.resources.ldSrc = source;
		this.resources.ldEncrypted = Boolean.TRUE.equals(encrypted);
	}

	public void setHdPage(@Nullable final String format, @NonNull String source, @Nullable final Boolean encrypted)
	{
		int indexPage = source.lastIndexOf("#");

		if (indexPage != -1)
		{
			this.resources.hdPageIndex 	 = Integer.valueOf(TextUtils.substring(source, indexPage + 1, source.length()));
		}
		else this.resources.hdPageIndex  = 1;

		this.resources.hdFormat    = format;
		this.resources.hdSrc       = indexPage != -1 ? TextUtils.substring(source, 0, indexPage) : source;
		this.resources.hdEncrypted = Boolean.TRUE.equals(encrypted);
	}

	public void setTileSet(@NonNull final TileSet tileSet)
	{
		this.tileSet = tileSet;
	}

	@Nullable
	public TileSet getTileSet()
	{
		return this.tileSet;
	}

	@NonNull
	public ManifestProduct getFoundation()
	{
		return this.material.getFoundation();
	}

	// /////////////////////////////////////////////////////////////
	// Outils
	// /////////////////////////////////////////////////////////////

	private static int booleanToInt(final boolean b) { return b ? 1 : 0; }
	private static boolean intToBoolean(final int i) { return i != 0;	}


	public static class PageResource implements Parcelable
	{
		@Nullable
		public String   thumbnailFormat;
		public String   thumbnailSrc;
		public boolean  thumbnailEncrypted;
		@Nullable
		public String   hdFormat;
		@Nullable
		public String   hdSrc;
		public boolean  hdEncrypted;
		@Nullable
		public String   ldFormat;
		@Nullable
		public String   ldSrc;
		public boolean  ldEncrypted;
		public int      hdPageIndex;

		public float width;
		public float height;
		public boolean landscape;

		public PageResource()
		{
		}

		public PageResource(Parcel source)
		{
			this.thumbnailFormat = source.readString();
			this.thumbnailSrc = source.readString();
			this.thumbnailEncrypted = intToBoolean(source.readInt());
			this.hdFormat = source.readString();
			this.hdSrc = source.readString();
			this.hdEncrypted = intToBoolean(source.readInt());
			this.ldFormat = source.readString();
			this.ldSrc = source.readString();
			this.ldEncrypted = intToBoolean(source.readInt());
            this.hdPageIndex = source.readInt();
			this.width = source.readFloat();
			this.height = source.readFloat();
			this.landscape = intToBoolean(source.readInt());
		}

		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(final Parcel dest, final int flags)
		{
			dest.writeString(this.thumbnailFormat);
			dest.writeString(this.thumbnailSrc);
			dest.writeInt(booleanToInt(this.thumbnailEncrypted));
			dest.writeString(this.hdFormat);
			dest.writeString(this.hdSrc);
			dest.writeInt(booleanToInt(this.hdEncrypted));
			dest.writeString(this.ldFormat);
			dest.writeString(this.ldSrc);
			dest.writeInt(booleanToInt(this.ldEncrypted));
            dest.writeInt(this.hdPageIndex);
			dest.writeFloat(this.width);
			dest.writeFloat(this.height);
			dest.writeInt(booleanToInt(this.landscape));
		}

		public static final Creator<PageResource> CREATOR = new Creator<PageResource>()
		{
			@Override
			public PageResource createFromParcel(Parcel source)
			{
				return new PageResource(source);
			}

			@Override
			public PageResource[] newArray(int size)
			{
				return new PageResource[size];
			}
		};
	}
}
