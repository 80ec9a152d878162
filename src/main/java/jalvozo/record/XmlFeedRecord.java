/*
 * Declares a class with no fields or methods.
 */
package jalvozo.record;

public class XmlFeedRecord  {
	
}
