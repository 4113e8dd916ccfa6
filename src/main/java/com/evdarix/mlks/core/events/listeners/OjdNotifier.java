/*
 * Observer that acts when the reader is presented for an issue release. It builds a notification
 * URL from the kiosk configuration's OJD id for that release and its URL template, and sends a GET
 * request to it when the device is online. The issue date fills the template's date placeholder.
 * Other events and lifecycle callbacks are ignored.
 */
package com.evdarix.mlks.core.events.listeners;

import com.evdarix.foundation.log.AppLog;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.utilities.data.HttpRequest;
import com.evdarix.mlks.actions.IssueUiUtils;
import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.core.events.AnalyticsEvent;
import com.evdarix.mlks.drawer.KioskConfig;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.Locale;

/**
 * Notifies the OJD platform on certain app events.
 */
public final class OjdNotifier implements Observer {


    private static final String LOG_TAG = OjdNotifier.class.getSimpleName();

    private final BaseKioskActivity core;

    public OjdNotifier(BaseKioskActivity core) {
        this.core = core;
    }

    @Override
    public void onSubscribe(Disposable d) {

    }

    @Override
    public void onNext(Object o) {
        handleEvent((AnalyticsEvent) o);
    }

    public void handleEvent(AnalyticsEvent event) {
        switch (event.getType()) {
            case CORE_PRESENT_READER:
                KioskConfig kioskConfig = core.getKioskConfig();
                KCIssueRelease release = (KCIssueRelease) event.getInfo().get("release");
                // A missing release yields a null issue, which the check below turns into a no-op;
                // getOjdId still receives the null release.
                KCIssue issue = release != null ? release.getParentIssue() : null;
                String ojdId = kioskConfig.getOjdId(release);
                String ojdUrlFormat = kioskConfig.getOjdUrlFormat();
                // All three must be present; a release without a parent issue, or a config with no
                // id or template for it, sends nothing.
                if (ojdId != null && ojdUrlFormat != null && issue != null) {
                    // String.replace substitutes every occurrence of each placeholder.
                    String url = ojdUrlFormat.replace("{ojd}", ojdId).replace("{date}", formatIssueDate(issue));
                    if (IssueUiUtils.isOnlineAvailable(this.core)) {
                        AppLog.debug(LOG_TAG, "Notify ojd (url=" + url + ")");
                        HttpRequest request = new HttpRequest(this.core, HttpRequest.HttpMethod.GET, url);
                        request.send();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onError(Throwable throwable) {

    }

    @Override
    public void onComplete() {

    }

    private static String formatIssueDate(KCIssue issue) {
        Integer year = issue.getYear();
        Integer month = issue.getMonth();
        Integer day = issue.getDay();
        // Zero-pads to four, two and two digits, so year 5, month 3 and day 7 give 00050307.
        return String.format((Locale) null, "%04d%02d%02d", year, month, day);
    }
}
