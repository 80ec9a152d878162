package jalvozo.parsing;

import com.mongodb.DBObject;

/**
 *  A parsed feed object read back from the database
 */
public abstract class ObjectWithID {
    protected DBObject dbo = null;

    public ObjectWithID(DBObject dbo) {
        this.dbo = dbo;
    }

    protected abstract String id();

    public String getXmlValue(String key) {
        Object value = dbo.get(key);
        // A missing key gives null. A stored number comes back as Double text, e.g. "1.0".
        return (value == null) ? null : value.toString();
    }
}
