/*
 * Shows a KCCarousel as a ViewPager that pages endlessly through its slides. An overlay of
 * PageIndicator dots appears only when there is more than one slide. The adapter creates
 * CarouselSlideView instances on demand, tags each one with its adapter position, and tracks the
 * live ones in slideViews. getItemPosition and the page listener's getSlideAt use that tag to find
 * the slide at a position. The page listener moves slide backgrounds for parallax. It also
 * auto-advances one page five seconds after scrolling settles; any new scroll emits on
 * lifecycleSubject, which cancels that pending advance.
 */
package com.evdarix.mlks.core.ui.carousel;

import android.annotation.SuppressLint;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evdarix.foundation.log.AppLog;
import com.evdarix.lib.mlkc.model.carousel.KCCarousel;
import com.evdarix.lib.mlkc.model.carousel.KCCarouselSlide;
import com.evdarix.mlks.core.BaseKioskActivity;

import io.reactivex.functions.Consumer;
import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@SuppressLint("ViewConstructor")
public final class CarouselView extends FrameLayout {
    private static final String TAG = CarouselView.class.getSimpleName();

    private enum ScrollEvent {
        ON_SCROLL
    }

    private final KCCarousel carousel;
    private final ViewPager viewPager;
    /**
     * This subject emits ON_SCROLL whenever the pager is mid-scroll, and each pending auto-advance
     * ends when the next such event arrives.
     */
    private final io.reactivex.subjects.BehaviorSubject<ScrollEvent> lifecycleSubject = io.reactivex.subjects.BehaviorSubject.create();
    private PageIndicator pageIndicator;
    /**
     * Holds the slide views the adapter has created and not yet destroyed. getItemPosition and
     * getSlideAt both search it.
     */
    private final ArrayList<CarouselSlideView> slideViews = new ArrayList<>();

    public CarouselView(BaseKioskActivity kioskActivity, KCCarousel carousel) {
        super(kioskActivity);

        if (carousel.getSlides() == null || carousel.getSlides().size() < 1) {
            AppLog.verbose(TAG, "Warning. Seems there's no slide in carousel data.");
        }

        this.carousel = carousel;
        final List<KCCarouselSlide> slides = carousel.getSlides();

        viewPager = new ViewPager(kioskActivity);
        addView(viewPager);

        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                CarouselSlideView slideView = new CarouselSlideView(kioskActivity);

                KCCarouselSlide slide = null;

                if (slides != null && slides.size() > 0) {
                    // The adapter position is wrapped by the slide count, so with 3 slides,
                    // positions 4 and 7 both show slide 1.
                    slide = slides.get(position % slides.size());
                }

                if (slide != null) {
                    slideView.setSmallScreenBackgroundURL(slide.getSmallScreenBackgroundUrl());
                    slideView.setLargeScreenBackgroundURL(slide.getLargeScreenBackgroundUrl());
                    slideView.setSmallScreenForegroundURL(slide.getSmallScreenForegroundUrl());
                    slideView.setLargeScreenForegroundURL(slide.getLargeScreenForegroundUrl());
                    slideView.setAction(slide.getAction());
                }

                // The tag stores the adapter position, which getItemPosition returns to map a view
                // back to its page.
                slideView.setTag(position);
                slideViews.add(slideView);
                container.addView(slideView);

                return slideView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                CarouselSlideView slideView;

                // An object that is not a CarouselSlideView is left alone and not removed.
                try {
                    slideView = (CarouselSlideView) object;
                } catch (ClassCastException ex) {
                    return;
                }

                container.removeView(slideView);
                slideViews.remove(slideView);
                // Releasing the Glide targets here frees the bitmaps of pages the pager has
                // discarded.
                slideView.clearImages();
            }

            @Override
            public int getCount() {
                if (slides == null) {
                    return 0;
                } else if (slides.size() > 1) {
                    // With more than one slide the count is effectively unbounded, so paging never
                    // reaches an end. A single slide gives a count of 1 and no endless paging.
                    return Integer.MAX_VALUE;
                } else {
                    return slides.size();
                }
            }

            @Override
            public int getItemPosition(Object object) {
                for (CarouselSlideView slideView : slideViews) {
                    if (slideView == object) {
                        // The stored tag comes back as the item position rather than
                        // POSITION_UNCHANGED. getSlideAt relies on this to locate slides by
                        // position.
                        return (int) slideView.getTag();
                    }
                }

                return super.getItemPosition(object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);

                // Once scrolling settles, advance to the next slide after a delay unless scrolling resumes.
                if (positionOffset == 0) {
                    Flowable.just(new Object())
                            .delay(5L, TimeUnit.SECONDS)
                            .compose(com.trello.rxlifecycle2.RxLifecycle.bindUntilEvent(lifecycleSubject.hasValue() ? lifecycleSubject.skip(1) : lifecycleSubject, ScrollEvent.ON_SCROLL))
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(new Consumer<Object>() {
                                @Override
                                public void accept(Object o) throws Exception {
                                    // Adding one relies on the unbounded count, so the pager keeps
                                    // moving forward and slides wrap through position modulo size.
                                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                                }
                            });
                } else {
                    lifecycleSubject.onNext(ScrollEvent.ON_SCROLL);
                }

                CarouselSlideView offsetSlide = getSlideAt(position);

                if (offsetSlide != null) {
                    // The current page's background moves right by half the scroll distance. For a
                    // width of 1000 and an offset of 0.4, that is 200 pixels.
                    offsetSlide.setBackgroundOffset(0.5f * positionOffset * offsetSlide.getWidth());
                }
                CarouselSlideView targetSlide = getSlideAt(position + 1);

                if (targetSlide != null) {
                    // The incoming page's background starts further left and settles at 0 as the
                    // offset reaches 1. With the same numbers it sits at -0.75 × 0.6 × 1000, which
                    // is -450 pixels.
                    targetSlide.setBackgroundOffset(-0.75f * (1 - positionOffset) * targetSlide.getWidth());
                }
            }

            private CarouselSlideView getSlideAt(int position) {
                PagerAdapter adapter = viewPager.getAdapter();

                for (CarouselSlideView slideView : slideViews) {
                    // The search is linear over the live slide views, matching on their tagged
                    // position.
                    if (adapter.getItemPosition((Object) slideView) == position) {
                        return slideView;
                    }
                }

                return null;
            }
        });

        // Jumping without animation puts the pager at a far-off multiple of the slide count at the
        // start, so the user can swipe backwards as well as forwards.
        viewPager.setCurrentItem(computeStartPosition(), false);

        if (slides != null && slides.size() > 1) {
            pageIndicator = new PageIndicator(kioskActivity);
            pageIndicator.attachToPager(viewPager, slides.size());
            addView(pageIndicator);
        }
    }

    /**
     * Starts mid-range on the first slide so the carousel can be scrolled in both directions.
     */
    private int computeStartPosition() {
        int position = 0;

        if (carousel.getSlides() != null && carousel.getSlides().size() != 0) {
            int base = 1073741823;

            // The loop walks up from the base until the position is a multiple of the slide count,
            // so position % size is 0 and the first slide shows. With no slides, position stays 0.
            for (position = base; position % carousel.getSlides().size() > 0; position++) {
            }
        }

        return position;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The pager gets the full measure specs, and its measured size is then written into its
        // layout params.
        viewPager.measure(widthMeasureSpec, heightMeasureSpec);
        viewPager.getLayoutParams().width = viewPager.getMeasuredWidth();
        viewPager.getLayoutParams().height = viewPager.getMeasuredHeight();

        viewPager.setX(0);
        viewPager.setY(0);

        if (pageIndicator != null) {
            // Measuring with 0 specs lets PageIndicator choose its own exact size from its dot
            // count.
            pageIndicator.measure(0, 0);
            pageIndicator.getLayoutParams().width = pageIndicator.getMeasuredWidth();
            pageIndicator.getLayoutParams().height = pageIndicator.getMeasuredHeight();

            // The indicator is centered horizontally and placed 4dp above the pager's bottom edge.
            pageIndicator.setX((viewPager.getMeasuredWidth() - pageIndicator.getMeasuredWidth()) / 2);
            pageIndicator.setY(viewPager.getMeasuredHeight() - pageIndicator.getMeasuredHeight() - 4 * getResources().getDisplayMetrics().density);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
