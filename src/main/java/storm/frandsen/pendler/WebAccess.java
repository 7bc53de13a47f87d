/*
 * Fetches public-transport data over HTTP and turns it into the app's data objects. Departure or
 * arrival boards and journey details are parsed from XML with a DOM parser, while a traffic RSS
 * feed is cut apart with plain string searches. The board, feed, version and journey methods share
 * request(url), which reads the whole response into a String and throws unless the status is 200;
 * post, get and the two-argument request follow the same read-then-check pattern. The getBoard and
 * getBoardDK overloads chain into one another until the four-argument getBoardDK does the work.
 * Each XML parse builds its own factory through createDocumentBuilderFactory, so no parser state
 * is shared between calls.
 */
package storm.frandsen.pendler;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import storm.frandsen.pendler.data.FeedEntry;
import storm.frandsen.pendler.data.Journey;
import storm.frandsen.pendler.data.JourneyChange;
import storm.frandsen.pendler.data.JourneyName;
import storm.frandsen.pendler.data.KeyValue;
import storm.frandsen.pendler.data.Message;
import storm.frandsen.pendler.data.Note;
import storm.frandsen.pendler.data.Stop;
import storm.frandsen.pendler.data.Train;

public class WebAccess {
	
	private Gson gson;
	
	public WebAccess(Context context) {
		this.gson = new GsonBuilder().create();
	}
	
	/**
	 * Any failure, whether network or a non-200 status, is swallowed and becomes an empty string,
	 * so callers cannot tell an error from an empty reply.
	 */
	public String getVersion() {
		try {
			String url = "http://pendlerpal.dk/version.php";
			return request(url);
		} catch (Exception e) {
			return "";
		}
	}
	
	/**
	 * If the platform parser rejects a feature, the exception is only logged and the factory is
	 * returned anyway, so parsing still goes ahead.
	 */
	private DocumentBuilderFactory createDocumentBuilderFactory() {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			// keep the parser from loading external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			Utils.log("parser feature not supported " + e.toString());
		}
		return dbf;
	}
	
	/**
	 * Entry point for a board at the present moment; it passes straight through to getBoardDK,
	 * which fills in the date and time.
	 */
	public ArrayList<Train> getBoard(String stopId, int boardType, int maxTrains) throws Exception {
		return getBoardDK(stopId, boardType, maxTrains);
	}
	
	/**
	 * Date and time come from Utils at the moment of the call and are handed to the five-argument
	 * getBoard, which forwards to the four-argument getBoardDK.
	 */
	public ArrayList<Train> getBoardDK(String stopId, int boardType, int maxTrains) throws Exception {
		String date = Utils.getCurrentDate();
		String time = Utils.getCurrentTimeHourMinutesMinus2();
		return getBoard(stopId, boardType, date, time, maxTrains);
	}
	
	public ArrayList<Train> getBoard(String stopId, int boardType, String date, String time, int maxTrains) throws Exception {
		return getBoardDK(stopId, boardType, date, time);
	}
	
	/**
	 * Any failure here propagates to the caller, whether it is the request's non-200 exception, a
	 * parse error or a missing required attribute; an XML reply with no matching elements yields
	 * an empty list.
	 */
	public ArrayList<Train> getBoardDK(String stopId, int boardType, String date, String time) throws Exception {
		
		ArrayList<Train> list = new ArrayList<Train>();
		
		DocumentBuilderFactory dbf = createDocumentBuilderFactory();
		String cont = "";
		// Any boardType other than BOARD_TYPE_DEPARTURE selects the arrival board. stopId, date
		// and time are concatenated as given, without URL encoding, and useBus=0 is always sent.
		String url = "http://xmlopen.rejseplanen.dk/bin/rest.exe/" + (boardType==PendlerPalApplication.BOARD_TYPE_DEPARTURE?"departure":"arrival") + "Board?id=" + stopId + "&date=" + date + "&time=" + time + "&useBus=0";
		
		Utils.log(url);
		cont = request(url);
		
		DocumentBuilder db = dbf.newDocumentBuilder();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(cont));
		Document doc = db.parse(is); 
		NodeList nodes;
		// The tag searched must match the endpoint chosen above; getElementsByTagName collects
		// matching elements at any depth, in document order.
		if (boardType==PendlerPalApplication.BOARD_TYPE_DEPARTURE) {
			nodes = doc.getElementsByTagName("Departure");
		} else {
			nodes = doc.getElementsByTagName("Arrival");
		}
		
		for (int i = 0; i<nodes.getLength(); i++) {
			Node node = nodes.item(i);
			Train train = new Train();
			
			// name, type, id, time, date and messages are read without null checks, so a node
			// missing any of them throws NullPointerException and aborts the whole board. The
			// later attributes are optional and leave the Train field untouched when absent.
			NamedNodeMap map = node.getAttributes();
			train.Name = map.getNamedItem("name").getNodeValue();
			train.Type = map.getNamedItem("type").getNodeValue();
			train.Id = map.getNamedItem("id").getNodeValue();
			// An empty type is set to LET before getRealName is called, so for type "" the lookup
			// becomes getRealName("LET", name). LET and M keep their code as RealType and put the
			// looked-up name in OtherName; every other type stores the looked-up name as RealType
			// and leaves OtherName unset.
			if (train.Type.equals("") || train.Type.equals("LET")) {
				train.Type="LET";
				train.RealType = "LET";
				train.OtherName = Utils.getRealName(train.Type, train.Name);
			} else {
				if (train.Type.equals("M")) {
					train.RealType = "M";
					train.OtherName = Utils.getRealName(train.Type, train.Name);
				} else {
					train.RealType = Utils.getRealName(train.Type, train.Name);
				}
			}
			
			
			train.Time = map.getNamedItem("time").getNodeValue();
			train.Date = map.getNamedItem("date").getNodeValue();
			train.Messages = map.getNamedItem("messages").getNodeValue();
			
			
			
			if (map.getNamedItem("track")!=null) {
				train.Track = map.getNamedItem("track").getNodeValue();
			}
			
			if (map.getNamedItem("rtTrack")!=null) {
				train.RtTrack = map.getNamedItem("rtTrack").getNodeValue();
			}
			
			if (map.getNamedItem("rtTime")!=null) {
				train.RtTime = map.getNamedItem("rtTime").getNodeValue();
			}
			
			if (map.getNamedItem("finalStop")!=null) {
				train.FinalStop = map.getNamedItem("finalStop").getNodeValue();
			}
			
			if (map.getNamedItem("direction")!=null) {
				train.Direction = map.getNamedItem("direction").getNodeValue();	
			}
			
			if (map.getNamedItem("cancelled")!=null) {
				train.Cancelled = map.getNamedItem("cancelled").getNodeValue();	
			}
			
			if (map.getNamedItem("origin")!=null) {
				train.Origin = map.getNamedItem("origin").getNodeValue();	
			}
			
			// Only direct children are scanned, and the first JourneyDetailRef wins; its ref
			// attribute becomes JourneyUrl, and without one the field stays unset.
			NodeList childNodes = node.getChildNodes();
			for (int j=0; j<childNodes.getLength(); j++) {
				Node childNode = childNodes.item(j);
				if (childNode.getNodeName().equals("JourneyDetailRef")) {
					train.JourneyUrl = childNode.getAttributes().getNamedItem("ref").getNodeValue();
					break;
				}
			}
			
			list.add(train);
		}
		
		Utils.log("trains found " + list.size());
		
		return list;
	}
	
	/**
	 * A failed request is logged and leaves cont empty. getField then returns "" for the channel
	 * and the loop ends at once, so errors show up as an empty list rather than an exception.
	 */
	public ArrayList<FeedEntry> getFeeds(String sender) {
		ArrayList<FeedEntry> entries = new ArrayList<FeedEntry>();
		String url = "https://www.dsb.dk/rss-feeds/samlet-trafikinformation/";
		String cont = "";
		
		try {
			Utils.log("Get feeds " + url);
			cont = request(url).trim();
		} catch (Exception e) {
			Utils.log("ERROR " + e.toString());
		}
		Utils.log("Got " + cont);
		
		
		// The feed is not parsed as XML. Each pass takes the text between the first <item> and the
		// first </item> and reads its fields with getField. It then drops everything up to and
		// including that </item>, so the next search finds the following item.
		String channel = getField(cont, "channel");
		while(true) {
			int start = channel.indexOf("<item>");
			int end = channel.indexOf("</item>");
			if (start==-1) {
				break;
			} else {
				// Example: for channel "<item><title>A</title></item>", start is 0 and becomes 6,
				// end is 22, so xml is "<title>A</title>"; end then becomes 29 and channel becomes
				// "", which ends the loop.
				start += 6; // "<item>".length
				String xml = channel.substring(start, end);
				FeedEntry e = new FeedEntry();
				e.Title = getField(xml, "title");
				e.Link = getField(xml, "link");
				e.Headtext = getField(xml, "headtext");
				e.Messagetype = getField(xml, "messagetype");
				e.Validfrom = Utils.parseDateTime(getField(xml, "validfrom"));
				e.Validto = Utils.parseDateTime(getField(xml, "validto"));
				e.Sender = getField(xml, "sender");
				e.Description = getField(xml, "description");
				e.Guid = getField(xml, "guid");
				e.PubDate = Utils.parseDateTime(getField(xml, "pubDate"));
				// Only entries whose sender text equals the argument exactly are kept; since
				// getField never returns null, a null argument keeps nothing.
				if (e.Sender.equals(sender)) {
					entries.add(e);
				}
				end += 7;
				channel = channel.substring(end);
			}
		}
		return entries;
	}
	
	/**
	 * Returns "" when the field appears self-closed as "<field />" anywhere in xml, or when either
	 * tag is missing; otherwise it takes the text between the first opening and the first closing
	 * tag. The offset skips "<", the name and ">": for field "link" in "<link>u</link>", start 0
	 * plus 4 plus 2 gives 6, so the result is "u". No entity decoding is done.
	 */
	private String getField(String xml, String field) {
		String str = "";
		if (xml.indexOf("<" + field + " />")==-1) {
			int start = xml.indexOf("<" + field + ">");
			int end = xml.indexOf("</" + field + ">");
			if (start > -1 && end > -1) {
				str = xml.substring(start + field.length() + 2, end);
			}
		}
		return str;
	}
	
	/**
	 * Sends message as a text/xml POST body encoded with the platform default charset. When
	 * writing or reading fails, the error stream, if any, supplies the body used in the exception
	 * text. Only status 200 returns normally; any other code, other 2xx codes included, throws
	 * with code, status text, body and URL.
	 */
	public String request(String url, String message) throws Exception {
		URL mURL = new URL(url); 
		HttpURLConnection con = (HttpURLConnection) mURL.openConnection();
		byte[] buffer = message.getBytes();
		
		con.addRequestProperty("Content-Type", "text/xml");
		con.addRequestProperty("Content-Length", "" + buffer.length);
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		
		String responseStr = "";
		try {
			OutputStream outputStream = con.getOutputStream();
			outputStream.write(buffer, 0, buffer.length);
			outputStream.flush();
			
			responseStr = getContent(con.getInputStream());
		} catch(Exception e) {
			Utils.log("Exception (inputstream): " + e.toString());
			InputStream errorstream = con.getErrorStream();
			if (errorstream!=null) {
				responseStr = getContent(errorstream);
			}
		}
		con.disconnect();
		
		int responseCode = con.getResponseCode();
		String responseText = con.getResponseMessage();
		
		Utils.log("CODE " + responseCode);
		Utils.log("TEXT " + responseText);
		
		if (responseCode==200) {
			return responseStr;
		} else {
			throw new Exception(responseCode + " " + responseText + " " + responseStr + " " + url);
		}
	}
	
	/**
	 * Works like request(url, message) but is configurable. A null contentType sends no
	 * Content-Type, null or empty headerValues add nothing, and a null message sends a POST with
	 * no body and without enabling output. addRequestProperty appends, so a key listed twice is
	 * sent twice.
	 */
	public String post(String url, String message, String contentType, ArrayList<KeyValue> headerValues) throws Exception {
		URL mURL = new URL(url);
		HttpURLConnection con = (HttpURLConnection) mURL.openConnection();
		con.setRequestMethod("POST");
		
		if (contentType!=null) {
			con.addRequestProperty("Content-Type", contentType);
		}
		
		if (headerValues!=null && headerValues.size()>0) {
			for (KeyValue keyValue : headerValues) {
				con.addRequestProperty(keyValue.Key, keyValue.Value);
			}
		}
		
		byte[] buffer = null;
		if (message!=null) {
			buffer = message.getBytes();
			con.addRequestProperty("Content-Length", "" + buffer.length);
			con.setDoOutput(true);
		}
		
		String responseStr = "";
		try {
			// Because writing is inside the try, a failed upload is handled like a failed read and
			// falls back to the error stream before the status is checked.
			if (buffer!=null) {
				OutputStream outputStream = con.getOutputStream();
				outputStream.write(buffer, 0, buffer.length);
				outputStream.flush();
			}
			responseStr = getContent(con.getInputStream());
		} catch(Exception e) {
			Utils.log("Exception (inputstream): " + e.toString());
			InputStream errorstream = con.getErrorStream();
			if (errorstream!=null) {
				responseStr = getContent(errorstream);
			}
		}
		con.disconnect();
		
		int responseCode = con.getResponseCode();
		String responseText = con.getResponseMessage();
		
		Utils.log("CODE " + responseCode);
		Utils.log("TEXT " + responseText);
		
		if (responseCode==200) {
			return responseStr;
		} else {
			throw new Exception(responseCode + " " + responseText + " " + responseStr + " " + url);
		}
	}
	
	/**
	 * Plain GET with optional extra headers; when the read fails, the body comes from the error
	 * stream, and the text is returned only with status 200.
	 */
	public String get(String url, ArrayList<KeyValue> headerValues) throws Exception {
		
		URL mURL = new URL(url);
		HttpURLConnection con = (HttpURLConnection) mURL.openConnection();
		con.setRequestMethod("GET");
		
		if (headerValues!=null && headerValues.size()>0) {
			for (KeyValue keyValue : headerValues) {
				con.addRequestProperty(keyValue.Key, keyValue.Value);
			}
		}
		
		String responseStr = "";
		
		try {
			responseStr = getContent(con.getInputStream());
			
		} catch(Exception e) {
			Utils.log("Exception (inputstream): " + e.toString());
			InputStream errorstream = con.getErrorStream();
			if (errorstream!=null) {
				responseStr = getContent(errorstream);
			}
		}
		
		con.disconnect();
		
		
		int responseCode = con.getResponseCode();
		String responseText = con.getResponseMessage();
		
		Utils.log("CODE " + responseCode);
		Utils.log("TEXT " + responseText);
		
		if (responseCode==200) {
			
			return responseStr;
			
		} else {
			
			throw new Exception(responseCode + " " + responseText + " " + responseStr + " " + url);
		
		}
		
	}
	
	/**
	 * Unlike get, this GET sends no caller headers but honours the pendler.server property.
	 */
	public String request(String url) throws Exception {
		
		// The pendler.server setting sends the request to that server instead, keeping its path
		// and query.
		String server = System.getProperty("pendler.server");
		if (server != null) {
			url = url.replaceFirst("^https?://[^/]+", server);
		}
		URL mURL = new URL(url);
		HttpURLConnection con = (HttpURLConnection) mURL.openConnection();
		con.addRequestProperty("Content-Type", "UTF-8");
		con.setRequestMethod("GET");
		
		String responseStr = "";
		// getInputStream throws for error statuses, so the catch reads the error stream instead,
		// and the status check below decides whether the text is returned or thrown.
		try {
			responseStr = getContent(con.getInputStream());
		} catch(Exception e) {
			Utils.log("Exception (inputstream): " + e.toString());
			InputStream errorstream = con.getErrorStream();
			if (errorstream!=null) {
				responseStr = getContent(errorstream);
			}
		}
		con.disconnect();
		
		int responseCode = con.getResponseCode();
		String responseText = con.getResponseMessage();
		
		Utils.log("CODE " + responseCode);
		Utils.log("TEXT " + responseText);
		
		if (responseCode==200) {
			return responseStr;
		} else {
			throw new Exception(responseCode + " " + responseText + " " + responseStr + " " + url);
		}
	}
	
	/**
	 * Copies the stream in 2048-byte chunks until read returns -1, then decodes all bytes at once
	 * with the platform default charset, so multi-byte characters split across chunks still decode
	 * correctly.
	 */
	private String getContent(InputStream iStream) throws Exception {
		ByteArrayOutputStream bstream = new ByteArrayOutputStream();
		byte[] buffer = new byte[2048];
		int read;
		while((read=iStream.read(buffer,0,2048))!=-1) {
			bstream.write(buffer, 0, read);
		}
	    bstream.flush();
		return new String(bstream.toByteArray());
	} 
	
	
	/**
	 * Returns null if the request or the XML parse fails before the Journey is built. A later
	 * failure, such as a missing required attribute, is logged, and the partly filled Journey is
	 * returned with whatever was collected so far.
	 */
	public Journey getJourneyDetail(String journeyUrl) {
		Utils.log(journeyUrl);
		DocumentBuilderFactory dbf = createDocumentBuilderFactory();
		Journey jour = null;
		try {
			String cont = request(journeyUrl);
			Utils.log("CONTENT " + cont);
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(cont));
			Document doc = db.parse(is);
			NodeList nodes = doc.getElementsByTagName("Stop");
			jour = new Journey();
			jour.Names = new ArrayList<JourneyName>();
			jour.Stops = new ArrayList<Stop>();
			jour.Messages = new ArrayList<Message>();
			jour.Notes = new ArrayList<Note>();
			for (int i = 0; i<nodes.getLength(); i++) {
				Node node = nodes.item(i);
				Stop stop = new Stop();
				NamedNodeMap map = node.getAttributes();
				stop.Name = map.getNamedItem("name").getNodeValue();
				// name and routeIdx are required on every Stop, and routeIdx must be an integer or
				// parsing stops here; coordinates and times are optional and stay at their
				// defaults when absent.
				stop.RouteIndex = Integer.parseInt(map.getNamedItem("routeIdx").getNodeValue());
				if (map.getNamedItem("x")!=null) {
					stop.X = Double.parseDouble(map.getNamedItem("x").getNodeValue());
				}
				if (map.getNamedItem("y")!=null) {
					stop.Y = Double.parseDouble(map.getNamedItem("y").getNodeValue());
				}
				if (map.getNamedItem("depTime")!=null) {
					stop.DepartureTime = map.getNamedItem("depTime").getNodeValue();
				}
				if (map.getNamedItem("rtDepTime")!=null) {
					stop.RTDepartureTime = map.getNamedItem("rtDepTime").getNodeValue();
				}
				if (map.getNamedItem("depDate")!=null) {
					stop.DepartureDate = map.getNamedItem("depDate").getNodeValue();
				}
				if (map.getNamedItem("rtDepDate")!=null) {
					stop.RTDepartureDate = map.getNamedItem("rtDepDate").getNodeValue();
				}
				if (map.getNamedItem("arrDate")!=null) {
					stop.ArrivalDate = map.getNamedItem("arrDate").getNodeValue();
				}
				if (map.getNamedItem("rtArrDate")!=null) {
					stop.RTArrivalDate = map.getNamedItem("rtArrDate").getNodeValue();
				}
				if (map.getNamedItem("arrTime")!=null) {
					stop.ArrivalTime = map.getNamedItem("arrTime").getNodeValue();
				}
				if (map.getNamedItem("rtArrTime")!=null) {
					stop.RTArrivalTime = map.getNamedItem("rtArrTime").getNodeValue();	
				}
				if (map.getNamedItem("track")!=null) {
					stop.Track = map.getNamedItem("track").getNodeValue();
				}
				if (map.getNamedItem("rtTrack")!=null) {
					stop.RTTrack = map.getNamedItem("rtTrack").getNodeValue();	
				}
				jour.Stops.add(stop);
				Utils.log("nr " + i + " " + stop.Name);
			}
			
			nodes = doc.getElementsByTagName("JourneyName");
			for (int i = 0; i<nodes.getLength(); i++) {
				Node node = nodes.item(i);
				JourneyName name = new JourneyName();
				name.Name = node.getAttributes().getNamedItem("name").getNodeValue();
				name.From = Integer.parseInt(node.getAttributes().getNamedItem("routeIdxFrom").getNodeValue());
				name.To = Integer.parseInt(node.getAttributes().getNamedItem("routeIdxTo").getNodeValue());
				jour.Names.add(name);
			}
			
			// If several JourneyType elements exist, the last one's type is kept; RealType is then
			// looked up from that type and the name at route index 0.
			nodes = doc.getElementsByTagName("JourneyType");
			for (int i = 0; i<nodes.getLength(); i++) {
				Node node = nodes.item(i);
				jour.Type = node.getAttributes().getNamedItem("type").getNodeValue();
			}
			
			if (jour.Type!=null) {
				jour.RealType = Utils.getRealName(jour.Type, jour.getName(0));
			}
			
			// Only one JourneyChange is kept: each element replaces the previous one, and its
			// routeIdxFrom and routeIdxTo are optional.
			nodes = doc.getElementsByTagName("JourneyChange");
			for (int i = 0; i<nodes.getLength(); i++) {
				Node node = nodes.item(i);
				jour.Change = new JourneyChange();
				jour.Change.Type = node.getAttributes().getNamedItem("type").getNodeValue();
				if (node.getAttributes().getNamedItem("routeIdxFrom")!=null) {
					jour.Change.From = Integer.parseInt(node.getAttributes().getNamedItem("routeIdxFrom").getNodeValue());
				}
				if (node.getAttributes().getNamedItem("routeIdxTo")!=null) {
					jour.Change.To = Integer.parseInt(node.getAttributes().getNamedItem("routeIdxTo").getNodeValue());
				}
			}
			
			nodes = doc.getElementsByTagName("Note");
			for (int i = 0; i<nodes.getLength(); i++) {
				Node node = nodes.item(i);
				Note note = new Note();
				// A note whose text contains "Retning" is marked as a direction note. When either
				// route index is missing or not a number, the range is set to 0 through 9999 so
				// the note covers the whole route.
				if (node.getAttributes().getNamedItem("text").getNodeValue().indexOf("Retning")>-1) {
					note.Type = Note.NOTE_TYPE_DIRECTION;
				} else {
					note.Type = Note.NOTE_TYPE_OTHER;
				}
				note.Text = node.getAttributes().getNamedItem("text").getNodeValue();
				try {
					note.From = Integer.parseInt(node.getAttributes().getNamedItem("routeIdxFrom").getNodeValue());
					note.To = Integer.parseInt(node.getAttributes().getNamedItem("routeIdxTo").getNodeValue());
				}
				catch(Exception e) {
					note.From = 0; // all
					note.To = 9999;
				}
				jour.Notes.add(note);
			}
			
			nodes = doc.getElementsByTagName("Message");
			// Messages with the same getText() value are kept once, so a repeat with a different
			// header is dropped.
			ArrayList<String> check = new ArrayList<String>();
			for (int i = 0; i<nodes.getLength(); i++) {
				Node nodeMessage = nodes.item(i);
				NodeList nodes2 = nodeMessage.getChildNodes();
				Message message = new Message();
				for (int j=0; j<nodes2.getLength(); j++) {
					Node node2 = nodes2.item(j);
					if (node2.getNodeName().equals("Header")) {
						// Each child's first node value is taken with newlines removed; a Header
						// or Text element with no child throws and ends parsing, and the journey
						// is returned as filled so far.
						message.Header = node2.getFirstChild().getNodeValue().replace("\n", "");
					} else if (node2.getNodeName().equals("Text")) {
						message.Text = node2.getFirstChild().getNodeValue().replace("\n", "");
					}
				}
				if (!check.contains(message.getText())) {
					check.add(message.getText());
					jour.Messages.add(message);
				}
			}
			
		} catch (Exception e) {
			Utils.log("parse error " + e.toString());
		}
		// jour stays null when the request or parsing failed before it was created
		if (jour != null) {
			// Each stop gets the train name valid at its route index, which needs both stops and
			// names to have been read first.
			for (Stop stop : jour.Stops) {
				stop.TrainName = jour.getName(stop.RouteIndex);
			}
		}
		return jour;
	}

}
