package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static stubserver.ContentData.fold;
import static stubserver.ContentData.ids;
import static stubserver.ContentData.list;
import static stubserver.ContentData.lnum;
import static stubserver.ContentData.map;
import static stubserver.ContentData.num;
import static stubserver.ContentData.page;
import static stubserver.ContentData.str;
import static stubserver.ContentData.values;

/**
 * The content routes of the stand-in: each computes its document from the request and
 * ContentData, in the shapes the app's parsers read (HomeFeed.loadFile, Article.fromJson,
 * DataManager.downloadArticle/loadCategory/loadGallery/loadReport/loadReportComments/forum calls,
 * VideoUrlTask, WidgetProvider, the Remote Config stand-in). URL forms: stubs/README.md.
 * Account-side routes (version check, sign-in, subscriptions, receipts, push tokens) are added
 * by their own class with {@link StubServer#route}.
 */
final class ContentRoutes {
    static final String NEWS = "www.news-portal.example";
    static final String PORTAL = "www.portal.example";
    static final String VIDEO = "www.video-site.example";
    static final String CONFIG = "config.example";

    /** Category ids of the web paths /kategorie/<id> that the app code uses as services. */
    static final int LIVE_REPORT = 8600;
    static final int LIVE_REPORT_COMMENTS = 8601;
    static final int AUTHOR_ARTICLES = 9457;
    static final int WIDGET_FEED = 9459;

    static final String LOCK_MARKER = "<!--cnc-lock-->";

    private final ContentData data;

    private ContentRoutes(ContentData data) {
        this.data = data;
    }

    static void register(StubServer server) {
        ContentRoutes c = new ContentRoutes(server.data());
        String app = "/app_export/difflayout";
        server.route(NEWS, "GET", app + "/mobilapp/?", c::home);
        server.route(NEWS, "GET", app + "/mobilapp/kategorie/(\\d+)/?", c::category);
        server.route(NEWS, "GET", app + "/mobilapp/galerie/(\\d+)/?", c::gallery);
        server.route(NEWS, "GET", app + "/mobilapp2/clanek/(\\d+)/?", c::article);
        server.route(NEWS, "GET", app + "/mobilapp2body/clanek/(\\d+)/?", c::articleBody);
        server.route(NEWS, "GET", "/embed/0/getVideoUrl", c::videoUrls);
        server.route(VIDEO, "GET", "/embed/0/getVideoUrl", c::videoUrls);
        server.route(NEWS, "GET", "/kategorie/(\\d+)/?", c::webCategory);
        server.route(PORTAL, "GET", "/kategorie/(\\d+)/?", c::webCategory);
        server.route(NEWS, "GET", "/vyhledavani/?", c::search);
        server.route(NEWS, "GET", "/tag/([^/]+)(?:/(\\d+))?/?", c::tag);
        server.route(NEWS, "*", "/app_export/forum/(showthread|addcomment|editcomment|report|setrating)/1/(\\d+)/?", c::forum);
        server.route(CONFIG, "GET", "/remote-config/?", c::remoteConfig);
        server.route(NEWS, "GET", "/clanek/(\\d+)/?", c::webArticle);
        server.route(NEWS, "GET", "/prihlaseni/?", r -> Response.html(webPage("Přihlášení", "<p>Přihlášení probíhá v aplikaci.</p>")));
        server.route("*", "GET", ".*\\.(?:png|jpe?g|gif|webp)", c::image);
    }

    // ---- documents ----

    private String imageBase() {
        return str(data.site(), "imageBase", "https://img.news-portal.example");
    }

    private String categoryName(int cat) {
        Map<String, Object> c = data.category(cat);
        return c == null ? "" : str(c, "name", "");
    }

    /** An article in the list form that Article.fromJson reads. */
    Map<String, Object> articleSummary(Map<String, Object> a) {
        int id = num(a, "id", 0);
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("id", id);
        j.put("title", str(a, "title", ""));
        j.put("perex", str(a, "perex", ""));
        j.put("img", imageBase() + "/clanek/" + id + ".png");
        j.put("img_s", imageBase() + "/clanek/" + id + "_s.png");
        j.put("date", lnum(a, "date", 0));
        j.put("lastdate", lnum(a, "lastdate", lnum(a, "date", 0)));
        j.put("updated", lnum(a, "updated", 0));
        j.put("catname", categoryName(num(a, "cat", 0)));
        j.put("author", authorName(a));
        Map<String, Object> g = a.get("gallery") == null ? null : data.gallery(num(a, "gallery", 0));
        j.put("photos", g == null ? 0 : values(g.get("photos")).size());
        j.put("flag", num(a, "flag", 0));
        j.put("votes_val", num(a, "votes", -1));
        j.put("link", "https://" + NEWS + "/clanek/" + id);
        return j;
    }

    private String authorName(Map<String, Object> a) {
        Map<String, Object> au = data.author(num(a, "author", 0));
        return au == null ? "" : str(au, "name", "");
    }

    private List<Object> summaries(List<Map<String, Object>> items) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> a : items) {
            out.add(articleSummary(a));
        }
        return out;
    }

    private List<Object> summariesById(Object idList) {
        List<Object> out = new ArrayList<>();
        for (int id : ids(idList)) {
            Map<String, Object> a = data.article(id);
            if (a != null) {
                out.add(articleSummary(a));
            }
        }
        return out;
    }

    private List<Map<String, Object>> articlesOfCategory(int cat) {
        return data.find(a -> num(a, "cat", 0) == cat);
    }

    /** A video as VideoItem.parse reads it; a paid one carries no stream URLs. */
    Map<String, Object> videoJson(Map<String, Object> v, boolean withStreams) {
        int id = num(v, "id", 0);
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("id", id);
        j.put("img", imageBase() + "/video/" + id + ".png");
        j.put("title", str(v, "title", ""));
        j.put("text", str(v, "text", ""));
        j.put("flag", num(v, "flag", 0));
        boolean paid = (num(v, "flag", 0) & 1) != 0;
        if (withStreams && !paid) {
            Map<String, Object> urls = streamUrls(v);
            if (values(v.get("qualities")).isEmpty()) {
                j.put("url", urls.values().iterator().next());
            } else {
                j.put("urls", urls);
            }
        }
        return j;
    }

    /** "720p" -> URL for each quality, or "0" -> the single file when there are none. */
    private Map<String, Object> streamUrls(Map<String, Object> v) {
        int id = num(v, "id", 0);
        String base = str(data.site(), "videoBase", "https://" + VIDEO + "/media") + "/" + id;
        Map<String, Object> urls = new LinkedHashMap<>();
        for (int q : ids(v.get("qualities"))) {
            urls.put(q + "p", base + "/" + q + "p.mp4");
        }
        if (urls.isEmpty()) {
            urls.put("0", base + "/video.mp4");
        }
        return urls;
    }

    /** A subscriber gets the gallery without its lock. */
    Map<String, Object> galleryJson(Map<String, Object> g, boolean subscriber) {
        int id = num(g, "id", 0);
        Map<String, Object> j = new LinkedHashMap<>();
        List<Object> items = new ArrayList<>();
        int n = 0;
        for (Map<String, Object> p : list(g.get("photos"))) {
            n++;
            items.add(photoJson(p, "/galerie/" + id + "/" + n));
        }
        j.put("id", id);
        j.put("title", str(g, "title", ""));
        j.put("photos", items.size());
        j.put("lock", subscriber ? 0 : num(g, "lock", 0));
        j.put("items", items);
        return j;
    }

    private Map<String, Object> photoJson(Map<String, Object> p, String path) {
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("thumb", imageBase() + path + "_t.png");
        j.put("img", imageBase() + path + ".png");
        j.put("text", str(p, "text", ""));
        j.put("w", num(p, "w", 0));
        j.put("h", num(p, "h", 0));
        return j;
    }

    // ---- home and categories ----

    Response home(Request r) {
        Map<String, Object> h = map(data.site().get("home"));
        Map<String, Object> doc = new LinkedHashMap<>();
        Map<String, Object> banner = map(h.get("banner"));
        if (banner != null) {
            Map<String, Object> b = new LinkedHashMap<>(banner);
            b.put("img", imageBase() + "/banner/home.png");
            doc.put("banner", b);
        }
        doc.put("topnews", summariesById(h.get("topnews")));
        doc.put("promobox", summariesById(h.get("promobox")));
        List<Object> video = new ArrayList<>();
        for (int id : ids(h.get("video"))) {
            Map<String, Object> v = data.video(id);
            if (v != null) {
                video.add(videoJson(v, true));
            }
        }
        doc.put("video", video);
        List<Object> cats = new ArrayList<>();
        int perCategory = data.pageSize("homeCategory");
        for (Map<String, Object> c : data.categories()) {
            Map<String, Object> j = new LinkedHashMap<>();
            int id = num(c, "id", 0);
            j.put("id", id);
            j.put("name", str(c, "name", ""));
            j.put("hidden", num(c, "hidden", 0));
            j.put("articles", summaries(page(articlesOfCategory(id), 1, perCategory)));
            cats.add(j);
        }
        doc.put("categories", cats);
        doc.put("topic_1", topics(h.get("topic_1")));
        doc.put("topic_2", topics(h.get("topic_2")));
        return Response.json(doc);
    }

    /** TopicBlock.parse form: article ids become articles, the partner gets an image. */
    private List<Object> topics(Object blocks) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> t : list(blocks)) {
            Map<String, Object> j = new LinkedHashMap<>(t);
            Map<String, Object> main = t.get("main_article") == null ? null : data.article(num(t, "main_article", 0));
            if (main != null) {
                j.put("main_article", articleSummary(main));
            } else {
                j.remove("main_article");
            }
            j.put("top_articles", summariesById(t.get("top_articles")));
            j.put("bottom_articles", summariesById(t.get("bottom_articles")));
            if (t.get("partner_title") != null) {
                j.put("partner_image", imageBase() + "/partner/" + num(t, "id", 0) + ".png");
            }
            out.add(j);
        }
        return out;
    }

    /** mobilapp/kategorie/<id>[?page=n]: {"id","name","articles"}, page 1 without the parameter. */
    Response category(Request r) {
        int id = Integer.parseInt(r.group(1));
        Map<String, Object> c = data.category(id);
        if (c == null) {
            return Response.notFound("category " + id);
        }
        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("id", id);
        doc.put("name", str(c, "name", ""));
        doc.put("articles", summaries(page(articlesOfCategory(id), r.intParam("page", 1), data.pageSize("category"))));
        return Response.json(doc);
    }

    /** /kategorie/<id> on the web hosts: the service categories the app calls by id. */
    Response webCategory(Request r) {
        int id = Integer.parseInt(r.group(1));
        switch (id) {
            case LIVE_REPORT:
                return liveReport(r);
            case LIVE_REPORT_COMMENTS:
                return liveReportComments(r);
            case AUTHOR_ARTICLES:
                return authorArticles(r);
            case WIDGET_FEED:
                return widgetFeed(r);
            default:
                Map<String, Object> c = data.category(id);
                if (c == null) {
                    return Response.notFound("category " + id);
                }
                StringBuilder sb = new StringBuilder("<ul>");
                for (Map<String, Object> a : page(articlesOfCategory(id), r.intParam("page", 1), data.pageSize("category"))) {
                    sb.append("<li><a href=\"/clanek/").append(num(a, "id", 0)).append("\">")
                            .append(escape(str(a, "title", ""))).append("</a></li>");
                }
                return Response.html(webPage(str(c, "name", ""), sb.append("</ul>").toString()));
        }
    }

    /** Widget feed (WidgetProvider): the newest articles of all categories, id/title/img. */
    Response widgetFeed(Request r) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> a : page(data.find(a -> true), 1, data.pageSize("widget"))) {
            Map<String, Object> s = articleSummary(a);
            Map<String, Object> j = new LinkedHashMap<>();
            j.put("id", s.get("id"));
            j.put("title", s.get("title"));
            j.put("img", s.get("img_s"));
            j.put("date", s.get("date"));
            j.put("catname", s.get("catname"));
            out.add(j);
        }
        return Response.json(out);
    }

    /** kategorie/9457?authId=<id>&page=<n>: the author's articles, newest first. */
    Response authorArticles(Request r) {
        int author = r.intParam("authId", 0);
        return Response.json(summaries(page(data.find(a -> num(a, "author", 0) == author),
                r.intParam("page", 1), data.pageSize("author"))));
    }

    /** vyhledavani?q=&format=json&p=: articles whose title or perex holds the query. */
    Response search(Request r) {
        String q = fold(r.param("q"));
        List<Map<String, Object>> hits = q.isEmpty() ? new ArrayList<>()
                : data.find(a -> fold(str(a, "title", "")).contains(q) || fold(str(a, "perex", "")).contains(q));
        List<Map<String, Object>> shown = page(hits, r.intParam("p", 1), data.pageSize("search"));
        if (!"json".equals(r.param("format"))) {
            StringBuilder sb = new StringBuilder("<ul>");
            for (Map<String, Object> a : shown) {
                sb.append("<li>").append(escape(str(a, "title", ""))).append("</li>");
            }
            return Response.html(webPage("Vyhledávání", sb.append("</ul>").toString()));
        }
        return Response.json(summaries(shown));
    }

    /** tag/<name>/<page>?format=json: articles carrying the tag (case and accents ignored). */
    Response tag(Request r) {
        String name = fold(Request.decode(r.group(1)));
        int pageNo = r.group(2) == null ? 1 : Integer.parseInt(r.group(2));
        List<Map<String, Object>> hits = data.find(a -> {
            for (Object t : values(a.get("tags"))) {
                if (fold(t.toString()).equals(name)) {
                    return true;
                }
            }
            return false;
        });
        return Response.json(summaries(page(hits, pageNo, data.pageSize("tag"))));
    }

    // ---- article ----

    /** mobilapp2/clanek/<id>: the article document DataManager.downloadArticle reads. */
    Response article(Request r) {
        int id = Integer.parseInt(r.group(1));
        Map<String, Object> a = data.article(id);
        if (a == null) {
            return Response.json(404, status("error", "Article not found."));
        }
        Map<String, Object> s = articleSummary(a);
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("id", id);
        j.put("title", s.get("title"));
        j.put("perex", s.get("perex"));
        j.put("author", s.get("author"));
        j.put("flag", s.get("flag"));
        j.put("rating", num(a, "votes", 0));
        j.put("topvideo", num(a, "topvideo", 0));
        j.put("topvideo_url", str(a, "topvideo_url", ""));
        j.put("lock_text", str(a, "lock_text", ""));
        Map<String, Object> thread = a.get("forum") == null ? null : data.forumThread(num(a, "forum", 0));
        j.put("forum", thread == null ? 0 : num(thread, "id", 0));
        j.put("forumCount", thread == null ? 0 : list(thread.get("posts")).size());
        j.put("catname", s.get("catname"));
        j.put("image", s.get("img_s"));
        j.put("date", s.get("date"));
        j.put("lastdate", s.get("lastdate"));
        j.put("updated", s.get("updated"));
        Map<String, Object> g = a.get("gallery") == null ? null : data.gallery(num(a, "gallery", 0));
        if (g != null) {
            j.put("gallery", galleryJson(g, data.isSubscriber(r)));
        }
        List<Object> parts = new ArrayList<>();
        for (int vid : ids(a.get("videos"))) {
            Map<String, Object> v = data.video(vid);
            if (v != null) {
                parts.add(videoJson(v, true));
            }
        }
        j.put("video", parts);
        j.put("related", summariesById(a.get("related")));
        j.put("linked", summariesById(a.get("linked")));
        Map<String, Object> report = a.get("online") == null ? null : data.liveReport(num(a, "online", 0));
        if (report != null) {
            Map<String, Object> online = new LinkedHashMap<>();
            online.put("id", num(report, "id", 0));
            online.put("title", str(report, "title", ""));
            j.put("online", online);
        }
        Map<String, Object> author = data.author(num(a, "author", 0));
        if (author != null) {
            Map<String, Object> profile = new LinkedHashMap<>(author);
            int aid = num(author, "id", 0);
            profile.put("photo", imageBase() + "/autor/" + aid + ".png");
            profile.put("articles", summaries(page(data.find(x -> num(x, "author", 0) == aid && num(x, "id", 0) != id), 1, 3)));
            j.put("author_profile", profile);
        }
        List<Object> tags = new ArrayList<>();
        for (Object t : values(a.get("tags"))) {
            Map<String, Object> tj = new LinkedHashMap<>();
            tj.put("name", t.toString());
            tj.put("url", "cncauto://tag/" + t + "/");
            tags.add(tj);
        }
        j.put("tag", tags);
        return Response.json(j);
    }

    /** mobilapp2body/clanek/<id>: the body HTML; a premium one is cut at the lock for others. */
    Response articleBody(Request r) {
        int id = Integer.parseInt(r.group(1));
        Map<String, Object> a = data.article(id);
        if (a == null) {
            return Response.notFound("article " + id);
        }
        return Response.html(body(a, data.isSubscriber(r)));
    }

    /**
     * The body: "body" from the data when given, else paragraphs with the markers the fields ask
     * for. Where it holds the lock marker and the article is highlighted (flag 4), a subscriber
     * gets the whole text without the marker, anyone else the text up to the marker.
     */
    String body(Map<String, Object> a, boolean subscriber) {
        String html = a.get("body") != null ? a.get("body").toString() : generatedBody(a);
        int lock = html.indexOf(LOCK_MARKER);
        if (lock >= 0 && (num(a, "flag", 0) & 4) != 0) {
            html = subscriber ? html.replace(LOCK_MARKER, "") : html.substring(0, lock + LOCK_MARKER.length());
        }
        return html;
    }

    private static final String[] SENTENCES = {
        "Vůz jsme vyzkoušeli ve městě i na dálnici.",
        "Výrobce slibuje nižší spotřebu než u předchůdce.",
        "Prostor pro posádku se oproti minulé generaci zvětšil.",
        "Cena základní verze zůstává stejná.",
        "Na trh se model dostane během podzimu.",
        "Výbava zahrnuje řadu asistenčních systémů.",
        "Podvozek je naladěn spíše pohodlně.",
    };

    private static String paragraph(int id, int n) {
        return "<p>Odstavec " + n + " článku " + id + ". " + SENTENCES[(id + n) % SENTENCES.length] + " "
                + SENTENCES[(id * 3 + n * 2 + 1) % SENTENCES.length] + "</p>\n";
    }

    private String generatedBody(Map<String, Object> a) {
        int id = num(a, "id", 0);
        StringBuilder b = new StringBuilder();
        b.append("<p><strong>").append(escape(str(a, "perex", ""))).append("</strong></p>\n");
        b.append(paragraph(id, 1));
        if (a.get("youtube") != null) {
            b.append("<p><iframe width=\"560\" height=\"315\" src=\"https://www.youtube.com/embed/")
                    .append(a.get("youtube")).append("\" frameborder=\"0\" allowfullscreen></iframe></p>\n");
        }
        int n = 0;
        for (int vid : ids(a.get("videos"))) {
            // both forms the app knows: the bracket form it rewrites and the comment form
            b.append(n++ % 2 == 0 ? "[cnc-video:" + vid + "]\n" : "<!--cnc-video:" + vid + "-->\n");
        }
        for (int rel : ids(a.get("inline"))) {
            b.append("<!--cnc-article:").append(rel).append("-->\n");
        }
        b.append(paragraph(id, 2));
        b.append("<p><iframe width=\"300\" height=\"150\" src=\"https://www.publisher.example/embed/anketa/")
                .append(id).append("\"></iframe></p>\n");
        if (Boolean.TRUE.equals(a.get("tweet"))) {
            b.append("<blockquote class=\"twitter-tweet\"><p>Zástupný text příspěvku.</p>&mdash; redakce</blockquote>\n");
        }
        if (Boolean.TRUE.equals(a.get("loginLock"))) {
            b.append("<!--cnc-login-lock-->\n<div class=\"html-box-reg-wall-1\">").append(paragraph(id, 3)).append("</div>\n");
        }
        if ((num(a, "flag", 0) & 4) != 0) {
            b.append(LOCK_MARKER).append('\n');
        }
        b.append(paragraph(id, 4));
        b.append(paragraph(id, 5));
        return b.toString();
    }

    /** /clanek/<id>: the article's web page (the app's own fallback links point here). */
    Response webArticle(Request r) {
        int id = Integer.parseInt(r.group(1));
        Map<String, Object> a = data.article(id);
        if (a == null) {
            return Response.notFound("article " + id);
        }
        return Response.html(webPage(str(a, "title", ""), body(a, data.isSubscriber(r))));
    }

    // ---- gallery and video ----

    Response gallery(Request r) {
        int id = Integer.parseInt(r.group(1));
        Map<String, Object> g = data.gallery(id);
        if (g == null) {
            return Response.notFound("gallery " + id);
        }
        return Response.json(galleryJson(g, data.isSubscriber(r)));
    }

    /**
     * getVideoUrl?format=json&ids=<id,id,>: {"<id>": {"urls": {"720p": url ...}, "paid": bool}}
     * for each known id; a paid video has its URLs only for a subscriber.
     */
    Response videoUrls(Request r) {
        boolean subscriber = data.isSubscriber(r);
        Map<String, Object> out = new LinkedHashMap<>();
        String list = r.param("ids") == null ? "" : r.param("ids");
        for (String s : list.split(",")) {
            int vid;
            try {
                vid = Integer.parseInt(s.trim());
            } catch (NumberFormatException e) {
                continue;
            }
            Map<String, Object> v = data.video(vid);
            if (v == null) {
                continue;
            }
            boolean paid = (num(v, "flag", 0) & 1) != 0;
            Map<String, Object> j = new LinkedHashMap<>();
            j.put("urls", paid && !subscriber ? new LinkedHashMap<>() : streamUrls(v));
            j.put("paid", paid);
            out.put(Integer.toString(vid), j);
        }
        return Response.json(out);
    }

    // ---- live report ----

    /** kategorie/8600?online-report=<id>: title, commentator[] and flag[] (filter options). */
    Response liveReport(Request r) {
        Map<String, Object> rep = data.liveReport(r.intParam("online-report", 0));
        if (rep == null) {
            return Response.notFound("live report " + r.param("online-report"));
        }
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("id", num(rep, "id", 0));
        j.put("title", str(rep, "title", ""));
        List<Object> coms = new ArrayList<>();
        for (Map<String, Object> c : list(rep.get("commentators"))) {
            Map<String, Object> cj = new LinkedHashMap<>();
            cj.put("id", num(c, "id", 0));
            cj.put("name", str(c, "name", ""));
            cj.put("icon", imageBase() + "/autor/" + num(c, "id", 0) + ".png");
            cj.put("filter", false);
            coms.add(cj);
        }
        j.put("commentator", coms);
        j.put("flag", list(rep.get("flags")));
        return Response.json(j);
    }

    /**
     * kategorie/8601?online-report=<id>[&reportPage=n][&filter=<option>][&commentator[0]=<id>]:
     * the comments, newest first, those with the option's flag and by the commentators asked for.
     */
    Response liveReportComments(Request r) {
        Map<String, Object> rep = data.liveReport(r.intParam("online-report", 0));
        if (rep == null) {
            return Response.notFound("live report " + r.param("online-report"));
        }
        String option = r.param("filter");
        List<Integer> commentators = new ArrayList<>();
        for (int i = 0; r.has("commentator[" + i + "]"); i++) {
            commentators.add(r.intParam("commentator[" + i + "]", 0));
        }
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Map<String, Object> c : list(rep.get("comments"))) {
            if (option != null && !option.isEmpty() && !values(c.get("flag")).contains(option)) {
                continue;
            }
            if (!commentators.isEmpty() && !commentators.contains(num(c, "commentator", 0))) {
                continue;
            }
            hits.add(c);
        }
        hits.sort((x, y) -> Long.compare(lnum(y, "time", 0), lnum(x, "time", 0)));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> c : page(hits, r.intParam("reportPage", 1), data.pageSize("reportComments"))) {
            int cid = num(c, "id", 0);
            Map<String, Object> j = new LinkedHashMap<>();
            j.put("id", cid);
            j.put("html", str(c, "html", ""));
            j.put("time", lnum(c, "time", 0));
            j.put("updated", lnum(c, "updated", 0));
            j.put("commentator", num(c, "commentator", 0));
            if (c.get("flag") != null) {
                j.put("flag", c.get("flag"));
            }
            if (c.get("image") != null) {
                List<Object> imgs = new ArrayList<>();
                int n = 0;
                for (Map<String, Object> p : list(c.get("image"))) {
                    imgs.add(photoJson(p, "/online/" + cid + "/" + ++n));
                }
                j.put("image", imgs);
            }
            if (c.get("video") != null) {
                List<Object> vids = new ArrayList<>();
                for (int vid : ids(c.get("video"))) {
                    Map<String, Object> v = data.video(vid);
                    if (v != null) {
                        vids.add(videoJson(v, true));
                    }
                }
                j.put("video", vids);
            }
            out.add(j);
        }
        return Response.json(out);
    }

    // ---- forum ----

    private static Map<String, Object> status(String status, String description) {
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("status", status);
        if (description != null) {
            j.put("description", description);
        }
        return j;
    }

    private static Response error(String description) {
        return Response.json(status("error", description));
    }

    /** Minimum length of a comment text, after trimming; shorter ones get "Message too short.". */
    static final int MIN_MESSAGE = 3;

    /**
     * app_export/forum/<action>/1/<thread>: showthread gives {"status":"success","data":
     * {"discussion":[posts depth-first]}}; the others change the thread state of this server and
     * answer {"status":"success"} or {"status":"error","description":...} (DataManager maps
     * "Message too short." to -106, "Message is already reported." to -107, any other to -100).
     * The user is the account the request's device is paired with (ContentData.forumUser); the
     * others need one ("Login required.").
     */
    Response forum(Request r) {
        String action = r.group(1);
        int threadId = Integer.parseInt(r.group(2));
        synchronized (data) {
            Map<String, Object> thread = data.forumThread(threadId);
            if (thread == null) {
                return error("Thread not found.");
            }
            List<Map<String, Object>> posts = list(thread.get("posts"));
            String user = data.forumUser(r);
            if (action.equals("showthread")) {
                Map<String, Object> d = new LinkedHashMap<>();
                d.put("discussion", thread(threadId, posts, user));
                Map<String, Object> j = status("success", null);
                j.put("data", d);
                return Response.json(j);
            }
            if (user == null) {
                return error("Login required.");
            }
            if (action.equals("addcomment")) {
                String text = r.param("text") == null ? "" : r.param("text").trim();
                if (text.length() < MIN_MESSAGE) {
                    return error("Message too short.");
                }
                int parent = r.intParam("parentID", 0);
                if (parent > 0 && post(posts, parent) == null) {
                    return error("Parent message not found.");
                }
                int id = 0;
                for (Map<String, Object> t : data.forumThreads()) {
                    for (Map<String, Object> p : list(t.get("posts"))) {
                        id = Math.max(id, num(p, "id", 0));
                    }
                }
                id++;
                Map<String, Object> p = new LinkedHashMap<>();
                p.put("id", id);
                p.put("parent", parent);
                p.put("nick", data.forumNick(user));
                p.put("subject", r.param("subject") == null ? "" : r.param("subject"));
                p.put("message", text);
                p.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date()));
                p.put("plus", 0);
                p.put("minus", 0);
                posts.add(p);
                data.authors.put(id, user);
                return Response.json(status("success", null));
            }
            int messageId = r.intParam("idMessage", 0);
            Map<String, Object> post = post(posts, messageId);
            if (post == null) {
                return error("Message not found.");
            }
            String key = threadId + "/" + messageId + "/" + user;
            switch (action) {
                case "editcomment": {
                    if (!user.equals(data.authors.get(messageId))) {
                        return error("Permission denied.");
                    }
                    String text = r.param("text") == null ? "" : r.param("text").trim();
                    if (text.length() < MIN_MESSAGE) {
                        return error("Message too short.");
                    }
                    post.put("message", text);
                    if (r.param("subject") != null) {
                        post.put("subject", r.param("subject"));
                    }
                    return Response.json(status("success", null));
                }
                case "report":
                    if (!data.reported.add(key)) {
                        return error("Message is already reported.");
                    }
                    return Response.json(status("success", null));
                case "setrating": {
                    int vote = r.intParam("vote", 0);
                    if (vote == 0) {
                        return error("Invalid vote.");
                    }
                    if (data.rated.remove(key)) {
                        post.put("plus", num(post, "plus", 0) - 1);
                    } else {
                        data.rated.add(key);
                        String field = vote > 0 ? "plus" : "minus";
                        post.put(field, num(post, field, 0) + 1);
                    }
                    return Response.json(status("success", null));
                }
                default:
                    return error("Unknown action.");
            }
        }
    }

    private static Map<String, Object> post(List<Map<String, Object>> posts, int id) {
        for (Map<String, Object> p : posts) {
            if (num(p, "id", 0) == id) {
                return p;
            }
        }
        return null;
    }

    /** The posts depth-first (replies after their parent, by id), with level and user fields. */
    private List<Object> thread(int threadId, List<Map<String, Object>> posts, String user) {
        List<Object> out = new ArrayList<>();
        addChildren(threadId, posts, 0, 0, out, user);
        return out;
    }

    private void addChildren(int threadId, List<Map<String, Object>> posts, int parent, int level, List<Object> out, String user) {
        List<Map<String, Object>> children = new ArrayList<>();
        for (Map<String, Object> p : posts) {
            if (num(p, "parent", 0) == parent) {
                children.add(p);
            }
        }
        children.sort((x, y) -> Integer.compare(num(x, "id", 0), num(y, "id", 0)));
        for (Map<String, Object> p : children) {
            int id = num(p, "id", 0);
            boolean mine = user != null && user.equals(data.authors.get(id));
            Map<String, Object> j = new LinkedHashMap<>();
            j.put("id_message", id);
            j.put("level", level);
            j.put("id_parent", parent);
            j.put("plus", num(p, "plus", 0));
            j.put("minus", num(p, "minus", 0));
            j.put("userRating", data.rated.contains(threadId + "/" + id + "/" + user) ? 1 : 0);
            j.put("subject", str(p, "subject", ""));
            j.put("message", str(p, "message", ""));
            j.put("nick", str(p, "nick", ""));
            j.put("avatar", imageBase() + "/avatar/" + str(p, "nick", "") + ".png");
            j.put("status", num(p, "status", 1));
            j.put("msg_status", num(p, "msg_status", 0));
            j.put("myPost", mine);
            j.put("canEdit", mine);
            j.put("create_date", str(p, "date", ""));
            out.add(j);
            addChildren(threadId, posts, id, level + 1, out, user);
        }
    }

    // ---- remote config, images, pages ----

    /** config.example/remote-config: key -> string value (objects as their JSON text). */
    Response remoteConfig(Request r) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : data.remoteConfig().entrySet()) {
            Object v = e.getValue();
            out.put(e.getKey(), v == null ? "" : v instanceof String ? v : Json.write(v));
        }
        return Response.json(out);
    }

    private static final String[] PLACEHOLDERS = {"images/red.png", "images/blue.png", "images/green.png", "images/grey.png"};

    /** Any image path on a served host: one of the placeholder PNGs, the same one for a path. */
    Response image(Request r) {
        int i = Math.floorMod(r.path.hashCode(), PLACEHOLDERS.length);
        return new Response(200, "image/png", data.file(PLACEHOLDERS[i]));
    }

    private static String webPage(String title, String content) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title></head><body><h1>"
                + escape(title) + "</h1>" + content + "</body></html>";
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
