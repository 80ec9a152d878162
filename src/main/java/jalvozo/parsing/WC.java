/*
 * Sport type that reuses EU behaviour under the WC constant.
 */
package jalvozo.parsing;

public class WC extends EU {
    public WC() {
        super(Config.Sport.WC);
    }

    public static void main(String[] args) {
    }

}
