/*
 * Stand-in for the servers that the app calls and that cannot be reached here: the travel
 * planner's XML API (departure board, arrival board, journey detail), the traffic information RSS
 * feed and the version number. Every answer is computed from the request, the clock, the app's
 * station file and the timetable in timetable.json beside this file; nothing is canned.
 * Run from the project folder: mvn -q compile exec:java -Dexec.mainClass=planner.PlannerServer -Dexec.args=PORT
 * and give the app -Dpendler.server=http://127.0.0.1:PORT
 */
package planner;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

public class PlannerServer {
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yy");
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");
    static final DateTimeFormatter RFC822 = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
    static final int BOARD_SIZE = 20;

    static class Station {
        String uic;
        String name;
        double lat;
        double lng;
    }

    /** Applies to the runs k of a line where k % every == at. */
    static class Rule {
        int every;
        int at;
        int delay;
        String track;
        boolean cancel;
    }

    static class Text {
        String header;
        String text;
    }

    static class Line {
        String type;
        String name;
        int number;
        String first;
        String last;
        int every;
        List<String[]> stops;
        List<Rule> rules = new ArrayList<>();
        Text message;
    }

    /** Valid from and to are hours from the current hour; a missing "to" has no end. */
    static class Feed {
        String sender;
        String title;
        String headtext;
        String messagetype;
        String description;
        int from;
        Integer to;
    }

    static class Timetable {
        List<Line> lines;
        List<Feed> feeds;
    }

    /** One run of a line in one direction on one service day, at one of its stops. */
    static class Call {
        Line line;
        int direction;
        int run;
        LocalDate day;
        int stop;
        LocalDateTime time;
    }

    private final Map<String, Station> m_Stations = new HashMap<>();
    private final Timetable m_Timetable;
    private final int m_Version;
    private HttpServer m_Server;

    PlannerServer(int version) throws IOException {
        Gson gson = new Gson();
        List<Station> stations = gson.fromJson(Files.readString(Paths.get("src/main/res/raw/stations21.json")),
                new TypeToken<List<Station>>() { }.getType());
        for (Station station : stations) {
            m_Stations.put(station.uic, station);
        }
        m_Timetable = gson.fromJson(Files.readString(Paths.get("stubs/planner/timetable.json")), Timetable.class);
        m_Version = version;
    }

    /** Starts on 127.0.0.1 at the port (0 picks a free one), answering version as the latest. */
    public static PlannerServer start(int port, int version) throws IOException {
        PlannerServer planner = new PlannerServer(version);
        planner.m_Server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        planner.m_Server.createContext("/", planner::handle);
        planner.m_Server.start();
        return planner;
    }

    public int port() {
        return m_Server.getAddress().getPort();
    }

    public void stop() {
        m_Server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        PlannerServer planner = start(Integer.parseInt(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 91);
        System.out.println("Serving on http://127.0.0.1:" + planner.port());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        int status = 200;
        String body;
        String type = "text/xml; charset=utf-8";
        try {
            if (path.endsWith("/departureBoard") || path.endsWith("/arrivalBoard")) {
                body = board(path.endsWith("/departureBoard"), query, exchange.getRequestHeaders().getFirst("Host"));
            } else if (path.endsWith("/journeyDetail")) {
                body = journey(query);
            } else if (path.startsWith("/rss-feeds/samlet-trafikinformation")) {
                body = feeds();
            } else if (path.equals("/version.php")) {
                body = String.valueOf(m_Version);
                type = "text/plain";
            } else {
                status = 404;
                body = "Not found: " + path;
            }
        } catch (IllegalArgumentException e) {
            status = 400;
            body = e.getMessage();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Station station(String uic) {
        Station station = m_Stations.get(uic);
        if (station == null) {
            throw new IllegalArgumentException("Unknown station " + uic);
        }
        return station;
    }

    /** The stops of a line in a direction: 1 runs the list backwards with mirrored minutes. */
    private static List<String[]> stops(Line line, int direction) {
        List<String[]> result = new ArrayList<>();
        int n = line.stops.size();
        int total = Integer.parseInt(line.stops.get(n - 1)[1]);
        for (int i = 0; i < n; i++) {
            String[] stop = line.stops.get(direction == 0 ? i : n - 1 - i);
            int minutes = direction == 0 ? Integer.parseInt(stop[1]) : total - Integer.parseInt(stop[1]);
            result.add(new String[] {stop[0], String.valueOf(minutes), stop[2]});
        }
        return result;
    }

    private static int runs(Line line) {
        return (int) (ChronoUnit.MINUTES.between(LocalTime.parse(line.first), LocalTime.parse(line.last)) / line.every) + 1;
    }

    /** When the call's run is at the stop, given as an entry of stops(line, direction). */
    private static LocalDateTime time(Call call, String[] stop) {
        return call.day.atTime(LocalTime.parse(call.line.first))
                .plusMinutes((long) call.run * call.line.every + Integer.parseInt(stop[1]));
    }

    private static Rule rule(Call call, Predicate<Rule> kind) {
        for (Rule rule : call.line.rules) {
            if (call.run % rule.every == rule.at && kind.test(rule)) {
                return rule;
            }
        }
        return null;
    }

    private static String trainName(Call call) {
        return call.line.type.equals("S") ? call.line.name : call.line.name + " " + (call.line.number + 2 * call.run + call.direction);
    }

    private static String attribute(String name, String value) {
        return " " + name + "=\"" + escape(value).replace("\"", "&quot;") + "\"";
    }

    private static LocalDateTime when(Map<String, String> query) {
        String date = query.getOrDefault("date", "");
        String time = query.getOrDefault("time", "");
        if (date.isEmpty() || time.isEmpty()) {
            return LocalDateTime.now();
        }
        try {
            return LocalDate.parse(date, DATE).atTime(LocalTime.parse(time, TIME));
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Bad date or time " + date + " " + time);
        }
    }

    /** The next calls at a station from a moment, over the day before, that day and the next. */
    private String board(boolean departures, Map<String, String> query, String host) {
        Station here = station(query.getOrDefault("id", ""));
        LocalDateTime from = when(query);
        List<Call> calls = new ArrayList<>();
        for (Line line : m_Timetable.lines) {
            for (int direction = 0; direction < 2; direction++) {
                List<String[]> stops = stops(line, direction);
                for (int stop = 0; stop < stops.size(); stop++) {
                    boolean ends = departures ? stop == stops.size() - 1 : stop == 0;
                    if (!stops.get(stop)[0].equals(here.uic) || ends) {
                        continue;
                    }
                    int runs = runs(line);
                    for (long offset = -1; offset <= 1; offset++) {
                        for (int run = 0; run < runs; run++) {
                            Call call = new Call();
                            call.line = line;
                            call.direction = direction;
                            call.run = run;
                            call.day = from.toLocalDate().plusDays(offset);
                            call.stop = stop;
                            call.time = time(call, stops.get(stop));
                            if (!call.time.isBefore(from.truncatedTo(ChronoUnit.MINUTES))) {
                                calls.add(call);
                            }
                        }
                    }
                }
            }
        }
        calls.sort(Comparator.comparing((Call c) -> c.time).thenComparing(PlannerServer::trainName));
        String element = departures ? "Departure" : "Arrival";
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + element + "Board>\n");
        for (Call call : calls.subList(0, Math.min(BOARD_SIZE, calls.size()))) {
            List<String[]> stops = stops(call.line, call.direction);
            xml.append("<").append(element)
                    .append(attribute("name", trainName(call)))
                    .append(attribute("type", call.line.type))
                    .append(attribute("stop", here.name))
                    .append(attribute("time", call.time.format(TIME)))
                    .append(attribute("date", call.time.format(DATE)))
                    .append(attribute("id", runId(call)))
                    .append(attribute("messages", call.line.message == null ? "0" : "1"))
                    .append(attribute("track", stops.get(call.stop)[2]));
            appendDelay(xml, call, call.time, "rtTime", "rtDate");
            appendNewTrack(xml, call);
            if (rule(call, r -> r.cancel) != null) {
                xml.append(attribute("cancelled", "true"));
            }
            String last = m_Stations.get(stops.get(stops.size() - 1)[0]).name;
            if (departures) {
                xml.append(attribute("finalStop", last)).append(attribute("direction", last));
            } else {
                xml.append(attribute("origin", m_Stations.get(stops.get(0)[0]).name));
            }
            xml.append(">\n<JourneyDetailRef ref=\"http://").append(host).append("/bin/rest.exe/journeyDetail?ref=")
                    .append(runId(call)).append("&amp;date=\"/>\n</").append(element).append(">\n");
        }
        return xml.append("</").append(element).append("Board>\n").toString();
    }

    private static String runId(Call call) {
        return "L" + call.line.name + call.line.number + "-" + call.direction + "-" + call.run;
    }

    private static void appendDelay(StringBuilder xml, Call call, LocalDateTime time, String rtTime, String rtDate) {
        Rule delay = rule(call, r -> r.delay > 0);
        if (delay != null) {
            LocalDateTime late = time.plusMinutes(delay.delay);
            xml.append(attribute(rtTime, late.format(TIME))).append(attribute(rtDate, late.format(DATE)));
        }
    }

    private static void appendNewTrack(StringBuilder xml, Call call) {
        Rule track = rule(call, r -> r.track != null);
        if (track != null) {
            xml.append(attribute("rtTrack", track.track));
        }
    }

    /** The stops of the run named by ref, on the service day given by date. */
    private String journey(Map<String, String> query) {
        String ref = query.getOrDefault("ref", "");
        Call call = null;
        for (Line line : m_Timetable.lines) {
            int runs = runs(line);
            for (int direction = 0; direction < 2; direction++) {
                for (int run = 0; run < runs; run++) {
                    Call candidate = new Call();
                    candidate.line = line;
                    candidate.direction = direction;
                    candidate.run = run;
                    if (runId(candidate).equals(ref)) {
                        call = candidate;
                    }
                }
            }
        }
        if (call == null) {
            throw new IllegalArgumentException("Unknown journey " + ref);
        }
        try {
            call.day = LocalDate.parse(query.getOrDefault("date", ""), DATE);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Bad date " + query.get("date"));
        }
        List<String[]> stops = stops(call.line, call.direction);
        int last = stops.size() - 1;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<JourneyDetail>\n");
        for (int i = 0; i <= last; i++) {
            Station station = m_Stations.get(stops.get(i)[0]);
            LocalDateTime time = time(call, stops.get(i));
            xml.append("<Stop").append(attribute("name", station.name))
                    .append(attribute("x", String.valueOf(Math.round(station.lng * 1e6))))
                    .append(attribute("y", String.valueOf(Math.round(station.lat * 1e6))))
                    .append(attribute("routeIdx", String.valueOf(i)));
            if (i > 0) {
                xml.append(attribute("arrTime", time.format(TIME))).append(attribute("arrDate", time.format(DATE)));
                appendDelay(xml, call, time, "rtArrTime", "rtArrDate");
            }
            if (i < last) {
                xml.append(attribute("depTime", time.format(TIME))).append(attribute("depDate", time.format(DATE)));
                appendDelay(xml, call, time, "rtDepTime", "rtDepDate");
            }
            xml.append(attribute("track", stops.get(i)[2]));
            appendNewTrack(xml, call);
            xml.append("/>\n");
        }
        String range = attribute("routeIdxFrom", "0") + attribute("routeIdxTo", String.valueOf(last));
        xml.append("<JourneyName").append(attribute("name", trainName(call))).append(range).append("/>\n");
        xml.append("<JourneyType").append(attribute("type", call.line.type)).append(range).append("/>\n");
        xml.append("<Note").append(attribute("text", "Retning: " + m_Stations.get(stops.get(last)[0]).name)).append(range).append("/>\n");
        if (rule(call, r -> r.cancel) != null) {
            xml.append("<JourneyChange").append(attribute("type", "CANCELLATION")).append(range).append("/>\n");
        }
        if (call.line.message != null) {
            xml.append("<Message><Header>").append(escape(call.line.message.header)).append("</Header><Text>")
                    .append(escape(call.line.message.text)).append("</Text></Message>\n");
        }
        return xml.append("</JourneyDetail>\n").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The RSS channel of the feed items that are valid now. */
    private String feeds() {
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime hour = now.truncatedTo(ChronoUnit.HOURS);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<rss version=\"2.0\">\n<channel>\n<title>Traffic information</title>\n");
        int guid = 0;
        for (Feed feed : m_Timetable.feeds) {
            guid++;
            LocalDateTime from = hour.plusHours(feed.from);
            LocalDateTime to = feed.to == null ? null : hour.plusHours(feed.to);
            if (from.isAfter(now) || (to != null && to.isBefore(now))) {
                continue;
            }
            String validFrom = from.atZone(ZoneId.systemDefault()).format(RFC822);
            xml.append("<item>\n<title>").append(escape(feed.title)).append("</title>\n<link>/link/").append(guid)
                    .append("</link>\n<headtext>").append(escape(feed.headtext))
                    .append("</headtext>\n<messagetype>").append(escape(feed.messagetype))
                    .append("</messagetype>\n<validfrom>").append(validFrom).append("</validfrom>\n")
                    .append(to == null ? "<validto />" : "<validto>" + to.atZone(ZoneId.systemDefault()).format(RFC822) + "</validto>")
                    .append("\n<sender>").append(feed.sender)
                    .append("</sender>\n<description>").append(escape(feed.description))
                    .append("</description>\n<guid>").append(guid)
                    .append("</guid>\n<pubDate>").append(validFrom).append("</pubDate>\n</item>\n");
        }
        return xml.append("</channel>\n</rss>\n").toString();
    }
}
