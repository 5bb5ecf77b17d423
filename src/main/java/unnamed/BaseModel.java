/*
 * Declares an abstract base type that adds no members to AbstractModel.
 */
package unnamed;

public abstract class BaseModel extends AbstractModel {
}
