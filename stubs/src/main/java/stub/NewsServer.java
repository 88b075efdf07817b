package stub;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stand-in for the BaoNet news server, written from the client's code (SocketClient framing,
 * NewsImageLoader requests, the parsers in ContentCache, DeviceChecker, AdItem, WeatherInfo and the
 * reading contract of ScreenManager). It listens on 127.0.0.1 for both the main and the image
 * socket, answers each frame with exactly one frame, and builds every reply from the data folder
 * and the request's own values.
 *
 * Data folder (UTF-8 text; in the list files one record per line, fields split by '|', blank
 * lines and lines starting with '#' skipped):
 *   config.txt      key=value: vc, vcm (SMS number and keyword), pvn (province), ct (reconnect ms),
 *                   version + updateUrl (offered when newer than the app's), ms (notice, optional)
 *   sites.txt       id|code|name|short|website|type|cht   (cht 3 = grouped channel page)
 *   channels.txt    site|id|name|clg   (clg 2 news, 4 site pictures, 5 table, 6 form, 8 calendar; ids unique;
 *                   site 112 = the utilities catalog)
 *   news.txt        id|site|channel|nd|hot|title|brief|author   (nd Unix seconds, hot 1 = on the
 *                   site's channel page)
 *   articles/{id}.txt   text of article id (else its brief), lines joined with \r; '~' starts a
 *                   sub-header, a line {k} places picture k; ad{id}.txt = the content of link ad id
 *   pictures.txt    site|news|k|caption   (site 111 = ads: news = ad id)
 *   images/         LOGOS/{code}.png, WEATHER/{icon}.png, NEWS/{code}/{news}_{k}.png (served for
 *                   any size asked), ADS/{id}_{k}.png
 *   weather.txt     dayOffset|icon|text   (day key yyyyMMdd of today + offset in UTC+7)
 *   ads.txt         id|ac|time|title|text|link|detail   (ac > 0 link ad, else event ad whose link
 *                   is its picture /ADS/{id}/{k})
 *   adcontent.txt   ai|text   (adsContentSelect; 204 = SMS registration terms)
 *   tables/{ci}.txt table ci: header lines tag=value, rows ni|column 2|column 3[|column 1]
 *   forms/{ci}.txt  form ci: ms=confirmation, rows ni|label|iti|its|value (value last)
 *   menus.txt       vt|menu tags added to that content reply (key 4/0: pictures of a whole site)
 * Usage: java -cp baonet-stubs.jar stub.NewsServer [port=13579] [data=stubs/data]
 */
public final class NewsServer {
    private static final String ERROR = "<r><st>103</st></r>";
    private static final Pattern ROOT = Pattern.compile("^<(\\w+)");
    private static final Pattern FIELD = Pattern.compile("<(\\w+)>([^<]*)</\\1>");
    private static final Pattern NEWS_IMAGE = Pattern.compile("/NEWS/([^/]+)/(\\d+)_(\\d+)_\\d+\\.jpg");
    private static final Pattern AD_IMAGE = Pattern.compile("/ADS/(\\d+)/(\\d+)");

    private final File dir;
    private final ServerSocket socket;
    private final Thread acceptor;
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private final Map<String, String> config = new HashMap<>();
    private final Map<String, String> menus = new HashMap<>();
    private final List<String[]> sites, channels, news, pictures, weather, ads, adcontent;
    private final AtomicInteger nextUserId = new AtomicInteger(100);
    private final Set<Integer> registered = ConcurrentHashMap.newKeySet();
    private final Map<String, String> lastRequests = new ConcurrentHashMap<>();
    private final Map<Integer, Map<String, String>> formValues = new ConcurrentHashMap<>();
    private final Map<Integer, List<String>> favourites = new ConcurrentHashMap<>();
    private final Map<Integer, String> readNews = new ConcurrentHashMap<>();
    private volatile boolean verbose;

    private NewsServer(int port, File dataDir) throws IOException {
        dir = dataDir;
        for (String line : lines("config.txt")) {
            int eq = line.indexOf('=');
            if (eq > 0 && eq < line.length() - 1) {
                config.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        for (String[] m : table("menus.txt", 2)) {
            menus.put(m[0], m[1]);
        }
        sites = table("sites.txt", 7);
        channels = table("channels.txt", 4);
        news = table("news.txt", 8);
        news.sort((a, b) -> Integer.compare(Integer.parseInt(b[3]), Integer.parseInt(a[3])));
        pictures = table("pictures.txt", 4);
        weather = table("weather.txt", 3);
        ads = table("ads.txt", 7);
        adcontent = table("adcontent.txt", 2);
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        acceptor = new Thread(this::accept, "NewsServer");
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 13579;
        NewsServer server = start(port, new File(args.length > 1 ? args[1] : "stubs/data"));
        server.verbose = true;
        System.out.println("NewsServer on 127.0.0.1:" + server.getPort() + ", data " + server.dir);
        server.acceptor.join();
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port) serving dataDir. */
    public static NewsServer start(int port, File dataDir) throws IOException {
        NewsServer server = new NewsServer(port, dataDir);
        server.acceptor.start();
        return server;
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException e) {
            // closing anyway
        }
        for (Socket s : open) {
            try {
                s.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** Registers a user: from now on userVerify answers ust 1 for this id. */
    public void register(int userId) {
        registered.add(userId);
    }

    /** Sets a config.txt value (e.g. version, updateUrl) for the replies from now on. */
    public void setConfig(String key, String value) {
        config.put(key, value);
    }

    /** The last request received with this root name (e.g. "cf", "startupInfo"), or null. */
    public String lastRequest(String root) {
        return lastRequests.get(root);
    }

    /** The form values a user sent (name to value), empty if none. */
    public Map<String, String> formValues(int userId) {
        Map<String, String> m = formValues.get(userId);
        return m == null ? Collections.<String, String>emptyMap() : m;
    }

    /** The favourites a user saved: "news pi ci ni" and "image pi ci ni im caption". */
    public List<String> favourites(int userId) {
        List<String> l = favourites.get(userId);
        return l == null ? Collections.<String>emptyList() : l;
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket s = socket.accept();
                open.add(s);
                Thread t = new Thread(() -> serve(s), "NewsServer " + s.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    /** One connection: frames in, one frame out for each, until the client closes. */
    private void serve(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                int m;
                do {
                    m = in.read();
                    if (m < 0) {
                        return;
                    }
                } while (m != 0x82 && m != 0x84);
                int len = m == 0x82 ? in.readUnsignedShort() : in.readInt();
                if (len < 0 || len > 50000000) {
                    return;
                }
                byte[] body = new byte[len];
                in.readFully(body);
                byte[] reply = reply(new String(body, StandardCharsets.UTF_8));
                ByteArrayOutputStream frame = new ByteArrayOutputStream(reply.length + 5);
                if (reply.length <= 65535) {
                    frame.write(0x82);
                } else {
                    frame.write(0x84);
                    frame.write(reply.length >>> 24);
                    frame.write(reply.length >>> 16);
                }
                frame.write(reply.length >>> 8);
                frame.write(reply.length);
                frame.write(reply);
                out.write(frame.toByteArray());
                out.flush();
            }
        } catch (EOFException e) {
            // client went away mid-frame
        } catch (IOException e) {
            // connection closed
        } finally {
            open.remove(s);
            try {
                s.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
    }

    private byte[] reply(String req) {
        Matcher m = ROOT.matcher(req);
        String root = m.find() ? m.group(1) : "";
        lastRequests.put(root, req);
        if (verbose) {
            System.out.println("NewsServer <- " + (req.length() > 200 ? req.substring(0, 200) + "..." : req));
        }
        String text;
        try {
            if (root.equals("img") || root.equals("imgs")) {
                return imageFeed(req);
            } else if (root.equals("startupInfo")) {
                text = startup(req);
            } else if (root.equals("userVerify")) {
                text = verify(req);
            } else if (root.equals("adsContentSelect")) {
                String[] ad = find(adcontent, 0, value(req, "ai"));
                text = ad == null ? ERROR : "<r><ad>" + ad[1] + "</ad></r>";
            } else if (root.startsWith("favorite")) {
                text = favourite(root, req);
            } else if (root.equals("cf")) {
                text = content(req);
            } else {
                text = ERROR;
            }
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            text = ERROR;
        }
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private String startup(String req) {
        int id = number(value(req, "id"), 0);
        StringBuilder b = new StringBuilder("<startupInfo>");
        tag(b, "t", System.currentTimeMillis() / 1000);
        tag(b, "ct", config.getOrDefault("ct", "600000"));
        if (id <= 0) {
            tag(b, "id", nextUserId.getAndIncrement());
        } else {
            tag(b, "nn", "Bạn đọc " + id);
            if (registered.contains(id)) {
                tag(b, "si", "S" + id);
            }
        }
        tag(b, "vc", config.get("vc"));
        tag(b, "vcm", config.get("vcm"));
        tag(b, "pvn", config.get("pvn"));
        String ver = value(req, "ver"), latest = config.get("version");
        if (latest != null && (ver == null || newer(latest, ver))) {
            tag(b, "v", latest);
            tag(b, "vl", config.getOrDefault("updateUrl", ""));
        } else if (ver != null && !ver.equals("null")) {
            tag(b, "v", ver);
        }
        if (config.containsKey("ms")) {
            tag(b, "ms", config.get("ms"));
        }
        b.append("<pl>");
        for (String[] s : sites) {
            b.append("<p>");
            tags(b, "pi", s[0], "pn", s[2], "ps", s[3], "pw", s[4], "pk", s[1], "ti", s[5]);
            b.append("</p>");
        }
        b.append("</pl>");
        for (String[] w : weather) {
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+7"));
            c.add(Calendar.DAY_OF_MONTH, Integer.parseInt(w[0]));
            int key = c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
            b.append("<w>");
            tags(b, "wf", key, "wi", w[1], "wt", w[2]);
            b.append("</w>");
        }
        for (String[] a : ads) {
            b.append("<a>");
            tags(b, "ai", a[0], "ac", a[1], "ast", a[2], "at", a[3], "as", a[4], "al", a[5], "ait", a[6]);
            b.append("</a>");
        }
        return b.append("</startupInfo>").toString();
    }

    /** Whether version a is above b, comparing the dotted numbers. */
    private static boolean newer(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = (i < x.length ? number(x[i], 0) : 0) - (i < y.length ? number(y[i], 0) : 0);
            if (d != 0) {
                return d > 0;
            }
        }
        return false;
    }

    private String verify(String req) {
        int id = number(value(req, "id"), 0);
        if (!registered.contains(id)) {
            return "<userVerify><ust>0</ust></userVerify>";
        }
        StringBuilder seen = new StringBuilder();
        for (String f : favourites(id)) {
            String[] p = f.split(" ");
            if (p[0].equals("image")) {
                seen.append(Long.parseLong(p[1]) * 100000000000L + Long.parseLong(p[3]) * 100 + Long.parseLong(p[4])).append(',');
            }
        }
        StringBuilder b = new StringBuilder("<userVerify>");
        tags(b, "ust", 1, "k", "S" + id, "c", "C" + id, "id", id, "act", 1, "ni", readNews.getOrDefault(id, ""), "im", seen);
        return b.append("</userVerify>").toString();
    }

    private String favourite(String root, String req) {
        String entry = root.equals("favoriteImageUpdate")
                ? "image " + value(req, "pi") + " " + value(req, "ci") + " " + value(req, "ni") + " " + value(req, "im") + " " + value(req, "icm")
                : "news " + value(req, "pi") + " " + value(req, "ci") + " " + value(req, "ni");
        favourites.computeIfAbsent(number(value(req, "id"), 0), k -> Collections.synchronizedList(new ArrayList<String>())).add(entry);
        return "<r><st>0</st></r>";
    }

    /** A cf request: the reply kind is chosen by vt (the ScreenManager codes). */
    private String content(String req) throws IOException {
        int vt = number(value(req, "vt"), 0), pi = number(value(req, "pi"), 0), gi = number(value(req, "gi"), 0);
        int ci = number(value(req, "ci"), 0), ic = number(value(req, "ic"), 10), id = number(value(req, "id"), 0);
        String ni = value(req, "ni"), rd = value(req, "rd");
        if (ic <= 0 || ic > 50) {
            ic = 10;
        }
        if (rd != null) {
            rd = rd.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
        }
        String[] site = find(sites, 0, String.valueOf(pi)), channel = find(channels, 1, String.valueOf(ci));
        StringBuilder b = new StringBuilder("<r>");
        switch (vt) {
        case 1: // channel page of site pi
            if (site == null) {
                return ERROR;
            }
            if (rd != null) {
                readNews.put(id, rd);
            }
            tag(b, "cht", site[6]);
            catalog(b, site[0]);
            if (site[6].equals("3")) {
                for (String[] c : channels) {
                    if (c[0].equals(site[0])) {
                        newsList(b, c[3].equals("4") ? newsWithPictures(site[0]) : newsOf(site[0], c[1]), 0, 10);
                    }
                }
            } else {
                List<String[]> hot = new ArrayList<>();
                for (String[] n : newsOf(site[0], null)) {
                    if (n[4].equals("1")) {
                        hot.add(n);
                    }
                }
                newsList(b, hot, 0, 10);
            }
            break;
        case 2: // news list of channel ci of site pi, page gi
            if (channel == null || !channel[0].equals(String.valueOf(pi))) {
                return ERROR;
            }
            if (rd != null) {
                readNews.put(id, rd);
            }
            newsList(b, newsOf(channel[0], channel[1]), gi * ic, ic);
            b.append(menu("2"));
            break;
        case 3: // article ni; pi 111: the content of the link ad whose link is ni
            if (pi == 111) {
                String[] ad = find(ads, 5, ni);
                if (ad == null) {
                    return ERROR;
                }
                b.append("<n>");
                tags(b, "ni", ad[0], "nt", ad[3], "nd", ad[2], "nb", ad[4], "nc", article("ad" + ad[0], ad[4], "111", ad[0]),
                        "na", "BaoNet", "pi", 111, "ci", 0);
                b.append("</n>");
                break;
            }
            String[] n = find(news, 0, ni);
            if (n == null) {
                return ERROR;
            }
            b.append("<n>");
            tags(b, "ni", n[0], "nt", n[5], "nd", n[3], "nb", n[6], "nc", article(n[0], n[6], n[1], n[0]), "na", n[7], "pi", n[1], "ci", n[2]);
            b.append("</n>").append(menu("3"));
            break;
        case 4: // pictures of article ni, or of the whole site pi when ni is 0
            boolean whole = ni == null || ni.equals("0");
            if (whole && site == null) {
                return ERROR;
            }
            List<String[]> list = new ArrayList<>();
            for (String[] item : whole ? newsWithPictures(String.valueOf(pi)) : Collections.singletonList(find(news, 0, ni))) {
                if (item == null) {
                    return ERROR;
                }
                for (String[] p : picturesOf(item[1], item[0])) {
                    list.add(new String[] {p[3], item[1], item[2], item[0], p[2], item[5], find(sites, 0, item[1])[1]});
                }
            }
            if (list.size() <= gi * ic) {
                return "<r><st>0</st></r>";
            }
            for (String[] p : list.subList(gi * ic, Math.min(list.size(), gi * ic + ic))) {
                b.append("<img>");
                tags(b, "icm", p[0], "pi", p[1], "ci", p[2], "ni", p[3], "im", p[4], "nt", p[5], "pk", p[6]);
                b.append("</img>");
            }
            b.append(menu(whole ? "4/0" : "4"));
            break;
        case 5: // table ci, with tabs over the tables of its catalog
            List<String> rows = lines("tables/" + ci + ".txt");
            if (channel == null || rows.isEmpty()) {
                return ERROR;
            }
            for (String row : rows) {
                if (row.indexOf('|') < 0 && row.indexOf('=') > 0) {
                    tag(b, row.substring(0, row.indexOf('=')), row.substring(row.indexOf('=') + 1));
                }
            }
            for (String row : rows) {
                String[] r = row.split("\\|", 4);
                if (r.length >= 3) {
                    b.append("<n>");
                    tags(b, "ni", r[0], "nt", r[1], "nc", r[2]);
                    if (r.length > 3) {
                        tag(b, "ino", r[3]);
                    }
                    b.append("</n>");
                }
            }
            b.append(menu("5"));
            for (String[] c : channels) {
                if (c[0].equals(channel[0]) && c[3].equals("5")) {
                    b.append("<mn>");
                    tags(b, "mnn", c[2], "mid", c[1]);
                    b.append("</mn>");
                }
            }
            break;
        case 6: // form ci; with rd it is the filled form being sent
            List<String> form = lines("forms/" + ci + ".txt");
            if (form.isEmpty()) {
                return ERROR;
            }
            if (rd != null) {
                Map<String, String> kept = formValues.computeIfAbsent(id, k -> new ConcurrentHashMap<String, String>());
                for (Matcher f = FIELD.matcher(rd); f.find();) {
                    kept.put(f.group(1), f.group(2));
                }
                String ms = "";
                for (String row : form) {
                    if (row.startsWith("ms=")) {
                        ms = row.substring(3);
                    }
                }
                return "<r><st>0</st><ms>" + ms + "</ms></r>";
            }
            for (String row : form) {
                String[] r = row.split("\\|", 5);
                if (r.length == 5) {
                    b.append("<n>");
                    tags(b, "ni", r[0], "nt", r[1], "nc", r[4], "iti", r[2], "its", r[3]);
                    b.append("</n>");
                }
            }
            b.append(menu("6"));
            break;
        case 7: // catalog-only list of pi (112 = utilities)
            if (find(channels, 0, String.valueOf(pi)) == null) {
                return ERROR;
            }
            tag(b, "cht", 1);
            catalog(b, String.valueOf(pi));
            b.append(menu("7"));
            break;
        default:
            return ERROR;
        }
        return b.append("</r>").toString();
    }

    private void catalog(StringBuilder b, String site) {
        for (String[] c : channels) {
            if (c[0].equals(site)) {
                b.append("<c>");
                tags(b, "ci", c[1], "cn", c[2], "clg", c[3]);
                b.append("</c>");
            }
        }
    }

    /** One {@code <nl>} with the items from..from+count of the list. */
    private static void newsList(StringBuilder b, List<String[]> list, int from, int count) {
        b.append("<nl>");
        for (int i = from; i < list.size() && i < from + count; i++) {
            String[] n = list.get(i);
            b.append("<n>");
            tags(b, "ni", n[0], "nt", n[5], "nd", n[3], "nb", n[6], "pi", n[1], "ci", n[2]);
            b.append("</n>");
        }
        b.append("</nl>");
    }

    /** The news of a site (of one channel if channel is not null), newest first. */
    private List<String[]> newsOf(String site, String channel) {
        List<String[]> l = new ArrayList<>();
        for (String[] n : news) {
            if (n[1].equals(site) && (channel == null || n[2].equals(channel))) {
                l.add(n);
            }
        }
        return l;
    }

    private List<String[]> newsWithPictures(String site) {
        List<String[]> l = new ArrayList<>();
        for (String[] n : newsOf(site, null)) {
            if (!picturesOf(site, n[0]).isEmpty()) {
                l.add(n);
            }
        }
        return l;
    }

    private List<String[]> picturesOf(String site, String id) {
        List<String[]> l = new ArrayList<>();
        for (String[] p : pictures) {
            if (p[0].equals(site) && p[1].equals(id)) {
                l.add(p);
            }
        }
        return l;
    }

    /** The nc text: the article file (else the brief), each {k} followed by its caption, then {count}. */
    private String article(String file, String brief, String site, String id) throws IOException {
        File f = new File(dir, "articles/" + file + ".txt");
        String text = f.isFile() ? String.join("\r", Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)).trim() : brief;
        List<String[]> pics = picturesOf(site, id);
        for (String[] p : pics) {
            String mark = "{" + p[2] + "}";
            text = text.contains(mark) ? text.replace(mark, mark + p[3] + "}") : text + "\r" + mark + p[3] + "}";
        }
        return pics.isEmpty() ? text : text + "{" + pics.size() + "}";
    }

    /** The binary image feed: one entry per {@code <il>}, size 0 for a missing file. */
    private byte[] imageFeed(String req) throws IOException {
        List<byte[]> names = new ArrayList<>(), data = new ArrayList<>();
        for (Matcher m = Pattern.compile("<il>([^<]*)").matcher(req); m.find() && names.size() < 255;) {
            String name = m.group(1);
            if (!name.startsWith("/NEWS/") && !name.startsWith("/LOGOS/") && !name.startsWith("/WEATHER/")) {
                name = name.replaceFirst("_\\d+\\.jpg$", ""); // the suffix the client adds to a bare ref
            }
            File f = imageFile(name);
            names.add(name.getBytes(StandardCharsets.UTF_8));
            data.add(f != null && f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0]);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(names.size());
        int offset = 2 + 8 * names.size();
        for (int i = 0; i < names.size(); i++) {
            int len = data.get(i).length;
            out.write(new byte[] {(byte) (offset >>> 24), (byte) (offset >>> 16), (byte) (offset >>> 8), (byte) offset,
                (byte) names.get(i).length, (byte) (len >>> 16), (byte) (len >>> 8), (byte) len});
            offset += names.get(i).length + len;
        }
        for (int i = 0; i < names.size(); i++) {
            out.write(names.get(i));
            out.write(data.get(i));
        }
        return out.toByteArray();
    }

    private File imageFile(String name) {
        Matcher m;
        if (name.contains("..")) {
            return null;
        } else if ((m = NEWS_IMAGE.matcher(name)).matches()) {
            return new File(dir, "images/NEWS/" + m.group(1) + "/" + m.group(2) + "_" + m.group(3) + ".png");
        } else if ((m = AD_IMAGE.matcher(name)).matches()) {
            return new File(dir, "images/ADS/" + m.group(1) + "_" + m.group(2) + ".png");
        }
        return name.startsWith("/LOGOS/") || name.startsWith("/WEATHER/") ? new File(dir, "images" + name) : null;
    }

    private String menu(String key) {
        return menus.getOrDefault(key, "");
    }

    private static String[] find(List<String[]> rows, int column, String value) {
        for (String[] r : rows) {
            if (r[column].equals(value)) {
                return r;
            }
        }
        return null;
    }

    /** The text after the first {@code <tag>} up to the next '<', as the client reads it. */
    private static String value(String s, String tag) {
        int i = s.indexOf("<" + tag + ">");
        if (i < 0) {
            return null;
        }
        i += tag.length() + 2;
        int end = s.indexOf('<', i);
        return end < 0 ? s.substring(i) : s.substring(i, end);
    }

    private static int number(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static void tag(StringBuilder b, String name, Object value) {
        b.append('<').append(name).append('>').append(value).append("</").append(name).append('>');
    }

    private static void tags(StringBuilder b, Object... nameValues) {
        for (int i = 0; i < nameValues.length; i += 2) {
            tag(b, (String) nameValues[i], nameValues[i + 1]);
        }
    }

    /** The data lines of a file (none if it is missing): blank and '#' lines left out. */
    private List<String> lines(String name) throws IOException {
        File f = new File(dir, name);
        List<String> l = new ArrayList<>();
        if (f.isFile()) {
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty() && !line.startsWith("#")) {
                    l.add(line);
                }
            }
        }
        return l;
    }

    private List<String[]> table(String name, int fields) throws IOException {
        List<String[]> l = new ArrayList<>();
        for (String line : lines(name)) {
            String[] r = line.split("\\|", fields);
            if (r.length == fields) {
                l.add(r);
            }
        }
        return l;
    }
}
