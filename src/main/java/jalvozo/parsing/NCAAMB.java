package jalvozo.parsing;

public class NCAAMB extends NBA {
	public NCAAMB() {
		// Only the sport differs from NBA, which gives it its own key and url prefix.
		super(Config.Sport.NCAAMB);  // same feed layout as NBA
	}
}
