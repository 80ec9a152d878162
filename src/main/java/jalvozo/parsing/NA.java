package jalvozo.parsing;

public class NA extends EU {
    public NA() {
        // Passing its own sport gives NA its own settings entry while reusing EU's feeds.
        super(Config.Sport.NA);  // uses same feeds as EU
    }
}
