/*
 * Describes one interactive area of a page, built from a single box-file entry. The constructor
 * turns the entry's rectangle into fractions of the manifest page size and picks an icon, either
 * an external image under the product's resources folder or a built-in drawable chosen by type. It
 * places that icon relative to the box center and rebuilds the icon, thumbnail and HTML5 zip paths
 * under the product directory. extractToCache unpacks the zip into the app cache the first time it
 * is called.
 */
package com.evdarix.lib.pdfreader.box;

import android.content.Context;
import android.graphics.RectF;
import android.net.Uri;

import com.evdarix.lib.pdfreader.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.FileUtils;

public final class PageBox {
	
	private static final String TAG = PageBox.class.getSimpleName();
	
	private final BoxManifest manifest;
	private final Map<String, Object> properties;
	private final String type;
	private final String contentUrl;
	private final RectF boxRect;
	private final float boxLeft;
	private final float boxTop;
	private final float boxWidth;
	private final float boxHeight;
	private final float iconOffsetX;
	private final float iconOffsetY;
	private final RectF iconOffsetRect;
	private final RectF iconRect;
	private final float iconWidth;
	private final float iconHeight;
	private final String iconPath;
	private final int iconResId;
	private final String thumbnailPath;
	private final String html5ZipPath;
	private final String apiKey;
	private final String html5Root;
	private final Uri uri;
	/**
	 * Kept after the first extraction so later calls reuse the same directory.
	 */
	private File extractedDir;

	public PageBox(BoxManifest manifest, Map<String, Object> properties) {
		this.manifest = manifest;
		this.properties = properties;

		/* Read properties */

		contentUrl = (String) this.properties.get("MLBoxContentURL");
		
		// A missing rect gives a zero-size box at the page origin.
		Map rectProps = (Map) this.properties.get("MLBoxRect");
		if (rectProps != null) {
			boxLeft = Float.valueOf("" + rectProps.get("MLBoxLeft"));
			boxTop = Float.valueOf("" + rectProps.get("MLBoxTop"));
			boxWidth = Float.valueOf("" + rectProps.get("MLBoxWidth"));
			boxHeight = Float.valueOf("" + rectProps.get("MLBoxHeight"));
		} else {
			boxLeft = 0;
			boxTop = 0;
			boxWidth = 0;
			boxHeight = 0;
		}

		/* Compute relative rect */

		float boxRectLeft = boxLeft / this.manifest.getPageWidth();
		float boxRectTop = boxTop / this.manifest.getPageHeight();
		float boxRectRight = boxRectLeft + (boxWidth / this.manifest.getPageWidth());
		float boxRectBottom = boxRectTop + (boxHeight / this.manifest.getPageHeight());

		// With a 600x800 page and a box at left 150, top 200, size 300x400, boxRect is (0.25,
		// 0.25, 0.75, 0.75).
		boxRect = new RectF(boxRectLeft, boxRectTop, boxRectRight, boxRectBottom);

		/* Read properties */

		type = (String) this.properties.get("MLBoxType");
		
		if (this.properties.containsKey("MLIconExternalImage")) {
			// Only the part after the last "resources/" is kept, so "x/resources/img/a.png"
			// becomes <product path>/resources/img/a.png; a value without that marker is used
			// whole.
			String[] parts = ((String) this.properties.get("MLIconExternalImage")).split("resources/");
			String iconPathTemp = String.valueOf(parts[parts.length-1]);
			iconPath = this.manifest.getSource().getUri().getPath()+"/resources/"+iconPathTemp;
			iconResId = 0;
		} else {
			// A switch on a null String throws, so this depends on BoxManifest adding only entries
			// with an MLBoxType; unlisted types get 0, meaning no drawable.
			switch (type) {
				case "video":
				case "video-youtube":
				case "video-dailymotion":
					iconResId = R.drawable.ic_play_circle_filled_black_60dp;
					break;
				case "audio":
					iconResId = R.drawable.ic_volume_up_black_60dp;
					break;
				case "link":
					iconResId = R.drawable.ic_insert_link_black_60dp;
					break;
				case "slideshow":
					iconResId = R.drawable.ic_linked_camera_black_60dp;
					break;
				default:
					iconResId = 0;
					break;
			}
			iconPath = null;
		}
		
		if (this.properties.containsKey("MLIconWidth")) {
			iconWidth = Float.valueOf("" + this.properties.get("MLIconWidth"));
		} else {
			iconWidth = 0;
		}
		
		if (this.properties.containsKey("MLIconHeight")) {
			iconHeight = Float.valueOf("" + this.properties.get("MLIconHeight"));
		} else {
			iconHeight = 0;
		}
		
		if (this.properties.containsKey("MLIconOffset")) {
			Map offsetProps = (Map) this.properties.get("MLIconOffset");
			// Only the offsets are scaled from manifest page units to the document page size;
			// iconWidth and iconHeight are used as read.
			iconOffsetX = Float.valueOf("" + offsetProps.get("MLIconOffsetLeft")) * this.manifest.getDocumentFile().getWidth()/this.manifest.getPageWidth();
			iconOffsetY = Float.valueOf("" + offsetProps.get("MLIconOffsetTop")) * this.manifest.getDocumentFile().getHeight()/this.manifest.getPageHeight();

			/* Compute rect */

			float iconRectLeft = iconOffsetX / boxWidth;
			float iconRectTop = iconOffsetY / boxHeight;
			float iconRectRight = iconRectLeft + (iconWidth / boxWidth);
			float iconRectBottom = iconRectTop + (iconHeight / boxHeight);

			// Offsets and icon size here are fractions of the box's own width and height.
			iconOffsetRect = new RectF(iconRectLeft, iconRectTop, iconRectRight, iconRectBottom);

			/* Compute rect for box */

			float boxCenterX = boxRect.right - (boxRect.right - boxRect.left) / 2;
			float boxCenterY = boxRect.bottom - (boxRect.bottom - boxRect.top) / 2;
			float boxRectWidth = (boxRect.right - boxRect.left) * (iconRectRight - iconRectLeft);
			float boxRectHeight = (boxRect.bottom - boxRect.top) * (iconRectBottom - iconRectTop);
			float boxRectCenterX = (boxRect.right - boxRect.left) * iconRectLeft;
			float boxRectCenterY = (boxRect.bottom - boxRect.top) * iconRectTop;

			// The icon is centered on the box center shifted by the offset fraction times the
			// box's page-relative size. With the box above, a document as large as the page,
			// offset 30,40 and icon 60x80, the fractions are 0.1 to 0.3, size 0.5*0.2 = 0.1 and
			// shift 0.5*0.1 = 0.05, giving (0.5, 0.5, 0.6, 0.6).
			iconRect = new RectF(boxCenterX + boxRectCenterX - boxRectWidth / 2,
					boxCenterY + boxRectCenterY - boxRectHeight / 2,
					boxCenterX + boxRectCenterX + boxRectWidth / 2,
					boxCenterY + boxRectCenterY + boxRectHeight / 2);
		} else {
			iconOffsetX = 0;
			iconOffsetY = 0;
			iconOffsetRect = null;
			// Without MLIconOffset both icon rectangles stay null.
			iconRect = null;
		}
		
		if (this.properties.containsKey("MLBoxThumbnail")) {
			String[] parts = ((String) this.properties.get("MLBoxThumbnail")).split("resources/");
			String thumbnailTemp = String.valueOf(parts[parts.length-1]);
			thumbnailPath = this.manifest.getSource().getUri().getPath()+"/resources/"+thumbnailTemp;
		} else {
			thumbnailPath = null;
		}
		
		if (this.properties.containsKey("MLBoxAPIKey")) {
			apiKey = (String) this.properties.get("MLBoxAPIKey");
		} else {
			apiKey = null;
		}
		
		if (this.properties.containsKey("MLBoxHtml5Zip")) {
			String[] parts = ((String) this.properties.get("MLBoxHtml5Zip")).split("resources/");
			String html5ZipTemp = String.valueOf(parts[parts.length-1]);
			html5ZipPath = this.manifest.getSource().getUri().getPath()+"/resources/"+html5ZipTemp;

			uri = Uri.parse("file://" + FilenameUtils.normalize(new File(this.manifest.getSource().getUri().getPath() + "/content/boxes", html5ZipPath).getAbsolutePath()));
		} else {
			html5ZipPath = null;
			uri = Uri.parse("file://" + FilenameUtils.normalize(new File(this.manifest.getSource().getUri().getPath() + "/content/boxes", contentUrl).getAbsolutePath()));
		}
		
		if (this.properties.containsKey("MLHtml5Root")) {
			html5Root = (String) this.properties.get("MLHtml5Root");
		} else {
			html5Root = null;
		}
		
	}

	public String getType() {
		return type;
	}

	public String getContentUrl() {
		return contentUrl;
	}
	
	public String getApiKey() {
		return apiKey;
	}

	public Uri getUri() {
		return uri;
	}
	
	public String getIconPath(){
		return iconPath;
	}
	
	public int getIconResId(){
		return iconResId;
	}

	public String getThumbnailPath(){
		return thumbnailPath;
	}

	public RectF getBoxRect() {
		// Returns a copy, so hit-testing code can change it without altering this box.
		return new RectF(boxRect);
	}

	public RectF getIconRect() {
		return new RectF(iconRect);
	}


	public String getHtml5ZipPath() {
		return html5ZipPath;
	}

	public String getHtml5Root() {
		return html5Root;
	}
	
	/**
	 * Extracts at most once per object into <cache dir>/<hashCode()>, and remembers that directory
	 * even if unzip printed an error; null when there is no HTML5 zip. A null Locale formats
	 * without localization.
	 */
	public File extractToCache(Context ctx) {
		if (extractedDir == null && html5ZipPath != null) {
			String path = String.format((Locale) null, "%s/%s", ctx.getCacheDir().getAbsolutePath(), hashCode());
			unzip(new File(html5ZipPath), new File(path));
			extractedDir = new File(path);
		}
		return extractedDir;
	}
	
	/**
	 * Returns only the regular files written, not directories; an IOException stops extraction and
	 * returns the files written so far.
	 */
	private List<File> unzip(File inputZipFile, File destinationDirectory) {
		List<File> files = new ArrayList<File>();
		try {
			// A plain file with the destination's name is deleted so the directory can be created.
			if (!destinationDirectory.isDirectory()) {
				if (destinationDirectory.isFile()) {
					destinationDirectory.delete();
				}
				destinationDirectory.mkdirs();
			}
			//get the zip file content
			byte[] buffer = new byte[1024];
			// opens the zip input stream
			ZipInputStream zis = new ZipInputStream(new FileInputStream(inputZipFile));
			// gets the first zip file entry 
			ZipEntry ze = zis.getNextEntry();
			while (ze != null) {
				String fileName = ze.getName();
				File newFile = new File(destinationDirectory + File.separator + fileName);
				// skip entries that would be written outside the destination directory
				if (!newFile.getCanonicalPath().startsWith(destinationDirectory.getCanonicalPath() + File.separator)) {
					zis.closeEntry();
					ze = zis.getNextEntry();
					continue;
				}
				System.out.println("file unzip : " + newFile.getAbsoluteFile());
				//create the directory tree
				new File(newFile.getParent()).mkdirs();
				if (ze.isDirectory()) {
					newFile.mkdirs();
					zis.closeEntry();
					ze = zis.getNextEntry();
					continue;
				}
				FileOutputStream fos = FileUtils.openOutputStream(newFile);             
				
				int len;
				// Copies through the 1 KB buffer until read signals the end of the entry.
				while ((len = zis.read(buffer)) > 0) {
					fos.write(buffer, 0, len);
				}
				
				fos.close();
				files.add(newFile);
				zis.closeEntry();
				ze = zis.getNextEntry();
			}
			
			zis.close();
			System.out.println("Done");
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		
		return files;
	}

}
