package com.evdarix.lib.pdfreader.material;

import androidx.annotation.NonNull;

import com.evdarix.foundation.ManifestProduct;
import com.evdarix.foundation.log.AppLog;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class Material
{
	private static final String	LOG_TAG	= Material.class.getName() + "_TAG";

	// /////////////////////////////////////////////////////////////
	// Members
	// /////////////////////////////////////////////////////////////

	@NonNull
	private ManifestProduct			foundation;

	@NonNull
	private String					title			= "";
	private String					subtitle;
    private String					direction;
    private int             		issueYear;
    private int            			issueMonth;
    private int            			issueDay;
    private String					issueDate		= null;

	@NonNull
	private final Hashtable<String, Page> pagesById		= new Hashtable<>();

	@NonNull
	private final ArrayList<Page>		pages		= new ArrayList<>();

	// /////////////////////////////////////////////////////////////
	// Process
	// /////////////////////////////////////////////////////////////

	public Material(@NonNull ManifestProduct foundation)
	{
		super();
		this.foundation = foundation;
		try
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			SAXParser pars = factory.newSAXParser();
			XMLReader reader = pars.getXMLReader();
			// External entities are never resolved
			try
			{
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (SAXException ignored)
			{
			}
			DefaultHandler handler = new MaterialHandler();
			reader.setContentHandler(handler);
			AppLog.info(LOG_TAG, "parse material.xml");
			reader.parse(new InputSource(new FileInputStream(foundation.getUri().getPath() + "/material.xml")));
		}
		catch (Exception ex)
		{
			AppLog.error(LOG_TAG, "Material() -> " + ex.toString());
            for (StackTraceElement element : ex.getStackTrace())
            {
				AppLog.error(LOG_TAG, "    " + element.toString());
            }
		}
	}

	// /////////////////////////////////////////////////////////////
	// Accesseurs
	// /////////////////////////////////////////////////////////////

	@NonNull
	public ManifestProduct getFoundation()
	{
		return this.foundation;
	}

    public Page getPage(final int position)
	{
        return this.pages.size() > position ? this.pages.get(position) : null;
	}

	@NonNull
	public Page[] getPages()
	{
		return this.pages.toArray(new Page[this.pages.size()]);
	}

	@NonNull
	public String getTitle()
	{
		return this.title;
	}

	public String getSubtitle()
	{
		return this.subtitle;
	}

	public String getIssueDate() { return this.issueDate; }

	public int getIssueYear() {
		return this.issueYear;
	}

	public int getIssueMonth() {
		return this.issueMonth;
	}

	public int getIssueDay() {
		return this.issueDay;
	}

	// /////////////////////////////////////////////////////////////
	// MaterialHandler
	// /////////////////////////////////////////////////////////////

	private class MaterialHandler extends DefaultHandler
	{
		@NonNull
		private final Hashtable<String, Integer>	elementCounts	= new Hashtable<>();
		private Page				currentPage;

		@Override
		public void startElement(final String uri, final String localName, final String qName, final Attributes attributes)
		{
			elementCounts.put(localName, elementCounts.containsKey(localName) ? elementCounts.get(localName) + 1 : 1);
			if (this.countOpen("data") == 1) // <data>
			{
				if (localName.equals("page")) // <data> -> <page>
				{
					AppLog.debug(LOG_TAG, "Material() -> page " + attributes.getValue("", "id"));
					this.currentPage = new Page(Material.this, Material.this.pages.size(), attributes.getValue("", "id"), attributes.getValue("", "label"), attributes.getValue("", "title"), Float.valueOf(attributes.getValue("", "width")),
							Float.valueOf(attributes.getValue("", "height")), attributes.getValue("", "boxes"));
					Material.this.pagesById.put(this.currentPage.getPageId(), this.currentPage);
					Material.this.pages.add(this.currentPage);
				}
				else if (this.currentPage != null)
				{
					if (this.countOpen("page") == 1) // <data> -> <page>
					{
						if (localName.equals("ldpage")) // <data> -> <page> -> <ldpage/>
						{
							AppLog.debug(LOG_TAG, "Material() -> page " + this.currentPage.getPageId() + " -> ldpage " + attributes.getValue("", "src"));
							this.currentPage.setLdPage(attributes.getValue("", "format"), attributes.getValue("", "src"),
									(attributes.getValue("", "encrypted") != null && (attributes.getValue("", "encrypted").equals("1") || attributes.getValue("", "encrypted").equals("true"))));
						}
						else if (localName.equals("thumbnail")) // <data> ->
																// <page> ->
																// <thumbnail/>
						{
							AppLog.debug(LOG_TAG, "Material() -> page " + this.currentPage.getPageId() + " -> thumbnail " + attributes.getValue("", "src"));
							this.currentPage.setThumbnail(attributes.getValue("", "format"), attributes.getValue("", "src"),
									(attributes.getValue("", "encrypted") != null && (attributes.getValue("", "encrypted").equals("1") || attributes.getValue("", "encrypted").equals("true"))));
						}
						else if (localName.equals("hdpage")) // <data> ->
																// <page> ->
																// <hdpage/>
						{
							AppLog.debug(LOG_TAG, "Material() -> page " + this.currentPage.getPageId() + " -> hdpage " + attributes.getValue("", "src"));
							this.currentPage.setHdPage(attributes.getValue("", "format"), attributes.getValue("", "src"),
									(attributes.getValue("", "encrypted") != null && (attributes.getValue("", "encrypted").equals("1") || attributes.getValue("", "encrypted").equals("true"))));
						}
						else if (localName.equals("tileset")) // <data> ->
																// <page> ->
																// <tileset/>
						{
							AppLog.debug(LOG_TAG,
									"Material() -> tileset " + Integer.valueOf(attributes.getValue("", "xcount")) + "x" + Integer.valueOf(attributes.getValue("", "ycount")));
							this.currentPage.setTileSet(new TileSet(this.currentPage, Integer.valueOf(attributes.getValue("", "xcount")), Integer.valueOf(attributes.getValue("", "ycount"))));
						}
						else if (this.countOpen("tileset") == 1) // <data> ->
																	// <page> ->
																	// <tileset>
						{
							if (localName.equals("tile")) // <data> -> <page>
															// -> <tileset> ->
															// <tile/>
							{
								if (this.currentPage.getTileSet() != null)
								{
									AppLog.debug(LOG_TAG, "Material() -> tile " + attributes.getValue("", "src"));
									this.currentPage.getTileSet().addTile(new Tile(this.currentPage.getTileSet(), attributes.getValue("", "format"), attributes.getValue("", "src"), Integer.valueOf(attributes.getValue(
											"",
											"width")),
											Integer.valueOf(attributes.getValue("", "height")), (attributes.getValue("", "encrypted") != null && (attributes.getValue("", "encrypted").equals("1") || attributes.getValue("", "encrypted").equals(
													"true")))));
								}
							}
						}
					}
				}
			}
			else if (this.countOpen("document") == 1) // <document>
			{
				if (localName.equals("navigation")) // <document> -> <navigation>
				{
					direction = attributes.getValue("", "direction");
				}
			}
		}

		@Override
		public void characters(final char[] ch, final int start, final int length)
		{
			if (this.countOpen("document") == 1) // <document>
			{
				String data = new String(ch).substring(start, start + length);
				if (this.countOpen("title") == 1) // <document> -> <title>
				{
					AppLog.debug(LOG_TAG, "Material() -> title = " + data);
					Material.this.title = Material.this.title.concat(data);
				}
				else if (this.countOpen("subtitle") == 1) // <document> ->
														 // <subtitle>
				{
					AppLog.debug(LOG_TAG, "Material() -> subtitle = " + data);
					Material.this.subtitle = data;
				}
				else if (this.countOpen("issuedate") == 1) // <document> ->
														 // <issuedate>
				{
					AppLog.debug(LOG_TAG, "Material() -> issuedate = " + data);
					Material.this.issueDate = data;
				}
				else if (this.countOpen("issueyear") == 1) // <document> ->
														 // <issueyear>
				{
					AppLog.debug(LOG_TAG, "Material() -> issueyear = " + data);
					Material.this.issueYear = Integer.valueOf(data);
				}
				else if (this.countOpen("issuemonth") == 1) // <document> ->
														 // <issuemonth>
				{
					AppLog.debug(LOG_TAG, "Material() -> issuemonth = " + data);
					try {
						Material.this.issueMonth = Integer.valueOf(data);
					} catch (NumberFormatException e) {
						Material.this.issueMonth = 0;
					}
				}
				else if (this.countOpen("issueday") == 1) // <document> ->
														 // <issueday>
				{
					AppLog.debug(LOG_TAG, "Material() -> issueday = " + data);
					try {
						Material.this.issueDay = Integer.valueOf(data);
					} catch (NumberFormatException e) {
						Material.this.issueDay = 0;
					}
				}
			}
		}

		@Override
		public void endElement(final String uri, final String localName, final String qName)
		{
			if (this.elementCounts.containsKey(localName))
			{
				if (this.elementCounts.get(localName) <= 1)
				{
					this.elementCounts.remove(localName);
				}
				else
				{
					this.elementCounts.put(localName, this.elementCounts.get(localName) - 1);
				}
			}
		}

		// /////////////////////////////////////////////////////////////
		// Accesseurs et outils
		// /////////////////////////////////////////////////////////////

		private int countOpen(final String name)
		{
			return this.elementCounts.containsKey(name) ? this.elementCounts.get(name) : 0;
		}
	}
}
