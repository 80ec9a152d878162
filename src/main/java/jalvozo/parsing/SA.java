package jalvozo.parsing;

/**
 * Passes its own sport constant; everything else is inherited.
 */
public class SA extends EU {
    public SA() {
        super(Config.Sport.SA);  // uses same feeds as EU
    }
}
