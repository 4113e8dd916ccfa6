package com.evdarix.mlks.actions;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.evdarix.foundation.log.AppLog;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads remote images into image views, using the ETag of each image as Glide signature.
 */
public final class ImageLoader {

    /**
     * Tag used for every log line written by this class.
     */
    private static final String logTag = ImageLoader.class.getSimpleName();

    // region Variables

    private static RequestQueue requestQueue;

    /**
     * The URL most recently requested for each view, so a late response for an older URL is not shown.
     */
    private static final Map<ImageView, String> boundUrls = new WeakHashMap<>();

    // endregion
    // region Public - Load image

    /**
     * Loads an image from the web. Uses Volley network stack to request the images. Checks for eventual changes on the
     * remote image before requesting it fully. Operates asynchronously.
     *
     * @param context            The context.
     * @param imageUrl           The URL of the image.
     * @param imageView          The target view in which to load the image.
     * @param requestTag         The image request tag.
     */
    public static void loadImage(
            final Context context,
            final String imageUrl,
            final ImageView imageView,
            final String requestTag) {
        // Lazy loads the request queue
        if (requestQueue == null) {
            // The queue is built once from the first context passed in and shared by every later
            // call. Until it exists, the request and cancel methods below do nothing.
            requestQueue = Volley.newRequestQueue(context);
        }

        // A new handler for each call. The no-argument Handler constructor binds to the calling
        // thread's Looper, so loadImage must run on a Looper thread. That is normally the main
        // thread, because the handler touches the ImageView.
        final Handler etagImageHandler = new EtagImageHandler(context, imageUrl, imageView);
        boundUrls.put(imageView, imageUrl);

        // We load the signature to further pass to Glide
        final String imageSignature = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("glide_signature_" + imageUrl, "");

        // An empty stored signature means no ETag has been saved for this URL yet. Then only the
        // network path runs, and when offline nothing is loaded into the view at all.
        if (!imageSignature.isEmpty()) {
            // We pass the signature the Glide load request
            // In this case, if any request fails, we need to try to fetch the image from the network
            loadWithSignature(context, imageUrl, imageSignature, imageView, etagImageHandler, requestTag);
        } else {
            // We check the network status first, to avoid useless network requests
            if (IssueUiUtils.isOnlineAvailable(context)) {
                // We request the image bytes that holds somehow its Etag to handle eventual cache changes
                requestImageBytes(imageUrl, etagImageHandler, requestTag);
            }
        }
    }

    // endregion
    // region Private - Glide

    private static void loadWithSignature(
            final Context context,
            final String imageUrl,
            final String imageSignature,
            final ImageView imageView,
            final Handler etagImageHandler,
            final String requestTag) {

        // Keying Glide's cache on the stored ETag means a new ETag is treated as a different
        // resource, so the old cached bitmap is not served for it.
        RequestOptions imageRequestOptions = new RequestOptions()
                .signature(new ObjectKey(imageSignature))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .autoClone();

        // Both listener callbacks return false, so Glide still updates the target itself. It shows
        // the bitmap on success and its error handling on failure.
        Glide.with(context).asBitmap().load(imageUrl)
            .apply(imageRequestOptions)
            .listener(new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model,
                                            Target<Bitmap> target, boolean isFirstResource) {
                    // A failed cached load falls back to a full GET, which brings a fresh ETag and
                    // reloads the view through the handler.
                    if (IssueUiUtils.isOnlineAvailable(context)) {
                        requestImageBytes(imageUrl, etagImageHandler, requestTag);
                    }

                    return false;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model,
                                               Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                    // We compare the URL backed ETag with the Glide one

                    if (IssueUiUtils.isOnlineAvailable(context)) {
                        // The cached image is already on screen. A HEAD request then checks
                        // whether the server's ETag still matches, and the image is replaced only
                        // when it does not.
                        checkImageEtag(context, imageUrl, etagImageHandler, requestTag);
                    }

                    return false;
                }
                })
            .into(imageView);
    }

    // endregion
    // region Private - Requests

    private static void requestImageBytes(
            final String imageUrl,
            final Handler etagImageHandler,
            final String requestTag) {
        // Null only if loadImage has never run; the request is then silently skipped.
        if (requestQueue != null) {
            final Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    String errorMessage = String.format((Locale) null, "Error during GET request on image resource: %s", imageUrl);
                    AppLog.error(logTag, errorMessage);
                }
            };

            // Volley calls parseNetworkResponse on a worker thread, so the view is never touched
            // here. The data is handed to the handler's thread instead.
            final Request<Object> imageRequest = new Request<Object>(
                    Request.Method.GET,
                    imageUrl,
                    errorListener) {
                @Override
                protected void deliverResponse(Object response) {
                    // We don't need to handle the response - The image bytes are passed to the handler while parsing
                }

                @Override
                protected Response<Object> parseNetworkResponse(NetworkResponse response) {
                    // We retrieve response's headers and store their values in a collection
                    final Map<String, String> headers = response.headers;
                    // Plain case-sensitive map lookup. A response without this header gives null,
                    // which the handler later reads as "" and does not store.
                    final String etag = headers.get("ETag");

                    // Then we transfer the image byte array to the Handler, without creating the Bitmap
                    // that would be consumer of CPU
                    final Message message = etagImageHandler.obtainMessage(2016);
                    final Bundle bundle = message.getData();
                    bundle.putString("GLIDE_LOAD_ETAG_KEY", etag);
                    bundle.putByteArray("GLIDE_LOAD_BUFF_KEY", response.data);

                    message.setData(bundle);
                    etagImageHandler.sendMessage(message);

                    // The null result goes to deliverResponse, which ignores it. The cache headers
                    // are passed so Volley can apply its own response caching.
                    return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
                }

                @Override
                public Object getTag() {
                    // Volley's cancelAll(tag) compares tags by identity, so cancelRequestsByTag
                    // must receive this same String instance.
                    return requestTag;
                }
            };

            imageRequest.setShouldCache(false);

            requestQueue.add(imageRequest);
        }
    }

    /**
     * Fetches headers only. A full GET follows only when the server's ETag differs from the one
     * stored for this URL.
     */
    private static void checkImageEtag(
            final Context context,
            final String imageUrl,
            final Handler etagImageHandler,
            final String requestTag) {
        if (requestQueue != null) {
            final Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    String errorMessage = String.format((Locale) null, "Error during HEAD request on image resource: %s", imageUrl);
                    AppLog.error(logTag, errorMessage);
                }
            };

            final Request<Object> imageRequest = new Request<Object>(
                    Request.Method.HEAD,
                    imageUrl,
                    errorListener) {
                @Override
                protected void deliverResponse(Object response) {
                    // We don't handle the response, the ETag is checked while parsing
                }

                @Override
                protected Response<Object> parseNetworkResponse(NetworkResponse response) {
                    final Map<String, String> headers = response.headers;

                    // We extract the ETag header value from the HEAD request response
                    String remoteETag = headers.get("ETag");

                    // Same goes for the locally cached one
                    final String localETag = PreferenceManager.getDefaultSharedPreferences(context)
                            .getString("glide_signature_" + imageUrl, "");

                    // We start the image request only if the remote and local Etag differ, to avoid useless requests
                    if (!localETag.equals(remoteETag)) {
                        // A missing remote ETag is null, which never equals the stored string.
                        // Such images are therefore fetched again after every cached load, and the
                        // handler then stores nothing for them.
                        requestImageBytes(imageUrl, etagImageHandler, requestTag);
                    }

                    // Nothing is delivered; the comparison above is the only effect of this
                    // request.
                    return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
                }

                @Override
                public Object getTag() {
                    return requestTag;
                }
            };

            imageRequest.setShouldCache(false);

            requestQueue.add(imageRequest);
        }
    }

    // endregion
    // region Public - Cancel request

    public static void cancelAllRequests() {
        if (requestQueue != null) {
            // This filter matches every queued request, whatever its tag. Requests started by
            // other callers are cancelled as well.
            requestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
        }
    }

    public static void cancelRequestsByTag(String requestTag) {
        // A null tag is ignored here because Volley's cancelAll(Object) rejects a null tag.
        if (requestQueue != null && requestTag != null) {
            requestQueue.cancelAll(requestTag);
        }
    }

    // endregion
    // region Handler

    /**
     * A custom Handler that performs specific logic depending on the event it receives. When a message holding an Etag
     * and the image bytes is received, the Etag is stored into the associated Shared Preferences and Glide loads the
     * image from its URL, signed with that Etag, into the target ImageView.
     */
    private static final class EtagImageHandler extends Handler {

        // region Variables

        private final Context context;
        private final String url;
        /**
         * A weak reference, so a late network response does not keep a destroyed view or its
         * activity alive. If the view has been collected, the message is dropped.
         */
        private final WeakReference<ImageView> imageViewRef;

        // endregion
        // region Constructor

        EtagImageHandler(Context context, String url, ImageView imageView) {
            super();

            this.context = context;
            this.url = url;
            this.imageViewRef = new WeakReference<>(imageView);
        }

        // endregion
        // region Handler Override - Handle message

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Only code 2016, sent by requestImageBytes, is handled; any other code is ignored.
            switch (msg.what) {
                case 2016:
                    final Bundle bundle = msg.getData();
                    // A missing key or a null ETag both come back as "".
                    final String etag = bundle.getString("GLIDE_LOAD_ETAG_KEY", "");

                    final byte[] data = bundle.getByteArray("GLIDE_LOAD_BUFF_KEY");

                    final ImageView imageView = imageViewRef.get();

                    // The view must still be bound to this URL. An image served without an ETag is
                    // shown but its ETag is not stored.
                    if (data != null && imageView != null && url.equals(boundUrls.get(imageView))) {
                        // We first store the returned Etag to ensure consistency between file cached by Glide and
                        // its Etag
                        if (!etag.isEmpty()) {
                            PreferenceManager.getDefaultSharedPreferences(context).edit()
                                    .putString("glide_signature_" + url, etag)
                                    .apply();
                        }

                        // Glide.with throws IllegalArgumentException for a destroyed activity. The
                        // load is then dropped, but the ETag stored just above remains.
                        try {
                            // We pass the signature to Glide asked load request
                            RequestOptions imageRequestOptions = new RequestOptions()
                                    .autoClone()
                                    .signature(new ObjectKey(etag))
                                    .diskCacheStrategy(DiskCacheStrategy.ALL);

                            // Glide fetches the URL itself. The received bytes only gate this step
                            // and are not decoded here.
                            Glide.with(context).asBitmap().load(url)
                                .apply(imageRequestOptions)
                                .into(imageView);
                        } catch (IllegalArgumentException iae) {
                        }
                    }

                    break;
                default:
                    break;
            }
        }

        // endregion

    }

    // endregion

}
