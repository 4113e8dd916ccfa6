/*
 * Loads the interactive boxes of one page: the constructor resolves the page's box file under the
 * product directory, reads it with BoxFileReader, keeps the page size that PageBox divides by, and
 * turns each typed entry into a PageBox. Because of that division, the find methods hit-test in
 * page fractions, and a box counts as hit inside either its box rectangle or its icon rectangle.
 */
package com.evdarix.lib.pdfreader.box;

import com.evdarix.foundation.ManifestProduct;
import com.evdarix.foundation.log.AppLog;
import com.evdarix.lib.pdfreader.material.Page;
import com.evdarix.lib.pdfreader.util.file.BoxFileReader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BoxManifest {
	
	protected static final String TAG = BoxManifest.class.getSimpleName();
	
	protected final ManifestProduct source;
	protected final Page documentFile;
	protected final ArrayList<PageBox> boxes;
	protected float pageWidth;
	protected float pageHeight;

	/**
	 * Any failure while reading or parsing is printed and swallowed, keeping the boxes added
	 * before it; page sizes stay 0 if they were not yet parsed.
	 */
	public BoxManifest(ManifestProduct source, Page documentFile) {
		Map<String, Object> dictionary;
		String boxFilePath;

		boxes = new ArrayList<PageBox>();
		pageWidth = 0f;
		pageHeight = 0f;

		this.source = source;
		this.documentFile = documentFile;

		boxFilePath = getBoxFilePath();

		if (boxFilePath != null) {
			try {
				AppLog.debug(TAG, "loading box file " + boxFilePath);
				dictionary = BoxFileReader.read(boxFilePath);
				// Concatenating with "" lets a Number or a String parse alike; a missing key
				// becomes "null" and throws into the catch below.
				pageWidth = Float.valueOf("" + dictionary.get("MLPageWidth"));
				pageHeight = Float.valueOf("" + dictionary.get("MLPageHeight"));

				if (dictionary.containsKey("MLPageBoxes")) {
					ArrayList<Map> entries = (ArrayList<Map>) dictionary.get("MLPageBoxes");

					for (Map entry : entries) {
						/* TODO : there is a crash below if the entry has no
						 * 'MLBoxType' attribute, so we ignore the box for
						 * now */
						if (entry.get("MLBoxType") != null) {
							boxes.add(new PageBox(this, entry));
						}
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * Null when the page lists no boxes path or an empty one, and then the constructor loads
	 * nothing.
	 */
	public String getBoxFilePath() {
		String boxesFilePath = documentFile.getBoxesPath();
		
		if (boxesFilePath != null && boxesFilePath.length() > 0) {
			return new File(source.getUri().getPath(), boxesFilePath).getAbsolutePath();
		} else {
			return null;
		}
	}

	/**
	 * Scans from last to first and stops at the first hit, so a later entry wins over an earlier
	 * overlapping one; a null type accepts any box.
	 */
	public PageBox findBoxOfTypeAt(float left, float top, String type) {
		PageBox box, match = null;

		for (int i = (boxes.size() - 1); i >= 0; i--) {
			box = boxes.get(i);

			if (box.getBoxRect().contains(left, top) || box.getIconRect().contains(left, top)) {
				if (type == null || type.equals(box.getType())) {
					match = box;
					break;
				}
			}
		}

		return match;
	}
	
	public PageBox findBoxAt(float left, float top, List<String> types) {
		PageBox box, match = null;

		for (int i = (boxes.size() - 1); i >= 0; i--) {
			box = boxes.get(i);

			if (box.getBoxRect().contains(left, top) || box.getIconRect().contains(left, top)) {
				if (types.contains(box.getType())) {
					match = box;
					break;
				}
			}
		}

		return match;
	}
	
	/**
	 * Unlike findBoxAt, collects every matching box, in file order.
	 */
	public ArrayList<PageBox> findBoxesAt(float left, float top, List<String> types) {
		ArrayList<PageBox> result = new ArrayList<PageBox>(); 
		
		for (PageBox pb : boxes) {
			if ((pb.getBoxRect().contains(left, top) || pb.getIconRect().contains(left, top)) && types.contains(pb.getType())) {
				result.add(pb);
			}
		}

		return result;
	}

	public ArrayList<PageBox> findBoxesByTypes(List<String> types) {
		ArrayList<PageBox> result = new ArrayList<PageBox>();

		for (PageBox pb : boxes) {
			if (types.contains(pb.getType())) {
				result.add(pb);
			}
		}

		return result;
	}

	public float getPageWidth() {
		return pageWidth;
	}

	public float getPageHeight() {
		return pageHeight;
	}

	public ManifestProduct getSource() {
		return source;
	}

	public Page getDocumentFile() {
		return documentFile;
	}
	
	public PageBox[] toArray() {
		return boxes.toArray(new PageBox[boxes.size()]);
	}
	
}
