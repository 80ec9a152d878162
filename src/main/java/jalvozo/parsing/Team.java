/*
 * Wraps a Mongo document as a team whose id is its "id" field.
 */
package jalvozo.parsing;

import com.mongodb.DBObject;

public class Team extends ObjectWithID {

  public Team(DBObject dbo){
    super(dbo);
  }

  @Override
  public String id() {
    return (String)dbo.get("id");
  }

  @Override
  public String toString() {
    return dbo.toString();
  }

}
