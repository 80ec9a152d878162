/*
 * Wraps a MongoDB player image document and reads its image links. links() takes the value under
 * links__list: when it is a list, each element becomes an AssetLink that reads its link
 * sub-document; when the cast to a list fails, the single document is wrapped once with link__list
 * as the sub-document key. AssetLink then pulls href and height from whichever sub-document it was
 * given.
 */
package jalvozo.image;

import com.mongodb.BasicDBList;
import com.mongodb.DBObject;

import java.util.ArrayList;

public class PlayerImage {

    public static final String PLAYER_ID = "player_id";
    public static final String ASSET = "asset";
    public static final String LINKS = "links__list";
    public static final String LINK__LIST = "link__list";

    private DBObject dbo = null;

    /**
     * Non-static inner class, so each instance needs an enclosing PlayerImage; links() supplies
     * this one implicitly.
     */
    public class AssetLink {
        private static final String LINK = "link";
        private static final String HEIGHT = "height";
        private static final String HREF = "href";
        private static final String WIDTH = "width";

        private String linkName = null;
        private DBObject dbo = null;

        public AssetLink(DBObject dbo) {
            this.dbo = dbo;
            this.linkName = AssetLink.LINK;
        }

        public AssetLink(DBObject dbo, String linkName) {
            this.dbo = dbo;
            this.linkName = linkName;
        }

        /**
         * Re-read on every accessor call; when linkName is absent it returns null and href() or
         * height() then throw NullPointerException.
         */
        private DBObject link() {
            return (DBObject)this.dbo.get(this.linkName);
        }

        public String href() {
            return (String)this.link().get(HREF);
        }

        public Double height() {
            return (Double)this.link().get(PlayerImage.AssetLink.HEIGHT);
        }

        @Override
        public String toString() {
            return String.format("AssetLink: %s", this.href());
        }
    }

    public PlayerImage(DBObject dbo) {
        this.dbo = dbo;
    }

    public String getPlayerId() {
        return (String)this.dbo.get(PLAYER_ID);
    }

    public ArrayList<AssetLink> links() {
        ArrayList<AssetLink> list = new ArrayList<AssetLink>();

        try {
            BasicDBList links = (BasicDBList)this.dbo.get(PlayerImage.LINKS);
            // Every element must be a DBObject, otherwise toArray throws ArrayStoreException,
            // which the catch below does not handle.
            for(DBObject linkDbo : links.toArray(new DBObject[0])) {
                list.add(new AssetLink(linkDbo));
            }
        } catch(ClassCastException cce) {
            System.err.println("expected single <link> style ...");

            DBObject dx = (DBObject)this.dbo.get(PlayerImage.LINKS);
            System.err.println("dx: " + dx.toString());

            list.add(new AssetLink(dx, PlayerImage.LINK__LIST));
        }

        return list;
    }

    public static void main(String[] args) {
    }
}
