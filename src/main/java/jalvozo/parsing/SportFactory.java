/*
 * Turns a sport name or enum constant into a new instance of the matching Sport subclass; names
 * reach getSportByEnum through a case-insensitive match.
 */
package jalvozo.parsing;

public class SportFactory {

    /**
     * Compares against each constant's toString ignoring case; a null or unmatched name returns
     * null.
     */
    public static Sport getSportByName(String name) {
        if(name != null) {
            for(Config.Sport s : Config.Sport.values()) {
                if(name.equalsIgnoreCase(s.toString())) {
                    return getSportByEnum(s);
                }
            }
        }
        return null;
    }

    public static Sport getSportByEnum(Config.Sport sport) {
        // Each call builds a new object; a constant with no case here falls through to null.
        switch (sport) {
            case NBA:
                return new NBA();
            case MLB:
                return new MLB();
            case NHL:
                return new NHL();
            case NFL:
                return new NFL();
            case NFLO:
                return new NFLO();
            case PGA:
                return new PGA();
            case NCAAMB:
                return new NCAAMB();
            case NCAAFB:
                return new NCAAFB();
            case NASCAR:
                return new NASCAR();
            case EU:
                return new EU();
            case NA:
                return new NA();
            case WC:
                return new WC();
            case SA:
                return new SA();
            case MMA:
                return new MMA();
            case NCAAWB:
                return new NCAAWB();
        }
        return null;
    }
}
