/*
 * Sends a batch of statistics hits to the server through a stats add_hits ApiRequest, combining
 * device and app fields with caller-supplied tags. setTags must be called before the task runs, or
 * execute fails right after posting onStatsStarting. StatsListener2 instances are told of the
 * start, and then of success or failure, on the main thread.
 */
package com.evdarix.lib.mlkc.operations;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.evdarix.foundation.log.AppLog;
import com.evdarix.lib.mlkc.api.ApiRequest;
import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.core.KioskListener;
import com.evdarix.lib.mlkc.model.KCMember;
import com.evdarix.lib.mlkc.task.Task;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class StatsTask extends Task<StatsTask, StatsTask.StatsResult> {

    private final static String TAG25 = StatsTask.class.getSimpleName();

    /**
     * Each map holds one event's tags and is passed to the request unchanged as the tags param;
     * the field is null until setTags is called.
     */
    private List<Map<String, Object>> tags;

    public StatsTask(KioskCore instance) {
        super(instance, ExecutionThread.BACKGROUND);
    }

    @Override
    protected void execute() {
        final List<KioskListener> listeners = app.getListeners();
        // The start notice is posted only when a listener is registered, and before the tags
        // check, so listeners see onStatsStarting even for a task that then fails.
        if (listeners.size() > 0) {
            app.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    for (KioskListener listener : listeners) {
                        if (listener instanceof StatsListener2) {
                            ((StatsListener2) listener).onStatsStarting(StatsTask.this);
                        }
                    }
                }
            });
        }

        if (tags == null) {
            // A null Locale makes String.format apply no localization.
            fail(String.format((Locale) null, "%s: mStatsInfos is not set.", TAG25));
            return;
        }

        ApiRequest request = new ApiRequest(app, "stats", "add_hits");

        // Common tags
        Context context = app.getContext();
        String packageName = context.getPackageName();
        request.addParam("app_id", (Object) packageName);
        request.addParam("device_model", (Object) android.os.Build.MODEL);
        // If the package cannot be found, the error is logged and the request goes out without
        // app_name and app_version.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            request.addParam("app_name", (Object) app.getContext().getString(info.applicationInfo.labelRes));
            request.addParam("app_version", (Object) info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.error(TAG25, String.format((Locale) null, "Unable to retrieve packageInfo. %s", e.getLocalizedMessage()));
        }

        // member_id is sent only when there is an authenticated main member.
        KCMember member = KCMember.getMainAuthenticatedMember();
        if (member != null) {
            request.addParam("member_id", (Object) member.getMid());
        }
        request.addParam("device_system", (Object) String.format((Locale) null, "Android %s", Build.VERSION.RELEASE));
        String id = app.getSettings().getDeviceId(app);
        request.addParam("device_id", (Object) id);

        // Specific tags for each events
        request.addParam("tags", tags);
        // Any request failure is reported as an unknown error, and a success carries an empty
        // StatsResult.
        request.setCallback(new Callback() {
            @Override
            public void onSuccess(Task task, Object result) {
                handleSuccess((ApiRequest) task, (ApiRequest.Result) result);
            }

            @Override
            public void onFailure(Task task, TaskError error) {
                handleFailure((ApiRequest) task, error);
            }

            public void handleSuccess(ApiRequest task, ApiRequest.Result result) {
                deliverResult(new StatsResult());
            }

            public void handleFailure(ApiRequest task, TaskError error) {
                failUnknown();
            }
        });
        app.postToMain(request);
    }

    @Override
    protected void onFinished() {
        final List<KioskListener> listeners = app.getListeners();
        if (listeners.size() > 0) {
            // getError chooses between onStatsSucceeded and onStatsFailed; nothing is posted when
            // no listener is registered.
            if (getError() == null) {
                app.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        for (KioskListener listener : listeners) {
                            if (listener instanceof StatsListener2) {
                                ((StatsListener2) listener).onStatsSucceeded(StatsTask.this);
                            }
                        }
                    }
                });
            } else {
                app.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        for (KioskListener listener : listeners) {
                            if (listener instanceof StatsListener2) {
                                ((StatsListener2) listener).onStatsFailed(StatsTask.this);
                            }
                        }
                    }
                });
            }
        }
    }

    public void setTags(List<Map<String, Object>> tags) {
        this.tags = tags;
    }

    /**
     * Empty marker result whose only meaning is that the request succeeded.
     */
    public static class StatsResult {
    }

    public interface StatsListener2 extends KioskListener {
        void onStatsStarting(StatsTask task);

        void onStatsSucceeded(StatsTask task);

        void onStatsFailed(StatsTask task);
    }
}
