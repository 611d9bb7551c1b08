package tiny.lib.sorm.meta;

/**
 * Marks the entities that can be stored in db
 * 
 */
public interface Persistable<T> {

	/**
	 * Nested marker type with no members; it carries only its type parameter.
	 */
	public static interface Mapper<T> {

	}

}
