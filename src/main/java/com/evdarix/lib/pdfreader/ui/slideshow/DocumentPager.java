/*
 * Black full-screen pager that reads a slideshow description from a folder and shows one PageView
 * per photo. openDocument parses the file, then installs an adapter that builds each page from the
 * photo's resource file, the slideshow title and the photo caption. The adapter releases a page's
 * bitmap when the pager drops that page.
 */
package com.evdarix.lib.pdfreader.ui.slideshow;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.evdarix.lib.pdfreader.model.slideshow.Slideshow;
import com.evdarix.lib.pdfreader.model.slideshow.SlideshowPhoto;
import com.evdarix.lib.pdfreader.util.file.BoxFileReader;
import com.evdarix.lib.pdfreader.util.file.BoxFileReaderException;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public final class DocumentPager extends ViewPager {

    private Slideshow document;

    public DocumentPager(Context context) {
        super(context);

        setBackgroundColor(Color.BLACK);
    }

    public void openDocument(String folder, String file) {
        try {
            // A failed read is only logged and document is left as it was; if no document was ever
            // read, no adapter is set.
            document = new Slideshow(BoxFileReader.read(String.format((Locale) null, "%s/%s", folder, file)));
        } catch (IOException | BoxFileReaderException ex) {
            Log.e(tag, ex.getLocalizedMessage());
        }

        if (document != null) {
            final List<SlideshowPhoto> photos = document.getPhotos();

            setAdapter(new PagerAdapter() {

                @Override
                public Object instantiateItem(ViewGroup container, int position) {
                    SlideshowPhoto photo = photos.get(position);

                    PageView pageView = new PageView(getContext());

                    // Image paths resolve under the folder's resources subfolder; a photo URL
                    // a.jpg becomes folder/resources/a.jpg.
                    pageView.loadPage(String.format((Locale) null, "%s/resources/%s", folder, photo.getUrl()), document.getTitle(), photo.getCaption());

                    container.addView(pageView);

                    return pageView;
                }

                @Override
                public void destroyItem(ViewGroup container, int position, Object object) {
                    PageView pageView = (PageView) object;

                    // The bitmap is recycled before the view is removed, so this PageView is never
                    // shown again; a fresh one is built if the position returns.
                    pageView.release();

                    container.removeView(pageView);
                }

                @Override
                public int getCount() {
                    return photos.size();
                }

                @Override
                public boolean isViewFromObject(View view, Object object) {
                    // instantiateItem returns the view itself, so identity is enough.
                    return view == object;
                }

            });
        }

    }

    private static final String tag = DocumentPager.class.getSimpleName();

}
