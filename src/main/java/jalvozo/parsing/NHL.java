package jalvozo.parsing;

public class NHL extends NBA {
	public NHL() {
		// The flag replaces a sport here; its feed urls use the nhl-t3 prefix and the nhl key.
		super(true);  // same feeds as NBA
	}
}
