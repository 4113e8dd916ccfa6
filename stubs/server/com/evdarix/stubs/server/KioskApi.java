// Stands in for the kiosk backend's JSON-RPC 2.0 API (https://api.kiosk.example/4.0/<service>): answers every call
// the app makes from the catalog and accounts in stubs/server/data, and updates its copy of the accounts in memory.
package com.evdarix.stubs.server;

import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class KioskApi {

    static final int PAGE_SIZE = 10;

    /** A call that fails: its code and message go into the JSON-RPC error object. */
    static class Fault extends RuntimeException {
        final int code;

        Fault(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    final File dataDir;
    final Map<String, Object> catalog;
    final Map<String, Map<String, Object>> titles = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> versions = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> titleOfVersion = new LinkedHashMap<>();
    /** Issues and add-ins by mid. */
    final Map<String, Map<String, Object>> issues = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> parentOfAddIn = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> parentOfPreview = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> terms = new LinkedHashMap<>();

    Map<String, Object> accounts;
    final Map<String, Map<String, Object>> tickets = new LinkedHashMap<>();
    final Map<String, List<Map<String, Object>>> calls = new LinkedHashMap<>();
    KioskContent content;

    KioskApi(File dataDir) throws IOException {
        this.dataDir = dataDir;
        catalog = map(read(new File(dataDir, "catalog.json")));
        for (Map<String, Object> title : maps(catalog, "titles")) {
            titles.put(str(title, "mid"), title);
            for (Map<String, Object> version : maps(title, "versions")) {
                versions.put(str(version, "mid"), version);
                titleOfVersion.put(str(version, "mid"), title);
            }
        }
        for (Map<String, Object> issue : maps(catalog, "issues")) {
            issues.put(str(issue, "mid"), issue);
            for (Map<String, Object> addIn : maps(issue, "add_ins")) {
                issues.put(str(addIn, "mid"), addIn);
                parentOfAddIn.put(str(addIn, "mid"), issue);
            }
            if (map(issue.get("preview")) != null) {
                parentOfPreview.put(str(map(issue.get("preview")), "mid"), issue);
            }
        }
        for (Map<String, Object> term : maps(catalog, "terms")) {
            terms.put(str(term, "mid"), term);
        }
        reset();
    }

    /** Reloads the accounts from their file and forgets tickets and recorded calls. */
    synchronized void reset() throws IOException {
        accounts = map(read(new File(dataDir, "accounts.json")));
        tickets.clear();
        calls.clear();
    }

    synchronized List<Map<String, Object>> recorded(String method) {
        List<Map<String, Object>> list = calls.get(method);
        return list == null ? new ArrayList<Map<String, Object>>() : new ArrayList<>(list);
    }

    synchronized void record(String method, Map<String, Object> params) {
        List<Map<String, Object>> list = calls.get(method);
        if (list == null) {
            list = new ArrayList<>();
            calls.put(method, list);
        }
        list.add(params);
    }

    /** Answers one JSON-RPC request posted to /4.0/<service>. */
    synchronized String handle(String service, String body) {
        Object id = null;
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("jsonrpc", "2.0");
        try {
            Map<String, Object> request;
            try {
                // Gson reads leniently, so some text that is not strict JSON still parses. An
                // empty body gives null and reaches the -32600 answer below, not the -32700 parse
                // error JSON-RPC 2.0 gives for text that is not JSON.
                request = map(parse(body));
            } catch (RuntimeException e) {
                throw new Fault(-32700, "Parse error");
            }
            // A batch, which is a JSON array, is refused here as an invalid request. JSON-RPC 2.0
            // answers each request of a batch.
            if (request == null || !"2.0".equals(request.get("jsonrpc")) || str(request, "method") == null) {
                throw new Fault(-32600, "Invalid request");
            }
            id = request.get("id");
            Map<String, Object> params = map(request.get("params"));
            // Params given as an array, or left out, fail here, though JSON-RPC 2.0 allows both.
            if (params == null) {
                throw new Fault(-32602, "Missing params");
            }
            String method = service + "." + str(request, "method");
            record(method, params);
            Map<String, Object> auth = map(params.get("auth"));
            if (empty(str(params, "point_of_sale"))) {
                throw new Fault(401, "Missing point_of_sale");
            }
            if (auth == null || empty(str(auth, "business")) || empty(str(auth, "basic_auth"))) {
                throw new Fault(401, "Missing auth");
            }
            response.put("result", Collections.singletonMap("value", call(method, params)));
        } catch (Fault f) {
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("code", f.code);
            error.put("message", f.getMessage());
            response.put("error", error);
        }
        // A request with no id still gets an answer here, while JSON-RPC 2.0 sends no answer to a
        // notification. Gson also drops null map values by default, so a null id is left out of
        // the response instead of being written as "id": null.
        response.put("id", id);
        return new GsonBuilder().disableHtmlEscaping().create().toJson(response);
    }

    private Object call(String method, Map<String, Object> p) {
        switch (method) {
            case "catalog.retrieve": return catalog(p);
            case "right.retrieve": return bool(p, "raw") ? rawRights(p) : rightTree(p);
            case "category.retrieve": return categories(maps(catalog, "categories"), p, 1);
            case "term.retrieve": return terms(p);
            case "sale.retrieve": return sales(p);
            case "consumable.retrieve": return consumables(p);
            case "consumable.use": return useConsumable(p);
            case "issue.retrieve": return p.containsKey("version") ? issuesOfVersion(p) : oneIssue(p);
            case "issue.get_summary": return summary(p);
            case "member.authenticate": return authenticate(p);
            case "ticket.create": return createTicket(p);
            case "ticket.create_for_preview": return createPreviewTicket(p);
            case "ticket.renew": return renewTicket(p);
            case "purchase.purchase_issue": return purchaseIssue(p);
            case "purchase.purchase_with_term": return purchaseTerm(p);
            case "purchase.restore": return restore(p);
            case "search.search": return search(p);
            case "stats.add_hits": return addHits(p);
            case "push.register": return registerPush(p);
            default: throw new Fault(-32601, "Method not found: " + method);
        }
    }

    // catalog, rights, categories, terms, sales

    private Object catalog(Map<String, Object> p) {
        boolean issueDepth = !"version".equals(str(p, "depth"));
        int perVersion = p.get("issues_by_version") instanceof Number ? num(p, "issues_by_version") : 30;
        boolean description = list(p, "with_description").contains("title");
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> title : titles.values()) {
            Map<String, Object> t = titleJson(title, description);
            List<Object> vs = new ArrayList<>();
            for (Map<String, Object> version : maps(title, "versions")) {
                Map<String, Object> v = versionJson(version);
                if (issueDepth) {
                    List<Object> is = new ArrayList<>();
                    for (Map<String, Object> issue : issuesOf(str(version, "mid"), null, null, perVersion)) {
                        is.add(issueJson(issue, p, null));
                    }
                    v.put("issues", is);
                }
                vs.add(v);
            }
            t.put("versions", vs);
            out.add(t);
        }
        return out;
    }

    private Object rightTree(Map<String, Object> p) {
        Owner owner = new Owner(p);
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> title : titles.values()) {
            List<Object> vs = new ArrayList<>();
            for (Map<String, Object> version : maps(title, "versions")) {
                List<Object> is = new ArrayList<>();
                for (Map<String, Object> issue : issuesOf(str(version, "mid"), null, null, 0)) {
                    if (owner.hasRight(issue)) {
                        is.add(issueJson(issue, p, owner));
                    }
                }
                if (!is.isEmpty()) {
                    Map<String, Object> v = versionJson(version);
                    v.put("issues", is);
                    vs.add(v);
                }
            }
            if (!vs.isEmpty()) {
                Map<String, Object> t = titleJson(title, true);
                t.put("versions", vs);
                out.add(t);
            }
        }
        return out;
    }

    private Object rawRights(Map<String, Object> p) {
        Owner owner = new Owner(p);
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> right : maps(accounts, "rights")) {
            if (owner.owns(right)) {
                Map<String, Object> r = new LinkedHashMap<>(right);
                r.remove("device_id");
                for (String key : new String[] {"issue_date", "issue_date_start", "issue_date_end"}) {
                    if (r.containsKey(key)) {
                        r.put(key, iso(str(r, key)));
                    }
                }
                out.add(r);
            }
        }
        return out;
    }

    private List<Object> categories(List<Map<String, Object>> list, Map<String, Object> p, int level) {
        int depth = p.get("depth") instanceof Number ? num(p, "depth") : 1;
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> category : list) {
            Map<String, Object> c = mapOf("mid", category.get("mid"), "name", category.get("name"));
            if (bool(p, "with_titles")) {
                c.put("titles", category.get("titles"));
            }
            c.put("categories", level < depth ? categories(maps(category, "categories"), p, level + 1) : new ArrayList<>());
            out.add(c);
        }
        return out;
    }

    private Object terms(Map<String, Object> p) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> term : terms.values()) {
            Map<String, Object> t = termJson(term);
            t.put("scope", term.get("scope"));
            t.put("product_ids", productIds(term, list(p, "payment_service_provider")));
            out.add(t);
        }
        return out;
    }

    private Object sales(Map<String, Object> p) {
        String member = required(p, "member");
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> sale : maps(accounts, "sales")) {
            if (member.equals(str(sale, "account"))) {
                out.add(mapOf("mid", sale.get("mid"), "expiration_date", iso(str(sale, "expiration_date")),
                        "auto_renew", bool(sale, "auto_renew"), "account", member, "term", termJson(terms.get(str(sale, "term")))));
            }
        }
        return out;
    }

    private Object consumables(Map<String, Object> p) {
        Owner owner = new Owner(p);
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> consumable : maps(accounts, "consumables")) {
            if (owner.members.contains(str(consumable, "account")) && str(consumable, "used_on") == null) {
                Map<String, Object> sale = find(maps(accounts, "sales"), str(consumable, "sale"));
                out.add(mapOf("mid", consumable.get("mid"), "expires_at", iso(str(consumable, "expires_at")),
                        "sale", mapOf("mid", sale.get("mid"), "term", mapOf("mid", sale.get("term")))));
            }
        }
        return out;
    }

    private Object useConsumable(Map<String, Object> p) {
        Map<String, Object> consumable = find(maps(accounts, "consumables"), required(p, "consumable"));
        Map<String, Object> issue = issues.get(required(p, "issue"));
        if (consumable == null || issue == null) {
            throw new Fault(404, "Unknown consumable or issue");
        }
        if (str(consumable, "used_on") != null || str(consumable, "expires_at").compareTo(today()) < 0) {
            throw new Fault(409, "Consumable already used or expired");
        }
        consumable.put("used_on", str(issue, "mid"));
        Map<String, Object> right = grant(str(consumable, "account"), null, "issue_mid", str(issue, "mid"), null, null);
        return mapOf("right", right.get("mid"));
    }

    // issues and summaries

    private Object issuesOfVersion(Map<String, Object> p) {
        String version = required(p, "version");
        if (!versions.containsKey(version)) {
            throw new Fault(404, "Unknown version " + version);
        }
        Owner owner = new Owner(p);
        int max = p.get("max_issues") instanceof Number ? num(p, "max_issues") : 0;
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> issue : issuesOf(version, str(p, "start_date"), str(p, "end_date"), max)) {
            out.add(issueJson(issue, p, owner));
        }
        return out;
    }

    private Object oneIssue(Map<String, Object> p) {
        Map<String, Object> issue = issues.get(required(p, "issue"));
        if (issue == null || parentOfAddIn.containsKey(str(issue, "mid"))) {
            throw new Fault(404, "Unknown issue " + p.get("issue"));
        }
        Map<String, Object> out = issueJson(issue, p, new Owner(p));
        if (bool(p, "with_parents")) {
            Map<String, Object> version = versionJson(versions.get(str(issue, "version")));
            version.put("title", titleJson(titleOfVersion.get(str(issue, "version")), true));
            out.put("version", version);
        }
        return Collections.singletonList(out);
    }

    private Object summary(Map<String, Object> p) {
        Map<String, Object> issue = issues.get(required(p, "issue"));
        if (issue == null) {
            throw new Fault(404, "Unknown issue " + p.get("issue"));
        }
        Map<String, List<Object>> rubrics = new LinkedHashMap<>();
        List<Map<String, Object>> articles = new ArrayList<>(maps(issue, "articles"));
        articles.sort(Comparator.comparingInt(a -> num(a, "page")));
        for (Map<String, Object> article : articles) {
            rubrics.computeIfAbsent(str(article, "rubric"), r -> new ArrayList<>())
                    .add(mapOf("title", article.get("title"), "page", article.get("page"), "summary", article.get("summary")));
        }
        List<Object> out = new ArrayList<>();
        for (Map.Entry<String, List<Object>> rubric : rubrics.entrySet()) {
            out.add(mapOf("rubric", rubric.getKey(), "article", rubric.getValue()));
        }
        return out;
    }

    /** Issues of a version, newest first, dated within [start, end] (ISO dates, compared by day), at most max (0: all). */
    List<Map<String, Object>> issuesOf(String version, String start, String end, int max) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> issue : maps(catalog, "issues")) {
            String date = str(issue, "date");
            if (version.equals(str(issue, "version")) && (start == null || date.compareTo(day(start)) >= 0)
                    && (end == null || date.compareTo(day(end)) <= 0)) {
                out.add(issue);
            }
        }
        out.sort((a, b) -> str(b, "date").compareTo(str(a, "date")));
        return max > 0 && out.size() > max ? out.subList(0, max) : out;
    }

    private Map<String, Object> issueJson(Map<String, Object> issue, Map<String, Object> p, Owner owner) {
        Map<String, Object> out = datedJson(issue);
        out.put("number", issue.get("number"));
        out.put("is_free", bool(issue, "is_free"));
        // A free issue is everyone's right (the app owns free content by has_right, as SearchTask does by is_free).
        out.put("has_right", bool(issue, "is_free") || owner != null && owner.hasRight(issue));
        out.put("product_ids", productIds(issue, list(p, "with_product_ids")));
        out.put("number_of_pages", content.pages(str(issue, "mid")));
        out.put("releases", releases(issue, p));
        if (bool(p, "with_previews") && map(issue.get("preview")) != null) {
            out.put("preview", mapOf("mid", map(issue.get("preview")).get("mid")));
        }
        if (bool(p, "with_add_ins")) {
            List<Object> addIns = new ArrayList<>();
            for (Map<String, Object> addIn : maps(issue, "add_ins")) {
                Map<String, Object> a = datedJson(addIn);
                a.put("number", addIn.get("number"));
                a.put("releases", releases(addIn, p));
                addIns.add(a);
            }
            out.put("add_ins", addIns);
        }
        return out;
    }

    private Map<String, Object> datedJson(Map<String, Object> issue) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("mid", issue.get("mid"));
        out.put("name", issue.get("name"));
        LocalDate date = LocalDate.parse(str(issue, "date"));
        out.put("date", iso(str(issue, "date")));
        out.put("year", date.getYear());
        out.put("month", date.getMonthValue());
        out.put("day", date.getDayOfMonth());
        return out;
    }

    private List<Object> releases(Map<String, Object> issue, Map<String, Object> p) {
        Map<String, Object> release = mapOf("format", "x-ml-pdf");
        if (bool(p, "with_size") || bool(p, "with_release_format")) {
            release.put("size", content.archive(str(issue, "mid"), false).length);
        }
        return Collections.<Object>singletonList(release);
    }

    private Map<String, Object> titleJson(Map<String, Object> title, boolean description) {
        Map<String, Object> out = mapOf("mid", title.get("mid"), "title", title.get("title"), "periodicity", title.get("periodicity"));
        if (description) {
            out.put("description", title.get("description"));
        }
        return out;
    }

    private Map<String, Object> versionJson(Map<String, Object> version) {
        return mapOf("mid", version.get("mid"), "name", version.get("name"), "is_main", bool(version, "is_main"));
    }

    private Map<String, Object> termJson(Map<String, Object> term) {
        return mapOf("mid", term.get("mid"), "name", term.get("name"), "description", term.get("description"), "kind", term.get("kind"));
    }

    private static List<Object> productIds(Map<String, Object> item, List<Object> providers) {
        List<Object> out = new ArrayList<>();
        Map<String, Object> byProvider = map(item.get("product_ids"));
        for (Object provider : providers) {
            if (byProvider != null && byProvider.get(provider) instanceof List) {
                out.addAll((List<?>) byProvider.get(provider));
            }
        }
        return out;
    }

    // members, tickets, purchases

    private Object authenticate(Map<String, Object> p) {
        required(p, "database");
        Map<String, Object> credentials = map(map(p.get("sync")) == null ? null : map(p.get("sync")).get("params"));
        if (credentials == null || empty(str(credentials, "login"))) {
            throw new Fault(-32602, "Missing member login");
        }
        for (Map<String, Object> member : maps(accounts, "members")) {
            if (str(credentials, "login").equals(str(member, "login"))
                    && str(member, "password").equals(str(credentials, "password"))) {
                return mapOf("mid", member.get("mid"), "info", member.get("info"));
            }
        }
        throw new Fault(403, "Wrong login or password");
    }

    private Object createTicket(Map<String, Object> p) {
        Map<String, Object> issue = issues.get(required(p, "issue"));
        if (issue == null || !"x-ml-pdf".equals(str(p, "format"))) {
            throw new Fault(404, "No release of " + p.get("issue") + " in format " + p.get("format"));
        }
        Owner owner = new Owner(p);
        if (!bool(issue, "is_free") && !owner.hasRight(issue)) {
            throw new Fault(403, "No right on issue " + issue.get("mid"));
        }
        int earlier = 0;
        for (Map<String, Object> ticket : tickets.values()) {
            if (str(issue, "mid").equals(ticket.get("issue")) && String.valueOf(owner.device).equals(ticket.get("device"))) {
                earlier++;
            }
        }
        Map<String, Object> ticket = ticket(str(issue, "mid"), false, earlier >= num(catalog, "download_limit"));
        ticket.put("device", String.valueOf(owner.device));
        return ticketJson(ticket);
    }

    private Object createPreviewTicket(Map<String, Object> p) {
        Map<String, Object> parent = parentOfPreview.get(required(p, "preview"));
        if (parent == null || !"x-ml-pdf".equals(str(p, "format"))) {
            throw new Fault(404, "No preview " + p.get("preview") + " in format " + p.get("format"));
        }
        return ticketJson(ticket(str(parent, "mid"), true, false));
    }

    private Object renewTicket(Map<String, Object> p) {
        Map<String, Object> ticket = tickets.get(required(p, "ticket"));
        if (ticket == null) {
            throw new Fault(404, "Unknown ticket " + p.get("ticket"));
        }
        if (p.get("lifetime") instanceof Number && num(p, "lifetime") > 0) {
            ticket.put("lifetime", num(p, "lifetime"));
        }
        ticket.put("expires", System.currentTimeMillis() + 1000L * num(ticket, "lifetime"));
        return ticketJson(ticket);
    }

    private Map<String, Object> ticket(String issueMid, boolean preview, boolean limitExceeded) {
        Map<String, Object> ticket = mapOf("mid", "TK-" + UUID.randomUUID(), "issue", issueMid, "preview", preview,
                "download_limit_exceeded", limitExceeded, "lifetime", num(catalog, "ticket_lifetime"),
                "expires", System.currentTimeMillis() + 1000L * num(catalog, "ticket_lifetime"));
        tickets.put(str(ticket, "mid"), ticket);
        return ticket;
    }

    private static Object ticketJson(Map<String, Object> ticket) {
        return mapOf("mid", ticket.get("mid"), "lifetime", ticket.get("lifetime"), "download_limit_exceeded", ticket.get("download_limit_exceeded"));
    }

    /** The archive a ticket opens on the given content host, or null when the ticket is unknown, expired or for the other host. */
    synchronized byte[] download(String ticketMid, boolean cappedHost) {
        Map<String, Object> ticket = tickets.get(ticketMid);
        if (ticket == null || ((Number) ticket.get("expires")).longValue() < System.currentTimeMillis()
                || bool(ticket, "download_limit_exceeded") != cappedHost) {
            return null;
        }
        return content.archive(str(ticket, "issue"), bool(ticket, "preview"));
    }

    private Object purchaseIssue(Map<String, Object> p) {
        Map<String, Object> issue = issues.get(required(p, "issue"));
        if (issue == null) {
            throw new Fault(404, "Unknown issue " + p.get("issue"));
        }
        checkReceipt(p, issue);
        Map<String, Object> right = grant(str(p, "member"), str(p, "device_id"), "issue_mid", str(issue, "mid"), null, null);
        return mapOf("purchase", recordPurchase(p, "issue", str(issue, "mid")), "right", right.get("mid"));
    }

    private Object purchaseTerm(Map<String, Object> p) {
        Map<String, Object> term = terms.get(required(p, "term"));
        if (term == null) {
            throw new Fault(404, "Unknown term " + p.get("term"));
        }
        checkReceipt(p, term);
        Map<String, Object> sale = sell(term, str(p, "member"), str(p, "device_id"));
        return mapOf("purchase", recordPurchase(p, "term", str(term, "mid")), "sale", sale.get("mid"));
    }

    @SuppressWarnings("unchecked")
    private Object restore(Map<String, Object> p) {
        String device = required(p, "device_id");
        List<Object> receipts;
        try {
            receipts = (List<Object>) parse(new String(Base64.getMimeDecoder().decode(required(p, "receipt")), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            throw new Fault(-32602, "Unreadable receipt");
        }
        int restored = 0;
        for (Object item : receipts) {
            String productId = str(map(item), "productId");
            String token = str(map(item), "purchaseToken");
            Map<String, Object> purchase = mapOf("product_id", productId, "receipt", token, "payment_service_provider", p.get("payment_service_provider"));
            for (Map<String, Object> issue : issues.values()) {
                if (productIds(issue, list(p, "payment_service_provider")).contains(productId) && validReceipt(token, productId)) {
                    grant(null, device, "issue_mid", str(issue, "mid"), null, null);
                    recordPurchase(purchase, "issue", str(issue, "mid"));
                    restored++;
                }
            }
            for (Map<String, Object> term : terms.values()) {
                if (productIds(term, list(p, "payment_service_provider")).contains(productId) && validReceipt(token, productId)) {
                    sell(term, null, device);
                    recordPurchase(purchase, "term", str(term, "mid"));
                    restored++;
                }
            }
        }
        return mapOf("restored", restored);
    }

    /** The store's receipt (the purchase's JSON) must name the product being bought, which must be the item's. */
    private void checkReceipt(Map<String, Object> p, Map<String, Object> item) {
        String productId = required(p, "product_id");
        if (!productIds(item, list(p, "payment_service_provider")).contains(productId)) {
            throw new Fault(404, "Product " + productId + " is not sold for " + item.get("mid"));
        }
        if (!validReceipt(str(p, "receipt"), productId)) {
            throw new Fault(402, "Invalid receipt");
        }
    }

    private static boolean validReceipt(String receipt, String productId) {
        try {
            return receipt != null && productId.equals(str(map(parse(receipt)), "productId"));
        } catch (RuntimeException e) {
            return false;
        }
    }

    private Object recordPurchase(Map<String, Object> p, String kind, String itemMid) {
        Map<String, Object> purchase = new LinkedHashMap<>(p);
        purchase.remove("auth");
        purchase.put("mid", "PU-" + UUID.randomUUID());
        purchase.put(kind, itemMid);
        maps(accounts, "purchases").add(purchase);
        return purchase.get("mid");
    }

    /** A sale of the term, and with it rights on its scope until it expires, or the consumables of a pack. */
    private Map<String, Object> sell(Map<String, Object> term, String member, String device) {
        String end = LocalDate.now(ZoneOffset.UTC).plusDays(num(term, "duration_days")).toString();
        Map<String, Object> sale = mapOf("mid", "S-" + UUID.randomUUID(), "term", term.get("mid"), "account", member, "device_id", device,
                "expiration_date", end, "auto_renew", "subscription".equals(str(term, "kind")));
        maps(accounts, "sales").add(sale);
        if (term.get("credits") instanceof Number) {
            for (int i = 0; i < num(term, "credits"); i++) {
                maps(accounts, "consumables").add(mapOf("mid", "CO-" + UUID.randomUUID(), "account", member, "sale", sale.get("mid"), "expires_at", end));
            }
        } else {
            Map<String, Object> scope = map(term.get("scope"));
            for (String kind : new String[] {"title", "version", "issue"}) {
                for (Object mid : list(scope, kind)) {
                    grant(member, device, kind + "_mid", (String) mid, str(term, "mid"), end);
                }
            }
        }
        return sale;
    }

    private Map<String, Object> grant(String member, String device, String key, String mid, String term, String end) {
        Map<String, Object> right = mapOf("mid", "R-" + UUID.randomUUID(), key, mid, member != null ? "account_mid" : "device_id",
                member != null ? member : device, "term_mid", term, "issue_date_end", end);
        right.values().removeIf(v -> v == null);
        maps(accounts, "rights").add(right);
        return right;
    }

    /** The device and members a request speaks for, and the rights they hold. */
    class Owner {
        final String device;
        final Set<String> members = new HashSet<>();

        Owner(Map<String, Object> p) {
            device = str(p, "device_id");
            for (Object member : list(p, "members")) {
                members.add(member instanceof Map ? str(map(member), "mid") : String.valueOf(member));
            }
        }

        boolean owns(Map<String, Object> right) {
            return (device != null && device.equals(str(right, "device_id"))) || members.contains(str(right, "account_mid"));
        }

        boolean hasRight(Map<String, Object> issue) {
            Map<String, Object> target = parentOfAddIn.containsKey(str(issue, "mid")) ? parentOfAddIn.get(str(issue, "mid")) : issue;
            for (Map<String, Object> right : maps(accounts, "rights")) {
                if (owns(right) && covers(right, target)) {
                    return true;
                }
            }
            return false;
        }

        private boolean covers(Map<String, Object> right, Map<String, Object> issue) {
            String version = str(issue, "version");
            String date = str(issue, "date");
            return matches(right, "title_mid", str(titleOfVersion.get(version), "mid")) && matches(right, "version_mid", version)
                    && matches(right, "issue_mid", str(issue, "mid"))
                    && (str(right, "issue_date_start") == null || date.compareTo(day(str(right, "issue_date_start"))) >= 0)
                    && (str(right, "issue_date_end") == null || date.compareTo(day(str(right, "issue_date_end"))) <= 0);
        }

        private boolean matches(Map<String, Object> right, String key, String value) {
            return str(right, key) == null || str(right, key).equals(value);
        }
    }

    // search

    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}]+");

    private Object search(Map<String, Object> p) {
        List<String> words = words(str(p, "search_text"));
        String phrase = String.join(" ", words);
        List<Object> fields = p.get("fields") instanceof List ? list(p, "fields") : new ArrayList<Object>();
        boolean inTitles = fields.isEmpty() || fields.stream().anyMatch(f -> String.valueOf(f).startsWith("title"));
        boolean inContent = fields.isEmpty() || fields.stream().anyMatch(f -> String.valueOf(f).startsWith("content"));
        List<Map<String, Object>> results = new ArrayList<>();
        Map<String, Integer> vocabulary = new LinkedHashMap<>();
        for (Map<String, Object> issue : maps(catalog, "issues")) {
            String version = str(issue, "version");
            Map<String, Object> title = titleOfVersion.get(version);
            if (!filtersMatch(p, issue, str(title, "mid")) || (bool(p, "only_main_versions") && !bool(versions.get(version), "is_main"))
                    || (str(p, "date") != null && str(issue, "date").compareTo(day(str(p, "date"))) < 0)) {
                continue;
            }
            for (Map<String, Object> article : maps(issue, "articles")) {
                String text = String.join(" ", words((inTitles ? str(article, "title") : "") + " " + (inContent ? str(article, "text") : "")));
                for (String word : words(text)) {
                    vocabulary.merge(word, 1, Integer::sum);
                }
                int score = words.isEmpty() ? 0 : bool(p, "phrase") || words.size() == 1 ? count(text, phrase) : allWords(text, words);
                if (score > 0) {
                    LocalDate date = LocalDate.parse(str(issue, "date"));
                    List<Object> products = productIds(issue, list(p, "payment_service_provider"));
                    results.add(mapOf("publication_date", iso(str(issue, "date")), "start_page", article.get("page"),
                            "issue_mid", issue.get("mid"), "mid", article.get("name"), "score", String.valueOf(score),
                            "title", article.get("title"), "title_mid", title.get("mid"),
                            "highlights", Collections.singletonList(highlight(str(article, "text"), words)),
                            "year", date.getYear(), "month", date.getMonthValue(), "day", date.getDayOfMonth(), "version_mid", version,
                            "is_free", bool(issue, "is_free"), "product_id", products.isEmpty() ? null : products.get(0)));
                }
            }
        }
        Comparator<Map<String, Object>> byScore = Comparator.comparingInt(r -> -Integer.parseInt(str(r, "score")));
        results.sort("pubDate".equals(str(p, "sort_by"))
                ? Comparator.<Map<String, Object>, String>comparing(r -> str(r, "publication_date")).reversed().thenComparing(byScore)
                : byScore);
        int page = p.get("page") instanceof Number ? Math.max(1, num(p, "page")) : 1;
        List<Map<String, Object>> shown = results.subList(Math.min(results.size(), (page - 1) * PAGE_SIZE),
                Math.min(results.size(), page * PAGE_SIZE));
        return mapOf("total_results", results.size(), "nb_results", shown.size(), "results", new ArrayList<>(shown),
                "suggestion", results.isEmpty() ? suggestions(words, vocabulary) : new ArrayList<>());
    }

    private static boolean filtersMatch(Map<String, Object> p, Map<String, Object> issue, String titleMid) {
        Map<String, Set<String>> wanted = new LinkedHashMap<>();
        for (Object filter : list(p, "filters")) {
            wanted.computeIfAbsent(str(map(filter), "field"), f -> new HashSet<>()).add(str(map(filter), "value"));
        }
        for (Map.Entry<String, Set<String>> field : wanted.entrySet()) {
            String value = "title_mid".equals(field.getKey()) ? titleMid
                    : "version_mid".equals(field.getKey()) ? str(issue, "version") : str(issue, "mid");
            if (!field.getValue().contains(value)) {
                return false;
            }
        }
        return true;
    }

    private static List<String> words(String text) {
        List<String> out = new ArrayList<>();
        Matcher m = WORD.matcher(text == null ? "" : text.toLowerCase());
        while (m.find()) {
            out.add(m.group());
        }
        return out;
    }

    private static int count(String text, String phrase) {
        int n = 0;
        Matcher m = Pattern.compile("\\b" + Pattern.quote(phrase) + "\\b").matcher(text);
        while (m.find()) {
            n++;
        }
        return n;
    }

    private static int allWords(String text, List<String> words) {
        int total = 0;
        for (String word : words) {
            int n = count(text, word);
            if (n == 0) {
                return 0;
            }
            total += n;
        }
        return total;
    }

    private static String highlight(String text, List<String> words) {
        String out = text;
        for (String word : new HashSet<>(words)) {
            out = out.replaceAll("(?i)\\b(" + Pattern.quote(word) + ")\\b", "<em>$1</em>");
        }
        return out;
    }

    /** Words of the searched articles one or two edits away from a searched word. */
    private static List<Object> suggestions(List<String> words, Map<String, Integer> vocabulary) {
        List<Object> out = new ArrayList<>();
        for (String word : words) {
            for (Map.Entry<String, Integer> known : vocabulary.entrySet()) {
                int distance = distance(word, known.getKey());
                if (distance > 0 && distance <= 2) {
                    out.add(mapOf("text", known.getKey(), "freq", known.getValue(), "score", 1f / (1 + distance)));
                }
            }
        }
        return out;
    }

    private static int distance(String a, String b) {
        int[] row = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) {
            row[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            int diagonal = row[0];
            row[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int above = row[j];
                row[j] = Math.min(Math.min(row[j] + 1, row[j - 1] + 1), diagonal + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
                diagonal = above;
            }
        }
        return row[b.length()];
    }

    // stats and push

    private Object addHits(Map<String, Object> p) {
        String device = required(p, "device_id");
        int added = 0;
        for (Object tag : list(p, "tags")) {
            Map<String, Object> hit = new LinkedHashMap<>(map(tag));
            hit.put("device_id", device);
            hit.put("app_id", p.get("app_id"));
            hit.put("member_id", p.get("member_id"));
            maps(accounts, "hits").add(hit);
            added++;
        }
        return mapOf("added", added);
    }

    private Object registerPush(Map<String, Object> p) {
        String device = required(p, "device_id");
        String token = map(p.get("params")) == null ? null : str(map(p.get("params")), "token");
        if (empty(token) || empty(str(p, "push_provider"))) {
            throw new Fault(-32602, "Missing push provider or token");
        }
        maps(accounts, "push").removeIf(r -> device.equals(str(r, "device_id")));
        maps(accounts, "push").add(mapOf("device_id", device, "token", token, "push_provider", p.get("push_provider")));
        return mapOf("registered", true);
    }

    // JSON helpers: Gson's maps and lists, whole numbers turned into Longs

    static Object read(File file) throws IOException {
        return parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    static Object parse(String json) {
        return whole(new GsonBuilder().create().fromJson(json, Object.class));
    }

    @SuppressWarnings("unchecked")
    private static Object whole(Object value) {
        if (value instanceof Double && (Double) value == Math.rint((Double) value)) {
            return ((Double) value).longValue();
        } else if (value instanceof Map) {
            ((Map<String, Object>) value).replaceAll((k, v) -> whole(v));
        } else if (value instanceof List) {
            ((List<Object>) value).replaceAll(KioskApi::whole);
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> maps(Map<String, Object> map, String key) {
        return map != null && map.get(key) instanceof List ? (List<Map<String, Object>>) map.get(key) : new ArrayList<Map<String, Object>>();
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Map<String, Object> map, String key) {
        Object value = map == null ? null : map.get(key);
        return value instanceof List ? (List<Object>) value : value == null ? new ArrayList<>() : Collections.singletonList(value);
    }

    static String str(Map<String, Object> map, String key) {
        return map == null || map.get(key) == null ? null : String.valueOf(map.get(key));
    }

    static int num(Map<String, Object> map, String key) {
        return ((Number) map.get(key)).intValue();
    }

    static boolean bool(Map<String, Object> map, String key) {
        return map != null && Boolean.TRUE.equals(map.get(key));
    }

    /** A map of the given keys and values, in that order. */
    static Map<String, Object> mapOf(Object... keysAndValues) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            out.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return out;
    }

    private static Map<String, Object> find(Collection<Map<String, Object>> items, String mid) {
        for (Map<String, Object> item : items) {
            if (item.get("mid").equals(mid)) {
                return item;
            }
        }
        return null;
    }

    private static String required(Map<String, Object> p, String key) {
        if (empty(str(p, key))) {
            throw new Fault(-32602, "Missing parameter " + key);
        }
        return str(p, key);
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    /** The day of an ISO date or date-time: "2024-05-01T08:00:00+02:00" gives "2024-05-01". */
    private static String day(String iso) {
        return iso.length() > 10 ? iso.substring(0, 10) : iso;
    }

    static String iso(String day) {
        return day == null ? null : day + "T00:00:00+00:00";
    }

    private static String today() {
        return LocalDate.now(ZoneOffset.UTC).toString();
    }
}
