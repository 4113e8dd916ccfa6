/*
 * Manages one PDF reader session per process: a static field holds the current reader, and a
 * constructor will not take that slot while an unclosed reader holds it. The constructor stores
 * the content path and target, then loadContent decodes the package on a background handler thread
 * and posts back to the main looper to mark the reader ready and run queued callbacks. Callers
 * should use addOnReadyRunnable before reading getMaterial or getSummary. close finishes the
 * attached activity, notifies the listener and clears the static field, and reset reloads a new
 * path into the same object.
 */
package com.evdarix.lib.pdfreader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.evdarix.foundation.ContentKeyFactory;
import com.evdarix.foundation.ContentKeys;
import com.evdarix.foundation.ContentPackage;
import com.evdarix.foundation.log.AppLog;
import com.evdarix.lib.pdfreader.material.Material;
import com.evdarix.lib.pdfreader.model.article.TableOfContents;
import com.evdarix.lib.pdfreader.stats.StatsListener;
import com.evdarix.lib.pdfreader.ui.PdfReaderActivity;
import com.evdarix.lib.pdfreader.ui.ReaderView;
import com.evdarix.lib.pdfreader.ui.articles.ArticleWebView;
import com.evdarix.lib.pdfreader.ui.pdf.PdfAdView;
import com.evdarix.lib.pdfreader.ui.tile.PdfTiledZoomRenderer;
import com.evdarix.lib.pdfreader.util.cache.PdfFileCache;
import com.evdarix.lib.pdfreader.util.display.ThreadHandler;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PdfReader {
	
	public static final String PREFS_PDF_READER = "prefs_pdf_reader";
	
	private static final String TAG = PdfReader.class.getSimpleName();
	/**
	 * Set only by a constructor that was allowed to take over, and cleared by close; reset never
	 * assigns it.
	 */
	private static PdfReader instance = null;
	
	private final Context context;
	private String contentPath;
	private String targetArticleMid;
	private int targetPage;
	private Material material;
	private TableOfContents summary;
	private PdfReaderActivity activity;
	private Listener readerListener;
	private StatsListener statsListener;
	private Configuration configuration;
	/**
	 * Becomes true on the main thread only after loadContent has built material and summary.
	 */
	private boolean ready = false;
	private boolean closed = false;
	private List<Runnable> onReadyRunnables = new ArrayList<Runnable>();
	/**
	 * Epoch milliseconds of the last accepted freeMemoryIfPossible run; starting at 0 lets the
	 * first call always pass the throttle.
	 */
	private long lastMemoryFreeTime = 0;
	
	public interface Listener {
		void onFinishReading(PdfReader reader);
	}
	
	public static class Article {
		
		public String mid;
		public String title;
		public String editionTitle = "";
		public String editionSubtitle;
		public Uri uri;
		private String content;
		
		/**
		 * Reads the file behind uri once with the platform default charset and caches the text; on
		 * an IOException the trace is printed, null is returned and the next call reads again.
		 */
		public String getContent() {
			if (content == null) {
				try {
					content = FileUtils.readFileToString(new File(uri.getPath()), Charset.defaultCharset());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return content;
		}
		
		@Override
		public String toString() {
			return title + " (" + uri + ")";
		}
		
		public int isSwipeAdsPdfInterval(){
			return 10;
		}
		
	}
	
	/**
	 * Holds the reader's defaults: articles mode on, sharing off with a no-op share, swipe ads off
	 * with interval 10 and null ad views, and titles taken from the Material; callers pass a
	 * subclass to change them.
	 */
	public static class Configuration implements Serializable {
		
		public void init() {
		}
		
		public boolean isArticlesModeEnabled() {
			return true;
		}
		
		public boolean isArticlesSharingEnabled() {
			return false;
		}
		
		public void shareArticleContent(Article article, Activity activity) {
			
		}
		
		public String getRailwayPageLabelForOriginalLabel(String originalLabel, int pageIndex) {
			return originalLabel;
		}
		
		public int getNavigationTintColor(Context context) {
			return Color.WHITE;
		}
		
		public int getNavigationTextColor() {
			return Color.BLACK;
		}
		
		public String getNavigationTitleForDocument(Material srcMaterial) {
			return srcMaterial.getTitle();
		}
		
		public String getNavigationSubtitleForDocument(Material srcMaterial) {
			return srcMaterial.getSubtitle();
		}
		
		/**
		 * Reuses getNavigationTextColor, so overriding only the text color also changes the
		 * selected-page border.
		 */
		public int getSelectedPageBorderColor(Context context) {
			return getNavigationTextColor();
		}
		
		public boolean areSectionsEnabled() {
			return true;
		}
		
		public int getSelectedSectionTextColor() {
			return Color.WHITE;
		}
		
		public int getDeselectedSectionTextColor(Context context) {
			return Color.BLACK;
		}
		
		public int getSelectedSectionBackgroundColor() {
			return Color.BLACK;
		}
		
		public ArticleWebView createArticleWebView(Context context, String articleContent) {
			return new ArticleWebView(context);
		}
		
		public boolean isSwipeAdsPdfEnabled() {
			return false;
		}
		
		public int isSwipeAdsPdfInterval() {
			return 10;
		}
		
		public boolean isSwipeAdsArticlesEnabled() {
			return false;
		}
		
		public int isSwipeAdsArticlesInterval() {
			return 10;
		}
		
		public PdfAdView createSwipePdfAdView(Context ctx) {
			return null;
		}
		
		public PdfAdView createSwipeArticleAdView(Context ctx) {
			return null;
		}
		
		public boolean usePageNumbersAsArticleSections() {
			return true;
		}
		
	}
	
	public PdfReader(Context ctx, String contentPath) {
		this(ctx, contentPath, null, -1, null);
	}
	
	public PdfReader(Context ctx, String contentPath, Configuration configuration) {
		this(ctx, contentPath, null, -1, configuration);
	}
	
	public PdfReader(Context ctx, String contentPath, String targetArticleMid, int targetPage) {
		this(ctx, contentPath, targetArticleMid, targetPage, null);
	}
	
	/**
	 * A null configuration is replaced by a default one before the running-reader check. If that
	 * check logs and returns, this object never becomes the current instance, loads nothing and
	 * startReaderActivity refuses it.
	 */
	public PdfReader(final Context ctx, final String contentPath, final String targetArticleMid, final int targetPage, Configuration configuration) {
		context = ctx;
		if (configuration != null) {
			this.configuration = configuration;
		} else {
			this.configuration = new Configuration();
		}
		
		if (instance != null && !instance.closed) {
			AppLog.error(TAG, "Cannot open this reader because another reader instance is running.");
			return;
		}
		
		instance = this;
		this.contentPath = contentPath;
		this.targetPage = targetPage;
		this.targetArticleMid = targetArticleMid;
		
		loadContent(ctx.getApplicationContext());
	}
	
	public static PdfReader getCurrentReader() {
		return instance;
	}
	
	public static PdfReader getOrCreateCurrentReader(PdfReaderActivity activity, String contentPath) {
		return getOrCreateCurrentReader(activity, contentPath, null, -1);
	}
	
	/**
	 * A new reader is built when none exists or the current path differs from contentPath; a
	 * current reader whose path is null is kept. The activity is attached to whatever the static
	 * field holds afterwards, so close can finish it.
	 */
	public static PdfReader getOrCreateCurrentReader(PdfReaderActivity activity, String contentPath, String targetArticleMid, int targetPage) {
		if (instance == null || (instance.getContentPath() != null && !instance.getContentPath().equals(contentPath))) {
			new PdfReader(activity.getApplicationContext(), contentPath, targetArticleMid, targetPage);
		}
		instance.activity = activity;
		return instance;
	}
	
	public boolean isReady() {
		return ready;
	}
	
	/**
	 * Once ready, the callback runs at once on the calling thread; before that it waits in the
	 * queue and loadContent runs it on the main thread.
	 */
	public void addOnReadyRunnable(final Runnable runnable) {
		if (ready) {
			runnable.run();
		} else {
			onReadyRunnables.add(runnable);
		}
	}
	
	public Listener getReaderListener() {
		return readerListener;
	}
	
	public void setReaderListener(Listener readerListener) {
		this.readerListener = readerListener;
	}
	
	public StatsListener getStatsListener() {
		return statsListener;
	}
	
	public void setStatsListener(StatsListener statsListener) {
		this.statsListener = statsListener;
	}
	
	/**
	 * Material comes from the first product in the package manifest; summary is built only when
	 * TableOfContents.hasSummary accepts the foundation and otherwise keeps its previous value,
	 * null after construction or reset.
	 */
	private void loadContent(final Context ctx) {
		ThreadHandler.getInstance("pdf_reader_background", false).getHandler().post(new Runnable() {
			@Override
			public void run() {
				ContentKeys keys = ContentKeyFactory.create(ctx.getApplicationContext());
				ContentPackage contentPackage = new ContentPackage(keys, contentPath);
				
				material = new Material(contentPackage.getManifest().getProducts()[0]);
				if (TableOfContents.hasSummary(material.getFoundation())) {
					summary = new TableOfContents(material.getFoundation());
				}
				
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						ready = true;
						// The loop runs over a snapshot taken before clearing, so each queued
						// callback runs once even if a callback touches the queue.
						List<Runnable> runnables = new ArrayList<Runnable>(onReadyRunnables);
						onReadyRunnables.clear();
						for (Runnable runnable : runnables) {
							runnable.run();
						}
					}
				});
			}
		});
		
	}
	
	/**
	 * Throttled to one run per 5000 ms: after a run at time T, a call at T+3000 is skipped and one
	 * at T+5000 releases the tile pool and requests garbage collection again.
	 */
	public void freeMemoryIfPossible() {
		long currentTime = new Date().getTime();
		if (currentTime - lastMemoryFreeTime >= 5000) {
			lastMemoryFreeTime = currentTime;
			PdfTiledZoomRenderer.releasePool();
			try {
				System.gc();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
	
	public void onReaderActivityCreate() {
		PdfTiledZoomRenderer.releasePool();
		PdfFileCache.getInstance(context).prepareDirectory();
	}
	
	/**
	 * Only the reader in the static field may launch. The activity gets the path, target article
	 * and page as extras, with request code 4242.
	 */
	public void startReaderActivity(Activity activity) {
		if (instance != this) {
			AppLog.error(TAG, "Cannot open this reader because it is not usable (another reader instance might be running).");
			return;
		}
		activity.startActivityForResult(new Intent(activity, PdfReaderActivity.class)
				.putExtra("content_path", contentPath)
				.putExtra("target_article_mid", targetArticleMid)
				.putExtra("target_page", targetPage), 4242);
	}
	
	/**
	 * The closed flag makes repeat calls do nothing. The listener callback and the clearing of the
	 * static field happen at once, so getCurrentReader returns null right after close, while view
	 * and field cleanup is delayed.
	 */
	public void close() {
		if (!closed) {
			closed = true;
			PdfTiledZoomRenderer.releasePool();
			PdfFileCache.getInstance(context).prepareDirectory();
			if (activity != null) {
				// Taken now because reset may null the activity field before the delayed task
				// runs.
				final ReaderView readerView = activity.getReaderView();
				// Views are cleared 1000 ms after finish, and fields too unless reset reopened the
				// reader meanwhile. The tile pool is released
				// again 1000 ms after that, about 2 s after close.
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						if (readerView != null) {
							readerView.removeAllViews();
						}
						if (closed) {
							contentPath = null;
							material = null;
							summary = null;
							activity = null;
						}
						new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
							@Override
							public void run() {
								PdfTiledZoomRenderer.releasePool();
							}
						}, 1000);
					}
				}, 1000);
				activity.finish();
			}
			if (readerListener != null) {
				readerListener.onFinishReading(this);
				readerListener = null;
			}
			instance = null;
		}
	}
	
	/**
	 * Every per-session field returns to its initial value, queued callbacks are dropped and
	 * loading restarts. The configuration is stored as given, with no null default.
	 */
	public void reset(Context ctx, Configuration configuration, String path) {
		activity = null;
		contentPath=path;
		this.configuration = configuration;
		material = null;
		summary = null;
		readerListener = null;
		closed = false;
		ready = false;
		onReadyRunnables.clear();
		lastMemoryFreeTime = 0;
		targetArticleMid = null;
		targetPage = -1;
		loadContent(ctx);
	}
	
	public boolean isClosed() {
		return closed;
	}
	
	public String getContentPath() {
		return contentPath;
	}
	
	public String getTargetArticleMid() {
		return targetArticleMid;
	}
	
	public int getTargetPage() {
		return targetPage;
	}
	
	public Material getMaterial() {
		return material;
	}
	
	public TableOfContents getSummary() {
		return summary;
	}
	
	public PdfReaderActivity getActivity() {
		return activity;
	}
	
	public Configuration getConfiguration() {
		return configuration;
	}
	
	/**
	 * Null while no activity is attached, for example after reset or after close's delayed
	 * cleanup.
	 */
	public ReaderView getReaderView() {
		return (activity != null) ? activity.getReaderView() : null;
	}
	
}
