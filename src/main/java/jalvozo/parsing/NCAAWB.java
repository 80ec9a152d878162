package jalvozo.parsing;

public class NCAAWB extends NBA {
	public NCAAWB() {
		// Only the sport differs from NBA, which gives it its own key and url prefix.
		super(Config.Sport.NCAAWB);  // same feed layout as NBA
	}
}
