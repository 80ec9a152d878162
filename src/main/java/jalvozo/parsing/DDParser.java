package jalvozo.parsing;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 *  Downloads a feed, parses its xml into ParsedFeedObjects and writes them to the sport's database.
 *
 *  Every element with an id is an object, stored in the collection named after the element, with
 *  its attributes, parent_api__id (the feed name) and an <element>__id for each enclosing object.
 *  Elements without an id are folded into the nearest enclosing object.
 */
public class DDParser {
    public static final String PARENT_API_ID = "parent_api__id";
    public static final String ID = "id";
    public static final String LIST = "__list";

    protected String sport = null;
    protected String url = null;
    protected String name = null;
    protected String xml = null;
    protected List<ParsedFeedObject> parsedFeedObjects = new ArrayList<ParsedFeedObject>();

    public DDParser(String sport, String url, String name) throws Exception {
        this(sport, url, name, true);
    }

    public DDParser(String sport, String url, String name, boolean update) throws Exception {
        this.sport = sport;
        this.url = url;
        this.name = name;

        // The body is read as UTF-8 text before parsing, so getXml returns exactly the text that
        // was parsed.
        this.xml = download(url);
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        // Every stored object is matched on these keys. Each object adds its own id, and each
        // level adds <element>__id for the objects below it.
        LinkedHashMap<String, Object> keys = new LinkedHashMap<String, Object>();
        keys.put(PARENT_API_ID, name);
        // The root has no owner, so a root without an id stores no field of its own, only the
        // objects found below it.
        parseElement(root, keys, null);

        // With update false the objects are only kept in parsedFeedObjects, for a later
        // updateParsedFeedObjects call.
        if (update) {
            updateParsedFeedObjects(parsedFeedObjects);
        }
    }

    public String getSport()        { return sport; }
    public String getUrl()          { return url; }
    /**
     * Drops the query string, e.g. ".../schedule.xml?api_key=k" gives ".../schedule.xml".
     */
    public String getRootUrl()      { return url.split("\\?")[0]; }
    public String getXml()          { return xml; }
    public List<ParsedFeedObject> getParsedFeedObjects() { return parsedFeedObjects; }

    // upserts the objects into the sport's database, returns how many were written
    public int updateParsedFeedObjects(List<ParsedFeedObject> objects) {
        DB db = MongoData.dataDB(sport);
        int updated = 0;
        for (ParsedFeedObject o : objects) {
            // This is an upsert on the object's keys, so parsing the same feed again replaces
            // documents instead of adding them. The count is objects sent, not documents changed.
            new MongoHelper(db.getCollection(o.getCollectionName())).update(o.getKeys(), o.getParsedObject(), true);
            updated++;
        }
        return updated;
    }

    protected static String download(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        try {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    // an element with an id becomes an object, any other is folded into its enclosing object (owner)
    protected void parseElement(Element element, LinkedHashMap<String, Object> keys, BasicDBObject owner) {
        if (!element.hasAttribute(ID)) {
            Object folded = fold(element, keys);
            if (owner != null && folded != null) {
                // An element with child elements is stored under its name plus "__list", e.g.
                // <links> becomes links__list.
                String field = hasChildElements(element) ? element.getNodeName() + LIST : element.getNodeName();
                // repeated checks every sibling, so the first of several same-named elements
                // already starts the list.
                if (!repeated(element)) {
                    owner.put(field, folded);
                } else {
                    // several same-named elements without ids: a list of their values
                    if (!owner.containsField(field)) {
                        owner.put(field, new BasicDBList());
                    }
                    ((BasicDBList) owner.get(field)).add(folded);
                }
            }
            return;
        }

        // This is a copy, so the caller's keys stay unchanged for the following siblings.
        LinkedHashMap<String, Object> objectKeys = new LinkedHashMap<String, Object>(keys);
        objectKeys.put(ID, element.getAttribute(ID));
        // The document holds its match keys as fields too, so a replacing upsert keeps them.
        BasicDBObject object = new BasicDBObject(objectKeys);
        putAttributes(element, object);
        // The object is added before its children, so parents always precede their children in
        // parsedFeedObjects and are written first.
        parsedFeedObjects.add(new ParsedFeedObject(element.getNodeName(), objectKeys, object));

        // Built from keys, not objectKeys: children get this element's <element>__id but not its
        // "id".
        LinkedHashMap<String, Object> childKeys = new LinkedHashMap<String, Object>(keys);
        childKeys.put(element.getNodeName() + "__id", element.getAttribute(ID));
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                parseElement((Element) n, childKeys, object);
            }
        }
    }

    // the value of an element without an id: its attributes (or text) for a leaf, else its children,
    // a list of {child: value} for several or {child__list: value} for one; null when nothing is left
    protected Object fold(Element element, LinkedHashMap<String, Object> keys) {
        if (!hasChildElements(element)) {
            if (element.getAttributes().getLength() == 0) {
                return value(element.getTextContent().trim());
            }
            BasicDBObject attributes = new BasicDBObject();
            putAttributes(element, attributes);
            return attributes;
        }

        BasicDBList children = new BasicDBList();
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) {
                continue;
            }
            Element child = (Element) n;
            // A child with an id inside a folded element becomes its own object under the nearest
            // enclosing object's keys. It is left out of the folded value.
            if (child.hasAttribute(ID)) {
                parseElement(child, keys, null);
            } else {
                Object folded = fold(child, keys);
                if (folded != null) {
                    children.add(new BasicDBObject(child.getNodeName(), folded));
                }
            }
        }

        // null makes the caller store no field at all.
        if (children.isEmpty()) {
            return null;
        }
        // One child keeps its "__list" name, e.g. <links><link rel="a"/></links> folds to
        // {link__list: {rel: "a"}}.
        if (children.size() == 1) {
            BasicDBObject only = (BasicDBObject) children.get(0);
            String childName = only.keySet().iterator().next();
            return new BasicDBObject(childName + LIST, only.get(childName));
        }
        return children;
    }

    protected static boolean hasChildElements(Element element) {
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return true;
            }
        }
        return false;
    }

    // whether a sibling without an id has the same name
    protected static boolean repeated(Element element) {
        // This is only reached with an owner, so the element always has a parent node here.
        for (Node n = element.getParentNode().getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n != element && n instanceof Element && n.getNodeName().equals(element.getNodeName()) && !((Element) n).hasAttribute(ID)) {
                return true;
            }
        }
        return false;
    }

    // ids stay strings, other values that read as numbers are stored as Double
    protected static void putAttributes(Element element, BasicDBObject object) {
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node a = attributes.item(i);
            // "id" and "*_id" values stay text, so e.g. "0012" keeps its zeros instead of becoming
            // 12.0.
            boolean isId = a.getNodeName().equals(ID) || a.getNodeName().endsWith("_id");
            object.put(a.getNodeName(), isId ? a.getNodeValue() : value(a.getNodeValue()));
        }
    }

    protected static Object value(String text) {
        // "68000" gives 68000.0 and "-1.5" gives -1.5. "1e3", "+1" and ".5" stay strings.
        return text.matches("-?\\d+(\\.\\d+)?") ? Double.valueOf(text) : text;
    }
}
